package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RouteDatabaseHelper extends SQLiteOpenHelper {
    public RouteDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // TABLE waypoint :
        // ID : id absolu
        // VISIBLE : 1 si la waypoint est visible, 0 si elle est cachée
        sqLiteDatabase.execSQL("CREATE TABLE waypoint_table(ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT NOT NULL, LATITUDE REAL NOT NULL, LONGITUDE REAL NOT NULL, VISIBLE INTEGER NOT NULL DEFAULT 1, TYPE INTEGER NOT NULL DEFAULT 1, SELECTED INTEGER NOT NULL DEFAULT 0)");

        // TABLE route : une route a un nom, un flag selected, un flag reverse et un rang de sélection
        sqLiteDatabase.execSQL("CREATE TABLE route_table(ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT NOT NULL, SELECTED INTEGER NOT NULL DEFAULT 0, REVERSE INTEGER NOT NULL DEFAULT 0, SELECTED_RANK INTEGER NOT NULL DEFAULT -1)");

        // TABLE route_waypoint : une table pour les liaisons routes-> waypoints
        sqLiteDatabase.execSQL("CREATE TABLE route_waypoint_table(ID INTEGER PRIMARY KEY AUTOINCREMENT, RT_ID INTEGER NOT NULL DEFAULT 0, WP_ID INTEGER NOT NULL DEFAULT 0, RANK INTEGER NOT NULL DEFAULT 0)");
    }
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // procédure de MAJ :
        // on a deux champs supplémentaires dans la table WAYPOINTS :
        // - TYPE : INTEGER
        // - SELECTED : INTEGER, 0 or 1
        // en mettant "oldVersion" en argument, on va ajouter les nouveaux champs selon la valeur de la version ancienne
        if (oldVersion < 2){
            // NOT NULL needs a DEFAULT here, or SQLite would refuse to add the column to a table
            // that already has rows.
            sqLiteDatabase.execSQL("ALTER TABLE waypoint_table ADD COLUMN TYPE INTEGER NOT NULL DEFAULT 1;");
            sqLiteDatabase.execSQL("ALTER TABLE waypoint_table ADD COLUMN SELECTED INTEGER NOT NULL DEFAULT 0;");
        }
        // en version 3, on crée les tables route et route_waypoint
        if (oldVersion < 3){
            // Must match the onCreate definition exactly, so upgraded and fresh databases end up
            // with the same schema.
            sqLiteDatabase.execSQL("CREATE TABLE route_table(ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT NOT NULL, SELECTED INTEGER NOT NULL DEFAULT 0, REVERSE INTEGER NOT NULL DEFAULT 0, SELECTED_RANK INTEGER NOT NULL DEFAULT -1)");
            sqLiteDatabase.execSQL("CREATE TABLE route_waypoint_table(ID INTEGER PRIMARY KEY AUTOINCREMENT, RT_ID INTEGER NOT NULL DEFAULT 0, WP_ID INTEGER NOT NULL DEFAULT 0, RANK INTEGER NOT NULL DEFAULT 0)");
        }
    }
}

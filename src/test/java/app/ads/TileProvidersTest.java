package app.ads;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class TileProvidersTest {

    /** A small MBTiles file where MbTilesTileProvider reads it: one tile, z 1, column 0, TMS row 1. */
    public static File mbTiles(Context context, boolean withMetadata) {
        File file = context.getDatabasePath("sailfreegps.mbtiles");
        file.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
            db.execSQL("INSERT INTO tiles VALUES (1, 0, 1, x'0102')");
            if (withMetadata) {
                db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
            }
        }
        return file;
    }
}

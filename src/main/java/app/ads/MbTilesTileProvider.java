/*
 * Serves map tiles from an MBTiles SQLite file stored under the app's database path, opened
 * read-only when the provider is built. open shows a toast when the file is absent, or when the
 * tiles and metadata tables are missing and no route is loaded, and it sets the ready flag.
 * getTile converts the map's y index to the row order MBTiles uses and returns the stored blob as
 * a 256 by 256 tile. isMbTiles checks a URI's name for the .mbtiles extension, ignoring case.
 */
package app.ads;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.Toast;

import com.telnodor.sailfreegps.R;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;
import java.util.Locale;

import app.model.NavigationManager;

/**
 * TileProvider that reads tiles from an .mbtiles (SQLite) database.
 */
public class MbTilesTileProvider implements TileProvider {

    private SQLiteDatabase database;

	private boolean ready = false;

    public MbTilesTileProvider(Context aContext) {
		open(aContext);
    }

	/**
	 * Content URIs are asked for their display name. When that yields nothing, or for other
	 * schemes, the last segment of the URI path is used.
	 */
	private static String getFileName(Context context, Uri uri) {
		String result = null;
		if (uri.getScheme().equals("content")) {
			try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
				if (cursor != null && cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					if (index >= 0) {
						result = cursor.getString(index);
					}
				}
			}
		}
		if (result == null) {
			result = uri.getPath();
			int cut = result.lastIndexOf('/');
			if (cut != -1) {
				result = result.substring(cut + 1);
			}
		}
		return result;
	}

	public static boolean isMbTiles(Context context, Uri uri) {
		if (uri == null) {
			return false;
		}
		String fileName = getFileName(context, uri);
		return fileName != null && fileName.toLowerCase(Locale.ROOT).endsWith(".mbtiles");
	}

	/**
	 * Matches tables or views by name, ignoring case.
	 */
	private boolean hasTable(String tableName) {
		Cursor c = database.rawQuery(
				"SELECT name FROM sqlite_master " +
						"WHERE (type='table' OR type='view') AND name=? COLLATE NOCASE",
				new String[]{tableName});
		boolean exists = c.getCount() > 0;
		c.close();
		return exists;
	}

	private boolean hasRequiredTables() {
		try {
			boolean hasTiles = hasTable("tiles");
			boolean hasMetadata = hasTable("metadata");

			return hasMetadata && hasTiles;
		} catch (Exception e) {
			// Any query error counts as missing tables, so ready becomes false instead of the
			// error propagating.
			return false;
		}
	}

    @Override
    public Tile getTile(int x, int y, int zoom) {
		if(database == null) {
			return NO_TILE;
		}

        // Conversion XYZ → TMS by reversing y coordinates
        int flippedY = (1 << zoom) - 1 - y;

        // MBTiles rows count from the south, so y is flipped: at zoom 3, with 8 rows, map row 2
        // becomes row 8 - 1 - 2 = 5.
        Cursor cursor = database.query(
                "tiles",
                new String[]{"tile_data"},
                "zoom_level = ? AND tile_column = ? AND tile_row = ?",
                new String[]{String.valueOf(zoom), String.valueOf(x), String.valueOf(flippedY)},
                null, null, null
        );

        byte[] data = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                data = cursor.getBlob(cursor.getColumnIndexOrThrow("tile_data"));
            }
            cursor.close();
        }

        // A missing row gives NO_TILE.
        if (data != null) {
            // tiles are delivered as 256x256
            return new Tile(256, 256, data);
        } else {
            return NO_TILE;
        }
    }

	public void open(Context context) {
    	File fileToRead = context.getDatabasePath("sailfreegps.mbtiles");
    	if(!fileToRead.exists()) {
    		Toast.makeText(context, context.getResources().getString(R.string.main_noMbTiles), Toast.LENGTH_LONG).show();
			ready = false;
			return;
    	}

		// Opened read-only and kept open for the provider's lifetime; an earlier handle is closed.
		close();
		database = SQLiteDatabase.openDatabase(fileToRead.getPath(), null, SQLiteDatabase.OPEN_READONLY);

		NavigationManager nav = NavigationManager.getInstance(context);
    	ready = hasRequiredTables();
		if((!ready) && (!nav.routeLoaded)) {
			Toast.makeText(context, context.getResources().getString(R.string.main_wrongMbTiles), Toast.LENGTH_LONG).show();
		}
	}

	public boolean isReady() {
		return ready;
	}

	public void close() {
		if (database != null) {
			database.close();
		}
	}
}

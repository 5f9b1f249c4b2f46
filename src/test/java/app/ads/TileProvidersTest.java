/*
 * Serves tiles from a local HttpServer on loopback and records every requested path and the
 * User-Agent. Tests check that CachedTileProvider downloads a tile once and then serves it from
 * files/tiles/osm/z/x/y.png. Other tests check that a stale tile is refreshed or kept depending on
 * the connectivity set through Robolectric shadows and on the server's answer, and that the cache
 * is trimmed oldest first. mbTiles() writes a small MBTiles SQLite file, which MbTilesTileProvider
 * tests use for row flipping and for refusing a missing or table-less file.
 */
package app.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;

import com.google.android.gms.maps.model.TileProvider;
import com.sun.net.httpserver.HttpServer;
import com.telnodor.sailfreegps.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.model.NavigationManager;

@RunWith(RobolectricTestRunner.class)
public class TileProvidersTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /** Tile server on loopback: answers "z/x/y" for each tile, 404 under /missing. */
    private HttpServer server;
    /**
     * Every path the server was asked for, in order; tests use it to count downloads.
     */
    private final List<String> asked = new ArrayList<>();
    /**
     * The User-Agent of the latest request.
     */
    private String agent;
    private String base;

    @Before
    public void serve() throws Exception {
        app.model.CoreState.reset();
        // Port 0 lets the system choose a free port, which is read back into base once the server
        // is running.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            asked.add(path);
            agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // Strips a leading "/letters/" and a trailing ".png", so "/osm/1/2/3.png" answers
            // "1/2/3". A path under /missing also gets such a body, but with status 404.
            byte[] body = path.replaceAll("^/[a-z]+/|\\.png$", "").getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once so the next test can start its own.
        server.stop(0);
    }

    private CachedTileProvider provider(String path, long maxSize, long maxAge) {
        // The path is appended to the server base; "osm" is the name of the cache directory under
        // files/tiles.
        return new CachedTileProvider(context, 256, "osm", base + path, true, maxSize, maxAge);
    }

    private static String text(TileProvider provider, int x, int y, int zoom) {
        byte[] data = provider.getTile(x, y, zoom).data;
        // Returns null when the tile has no data, so a missing tile fails the string comparison
        // instead of throwing.
        return data == null ? null : new String(data, StandardCharsets.US_ASCII);
    }

    /**
     * The internet capability is added in every case, validation only when asked; both are set on
     * the active network.
     */
    private void online(boolean validated) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    @Test
    public void anOnlineTileIsDownloadedOnceThenServedFromTheDiskCache() {
        // The size limit is 50 MiB and the maximum age is seven days in milliseconds, so nothing
        // is trimmed or stale here.
        CachedTileProvider osm = provider("/osm", 50L << 20, 7L * 24 * 3600 * 1000);
        assertEquals("1/2/3", text(osm, 2, 3, 1));
        assertEquals("1/2/3", text(osm, 2, 3, 1));
        // Two getTile(2, 3, 1) calls make a single request, with the path laid out as zoom/x/y.
        assertEquals(List.of("/osm/1/2/3.png"), asked);
        assertEquals("SailFreeGPS/1.0 (Android)", agent);
        assertTrue(new File(context.getFilesDir(), "tiles/osm/1/2/3.png").isFile());
    }

    @Test
    public void aStaleTileIsFetchedAgainOnlineAndKeptWhenOfflineOrWhenTheServerFails() throws Exception {
        // Seeds a cached tile one hour old; with a maximum age of 1000 ms it counts as stale.
        File cached = new File(context.getFilesDir(), "tiles/osm/1/2/3.png");
        cached.getParentFile().mkdirs();
        java.nio.file.Files.write(cached.toPath(), "old".getBytes(StandardCharsets.US_ASCII));
        cached.setLastModified(System.currentTimeMillis() - 3_600_000);

        // Online without a validated connection (a captive portal): the old tile, nothing asked.
        online(false);
        // Without validation the provider neither asks the server nor drops the stale tile.
        assertEquals("old", text(provider("/osm", 0, 1000), 2, 3, 1));
        assertTrue(asked.isEmpty());
        // The server fails: the old tile still; no tile at all where none was kept.
        online(true);
        assertEquals("old", text(provider("/missing", 0, 1000), 2, 3, 1));
        // Tile (5, 5, 4) was never cached and the server answers 404, so the result is NO_TILE
        // itself.
        assertSame(TileProvider.NO_TILE, provider("/missing", 0, 1000).getTile(5, 5, 4));
        // Online: downloaded again and kept.
        assertEquals("1/2/3", text(provider("/osm", 0, 1000), 2, 3, 1));
        // The fresh download overwrites the stale file on disk.
        assertEquals("1/2/3", new String(java.nio.file.Files.readAllBytes(cached.toPath()), StandardCharsets.US_ASCII));
    }

    @Test
    public void theCacheIsTrimmedToItsSizeEveryFiftyDownloadsOldestFirst() {
        // 50 tiles of 5 or 6 bytes; the trim at the 50th download keeps at most 20 bytes, the newest.
        CachedTileProvider osm = provider("/osm", 20, 7L * 24 * 3600 * 1000);
        File tiles = new File(context.getFilesDir(), "tiles/osm/9/1");
        for (int y = 0; y < 50; y++) {
            if (y == 49) {
                // Before the 50th download all 49 earlier tiles are still on disk, so no trim has
                // run yet.
                assertEquals(49, tiles.list().length);
            }
            osm.getTile(1, y, 9);
            // Timestamps increase with y, making 0.png the oldest and the high rows the newest for
            // an oldest-first trim.
            new File(tiles, y + ".png").setLastModified(1_000_000_000_000L + y * 1000L);
        }
        long size = 0;
        for (File tile : tiles.listFiles()) {
            size += tile.length();
        }
        // Tiles are 5 or 6 bytes, so at most three or four of them fit in 20 bytes.
        assertTrue(size <= 20);
        assertTrue(new File(tiles, "49.png").exists());
        assertFalse(new File(tiles, "0.png").exists());
    }

    /** A small MBTiles file where MbTilesTileProvider reads it: one tile, z 1, column 0, TMS row 1. */
    public static File mbTiles(Context context, boolean withMetadata) {
        // Written at the database path the provider opens; tile_row uses TMS numbering.
        File file = context.getDatabasePath("sailfreegps.mbtiles");
        file.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
            // The blob x'0102' is the bytes {1, 2}, stored at zoom 1, column 0, row 1.
            db.execSQL("INSERT INTO tiles VALUES (1, 0, 1, x'0102')");
            // The metadata table exists only when asked for;
            // aFileWithoutTheMbTilesTablesIsRefusedQuietlyWhileItIsCopied builds the file without
            // it.
            if (withMetadata) {
                db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
            }
        }
        return file;
    }

    @Test
    public void mbTilesAreReadFromTheCopiedFileWithTheirRowsFlipped() {
        // No file exists yet, so the provider is not ready, returns NO_TILE and shows the no-file
        // toast.
        MbTilesTileProvider none = new MbTilesTileProvider(context);
        assertFalse(none.isReady());
        assertSame(TileProvider.NO_TILE, none.getTile(0, 0, 1));
        assertEquals(context.getString(R.string.main_noMbTiles), ShadowToast.getTextOfLatestToast());

        mbTiles(context, true);
        MbTilesTileProvider offline = new MbTilesTileProvider(context);
        assertTrue(offline.isReady());
        // XYZ row 0 at zoom 1 is TMS row 1.
        assertArrayEquals(new byte[]{1, 2}, offline.getTile(0, 0, 1).data);
        // At zoom 1 the TMS row is 2^1 - 1 - y, so XYZ row 1 maps to TMS row 0, which holds no
        // tile.
        assertSame(TileProvider.NO_TILE, offline.getTile(0, 1, 1));
        offline.close();

        // The extension check ignores case: ".MBTILES" is accepted and ".gpx" refused.
        assertTrue(MbTilesTileProvider.isMbTiles(context, Uri.fromFile(new File("/sdcard/Charts.MBTILES"))));
        assertFalse(MbTilesTileProvider.isMbTiles(context, Uri.fromFile(new File("/sdcard/track.gpx"))));
    }

    @Test
    public void aFileWithoutTheMbTilesTablesIsRefusedQuietlyWhileItIsCopied() {
        // The old file is deleted first, since mbTiles() would fail creating the tiles table again
        // in an existing file.
        context.getDatabasePath("sailfreegps.mbtiles").delete();
        mbTiles(context, false);
        // With routeLoaded set, the refusal shows no toast; once it is cleared, the wrong-file
        // toast appears.
        NavigationManager.getInstance(context).routeLoaded = true;
        assertFalse(new MbTilesTileProvider(context).isReady());
        assertNull(ShadowToast.getTextOfLatestToast());
        NavigationManager.getInstance(context).routeLoaded = false;
        assertFalse(new MbTilesTileProvider(context).isReady());
        assertEquals(context.getString(R.string.main_wrongMbTiles), ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Serves Google Maps tiles from a per-layer folder on internal storage, downloading them from an
 * XYZ URL when they are missing or older than maxCacheAge. getTile checks the file's age, then the
 * network, then downloads, saves the file and calls trimCache. If any step throws, it falls back
 * to a file that existed before the attempt. Trimming deletes the oldest files by lastModified
 * until the folder fits maxCacheSize. fetchCounter is the only mutable field, and all getTile
 * calls on an instance share it.
 */
package app.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

/**
 * Persistent tile cache for Google Maps: tiles are downloaded,
 * stored on internal storage, and reused offline on subsequent views.
 * Cache expiration is based on file lastModified.
 */
public class CachedTileProvider implements TileProvider {

    private final int tileSize;
    private final String layerName;
    private final String baseUrl; // tiles are fetched at <base>/{z}/{x}/{y}.png
    private final boolean useCache;
	private final Context context;
	private final long maxCacheSize; // in bytes
	private final long maxCacheAge;	 // en millisecondes
    private final File cacheDir;

	/**
	 * trimCache advances this counter and scans the folder only when it reaches 50, then resets it
	 * to 1, so the 50th, 100th and each later fiftieth cached download triggers a size check.
	 */
	private int fetchCounter = 1; // count internet fetches to regularly trim cache

    public CachedTileProvider(
            Context context,
            int tileSize,
            String layerName,
            String baseUrl,
			boolean useCache,
			long maxCacheSize,
			long maxCacheAge
    ) {
        this.tileSize = tileSize;
        this.layerName = layerName;
        this.baseUrl = baseUrl;
		this.useCache = useCache;
		this.context = context;
		this.maxCacheSize = maxCacheSize;
		this.maxCacheAge = maxCacheAge;

        // Tiles are stored as files/tiles/<layerName>/<zoom>/<x>/<y>.png.
        this.cacheDir = new File(context.getFilesDir(), "tiles/" + layerName);
        if (!cacheDir.exists()) cacheDir.mkdirs();
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        File f = new File(cacheDir, zoom + "/" + x + "/" + y + ".png");

		boolean tileCached = false; // deliver the cached tile when the download fails
        try {
			tileCached = f.exists();
            if(useCache && tileCached) {
				// With a maxCacheAge of one week, a tile saved three days ago is served from disk
				// with no network access.
				if(System.currentTimeMillis() - f.lastModified() <= maxCacheAge) {
					return readTile(f);
				}
				if(!isNetworkAvailable(context)) {
					return readTile(f); // no Internet: using expired local tile
				}
			}

            // no or outdated cache
            String url = String.format(Locale.US, "%s/%d/%d/%d.png", baseUrl, zoom, x, y);
            // A failed or timed-out download throws and is handled by the catch below. Locale.US
            // in the format above keeps the numbers in ASCII digits.
            byte[] data = download(url);
			if(useCache) {
				// Rewriting the file refreshes its lastModified, which both the age check and
				// trimCache's oldest-first order read.
				writeTile(f, data);
				trimCache(); // purge old tiles
			}
            return new Tile(tileSize, tileSize, data);

        } catch (Exception e) {
			// A download or write failure lands here. A file that existed is served even if
			// expired; otherwise NO_TILE is returned.
			if(tileCached) {
				try {
					return readTile(f);
				} catch(IOException ee) {
					return NO_TILE;
				}
			}
			return NO_TILE;
        }
    }

    private byte[] download(String urlStr) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
		conn.setConnectTimeout(1000); // no long wait in case of connection absence
		conn.setReadTimeout(1000);
		conn.setRequestProperty("User-Agent", "SailFreeGPS/1.0 (Android)");
		try (InputStream in = conn.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			// The connection is released in finally even when reading throws.
			conn.disconnect();
		}
    }

	private void trimCache() {
		// A maxCacheSize of zero or less disables trimming and leaves the counter unchanged.
		if (maxCacheSize > 0) {
			if(fetchCounter%50 != 0) {
				fetchCounter++;
				return; // we try to delete old files only every 50 downloads
			}
			fetchCounter = 1;
			long totalSize = directorySize(cacheDir);
			if (totalSize > maxCacheSize) {
				// Conserver les plus récents
				List<File> files = listFilesByAge(cacheDir);
				// For example, with a 100 MB limit and 120 MB on disk, the oldest files go first
				// until the running total is 100 MB or less. A file that fails to delete does not
				// lower the total.
				for (File f : files) {
					long fileSize = f.length();
					if (f.delete()) {
						totalSize -= fileSize;
						if (totalSize <= maxCacheSize) break;
					}
				}
			}
		}
	}

	/**
	 * Walks the tree breadth-first and returns only files, oldest lastModified first. Folders that
	 * cannot be listed are skipped, and folders themselves are never handed to trimming.
	 */
	private List<File> listFilesByAge(File dir) {
		List<File> result = new ArrayList<>();
		Queue<File> queue = new LinkedList<>();
		queue.add(dir);
		while (!queue.isEmpty()) {
			File current = queue.poll();
			File[] files = current.listFiles();
			if (files == null) continue;
			for (File f : files) {
				if (f.isDirectory()) queue.add(f);
				else result.add(f);
			}
		}
		// sort by date, older first
		Collections.sort(result, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		return result;
	}


    private long directorySize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) size += directorySize(f);
                else size += f.length();
            }
        }
        return size;
    }

	private boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) return false;

		Network network = cm.getActiveNetwork(); // API 23+
		if (network == null) return false;

		NetworkCapabilities caps = cm.getNetworkCapabilities(network);
		if (caps == null) return false;

		// Requires both the Internet capability and validation by the system, so a connection
		// without working Internet counts as offline and expired tiles are served.
		return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
				&& caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
	}

	private Tile readTile(File f) throws IOException {
		try (FileInputStream fis = new FileInputStream(f)) {
			java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = fis.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			return new Tile(tileSize, tileSize, bos.toByteArray());
		}
	}

	private void writeTile(File f, byte[] data) throws IOException {
		f.getParentFile().mkdirs();
		try (FileOutputStream fos = new FileOutputStream(f)) {
			fos.write(data);
		}
	}
}

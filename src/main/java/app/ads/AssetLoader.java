/*
 * Reads a text asset whose path is held in a string resource and returns its contents with a
 * success flag. On any failure the exception is sent to Crashlytics, and the result keeps a
 * fallback HTML message with success false.
 */
package app.ads;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.InputStream;

public abstract class AssetLoader {

	public static class LoadResult {
		public String html="";
		public boolean success=false;
	}

	public static LoadResult loadAsset(Context context, int assetResource) {
		LoadResult result = new LoadResult();
		// The fallback text is set first, so callers still get displayable HTML when opening or
		// reading the asset throws.
		result.html="<p><br><p><center><b>SailFreeGPS</b> encountered a problem.<p>It seams it is an unofficial installation.<p>Install <b>SailFreeGPS</b> from <A href='https://play.google.com/store/apps/details?id=com.example.sailfreegps'>Google Play</a> to solve this issue.</center>";
		
		try {
		    InputStream is = context.getResources().getAssets().open(context.getResources().getString(assetResource));

		    int size = is.available();

		    byte[] buffer = new byte[size];

		    is.read(buffer);

		    is.close();

		    result.html = new String(buffer);
		    result.success = true;

		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			result.success = false;
			return result;
		}
		
		return result;
	}
}

// Stand-in for the app's wrapper around the ad-consent SDK and its consent form, which come from
// servers that can't be reached here. No form can be shown, so the flow goes on as after the
// user's answer: the host's banner starts. reset() has no stored answer to clear.
package app.ads;

import android.app.Activity;

import com.telnodor.sailfreegps.InfoActivity;

public class ConsentManager {

    public ConsentManager(Activity activity) {
        // Only an InfoActivity host has a banner to start. Any other activity gets nothing from
        // this constructor.
        if (activity instanceof InfoActivity) {
            ((InfoActivity) activity).initAds();
        }
    }

    public void reset() {
    }
}

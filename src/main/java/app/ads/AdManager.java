// Stand-in for the app's ad wrapper around AdMob banners and exit ads (with an Audience Network
// fallback): the ad SDKs and their servers can't be had here, so it shows no ad. NavigationManager's
// templateView and rootView stay unset, so the quit dialog carries no ad view.
package app.ads;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class AdManager {
    /**
     * Built when the class loads, so getInstance never returns null and needs no locking.
     */
    private static final AdManager instance = new AdManager();

    public static AdManager getInstance() {
        return instance;
    }

    public void init(Activity activity) {
    }

    /**
     * Each method here returns without effect, so callers may call them in any order and any
     * number of times.
     */
    public void scheduleRefresh(Activity activity) {
    }

    public void showAdMobBanner(FrameLayout adContainer, LinearLayout fbContainer, Activity activity) {
    }

    // Called when the user declines to quit; the dialog's Yes button exits by itself.
    public void showExitAd(Activity activity) {
    }

    public void pauseAds(Activity activity) {
    }

    public void resumeAds(Activity activity) {
    }
}

// Stand-in for the app's loader of Firebase Remote Config (the ad settings kept in AppSettings):
// the service can't be reached here, so nothing is fetched and the stored settings stay.
package config;

import android.app.Activity;

public class RemoteConfigLoader {

    /**
     * Returns at once and does not use the activity.
     */
    public static void fetch(Activity activity) {
    }
}

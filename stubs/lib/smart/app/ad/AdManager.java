package lib.smart.app.ad;

import android.util.Log;

/**
 * Stand-in for the ad SDK's entry point. No ad network is reached; each screen gets an AdHelper.
 */
public class AdManager {
    public static void init() {
        Log.i(AdHelper.TAG, "init");
    }

    public static AdHelper createHelper() {
        return new AdHelper();
    }
}

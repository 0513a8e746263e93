package base.kit.common.feature.rating;

import android.content.Context;

import app.prefs.PrefsUtils;

/**
 * When the rate-us dialog may show: never again once the user went to rate, and at most once a
 * day otherwise. A yes counts as shown.
 */
public class RateUsHelper {
    public static final long INTERVAL = 24 * 60 * 60 * 1000L;

    public static boolean canShowRateUs(Context context, String position) {
        if (PrefsUtils.getBoolean(context, "rate_us_rated", false)) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (now - PrefsUtils.getLong(context, "rate_us_last_shown", 0L) < INTERVAL) {
            return false;
        }
        PrefsUtils.putLong(context, "rate_us_last_shown", now);
        return true;
    }

    public static void setRated(Context context) {
        PrefsUtils.putBoolean(context, "rate_us_rated", true);
    }
}

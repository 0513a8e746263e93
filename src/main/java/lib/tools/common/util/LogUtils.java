package lib.tools.common.util;

import android.util.Log;

/**
 * The app's logging: info and error lines under a tag.
 */
public class LogUtils {
    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}

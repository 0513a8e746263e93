package lib.smart.app.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics SDK: each event is written to the log under the tag "Analytics",
 * as "code" or "code {params}", and sent nowhere.
 */
public class Analytics {
    public static final String TAG = "Analytics";

    public static void onEvent(String code, Map<String, ?> params) {
        Log.i(TAG, params == null || params.isEmpty() ? code : code + " " + params);
    }
}

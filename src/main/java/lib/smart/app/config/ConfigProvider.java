package lib.smart.app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.navigation.payapi.PayApi;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Remote config: values by key, fetched from the config server and kept on the device, so a
 * value fetched once is read until the next fetch replaces it.
 */
public class ConfigProvider {
    public static final String PREFS = "remote_config";

    /**
     * Returns the kept value, or an empty string for a key never fetched.
     */
    public static String getConfig(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    /**
     * Fetches every key and keeps it; blocking, so it runs off the main thread. Returns false,
     * keeping the old values, when the server cannot be reached or answers with no config.
     */
    public static boolean refresh(Context context) {
        try {
            JSONObject configs = new JSONObject(PayApi.get(context, "config")).getJSONObject("configs");
            SharedPreferences.Editor editor = prefs(context).edit();
            for (Iterator<String> keys = configs.keys(); keys.hasNext(); ) {
                String key = keys.next();
                editor.putString(key, configs.get(key).toString());
            }
            return editor.commit();
        } catch (Exception e) {
            Log.e("ConfigProvider", "refresh failed", e);
            return false;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

/*
 * Reads and writes simple values in one private preferences file named "smart_pref". Each call
 * goes through the application context, so which context the caller passes does not change the
 * file. Each put commits synchronously on the calling thread and returns whether the write reached
 * storage.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtils {
    /**
     * The getters return def when the key is absent.
     */
    public static boolean getBoolean(Context context, String key, boolean def) {
      return  context.getApplicationContext().getSharedPreferences("smart_pref", Context.MODE_PRIVATE).getBoolean(key,def);
    }

    public static long getLong(Context context, String key, long def) {
        return context.getApplicationContext().getSharedPreferences("smart_pref", Context.MODE_PRIVATE).getLong(key,def);
    }

    public static boolean contains(Context context, String key) {
        return context.getApplicationContext().getSharedPreferences("smart_pref", Context.MODE_PRIVATE).contains(key);
    }

    public static boolean putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor edit = context.getApplicationContext().getSharedPreferences("smart_pref", Context.MODE_PRIVATE).edit();
        edit.putBoolean(key, value);
        return edit.commit();
    }

    public static boolean putInt(Context context, String key, int value) {
        SharedPreferences.Editor edit = context.getApplicationContext().getSharedPreferences("smart_pref", Context.MODE_PRIVATE).edit();
        edit.putInt(key, value);
        return edit.commit();
    }

    public static boolean putLong(Context context, String key, long value) {
        SharedPreferences.Editor edit = context.getApplicationContext().getSharedPreferences("smart_pref", Context.MODE_PRIVATE).edit();
        edit.putLong(key, value);
        return edit.commit();
    }

}

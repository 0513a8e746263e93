/*
 * Reads each setting from string resources once, in the constructor, and shares the result through
 * a static holder. That holder stays null until setInstance runs, so getInstance called earlier
 * returns null. channel and mainActivityClass are the only fields that can change after
 * construction.
 */
package lib.module.core.app.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.bratebex.castscreen.R;
import com.draveto.module.smartapp.style.defaultstyle.DefaultStyleMainActivity;

/**
 * The app's fixed settings. The texts come from resources; the application may change the
 * channel and the main activity in its createAppConfig.
 */
public class AppConfig {
    /**
     * Static and unsynchronised: a plain read and write, with no lazy creation.
     */
    private static AppConfig instance;

    public String channel;
    public Class<?> mainActivityClass = DefaultStyleMainActivity.class;
    public final String appName;
    public final String email;
    public final String phone;
    public final String publisher;
    public final String publisherRegion;
    public final String address;
    public final String vendor;
    private final boolean debug;

    /**
     * Needs a context that can resolve the app's resources. debug comes from the installed app's
     * FLAG_DEBUGGABLE, not from a build constant.
     */
    public AppConfig(Context context) {
        channel = context.getString(R.string.config_channel);
        appName = context.getString(R.string.app_name);
        email = context.getString(R.string.config_email);
        phone = context.getString(R.string.config_phone);
        publisher = context.getString(R.string.config_publisher);
        publisherRegion = context.getString(R.string.config_publisher_region);
        address = context.getString(R.string.config_address);
        vendor = context.getString(R.string.config_vendor);
        debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static AppConfig getInstance() {
        return instance;
    }

    public static void setInstance(AppConfig config) {
        instance = config;
    }

    public boolean isDebug() {
        return debug;
    }
}

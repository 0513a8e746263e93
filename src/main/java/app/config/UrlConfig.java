package app.config;

import android.content.Context;

import com.bratebex.castscreen.R;

/**
 * The addresses of the web pages the app opens; they are settings in res/values/config.xml.
 */
public class UrlConfig {
    public static String agreementUrl(Context context) {
        return context.getString(R.string.agreement_url);
    }

    public static String privacyPolicyUrl(Context context) {
        return context.getString(R.string.privacy_policy_url);
    }

    public static String helpUrl(Context context) {
        return context.getString(R.string.help_url);
    }
}

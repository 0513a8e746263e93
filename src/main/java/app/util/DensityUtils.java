/*
 * Small helpers for MD5 hashing of text and for converting between dp and pixels. md5Hex chains
 * md5 and toHexString. The conversions use the system display density and round to nearest by
 * adding 0.5 before truncating.
 */
package app.util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Insets;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowInsets;
import android.view.WindowMetrics;

import java.security.MessageDigest;

public class DensityUtils {
    /**
     * Returns null, after logging, if the MD5 algorithm is unavailable.
     */
    public static byte[] md5(byte[] bytes) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            Log.e("Utils", "MD5 failed: ", e);
        }
        if (messageDigest != null) {
            return messageDigest.digest(bytes);
        }
        return null;
    }

    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 15 after the shift removes sign extension: byte 0xA7 (-89) shifts to
            // -6, and -6 & 15 is 10, giving "A"; the low nibble 7 gives "7".
            sb.append("0123456789ABCDEF".charAt((bytes[i] >> 4) & 15));
            sb.append("0123456789ABCDEF".charAt(bytes[i] & 15));
        }
        return sb.toString();
    }

    /**
     * Example: at density 2.75, 10 dp becomes 27.5 + 0.5 = 28 px.
     */
    public static int dpToPx(float dp) {
        return (int) ((dp * Resources.getSystem().getDisplayMetrics().density) + 0.5f);
    }

    public static String md5Hex(String text) {
        if (text == null) {
            return null;
        }
        // getBytes uses the platform default charset, so for non-ASCII text the hash depends on
        // that charset.
        return toHexString(md5(text.getBytes()));
    }

    public static int getScreenWidth(Activity activity) {

        // On API 30 and later the width excludes left and right system bar insets; older versions
        // return the display's full pixel width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            return (windowMetrics.getBounds().width() - insets.left) - insets.right;
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static int pxToDp(float px) {
        return (int) ((px / Resources.getSystem().getDisplayMetrics().density) + 0.5f);
    }
}

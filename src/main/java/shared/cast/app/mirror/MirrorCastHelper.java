/*
 * Sends the user to the system's cast settings screen, and shows a short toast instead when no
 * activity handles that intent.
 */
package shared.cast.app.mirror;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.blankj.utilcode.util.ToastUtils;
import com.bratebex.castscreen.R;

/**
 * Screen mirroring is the system's: this opens its cast settings.
 */
public class MirrorCastHelper {
    public static void startMirrorCast(Context context) {
        Intent intent = new Intent(Settings.ACTION_CAST_SETTINGS);
        // A start from a context that is not an activity needs FLAG_ACTIVITY_NEW_TASK, which the
        // platform requires there.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.showShort(R.string.cast_mirror_unsupported);
        }
    }
}

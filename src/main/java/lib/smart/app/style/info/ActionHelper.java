/*
 * Runs the blocking config refresh on the shared background pool, then posts a short toast with
 * the outcome onto the main looper.
 */
package lib.smart.app.style.info;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.bratebex.castscreen.R;

import lib.smart.app.config.ConfigProvider;
import lib.tools.common.util.BackgroundExecutor;

/**
 * The operation page's action: fetches the remote config again and tells how it went.
 */
public class ActionHelper {
    public static void run(Activity activity) {
        // The application context is captured instead of the activity, so the background task and
        // the toast do not hold the activity while the refresh blocks.
        Context context = activity.getApplicationContext();
        BackgroundExecutor.getInstance().execute(() -> {
            boolean refreshed = ConfigProvider.refresh(context);
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context,
                    refreshed ? R.string.action_refresh_done : R.string.action_refresh_failed,
                    Toast.LENGTH_SHORT).show());
        });
    }
}

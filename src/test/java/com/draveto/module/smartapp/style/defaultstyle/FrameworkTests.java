/*
 * Static steps shared by the settings-area tests: draining the main looper, polling a condition,
 * following the activity an activity started, and walking from the launcher to the settings
 * screen. openMore chains them, starting the local config server and passing through the launcher
 * and main screen before the settings screen comes up. settingsOf then reaches the preference page
 * nested two fragments deep.
 */
package com.draveto.module.smartapp.style.defaultstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import app.cast.CastUtils;

import com.bratebex.castscreen.R;
import com.bratebex.castscreen.ui.activity.MainActivity;
import com.bratebex.castscreen.ui.activity.MoreActivity;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import stub.server.StubServer;

/**
 * Steps shared by the settings area's tests.
 */
public class FrameworkTests {
    public static void idle() {
        // Runs the main-looper tasks that are already due. Tasks delayed into the future stay
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for background work (network calls) and the main-thread callbacks it posts.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 400 times at 25 ms, about 10 s in all. Each round sleeps so that
        // background threads can progress, then idles to run the callbacks they posted. The final
        // assert fails if the condition still does not hold.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Starts the activity that the given one started last, as the system would.
     */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // Removes the intent it reads, and fails unless that intent targets the expected class
        // before building the activity from it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * The program's start: launcher, main screen, its "more" button, the settings screen.
     */
    public static MoreActivity openMore() throws Exception {
        // The launch makes config requests to port 8765, so the server must be running first.
        StubServer.ensureStarted(8765);
        Activity index = Robolectric.buildActivity(DefaultStyleIndexActivity.class).setup().get();
        MainActivity main = next(index, MainActivity.class);
        // Zeroes the shared last-click time before the tap, so that no earlier click time affects
        // the button below.
        CastUtils.lastClickTime = 0;
        main.findViewById(R.id.tv_net_more).performClick();
        return next(main, MoreActivity.class);
    }

    public static PreferenceFragmentCompat settingsOf(FragmentActivity more) {
        // Two lookups: the activity's fragment_container holds the settings fragment, and that
        // fragment's child manager holds the preference page in settings_container. Either cast
        // fails if the layout differs.
        DefaultStyleSettingsFragment page = (DefaultStyleSettingsFragment) more.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        return (PreferenceFragmentCompat) page.getChildFragmentManager().findFragmentById(R.id.settings_container);
    }
}

/*
 * Starts the app from its launcher activity under Robolectric, checks that the launcher's next
 * activity is MainActivity, then builds that activity from the same intent and checks that a set
 * of its views exists. It then renders the window to a 1080 by 1920 bitmap and writes it, with
 * every visible non-empty text, under target/start.
 */
package com.bratebex.castscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.bratebex.castscreen.ui.activity.MainActivity;
import com.draveto.module.smartapp.style.defaultstyle.DefaultStyleIndexActivity;

import lib.smart.app.config.ConfigProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import stub.server.StubServer;

/**
 * The start: the launcher leads to the main screen with its views. Also the README's start
 * command: it leaves target/start/main.png and main.txt (the screen's texts). Pictures need the
 * native graphics mode that the pom sets for all tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensMainScreen() throws Exception {
        // The launcher needs its config, so the stub server on port 8765 is started and the config
        // reloaded before any activity is built.
        StubServer.ensureStarted(8765);
        ConfigProvider.refresh(ApplicationProvider.getApplicationContext());
        Activity index = Robolectric.buildActivity(DefaultStyleIndexActivity.class).setup().get();
        // Robolectric records started activities instead of running them; the recorded intent is
        // reused to build the main screen.
        Intent next = shadowOf(index).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The real sleep lets background work finish; idling the main looper for one second of
        // fake time then runs the callbacks it posted and any delayed UI steps.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int id : new int[]{R.id.cl_wifi, R.id.btn_cast_pic, R.id.btn_cast_video, R.id.tv_other_cast,
                R.id.tv_help_tips, R.id.tv_net_more}) {
            assertNotNull(main.findViewById(id));
        }

        View root = main.getWindow().getDecorView();
        // The decor view must be measured and laid out at an exact size before draw, or it would
        // draw at zero size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "main.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        Files.write(new File(dir, "main.txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Walks the tree depth first and writes each visible TextView's non-empty text on its own
     * line; a view that is not VISIBLE skips its whole subtree.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

package com.bratebex.castscreen.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import app.cast.CastUtils;

import com.android.cast.dlna.dms.MediaServer;
import com.bratebex.castscreen.recommendapp.RemoteCpaManager;
import com.bratebex.castscreen.ui.activity.MainActivity;
import com.draveto.module.smartapp.style.defaultstyle.DefaultStyleIndexActivity;

import lib.smart.app.config.ConfigProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stub.server.StubServer;

/**
 * Steps shared by the cast area's tests.
 */
public class CastTests {
    /**
     * The phone's media library: a MediaStore (authority "media") whose rows name real files.
     */
    public static class FakeMediaStore extends ContentProvider {
        static final List<String[]> rows = new ArrayList<>(); // _id, table, _data, mime_type, artist
        static final List<Cursor> cursors = new ArrayList<>(); // each one handed out

        /**
         * Writes a file of the given size under DCIM (the name may hold a folder) and lists it in
         * the table ("images", "video" or "audio"); returns its id.
         */
        public static long add(String table, String name, String mime, String artist, int size) throws IOException {
            File file = new File(new File(ApplicationProvider.getApplicationContext().getCacheDir(), "DCIM"), name);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[size]);
            }
            long id = 40 + rows.size();
            rows.add(new String[]{String.valueOf(id), table, file.getPath(), mime, artist});
            return id;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<String> path = uri.getPathSegments();
            String table = path.get(1);
            String last = path.get(path.size() - 1);
            MatrixCursor cursor = new MatrixCursor(projection);
            cursors.add(cursor);
            for (String[] row : rows) {
                boolean match = table.equals("file") || table.equals(row[1]);
                if (last.matches("\\d+")) {
                    match &= last.equals(row[0]);
                }
                if (selection != null) {
                    match &= args[0].equals(selection.startsWith("_data") ? row[2] : row[0]);
                }
                if (!match) {
                    continue;
                }
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    int column = List.of("_id", "", "_data", "mime_type", "artist").indexOf(projection[i]);
                    values[i] = column < 0 ? null : row[column];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The download server of the recommended apps (port 8766 in cpa_config): it serves an APK
     * and counts the requests for it.
     */
    public static class ApkServer extends NanoHTTPD {
        public static final byte[] APK = "PK-tvremote-apk".repeat(4000).getBytes(StandardCharsets.UTF_8);
        public final AtomicInteger apkRequests = new AtomicInteger();
        public volatile long delayMillis;

        public ApkServer() throws IOException {
            super("localhost", 8766);
            start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        }

        @Override
        public Response serve(IHTTPSession session) {
            if (!session.getUri().equals("/apk/tvremote.apk")) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "none");
            }
            apkRequests.incrementAndGet();
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return newFixedLengthResponse(Response.Status.OK, "application/vnd.android.package-archive",
                    new ByteArrayInputStream(APK), APK.length);
        }
    }

    public static Application app() {
        return ApplicationProvider.getApplicationContext();
    }

    /**
     * The program's start with its config server and a media library: launcher, then the main
     * screen. Static state that earlier tests' screens leave behind is reset first.
     */
    public static ActivityController<MainActivity> launchMain() throws Exception {
        StubServer.ensureStarted(8765);
        ConfigProvider.refresh(app());
        FakeMediaStore.rows.clear();
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        MediaServer.PORT = 0;
        RemoteCpaManager.isRegister = false;
        Activity index = Robolectric.buildActivity(DefaultStyleIndexActivity.class).setup().get();
        Intent intent = shadowOf(index).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // the system's permission screen
        }
        return main;
    }

    /**
     * The system's media documents provider, as the document picker names it.
     */
    public static Uri mediaDocument(String type, long id) {
        return document("com.android.providers.media", type + ":" + id);
    }

    /**
     * A document of the system's documents provider in the package (media or downloads).
     */
    public static Uri document(String providerPackage, String documentId) {
        ProviderInfo provider = new ProviderInfo();
        provider.packageName = providerPackage;
        provider.name = providerPackage + ".DocumentsProvider";
        provider.authority = providerPackage + ".documents";
        shadowOf(app().getPackageManager()).addOrUpdateProvider(provider);
        shadowOf(app().getPackageManager()).addIntentFilterForProvider(
                new ComponentName(provider.packageName, provider.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        return DocumentsContract.buildDocumentUri(provider.authority, documentId);
    }

    public static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
    }

    public static void grantStorageAndLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * A tap; the guard against fast repeated taps is reset first.
     */
    public static void click(View view) {
        CastUtils.lastClickTime = 0;
        assertTrue(view.performClick());
        idle();
    }

    /**
     * A tap that opens the picker, which ignores an opening within 800 ms of the one before.
     */
    public static void clickToPick(View view) throws InterruptedException {
        Thread.sleep(850);
        click(view);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Waits for background work (HTTP) and the main-thread callbacks it posts.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}

/*
 * Tests the rules beneath the screens. It checks how CastUtils builds cast URLs from file, content
 * and document URIs. It checks that a cast fails and hides its status when the picked file is
 * gone, and that a denied storage permission shows its rationale and leads to the app's settings
 * page. It also checks that DownloadManager fetches a URL once and reports a missing file as a
 * failure. The CastTests helpers supply the fake media library, the APK server, taps and waits.
 */
package com.bratebex.castscreen.cast;

import static com.bratebex.castscreen.cast.CastTests.app;
import static com.bratebex.castscreen.cast.CastTests.click;
import static com.bratebex.castscreen.cast.CastTests.idleFor;
import static com.bratebex.castscreen.cast.CastTests.launchMain;
import static com.bratebex.castscreen.cast.CastTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import app.cast.CastAudio;
import app.cast.CastUtils;

import com.android.cast.dlna.core.ICast;
import com.blankj.utilcode.util.UtilsTransActivity;
import com.bratebex.castscreen.R;
import com.bratebex.castscreen.cast.CastTests.ApkServer;
import com.bratebex.castscreen.cast.CastTests.FakeMediaStore;
import com.bratebex.castscreen.ui.activity.MainActivity;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;

import lib.update.download.config.DownloadOptions;
import lib.update.download.listener.DownloadListener;
import lib.update.download.manager.DownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules and error paths that the cast jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CastRulesTest {
    @Test
    public void castObjectUrlsNameTheMediaByItsId() throws Exception {
        // Registers the fake library and empties its rows and its handed-out cursors, so ids start
        // again at 40 and the closed-cursor check sees only this test's queries.
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        FakeMediaStore.rows.clear();
        FakeMediaStore.cursors.clear();
        // Ids are 40 plus the row count, so the photo gets 40 and the song 41.
        long photo = FakeMediaStore.add("images", "photo.jpg", "image/jpeg", null, 10);
        long song = FakeMediaStore.add("audio", "song.mp3", "audio/mpeg", "Teresa Teng", 10);
        // Expected URLs are base, a type path, the file's folder, then the media id with the
        // file's extension: the photo gives base + "/image" + dir + "40.jpg".
        String dir = new File(app().getCacheDir(), "DCIM").getPath() + "/";
        String base = "http://localhost:8192";

        // As these assertions show, type 1 gives an /image URL, 2 /video, 3 /audio and 4 no cast
        // object; the second value is the display name.
        Pair<ICast, String> file = CastUtils.createCastObject(app(), 1, Uri.fromFile(new File(dir + "photo.jpg")), base);
        assertEquals(base + "/image" + dir + photo + ".jpg", file.first.getUri());
        assertEquals("photo.jpg", file.second);
        Pair<ICast, String> content = CastUtils.createCastObject(app(), 1,
                Uri.parse("content://media/external/images/media/" + photo), base);
        // A content URI of the same row must resolve to the same URL as the file URI.
        assertEquals(file.first.getUri(), content.first.getUri());
        Pair<ICast, String> audio = CastUtils.createCastObject(app(), 3, CastTests.mediaDocument("audio", song), base);
        assertEquals(base + "/audio" + dir + song + ".mp3", audio.first.getUri());
        // The artist comes from the media row's artist column.
        assertEquals("Teresa Teng", ((CastAudio) audio.first).getArtist());

        // The downloads picker names a file by its media id ("msf:") or by its path ("raw:").
        Pair<ICast, String> download = CastUtils.createCastObject(app(), 1,
                CastTests.document("com.android.providers.downloads", "msf:" + photo), base);
        assertEquals(file.first.getUri(), download.first.getUri());
        download = CastUtils.createCastObject(app(), 1,
                CastTests.document("com.android.providers.downloads", "raw:" + dir + "photo.jpg"), base);
        assertEquals(file.first.getUri(), download.first.getUri());
        // Every cursor the fake provider handed out must have been closed by CastUtils.
        assertTrue(FakeMediaStore.cursors.stream().allMatch(Cursor::isClosed));

        // A file with no media row still gets a URL, with id -1 and its own extension.
        Pair<ICast, String> unknown = CastUtils.createCastObject(app(), 2, Uri.fromFile(new File(dir + "gone.mp4")), base);
        assertEquals(base + "/video" + dir + "-1.mp4", unknown.first.getUri());
        assertNull(CastUtils.createCastObject(app(), 4, Uri.fromFile(new File(dir + "photo.jpg")), base).first);

        // With no extension, the last path segment is replaced by the id and returned second; with
        // one, the first value is the id plus that extension and the name comes back second; an
        // empty path gives two empty strings.
        assertEquals(Pair.create("/a/7", "noext"), CastUtils.buildNameAndId("/a/noext", "7"));
        assertEquals(Pair.create("7.jpg", "name.jpg"), CastUtils.buildNameAndId("name.jpg", "7"));
        assertEquals(Pair.create("", ""), CastUtils.buildNameAndId("", "7"));
    }

    @Test
    public void castOfMediaTheServerCannotFindFails() throws Exception {
        // Granting both permissions up front keeps permission screens out of the flow.
        CastTests.grantStorageAndLocation();
        ActivityController<MainActivity> controller = launchMain();
        MainActivity main = controller.get();
        long photo = FakeMediaStore.add("images", "photo.jpg", "image/jpeg", null, 10);
        // Lets device discovery settle so a device can be picked.
        idleFor(600);
        MainScreenCastTest.pickFirstDevice(main);
        // The picker ignores an opening within 800 ms of the last one, so clickToPick waits 850 ms
        // first.
        CastTests.clickToPick(main.findViewById(R.id.btn_cast_pic));
        // The media row stays but its file is removed, so the media server cannot find the file.
        new File(new File(app().getCacheDir(), "DCIM"), "photo.jpg").delete();
        LocalMedia picked = new LocalMedia();
        picked.setPath("content://media/external/images/media/" + photo);
        // Hands the pick straight to the picker's static result listener, as a user's choice
        // would.
        PictureSelectionConfig.listener.onResult(List.of(picked));
        // waitFor polls up to 400 times every 25 ms, about ten seconds, and idles the main looper
        // each time.
        waitFor(() -> ShadowLog.getLogsForTag("action").stream().anyMatch(log -> log.msg.startsWith("Cast Failed:")));
        assertEquals(View.GONE, main.findViewById(R.id.tv_cast_status).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void storagePermissionAsksWithItsRationale() throws Exception {
        // Denying storage sends the tap through a permission request; the app-details intent is
        // registered so the jump to settings resolves.
        shadowOf(app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent appSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + app().getPackageName()));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "AppDetails";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(appSettings, settings);
        ActivityController<MainActivity> controller = launchMain();
        MainActivity main = controller.get();
        click(main.findViewById(R.id.btn_cast_pic));
        Intent permission = shadowOf(app()).getNextStartedActivity();
        assertEquals(UtilsTransActivity.class.getName(), permission.getComponent().getClassName());
        // The rationale flag is set after the request starts but before its transparent activity
        // runs, so that activity shows the rationale dialog.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.READ_EXTERNAL_STORAGE, true);
        Robolectric.buildActivity(UtilsTransActivity.class, permission).setup();
        CastTests.idle();
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("去权限设置页面，打开所需要的权限。",
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        click(rationale.getButton(AlertDialog.BUTTON_POSITIVE));
        // The dialog's positive button must open the app-details settings screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        controller.pause().stop().destroy();
    }

    @Test
    public void downloadsRunOncePerUrlAndReportFailures() throws Exception {
        // Each APK response is held for 500 ms, so the second start arrives while the first
        // download is still running.
        ApkServer server = new ApkServer();
        server.delayMillis = 500;
        List<String> heard = new ArrayList<>();
        DownloadManager manager = DownloadManager.getInstance(app());
        for (int i = 0; i < 2; i++) {
            manager.setFileName("twice.apk").setUrl("http://localhost:8766/apk/tvremote.apk").setMd5("")
                    .setOptions(options(heard)).start();
        }
        assertTrue(manager.isDownloading());
        waitFor(() -> heard.contains("done twice.apk"));
        // Only one request reached the server, and the listener heard one start and one finish.
        assertEquals(1, server.apkRequests.get());
        assertEquals(List.of("start", "done twice.apk"), heard);

        // This path is not the APK's path, so the server answers 404 and the download must end in
        // onFailure.
        manager.setFileName("missing.apk").setUrl("http://localhost:8766/apk/missing.apk").setMd5("")
                .setOptions(options(heard)).start();
        waitFor(() -> heard.get(heard.size() - 1).startsWith("failed"));
        // After a failure the manager must no longer report that it is downloading.
        assertTrue(!manager.isDownloading());
        server.stop();
    }

    /**
     * Builds options with the notification off and a listener that records start, finish and
     * failure as strings in heard; progress and cancel are ignored.
     */
    static DownloadOptions options(List<String> heard) {
        DownloadOptions options = new DownloadOptions();
        options.setShowNotification(false);
        options.setListener(new DownloadListener() {
            @Override
            public void start() {
                heard.add("start");
            }

            @Override
            public void onProgress(int cur, int total) {
            }

            @Override
            public void onDownloaded(File file) {
                heard.add("done " + file.getName());
            }

            @Override
            public void onFailure(Exception e) {
                heard.add("failed " + e.getMessage());
            }

            @Override
            public void cancel() {
            }
        });
        return options;
    }
}

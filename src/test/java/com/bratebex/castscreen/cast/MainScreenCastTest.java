/*
 * Robolectric tests that start the app from its launcher into MainActivity and exercise the main
 * screen's jobs. These are the renderer search and its timeout, choosing and dropping a renderer,
 * casting a photo and a video through the picture selector, the other-cast dialog and help pages,
 * the Wi-Fi name with its location permission, and recommended APK downloads and installs, plus
 * the screen's ads. Each test drives shared process state: DLNACastManager's renderer list and
 * playback, the fake media rows, the captured logs and local HTTP servers. pickFirstDevice,
 * assertHelpPage and networkChanged are shared steps, and HomeTabsTest reuses assertHelpPage.
 */
package com.bratebex.castscreen.cast;

import static com.bratebex.castscreen.cast.CastTests.click;
import static com.bratebex.castscreen.cast.CastTests.idleFor;
import static com.bratebex.castscreen.cast.CastTests.launchMain;
import static com.bratebex.castscreen.cast.CastTests.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.bratebex.castscreen.cast.CastTests.waitFor;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.cast.dlna.dmc.DLNACastManager;
import com.bratebex.castscreen.R;
import com.bratebex.castscreen.cast.CastTests.ApkServer;
import com.bratebex.castscreen.cast.CastTests.FakeMediaStore;
import com.blankj.utilcode.util.EncryptUtils;
import com.draveto.module.smartapp.base.SmartFragmentActivity;
import com.draveto.module.smartapp.base.WebPageFragment;
import com.bratebex.castscreen.ui.activity.MainActivity;

import com.luck.picture.lib.PictureSelectorWeChatStyleActivity;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;

import lib.app.cast.engine.ImageEngine;
import lib.tools.common.util.ApkMd5Store;
import lib.tools.common.util.EventBusUtils;
import lib.tools.common.util.UrlKeyUtils;

import org.fourthline.cling.model.meta.Device;
import org.json.JSONArray;
import org.json.JSONObject;
import org.fourthline.cling.support.model.TransportState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import stub.server.StubServer;

/**
 * The main screen's jobs, each run from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenCastTest {
    @Test
    public void findRenderers() throws Exception {
        // Saves the known renderers and empties the live list, so that the search started at
        // launch finds nothing and runs until it times out.
        List<Device<?, ?, ?>> network = DLNACastManager.getInstance().renderers;
        List<Device<?, ?, ?>> tvs = new ArrayList<>(network);
        network.clear();
        ActivityController<MainActivity> controller = launchMain();
        MainActivity main = controller.get();
        TextView dots = main.findViewById(R.id.tv_searching);
        String text = dots.getText().toString();
        // The searching text animates: 800 ms later it must differ from the text read at launch.
        idleFor(800);
        assertNotEquals(text, dots.getText().toString());
        // After 30 s the search has ended, so the searching layout is gone and the empty layout is
        // shown.
        idleFor(30_000);
        assertEquals(View.GONE, main.findViewById(R.id.layout_searching).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_empty).getVisibility());

        network.addAll(tvs);
        // With the renderers restored, tapping the Wi-Fi icon restarts the search at once: the
        // searching layout returns and the empty one hides before any idle.
        click(main.findViewById(R.id.iv_wifi));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_searching).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_empty).getVisibility());
        idleFor(600);
        RecyclerView list = main.findViewById(R.id.rv_devices);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, main.findViewById(R.id.layout_searching).getVisibility());
        // A second search through the Wi-Fi area still lists one device, so a repeat search does
        // not add the same TV twice.
        click(main.findViewById(R.id.cl_wifi));
        idleFor(600);
        assertEquals(1, list.getAdapter().getItemCount());
        controller.pause().stop().destroy();
    }

    @Test
    public void pickRemoveAndChangeRenderer() throws Exception {
        ActivityController<MainActivity> controller = launchMain();
        MainActivity main = controller.get();
        idleFor(600);
        View panel = main.findViewById(R.id.group_connected);
        // Choosing a device shows the connected panel with its name. Removing the device hides the
        // panel again.
        pickFirstDevice(main);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("客厅电视", ((TextView) main.findViewById(R.id.tv_device_name)).getText().toString());
        click(main.findViewById(R.id.btn_remove_device));
        assertEquals(View.GONE, panel.getVisibility());

        pickFirstDevice(main);
        // Changing the device hides the panel and starts a new search at once. That search ends
        // within 600 ms, and the device can then be picked again.
        click(main.findViewById(R.id.btn_change_device));
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_searching).getVisibility());
        idleFor(600);
        assertEquals(View.GONE, main.findViewById(R.id.layout_searching).getVisibility());
        pickFirstDevice(main);
        assertEquals(View.VISIBLE, panel.getVisibility());
        controller.pause().stop().destroy();
    }

    /**
     * Lays out the device list at a fixed 1080x1000, because a RecyclerView has no child views
     * until it is laid out, and then taps the first row.
     */
    static void pickFirstDevice(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.rv_devices);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1000);
        click(list.getChildAt(0));
    }

    @Test
    public void castPhotoAndVideo() throws Exception {
        // Grants storage and location before launch so that the picker path is not stopped by a
        // permission request.
        CastTests.grantStorageAndLocation();
        ActivityController<MainActivity> controller = launchMain();
        MainActivity main = controller.get();
        long photo = FakeMediaStore.add("images", "photo.jpg", "image/jpeg", null, 2048);
        // The video's display name carries the folder "Family Trip/", which has a space in it. The
        // encoded path checked below depends on that.
        long video = FakeMediaStore.add("video", "Family Trip/clip.mp4", "video/mp4", null, 4096);
        idleFor(600);

        // With no renderer chosen, the button still shows the rewarded ad, but then shows a
        // not-connected dialog. The null check after the dismiss shows that no picker was started.
        click(main.findViewById(R.id.btn_cast_pic));
        assertTrue(logged("AdHelper", "showRewardAd ad_reward_castscreen -> true"));
        AlertDialog notConnected = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("您还未连接投屏设备", ((TextView) notConnected.findViewById(android.R.id.message)).getText().toString());
        notConnected.dismiss();
        assertNull(shadowOf(main).getNextStartedActivity());

        pickFirstDevice(main);
        TextView status = main.findViewById(R.id.tv_cast_status);
        // A folder whose name has a space is sent encoded, and the media server finds the file.
        String[][] casts = {{"1", "content://media/external/images/media/" + photo, "photo.jpg", "/DCIM/" + photo + ".jpg"},
                {"2", "content://media/external/video/media/" + video, "clip.mp4", "/DCIM/Family%20Trip/" + video + ".mp4"}};
        for (String[] cast : casts) {
            // Row "1" taps the picture button and any other row taps the video button.
            CastTests.clickToPick(main.findViewById(cast[0].equals("1") ? R.id.btn_cast_pic : R.id.btn_cast_video));
            Intent picker = shadowOf(main).getNextStartedActivity();
            assertEquals(PictureSelectorWeChatStyleActivity.class.getName(), picker.getComponent().getClassName());
            // The picker must be set up with the app's image engine and with a chooseMode equal to
            // the row's first field, so 1 for photo and 2 for video.
            assertSame(ImageEngine.getInstance(), PictureSelectionConfig.imageEngine);
            assertEquals(Integer.parseInt(cast[0]), PictureSelectionConfig.getInstance().chooseMode);
            LocalMedia picked = new LocalMedia();
            picked.setPath(cast[1]);
            // Gives the result to the selector's static listener directly, with one LocalMedia, as
            // if the user had picked that item.
            PictureSelectionConfig.listener.onResult(List.of(picked));
            waitFor(() -> status.getVisibility() == View.VISIBLE);
            assertEquals(cast[2], status.getText().toString());
            // The URI is checked only after the manager reports PLAYING, so that current refers to
            // the cast that has started.
            waitFor(() -> DLNACastManager.getInstance().state == TransportState.PLAYING);
            assertTrue(DLNACastManager.getInstance().current.getUri().endsWith(cast[3]));

            // Stopping and idling must hide the status, so that the next row's waitFor sees it
            // become visible again.
            DLNACastManager.getInstance().stop();
            CastTests.idle();
            assertEquals(View.GONE, status.getVisibility());
        }
        controller.pause().stop().destroy();
    }

    @Test
    public void otherCastAndHelpPage() throws Exception {
        ActivityController<MainActivity> controller = launchMain();
        MainActivity main = controller.get();
        click(main.findViewById(R.id.tv_other_cast));
        // The tap alone records the show-reward-ad event before the dialog is read.
        assertTrue(logged("Analytics", "um_event_miracast {state=CAST_SHOW_REWARD_AD}"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("其他投屏方式", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The dialog's positive button opens the system cast settings.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(Settings.ACTION_CAST_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        click(main.findViewById(R.id.tv_other_cast));
        // The neutral button of a newly opened dialog leads to the help page. The help-tips text
        // below leads to the same page.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL));
        assertHelpPage(shadowOf(main).getNextStartedActivity());
        click(main.findViewById(R.id.tv_help_tips));
        assertHelpPage(shadowOf(main).getNextStartedActivity());
        controller.pause().stop().destroy();
    }

    /**
     * Checks the URL extra, then launches the intent for real, so that it is shown to resolve to a
     * SmartFragmentActivity whose fragment_container holds a WebPageFragment.
     */
    static void assertHelpPage(Intent intent) {
        assertEquals("https://docs.example/help/touping_help.html", intent.getStringExtra("extra_url"));
        SmartFragmentActivity page = Robolectric.buildActivity(SmartFragmentActivity.class, intent).setup().get();
        assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof WebPageFragment);
    }

    @Test
    public void wifiName() throws Exception {
        ConnectivityManager connectivity = CastTests.app().getSystemService(ConnectivityManager.class);
        WifiManager wifi = CastTests.app().getSystemService(WifiManager.class);
        // The setup leaves no active network and GPS turned off. It also registers a resolvable
        // location-settings activity, so that the prompt's button has something to start.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(CastTests.app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "LocationSettings";
        shadowOf(CastTests.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), settings);
        // Registered before launch so that every Wi-Fi name the app posts on the bus is recorded.
        WifiNames bus = new WifiNames();
        EventBusUtils.register(bus);
        ActivityController<MainActivity> controller = launchMain();
        MainActivity main = controller.get();
        TextView title = main.findViewById(R.id.tv_wifi_name);

        // At launch the screen asks for fine location. Denying it produces the prompt to turn
        // location on.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("获取WIFI名称需要打开位置信息", ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        click(prompt.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent locationSettings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, locationSettings.getAction());
        // Coming back cancelled from location settings with no network leaves the label on its
        // not-connected text.
        shadowOf(main).receiveResult(locationSettings, Activity.RESULT_CANCELED, null);
        waitFor(() -> title.getText().toString().equals("WIFI: 未连接"));

        // Simulates a connected Wi-Fi network with a known SSID. The broadcast must update the
        // label and also post the name on the bus.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        networkChanged();
        waitFor(() -> title.getText().toString().equals("WIFI: HomeNet"));
        assertTrue(bus.names.contains("HomeNet"));

        // Turning Wi-Fi off and removing the network moves the label to its Wi-Fi-off text.
        wifi.setWifiEnabled(false);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        networkChanged();
        waitFor(() -> title.getText().toString().equals("WIFI: 未开启"));
        EventBusUtils.unregister(bus);
        controller.pause().stop().destroy();
    }

    /**
     * Bus subscriber for the tests: it keeps the Wi-Fi names in the order they were posted.
     */
    public static class WifiNames {
        final List<String> names = new ArrayList<>();

        @EventBusUtils.Subscribe("TAG_WIFI_CHANGE_EVENT")
        public void onWifiName(String name) {
            names.add(name);
        }
    }

    /**
     * The system's connectivity broadcast, handed to the library's receiver directly: the
     * library registers it once per process, with the first test's application.
     */
    static void networkChanged() throws Exception {
        // Looks up the receiver's private static getInstance by class name and calls it with a
        // null target, which works because the method is static.
        Method instance = Class.forName("com.blankj.utilcode.util.NetworkUtils$NetworkChangedReceiver")
                .getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        ((BroadcastReceiver) instance.invoke(null)).onReceive(CastTests.app(),
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idles for 1100 ms so that any handling the broadcast posts or delays has run before the
        // caller's waitFor.
        idleFor(1100);
    }

    @Test
    public void recommendedApps() throws Exception {
        // Serves the APK over local HTTP and counts the APK requests it gets.
        ApkServer server = new ApkServer();
        ActivityController<MainActivity> controller = launchMain();
        MainActivity main = controller.get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_recommend).getVisibility());
        assertEquals("装机必备", ((TextView) main.findViewById(R.id.tv_recommend_title)).getText().toString());
        RecyclerView apps = main.findViewById(R.id.rv_recommend);
        apps.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        apps.layout(0, 0, 1080, 300);
        // The key derived from the APK URL names the cached file. That is why it appears in the
        // FileProvider URI and in the MD5 store.
        String key = UrlKeyUtils.getKey("http://localhost:8766/apk/tvremote.apk");
        for (int i = 0; i < 2; i++) { // the second tap finds the complete file and offers it again
            click(apps.getChildAt(0));
            // The download runs off the main thread, so the test polls until an install intent has
            // been started.
            waitFor(() -> shadowOf(CastTests.app()).peekNextStartedActivity() != null);
            Intent install = shadowOf(CastTests.app()).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("content://com.bratebex.castscreen.fileprovider/apk/" + key + ".apk",
                    install.getData().toString());
        }
        assertTrue(logged("Analytics", "um_event_cpa_dld {pack_name=com.example.tvremote}"));
        // Two taps but one request: the second tap reused the downloaded file instead of fetching
        // it again.
        assertEquals(1, server.apkRequests.get());
        // The stored MD5 for the key must match the bytes served, which shows the file was
        // recorded complete.
        assertEquals(EncryptUtils.encryptMD5ToString(ApkServer.APK), ApkMd5Store.getInstance().getMd5(key));

        // Installed with no launcher activity: there is nothing to open.
        CastTests.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.tvremote")));
        CastTests.idle();
        assertNull(shadowOf(CastTests.app()).getNextStartedActivity());
        ComponentName launcher = new ComponentName("com.example.tvremote", "com.example.tvremote.Main");
        // Registers a launcher activity for the package with a MAIN/LAUNCHER filter. The second
        // package-added broadcast then records the install and opens that activity.
        shadowOf(CastTests.app().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(CastTests.app().getPackageManager()).addIntentFilterForActivity(launcher, filter);
        CastTests.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.tvremote")));
        CastTests.idle();
        assertTrue(logged("Analytics", "um_event_cpa_install {pack_name=com.example.tvremote}"));
        assertEquals(launcher, shadowOf(CastTests.app()).getNextStartedActivity().getComponent());
        // Once the app is installed, tapping its item opens it instead of downloading it.
        click(apps.getChildAt(0));
        assertEquals(launcher, shadowOf(CastTests.app()).getNextStartedActivity().getComponent());
        controller.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void anApkStillDownloadingIsNotFetchedAgain() throws Exception {
        ApkServer server = new ApkServer();
        // The 2 s delay keeps the first download running while the other taps happen.
        server.delayMillis = 2000;
        StubServer config = StubServer.ensureStarted(8765);
        StubServer.Route configs = config.routes.get("config");
        // Wraps the original config route and replaces its app list with two apps. The second
        // app's download fails, and the first app's URL carries a "?v=2" query.
        config.routes.put("config", body -> {
            JSONObject answer = configs.handle(body);
            answer.getJSONObject("configs").getJSONObject("cpa_config").put("app_list", new JSONArray()
                    .put(new JSONObject().put("package_name", "com.example.tvremote").put("apk_url", "http://localhost:8766/apk/tvremote.apk?v=2"))
                    .put(new JSONObject().put("package_name", "com.example.gone").put("apk_url", "http://localhost:8766/apk/gone.apk")));
            return answer;
        });
        ActivityController<MainActivity> controller = launchMain();
        // Puts the original route back once the launch has read the changed config, so later
        // config requests get the usual answer.
        config.routes.put("config", configs);
        RecyclerView apps = controller.get().findViewById(R.id.rv_recommend);
        apps.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        apps.layout(0, 0, 1080, 300);
        // A slow download, another that fails meanwhile, then the first one tapped again.
        click(apps.getChildAt(0));
        click(apps.getChildAt(1));
        // Waits until the second download has failed, so that the third tap lands while the first
        // download is still running.
        waitFor(() -> ShadowLog.getLogsForTag("DownloadManager").stream().anyMatch(l -> l.msg.contains("gone.apk failed")));
        click(apps.getChildAt(0));
        // Waits for the first download to finish. A single APK request then shows that the repeat
        // tap joined the running download instead of starting another one.
        waitFor(() -> ShadowLog.getLogsForTag("mainactivity").stream().anyMatch(l -> l.msg.startsWith("done,")));
        assertEquals(1, server.apkRequests.get());
        controller.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void adsOnTheMainScreen() throws Exception {
        ActivityController<MainActivity> controller = launchMain();
        // Launching alone loads the banner and preloads the exit interstitial.
        assertTrue(logged("AdHelper", "loadBanner ad_banner_mirror"));
        assertTrue(logged("AdHelper", "preloadInterstitial ad_interstitial_exit_app"));
        // Shown once: coming back to the main screen does not show it again.
        controller.pause().resume();
        assertEquals(1, ShadowLog.getLogsForTag("AdHelper").stream()
                .filter(l -> l.msg.equals("showInterstitial ad_interstitial_homepage")).count());
        // The exit interstitial is not ready, so back reports false for it and still finishes the
        // activity.
        controller.get().onBackPressed();
        assertTrue(logged("AdHelper", "showInterstitialIfReady ad_interstitial_exit_app -> false"));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }
}

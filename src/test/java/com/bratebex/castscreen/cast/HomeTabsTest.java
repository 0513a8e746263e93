/*
 * Robolectric tests that drive the home tabs, each shown in a SmartFragmentActivity host that
 * picks its fragment from the "extra_fragment_class_name" extra. The open helpers build and set up
 * that host, then drain the main looper so that posted fragment work has run before any assertion.
 * mediaCastTab walks the whole media-cast flow: it opens the tab from the mine tab, lets the
 * renderer search run and time out, picks the renderer, casts one item of each media kind from a
 * document-picker result, and then searches again with the renderer list emptied and restored.
 * mirrorCastTab and mineTab check the log lines and the started intents that their buttons
 * produce. The tests share process-wide state through DLNACastManager's singleton,
 * MyApp.adRewarded, the fake media rows and the captured logs.
 */
package com.bratebex.castscreen.cast;

import static com.bratebex.castscreen.cast.CastTests.app;
import static com.bratebex.castscreen.cast.CastTests.click;
import static com.bratebex.castscreen.cast.CastTests.idleFor;
import static com.bratebex.castscreen.cast.CastTests.logged;
import static com.bratebex.castscreen.cast.CastTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.cast.dlna.core.ICast;
import com.android.cast.dlna.dmc.DLNACastManager;
import com.bratebex.castscreen.MyApp;
import com.bratebex.castscreen.R;
import com.bratebex.castscreen.cast.CastTests.FakeMediaStore;
import com.bratebex.castscreen.ui.fragment.HomeMediaCastFragment;
import com.bratebex.castscreen.ui.fragment.HomeMineFragment;
import com.bratebex.castscreen.ui.fragment.HomeMirrorCastFragment;
import com.draveto.module.smartapp.base.SmartFragmentActivity;

import lib.tools.common.util.EventBusUtils;

import org.fourthline.cling.model.meta.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The home tabs, run in their host SmartFragmentActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {
    /**
     * Builds the host through the full setup lifecycle, then idles, so that the fragment's first
     * callbacks and posted tasks have run when the controller is returned.
     */
    static ActivityController<SmartFragmentActivity> open(Intent intent) {
        ActivityController<SmartFragmentActivity> host = Robolectric.buildActivity(SmartFragmentActivity.class, intent).setup();
        CastTests.idle();
        return host;
    }

    /**
     * Wraps the fragment's class name into an intent for the host, so that any tab can be opened
     * directly without navigating to it.
     */
    static ActivityController<SmartFragmentActivity> open(Class<?> fragment) {
        return open(new Intent(app(), SmartFragmentActivity.class)
                .putExtra("extra_fragment_class_name", fragment.getName()));
    }

    @Test
    public void mediaCastTab() throws Exception {
        // Registers the fake provider under the "media" authority so that media URIs resolve to
        // its rows. Clearing the rows first keeps ids left by earlier tests out of this one.
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        FakeMediaStore.rows.clear();
        // The ids are stored in the same order as the casts table below, so ids[i] belongs to
        // casts[i]. Only the audio row is given an artist.
        long[] ids = {FakeMediaStore.add("images", "photo.jpg", "image/jpeg", null, 10),
                FakeMediaStore.add("video", "clip.mp4", "video/mp4", null, 10),
                FakeMediaStore.add("audio", "song.mp3", "audio/mpeg", "Teresa Teng", 10)};
        ActivityController<SmartFragmentActivity> mine = open(HomeMineFragment.class);
        // The mine tab's media-cast entry starts a new host activity rather than swapping
        // fragments in place. The test therefore reads the started intent, checks which fragment
        // it names, and opens that intent itself.
        click(mine.get().findViewById(R.id.vgNavigateMediaCast));
        Intent next = shadowOf(mine.get()).getNextStartedActivity();
        assertEquals(HomeMediaCastFragment.class.getName(), next.getStringExtra("extra_fragment_class_name"));
        ActivityController<SmartFragmentActivity> host = open(next);
        Activity tab = host.get();
        View searching = tab.findViewById(R.id.searching_view);
        View empty = tab.findViewById(R.id.empty_view);
        idleFor(600);
        // The TV found ends the search, and the search's timeout leaves the list in view.
        assertEquals(View.GONE, searching.getVisibility());
        idleFor(10_000);
        assertEquals(View.GONE, empty.getVisibility());
        // The label is read right after the post with no idle in between, so the tab's subscriber
        // has to update it during the post itself.
        EventBusUtils.post("TAG_WIFI_CHANGE_EVENT", "HomeNet");
        assertEquals("WIFI: HomeNet", ((TextView) tab.findViewById(R.id.wifi_name)).getText().toString());

        RecyclerView list = tab.findViewById(R.id.device_list);
        // A RecyclerView creates no child views until it is measured and laid out. This fixed
        // 1080x1000 pass makes the first row exist, so getChildAt(0) is not null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1000);
        click(list.getChildAt(0));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.device_panel).getVisibility());
        assertEquals("客厅电视", ((TextView) tab.findViewById(R.id.device_name)).getText().toString());

        TextView title = tab.findViewById(R.id.cast_title);
        String[][] casts = {{"ivPhotoCast", "photo", "image", "photo.jpg"},
                {"ivVideoCast", "video", "video", "clip.mp4"}, {"ivAudioCast", "audio", "audio", "song.mp3"}};
        for (int i = 0; i < casts.length; i++) {
            // Reset on every pass so that each button starts from the same unrewarded state, and
            // the showRewardAd log line is expected for each of them.
            MyApp.adRewarded = false;
            click(tab.findViewById(tab.getResources().getIdentifier(casts[i][0], "id", tab.getPackageName())));
            assertTrue(logged("AdHelper", "showRewardAd ad_reward_mirror_" + casts[i][1] + " -> true"));
            ShadowActivity.IntentForResult picker = shadowOf(tab).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
            assertEquals(casts[i][2] + "/*", picker.intent.getType());
            // Answers the picker the way the system would, with a media document URI built from
            // the MIME family and the matching row id.
            shadowOf(tab).receiveResult(picker.intent, Activity.RESULT_OK,
                    new Intent().setData(CastTests.mediaDocument(casts[i][2], ids[i])));
            waitFor(() -> title.getVisibility() == View.VISIBLE);
            assertEquals(casts[i][3], title.getText().toString());
            ICast playing = DLNACastManager.getInstance().current;
            // The served URI ends with "/" plus the id plus the file's extension. For id 7 and
            // "clip.mp4", substring from the first '.' gives ".mp4", so the URI must end in
            // "/7.mp4".
            assertTrue(playing.getUri().endsWith("/" + ids[i] + casts[i][3].substring(casts[i][3].indexOf('.'))));
            // Only the audio cast carries an artist, and it must be the one stored in the fake
            // media row.
            if (playing instanceof ICast.ICastAudio) {
                assertEquals("Teresa Teng", ((ICast.ICastAudio) playing).getArtist());
            }
            // Stopping and then idling lets the tab see the stop and hide the title. The next
            // pass's waitFor then waits for a fresh VISIBLE rather than seeing the old one.
            DLNACastManager.getInstance().stop();
            CastTests.idle();
            assertEquals(View.GONE, title.getVisibility());
        }

        // A tap on the media-cast area outside the panel closes the device panel.
        click(tab.findViewById(R.id.vgMediaCast));
        assertEquals(View.GONE, tab.findViewById(R.id.device_panel).getVisibility());
        click(list.getChildAt(0));
        // Changing the device closes the panel and starts a new search. After 600 ms the same
        // single renderer is listed again, not a duplicate.
        click(tab.findViewById(R.id.tvCurrentDeviceChange));
        assertEquals(View.GONE, tab.findViewById(R.id.device_panel).getVisibility());
        idleFor(600);
        assertEquals(1, list.getAdapter().getItemCount());

        // renderers is the live list the manager searches. A copy is kept, and clearing the live
        // list makes the next search find nothing until addAll puts the devices back.
        List<Device<?, ?, ?>> network = DLNACastManager.getInstance().renderers;
        List<Device<?, ?, ?>> tvs = new ArrayList<>(network);
        network.clear();
        // The search button shows the searching view at once. When the 10 s timeout passes with
        // nothing found, the empty view replaces it.
        click(tab.findViewById(R.id.tvBtnSearch));
        assertEquals(View.VISIBLE, searching.getVisibility());
        idleFor(10_000);
        assertEquals(View.GONE, searching.getVisibility());
        assertEquals(View.VISIBLE, empty.getVisibility());
        network.addAll(tvs);
        // The re-search button, with the renderers restored, finds the TV within 600 ms and hides
        // both the searching view and the empty view.
        click(tab.findViewById(R.id.tvReSearch));
        idleFor(600);
        assertEquals(View.GONE, searching.getVisibility());
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
        // Takes the host through its full teardown, as the device would when the tab closes.
        host.pause().stop().destroy();
    }

    @Test
    public void mirrorCastTab() throws Exception {
        // Cleared so that the start button takes the rewarded-ad path that the log check below
        // expects.
        MyApp.adRewarded = false;
        ActivityController<SmartFragmentActivity> host = open(HomeMirrorCastFragment.class);
        Activity tab = host.get();
        // Opening the tab is enough to preload the mirror-cast rewarded ad.
        assertTrue(logged("AdHelper", "preloadRewardAd ad_reward_miracast"));
        EventBusUtils.post("TAG_WIFI_CHANGE_EVENT", "HomeNet");
        assertEquals("WIFI: HomeNet", ((TextView) tab.findViewById(R.id.wifi_name)).getText().toString());
        // A single tap shows the rewarded ad, records a successful cast event and opens the system
        // cast settings, in that order of checks.
        click(tab.findViewById(R.id.ivBtnStartMirrorCast));
        assertTrue(logged("AdHelper", "showRewardAd ad_reward_miracast -> true"));
        assertTrue(logged("Analytics", "um_event_miracast {state=CAST_SUCCESS}"));
        assertEquals(Settings.ACTION_CAST_SETTINGS, shadowOf(tab).getNextStartedActivity().getAction());
        // The help-center entry is checked with the same helper the main screen uses, which also
        // launches the page.
        click(tab.findViewById(R.id.vgHelpCenter2));
        MainScreenCastTest.assertHelpPage(shadowOf(tab).getNextStartedActivity());
        host.pause().stop().destroy();
    }

    @Test
    public void mineTab() throws Exception {
        // getNextStartedActivity removes each intent it returns, so every check below reads the
        // activity started by the tap just before it.
        Activity tab = open(HomeMineFragment.class).get();
        click(tab.findViewById(R.id.vgHelpCenter2));
        MainScreenCastTest.assertHelpPage(shadowOf(tab).getNextStartedActivity());
        click(tab.findViewById(R.id.vgNavigatePrivacyStatement));
        assertEquals("https://docs.example/privacy.html", shadowOf(tab).getNextStartedActivity().getStringExtra("extra_url"));
        click(tab.findViewById(R.id.vgUserAgreement));
        assertEquals("https://docs.example/agreement.html", shadowOf(tab).getNextStartedActivity().getStringExtra("extra_url"));
        // Sharing wraps an ACTION_SEND intent in a chooser. The inner intent is read from
        // EXTRA_INTENT, and its text must contain the app's title phrase.
        click(tab.findViewById(R.id.vgShare));
        Intent chooser = shadowOf(tab).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("手机投屏"));
        click(tab.findViewById(R.id.vgNavigateMediaCast));
        assertEquals(HomeMediaCastFragment.class.getName(),
                shadowOf(tab).getNextStartedActivity().getStringExtra("extra_fragment_class_name"));
    }
}

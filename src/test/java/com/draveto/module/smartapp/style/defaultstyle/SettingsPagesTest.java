/*
 * Checks the settings screen that FrameworkTests.openMore opens, and the pages behind its entries.
 * It covers which entries exist for a plain user, a VIP and a remove-ads buyer, the activity each
 * entry starts, and the contents and actions of the privacy, about, operation, feedback and web
 * pages. Purchases and VIP state are planted directly in shared preferences before the screen
 * opens. Started intents are read back through Robolectric's shadows, and the helper next supplies
 * the page an entry opened. The feedback test swaps the stub server's feedback route for a failing
 * one and restores it in a finally block.
 */
package com.draveto.module.smartapp.style.defaultstyle;

import static com.draveto.module.smartapp.style.defaultstyle.FrameworkTests.idle;
import static com.draveto.module.smartapp.style.defaultstyle.FrameworkTests.next;
import static com.draveto.module.smartapp.style.defaultstyle.FrameworkTests.openMore;
import static com.draveto.module.smartapp.style.defaultstyle.FrameworkTests.settingsOf;
import static com.draveto.module.smartapp.style.defaultstyle.FrameworkTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.test.core.app.ApplicationProvider;

import app.navigation.Navigator;
import app.navigation.pay.VipStatusHelper;
import app.prefs.PrefsUtils;

import com.bratebex.castscreen.R;
import com.bratebex.castscreen.ui.activity.MoreActivity;
import com.draveto.module.smartapp.base.SmartFragmentActivity;
import com.draveto.module.smartapp.base.WebPageFragment;

import lib.smart.app.config.ConfigProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/**
 * The settings screen that the main screen's "more" opens, and the pages behind its entries.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    private static Fragment pageOf(SmartFragmentActivity activity) {
        // Returns the page that a SmartFragmentActivity hosts in its fragment container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        // Reads android.R.id.message from the latest dialog. This throws if no dialog has been
        // shown yet or the dialog has no message view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void entriesAreKeptOrRemovedAndOpenTheirPages() throws Exception {
        MoreActivity more = openMore();
        PreferenceFragmentCompat settings = settingsOf(more);
        // Opening the screen logs a banner load under the AdHelper tag.
        assertTrue(ShadowLog.getLogsForTag("AdHelper").stream().anyMatch(l -> l.msg.startsWith("loadBanner")));
        // No purchase: the VIP centre and remove ads are gone.
        assertNull(settings.findPreference("vip_center"));
        assertNull(settings.findPreference("remove_ads"));

        // Each pair is a preference key and the simple class name of the fragment it must open.
        // The "." prefix in the check makes the match cover the whole simple name.
        String[][] pages = {{"user_center", "UserCenterStartFragment"}, {"feedback", "DefaultStyleFeedbackFragment"},
                {"privacy_settings", "PrivcySettingsFragment"}, {"about", "DefaultStyleAboutFragment"}};
        for (String[] page : pages) {
            settings.findPreference(page[0]).performClick();
            // getNextStartedActivity takes the intent off Robolectric's record, so each loop pass
            // reads the intent its own click started.
            Intent intent = shadowOf(more).getNextStartedActivity();
            assertTrue(intent.getStringExtra("extra_fragment_class_name").endsWith("." + page[1]));
        }
        settings.findPreference("rate_us").performClick();
        Intent market = shadowOf(more).getNextStartedActivity();
        // rate_us starts a market URI for the app's package.
        assertEquals("market://details?id=com.bratebex.castscreen", market.getDataString());
    }

    @Test
    public void aVipKeepsTheVipCentre() throws Exception {
        // VIP by test code, as the pay history would make it.
        context.getSharedPreferences(VipStatusHelper.PREFS, Context.MODE_PRIVATE).edit()
                .putLong("vip_end", System.currentTimeMillis() + 86400000L).commit();
        MoreActivity more = openMore();
        settingsOf(more).findPreference("vip_center").performClick();
        Intent intent = shadowOf(more).getNextStartedActivity();
        assertTrue(intent.getStringExtra("extra_fragment_class_name").endsWith(".VipCenterFragment"));
    }

    @Test
    public void boughtRemoveAdsIsKeptAndTurnsTheAdsOff() throws Exception {
        // Paid by test code: billing itself always answers unpaid.
        context.getSharedPreferences("pay_manager_pref", Context.MODE_PRIVATE).edit().putBoolean("remove_ads", true).commit();
        PreferenceFragmentCompat settings = settingsOf(openMore());
        assertNotNull(settings.findPreference("remove_ads"));

        settings.findPreference("remove_ads").performClick();
        // The click shows a dialog fragment tagged removeAdsDialog; idle lets it attach before the
        // lookup.
        idle();
        DialogFragment dialog = (DialogFragment) settings.requireActivity().getSupportFragmentManager()
                .findFragmentByTag("removeAdsDialog");
        ((AlertDialog) dialog.requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The default of true means the assertion passes only if false was actually stored.
        assertFalse(PrefsUtils.getBoolean(context, "ads_enabled", true));
        assertNull(settings.findPreference("remove_ads"));
    }

    @Test
    public void privacySettingsHoldTheAdsSwitch() throws Exception {
        MoreActivity more = openMore();
        settingsOf(more).findPreference("privacy_settings").performClick();
        SmartFragmentActivity page = next(more, SmartFragmentActivity.class);
        // The switch uses the same ads_enabled key as PrefsUtils, so one click flips the stored
        // value from true to false.
        SwitchPreferenceCompat ads = ((PrivcySettingsFragment) pageOf(page)).findPreference("ads_enabled");
        assertTrue(ads.isChecked());
        ads.performClick();
        assertFalse(PrefsUtils.getBoolean(context, "ads_enabled", true));
    }

    @Test
    public void aboutShowsTheAppAndTheOperationPageRefreshesTheConfig() throws Exception {
        MoreActivity more = openMore();
        PreferenceFragmentCompat settings = settingsOf(more);
        // The about entry's summary carries the version name.
        assertEquals("版本 1.0.0", settings.findPreference("about").getSummary().toString());
        settings.findPreference("about").performClick();
        SmartFragmentActivity about = next(more, SmartFragmentActivity.class);
        assertEquals("手机投屏", text(about, R.id.app_name));
        assertEquals("1.0.0", text(about, R.id.version_name));
        assertEquals("support@bratebex.example", text(about, R.id.email));
        assertEquals("Bratebex, China", text(about, R.id.publisher));

        // A long click on the app icon opens the operation page, which shows the package name,
        // vendor and version code.
        about.findViewById(R.id.app_icon).performLongClick();
        SmartFragmentActivity operation = next(about, SmartFragmentActivity.class);
        assertEquals("com.bratebex.castscreen", text(operation, R.id.package_name));
        assertEquals("bratebex", text(operation, R.id.vendor));
        assertEquals("1", text(operation, R.id.version_code));

        // Clears the stored config, so the config check at the end passes only if the action
        // button really fetched it again from the server.
        context.getSharedPreferences(ConfigProvider.PREFS, Context.MODE_PRIVATE).edit().clear().commit();
        operation.findViewById(R.id.button_action).performClick();
        // waitFor polls until the refresh's toast appears.
        waitFor(() -> "配置已刷新".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ConfigProvider.getConfig(context, "request_vip_permission_config").contains("position_list"));
    }

    @Test
    public void feedbackIsStoredByTheServerAndAFailureKeepsTheForm() throws Exception {
        MoreActivity more = openMore();
        settingsOf(more).findPreference("feedback").performClick();
        SmartFragmentActivity page = next(more, SmartFragmentActivity.class);
        page.findViewById(R.id.button_confirm).performClick();
        // Submitting an empty form shows a prompt dialog.
        assertEquals("请输入反馈内容", dialogMessage());

        StubServer server = StubServer.ensureStarted(8765);
        // Keeps the real feedback route so that the finally block can restore it for the later
        // submit and for other tests.
        StubServer.Route store = server.routes.get("feedback");
        server.routes.put("feedback", body -> StubServer.status(500, "server busy"));
        try {
            ((TextView) page.findViewById(R.id.feedback_content)).setText("投屏后 没有声音");
            page.findViewById(R.id.button_confirm).performClick();
            waitFor(() -> "提交失败，请稍后重试".equals(dialogMessage()));
            // After the 500 answer the form stays open with its text.
            assertFalse(page.isFinishing());
        } finally {
            server.routes.put("feedback", store);
        }

        ((TextView) page.findViewById(R.id.contact)).setText("qq 12345");
        page.findViewById(R.id.button_confirm).performClick();
        waitFor(() -> "提交成功，感谢您的反馈".equals(dialogMessage()));
        // The newest stored entry is the one this submit created.
        JSONObject stored = server.feedback.get(server.feedback.size() - 1);
        assertEquals("投屏后 没有声音", stored.getString("content"));
        assertEquals("qq 12345", stored.getString("contact"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(page.isFinishing());
    }

    @Test
    public void webPagesLoadTheirUrlSettings() throws Exception {
        MoreActivity more = openMore();
        Navigator.openAgreement(more);
        Navigator.openPrivacyPolicy(more);
        Navigator.openHelpPage(more);
        // The URLs are listed in the reverse of the open order, matching the order in which next
        // hands back the three pages.
        int[] urls = {R.string.help_url, R.string.privacy_policy_url, R.string.agreement_url};
        for (int url : urls) {
            WebPageFragment page = (WebPageFragment) pageOf(next(more, SmartFragmentActivity.class));
            // The fragment's root view is the WebView, and its last loaded URL must equal the
            // string resource.
            assertEquals(context.getString(url), shadowOf((WebView) page.requireView()).getLastLoadedUrl());
        }
    }
}

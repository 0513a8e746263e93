/*
 * Checks which gate, if any, the framework's showPayOrUnlockDialog puts in front of an action,
 * using an example activity whose ad helper can be told whether ads may unlock. setUp starts the
 * stub server on port 8765, refreshes the remote config from it and takes the first entry of
 * pay_config's pay_positions as the paid position. gate sets the ad answer, asks for the gate with
 * an action that counts in runs, drains the main looper and returns the dialog that was shown, or
 * null. The ads_enabled preference, the pay_manager_pref purchase flags and the stored VIP end
 * decide the cases where no dialog is shown.
 */
package com.draveto.module.smartapp.style.defaultstyle;

import static com.draveto.module.smartapp.style.defaultstyle.FrameworkTests.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.test.core.app.ApplicationProvider;

import com.bratebex.castscreen.R;

import app.navigation.ClickGuard;
import app.navigation.pay.VipStatusHelper;
import app.prefs.PrefsUtils;

import lib.smart.app.ad.AdHelper;
import lib.smart.app.config.ConfigProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.server.StubServer;

/**
 * The framework's pay-or-unlock gate, called from a short example screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PayGateTest {
    /** An example screen of the framework; the ad network decides whether ads can unlock. */
    public static class ExampleActivity extends DefaultStyleBaseActivity {
        /**
         * isAdUnlockable reads this on every call, so a test can flip it before each gate call and
         * keep the same activity.
         */
        public boolean unlockable = true;
        /**
         * The position argument is ignored, so every position gets the same answer.
         */
        private final AdHelper ad = new AdHelper() {
            @Override
            public boolean isAdUnlockable(String position) {
                return unlockable;
            }
        };

        @Override
        public AdHelper getAd() {
            // The same helper instance is returned on each call, so a change to unlockable is seen
            // by the next gate.
            return ad;
        }
    }

    private final Context context = ApplicationProvider.getApplicationContext();
    private ExampleActivity activity;
    private String payPosition;
    /**
     * Counts how often the guarded action ran. It adds up across gate calls within one test and
     * starts at 0 because JUnit builds a new instance for each test.
     */
    private int runs;

    @Before
    public void setUp() throws Exception {
        StubServer.ensureStarted(8765);
        // The refresh must fetch from the stub server; a false result fails setup before any test
        // runs.
        assertTrue(ConfigProvider.refresh(context));
        // getString(0) throws a JSONException if the config has no pay position, which stops every
        // test in this class.
        payPosition = new JSONObject(ConfigProvider.getConfig(context, "pay_config"))
                .getJSONArray("pay_positions").getString(0);
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // lastClickTime is static, so a click time left by an earlier test in the same JVM is
        // cleared here.
        ClickGuard.lastClickTime = 0;
    }

    private DialogFragment gate(String position, boolean unlockable) {
        activity.unlockable = unlockable;
        // The action increments runs. idle then drains the looper so that a dialog committed
        // through a fragment transaction is attached before the search below.
        activity.showPayOrUnlockDialog(position, () -> runs++);
        idle();
        // Returns the first DialogFragment the activity's manager holds, or null when none was
        // added.
        return (DialogFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogFragment).findFirst().orElse(null);
    }

    private void click(DialogFragment dialog, int id) {
        // requireView throws if the dialog has no view. The idle afterwards lets the click's
        // effects, such as a dismissal or a started activity, take place.
        dialog.requireView().findViewById(id).performClick();
        idle();
    }

    @Test
    public void vipAdsOffPaidOrFreeActionsRunAtOnce() {
        // A position outside the paid case, with ads unable to unlock, shows no dialog and runs
        // the action straight away.
        assertNull(gate("free_feature", false));
        assertEquals(1, runs);

        // With ads switched off, even the paid position passes without a dialog.
        PrefsUtils.putBoolean(context, "ads_enabled", false);
        assertNull(gate(payPosition, true));
        PrefsUtils.putBoolean(context, "ads_enabled", true);
        // Marks the paid position as bought: pay_manager_pref is keyed by the position name.
        context.getSharedPreferences("pay_manager_pref", Context.MODE_PRIVATE).edit().putBoolean(payPosition, true).commit();
        assertNull(gate(payPosition, true));
        // Clears the purchase so that only the VIP end, one day (86,400,000 ms) ahead, lets the
        // last call pass.
        context.getSharedPreferences("pay_manager_pref", Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences(VipStatusHelper.PREFS, Context.MODE_PRIVATE).edit()
                .putLong("vip_end", System.currentTimeMillis() + 86400000L).commit();
        assertNull(gate(payPosition, true));
        // All four bypassed gates ran the action, so runs reaches 4.
        assertEquals(4, runs);
    }

    @Test
    public void aPaidPositionOpensThePayDialogThatPaysInTheVipCentre() {
        DialogFragment dialog = gate(payPosition, false);
        assertTrue(dialog instanceof PayDialog);
        // With no ad unlock, the pay dialog's confirm starts the VIP centre page instead of
        // running the action.
        click(dialog, R.id.button_confirm);
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertTrue(pay.getStringExtra("extra_fragment_class_name").endsWith(".VipCenterFragment"));
        click(dialog, R.id.button_cancel);
        // Neither confirm nor cancel runs the action.
        assertEquals(0, runs);
        // Either state counts as dismissed after the cancel click.
        assertTrue(dialog.isRemoving() || !dialog.isAdded());
    }

    @Test
    public void aRewardUnlocksWhereAdsCanUnlock() {
        DialogFragment dialog = gate(payPosition, true);
        // The same paid position with unlocking ads gets the pay-or-reward dialog, and its reward
        // button runs the action.
        assertTrue(dialog instanceof PayOrRewardDialog);
        click(dialog, R.id.button_reward);
        assertEquals(1, runs);

        dialog = gate("free_feature", true);
        // A non-paid position passes straight through when ads cannot unlock (first test), but
        // gets an unlock dialog when they can.
        assertTrue(dialog instanceof UnlockDialog);
        click(dialog, R.id.button_reward);
        assertEquals(2, runs);
    }

    @Test
    public void dialogTextsComeFromTheConfigThenTheAssetThenTheDefaults() {
        PayDialog dialog = new PayDialog();
        // With no position set, resolveText gives the default title and warning.
        assertEquals("升级会员", dialog.resolveText(context, "").title);
        assertEquals("会员权益以会员中心说明为准", dialog.resolveText(context, "").warning);
        dialog.setPosition("reward_mirror");
        // reward_mirror resolves its own title, and an unknown position resolves a third title
        // that differs from the no-position default.
        assertEquals("投屏会员专享", dialog.resolveText(context, "").title);
        dialog.setPosition("unknown");
        assertEquals("开通会员", dialog.resolveText(context, "").title);

        dialog.setPosition("reward_default");
        // The listener only counts; the assertions below check the shown view.
        dialog.setResultListener(result -> runs++);
        dialog.show(activity.getSupportFragmentManager(), "payDialog");
        idle();
        // reward_default shows the same title as the no-position default, and the warning view is
        // visible.
        assertEquals("升级会员", ((TextView) dialog.requireView().findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, dialog.requireView().findViewById(R.id.warning).getVisibility());
    }
}

/*
 * Drives the user centre and VIP centre against the stub server on port 8765, mainly by clicking
 * and typing through real pages. The tests cover phone registration, code and password sign-in,
 * logout, WeChat sign-in, account deletion, password reset, VIP purchase and polling, and routing
 * by sign-in state. Later tests check single rules directly: phone validation, VIP end arithmetic,
 * one-time event reporting, and dialog state across recreation. host records every activity
 * controller so that closePages can destroy it after the test. The current page is the
 * NavHostFragment's primary navigation fragment. Outcomes are read from dialogs, toasts, logs and
 * the stub server's accounts and orders, and swapped server routes are put back in finally blocks.
 */
package com.draveto.module.smartapp.style.defaultstyle.user;

import static com.draveto.module.smartapp.style.defaultstyle.FrameworkTests.idle;
import static com.draveto.module.smartapp.style.defaultstyle.FrameworkTests.openMore;
import static com.draveto.module.smartapp.style.defaultstyle.FrameworkTests.settingsOf;
import static com.draveto.module.smartapp.style.defaultstyle.FrameworkTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import app.constants.WechatConfig;
import app.navigation.pay.PayOrder;
import app.navigation.pay.VipStatusHelper;
import app.navigation.payapi.PayApi;
import app.navigation.payapi.PayHistoryItem;
import app.navigation.payapi.WechatPayInfo;

import com.bratebex.castscreen.R;
import com.draveto.module.smartapp.base.SmartFragmentActivity;
import com.draveto.module.smartapp.style.defaultstyle.LoadingDialog;
import com.draveto.module.smartapp.style.defaultstyle.user.ui.UserCenterLoginFragment;
import com.draveto.module.smartapp.style.defaultstyle.user.ui.UserCenterLoginRegisterFragment;
import com.draveto.module.smartapp.style.defaultstyle.user.ui.UserCenterPersonalInfoFragment;
import com.draveto.module.smartapp.style.defaultstyle.user.ui.UserCenterRegisterFragment;
import com.draveto.module.smartapp.style.defaultstyle.user.ui.UserCenterResetPasswordFragment;
import com.draveto.module.smartapp.style.defaultstyle.user.ui.UserCenterStartFragment;
import com.draveto.module.smartapp.style.defaultstyle.user.ui.UserCenterWeChatLoginFragment;
import com.draveto.module.smartapp.style.defaultstyle.user.ui.VipCenterFragment;
import com.draveto.module.smartapp.style.defaultstyle.user.wechat.WXEntryActivity;
import com.draveto.module.smartapp.style.defaultstyle.user.wechat.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import lib.smart.app.config.ConfigProvider;
import lib.smart.app.style.defaults.common.pay.contract.LoginContract;
import lib.smart.app.style.defaults.common.pay.contract.PayContract;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stub.server.StubAccounts;
import stub.server.StubServer;

/**
 * The user centre and the VIP centre: each flow from the launcher (main screen, more, settings,
 * user centre) or as PayContract opens the VIP centre, against the stub server; then the rules
 * they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    /**
     * Holds every controller built through host in the current test; JUnit gives each test a fresh
     * list.
     */
    private final List<ActivityController<SmartFragmentActivity>> opened = new ArrayList<>();

    /** Pages left open would go on hearing the broadcasts of the next tests. */
    @After
    public void closePages() {
        // Moves each page through pause, stop and destroy in that order, so its lifecycle ends
        // cleanly.
        opened.forEach(page -> page.pause().stop().destroy());
    }

    ActivityController<SmartFragmentActivity> host(Intent intent) {
        // setup runs create, start and resume. The idle that follows lets the first navigation
        // destination attach.
        ActivityController<SmartFragmentActivity> page = Robolectric.buildActivity(SmartFragmentActivity.class, intent).setup();
        opened.add(page);
        idle();
        return page;
    }

    SmartFragmentActivity openUserCentre() throws Exception {
        // Clicking user_center starts an intent that carries the launcher's extras; host then
        // builds the page from that same intent.
        FragmentActivity settings = openMore();
        settingsOf(settings).findPreference("user_center").performClick();
        return host(shadowOf(settings).getNextStartedActivity()).get();
    }

    static NavHostFragment navHost(SmartFragmentActivity activity) {
        // The fragment in fragment_container holds nav_host_fragment in its child manager. This
        // fails for a host whose container fragment has no nav host, such as a directly hosted
        // VipCenterFragment.
        return (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getChildFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    static Fragment page(SmartFragmentActivity activity) {
        return navHost(activity).getChildFragmentManager().getPrimaryNavigationFragment();
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns "" when the latest dialog is not an AlertDialog, such as a loading dialog, so
        // that waitFor conditions can compare against it without throwing.
        return dialog instanceof AlertDialog ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : "";
    }

    /** The message of the last toast, as the app's toasts show it. */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // The app's toasts put the text in their view's android.R.id.message; returns "" before
        // any toast has been shown.
        return toast == null ? "" : ((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString();
    }

    static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Like waitFor, but lets the main looper's clock run on (for delayed retries). */
    static void waitRunning(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 300 rounds. Each round sleeps 10 ms of real time for server threads and
        // advances the main looper's clock by 200 ms, so delayed retries fire. That gives about 3
        // s of real time and 60 s of looper time in all; if the condition never holds, the final
        // assertion fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The last SMS code that the stub server logged for the number. */
    static String smsCode(String phone) {
        String prefix = "sms code for " + phone + ": ";
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(StubAccounts.TAG)) {
            // Keeps the last match, so a code sent again replaces the earlier one; returns null if
            // no code was logged for the number.
            if (item.msg.startsWith(prefix)) {
                code = item.msg.substring(prefix.length());
            }
        }
        return code;
    }

    static long events(String code) {
        // Counts the Analytics log entries that start with the event name.
        return ShadowLog.getLogsForTag("Analytics").stream().filter(l -> l.msg.startsWith(code)).count();
    }

    /** An account that was registered on another device, through the server's own calls. */
    JSONObject registerElsewhere(String phone, String password) throws Exception {
        StubServer.ensureStarted(8765);
        Map<String, Object> body = new HashMap<>();
        body.put("phone", phone);
        // Calls the server's endpoints directly, with no pages involved. The body map is reused,
        // so the login post carries the phone, the logged code and the password; the returned JSON
        // holds user_id.
        PayApi.post(context, "user/send_code", body);
        body.put("code", smsCode(phone));
        body.put("password", password);
        return new JSONObject(PayApi.post(context, "user/login", body));
    }

    /** Starts a WeChat callback activity with the response, as WeChat does through the SDK's channel. */
    static Activity fromWechat(Activity from, Class<? extends Activity> type, BaseResp resp) {
        Bundle bundle = new Bundle();
        // Serialises the response into a Bundle in the SDK's own format.
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = from.getPackageName();
        args.targetClassName = type.getName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        // send starts an activity from the given one; Robolectric records it instead of launching
        // it.
        assertTrue(MMessageActV2.send(from, args));
        // The recorded intent gets a wx_token_key extra and then builds the callback activity,
        // which handles the response during setup.
        Intent intent = shadowOf(from).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void phoneRegisterThenLogoutFromTheLauncher() throws Exception {
        SmartFragmentActivity uc = openUserCentre();
        // A signed-out user centre starts on the WeChat login page.
        assertTrue(page(uc) instanceof UserCenterWeChatLoginFragment);
        click(uc, R.id.register_link);
        assertTrue(page(uc) instanceof UserCenterLoginRegisterFragment);
        click(uc, R.id.next_button);
        // An empty number and a ten-digit number are refused with dialog prompts, and the page
        // does not move on.
        assertEquals("请输入手机号", dialogMessage());
        type(uc, R.id.phone_input, "1380013800");
        click(uc, R.id.next_button);
        assertEquals("请输入正确的11位手机号", dialogMessage());
        type(uc, R.id.phone_input, "13800138001");
        click(uc, R.id.next_button);
        waitFor(() -> page(uc) instanceof UserCenterRegisterFragment);
        // A new number: the server asks for a password with the code.
        assertEquals(View.VISIBLE, uc.findViewById(R.id.password_group).getVisibility());

        TextView send = uc.findViewById(R.id.send_code_button);
        send.performClick();
        waitFor(() -> !send.isEnabled());
        // Sending a code disables the button and shows a countdown of digits followed by a fixed
        // suffix.
        assertTrue(send.getText().toString().matches("\\d+秒后重发"));
        type(uc, R.id.code_input, smsCode("13800138001"));
        type(uc, R.id.password_input, "secret1");
        click(uc, R.id.register_button);
        // Registering without the agreement checked shows a prompt instead of calling the server.
        assertEquals("请先阅读并勾选同意用户协议和隐私政策", dialogMessage());
        ((CheckBox) uc.findViewById(R.id.agreement_check)).setChecked(true);
        click(uc, R.id.register_button);
        waitFor(() -> page(uc) instanceof UserCenterPersonalInfoFragment);
        // The first registration reports its event exactly once.
        assertEquals(1, events("event_user_center_first_registered"));

        // Personal info: the phone account and the day it was made.
        assertEquals("13800138001", text(uc, R.id.id_text));
        // The creation date is today, formatted yyyy/MM/dd in the default locale.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(new Date()), text(uc, R.id.date_text));
        click(uc, R.id.logout_button);
        assertEquals("确定要退出当前账号吗？", dialogMessage());
        confirmDialog();
        // Confirming logout finishes the page and clears the local sign-in.
        waitFor(uc::isFinishing);
        assertFalse(VipStatusHelper.isLoggedIn(context));

        // Where the server asks for the password alone, the code input is hidden and not needed.
        StubServer server = StubServer.ensureStarted(8765);
        // put returns the route it replaces, which is saved for the finally block. The swapped
        // answer leads to the password-only login page with the code input hidden.
        StubServer.Route check = server.routes.put("user/check_phone", body -> StubServer.ok().put("register", 1).put("pass", 0));
        try {
            SmartFragmentActivity again = openUserCentre();
            click(again, R.id.register_link);
            type(again, R.id.phone_input, "13800138001");
            click(again, R.id.next_button);
            waitFor(() -> page(again) instanceof UserCenterLoginFragment);
            assertEquals(View.GONE, again.findViewById(R.id.code_input).getVisibility());
            type(again, R.id.password_input, "secret1");
            click(again, R.id.login_button);
            waitFor(() -> page(again) instanceof UserCenterPersonalInfoFragment);
        } finally {
            server.routes.put("user/check_phone", check);
        }
    }

    @Test
    public void wechatSignInThenDeleteAccountFromTheLauncher() throws Exception {
        SmartFragmentActivity uc = openUserCentre();
        click(uc, R.id.wechat_login_button);
        // WeChat login needs the agreement box checked first.
        assertEquals("请先阅读并勾选同意用户协议和隐私政策", dialogMessage());
        ((CheckBox) uc.findViewById(R.id.agree_checkbox)).setChecked(true);
        click(uc, R.id.wechat_login_button);
        // The server's app id goes to the real SDK; with no WeChat installed its request fails.
        waitFor(() -> "sendReq failed".equals(dialogMessage()));
        // The app id given to the SDK is the one the server supplied.
        assertEquals(StubAccounts.WECHAT_APP_ID, WechatConfig.appId);

        // A code that the server has already taken is refused: nobody is signed in, the page stays.
        StubServer server = StubServer.ensureStarted(8765);
        // Posting the code once here uses it up, so the callback below is refused with the
        // server's message.
        PayApi.post(context, "user/wechat_login", Map.of("code", "wechat-code-used"));
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wechat-code-used";
        fromWechat(uc, WXEntryActivity.class, resp);
        waitFor(() -> "code invalid".equals(toast()));
        assertTrue(page(uc) instanceof UserCenterWeChatLoginFragment);
        assertFalse(VipStatusHelper.isLoggedIn(context));

        resp.code = "wechat-code-a";
        // The callback activity finishes itself after handing on a fresh code, and the user centre
        // then moves to personal info.
        assertTrue(fromWechat(uc, WXEntryActivity.class, resp).isFinishing());
        waitFor(() -> page(uc) instanceof UserCenterPersonalInfoFragment);
        long userId = VipStatusHelper.getUserId(context);
        assertEquals(View.VISIBLE, uc.findViewById(R.id.amount_group).getVisibility());
        // For this WeChat account, amount_text shows the user id.
        assertEquals(String.valueOf(userId), text(uc, R.id.amount_text));

        // A delete that the server refuses keeps the page open and the account signed in.
        StubServer.Route delete = server.routes.put("user/delete", body -> StubServer.status(503, "try later"));
        click(uc, R.id.delete_account_button);
        confirmDialog();
        waitFor(() -> "try later".equals(toast()));
        idle();
        // After the refusal the loading dialog is gone, and the page and the sign-in both stay.
        assertNull(page(uc).getChildFragmentManager().findFragmentByTag("DefaultStyleLoadingDialog"));
        assertFalse(uc.isFinishing());
        assertTrue(VipStatusHelper.isLoggedIn(context));

        server.routes.put("user/delete", delete);
        click(uc, R.id.delete_account_button);
        confirmDialog();
        waitFor(uc::isFinishing);
        // With the real route back in place, the account is removed from the stub and the page
        // closes.
        assertFalse(server.accounts.accounts.containsKey(userId));
        assertFalse(VipStatusHelper.isLoggedIn(context));
    }

    @Test
    public void vipCentreSignsInFirstThenPaysAndPollsTheVipEnd() throws Exception {
        long userId = registerElsewhere("13800138002", "pw2").getLong("user_id");
        StubServer server = StubServer.ensureStarted(8765);
        assertTrue(ConfigProvider.refresh(context));
        Intent pay = new PayContract().createIntent(context, "cast_hd");
        ActivityController<SmartFragmentActivity> controller = host(pay);
        SmartFragmentActivity vip = controller.get();
        RecyclerView orders = vip.findViewById(R.id.rv_orders);
        // The cast_hd position lists three orders, and the first one is checked by default.
        assertEquals(3, orders.getAdapter().getItemCount());
        assertTrue(((Checkable) orders.getChildAt(0).findViewById(R.id.order_check)).isChecked());

        // Picking an order when signed out signs in first, in the user centre (mode 2).
        orders.getChildAt(1).performClick();
        idle();
        ShadowActivity.IntentForResult login = shadowOf(vip).getNextStartedActivityForResult();
        // Mode 2 and the position are passed on to the sign-in page, which is started for a
        // result.
        assertEquals(2, login.intent.getIntExtra("extra_mode", 0));
        assertEquals("cast_hd", login.intent.getStringExtra("extra_position"));
        // The VIP centre is paused and stopped while the sign-in page is in front.
        controller.pause().stop();

        SmartFragmentActivity uc = host(login.intent).get();
        click(uc, R.id.register_link);
        type(uc, R.id.phone_input, "13800138002");
        click(uc, R.id.next_button);
        waitFor(() -> page(uc) instanceof UserCenterLoginFragment);
        // This account already has a password, so a code sign-in is tried first and the server
        // then asks for the password.
        assertEquals(View.GONE, uc.findViewById(R.id.password_group).getVisibility());
        uc.findViewById(R.id.send_code_button).performClick();
        waitFor(() -> smsCode("13800138002") != null && !uc.findViewById(R.id.send_code_button).isEnabled());
        type(uc, R.id.code_input, smsCode("13800138002"));
        click(uc, R.id.login_button);
        // The account has a password: the server asks for it.
        waitFor(() -> uc.findViewById(R.id.password_group).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, uc.findViewById(R.id.code_input).getVisibility());
        type(uc, R.id.password_input, "pw2");
        click(uc, R.id.login_button);
        waitFor(uc::isFinishing);
        ShadowActivity result = shadowOf(uc);
        // LoginContract reads the page's result as a successful sign-in.
        assertTrue(new LoginContract().parseResult(result.getResultCode(), result.getResultIntent()));

        // Back in the VIP centre the purchase goes on with the order picked.
        shadowOf(vip).receiveResult(login.intent, result.getResultCode(), result.getResultIntent());
        controller.restart().resume();
        waitFor(() -> text(vip, R.id.tv_title).equals("账号 13800138002"));
        Fragment centre = vip.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        DialogFragment confirm = (DialogFragment) centre.getChildFragmentManager().findFragmentByTag("payConfirmDialog");
        View dialog = confirm.requireView();
        assertEquals("¥49.9", ((TextView) dialog.findViewById(R.id.pay_amount_text)).getText().toString());
        // The fake_choice_check option is preselected in the confirmation.
        assertTrue(((Checkable) dialog.findViewById(R.id.fake_choice_check)).isChecked());
        dialog.findViewById(R.id.confirm_button).performClick();
        // WeChat Pay: the real SDK cannot reach WeChat, and says so.
        waitFor(() -> "sendReq failed".equals(dialogMessage()));
        JSONObject order = server.accounts.orders.get(server.accounts.orders.size() - 1);
        // The WeChat attempt still records a server order: product vip_quarter, channel wechat,
        // status unpaid.
        assertEquals("vip_quarter wechat unpaid", order.getString("product_id") + " " + order.getString("channel") + " " + order.getString("status"));

        // Alipay: the real SDK on its own thread answers a status other than 9000, which is shown.
        click(vip, R.id.btn_buy);
        confirm = (DialogFragment) centre.getChildFragmentManager().findFragmentByTag("payConfirmDialog");
        // Selects the other choice item, whose order is recorded with the alipay channel.
        confirm.requireView().findViewById(R.id.real_choice_item).performClick();
        confirm.requireView().findViewById(R.id.confirm_button).performClick();
        // Waits for a second order and for a dialog message other than the WeChat failure.
        waitFor(() -> server.accounts.orders.size() > 1 && !dialogMessage().isEmpty() && !"sendReq failed".equals(dialogMessage()));
        assertEquals("alipay", server.accounts.orders.get(server.accounts.orders.size() - 1).getString("channel"));

        // WeChat's pay callback starts polling; billing is unpaid, so it asks four times and stops.
        AtomicInteger polls = new AtomicInteger();
        StubServer.Route info = server.routes.get("user/info");
        // Counts user/info calls for this user only, then answers through the real route.
        server.routes.put("user/info", body -> {
            polls.addAndGet(body.optLong("user_id") == userId ? 1 : 0);
            return info.handle(body);
        });
        try {
            // Alipay's 9000 (which its SDK gives only with Alipay installed) is verified by the
            // server; a refused verification does not poll.
            Method alipayAnswered = VipCenterFragment.class.getDeclaredMethod("onAlipayPaid", LoadingDialog.class, boolean.class, String.class);
            alipayAnswered.setAccessible(true);
            LoadingDialog loading = new LoadingDialog();
            loading.show(centre.getChildFragmentManager(), "DefaultStyleLoadingDialog");
            alipayAnswered.invoke(centre, loading, true, "resultStatus={9000}");
            waitFor(() -> "order not paid".equals(toast()));
            // After the server refuses the order, three seconds of looper time pass with no
            // polling.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(0, polls.get());
            assertFalse(loading.isAdded());

            PayResp paid = new PayResp();
            fromWechat(vip, WXPayEntryActivity.class, paid);
            // An empty pay response starts polling; the account is still unpaid, so exactly four
            // polls run and then stop.
            waitRunning(() -> polls.get() == 4);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(4, polls.get());
            assertFalse(VipStatusHelper.isVip(context));

            // Paid by test code; the next callback's polling sees the new VIP end.
            server.accounts.accounts.get(userId).payHistory.put(new JSONObject()
                    .put("recharge_days", 90).put("buy_ts", System.currentTimeMillis() / 1000));
            fromWechat(vip, WXPayEntryActivity.class, paid);
            waitRunning(vip::isFinishing);
        } finally {
            server.routes.put("user/info", info);
        }
        assertTrue(polls.get() > 4);
        // The VIP centre's result parses as paid, and local state is now VIP.
        assertTrue(new PayContract().parseResult(shadowOf(vip).getResultCode(), shadowOf(vip).getResultIntent()));
        assertTrue(VipStatusHelper.isVip(context));
        assertEquals(1, events("event_user_center_first_paid"));
    }

    @Test
    public void resetPasswordNeedsBothPasswordsThenTheServerSetsIt() throws Exception {
        registerElsewhere("13800138003", "old");
        SmartFragmentActivity uc = openUserCentre();
        // No page leads here; the test navigates to the destination as a link would.
        Bundle args = new Bundle();
        args.putString("phone_number", "13800138003");
        // Navigates straight to the reset destination with phone_number as its argument, which
        // fills the phone input.
        navHost(uc).getNavController().navigate(R.id.user_center_reset_password, args);
        idle();
        assertTrue(page(uc) instanceof UserCenterResetPasswordFragment);
        assertEquals("13800138003", text(uc, R.id.phone_number_input));
        click(uc, R.id.reset_password_button);
        // A missing new password and a missing confirmation are each refused with their own
        // prompt.
        assertEquals("请输入新密码", dialogMessage());
        type(uc, R.id.password_input, "new-pass");
        click(uc, R.id.reset_password_button);
        assertEquals("请再次输入新密码", dialogMessage());

        uc.findViewById(R.id.send_code).performClick();
        waitFor(() -> !uc.findViewById(R.id.send_code).isEnabled());
        // Sending a code disables the button and shows a countdown of digits followed by a fixed
        // suffix.
        assertTrue(text(uc, R.id.send_code).matches("\\d+秒后重新获取"));
        type(uc, R.id.confirm_password_input, "new-pas");
        click(uc, R.id.reset_password_button);
        // The server refuses passwords that differ: its message shows and the page stays.
        waitFor(() -> "passwords differ".equals(toast()));
        assertTrue(page(uc) instanceof UserCenterResetPasswordFragment);
        // account is the stub's live object, so it shows the password both before and after the
        // reset.
        StubAccounts.Account account = StubServer.ensureStarted(8765).accounts.byPhone("13800138003");
        assertEquals("old", account.password);

        // Matching passwords are accepted, the password is changed, and the page returns to WeChat
        // login.
        type(uc, R.id.confirm_password_input, "new-pass");
        click(uc, R.id.reset_password_button);
        waitFor(() -> page(uc) instanceof UserCenterWeChatLoginFragment);
        assertEquals("new-pass", account.password);
    }

    @Test
    public void homeRoutesBySignInAndVipState() throws Exception {
        JSONObject user = registerElsewhere("13800138004", "");
        PayApi.post(context, "user/send_code", new HashMap<>(Map.of("phone", "13800138004")));
        boolean[] done = new boolean[1];
        // Signs in through PayApi with a fresh code and an empty password. The callback marks done
        // only when the data reports success.
        PayApi.login(context, "13800138004", smsCode("13800138004"), "", (success, data) -> done[0] = data.isSuccess());
        waitFor(() -> done[0]);
        // A signed-in user who is not VIP opens on personal info.
        assertTrue(page(openUserCentre()) instanceof UserCenterPersonalInfoFragment);

        // Adds 30 days bought now. queryUserInfo then refreshes the local VIP state, so the next
        // user centre opens on the VIP centre with the expiry date.
        StubServer.ensureStarted(8765).accounts.accounts.get(user.getLong("user_id")).payHistory
                .put(new JSONObject().put("recharge_days", 30).put("buy_ts", System.currentTimeMillis() / 1000));
        done[0] = false;
        PayApi.queryUserInfo(context, (success, data) -> done[0] = true);
        waitFor(() -> done[0]);
        SmartFragmentActivity uc = openUserCentre();
        assertTrue(page(uc) instanceof VipCenterFragment);
        waitFor(() -> uc.findViewById(R.id.tv_expire).getVisibility() == View.VISIBLE);
        assertEquals("会员到期：" + VipStatusHelper.getVipExpireDate(context), text(uc, R.id.tv_expire));
    }

    @Test
    public void phoneNumbersAreElevenDigitsStartingWithOne() {
        UserCenterLoginRegisterFragment fragment = new UserCenterLoginRegisterFragment();
        assertTrue(fragment.isValidPhone("13800000000"));
        // Each rejected case breaks one rule: empty, ten digits, a +86 prefix, a first digit other
        // than 1, or a letter.
        for (String phone : new String[]{"", "1380000000", "+8613800000000", "23800000000", "1380000000a"}) {
            assertFalse(phone, fragment.isValidPhone(phone));
        }
    }

    @Test
    public void vipEndAddsEachPurchaseFromItsBuyTimeOrTheEndAlreadyBought() {
        // Buy times are in seconds. The first item ends at 1,000,000 + 30 × 86,400 = 3,592,000.
        // The overlapping one, bought a day later, adds its 10 days to that end, giving 1,000,000
        // + 40 days.
        PayHistoryItem first = item(30, 1_000_000L);
        PayHistoryItem overlapping = item(10, 1_000_000L + 86400L);
        PayHistoryItem afterAGap = item(1, 100_000_000L);
        // A null history gives 0.
        assertEquals(0L, VipStatusHelper.vipEndOf(null));
        // The list is given out of buy order and still yields the 40-day end. The result is in
        // milliseconds, hence × 1000.
        assertEquals((1_000_000L + 40 * 86400L) * 1000, VipStatusHelper.vipEndOf(Arrays.asList(overlapping, first)));
        // The third item is bought at 100,000,000, long after 3,592,000, so its single day counts
        // from its own buy time.
        assertEquals((100_000_000L + 86400L) * 1000, VipStatusHelper.vipEndOf(Arrays.asList(first, afterAGap)));
    }

    private static PayHistoryItem item(int days, long buyTs) {
        PayHistoryItem item = new PayHistoryItem();
        item.rechargeDays = days;
        item.buyTs = buyTs;
        return item;
    }

    @Test
    public void aWechatCodeSignsInOnceAndMode3Finishes() throws Exception {
        StubServer.ensureStarted(8765);
        for (int round = 0; round < 2; round++) {
            // Opened as the VIP centre's avatar opens it.
            Intent intent = new Intent(context, SmartFragmentActivity.class)
                    .putExtra("extra_fragment_class_name", UserCenterStartFragment.class.getName()).putExtra("extra_mode", 3);
            // Clears local sign-in state each round, so both pages start signed out on the WeChat
            // login page.
            VipStatusHelper.clear(context);
            SmartFragmentActivity uc = host(intent).get();
            assertTrue(page(uc) instanceof UserCenterWeChatLoginFragment);
            // The same code is broadcast in both rounds; the first page signs in and finishes.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.draveto.module.smartapp.ACTION_WECHAT_LOGIN_STATUS_CHANGED")
                    .putExtra("extra_wechat_login_code", "wechat-code-b"));
            if (round == 0) {
                waitFor(uc::isFinishing);
            } else {
                // Any answer to a second login would close the page too.
                Thread.sleep(300);
                idle();
                // The second broadcast of the code must leave the new page open after 300 ms.
                assertFalse(uc.isFinishing());
            }
        }
    }

    @Test
    public void firstRegisterIsReportedOnceWithItsPosition() {
        Intent intent = new Intent(context, SmartFragmentActivity.class)
                .putExtra("extra_fragment_class_name", UserCenterRegisterFragment.class.getName())
                .putExtra("phone_number", "13800138005").putExtra("extra_position", "cast_hd");
        // Hosts the register page directly with a phone number and a position; both calls below go
        // to the same page.
        SmartFragmentActivity activity = host(intent).get();
        UserCenterRegisterFragment page = (UserCenterRegisterFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        page.trackFirstRegister();
        page.trackFirstRegister();
        // Two calls report the event once, and the report carries from_position=cast_hd.
        assertEquals(1, events("event_user_center_first_registered"));
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains("from_position=cast_hd")));
    }

    @Test
    public void thePayChoiceOutlivesARotation() {
        ActivityController<SmartFragmentActivity> controller = host(new PayContract().createIntent(context, "cast_hd"));
        PayOrder order = new PayOrder();
        order.amount = 19.9;
        ((VipCenterFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container)).showPayConfirm(order);
        idle();
        // After recreation, the confirmation dialog is restored under its tag with the same ¥19.9
        // amount.
        controller.recreate();
        idle();
        Fragment centre = controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        View dialog = ((DialogFragment) centre.getChildFragmentManager().findFragmentByTag("payConfirmDialog")).requireView();
        assertEquals("¥19.9", ((TextView) dialog.findViewById(R.id.pay_amount_text)).getText().toString());
    }

    @Test
    public void wechatPayArgumentsTheSdkRejectsAreReported() {
        SmartFragmentActivity activity = host(new PayContract().createIntent(context, "cast_hd")).get();
        VipCenterFragment page = (VipCenterFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        WechatPayInfo info = new WechatPayInfo();
        info.appId = StubAccounts.WECHAT_APP_ID;
        String[] message = new String[1];
        // With only the app id set, the SDK's argument check fails. The callback runs before
        // payWithWechat returns and receives false with the text "checkArgs failed".
        page.payWithWechat(info, (success, text) -> message[0] = success + " " + text);
        assertEquals("false checkArgs failed", message[0]);
    }
}

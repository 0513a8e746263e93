/*
 * Shows the VIP membership screen: the purchasable orders, the user's avatar and name, and the
 * membership expiry date, and runs payment through Alipay or WeChat. Tapping an order or the buy
 * button leads to startSelectedPay, which sends a logged-out user to login first; otherwise it
 * opens a confirm dialog where the user picks a pay type. The chosen type creates a server order
 * and pays it. pollPayStatus then queries user info up to four times, one second apart, until the
 * stored VIP end time passes the payStartTime snapshot. WeChat completion arrives through a local
 * broadcast receiver registered in onViewCreated and unregistered in onDestroyView, and retryCount
 * is shared by both pay paths.
 */
package com.draveto.module.smartapp.style.defaultstyle.user.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;

import app.navigation.Navigator;
import app.navigation.DrawableIds;
import app.navigation.ResourceIds;
import app.navigation.LayoutIds;
import app.navigation.StringIds;
import app.navigation.payresult.AlipayResult;
import app.navigation.payapi.PayStatusResult;
import app.navigation.payapi.WechatOrderResult;
import app.navigation.payapi.WechatPayInfo;
import app.navigation.payapi.PollResult;
import app.navigation.payapi.PayApi;
import lib.smart.app.style.defaults.common.pay.contract.LoginContract;
import app.navigation.pay.PayManager;
import app.navigation.pay.VipStatusHelper;
import app.navigation.pay.OrderManager;
import app.navigation.pay.PayOrder;
import app.navigation.pay.OrderAdapter;
import app.constants.WechatConfig;
import app.prefs.PrefsUtils;
import app.util.DensityUtils;

import com.alipay.sdk.app.PayTask;
import com.draveto.module.smartapp.base.BaseFragment;
import com.draveto.module.smartapp.base.SmartFragmentActivity;
import com.draveto.module.smartapp.style.defaultstyle.LoadingDialog;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

public class VipCenterFragment extends BaseFragment {

    /**
     * Holds the order list that the adapter shows and that selectOrder and startSelectedPay
     * iterate. It is filled by load in registerPayReceiver, which runs before initViews hands the
     * list to the adapter.
     */
    public final OrderManager orderManager = new OrderManager();
    /**
     * Loaded in registerPayReceiver; its WeChat flag decides both whether the confirm dialog
     * offers WeChat and whether the broadcast receiver is created.
     */
    public final PayManager payManager = new PayManager();

    public ImageView avatarView;
    public TextView titleText;
    public TextView expireText;
    public TextView renewText;

    public OrderAdapter orderAdapter;

    /**
     * VIP end time captured when a pay type is chosen; polling treats a payment as applied only
     * once the stored end time exceeds this value.
     */
    public long payStartTime = 0L;

    public VipCenterFragment() {
        super(LayoutIds.fragment_vip_center);
    }

    /**
     * Registered as a field initializer so registration happens while the fragment is being
     * created, as the Activity Result API requires; the launch input is the caller's position
     * extra.
     */
    public final ActivityResultLauncher<String> loginLauncher = registerForActivityResult(
            new LoginContract(),
            this::onLoginResult
    );

    /**
     * Resumes the interrupted purchase after a successful login; a failed or cancelled login
     * leaves the screen as it was.
     */
    private void onLoginResult(Boolean success) {
        if (success) {
            startSelectedPay();
        }
    }

    private void onBuyClick(View v) {
        startSelectedPay();
    }

    private void onHelpClick(View v) {
        Navigator.openHelpPage(requireActivity());
    }

    /**
     * Reopens the host activity with mode 3 and the user center fragment's class name, using the
     * same extra keys this screen reads from its own intent.
     */
    private void onUserCenterClick(View v) {
        // 跳转至个人中心
        Intent intent = new Intent(requireActivity(), SmartFragmentActivity.class);
        intent.putExtra("extra_fragment_class_name", UserCenterStartFragment.class.getName());
        intent.putExtra("extra_mode", 3);
        startActivity(intent);
    }

    private void onServiceClick(View v) {
        Navigator.openAgreement(requireActivity());
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before initViews, because it loads orderManager, whose orders initViews passes
        // to the adapter.
        registerPayReceiver(requireContext());

        initViews(view);
    }

    /**
     * 初始化视图
     */
    public final void initViews(View view) {
        // Tapping an item both marks it selected and starts payment at once, so there is no
        // separate confirm step before the pay-type dialog.
        orderAdapter = new OrderAdapter(this::onOrderSelected);

        RecyclerView recyclerView = view.findViewById(ResourceIds.rv_orders);
        recyclerView.setAdapter(orderAdapter);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Adds 15 dp below every item, including the last one.
                outRect.bottom = DensityUtils.dpToPx(15.0F);
            }
        });

        avatarView = view.findViewById(ResourceIds.iv_avatar);
        titleText = view.findViewById(ResourceIds.tv_title);

        expireText = view.findViewById(ResourceIds.tv_expire);
        renewText = view.findViewById(ResourceIds.tv_renew);
        renewText.setOnClickListener(this::onServiceClick);

        // The avatar view is both the Glide image target and the tap target for the user center.
        View userCenterView = view.findViewById(ResourceIds.iv_avatar);
        userCenterView.setOnClickListener(this::onUserCenterClick);

        View helpView = view.findViewById(ResourceIds.tv_help);
        helpView.setOnClickListener(this::onHelpClick);

        View buyView = view.findViewById(ResourceIds.btn_buy);
        buyView.setOnClickListener(this::onBuyClick);

        // 设置商品信息
        orderAdapter.setOrders(orderManager.orders);
    }

    /**
     * 选择订单
     */
    private void onOrderSelected(PayOrder order) {
        // 更新选中状态
        selectOrder(order);
        // A full refresh is used because selectOrder can change the flag of every order, both the
        // old and the new selection.
        orderAdapter.notifyDataSetChanged();

        startSelectedPay();
    }

    /**
     * 选择支付方式
     */
    public final void showPayConfirm(PayOrder order) {
        // The WeChat flag tells the dialog whether to offer WeChat as a choice.
        PayConfirmDialog dialog = new PayConfirmDialog(order, payManager.isWechatPayEnabled());
        dialog.setListener(type -> onPayTypeChosen(order, type));
        dialog.show(getChildFragmentManager(), "payConfirmDialog");
    }

    private void onPayTypeChosen(PayOrder order, int type) {
        // Snapshot taken before any order is created, so the later poll can tell whether the
        // membership was extended by this purchase.
        payStartTime = VipStatusHelper.getVipEndTime(requireContext());

        // Type 1 takes the Alipay path and type 0 the WeChat path; any other value does nothing
        // and shows no loading dialog.
        if (type == 1) {
            LoadingDialog dialog = new LoadingDialog();
            dialog.show(getChildFragmentManager(), "DefaultStyleLoadingDialog");

            // The same loading dialog is passed through each callback of the chain and is
            // dismissed by whichever step ends it.
            PayApi.createAlipayOrder(requireActivity(), order, (success, alipayOrder) -> onAlipayOrderCreated(dialog, success, alipayOrder));
        } else if (type == 0) {
            LoadingDialog dialog = new LoadingDialog();
            dialog.show(getChildFragmentManager(), "DefaultStyleLoadingDialog");

            PayApi.createWechatOrder(requireActivity(), order, (success, payInfo) -> onWechatInfoReady(dialog, success, payInfo));
        }
    }

    private void onWechatInfoReady(LoadingDialog dialog, boolean success, WechatPayInfo payInfo) {
        if (!success) {
            dialog.dismiss();
            return;
        }
        // The dialog is dismissed once the request reaches WeChat; payment confirmation comes
        // later through the broadcast receiver, which opens its own loading dialog.
        payWithWechat(payInfo, (sent, message) -> onWechatPaySent(dialog, sent, message));
    }

    private void onWechatPaySent(LoadingDialog dialog, boolean success, String message) {
        dialog.dismiss();

        if (!success) {
            new AlertDialog.Builder(requireActivity())
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, (dialog1, which) -> {
                    })
                    .create()
                    .show();
        }
    }

    private void onAlipayOrderCreated(LoadingDialog dialog, boolean success, WechatOrderResult alipayOrder) {
        if (!success) {
            dialog.dismiss();
            return;
        }
        // The Alipay order comes back as a WechatOrderResult, whose getPayUrl supplies the order
        // string handed to the Alipay SDK.
        payWithAlipayAsync(alipayOrder.getPayUrl(), (paid, message) -> onAlipayPaid(dialog, paid, message));
    }

    /**
     * On success the message is the full result string from payWithAlipay, which is sent to the
     * server for verification; on failure it is the SDK memo shown to the user.
     */
    private void onAlipayPaid(LoadingDialog dialog, boolean success, String message) {
        if (!success) {
            dialog.dismiss();
            new AlertDialog.Builder(requireActivity())
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, (dialog1, which) -> {
                    })
                    .create()
                    .show();
            return;
        }

        PayApi.verifyAlipayResult(requireActivity(), message, (verified, response) -> onPayVerified(dialog, verified, response));
    }

    private void onPayVerified(LoadingDialog dialog, boolean success, PayStatusResult response) {
        if (!success) {
            dialog.dismiss();
            return;
        }
        // 开始轮询会员等级
        retryCount = 4L;
        pollPayStatus(dialog);
    }

    /**
     * 在后台线程中发起支付宝支付
     *
     * @param alipayOrderInfo 支付宝订单信息
     */
    public final void payWithAlipayAsync(String alipayOrderInfo, PayResultCallback callback) {
        // payV2 blocks until the user finishes in the Alipay UI, so it must run off the main
        // thread; payWithAlipay posts its result back to the UI thread.
        new Thread(() -> payWithAlipay(alipayOrderInfo, callback)).start();
    }

    /**
     * 使用支付宝完成支付
     */
    private void payWithAlipay(String alipayPayInfo, PayResultCallback callback) {
        PayTask alipay = new PayTask(requireActivity());
        Map<String, String> alipayResultMap = alipay.payV2(alipayPayInfo, true);
        AlipayResult alipayResult = new AlipayResult(alipayResultMap);
        String resultStatus = alipayResult.getResultStatus();
        // 判断resultStatus 为9000则代表支付成功
        requireActivity().runOnUiThread(() -> {
            // Only status "9000" counts as success; any other status, including a missing one, is
            // reported as failure with the memo.
            if (TextUtils.equals(resultStatus, "9000")) {
                // 支付成功
                if (callback != null) {
                    callback.onResult(true, alipayResult.toString());
                }
            } else {
                // 支付失败
                if (callback != null) {
                    callback.onResult(false, alipayResult.getMemo());
                }
            }
        });
    }

    /**
     * 使用微信支付功能完成支付。
     */
    public final void payWithWechat(@NonNull WechatPayInfo wechatPayInfo, PayResultCallback callback) {
        // Stored globally so code that later reads WechatConfig.appId sees the app id of this
        // order.
        WechatConfig.appId = wechatPayInfo.appId;

        PayReq request = new PayReq();
        request.appId = wechatPayInfo.appId;
        request.nonceStr = wechatPayInfo.nonceStr;
        request.packageValue = wechatPayInfo.packageValue;
        request.partnerId = wechatPayInfo.partnerId;
        request.prepayId = wechatPayInfo.prepayId;
        // The SDK request takes the timestamp as a string.
        request.timeStamp = String.valueOf(wechatPayInfo.timestamp);
        request.sign = wechatPayInfo.sign;

        // checkArgs validates the request locally before the WeChat app is contacted; a failure is
        // reported through the callback with a fixed message.
        if (!request.checkArgs()) {
            Log.e("VipCenterFragment", "payWithWechat checkArgs failed, PayReq: " + request);
            if (callback != null) {
                callback.onResult(false, "checkArgs failed");
            }
            return;
        }

        IWXAPI api = WXAPIFactory.createWXAPI(requireContext(), null);
        api.registerApp(wechatPayInfo.appId);

        // A true result only means the request was handed to WeChat, not that payment completed;
        // completion is detected later by the broadcast and the poll.
        boolean reqResult = api.sendReq(request);
        if (reqResult) {
            if (callback != null) {
                callback.onResult(true, "success");
            }
        } else {
            if (callback != null) {
                callback.onResult(false, "sendReq failed");
            }
        }
    }

    /**
     * 选择订单
     */
    public final void selectOrder(PayOrder selectedOrder) {
        // Compares by reference, so only the passed instance ends up selected; if it is not in the
        // list, every order becomes unselected.
        for (PayOrder order : orderManager.orders) {
            order.selected = order == selectedOrder;
        }
    }

    /**
     * 查看会员状态
     */
    private void onUserInfoRefreshed(LoadingDialog dialog, boolean success, PollResult response) {
        // Dismisses and refreshes even when the query failed; the response is not read, and the
        // screen is rebuilt from the values VipStatusHelper returns.
        dialog.dismiss();
        onVipStatusReady();
    }

    /**
     * 判断VIP会员状态
     */
    public final void onVipStatusReady() {
        // In mode 2 a VIP user ends the activity with RESULT_OK and extra_is_vip, so the caller
        // learns the purchase took effect; any other mode, default 1, stays and redraws.
        int mode = requireActivity().getIntent().getExtras()
                .getInt("extra_mode", 1);

        if (mode == 2 && VipStatusHelper.isVip(requireContext())) {
            requireActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("extra_is_vip", true));
            requireActivity().finish();
        } else {
            refreshVipInfo();
        }

        // Runs on every call, so the first-pay event fires the first time this method is reached,
        // whether from onStart's refresh or from a completed poll.
        reportFirstPay();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start refreshes user info under a loading dialog when logged in; a logged-out user
        // gets no refresh here.
        if (VipStatusHelper.isLoggedIn(requireContext())) {
            LoadingDialog dialog = new LoadingDialog();
            dialog.show(getChildFragmentManager(), "DefaultStyleLoadingDialog");
            PayApi.queryUserInfo(requireActivity(), (success, response) -> onUserInfoRefreshed(dialog, success, response));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Null when WeChat pay is disabled, because the receiver is only created in that case.
        if (payStatusReceiver != null) {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(payStatusReceiver);
        }
    }

    public interface PayResultCallback {
        /**
         * @param success 支付结果
         * @param message 附加信息。1> 当支付失败时，显示该附加信息；2> 当支付成功时，用来跟踪支付成功的具体信息。
         */
        void onResult(boolean success, String message);
    }

    public final void startSelectedPay() {
        // The position extra, default "settings", goes to the login contract; after a successful
        // login onLoginResult calls this method again.
        if (!VipStatusHelper.isLoggedIn(requireContext())) {
            // 跳转去登录，并在登录后自动开启刚刚的支付流程
            loginLauncher.launch(
                    requireActivity().getIntent().getExtras()
                            .getString("extra_position", "settings")
            );
            return;
        }

        // Only the first selected order is used; if none is selected, nothing happens.
        for (PayOrder order : orderManager.orders) {
            if (order.selected) {
                showPayConfirm(order);
                break;
            }
        }
    }

    public final void refreshVipInfo() {
        if (VipStatusHelper.isLoggedIn(requireContext())) {
            // 头像数据
            String avatar = VipStatusHelper.getAvatarUrl(requireContext());
            // An empty avatar URL leaves the view's current image in place.
            if (!TextUtils.isEmpty(avatar)) {
                Glide.with(requireContext())
                        .load(avatar)
                        .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                        .placeholder(DrawableIds.ic_default_avatar)
                        .into(avatarView);
            }

            int loginType = VipStatusHelper.getLoginType(requireContext());
            // Login types other than WeChat and phone leave the title unchanged.
            if (loginType == VipStatusHelper.LOGIN_WECHAT) {
                titleText.setText(getString(StringIds.vip_center_nickname_format, VipStatusHelper.getNickname(requireContext())));
            } else if (loginType == VipStatusHelper.LOGIN_PHONE) {
                titleText.setText(getString(StringIds.vip_center_account_format, VipStatusHelper.getAccountName(requireContext())));
            }
        } else {
            titleText.setText(StringIds.vip_center_not_logged_in);
        }

        // The expiry text and the renew link are shown together, and only for VIP users.
        if (VipStatusHelper.isVip(requireContext())) {
            expireText.setVisibility(View.VISIBLE);
            expireText.setText(getString(StringIds.vip_center_expire_format, VipStatusHelper.getVipExpireDate(requireContext())));
            renewText.setVisibility(View.VISIBLE);
        } else {
            expireText.setVisibility(View.GONE);
            renewText.setVisibility(View.GONE);
        }
    }

    /**
     * Remaining poll attempts; both the Alipay verify path and the WeChat broadcast reset it to 4
     * before polling.
     */
    public long retryCount = 4L;

    public final void pollPayStatus(LoadingDialog dialog) {
        PayApi.queryUserInfo(requireActivity(), (success, response) -> onPollResult(dialog, success, response));
    }

    private void onPollResult(LoadingDialog dialog, boolean success, PollResult response) {
        // Decremented before the checks: starting from 4, the attempts leave 3, 2, 1 and 0, so
        // there are four queries with three one-second waits between them.
        retryCount -= 1L;

        if (success) {
            // 判断 pay 的value是否更新
            long vipEndTime = VipStatusHelper.getVipEndTime(requireContext());
            // Strictly greater, so an end time equal to the snapshot means not yet extended; a
            // failed query falls through to the retry logic.
            if (vipEndTime > payStartTime) {
                dialog.dismiss();
                onVipStatusReady();
                return;
            }
        }

        if (retryCount > 0L) {
            // Waits one second before the next query, reusing the same loading dialog.
            new Handler().postDelayed(() -> retryPollPayStatus(dialog), 1000L);
        } else {
            // When attempts run out, the dialog closes without a refresh or a message.
            dialog.dismiss();
        }
    }

    private void retryPollPayStatus(LoadingDialog dialog) {
        pollPayStatus(dialog);
    }

    public BroadcastReceiver payStatusReceiver = null;

    public final void registerPayReceiver(Context context) {
        // Loading here readies both managers before initViews uses the orders and before the
        // WeChat flag is checked below.
        orderManager.load(context);
        payManager.load(context);

        if (payManager.isWechatPayEnabled()) {
            payStatusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // 微信支付结束，开始轮询会员等级
                    LoadingDialog dialog = new LoadingDialog();
                    dialog.show(getChildFragmentManager(), "DefaultStyleLoadingDialog");

                    // Restarts the four-attempt budget for this WeChat payment.
                    retryCount = 4;
                    pollPayStatus(dialog);
                }
            };
            // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's
            // process with this action reach it.
            LocalBroadcastManager.getInstance(requireContext())
                    .registerReceiver(
                            payStatusReceiver,
                            new IntentFilter("com.draveto.module.smartapp.ACTION_WECHAT_PAY_STATUS_CHANGED")
                    );
        }
    }

    @SuppressLint("DefaultLocale")
    public final void reportFirstPay() {
        // 上传首购
        if (!PrefsUtils.contains(requireContext(), "first_pay_timestamp")) {
            PrefsUtils.putLong(requireContext(), "first_pay_timestamp", System.currentTimeMillis());

            Map<String, Object> properties = new HashMap<>();
            // 首次打开时间
            long firstOpenTime = PrefsUtils.getLong(requireContext(), "first_open_timestamp", 0L);
            long firstPayTime = System.currentTimeMillis();

            // Whole minutes since first open: 45 minutes gives "45_minutes", while 90 minutes
            // gives 90/60 = 1 and "1_hours". A missing first-open time defaults to 0, so the
            // elapsed time is then counted from the epoch.
            long minuteTime = (firstPayTime - firstOpenTime) / (60 * 1000);
            properties.put("minute_since_first_open", minuteTime);
            if (minuteTime < 60) {
                properties.put("time_since_first_open", String.format("%d_minutes", minuteTime));
            } else {
                long hourTime = minuteTime / 60;
                properties.put("time_since_first_open", String.format("%d_hours", hourTime));
            }

            // Records where the screen was opened from, with the same "settings" default used for
            // login.
            properties.put("from_position", requireActivity().getIntent().getExtras()
                    .getString("extra_position", "settings"));
            logEvent("event_user_center_first_paid", properties);
        }
    }
}

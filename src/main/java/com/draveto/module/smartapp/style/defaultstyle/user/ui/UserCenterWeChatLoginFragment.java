/*
 * Runs WeChat login. Once the agreement checkbox is ticked, the login button fetches the WeChat
 * app id from PayApi, registers it with the WeChat SDK and sends an authorization request. The
 * authorization code comes back later as a local broadcast, which the receiver registered in
 * onViewCreated turns into a PayApi login call; onDestroyView unregisters that receiver. A static
 * list of codes that have already logged in stops a repeated broadcast from logging in twice. On
 * success, the activity's "extra_mode" extra chooses whether to return a result, just finish, or
 * navigate onward.
 */
package com.draveto.module.smartapp.style.defaultstyle.user.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import app.navigation.LayoutIds;
import app.navigation.Navigator;
import app.navigation.ResourceIds;
import app.navigation.StringIds;
import app.navigation.payapi.PayApi;
import app.navigation.payapi.AppIdResponse;
import app.navigation.payapi.UserInfoResponse;
import app.constants.WechatConfig;

import com.draveto.module.smartapp.base.BaseFragment;
import com.draveto.module.smartapp.style.defaultstyle.LoadingDialog;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

public class UserCenterWeChatLoginFragment extends BaseFragment {

    /**
     * Created and registered in onViewCreated and unregistered in onDestroyView, so each new view
     * gets a new receiver.
     */
    public BroadcastReceiver wechatStatusReceiver;

    public UserCenterWeChatLoginFragment() {
        super(LayoutIds.fragment_user_center_wechat_login);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        wechatStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String code = intent.getStringExtra("extra_wechat_login_code");
                // Broadcasts with no code, or an empty one, are ignored.
                if (!TextUtils.isEmpty(code)) {
                    loginWithWeChatCode(code);
                }
            }
        };
        // LocalBroadcastManager delivers only broadcasts sent inside this app process with this
        // exact action string.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
                wechatStatusReceiver, new IntentFilter("com.draveto.module.smartapp.ACTION_WECHAT_LOGIN_STATUS_CHANGED")
        );
        TextView registerLinkView = view.findViewById(ResourceIds.register_link);
        // setFlags replaces the whole flag set with underline only, which is why anti-aliasing is
        // switched back on in the next line.
        registerLinkView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        registerLinkView.getPaint().setAntiAlias(true);
        registerLinkView.setOnClickListener(this::onRegisterLinkClick);
        // Kept as a local and captured by the login button's listener, which reads its checked
        // state at the moment of the click.
        CheckBox agreeCheckBox = view.findViewById(ResourceIds.agree_checkbox);
        view.findViewById(ResourceIds.service_agreement).setOnClickListener(this::openServiceAgreement);
        view.findViewById(ResourceIds.privacy_agreement).setOnClickListener(this::openPrivacyAgreement);
        view.findViewById(ResourceIds.wechat_login_button)
                .setOnClickListener(v -> onWeChatLoginClick(agreeCheckBox, v));
    }

    @Override
    public void onDestroyView() {
        if (wechatStatusReceiver != null) {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(wechatStatusReceiver);
        }
        super.onDestroyView();
    }

    private void onRegisterLinkClick(View v) {
        // 导航到注册页
        NavController nc = Navigation.findNavController(requireActivity(), ResourceIds.nav_host_fragment);
        nc.navigate(ResourceIds.action_to_register);
    }

    private void openServiceAgreement(View v) {
        Navigator.openAgreement(requireActivity());
    }

    private void openPrivacyAgreement(View v) {
        Navigator.openPrivacyPolicy(requireActivity());
    }

    private void onWeChatLoginClick(CheckBox agreeCheckBox, View v) {
        boolean agreed = agreeCheckBox.isChecked();
        // Without consent nothing is sent; the dialog's OK button only closes it.
        if (!agreed) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setMessage(StringIds.agreement_not_accepted)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    })
                    .create()
                    .show();
            return;
        }
        LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(getChildFragmentManager(), "DefaultStyleLoadingDialog");
        PayApi.requestWeChatConfig(
                requireActivity(),
                (success, response) -> onWeChatAuthResult(loadingDialog, success, response)
        );
    }

    private void onWeChatAuthResult(
            LoadingDialog loadingDialog, boolean success, AppIdResponse response) {
        // Dismissed before success is checked, so a failed config request simply leaves the user
        // on this screen.
        loadingDialog.dismiss();
        if (!success) {
            return;
        }
        // The app id is also written to the static WechatConfig.appId, which is shared beyond this
        // fragment.
        WechatConfig.appId = response.appId;

        IWXAPI api = WXAPIFactory.createWXAPI(requireContext(), null);
        // The SDK is registered with the fetched app id before sendReq, so the request goes out
        // under that id.
        api.registerApp(response.appId);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // WeChat returns this state string with the authorization response.
        req.state = "diandi_wx_login";
        // sendReq returns false when the request could not be handed to WeChat; the user then sees
        // a plain message and no code will arrive.
        if (!api.sendReq(req)) {
            new AlertDialog.Builder(requireActivity())
                    .setMessage("sendReq failed")
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> { /* ignore */ })
                    .create()
                    .show();
        }
    }

    /**
     * Static, so it is shared by every instance and lasts as long as the process. Codes are added
     * only after a successful login, so a code whose login failed can be tried again.
     */
    public static final List<String> handledLoginCodes = new ArrayList<>();

    public final void loginWithWeChatCode(String code) {
        // A linear lookup whose cost grows with the number of codes stored.
        if (handledLoginCodes.contains(code)) {
            return;
        }
        LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(getChildFragmentManager(), "DefaultStyleLoadingDialog");
        // The code is passed through so onLoginResult can record it once the login succeeds.
        PayApi.loginWithWeChatCode(requireActivity(), code, (success, response) -> onLoginResult(loadingDialog, code, success, response));
    }

    private void onLoginResult(
            LoadingDialog loadingDialog, String code, boolean success, UserInfoResponse response) {
        loadingDialog.dismiss();
        if (success) {
            // Recorded before the screen is left, so the same code arriving again is ignored.
            handledLoginCodes.add(code);
            // "extra_mode" decides how the login screen is left
            Bundle args = requireActivity().getIntent().getExtras();
            // Defaults to 1 when the extra is absent. For example, mode 2 finishes with RESULT_OK
            // and extra_is_login set to true, mode 3 finishes without a result, and 1 or any other
            // value navigates with action_login_success.
            int mode = args.getInt("extra_mode", 1);
            switch (mode) {
                case 2:
                    // The result is set before finish so the caller that started this activity for
                    // a result receives extra_is_login as true.
                    requireActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("extra_is_login", true));
                    requireActivity().finish();
                    break;
                case 3:
                    requireActivity().finish();
                    break;
                default:
                    NavController nc = Navigation.findNavController(requireActivity(), ResourceIds.nav_host_fragment);
                    nc.navigate(ResourceIds.action_login_success);
                    break;
            }
        }
    }
}

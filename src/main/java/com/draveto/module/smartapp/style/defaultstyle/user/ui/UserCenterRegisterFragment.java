/*
 * Registers a new phone number by SMS code, and also asks for a password when the arguments say
 * the check did not pass. The SMS send and its 90-second resend countdown work as on the login
 * screen, except that focus always goes back to the code input. register checks the agreement, the
 * code and, on the password path, the password in that order, then calls the same login API. On
 * success it records a one-time first-registration event, then returns, finishes or navigates
 * according to extra_mode. A password-required answer reveals the password group and switches the
 * path.
 */
package com.draveto.module.smartapp.style.defaultstyle.user.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.navigation.Navigation;

import app.navigation.AttrIds;
import app.navigation.LayoutIds;
import app.navigation.Navigator;
import app.navigation.ResourceIds;
import app.navigation.StringIds;
import app.navigation.payapi.UserInfoResponse;
import app.navigation.payapi.BaseResponse;
import app.navigation.payapi.PayApi;
import app.prefs.PrefsUtils;

import com.draveto.module.smartapp.base.BaseFragment;
import com.draveto.module.smartapp.style.defaultstyle.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

public class UserCenterRegisterFragment extends BaseFragment {
    /**
     * Read from the arguments on each view creation, and set false when the server answers that a
     * password is required.
     */
    public boolean isCheckPassed;

    public String phoneNumber;

    public View passwordGroup;

    public EditText codeInput;

    /**
     * register refuses to send anything until this box is checked.
     */
    public CheckBox agreementCheckBox;

    public EditText passwordInput;

    public TextView sendCodeButton;

    public UserCenterRegisterFragment() {
        super(LayoutIds.fragment_user_center_register);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        readArguments();
        bindViews(view);
    }

    public final void readArguments() {
        isCheckPassed = requireArguments().getBoolean("is_check_pass", false);
        phoneNumber = requireArguments().getString("phone_number");
    }

    public final void bindViews(View view) {
        passwordGroup = view.findViewById(ResourceIds.password_group);
        passwordGroup.setVisibility(isCheckPassed ? View.GONE : View.VISIBLE);

        EditText phoneInput = view.findViewById(ResourceIds.phone_input);
        phoneInput.setText(phoneNumber);
        phoneInput.setFocusable(false);
        phoneInput.setFocusableInTouchMode(false);

        codeInput = view.findViewById(ResourceIds.code_input);
        // Unlike on the login screen, the code input is never hidden here, because every
        // registration attempt requires a code.
        codeInput.requestFocus();

        agreementCheckBox = view.findViewById(ResourceIds.agreement_check);
        passwordInput = view.findViewById(ResourceIds.password_input);

        sendCodeButton = view.findViewById(ResourceIds.send_code_button);
        sendCodeButton.setOnClickListener(v -> onSendCodeClick(v));
        // The agreement and privacy links open documents through Navigator and leave the form
        // state untouched.
        view.findViewById(ResourceIds.user_agreement_text).setOnClickListener(v -> onUserAgreementClick(v));
        view.findViewById(ResourceIds.privacy_text).setOnClickListener(v -> onPrivacyClick(v));

        view.findViewById(ResourceIds.register_button).setOnClickListener(v -> onRegisterClick(v));
    }

    private void onRegisterClick(View view) {
        register();
    }

    private void onPrivacyClick(View view) {
        Navigator.openPrivacyPolicy(requireActivity());
    }

    private void onUserAgreementClick(View view) {
        Navigator.openAgreement(requireActivity());
    }

    private void onSendCodeClick(View view) {
        requestSmsCode();
    }

    public final void requestSmsCode() {
        LoadingDialog dialog = new LoadingDialog();
        dialog.show(getChildFragmentManager(), "DefaultStyleLoadingDialog");
        PayApi.sendSmsCode(requireActivity(),
                phoneNumber,
                (success, data) -> startResendCountdown(dialog, success, data));
    }

    private void startResendCountdown(LoadingDialog dialog, boolean success, BaseResponse data) {
        dialog.dismiss();

        if (success) {
            // Focus always goes to the code input, which is visible on both paths.
            codeInput.requestFocus();

            sendCodeButton.setEnabled(false);

            // Same 90000 ms timer with one-second ticks as on the login screen; 30500 ms remaining
            // shows 30.
            new CountDownTimer(90 * 1000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // Stops the timer once the fragment has no context, so getString and
                    // getResources are not called while detached.
                    if (getContext() == null) {
                        cancel();
                        return;
                    }
                    sendCodeButton.setText(getString(StringIds.resend_countdown_format, millisUntilFinished / 1000));
                    sendCodeButton.setTextColor(getResources().getColor(android.R.color.darker_gray));
                }

                @Override
                public void onFinish() {
                    if (getContext() == null) {
                        return;
                    }
                    sendCodeButton.setEnabled(true);
                    sendCodeButton.setText(StringIds.send_code);

                    sendCodeButton.setTextColor(resolveThemeColor(requireContext(), AttrIds.button_text_color));
                }
            }.start();
        }
    }

    public final void register() {
        // The agreement is checked first, so an empty form shows the agreement message before any
        // input message.
        if (!agreementCheckBox.isChecked()) {
            (new AlertDialog.Builder(requireActivity()))
                    .setMessage(StringIds.agreement_unchecked_tip)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    }).create().show();
            return;
        }

        String code = codeInput.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            (new AlertDialog.Builder(requireActivity()))
                    .setMessage(StringIds.code_empty_tip)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    }).create().show();
            return;
        }

        // Stays empty on the code path and is sent that way.
        String password = "";
        if (!isCheckPassed) {
            password = passwordInput.getText().toString().trim();
            if (TextUtils.isEmpty(password)) {
                (new AlertDialog.Builder(requireActivity()))
                        .setMessage(StringIds.password_empty_tip)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        }).create().show();
                return;
            }
        }

        LoadingDialog dialog = new LoadingDialog();
        dialog.show(getChildFragmentManager(), "DefaultStyleLoadingDialog");
        // Registration goes through the login call, with the same phone, code and password
        // arguments as the login screen.
        PayApi.login(requireActivity(), phoneNumber, code, password, (success, data) -> onRegisterResult(dialog, success, data));
    }

    private void onRegisterResult(LoadingDialog dialog, boolean success, UserInfoResponse data) {
        dialog.dismiss();
        if (success) {
            if (data.isSuccess()) {
                // 注册成功
                trackFirstRegister();
                // extra_mode defaults to 1, which navigates to the success screen; 2 returns
                // RESULT_OK with extra_is_login true and finishes, and 3 only finishes.
                int mode = requireActivity().getIntent().getExtras().getInt("extra_mode", 1);
                switch (mode) {
                    case 2:
                        requireActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("extra_is_login", true));
                        requireActivity().finish();
                        break;
                    case 3:
                        requireActivity().finish();
                        break;
                    default:
                        Navigation.findNavController(requireActivity(), ResourceIds.nav_host).navigate(ResourceIds.action_register_success);
                        break;
                }

            } else if (data.isPasswordRequired()) {
                // The code input stays visible here, so the next attempt sends both the code and
                // the new password.
                isCheckPassed = false;
                passwordGroup.setVisibility(View.VISIBLE);
            }
        }
    }

    @SuppressLint("DefaultLocale")
    public final void trackFirstRegister() {
        // The stored timestamp makes this run once per preference store; later successful
        // registrations skip the event.
        if (!PrefsUtils.contains(requireContext(), "first_register_timestamp")) {
            long firstRegisterTimestamp = System.currentTimeMillis();
            PrefsUtils.putLong(requireContext(), "first_register_timestamp", firstRegisterTimestamp);

            Map<String, Object> map = new HashMap<>();
            // Whole minutes since the stored first-open time, read with 0 when none is stored. For
            // example, 45 minutes gives the label 45_minutes and 150 minutes gives 2_hours, since
            // 150 / 60 is 2 in integer division.
            long minuteSinceFirstOpen = (System.currentTimeMillis() - PrefsUtils.getLong(requireContext(), "first_open_timestamp", 0L)) / 60 / 1000;
            map.put("minute_since_first_open", minuteSinceFirstOpen);
            if (minuteSinceFirstOpen < 60) {
                map.put("time_since_first_open", String.format("%d_minutes", minuteSinceFirstOpen));
            } else {
                map.put("time_since_first_open", String.format("%d_hours", minuteSinceFirstOpen / 60));
            }
            // The source position defaults to settings when the extra is absent.
            map.put("from_position", requireActivity().getIntent().getExtras().getString("extra_position", "settings"));
            logEvent("event_user_center_first_registered", map);
        }
    }

    public final int resolveThemeColor(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        // Reads the one requested attribute, and 0 is returned below when it can't be read as a
        // color; the array is recycled after reading, as TypedArray requires.
        TypedArray arr = context.obtainStyledAttributes(typedValue.data, new int[]{attr});
        int color = arr.getColor(0, 0);
        arr.recycle();
        return color;
    }
}

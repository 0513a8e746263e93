/*
 * First step of the user center: it takes a phone number, checks it locally, asks the server about
 * it, then forwards to the login or the register screen. Both targets get the number and the
 * server's passed flag as the phone_number and is_check_pass arguments. Those screens use the two
 * arguments to choose between the code path and the password path.
 */
package com.draveto.module.smartapp.style.defaultstyle.user.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.navigation.Navigation;

import app.navigation.LayoutIds;
import app.navigation.ResourceIds;
import app.navigation.StringIds;
import app.navigation.payapi.RegisterResponse;
import app.navigation.payapi.PayApi;

import com.draveto.module.smartapp.base.BaseFragment;
import com.draveto.module.smartapp.style.defaultstyle.LoadingDialog;

import java.util.regex.Pattern;

public class UserCenterLoginRegisterFragment extends BaseFragment {

    public UserCenterLoginRegisterFragment() {
        super(LayoutIds.fragment_user_center_login_register);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EditText phoneInput = view.findViewById(ResourceIds.phone_input);
        phoneInput.requestFocus();
        view.findViewById(ResourceIds.next_button).setOnClickListener(v -> onNextClick(phoneInput, v));
    }

    private void onNextClick(EditText phoneInput, View view) {
        String phoneNumber = phoneInput.getText().toString().trim();
        // An empty input gets its own message before the format check runs.
        if (TextUtils.isEmpty(phoneNumber)) {
            (new AlertDialog.Builder(requireActivity()))
                    .setMessage(getString(StringIds.phone_empty_tip))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    }).create().show();
            return;
        }
        if (!isValidPhone(phoneNumber)) {
            (new AlertDialog.Builder(requireActivity()))
                    .setMessage(getString(StringIds.phone_invalid_tip))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    }).create().show();
            return;
        }

        LoadingDialog dialog = new LoadingDialog();
        dialog.show(getChildFragmentManager(), "DefaultStyleLoadingDialog");
        // The checked number is captured in the lambda, so the result handler forwards that exact
        // value even if the input changes while the request is pending.
        PayApi.checkPhone(requireActivity(), phoneNumber, (success, data) -> onCheckPhoneResult(dialog, phoneNumber, success, data));
    }

    private void onCheckPhoneResult(LoadingDialog dialog, String phoneNumber, boolean success, RegisterResponse data) {
        dialog.dismiss();
        // On a failed request nothing navigates; only the loading dialog closes.
        if (success) {
            Bundle arguments = new Bundle();
            arguments.putString("phone_number", phoneNumber);
            arguments.putBoolean("is_check_pass", data.isPassed());
            if (data.isRegistered()) {
                // 已注册用户
                Navigation.findNavController(requireActivity(), ResourceIds.nav_host).navigate(ResourceIds.action_login_register_to_login, arguments);
            } else {
                // 新用户注册账号
                Navigation.findNavController(requireActivity(), ResourceIds.nav_host).navigate(ResourceIds.action_login_register_to_register, arguments);
            }
        }
    }

    /**
     * Accepts exactly a 1 followed by ten digits. Ten or twelve digits in total, or a first digit
     * other than 1, fail; null and empty input return false before Pattern.matches runs, since it
     * would throw on null.
     */
    public boolean isValidPhone(CharSequence phoneStr) {
        if (phoneStr == null || phoneStr.length() <= 0) {
            return false;
        }
        String regex = "^[1]\\d{10}$";
        return Pattern.matches(regex, phoneStr);
    }
}

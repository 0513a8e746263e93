/*
 * Shows a reset-password screen for the phone number passed in the fragment arguments. The number
 * is displayed read-only, a send-code control asks PayApi to text a verification code, and a
 * submit button sends the new password and its confirmation to PayApi. loadPhoneNumber must run
 * before initViews, because initViews writes phoneNumber into the field, and onViewCreated keeps
 * that order. Each network call shows a LoadingDialog that its callback dismisses. After a code is
 * sent, the send-code view is disabled and counts down 90 seconds before it can be clicked again;
 * after a successful reset the navigation back stack is popped.
 */
package com.draveto.module.smartapp.style.defaultstyle.user.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import app.navigation.AttrIds;
import app.navigation.LayoutIds;
import app.navigation.ResourceIds;
import app.navigation.StringIds;
import app.navigation.payapi.PayApi;
import app.navigation.payapi.BaseResponse;

import com.draveto.module.smartapp.base.BaseFragment;
import com.draveto.module.smartapp.style.defaultstyle.LoadingDialog;

public class UserCenterResetPasswordFragment extends BaseFragment {
    /**
     * Read from the "phone_number" argument, so it is null if that key is missing; the field then
     * shows empty and null is passed on to both PayApi calls.
     */
    public String phoneNumber;
    public EditText passwordInput;
    public EditText confirmPasswordInput;
    /**
     * Disabled while the 90-second countdown runs, so a second code can't be requested until
     * onFinish enables it again.
     */
    public TextView sendCodeView;

    public UserCenterResetPasswordFragment() {
        super(LayoutIds.fragment_user_center_reset_password);
    }
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadPhoneNumber();
        initViews(view);
    }

    public final void loadPhoneNumber() {
        // requireArguments throws IllegalStateException if the fragment was created without
        // arguments.
        Bundle arguments = requireArguments();
        phoneNumber = arguments.getString("phone_number");
    }

    public final void initViews(View view) {
        EditText editText = view.findViewById(ResourceIds.phone_number_input);
        editText.setText(phoneNumber);
        // Both focus flags are cleared so the number can't be edited; the calls to PayApi use
        // phoneNumber, not the text of this field.
        editText.setFocusable(false);
        editText.setFocusableInTouchMode(false);
        passwordInput = view.findViewById(ResourceIds.password_input);
        confirmPasswordInput = view.findViewById(ResourceIds.confirm_password_input);
        sendCodeView = view.findViewById(ResourceIds.send_code);
        sendCodeView.setOnClickListener(this::onSendCodeClick);
        view.findViewById(ResourceIds.reset_password_button).setOnClickListener(this::onResetClick);
    }

    private void onSendCodeClick(View v) {
        requestVerificationCode();
    }

    public final void requestVerificationCode() {
        LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(getChildFragmentManager(), "DefaultStyleLoadingDialog");
        // The callback is given the dialog so it can dismiss it on success and on failure alike.
        PayApi.sendSmsCode(requireActivity(), phoneNumber, (success, response) ->
                onSendCodeResult(loadingDialog, success, response));
    }

    private void onSendCodeResult(
            LoadingDialog loadingDialog, boolean success, BaseResponse response
    ) {
        // Dismissed before success is checked, so a failed request also removes the loading dialog
        // and leaves the send-code view clickable.
        loadingDialog.dismiss();
        if (success) {
            confirmPasswordInput.requestFocus();
            // 90 seconds with one tick per second; for example, 42,300 ms remaining shows as 42,
            // because millisUntilFinished / 1000 drops the fraction.
            CountDownTimer timer = new CountDownTimer(90 * 1000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // The timer keeps ticking after the fragment leaves its host; with no context,
                    // getString and getResources would throw, so the timer cancels itself instead.
                    if (getContext() == null) {
                        cancel();
                        return;
                    }
                    sendCodeView.setText(getString(StringIds.resend_countdown, millisUntilFinished / 1000));
                    sendCodeView.setTextColor(getResources().getColor(android.R.color.darker_gray));
                }

                @Override
                public void onFinish() {
                    // Same guard as onTick; without a context the view is left as it is.
                    if (getContext() == null) {
                        return;
                    }
                    sendCodeView.setEnabled(true);
                    sendCodeView.setText(StringIds.get_verification_code);
                    sendCodeView.setTextColor(
                            resolveThemeColor(requireContext(), AttrIds.enabledTextColor));
                }
            };
            // Disabling here, before the timer starts, blocks a second request during the whole
            // countdown.
            sendCodeView.setEnabled(false);
            timer.start();
        }
    }

    /**
     * Reads one color attribute through obtainStyledAttributes and returns 0 when that attribute
     * holds no color; the view is given this color when the countdown ends.
     */
    public final int resolveThemeColor(Context context, int attrId) {
        TypedValue typedValue = new TypedValue();
        TypedArray arr = context.obtainStyledAttributes(typedValue.data, new int[] { attrId });
        int resolveColor = arr.getColor(0, 0);
        // The TypedArray must be recycled once the color is read, and that happens before the
        // return.
        arr.recycle();
        return resolveColor;
    }

    private void onResetClick(View v) {
        submitResetPassword();
    }

    public final void submitResetPassword() {
        // Both fields are trimmed, so input made only of spaces counts as empty and brings up the
        // prompt.
        String pwd = passwordInput.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setMessage(StringIds.password_required)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    })
                    .create()
                    .show();
            // Returns before any dialog or network call, so nothing is sent while a field is
            // empty.
            return;
        }
        String confirm = confirmPasswordInput.getText().toString().trim();
        if (TextUtils.isEmpty(confirm)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setMessage(StringIds.confirm_password_required)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    })
                    .create()
                    .show();
            return;
        }

        LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(getChildFragmentManager(), "DefaultStyleLoadingDialog");
        // The password and its confirmation are passed to PayApi as two separate values, together
        // with phoneNumber.
        PayApi.resetPassword(
                requireActivity(), phoneNumber, pwd, confirm, (success, response) ->
                onResetPasswordResult(loadingDialog, success, response)
        );
    }

    private void onResetPasswordResult(
            LoadingDialog loadingDialog, boolean success, BaseResponse response) {
        loadingDialog.dismiss();
        if (success) {
            // The nav host is found through the activity, and popBackStack returns to whichever
            // destination opened this screen; on failure the user stays here with the typed input
            // kept.
            NavController nc = Navigation.findNavController(requireActivity(), ResourceIds.nav_host_fragment);
            nc.popBackStack();
        }
    }

}

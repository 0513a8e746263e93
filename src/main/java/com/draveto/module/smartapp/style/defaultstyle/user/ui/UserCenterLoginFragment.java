/*
 * Logs in a phone number chosen on an earlier screen, by SMS code or by password. The arguments
 * set the starting path: with is_check_pass true only the code input shows; otherwise the code
 * input is hidden and the password group is shown. Sending a code disables the send button for a
 * 90-second countdown. login checks the inputs on screen and calls the API behind a loading
 * dialog. On success it returns a result, finishes or navigates depending on the activity's
 * extra_mode; a password-required answer switches the screen to the password path in place.
 */
package com.draveto.module.smartapp.style.defaultstyle.user.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import androidx.navigation.Navigation;

import app.navigation.AttrIds;
import app.navigation.LayoutIds;
import app.navigation.ResourceIds;
import app.navigation.StringIds;
import app.navigation.payapi.UserInfoResponse;
import app.navigation.payapi.BaseResponse;
import app.navigation.payapi.PayApi;

import com.draveto.module.smartapp.base.BaseFragment;
import com.draveto.module.smartapp.style.defaultstyle.LoadingDialog;

public class UserCenterLoginFragment extends BaseFragment {
    /**
     * Set from the arguments each time the view is created, and turned false when the server
     * answers that a password is required.
     */
    public boolean checkPassed;

    /**
     * Comes only from the arguments; the phone input shows it read-only, and every request here
     * sends this field rather than the input's text.
     */
    public String phoneNumber;

    public View passwordGroup;

    public EditText codeInput;

    public EditText passwordInput;

    public TextView sendCodeButton;

    public UserCenterLoginFragment() {
        super(LayoutIds.fragment_user_center_login);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments must be read before binding, because bindViews uses checkPassed and
        // phoneNumber for the visibility and the phone text.
        readArguments();
        bindViews(view);
    }

    public final void readArguments() {
        checkPassed = requireArguments().getBoolean("is_check_pass", false);
        phoneNumber = requireArguments().getString("phone_number");
    }

    public final void bindViews(View view) {
        passwordGroup = view.findViewById(ResourceIds.password_group);
        passwordGroup.setVisibility(checkPassed ? View.GONE : View.VISIBLE);

        EditText phoneInput = view.findViewById(ResourceIds.phone_input);
        phoneInput.setText(phoneNumber);
        // Clearing both focus flags keeps the number from being edited, so what the user sees
        // stays equal to the phoneNumber that is sent.
        phoneInput.setFocusable(false);
        phoneInput.setFocusableInTouchMode(false);

        codeInput = view.findViewById(ResourceIds.code_input);
        codeInput.setVisibility(checkPassed ? View.VISIBLE : View.GONE);
        codeInput.requestFocus();

        passwordInput = view.findViewById(ResourceIds.password_input);

        sendCodeButton = view.findViewById(ResourceIds.send_code_button);
        sendCodeButton.setOnClickListener(v -> onSendCodeClick(v));
        view.findViewById(ResourceIds.login_button).setOnClickListener(v -> onLoginClick(v));
        view.findViewById(ResourceIds.go_register_button).setOnClickListener(v -> onRegisterClick(v));
    }

    private void onRegisterClick(View view) {
        Bundle arguments = new Bundle();
        arguments.putString("phone_number", phoneNumber);
        Navigation.findNavController(requireActivity(), ResourceIds.nav_host).navigate(ResourceIds.action_login_to_register, arguments);
    }

    private void onLoginClick(View view) {
        login();
    }

    private void onSendCodeClick(View view) {
        requestSmsCode();
    }

    public final void requestSmsCode() {
        LoadingDialog dialog = new LoadingDialog();
        dialog.show(getChildFragmentManager(), "DefaultStyleLoadingDialog");
        // The callback always closes the loading dialog, and starts the countdown only when the
        // send succeeded.
        PayApi.sendSmsCode(requireActivity(),
                phoneNumber,
                (success, data) -> startResendCountdown(dialog, success, data));
    }

    private void startResendCountdown(LoadingDialog dialog, boolean success, BaseResponse data) {
        dialog.dismiss();

        if (success) {
            (checkPassed ? codeInput : passwordInput).requestFocus();

            // The button stays disabled until the timer finishes, which blocks a second send
            // during the 90 seconds.
            sendCodeButton.setEnabled(false);

            // Runs for 90000 ms with a tick every 1000 ms; the label shows whole seconds left, so
            // 45300 ms remaining shows 45.
            new CountDownTimer(90 * 1000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // The timer can outlive the fragment's attachment; once there is no context it
                    // cancels itself, so getString and getResources are not called while detached.
                    if (getContext() == null) {
                        cancel();
                        return;
                    }
                    sendCodeButton.setText(getString(StringIds.resend_countdown_format, millisUntilFinished / 1000));
                    sendCodeButton.setTextColor(getResources().getColor(android.R.color.darker_gray));
                }

                @Override
                public void onFinish() {
                    // A detached fragment skips the restore and leaves the button as it was.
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

    public final void login() {
        // The code is checked first, on the check-passed path where its input shows. On the password
        // path the code typed before the server asked for a password, if any, is sent with it.
        String code = codeInput.getText().toString().trim();
        if (checkPassed && TextUtils.isEmpty(code)) {
            (new AlertDialog.Builder(requireActivity()))
                    .setMessage(StringIds.code_empty_tip)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    }).create().show();
            return;
        }

        // Stays empty on the code path and is sent that way; the password input is read only when
        // checkPassed is false.
        String password = "";
        if (!checkPassed) {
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
        // Both code and password are sent on either path, so one of them may be an empty string.
        PayApi.login(requireActivity(), phoneNumber, code, password, (success, data) -> onLoginResult(dialog, success, data));
    }

    private void onLoginResult(LoadingDialog dialog, boolean success, UserInfoResponse data) {
        dialog.dismiss();
        // A failed request, or a response that is neither success nor password-required, only
        // closes the loading dialog and leaves the form unchanged.
        if (success) {
            if (data.isSuccess()) {
                // 登录成功
                int mode = requireActivity().getIntent().getExtras().getInt("extra_mode", 1);
                // extra_mode defaults to 1 when absent, which takes the default branch to the
                // success screen. 2 hands back RESULT_OK with extra_is_login true and finishes,
                // and 3 only finishes.
                switch (mode) {
                    case 2:
                        requireActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("extra_is_login", true));
                        requireActivity().finish();
                        break;
                    case 3:
                        requireActivity().finish();
                        break;
                    default:
                        Navigation.findNavController(requireActivity(), ResourceIds.nav_host).navigate(ResourceIds.action_login_success);
                        break;
                }

            } else if (data.isPasswordRequired()) {
                // Clearing the flag changes what the next login call checks: the password becomes
                // required, and a later code send moves focus to the password input.
                checkPassed = false;

                passwordGroup.setVisibility(View.VISIBLE);
                codeInput.setVisibility(View.GONE);
            }
        }
    }

    public final int resolveThemeColor(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        TypedArray arr = context.obtainStyledAttributes(typedValue.data, new int[]{attr});
        // Index 0 is the single attribute requested; 0 is returned when it can't be read as a
        // color, and the array is recycled after reading, as TypedArray requires.
        int color = arr.getColor(0, 0);
        arr.recycle();
        return color;
    }
}

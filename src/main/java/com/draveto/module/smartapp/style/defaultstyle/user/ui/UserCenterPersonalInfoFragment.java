/*
 * Shows the stored profile of the signed-in user and offers logout and account deletion. The
 * avatar, date, login type, nickname and account name are read from VipStatusHelper when the view
 * is created. The login type decides which of the two detail groups appears. Each start also sends
 * a user-info query whose result is ignored here. Logout and deletion each ask for confirmation
 * and show a loading dialog during the request; they finish the activity only on success.
 */
package com.draveto.module.smartapp.style.defaultstyle.user.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import app.navigation.DrawableIds;
import app.navigation.LayoutIds;
import app.navigation.ResourceIds;
import app.navigation.StringIds;
import app.navigation.payapi.BaseResponse;
import app.navigation.payapi.PayApi;
import app.navigation.pay.VipStatusHelper;

import com.draveto.module.smartapp.base.BaseFragment;
import com.draveto.module.smartapp.style.defaultstyle.LoadingDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UserCenterPersonalInfoFragment extends BaseFragment {

    public UserCenterPersonalInfoFragment() {
        super(LayoutIds.fragment_user_center_personal_info);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView avatar = view.findViewById(ResourceIds.avatar_image);
        String url = VipStatusHelper.getAvatarUrl(requireContext());
        // With no URL Glide is not called, so the image view keeps what the layout sets.
        if (!TextUtils.isEmpty(url)) {
            Glide.with(requireContext())
                    .load(url)
                    .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                    .placeholder(DrawableIds.avatar_placeholder)
                    .into(avatar);
        }

        TextView dateText = view.findViewById(ResourceIds.date_text);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        // The stored millis are shown as year/month/day in the device's default time zone and
        // locale.
        dateText.setText(format.format(new Date(VipStatusHelper.getDateMillis(requireContext()))));

        // Only the two listed login types reveal a detail group; any other value leaves both
        // groups as the layout has them.
        switch (VipStatusHelper.getLoginType(requireContext())) {
            case VipStatusHelper.LOGIN_WECHAT:
                view.findViewById(ResourceIds.amount_group).setVisibility(View.VISIBLE);
                TextView nicknameText = view.findViewById(ResourceIds.amount_text);
                // For this login type the nickname is shown in the views named amount_group and
                // amount_text.
                nicknameText.setText(VipStatusHelper.getNickname(requireContext()));
                break;

            case VipStatusHelper.LOGIN_PHONE:
                view.findViewById(ResourceIds.id_group).setVisibility(View.VISIBLE);
                TextView accountText = view.findViewById(ResourceIds.id_text);
                accountText.setText(VipStatusHelper.getAccountName(requireContext()));
                break;
        }

        view.findViewById(ResourceIds.delete_account_button).setOnClickListener(v -> onDeleteAccountClick(v));
        view.findViewById(ResourceIds.logout_button).setOnClickListener(v -> onLogoutClick(v));
    }

    @Override
    public void onStart() {
        super.onStart();

        // The callback is empty, so nothing on this screen is redrawn from the query's result.
        PayApi.queryUserInfo(requireActivity(), ((success, data) -> {
        }));
    }

    private void onLogoutClick(View view) {
        new AlertDialog.Builder(requireActivity())
                .setTitle(StringIds.logout_title)
                .setMessage(StringIds.logout_message)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                })
                .setPositiveButton(android.R.string.ok, this::onLogoutConfirmed)
                .create()
                .show();
    }

    /**
     * Adapts the dialog's click signature to logout; the dialog and button arguments are not used.
     */
    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        logout();
    }

    public final void logout() {
        LoadingDialog dialog = new LoadingDialog();
        dialog.show(getChildFragmentManager(), "DefaultStyleLoadingDialog");
        PayApi.logout(requireActivity(), (success, data) -> onLogoutResult(dialog, success, data));
    }

    private void onLogoutResult(LoadingDialog dialog, boolean success, BaseResponse data) {
        dialog.dismiss();
        if (success) {
            // On failure the user stays on this screen and sees no message; only the loading
            // dialog closes.
            requireActivity().finish();
        }
    }

    private void onDeleteAccountClick(View view) {
        (new AlertDialog.Builder(requireActivity()))
                .setMessage(StringIds.delete_account_confirm)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                })
                .setPositiveButton(android.R.string.ok, this::requestDeleteAccount)
                .create()
                .show();
    }

    /**
     * The loading dialog is dismissed in the result callback, whether the request succeeded or
     * failed.
     */
    private void requestDeleteAccount(DialogInterface dialog, int which) {
        // Kept separate from the confirmation dialog passed in, which has already been closed by
        // its button by this point.
        LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(getChildFragmentManager(), "DefaultStyleLoadingDialog");
        PayApi.deleteAccount(requireActivity(), (success, data) -> onDeleteAccountResult(loadingDialog, success, data));
    }

    /**
     * The activity finishes only on success. A failure only closes the loading dialog.
     */
    private void onDeleteAccountResult(LoadingDialog dialog, boolean success, BaseResponse data) {
        dialog.dismiss();
        if (success) {
            requireActivity().finish();
        }
    }
}

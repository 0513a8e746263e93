package com.draveto.module.smartapp.style.defaultstyle.user.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import b.e.a.b_2;
import b.e.a.j_2;
import b.e.a.o.q.d.k;
import b.e.a.s.f_2;
import app.shared.core.module.style.standard.DrawableIds;
import app.shared.core.module.style.standard.LayoutIds;
import app.shared.core.module.style.standard.ResourceIds;
import app.shared.core.module.style.standard.StringIds;
import app.shared.core.module.style.standard.user.api.DeleteAccountResult;
import app.shared.core.module.style.standard.user.api.LogoutResult;
import app.shared.core.module.style.standard.user.api.UserApi;
import app.shared.core.module.style.standard.user.pay.VipStatusHelper;

import com.draveto.module.smartapp.base.BaseFragment;
import com.draveto.module.smartapp.style.defaultstyle.LoadingDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the signed-in user's avatar, date, and type-specific detail, and offers logout and account
 * deletion.
 */
public class UserCenterPersonalInfoFragment extends BaseFragment {

    public UserCenterPersonalInfoFragment() {
        super(LayoutIds.fragment_user_center_personal_info);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView avatar = view.findViewById(ResourceIds.avatar_image);
        String url = VipStatusHelper.getAvatarUrl(requireContext());
        // The avatar is only loaded when a URL exists. Otherwise the layout's default image stays
        // in place.
        if (!TextUtils.isEmpty(url)) {
            ((j_2) b_2.s(requireContext())
                    .q(url)
                    .a(f_2.V0(new k()))
                    .H0(DrawableIds.avatar_placeholder))
                    .g1(avatar);
        }

        TextView dateText = view.findViewById(ResourceIds.date_text);
        // The date uses the device locale with a fixed yyyy/MM/dd pattern. Stored millis of 0
        // display as the epoch date.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        dateText.setText(format.format(new Date(VipStatusHelper.getDateMillis(requireContext()))));

        // Type 0 shows the amount group and type 1 shows the id group. Any other type leaves both
        // groups as the layout sets them.
        switch (VipStatusHelper.getType(requireContext())) {
            case 0:
                view.findViewById(ResourceIds.amount_group).setVisibility(View.VISIBLE);
                TextView amountText = view.findViewById(ResourceIds.amount_text);
                amountText.setText(VipStatusHelper.getAmountText(requireContext()));
                break;

            case 1:
                view.findViewById(ResourceIds.id_group).setVisibility(View.VISIBLE);
                TextView idText = view.findViewById(ResourceIds.id_text);
                idText.setText(VipStatusHelper.getIdText(requireContext()));
                break;
        }

        view.findViewById(ResourceIds.delete_account_button).setOnClickListener(v -> onDeleteAccountClick(v));
        view.findViewById(ResourceIds.logout_button).setOnClickListener(v -> onLogoutClick(v));
    }

    @Override
    public void onStart() {
        super.onStart();

        // This refreshes user info on every start. The result is ignored, and views already set in
        // onViewCreated are not updated.
        UserApi.refreshUserInfo(requireActivity(), ((success, data) -> {
        }));
    }

    /**
     * Logout happens only after confirming in the dialog. Cancel does nothing.
     */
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

    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        logout();
    }

    public final void logout() {
        LoadingDialog dialog = new LoadingDialog();
        dialog.show(getChildFragmentManager(), "DefaultStyleLoadingDialog");
        UserApi.logout(requireActivity(), (success, data) -> onLogoutResult(dialog, success, data));
    }

    /**
     * On success the whole activity finishes. On failure the dialog closes and the user stays
     * here.
     */
    private void onLogoutResult(LoadingDialog dialog, boolean success, LogoutResult data) {
        dialog.dismiss();
        if (success) {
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
     * This loading dialog is never dismissed in the result callback. On success it goes away
     * because the activity finishes.
     */
    private void requestDeleteAccount(DialogInterface dialog, int which) {
        LoadingDialog d = new LoadingDialog();
        d.show(getChildFragmentManager(), "DefaultStyleLoadingDialog");
        UserApi.deleteAccount(requireActivity(), (success, data) -> onDeleteAccountResult(success, data));
    }

    /**
     * The activity finishes only on success. Nothing else reacts to a failure.
     */
    private void onDeleteAccountResult(boolean success, DeleteAccountResult data) {
        if (success) {
            requireActivity().finish();
        }
    }
}

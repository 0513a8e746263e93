/*
 * Collects feedback text and a contact string and submits both through FeedbackApi. onViewCreated
 * wires the cancel button to close the host activity and the confirm button to onSubmitClicked,
 * which reads both fields at click time, so the latest typed text is sent. Blank content is
 * stopped locally with a message and never submitted; otherwise the success flag from the submit
 * callback picks which result dialog appears. Among the dialog buttons, only the success dialog's
 * OK finishes the activity.
 */
package com.draveto.module.smartapp.style.defaultstyle;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import lib.smart.app.style.info.FeedbackApi;
import app.navigation.LayoutIds;
import app.navigation.ResourceIds;
import app.navigation.StringIds;

import com.draveto.module.smartapp.base.BaseFragment;

public class DefaultStyleFeedbackFragment extends BaseFragment {
    public DefaultStyleFeedbackFragment() {
        super(LayoutIds.fragment_feedback);
    }

    /**
     * finish() closes the whole host activity, not just this fragment.
     */
    private void onCloseClicked(View view) {
        requireActivity().finish();
    }

    private void onSuccessDialogOk(DialogInterface dialog, int which) {
        requireActivity().finish();
    }

    /**
     * On failure the OK button does nothing, so the user stays on the form with the typed text
     * intact and can submit again.
     */
    private void showResultDialog(boolean success) {
        if (success) {
            new AlertDialog.Builder(requireActivity())
                    .setMessage(getString(StringIds.feedback_success))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> onSuccessDialogOk(dialog, which))
                    .create()
                    .show();
        } else {
            new AlertDialog.Builder(requireActivity())
                    .setMessage(getString(StringIds.feedback_failed))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {})
                    .create()
                    .show();
        }
    }

    /**
     * rootView is the fragment's view captured in onViewCreated, from which both fields are read;
     * the clicked button view is not used.
     */
    private void onSubmitClicked(View rootView, View view) {
        TextView contentView = rootView.findViewById(ResourceIds.feedback_content);
        // Only plain spaces are ignored, so "   " counts as empty but a tab or newline does not.
        // The text is submitted as typed.
        String content = contentView.getText().toString();
        if (TextUtils.isEmpty(content.replace(" ", ""))) {
            new AlertDialog.Builder(requireActivity())
                    .setMessage(getString(StringIds.feedback_empty))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {})
                    .create()
                    .show();
        } else {
            TextView contactView = rootView.findViewById(ResourceIds.contact);
            String contact = contactView.getText().toString();

            FeedbackApi.submit(requireContext(), content, contact, success -> showResultDialog(success));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(ResourceIds.button_cancel).setOnClickListener(v -> onCloseClicked(v));
        view.findViewById(ResourceIds.button_confirm).setOnClickListener(v -> onSubmitClicked(view, v));
    }
}

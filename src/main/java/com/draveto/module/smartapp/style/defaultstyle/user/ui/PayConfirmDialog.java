/*
 * Shows a full-screen payment confirmation that the user can't cancel. It displays the order
 * amount and one or two selectable items, and reports the user's pick to an optional listener. The
 * order and the second-choice flag travel through the fragment arguments: the two-argument
 * constructor writes them and onCreate reads them back. onViewCreated wires the two checkables as
 * a pair, where picking one unchecks the other. Confirm passes 1 when the real item is checked and
 * 0 otherwise, then dismisses.
 */
package com.draveto.module.smartapp.style.defaultstyle.user.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.navigation.LayoutIds;
import app.navigation.ResourceIds;
import app.navigation.StringIds;
import app.navigation.pay.PayOrder;

public class PayConfirmDialog extends DialogFragment {
    /**
     * Filled from the arguments in onCreate and read in onViewCreated for the amount text, so it
     * holds nothing useful before onCreate has run.
     */
    public PayOrder order;

    /**
     * When true, the second item is made visible and starts checked. When false, the real item
     * starts checked and the second item keeps the visibility the layout gives it.
     */
    public boolean hasSecondChoice;

    public OnChoiceListener listener = null;

    public PayConfirmDialog(PayOrder order, boolean hasSecondChoice) {
        // Delegating to the no-argument constructor keeps the layout and the non-cancelable
        // setting in one place for both ways of creating the dialog.
        this();
        Bundle arguments = new Bundle();
        arguments.putSerializable("order", order);
        arguments.putBoolean("has_second_choice", hasSecondChoice);
        setArguments(arguments);
    }

    /**
     * The fragment manager recreates the dialog with this one, after a rotation for instance; the
     * order and the choice come back from the arguments, and no listener is set again.
     */
    public PayConfirmDialog() {
        super(LayoutIds.dialog_pay_confirm);
        // With cancelable false, back presses and outside taps don't close the dialog; only the
        // confirm and cancel buttons do.
        setCancelable(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        order = (PayOrder) requireArguments().getSerializable("order");
        hasSecondChoice = requireArguments().getBoolean("has_second_choice");
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            // Match-parent in both directions plus a transparent background lets the layout itself
            // draw the full-screen look, instead of the default dialog frame.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView amount = view.findViewById(ResourceIds.pay_amount_text);
        // The amount is turned into text with String.valueOf and inserted into the format string,
        // so an amount of 30 is shown as "30" inside the formatted text.
        amount.setText(getString(StringIds.pay_amount_format, String.valueOf(order.amount)));

        Checkable fakeChoiceButton = view.findViewById(ResourceIds.fake_choice_check);
        Checkable realChoiceButton = view.findViewById(ResourceIds.real_choice_check);
        // The real item's click listener is set whether or not the second item exists, so the user
        // can always switch to it.
        view.findViewById(ResourceIds.real_choice_item).setOnClickListener(v -> {
            fakeChoiceButton.setChecked(false);
            realChoiceButton.setChecked(true);
        });
        if (hasSecondChoice) {
            view.findViewById(ResourceIds.fake_choice_item).setVisibility(View.VISIBLE);
            view.findViewById(ResourceIds.fake_choice_item).setOnClickListener(v -> {
                fakeChoiceButton.setChecked(true);
                realChoiceButton.setChecked(false);
            });
            fakeChoiceButton.setChecked(true);
        } else {
            realChoiceButton.setChecked(true);
        }

        // The real checkable is passed in and read at click time, so confirm reports the state the
        // user left, not the starting state.
        view.findViewById(ResourceIds.confirm_button).setOnClickListener(v -> onConfirm(realChoiceButton, v));
        view.findViewById(ResourceIds.cancel_button).setOnClickListener(v -> onCancel(v));
    }

    public void setListener(OnChoiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void dismiss() {
        // Routed through dismissAllowingStateLoss so that closing after the host has saved its
        // state does not throw an IllegalStateException.
        dismissAllowingStateLoss();
    }

    private void onCancel(View view) {
        dismiss();
    }

    private void onConfirm(Checkable choiceButton, View view) {
        if (listener != null) {
            // With a single item the real one starts checked, so an untouched dialog reports 1;
            // with two items an untouched dialog reports 0.
            listener.onChoiceSelected(choiceButton.isChecked() ? 1 : 0);
        }
        // Dismiss runs even when no listener is set, so confirm always closes the dialog.
        dismiss();
    }

    public interface OnChoiceListener {
        /**
         * 在用户做了选择之后调用
         */
        void onChoiceSelected(int choice);
    }
}

/*
 * Collects the title, message, button texts and flags through setters, and show builds and
 * displays an AlertDialog from them. The setters only change this object, so they have to run
 * before show to take effect. Each call to show builds a new dialog.
 */
package com.ixdevo.abb.dialogs;

import android.app.AlertDialog;
import android.content.Context;

import com.ixdevo.abb.R;

/**
 * A question with a positive button that runs onConfirm and a negative one that only closes it.
 */
public class ConfirmDialog {

    public interface OnConfirm {
        void onConfirm();
    }

    private final Context context;
    private final OnConfirm onConfirm;
    private String title;
    private String message;
    private String positiveText;
    private String negativeText;
    /**
     * Not cancelable by default, so Back and taps outside are ignored until setDismissible(true).
     */
    private boolean dismissible = false;
    private boolean negativeVisible = true;

    public ConfirmDialog(Context context, OnConfirm onConfirm) {
        this.context = context;
        this.onConfirm = onConfirm;
    }

    public void setTitleText(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    public void setNegativeText(String negativeText) {
        this.negativeText = negativeText;
    }

    public void setDismissible(boolean dismissible) {
        this.dismissible = dismissible;
    }

    public void setNegativeVisible(boolean negativeVisible) {
        this.negativeVisible = negativeVisible;
    }

    public void show() {
        // A null positive or negative text falls back to the yes or no string. A null title or
        // message leaves that part out.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(dismissible)
                .setPositiveButton(positiveText != null ? positiveText : context.getString(R.string.btn_yes), (d, w) -> onConfirm.onConfirm());
        // With negativeVisible false the dialog has only the positive button. If dismissible is
        // also false, confirming is the only way to close it.
        if (negativeVisible)
            builder.setNegativeButton(negativeText != null ? negativeText : context.getString(R.string.btn_no), null);
        builder.show();
    }
}

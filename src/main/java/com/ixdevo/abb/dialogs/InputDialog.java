/*
 * Shows an alert dialog around a single-line field that holds the text last passed to setText. OK
 * passes the field's current content, edited or not, to the OnText callback, and cancel passes
 * nothing.
 */
package com.ixdevo.abb.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

/**
 * Asks for one line of text, prefilled by setText; OK hands it to onText.
 */
public class InputDialog {

    public interface OnText {
        void onText(String text);
    }

    private final Context context;
    private final OnText onText;
    /**
     * Read only when show builds the field, so setText takes effect only if it is called before
     * show.
     */
    private String text;

    public InputDialog(Context context, OnText onText) {
        this.context = context;
        this.onText = onText;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void show() {
        EditText edit = new EditText(context);
        edit.setSingleLine();
        edit.setText(text);
        new AlertDialog.Builder(context)
                .setView(edit)
                .setPositiveButton(android.R.string.ok, (d, w) -> onText.onText(edit.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}

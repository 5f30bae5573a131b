/*
 * Shows an alert dialog with one text field. The send button builds a mailto intent from string
 * resources and the typed text, then starts it through the held context. Cancel only closes the
 * dialog.
 */
package com.ixdevo.abb.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.ixdevo.abb.R;

/**
 * A message form; send hands the message to the user's mail app, addressed to the app's
 * contact address.
 */
public class ContactDialog {

    private final Context context;

    public ContactDialog(Context context) {
        this.context = context;
    }

    public void show() {
        // A new field is made on each show, so every dialog opens empty, and the send lambda reads
        // it only when the button is pressed.
        EditText edit = new EditText(context);
        edit.setHint(R.string.contact_hint);
        new AlertDialog.Builder(context)
                .setTitle(R.string.t_contact)
                .setView(edit)
                .setPositiveButton(R.string.contact_send, (d, w) -> {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.contact_address)));
                    // The subject is the app name and the body is the typed text, which may be
                    // empty.
                    intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
                    intent.putExtra(Intent.EXTRA_TEXT, edit.getText().toString());
                    context.startActivity(intent);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}

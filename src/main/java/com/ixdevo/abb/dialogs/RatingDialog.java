/*
 * Builds a five-star bar with whole-star steps and centers it in a layout that becomes the view of
 * an alert dialog, with its title and message taken from the setters. The first nonzero rating
 * closes the dialog and is then reported.
 */
package com.ixdevo.abb.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;

/**
 * Asks for 1 to 5 stars on a RatingBar (the dialog's view holds it); a choice closes the dialog
 * and goes to onRating.
 */
public class RatingDialog {

    public interface OnRating {
        void onRating(int rating);
    }

    private final Context context;
    private final OnRating onRating;
    private String title;
    private String message;

    public RatingDialog(Context context, OnRating onRating) {
        this.context = context;
        this.onRating = onRating;
    }

    public void setTitleText(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void show() {
        RatingBar bar = new RatingBar(context);
        bar.setNumStars(5);
        // Whole-star steps keep the rating between 0 and 5, so the int cast loses nothing; for
        // example, 3.0 becomes 3.
        bar.setStepSize(1);
        LinearLayout box = new LinearLayout(context);
        box.setGravity(Gravity.CENTER);
        box.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The dialog is shown before the listener is set, so the listener can hold it and dismiss
        // it.
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message).setView(box).show();
        bar.setOnRatingBarChangeListener((b, rating, fromUser) -> {
            // A rating of 0 is ignored, and the dialog stays open.
            if (rating < 1)
                return;
            dialog.dismiss();
            onRating.onRating((int) rating);
        });
    }
}

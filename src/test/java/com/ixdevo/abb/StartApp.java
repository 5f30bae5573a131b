/*
 * Launches the app with Run.launch, waits until the main list has rows, then prints the toolbar
 * title and the visible text of each row, first for the drawer menu and then for the main list,
 * one line per row. print lays a list out before reading its view holders. texts walks each row's
 * view tree depth first and keeps only visible TextViews.
 */
package com.ixdevo.abb;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdevo.abb.player.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches the app under Robolectric against the backend replacement
 * and prints MainActivity's first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity main = Run.launch();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // getItemCount can only be called once an adapter exists, and the print waits for at least
        // one row so the list is not printed empty.
        Run.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        StringBuilder out = new StringBuilder("\n== " + ((Toolbar) main.findViewById(R.id.toolbar)).getTitle() + " ==\n-- drawer --\n");
        print(main.findViewById(R.id.menu_list), out);
        out.append("-- list --\n");
        print(list, out);
        System.out.println(out);
    }

    private static void print(RecyclerView rows, StringBuilder out) {
        Run.rows(rows);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            StringBuilder row = new StringBuilder();
            // Run.rows has just laid the list out in a 4000-pixel-tall area, so each position is
            // expected to have a bound holder here.
            texts(rows.findViewHolderForAdapterPosition(i).itemView, row);
            out.append(row.toString().trim()).append('\n');
        }
    }

    private static void texts(View view, StringBuilder row) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            row.append(((TextView) view).getText()).append("  ");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), row);
    }
}

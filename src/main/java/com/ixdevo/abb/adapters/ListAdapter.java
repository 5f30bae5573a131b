/*
 * Shows the remote config's list entries by title. setItems swaps in the whole list and redraws
 * it, and taps come through TitleAdapter's listener.
 */
package com.ixdevo.abb.adapters;

import android.content.Context;

import com.ixdevo.abb.api.model.config.DrawerConfig;

import java.util.List;

/**
 * The configured lists, one title per row.
 */
public class ListAdapter extends TitleAdapter<DrawerConfig.ListEntry> {

    public ListAdapter(Context context) {
        super(context);
    }

    public void setItems(List<DrawerConfig.ListEntry> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    String title(DrawerConfig.ListEntry item) {
        return item.title;
    }
}

package com.ixdevo.abb.adapters;

import android.content.Context;

import com.ixdevo.abb.api.model.config.DrawerConfig;

/**
 * The rows of the left drawer.
 */
public class MenuAdapter extends TitleAdapter<DrawerConfig.MenuItem2> {

    public MenuAdapter(Context context) {
        super(context);
    }

    /**
     * Appends a row; the caller notifies the change.
     */
    public void addItem(DrawerConfig.MenuItem2 item) {
        items.add(item);
    }

    @Override
    String title(DrawerConfig.MenuItem2 item) {
        return item.title;
    }
}

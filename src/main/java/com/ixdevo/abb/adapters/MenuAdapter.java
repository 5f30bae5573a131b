package com.ixdevo.abb.adapters;

import android.content.Context;

import com.ixdevo.abb.api.model.config.DrawerConfig;

/**
 * The rows of the left drawer.
 */
public class MenuAdapter extends TitleAdapter<DrawerConfig.DrawerItem> {

    public MenuAdapter(Context context) {
        super(context);
    }

    /**
     * Appends a row; the caller notifies the change.
     */
    public void addItem(DrawerConfig.DrawerItem item) {
        items.add(item);
    }

    @Override
    String title(DrawerConfig.DrawerItem item) {
        return item.title;
    }
}

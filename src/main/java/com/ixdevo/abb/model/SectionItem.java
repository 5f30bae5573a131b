package com.ixdevo.abb.model;

/**
 * A header row; tapping it searches for its title.
 */
public class SectionItem implements ListItem {

    public String title;

    public SectionItem(String title) {
        this.title = title;
    }
}

package com.ixdevo.abb.model;

/**
 * The row that premium users see above a list.
 */
public class PlayAllItem implements ListItem {
}

package com.ixdevo.abb.model;

/**
 * A row of the result list: a result, a section header or the play-all row.
 */
public interface ListItem {
}

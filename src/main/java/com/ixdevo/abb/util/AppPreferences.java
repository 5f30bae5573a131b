package com.ixdevo.abb.util;

/**
 * The app's preferences; InfoItemsFragment creates one and reads nothing from it.
 */
public class AppPreferences {
}

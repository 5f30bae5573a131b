/*
 * Mirrors the config JSON as plain public fields, with one nested class per object, so Gson fills
 * it by field name. Fields that start with an instance keep it when the JSON leaves the key out,
 * so readers get empty lists and objects instead of null. startupPopup, updatePopup and condition
 * have no default and stay null when absent. PromoPopup holds the shared dialog texts that its two
 * subclasses add to.
 */
package com.ixdevo.abb.api.model.config;

import com.ixdevo.abb.api.data.config.ApiConstants;
import com.ixdevo.abb.model.ExtractorConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The remote config that the backend serves at start, read with Gson. AppConfig holds it as
 * both config and settings.
 */
public class DrawerConfig {

    public int mode;
    public int proxyMode;
    /**
     * An explicit null in the JSON still replaces these defaults, because Gson sets each field to
     * whatever it reads.
     */
    public Ads ads = new Ads();
    public Content content = new Content();
    public Options options = new Options();
    public ApiConstants apiConstants = new ApiConstants();
    public Extractors extractors = new Extractors();
    public App app = new App();

    public static class Ads {
        public String adMobAppId;
        public String interstitialId;
        public String secondInterstitialId;
        public String nativeAdId;
        public int interstitialInterval;
        public String interstitialType;
        public String interstitialUrl;
        public int interstitialUrlTrOnly;
        public String imageAdUrl;
        public String imageAdLink;
        public int imageAdTrOnly;
    }

    public static class Content {
        public List<Category> categories = new ArrayList<>();
        public StartupPopup startupPopup;
        public PromoPopup updatePopup;
        public int latestVersionCode;
        public List<Popup> popups = new ArrayList<>();
    }

    public static class Category {
        public String name;
        public String key;
    }

    public static class PromoPopup {
        public String title;
        public String message;
        public boolean dismissible;
        public String negativeText;
        public String positiveText;
        public boolean negativeVisible;
    }

    /**
     * Has every PromoPopup field plus a package name.
     */
    public static class StartupPopup extends PromoPopup {
        public String packageName;
    }

    /**
     * Has every PromoPopup field, plus an id, a frequency, an optional version condition and an
     * action to take.
     */
    public static class Popup extends PromoPopup {
        public int id;
        public String frequency;
        public Condition condition;
        public String actionType;
        public String actionTarget;
    }

    public static class Condition {
        public String operator;
        public int versionCode;
    }

    public static class Options {
        public List<ListEntry> lists = new ArrayList<>();
        public boolean videoDownloadEnabled;
    }

    public static class ListEntry {
        public String id;
        public String title;
    }

    public static class Extractors {
        public List<ExtractorConfig> audio = new ArrayList<>();
        public List<ExtractorConfig> video = new ArrayList<>();
    }

    public static class App {
        public String passme;
        public String packageName;
        public String versionName;
        public String url;
    }

    /**
     * A row of the left drawer.
     */
    public static class DrawerItem {
        public int id;
        public String title;

        /**
         * No field of DrawerConfig holds a DrawerItem, so Gson never fills one from the config. It
         * is built from a title, and its id stays 0 until setId is called.
         */
        public DrawerItem(String title) {
            this.title = title;
        }

        public void setId(int id) {
            this.id = id;
        }
    }
}

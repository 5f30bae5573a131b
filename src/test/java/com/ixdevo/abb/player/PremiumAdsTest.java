/*
 * Checks MainActivity's startup dialogs, rating flow, premium purchase and ads after Run.launch.
 * The helpers read results through Robolectric shadows. last drains the started-activity queue and
 * returns its final intent. dlg and title read the latest alert dialog. shown collects only the
 * dialogs opened by one showStartupDialogs call, and shows lists the InterstitialAd log messages.
 * Tests edit AppConfig's config and the activity's preferences in place, then call the activity's
 * methods directly.
 */
package com.ixdevo.abb.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.view.*;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.*;
import com.google.android.gms.ads.*;
import com.ixdevo.abb.*;
import com.ixdevo.abb.api.ApiClient;
import com.ixdevo.abb.api.model.config.DrawerConfig;
import com.ixdevo.abb.billing.PremiumManager;
import com.onesignal.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PremiumAdsTest {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent last() {
        // The queue is drained so that older starts do not hide the newest one. It returns null
        // when nothing was started, which popupActions uses to tell a dialog from an intent.
        Intent i, l = null;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) l = i;
        return l;
    }

    static AlertDialog dlg() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title(Dialog d) {
        // The empty-string prefix turns a null title into the text null instead of throwing.
        return "" + shadowOf((AlertDialog) d).getTitle();
    }

    static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static List<String> shown(MainActivity a) {
        // The size read before the call marks where this call's dialogs start in the list.
        List<Dialog> all = ShadowDialog.getShownDialogs();
        int n = all.size();
        a.showStartupDialogs();
        List<String> t = new ArrayList<>();
        for (Dialog d : all.subList(n, all.size())) t.add(title(d));
        return t;
    }

    static AlertDialog rating() {
        // Matching on the title keeps a startup popup shown before it from being taken for the
        // rating dialog.
        return Run.await(() -> dlg() != null && dlg().isShowing() && title(dlg()).equals("Rate the app") ? dlg() : null);
    }

    static void tap(MainActivity a, int id) {
        RecyclerView r = Run.rows(a.findViewById(R.id.menu_list));
        // i ends at the position of the first drawer item with this id, so the id must be present.
        int i = 0;
        while (a.menuAdapter.items.get(i).id != id) i++;
        r.findViewHolderForAdapterPosition(i).itemView.performClick();
    }

    static String shows() {
        // The messages are joined into one string so that contains can look for a show entry with
        // a given id.
        return "" + ShadowLog.getLogsForTag("InterstitialAd").stream().map(l -> l.msg).toList();
    }

    @Test // a startup popup naming a package: confirm opens its store page
    public void startupPopup() {
        MainActivity a = Run.launch();
        AppConfig.getInstance().config.content.startupPopup.packageName = "com.x.app";
        a.showStartupDialogs();
        ok(dlg());
        assertEquals("market://details?id=com.x.app", last().getDataString());
    }

    @Test // popup actions on confirm: app opens the store page, url the browser, purchase the PurchaseDialog
    public void popupActions() {
        MainActivity a = Run.launch();
        List<String> opened = new ArrayList<>();
        for (String type : new String[]{"app", "url", "purchase"}) {
            DrawerConfig.Popup q = new DrawerConfig.Popup();
            q.frequency = "always";
            q.actionType = type;
            // All three types share one target. app turns it into a market URI, url opens it as
            // given, and purchase shows the Remove ads dialog.
            q.actionTarget = "x.org";
            q.condition = new DrawerConfig.Condition();
            q.condition.operator = "all";
            AppConfig.getInstance().config.content.popups = List.of(q);
            a.showStartupDialogs();
            ok(dlg());
            Intent i = last();
            // purchase starts no activity, so the title of the new dialog is recorded instead.
            opened.add(i == null ? title(dlg()) : i.getDataString());
        }
        assertEquals("[market://details?id=x.org, x.org, Remove ads]", opened.toString());
    }

    @Test // update popup above 103; popups by operator all/ge/le both sides of 103; a single one once
    public void startupRules() {
        MainActivity a = Run.launch();
        var p = a.getPreferences(0);
        // Clearing removes any popup shown-flags left from launch that could hide the single
        // popup.
        p.edit().clear().commit();
        var c = AppConfig.getInstance().config.content;
        c.latestVersionCode = 104;
        String[] ops = {"all", "ge", "ge", "le", "le"};
        // With the installed version at 103, all matches, ge 103 and le 103 match, and ge 104 and
        // le 102 do not, which gives p0, p1 and p3.
        int[] vs = {0, 103, 104, 103, 102};
        for (int i = 0; i < 5; i++) {
            DrawerConfig.Popup q = new DrawerConfig.Popup();
            q.id = i;
            q.title = "p" + i;
            q.frequency = i == 0 ? "single" : "always";
            q.condition = new DrawerConfig.Condition();
            q.condition.operator = ops[i];
            q.condition.versionCode = vs[i];
            c.popups.add(q);
        }
        assertEquals("[Update available, p0, p1, p3]", shown(a).toString());
        // A single popup stores popup-<id> once shown, which is why p0 is missing from the second
        // round.
        assertTrue(p.getBoolean("popup-0", false));
        // Once the latest version equals the installed one, the update dialog no longer appears.
        c.latestVersionCode = 103;
        assertEquals("[p1, p3]", shown(a).toString());
    }

    @Test // more than 5 downloads and no stored rating: RatingDialog asks at start
    public void ratingAtStart() {
        // getPreferences on MainActivity uses the file named after its local class name,
        // player.MainActivity, so the value seeded here is read at launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("player.MainActivity", 0).edit().clear().putInt("downloads", 6).commit();
        Run.launch();
        assertEquals("Do you like the app? Rate it.", shadowOf(rating()).getMessage());
    }

    @Test // stored rating thresholds: 0 >20, 1 >15, 2 >10, 3 >5, 4/5 never, none >5
    public void ratingThresholds() {
        MainActivity a = Run.launch();
        // Waiting for ratingDisposable to be disposed ensures the launch-time rating check is done
        // before dialogs are counted.
        Run.await(() -> a.ratingDisposable.isDisposed());
        // Each row is {stored rating, downloads, expected new dialogs}. For example, {2, 11, 1}
        // passes the rating-2 limit of 10 and shows one dialog, while {2, 10, 0} shows none.
        int[][] t = {{0, 20, 0}, {0, 21, 1}, {1, 15, 0}, {1, 16, 1}, {2, 10, 0}, {2, 11, 1}, {3, 5, 0}, {3, 6, 1}, {4, 99, 0}, {5, 99, 0}, {-1, 5, 0}};
        for (int[] r : t) {
            a.getPreferences(0).edit().putInt("rating", r[0]).putInt("downloads", r[1]).commit();
            int n = ShadowDialog.getShownDialogs().size();
            a.showStartupDialogs();
            Run.await(() -> a.ratingDisposable.isDisposed());
            assertEquals(Arrays.toString(r), r[2], ShadowDialog.getShownDialogs().size() - n);
        }
    }

    @Test // the Rate row asks at once; 1-3 stars: confirm opens ContactDialog, 4-5: the store page
    public void rateRow() {
        MainActivity a = Run.launch();
        // The rating texts come from the backend, so each star's message is compared with the
        // value it serves.
        var m = ApiClient.RatingService.getRating("en").blockingFirst().rating;
        String[] msg = {m.oneStarMessage, m.twoStarMessage, m.threeStarMessage, m.fourStarMessage, m.fiveStarMessage};
        for (int s = 1; s <= 5; s++) {
            // Row id 3 opens the rating dialog. Its custom view's first child is the RatingBar,
            // and setting stars changes the message and stores the rating.
            tap(a, 3);
            ((RatingBar) ((ViewGroup) shadowOf(rating()).getView()).getChildAt(0)).setRating(s);
            var d = dlg();
            assertEquals(msg[s - 1], shadowOf(d).getMessage());
            assertEquals(s, a.getPreferences(0).getInt("rating", 0));
            ok(d);
            if (s < 4) assertEquals("Contact", title(dlg()));
            else assertEquals("market://details?id=com.ixdevo.abb", last().getDataString());
        }
    }

    @Test // unpaid start: buy row 99 and ads on; row 99 offers both products; buying completes nothing and says so
    public void premiumUnpaid() {
        MainActivity a = Run.launch();
        assertTrue(PremiumManager.getInstance().isAdsEnabled());
        tap(a, 99);
        var d = dlg();
        // Row 99 opens a list dialog, and item 1 is the one-time product.
        assertEquals("[Monthly premium, One-time premium]", Arrays.toString(shadowOf(d).getItems()));
        shadowOf(d).clickOnItem(1);
        assertEquals("The purchase was not completed", ShadowToast.getTextOfLatestToast());
        assertFalse(PremiumManager.getInstance().isPremium());
    }

    @Test // a completed purchase turns ads off, says so and restarts MainActivity a second later
    public void purchaseCompleted() throws Exception {
        MainActivity a = Run.launch();
        // The purchase JSON holds only a product id and the signature is empty. It is passed
        // straight to the listener, with no billing flow.
        PremiumManager.getInstance().onPurchasesUpdated(BillingClient.BillingResponse.OK, List.of(new Purchase("{\"productId\":\"one_time_premium\"}", "")));
        assertFalse(PremiumManager.getInstance().isAdsEnabled());
        assertEquals(a.getString(R.string.p_one_time_success), ShadowToast.getTextOfLatestToast());
        // The restart is posted with a one-second delay, so the looper is advanced by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(), last().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test // ads: MobileAds gets the app id, second interstitial shown, native ad, image ad loaded and linked
    public void ads() {
        MainActivity a = Run.launch();
        var c = AppConfig.getInstance().config.ads;
        // App-id initialization is checked through messages logged under the MobileAds tag.
        assertTrue(ShadowLog.getLogsForTag("MobileAds").stream().anyMatch(l -> l.msg.equals("initialize " + c.adMobAppId)));
        assertTrue(shows().contains("show " + c.secondInterstitialId));
        assertTrue(a.adContainer.getChildAt(0) instanceof AdView);
        Run.await(() -> a.imgAd.getDrawable());
        a.imgAdContainer.performClick();
        assertEquals(c.imageAdLink, last().getDataString());
    }

    @Test // maybeShowAd: interval 3 shows on the 4th call; type url opens the url; tr-only gate opens nothing; all reset
    public void adCounter() {
        MainActivity a = Run.launch();
        var p = a.getPreferences(0);
        p.edit().clear().commit();
        var c = AppConfig.getInstance().config.ads;
        // After the clear the counter starts at zero, and each call below the interval only
        // increments it.
        for (int i = 1; i <= 3; i++) {
            a.maybeShowAd();
            assertEquals(i, p.getLong("showed_ad_count", 0));
        }
        assertFalse(shows().contains("show " + c.interstitialId));
        // The fourth call passes interval 3. It shows the interstitial and resets the counter, and
        // idle lets the posted show run.
        a.maybeShowAd();
        idle();
        assertTrue(shows().contains("show " + c.interstitialId));
        assertEquals(0, p.getLong("showed_ad_count", 9));
        c.interstitialType = "url";
        c.interstitialUrl = "http://ad.test/";
        for (int tr = 0; tr < 2; tr++) {
            c.interstitialUrlTrOnly = tr;
            // A count of 3 makes the next call the showing one. With interstitialUrlTrOnly set to
            // 1 no URL intent is expected, but the counter still resets.
            p.edit().putLong("showed_ad_count", 3).commit();
            a.maybeShowAd();
            Intent i = last();
            assertEquals(tr == 0 ? c.interstitialUrl : null, i == null ? null : i.getDataString());
            assertEquals(0, p.getLong("showed_ad_count", 9));
        }
    }

    @Test // an opened notification starts EntryActivity with its launch URL
    public void notificationOpened() throws Exception {
        Run.launch();
        var r = new OSNotificationOpenResult();
        r.notification = new OSNotification();
        r.notification.payload = new OSNotificationPayload();
        r.notification.payload.launchURL = "http://n.test/x";
        // The handler is a private static field of OneSignal, read by reflection to deliver an
        // opened notification through the handler set during launch.
        Field f = OneSignal.class.getDeclaredField("openedHandler");
        f.setAccessible(true);
        ((OneSignal.NotificationOpenedHandler) f.get(null)).notificationOpened(r);
        Intent i = last();
        assertEquals(EntryActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("http://n.test/x", i.getDataString());
    }
}

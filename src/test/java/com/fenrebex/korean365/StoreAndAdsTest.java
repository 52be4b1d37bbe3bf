/*
 * Robolectric tests of how billing state changes the app: which screens show ads and premium
 * entries, how PremiumActivity lists prices and handles a failed or a paid purchase, and how
 * LoadingActivity records ownership and forwards board extras. TestStore sets up the purchases the
 * billing client reports, either owned in advance or paid on the next flow. That state is static,
 * so it is reset before and after each test. Billing replies are posted to the main looper, so
 * tests call idle after building a screen or clicking, before they check results.
 */
package com.fenrebex.korean365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.TestStore;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.onesignal.OneSignal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StoreAndAdsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs both before and after each test, so purchases left by one test never reach the next.
     */
    @Before @After
    public void resetStore() {
        TestStore.reset();
    }

    /**
     * Runs the callbacks the billing client posted to the main looper, such as the setup answer,
     * purchase queries and purchase updates.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, 0);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * With nothing owned, MainActivity stores isSubscribed false, shows an AdView and the premium
     * icon, and opens a category straight away without marking an ad as shown.
     */
    @Test
    public void unpaidMainShowsAdsAndGateRunsAtOnce() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertFalse(prefs("app_prefs").getBoolean("isSubscribed", true));
        ViewGroup ads = main.findViewById(R.id.ad_container);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertTrue(ads.getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, main.findViewById(R.id.premium_icon).getVisibility());
        main.findViewById(R.id.category1).performClick();
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("categoryIndex", 0));
        assertFalse(prefs("app_prefs").getBoolean("isAdShownForThisSession", true));
        assertFalse(prefs("app_prefs").getBoolean("isAdShownForPremiumActivity", true));
        // The id MainActivity gave OneSignal is checked by reading the static appId field through
        // reflection.
        Field appId = OneSignal.class.getDeclaredField("appId");
        appId.setAccessible(true);
        assertEquals("YOUR_ONESIGNAL_APP_ID", appId.get(null));
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
    }

    @Test
    public void ownedPurchaseHidesAdsAndPremium() {
        TestStore.own("premium_subscription");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(prefs("app_prefs").getBoolean("isSubscribed", false));
        assertEquals(View.GONE, main.findViewById(R.id.ad_container).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.premium_icon).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.top_icon2).getVisibility());
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertFalse(nav.getMenu().findItem(R.id.nav_premium).isVisible());
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        assertEquals(0, ((ViewGroup) category.findViewById(R.id.ad_container)).getChildCount());
    }

    @Test
    public void premiumShowsPricesFailsUnpaidAndClosesThroughGate() {
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        idle();
        // Prices come from the billing catalogue. plan1's footer repeats its price, while the
        // other footers equal 29.99 / 6 = 5.00 and 49.99 / 12 = 4.17, rounded to cents.
        assertEquals("$4.99", text(premium, R.id.plan1_price));
        assertEquals("$29.99", text(premium, R.id.plan2_price));
        assertEquals("$49.99", text(premium, R.id.plan3_price));
        assertEquals("$4.99", text(premium, R.id.plan1_footer));
        assertEquals("$5.00", text(premium, R.id.plan2_footer));
        assertEquals("$4.17", text(premium, R.id.plan3_footer));
        // With no paid flow queued, the billing client answers BILLING_UNAVAILABLE, and the screen
        // reports this as a toast starting with Purchase error.
        premium.findViewById(R.id.plan1).performClick();
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Purchase error: "));
        premium.findViewById(R.id.close_button).performClick();
        assertTrue(premium.isFinishing());
    }

    @Test
    public void premiumPurchaseIsAcknowledgedSavedAndOpensMain() {
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        idle();
        TestStore.payNextFlow();
        premium.findViewById(R.id.plan2).performClick();
        idle();
        assertTrue(TestStore.owned().get(0).isAcknowledged());
        assertTrue(prefs("app_prefs").getBoolean("remove_ads", false));
        assertEquals("premium_subscription", prefs("app_prefs").getString("subscription_type", null));
        assertEquals(MainActivity.class.getName(), shadowOf(premium).getNextStartedActivity().getComponent().getClassName());
        assertTrue(premium.isFinishing());
    }

    @Test
    public void footerGroupsFromHundredAndKeepsCurrencySymbol() throws Exception {
        // The stand-in's catalogue has no price that reaches these branches through the screen.
        Method format = PremiumActivity.class.getDeclaredMethod("formatFooter", String.class);
        Method symbol = PremiumActivity.class.getDeclaredMethod("extractCurrencySymbol", String.class);
        // Both helpers are private, so they must be made accessible before invoke.
        format.setAccessible(true);
        symbol.setAccessible(true);
        // 1234.5 gives 1,235, which is rounded to a whole number and grouped by thousands; the
        // symbol helper returns ₩ for ₩12,000.
        assertEquals("1,235", format.invoke(new PremiumActivity(), "1234.5"));
        assertEquals("₩", symbol.invoke(new PremiumActivity(), "₩12,000"));
    }

    @Test
    public void loadingClearsBadgeRecordsStoreAndPassesBoardExtras() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(5, new android.app.Notification());
        Intent next = load(new Intent().putExtra("board_type", "W").putExtra("board_index", "7"));
        assertEquals(0, shadowOf(nm).size());
        // get(0) relies on the badge broadcast being the first broadcast sent in this test.
        Intent badge = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(0, badge.getIntExtra("badge_count", -1));
        assertFalse(prefs("InApp").getBoolean("InApp", true));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("W", next.getStringExtra("board_type"));
        assertEquals("7", next.getStringExtra("board_index"));
    }

    @Test
    public void loadingTakesBoardFromDataUriAndOwnedRemoveAll() {
        TestStore.own("ad_remove_all");
        Intent next = load(new Intent(Intent.ACTION_VIEW, Uri.parse("k365://open?board_type=D"))
                .putExtra("board_type", "W").putExtra("board_index", "7"));
        assertTrue(prefs("InApp").getBoolean("InApp", false));
        assertEquals("D", next.getStringExtra("board_type"));
        assertNull(next.getStringExtra("board_index"));
    }

    /**
     * Builds LoadingActivity with the given intent, idles so the posted billing answers run, and
     * returns the intent it started next, which is null if it started none.
     */
    private Intent load(Intent intent) {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, intent).setup().get();
        idle();
        return shadowOf(loading).getNextStartedActivity();
    }
}

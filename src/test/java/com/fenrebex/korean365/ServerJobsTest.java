/*
 * Robolectric tests that drive the app's activities against a StandInServer on port 80, then check
 * both the screens and what the server recorded. setUp gives every test a new server, the device
 * id dev-t1 under which the server's records are looked up, and stored preferences with language
 * ja and first run done. Replies arrive asynchronously, so tests wait through await, which keeps
 * idling the main looper until a condition holds. loadedNotices, refresh, pushDialog and badge are
 * shared steps. serverDownBranches stops the server partway through to reach the app's failure
 * paths.
 */
package com.fenrebex.korean365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private StandInServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The server is bound before any activity is built, so requests sent during activity setup
        // find it listening.
        server = StandInServer.start(80);
        // The app sends this ANDROID_ID as its device key, which is why registration and
        // pushSetting are later looked up by dev-t1.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-t1");
        // commit writes synchronously, so the values are in place before the first activity reads
        // them; selected_language ja comes back as selected_lang in startPostsPushRegistration.
        app.getSharedPreferences("app_prefs", 0).edit()
                .putString("selected_language", "ja").putBoolean("isFirstRun", false).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls for up to 250 rounds of 20 ms, about five seconds. Robolectric runs tasks posted to
     * the main looper only when it is idled, so each round idles it and then sleeps to let other
     * threads progress; the final idle and assert fail the test if the condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Reads back the resource id the drawable was created from, so an ImageView's picture can be
     * compared with R.drawable constants such as push_on.
     */
    private static int resId(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /**
     * The recommendation the server answers with is item 3; the test compares its app_icon and
     * app_url with the server's last answer.
     */
    @Test
    public void exitDialogShowsRecommendedAppAndLogs() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ImageView icon = dialog.findViewById(R.id.appIcon);
        // The icon drawable and the view log both arrive asynchronously, so both are awaited
        // together; requiring a count of exactly 1 catches a duplicated view log.
        await(() -> icon.getDrawable() != null && server.logCount(3, "view") == 1);
        assertEquals(3, server.lastRecommended().get("idx"));
        assertTrue(((String) server.lastRecommended().get("app_icon")).startsWith("https://app.example/"));

        // The shortcut must log one click, open app_url through an ACTION_VIEW intent and dismiss
        // the dialog.
        dialog.findViewById(R.id.appShortcutText).performClick();
        await(() -> server.logCount(3, "click") == 1);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.lastRecommended().get("app_url"), view.getDataString());
        assertFalse(dialog.isShowing());

        // The exit text still works after the dialog was dismissed, and it finishes MainActivity.
        dialog.findViewById(R.id.appExitText).performClick();
        assertTrue(main.isFinishing());
    }

    /**
     * Exit is pressed and the activity destroyed before the recommendation request answers;
     * waiting for the view log afterwards lets that late reply be handled, and any exception it
     * throws while the looper idles fails the test.
     */
    @Test
    public void exitBeforeRecommendationAnswersDoesNotCrash() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.appExitText).performClick();
        controller.pause().stop().destroy();
        await(() -> server.logCount(3, "view") == 1);
    }

    /**
     * Building MainActivity is enough to post the push registration; the test checks that it
     * carries the FirebaseMessaging token, the package, the version name with the code in
     * brackets, the stored language and is_subscribed false.
     */
    @Test
    public void startPostsPushRegistration() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> server.registration("dev-t1") != null);
        Map<String, String> reg = server.registration("dev-t1");
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), reg.get("push_id"));
        assertEquals("com.fenrebex.korean365", reg.get("package"));
        assertEquals("1.0.9(109)", reg.get("version"));
        assertEquals("ja", reg.get("selected_lang"));
        assertEquals("false", reg.get("is_subscribed"));
    }

    /**
     * The push button starts on. Each click flips its picture; turning it off stores push_yn false
     * under PUSH and sends N to the server, and turning it back on sends Y.
     */
    @Test
    public void settingsToggleNoticeEmailVersion() throws Exception {
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ImageView push = s.findViewById(R.id.push_btn);
        assertEquals(R.drawable.push_on, resId(push));
        push.performClick();
        assertEquals(R.drawable.push_off, resId(push));
        assertFalse(app.getSharedPreferences("PUSH", 0).getBoolean("push_yn", true));
        await(() -> "N".equals(server.pushSetting("dev-t1")));
        push.performClick();
        assertEquals(R.drawable.push_on, resId(push));
        await(() -> "Y".equals(server.pushSetting("dev-t1")));

        // setting_btn_01 opens the notice list and setting_btn_02 starts an ACTION_SEND email to
        // the support address.
        s.findViewById(R.id.setting_btn_01).performClick();
        assertEquals(NoticActivity.class.getName(),
                shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        s.findViewById(R.id.setting_btn_02).performClick();
        Intent email = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("support@app-contact.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // With checkActivities(true), starting an intent that no activity resolves throws
        // ActivityNotFoundException, so the second email press takes the app's path that shows the
        // no-email alert.
        shadowOf(s.getApplication()).checkActivities(true);
        s.findViewById(R.id.setting_btn_02).performClick();
        assertEquals("This device cannot use email.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // ver_text shows only the version name, without the version code that the registration
        // sends.
        assertEquals("1.0.9", ((TextView) s.findViewById(R.id.ver_text)).getText().toString());
    }

    /**
     * Builds the notice screen, checks that it shows a Loading.. progress dialog while fetching,
     * and waits until the list holds the server's three notices and the dialog has closed.
     */
    private NoticActivity loadedNotices() throws Exception {
        NoticActivity n = Robolectric.buildActivity(NoticActivity.class).setup().get();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("Loading..", shadowOf((android.app.ProgressDialog) loading).getMessage().toString());
        ListView list = n.findViewById(R.id.list_View);
        await(() -> list.getAdapter().getCount() == 3);
        assertFalse(loading.isShowing());
        return n;
    }

    /**
     * Imitates a pull-to-refresh: the spinner is switched on first, as the gesture would do, and
     * then the private mListener is called through reflection, since the test has no gesture to
     * fire it.
     */
    private static void refresh(NoticActivity n) {
        SwipeRefreshLayout swipe = n.findViewById(R.id.swipe_refresh_layout);
        swipe.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
    }

    @Test
    public void noticesShowExpandAndRefresh() throws Exception {
        NoticActivity n = loadedNotices();
        ListView list = n.findViewById(R.id.list_View);
        // A ListView creates no child rows until it is measured and laid out, so getChildAt(0)
        // would be null without these two calls.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        View row = list.getChildAt(0);
        assertEquals("Server maintenance", ((TextView) row.findViewById(R.id.title_text)).getText().toString());
        View content = row.findViewById(R.id.content_layout);
        ImageView arrow = row.findViewById(R.id.arrow_img);
        // Each click on the title toggles the body and the arrow: open, then closed, then open
        // again before the row is rebound.
        row.findViewById(R.id.title_layout).performClick();
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals(R.drawable.arrow_up, resId(arrow));
        row.findViewById(R.id.title_layout).performClick();
        assertEquals(View.GONE, content.getVisibility());
        assertEquals(R.drawable.arrow_down, resId(arrow));
        row.findViewById(R.id.title_layout).performClick();
        // Rebinding the open row to item 1 reuses the same view and shows it collapsed, so item
        // 0's expanded state does not carry over to item 1.
        assertEquals(row, list.getAdapter().getView(1, row, list));
        assertEquals(View.GONE, content.getVisibility());
        assertEquals(R.drawable.arrow_down, resId(arrow));

        refresh(n);
        SwipeRefreshLayout swipe = n.findViewById(R.id.swipe_refresh_layout);
        // Two hits are the first load plus the refresh; the count staying at 3 shows that the
        // refresh replaces the rows rather than adding to them, and the spinner must end up off.
        await(() -> server.hits("/app/notice_list.php") == 2 && !swipe.isRefreshing());
        assertEquals(3, list.getAdapter().getCount());
    }

    /**
     * Opens the push dialog the way a notification would, with a title, a message, an image url
     * and a board type and index.
     */
    private FirebaseDialogActivity pushDialog() {
        Intent i = new Intent(app, FirebaseDialogActivity.class).putExtra("title", "New post")
                .putExtra("msg", "Read it").putExtra("push_img", "http://learning-app.example/img.png")
                .putExtra("board_type", "W").putExtra("board_index", "12");
        return Robolectric.buildActivity(FirebaseDialogActivity.class, i).setup().get();
    }

    /**
     * Returns the badge_count of the last badge broadcast: null if none was sent, and -1 if that
     * broadcast lacked the extra.
     */
    private Integer badge() {
        Integer count = null;
        for (Intent b : shadowOf(app).getBroadcastIntents()) {
            if (b.getAction().equals("android.intent.action.BADGE_COUNT_UPDATE")) count = b.getIntExtra("badge_count", -1);
        }
        return count;
    }

    @Test
    public void pushDialogAsksUnreadCount() throws Exception {
        // The stored last-read times must reach the server unchanged in the count query, with the
        // empty prayer value sent as an empty string; the badge then carries 4.
        app.getSharedPreferences("SaveLast", 0).edit().putString("word", "2024-05-15 10:00:00")
                .putString("divide", "2024-06-01 00:00:00").putString("prayer", "").commit();
        pushDialog();
        await(() -> badge() != null);
        assertEquals(Integer.valueOf(4), badge());
        assertEquals("2024-05-15 10:00:00", server.lastCountQuery().get("word"));
        assertEquals("2024-06-01 00:00:00", server.lastCountQuery().get("divide"));
        assertEquals("", server.lastCountQuery().get("prayer"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New post", shadowOf(d).getTitle().toString());
        assertEquals("Read it", shadowOf(d).getMessage().toString());
    }

    @Test
    public void serverDownBranches() throws Exception {
        NoticActivity n = loadedNotices();
        // From here on the server's requests fail, so each step below takes the app's offline
        // branch.
        server.stop();
        refresh(n);
        // The failed refresh leaves json_object empty but keeps the three rows already shown.
        await(() -> n.json_object.length() == 0);
        assertEquals(3, n.list_View.getAdapter().getCount());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The exit dialog must still finish the activity when no recommendation could be fetched.
        dialog.findViewById(R.id.appExitText).performClick();
        assertTrue(main.isFinishing());

        pushDialog();
        await(() -> badge() != null);
        // With no count from the server, a badge is still broadcast, as 1, and the alert still
        // appears.
        assertEquals(Integer.valueOf(1), badge());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}

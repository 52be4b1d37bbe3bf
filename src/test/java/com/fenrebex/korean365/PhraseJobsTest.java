/*
 * Robolectric tests of the phrase screens: the home tiles, the phrase of the day, the navigation
 * drawer, a category's phrase list with favourites, audio and sharing, the favourites list, and
 * search. Expected texts come from the app's own string arrays, looked up by the name category<c>
 * plus a part suffix, with any leading number and period stripped, so the tests follow whatever
 * content the resources hold. Preferences are seeded and read through app_prefs, and the main
 * looper is idled after clicks so that posted work finishes before each assertion.
 */
package com.fenrebex.korean365;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.*;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PhraseJobsTest {
    private static final String PKG = "com.fenrebex.korean365";
    private final Resources res = RuntimeEnvironment.getApplication().getResources();
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", 0);

    /** Robolectric leaves MediaPlayer's native playback params null. */
    @Implements(MediaPlayer.class)
    public static class SpeedPlayer extends ShadowMediaPlayer {
        /**
         * Starts with default params, so getPlaybackParams returns an object rather than null; the
         * test later reads the speed from it to tell normal playback from slow.
         */
        PlaybackParams params = new PlaybackParams();

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams p) {
            params = p;
        }
    }

    @After
    public void tearDown() {
        // MediaPlayer shadow listeners and media info providers are static, so they are cleared
        // after every test to keep one test's setup out of the next.
        ShadowMediaPlayer.resetStaticState();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String[] arr(int c, String part) {
        // Resolves an array by name: c=5 with part _items gives category5_items. An unknown name
        // yields id 0, and getStringArray then throws.
        return res.getStringArray(res.getIdentifier("category" + c + part, "array", PKG));
    }

    private String text(int c, String part, int i) {
        // Strips a leading number, a period and any spaces, so "12. Hello." becomes "Hello.",
        // which is the form the tests expect the rows to show.
        return arr(c, part)[i].replaceAll("^\\d+\\.\\s*", "");
    }

    private static Intent click(Activity a, View v) {
        // Clearing first means a null result shows that the click started nothing, not an earlier
        // start left over.
        shadowOf(a).clearNextStartedActivities();
        v.performClick();
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    private static String target(Intent i) {
        return i.getComponent().getClassName();
    }

    private static View row(ListView list, int i, int id) {
        // ListView children are only the laid-out rows, so the adapter position is offset by the
        // first visible one; a row that is off screen gives null and then a NullPointerException.
        return list.getChildAt(i - list.getFirstVisiblePosition()).findViewById(id);
    }

    private static String rowText(ListView list, int i, int id) {
        return ((TextView) row(list, i, id)).getText().toString();
    }

    private static int icon(View v) {
        // Reads the drawable resource id Robolectric recorded when the image was set; the star and
        // play-button states are compared this way.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    /**
     * extra names the intent extra that carries value; callers pass "none" when no row should open
     * expanded.
     */
    private static ListView category(int c, String extra, int value) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class)
                .putExtra("categoryIndex", c).putExtra(extra, value);
        CategoryActivity a = Robolectric.buildActivity(CategoryActivity.class, i).setup().get();
        idle();
        return a.findViewById(R.id.category1_list);
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void homeShowsAllTitlesAndEachTileOpensItsCategory() {
        MainActivity m = main();
        // Covers all 74 categories: each title must match its category<n> string, and a click on
        // tile category<n> must start CategoryActivity with categoryIndex n.
        for (int n = 1; n <= 74; n++) {
            TextView title = m.findViewById(res.getIdentifier("category" + n + "_text", "id", PKG));
            assertEquals(m.getString(res.getIdentifier("category" + n, "string", PKG)), title.getText().toString());
            Intent i = click(m, m.findViewById(res.getIdentifier("category" + n, "id", PKG)));
            assertEquals(CategoryActivity.class.getName(), target(i));
            assertEquals(n, i.getIntExtra("categoryIndex", -1));
        }
    }

    @Test
    public void todayBoxShowsTodaysPhraseAndOpensIt() throws Exception {
        // The expected day is taken in the Asia/Seoul zone and looked up in the todayexpression
        // XML by its date attribute, keeping the number of the matching entry.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        String today = f.format(new Date());
        int n = -1;
        XmlResourceParser p = res.getXml(R.xml.todayexpression);
        for (int e = p.getEventType(); e != XmlResourceParser.END_DOCUMENT; e = p.next()) {
            if (e == XmlResourceParser.START_TAG && today.equals(p.getAttributeValue(null, "date"))) {
                n = Integer.parseInt(p.getAttributeValue(null, "number"));
            }
        }
        MainActivity m = main();
        String korean = ((TextView) m.findViewById(R.id.today_expression_korean)).getText().toString();
        String translation = ((TextView) m.findViewById(R.id.today_expression_translation)).getText().toString();
        Intent i = click(m, m.findViewById(R.id.today_expression_box));
        if (n == -1) { // the app reads the real clock (new Date()); past 2027-12-31 there is no entry
            assertEquals(m.getString(R.string.no_expression_found), korean);
            assertEquals(m.getString(R.string.no_expression_found), ShadowToast.getTextOfLatestToast());
            assertNull(i);
            return;
        }
        // The running number counts through the categories in order: if category 1 had 30 phrases,
        // number 32 becomes category 2, phrase 2. The result is 1-based, hence n - 1 below.
        int c = 1;
        while (n > arr(c, "_korean_main").length) n -= arr(c++, "_korean_main").length;
        assertEquals(text(c, "_korean_main", n - 1), korean);
        assertEquals(text(c, "_items", n - 1), translation);
        assertEquals(CategoryActivity.class.getName(), target(i));
        assertEquals(c, i.getIntExtra("categoryIndex", -1));
        // expressionIndex is passed 1-based, unlike the array index used for the texts.
        assertEquals(n, i.getIntExtra("expressionIndex", -1));
    }

    @Test
    public void drawerItemsAndTopIconsOpenTheirScreens() {
        MainActivity m = main();
        NavigationView nav = m.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_version).getTitle().toString().endsWith("(1.0.9)"));
        List<Intent> s = new ArrayList<>();
        // Each drawer item is triggered in turn and whatever it starts is recorded, or null when
        // it starts nothing; home and version are expected to start nothing.
        for (int id : new int[]{R.id.nav_home, R.id.nav_premium, R.id.nav_favorite, R.id.nav_search,
                R.id.nav_change_language, R.id.nav_email_us, R.id.nav_privacy_policy, R.id.nav_version, R.id.nav_setting}) {
            shadowOf(m).clearNextStartedActivities();
            nav.getMenu().performIdentifierAction(id, 0);
            idle();
            s.add(shadowOf(m).getNextStartedActivity());
        }
        assertNull(s.get(0));
        assertEquals(PremiumActivity.class.getName(), target(s.get(1)));
        assertEquals(FavoritesActivity.class.getName(), target(s.get(2)));
        assertEquals(SearchActivity.class.getName(), target(s.get(3)));
        assertEquals(LanguageSelectionActivity.class.getName(), target(s.get(4)));
        // The email item is wrapped in a chooser, so the SENDTO intent sits in the chooser's
        // EXTRA_INTENT extra.
        Intent mail = s.get(5).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, s.get(5).getAction());
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("[Learn Korean-v1.0.9(109)]", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Intent.ACTION_VIEW, s.get(6).getAction());
        assertEquals("http://app.example/learnkorean/ko_pi.php", s.get(6).getDataString());
        assertNull(s.get(7));
        // The setting item must open the system notification settings page for this package.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, s.get(8).getAction());
        assertEquals(PKG, s.get(8).getStringExtra(Settings.EXTRA_APP_PACKAGE));

        assertEquals(PremiumActivity.class.getName(), target(click(m, m.findViewById(R.id.top_icon2))));
        assertEquals(PremiumActivity.class.getName(), target(click(m, m.findViewById(R.id.premium_icon))));
        assertEquals(SearchActivity.class.getName(), target(click(m, m.findViewById(R.id.top_icon3))));
        assertEquals(FavoritesActivity.class.getName(), target(click(m, m.findViewById(R.id.top_icon4))));
        // The first top icon opens the drawer instead of starting a screen.
        click(m, m.findViewById(R.id.top_icon1));
        DrawerLayout drawer = m.findViewById(R.id.drawer_layout);
        // Idling one second lets the open animation's time pass before the scroll step is forced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // the slide advances on draw, which Robolectric does not run
        idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    @Config(shadows = SpeedPlayer.class)
    public void phraseListExpandsStarsPlaysSharesAndGoesBack() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every source reports a 1000 ms duration, and each new player's shadow is collected so
        // the latest one can be inspected.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        ListView list = category(5, "none", 0);
        // row() reads laid-out children, so this loop relies on every row of category 5 being laid
        // out at once.
        assertEquals(arr(5, "_items").length, list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertEquals(text(5, "_items", i), rowText(list, i, R.id.main_text));
        }
        // Tapping the main text of row 1 expands it to show the Korean and romanization lines,
        // while row 0 stays collapsed.
        row(list, 1, R.id.main_text).performClick();
        idle();
        assertEquals(View.VISIBLE, row(list, 1, R.id.expandable_layout).getVisibility());
        assertEquals(View.GONE, row(list, 0, R.id.expandable_layout).getVisibility());
        assertEquals(text(5, "_korean_main", 1), rowText(list, 1, R.id.second_line));
        assertEquals(text(5, "_romanization", 1), rowText(list, 1, R.id.third_line));

        // Starring row 2 stores its index as a string in favorite_items_category5, plus a
        // timestamp key. A fresh category 5 screen shows the star on, while row 2 of category 6
        // stays off, so favourites are kept per category.
        row(list, 2, R.id.favorites_icon).performClick();
        idle();
        assertEquals(R.drawable.star_on_yellow, icon(row(list, 2, R.id.favorites_icon)));
        assertEquals(Collections.singleton("2"), prefs.getStringSet("favorite_items_category5", null));
        assertTrue(prefs.contains("favorite_items_category5_timestamp_2"));
        assertEquals(R.drawable.star_on_yellow, icon(row(category(5, "none", 0), 2, R.id.favorites_icon)));
        assertEquals(R.drawable.star_off_grey, icon(row(category(6, "none", 0), 2, R.id.favorites_icon)));

        // Both play buttons are checked the same way. The newest player plays raw c5_02 for row 1
        // at speed 1.0 or 0.6, and the icon turns to pause. A second click ends the player (state
        // END) and restores the icon.
        for (int id : new int[]{R.id.play_icon, R.id.play_slow_icon}) {
            ImageView play = (ImageView) row(list, 1, id);
            play.performClick();
            idle();
            SpeedPlayer player = (SpeedPlayer) players.get(players.size() - 1);
            assertEquals(res.getIdentifier("c5_02", "raw", PKG), player.getSourceResId());
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
            assertEquals(id == R.id.play_icon ? 1.0f : 0.6f, player.params.getSpeed(), 0);
            assertEquals(R.drawable.pause_btn, icon(play));
            play.performClick();
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
            assertEquals(id == R.id.play_icon ? R.drawable.play_btn : R.drawable.play_slow_btn, icon(play));
        }

        Activity a = (Activity) list.getContext();
        // Sharing goes through a chooser whose SEND text holds the translation, a newline and the
        // Korean, and ends with a page reference carrying category 5 and item 1.
        Intent share = click(a, row(list, 1, R.id.share_icon));
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains(text(5, "_items", 1) + "\n" + text(5, "_korean_main", 1))
                && body.endsWith("learnkorean.php?category=5&item=1"));

        // The back button starts MainActivity and finishes the category screen.
        assertEquals(MainActivity.class.getName(), target(click(a, a.findViewById(R.id.back_btn))));
        assertTrue(a.isFinishing());
    }

    @Test
    public void expressionAndItemIndexExpandTheirRow() {
        // expressionIndex is 1-based, so 3 expands row 2 straight after setup. itemIndex is
        // 0-based, so 1 expands row 1, and the test idles 400 ms before checking it.
        assertEquals(View.VISIBLE, row(category(9, "expressionIndex", 3), 2, R.id.expandable_layout).getVisibility());
        ListView list = category(9, "itemIndex", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, row(list, 1, R.id.expandable_layout).getVisibility());
        assertEquals(View.GONE, row(list, 0, R.id.expandable_layout).getVisibility());
    }

    @Test
    public void favoritesListsAllCategoriesNewestFirst() {
        // Three favourites, in categories 3, 10 and 74, with timestamps 100, 300 and 200; the list
        // must order them 10, 74, 3, newest first across categories.
        prefs.edit().putStringSet("favorite_items_category3", Collections.singleton("1"))
                .putLong("favorite_items_category3_timestamp_1", 100)
                .putStringSet("favorite_items_category10", Collections.singleton("0"))
                .putLong("favorite_items_category10_timestamp_0", 300)
                .putStringSet("favorite_items_category74", Collections.singleton("2"))
                .putLong("favorite_items_category74_timestamp_2", 200).commit();
        FavoritesActivity a = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        idle();
        ListView list = a.findViewById(R.id.favorites_list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(text(10, "_items", 0), rowText(list, 0, R.id.main_text));
        assertEquals(text(74, "_items", 2), rowText(list, 1, R.id.main_text));
        assertEquals(text(3, "_items", 1), rowText(list, 2, R.id.main_text));
        // Unstarring the top row empties the category 10 set and removes its timestamp key, while
        // other categories keep theirs.
        row(list, 0, R.id.favorites_icon).performClick();
        assertTrue(prefs.getStringSet("favorite_items_category10", null).isEmpty());
        assertFalse(prefs.contains("favorite_items_category10_timestamp_0"));
        assertEquals(Collections.singleton("2"), prefs.getStringSet("favorite_items_category74", null));
    }

    @Test
    public void searchMatchesTranslationInAnyCaseAndKorean() {
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText box = a.findViewById(R.id.search_edit_text);
        ListView list = a.findViewById(R.id.search_results_list_view);
        // One English query in capitals and one Korean query. The expected list scans every
        // category in order and keeps a phrase when its translation matches in any case or its
        // Korean matches exactly. The adapter must return the same items in the same order.
        for (String q : new String[]{"THANK", "어디"}) {
            List<String> expected = new ArrayList<>();
            for (int c = 1; c <= 74; c++) {
                for (int i = 0; i < arr(c, "_items").length; i++) {
                    if (text(c, "_items", i).toLowerCase().contains(q.toLowerCase()) || text(c, "_korean_main", i).contains(q)) {
                        expected.add(text(c, "_items", i));
                    }
                }
            }
            box.setText(q);
            idle();
            // Rejects a query that matches at most one phrase, since that would leave the order
            // check with nothing to prove.
            assertTrue(q, expected.size() > 1);
            List<String> shown = new ArrayList<>();
            for (int k = 0; k < list.getAdapter().getCount(); k++) {
                shown.add(((Item) list.getAdapter().getItem(k)).getSelectedLangText());
            }
            assertEquals(expected, shown);
            assertEquals(expected.get(0), rowText(list, 0, R.id.main_text));
        }
        // Clearing the box must empty the results.
        box.setText("");
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void todayNumberMapsAcrossCategoryBoundaries() throws Exception {
        MainActivity m = main();
        // The mapping method is private, so it is called by reflection.
        Method map = MainActivity.class.getDeclaredMethod("getTodayExpressionCategoryAndIndex", int.class);
        map.setAccessible(true);
        int first = arr(1, "_korean_main").length, total = 0;
        for (int c = 1; c <= 74; c++) total += arr(c, "_korean_main").length;
        // Boundary cases: the last phrase of category 1, the first of category 2, the last of
        // category 74, and one past the total, which yields null.
        assertArrayEquals(new int[]{1, first}, (int[]) map.invoke(m, first));
        assertArrayEquals(new int[]{2, 1}, (int[]) map.invoke(m, first + 1));
        assertArrayEquals(new int[]{74, arr(74, "_korean_main").length}, (int[]) map.invoke(m, total));
        assertNull(map.invoke(m, total + 1));
    }
}

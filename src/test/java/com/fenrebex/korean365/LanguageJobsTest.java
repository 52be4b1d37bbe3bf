/*
 * Robolectric tests of language choice: which code MainActivity stores from the device locale on
 * first run, how LanguageSelectionActivity lists, checks, saves or discards a choice, and that the
 * screens then show Spanish text. The tests share the app_prefs preferences and change the JVM
 * default locale, so each test seeds or clears the preferences first, and restoreLocale puts the
 * device locale back after each test.
 */
package com.fenrebex.korean365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageJobsTest {
    /**
     * Captured when the test instance is built, before any test changes the default, so
     * restoreLocale can put it back.
     */
    private final Locale device = Locale.getDefault();
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);

    @After
    public void restoreLocale() {
        Locale.setDefault(device);
    }

    /**
     * setup() drives create, start and resume, so the locale must already be in place before it
     * runs.
     */
    private MainActivity startMain(Locale deviceLocale, Intent intent) {
        Locale.setDefault(deviceLocale);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void firstRunTakesDeviceLocaleLaterRunsTheSavedOne() {
        // Each pair is a device locale tag and the code expected in selected_language: the two
        // Chinese tags map by region to different codes, in-ID maps to id, fr-CA drops its region
        // to fr, and an unknown tag falls back to en.
        String[][] cases = {{"zh-TW", "zht"}, {"zh-CN", "zhs"}, {"in-ID", "id"}, {"fr-CA", "fr"}, {"xx", "en"}};
        for (String[] c : cases) {
            // Clearing the preferences puts every case back on the first-run path.
            prefs.edit().clear().commit();
            startMain(Locale.forLanguageTag(c[0]), null);
            assertEquals(c[0], c[1], prefs.getString("selected_language", null));
        }
        prefs.edit().clear().commit();
        MainActivity main = startMain(Locale.forLanguageTag("es-ES"), null);
        assertEquals("es", prefs.getString("selected_language", null));
        assertFalse(prefs.getBoolean("isFirstRun", true));
        assertEquals("Saludos", text(main, R.id.category1_text));
        assertEquals("Expresión del día", text(main, R.id.today_expression_title));

        // The second start uses a US locale but keeps es, so once isFirstRun is false the saved
        // choice wins over the device locale.
        main = startMain(Locale.US, null);
        assertEquals("es", prefs.getString("selected_language", null));
        assertEquals("Saludos", text(main, R.id.category1_text));
    }

    private static CheckedTextView row(ListView list, int i) {
        // Builds a fresh row from the adapter instead of reading a laid-out child, so each call
        // reflects the adapter's current selection.
        return (CheckedTextView) list.getAdapter().getView(i, null, list);
    }

    @Test
    public void selectionListsAllAndConfirmSavesAndOpensMainInIt() {
        // Seeding fr with isFirstRun false makes the list open with row 2 checked.
        prefs.edit().putBoolean("isFirstRun", false).putString("selected_language", "fr").commit();
        LanguageSelectionActivity a = Robolectric.buildActivity(LanguageSelectionActivity.class).setup().get();
        ListView list = a.findViewById(R.id.language_list);
        assertEquals(15, list.getAdapter().getCount());
        assertEquals("Français", row(list, 2).getText().toString());
        assertEquals("한국어", row(list, 14).getText().toString());
        assertTrue(row(list, 2).isChecked());
        assertFalse(row(list, 1).isChecked());

        // Clicking row 1 moves the selection, and the loop then counts checked rows to prove that
        // only one stays checked.
        row(list, 1).performClick();
        int checked = 0;
        for (int i = 0; i < 15; i++) {
            if (row(list, i).isChecked()) checked++;
        }
        assertEquals(1, checked);
        assertTrue(row(list, 1).isChecked());

        a.findViewById(R.id.confirm_button).performClick();
        // Confirm stores the code for row 1, es, then finishes and starts MainActivity, which is
        // then built from that same intent.
        assertEquals("es", prefs.getString("selected_language", null));
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = startMain(Locale.US, next);
        assertEquals("Saludos", text(main, R.id.category1_text));
    }

    @Test
    public void closeLeavesWithoutSaving() {
        prefs.edit().putBoolean("isFirstRun", false).putString("selected_language", "fr").commit();
        LanguageSelectionActivity a = Robolectric.buildActivity(LanguageSelectionActivity.class).setup().get();
        // A selection made before close must neither reach the preferences nor open another
        // screen.
        row(a.findViewById(R.id.language_list), 1).performClick();
        a.findViewById(R.id.close_button).performClick();
        assertTrue(a.isFinishing());
        assertEquals("fr", prefs.getString("selected_language", null));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void categoryShowsSpanishItemsAfterEsIsChosen() {
        prefs.edit().putBoolean("isFirstRun", false).putString("selected_language", "es").commit();
        Locale.setDefault(Locale.US);
        // categoryIndex 1 opens the first category; with es saved and the default locale set to
        // US, the first row still comes out in Spanish.
        CategoryActivity c = Robolectric.buildActivity(CategoryActivity.class,
                new Intent().putExtra("categoryIndex", 1)).setup().get();
        ListView list = c.findViewById(R.id.category1_list);
        TextView first = list.getAdapter().getView(0, null, list).findViewById(R.id.main_text);
        assertEquals("Hola.", first.getText().toString());
    }
}

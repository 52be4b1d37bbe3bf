/*
 * Collects favorited phrases from every category into one list, newest first. onCreate applies the
 * saved language, calls loadFavoriteItems for category numbers 1 through 74, sorts the merged
 * items by timestamp descending and shows them through an ItemAdapter given no favorites key.
 * loadFavoriteItems reads the same "app_prefs" string sets and parallel string arrays as
 * CategoryActivity, so both screens must agree on key and resource naming.
 */
package com.fenrebex.korean365;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class FavoritesActivity extends AppCompatActivity {
    private ItemAdapter adapter;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);

        String languageCode = sharedPreferences.getString("selected_language", "en");
        setLocale(languageCode);

        setContentView(R.layout.activity_favorites);

        TextView favoritesTitle = findViewById(R.id.favorites_title);
        favoritesTitle.setText(R.string.favorites_activity_title);

        ImageView backButton = findViewById(R.id.back_btn);
        // Stops playback before closing so sound does not continue after this screen is gone;
        // onBackPressed does the same for the system back action.
        backButton.setOnClickListener(v -> {
            if (adapter.isPlaying()) {
                adapter.stopSound();
            }
            finish();
        });

        ArrayList<Item> allFavoriteItems = new ArrayList<>();

        // Categories are numbered from 1; numbers without matching arrays add nothing because
        // loadFavoriteItems returns an empty list for them.
        for (int i = 1; i <= 74; i++) {
            allFavoriteItems.addAll(loadFavoriteItems(i));
        }

        // Sort the favorite items by their timestamp in descending order
        Collections.sort(allFavoriteItems, Comparator.comparingLong(Item::getTimestamp).reversed());

        adapter = new ItemAdapter(this, allFavoriteItems, null);

        ListView listView = findViewById(R.id.favorites_list);
        listView.setAdapter(adapter);
    }

    private void setLocale(String languageCode) {
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    private ArrayList<Item> loadFavoriteItems(int categoryIndex) {
        ArrayList<Item> favoriteItems = new ArrayList<>();
        String categoryKey = "favorite_items_category" + categoryIndex;
        Set<String> favoriteIndices = sharedPreferences.getStringSet(categoryKey, new HashSet<>());

        int itemsResId = getResources().getIdentifier("category" + categoryIndex + "_items", "array", getPackageName());
        int koreanTextResId = getResources().getIdentifier("category" + categoryIndex + "_korean_main", "array", getPackageName());
        int romanizedResId = getResources().getIdentifier("category" + categoryIndex + "_romanization", "array", getPackageName());

        // getIdentifier returns 0 for a missing resource; returning early avoids calling
        // getStringArray with that id.
        if (itemsResId == 0 || koreanTextResId == 0 || romanizedResId == 0) {
            return favoriteItems;
        }

        String[] items = getResources().getStringArray(itemsResId);
        String[] koreanTexts = getResources().getStringArray(koreanTextResId);
        String[] romanizedTexts = getResources().getStringArray(romanizedResId);

        // Set iteration order is unspecified, which is why the caller sorts the merged list
        // afterward.
        for (String index : favoriteIndices) {
            try {
                int idx = Integer.parseInt(index);
                // Out-of-range entries are skipped, so a stored index beyond a shortened array
                // causes no exception.
                if (idx >= 0 && idx < items.length) {
                    String item = items[idx].replaceAll("^\\d+\\.\\s*", "");
                    String koreanText = koreanTexts[idx].replaceAll("^\\d+\\.\\s*", "");
                    String romanizedText = romanizedTexts[idx].replaceAll("^\\d+\\.\\s*", "");
                    // The value stored under a key such as favorite_items_category3_timestamp_4
                    // orders the list; when absent, the current time is used, placing the item
                    // near the top.
                    long timestamp = sharedPreferences.getLong(categoryKey + "_timestamp_" + idx, System.currentTimeMillis());

                    // Same sound naming as CategoryActivity: index 4 in category 3 gives c3_05.
                    String resourceName = "c" + categoryIndex + "_" + String.format("%02d", idx + 1);
                    int soundResId = getResources().getIdentifier(resourceName, "raw", getPackageName());

                    favoriteItems.add(new Item(idx, item, koreanText, romanizedText, true, categoryIndex, timestamp, soundResId));
                }
            } catch (NumberFormatException e) {
                // A non-numeric entry is logged and skipped; the loop continues with the rest.
                e.printStackTrace();
            }
        }

        return favoriteItems;
    }

    @Override
    public void onBackPressed() {
        if (adapter.isPlaying()) {
            adapter.stopSound();
        }
        super.onBackPressed();
    }
}

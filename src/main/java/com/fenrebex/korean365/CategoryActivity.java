/*
 * Shows one numbered category of Korean phrases as a list. onCreate applies the saved language,
 * reads the categoryIndex, itemIndex and expressionIndex extras, and sets up the ad banner and
 * header buttons. loadItems then builds Item objects from the category's three parallel string
 * arrays plus the favorites set stored in the "app_prefs" preferences, and hands them to an
 * ItemAdapter. Resource names are composed from the category number, so category N needs arrays
 * named categoryN_items, categoryN_korean_main and categoryN_romanization, and sounds named cN_
 * plus a two-digit position. onResume rebuilds the list, and back navigation stops any playing
 * sound before returning to MainActivity.
 */
package com.fenrebex.korean365;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class CategoryActivity extends AppCompatActivity {
    private static final String TAG = "ContentValues";

    private ListView listView;
    private ItemAdapter adapter;
    private ArrayList<Item> itemList;
    private SharedPreferences sharedPreferences;
    private ActivityResultLauncher<String> requestPermissionLauncher;
    private AdView adView;
    private FrameLayout adContainerView;
    /**
     * Category number from the intent; it selects every resource name and preference key built in
     * loadItems, so it must be set before loadItems runs.
     */
    private int categoryIndex;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        String languageCode = sharedPreferences.getString("selected_language", "en");
        // Applied before setContentView so the inflated layout and every later getString resolve
        // against the chosen language's resources.
        setLocale(languageCode);

        setContentView(R.layout.activity_category);

        categoryIndex = getIntent().getIntExtra("categoryIndex", -1);
        if (categoryIndex == -1) {
            // A missing extra falls back to category 1, since resource names start at category1.
            categoryIndex = 1; // Default to the first category
        }
        // Zero-based list position to open; -1 means none.
        int itemIndex = getIntent().getIntExtra("itemIndex", -1);

        Log.d(TAG, "Final categoryIndex: " + categoryIndex);
        Log.d(TAG, "Final itemIndex: " + itemIndex);

        // Registered in onCreate because activity result launchers must be registered before the
        // activity is started; the callback only logs the outcome.
        requestPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), isGranted -> {
                    if (isGranted) {
                        Log.d(TAG, "Notification permission granted.");
                    } else {
                        Log.d(TAG, "Notification permission denied.");
                    }
                });

        checkAndRequestNotificationPermission();

        // Initialize the Google Mobile Ads SDK
        MobileAds.initialize(this, initializationStatus -> {});

        // Find the adContainerView by its ID
        adContainerView = findViewById(R.id.ad_container);

        // Request AdView Objects
        loadAdaptiveBanner();

        // Back Button
        ImageView backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(view -> onBackPressed());

        // Category Title Update
        TextView categoryTitle = findViewById(R.id.category_title);
        // Looks up the string named categoryN at run time, for example category3 for categoryIndex
        // 3, because the id cannot be written statically for a variable category.
        int titleResId = getResources().getIdentifier("category" + categoryIndex, "string", getPackageName());
        categoryTitle.setText(getString(titleResId));

        // Favorites Button
        ImageView favoritesIcon = findViewById(R.id.top_icon4);
        favoritesIcon.setOnClickListener(v -> {
            Intent favoritesIntent = new Intent(CategoryActivity.this, FavoritesActivity.class);
            startActivity(favoritesIntent);
        });

        // Purchase Button
        ImageView purchaseIcon = findViewById(R.id.top_icon2);
        ImageView premiumIcon = findViewById(R.id.premium_icon);
        // Subscribers see neither premium entry point; otherwise both icons open PremiumActivity.
        if (sharedPreferences.getBoolean("isSubscribed", false)) {
            premiumIcon.setVisibility(View.GONE);
            purchaseIcon.setVisibility(View.GONE);
        } else {
            premiumIcon.setOnClickListener(v -> {
                Intent premiumIntent = new Intent(CategoryActivity.this, PremiumActivity.class);
                startActivity(premiumIntent);
            });

            purchaseIcon.setOnClickListener(v -> {
                Intent premiumIntent = new Intent(CategoryActivity.this, PremiumActivity.class);
                startActivity(premiumIntent);
            });
        }

        // Initialize listView first
        listView = findViewById(R.id.category1_list);

        // Load Items from Resources
        loadItems();

        // Unlike itemIndex, this extra is one-based; focusOnExpression converts it to a list
        // position.
        int expressionIndex = getIntent().getIntExtra("expressionIndex", -1);

        // If an expressionIndex was provided, focus on the specific expression
        if (expressionIndex != -1) {
            focusOnExpression(expressionIndex);
        }

        // If an itemIndex was provided, scroll to the item and expand it
        if (itemIndex != -1) {
            // Posted so the selection applies after the list has laid out its rows; the 300 ms
            // delay then gives the jump time to settle before the adapter expands the row.
            listView.post(() -> {
                listView.setSelection(itemIndex);
                listView.postDelayed(() -> {
                    if (adapter != null) {
                        adapter.expandItem(itemIndex);
                    }
                }, 300);
            });
        }
    }

    @Override
    protected void onResume() {
        // Rebuilding re-reads the favorites set, so favorites changed on other screens show up
        // when returning here. On first launch this runs right after onCreate's own load.
        super.onResume();
        // Reload the items when the activity is resumed
        loadItems();
    }


    /** Load the Adaptive Banner. */
    private void loadAdaptiveBanner() {
        // Skipped for subscribers, leaving adView null and the container empty.
        if (!sharedPreferences.getBoolean("isSubscribed", false)) {
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.Anchored_adaptive_banner_id));
            adContainerView.addView(adView);
            AdSize adSize = getAdSize();
            adView.setAdSize(adSize);

            // Create an ad request
            AdRequest adRequest = new AdRequest.Builder().build();

            // Start loading the ad
            adView.loadAd(adRequest);
        }
    }

    /** Determine the adaptive ad size based on the device's screen width */
    private AdSize getAdSize() {
        // Determine the screen width
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float adWidthPixels = displayMetrics.widthPixels;
        // Converts pixels to the density-independent width the adaptive size expects; for example
        // 1080 px at density 2.625 gives 411 dp after the cast truncates.
        int adWidth = (int) (adWidthPixels / displayMetrics.density);

        // Return the adaptive ad size based on the screen's current orientation
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void scrollToItem(int index) {
        // Smooth-scrolls to a zero-based position, then asks the adapter to expand that row 200 ms
        // later.
        listView.post(() -> {
            listView.smoothScrollToPosition(index);
            listView.postDelayed(() -> {
                if (adapter != null) {
                    adapter.expandItem(index);
                }
            }, 200);
        });
    }

    private void checkAndRequestNotificationPermission() {
        // Notification permission is requested at run time only from API 33 (TIRAMISU); older
        // devices are not asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_DENIED) {
                requestPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    private void loadItems() {
        String itemsArrayName = "category" + categoryIndex + "_items";
        String koreanTextArrayName = "category" + categoryIndex + "_korean_main";
        String romanizedArrayName = "category" + categoryIndex + "_romanization";

        // The three arrays are read in parallel by position i, so the other two need at least as
        // many entries as categoryN_items.
        int itemsResId = getResources().getIdentifier(itemsArrayName, "array", getPackageName());
        int koreanTextResId = getResources().getIdentifier(koreanTextArrayName, "array", getPackageName());
        int romanizedResId = getResources().getIdentifier(romanizedArrayName, "array", getPackageName());

        String[] items = getResources().getStringArray(itemsResId);
        String[] koreanTexts = getResources().getStringArray(koreanTextResId);
        String[] romanizedTexts = getResources().getStringArray(romanizedResId);

        String categoryKey = "favorite_items_category" + categoryIndex;
        // The set holds zero-based positions as strings, such as "0" and "4"; the empty default
        // covers a category with no favorites yet.
        Set<String> favoriteItems = sharedPreferences.getStringSet(categoryKey, new HashSet<>());
        itemList = new ArrayList<>();

        for (int i = 0; i < items.length; i++) {
            boolean isFavorite = favoriteItems.contains(String.valueOf(i));
            // Builds the sound name from the one-based position padded to two digits, e.g.
            // category 3 with i = 0 gives c3_01; getIdentifier returns 0 when no such raw file
            // exists.
            String resourceName = "c" + categoryIndex + "_" + String.format("%02d", i + 1);
            int soundResId = getResources().getIdentifier(resourceName, "raw", getPackageName());
            // Remove the index number from the beginning of the strings
            String item = items[i].replaceAll("^\\d+\\.\\s*", "");
            // The pattern removes a leading number, dot and spaces, so "12. Hello" becomes
            // "Hello"; text without such a prefix is unchanged.
            String koreanText = koreanTexts[i].replaceAll("^\\d+\\.\\s*", "");
            String romanizedText = romanizedTexts[i].replaceAll("^\\d+\\.\\s*", "");
            // Each item is stamped with the current time; FavoritesActivity instead reads stored
            // per-item timestamps.
            itemList.add(new Item(i, item, koreanText, romanizedText, isFavorite, categoryIndex, System.currentTimeMillis(), soundResId));
        }

        // The adapter gets this category's favorites key in a one-element array; FavoritesActivity
        // passes null instead.
        adapter = new ItemAdapter(this, itemList, new String[]{categoryKey});
        listView.setAdapter(adapter);
    }

    private void setLocale(String languageCode) {
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        // Updates this activity's Resources with the new locale; the default locale is set too so
        // locale-sensitive formatting follows the same language.
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    private void focusOnExpression(int expressionIndex) {
        // Accepts only 1 through the list size, e.g. expressionIndex 5 in a 20-item list targets
        // position 4; any other value is ignored.
        if (expressionIndex > 0 && expressionIndex <= itemList.size()) {
            listView.smoothScrollToPosition(expressionIndex - 1); // Scroll to the item
            // Expansion and selection are posted so they run after the smooth scroll has been
            // started.
            listView.post(() -> {
                adapter.expandItem(expressionIndex - 1); // Expand and display the text
                listView.setSelection(expressionIndex - 1); // Set the selection to the item
            });
        }
    }

    private String getFavoritesKey() {
        return "favorite_items_category" + categoryIndex;
    }

    @Override
    public void onBackPressed() {
        // adapter was set by loadItems during onCreate before any back press can arrive.
        if (adapter.isPlaying()) {
            adapter.stopSound();
        }
        Intent intent = new Intent(CategoryActivity.this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and removes activities above
        // it instead of stacking a new copy; finish then closes this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}

/*
 * Searches phrase resources across all categories as the user types and lists the matches.
 * onCreate applies the saved language before inflating the layout, then adds a TextWatcher whose
 * every change calls searchContent. searchContent clears and refills the one results list the
 * adapter was built on and then notifies the adapter, so the list and the adapter must keep
 * sharing the same object.
 */
package com.fenrebex.korean365;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchActivity extends AppCompatActivity {

    private EditText searchEditText;
    private ListView searchResultsListView;
    private ItemAdapter searchAdapter;
    /**
     * Given to ItemAdapter through an ArrayList cast, so it must stay an ArrayList, and it is
     * cleared and refilled in place, never replaced.
     */
    private List<Item> searchResults;

    @SuppressLint("NotifyDataSetChanged")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SharedPreferences에서 언어 설정 불러오기
        SharedPreferences sharedPreferences = getSharedPreferences("app_prefs", MODE_PRIVATE);
        // Falls back to "en" when no language has been saved.
        String selectedLanguage = sharedPreferences.getString("selected_language", "en");

        // 로케일 설정
        setLocale(selectedLanguage);  // locale 설정 후 레이아웃 로드
        // setLocale runs before this so the layout and the getString calls resolve against the
        // saved language.
        setContentView(R.layout.activity_search);

        searchEditText = findViewById(R.id.search_edit_text);
        searchResultsListView = findViewById(R.id.search_results_list_view);
        searchResults = new ArrayList<>();

        // 힌트 텍스트 동적 설정
        searchEditText.setHint(getString(R.string.search_activity_title)); // 다국어 지원

        // 어댑터 설정
        searchAdapter = new ItemAdapter(this, (ArrayList<Item>) searchResults, null);
        searchResultsListView.setAdapter(searchAdapter);

        // 검색어 입력 시 필터링
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs a full search on every change, including deletions; an empty text only
                // clears the list.
                searchContent(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // 뒤로가기 버튼
        ImageView btnBack = findViewById(R.id.back_btn);
        btnBack.setOnClickListener(v -> finish());
    }

    @SuppressLint("NotifyDataSetChanged")
    private void searchContent(String query) {
        searchResults.clear();

        if (!query.isEmpty()) {
            // Categories are looked up by name from 1 to 74, and a category missing any of its
            // three arrays is skipped. Because the same index i reads all three arrays, the
            // korean_main and romanization arrays must be at least as long as the items array.
            for (int category = 1; category <= 74; category++) { // 카테고리 수
                int itemsArrayId = getResources().getIdentifier("category" + category + "_items", "array", getPackageName());
                int koreanArrayId = getResources().getIdentifier("category" + category + "_korean_main", "array", getPackageName());
                int romanizationArrayId = getResources().getIdentifier("category" + category + "_romanization", "array", getPackageName());

                if (itemsArrayId != 0 && koreanArrayId != 0 && romanizationArrayId != 0) {
                    String[] categoryItems = getResources().getStringArray(itemsArrayId);
                    String[] categoryKoreanMains = getResources().getStringArray(koreanArrayId);
                    String[] categoryRomanizations = getResources().getStringArray(romanizationArrayId);

                    for (int i = 0; i < categoryItems.length; i++) {
                        // Strips a leading number and dot, e.g. "12. Hello" becomes "Hello", so a
                        // query does not match the numbering.
                        String mainText = categoryItems[i].replaceAll("^\\d+\\.\\s*", ""); // 맨 앞 번호 제거
                        String koreanMain = categoryKoreanMains[i].replaceAll("^\\d+\\.\\s*", ""); // 번호 제거

                        // 대소문자를 구분하지 않고 검색 수행
                        if (mainText.toLowerCase().contains(query.toLowerCase()) || koreanMain.contains(query)) {
                            // Audio is looked up as c<category>_<two-digit position>, e.g.
                            // category 3 with i = 4 gives "c3_05"; getIdentifier returns 0 when no
                            // such raw resource exists.
                            int audioResId = getResources().getIdentifier(
                                    "c" + category + "_" + String.format("%02d", i + 1),
                                    "raw",
                                    getPackageName()
                            );

                            // i is the zero-based position within the category, category is
                            // one-based, and the timestamp is taken when the match is found.
                            searchResults.add(new Item(
                                    i,
                                    mainText,
                                    koreanMain,
                                    categoryRomanizations[i],
                                    false,
                                    category, // categoryIndex 설정
                                    System.currentTimeMillis(),
                                    audioResId
                            ));
                        }
                    }
                }
            }
        }

        // 검색된 결과를 기반으로 리스트를 갱신
        searchAdapter.notifyDataSetChanged();
    }

    private void setLocale(String lang) {
        Locale locale = new Locale(lang); // SharedPreferences에서 불러온 언어 설정
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);

        // Applies the locale to the resources this activity reads; Locale.setDefault also changes
        // the process default that toLowerCase in searchContent uses.
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }
}

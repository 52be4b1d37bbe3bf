/*
 * Lets the user pick the app's display language from a list and stores the choice as a short code
 * under "selected_language" in the "app_prefs" preferences. On create it applies the saved code as
 * the locale, builds a map from display names to codes, and finds the saved code's index so the
 * adapter and list start on it. Confirming turns the adapter's selected name back into a code
 * through that map, saves and applies it, then starts MainActivity and finishes. The close button
 * finishes without saving anything.
 */
package com.fenrebex.korean365;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LanguageSelectionActivity extends AppCompatActivity {

    private ListView listView;
    private LanguageAdapter adapter;
    /**
     * Parallel to languagesStorage: entry i here is shown for code i there, so "日本語" at index 7
     * pairs with "ja", and both the map and the position search rely on this order.
     */
    private String[] languagesDisplay = {
            "English", "Español", "Français", "Deutsch", "Português",
            "简体中文", "繁體中文", "日本語", "Pусский язык", "Italiano",
            "Bahasa Indonesia", "Tiếng Việt", "العربية", "हिंदी", "한국어"
    };
    private String[] languagesStorage = {
            "en", "es", "fr", "de", "pt",
            "zhs", "zht", "ja", "ru", "it",
            "id", "vi", "ar", "hi", "ko"
    };

    private Map<String, String> displayToStorageMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_selection);

        // SharedPreferences에서 선택된 언어를 불러옴
        SharedPreferences sharedPreferences = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        String selectedLanguage = sharedPreferences.getString("selected_language", "en");
        // Applied before the title and button texts are set below, so those string resources are
        // looked up in the saved language.
        setLocale(selectedLanguage);

        // Set the title of the activity
        TextView titleTextView = findViewById(R.id.language_selection_title);
        titleTextView.setText(R.string.language_selection_activity_title);

        // displayToStorageMap 초기화
        displayToStorageMap = new HashMap<>();
        for (int i = 0; i < languagesDisplay.length; i++) {
            displayToStorageMap.put(languagesDisplay[i], languagesStorage[i]);
        }

        // 현재 설정된 언어에 해당하는 위치를 찾음
        int initialPosition = 0;
        for (int i = 0; i < languagesStorage.length; i++) {
            if (languagesStorage[i].equals(selectedLanguage)) {
                initialPosition = i;
                break;
            }
        }

        adapter = new LanguageAdapter(this, languagesDisplay, initialPosition);

        listView = findViewById(R.id.language_list);
        listView.setAdapter(adapter);
        listView.setSelection(initialPosition); // 초기 위치 설정

        Button confirmButton = findViewById(R.id.confirm_button);
        confirmButton.setText(R.string.button_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 선택된 언어를 스토리지 형식으로 변환
                String selectedLanguageDisplay = adapter.getSelectedLanguage();
                // Keyed on the display name, so the adapter must return one of the exact strings
                // in languagesDisplay; any other string gives null here.
                String selectedLanguageStorage = displayToStorageMap.get(selectedLanguageDisplay);

                // SharedPreferences에 언어 저장
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("selected_language", selectedLanguageStorage);
                // apply writes to disk in the background, but the new value is already in memory
                // for MainActivity when it reads the same preferences.
                editor.apply();

                // 언어 변경을 즉시 반영
                setLocale(selectedLanguageStorage);

                // MainActivity로 전환
                Intent intent = new Intent(LanguageSelectionActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // Close activity when the close button is clicked
        ImageView closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(); // Close the LanguageSelectionActivity
            }
        });
    }

    // 언어 설정을 변경하는 메서드
    private void setLocale(String lang) {
        // Locale.setDefault changes the default for the whole process, and updateConfiguration
        // replaces this activity's resource configuration with one holding only this locale.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }
}

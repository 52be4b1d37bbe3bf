/*
 * Runs the home screen of a Korean-phrase app. It builds 74 category tiles from numbered
 * resources, shows today's expression picked by the date in Seoul, and routes most navigation
 * through an interstitial ad that appears at most once per launch. On create it resets the
 * ad-shown flags in the "app_prefs" preferences, starts an async billing query, sets banner ads,
 * and picks or restores the UI language. The billing answer later decides whether ads and premium
 * entry points stay visible. It also requests notification permission and posts the push token and
 * device details to a server. Back press opens an exit dialog, and a background request fills that
 * dialog with a recommended app.
 */
package com.fenrebex.korean365;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.bumptech.glide.Glide;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.onesignal.Continue;
import com.onesignal.OneSignal;
import com.onesignal.debug.LogLevel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Log tag for most messages in this class; the billing, ad-load and network paths log under
     * their own tags instead.
     */
    private static final String TAG = "ContentValues";

    private DrawerLayout drawerLayout;
    /**
     * Entry i holds the title view for category i+1. The array length of 74 sets the bound for
     * every category loop in onCreate and for setCategoryTitles.
     */
    private TextView[] categoryTitles;
    /**
     * Filled in onCreate from package info. Read by the version menu title, the sendEmail subject
     * and sendPushInfoToServer. Stays 0 if the package lookup throws.
     */
    private int versionCode;
    /**
     * Stays null if the package lookup throws, and then string concatenation shows it as "null" in
     * the menu title and email subject.
     */
    private String versionName;
    /**
     * Passed to OneSignal.initWithContext in onCreate, before the permission request made through
     * the same SDK.
     */
    private static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID"; // Replace with your OneSignal App ID

    /**
     * Registered in onCreate before checkNotificationPermission launches it. The callback only
     * logs the outcome.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher;
    /**
     * Created by initializeAds or lazily by showAds. showAds reuses an existing instance rather
     * than adding a second view to the container.
     */
    private AdView adView;
    /**
     * Set only by the loadInterstitialAd success callback. Cleared after a dismissal, on load
     * failure and by hideAds. While null, showInterstitialAdIfNeeded runs the pending action at
     * once.
     */
    private InterstitialAd interstitialAd;
    /**
     * Static handle to the live activity, returned by getInstance. onDestroy clears it only when
     * it still points at the instance being destroyed, so a newer instance that was already
     * created keeps its handle.
     */
    private static MainActivity instance;

    // Collapsible 배너 광고 ID
    private String AD_UNIT;
    // SharedPreferences for ad visibility
    private SharedPreferences sharedPreferences;

    /**
     * False until the billing query answers, so onCreate sets up ads as for a non-subscriber.
     * updateSubscriptionStatus later overwrites it and re-applies the ad and icon state.
     */
    private boolean isSubscribed;

      private boolean doubleBackToExitPressedOnce = false;
      private Handler backPressHandler = new Handler();
      private Runnable backPressRunnable = new Runnable() {
          @Override
          public void run() {
              doubleBackToExitPressedOnce = false;
          }
      };

    /**
     * Full-screen view that swallows taps. It is hidden at once on push launches; in initializeAds
     * it is removed by removeSplashOverlay when the banner loads or after five seconds, whichever
     * comes first.
     */
    private View splashOverlay;

    /**
     * True when the launch intent carries the extra either as a boolean true or as the exact
     * string "true".
     */
    private boolean isFromPushNotification;

    private int idx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before any other setup, so getInstance returns this activity from this point on.
        instance = this; // 현재 인스턴스 저장
        setContentView(R.layout.activity_main);

        Intent intent = getIntent();
        // intent 에서 푸시 메시지를 받았는지 여부를 확인
        isFromPushNotification = intent.getBooleanExtra("isFromPushNotification", false);

        // 추가적으로, 문자열로 전달된 경우 (예를 들어 "true" 문자열)를 처리
        if (!isFromPushNotification) {
            // When the extra arrives as a String, getBooleanExtra returns the false default, so
            // the string form is checked too. A null or any other text, such as "TRUE", stays
            // false.
            String fromPushString = intent.getStringExtra("isFromPushNotification");
            isFromPushNotification = "true".equals(fromPushString);
        }

        // The empty listener consumes clicks so the category tiles under the overlay cannot be
        // tapped while it is visible.
        splashOverlay = findViewById(R.id.splash_overlay);
        // Prevent clicks on the splash overlay
        splashOverlay.setOnClickListener(v -> {
            // Do nothing, consume the click event
        });

        // 푸시 알림으로 들어온 경우 즉시 스플래시를 삭제합니다.
        if (isFromPushNotification) {
            splashOverlay.setVisibility(View.GONE);
        }

        // Banner unit used by showAds. initializeAds reads the same string resource directly.
        AD_UNIT = getString(R.string.Collapsible_banner_id); // 배너 광고 ID 가져오기

        // SharedPreferences 초기화 및 광고 플래그 설정
        sharedPreferences = getSharedPreferences("app_prefs", MODE_PRIVATE); // 앱의 SharedPreferences 초기화
        // Both ad-shown flags are reset on every activity creation, so after each launch the first
        // eligible tap may show one interstitial again.
        sharedPreferences.edit()
                .putBoolean("isAdShownForThisSession", false) // 광고 표시 플래그를 초기화
                .putBoolean("isAdShownForPremiumActivity", false) // 프리미엄 활동에 대한 광고 표시 플래그 초기화
                .apply(); // 설정한 플래그를 저장

        // Returns before the billing answer arrives. The ad branch below therefore always sees
        // isSubscribed as false, and a real subscriber's ads are hidden later by
        // updateSubscriptionStatus.
        checkSubscriptionStatus();

        // 모든 카테고리 TextView 초기화
        categoryTitles = new TextView[]{
                findViewById(R.id.category1_text), findViewById(R.id.category2_text), findViewById(R.id.category3_text),
                findViewById(R.id.category4_text), findViewById(R.id.category5_text), findViewById(R.id.category6_text),
                findViewById(R.id.category7_text), findViewById(R.id.category8_text), findViewById(R.id.category9_text),
                findViewById(R.id.category10_text), findViewById(R.id.category11_text), findViewById(R.id.category12_text),
                findViewById(R.id.category13_text), findViewById(R.id.category14_text), findViewById(R.id.category15_text),
                findViewById(R.id.category16_text), findViewById(R.id.category17_text), findViewById(R.id.category18_text),
                findViewById(R.id.category19_text), findViewById(R.id.category20_text), findViewById(R.id.category21_text),
                findViewById(R.id.category22_text), findViewById(R.id.category23_text), findViewById(R.id.category24_text),
                findViewById(R.id.category25_text), findViewById(R.id.category26_text), findViewById(R.id.category27_text),
                findViewById(R.id.category28_text), findViewById(R.id.category29_text), findViewById(R.id.category30_text),
                findViewById(R.id.category31_text), findViewById(R.id.category32_text), findViewById(R.id.category33_text),
                findViewById(R.id.category34_text), findViewById(R.id.category35_text), findViewById(R.id.category36_text),
                findViewById(R.id.category37_text), findViewById(R.id.category38_text), findViewById(R.id.category39_text),
                findViewById(R.id.category40_text), findViewById(R.id.category41_text), findViewById(R.id.category42_text),
                findViewById(R.id.category43_text), findViewById(R.id.category44_text), findViewById(R.id.category45_text),
                findViewById(R.id.category46_text), findViewById(R.id.category47_text), findViewById(R.id.category48_text),
                findViewById(R.id.category49_text), findViewById(R.id.category50_text), findViewById(R.id.category51_text),
                findViewById(R.id.category52_text), findViewById(R.id.category53_text), findViewById(R.id.category54_text),
                findViewById(R.id.category55_text), findViewById(R.id.category56_text), findViewById(R.id.category57_text),
                findViewById(R.id.category58_text), findViewById(R.id.category59_text), findViewById(R.id.category60_text),
                findViewById(R.id.category61_text), findViewById(R.id.category62_text), findViewById(R.id.category63_text),
                findViewById(R.id.category64_text), findViewById(R.id.category65_text), findViewById(R.id.category66_text),
                findViewById(R.id.category67_text), findViewById(R.id.category68_text), findViewById(R.id.category69_text),
                findViewById(R.id.category70_text), findViewById(R.id.category71_text), findViewById(R.id.category72_text),
                findViewById(R.id.category73_text), findViewById(R.id.category74_text)
        };

        // 각 카테고리에 대한 이벤트 설정
        for (int i = 0; i < categoryTitles.length; i++) {
            // Views and resources are numbered from 1. For i = 0 the loop looks up id "category1",
            // id "category1_icon" and drawable "category01".
            int index = i + 1;

            // 동적으로 리소스를 찾습니다.
            int categoryId = getResources().getIdentifier("category" + index, "id", getPackageName());
            // getIdentifier returns 0 when no resource has that name, which the check below uses
            // to skip the tile.
            int iconId = getResources().getIdentifier("category" + index + "_icon", "id", getPackageName());

            // 리소스가 null이 아닌지 확인하여 안전하게 처리합니다.
            if (categoryId != 0 && iconId != 0) {
                LinearLayout categoryLayout = findViewById(categoryId);
                ImageView categoryIcon = findViewById(iconId);
                TextView categoryTitle = categoryTitles[i]; // categoryTitles 배열에서 텍스트 뷰 참조

                // layout과 icon이 null이 아닌지 다시 확인
                if (categoryLayout != null && categoryIcon != null) {
                    // 아이콘 설정
                    int iconDrawableId = getResources().getIdentifier(String.format("category%02d", index), "drawable", getPackageName());
                    // %02d pads the number, so index 7 looks up "category07" and index 74 looks up
                    // "category74". A missing drawable leaves the layout's own icon.
                    if (iconDrawableId != 0) {
                        categoryIcon.setImageResource(iconDrawableId);
                    }

                    // 클릭 리스너 설정
                    categoryLayout.setOnClickListener(v -> {
                        // Tiles pass false as the premium flag, so every tile shares the session
                        // flag: only the first tap after launch can show an ad. index is a fresh
                        // effectively-final local per iteration, so each lambda keeps its own
                        // number.
                        showInterstitialAdIfNeeded(() -> {
                            // 광고가 닫힌 후 실행할 코드 (Category Activity로 이동)
                            Intent intent1 = new Intent(MainActivity.this, CategoryActivity.class);
                            intent1.putExtra("categoryIndex", index); // 카테고리 인덱스 전달
                            startActivity(intent1);
                        }, false);
                    });
                } else {
                    Log.e(TAG, "Layout or Icon not found for category" + index);
                }
            } else {
                Log.e(TAG, "Resource not found for category" + index);
            }
        }

        // 광고 컨테이너와 광고 설정
        FrameLayout adContainer = findViewById(R.id.ad_container); // 광고 컨테이너 초기화

        // A push launch gets only the plain banner from showAds. It skips initializeAds, so no
        // interstitial is preloaded and category taps navigate without an ad during that launch.
        if (!isSubscribed) {
            // 알림을 통해서 열린 경우 >> 배너 광고만 표시
            if (isFromPushNotification) {
                showAds();
            } else {
                initializeAds();
            }
        } else {
            hideAds(); // 구독자는 광고 숨김
        }

        // 알림 권한 요청을 위한 launcher 등록
        requestPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    if (isGranted) {
                        // 권한이 부여된 경우
                        Log.d(TAG, "Notification permission granted.");
                    } else {
                        // 권한이 거부된 경우
                        Log.d(TAG, "Notification permission denied.");
                    }
                });

        // 알림 권한을 요청합니다. (Android 13 이상)
        checkNotificationPermission();

        // 푸시 ID를 가져오기
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    // A failed token fetch is only logged here. sendPushInfoToServer requests its
                    // own token independently.
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                        return;
                    }

                    Log.d(TAG, "FCM registration token fetched.");
                });

        // Passes this activity as the context because sendPushInfoToServer casts the context to
        // MainActivity to read the version fields.
        sendPushInfoToServer("http://app.example/learnkorean/ko_push_set.php", getPackageName(), this);

        // Initialize Mobile Ads SDK
        MobileAds.initialize(this, initializationStatus ->
                Log.d(TAG, "AdMob initialized successfully")
        );

        // 로컬에 저장된 언어 선택 플래그를 확인합니다.
        boolean isFirstRun = sharedPreferences.getBoolean("isFirstRun", true);

        // A missing key reads as true, so a fresh install takes this branch exactly once and then
        // stores false. The locale is set before the menu, category and expression text is
        // assigned below, so those setText calls pick strings in the chosen language.
        if (isFirstRun) {
            // 첫 실행 시, 폰의 로케일을 기반으로 언어 설정 및 저장
            String language = Locale.getDefault().getLanguage();
            // The country only matters for Chinese, where it chooses the simplified or traditional
            // code.
            String country = Locale.getDefault().getCountry(); // 국가 정보 추출

            // 지원되는 언어 목록
            String[] supportedLanguages = {"en", "es", "fr", "de", "pt", "zhs", "zht", "ja", "ru", "it", "id", "vi", "ar", "hi", "ko"};

            // 언어 설정 로직
            if (language.equals("zh")) {
                // 중국어인 경우 간체 또는 번체를 결정
                language = country.equals("CN") ? "zhs" : (country.equals("TW") || country.equals("HK") || country.equals("MO")) ? "zht" : "en";
            } else if (language.equals("id") || language.equals("in")) {
                // 인도네시아어가 구형 또는 신형인 경우 id로 처리
                language = "id";
            } else {
                // 나머지 언어가 지원 언어 목록에 있는지 확인
                boolean languageSupported = false;
                // Reached only for languages other than Chinese and Indonesian. A match keeps the
                // device code, for example "ko" stays "ko", while an unlisted code such as "nl"
                // falls back to "en". For Chinese, CN maps to "zhs", TW, HK or MO map to "zht",
                // and any other country falls back to "en". Java's legacy "in" code for Indonesian
                // is normalised to "id".
                for (String supportedLanguage : supportedLanguages) {
                    if (supportedLanguage.equals(language)) {
                        languageSupported = true;
                        break;
                    }
                }
                // 지원되지 않는 언어인 경우 영어로 설정
                if (!languageSupported) {
                    language = "en";
                }
            }

            // 설정한 언어를 SharedPreferences에 저장
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Later launches read this key, and so do fetchRandomAppData and sendPushInfoToServer.
            editor.putString("selected_language", language);
            editor.putBoolean("isFirstRun", false); // 첫 실행 플래그를 false로 설정
            editor.apply();

            // 설정한 언어로 로케일 변경
            setLocale(language);
        } else {
            // 첫 실행이 아닌 경우, 저장된 언어를 불러와서 설정
            String savedLanguage = sharedPreferences.getString("selected_language", "en");
            // Falls back to "en" if the language key is missing even though the first-run flag was
            // already cleared.
            setLocale(savedLanguage);
        }

        // DrawerLayout과 NavigationView 초기화
        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);

        // 상단 바 아이콘 초기화
        ImageView drawerIcon = findViewById(R.id.top_icon1);
        ImageView purchaseIcon = findViewById(R.id.top_icon2);
        ImageView searchIcon = findViewById(R.id.top_icon3);
        ImageView favoritesIcon = findViewById(R.id.top_icon4);

        // 아이콘 클릭 리스너 설정 (drawerIcon 클릭 시 Navigation Drawer 열기)
        drawerIcon.setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));

        // searchIcon 클릭 시 검색 액티비티로 이동
        searchIcon.setOnClickListener(v -> {
            Intent searchIntent = new Intent(MainActivity.this, SearchActivity.class);
            startActivity(searchIntent);
        });

        // favoritesIcon 클릭 시 즐겨찾기 액티비티로 이동
        favoritesIcon.setOnClickListener(v -> {
            Intent favoritesIntent = new Intent(MainActivity.this, FavoritesActivity.class);
            startActivity(favoritesIntent);
        });

        // 앱 이름 설정
        TextView appNameTextView = findViewById(R.id.app_name_text);
        appNameTextView.setText(R.string.app_display_name); // 문자열 리소스 사용

        // NavigationView의 헤더에서 제목 설정
        View headerView = navigationView.getHeaderView(0); // 첫 번째 헤더 뷰 가져오기
        // Header index 0 is the first header in the drawer. This assumes the layout defines at
        // least one header.
        TextView navHeaderTitle = headerView.findViewById(R.id.nav_header_title); // ID로 TextView 참조
        navHeaderTitle.setText(R.string.app_display_name); // 문자열 리소스로 설정

        // 버전명과 버전 코드 가져오기
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // getPackageInfo can throw NameNotFoundException. The broad catch only prints it,
            // leaving the version fields at their defaults.
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 메뉴 항목에 문자열 리소스 적용
        Menu menu = navigationView.getMenu();
        menu.findItem(R.id.nav_home).setTitle(R.string.menu_home);
        menu.findItem(R.id.nav_premium).setTitle(R.string.menu_premium);
        menu.findItem(R.id.nav_favorite).setTitle(R.string.menu_favorite);
        menu.findItem(R.id.nav_search).setTitle(R.string.menu_search);
        menu.findItem(R.id.nav_change_language).setTitle(R.string.menu_select_language);
        menu.findItem(R.id.nav_email_us).setTitle(R.string.menu_email_us); // 이메일 보내기
        menu.findItem(R.id.nav_privacy_policy).setTitle(R.string.menu_privacy_policy); // 개인정보 보호정책
        // Built from versionName, which must already be read by the block above.
        menu.findItem(R.id.nav_version).setTitle(getString(R.string.menu_version) + " (" + versionName + ")"); // 버전 정보에 버전명 추가
        menu.findItem(R.id.nav_setting).setTitle(R.string.menu_setting); // 설정

        // NavigationView 항목 클릭 이벤트 설정
        navigationView.setNavigationItemSelectedListener(item -> {
            // Each branch falls through to the closeDrawer call below, so the drawer closes for
            // every item. Returning true marks the selection as handled.
            int id = item.getItemId();
            if (id == R.id.nav_home) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else if (id == R.id.nav_premium) {
                Intent premiumIntent = new Intent(MainActivity.this, PremiumActivity.class);
                startActivity(premiumIntent);
                drawerLayout.closeDrawer(GravityCompat.START);
            } else if (id == R.id.nav_favorite) {
                Intent favoriteIntent = new Intent(MainActivity.this, FavoritesActivity.class);
                startActivity(favoriteIntent);
            } else if (id == R.id.nav_search) {
                Intent searchIntent = new Intent(MainActivity.this, SearchActivity.class);
                startActivity(searchIntent);
            } else if (id == R.id.nav_change_language) {
                Intent change_lang = new Intent(MainActivity.this, LanguageSelectionActivity.class);
                startActivity(change_lang);
            } else if (id == R.id.nav_email_us) {
                // 이메일 보내기
                sendEmail();
            } else if (id == R.id.nav_privacy_policy) {
                // 개인정보 보호정책 설명
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/learnkorean/ko_pi.php")));
            } else if (id == R.id.nav_setting) {
                // 설정
                showNotificationSettings();
            }
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        });

        // premium_icon 이미지뷰 클릭 시 프리미엄 페이지로 이동
        ImageView premiumIcon = findViewById(R.id.premium_icon);
        premiumIcon.setOnClickListener(v -> {
            Intent premiumIntent = new Intent(MainActivity.this, PremiumActivity.class);
            startActivity(premiumIntent);
        });

        // top_icon2 - premium_icon 이미지뷰 클릭 시 프리미엄 페이지로 이동
        purchaseIcon.setOnClickListener(v -> {
            Intent premiumIntent = new Intent(MainActivity.this, PremiumActivity.class);
            startActivity(premiumIntent);
        });

        // category1 레이아웃에 클릭 리스너 설정
        LinearLayout category1 = findViewById(R.id.category1);
        // The second category loop below runs after this and replaces this listener whenever the
        // category1 layout resolves, so the ad-gated listener with an index is the one that stays.
        category1.setOnClickListener(v -> {
            Intent intent1 = new Intent(MainActivity.this, CategoryActivity.class);
            startActivity(intent1);
        });

        // 카테고리 1부터 74까지의 클릭 리스너 설정
        for (int i = 0; i < categoryTitles.length; i++) {
            // setOnClickListener keeps one listener per view. These listeners therefore replace
            // the ones set in the first loop and are the ones that fire.
            int categoryIndex = i + 1;

            // 카테고리 레이아웃의 ID 생성
            String layoutId = "category" + categoryIndex;
            // 리소스 ID로 변환
            int layoutResId = getResources().getIdentifier(layoutId, "id", getPackageName());

            // 리소스 ID가 0인 경우 오류 처리
            if (layoutResId == 0) {
                // A missing id skips only this tile; the remaining categories still get listeners.
                Log.e(TAG, "Resource not found for " + layoutId);
                continue;
            }

            LinearLayout categoryLayout = findViewById(layoutResId);

            // 카테고리 레이아웃이 null인지 체크 및 클릭 리스너 설정
            if (categoryLayout != null) {
                categoryLayout.setOnClickListener(v -> showInterstitialAdIfNeeded(() -> {
                    // 광고가 닫힌 후 실행할 코드
                    Intent intent1 = new Intent(MainActivity.this, CategoryActivity.class);
                    intent1.putExtra("categoryIndex", categoryIndex); // 카테고리 인덱스 전달
                    startActivity(intent1);
                }, false));
            } else {
                Log.e(TAG, "Layout not found for " + layoutId);
            }
        }

        // Ensure categoryTitles are set properly
        for (int i = 0; i < categoryTitles.length; i++) {
            // Only logs the problem. setCategoryTitles below calls setText on every entry and
            // needs all 74 to be non-null.
            if (categoryTitles[i] == null) {
                Log.e(TAG, "Category title view is null for index " + i);
            }
        }

        // 카테고리 제목 설정
        setCategoryTitles();

        // OneSignal 초기화 설정
        OneSignal.getDebug().setLogLevel(LogLevel.VERBOSE);
        // Must run before the OneSignal permission request below, which uses the initialised SDK.
        OneSignal.initWithContext(this, ONESIGNAL_APP_ID);

        // 알림 권한 요청
        OneSignal.getNotifications().requestPermission(false, Continue.none());

        // Today's Expression 설정
        LinearLayout expressionBox = findViewById(R.id.today_expression_box);
        TextView todayExpressionTitle = findViewById(R.id.today_expression_title);
        TextView expressionTextView = findViewById(R.id.today_expression_korean);
        TextView translationTextView = findViewById(R.id.today_expression_translation);
        // Today Expression title에 문자열 리소스를 설정합니다.
        todayExpressionTitle.setText(R.string.today_expression);

        // Today Expression의 한국어와 번역을 설정합니다.
        setTodayExpression(expressionTextView, translationTextView);

        // Tapping the box goes through the same session ad gate as the category tiles.
        expressionBox.setOnClickListener(v -> {
            showInterstitialAdIfNeeded(() -> {
                // 광고가 닫힌 후 실행할 코드
                int todayExpressionNumber = getTodayExpressionNumber();
                // The expression number is looked up again at tap time, so after midnight in Seoul
                // it can point at a different entry from the text shown on screen. -1 means no
                // entry matches today's date.
                if (todayExpressionNumber != -1) {
                    // Today 표현이 위치한 카테고리와 표현 인덱스를 확인
                    int[] location = getTodayExpressionCategoryAndIndex(todayExpressionNumber);
                    // Null means the number lies beyond the last item of every category, or is not
                    // covered by any category array that exists.
                    if (location != null) {
                        int categoryIndex = location[0];
                        // 1-based position inside the category, as returned by
                        // getTodayExpressionCategoryAndIndex.
                        int expressionIndex = location[1];

                        // 해당 카테고리로 이동할 때 스크롤 및 배경 설정을 위해 카테고리 인덱스 전달
                        Intent expressionIntent = new Intent(MainActivity.this, CategoryActivity.class);
                        expressionIntent.putExtra("categoryIndex", categoryIndex);
                        expressionIntent.putExtra("expressionIndex", expressionIndex);
                        startActivity(expressionIntent);
                    } else {
                        // 찾지 못한 경우 예외 처리
                        Toast.makeText(MainActivity.this, R.string.no_expression_found, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // 오늘의 표현을 찾을 수 없는 경우
                    Toast.makeText(MainActivity.this, R.string.no_expression_found, Toast.LENGTH_SHORT).show();
                }
            }, false);
        });
    }

    /**
     * On API 26 and above, opens this app's notification settings page. Older versions open the
     * app details screen via a "package:" URI instead.
     */
    private void showNotificationSettings() {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
        }
        startActivity(intent);
    }

    /**
     * Treats all category arrays laid end to end as one numbering that starts at 1, and returns
     * {category number, 1-based position}. Example: category1 has 10 items and category2 has 15;
     * for number 12, category1 ends at 10, so start becomes 11; category2 ends at 25, so the
     * result is {2, 12-11+1 = 2}. A missing array is skipped and takes no numbers.
     * setTodayExpression walks the same ranges but also skips categories whose _items array is
     * missing. The two agree only while both arrays exist for each category.
     */
    private int[] getTodayExpressionCategoryAndIndex(int todayExpressionNumber) {
        int startNumber = 1;

        // 모든 카테고리 배열을 순회하며 Today 표현 번호가 어느 구간에 속하는지 확인
        for (int i = 1; i <= 74; i++) {
            String categoryArrayName = "category" + i + "_korean_main";
            String[] categoryArray = getCategoryArray(categoryArrayName);

            if (categoryArray == null) continue; // 배열이 없으면 건너뜁니다.

            // A category with an empty array gives endNumber = startNumber - 1, so it never
            // matches and the next start stays the same.
            int endNumber = startNumber + categoryArray.length - 1;

            if (todayExpressionNumber <= endNumber) {
                // Today 표현이 현재 카테고리의 구간에 속한다면 카테고리 인덱스와 표현 인덱스(1부터 시작)를 반환
                int expressionIndex = todayExpressionNumber - startNumber + 1;
                return new int[]{i, expressionIndex};
            }

            startNumber = endNumber + 1; // 다음 구간 시작
        }

        return null; // 찾을 수 없으면 null 반환
    }

    // 구독 상태 확인 메서드
    private void checkSubscriptionStatus() {
        // A new client is built on every call. The purchases-updated listener does nothing because
        // this path only queries existing subscriptions.
        BillingClient billingClient = BillingClient.newBuilder(this)
                .setListener((billingResult, purchases) -> {
                    // 여기에서 purchases 수신
                })
                .enablePendingPurchases()
                .build();

        // BillingClient 초기화
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // If setup fails, the failure is only logged. isSubscribed stays false and the ads
                // chosen in onCreate remain.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // BillingClient가 준비 완료됨
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult1, purchases) -> {
                        // Any single subscription in the PURCHASED state counts as subscribed;
                        // pending purchases do not. An error result is treated as not subscribed.
                        if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                            boolean subscribed = false;
                            // 사용자가 구독 중인지 확인
                            for (Purchase purchase : purchases) {
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    subscribed = true;
                                    break;
                                }
                            }
                            // 구독 상태 업데이트 메서드 호출
                            updateSubscriptionStatus(subscribed);
                            // The connection is closed once the answer has been handled, on both
                            // the success and the error path.
                            billingClient.endConnection(); // 연결 종료
                        } else {
                            // 구매 내역이 없거나 오류 발생
                            updateSubscriptionStatus(false);
                            billingClient.endConnection(); // 연결 종료
                        }
                    });
                } else {
                    Log.e("MainActivity", "Failed to set up BillingClient: " + billingResult.getResponseCode());
                }
            }

            // A lost connection is only logged; the code makes no reconnect attempt.
            @Override
            public void onBillingServiceDisconnected() {
                // Handle the event when the connection to the billing service is lost
                Log.e("MainActivity", "BillingClient disconnected");
            }
        });
    }

    // 구독 상태 업데이트
    private void updateSubscriptionStatus(boolean isSubscribed) {
        // Persisted so that sendPushInfoToServer reports the latest known state, including on
        // later launches before billing answers.
        this.isSubscribed = isSubscribed; // 구독 상태 업데이트
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isSubscribed", isSubscribed);
        editor.apply();

        // The billing callback's thread is not assumed, so all view changes are posted to the UI
        // thread.
        runOnUiThread(() -> {
            if (this.isSubscribed) { // Use class-level variable
                hideAds(); // 광고 숨김
                hidePremiumIcons(); // 프리미엄 아이콘 숨김
            } else {
                showAds(); // 광고 보여줌
            }
            updateCategoryUI(); // 구독 상태에 따라 UI 업데이트
        });
    }

    // UI 업데이트 메서드
    private void updateCategoryUI() {
        for (int i = 74; i < categoryTitles.length; i++) {
            int index = i + 1;

            String layoutId = "category" + index;
            String iconId = "category" + index + "_icon";

            int layoutResId = getResources().getIdentifier(layoutId, "id", getPackageName());
            int iconResId = getResources().getIdentifier(iconId, "id", getPackageName());

            LinearLayout categoryLayout = findViewById(layoutResId);
            ImageView categoryIcon = findViewById(iconResId);

            if (categoryLayout != null && categoryIcon != null) {
                if (isSubscribed) {
                    // 구독 상태일 때 아이콘을 변경하고 상세 페이지로 이동
                    int iconDrawableId = getResources().getIdentifier("category" + index, "drawable", getPackageName());
                    if (iconDrawableId != 0) {
                        categoryIcon.setImageResource(iconDrawableId); // 구독 상태의 아이콘으로 변경
                    }
                    categoryLayout.setOnClickListener(v -> {
                        Intent intent = new Intent(MainActivity.this, CategoryActivity.class);
                        intent.putExtra("categoryIndex", index); // 카테고리 인덱스 전달
                        startActivity(intent);
                    });
                } else {
                    // 구독 상태가 아닐 때 잠금 아이콘과 PremiumActivity로 이동
                    int lockedIconDrawableId = getResources().getIdentifier("category" + index + "_locked", "drawable", getPackageName());
                    if (lockedIconDrawableId != 0) {
                        categoryIcon.setImageResource(lockedIconDrawableId); // 잠금 아이콘으로 변경
                    }
                    categoryLayout.setOnClickListener(v -> {
                        startActivity(new Intent(MainActivity.this, PremiumActivity.class)); // Premium 페이지로 이동
                    });
                }
            } else {
                Log.e(TAG, "Layout or Icon not found for category" + index);
            }
        }
    }

    /**
     * Sets up an adaptive banner that is asked to open collapsed from the bottom edge, starts the
     * splash timeout and preloads the interstitial. Only the non-push, non-subscriber path of
     * onCreate calls this.
     */
    private void initializeAds() {
        FrameLayout adContainer = findViewById(R.id.ad_container); // 광고 컨테이너 초기화

        // AdView 초기화 및 설정
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.Collapsible_banner_id)); // 문자열 리소스에서 Collapsible banner id 가져오기
        adView.setAdSize(getAdSize());

        // 광고 요청 생성
        Bundle extras = new Bundle();
        // Network extra for the AdMob adapter that requests the collapsible layout, anchored at
        // the bottom.
        extras.putString("collapsible", "bottom");
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras) // 접을 수 있는 배너 요청
                .build();

        // The view is attached to the container before loading, so a loaded ad has somewhere to
        // render.
        adContainer.addView(adView); // 광고 컨테이너에 AdView 추가
        adView.loadAd(adRequest);

        // 로딩 상태 확인을 위한 AdListener 설정
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // 광고가 성공적으로 로드됨
                Log.d(TAG, "initializeAds() - Collapsible banner ad loaded successfully.");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // 광고 로드 실패
                Log.e(TAG, "initializeAds() - Failed to load collapsible banner ad: " + loadAdError.getMessage());
            }
        });

        // An AdView holds a single listener, so this one replaces the logging listener set just
        // above. From here on, a successful load removes the splash and a failed load is not
        // logged by this class.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // 광고 로드가 완료되면 스플래시 오버레이 제거
                removeSplashOverlay();
            }
        });

        // Fallback for a slow or failed banner. If the load already removed the splash, the second
        // call only sets GONE again.
        new Handler().postDelayed(this::removeSplashOverlay, 5000); // 최대 5초 후에 스플래시 제거

        // 인터스티셜 광고 로드
        loadInterstitialAd();
    }

    private void removeSplashOverlay() {
        if (splashOverlay != null) {
            splashOverlay.setVisibility(View.GONE);
            // Clearing clickable stops the overlay's empty listener from swallowing touches even
            // if it is made visible again.
            splashOverlay.setClickable(false); // Disable touches
            splashOverlay.setFocusable(false);
        }
    }

    /**
     * Hides the container but keeps adView attached. Dropping interstitialAd means no interstitial
     * can show until loadInterstitialAd runs again.
     */
    private void hideAds() {
        // 구독자는 광고를 숨깁니다.
        FrameLayout adContainer = findViewById(R.id.ad_container);
        adContainer.setVisibility(View.GONE);

        // Interstitial 광고 숨기기
        interstitialAd = null;
    }

    /**
     * Runs on push launches and whenever billing reports no subscription. If initializeAds already
     * created adView, this reloads that same view with a plain request that has no collapsible
     * extra.
     */
    private void showAds() {
        FrameLayout adContainer = findViewById(R.id.ad_container);
        adContainer.setVisibility(View.VISIBLE);

        if (adView == null) {
            adView = new AdView(this);
            adView.setAdUnitId(AD_UNIT); // 배너 광고 유닛 ID 설정
            adView.setAdSize(getAdSize()); // 적절한 광고 크기 설정
            adContainer.addView(adView); // 광고를 추가할 레이아웃에 추가
        }

        // Both values are set when the view is created here or in initializeAds, so the load is
        // skipped only for an AdView built without them.
        if (adView.getAdSize() != null && adView.getAdUnitId() != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    private void hidePremiumIcons() {
        // premium_icon 이미지뷰 숨김
        ImageView premiumIcon = findViewById(R.id.premium_icon);
        if (premiumIcon != null) {
            premiumIcon.setVisibility(View.GONE); // 프리미엄 아이콘 숨김
        }

        // top_icon2 이미지뷰 숨김
        ImageView purchaseIcon = findViewById(R.id.top_icon2);
        if (purchaseIcon != null) {
            purchaseIcon.setVisibility(View.GONE); // 상단 바 프리미엄 아이콘 숨김
        }

        // NavigationView에서 프리미엄 메뉴 숨기기
        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            MenuItem premiumMenuItem = navigationView.getMenu().findItem(R.id.nav_premium);
            if (premiumMenuItem != null) {
                premiumMenuItem.setVisible(false); // 프리미엄 메뉴 항목 숨김
            }
        }
    }

    /**
     * Asynchronous: the callback fills or clears interstitialAd. The code retries only after a
     * dismissal, not after a failed load.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.Interstitial_id), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad; // 광고 로드 성공 시 저장
                Log.d("MainActivity", "Interstitial ad loaded.");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                interstitialAd = null; // 광고 로드 실패 시 null 처리
                Log.e("MainActivity", "Failed to load interstitial ad: " + loadAdError.getMessage());
            }
        });
    }

    /**
     * Returns null before the first onCreate or after the current instance is destroyed, so
     * callers must check the result.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Runs actionAfterAd exactly once, either at once or after the ad closes or fails to show.
     * Calls flagged as coming from the premium screen use their own flag, and all other calls
     * share the session flag; onCreate resets both. Example: on the first tile tap after launch
     * with an ad loaded, the ad shows; on dismiss the session flag becomes true and the category
     * opens, and later taps open directly. Subscribers always skip the ad.
     */
    public void showInterstitialAdIfNeeded(Runnable actionAfterAd, boolean isFromPremiumActivity) {
        // SharedPreferences에서 광고 표시 여부 확인
        boolean isAdShownForThisSession = sharedPreferences.getBoolean("isAdShownForThisSession", false);
        boolean isAdShownForPremiumActivity = sharedPreferences.getBoolean("isAdShownForPremiumActivity", false);

        // 광고 표시 조건을 확인
        if ((isFromPremiumActivity && isAdShownForPremiumActivity) || (!isFromPremiumActivity && isAdShownForThisSession) || isSubscribed) {
            // 광고를 표시하지 않고 바로 실행
            actionAfterAd.run();
            return;
        }

        // 인터스티셜 광고가 준비된 경우에만 광고를 표시
        if (interstitialAd != null) {
            // The pending action is not run here; it waits for the callback below.
            interstitialAd.show(this); // 광고 표시
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // The shown ad is dropped and a new load starts, so a later eligible call can
                    // find a fresh ad.
                    interstitialAd = null;
                    loadInterstitialAd(); // 다음 광고 로드

                    // Update the SharedPreferences or database based on the active activity
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Only the flag for the caller's source is set, so a premium-screen ad does
                    // not use up the session ad and vice versa.
                    if (isFromPremiumActivity) {
                        editor.putBoolean("isAdShownForPremiumActivity", true);
                    } else {
                        editor.putBoolean("isAdShownForThisSession", true);
                    }
                    editor.apply();

                    // 광고 후 실행할 액션 호출
                    actionAfterAd.run();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // 광고 표시 실패 시 로그 출력
                    Log.e("MainActivity", "Ad failed to show: " + adError.getMessage());

                    // 광고 실패 시에도 광고가 표시되었다고 간주하고 처리
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // A failed show still marks the flag, so one failure ends interstitials for
                    // that source until the next launch.
                    if (isFromPremiumActivity) {
                        editor.putBoolean("isAdShownForPremiumActivity", true);
                    } else {
                        editor.putBoolean("isAdShownForThisSession", true);
                    }
                    editor.apply();

                    // 실패해도 다음 액션 실행
                    actionAfterAd.run();
                }
            });
        } else {
            // 광고가 준비되지 않은 경우 즉시 액션 실행
            actionAfterAd.run();
        }
    }

    private void checkNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; earlier versions need no
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                // 이미 권한이 허용된 경우
                Log.d(TAG, "Notification permission already granted.");
            } else {
                // 권한 요청
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    /**
     * Sets the process default locale and updates this activity's resources. Only text assigned
     * after this call uses the new language; views inflated earlier keep their text until reset.
     */
    private void setLocale(String languageCode) {
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    /**
     * Uses the same end-to-end numbering as getTodayExpressionCategoryAndIndex, but with a 0-based
     * index. Number 12 with a 10-item category1 gives start 11 and index 1, the second entry of
     * category2. The leading "number-dot-spaces" prefix is stripped from both texts, so "12.
     * Hello" becomes "Hello". If the number falls past every category, the expression shows the
     * not-found string and the translation stays empty.
     */
    private void setTodayExpression(TextView expressionTextView, TextView translationTextView) {
        // 오늘의 표현 번호를 가져오는 로직
        int todayExpressionNumber = getTodayExpressionNumber();

        if (todayExpressionNumber == -1) {
            // 해당 표현을 찾지 못한 경우
            expressionTextView.setText(R.string.no_expression_found);
            translationTextView.setText("");
            return;
        }

        int startNumber = 1;
        int endNumber;
        String expressionText = "";
        String translationText = "";

        // 모든 카테고리 배열을 순회하며 오늘의 표현 번호에 해당하는 텍스트를 찾음
        for (int i = 1; i <= 74; i++) {
            String categoryArrayName = "category" + i + "_korean_main";
            String[] categoryArray = getCategoryArray(categoryArrayName);
            String categoryTranslationArrayName = "category" + i + "_items";  // 번역된 값 배열
            String[] categoryTranslationArray = getCategoryArray(categoryTranslationArrayName);

            if (categoryArray == null || categoryTranslationArray == null) continue; // 배열이 없으면 건너뜁니다.

            endNumber = startNumber + categoryArray.length - 1;

            if (todayExpressionNumber <= endNumber) {
                int index = todayExpressionNumber - startNumber;
                // The regex is anchored at the start, so digits later in the text are kept.
                expressionText = categoryArray[index].replaceAll("^\\d+\\.\\s*", "");  // 원본 값에서 숫자 제거
                translationText = categoryTranslationArray[index].replaceAll("^\\d+\\.\\s*", "");  // 번역된 값에서 숫자 제거
                break;
            }

            startNumber = endNumber + 1; // 다음 구간 시작
        }

        // 텍스트 설정
        expressionTextView.setText(expressionText.isEmpty() ? getString(R.string.no_expression_found) : expressionText);
        translationTextView.setText(translationText);
    }

    private String[] getCategoryArray(String categoryName) {
        int resId = getResources().getIdentifier(categoryName, "array", getPackageName());
        // Returns null when no string-array with that name exists, and callers skip such
        // categories.
        return resId != 0 ? getResources().getStringArray(resId) : null;
    }

    // 오늘의 표현 번호 가져오기
    private int getTodayExpressionNumber() {
        // The date is formatted in Seoul time, so the day changes at midnight there: 23:30 UTC is
        // already the next date in Seoul (UTC+9). Locale.ENGLISH keeps the digits ASCII so they
        // can match the XML attributes.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        String todayDate = sdf.format(new Date());
        int expressionNumber = -1; // 기본값 설정 (일치하는 날짜가 없을 경우 반환)

        try {
            XmlResourceParser parser = getResources().getXml(R.xml.todayexpression);
            int eventType = parser.getEventType();
            while (eventType != XmlResourceParser.END_DOCUMENT) {
                // The first <expression> element whose date attribute equals today wins, and its
                // number attribute is parsed.
                if (eventType == XmlResourceParser.START_TAG && "expression".equals(parser.getName())) {
                    String dateAttr = parser.getAttributeValue(null, "date");
                    String numberAttr = parser.getAttributeValue(null, "number");
                    // A missing date attribute yields null here and throws, and so does a
                    // non-numeric number attribute. The catch below then leaves the result at -1.
                    if (dateAttr.equals(todayDate)) {
                        expressionNumber = Integer.parseInt(numberAttr);
                        break;
                    }
                }
                eventType = parser.next();
            }
            parser.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return expressionNumber;
    }

    private AdSize getAdSize() {
        // Determine the screen width (in DP) to set the banner ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;
        float adWidthPixels = outMetrics.widthPixels;
        // Converts the screen width to dp, truncating: 1080 px at density 2.625 gives 411 dp. The
        // adaptive banner size is computed for that width in the current orientation.
        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the first back press. Otherwise the exit dialog replaces the
        // default finish, because super is never called.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START); // 열린 드로어부터 닫음
        } else {
            showExitDialog();
        }
    }

    // 앱 종료 다이얼로그 표시
    private void showExitDialog() {
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null parent because the dialog supplies its own container through
        // setView.
        View dialogView = inflater.inflate(R.layout.dialog_exit_app, null);

        ImageView appIcon = dialogView.findViewById(R.id.appIcon);
        TextView appShortcutText = dialogView.findViewById(R.id.appShortcutText);
        TextView appExitText = dialogView.findViewById(R.id.appExitText);

            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setView(dialogView)
                    .setCancelable(true)
                    .create();

            if (alertDialog.getWindow() != null) {
                // A transparent window lets the shapes in the inflated layout show instead of the
                // default dialog frame.
                alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }

            // Started before show(), but the UI update is posted through runOnUiThread, so it
            // applies after the dialog is on screen. If the request fails, the icon keeps its
            // layout image and the shortcut text has no click action.
            fetchRandomAppData(appIcon, appShortcutText, alertDialog);

            appExitText.setOnClickListener(v -> {
                alertDialog.dismiss();
                // Finishes this activity and the activities below it in the same task.
                finishAffinity();
            });

            alertDialog.show();
        }

    // 앱 정보 비동기로 가져오기
    private void fetchRandomAppData(ImageView appIcon, TextView appShortcutText, AlertDialog alertDialog) {
        new Thread(() -> {
            try {
                // 로컬 저장된 언어 가져오기
                SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
                String savedLanguage = prefs.getString("selected_language", "en");

                // 서버에 추천 앱 요청
                String urlString = "https://app.example/learnkorean/ko_recommend_app.php?lang=" + savedLanguage;
                URL url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(5000);
                // The 5-second connect and read timeouts cap how long an unreachable server can
                // hold the thread.
                connection.setReadTimeout(5000);

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder response = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    // The body must be one JSON object with "app_icon", "app_url" and "idx".
                    // getString and getInt throw if any of them is missing.
                    JSONObject json = new JSONObject(response.toString());
                    final String appIconUrl = json.getString("app_icon");
                    final String appDownloadUrl = json.getString("app_url");
                    // This local shadows the field of the same name; the logs and listeners below
                    // use the value from the response.
                    final int idx = json.getInt("idx");

                    // View 로그 전송
                    sendViewOrClickToServer(idx, "view");

                    // 팝업 데이터 설정
                    runOnUiThread(() -> {
                        // A response that arrives after the activity is destroyed is dropped
                        // before Glide or startActivity touch it.
                        if (isDestroyed()) return; // 앱 종료 후 도착한 응답은 버림
                        // 이미지 로드
                        Glide.with(MainActivity.this).load(appIconUrl).into(appIcon);

                        // 클릭 리스너 설정 (바로 다운로드로 연결)
                        appShortcutText.setOnClickListener(v -> {
                            // 클릭 로그 전송
                            sendViewOrClickToServer(idx, "click");

                            // Opens the server-supplied URL with ACTION_VIEW, sends the click log
                            // first and dismisses the dialog after starting the target.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appDownloadUrl));
                            startActivity(intent);
                            alertDialog.dismiss();
                        });

                        appIcon.setOnClickListener(v -> {
                            // 클릭 로그 전송
                            sendViewOrClickToServer(idx, "click");

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appDownloadUrl));
                            startActivity(intent);
                            alertDialog.dismiss();
                        });

                    });
                }
                // Reached only when no exception was thrown above.
                connection.disconnect();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    // view or click 데이터 서버에 전송
    private void sendViewOrClickToServer(int idx, String logType) {
        // Fire-and-forget: each event gets its own thread, and the response code is only logged.
        // The form body looks like "idx=5&log_type=view".
        new Thread(() -> {
            try {
                String urlString = "http://app.example/learnkorean/ko_recommend_log.php";
                URL url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setDoOutput(true);

                String postData = "idx=" + idx + "&log_type=" + logType;

                OutputStream os = connection.getOutputStream();
                // getBytes uses the platform default charset, and the values are not URL-encoded.
                // The callers here pass only an int and the fixed words "view" and "click".
                os.write(postData.getBytes());
                os.flush();
                os.close();

                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    Log.d("PopupLog", logType + " log sent successfully");
                } else {
                    Log.e("PopupLog", "Failed to send " + logType + " log: " + responseCode);
                }
                connection.disconnect();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Entry i receives string resource category(i+1). This needs all 74 entries present and
     * non-null, or setText throws.
     */
    private void setCategoryTitles() {
        categoryTitles[0].setText(R.string.category1);
        categoryTitles[1].setText(R.string.category2);
        categoryTitles[2].setText(R.string.category3);
        categoryTitles[3].setText(R.string.category4);
        categoryTitles[4].setText(R.string.category5);
        categoryTitles[5].setText(R.string.category6);
        categoryTitles[6].setText(R.string.category7);
        categoryTitles[7].setText(R.string.category8);
        categoryTitles[8].setText(R.string.category9);
        categoryTitles[9].setText(R.string.category10);
        categoryTitles[10].setText(R.string.category11);
        categoryTitles[11].setText(R.string.category12);
        categoryTitles[12].setText(R.string.category13);
        categoryTitles[13].setText(R.string.category14);
        categoryTitles[14].setText(R.string.category15);
        categoryTitles[15].setText(R.string.category16);
        categoryTitles[16].setText(R.string.category17);
        categoryTitles[17].setText(R.string.category18);
        categoryTitles[18].setText(R.string.category19);
        categoryTitles[19].setText(R.string.category20);
        categoryTitles[20].setText(R.string.category21);
        categoryTitles[21].setText(R.string.category22);
        categoryTitles[22].setText(R.string.category23);
        categoryTitles[23].setText(R.string.category24);
        categoryTitles[24].setText(R.string.category25);
        categoryTitles[25].setText(R.string.category26);
        categoryTitles[26].setText(R.string.category27);
        categoryTitles[27].setText(R.string.category28);
        categoryTitles[28].setText(R.string.category29);
        categoryTitles[29].setText(R.string.category30);
        categoryTitles[30].setText(R.string.category31);
        categoryTitles[31].setText(R.string.category32);
        categoryTitles[32].setText(R.string.category33);
        categoryTitles[33].setText(R.string.category34);
        categoryTitles[34].setText(R.string.category35);
        categoryTitles[35].setText(R.string.category36);
        categoryTitles[36].setText(R.string.category37);
        categoryTitles[37].setText(R.string.category38);
        categoryTitles[38].setText(R.string.category39);
        categoryTitles[39].setText(R.string.category40);
        categoryTitles[40].setText(R.string.category41);
        categoryTitles[41].setText(R.string.category42);
        categoryTitles[42].setText(R.string.category43);
        categoryTitles[43].setText(R.string.category44);
        categoryTitles[44].setText(R.string.category45);
        categoryTitles[45].setText(R.string.category46);
        categoryTitles[46].setText(R.string.category47);
        categoryTitles[47].setText(R.string.category48);
        categoryTitles[48].setText(R.string.category49);
        categoryTitles[49].setText(R.string.category50);
        categoryTitles[50].setText(R.string.category51);
        categoryTitles[51].setText(R.string.category52);
        categoryTitles[52].setText(R.string.category53);
        categoryTitles[53].setText(R.string.category54);
        categoryTitles[54].setText(R.string.category55);
        categoryTitles[55].setText(R.string.category56);
        categoryTitles[56].setText(R.string.category57);
        categoryTitles[57].setText(R.string.category58);
        categoryTitles[58].setText(R.string.category59);
        categoryTitles[59].setText(R.string.category60);
        categoryTitles[60].setText(R.string.category61);
        categoryTitles[61].setText(R.string.category62);
        categoryTitles[62].setText(R.string.category63);
        categoryTitles[63].setText(R.string.category64);
        categoryTitles[64].setText(R.string.category65);
        categoryTitles[65].setText(R.string.category66);
        categoryTitles[66].setText(R.string.category67);
        categoryTitles[67].setText(R.string.category68);
        categoryTitles[68].setText(R.string.category69);
        categoryTitles[69].setText(R.string.category70);
        categoryTitles[70].setText(R.string.category71);
        categoryTitles[71].setText(R.string.category72);
        categoryTitles[72].setText(R.string.category73);
        categoryTitles[73].setText(R.string.category74);
    }

    private void sendEmail() {
        // 이메일 주소
        String to = "support@app.example";

        // 이메일 제목
        String subject = "[Learn Korean-v" + versionName + "(" + versionCode + ")]";

        // 이메일 인텐트 설정
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare "mailto:" URI restricts the choice to email apps; the
        // recipient comes from EXTRA_EMAIL.
        emailIntent.setData(Uri.parse("mailto:")); // 이메일 클라이언트 설정
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to}); // 수신자 설정
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject); // 제목 설정

        // 이메일 클라이언트를 선택할 수 있는 창 열기
        try {
            startActivity(Intent.createChooser(emailIntent, "Choose an email client:"));
        } catch (ActivityNotFoundException ex) {
            // Shown only if no activity can handle the chooser intent.
            Toast.makeText(this, "No email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The context must be a MainActivity, because the request body casts it to read the version
     * fields. The token callback is delivered on the main thread after onCreate has returned, so
     * those fields are already filled. The network work then moves to a new thread. isSubscribed
     * comes from preferences, which on launch may still hold the value saved by an earlier
     * session.
     */
    public static void sendPushInfoToServer(String serverUrl, String packageName, Context context) {
        // 1. Firebase로 푸시 토큰 가져오기
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.e("PushUtils", "Fetching FCM registration token failed", task.getException());
                return;
            }

            // 2. 푸시 토큰 및 기타 정보 가져오기
            String pushId = task.getResult();
            // ANDROID_ID is read from the secure settings provider and sent alongside the push
            // token.
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            SharedPreferences prefs = context.getSharedPreferences("app_prefs", MODE_PRIVATE);
            String selectedLanguage = prefs.getString("selected_language", "en");
            boolean isSubscribed = prefs.getBoolean("isSubscribed", false);

            // 3. 서버로 전송
            new Thread(() -> {
                try {
                    URL url = new URL(serverUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setDoOutput(true);

                    // A form body such as
                    // "push_id=…&device_id=…&package=…&version=1.2(12)&selected_lang=en&is_subscribed=false".
                    // The values are not URL-encoded.
                    String postData = "push_id=" + pushId +
                            "&device_id=" + deviceId +
                            "&package=" + packageName +
                            "&version=" + ((MainActivity) context).versionName + "(" + ((MainActivity) context).versionCode + ")" +
                            "&selected_lang=" + selectedLanguage +
                            "&is_subscribed=" + isSubscribed;

                    OutputStream os = conn.getOutputStream();
                    os.write(postData.getBytes());
                    os.flush();
                    os.close();

                    // Only the response code is checked; the body is never read.
                    int responseCode = conn.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        Log.i("PushUtils", "Push info sent successfully");
                    } else {
                        Log.e("PushUtils", "Failed to send push info. Response code: " + responseCode);
                    }

                    conn.disconnect();
                } catch (Exception e) {
                    Log.e("PushUtils", "Error sending push info to server", e);
                }
            }).start();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) instance = null; // 종료된 인스턴스를 놓아줌
        // 핸들러와 콜백도 정리해주면 좋습니다.
        backPressHandler.removeCallbacks(backPressRunnable);
    }
}

package com.fenrebex.korean365;

import static android.content.ContentValues.TAG;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class SplashActivity extends AppCompatActivity {

    private boolean isFromPushNotification = false;
    private boolean isFromDeepLink = false;
    private int categoryIndex = -1;
    private int itemIndex = -1;
    private boolean isSubscribed;

    // 전면광고 객체 선언 및 관련 변수
    private InterstitialAd interstitialAd;
    private boolean isAdLoaded = false;

    // 지연 이동을 예약하는 핸들러. 화면이 닫히면 예약을 취소한다.
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        findViewById(R.id.splashImage).setOnClickListener(v -> {
            // 빈 클릭 리스너 - 아무 동작도 하지 않음
        });

        // 푸시 알림 및 딥링크 데이터 확인
        Intent intent = getIntent();
        isFromPushNotification = intent.getBooleanExtra("isFromPushNotification", false);
        if (!isFromPushNotification) {
            String isFromPushNotificationStr = intent.getStringExtra("isFromPushNotification");
            isFromPushNotification = "true".equals(isFromPushNotificationStr);
        }
        categoryIndex = intent.getIntExtra("categoryIndex", -1);
        itemIndex = intent.getIntExtra("itemIndex", -1);

        Log.d(TAG, "🔥 [SplashActivity] Push Notification Received!");
        Log.d(TAG, "📩 isFromPushNotification: " + isFromPushNotification);
        Log.d(TAG, "✅ categoryIndex: " + categoryIndex);
        Log.d(TAG, "✅ itemIndex: " + itemIndex);

        // 딥링크에서 학습 콘텐츠 인덱스를 추출
        if (intent.getData() != null) {
            Uri deepLinkData = intent.getData();
            if ("learnkorean".equals(deepLinkData.getScheme())) {
                isFromDeepLink = true;

                // 딥링크 쿼리 파라미터에서 데이터 추출
                try {
                    String categoryStr = deepLinkData.getQueryParameter("category");
                    String itemStr = deepLinkData.getQueryParameter("item");
                    categoryIndex = Integer.parseInt(categoryStr);
                    itemIndex = Integer.parseInt(itemStr);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse deep link parameters: " + e.getMessage());
                }
            }
        }

        // 구독 상태 확인 및 전면광고 처리
        checkSubscriptionStatus();
    }

    private void checkSubscriptionStatus() {
        SharedPreferences sharedPreferences = getSharedPreferences("app_prefs", MODE_PRIVATE);
        isSubscribed = sharedPreferences.getBoolean("isSubscribed", false); // 구독 상태 확인

        if (isSubscribed) {
            // 구독 상태일 경우 전면광고 없이 1.5초 지연 후 이동
            handler.postDelayed(this::moveToNextActivity, 1500);
        } else if (isFromPushNotification || isFromDeepLink) {
            // 푸시 알림 및 딥링크 진입 시 전면광고 표시
            handler.postDelayed(this::loadInterstitialAd, 1500); // 1.5초 지연 후 광고 로드
        } else {
            // 일반 진입은 전면광고 없이 바로 이동
            moveToNextActivity();
        }
    }

    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.Interstitial_id), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                interstitialAd = ad;
                isAdLoaded = true;

                // 광고가 로드되자 즉시 광고를 보여줌
                showInterstitialAd();
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.e(TAG, "Failed to load interstitial ad: " + loadAdError.getMessage());
                isAdLoaded = false;
                moveToNextActivity(); // 광고 로드 실패 시 바로 이동
            }
        });
    }

    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(this);
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // 광고 종료 후 다음 Activity로 이동
                    moveToNextActivity();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    Log.e(TAG, "Failed to show interstitial ad: " + adError.getMessage());
                    moveToNextActivity(); // 광고 실패 시 바로 이동
                }
            });
        } else {
            moveToNextActivity(); // 광고가 로드되지 않은 경우 바로 이동
        }
    }

    private void moveToNextActivity() {
        Intent nextIntent;
        if (isFromPushNotification || isFromDeepLink) {
            // 푸시 알림 또는 딥링크로 진입한 경우 CategoryActivity로 이동
            nextIntent = new Intent(this, CategoryActivity.class);
            nextIntent.putExtra("categoryIndex", categoryIndex);
            nextIntent.putExtra("itemIndex", itemIndex);
        } else {
            // 일반 진입의 경우 MainActivity로 이동
            nextIntent = new Intent(this, MainActivity.class);
            if (isFromPushNotification) {
                nextIntent.putExtra("isFromPushNotification", true);
            }
        }

        startActivity(nextIntent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null); // 뒤로 가기로 닫힌 뒤에는 이동하지 않음
    }
}

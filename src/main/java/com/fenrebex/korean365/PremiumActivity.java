/*
 * Shows three subscription plans of one Play Billing subscription product, fills in their prices,
 * runs the purchase flow for the tapped plan and records a successful purchase in the app_prefs
 * preferences. onCreate builds a BillingClient with a purchase listener and connects it; once
 * setup reports OK, loadPrices queries the product and writes each base plan's price and a
 * per-month footer on the UI thread. A tap calls initiatePurchase, which queries the product again
 * and launches billing for the matching base plan, and the listener hands completed purchases to
 * handlePurchase. isPurchaseSuccessful decides whether finish() closes directly or first goes
 * through MainActivity's interstitial logic.
 */
package com.fenrebex.korean365;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.Arrays;
import java.util.List;

public class PremiumActivity extends AppCompatActivity {
    /**
     * Created in onCreate before any click listener is set; every query, billing launch and
     * acknowledgement in this class goes through this one client.
     */
    private BillingClient billingClient;
    private boolean isSubscribed; // 구독 상태 변수
    /**
     * Set to true only in handlePurchase, just before it calls finish(), so a completed purchase
     * closes the screen without the interstitial path.
     */
    private boolean isPurchaseSuccessful = false; // 구매 성공 여부 변수

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);

        // Shared Preferences로 구독 상태 확인
        SharedPreferences sharedPreferences = getSharedPreferences("app_prefs", MODE_PRIVATE);
        isSubscribed = sharedPreferences.getBoolean("isSubscribed", false);

        // 닫기 버튼
        ImageView closeButton = findViewById(R.id.close_button);
        // Goes through the overridden finish(), so closing without a purchase still passes the
        // interstitial check.
        closeButton.setOnClickListener(v -> {
            // PremiumActivity 종료 (구매하지 않은 경우 finish()에서 전면광고 표시)
            finish();
        });

        // Google Play Billing Client 초기화
        billingClient = BillingClient.newBuilder(this)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
                        // An OK result with a null list falls through to the error toast; each
                        // purchase in a non-null list is handled in order.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                            for (Purchase purchase : purchases) {
                                handlePurchase(purchase); // 구매 완료 시 처리
                            }
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                            Toast.makeText(PremiumActivity.this, "Purchase canceled", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(PremiumActivity.this, "Purchase error: " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .enablePendingPurchases()
                .build();

        // The connection is asynchronous and prices load only after it reports OK; until then the
        // price views keep whatever text the layout gives them.
        connectBillingClient(); // Billing Client 연결

        // 구독 상품 클릭 이벤트
        findViewById(R.id.plan1).setOnClickListener(view -> initiatePurchase("premium-1mon"));
        // These ids must equal the base plan ids of premium_subscription and the case labels in
        // loadPrices; if none matches, a tap launches nothing.
        findViewById(R.id.plan2).setOnClickListener(view -> initiatePurchase("premium-6mon"));
        findViewById(R.id.plan3).setOnClickListener(view -> initiatePurchase("premium-12mon"));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed(); // 기본 뒤로가기 동작 수행
        finish(); // 현재 Activity 종료
    }

    @Override
    public void finish() {
        if (isPurchaseSuccessful) {
            // 구매 성공 시 전면광고 없이 종료
            super.finish();
        } else {
            // 구매하지 않은 경우 전면광고 표시
            MainActivity mainActivity = MainActivity.getInstance();
            // When getInstance() returns null, no interstitial can be requested, so the activity
            // closes at once.
            if (mainActivity != null) {
                // super.finish() inside the callback skips this override, so the ad check is not
                // re-entered; in this branch the activity stays open until MainActivity runs that
                // callback.
                mainActivity.showInterstitialAdIfNeeded(() -> {
                    super.finish(); // 이후 정상 종료
                }, true);
            } else {
                super.finish(); // MainActivity 인스턴스가 없으면 바로 종료
            }
        }
    }




    private void connectBillingClient() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Only an OK setup triggers price loading; any other setup result is ignored and a
                // later disconnect is only logged, so a failed setup leaves the prices unloaded.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("PremiumActivity", "Billing Client connected");
                    loadPrices(); // 구독 가격 로드
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("PremiumActivity", "Billing Client disconnected");
            }
        });
    }

    private void initiatePurchase(String basePlanId) {
        // Queries the product again on every tap instead of reusing what loadPrices received, then
        // picks the offer by base plan id.
        billingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder()
                        .setProductList(Arrays.asList(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId("premium_subscription")
                                        .setProductType(BillingClient.ProductType.SUBS)
                                        .build()))
                        .build(),
                (billingResult, productDetailsList) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                        for (ProductDetails productDetails : productDetailsList) {
                            if (productDetails.getSubscriptionOfferDetails() != null) {
                                for (ProductDetails.SubscriptionOfferDetails offer : productDetails.getSubscriptionOfferDetails()) {
                                    // The first offer in list order whose base plan id matches is
                                    // launched, and the return stops the search; if none matches,
                                    // the callback ends without starting a purchase.
                                    if (offer.getBasePlanId().equals(basePlanId)) { // 선택한 Base Plan ID 확인
                                        // Offer Token을 설정
                                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                .setProductDetailsParamsList(
                                                        Arrays.asList(
                                                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                                                        .setProductDetails(productDetails)
                                                                        .setOfferToken(offer.getOfferToken()) // 올바른 Offer Token 설정
                                                                        .build()))
                                                .build();

                                        // Billing Flow 실행
                                        billingClient.launchBillingFlow(PremiumActivity.this, billingFlowParams);
                                        return;
                                    }
                                }
                            }
                        }
                    } else {
                        Log.e("PremiumActivity", "Error fetching Product Details: " + billingResult.getDebugMessage());
                    }
                }
        );
    }

    private void handlePurchase(Purchase purchase) {
        // Only PURCHASED purchases are processed; any other state, such as pending, leaves
        // preferences and the screen unchanged.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // 구매 확인 처리
            acknowledgePurchase(purchase);
            // acknowledgePurchase only starts an asynchronous request, so the success steps below
            // run without waiting for its result.
            List<String> products = purchase.getProducts(); // 구매된 상품 ID 가져오기
            if (!products.isEmpty()) {
                // getProducts returns product ids, so the stored value is a product id such as
                // premium_subscription, not the base plan id that was tapped.
                String productId = products.get(0); // 첫 번째 상품 ID 사용

                // 구매 성공 처리
                isPurchaseSuccessful = true;

                // 상태 저장 및 메인 화면 복귀
                savePurchaseToPreferences(productId);

                Toast.makeText(this, "Purchase successful!", Toast.LENGTH_SHORT).show();

                // 구독 완료 후 MainActivity로 이동
                Intent intent = new Intent(this, MainActivity.class);
                // CLEAR_TOP brings an existing MainActivity to the front and removes activities
                // above it in the task; the finish() below then closes without an ad because
                // isPurchaseSuccessful is already true.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                //현재활동 종료
                finish();
            }
        }
    }

    private void acknowledgePurchase(Purchase purchase) {
        // Purchases that are already acknowledged are skipped; the result of the request is only
        // logged and never changes preferences or the UI.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("PremiumActivity", "Purchase acknowledged successfully.");
                } else {
                    Log.e("PremiumActivity", "Failed to acknowledge purchase: " + billingResult.getDebugMessage());
                }
            });
        }
    }

    /**
     * Marks ads as removed and records the product id under subscription_type; apply() updates the
     * in-memory preferences at once and writes to disk in the background.
     */
    private void savePurchaseToPreferences(String subscriptionType) {
        SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("remove_ads", true); // 광고 제거 상태 저장
        editor.putString("subscription_type", subscriptionType); // 구독 유형 저장

        editor.apply(); // 비동기로 저장
    }


    // 구독 상품 가격 로드 및 설정
    private void loadPrices() {
        List<QueryProductDetailsParams.Product> products = Arrays.asList(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("premium_subscription")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
        );

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        // The result callback updates views only through updatePrice and updateFooter, which post
        // to the UI thread.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                for (ProductDetails productDetails : productDetailsList) {
                    if (productDetails.getSubscriptionOfferDetails() != null) {
                        for (ProductDetails.SubscriptionOfferDetails offerDetails : productDetails.getSubscriptionOfferDetails()) {
                            String basePlanId = offerDetails.getBasePlanId();
                            // Each offer's price is taken from its first pricing phase; for
                            // example "$59.99" gives numericPrice "59.99" and currencySymbol "$".
                            String formattedPrice = offerDetails.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                            // Grouping commas are dropped too, so "$1,199.00" becomes "1199.00",
                            // which Double.parseDouble accepts.
                            String numericPrice = formattedPrice.replaceAll("[^0-9.]", ""); // 숫자와 소수점만 남김
                            String currencySymbol = extractCurrencySymbol(formattedPrice); // 통화 기호 추출

                            // Base plan ids other than these three are ignored; if several offers
                            // share a base plan, the last one processed sets its labels.
                            switch (basePlanId) {
                                case "premium-1mon":
                                    updatePrice(R.id.plan1_price, formattedPrice); // plan1에 price 설정
                                    updateFooter(R.id.plan1_footer, currencySymbol + formatFooter(numericPrice)); // plan1에 footer 설정
                                    break;
                                case "premium-6mon":
                                    updatePrice(R.id.plan2_price, formattedPrice); // plan2에 price 설정
                                    // Worked example: "59.99" / 6 gives "9.998333333333333", which
                                    // formatFooter rounds to "10.00", so the footer reads
                                    // "$10.00".
                                    updateFooter(R.id.plan2_footer, currencySymbol + formatFooter(calculateDividedPrice(numericPrice, 6))); // plan2에 footer 설정
                                    break;
                                case "premium-12mon":
                                    updatePrice(R.id.plan3_price, formattedPrice); // plan3에 price 설정
                                    // For 12 months, "1199.00" / 12 = 99.916… shows as "99.92",
                                    // while "1200" / 12 = 100.0 reaches the threshold and shows
                                    // "100" with no decimals.
                                    updateFooter(R.id.plan3_footer, currencySymbol + formatFooter(calculateDividedPrice(numericPrice, 12))); // plan3에 footer 설정
                                    break;
                            }
                        }
                    }
                }
            } else {
                Log.e("PremiumActivity", "Failed to fetch Product Details: " + billingResult.getDebugMessage());
            }
        });
    }

    /**
     * Keeps everything except digits, dots and commas, so "$59.99" yields "$" and a symbol with
     * letters such as "US$" is kept whole; surrounding spaces are trimmed.
     */
    private String extractCurrencySymbol(String formattedPrice) {
        // formattedPrice에서 숫자, 소수점, 콤마를 제거하고 나머지 문자열(통화 기호) 반환
        return formattedPrice.replaceAll("[0-9.,]", "").trim();
    }

    /**
     * Posts to the UI thread because it is called from the billing query callback; an id with no
     * view is skipped.
     */
    private void updateFooter(int planId, String footerText) {
        runOnUiThread(() -> {
            TextView footerView = findViewById(planId); // FooterViewId 직접 사용
            if (footerView != null) {
                footerView.setText(footerText);
            }
        });
    }

    /**
     * On a parse failure, for example an empty numericPrice when the formatted price had no
     * digits, returns "0", which formatFooter then shows as "0.00".
     */
    private String calculateDividedPrice(String numericPrice, int months) {
        try {
            double price = Double.parseDouble(numericPrice); // 문자열을 숫자로 변환
            return String.valueOf(price / months); // 숫자로 나눈 값 반환
        } catch (NumberFormatException e) {
            Log.e("PremiumActivity", "Error parsing numeric price: " + e.getMessage());
            return "0"; // 잘못된 형식일 경우 기본값
        }
    }

    private String formatFooter(String numericPrice) {
        try {
            double value = Double.parseDouble(numericPrice); // 문자열을 숫자로 변환

            // Values of 100 or more lose their decimals and get grouping separators, e.g. 1234.5
            // becomes "1,235"; smaller values keep two decimals. String.format uses the default
            // locale, so the separators follow it.
            if (value >= 100) {
                // 백의 자리 이상은 소수점 표시 안함, 3자리마다 콤마
                return String.format("%,.0f", value);
            } else {
                // 백의 자리 미만은 소수점 두 번째 자리까지 표시
                return String.format("%.2f", value);
            }
        } catch (NumberFormatException e) {
            Log.e("PremiumActivity", "Error formatting footer: " + e.getMessage());
            return "0"; // 잘못된 형식일 경우 기본값 반환
        }
    }

    /**
     * Shows Play's formatted price string unchanged, unlike the footer, which is rebuilt from
     * parsed digits.
     */
    private void updatePrice(int planId, String priceText) {
        runOnUiThread(() -> {
            TextView priceView = findViewById(planId);
            if (priceView != null) {
                priceView.setText(priceText);
            }
        });
    }
}

// Stand-in for Google Play Billing's BillingClient: a local store that answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String SUBS = "subs";
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
    }

    // Purchases this device owns; only test code in this package adds to it.
    static final List<Purchase> owned = new ArrayList<>();
    // When set by test code, the next billing flow is paid for.
    static boolean payNextFlow;

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here; Play Billing uses it to reach the Play Store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Always reports OK, posted to the main looper; Play Billing can report a failed setup, such
     * as BILLING_UNAVAILABLE.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    /**
     * Does nothing here, whereas Play Billing closes its connection to the Play Store.
     */
    public void endConnection() {
    }

    /**
     * skuType is ignored, so every owned purchase comes back whatever its type; Play Billing
     * returns only purchases of that type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(owned));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>(owned);
        post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (ProductDetails details : readCatalogue()) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                if (details.productId.equals(product.productId) && details.productType.equals(product.productType)) {
                    found.add(details);
                }
            }
        }
        post(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    /**
     * No purchase screen opens. Unless payNextFlow is set, the flow fails with
     * BILLING_UNAVAILABLE, whereas Play Billing shows its purchase dialog.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result;
        List<Purchase> purchases = null;
        if (payNextFlow) {
            payNextFlow = false;
            Purchase purchase = new Purchase(params.productDetailsParamsList.get(0).productDetails.productId);
            owned.add(purchase);
            purchases = Collections.singletonList(purchase);
            result = new BillingResult(BillingResponseCode.OK, "");
        } else {
            result = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "No payment method is available on this device.");
        }
        List<Purchase> answer = purchases;
        post(() -> listener.onPurchasesUpdated(result, answer));
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        BillingResult result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with this token.");
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
                result = new BillingResult(BillingResponseCode.OK, "");
            }
        }
        BillingResult answer = result;
        post(() -> responseListener.onAcknowledgePurchaseResponse(answer));
    }

    // Reads catalogue.txt: one base plan a line, "productId type basePlanId offerToken formattedPrice".
    private static List<ProductDetails> readCatalogue() {
        Map<String, ProductDetails> products = new LinkedHashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                BillingClient.class.getResourceAsStream("catalogue.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.trim().split("\\s+");
                if (f.length < 5 || f[0].startsWith("#")) {
                    continue;
                }
                ProductDetails details = products.get(f[0]);
                if (details == null) {
                    details = new ProductDetails(f[0], f[1]);
                    products.put(f[0], details);
                }
                details.offers.add(new ProductDetails.SubscriptionOfferDetails(f[2], f[3], f[4]));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the billing catalogue", e);
        }
        return new ArrayList<>(products.values());
    }
}

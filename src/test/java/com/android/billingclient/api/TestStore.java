/*
 * Gives tests direct access to BillingClient's static owned-purchase list and next-flow payment
 * flag, both of which persist across tests until reset clears them.
 */
package com.android.billingclient.api;

import java.util.List;

// Test-only access to the billing stand-in's package-private store state.
public class TestStore {
    public static List<Purchase> owned() {
        return BillingClient.owned;
    }

    public static void own(String productId) {
        BillingClient.owned.add(new Purchase(productId));
    }

    public static void payNextFlow() {
        BillingClient.payNextFlow = true;
    }

    public static void reset() {
        BillingClient.owned.clear();
        BillingClient.payNextFlow = false;
    }
}

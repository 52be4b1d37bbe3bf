/*
 * Launch screen that clears the app's icon badge and notifications, reads an optional board target
 * from push extras or a link URI, checks Google Play subscriptions, and then opens MainActivity.
 * onCreate gathers board_type and board_index and posts checkPurchase. checkPurchase stores the
 * subscription result as the boolean "InApp" in the "InApp" preferences. Both billing callbacks
 * end by calling StartMainActivity, which forwards the two board values. onStop finishes this
 * screen once MainActivity covers it.
 */
package com.fenrebex.korean365;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class LoadingActivity extends Activity{

    SharedPreferences preference;
    String board_type,board_index;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        // Broadcasts a badge count of zero addressed to this package and this activity's class, so
        // a launcher that listens for this action clears the icon badge.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", 0);
        intent.putExtra("badge_count_package_name", "com.fenrebex.korean365");
        intent.putExtra("badge_count_class_name", "com.fenrebex.korean365.LoadingActivity");
        // Above API 10 this flag lets the broadcast also reach receivers in packages that are in
        // the stopped state.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        sendBroadcast(intent);

        //푸시메세지 게시판 정보
        board_type = getIntent().getStringExtra("board_type");
        board_index = getIntent().getStringExtra("board_index");

        //URL 데이타
        if(getIntent()!=null){
            // A data URI, when present, overrides the extras. Its board_type and board_index query
            // parameters replace the values read above, and a parameter missing from the URI
            // becomes null.
            Uri uri = getIntent().getData();
            if(uri != null)
            {
                board_type = uri.getQueryParameter("board_type");
                board_index = uri.getQueryParameter("board_index");
            }
        }

        // Removes every notification this app has posted.
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();

        //인앱결제 여부
        preference = getSharedPreferences("InApp", Activity.MODE_PRIVATE);

        // Posting to the main looper defers the billing check until onCreate has returned and the
        // layout is set.
        new Handler().post(new Runnable() {
            public void run() {

                checkPurchase();
            }
        });
    }

    /**
     * Created in checkPurchase and read inside the connection callback to query subscriptions.
     */
    BillingClient billingClient;
    public void checkPurchase(){

        // The purchases listener does nothing: this screen only reads existing subscriptions and
        // starts no purchase flow.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(
                new PurchasesUpdatedListener() {
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                    }
                }).build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                SharedPreferences.Editor editor;

                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {

                    Purchase.PurchasesResult queryPurchase = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    List<Purchase> queryPurchases = queryPurchase.getPurchasesList();
                    int Data_size = queryPurchase.getPurchasesList().size();

                    if (Data_size > 0) {

                        // Any purchase carrying the SKU ad_remove_all sets InApp to true. The
                        // break leaves only the SKU loop, so the remaining purchases are still
                        // scanned. When subscriptions exist but none has that SKU, nothing is
                        // written and the value stored on an earlier run stays.
                        for(Purchase purchase : queryPurchases) {

                            for (String sku: purchase.getSkus()) {

                                String K365SKU = "ad_remove_all";

                                if (K365SKU.equals(sku)) {

                                    Log.i("------","Loading Check 구매");
                                    editor = preference.edit();
                                    editor.putBoolean("InApp", true);
                                    editor.commit();
                                    break;
                                }
                            }
                        }

                    }else{
                        Log.i("------","Loading Check 미 구매");
                        editor = preference.edit();
                        editor.putBoolean("InApp", false);
                        editor.commit();
                    }
                } else {
                    // A failed setup is stored as not subscribed, so InApp reads false.
                    editor = preference.edit();
                    editor.putBoolean("InApp", false);
                    editor.commit();
                }

                Log.i("------","StartMainActivity");
                StartMainActivity();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // If the service disconnects, InApp is cleared and MainActivity still opens, so
                // the flow does not stop on the loading screen.
                SharedPreferences.Editor editor = preference.edit();
                editor.putBoolean("InApp", false);
                editor.commit();
                StartMainActivity();
            }
        });

    }

    /**
     * Opens MainActivity with the board target. CLEAR_TOP closes whatever sits above an existing
     * MainActivity in the task, and NO_ANIMATION skips the transition.
     */
    public void StartMainActivity(){

        Intent intent = new Intent(LoadingActivity.this,MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("board_type", board_type);
        intent.putExtra("board_index", board_index);
        startActivity(intent);
    }

    /**
     * Finishing on stop removes this screen from the back stack once MainActivity has covered it,
     * so back from MainActivity does not return here.
     */
    protected void onStop() {
        super.onStop();

        finish();
    }

    public void onBackPressed(){

        finish();
    }
}

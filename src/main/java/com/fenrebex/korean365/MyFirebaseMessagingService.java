package com.fenrebex.korean365;

import static android.content.ContentValues.TAG;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Objects;

/**
 * Posts a notification for each FCM message. Tapping it opens SplashActivity with the category and
 * item indexes from the message data.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Every notification uses id 0, so a new message replaces the shown one when its tag matches.
     * A null tag counts as matching.
     */
    private static final int NOTIFICATION_ID = 0;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Log.d(TAG, "🔥 FCM Push Received!");

        Log.d(TAG, "📩 FCM Data: " + message.getData().toString());

        String title = message.getData().get("title");
        String body = message.getData().get("body");
        if (message.getNotification() != null) {
            title = message.getNotification().getTitle();
        }
        if (message.getNotification() != null) {
            body = message.getNotification().getBody();
        }
        String tag = message.getData().get("tag");

        // Extract categoryIndex and itemIndex from push message data
        String categoryIndexStr = message.getData().get("categoryIndex");
        String itemIndexStr = message.getData().get("itemIndex");

        // Default values for categoryIndex and itemIndex
        int categoryIndex = -1;
        int itemIndex = -1;

        // Try parsing categoryIndex and itemIndex to integers
        try {
            categoryIndex = Integer.parseInt(categoryIndexStr);
            itemIndex = Integer.parseInt(itemIndexStr);
        } catch (Exception e) {
            Log.e(TAG, "🚨 Failed to parse categoryIndex or itemIndex", e);
        }

        // Log the parsed values
        Log.d(TAG, "✅ Parsed categoryIndex: " + categoryIndex);
        Log.d(TAG, "✅ Parsed itemIndex: " + itemIndex);

        // Create notification channel if necessary
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Required on Android 8.0+. Creating an existing channel again has no effect. The id
            // must match the builder's channel id below.
            NotificationChannel channel = new NotificationChannel("default_channel_id", "Default Channel", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        // Prepare the intent to open SplashActivity with extracted parameters
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Add isFromPushNotification flag to the Intent
        intent.putExtra("isFromPushNotification", true);
        intent.putExtra("categoryIndex", categoryIndex);
        intent.putExtra("itemIndex", itemIndex);

        // The request code comes from the tag, so FLAG_UPDATE_CURRENT replaces the extras only of
        // the pending intent of a notification with the same tag. FLAG_IMMUTABLE is required
        // when targeting Android 12+.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, Objects.hashCode(tag), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Build the notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "default_channel_id")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // Notify the user
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(tag, NOTIFICATION_ID, notificationBuilder.build());
        }
    }
}

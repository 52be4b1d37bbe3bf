/*
 * Robolectric tests of push handling along two paths. MyFirebaseMessagingService turns a data or
 * notification message into a notification, keyed by the message's tag, that opens SplashActivity
 * with the category and item. FirebaseMessagingService posts a fixed-tag notification that opens
 * MainActivity and, depending on push_type and whether an activity is in front, starts
 * FirebaseDialogActivity. The dialog's buttons are tested on their own. One test clears the static
 * contexts on Application and FirebaseDialogActivity first, since those outlive a single test.
 */
package com.fenrebex.korean365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Both shadows come from the shared test application, so notifications and activity starts
     * from any component in a test can be inspected.
     */
    private final ShadowNotificationManager notes = shadowOf((NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    private static Map<String, String> data(String... kv) {
        Map<String, String> m = new HashMap<>();
        // Arguments are taken two at a time as key then value; an odd count throws on the last
        // key.
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    private static Intent target(Notification n) {
        // Returns the intent stored in the notification's PendingIntent, which is the intent a tap
        // would start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void fcmMessagePostsNotificationOpeningSplash() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // A data-only message with title, body, category 12, item 3 and tag t; the tag and id 0
        // are the key the notification is looked up by.
        service.onMessageReceived(new RemoteMessage(data("title", "T", "body", "B", "categoryIndex", "12", "itemIndex", "3", "tag", "t")));
        Notification n = notes.getNotification("t", 0);
        assertEquals("default_channel_id", n.getChannelId());
        assertEquals("T", n.extras.getString(Notification.EXTRA_TITLE));
        Intent open = target(n);
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(12, open.getIntExtra("categoryIndex", 0));
        assertEquals(3, open.getIntExtra("itemIndex", 0));
        assertTrue(open.getBooleanExtra("isFromPushNotification", false));
        // A non-numeric categoryIndex makes both indices -1, even though itemIndex 1 is valid. The
        // t notification stays unchanged because the new one has tag u.
        service.onMessageReceived(new RemoteMessage(data("categoryIndex", "x", "itemIndex", "1", "tag", "u")));
        open = target(notes.getNotification("u", 0));
        assertEquals(-1, open.getIntExtra("categoryIndex", 0));
        assertEquals(-1, open.getIntExtra("itemIndex", 0));
        assertEquals(12, target(notes.getNotification("t", 0)).getIntExtra("categoryIndex", 0));
        // With no title or body in the data, the notification payload's title and body are used.
        service.onMessageReceived(new RemoteMessage(data("tag", "v"), "NT", "NB"));
        n = notes.getNotification("v", 0);
        assertEquals("NT", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("NB", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void dialogConfirmOpensMainAndCancelFinishes() {
        ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).notify(5, new Notification());
        FirebaseDialogActivity dialog = showDialog();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("T", shadowOf(alert).getTitle().toString());
        assertEquals("M", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isFinishing());
        Intent main = shadowOf(dialog).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The board type and index extras are passed on to MainActivity.
        assertEquals("W", main.getStringExtra("board_type"));
        assertEquals("9", main.getStringExtra("board_index"));
        assertEquals(0, notes.size());
        dialog = showDialog();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isFinishing());
        // Cancel finishes the dialog without starting anything.
        assertNull(shadowOf(dialog).getNextStartedActivity());
    }

    private static FirebaseDialogActivity showDialog() {
        Intent intent = new Intent().putExtra("title", "T").putExtra("msg", "M").putExtra("push_img", "")
                .putExtra("board_type", "W").putExtra("board_index", "9");
        return Robolectric.buildActivity(FirebaseDialogActivity.class, intent).setup().get();
    }

    @Test
    public void olderHandlerPostsNotificationAndOpensDialog() throws Exception {
        // Clearing both static contexts sets up the case where no activity is in front.
        Application.mContext = null;
        FirebaseDialogActivity.mContext = null;
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        // The message text is URL-encoded in EUC-KR, and the notification must show it decoded.
        Map<String, String> message = data("message", URLEncoder.encode("안녕", "EUC-KR"), "board_type", "W", "board_index", "9", "push_img", "");
        service.onMessageReceived(new RemoteMessage(message));
        Notification n = notes.getNotification("korean365_Noti", 1);
        assertEquals("안녕", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), target(n).getComponent().getClassName());
        assertEquals("9", target(n).getStringExtra("board_index"));
        // With nothing in front, the dialog is started from the application as a new task that
        // clears any existing one.
        Intent newTask = app.getNextStartedActivity();
        assertEquals(FirebaseDialogActivity.class.getName(), newTask.getComponent().getClassName());
        assertTrue((newTask.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("안녕", newTask.getStringExtra("msg"));

        FirebaseDialogActivity front = Robolectric.buildActivity(FirebaseDialogActivity.class, newTask).setup().get();
        // Once a dialog activity exists, the next message must finish it and start an activity
        // whose backgroud extra is N.
        service.onMessageReceived(new RemoteMessage(message));
        assertTrue(front.isFinishing());
        Intent fromFront = shadowOf(front).getNextStartedActivity();
        assertEquals("N", fromFront.getStringExtra("backgroud"));

        // push_type B with a plus-encoded message updates the same notification with the decoded
        // text and starts no dialog.
        message.put("push_type", "B");
        message.put("message", "B+only");
        service.onMessageReceived(new RemoteMessage(message));
        assertEquals("B only", notes.getNotification("korean365_Noti", 1).extras.getString(Notification.EXTRA_TEXT));
        assertNull(app.getNextStartedActivity());
    }
}

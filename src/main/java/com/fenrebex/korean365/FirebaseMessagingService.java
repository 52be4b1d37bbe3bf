/*
 * Handles incoming push messages: it replaces any shown notification with one for the new message,
 * finishes an open FirebaseDialogActivity, and unless push_type is "B" starts a fresh dialog with
 * the message, image and board extras. The message text arrives URL-encoded in EUC-KR and is
 * decoded once for the notification and again for the dialog. isApplicationInBackground, together
 * with whether Application.mContext is set, decides whether the dialog starts as a new task from
 * the service or from Application.mContext.
 */
package com.fenrebex.korean365;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// The payload must carry message, board_type and board_index, and push_img whenever a
		// dialog is shown; toString on an absent key throws NullPointerException, which this catch
		// does not handle.
		try {
			NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			nm.cancelAll();
			Log.i("---------","onMessageReceived");
			Noti(getText(R.string.app_name).toString(), 
					URLDecoder.decode(remoteMessage.getData().get("message").toString(),"EUC-KR"),
					remoteMessage.getData().get("board_type").toString(),
					remoteMessage.getData().get("board_index").toString());
			
			// mContext holds the latest dialog instance, so an older dialog is closed before a new
			// one opens.
			FirebaseDialogActivity fd = (FirebaseDialogActivity) FirebaseDialogActivity.mContext;
			if(fd != null) fd.finish();
			
			// A "B" push gets only the notification and no dialog.
			if(remoteMessage.getData().containsKey("push_type") && remoteMessage.getData().get("push_type").equals("B")){
			}else{
				// Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK; with
				// CLEAR_TASK any existing task the dialog joins is cleared first. backgroud marks
				// which path was taken, "Y" here and "N" below.
				if (isApplicationInBackground(this) || Application.mContext == null) {
					Intent dialogIntent = new Intent();
					dialogIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					dialogIntent.setComponent(new ComponentName("com.fenrebex.korean365",
							"com.fenrebex.korean365.FirebaseDialogActivity"));
					dialogIntent.putExtra("title", getText(R.string.app_name));
					dialogIntent.putExtra("msg",
							URLDecoder.decode(remoteMessage.getData().get("message").toString(),"EUC-KR"));
					dialogIntent.putExtra("push_img", remoteMessage.getData().get("push_img").toString());
					dialogIntent.putExtra("board_type", remoteMessage.getData().get("board_type").toString());
					dialogIntent.putExtra("board_index", remoteMessage.getData().get("board_index").toString());
					dialogIntent.putExtra("backgroud", "Y");
					startActivity(dialogIntent);
				} else {
					// In the foreground the dialog is started from Application.mContext with no
					// task flags set here.
					Intent dialogIntent = new Intent(Application.mContext,FirebaseDialogActivity.class);
					dialogIntent.putExtra("title", getText(R.string.app_name));
					dialogIntent.putExtra("msg",
							URLDecoder.decode(remoteMessage.getData().get("message").toString(),"EUC-KR"));
					dialogIntent.putExtra("push_img", remoteMessage.getData().get("push_img").toString());
					dialogIntent.putExtra("board_type", remoteMessage.getData().get("board_type").toString());
					dialogIntent.putExtra("board_index", remoteMessage.getData().get("board_index").toString());
					dialogIntent.putExtra("backgroud", "N");
					Application.mContext.startActivity(dialogIntent);
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Looks only at the top task: true when its top activity belongs to another package. An empty
	 * task list counts as foreground.
	 */
	public static boolean isApplicationInBackground(final Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List< ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
		if (!taskList.isEmpty()) {
			ActivityManager.RunningTaskInfo topActivity = taskList.get(0);
			if (!topActivity.topActivity.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}
	
	public void Noti(String sTitle,String sCon,String board_type, String board_index){
		Intent mainIntent = new Intent();
		mainIntent.setClassName("com.fenrebex.korean365", "com.fenrebex.korean365.MainActivity");
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mainIntent.putExtra("board_type", board_type);
		mainIntent.putExtra("board_index", board_index);
		
		double random = Math.random();
		NotificationManager notifier = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
		style.addLine(sCon);
		
		// Notification channels exist from Android 8; creating an id that already exists adds no
		// second channel, so this can run on every message.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			String NOTIFICATION_CHANNEL_ID = "korean365_Noti";
			NotificationChannel notiChannel = new NotificationChannel(
					NOTIFICATION_CHANNEL_ID, "LearnKorean365",NotificationManager.IMPORTANCE_HIGH);
			notiChannel.enableVibration(true);
			notiChannel.setLightColor(Color.BLUE);
			notiChannel.enableLights(true);
			notiChannel.setShowBadge(true);
			notifier.createNotificationChannel(notiChannel);
		}
		
		// Request code 0 with FLAG_CANCEL_CURRENT replaces the earlier pending intent, so a tap
		// carries this push's board extras. Vibration {0, 100} means no delay and a 100 ms buzz,
		// lights 3000 ms on and 3000 ms off; from Android 8 the channel settings govern these
		// instead.
		NotificationCompat.Builder notify = new NotificationCompat.Builder(getApplicationContext(), "korean365_Noti")
					.setVibrate(new long[] { 0, 100 })
					.setPriority(Notification.PRIORITY_MAX)
					.setLights(Color.BLUE, 3000, 3000)
					.setAutoCancel(true)
					.setContentTitle(sTitle)
					.setContentIntent(PendingIntent.getActivity(this, 0, mainIntent,PendingIntent.FLAG_CANCEL_CURRENT))
					.setSmallIcon(R.drawable.ic_launcher_s)
					.setStyle(style)
					.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
					.setContentText(sCon);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			notify.setChannelId("korean365_Noti");
		}
		
		Notification mn = notify.build();
		// The fixed tag and id 1 make each push replace the previous notification instead of
		// stacking.
		notifier.notify("korean365_Noti", 1, mn);
	}
}

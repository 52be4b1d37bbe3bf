/*
 * Shows a push message as a non-cancelable dialog that can appear over the lock screen, and on
 * CONFIRM opens MainActivity with the pushed board's type and index. When the push_img extra is
 * non-empty it first asks the server through JSON_POST.NoViewCount for an unseen count, built from
 * the last creation values kept in SaveLast, then shows the dialog and broadcasts that count as a
 * launcher badge. The static mContext holds the latest instance so the messaging service can
 * finish an older dialog before showing a new one.
 */
package com.fenrebex.korean365;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseDialogActivity extends Activity {
	static public Context mContext;
	JSON_POST json_post;
	Intent intent_noti;
	Handler mHandler = new Handler();
	Bitmap push_img_bitmap;
	String push_img,domain = "http://learning-app.example/app/",board_type,board_index;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 타이틀 없애는 코드
		mContext = this;
		json_post = new JSON_POST(this);
		push_img = getIntent().getStringExtra("push_img");
		board_type = getIntent().getStringExtra("board_type");
		board_index = getIntent().getStringExtra("board_index");
		
		final android.view.Window window = getWindow();
		window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		// The messaging service in this program puts no screen_off extra, so its dialogs take the
		// default false and wake the screen.
		if (!this.getIntent().getBooleanExtra("screen_off", false)) {
			window.addFlags(android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
		
		intent_noti = new Intent();
		// Clear-top plus new-task lets MainActivity be started from here and brought to the top of
		// its task, carrying board_type and board_index.
		intent_noti.setClassName("com.fenrebex.korean365", "com.fenrebex.korean365.MainActivity");
		intent_noti.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent_noti.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent_noti.putExtra("board_type", board_type);
		intent_noti.putExtra("board_index", board_index);
		
		if(push_img.length()!=0){
			new Thread(new Runnable() {
	            public void run(){
	                SharedPreferences get_save = getSharedPreferences("SaveLast", MODE_PRIVATE);
	                final JSONObject json_object = json_post.NoViewCount(get_save.getString("word", ""),
	                		get_save.getString("divide", ""),
	                		get_save.getString("prayer", ""));
	                
	                mHandler.post(new Runnable() {
	                	public void run() {
	                		Alert(intent_noti);
							// A null response or a missing Count falls back to a badge of 1.
							if(json_object == null){
								BadgeSet(1);
							}else{
								try {
									BadgeSet(json_object.getInt("Count"));
								} catch (JSONException e) {
									BadgeSet(1);
									e.printStackTrace();
								}
							}
	                	}
					});
	            }
	        }).start();
		}else{
			Alert(intent_noti);
		}
	}
	
	/**
	 * Broadcasts the BADGE_COUNT_UPDATE action with the count and the LoadingActivity component
	 * for launchers that listen for it; above API 10 FLAG_INCLUDE_STOPPED_PACKAGES lets receivers
	 * in stopped apps get it too.
	 */
	public void BadgeSet(int i){
		Intent intent_badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent_badge.putExtra("badge_count", i);
		intent_badge.putExtra("badge_count_package_name", "com.fenrebex.korean365");
		intent_badge.putExtra("badge_count_class_name", "com.fenrebex.korean365.LoadingActivity");
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			intent_badge.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}
		sendBroadcast(intent_badge);
	}
	
	public void Alert(final Intent intent_noti){
		AlertDialog.Builder ad;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			ad = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		}else{
			ad = new AlertDialog.Builder(this);
		}
		ad.setIcon(R.drawable.ic_launcher);
		ad.setTitle(getIntent().getStringExtra("title"));
		ad.setMessage(getIntent().getStringExtra("msg"));
		
		ad.setPositiveButton("CONFIRM", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Closes the dialog, opens MainActivity, then clears all of this app's
				// notifications, including the one posted for this push.
				finish();
				startActivity(intent_noti);
				NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				nm.cancelAll();
			}
		});
		ad.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		final AlertDialog d = ad.create();
		// Not cancelable, so back and outside taps do nothing and only the two buttons close it.
		d.setCancelable(false);
		d.show();
	}
}

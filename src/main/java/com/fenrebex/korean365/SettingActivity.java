/*
 * Shows a settings screen with the installed version name, a link to a notice screen, an email
 * compose chooser and a push-notification toggle. The push state is stored in the "PUSH"
 * preferences under "push_yn" and mirrored in the push button's tag as "Y" or "N". onCreate sets
 * both the tag and the icon from the stored value, and onPushSet flips them. Each toggle commits
 * the new flag first and then calls JSON_POST.AppPushSet on a new thread, so that call starts
 * after the preference is already saved.
 */
package com.fenrebex.korean365;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SettingActivity extends Activity implements View.OnClickListener {

    /**
     * Created in onCreate with this activity and used only from the worker thread that PushSet
     * starts.
     */
    JSON_POST json_post;

    SharedPreferences preference;

    CustomButton back_btn;

    LinearLayout setting_btn_01, setting_btn_02;

    TextView ver_text;

    ImageView push_btn;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        json_post = new JSON_POST(this);

        preference = getSharedPreferences("PUSH", MODE_PRIVATE);

        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);


        setting_btn_01 = findViewById(R.id.setting_btn_01);
        setting_btn_02 = findViewById(R.id.setting_btn_02);
        setting_btn_01.setOnClickListener(this);
        setting_btn_02.setOnClickListener(this);

        ver_text = findViewById(R.id.ver_text);

        push_btn = findViewById(R.id.push_btn);
        push_btn.setOnClickListener(this);

        // A missing key reads as true, so push starts enabled on first launch. The tag set here is
        // the value onClick later passes to onPushSet.
        if (preference.getBoolean("push_yn", true)) {
            push_btn.setTag("Y");
            push_btn.setImageResource(R.drawable.push_on);
        } else {
            push_btn.setTag("N");
            push_btn.setImageResource(R.drawable.push_off);
        }

        InitView();
    }

    /**
     * Reads versionName for this app's own package. The not-found branch only logs, so the text
     * keeps whatever the layout gave it.
     */
    public void InitView() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ver_text.setText(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                onBackPressed();
                break;
            case R.id.push_btn:
                // Passes the current state taken from the tag, not the new one; onPushSet inverts
                // it.
                onPushSet(push_btn.getTag().toString());
                break;
            case R.id.setting_btn_01:
                Intent intent = new Intent(this, NoticActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_in_r, R.anim.activity_no_change);
                break;
            case R.id.setting_btn_02:
                EmailSend();
                break;
        }
    }

    /**
     * Builds an ACTION_SEND text/plain intent with one recipient in EXTRA_EMAIL and a fixed
     * subject. If no installed app can handle it, startActivity throws ActivityNotFoundException,
     * which lands in the catch and shows a dialog instead.
     */
    public void EmailSend() {
        try {
            Intent email = new Intent(Intent.ACTION_SEND);
            String[] receiver = new String[1];
            receiver[0] = "support@app-contact.example";
            email.setType("text/plain");
            email.putExtra(Intent.EXTRA_EMAIL, receiver);
            email.putExtra(Intent.EXTRA_SUBJECT, "[LearnKorean365]");
            startActivity(email);
        } catch (Exception e) {
            Dialog("This device cannot use email.");
        }
    }

    /**
     * Tag "Y" means push is on, so it switches to off; any other tag switches it on. commit()
     * writes synchronously, so the flag is already stored when PushSet starts its thread.
     */
    public void onPushSet(String on_off) {
        if (on_off.equals("Y")) {
            push_btn.setTag("N");
            push_btn.setImageResource(R.drawable.push_off);
            SharedPreferences.Editor editor = preference.edit();
            editor.putBoolean("push_yn", false);
            editor.commit();
            PushSet();
        } else {
            push_btn.setTag("Y");
            push_btn.setImageResource(R.drawable.push_on);
            SharedPreferences.Editor editor = preference.edit();
            editor.putBoolean("push_yn", true);
            editor.commit();
            PushSet();
        }
    }

    /**
     * Runs AppPushSet on a new thread so the click handler returns at once. Nothing here waits for
     * that call or checks its result.
     */
    public void PushSet() {
        new Thread(new Runnable() {
            public void run() {
                //----- 데이터 갱신
                json_post.AppPushSet();
            }
        }).start();
    }

    /**
     * Finishes directly instead of using the default back handling, so the custom exit animation
     * can be set right after finish().
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.activity_no_change, R.anim.activity_out_l);
    }

    /**
     * On API 14 and above the builder takes the Holo light theme; older versions use the default
     * builder. The confirm button has a null listener, so tapping it only closes the dialog.
     */
    public void Dialog(String msg) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                    .setMessage(msg)
                    .setPositiveButton("CONFIRM", null)
                    .show();
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(msg)
                    .setPositiveButton("CONFIRM", null)
                    .show();
        }
    }
}

package com.fenrebex.korean365;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * The app's Application. mContext is the activity in front (null when none is resumed), so that
 * FirebaseMessagingService can start FirebaseDialogActivity from it without a new task.
 */
public class Application extends android.app.Application implements android.app.Application.ActivityLifecycleCallbacks {
    public static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mContext = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (mContext == activity) {
            mContext = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}

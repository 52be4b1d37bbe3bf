// Stand-in for the OneSignal push SDK: keeps the app id and log level, answers permission requests.
package com.onesignal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.onesignal.debug.LogLevel;

public class OneSignal {
    static Context context;
    static String appId;
    private static final Debug debug = new Debug();
    private static final Notifications notifications = new Notifications();

    public static Debug getDebug() {
        return debug;
    }

    public static void initWithContext(Context context, String appId) {
        OneSignal.context = context;
        OneSignal.appId = appId;
    }

    public static Notifications getNotifications() {
        return notifications;
    }

    public static class Debug {
        LogLevel logLevel = LogLevel.WARN;

        public void setLogLevel(LogLevel logLevel) {
            this.logLevel = logLevel;
        }
    }

    public static class Notifications {
        // Answers with the current POST_NOTIFICATIONS grant of the context given to initWithContext.
        public void requestPermission(boolean fallbackToSettings, Continue<Boolean> callback) {
            boolean granted = context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
            new Handler(Looper.getMainLooper()).post(() -> callback.resume(granted));
        }
    }
}

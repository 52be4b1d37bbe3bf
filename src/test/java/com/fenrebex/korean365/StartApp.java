/*
 * Launches SplashActivity against a StandInServer on port 80, follows the activity it starts, and
 * lets that activity run for six seconds of looper time before capturing its window.
 */
package com.fenrebex.korean365;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import standin.StandInServer;

/** The README's start command (not part of `mvn test`): launches the app and saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(80);
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Intent next = shadowOf(splash).getNextStartedActivity();
            // The class to build is read from the splash screen's next intent; this throws if
            // splash started nothing or if the class is not an Activity.
            Class<? extends Activity> reached = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(reached, next).setup().get();
            // Advances the paused main looper's clock by six seconds and runs the delayed tasks
            // that fall due in that time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            System.out.println("Reached " + activity.getClass().getName());

            View root = activity.getWindow().getDecorView();
            // The decor view has its size from the layout done during setup; NATIVE graphics mode
            // makes draw produce real pixels for the PNG.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/start.png");
        } finally {
            // Stops the server even when launching or saving fails, which frees port 80.
            server.stop();
        }
    }
}

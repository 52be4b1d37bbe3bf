/*
 * Robolectric tests of how SplashActivity routes a launch. A plain start moves straight on to
 * MainActivity. A push intent or a custom-scheme deep link starts nothing at first. After the main
 * looper advances 1.5 seconds, it opens CategoryActivity with the category and item indices
 * carried over, or with -1 for both when the category is missing or not a number.
 */
package com.fenrebex.korean365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void plainStartOpensMainActivity() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Greetings", ((android.widget.TextView) main.findViewById(R.id.category1_text)).getText().toString());
        // The home tile's icon view is found by its resource name, and the test checks which
        // drawable resource the ImageView was built from.
        int icon1 = main.getResources().getIdentifier("category1_icon", "id", main.getPackageName());
        assertEquals(R.drawable.category01, shadowOf(((android.widget.ImageView) main.findViewById(icon1)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pushAndDeepLinkOpenCategoryAfterUnfilledInterstitial() {
        // The push flag is accepted both as a boolean extra and as the string true, and the deep
        // link carries category and item as query parameters.
        Intent boolPush = new Intent().putExtra("isFromPushNotification", true).putExtra("categoryIndex", 3).putExtra("itemIndex", 2);
        Intent stringPush = new Intent().putExtra("isFromPushNotification", "true").putExtra("categoryIndex", 4).putExtra("itemIndex", 0);
        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("learnkorean://open?category=5&item=7"));
        assertOpensCategory(boolPush, 3, 2);
        assertOpensCategory(stringPush, 4, 0);
        assertOpensCategory(deepLink, 5, 7);
    }

    @Test
    public void pushOrLinkWithoutCategoryShowsFirstCategory() {
        // A categoryIndex of -1, or a link whose category is not numeric, must still open
        // CategoryActivity, which is expected to fall back to the first category.
        Intent push = new Intent().putExtra("isFromPushNotification", true).putExtra("categoryIndex", -1);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("learnkorean://phrase?category=abc"));
        for (Intent opened : new Intent[] {assertOpensCategory(push, -1, -1), assertOpensCategory(link, -1, -1)}) {
            CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, opened).setup().get();
            assertEquals("Greetings", ((TextView) category.findViewById(R.id.category_title)).getText().toString());
            ListView list = category.findViewById(R.id.category1_list);
            TextView first = list.getAdapter().getView(0, null, list).findViewById(R.id.main_text);
            assertEquals("Hello.", first.getText().toString());
        }
    }

    private Intent assertOpensCategory(Intent intent, int category, int item) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // Nothing is started right away; the next activity appears only after the looper idles for
        // 1.5 seconds.
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), next.getComponent().getClassName());
        // A default of -9 tells a missing extra apart from the -1 that the splash passes on when
        // it has no index.
        assertEquals(category, next.getIntExtra("categoryIndex", -9));
        assertEquals(item, next.getIntExtra("itemIndex", -9));
        assertTrue(splash.isFinishing());
        return next;
    }
}

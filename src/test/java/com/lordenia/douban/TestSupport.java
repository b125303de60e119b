package com.lordenia.douban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import com.lordenia.douban.standin.DoubanStandIn;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the host does for the app under Robolectric: start activities, let their background work
 * finish, and read their views.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static void startDouban() throws Exception {
        DoubanStandIn.ensureStarted();
    }

    /**
     * Runs the main looper while background tasks finish, until the condition holds (10 s at most).
     */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * The launcher intent from the manifest starts the splash, which starts the next screen: that
     * screen, started with the splash's intent.
     */
    public static AppMainActivity launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        assertEquals(SplashActivity.class.getName(), info.activityInfo.name);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        Intent[] next = new Intent[1];
        waitUntil("the splash to start the next screen", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(AppMainActivity.class.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(AppMainActivity.class, next[0]).setup().get();
    }

    /**
     * The row at the position, as the list would show it.
     */
    public static View row(Adapter adapter, int position) {
        return adapter.getView(position, null, null);
    }

    public static String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    public static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }
}

package com.lordenia.douban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 1: the launcher intent starts the splash, which finds the network and opens the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensMainScreenWithTabs() throws Exception {
        DoubanFotoApplication app = (DoubanFotoApplication) RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        assertEquals(SplashActivity.class.getName(), info.activityInfo.name);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(AppMainActivity.class.getName(), next.getComponent().getClassName());

        AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_recommend).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.channel_my_own_resource).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.channel_favourite).getVisibility());
    }
}

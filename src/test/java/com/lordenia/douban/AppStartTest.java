/*
 * Launches the app through the test helper and checks the main screen it lands on: its title, the
 * home tab shown, the personal-resource tab hidden, and both channel buttons visible.
 */
package com.lordenia.douban;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher intent starts the splash, which finds the network and opens the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensMainScreenWithTabs() throws Exception {
        AppMainActivity main = TestSupport.launch();
        assertEquals("豆瓣相册", main.getTitle().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_recommend).getVisibility());
        // No login is made in this test, so the personal tab stays hidden; LoginTest shows it
        // turning visible after one.
        assertEquals(View.GONE, main.findViewById(R.id.tab_my_resource).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.channel_my_own_resource).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.channel_favourite).getVisibility());
    }
}

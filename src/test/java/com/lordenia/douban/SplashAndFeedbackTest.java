/*
 * Controls connectivity by setting the shadow ConnectivityManager's network info for Wi-Fi and
 * mobile, then checks that the splash reports no network, keeps reporting it across later checks,
 * and once a network comes announces it and starts the main screen. Separately opens the main
 * screen without login, clicks the Feedback tab and checks the MobclickAgent log, that the
 * activity keeps running and that another tab still works.
 */
package com.lordenia.douban;

import static com.lordenia.douban.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The start without a network, and the Feedback tab.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashAndFeedbackTest {

    /**
     * Sets Wi-Fi and mobile to the same state, so when false no connected type is left.
     */
    private static void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detailed = connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED;
        for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(detailed, type, 0, true, state));
        }
    }

    @Test
    public void splashWithoutNetworkSaysSoAndChecksUntilOneComes() throws Exception {
        network(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestSupport.waitUntil("the no-network message",
                () -> text(splash, R.id.splash_text).equals(splash.getString(R.string.network_not_available)));
        // Gives the splash time for a later check; one more looper idle runs it, and the message
        // must stay unchanged.
        Thread.sleep(300);
        TestSupport.waitUntil("another check", () -> true);
        assertEquals(splash.getString(R.string.network_not_available), text(splash, R.id.splash_text));

        network(true);
        TestSupport.waitUntil("the network message",
                () -> text(splash, R.id.splash_text).equals(splash.getString(R.string.network_detected)));
        Intent[] next = new Intent[1];
        // The lambda cannot assign a local, so the started intent is kept in a one-element array.
        TestSupport.waitUntil("the main screen", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(AppMainActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void feedbackTabOpensFeedbackAndTheAppGoesOn() throws Exception {
        AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class).setup().get();
        main.findViewById(R.id.channel_feedback).performClick();
        // Feedback is seen only through a log message under the MobclickAgent tag starting with
        // openFeedbackActivity.
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").stream()
                .anyMatch(log -> log.msg.startsWith("openFeedbackActivity")));
        assertFalse(main.isFinishing());
        // The favourite tab still switches the title, showing the main screen keeps working after
        // Feedback.
        main.findViewById(R.id.channel_favourite).performClick();
        assertEquals(main.getString(R.string.channel_favourite_title), text(main, R.id.title));
    }
}

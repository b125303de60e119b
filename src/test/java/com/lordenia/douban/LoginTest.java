/*
 * Checks the login cycle and the main screen's controls. Login through the helper stores the
 * tokens and current user and shows the personal tab, and logout from the options menu makes the
 * service reject the old token. An unapproved callback token leaves the user logged out, and the
 * About and exit-or-back dialogs work. The chosen tab is kept across a recreate. Menu items are
 * addressed by ids offset from Menu.FIRST, and the login item's title is read from a freshly built
 * RoboMenu each time.
 */
package com.lordenia.douban;

import static com.lordenia.douban.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lordenia.douban.doubanapi.DoubanService;
import com.lordenia.douban.exception.DoubanOAuthException;
import com.lordenia.douban.persistence.PreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * Login and logout, the About dialog, the Back key and the tab kept across a rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The item that toggles between log in and log out; About is the next id, FIRST plus 11.
     */
    private static final int LOG_INOUT = Menu.FIRST + 10;

    @Before
    public void douban() throws Exception {
        TestSupport.startDouban();
    }

    /**
     * Fills a new RoboMenu through the activity's own onCreateOptionsMenu, so the title reflects
     * the login state at the moment of the call.
     */
    private static String logInOutTitle(AppMainActivity main) {
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        return menu.findItem(LOG_INOUT).getTitle().toString();
    }

    private static PreferencesManager prefs(AppMainActivity main) {
        // Reads the same named preferences file that holds the app's login state, so each call
        // sees what the app last wrote.
        return new PreferencesManager(main.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE));
    }

    @Test
    public void loginStoresTokensAndOpensMyDoubanThenLogoutRevokes() throws Exception {
        AppMainActivity main = TestSupport.launch();
        assertEquals(main.getString(R.string.oauth_menu_logon), logInOutTitle(main));

        AppMainActivity back = TestSupport.login(main);
        PreferencesManager prefs = prefs(back);
        assertTrue(prefs.authorized());
        assertEquals("xiaoming", prefs.getCurrentLoginHandler());
        assertEquals(1000001, prefs.getCurrentUser().getDoubanId());
        assertEquals(View.VISIBLE, back.findViewById(R.id.tab_my_resource).getVisibility());
        assertEquals(back.getString(R.string.oauth_menu_logout), logInOutTitle(back));

        String token = prefs.getAccessToken();
        // Logout finishes in the background, so the test waits before checking the stored state.
        shadowOf(back).clickMenuItem(LOG_INOUT);
        TestSupport.awaitBackground();
        assertFalse(prefs.authorized());
        assertEquals(back.getString(R.string.oauth_menu_logon), logInOutTitle(back));
        // Only DoubanOAuthException passes; a normal return throws the AssertionError, and any
        // other exception fails the test.
        try {
            DoubanService.getCurrentLogin(token, "x");
            throw new AssertionError("the revoked token still answers");
        } catch (DoubanOAuthException expected) {
        }
    }

    @Test
    public void myDoubanHeaderStaysOnceTheHomeTasksFinishAfterLogin() throws Exception {
        AppMainActivity back = TestSupport.login(TestSupport.launch());
        ListView home = (ListView) back.findViewById(R.id.tab_recommend);
        // the signature task runs before the recommendations on the same serial executor
        TestSupport.waitUntil("the home tab's tasks", () -> home.getAdapter() != null);
        // With both tasks done, the title still shows the friend-list header because login opened
        // the personal tab; switching to the home channel brings the signature back.
        assertEquals(back.getString(R.string.title_my_friend_list), text(back, R.id.title));
        back.findViewById(R.id.channel_recommend).performClick();
        assertEquals("每天为你挑选好看的相册", text(back, R.id.title));
    }

    @Test
    public void unapprovedTokenLeavesTheUserLoggedOut() throws Exception {
        // The callback names a token that was never approved; it is handled in the background, so
        // the test waits before checking that no login is stored and home still shows.
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse("doubanfotoapp://dou?g=secret&oauth_token=unknown"));
        AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class, callback).setup().get();
        TestSupport.awaitBackground();
        assertFalse(prefs(main).authorized());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_recommend).getVisibility());
    }

    @Test
    public void aboutDialogAndBackKeyAskExitOrBack() throws Exception {
        AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(Menu.FIRST + 11);
        Dialog about = ShadowDialog.getLatestDialog();
        // The About text is read through the dialog's root view, and a click on the text closes
        // the dialog.
        assertEquals("豆瓣相册", text(about.findViewById(R.id.about_text).getRootView(), R.id.about_text));
        about.findViewById(R.id.about_text).performClick();
        assertFalse(about.isShowing());

        // Back is consumed and opens a dialog instead of finishing: its back button keeps the
        // activity, while its exit button finishes it.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Dialog exitOrBack = ShadowDialog.getLatestDialog();
        exitOrBack.findViewById(R.id.back).performClick();
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.exit).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void rotationKeepsMyDoubanAndFavouritesTabs() throws Exception {
        AppMainActivity main = TestSupport.login(TestSupport.launch());
        // A second main activity is built after login; choosing the personal channel and
        // recreating keeps that tab shown and home hidden.
        ActivityController<AppMainActivity> controller = Robolectric.buildActivity(AppMainActivity.class).setup();
        controller.get().findViewById(R.id.channel_my_own_resource).performClick();
        controller.recreate();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.tab_my_resource).getVisibility());
        assertEquals(View.GONE, controller.get().findViewById(R.id.tab_recommend).getVisibility());

        controller.get().findViewById(R.id.channel_favourite).performClick();
        controller.recreate();
        LinearLayout favourites = (LinearLayout) controller.get().findViewById(R.id.tab_my_favourite);
        assertEquals(View.VISIBLE, favourites.getVisibility());
        // After a recreate the favourites tab is rebuilt with three children, the second of which
        // holds the counts list that FavoritesTest reads.
        assertEquals(3, favourites.getChildCount());
        assertEquals(View.GONE, controller.get().findViewById(R.id.tab_my_resource).getVisibility());
        main.finish();
    }
}

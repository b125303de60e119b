/*
 * Runs the app's main screen: a tab bar with home recommendations, the signed-in user's own Douban
 * content, locally stored favourites and a feedback shortcut. Each tab's click listener calls
 * toggleChannel to swap the visible views and then starts one of several AsyncTask subclasses.
 * Each task fetches data off the UI thread and, in onPostExecute, binds an adapter and an item
 * click handler, then stops the shared spinning progress indicator. Login uses OAuth:
 * showOauthDialog fetches a request token and opens the browser, and onResume finishes the
 * exchange when the activity is relaunched with the callback URI. The selected tab and the
 * signature survive recreation through the saved instance state bundle.
 */
package com.lordenia.douban;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.lordenia.douban.adapter.EventAdapter;
import com.lordenia.douban.adapter.MinisiteAdapter;
import com.lordenia.douban.adapter.MyDoubanCategoryAdapter;
import com.lordenia.douban.adapter.RecommendationAdapter;
import com.lordenia.douban.adapter.RemoteFriendsAdapter;
import com.lordenia.douban.doubanapi.DoubanService;
import com.lordenia.douban.doubanapi.html.MiniSiteHtmlParser;
import com.lordenia.douban.exception.DoubanOAuthException;
import com.lordenia.douban.exception.ParseException;
import com.lordenia.douban.model.Channel;
import com.lordenia.douban.model.Connection;
import com.lordenia.douban.model.Event;
import com.lordenia.douban.model.FavoriteType;
import com.lordenia.douban.model.Recommendation;
import com.lordenia.douban.model.User;
import com.lordenia.douban.model.minisite.Host;
import com.lordenia.douban.model.minisite.Minisite;
import com.lordenia.douban.model.minisite.Site;
import com.lordenia.douban.persistence.DatabaseHelper;
import com.lordenia.douban.persistence.PreferencesManager;
import com.lordenia.douban.util.ImageDownloader;
import com.lordenia.douban.util.Util;
import com.lordenia.douban.view.ContentCountListView;

import java.util.List;
import java.util.Map;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;

/**
 * Holds the state that the tasks and listeners share: the current tab, the chosen My Douban
 * option, the load-once flags, and the preferences store that supplies tokens to every signed
 * remote call.
 */
public class AppMainActivity extends Activity {
    private static final String TAG = AppMainActivity.class.getSimpleName();

    /**
     * Label color for unselected tabs; toggleChannel switches each label between this and
     * TEXT_SELECTED_COLOR.
     */
    private static final int TEXT_COLOR = 0xafffffff;

    private static final int TEXT_SELECTED_COLOR = 0xffffffff;

    private static final int TEXT_SHADOW_COLOR = 0xffffffff;

    /**
     * Tab ids start at 1, so currentTab's initial 0 matches none of them and the first
     * toggleChannel call always runs.
     */
    private static final int TAB_HOME = 1;

    private static final int TAB_MY_DOUBAN = 2;

    private static final int TAB_FAVOURITE = 3;

    private static final int TAB_FEEDBACK = 4;

    /**
     * Dialog id for the My Douban category chooser; onCreateDialog switches on it together with
     * BACK_OR_EXIT and ABOUT.
     */
    private static final int MY_DOUBAN_SELECTOR = 1;

    private static final int LOG_INOUT = Menu.FIRST + 10;

    /**
     * ABOUT serves as both a menu item id and a dialog id, so its value must stay distinct from
     * MY_DOUBAN_SELECTOR and BACK_OR_EXIT.
     */
    private static final int ABOUT = Menu.FIRST + 11;

    private static final int BACK_OR_EXIT = 2;

    /**
     * Created in onCreate and handed to the friends and recommendation adapters.
     */
    private Handler handler;

    /**
     * Given to the provider when a request token is fetched; onResume treats any launch URI that
     * starts with it as the return from a login.
     */
    private static final String CALLBACK_URL = "doubanfotoapp://dou";

    /**
     * Each Option's index must equal its position in MY_DOUBAN_OPTIONS and in the chooser's string
     * array, because the chooser maps a tapped row straight to MY_DOUBAN_OPTIONS[position]; for
     * example, tapping row 2 selects MY_MINISITES_OPTION.
     */
    private Option MY_FRIENDS_OPTION = new Option(0, R.string.title_my_friend_list);

    private Option MY_CONTACTS_OPTION = new Option(1, R.string.title_my_contacts_list);

    private Option MY_MINISITES_OPTION = new Option(2, R.string.title_my_sites);

    private Option MY_ONLINE_EVENTS_OPTION = new Option(3, R.string.title_my_online_events);

    private Option[] MY_DOUBAN_OPTIONS = { MY_FRIENDS_OPTION, MY_CONTACTS_OPTION, MY_MINISITES_OPTION,
            MY_ONLINE_EVENTS_OPTION };

    /**
     * Last tab passed to toggleChannel; saved as SELECTED_TAB so onCreate can reopen that tab
     * after recreation.
     */
    private int currentTab = 0;

    private RotateAnimation rotate = null;

    /**
     * Option currently shown in the My Douban tab, compared by reference in loadMyResource; null
     * until that tab first loads.
     */
    private Option currentMyDoubanOption = null;

    /**
     * Header text for the home tab. It starts as the default string resource and is replaced by
     * RetrieveSignatureTask once a non-blank signature arrives.
     */
    private String signature = null;

    /**
     * Inflated again on every onCreateDialog call whatever the id, but only the chooser dialog
     * puts it on screen.
     */
    private LinearLayout mydoubanCategorySelector = null;

    /**
     * Set when the chooser dialog is built; null before that, which the option button's listener
     * checks.
     */
    private ArrayAdapter mydoubanCategoryAdapter = null;

    private PreferencesManager prefManager;

    /**
     * Becomes true only after a non-null recommendation list is bound, so an offline or failed
     * load is tried again on the next home tab click.
     */
    private boolean recommendationLoaded = false;

    /**
     * Guards the one-time setup of the current-user header in loadMyFriendsAlbums.
     */
    private boolean meLoaded = false;

    /**
     * Account whose recommendations and signature the home tab shows; taken from Util.initUser in
     * onCreate.
     */
    private User recommender;

    private LayoutInflater inflater;

    private PopupWindow mPopupWindow;

    private ImageDownloader imageDownloader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        imageDownloader = Util.getFriendDownloader(this);
        setContentView(R.layout.app_main);

        inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        // The preferences hold the OAuth tokens and login info; when they report an authorized
        // user, that user is placed on the application object for other screens.
        prefManager = new PreferencesManager(this.getSharedPreferences("MyPrefsFile", MODE_PRIVATE));
        if (prefManager.authorized()) {
            ((DoubanFotoApplication) getApplicationContext()).setCurrentUser(prefManager.getCurrentUser());
        }

        initRotateAnimiation();
        handler = new Handler();

        // Each tab button gets one listener instance, kept in a local variable so onCreate can
        // replay the saved tab's click further down.
        View.OnClickListener myOwnListener = new MyOwnBtnOnClickListener();
        findViewById(R.id.channel_my_own_resource).setOnClickListener(myOwnListener);
        View.OnClickListener recomm_listener = new RecommendBtnOnClickListener();
        findViewById(R.id.channel_recommend).setOnClickListener(recomm_listener);
        View.OnClickListener favListener = new FavouriteBtnOnClickListener();
        findViewById(R.id.channel_favourite).setOnClickListener(favListener);
        findViewById(R.id.channel_feedback).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MobclickAgent.openFeedbackActivity(AppMainActivity.this);
            }
        });
        Util.initDir();
        Util.initRmd(this);
        recommender = Util.initUser();

        // A signature restored from an earlier instance avoids showing the default text again; a
        // missing value falls back to the string resource.
        if (savedInstanceState != null) {
            signature = savedInstanceState.getString("signature");
        }
        if (signature == null) {
            signature = getString(R.string.signature);
        }

        // Replays the click on the saved tab's button so it sets up views and loads data just as a
        // user tap would. A value of 0 (no saved state) or TAB_HOME opens home, and a saved value
        // that matches no branch selects no tab.
        int selectedTab = 0;
        if (savedInstanceState != null) {
            selectedTab = savedInstanceState.getInt("SELECTED_TAB");
        }
        if (selectedTab == 0 || selectedTab == TAB_HOME) {
            recomm_listener.onClick(findViewById(R.id.channel_recommend));
        } else if (selectedTab == TAB_MY_DOUBAN) {
            myOwnListener.onClick(findViewById(R.id.channel_my_own_resource));
        } else if (selectedTab == TAB_FAVOURITE) {
            favListener.onClick(findViewById(R.id.channel_favourite));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // currentTab is still 0 if no tab was ever chosen, and onCreate reads that as home.
        outState.putInt("SELECTED_TAB", currentTab);
        outState.putString("signature", signature);
    }

    private void initRotateAnimiation() {
        // Makes one full turn about the view's center every 200 ms and repeats forever. The same
        // instance drives the header spinner and is passed to the list adapters; it stops only
        // when clearAnimation is called.
        rotate = new RotateAnimation(0.0f, 360.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setRepeatMode(RotateAnimation.RESTART);
        rotate.setRepeatCount(RotateAnimation.INFINITE);
        rotate.setDuration(200);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The analytics session call is paired with the one in onPause.
        MobclickAgent.onResume(this);

        // The browser returns here with the callback URI as intent data: oauth_token is the
        // request token, and g is the request token secret that showOauthDialog appended to the
        // authorization URL.
        Uri uri = this.getIntent().getData();
        if (uri != null && uri.toString().startsWith(CALLBACK_URL)) {
            final String oauthToken = uri.getQueryParameter("oauth_token");
            final String oauthSecret = uri.getQueryParameter("g");
            // The token exchange and the user lookup run off the UI thread; My Douban opens once
            // the login is stored.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        // The consumer is rebuilt from the request token pair, and
                        // retrieveAccessToken swaps it for an access token, which the consumer
                        // then holds.
                        OAuthConsumer consumer = DoubanService.getOAuthConsumer(oauthToken, oauthSecret);
                        OAuthProvider provider = DoubanService.getOAuthProvider();
                        provider.retrieveAccessToken(consumer, null);

                        String token = consumer.getToken();
                        String tokenSecret = consumer.getTokenSecret();
                        // Tokens are stored before the user lookup, so a failing lookup still
                        // leaves them saved; any exception returns false and the UI side does
                        // nothing.
                        prefManager.storeAccessToken(token, tokenSecret);
                        User user = DoubanService.getCurrentLogin(consumer.getToken(), consumer.getTokenSecret());
                        prefManager.storeLoginInfo(user);
                        return true;
                    } catch (Exception e) {
                        Log.e(TAG, "Fail to retrieve access token and store it.", e);
                        return false;
                    }
                }

                @Override
                protected void onPostExecute(Boolean loggedIn) {
                    if (loggedIn) {
                        // Replays a My Douban tab click, which loads that tab's content if
                        // prefManager now reports an authorized user.
                        new MyOwnBtnOnClickListener().onClick(findViewById(R.id.channel_my_own_resource));
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MobclickAgent.onError(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back event of a press opens the exit dialog and is consumed; repeat
        // events and other keys get the default handling.
        boolean flag = false;
        /**
         * Handle Back and Exit
         */
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            showDialog(BACK_OR_EXIT);
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }

        return flag;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The log in/out label depends on the login state at the time the menu is first built.
        if (prefManager.authorized()) {
            menu.add(0, LOG_INOUT, 1, R.string.oauth_menu_logout);
        } else {
            menu.add(0, LOG_INOUT, 1, R.string.oauth_menu_logon);
        }
        menu.add(0, ABOUT, 2, R.string.about);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt before each display because the login state can change after
        // onCreateOptionsMenu ran; removing the item first keeps a single item with id LOG_INOUT.
        menu.removeItem(LOG_INOUT);
        if (prefManager.authorized()) {
            menu.add(0, LOG_INOUT, 1, R.string.oauth_menu_logout);
        } else {
            menu.add(0, LOG_INOUT, 1, R.string.oauth_menu_logon);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = false;
        switch (item.getItemId()) {
        case LOG_INOUT:
            if (prefManager.authorized()) {
                MobclickAgent.onEvent(this, "logout");
                // The token is revoked off the UI thread.
                new AsyncTask<String, Void, Void>() {
                    @Override
                    protected Void doInBackground(String... params) {
                        DoubanService.logoutOAuth(params[0]);
                        return null;
                    }
                }.execute(prefManager.getAccessToken());
                prefManager.un_authorized();
            } else {
                // When logged out, the same item starts the OAuth flow instead.
                showOauthDialog();
            }
            flag = true;
            break;
        case ABOUT:
            showDialog(ABOUT);
            flag = true;
            break;
        }
        return flag;
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        // Managed dialogs call onCreateDialog once per id and reuse the result for later
        // showDialog calls, so each listener below is attached once per dialog.
        mydoubanCategorySelector = (LinearLayout) inflater.inflate(R.layout.event_category_chooser, null);
        switch (dialogId) {
        case MY_DOUBAN_SELECTOR:
            ListView categoryList = (ListView) mydoubanCategorySelector.findViewById(R.id.category_list);
            mydoubanCategoryAdapter = new MyDoubanCategoryAdapter(AppMainActivity.this, 0,
                    getResources().getStringArray(R.array.my_douban_options));
            categoryList.setAdapter(mydoubanCategoryAdapter);

            categoryList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    dismissDialog(MY_DOUBAN_SELECTOR);
                    // The tap is ignored while nothing is loaded yet or when the tapped row is
                    // already shown; otherwise row N loads MY_DOUBAN_OPTIONS[N].
                    if (currentMyDoubanOption != null && currentMyDoubanOption.index != position) {
                        loadMyResource(MY_DOUBAN_OPTIONS[position]);
                    }
                }
            });
            dialog = new AlertDialog.Builder(AppMainActivity.this).setTitle(getString(R.string.choice))
                    .setView(mydoubanCategorySelector).create();
            break;
        case BACK_OR_EXIT:
            LinearLayout chooser = (LinearLayout) inflater.inflate(R.layout.main_popup, null);
            Button btnOK = (Button) chooser.findViewById(R.id.exit);
            btnOK.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissDialog(BACK_OR_EXIT);
                    finish();
                }
            });

            Button btnBack = (Button) chooser.findViewById(R.id.back);
            btnBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissDialog(BACK_OR_EXIT);
                    // Calls onResume directly, which repeats the analytics resume call and the
                    // check of the intent for the callback URI.
                    onResume();
                }
            });
            dialog = new AlertDialog.Builder(AppMainActivity.this).setTitle(getString(R.string.exit)).setView(
                    chooser).create();

            break;

        case ABOUT:
            LinearLayout aboutPopUp = (LinearLayout) inflater.inflate(R.layout.about, null);
            TextView aboutPopUpText = (TextView) aboutPopUp.findViewById(R.id.about_text);
            // Tapping the about text closes the dialog.
            aboutPopUpText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissDialog(ABOUT);
                }
            });
            dialog = new AlertDialog.Builder(AppMainActivity.this).setTitle(getString(R.string.about)).setView(
                    aboutPopUp).create();
            break;
        }
        return dialog;
    }

    private void loadFavourite(ContentCountListView countListView) {
        // The spinner started here is stopped in RetrieveFavoriteCountsTask's onPostExecute.
        toggleProgressBar(true);
        new RetrieveFavoriteCountsTask(countListView).execute();
    }

    /**
     * Every task calls this with false once it finishes, whether or not it got data, so the
     * spinner never keeps running after a failed load.
     */
    private void toggleProgressBar(boolean isLoading) {
        if (isLoading) {
            View main_rotate = findViewById(R.id.main_rotate);
            main_rotate.startAnimation(rotate);
            ((TextView) findViewById(R.id.updating_text)).setText(R.string.updating);
        } else {
            findViewById(R.id.main_rotate).clearAnimation();
            ((TextView) findViewById(R.id.updating_text)).setText(R.string.updated);
        }
    }

    /**
     * Returns early when the tab is already current, so repeated clicks don't restyle the bar.
     * Each branch hides the other tabs' content, sets icon and label colors, and shows
     * option_button only on My Douban.
     */
    private void toggleChannel(int channelId) {
        if (currentTab == channelId) {
            return;
        }
        if (channelId == TAB_HOME) {
            findViewById(R.id.tab_my_resource).setVisibility(View.GONE);
            findViewById(R.id.tab_my_favourite).setVisibility(View.GONE);
            findViewById(R.id.tab_recommend).setVisibility(View.VISIBLE);

            findViewById(R.id.option_button).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.tab_recommend_albums_button)).setImageResource(R.drawable.tab_home_down);
            ((TextView) findViewById(R.id.tab_home_text)).setTextColor(TEXT_SELECTED_COLOR);
            ((ImageView) findViewById(R.id.tab_my_own_resource_button))
                    .setImageResource(R.drawable.tab_my_resource_up);
            ((ImageView) findViewById(R.id.tab_favourite_button)).setImageResource(R.drawable.tab_favorites_up);
            ((TextView) findViewById(R.id.tab_my_own_resource_text)).setTextColor(TEXT_COLOR);
            ((TextView) findViewById(R.id.tab_fav_text)).setTextColor(TEXT_COLOR);
        } else if (channelId == TAB_MY_DOUBAN) {
            MobclickAgent.enterPage(this.getApplicationContext(),"my douban tab");
            ((TextView) findViewById(R.id.tab_home_text)).setTextColor(TEXT_COLOR);
            findViewById(R.id.tab_recommend).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.tab_recommend_albums_button)).setImageResource(R.drawable.tab_home_up);
            ((TextView) findViewById(R.id.tab_home_text)).setTextColor(TEXT_COLOR);
            ((ImageView) findViewById(R.id.tab_my_own_resource_button))
                    .setImageResource(R.drawable.tab_my_resource_down);
            ((TextView) findViewById(R.id.tab_my_own_resource_text)).setTextColor(TEXT_SELECTED_COLOR);
            ((TextView) findViewById(R.id.tab_my_own_resource_text)).setShadowLayer(0.0f, 1.0f, 0.0f,
                    TEXT_SHADOW_COLOR);
            findViewById(R.id.tab_my_resource).setVisibility(View.VISIBLE);
            findViewById(R.id.option_button).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tab_fav_text)).setTextColor(TEXT_COLOR);
            findViewById(R.id.tab_my_favourite).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.tab_favourite_button)).setImageResource(R.drawable.tab_favorites_up);
        } else if (channelId == TAB_FAVOURITE) {
            MobclickAgent.enterPage(this.getApplicationContext(),"favorite tab");
            ((TextView) findViewById(R.id.tab_home_text)).setTextColor(TEXT_COLOR);
            findViewById(R.id.tab_recommend).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.tab_favourite_button)).setImageResource(R.drawable.tab_favorites_down);
            ((TextView) findViewById(R.id.tab_my_own_resource_text)).setTextColor(TEXT_COLOR);
            ((TextView) findViewById(R.id.tab_my_own_resource_text)).setShadowLayer(0.0f, 1.0f, 0.0f,
                    TEXT_SHADOW_COLOR);
            findViewById(R.id.tab_my_resource).setVisibility(View.GONE);
            findViewById(R.id.option_button).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tab_fav_text)).setTextColor(TEXT_SELECTED_COLOR);
            findViewById(R.id.tab_my_favourite).setVisibility(View.VISIBLE);

            ((ImageView) findViewById(R.id.tab_recommend_albums_button)).setImageResource(R.drawable.tab_home_up);
            ((ImageView) findViewById(R.id.tab_my_own_resource_button))
                    .setImageResource(R.drawable.tab_my_resource_up);
        } else if (channelId == TAB_FEEDBACK) {

            ((ImageView) findViewById(R.id.tab_recommend_albums_button)).setImageResource(R.drawable.tab_home_up);
            ((ImageView) findViewById(R.id.tab_my_own_resource_button))
                    .setImageResource(R.drawable.tab_my_resource_up);
            ((ImageView) findViewById(R.id.tab_favourite_button)).setImageResource(R.drawable.tab_favorites_up);
            // In this branch every content view stays hidden; the feedback button's own listener
            // opens the feedback screen without calling toggleChannel.
            findViewById(R.id.tab_my_resource).setVisibility(View.GONE);
            findViewById(R.id.tab_my_favourite).setVisibility(View.GONE);
            findViewById(R.id.tab_recommend).setVisibility(View.GONE);
            findViewById(R.id.option_button).setVisibility(View.GONE);
        }
        currentTab = channelId;
    }

    private void loadRecommendation() {

        // While the signature still ends with the default text, each home click asks for it again,
        // even after recommendations have loaded.
        if(signature.endsWith(getString(R.string.signature))){
            new RetrieveSignatureTask().execute(prefManager.getAccessToken(),
                    prefManager.getAccessTokenSecret());
        }

        // Recommendations load only once; after a success, later clicks just show the existing
        // list.
        if (recommendationLoaded == true) {
            return;
        }
        toggleProgressBar(true);

        new RetrieveUserRecommdationTask().execute(prefManager.getAccessToken(), prefManager.getAccessTokenSecret());
    }

    private void loadMyResource(Option option) {
        // Null means the tab's first visit, so friends is the default option.
        if(option==null){
            option = MY_FRIENDS_OPTION;
        }
        // Reference comparison works because only the four Option fields exist. Picking the option
        // already shown returns early without reloading, so going back to the tab keeps its
        // current list.
        if (currentMyDoubanOption != option) {
            currentMyDoubanOption = option;
            ((DoubanFotoApplication) getApplicationContext())
                    .setCurrentMyDoubanResource(currentMyDoubanOption.index);

            toggleProgressBar(true);
        }else{
            return;
        }
        // Only exceptions thrown while starting a load are caught and reported; failures inside
        // the tasks are handled in their own doInBackground.
        try {
            if (option == MY_FRIENDS_OPTION) {
                loadMyFriendsAlbums();
            } else if (option == MY_CONTACTS_OPTION) {
                loadMyContactsAlbums();
            } else if (option == MY_MINISITES_OPTION) {
                loadMyMiniSitesAlbums();
            }else if(option == MY_ONLINE_EVENTS_OPTION){
                loadMyOnlineEvents();
            }
        } catch (Exception e) {
            /**
             * Report the exception to analytics
             */
            MobclickAgent.onEvent(this, "parser_exception", "Main Parser Exception"
                    + e.getMessage());
        }
    }

    /**
     * Shows a header with the signed-in user's icon, name and city above the friend list, then
     * fetches page 1 of friends.
     */
    private void loadMyFriendsAlbums() {
        ((TextView) findViewById(R.id.title)).setText(R.string.title_my_friend_list);
        View me = findViewById(R.id.me);
        me.setVisibility(View.VISIBLE);
        findViewById(R.id.title2).setVisibility(View.VISIBLE);
        findViewById(R.id.friends).setVisibility(View.VISIBLE);
        findViewById(R.id.events).setVisibility(View.GONE);

        // Show current user icon.
        final User user = prefManager.getCurrentUser();
        // The header is filled only once, and its click listener keeps the user read on that first
        // call. With name A and city B the line reads "A  |  B"; with no city it is just A.
        if (!meLoaded) {
            me.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(AppMainActivity.this, UserAlbumsActivity.class);
                    ((DoubanFotoApplication) getApplicationContext()).setCurrentUser(user);
                    AppMainActivity.this.startActivityForResult(intent, 0);
                }
            });
            imageDownloader.download(user.getIcon(), (ImageView) findViewById(R.id.my_thumbnail),
                    true, false);
            String text = user.getName();
            if (user.getCity() != null) {
                text += "  |  " + user.getCity();
            }
            TextView myTitle = (TextView) findViewById(R.id.my_title);
            myTitle.setText(text);
            meLoaded = true;
        }

        // The Douban id travels as a string and is parsed back to an int inside the task.
        new RetrieveFriendsListRemoteTask(true).execute(prefManager.getAccessToken(), prefManager
                .getAccessTokenSecret(), String.valueOf(user.getDoubanId()));
    }

    /**
     * Runs the same fetch as the friends list but with isFriend false, and hides the user header.
     */
    private void loadMyContactsAlbums() {
        ((TextView) findViewById(R.id.title)).setText(R.string.title_my_contacts_list);

        findViewById(R.id.friends).setVisibility(View.VISIBLE);

        final User user = prefManager.getCurrentUser();

        findViewById(R.id.me).setVisibility(View.GONE);
        findViewById(R.id.title2).setVisibility(View.GONE);
        findViewById(R.id.events).setVisibility(View.GONE);

        new RetrieveFriendsListRemoteTask(false).execute(prefManager.getAccessToken(), prefManager
                .getAccessTokenSecret(), String.valueOf(user.getDoubanId()));
    }

    private void loadMyMiniSitesAlbums() {
        ((TextView) findViewById(R.id.title)).setText(R.string.title_my_sites);

        findViewById(R.id.events).setVisibility(View.GONE);
        findViewById(R.id.me).setVisibility(View.GONE);
        findViewById(R.id.title2).setVisibility(View.GONE);
        findViewById(R.id.friends).setVisibility(View.VISIBLE);

        // Minisites come from parsing the user's minisite page, addressed by the login handler,
        // rather than from a token-signed call; this task makes no network check first.
        new RetrieveUserMinisitesRemoteTask().execute("http://www.douban.com/people/"
                + prefManager.getCurrentLoginHandler() + "/minisite");
    }

    private void loadMyOnlineEvents() {
        Log.d(TAG, "to Load the online events");
        ((TextView) findViewById(R.id.title)).setText(R.string.title_my_online_events);
        findViewById(R.id.events).setVisibility(View.VISIBLE);
        findViewById(R.id.me).setVisibility(View.GONE);
        findViewById(R.id.title2).setVisibility(View.GONE);
        findViewById(R.id.friends).setVisibility(View.GONE);
        // The first argument is passed through as the event kind, and the second is parsed to an
        // int in the task.
        new RetrieveUserOnlineEventTask().execute("participate", "0");
    }

    /**
     * Returns null when offline or on failure; onPostExecute then leaves the list unchanged but
     * still stops the spinner.
     */
    private class RetrieveUserOnlineEventTask extends AsyncTask<String, String, List<Event>> {

        @Override
        protected List<Event> doInBackground(String... params) {
            if (isNetworkActive()) {
                try {
                    return DoubanService.getUserOnlineEvents(prefManager.getAccessToken(),
                            prefManager.getAccessTokenSecret(), prefManager
                                    .getCurrentLoginHandler(), params[0], Integer
                                    .parseInt(params[1]));
                } catch (Exception e) {
                    Log.e(TAG, "Fail to retrieve user online event", e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final List<Event> result) {
            if (result != null) {
                ListView events = (ListView) findViewById(R.id.events);

                events.setAdapter(new EventAdapter(getApplicationContext(), 0, result, imageDownloader));

                events.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The tapped event reaches EventDetailActivity through the application
                        // object, not through the intent.
                        final Event event = result.get(position);
                        Intent intent = new Intent(AppMainActivity.this,
                                EventDetailActivity.class);
                        ((DoubanFotoApplication) getApplicationContext()).setCurrentEvent(event);
                        AppMainActivity.this.startActivityForResult(intent, 0);
                    }
                });
            }
            AppMainActivity.this.toggleProgressBar(false);
        }
    }

    /**
     * Fetches friends or contacts: isFriend picks the Connection kind, and it is also passed to
     * the adapter.
     */
    private class RetrieveFriendsListRemoteTask extends
            AsyncTask<String, User, List<User>> {

        private boolean isFriend;

        public RetrieveFriendsListRemoteTask(boolean isFriend) {
            this.isFriend = isFriend;
        }

        @Override
        protected List<User> doInBackground(String... params) {
            List<User> userList = null;
            // Only the two declared checked exceptions are caught here; either one leaves the
            // result null.
            if (isNetworkActive()) {
                try {
                    if (isFriend) {
                        userList = DoubanService.getFriendOrContacts(params[0], params[1],
                                Integer.parseInt(params[2]), Connection.FRIEND, 1);
                    } else {
                        userList = DoubanService.getFriendOrContacts(params[0], params[1],
                                Integer.parseInt(params[2]), Connection.CONTACT, 1);
                    }

                } catch (DoubanOAuthException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            return userList;
        }

        @Override
        protected void onPostExecute(final List<User> result) {
            if (result != null) {
                ListView friendsListView = (ListView) findViewById(R.id.friends_list);
                friendsListView.setCacheColorHint(0xffffffff);
                friendsListView.setSmoothScrollbarEnabled(true);
                // Besides the list, the adapter gets the handler, the preferences and the shared
                // rotate animation.
                friendsListView.setAdapter(new RemoteFriendsAdapter(AppMainActivity.this, handler,
                            prefManager, result, null, isFriend, rotate));
                friendsListView
                        .setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                                // The clicked user is handed to UserAlbumsActivity through the
                                // application object before the activity starts.
                                User user = result.get(position);
                                Intent intent = new Intent(view.getContext(), UserAlbumsActivity.class);
                                ((DoubanFotoApplication) getApplicationContext()).setCurrentUser(user);
                                AppMainActivity.this.startActivityForResult(intent, 0);
                            }
                        });
            }
            AppMainActivity.this.toggleProgressBar(false);
        }

    }

    private class RetrieveUserRecommdationTask extends
            AsyncTask<String, Void, List<Recommendation>> {

        @Override
        protected List<Recommendation> doInBackground(String... params) {
            List<Recommendation> result = null;
            if (isNetworkActive()) {
                try {
                    // Fetches the recommender account's recent recommendations, signed with the
                    // stored tokens.
                    result = DoubanService.getRecentRecommendations(params[0], params[1],
                            recommender.getDoubanId(), recommender, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(final List<Recommendation> result) {
            if (result!=null) {
                ListView recommendList = (ListView) findViewById(R.id.tab_recommend);
                recommendList.setAdapter(new RecommendationAdapter(AppMainActivity.this, handler,
                        prefManager, recommender,result, rotate));

                recommendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // The album object goes through the application object, while the URL,
                        // name and channel go as extras; album_count is fixed at 1 and album_desc
                        // reuses the album name.
                        Recommendation rec = result.get(position);
                        ((DoubanFotoApplication) getApplicationContext()).setCurrentAlbum(rec
                                .getAlbum());
                        Intent intent = new Intent(AppMainActivity.this, AlbumActivity.class);
                        intent.putExtra("album_url", rec.getAlbumUrl());
                        intent.putExtra("album_name", rec.getAlbumName());
                        intent.putExtra("album_count", 1);
                        intent.putExtra("album_desc", rec.getAlbumName());
                        intent.putExtra("channel", Channel.FRIENDS.toString());
                        AppMainActivity.this.startActivityForResult(intent, 1);
                    }
                });
                recommendationLoaded = true;
            }
            toggleProgressBar(false);
        }
    }

    private class RetrieveUserMinisitesRemoteTask extends
            AsyncTask<String, Minisite, List<Minisite>> {

        @Override
        protected List<Minisite> doInBackground(String... params) {
            List<Minisite> list = null;
            try {

                // Any exception leaves the list null, so onPostExecute only stops the spinner.
                list = MiniSiteHtmlParser.parseMinisitesListForUser(params[0]);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onPostExecute(final List<Minisite> result) {
            if (result != null) {
                ListView friendsListView = (ListView) findViewById(R.id.friends_list);
                friendsListView.setAdapter(
                        new MinisiteAdapter(AppMainActivity.this.getBaseContext(), 0, result, imageDownloader));

                friendsListView
                        .setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                                Minisite site = result.get(position);
                                // Host and Site are tested before Minisite, because the last
                                // instanceof Minisite branch matches every element the earlier
                                // checks pass over. Each kind opens its own activity with the same
                                // three extras, under request codes 5, 7 and 6.
                                if (site instanceof Host) {
                                    Intent intent = new Intent(view.getContext(),
                                            HostAlbumActivity.class);

                                    Log.d(TAG,site.getName()+", "+site.getThumbnail()+","+site.getDoubanURL());
                                    intent.putExtra("host_url", site.getDoubanURL());
                                    intent.putExtra("host_name", site.getName());
                                    intent.putExtra("host_thumbnail",site.getThumbnail());

                                    AppMainActivity.this.startActivityForResult(intent, 5);
                                } else if(site instanceof Site){
                                    Intent intent = new Intent(view.getContext(),
                                            SiteAlbumActivity.class);

                                    Log.d(TAG,site.getName()+", "+site.getThumbnail()+","+site.getDoubanURL());
                                    intent.putExtra("host_url", site.getDoubanURL());
                                    intent.putExtra("host_name", site.getName());
                                    intent.putExtra("host_thumbnail",site.getThumbnail());
                                    AppMainActivity.this.startActivityForResult(intent, 7);
                                }else if(site instanceof Minisite){
                                    Intent intent = new Intent(view.getContext(),
                                            MinisiteAlbumActivity.class);

                                    Log.d(TAG,site.getName()+", "+site.getThumbnail()+","+site.getDoubanURL());
                                    intent.putExtra("host_url", site.getDoubanURL());
                                    intent.putExtra("host_name", site.getName());
                                    intent.putExtra("host_thumbnail",site.getThumbnail());
                                    AppMainActivity.this.startActivityForResult(intent, 6);
                                }

                            }
                        });
            }
            AppMainActivity.this.toggleProgressBar(false);
        }

    }

    private class RetrieveSignatureTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            if (isNetworkActive()) {
                try {
                    result = DoubanService.getSignature(params[0], params[1], recommender.getDoubanId());
                } catch (Exception e) {
                    Log.e(TAG, "fail to retrieve signature.", e);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(final String result) {
            // A null or blank result restores the default text, which keeps loadRecommendation
            // asking again on later home clicks. The title only changes if home is still the
            // visible tab.
            signature = (result == null || result.trim().length() == 0) ? getString(R.string.signature) : result;
            if (currentTab == TAB_HOME) {
                ((TextView) findViewById(R.id.title)).setText(signature);
            }
        }

    }

    /**
     * A network that is still connecting counts as active. With no active network this returns
     * false, and the remote tasks then return null without trying.
     */
    private boolean isNetworkActive() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting());
    }

    private void showOauthDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.oauth_title).setMessage(R.string.oauth_message)
                .setPositiveButton(R.string.oauth_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The request token is fetched off the UI thread; the browser opens with it.
                        new AsyncTask<Void, Void, String>() {
                            @Override
                            protected String doInBackground(Void... params) {
                                try {
                                    // A consumer with no token asks for a request token. The
                                    // returned authorization URL gets the request token secret
                                    // appended as parameter g, so onResume can rebuild the
                                    // consumer when the browser returns.
                                    OAuthConsumer consumer = DoubanService.getOAuthConsumer(null, null);
                                    OAuthProvider provider = DoubanService.getOAuthProvider();
                                    return provider.retrieveRequestToken(consumer, CALLBACK_URL) + "?g="
                                            + consumer.getTokenSecret();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e(TAG, "ERROr"+e.getMessage());
                                    return null;
                                }
                            }

                            @Override
                            protected void onPostExecute(String authUrl) {
                                // A null URL means the request failed and was logged, so no
                                // browser is opened.
                                if (authUrl != null) {
                                    AppMainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                            .parse(authUrl)));
                                }
                            }
                        }.execute();
                    }
                }).setNegativeButton(R.string.oauth_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
    }


    private class RetrieveFavoriteCountsTask extends
            AsyncTask<String, Void, Map<FavoriteType, Integer>> {
        private ContentCountListView countListView = null;

        RetrieveFavoriteCountsTask(ContentCountListView countListView) {
            this.countListView = countListView;
        }

        @Override
        protected Map<FavoriteType, Integer> doInBackground(String... params) {
            try {
                // Counts come from the local database, so this task makes no network check.
                return new DatabaseHelper(AppMainActivity.this).getFavoriteTypeCounts();
            } catch (Exception e) {
                Log.e(TAG, "Fail to query favorite counts", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Map<FavoriteType, Integer> result) {
            // The spinner stops before the counts are applied; a null result leaves the list's
            // earlier counts in place.
            toggleProgressBar(false);
            if (result != null) {
                countListView.setCounts(result);
            }
        }
    }

    /**
     * index is the position in MY_DOUBAN_OPTIONS and in the chooser list; title is a string
     * resource id for the header.
     */
    private class Option {
        int index;

        int title;

        Option(int index, int title) {
            this.index = index;
            this.title = title;
        }
    }

    /**
     * Tab click listener here.
     */
    private class RecommendBtnOnClickListener implements View.OnClickListener {
        public void onClick(View v) {
            ((TextView) findViewById(R.id.title)).setText(signature);
            toggleChannel(TAB_HOME);
            loadRecommendation();
        }
    }

    private class MyOwnBtnOnClickListener implements View.OnClickListener {
        /**
         * Before the first load, the header shows the friends title, matching the option that
         * loadMyResource falls back to.
         */
        public void onClick(View v) {
            ((TextView) findViewById(R.id.title))
                    .setText(currentMyDoubanOption != null ? currentMyDoubanOption.title
                            : MY_FRIENDS_OPTION.title);

            toggleChannel(TAB_MY_DOUBAN);
            // The option button's listener is set again on each click. After showDialog,
            // notifyDataSetChanged refreshes the reused chooser list; the null check covers the
            // chooser not being built yet.
            findViewById(R.id.option_button).setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    AppMainActivity.this.showDialog(MY_DOUBAN_SELECTOR);
                    if (mydoubanCategoryAdapter != null) {
                        mydoubanCategoryAdapter.notifyDataSetChanged();
                    }
                }
            });
            // Without authorization the tab still switches, but the OAuth dialog appears instead
            // of a load.
            if (prefManager.authorized()) {
                loadMyResource(currentMyDoubanOption);
            } else {
                showOauthDialog();
            }
        }
    }

    private class FavouriteBtnOnClickListener implements View.OnClickListener {
        public void onClick(View v) {
            ((TextView) findViewById(R.id.title)).setText(R.string.channel_favourite_title);

            toggleChannel(TAB_FAVOURITE);

            LinearLayout favs = (LinearLayout) findViewById(R.id.tab_my_favourite);
            ContentCountListView countList;
            // The first visit builds a spacer, the count list and another spacer in that order, so
            // later visits find the count list at child index 1; changing that order breaks the
            // cast.
            if (favs.getChildCount() == 0) {

                ImageView topSpacer = new ImageView(AppMainActivity.this);
                topSpacer.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.wallpaper_end_spacer));
                favs.addView(topSpacer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));

                countList = new ContentCountListView(AppMainActivity.this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                favs.addView(countList, lp);

                ImageView bottomSpacer = new ImageView(AppMainActivity.this);
                bottomSpacer.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.wallpaper_end_spacer));
                favs.addView(bottomSpacer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
            } else {
                countList = (ContentCountListView) favs.getChildAt(1);
            }
            // Counts are reloaded on every favourites click, not only the first.
            loadFavourite(countList);
        }
    }
}

package com.lordenia.douban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lordenia.douban.persistence.PreferencesManager;
import com.lordenia.douban.standin.DoubanStandIn;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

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
     * Runs the main looper until the background tasks started so far have finished: they share one
     * serial executor, so a task started now finishes after them.
     */
    public static void awaitBackground() throws InterruptedException {
        AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute();
        waitUntil("the background tasks", () -> last.getStatus() == AsyncTask.Status.FINISHED);
    }

    /**
     * Keeps the background executor busy until the latch is counted down, so that what a click
     * does on the main thread alone can be seen.
     */
    public static CountDownLatch holdBackground() throws InterruptedException {
        awaitBackground();
        CountDownLatch release = new CountDownLatch(1);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }
        }.execute();
        return release;
    }

    private static HttpServer pageServer;

    private static final Map<String, String> PAGES = new ConcurrentHashMap<String, String>();

    /**
     * Serves the page, as UTF-8 HTML, at the returned url on this machine (one server for the run);
     * "{page}" in it stands for that url.
     */
    public static synchronized String serve(String html) throws Exception {
        if (pageServer == null) {
            pageServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
            pageServer.createContext("/", exchange -> {
                byte[] body = PAGES.get(exchange.getRequestURI().getPath().replaceFirst("^(/page\\d+/).*", "$1")).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            pageServer.start();
        }
        String url = "http://127.0.0.1:" + pageServer.getAddress().getPort() + "/page" + PAGES.size() + "/";
        PAGES.put(url.substring(url.indexOf("/page")), html.replace("{page}", url));
        return url;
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
     * Logs in as the app does: the menu's Login, OK in the OAuth dialog, the browser's round trip
     * to the callback, which the manifest hands to the main screen. Returns that screen.
     */
    public static AppMainActivity login(AppMainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(Menu.FIRST + 10);
        CountDownLatch held = holdBackground();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the request token is fetched in the background: no browser until it is there
        assertNull(shadowOf(main).getNextStartedActivity());
        held.countDown();
        Intent[] browser = new Intent[1];
        waitUntil("the browser", () -> (browser[0] = shadowOf(main).getNextStartedActivity()) != null);
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(browse(browser[0].getDataString())));
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(callback, 0);
        assertEquals(AppMainActivity.class.getName(), target.activityInfo.name);
        held = holdBackground();
        AppMainActivity back = Robolectric.buildActivity(AppMainActivity.class, callback).setup().get();
        // the access token too: the login is stored once the background has run
        assertFalse(new PreferencesManager(back.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)).authorized());
        held.countDown();
        awaitBackground();
        return back;
    }

    /**
     * Once My Douban shows the friends list, picks the option of its chooser.
     */
    public static void chooseMyDouban(AppMainActivity main, int option) throws Exception {
        ListView friends = (ListView) main.findViewById(R.id.friends_list);
        waitUntil("friends", () -> friends.getAdapter() != null);
        main.findViewById(R.id.option_button).performClick();
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.category_list);
        options.performItemClick(row(options.getAdapter(), option), option, option);
    }

    /**
     * What a browser does with the authorize page: the stand-in approves at once and redirects.
     */
    public static String browse(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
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

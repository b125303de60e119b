package com.lordenia.douban;

import static com.lordenia.douban.TestSupport.row;
import static com.lordenia.douban.TestSupport.text;

import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The run of README: Robolectric stands in for the Android host. It does only the host's part:
 * sends the launcher intent, lets the splash move on, opens the screen the app starts and prints
 * what the home tab shows, fetched from the Douban stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun {

    @Test
    public void run() throws Exception {
        TestSupport.startDouban();
        AppMainActivity main = TestSupport.launch();
        ListView list = (ListView) main.findViewById(R.id.tab_recommend);
        TestSupport.waitUntil("the home tab", () -> list.getAdapter() != null
                && !text(main, R.id.title).equals(main.getString(R.string.signature)));
        System.out.println("== " + main.getClass().getSimpleName() + ": " + text(main, R.id.title));
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            System.out.println((i + 1) + ". " + text(row(adapter, i), R.id.title) + "  |  " + text(row(adapter, i), R.id.signature));
        }
    }
}

/*
 * Tests the hidden-friends screen. setUp inserts three friends into the Friends provider and
 * stores two of their phones, comma-separated, under hideUsers. AsyncTasks run inline, and helpers
 * tap a row's button and pick a dialog choice, idling the main looper after each. "Show again"
 * removes the phone from the preference and the row at once. Choice 2 removes only the phone, so
 * the row stays until the screen loads again.
 */
package com.quametro.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quametro.R;
import com.quametro.providers.ChatContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Settings → hidden friends lists the friends hidden from the contacts list and can show one again. */
@RunWith(RobolectricTestRunner.class)
public class HiddenFriendsTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // AsyncTasks run on the calling thread, so list loads finish before idle() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        friend("15550101", "Ann", "+15550101");
        friend("15550102", "Bob", "+15550102");
        friend("15550103", "Cid", "+15550103");
        // As the contacts list's "hide" stores them, newest first.
        prefs.edit().putString("hideUsers", "+15550103,+15550102").commit();
    }

    private void friend(String id, String name, String phone) {
        ContentValues row = new ContentValues();
        row.put("userid", id);
        row.put("display_name", name);
        row.put("phone", phone);
        row.put("friend", 1);
        app.getContentResolver().insert(ChatContract.Friends.CONTENT_URI, row);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapRow(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // The row view is built from the adapter because the list is never laid out. Its button
        // opens the choice dialog.
        adapter.getView(position, null, list).findViewById(R.id.button_item_friends).performClick();
        idle();
    }

    private static void choose(int index) {
        // Dialog choices are found by an integer tag equal to their index.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(index).performClick();
        idle();
    }

    @Test
    public void showAHiddenFriendAgain() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        ListView rows = settings.screen.getView().findViewById(android.R.id.list);
        // Settings rows are Preference items; the one keyed hidden_friends is clicked to start the
        // hidden list.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object item = rows.getAdapter().getItem(i);
            if (item instanceof android.preference.Preference && "hidden_friends".equals(((android.preference.Preference) item).getKey())) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
            }
        }
        Intent next = shadowOf(settings).getNextStartedActivity();
        FriendsHiddenActivity hidden = Robolectric.buildActivity(FriendsHiddenActivity.class, next).setup().get();
        idle();
        ListView list = hidden.mListView;
        // Only the two phones in hideUsers are listed; the third friend is not.
        assertEquals(2, list.getAdapter().getCount());

        // "Show again" (first choice): the friend leaves the hidden list at once.
        tapRow(list, 0);
        // Row 0 holds +15550102.
        assertEquals("+15550102", hidden.selectedPhone);
        choose(0);
        // Only the other hidden phone remains in the preference.
        assertEquals("+15550103", prefs.getString("hideUsers", null));
        assertEquals(1, hidden.mListView.getAdapter().getCount());
    }

    @Test
    public void unhideOnlyKeepsTheRowUntilTheNextLoad() {
        FriendsHiddenActivity hidden = Robolectric.buildActivity(FriendsHiddenActivity.class).setup().get();
        idle();
        // Row 1 holds +15550103, the phone that choice 2 removes.
        tapRow(hidden.mListView, 1);
        choose(2);
        assertEquals("+15550102", prefs.getString("hideUsers", null));
        // The preference changed, but the loaded row is still shown.
        assertEquals(2, hidden.mListView.getAdapter().getCount());
        hidden.finish();
        FriendsHiddenActivity reopened = Robolectric.buildActivity(FriendsHiddenActivity.class).setup().get();
        idle();
        // A fresh load reads the preference and lists only +15550102.
        assertEquals(1, reopened.mListView.getAdapter().getCount());
    }
}

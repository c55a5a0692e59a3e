/*
 * Fills the friends table directly and opens the contacts page through the chats page's new-chat
 * button. It checks the friend count in the title and search by name or by phone. It also hides a
 * friend through its row menu and shows it again from the hidden-friends screen, reading the
 * hidden list back from the default shared preferences under hideUsers. openFriends is public and
 * static and is reused by the Facebook import test.
 */
package com.quametro.ui.fragments;

import static com.quametro.ui.fragments.ChatsPageTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quametro.R;
import com.quametro.providers.ChatContract;
import com.quametro.ui.FriendsHiddenActivity;
import com.quametro.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The contacts page's friend list: search, and hiding a friend, finding it among the hidden friends and showing it again. */
@RunWith(RobolectricTestRunner.class)
public class HideFriendTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A friends row as the contact sync writes it (ContactManager.syncPlatformContacts). */
    private void friend(String userId, String name) {
        ContentValues v = new ContentValues();
        v.put("userid", userId);
        v.put("phone", "+" + userId);
        v.put("raw_phone", "+" + userId);
        v.put("display_name", name);
        v.put("lookup_key", name.toUpperCase());
        v.put("friend", 1);
        app.getContentResolver().insert(ChatContract.Friends.CONTENT_URI, v);
    }

    private static void layout(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    private String hidden() {
        // Returns null when the preference has never been written.
        return PreferenceManager.getDefaultSharedPreferences(app).getString("hideUsers", null);
    }

    public static ContactsFragment openFriends() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("noneed_login", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ChatsFragment chats = (ChatsFragment) main.mViewPagerAdapter.getFragmentAtIndex(0);
        // The new-chat button must move the pager to page 5, the contacts page, which is returned.
        chats.btnNewChat.performClick();
        assertEquals(5, main.mViewPager.getCurrentItem());
        return (ContactsFragment) main.mViewPagerAdapter.getFragmentAtIndex(5);
    }

    @Test
    public void friendsListCountsFriendsAndSearchFiltersByNameOrPhone() {
        friend("15550101", "Ann");
        friend("15550202", "Bob");
        ContactsFragment contacts = openFriends();
        waitFor(() -> contacts.mFriendsAdapter.getCount() == 2);
        TextView title = contacts.getActivity().findViewById(R.id.title_contacts);
        // The title is written when the friends load finishes, which may come after the count.
        waitFor(() -> (app.getString(R.string.string_contacts) + " (2)").equals(title.getText().toString()));

        // "bo" matches one friend by name, and that row's phone identifies it.
        contacts.mEditSearch.setText("bo");
        waitFor(() -> contacts.mFriendsAdapter.getCount() == 1);
        assertEquals("+15550202", phoneAt(contacts, 0));
        // "0101" matches by phone digits instead. The wait also covers the earlier filter still
        // being shown.
        contacts.mEditSearch.setText("0101");
        waitFor(() -> "+15550101".equals(phoneAt(contacts, 0)) && contacts.mFriendsAdapter.getCount() == 1);
    }

    private static String phoneAt(ContactsFragment contacts, int position) {
        // Reads the adapter's own cursor, so this moves its position. Callers read one row at a
        // time.
        Cursor sorted = contacts.mFriendsAdapter.getCursor();
        sorted.moveToPosition(position);
        return sorted.getString(sorted.getColumnIndex("phone"));
    }

    @Test
    public void hiddenFriendLeavesTheListAndComesBackFromHiddenFriends() {
        friend("100", "Ann");
        friend("200", "Bob");
        ContactsFragment contacts = openFriends();
        waitFor(() -> contacts.mFriendsAdapter.getCount() == 2);

        // Swipe menu of Ann's row, item 0 (hide).
        ListView friends = contacts.mFriendListView;
        layout(friends);
        // The row index of +100 is looked up from the cursor rather than assumed.
        int ann = "+100".equals(phoneAt(contacts, 0)) ? 0 : 1;
        // Header views come first in the list, so the index is shifted past them.
        ViewGroup row = (ViewGroup) friends.getChildAt(friends.getHeaderViewsCount() + ann);
        ((ViewGroup) row.getChildAt(0)).getChildAt(0).performClick();
        // Hiding writes the friend's phone to hideUsers at once, and the list then drops to one
        // friend.
        assertEquals("+100", hidden());
        waitFor(() -> contacts.mFriendsAdapter.getCount() == 1);

        FriendsHiddenActivity hiddenScreen = Robolectric.buildActivity(FriendsHiddenActivity.class).setup().get();
        waitFor(() -> hiddenScreen.mAdapter.getCount() == 1);
        layout(hiddenScreen.mListView);
        // The row's friends button records the selected phone and opens an action sheet.
        hiddenScreen.mListView.getChildAt(0).findViewById(R.id.button_item_friends).performClick();
        assertEquals("+100", hiddenScreen.selectedPhone);
        // Entry 0 of this sheet shows the friend again.
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((ViewGroup) sheet.findViewById(R.id.otherAction)).findViewWithTag(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The preference is left as an empty string rather than removed, and the hidden list
        // empties.
        assertEquals("", hidden());
        waitFor(() -> hiddenScreen.mAdapter.getCount() == 0);
    }
}

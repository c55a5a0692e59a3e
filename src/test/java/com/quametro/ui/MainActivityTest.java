/*
 * Starts the main activity through Robolectric with the extra that skips the login, then checks
 * that its view pager holds exactly six fragments in a fixed order, shows the first one, and that
 * each page is attached with an inflated view.
 */
package com.quametro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.quametro.ui.fragments.CallHistoryFragment;
import com.quametro.ui.fragments.ChatsFragment;
import com.quametro.ui.fragments.ContactsFragment;
import com.quametro.ui.fragments.DiscoverFragment;
import com.quametro.ui.fragments.MoreFragment;
import com.quametro.ui.fragments.SocialFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main screen, opened as Enter opens it, shows its six pages. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsItsPages() {
        // The intent carries the boolean extra that the class comment ties to how Enter opens the
        // screen; setup() then drives the activity through create, start and resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("noneed_login", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        Class<?>[] pages = {ChatsFragment.class, CallHistoryFragment.class, DiscoverFragment.class,
                SocialFragment.class, MoreFragment.class, ContactsFragment.class};
        // The count must match the six expected classes exactly, so adding or removing a page
        // means changing this array in the same order.
        assertEquals(pages.length, main.mViewPager.getAdapter().getCount());
        assertEquals(0, main.mViewPager.getCurrentItem());
        for (int i = 0; i < pages.length; i++) {
            Fragment page = main.mViewPagerAdapter.getFragmentAtIndex(i);
            assertEquals(pages[i], page.getClass());
            // A page counts as shown only when it is attached to the activity and has created its
            // view.
            assertTrue(pages[i].getSimpleName() + " not shown", page.isAdded() && page.getView() != null);
        }
    }
}

/*
 * Clears any current Facebook token and sets the account that sign-in will return. It then opens
 * the main screen on its More page, taps share, and checks for the success toast.
 */
package com.quametro.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.quametro.R;
import com.quametro.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** More → share on Facebook: a user not yet signed in to Facebook signs in, and the share goes on to its result. */
@RunWith(RobolectricTestRunner.class)
public class FacebookShareTest {

    @Test
    public void shareOnFacebookSignsInAndShares() throws Exception {
        // With no current token, sharing has to pass through sign-in first.
        AccessToken.setCurrentAccessToken(null);
        LoginManager.setAccount("fb-token", new JSONObject().put("id", "1001").put("name", "Ann"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MoreFragment more = (MoreFragment) main.mViewPagerAdapter.getFragmentAtIndex(4);
        // Page 4 is made current and the looper is idled so that its pending work runs before the
        // tap.
        main.mViewPager.setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();

        more.getView().findViewById(R.id.button_share_on_facebook).performClick();
        // Sign-in and share are expected to finish within this idle, so the toast is already
        // there.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.string_succ_posted_to_facebook), ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Opens MainActivity on the More tab, taps Help and checks that it starts AdsActivity with
 * hide_signup set, which hides the sign-up button. It then opens AdsActivity without extras and
 * checks that its sign-up button starts SignupActivity.
 */
package com.quametro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.quametro.R;
import com.quametro.ui.fragments.MoreFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Help in the More tab shows the intro pages without the sign-up that a new user sees there. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void helpIsTheIntroWithoutSignUp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Page 4 of the pager holds the MoreFragment. Selecting it and idling creates the
        // fragment's view.
        MoreFragment more = (MoreFragment) main.mViewPagerAdapter.mFragments.get(4);
        main.mViewPager.setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared so the next started activity read is the one started by Help.
        shadowOf(main).clearNextStartedActivities(); // the start-up permission request

        more.getView().findViewById(R.id.button_help).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(AdsActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getBooleanExtra("hide_signup", false));
        AdsActivity pages = Robolectric.buildActivity(AdsActivity.class, help).setup().get();
        // With hide_signup true the button is GONE.
        assertEquals(View.GONE, pages.findViewById(R.id.btn_signup).getVisibility());

        // The first start's intro (from the launcher) offers sign-up.
        AdsActivity intro = Robolectric.buildActivity(AdsActivity.class).setup().get();
        // Without the extra the button is shown and leads to sign-up.
        intro.findViewById(R.id.btn_signup).performClick();
        assertEquals(SignupActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }
}

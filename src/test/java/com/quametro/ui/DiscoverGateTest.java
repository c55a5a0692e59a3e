package com.quametro.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.quametro.R;
import com.quametro.connect.Connect;
import com.quametro.connect.WeLikeUser;
import com.quametro.ui.fragments.DiscoverFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

/** The Discover tab lets a user into Make Friends and People Nearby only with a complete profile. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverGateTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private DiscoverFragment discover;

    @After
    public void forgetProfile() {
        Connect.mSharedInstance = null;
    }

    /** The own profile as the app keeps it on disk, then the Discover tab of a fresh start. */
    private void openDiscover(WeLikeUser profile) {
        profile.userID = "15550100";
        profile.saveOnDisk(app);
        Connect.mSharedInstance = null;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        discover = (DiscoverFragment) main.mViewPagerAdapter.mFragments.get(2);
        main.mViewPager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clearNextStartedActivities(); // the start-up permission request
    }

    private void tap(int id) {
        discover.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The warning shown, after which its button opens the profile editor for that request. */
    private void expectWarning(int message, int requestCode) {
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(message), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EditProfileActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(requestCode, edit.requestCode & 0xffff);
    }

    @Test
    public void withoutAvatarBothAskForOne() {
        WeLikeUser profile = new WeLikeUser();
        profile.userAvatarPath = "null";
        openDiscover(profile);
        tap(R.id.layout_make_friends);
        expectWarning(R.string.string_to_see_makefriend_set_avatar, 1000);
        tap(R.id.layout_nearby);
        expectWarning(R.string.string_to_see_people_nearby_set_avatar, 1001);
    }

    @Test
    public void nearbyAlsoNeedsGenderBirthdayAndStatus() {
        WeLikeUser profile = new WeLikeUser();
        profile.userAvatarPath = "/avatar/15550100.jpg";
        openDiscover(profile);
        tap(R.id.layout_make_friends);
        assertEquals(MakeFriendsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tap(R.id.layout_nearby);
        expectWarning(R.string.string_to_see_people_nearby_set_info, 1002);
    }

    @Test
    public void aCompleteProfileOpensPeopleNearby() {
        WeLikeUser profile = new WeLikeUser();
        profile.userAvatarPath = "/avatar/15550100.jpg";
        profile.userGender = 1;
        profile.userBirth = new Date(0);
        profile.userInfo = "hello";
        openDiscover(profile);
        tap(R.id.layout_nearby);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PeopleNearbyActivity.class.getName(), next.getComponent().getClassName());
    }
}

/*
 * Tests the gate in front of the Discover tab's Make Friends and People Nearby entries. Each test
 * saves its own profile to disk and starts MainActivity afresh on the Discover page. It then taps
 * an entry and expects either the target screen or a warning dialog, whose button opens the
 * profile editor with a request code that names the missing part. Make Friends needs an avatar;
 * People Nearby also needs gender, birthday and status. @After drops the shared Connect instance
 * and the user's registration, so the next test reads its profile from disk again.
 */
package com.quametro.ui;

import static com.quametro.ReplacementServers.register;
import static com.quametro.ReplacementServers.signIn;
import static com.quametro.ReplacementServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.widget.TextView;

import com.quametro.R;
import com.quametro.ReplacementServers;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.connect.Connect;
import com.quametro.connect.WeLikeUser;
import com.quametro.platform.PhoneBookFriendsTest;
import com.quametro.services.InteractorService;
import com.quametro.ui.fragments.DiscoverFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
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
    @ClassRule
    public static final ReplacementServers servers = new ReplacementServers();

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private DiscoverFragment discover;

    @After
    public void forgetProfile() {
        Connect.mSharedInstance = null;
        User.get().clearRegistrationInfo();
    }

    /** The own profile as the app keeps it on disk, then the Discover tab of a fresh start. */
    private void openDiscover(WeLikeUser profile) {
        // The profile is saved under a fixed user id, and the shared Connect is dropped so the new
        // MainActivity reads this profile instead of a cached one.
        profile.userID = "15550100";
        profile.saveOnDisk(app);
        Connect.mSharedInstance = null;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Index 2 of the pager's fragments is Discover; selecting that page and idling makes its
        // views exist before tap looks them up.
        discover = (DiscoverFragment) main.mViewPagerAdapter.mFragments.get(2);
        main.mViewPager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clearNextStartedActivities(); // the start-up permission request
    }

    private void tap(int id) {
        discover.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The warning shown, after which its button opens the profile editor for that request; returns the editor's intent. */
    private Intent expectWarning(int message, int requestCode) {
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(message), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EditProfileActivity.class.getName(), edit.intent.getComponent().getClassName());
        // Only the low 16 bits are compared, since a start made through a fragment can carry extra
        // bits above the request code.
        assertEquals(requestCode, edit.requestCode & 0xffff);
        return edit.intent;
    }

    @Test
    public void withoutAvatarBothAskForOne() {
        WeLikeUser profile = new WeLikeUser();
        // The avatar path is the string "null", which the gate treats as no avatar: both entries
        // warn, with request codes 1000 and 1001.
        profile.userAvatarPath = "null";
        openDiscover(profile);
        tap(R.id.layout_make_friends);
        expectWarning(R.string.string_to_see_makefriend_set_avatar, 1000);
        tap(R.id.layout_nearby);
        expectWarning(R.string.string_to_see_people_nearby_set_avatar, 1001);
    }

    @Test
    public void withoutAvatarTheSavedStatusReachesTheServer() throws Exception {
        WeLikeUser profile = new WeLikeUser();
        profile.userAvatarPath = "null";
        openDiscover(profile);
        tap(R.id.layout_nearby);
        Intent edit = expectWarning(R.string.string_to_see_people_nearby_set_avatar, 1001);
        // A real server user is registered and signed in, so that the save has an account to
        // reach; ANDROID_ID is set before the editor is built.
        JSONObject me = register(4450000000L);
        signIn(app, me); // as the sign-up screens store it: the id too, and the device's id as udid
        User.get().setId(me.getString("id"));
        UserManager.save(app, User.get());
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0a1b");
        EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class, edit).setup().get();
        screen.edit_name.setText("Bo Ray");
        screen.edit_status.setText("At the lake");
        // Services started earlier are cleared, so runStarted handles only the update that the
        // save starts.
        shadowOf(app).clearStartedServices();
        shadowOf(screen).clickMenuItem(Menu.FIRST); // Save, no avatar set
        // Runs the InteractorService command the save queued, then waits until the server's copy
        // of the user carries the new status.
        PhoneBookFriendsTest.runStarted(InteractorService.class);
        String id = me.getString("id");
        waitFor(() -> "At the lake".equals(Connect.getInstance(app).getUser(id).userInfo));
    }

    @Test
    public void nearbyAlsoNeedsGenderBirthdayAndStatus() {
        WeLikeUser profile = new WeLikeUser();
        // With an avatar, Make Friends opens directly, but People Nearby still warns, with request
        // code 1002, because gender, birthday and status are unset.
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
        // Any set birthday passes the gate; the epoch is used here.
        profile.userBirth = new Date(0);
        profile.userInfo = "hello";
        openDiscover(profile);
        tap(R.id.layout_nearby);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PeopleNearbyActivity.class.getName(), next.getComponent().getClassName());
    }
}

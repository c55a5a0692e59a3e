/*
 * Checks the Facebook button on both add-friends screens, the one reached from More and the one
 * shown at sign-up. The @Before method signs in an app user, removes any Facebook access token and
 * sets the account the Facebook sign-in will return. Both tests then share firstTapImports: one
 * tap must run the Facebook sign-in and the friend import, and end in a dialog saying no Facebook
 * friends use the app.
 */
package com.quametro.ui;

import static com.quametro.ReplacementServers.register;
import static com.quametro.ReplacementServers.signIn;
import static com.quametro.ReplacementServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.quametro.R;
import com.quametro.ReplacementServers;
import com.quametro.ui.fragments.FacebookImportTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Add friends (from More, and at sign-up) → Facebook: the first tap, with no Facebook sign-in yet, signs in and imports the friends. */
@RunWith(RobolectricTestRunner.class)
public class AddFriendsFacebookTest {
    @ClassRule
    public static final ReplacementServers servers = new ReplacementServers();

    @Before
    public void signedInWithoutFacebook() throws Exception {
        signIn(RuntimeEnvironment.getApplication(), register(3380000000L));
        AccessToken.setCurrentAccessToken(null); // the other test's Facebook sign-in is gone
        // Gives the Facebook sign-in a token and a profile (an id and a name) to hand back when
        // the tap asks for one.
        LoginManager.setAccount("fb-token-1", new JSONObject().put("id", "100200300").put("name", "Ann"));
    }

    @Test
    public void fromMore() throws Exception {
        AddFriendsActivity screen = Robolectric.buildActivity(AddFriendsActivity.class).setup().get();
        firstTapImports(screen, screen.mHeaderView.findViewById(R.id.button_add_my_friends_facebook));
    }

    @Test
    public void atSignup() throws Exception {
        AddFriendsWithRegistrationActivity screen = Robolectric.buildActivity(AddFriendsWithRegistrationActivity.class).setup().get();
        firstTapImports(screen, screen.findViewById(R.id.button_add_my_friends_facebook));
    }

    /**
     * Taking CommonActionBarActivity lets the same steps serve both screens, because
     * mProgressDialog is read through that common type.
     */
    private static void firstTapImports(CommonActionBarActivity screen, View facebook) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        facebook.performClick();
        // The tap only starts the work; FacebookImportTest.runsTheImport, shared with the fragment
        // tests, is called with the application so the import goes through.
        FacebookImportTest.runsTheImport(app);
        waitFor(() -> screen.mProgressDialog == null); // the import answered
        // The expected text is the none-found message, so this passes only if the import finished
        // and reported no friends who use the app.
        assertEquals(screen.getString(R.string.string_none_of_your_facebook_friends_currently_use_yabb),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}

/*
 * Drives the search screen with a signed-in user and checks that searching for another registered
 * user, first by a formatted phone number and then by id, starts the profile screen for that user.
 * The class rule supplies the servers the app talks to; register creates users there, and signIn
 * stores one as the app's current user before the screen is built.
 */
package com.quametro.ui;

import static com.quametro.ReplacementServers.register;
import static com.quametro.ReplacementServers.signIn;
import static com.quametro.ReplacementServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quametro.R;
import com.quametro.ReplacementServers;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Add friends by search: the hint offers name, phone number or ID; a phone number or an id finds that user, whose profile opens. */
@RunWith(RobolectricTestRunner.class)
public class AddFriendBySearchTest {
    @ClassRule
    public static final ReplacementServers servers = new ReplacementServers();

    @Test
    public void findsAUserByPhoneNumberAndById() throws Exception {
        JSONObject alice = register(4410000000L), bob = register(4420000000L);
        signIn(RuntimeEnvironment.getApplication(), alice);
        AddFriendBySearchActivity screen = Robolectric.buildActivity(AddFriendBySearchActivity.class).setup().get();

        String phone = bob.getString("phone");
        // The first term is the stored phone rewritten as "+", its first two digits, a space and
        // the rest, so the search must cope with a formatted number; a phone string "4420000000"
        // would become "+44 20000000".
        for (String term : new String[] {"+" + phone.substring(0, 2) + " " + phone.substring(2), bob.getString("id")}) {
            screen.mTextSearch.setText(term);
            screen.mHeaderView.findViewById(R.id.button_search).performClick();
            // The search answers asynchronously, so the loop waits until a started activity is
            // queued; getNextStartedActivity then takes it off the queue, so the next term starts
            // with an empty queue.
            waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
            Intent profile = shadowOf(screen).getNextStartedActivity();
            // The term is the assertion message, so a failure names which of the two searches went
            // wrong.
            assertEquals(term, PersonActivity.class.getName(), profile.getComponent().getClassName());
            assertEquals(term, bob.getString("id"), profile.getStringExtra("userID"));
        }
    }
}

/*
 * Exercises calls through the app's VoIP service and the linphone engine it starts: an outgoing
 * call from the call screen, the missed-calls filter of the call history tab, and how the screen
 * reacts to a failed call. setUp gives each test a freshly created YabbVOIPService and a saved
 * account. tearDown destroys the linphone context and the service, so no call or log carries over
 * to the next test. Engine events reach the UI through the main looper, so the tests idle it after
 * each change before asserting.
 */
package com.quametro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.quametro.R;
import com.quametro.ui.fragments.CallHistoryFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneContext;
import org.linphone.LinphoneManager;
import org.linphone.YabbVOIPService;
import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.Core;
import org.linphone.core.Reason;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Calls over the SIP engine stand-in: dial from the call screen, connect, end, and find the call in history. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    private Application app;
    /**
     * Kept so tearDown can destroy the service that setUp created.
     */
    private ServiceController<YabbVOIPService> service;
    /**
     * The engine core, read only after the service exists and the account is saved; the tests
     * drive calls on it directly.
     */
    private Core core;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // As MainActivity.onResume and loginToAsterisk do: the VoIP service starts the engine, then the user's account.
        service = Robolectric.buildService(YabbVOIPService.class).create();
        LinphoneManager.getInstance().saveCreateAccount("1001", "secret", app.getString(R.string.asterisk_server));
        core = LinphoneManager.getCore();
    }

    @After
    public void tearDown() {
        // The context is destroyed before the service, so the next setUp starts from a core with
        // no calls or call logs from this test.
        LinphoneContext.instance().destroy();
        service.destroy();
    }

    /**
     * Runs every task posted to the main looper, which is how call state changes reach the screen.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CallActivity openCallScreen(String phone, String name) {
        Intent intent = new Intent(app, CallActivity.class).putExtra("phone", phone).putExtra("username", name);
        return Robolectric.buildActivity(CallActivity.class, intent).setup().get();
    }

    @Test
    public void dialConnectEndAndSeeItInHistory() {
        // Opening the call screen with a phone extra dials at once, so a current call exists as
        // soon as setup returns.
        CallActivity screen = openCallScreen("1002", "bob");
        Call call = core.getCurrentCall();
        assertEquals(Call.Dir.Outgoing, call.getDir());
        assertEquals("sip:1002@localhost", call.getRemoteAddress().asStringUriOnly());
        assertEquals(Call.State.OutgoingRinging, call.getState());
        assertEquals(app.getString(R.string.string_ringing), screen.txt_call_status.getText().toString());
        assertFalse(screen.btn_message.isEnabled());

        // Accepting on the call object plays the remote side answering; the screen only sees it
        // once the looper runs.
        call.accept();
        idle();
        assertTrue(screen.isConnected);
        assertTrue(screen.btn_message.isEnabled());

        screen.btn_end_call.performClick();
        idle();
        assertEquals(app.getString(R.string.string_endcall), screen.txt_call_status.getText().toString());
        CallLog[] logs = core.getCallLogs();
        assertEquals(1, logs.length);
        assertEquals("1002", logs[0].getToAddress().getUsername());
        assertEquals(Call.Status.Success, logs[0].getStatus());
        // The screen finishes itself on a delay after the call ends, so two seconds of looper time
        // must pass before isFinishing turns true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen.isFinishing());

        CallHistoryFragment history = openHistory();
        assertEquals(1, history.historyList.getAdapter().getCount());
        // The history adapter's first item equals the CallLog the engine reported, so the list
        // shows the engine's own logs.
        assertEquals(logs[0], history.historyList.getAdapter().getItem(0));
    }

    private CallHistoryFragment openHistory() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Index 1 of the pager's fragments is the call history; selecting that page and idling
        // lets it build its list.
        CallHistoryFragment history = (CallHistoryFragment) main.get().mViewPagerAdapter.mFragments.get(1);
        main.get().mViewPager.setCurrentItem(1);
        idle();
        return history;
    }

    @Test
    public void missedFilterShowsOnlyUnansweredIncomingCalls() {
        // Three logs are made: an outgoing call ended unanswered, an incoming call from 1003 ended
        // unanswered, and an incoming call answered and then ended. Only the 1003 call counts as
        // missed, so the filter must leave exactly that one.
        core.invite(new Address("1002", "localhost"), null).terminate();
        core.receiveCall(new Address("1003", "localhost")).terminate();
        Call answered = core.receiveCall(new Address("1004", "localhost"));
        answered.accept();
        answered.terminate();

        CallHistoryFragment history = openHistory();
        assertEquals(3, history.historyList.getAdapter().getCount());
        history.buttonMissed.performClick();
        ListView list = history.historyList;
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("1003", ((CallLog) list.getAdapter().getItem(0)).getFromAddress().getUsername());
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void badGatewayClosesTheScreenAtOnce() {
        CallActivity screen = openCallScreen("1002", "bob");
        // A BadGateway failure must close the screen without the delayed finish, and the toast
        // must name the callee passed as the username extra.
        core.getCurrentCall().fail(Reason.BadGateway);
        idle();
        assertTrue(screen.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("bob"));
    }
}

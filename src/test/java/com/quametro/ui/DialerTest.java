/*
 * Tests the dial pad screen for paid calls. It covers the SIM's country filled in as code and
 * name, typing and erasing, which numbers start a call, picking another country, redialling, and
 * the gate on the call-history tab that opens the pad. setUp sets the SIM country to "de", which
 * the dialer shows as +49 and Germany. Keys are pressed by finding the Digit in the numpad whose
 * label starts with the wanted character. Results are read from the address field and from the
 * activities Robolectric queues.
 */
package com.quametro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quametro.R;
import com.quametro.ui.fragments.CallHistoryFragment;
import com.quametro.ui.views.Digit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneContext;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.YabbVOIPService;
import org.linphone.core.Address;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The paid-call dial pad: its gate, typing on the keys, calling, and redialling the last number. */
@RunWith(RobolectricTestRunner.class)
public class DialerTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The dialer reads the SIM country when it opens, so the country must be set before any
        // dialer is built.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("de");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DialerActivity openDialer() {
        DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class, new Intent(app, DialerActivity.class))
                .setup().get();
        idle();
        return dialer;
    }

    /**
     * Searches the view tree depth-first for the Digit whose label starts with the wanted
     * character, and returns null when there is none.
     */
    private static Digit key(View view, char c) {
        if (view instanceof Digit && ((Digit) view).getText().charAt(0) == c) return (Digit) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Digit found = key(((ViewGroup) view).getChildAt(i), c);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void type(DialerActivity dialer, String keys) {
        for (char c : keys.toCharArray()) key(dialer.findViewById(R.id.numpad), c).performClick();
    }

    private static String address(DialerActivity dialer) {
        return dialer.mAddress.getText().toString();
    }

    @Test
    public void typeANumberAndCallIt() {
        DialerActivity dialer = openDialer();
        // The SIM's country code is filled in and named.
        assertEquals("+49", address(dialer));
        assertEquals("Germany", dialer.txtCountryName.getText().toString());

        type(dialer, "301234567");
        assertEquals("+49301234567", address(dialer));
        dialer.findViewById(R.id.erase).performClick();
        // Erase removes one character from the end.
        assertEquals("+4930123456", address(dialer));

        // A valid number starts CallActivity in dialer mode with the number as both phone and
        // username, and the address is cleared afterwards.
        dialer.mCall.performClick();
        Intent call = shadowOf(dialer).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertTrue(call.getBooleanExtra("dialerMode", false));
        assertEquals("+4930123456", call.getStringExtra("phone"));
        assertEquals("+4930123456", call.getStringExtra("username"));
        assertEquals("", address(dialer));
    }

    @Test
    public void pickAnotherCountry() {
        ActivityController<DialerActivity> controller =
                Robolectric.buildActivity(DialerActivity.class, new Intent(app, DialerActivity.class)).setup();
        DialerActivity dialer = controller.get();
        dialer.findViewById(R.id.layoutCountryName).performClick();
        // The country picker is started for a result and given the current calling code, 49,
        // without the plus.
        ShadowActivity.IntentForResult pick = shadowOf(dialer).getNextStartedActivityForResult();
        assertEquals("49", pick.intent.getStringExtra("idd"));

        SelectCountryActivity picker = Robolectric.buildActivity(SelectCountryActivity.class, pick.intent).setup().get();
        ListView list = picker.findViewById(android.R.id.list);
        // Finds the position of the entry whose country code is GB.
        int uk = 0;
        while (!"GB".equals(picker.entries.get(uk).ccode)) uk++;
        // performItemClick needs a row view, so one is built from the adapter at that position;
        // the pick finishes the picker.
        list.performItemClick(list.getAdapter().getView(uk, null, list), uk, uk);
        assertTrue(picker.isFinishing());

        shadowOf(dialer).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The address is checked after a pause and resume, the cycle that a real return from the
        // picker would also bring.
        controller.pause().resume();
        assertEquals("+44", address(dialer));
        assertEquals(picker.entries.get(uk).country, dialer.txtCountryName.getText().toString());
    }

    @Test
    public void localNumbersGetTheCountryCodeAndBadNumbersAreNotCalled() {
        DialerActivity dialer = openDialer();
        // A long press on erase clears the whole address, including the +49 filled in on open.
        dialer.findViewById(R.id.erase).performLongClick();
        assertEquals("", address(dialer));

        // A national number: the trunk zero goes, the SIM country's code comes first.
        type(dialer, "030123456");
        dialer.mCall.performClick();
        // For example, 030123456 loses its leading 0 and gains 49, giving +4930123456.
        assertEquals("+4930123456", shadowOf(dialer).getNextStartedActivity().getStringExtra("phone"));

        // Too few digits after the country code: no call, the number stays for correction.
        type(dialer, "00000");
        dialer.mCall.performClick();
        assertNull(shadowOf(dialer).getNextStartedActivity());
        assertEquals("00000", address(dialer));

        // A star in a local number: no call, the number stays for correction.
        dialer.findViewById(R.id.erase).performLongClick();
        type(dialer, "0301*4567");
        dialer.mCall.performClick();
        assertNull(shadowOf(dialer).getNextStartedActivity());
        assertEquals("0301*4567", address(dialer));

        // Four characters or fewer ask for a redial, which needs the call engine: without it nothing happens.
        dialer.findViewById(R.id.erase).performLongClick();
        type(dialer, "12");
        dialer.mCall.performClick();
        assertNull(shadowOf(dialer).getNextStartedActivity());
        assertEquals("12", address(dialer));
    }

    @Test
    public void anEmptyCallButtonRedialsTheLastPaidCall() {
        // A running VoIP service with a saved dialer account leaves one earlier call to 4930123456
        // in the engine's log.
        ServiceController<YabbVOIPService> service = Robolectric.buildService(YabbVOIPService.class).create();
        try {
            LinphoneManager.getInstance().saveDialerAccount("5550100", "secret", "localhost");
            LinphoneManager.getCore().invite(new Address("4930123456", "localhost"), null).terminate();

            DialerActivity dialer = openDialer();
            dialer.findViewById(R.id.erase).performLongClick();
            // With an empty address, the call button fills in the last called number instead of
            // calling.
            dialer.mCall.performClick();
            assertEquals("4930123456", address(dialer));
            assertNull(shadowOf(dialer).getNextStartedActivity());
        } finally {
            // Resets the static dialer configuration and destroys the engine and the service, so
            // later tests open the dialer without a call engine.
            LinphonePreferences.dialerPrxCfg = null;
            LinphoneContext.instance().destroy();
            service.destroy();
        }
    }

    @Test
    public void theDialPadOpensOnlyWithAPinAndCredit() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CallHistoryFragment history = (CallHistoryFragment) main.mViewPagerAdapter.mFragments.get(1);
        main.mViewPager.setCurrentItem(1);
        idle();
        shadowOf(main).clearNextStartedActivities(); // the start-up permission request

        history.btnDialer.performClick();
        // With no PIN saved, the tap only shows the no-PIN toast; with a PIN but no credit it
        // shows the no-credit toast; only with both does DialerActivity start.
        assertEquals(app.getString(R.string.string_you_have_no_valid_pin), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // PIN and balance as the server's profile answer stores them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("YABBOUT_PIN", "5550100").commit();
        history.btnDialer.performClick();
        assertEquals(app.getString(R.string.string_you_have_no_credit), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // A credit of 2.5 is enough to open the pad.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("CREDIT_AMOUNT", 2.5f).commit();
        history.btnDialer.performClick();
        assertEquals(DialerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}

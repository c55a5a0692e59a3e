/*
 * Drives three purchase flows: a coin pack from the More page, the one-month subscription, and
 * call credit. Each test waits until its screen reports it can buy, taps through, and then waits
 * for the cancellation toast. The servers rule is shared by all three tests, and the coin test
 * also checks that the balance stays at zero.
 */
package com.quametro.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.quametro.R;
import com.quametro.ReplacementServers;
import com.quametro.manager.GiftManager;
import com.quametro.ui.fragments.CommonFragment;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Coins, a subscription and call credit, bought from their screens, reach the billing stand-in, which ends each flow unpaid. */
@RunWith(RobolectricTestRunner.class)
public class UnpaidPurchasesTest {
    @ClassRule
    public static final ReplacementServers servers = new ReplacementServers();

    /**
     * Each flow here is expected to end with exactly this toast text.
     */
    private static final String CANCELLED = "User has cancelled Purchase!";

    /**
     * Polls up to 400 times with 50 ms sleeps, about 20 seconds, idling the main looper on each
     * pass so posted callbacks and toasts run. The final assertion fails with "timed out" if the
     * condition never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("timed out", true, condition.getAsBoolean());
    }

    @Test
    public void coinsFromTheMorePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("noneed_login", true)).setup().get();
        // Page 4 of the main pager is the page carrying the coins button.
        CommonFragment more = (CommonFragment) main.mViewPagerAdapter.getFragmentAtIndex(4);
        more.getView().findViewById(R.id.button_coins).performClick();
        waitFor(() -> more.isAvailableBuy);
        // The coin packs are shown in the most recent popup window, and item 0 is the first pack.
        GridView packs = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.grid_balance);
        packs.performItemClick(null, 0, 0);
        waitFor(() -> CANCELLED.equals(ShadowToast.getTextOfLatestToast()));
        // No coins may be credited when the purchase ends cancelled.
        assertEquals(0, GiftManager.getInstance(app).getCoinAmount());
    }

    @Test
    public void aSubscription() throws Exception {
        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        waitFor(() -> screen.isAvailableBuy);
        // Selects the one-month row before continuing to the purchase.
        screen.findViewById(R.id.layout1month).performClick();
        screen.findViewById(R.id.btnContinue).performClick();
        waitFor(() -> CANCELLED.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void callCredit() throws Exception {
        YabbOutActivity screen = Robolectric.buildActivity(YabbOutActivity.class).setup().get();
        waitFor(() -> screen.isAvailableBuy);
        screen.findViewById(R.id.btnBuy).performClick();
        waitFor(() -> CANCELLED.equals(ShadowToast.getTextOfLatestToast()));
    }
}

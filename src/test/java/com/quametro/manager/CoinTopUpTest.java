/*
 * Registers a fresh phone user on the replacement servers, then gives GiftManager a top-up whose
 * signature is not one that billing made. It checks that no coins appear either locally or in the
 * server's balance. Both calls answer through callbacks, and the "none" marker tells a missing
 * answer apart from a null one.
 */
package com.quametro.manager;

import static com.quametro.ReplacementServers.get;
import static com.quametro.ReplacementServers.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.quametro.ReplacementServers;
import com.quametro.api.User;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** The servers' replacement grants nothing that billing did not pay. */
@RunWith(RobolectricTestRunner.class)
public class CoinTopUpTest {
    @ClassRule
    public static final ReplacementServers servers = new ReplacementServers();

    @Test
    public void anUnsignedPurchaseGrantsNoCoins() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The microseconds mod 10^7 give each run a new number; e.g. 1234567 gives 3361234567.
        String phone = String.valueOf(3360000000L + (System.nanoTime() / 1000) % 10000000L);
        // The first register only asks for a code, and the debug endpoint gives that code back.
        // The second register, with the udid and the code, returns the id, pass and pin.
        post("cmd=register&json=1&phone=" + phone);
        String code = get("https://localhost/debug/code?for=phone:" + phone);
        JSONObject data = new JSONObject(post("cmd=register&json=1&udid=0a1b&phone=" + phone + "&code=" + code)).getJSONObject("data");
        User user = User.get();
        user.setPhone(data.getString("id"));
        user.setPass(data.getString("pass"));
        user.setPin(data.getString("pin"));
        user.setUdid("0a1b");
        GiftManager gifts = GiftManager.getInstance(app);

        String order = "{\"productId\":\"coins_100\",\"purchaseState\":0,\"purchaseToken\":\"t-" + phone + "\"}";
        AtomicReference<Object> reply = new AtomicReference<>("none");
        gifts.topUp("coins_100", order, "bm90IGEgc2lnbmF0dXJl", reply::set);
        waitFor(() -> !"none".equals(reply.get()));
        // A refused purchase answers with null.
        assertNull(reply.get());
        assertEquals(0, gifts.getCoinAmount());

        AtomicReference<Object> balance = new AtomicReference<>("none");
        gifts.updateBalance(balance::set);
        waitFor(() -> !"none".equals(balance.get()));
        // The server's balance must also be 0, so nothing was credited on its side either.
        assertEquals("0", ((JSONObject) balance.get()).getJSONObject("data").getString("coins"));
    }

    /**
     * Polls up to 400 times at 50 ms, about 20 seconds. The main looper is idled each round so
     * that callbacks posted to it run. The final assertion fails if the condition never held.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}

/*
 * Checks a paid sticker pack's page under Robolectric. With no purchase, the download button
 * leaves the pack unpurchased with state 0. With a purchase recorded in PaidPurchases, the manager
 * marks the pack purchased and the page's button reads download. setUp clears
 * StickerManager.sInstance and builds one pack from JSON. tearDown clears both the purchases and
 * the singleton, since both are static and would otherwise carry state into other tests.
 */
package com.quametro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.PaidPurchases;
import com.quametro.R;
import com.quametro.api.domain.StickerPack;
import com.quametro.manager.StickerManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A paid sticker pack's page (opened from the sticker shop list): unpaid it grants nothing, a bought pack is unlocked. */
@RunWith(RobolectricTestRunner.class)
public class StickerPackPurchaseTest {

    private Application app;
    private StickerPack pack;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Cleared so that no manager built in another test is reused here.
        StickerManager.sInstance = null;
        // The pack's iapref is KungFuKoala, while aBoughtPackIsUnlocked records the purchase under
        // kungfukoala.
        pack = new StickerPack(new JSONObject("{\"sticker_pack_id\":\"KungFuKoala\",\"sticker_pack_name\":\"Kung Fu Koala\","
                + "\"sticker_pack_iapref\":\"KungFuKoala\",\"sticker_pack_price\":\"0.99\",\"stickers\":["
                + "{\"sticker_id\":\"1\",\"sticker_name\":\"kick\",\"sticker_key\":\"KungFuKoala-1\"}]}"));
    }

    @After
    public void tearDown() {
        PaidPurchases.clear();
        StickerManager.sInstance = null;
    }

    private StickerPackDetailActivity openPack() {
        // As StickerPackListFragment opens it on a tap in the list.
        Intent intent = new Intent(app, StickerPackDetailActivity.class).putExtra("sticker_pack", pack);
        StickerPackDetailActivity page = Robolectric.buildActivity(StickerPackDetailActivity.class, intent).setup().get();
        // Idling lets work posted while the page starts finish before the page is used.
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    @Test
    public void unpaidStoreGrantsNothing() {
        StickerPackDetailActivity page = openPack();
        // The click happens with no purchase recorded, so the state must stay at 0 and the pack
        // must stay unpurchased.
        page.findViewById(R.id.btnDownload).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(StickerManager.getInstance(app).isPurchasedForStickerPack(pack));
        assertEquals(0, StickerManager.getInstance(app).getStickerPurchasedState(pack));
    }

    @Test
    public void aBoughtPackIsUnlocked() throws Exception {
        // The purchase is recorded before the page opens; opening and finishing the page is enough
        // for the manager to count it.
        PaidPurchases.buy("kungfukoala", "token-1");
        openPack().finish();
        assertTrue(StickerManager.getInstance(app).isPurchasedForStickerPack(pack));

        // Next time the page offers the download instead of the price.
        StickerPackDetailActivity again = openPack();
        // On the next opening the button text must equal string_download.
        assertEquals(app.getString(R.string.string_download),
                ((android.widget.Button) again.findViewById(R.id.btnDownload)).getText().toString());
    }
}

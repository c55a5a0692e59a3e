/*
 * Opens the sticker shop under Robolectric against ReplacementServers, waits until its free list
 * fragment holds packs, then checks that pack 3 named Warm is among them. Each pack is turned into
 * an "id name" string so that a failure prints the whole list.
 */
package com.quametro.ui;

import static com.quametro.ReplacementServers.waitFor;
import static org.junit.Assert.assertTrue;

import com.quametro.ReplacementServers;
import com.quametro.api.domain.StickerPack;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The sticker shop's free list shows the catalogue's free packs that are not the default one. */
@RunWith(RobolectricTestRunner.class)
public class StickerShopTest {
    @ClassRule
    public static final ReplacementServers servers = new ReplacementServers();

    @Test
    public void theFreeListShowsTheFreePack() throws Exception {
        StickerShopActivity shop = Robolectric.buildActivity(StickerShopActivity.class).setup().get();
        // waitFor polls because the list fills only after the servers answer; the fragment's field
        // is read directly.
        waitFor(() -> !shop.mStickerFreePackListFragment.mStickerPacks.isEmpty());
        List<String> free = new ArrayList<>();
        for (StickerPack pack : shop.mStickerFreePackListFragment.mStickerPacks) free.add(pack.packId + " " + pack.name);
        // free.toString() is the failure message, showing every pack that was listed.
        assertTrue(free.toString(), free.contains("3 Warm"));
    }
}

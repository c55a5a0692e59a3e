package com.quametro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.quametro.api.domain.StickerPack;
import com.quametro.manager.StickerManager;
import com.quametro.ui.list.AnimatedMessage;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

/**
 * The bundled sticker pack: at start the app unpacks assets/ChillyBear.zip, and with the pack list the server
 * sent earlier (kept under "saved_sticker") chat messages find those stickers.
 */
@RunWith(RobolectricTestRunner.class)
public class StickersTest {

    private static final String CATALOGUE = "[{\"sticker_pack_id\":\"ChillyBear\",\"sticker_pack_name\":\"Chilly Bear\","
            + "\"default\":1,\"stickers\":["
            + "{\"sticker_id\":\"1\",\"sticker_name\":\"hi\",\"sticker_key\":\"ChillyBear-1\"},"
            + "{\"sticker_id\":\"2\",\"sticker_name\":\"yes\",\"sticker_key\":\"ChillyBear-2\"},"
            + "{\"sticker_id\":\"3\",\"sticker_name\":\"no\",\"sticker_key\":\"ChillyBear-3\"},"
            + "{\"sticker_id\":\"4\",\"sticker_name\":\"bye\",\"sticker_key\":\"ChillyBear-4\"}]}]";

    private Application app;
    private File packDir;

    @Before
    public void startTheApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh process: no manager yet (a static from an earlier test would hold that test's files).
        StickerManager.sInstance = null;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("saved_sticker", CATALOGUE).commit();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Robolectric.buildActivity(Enter.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // The unpacking runs on its own thread.
        packDir = new File(app.getFilesDir(), "STICKERPACK_LIVE/ChillyBear");
        long deadline = System.currentTimeMillis() + 10_000;
        while (count(packDir) < 9 && System.currentTimeMillis() < deadline) Thread.sleep(50);
    }

    @After
    public void forgetManager() {
        StickerManager.sInstance = null;
    }

    private static int count(File dir) {
        String[] names = dir.list();
        return names == null ? 0 : names.length;
    }

    private StickerPack pack() throws Exception {
        return new StickerPack(new JSONArray(CATALOGUE).getJSONObject(0));
    }

    @Test
    public void bundledStickersShowInMessages() throws Exception {
        assertEquals(9, count(packDir));
        assertTrue(AnimatedMessage.isAnimatedMessage("<ChillyBear-2>"));
        BitmapDrawable still = (BitmapDrawable) AnimatedMessage.getDrawable(app, "<ChillyBear-2>", false);
        assertNotNull(still.getBitmap());
        assertEquals(2, StickerManager.getInstance(app).getStickerPurchasedState(pack()));
    }

    @Test
    public void stickerRules() throws Exception {
        StickerManager stickers = StickerManager.getInstance(app);
        // Only keys of the pack list are stickers; the built-in animations need none.
        assertFalse(AnimatedMessage.isAnimatedMessage("<ChillyBear-9>"));
        assertNull(AnimatedMessage.getDrawable(app, "<ChillyBear-9>", false));
        assertTrue(AnimatedMessage.isAnimatedMessage("<ANIM-smiley01>"));
        assertNotNull(AnimatedMessage.getDrawable(app, "<ANIM-smiley01>", false));

        // A pack folder missing any file counts as not downloaded: the free pack is offered for download again.
        assertTrue(new File(packDir, "ChillyBear_3.gif").delete());
        assertEquals(1, stickers.getStickerPurchasedState(pack()));
    }
}

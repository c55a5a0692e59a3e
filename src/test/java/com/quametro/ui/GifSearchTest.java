/*
 * Opens GifActivity, waits for its progress bar to hide, and checks the trending GIF ids. It then
 * searches "happy" through the keyboard's search action, checks that the progress bar shows, and
 * after it hides again checks the ids found. The local waitFor polls the condition and idles the
 * main looper between tries.
 */
package com.quametro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.quametro.ReplacementServers;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The GIF screen shows the trending GIFs, and a search shows the GIFs found by its words (the GIF search's host is mapped to the servers' replacement). */
@RunWith(RobolectricTestRunner.class)
public class GifSearchTest {
    @ClassRule
    public static final ReplacementServers servers = new ReplacementServers();

    @Test
    public void aSearchShowsTheGifsFoundByItsWords() throws Exception {
        GifActivity screen = Robolectric.buildActivity(GifActivity.class).setup().get();
        waitFor(() -> screen.mProgressBar.getVisibility() == View.GONE);
        // Trending ids in adapter order, as the replacement server returns them.
        assertEquals(Arrays.asList("g101", "g102", "g103", "g104"), shown(screen));

        screen.m_editText.setText("happy");
        screen.m_editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The progress bar shows as soon as the search action fires, before results arrive.
        assertEquals(View.VISIBLE, screen.mProgressBar.getVisibility());
        waitFor(() -> screen.mProgressBar.getVisibility() == View.GONE);
        assertEquals(Arrays.asList("g103", "g104"), shown(screen));
    }

    private static List<String> shown(GifActivity screen) {
        List<String> ids = new ArrayList<>();
        // Collects each adapter item's gifID in list order.
        for (int i = 0; i < screen.mGifListAdapter.getCount(); i++) ids.add(screen.mGifListAdapter.getItem(i).gifID);
        return ids;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 tries 50 ms apart, about 20 s. Idling the main looper lets posted results
        // reach the adapter.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A final check, so a timeout fails the test instead of returning quietly.
        assertTrue("timed out", condition.getAsBoolean());
    }
}

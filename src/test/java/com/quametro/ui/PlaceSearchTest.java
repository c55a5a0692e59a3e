/*
 * Opens the location screen under Robolectric and starts a place search, either by submitting
 * typed words or by handing the screen a location fix. It then polls until the search has ended
 * and compares the list's row texts with the expected place names. The first two rows are the
 * screen's fixed send-location and hide-places entries, and the found places follow them.
 */
package com.quametro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;

import com.quametro.R;
import com.quametro.ReplacementServers;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The location screen lists the places its search finds (the places search's host is mapped to the servers' replacement). */
@RunWith(RobolectricTestRunner.class)
public class PlaceSearchTest {
    /**
     * As a class rule, the replacement servers wrap both tests once, so every search during the
     * class gets its answers from them.
     */
    @ClassRule
    public static final ReplacementServers servers = new ReplacementServers();

    @Test
    public void aSearchListsThePlacesNamedByItsWords() throws Exception {
        ViewLocationActivity screen = Robolectric.buildActivity(ViewLocationActivity.class).setup().get();
        screen.mEditSearch.setText("cafe berlin");
        // Calling onEditorAction with the search action stands in for pressing the keyboard's
        // search key on the typed words.
        screen.mEditSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        assertEquals(Arrays.asList(screen.getString(R.string.string_send_your_location), screen.getString(R.string.string_hide_places),
                "Cafe am Brunnen", "Cafe Rotes Rathaus", "Zoo Cafe"), rowsOnceFound(screen));
    }

    @Test
    public void aLocationFixListsThePlacesNearIt() throws Exception {
        ViewLocationActivity screen = Robolectric.buildActivity(ViewLocationActivity.class).setup().get();
        Location fix = new Location("gps");
        fix.setLatitude(52.5219);
        fix.setLongitude(13.4132);
        // Passing the fix straight to the listener bypasses any location provider, so the search
        // runs near 52.5219, 13.4132.
        screen.OnLocationCompleteListener(fix);

        List<String> rows = rowsOnceFound(screen);
        // subList(2, size) drops the two fixed rows, so only the nearby places are compared, in
        // their listed order.
        assertEquals(Arrays.asList("Cafe am Brunnen", "Buchladen Mitte", "Cafe Rotes Rathaus"), rows.subList(2, rows.size()));
    }

    /** The list's rows, each trimmed, once the search has ended and listed its places. */
    private static List<String> rowsOnceFound(ViewLocationActivity screen) throws InterruptedException {
        // Polls at most 400 times with 50 ms sleeps, about 20 seconds, while isSearching is true
        // or the list holds no more than the two fixed rows. Each pass drains the main looper so
        // that results posted back from the search are applied.
        for (int i = 0; i < 400 && (screen.isSearching || screen.listAdapter.getCount() <= 2); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The loop's condition is checked once more, so a timeout fails with a message instead of
        // comparing a partial list.
        assertTrue("timed out", !screen.isSearching && screen.listAdapter.getCount() > 2);
        // Rows are read from the ListView's own adapter, and trim() removes surrounding whitespace
        // from each item's text.
        ListAdapter adapter = screen.listviewSearchItems.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) rows.add(adapter.getItem(i).toString().trim());
        return rows;
    }
}

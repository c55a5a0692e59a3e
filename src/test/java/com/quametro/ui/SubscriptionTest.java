/*
 * Opens the subscription screen against the test servers and waits for its product catalogue. It
 * then selects each of the three rows in turn and checks that the catalogue entry the screen would
 * buy for that row names that row's month count.
 */
package com.quametro.ui;

import static com.quametro.ReplacementServers.waitFor;
import static org.junit.Assert.assertEquals;

import com.quametro.R;
import com.quametro.ReplacementServers;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The subscription screen's three rows (12, 6, 1 months) each find their product in the catalogue it loads. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    @ClassRule
    public static final ReplacementServers servers = new ReplacementServers();

    @Test
    public void eachRowHasItsProduct() throws Exception {
        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        waitFor(() -> screen.productArray != null);
        String[] months = {"12", "6", "1"};
        for (int row = 0; row < 3; row++) {
            // The inline array lists the row layouts in the same order as months, so each loop
            // index pairs a row with its expected month count.
            screen.findViewById(new int[] {R.id.layout12month, R.id.layout6month, R.id.layout1month}[row]).performClick();
            // The product that buy() takes for the chosen row.
            String ref = screen.productArray.getJSONObject(2 - screen.selectedSubscription).getString("ref");
            // The regex drops leading non-digits, keeps the first digit run followed by "month"
            // and drops the rest, so "sub_12month_x" becomes "12month". A ref without that shape
            // comes back unchanged and fails, with the ref itself as the message.
            assertEquals(ref, months[row] + "month", ref.replaceAll("\\D*(\\d+)(month).*", "$1$2"));
        }
    }
}

/*
 * Checks that the badges screen, opened after a signed-in user posts a photo, lists the server's
 * badge levels in order, with only the first-post badge reached. The screen asks for its badges by
 * starting InteractorService. The test takes that started intent, runs the service's handler
 * itself, then waits for the screen's list to fill.
 */
package com.quametro.ui;

import static com.quametro.ReplacementServers.register;
import static com.quametro.ReplacementServers.signIn;
import static com.quametro.ReplacementServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;

import com.quametro.ReplacementServers;
import com.quametro.api.domain.BadgeItem;
import com.quametro.connect.Connect;
import com.quametro.services.InteractorService;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The badges screen lists the server's badge levels, the first post's badge unlocked once the user has posted. */
@RunWith(RobolectricTestRunner.class)
public class BadgesTest {
    @ClassRule
    public static final ReplacementServers servers = new ReplacementServers();

    @Test
    public void aPostUnlocksTheFirstPostBadge() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signIn(app, register(4440000000L));
        // An 8×8 bitmap is enough to make a post; the picture's content plays no part in the
        // badge.
        Connect.getInstance(app).postPhoto("Hello", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

        BadgesActivity screen = Robolectric.buildActivity(BadgesActivity.class).setup().get();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null); // the screen asks for the badges
        Intent command = shadowOf(app).getNextStartedService();
        // Robolectric records started services instead of running them, so the service is built
        // with the captured intent and onHandleIntent is called directly.
        Robolectric.buildService(InteractorService.class, command).create().get().onHandleIntent(command);
        waitFor(() -> !screen.mBadgeList.isEmpty());

        List<String> shown = new ArrayList<>();
        // Each badge becomes "title:levelok", for example "First post:1", so one list comparison
        // checks the order and which badges are reached.
        for (BadgeItem b : screen.mBadgeList) shown.add(b.leveltitle + ":" + b.levelok);
        assertEquals(Arrays.asList("First post:1", "On the map:0", "Friendly:0", "Liked:0", "Popular:0", "Followed:0"), shown);
    }
}

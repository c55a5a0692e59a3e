package com.quametro.ui;

import static com.quametro.ReplacementServers.register;
import static com.quametro.ReplacementServers.signIn;
import static com.quametro.ReplacementServers.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.quametro.ReplacementServers;
import com.quametro.services.InteractorService;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Feedback: Send delivers the text to the servers' replacement, and the screen closes once it is taken. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    @ClassRule
    public static final ReplacementServers servers = new ReplacementServers();

    @Test
    public void sentFeedbackClosesTheScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signIn(app, register(4430000000L));
        FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class, new Intent(app, FeedbackActivity.class).putExtra("rating", 4))
                .setup().get();
        screen.m_textFeedback.setText("Works well");
        shadowOf(screen).clickMenuItem(2); // Send

        Intent command = shadowOf(app).getNextStartedService();
        Robolectric.buildService(InteractorService.class, command).create().get().onHandleIntent(command);
        waitFor(screen::isFinishing);
    }
}

package com.quametro;

import static org.junit.Assert.assertTrue;

import com.quametro.ui.Enter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherStarts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof YabbApplication);
        Robolectric.buildActivity(Enter.class).setup();
    }
}

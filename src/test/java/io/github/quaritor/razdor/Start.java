package io.github.quaritor.razdor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric, as the README's start command does: the launcher intent
 * creates MainActivity, the host creates its surface and gives the window focus, and the log of
 * the engine stand-in is printed. Its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> app = Host.launch();
        Host.createSurface(Host.surface(app.get()), 1080, 2340);
        app.windowFocusChanged(true);
        app.pause().stop().destroy();
    }
}

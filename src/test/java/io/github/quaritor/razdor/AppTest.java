/*
 * Checks through Robolectric that the launcher intent builds the layout MainActivity hosts, and
 * that lifecycle, surface, key and touch events reach the engine in the order they happen, as read
 * back from the QuadNative log by Host.engine. It also checks that a keyboard inset shrinks the
 * surface by exactly the inset's height.
 */
package io.github.quaritor.razdor;

import android.graphics.Insets;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-3: the start, the game surface and the keyboard-aware layout. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void launchHostsSurfaceInLayoutAndLifecycleReachesEngine() {
        ActivityController<MainActivity> app = Host.launch();
        ViewGroup content = app.get().findViewById(android.R.id.content);
        View root = content.getChildAt(0);
        assertTrue(root instanceof ResizingLayout);
        assertTrue(((ViewGroup) root).getChildAt(0) instanceof QuadSurface);
        // Stopping logs no engine line, so three lifecycle steps after resume add only two
        // entries.
        app.pause().stop().destroy();
        assertEquals(Arrays.asList("activityOnCreate MainActivity", "activityOnResume", "activityOnPause", "activityOnDestroy"), Host.engine());
    }

    @Test
    public void surfaceKeysAndTouchesReachEngine() {
        MainActivity activity = Host.launch().get();
        QuadSurface surface = Host.surface(activity);
        Host.createSurface(surface, 640, 480);
        // Dispatched to the activity, the keys reach the surface because its constructor requested
        // focus; 29 is KEYCODE_A and 97 the character 'a' that getUnicodeChar gives for it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        long now = SystemClock.uptimeMillis();
        // A single pointer going down logs action 0, which is ACTION_DOWN, then pointer id 0 and
        // its coordinates.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The callbacks are called directly, as the system would when the window goes away, so the
        // destroy line lands last.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
        assertEquals(Arrays.asList("activityOnCreate MainActivity", "activityOnResume", "surfaceOnSurfaceCreated", "surfaceOnSurfaceChanged 640x480",
                "surfaceOnKeyDown 29 97", "surfaceOnKeyUp 29 97", "surfaceOnTouch 0 0 10.0 20.0", "surfaceOnSurfaceDestroyed"), Host.engine());
    }

    @Test
    public void keyboardInsetShrinksSurface() {
        MainActivity activity = Host.launch().get();
        QuadSurface surface = Host.surface(activity);
        int before = surface.getHeight();
        WindowInsets keyboard = new WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build();
        ((View) surface.getParent()).dispatchApplyWindowInsets(keyboard);
        shadowOf(Looper.getMainLooper()).idle();
        // The surface must be taller than the inset for the height difference to be exactly 300.
        assertTrue(before > 300);
        assertEquals(before - 300, surface.getHeight());
    }
}

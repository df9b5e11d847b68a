/*
 * Robolectric tests that drive MainActivity through Host and check what Android records in its
 * window, insets controller, input method, clipboard and audio shadows. They cover immersive mode,
 * full screen, keep awake, hiding for exit, the soft keyboard, the clipboard, volume keys and the
 * display mode. VotedSurface is installed as the Surface shadow through @Config, so the frame rate
 * the app votes for on its game surface can be read back. Each test launches a fresh activity with
 * Host.launch().
 */
package io.github.quaritor.razdor;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurface;

import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 19-26: the window, the keyboard, the clipboard, the volume keys and the refresh rate. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WindowTest.VotedSurface.class)
public class WindowTest {
    /**
     * A bitmask of inset types the window asks to show; callers mask it with systemBars() to
     * ignore other types.
     */
    private static int requestedVisible(Window window) {
        return window.getInsetsController().getRequestedVisibleTypes();
    }

    @Test
    public void immersiveHidesBarsAndComesBackWithFocus() {
        // The controller is kept, not just the activity, so the test can deliver focus changes.
        ActivityController<MainActivity> app = Host.launch();
        Window window = app.get().getWindow();
        app.get().razdorSetImmersive(true);
        assertFalse(window.decorFitsSystemWindows());
        assertEquals(0, requestedVisible(window) & WindowInsets.Type.systemBars());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, window.getInsetsController().getSystemBarsBehavior());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, window.getAttributes().layoutInDisplayCutoutMode);
        // A swipe shows the bars while the focus is away.
        window.getInsetsController().show(WindowInsets.Type.systemBars());
        // The bars were shown by hand above, so finding them hidden again proves that regaining
        // focus re-applies immersive mode.
        app.windowFocusChanged(true);
        assertEquals(0, requestedVisible(window) & WindowInsets.Type.systemBars());
        app.get().razdorSetImmersive(false);
        assertTrue(window.decorFitsSystemWindows());
        // Leaving immersive mode asks to show the navigation bar only; the status bar stays
        // requested hidden.
        assertEquals(WindowInsets.Type.navigationBars(), requestedVisible(window) & WindowInsets.Type.systemBars());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT, window.getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void fullScreenTurnsOnAndOff() {
        MainActivity activity = Host.launch().get();
        activity.setFullScreen(true);
        // Turning full screen off is checked only through decor fitting, not through this flag.
        assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS));
        assertFalse(activity.getWindow().decorFitsSystemWindows());
        activity.setFullScreen(false);
        assertTrue(activity.getWindow().decorFitsSystemWindows());
    }

    @Test
    public void keepAwakeSetsAndClearsFlag() {
        MainActivity activity = Host.launch().get();
        activity.razdorKeepAwake(true);
        assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        activity.razdorKeepAwake(false);
        assertFalse(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    @Test
    public void hideForExitMovesTaskBackWithoutFinishing() {
        MainActivity activity = Host.launch().get();
        activity.razdorHideForExit();
        // The task goes to the back while the activity stays alive, not finishing.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void keyboardShowsAndHidesForSurface() {
        MainActivity activity = Host.launch().get();
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        activity.showKeyboard(true);
        assertTrue(shadowOf(input).isSoftInputVisible());
        activity.showKeyboard(false);
        assertFalse(shadowOf(input).isSoftInputVisible());
    }

    @Test
    public void clipboardTextRoundTripsAndIsNullWithoutClip() {
        MainActivity activity = Host.launch().get();
        // With no clip ever set, the getter returns null rather than an empty string.
        assertNull(activity.getClipboardText());
        activity.setClipboardText("copied");
        assertEquals("copied", activity.getClipboardText());
        // setClipboardText labels its clip "label", read back from the clipboard service.
        assertEquals("label", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getDescription().getLabel());
    }

    @Test
    public void volumeKeysAdjustMusicAndOtherKeysPassOn() {
        MainActivity activity = Host.launch().get();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Starting at 5 with no flags makes one volume step visible as 6.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
        // Down and up are both consumed, yet the volume rises only once, from 5 to 6.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        // Non-volume keys reach the engine: 62 is KEYCODE_SPACE and 32 is the space character's
        // code.
        assertTrue(Host.engine().contains("surfaceOnKeyDown 62 32"));
        // 24 is KEYCODE_VOLUME_UP, so the volume key never reached the engine.
        assertFalse(Host.engine().toString().contains("surfaceOnKeyDown 24"));
    }

    /** Keeps the rate that the app votes for on a surface, which Android hands to the compositor. */
    @Implements(Surface.class)
    public static class VotedSurface extends ShadowSurface {
        /**
         * Static, so a value set in one test remains until the next vote overwrites it.
         */
        static float rate;

        @Implementation
        protected void setFrameRate(float frameRate, int compatibility, int changeFrameRateStrategy) {
            rate = frameRate;
        }
    }

    @Test
    public void windowAndSurfacePreferFastestModeAtThisResolution() {
        ActivityController<MainActivity> app = Host.launch();
        MainActivity activity = app.get();
        // Offers modes of 60, 120 and 90 Hz. The test expects the chosen id to be one above the
        // returned mode's id, matching the 120 Hz mode.
        int id = Host.offerModes(activity, 60f, 120f, 90f).getModeId();
        // The preferred mode and rate are checked only after focus arrives.
        app.windowFocusChanged(true);
        assertEquals(id + 1, activity.getWindow().getAttributes().preferredDisplayModeId);
        assertEquals(120f, activity.getWindow().getAttributes().preferredRefreshRate, 0f);
        // The compositor's part: a surface for the game surface's holder.
        Surface surface = new Surface(new SurfaceTexture(false));
        // Any call other than getSurface returns null.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] { SurfaceHolder.class },
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
        // Fires surfaceCreated on every callback registered with the view's fake holder, as
        // Android would when the surface appears.
        for (SurfaceHolder.Callback callback : shadowOf(Host.surface(activity)).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(holder);
        assertEquals(120f, VotedSurface.rate, 0f);
        // The view itself also asks for the high frame-rate category.
        assertEquals(View.REQUESTED_FRAME_RATE_CATEGORY_HIGH, Host.surface(activity).getRequestedFrameRate(), 0f);
    }
}

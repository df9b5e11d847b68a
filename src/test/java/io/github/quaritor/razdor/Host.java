package io.github.quaritor.razdor;

import android.app.Application;
import android.content.Intent;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host's part that the tests and the launcher share: starting the app as the launcher
 * does, and the surface that a device's compositor would create.
 */
final class Host {
    private Host() {
    }

    /** Launches MainActivity with the manifest's launcher intent and takes it to resumed. */
    static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    static QuadSurface surface(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (QuadSurface) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Creates the surface at a size, as the system does once the window is laid out. */
    static void createSurface(QuadSurface surface, int width, int height) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(android.graphics.PixelFormat.RGBA_8888, width, height);
    }

    /**
     * Plays a display that offers modes at its current resolution with these rates, in this
     * order and numbered on from the current mode's id, and a faster one at twice the resolution.
     * Returns the mode the display is in.
     */
    static Display.Mode offerModes(MainActivity activity, float... rates) {
        Display.Mode now = activity.getDisplay().getMode();
        int width = now.getPhysicalWidth();
        int height = now.getPhysicalHeight();
        Display.Mode[] modes = new Display.Mode[rates.length + 1];
        for (int i = 0; i < rates.length; i++) modes[i] = new Display.Mode(now.getModeId() + i, width, height, rates[i]);
        modes[rates.length] = new Display.Mode(now.getModeId() + rates.length, width * 2, height * 2, 144f);
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
        return now;
    }

    /** What the engine stand-in has received so far, oldest first. */
    static List<String> engine() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QuadNative")) lines.add(item.msg);
        return lines;
    }
}

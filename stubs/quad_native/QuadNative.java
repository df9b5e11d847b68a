/*
 * A plain stand-in for the game engine's Java bridge. In the real engine these methods are native
 * code; here each one only writes one log line with what it received, so that a run shows the
 * activity, the surface and the input reaching the engine. It renders nothing.
 */
package quad_native;

import android.app.Activity;
import android.util.Log;
import android.view.Surface;

public final class QuadNative {
    /** The log tag of every line written here. */
    private static final String TAG = "QuadNative";

    public static void activityOnCreate(Activity activity) {
        Log.i(TAG, "activityOnCreate " + activity.getClass().getSimpleName());
    }

    public static void activityOnResume() {
        Log.i(TAG, "activityOnResume");
    }

    public static void activityOnPause() {
        Log.i(TAG, "activityOnPause");
    }

    public static void activityOnDestroy() {
        Log.i(TAG, "activityOnDestroy");
    }

    public static void surfaceOnSurfaceCreated(Surface surface) {
        Log.i(TAG, "surfaceOnSurfaceCreated");
    }

    public static void surfaceOnSurfaceChanged(Surface surface, int width, int height) {
        Log.i(TAG, "surfaceOnSurfaceChanged " + width + "x" + height);
    }

    public static void surfaceOnSurfaceDestroyed(Surface surface) {
        Log.i(TAG, "surfaceOnSurfaceDestroyed");
    }

    public static void surfaceOnKeyDown(int keyCode, int character) {
        Log.i(TAG, "surfaceOnKeyDown " + keyCode + " " + character);
    }

    public static void surfaceOnKeyUp(int keyCode, int character) {
        Log.i(TAG, "surfaceOnKeyUp " + keyCode + " " + character);
    }

    public static void surfaceOnTouch(int action, int pointerId, float x, float y) {
        Log.i(TAG, "surfaceOnTouch " + action + " " + pointerId + " " + x + " " + y);
    }
}

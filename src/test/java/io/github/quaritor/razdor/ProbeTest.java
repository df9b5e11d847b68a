/*
 * Checks the one-line reports MainActivity gives about the device, display, memory, heat and safe
 * area, and the folder paths it gives. Each test first sets the device state through Robolectric
 * shadows or a broadcast, then matches the report by prefix, suffix, pattern or whole string, so
 * fields that vary with the host are left unchecked.
 */
package io.github.quaritor.razdor;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Display;
import android.view.InsetsState;
import android.view.RoundedCorner;
import android.view.RoundedCorners;
import android.view.ViewRootImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4-9: the device, display, memory and thermal probes, the safe area and the folders. */
@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void deviceInfoIsOneLineOfPairsWithQuotesReplaced() {
        ShadowBuild.setManufacturer("Acme");
        // The model's double quotes come out as single quotes, so each value can stay wrapped in
        // double quotes.
        ShadowBuild.setModel("Phone \"Pro\"");
        String info = Host.launch().get().razdorDeviceInfo();
        assertTrue(info, info.startsWith("manufacturer=\"Acme\" model=\"Phone 'Pro'\" device="));
        assertTrue(info, info.contains(" sdk=35 ram_mb="));
        assertTrue(info, info.endsWith(" low_memory=false low_ram_device=false"));
    }

    @Test
    public void displayInfoReportsModesAndRatesAtThisResolution() {
        MainActivity activity = Host.launch().get();
        // The first offered mode takes the current mode's id, so the display stays at 60 Hz.
        Display.Mode now = Host.offerModes(activity, 60f, 120f, 90f, 60f);
        String info = activity.razdorDisplayInfo();
        String size = now.getPhysicalWidth() + "x" + now.getPhysicalHeight();
        // Rates 60, 120, 90 and 60 at the current resolution report as the distinct sorted list
        // 60.0,90.0,120.0 with top at 120.0; the 144 Hz mode at twice the resolution is left out
        // of both.
        assertTrue(info, info.startsWith("mode=" + size + "@60.0 top=" + size + "@120.0 rates=60.0,90.0,120.0 pref_mode="));
        assertTrue(info, info.endsWith(" frame_cap=0 density=" + activity.getResources().getDisplayMetrics().density));
    }

    @Test
    public void memInfoReportsHeapsAndSystemMemory() {
        MainActivity activity = Host.launch().get();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 512 MiB and 64 MiB given in bytes report as avail_mb=512 and threshold_mb=64, so bytes
        // are divided by 1024 * 1024.
        memory.availMem = 512L * 1024 * 1024;
        memory.threshold = 64L * 1024 * 1024;
        memory.lowMemory = true;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        String info = activity.razdorMemInfo();
        assertTrue(info, info.matches("java_used_mb=\\d+ java_max_mb=\\d+ native_heap_mb=\\d+ avail_mb=512 threshold_mb=64 low_memory=true"));
    }

    @Test
    public void thermalInfoGivesBatteryDegreesOrNa() {
        MainActivity activity = Host.launch().get();
        shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);
        // EXTRA_TEMPERATURE is in tenths of a degree, so 312 reports as 31.2; status=2 is
        // THERMAL_STATUS_MODERATE.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));
        String info = activity.razdorThermalInfo();
        assertTrue(info, info.startsWith("status=2 headroom="));
        assertTrue(info, info.endsWith(" power_save=false battery_c=31.2"));
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        // A sticky battery broadcast without a temperature reports na.
        assertTrue(activity.razdorThermalInfo().endsWith(" battery_c=na"));
    }

    @Test
    public void safeAreaGivesCornerRadiiInDocumentedOrder() {
        MainActivity activity = Host.launch().get();
        // The window manager's part: the display's rounded corners reach the window's insets.
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        // A copy of the controller's current state, so only the rounded corners change.
        InsetsState state = new InsetsState(root.getInsetsController().getState(), true);
        state.setRoundedCorners(new RoundedCorners(new RoundedCorner[] {
                new RoundedCorner(RoundedCorner.POSITION_TOP_LEFT, 10, 10, 10),
                new RoundedCorner(RoundedCorner.POSITION_TOP_RIGHT, 11, 469, 11),
                new RoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT, 12, 468, 788),
                new RoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT, 13, 13, 787) }));
        root.getInsetsController().onStateChanged(state);
        // Recomputes the window insets so the new corners reach the views before the looper runs.
        ReflectionHelpers.callInstanceMethod(root, "getWindowInsets", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        shadowOf(Looper.getMainLooper()).idle();
        // Radii set as 10 top-left, 11 top-right, 12 bottom-right and 13 bottom-left come out as
        // 10,11,13,12 after four zeros: top-left, top-right, bottom-left, bottom-right.
        assertEquals("0,0,0,0,10,11,13,12", activity.razdorSafeArea());
    }

    @Test
    public void foldersAreTheAppsCacheAndExternalFiles() {
        MainActivity activity = Host.launch().get();
        // Both folders are given as absolute paths; the files folder is the external one with no
        // type.
        assertEquals(activity.getCacheDir().getAbsolutePath(), activity.razdorCacheDir());
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), activity.razdorFilesDir());
    }
}

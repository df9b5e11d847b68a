/*
 * Hosts the native game surface and exposes Java services that native code reaches through public
 * methods on this activity. Most services run on the caller's thread or a worker thread and return
 * plain strings: device, display, memory and thermal probes, blocking HTTP transfers, APK
 * installation, and file import and export. Work that needs the UI thread or a system dialog is
 * posted with runOnUiThread or started with startActivityForResult. The result is written later
 * into a volatile field, which the caller polls through a matching outcome method that returns ""
 * while nothing has arrived. Lifecycle callbacks forward to QuadNative, re-apply immersive mode
 * and the preferred refresh rate, and route volume keys to the music stream.
 */
package io.github.quaritor.razdor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.RoundedCorner;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

import quad_native.QuadNative;

public class MainActivity extends Activity {
    static {
        // Runs once when the class is first loaded, so the native razdorOnPause declared below is
        // bound before any lifecycle callback can call it.
        System.loadLibrary("razdor");
    }

    /**
     * The game surface, set in onCreate and used later by the keyboard and frame-rate code, so
     * those calls need onCreate to have run first.
     */
    private QuadSurface view;
    private static final String RAZDOR_INSTALL_ACTION = "io.github.quaritor.razdor.INSTALL_STATUS";
    private static final String RAZDOR_INSTALL_TOKEN = "io.github.quaritor.razdor.INSTALL_TOKEN";
    /**
     * Ensures the install receiver is registered only once per activity, however many installs are
     * started.
     */
    private boolean razdorInstallReceiverRegistered = false;
    /**
     * Random token for the most recent install session. Each new install replaces it, so status
     * broadcasts from earlier sessions no longer match and are ignored.
     */
    private String razdorInstallToken = null;
    /**
     * Written by the receiver on the main thread and read and cleared by razdorInstallOutcome,
     * which may run on another thread. volatile makes the written value visible to the polling
     * thread.
     */
    private volatile String razdorInstallOutcome = "";

    /**
     * Receives the PackageInstaller status for committed sessions. It can fire several times per
     * session: first with a pending user action and later with the final result.
     */
    private final BroadcastReceiver razdorInstallReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Only broadcasts carrying the token of the current install session are handled.
            String expected = razdorInstallToken;
            String actual = intent.getStringExtra(RAZDOR_INSTALL_TOKEN);
            // A broadcast with no token, or with one from an older session, is dropped before
            // anything is read from it.
            if (expected == null || actual == null || !expected.equals(actual)) return;
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            // The installer needs user consent. The confirmation intent carried in the extras is
            // launched here, and a further broadcast follows once the user answers.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                @SuppressWarnings("deprecation") Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null && razdorIsSystemInstaller(context, confirm)) {
                    // Clears every URI-grant flag so the launched intent carries no URI
                    // permissions granted by this app. FLAG_ACTIVITY_NEW_TASK is then OR-ed in,
                    // leaving all other flags unchanged.
                    confirm.setFlags((confirm.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)) | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(confirm);
                }
            } else if (status == PackageInstaller.STATUS_SUCCESS) {
                razdorInstallOutcome = "installed";
            } else {
                String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                // STATUS_FAILURE_ABORTED, which is what the user declining gives, maps to
                // "cancelled". Any other status gives "failed: " plus the installer's message,
                // which may be null and then reads "failed: null". The toast shows the same
                // message.
                razdorInstallOutcome = status == PackageInstaller.STATUS_FAILURE_ABORTED ? "cancelled" : "failed: " + message;
                Toast.makeText(context, "Razdor: " + message, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Only an intent with the install-confirmation action passes. If it resolves to an activity,
     * that activity's app must carry FLAG_SYSTEM. An intent that resolves to nothing returns true.
     */
    private boolean razdorIsSystemInstaller(Context context, Intent intent) {
        if (!"android.content.pm.action.CONFIRM_INSTALL".equals(intent.getAction())) return false;
        ResolveInfo resolved = context.getPackageManager().resolveActivity(intent, 0);
        if (resolved == null || resolved.activityInfo == null) return true;
        return (resolved.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Builds a 32-character lowercase hex string from 16 random bytes. %02x formats a negative
     * byte as its unsigned value, for example -1 as "ff", so every byte gives exactly two
     * characters.
     */
    private String razdorNewToken() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 16; i++) token.append(String.format("%02x", bytes[i]));
        return token.toString();
    }

    /**
     * Returns the last install result once, then resets it to "", so a poller sees "installed",
     * "cancelled" or "failed: …" one time and "" afterwards.
     */
    public String razdorInstallOutcome() {
        String outcome = razdorInstallOutcome;
        razdorInstallOutcome = "";
        return outcome;
    }

    public String razdorCacheDir() {
        return getCacheDir().getAbsolutePath();
    }

    /**
     * Prefers the app-specific external files directory. It falls back to internal storage when
     * getExternalFilesDir returns null, for example when shared storage is unavailable.
     */
    public String razdorFilesDir() {
        java.io.File files = getExternalFilesDir(null);
        return (files != null ? files : getFilesDir()).getAbsolutePath();
    }

    /**
     * The probe lambdas used by razdorInfo. They write into the shared builder themselves and
     * return "", so appending their return value adds nothing.
     */
    private interface RazdorMethod {
        String get() throws Exception;
    }

    /**
     * Appends one key=value pair, with a space before every pair except the first. Two pairs give,
     * for example, "sdk=33 ram_mb=7629".
     */
    private static void razdorPut(StringBuilder out, String key, String value) {
        if (out.length() > 0) out.append(' ');
        out.append(key).append('=').append(value);
    }

    /**
     * Isolates each probe. Any Throwable, including a NoSuchFieldError on an older platform, is
     * swallowed, so only that probe's keys are missing. Pairs a probe wrote before it failed stay
     * in the output.
     */
    private static void razdorInfo(StringBuilder out, RazdorMethod method) {
        try {
            out.append(method.get());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Quotes a value so it can hold spaces and still parse as one token. Double quotes inside
     * become single quotes, so a"b turns into "a'b". Null becomes "".
     */
    private static String razdorText(String value) {
        return "\"" + (value == null ? "" : value.replace('"', '\'')) + "\"";
    }

    private static String razdorMode(Display.Mode mode) {
        return mode.getPhysicalWidth() + "x" + mode.getPhysicalHeight() + "@" + mode.getRefreshRate();
    }

    /**
     * Returns one line such as manufacturer="…" model="…" sdk=33 ram_mb=7629 low_memory=false
     * low_ram_device=false. Each group is probed separately so one failure does not drop the rest.
     */
    public String razdorDeviceInfo() {
        final StringBuilder out = new StringBuilder();
        razdorInfo(out, () -> { razdorPut(out, "manufacturer", razdorText(Build.MANUFACTURER)); return ""; });
        razdorInfo(out, () -> { razdorPut(out, "model", razdorText(Build.MODEL)); return ""; });
        razdorInfo(out, () -> { razdorPut(out, "device", razdorText(Build.DEVICE)); return ""; });
        razdorInfo(out, () -> { razdorPut(out, "hardware", razdorText(Build.HARDWARE)); return ""; });
        razdorInfo(out, () -> {
            // The SoC fields exist only from API 31, so the soc key is simply absent on older
            // devices.
            if (Build.VERSION.SDK_INT >= 31) razdorPut(out, "soc", razdorText(Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL));
            return "";
        });
        razdorInfo(out, () -> {
            razdorPut(out, "android", razdorText(Build.VERSION.RELEASE));
            razdorPut(out, "sdk", String.valueOf(Build.VERSION.SDK_INT));
            return "";
        });
        razdorInfo(out, () -> {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(info);
            // Integer division into MiB truncates, so 8,000,000,000 bytes reports 7629.
            razdorPut(out, "ram_mb", String.valueOf(info.totalMem / (1024 * 1024)));
            razdorPut(out, "low_memory", String.valueOf(info.lowMemory));
            razdorPut(out, "low_ram_device", String.valueOf(manager.isLowRamDevice()));
            return "";
        });
        return out.toString();
    }

    /**
     * Reports the current and fastest display modes, every refresh rate offered at the current
     * resolution, the window's preferred mode and rate, the frame cap and the density. Mode-based
     * keys are skipped when no Display can be obtained.
     */
    public String razdorDisplayInfo() {
        final StringBuilder out = new StringBuilder();
        // getDisplay on the activity exists only from API 30. Older versions use the window
        // manager's default display, and a failure here yields null.
        final Display display = razdorInfoLazy(() -> Build.VERSION.SDK_INT >= 30 ? getDisplay() : getWindowManager().getDefaultDisplay());
        if (display != null) {
            razdorInfo(out, () -> { razdorPut(out, "mode", razdorMode(display.getMode())); return ""; });
            razdorInfo(out, () -> {
                Display.Mode top = razdorTopMode(display);
                if (top != null) razdorPut(out, "top", razdorMode(top));
                return "";
            });
            razdorInfo(out, () -> {
                Display.Mode mode = display.getMode();
                // The TreeSet sorts the rates and drops duplicates. Modes at 60, 120, 90 and 60 Hz
                // give "rates=60.0,90.0,120.0".
                java.util.TreeSet<Float> rates = new java.util.TreeSet<>();
                for (Display.Mode candidate : display.getSupportedModes()) {
                    if (candidate.getPhysicalWidth() == mode.getPhysicalWidth() && candidate.getPhysicalHeight() == mode.getPhysicalHeight()) rates.add(candidate.getRefreshRate());
                }
                StringBuilder list = new StringBuilder();
                for (float rate : rates) {
                    if (list.length() > 0) list.append(',');
                    list.append(rate);
                }
                razdorPut(out, "rates", list.toString());
                return "";
            });
        }
        razdorInfo(out, () -> {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            razdorPut(out, "pref_mode", String.valueOf(params.preferredDisplayModeId));
            // preferredRefreshRate is reported only from API 30. pref_mode is always reported, and
            // 0 there means no mode has been requested.
            if (Build.VERSION.SDK_INT >= 30) razdorPut(out, "pref_rate", String.valueOf(params.preferredRefreshRate));
            return "";
        });
        razdorInfo(out, () -> { razdorPut(out, "frame_cap", String.valueOf(razdorFrameCap())); return ""; });
        razdorInfo(out, () -> { razdorPut(out, "density", String.valueOf(getResources().getDisplayMetrics().density)); return ""; });
        return out.toString();
    }

    public String razdorMemInfo() {
        StringBuilder out = new StringBuilder();
        razdorInfo(out, () -> {
            Runtime runtime = Runtime.getRuntime();
            razdorPut(out, "java_used_mb", String.valueOf((runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)));
            razdorPut(out, "java_max_mb", String.valueOf(runtime.maxMemory() / (1024 * 1024)));
            return "";
        });
        razdorInfo(out, () -> { razdorPut(out, "native_heap_mb", String.valueOf(Debug.getNativeHeapAllocatedSize() / (1024 * 1024))); return ""; });
        razdorInfo(out, () -> {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(info);
            razdorPut(out, "avail_mb", String.valueOf(info.availMem / (1024 * 1024)));
            razdorPut(out, "threshold_mb", String.valueOf(info.threshold / (1024 * 1024)));
            razdorPut(out, "low_memory", String.valueOf(info.lowMemory));
            return "";
        });
        return out.toString();
    }

    /**
     * Reports thermal status, headroom, power-save mode and battery temperature as key=value
     * pairs. Each key is dropped on API levels that lack it.
     */
    public String razdorThermalInfo() {
        StringBuilder out = new StringBuilder();
        PowerManager power = razdorInfoLazy(() -> (PowerManager) getSystemService(Context.POWER_SERVICE));
        if (power != null) {
            razdorInfo(out, () -> {
                if (Build.VERSION.SDK_INT >= 29) razdorPut(out, "status", String.valueOf(power.getCurrentThermalStatus()));
                return "";
            });
            razdorInfo(out, () -> {
                // Asks for the headroom forecast 10 seconds ahead; the call exists from API 30.
                if (Build.VERSION.SDK_INT >= 30) razdorPut(out, "headroom", String.valueOf(power.getThermalHeadroom(10)));
                return "";
            });
            razdorInfo(out, () -> { razdorPut(out, "power_save", String.valueOf(power.isPowerSaveMode())); return ""; });
        }
        razdorInfo(out, () -> {
            Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery != null) {
                // Registering a null receiver for the sticky battery broadcast just returns its
                // last intent. The temperature is in tenths of a degree Celsius, so 312 becomes
                // 31.2. A missing extra gives "na".
                int tenths = battery.getIntExtra(android.os.BatteryManager.EXTRA_TEMPERATURE, -1);
                razdorPut(out, "battery_c", tenths < 0 ? "na" : String.valueOf(tenths / 10.0));
            }
            return "";
        });
        return out.toString();
    }

    /**
     * Runs a probe that produces an object. Any failure returns null, and callers then skip the
     * keys that depend on that object.
     */
    private <T> T razdorInfoLazy(RazdorProbe<T> probe) {
        try {
            return probe.get();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private interface RazdorProbe<T> {
        T get() throws Exception;
    }

    /**
     * Returns eight comma-separated integers: the left, top, right and bottom cutout insets, then
     * the top-left, top-right, bottom-left and bottom-right corner radii. Below API 31 the output
     * is "0,80,0,0,-1,-1,-1,-1" style, with -1 for each radius. It returns "" if the decor view
     * has no insets yet, as before it is attached.
     */
    @TargetApi(29)
    public String razdorSafeArea() {
        WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
        if (insets == null) return "";
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        // Cutout insets stay 0 when the device has no cutout or runs below API 28.
        if (Build.VERSION.SDK_INT >= 28) {
            DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null) {
                left = cutout.getSafeInsetLeft();
                top = cutout.getSafeInsetTop();
                right = cutout.getSafeInsetRight();
                bottom = cutout.getSafeInsetBottom();
            }
        }
        int topLeft = -1;
        int topRight = -1;
        int bottomLeft = -1;
        int bottomRight = -1;
        // Corner radii are read only from API 31, by RoundedCorner's positions. -1 means a radius
        // could not be read.
        if (Build.VERSION.SDK_INT >= 31) {
            topLeft = razdorCornerRadius(insets, RoundedCorner.POSITION_TOP_LEFT);
            topRight = razdorCornerRadius(insets, RoundedCorner.POSITION_TOP_RIGHT);
            bottomLeft = razdorCornerRadius(insets, RoundedCorner.POSITION_BOTTOM_LEFT);
            bottomRight = razdorCornerRadius(insets, RoundedCorner.POSITION_BOTTOM_RIGHT);
        }
        return left + "," + top + "," + right + "," + bottom + "," + topLeft + "," + topRight + "," + bottomLeft + "," + bottomRight;
    }

    /**
     * Looks up getRoundedCorner by reflection and returns its radius, 0 when the platform reports
     * no rounded corner at that position, or -1 when the method is missing or fails.
     */
    private int razdorCornerRadius(WindowInsets insets, int position) {
        try {
            java.lang.reflect.Method method = insets.getClass().getMethod("getRoundedCorner", int.class);
            Object corner = method.invoke(insets, position);
            if (corner == null) return 0;
            java.lang.reflect.Method radius = corner.getClass().getMethod("getRadius");
            return (Integer) radius.invoke(corner);
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Shared cancel-all counter. Every download records its value at start and counts as cancelled
     * once the counter has moved on.
     */
    private static final AtomicLong razdorDownloadGeneration = new AtomicLong();
    /**
     * Active downloads keyed by destination path, so a single file's download can be cancelled. A
     * concurrent map, because downloads and cancels run on different threads.
     */
    private static final java.util.Map<String, RazdorDownload> razdorDownloads = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Pairs a connection with a per-download cancel flag. The flag is volatile because it is set
     * from the cancelling thread and read by the copy loop.
     */
    private static final class RazdorDownload {
        final java.net.HttpURLConnection connection;
        volatile boolean cancelled;

        RazdorDownload(java.net.HttpURLConnection connection) {
            this.connection = connection;
        }
    }

    /**
     * Cancels every download at once. Bumping the generation marks them all as cancelled, and
     * disconnecting unblocks any read that is waiting on the network.
     */
    public void razdorDownloadCancel() {
        razdorDownloadGeneration.incrementAndGet();
        for (RazdorDownload download : razdorDownloads.values()) download.connection.disconnect();
    }

    /**
     * Cancels only the download writing to dest, if one is running. Downloads started later for
     * other paths are unaffected.
     */
    public void razdorDownloadCancelPath(String dest) {
        RazdorDownload download = razdorDownloads.get(dest);
        if (download != null) {
            download.cancelled = true;
            download.connection.disconnect();
        }
    }

    /**
     * True when a cancel-all happened after this download started, or when its own flag is set. A
     * null download is checked against the generation only.
     */
    private static boolean razdorDownloadCancelled(long generation, RazdorDownload download) {
        return razdorDownloadGeneration.get() != generation || (download != null && download.cancelled);
    }

    /**
     * Returns the total length after the last slash of a Content-Range header. "bytes 0-99/1234"
     * gives 1234. A missing header, no slash, or a "*" total gives -1.
     */
    private static long contentRangeTotal(String header) {
        if (header == null) return -1;
        int slash = header.lastIndexOf('/');
        if (slash < 0) return -1;
        try {
            return Long.parseLong(header.substring(slash + 1).trim());
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    /**
     * Downloads urlString into dest, truncating any earlier file. A fromByte of 0 or more requests
     * a byte range. Returns "" when a whole file is complete, "206 <total>" when a range is
     * complete, "200" when the server ignored the range, or "HTTP <code>[ retry-after <v>]",
     * "cancelled", "timeout: …", "stalled: …" or the exception text.
     */
    public String razdorDownload(String urlString, String dest, int connectS, int deadlineS, long fromByte, long toByte) {
        // Captured before any work, so a cancel-all that lands during connection setup is still
        // noticed.
        final long generation = razdorDownloadGeneration.get();
        final long deadline = System.currentTimeMillis() + deadlineS * 1000L;
        // A negative fromByte means a plain full download. toByte below 0 leaves the range
        // open-ended.
        final boolean ranged = fromByte >= 0;
        RazdorDownload download = null;

        java.net.HttpURLConnection c = null;
        try {
            c = (java.net.HttpURLConnection) new java.net.URL(urlString).openConnection();
            download = new RazdorDownload(c);
            // Registers under dest before any network I/O, so razdorDownloadCancelPath can reach
            // this connection. A second download to the same path replaces the entry.
            razdorDownloads.put(dest, download);
            // Checked after registering, so a cancel issued before registration, by generation,
            // still stops this download before it connects.
            if (razdorDownloadCancelled(generation, download)) return "cancelled";
            c.setConnectTimeout(connectS * 1000);
            // connectS bounds each blocking read as well as the connect, while deadlineS bounds
            // the whole transfer. With connectS=10 and deadlineS=300, one silent read fails after
            // 10 s and the transfer stops after 300 s.
            c.setReadTimeout(connectS * 1000);
            c.setRequestProperty("User-Agent", "razdor");
            if (ranged) {
                StringBuilder range = new StringBuilder("bytes=").append(fromByte).append("-");
                // fromByte=100 with toByte=-1 sends "bytes=100-", and with toByte=199 sends
                // "bytes=100-199".
                if (toByte >= 0) range.append(toByte);
                c.setRequestProperty("Range", range.toString());
            }
            int status = c.getResponseCode();
            // A 200 reply to a ranged request is the full body, not the range. The body is not
            // read and "200" lets the caller decide what to do.
            if (ranged && status == 200) return "200";
            // Any non-2xx status, or any 2xx other than 206 for a ranged request, ends the
            // download. Retry-After is passed back trimmed so the caller can back off.
            if (status / 100 != 2 || (ranged && status != 206)) {
                String retryAfter = c.getHeaderField("Retry-After");
                return "HTTP " + status + (retryAfter == null ? "" : " retry-after " + retryAfter.trim());
            }
            // Not used for full downloads, whose success result carries no size.
            long total = ranged ? contentRangeTotal(c.getHeaderField("Content-Range")) : 0;
            // Stays true unless the stream reaches end of data. After the loop it therefore means
            // the deadline or a cancel stopped the copy.
            boolean stopped = true;
            try (java.io.InputStream in = c.getInputStream();
                 java.io.FileOutputStream out = new java.io.FileOutputStream(dest)) {
                byte[] buffer = new byte[65536];
                int read;
                // The cancel and deadline checks sit between reads, so a stop takes effect at most
                // one 64 KiB buffer, or one read timeout, later.
                while (!razdorDownloadCancelled(generation, download)) {
                    if (System.currentTimeMillis() >= deadline) break;
                    read = in.read(buffer);
                    // End of stream is the only path that marks the copy as complete.
                    if (read <= 0) {
                        stopped = false;
                        break;
                    }
                    out.write(buffer, 0, read);
                }
            }
            // Cancellation is checked before the timeout case, so a cancelled download never
            // reports a timeout. The partial file stays on disk either way.
            if (razdorDownloadCancelled(generation, download)) return "cancelled";
            if (stopped) return "timeout: the download took longer than " + deadlineS + " s";
            if (ranged) return "206 " + total;
            return "";
        } catch (java.net.SocketTimeoutException e) {
            // Disconnecting from a cancel can surface as a timeout or other exception. The
            // generation and flag decide whether that reads as "cancelled" or as a real error.
            return razdorDownloadCancelled(generation, download) ? "cancelled" : "stalled: " + e;
        } catch (Exception e) {
            return razdorDownloadCancelled(generation, download) ? "cancelled" : String.valueOf(e);
        } finally {
            // remove(dest, download) removes only this download's own entry, so a newer download
            // already registered under the same path is left in place.
            if (download != null) razdorDownloads.remove(dest, download);
            if (c != null) c.disconnect();
        }
    }

    /**
     * POSTs the file's bytes as JSON, tagged with the version and commit headers. Returns "HTTP
     * <code>[ retry-after <v>]", a newline, and the whole response body as UTF-8, or "stalled: …"
     * or the exception text.
     */
    public String razdorPost(String urlString, String file, String version, String commit, int connectS, int deadlineS) {
        java.net.HttpURLConnection c = null;
        try {
            c = (java.net.HttpURLConnection) new java.net.URL(urlString).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(connectS * 1000);
            c.setReadTimeout(connectS * 1000);
            c.setRequestProperty("User-Agent", "razdor");
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("x-razdor-version", version);
            c.setRequestProperty("x-razdor-commit", commit);
            // Fixed-length streaming sends Content-Length up front and streams the body without
            // buffering it in memory. The file must not change size while it is sent.
            c.setFixedLengthStreamingMode(new java.io.File(file).length());
            try (java.io.InputStream in = new java.io.FileInputStream(file);
                 java.io.OutputStream out = c.getOutputStream()) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            }
            int status = c.getResponseCode();
            // Retry-After is read only for non-2xx replies, so successful results never carry it.
            String retryAfter = status / 100 == 2 ? null : c.getHeaderField("Retry-After");
            // A non-2xx body comes from the error stream, which may be null. In that case the
            // result ends right after the newline.
            java.io.InputStream stream = status / 100 == 2 ? c.getInputStream() : c.getErrorStream();
            StringBuilder text = new StringBuilder();
            if (stream != null) {
                try (java.io.Reader reader = new java.io.InputStreamReader(stream, java.nio.charset.StandardCharsets.UTF_8)) {
                    char[] chunk = new char[4096];
                    int read;
                    while ((read = reader.read(chunk)) > 0) text.append(chunk, 0, read);
                }
            }
            return "HTTP " + status + (retryAfter == null ? "" : " retry-after " + retryAfter.trim()) + "\n" + text;
        } catch (java.net.SocketTimeoutException e) {
            return "stalled: " + e;
        } catch (Exception e) {
            return String.valueOf(e);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Sends an arbitrary method with an optional octet-stream body read from bodyFile and writes
     * the response body, or the error body, into resultFile. Returns "HTTP <code>[ retry-after
     * <v>]", "timeout: …", "stalled: …" or the exception text.
     */
    public String razdorRequest(String method, String urlString, String key, String bodyFile, String resultFile, String version, String commit, int connectS, int deadlineS) {
        long deadline = System.currentTimeMillis() + deadlineS * 1000L;
        java.net.HttpURLConnection c = null;
        try {
            c = (java.net.HttpURLConnection) new java.net.URL(urlString).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(connectS * 1000);
            c.setReadTimeout(connectS * 1000);
            c.setRequestProperty("User-Agent", "razdor");
            c.setRequestProperty("Content-Type", "application/octet-stream");
            c.setRequestProperty("x-razdor-version", version);
            c.setRequestProperty("x-razdor-commit", commit);
            // An empty or null key means the x-razdor-key header is not sent.
            if (key != null && !key.isEmpty()) c.setRequestProperty("x-razdor-key", key);
            // Without a body file no output is enabled, so no request body is sent.
            if (bodyFile != null && !bodyFile.isEmpty()) {
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(new java.io.File(bodyFile).length());
                try (java.io.InputStream in = new java.io.FileInputStream(bodyFile); java.io.OutputStream out = c.getOutputStream()) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
                }
            }
            int status = c.getResponseCode();
            String retryAfter = status / 100 == 2 ? null : c.getHeaderField("Retry-After");
            java.io.InputStream stream = status / 100 == 2 ? c.getInputStream() : c.getErrorStream();
            // Holds the last read count. It is 0 or less when the body ended normally, and greater
            // than 0 when the deadline cut the loop short after a successful read.
            int read = 0;
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(resultFile)) {
                if (stream != null) {
                    try (java.io.InputStream in = stream) {
                        byte[] buffer = new byte[65536];
                        // resultFile is created or truncated even when there is no body, so a
                        // stale result never survives a new request.
                        while (System.currentTimeMillis() < deadline) {
                            read = in.read(buffer);
                            if (read <= 0) break;
                            out.write(buffer, 0, read);
                        }
                    }
                }
            }
            // A positive last read means data was still arriving at the deadline, so the file
            // holds a truncated body.
            if (read > 0) return "timeout: the request took longer than " + deadlineS + " s";
            return "HTTP " + status + (retryAfter == null ? "" : " retry-after " + retryAfter.trim());
        } catch (java.net.SocketTimeoutException e) {
            return "stalled: " + e;
        } catch (Exception e) {
            return String.valueOf(e);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Conditional GET into dest using stored validators. Returns "304" when nothing changed (dest
     * is not touched), "200\n<etag>\n<last-modified>" after a full copy, or the same HTTP,
     * timeout, stalled or exception strings as the other requests.
     */
    public String razdorFetchConditional(String urlString, String dest, int connectS, int deadlineS, String etag, String lastModified) {
        long deadline = System.currentTimeMillis() + deadlineS * 1000L;
        java.net.HttpURLConnection c = null;
        try {
            c = (java.net.HttpURLConnection) new java.net.URL(urlString).openConnection();
            c.setConnectTimeout(connectS * 1000);
            c.setReadTimeout(connectS * 1000);
            c.setRequestProperty("User-Agent", "razdor");
            // Each validator header is sent only when non-empty. With neither header sent the
            // server answers as for a plain GET.
            if (etag != null && !etag.isEmpty()) c.setRequestProperty("If-None-Match", etag);
            if (lastModified != null && !lastModified.isEmpty()) c.setRequestProperty("If-Modified-Since", lastModified);
            int status = c.getResponseCode();
            // Checked before the 2xx test, because 304 would otherwise fall into the error branch.
            if (status == 304) return "304";
            if (status / 100 != 2) {
                String retryAfter = c.getHeaderField("Retry-After");
                return "HTTP " + status + (retryAfter == null ? "" : " retry-after " + retryAfter.trim());
            }
            // New validators are read before the body. Either may be absent, and then that line of
            // the result is empty, ready for the caller to store for the next fetch.
            String newEtag = c.getHeaderField("ETag");
            String newModified = c.getHeaderField("Last-Modified");
            boolean stopped = true;
            try (java.io.InputStream in = c.getInputStream();
                 java.io.FileOutputStream out = new java.io.FileOutputStream(dest)) {
                byte[] buffer = new byte[65536];
                int read;
                while (System.currentTimeMillis() < deadline) {
                    read = in.read(buffer);
                    if (read <= 0) {
                        stopped = false;
                        break;
                    }
                    out.write(buffer, 0, read);
                }
            }
            if (stopped) return "timeout: the download took longer than " + deadlineS + " s";
            // With no ETag and a Last-Modified of "X", the result is "200", an empty line, then
            // "X".
            return "200\n" + (newEtag == null ? "" : newEtag.trim()) + "\n" + (newModified == null ? "" : newModified.trim());
        } catch (java.net.SocketTimeoutException e) {
            return "stalled: " + e;
        } catch (Exception e) {
            return String.valueOf(e);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Starts an install of the APK at file and returns "" once it is committed. The real outcome
     * arrives later at razdorInstallReceiver and is polled through razdorInstallOutcome. Any
     * failure before commit returns the exception text.
     */
    @TargetApi(23)
    public String razdorInstall(String file) {
        PackageInstaller.Session session = null;
        try {
            PackageInstaller installer = getPackageManager().getPackageInstaller();
            java.io.File apk = new java.io.File(file);
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // Declaring the size lets the installer check free space before data is written. The
            // same length bounds the written stream.
            params.setSize(apk.length());
            int id = installer.createSession(params);
            session = installer.openSession(id);
            try (java.io.InputStream in = new java.io.FileInputStream(apk);
                 java.io.OutputStream out = session.openWrite("razdor.apk", 0, apk.length())) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
                // Flushes the session data to storage before the stream closes, so commit sees the
                // complete APK.
                session.fsync(out);
            }
            // Registered lazily on the first install and kept for the activity's lifetime.
            // Registering again would add a duplicate registration.
            if (!razdorInstallReceiverRegistered) {
                IntentFilter filter = new IntentFilter(RAZDOR_INSTALL_ACTION);
                // From API 33 the receiver must declare whether it is exported. Not exported means
                // only broadcasts sent by the system or this app reach it.
                if (Build.VERSION.SDK_INT >= 33) registerReceiver(razdorInstallReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                else registerReceiver(razdorInstallReceiver, filter);
                razdorInstallReceiverRegistered = true;
            }
            // The token is set before commit, so any broadcast for this session already carries a
            // value the receiver accepts.
            razdorInstallToken = razdorNewToken();
            Intent status = new Intent(RAZDOR_INSTALL_ACTION).setPackage(getPackageName());
            status.putExtra(RAZDOR_INSTALL_TOKEN, razdorInstallToken);
            // From API 31 a PendingIntent must state its mutability. It is mutable here because
            // the installer adds the status extras to it.
            int flags = android.app.PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? android.app.PendingIntent.FLAG_MUTABLE : 0);
            // The session id is the request code, giving each session its own PendingIntent.
            // FLAG_UPDATE_CURRENT replaces extras if an id repeats.
            android.app.PendingIntent callback = android.app.PendingIntent.getBroadcast(this, id, status, flags);
            // Hands the session to the installer; all later progress is reported only through the
            // callback broadcast.
            session.commit(callback.getIntentSender());
            return "";
        } catch (Exception e) {
            // A session that failed before commit is abandoned so its partly written data is
            // discarded. Errors from abandoning are ignored so the original error is returned.
            if (session != null) {
                try {
                    session.abandon();
                } catch (Exception ignored) {
                }
            }
            return String.valueOf(e);
        } finally {
            // Runs after commit as well as after failure. Closing only releases this process's
            // handle, and a committed install continues.
            if (session != null) session.close();
        }
    }

    /**
     * Request codes that onActivityResult uses to route each system dialog's answer to its
     * handler.
     */
    private static final int RAZDOR_PICK_REQUEST = 7301;
    private static final int RAZDOR_EXPORT_REQUEST = 7302;
    private static final int RAZDOR_OLD_PICK_REQUEST = 7303;
    /**
     * 512 MiB, 536,870,912 bytes, is the total of all file sizes an old-saves copy may list before
     * it is refused.
     */
    private static final long RAZDOR_OLD_LIMIT = 512L * 1024 * 1024;
    /**
     * Each result or progress field below is written by the UI thread or a copy thread and read by
     * a poller, which is why all are volatile.
     */
    private volatile String razdorPickResult = "";
    private volatile boolean razdorPickingArchive = false;
    private volatile String razdorExportSource = "";
    private volatile String razdorExportResult = "";
    private volatile String razdorOldSavesResult = "";
    private volatile boolean razdorOldCopying = false;
    /**
     * razdorOldTotal stays -1 while files are still being listed, so progress shows, for example,
     * "0/-1" until the count is known.
     */
    private volatile int razdorOldDone = 0;
    private volatile int razdorOldTotal = -1;

    public String razdorPickFile() {
        return razdorStartPicker(false);
    }

    public String razdorPickArchive() {
        return razdorStartPicker(true);
    }

    /**
     * Clears the previous result, records the mode for onActivityResult, and opens the document
     * picker on the UI thread. It returns at once, and the answer appears later in
     * razdorPickOutcome.
     */
    private String razdorStartPicker(boolean archive) {
        razdorPickResult = "";
        razdorPickingArchive = archive;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // Any MIME type is accepted, so the chosen file's contents are not checked
                    // here.
                    intent.setType("*/*");
                    startActivityForResult(intent, RAZDOR_PICK_REQUEST);
                } catch (Exception exception) {
                    razdorPickResult = "error: " + exception;
                }
            }
        });
        return "";
    }

    /**
     * "" while the picker is open or copying. Otherwise "cancel", "error: …", "ok\n<name>\n<path>"
     * for a copied file, or "fd\n<name>\n<size>\n<fd>" for an archive.
     */
    public String razdorPickOutcome() {
        return razdorPickResult;
    }

    /**
     * Must be called before razdorCreateDocument. The export copies whatever path is stored here
     * when the user confirms.
     */
    public void razdorSetExportSource(String path) {
        razdorExportSource = path;
    }

    /**
     * Opens the system save dialog with a suggested name and MIME type. Results reach
     * razdorExportOutcome: "ok", "cancel", "error: start", "error: no-output" or "error: copy".
     */
    public String razdorCreateDocument(String name, String mime) {
        razdorExportResult = "";
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType(mime);
                    intent.putExtra(Intent.EXTRA_TITLE, name);
                    startActivityForResult(intent, RAZDOR_EXPORT_REQUEST);
                } catch (Exception exception) {
                    razdorExportResult = "error: start";
                }
            }
        });
        return "";
    }

    public String razdorExportOutcome() {
        return razdorExportResult;
    }

    /**
     * A missing or cancelled answer sets "cancel" at once. Otherwise the copy runs on a new thread
     * so the UI thread is not blocked.
     */
    private void razdorExportAnswer(int code, Intent data) {
        if (code != RESULT_OK || data == null || data.getData() == null) {
            razdorExportResult = "cancel";
            return;
        }
        Uri uri = data.getData();
        // The source path is read once here, so a later razdorSetExportSource does not affect a
        // copy already under way.
        String source = razdorExportSource;
        new Thread(new Runnable() {
            @Override
            public void run() {
                razdorExportResult = razdorCopyExport(source, uri);
            }
        }).start();
    }

    private String razdorCopyExport(String path, Uri uri) {
        // "wt" opens the chosen document for writing with truncation, so a shorter export does not
        // leave old bytes at the end.
        try (java.io.InputStream in = new java.io.FileInputStream(path);
             java.io.OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
            if (out == null) return "error: no-output";
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            return "ok";
        } catch (Exception exception) {
            return "error: copy";
        }
    }

    /**
     * One file to copy: its document id within the picked tree and the local file to write it to.
     */
    private static final class RazdorOldDoc {
        final String id;
        final java.io.File dest;

        RazdorOldDoc(String id, java.io.File dest) {
            this.id = id;
            this.dest = dest;
        }
    }

    /**
     * Opens the folder picker for a tree to import saves from. Its outcome is "", "cancel",
     * "error: start", "wrong", "copied", "error: copy" or "error: picked", and progress is read
     * through razdorOldSavesProgress.
     */
    public String razdorPickOldSaves() {
        razdorOldSavesResult = "";
        razdorOldCopying = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    // The picker starts at the Razdor folder on primary shared storage, but the
                    // user may pick any other folder.
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                            DocumentsContract.buildDocumentUri("com.android.externalstorage.documents",
                                    "primary:Razdor"));
                    startActivityForResult(intent, RAZDOR_OLD_PICK_REQUEST);
                } catch (Exception exception) {
                    razdorOldSavesResult = "error: start";
                }
            }
        });
        return "";
    }

    public String razdorOldSavesOutcome() {
        return razdorOldSavesResult;
    }

    /**
     * "" unless a copy is running. During a copy it is done/total, for example "3/10".
     */
    public String razdorOldSavesProgress() {
        if (!razdorOldCopying) return "";
        return razdorOldDone + "/" + razdorOldTotal;
    }

    /**
     * Progress is reset before the worker starts, so a poller never sees the counts from a
     * previous copy.
     */
    private void razdorOldAnswer(int code, Intent data) {
        if (code != RESULT_OK || data == null || data.getData() == null) {
            razdorOldSavesResult = "cancel";
            return;
        }
        Uri tree = data.getData();
        razdorOldDone = 0;
        razdorOldTotal = -1;
        razdorOldCopying = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = razdorCopyOldSaves(tree);
                // Copying ends before the outcome is published, so a poller that sees the outcome
                // no longer sees progress.
                razdorOldCopying = false;
                razdorOldSavesResult = result;
            }
        }).start();
    }

    /**
     * Rebuilds the old-saves folder in the cache from the picked tree. It first lists every file,
     * checking the size budget, and only then copies, so an over-budget tree fails before anything
     * is copied.
     */
    private String razdorCopyOldSaves(Uri tree) {
        try {
            // Deleting first ensures the result holds only files from this pick.
            java.io.File work = new java.io.File(getCacheDir(), "old-saves");
            razdorDeleteTree(work);
            String root = DocumentsContract.getTreeDocumentId(tree);
            String saves = razdorChildNamed(tree, root, "saves");
            String legacy = razdorChildNamed(tree, root, "settings.json");
            String archives = razdorChildNamed(tree, root, "hub");
            // A one-element array, so the recursive listing can decrement a single shared budget.
            long[] budget = { RAZDOR_OLD_LIMIT };
            java.util.ArrayList<RazdorOldDoc> todo = new java.util.ArrayList<>();
            // A tree with a saves folder gives: saves content at the work root, settings.json
            // beside it, and the hub folder under work/hub with the razdorHubSkip filter applied.
            if (saves != null) {
                razdorListDocs(tree, saves, work, 0, budget, todo);
                if (legacy != null) todo.add(new RazdorOldDoc(legacy, new java.io.File(work, "settings.json")));
                if (archives != null) razdorListDocs(tree, archives, new java.io.File(work, "hub"), "", 0, budget, todo);
            } else if (legacy != null || razdorChildNamed(tree, root, "manual") != null) {
                razdorListDocs(tree, root, work, 0, budget, todo);
            } else if (archives != null) {
                razdorListDocs(tree, archives, new java.io.File(work, "hub"), "", 0, budget, todo);
            } else {
                return "wrong";
            }
            // Publishing the total moves progress from "n/-1" to a real count. razdorOldDone
            // counts files as they finish.
            razdorOldTotal = todo.size();
            for (RazdorOldDoc doc : todo) {
                razdorCopyDoc(tree, doc);
                razdorOldDone++;
            }
            return "copied";
        } catch (java.io.IOException exception) {
            return "error: copy";
        } catch (Exception exception) {
            return "error: picked";
        }
    }

    /**
     * Returns the document id of the first child of root whose display name equals wanted exactly,
     * or null when there is none or the query returns no cursor.
     */
    private String razdorChildNamed(Uri tree, String root, String wanted) {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, root);
        try (Cursor rows = getContentResolver().query(children, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null)) {
            while (rows != null && rows.moveToNext()) {
                if (wanted.equals(rows.getString(1))) return rows.getString(0);
            }
        }
        return null;
    }

    /**
     * Unfiltered listing. A null relative path disables the razdorHubSkip checks for the whole
     * subtree.
     */
    private void razdorListDocs(Uri tree, String dir, java.io.File target, int depth, long[] budget, java.util.ArrayList<RazdorOldDoc> todo) throws java.io.IOException {
        razdorListDocs(tree, dir, target, null, depth, budget, todo);
    }

    private void razdorListDocs(Uri tree, String dir, java.io.File target, String rel, int depth, long[] budget, java.util.ArrayList<RazdorOldDoc> todo) throws java.io.IOException {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, dir);
        String[] wanted = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE };
        try (Cursor rows = getContentResolver().query(children, wanted, null, null, null)) {
            while (rows != null && rows.moveToNext()) {
                String id = rows.getString(0);
                String name = rows.getString(1);
                String mime = rows.getString(2);
                // A provider that reports no size counts as 0 against the budget.
                long size = rows.isNull(3) ? 0 : rows.getLong(3);
                // Names that are empty, contain a slash, or are "." or ".." are skipped, so every
                // destination stays inside target.
                if (name == null || name.isEmpty() || name.contains("/") || name.equals(".") || name.equals("..")) continue;
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    // With rel "" a folder named mods gives "mods". With rel "mods" a folder named
                    // x gives "mods/x".
                    String child = rel == null ? null : (rel.isEmpty() ? name : rel + "/" + name);
                    // Recursion happens only while depth < 6, so folders six levels below the
                    // start are not entered and their files are left out.
                    if (depth < 6 && (child == null || !razdorHubSkip(child))) razdorListDocs(tree, id, new java.io.File(target, name), child, depth + 1, budget, todo);
                } else {
                    // Subtracting before adding means the file that pushes the total past the
                    // budget aborts the whole listing.
                    budget[0] -= size;
                    if (budget[0] < 0) throw new java.io.IOException("too big");
                    todo.add(new RazdorOldDoc(id, new java.io.File(target, name)));
                }
            }
        }
    }

    /**
     * Copies one document to its destination, creating parent folders first. A failed mkdirs
     * throws "folder", and a provider with no stream throws "no input".
     */
    private void razdorCopyDoc(Uri tree, RazdorOldDoc doc) throws java.io.IOException {
        java.io.File folder = doc.dest.getParentFile();
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) throw new java.io.IOException("folder");
        Uri document = DocumentsContract.buildDocumentUriUsingTree(tree, doc.id);
        try (java.io.InputStream in = getContentResolver().openInputStream(document);
             java.io.OutputStream out = new java.io.FileOutputStream(doc.dest)) {
            if (in == null) throw new java.io.IOException("no input");
            byte[] chunk = new byte[65536];
            int count;
            while ((count = in.read(chunk)) > 0) out.write(chunk, 0, count);
        }
    }

    /**
     * True for hub paths that are left out: "cache" and "downloads" at the hub root, and a
     * third-level "game", "archives", "archives.tmp" or "files.tmp" under mods/<name>.
     * "mods/a/archives" is skipped and "mods/a/saves" is kept.
     */
    private static boolean razdorHubSkip(String path) {
        if (path.equals("cache") || path.equals("downloads")) return true;
        String[] parts = path.split("/");
        return parts.length == 3 && parts[0].equals("mods") && (parts[2].equals("game") || parts[2].equals("archives")
                || parts[2].equals("archives.tmp") || parts[2].equals("files.tmp"));
    }

    /**
     * Deletes children before their folder, because File.delete fails on a non-empty folder. A
     * missing folder lists as null and is left alone.
     */
    private void razdorDeleteTree(java.io.File folder) {
        java.io.File[] entries = folder.listFiles();
        if (entries != null) for (java.io.File entry : entries) razdorDeleteTree(entry);
        folder.delete();
    }

    /**
     * Routes each dialog's answer by request code. Codes not started here return without touching
     * any result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RAZDOR_EXPORT_REQUEST) {
            razdorExportAnswer(resultCode, data);
            return;
        }
        if (requestCode == RAZDOR_OLD_PICK_REQUEST) {
            razdorOldAnswer(resultCode, data);
            return;
        }
        // Only the file and archive pickers share this request code; which one it was is read from
        // razdorPickingArchive.
        if (requestCode != RAZDOR_PICK_REQUEST) return;
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            razdorPickResult = "cancel";
            return;
        }
        Uri uri = data.getData();
        // The flag is read on the UI thread before the worker starts, so a later pick cannot
        // change how this answer is handled.
        boolean archive = razdorPickingArchive;
        new Thread(new Runnable() {
            @Override
            public void run() {
                razdorPickResult = archive ? razdorOpenArchive(uri) : razdorCopyPicked(uri);
            }
        }).start();
    }

    /**
     * Returns the provider's display name, or "picked" when it has none or the query fails.
     */
    private String razdorDisplayName(Uri uri) {
        String name = "picked";
        try (Cursor rows = getContentResolver().query(uri,
                new String[]{ android.provider.OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (rows != null && rows.moveToFirst()) {
                String value = rows.getString(0);
                // Line breaks are replaced because pick results are newline-separated fields, and
                // a name with a newline would shift the path or descriptor onto the wrong line.
                if (value != null && !value.isEmpty()) name = value.replace('\n', ' ').replace('\r', ' ');
            }
        } catch (Exception ignored) {
        }
        return name;
    }

    /**
     * Returns the size the provider reports, or -1 when it is unknown or the query fails.
     */
    private long razdorArchiveSize(Uri uri) {
        try (Cursor rows = getContentResolver().query(uri,
                new String[]{ android.provider.OpenableColumns.SIZE }, null, null, null)) {
            if (rows != null && rows.moveToFirst() && !rows.isNull(0)) return rows.getLong(0);
        } catch (Exception ignored) {
        }
        return -1;
    }

    /**
     * Opens the archive without copying it and hands a raw file descriptor to the caller.
     */
    private String razdorOpenArchive(Uri uri) {
        String name = razdorDisplayName(uri);
        long size = razdorArchiveSize(uri);
        try {
            android.os.ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r");
            if (descriptor == null) return "error: the file has no data";
            // detachFd gives ownership of the descriptor to whoever reads this string. It stays
            // open until that code closes it.
            return "fd\n" + name + "\n" + size + "\n" + descriptor.detachFd();
        } catch (Exception exception) {
            return "error: " + exception;
        }
    }

    /**
     * Copies the picked file into the app cache and returns "ok\n<name>\n<absolute path>". On
     * failure the partial file is removed and "error: …" is returned.
     */
    private String razdorCopyPicked(Uri uri) {
        String name = razdorDisplayName(uri);
        java.io.File directory = new java.io.File(getCacheDir(), "razdor-import");
        directory.mkdirs();
        // A millisecond timestamp makes the names unique across picks, for example
        // picked-1700000000000.
        java.io.File target = new java.io.File(directory, "picked-" + System.currentTimeMillis());
        try (java.io.InputStream in = getContentResolver().openInputStream(uri);
             java.io.OutputStream out = new java.io.FileOutputStream(target)) {
            if (in == null) {
                target.delete();
                return "error: the file has no data";
            }
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        } catch (Exception exception) {
            target.delete();
            return "error: " + exception;
        }
        // Reached only after the streams are closed, so the file is complete when the caller reads
        // the path.
        return "ok\n" + name + "\n" + target.getAbsolutePath();
    }

    /**
     * Asks the window for a display mode at the current resolution. That is the slowest mode that
     * reaches the frame cap when one is set, otherwise the fastest mode. Any failure leaves the
     * window unchanged.
     */
    private void razdorPreferTopRefreshRate() {
        try {
            Display display = Build.VERSION.SDK_INT >= 30 ? getDisplay()
                    : getWindowManager().getDefaultDisplay();
            if (display == null) return;
            Display.Mode current = display.getMode();
            int cap = razdorFrameCap();
            // With modes at 60, 90 and 120 Hz and cap 60, the 60 Hz mode is chosen. Without a cap,
            // or when no mode reaches the cap, the fastest mode is used.
            Display.Mode target = cap > 0 ? razdorModeAtLeast(display, cap) : null;
            if (target == null) target = razdorTopMode(display);
            if (target == null) return;
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Skips setAttributes when the target is no faster than the current mode and is
            // already the preferred one. Repeated focus changes then cause no extra window
            // updates.
            if (target.getRefreshRate() <= current.getRefreshRate()
                    && target.getModeId() == params.preferredDisplayModeId) return;
            params.preferredDisplayModeId = target.getModeId();
            if (Build.VERSION.SDK_INT >= 30) {
                // preferredRefreshRate is set from API 30 to the cap when there is one, so a 120
                // Hz mode with cap 60 is still asked to run at 60.
                params.preferredRefreshRate = cap > 0 ? cap : target.getRefreshRate();
            }
            getWindow().setAttributes(params);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only modes with the current physical resolution count, so a faster rate never forces a
     * resolution change. On equal rates the first mode listed is kept.
     */
    private Display.Mode razdorTopMode(Display display) {
        Display.Mode current = display.getMode();
        Display.Mode top = null;
        for (Display.Mode m : display.getSupportedModes()) {
            if (m.getPhysicalWidth() != current.getPhysicalWidth()
                    || m.getPhysicalHeight() != current.getPhysicalHeight()) continue;
            if (top == null || m.getRefreshRate() > top.getRefreshRate()) top = m;
        }
        return top;
    }

    /**
     * Reads the first line of the frame-cap file in shared storage on every call. Only 30 or 60 is
     * accepted; any other number, an unreadable or missing file, or an empty file returns 0,
     * meaning no cap.
     */
    private int razdorFrameCap() {
        try {
            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.FileReader(
                    "/storage/emulated/0/Razdor/frame-cap"));
            try {
                int fps = Integer.parseInt(in.readLine().trim());
                return (fps == 30 || fps == 60) ? fps : 0;
            } finally {
                in.close();
            }
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Returns the lowest-rate mode at the current resolution that reaches fps, or null when none
     * does.
     */
    private Display.Mode razdorModeAtLeast(Display display, int fps) {
        Display.Mode current = display.getMode();
        Display.Mode best = null;
        for (Display.Mode m : display.getSupportedModes()) {
            if (m.getPhysicalWidth() != current.getPhysicalWidth()
                    || m.getPhysicalHeight() != current.getPhysicalHeight()) continue;
            // The 0.5 Hz slack lets a 59.94 Hz mode count as 60, since 59.94 + 0.5 is not below
            // 60.
            if (m.getRefreshRate() + 0.5f < fps) continue;
            if (best == null || m.getRefreshRate() < best.getRefreshRate()) best = m;
        }
        return best;
    }

    /**
     * From API 30 every new surface gets a frame-rate vote. The callback handles surfaces created
     * later, and the check below handles one that already exists.
     */
    private void razdorWatchSurfaceFrameRate() {
        if (Build.VERSION.SDK_INT < 30) return;
        try {
            view.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override public void surfaceCreated(SurfaceHolder holder) {
                    razdorVoteSurfaceFrameRate(holder.getSurface());
                }
                @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
                @Override public void surfaceDestroyed(SurfaceHolder holder) {}
            });
            // The surface may already be valid before the callback is added, and surfaceCreated
            // would not fire for it.
            Surface existing = view.getHolder().getSurface();
            if (existing != null && existing.isValid()) razdorVoteSurfaceFrameRate(existing);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Votes for the cap rate, or the fastest rate at the current resolution, on the surface. It is
     * marked as a fixed source so the display tries to match it exactly.
     */
    @TargetApi(30)
    private void razdorVoteSurfaceFrameRate(Surface surface) {
        try {
            Display.Mode top = null;
            Display display = Build.VERSION.SDK_INT >= 30 ? getDisplay() : null;
            if (display != null) top = razdorTopMode(display);
            int cap = razdorFrameCap();
            if (top != null) {
                // With cap 30 the vote is 30 even when the top mode is 120 Hz. No vote is made
                // when no display or mode is found.
                float rate = cap > 0 ? cap : top.getRefreshRate();
                if (Build.VERSION.SDK_INT >= 31) surface.setFrameRate(rate, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE, Surface.CHANGE_FRAME_RATE_ALWAYS);
                else surface.setFrameRate(rate, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
            }
        } catch (Throwable ignored) {
        }
        try {
            // The view-level request is separate and runs even if the surface vote failed, but
            // only from API 35.
            if (Build.VERSION.SDK_INT >= 35) view.setRequestedFrameRate(View.REQUESTED_FRAME_RATE_CATEGORY_HIGH);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Remembered so that onWindowFocusChanged can hide the system bars again after they were
     * shown, for example by a swipe.
     */
    private volatile boolean razdorImmersive = false;

    /**
     * Stores the state at once for later focus changes, then applies it on the UI thread, since
     * window and decor calls must run there.
     */
    public void razdorSetImmersive(final boolean on) {
        razdorImmersive = on;
        runOnUiThread(new Runnable() {
            @Override
            @TargetApi(19)
            public void run() { razdorApplyImmersive(on); }
        });
    }

    /**
     * Both branches keep the status bar hidden; the only difference is whether the navigation bar
     * shows. From API 30 the insets controller is used, and before that the legacy system UI
     * flags.
     */
    private void razdorApplyImmersive(boolean hide) {
        View decor = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(!hide);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                // Hidden bars reappear on a swipe only briefly, so gestures near the edges do not
                // leave them showing.
                if (hide) {
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    controller.hide(WindowInsets.Type.systemBars());
                } else {
                    // Leaving immersive mode shows only the navigation bar, and the status bar
                    // stays hidden.
                    controller.show(WindowInsets.Type.navigationBars());
                    controller.hide(WindowInsets.Type.statusBars());
                }
            }
        } else {
            if (hide) {
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }
        // In immersive mode the window may draw into the cutout on the short edges. Otherwise the
        // default cutout handling applies.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode = hide
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            getWindow().setAttributes(attributes);
        }
    }

    /**
     * Keeps the screen on while on is true by toggling FLAG_KEEP_SCREEN_ON on the UI thread.
     */
    public void razdorKeepAwake(final boolean on) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /**
     * Moves the whole task to the back instead of finishing the activity, so the process and
     * native state stay alive.
     */
    public void razdorHideForExit() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                moveTaskToBack(true);
            }
        });
    }

    /**
     * Focus returning, for example after a dialog or the notification shade, is when the window
     * mode and system bars are re-applied.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) razdorPreferTopRefreshRate();
        // Re-applied only when immersive mode was requested, because the system can reveal the
        // bars while focus is away.
        if (hasFocus && razdorImmersive) razdorApplyImmersive(true);
    }

    /**
     * Volume up, down and mute always adjust the music stream, whatever stream is active. All
     * other keys go to the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        if (code != KeyEvent.KEYCODE_VOLUME_UP && code != KeyEvent.KEYCODE_VOLUME_DOWN
                && code != KeyEvent.KEYCODE_VOLUME_MUTE) return super.dispatchKeyEvent(event);
        // Only key-down events adjust the volume, so holding a key steps once per repeat. Both
        // down and up are still consumed by the return below.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int direction = code == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE
                    : code == KeyEvent.KEYCODE_VOLUME_DOWN ? AudioManager.ADJUST_LOWER
                    : AudioManager.ADJUST_TOGGLE_MUTE;
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(
                    AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI);
        }
        // Returning true for all three keys, up events included, keeps the system from applying
        // its own volume change as well.
        return true;
    }

    /**
     * The setup order matters: the surface must exist before QuadNative.activityOnCreate and
     * before the frame-rate watcher, which reads view.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        view = new QuadSurface(this);
        ResizingLayout root = new ResizingLayout(this);
        root.addView(view);
        setContentView(root);
        // Native code gets this activity after the content view is set, so the surface is already
        // in the hierarchy.
        QuadNative.activityOnCreate(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Applied once at startup. onWindowFocusChanged applies it again whenever focus returns.
        razdorPreferTopRefreshRate();
        razdorWatchSurfaceFrameRate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        QuadNative.activityOnResume();
    }

    @Override
    public void onBackPressed() {
        Log.w("SAPP", "onBackPressed");
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        QuadNative.activityOnDestroy();
        // The install receiver refers to this activity, so its registration ends with it.
        if (razdorInstallReceiverRegistered) unregisterReceiver(razdorInstallReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // QuadNative's pause handling runs first, then razdorOnPause.
        QuadNative.activityOnPause();
        razdorOnPause();
    }

    /**
     * Implemented in the razdor library loaded by the static block.
     */
    private static native void razdorOnPause();

    /**
     * Switches between drawing behind the system bars and fitting inside them, on the UI thread.
     * From API 30 it uses setDecorFitsSystemWindows, and below that the legacy visibility flags.
     */
    public void setFullScreen(final boolean fullscreen) {
        runOnUiThread(new Runnable() {
            @Override
            @TargetApi(19)
            public void run() {
                View v = getWindow().getDecorView();
                if (fullscreen) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    if (Build.VERSION.SDK_INT >= 28) {
                        getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    }
                    if (Build.VERSION.SDK_INT >= 30) {
                        getWindow().setDecorFitsSystemWindows(false);
                    } else {
                        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= 30) {
                        getWindow().setDecorFitsSystemWindows(true);
                    } else {
                        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Shows or hides the soft keyboard for the game surface on the UI thread. Hiding uses the
     * surface's window token.
     */
    public void showKeyboard(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
                else      ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
    }

    /**
     * Returns the text of the first clip item, or null when there is no clip, the clip is empty or
     * the item has no text.
     */
    public String getClipboardText() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (!clipboard.hasPrimaryClip()) return null;
        ClipData cdata = clipboard.getPrimaryClip();
        if (cdata == null) return null;
        if (cdata.getItemCount() < 1) return null;
        CharSequence cs = cdata.getItemAt(0).getText();
        if (cs == null) return null;
        return cs.toString();
    }

    /**
     * Replaces the primary clip with plain text under the fixed label "label".
     */
    public void setClipboardText(String toClipboard) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", toClipboard);
        clipboard.setPrimaryClip(clip);
    }
}

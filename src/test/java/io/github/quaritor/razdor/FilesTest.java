/*
 * Drives MainActivity's file jobs through Robolectric: installing a package, picking a file, an
 * archive or a folder tree, and exporting. System dialogs are answered by hand through the shadow
 * activity, and picked documents are served by the TestDocuments provider from a temporary folder.
 * Outcomes that arrive later are polled as strings, where an empty string means not ready yet.
 * Install answers are sent to the committed session's own receiver, found by reading the shadow
 * installer's sessions.
 */
package io.github.quaritor.razdor;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14-18: installs, picked files and archives, exports and old saves. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FilesTest.DetachableDescriptor.class)
public class FilesTest {
    /**
     * Each test gets a fresh folder, which is also the root that TestDocuments reads and writes.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MainActivity activity;

    @Before
    public void launch() {
        // Set before launch so the provider serves this test's folder; reportedSize is static, so
        // it is reset here after oldSavesRefuseWrongOrOversizedTree raises it.
        TestDocuments.base = folder.getRoot();
        TestDocuments.reportedSize = -1;
        // Registers the provider under its authority so that the document and tree URIs given in
        // the answers resolve.
        Robolectric.setupContentProvider(TestDocuments.class, TestDocuments.AUTHORITY);
        activity = Host.launch().get();
    }

    private File write(String path, String text) throws Exception {
        File file = new File(folder.getRoot(), path);
        // Parent folders are made first, so a nested path such as old/hub/mods/m1/saves/m.sav is
        // written in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Answers the dialog that the app started last, and checks that it was the one expected. */
    private void answer(String action, int result, Intent data) {
        // Taking the request removes it from the shadow's queue, so the next call sees the dialog
        // started after it.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, result, data);
    }

    /** Polls an outcome as the game does, for at most 5 s. */
    private static String await(Supplier<String> outcome) throws InterruptedException {
        // 500 rounds of 10 ms make the 5 s; the outcome is read once more after the loop, so a
        // timeout returns the empty string and the caller's assertion fails.
        for (int i = 0; i < 500 && outcome.get().isEmpty(); i++) Thread.sleep(10);
        return outcome.get();
    }

    /** The installer's part: its answer, with the status extras, to the newest session's receiver. */
    private void installerAnswers(IntentSender receiver, int status) throws Exception {
        // The looper is idled so that the result sent to the receiver is delivered to the activity
        // before its outcome is read.
        receiver.sendIntent(activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private IntentSender committedReceiver() {
        // The shadow installer keeps its sessions in a map keyed by session id; the highest id is
        // the session created last.
        Map<Integer, PackageInstaller.Session> sessions = ReflectionHelpers.getField(
                shadowOf(activity.getPackageManager().getPackageInstaller()), "sessions");
        PackageInstaller.Session newest = sessions.get(Collections.max(sessions.keySet()));
        // The receiver the app handed to commit, read from the session's shadow.
        return ReflectionHelpers.getField(Shadow.extract(newest), "statusReceiver");
    }

    /**
     * Starts an install. Robolectric's installer answers each commit at once without a status,
     * which the real one never does, so that answer is dropped.
     */
    private void install(File apk) {
        // An empty string from razdorInstall means the install started.
        assertEquals("", activity.razdorInstall(apk.getPath()));
        shadowOf(Looper.getMainLooper()).idle();
        activity.razdorInstallOutcome();
    }

    @Test
    public void installReportsInstallerOutcomeOnceForItsOwnSession() throws Exception {
        File apk = write("update.apk", "PK");
        install(apk);
        IntentSender first = committedReceiver();
        installerAnswers(first, PackageInstaller.STATUS_SUCCESS);
        assertEquals("installed", activity.razdorInstallOutcome());
        // An outcome is given once: a second read returns empty.
        assertEquals("", activity.razdorInstallOutcome());
        install(apk);
        // The first session's token is no longer the current one.
        installerAnswers(first, PackageInstaller.STATUS_SUCCESS);
        // An answer through the older session's receiver leaves the outcome empty.
        assertEquals("", activity.razdorInstallOutcome());
        installerAnswers(committedReceiver(), PackageInstaller.STATUS_FAILURE_ABORTED);
        // STATUS_FAILURE_ABORTED is reported as cancelled.
        assertEquals("cancelled", activity.razdorInstallOutcome());
    }

    @Test
    public void pickedFileIsCopiedIntoCacheOrCancelled() throws Exception {
        write("notes.txt", "hello");
        assertEquals("", activity.razdorPickFile());
        answer(Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, new Intent().setData(TestDocuments.document("notes.txt")));
        // The outcome has three lines: a status, the document's display name and the path of the
        // copy, which must lie in the cache folder.
        String[] outcome = await(activity::razdorPickOutcome).split("\n");
        assertEquals("ok", outcome[0]);
        assertEquals("notes.txt", outcome[1]);
        assertTrue(outcome[2].startsWith(activity.getCacheDir().getPath()));
        assertEquals("hello", text(new File(outcome[2])));
        activity.razdorPickFile();
        answer(Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_CANCELED, null);
        // A cancelled dialog gives its outcome at once, so it is read without polling.
        assertEquals("cancel", activity.razdorPickOutcome());
    }

    /** On the JVM, ParcelFileDescriptor cannot give up its descriptor; Android hands its number on. */
    @Implements(ParcelFileDescriptor.class)
    public static class DetachableDescriptor extends ShadowParcelFileDescriptor {
        @Implementation
        protected int detachFd() {
            // Returning the descriptor's number keeps the pick from failing on the JVM.
            return getFd();
        }
    }

    @Test
    public void pickedArchiveIsHandedOnAsDescriptor() throws Exception {
        write("mod.zip", "PK12");
        activity.razdorPickArchive();
        answer(Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, new Intent().setData(TestDocuments.document("mod.zip")));
        String[] outcome = await(activity::razdorPickOutcome).split("\n");
        assertEquals("fd", outcome[0]);
        assertEquals("mod.zip", outcome[1]);
        // 4 equals the byte length of the written text "PK12"; the last line must be a valid
        // descriptor number.
        assertEquals("4", outcome[2]);
        assertTrue(Integer.parseInt(outcome[3]) >= 0);
    }

    @Test
    public void exportWritesSourceToChosenDocumentOrCancels() throws Exception {
        activity.razdorSetExportSource(write("save.bin", "data").getPath());
        activity.razdorCreateDocument("save.zip", "application/zip");
        // The suggested name travels as EXTRA_TITLE; peeking leaves the request queued for answer
        // to take.
        assertEquals("save.zip", shadowOf(activity).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE));
        answer(Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_OK, new Intent().setData(TestDocuments.document("exported.zip")));
        assertEquals("ok", await(activity::razdorExportOutcome));
        // The chosen document is exported.zip in the test folder, so its content shows that
        // save.bin was copied into it.
        assertEquals("data", text(new File(folder.getRoot(), "exported.zip")));
        activity.razdorCreateDocument("save.zip", "application/zip");
        answer(Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_CANCELED, null);
        assertEquals("cancel", activity.razdorExportOutcome());
    }

    /**
     * Starts the tree picker, answers it with the given folder and waits for the outcome string.
     */
    private String pickOldSaves(String tree) throws InterruptedException {
        activity.razdorPickOldSaves();
        answer(Intent.ACTION_OPEN_DOCUMENT_TREE, Activity.RESULT_OK, new Intent().setData(TestDocuments.tree(tree)));
        return await(activity::razdorOldSavesOutcome);
    }

    /**
     * Collects each file's path relative to dir, joined with "/", into a sorted set, so the result
     * compares as one string.
     */
    private static void list(File dir, String prefix, TreeSet<String> into) {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) list(file, prefix + file.getName() + "/", into);
            else into.add(prefix + file.getName());
        }
    }

    @Test
    public void oldSavesAreCopiedWithHubFoldersLeftOut() throws Exception {
        write("old/saves/slot1.sav", "s1");
        write("old/saves/auto/slot2.sav", "s2");
        write("old/settings.json", "{}");
        write("old/hub/cache/big.bin", "x");
        write("old/hub/mods/m1/archives/a.zip", "x");
        write("old/hub/mods/m1/saves/m.sav", "m");
        // Worked through: the files under saves land at the top of the copy, settings.json beside
        // them, and under hub only mods/m1/saves is kept, while hub/cache and hub/mods/m1/archives
        // are left out.
        assertEquals("copied", pickOldSaves("old"));
        assertEquals("", activity.razdorOldSavesProgress());
        TreeSet<String> copied = new TreeSet<>();
        // The copy is made in old-saves inside the cache folder.
        File work = new File(activity.getCacheDir(), "old-saves");
        list(work, "", copied);
        assertEquals("[auto/slot2.sav, hub/mods/m1/saves/m.sav, settings.json, slot1.sav]", copied.toString());
        assertEquals("s2", text(new File(work, "auto/slot2.sav")));
    }

    @Test
    public void oldSavesRefuseWrongOrOversizedTree() throws Exception {
        write("other/readme.txt", "?");
        // A tree with none of the expected contents is answered with wrong.
        assertEquals("wrong", pickOldSaves("other"));
        write("old/saves/slot1.sav", "s1");
        // With a reported size of 1L << 40 bytes, 1 TiB, the same tree that copies above now fails
        // with a copy error.
        TestDocuments.reportedSize = 1L << 40;
        assertEquals("error: copy", pickOldSaves("old"));
    }
}

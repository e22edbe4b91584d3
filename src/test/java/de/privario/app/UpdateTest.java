/*
 * Covers the app update against a local UpdateServer on loopback port 443. The cases are the home
 * screen offering a newer release, the download opening the package installer, the detour through
 * Android's unknown-sources setting, the admin check's up-to-date and unreachable answers, and
 * refusing downloads whose bytes, size or signer do not match. APKs come from target/update, and
 * each test starts its own server through serve, which stopServer closes. load and checkFromAdmin
 * press through the dialogs and wait until an outcome appears, and cachedApks lists what a
 * download left in the cache's updates folder.
 */
package de.privario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import de.privario.stubs.UpdateServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/** Job 16, the app update; build/test.sh runs it where it may serve port 443 on loopback. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The release the server offers as newer, shown in the dialogs as 1.0.1.
     */
    private static final File UPDATE = new File("target/update/update.apk");
    private UpdateServer server;

    @After
    public void stopServer() {
        // Null when the test never served anything, as in the unreachable check.
        if (server != null) server.close();
    }

    void serve(File apk) throws Exception {
        server = new UpdateServer(443, apk);
    }

    static File[] cachedApks(Activity activity) {
        // listFiles gives null when the folder does not exist yet, which counts as no cached APKs.
        File[] files = new File(activity.getCacheDir(), "updates").listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * Presses "Update laden" in the offer and waits for the download's outcome: the installer, the
     * permission dialog, or a message.
     */
    static void load(MainActivity activity) {
        assertTrue(Ui.texts(Ui.dialog()).contains("Privario 1.0.1 installieren?"));
        // With the count reset, the wait below ends on a second toast after the click, so a single
        // toast does not end it.
        ShadowToast.reset();
        Ui.click(Ui.dialog(), "Update laden");
        Ui.waitFor("Download", () -> Ui.dialog() != null || shadowOf(activity).peekNextStartedActivity() != null
                || ShadowToast.shownToastCount() > 1);
    }

    /**
     * Asks admin's "App-Update" for a check, again while home's automatic one is still running,
     * and waits for the answer: the offer, or a message.
     */
    static void checkFromAdmin(MainActivity activity) {
        // Repeats while the answer is the already-searching toast, which comes while home's
        // automatic check is still running; each round resets the toasts so only the newest reply
        // is read.
        do {
            ShadowToast.reset();
            AdminTest.open(activity, "App-Update");
            Ui.waitFor("Antwort", () -> Ui.dialog() != null || ShadowToast.getTextOfLatestToast() != null);
        } while ("Es wird bereits nach Updates gesucht.".equals(ShadowToast.getTextOfLatestToast()));
    }

    static void assertInstallerOpened(MainActivity activity) {
        // Takes the started intent off the queue, so a second call would see the next one.
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The APK is handed over as a content URI of the app's updates authority, with read
        // permission granted.
        assertEquals("content", installer.getData().getScheme());
        assertEquals("de.privario.app.updates", installer.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void homeOffersTheNewerReleaseAndItsDownloadOpensTheInstaller() throws Exception {
        serve(UPDATE);
        // Install permission is already granted, so the download goes straight to the installer.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity activity = AccessTest.startWithPin();
        // The offer appears on the home screen without a request, from the automatic check.
        Ui.waitFor("Update", () -> Ui.texts(Ui.screen(activity)).contains("Update auf 1.0.1"));
        Ui.click(Ui.screen(activity), "Update auf 1.0.1");
        load(activity);
        assertInstallerOpened(activity);
        // The download stays in the cache under this name for the installer to read.
        assertEquals("privario-2.apk", cachedApks(activity)[0].getName());
    }

    @Test
    public void withoutInstallPermissionAndroidsSettingOpensFirst() throws Exception {
        serve(UPDATE);
        // Without this permission, the download first brings up a dialog leading to Android's
        // setting.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        MainActivity activity = AdminTest.admin();
        checkFromAdmin(activity);
        load(activity);
        assertTrue(Ui.texts(Ui.dialog()).contains("Installation einmalig erlauben"));
        Ui.click(Ui.dialog(), "Android-Einstellung öffnen");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:de.privario.app"), settings.getData());
        // The permission is granted while the settings screen is open, and the result comes back
        // as canceled. The installer still opens, so the app checks the permission again instead
        // of going by the result code.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Ui.idle();
        assertInstallerOpened(activity);
    }

    @Test
    public void adminCheckSaysUpToDateOrUnreachable() throws Exception {
        MainActivity activity = AdminTest.admin();
        // No server yet, so the check cannot connect.
        checkFromAdmin(activity);
        assertEquals("Der Update-Server ist gerade nicht erreichbar.", ShadowToast.getTextOfLatestToast());
        // A server whose release is the installed version offers nothing.
        serve(new File("target/update/current.apk"));
        checkFromAdmin(activity);
        assertEquals("Privario ist auf dem neuesten Stand.", ShadowToast.getTextOfLatestToast());
        // check returns null when the release is not newer than the installed app.
        assertNull(BoothUpdate.check(activity));
        AdminTest.open(activity, "Zum Gastmodus");
        // Nor does the guest screen offer an update afterwards.
        assertFalse(Ui.texts(Ui.screen(activity)).contains("Update"));
    }

    @Test
    public void forgedDownloadIsRefusedAndNotKept() throws Exception {
        File forged = new File(RuntimeEnvironment.getApplication().getCacheDir(), "forged.apk");
        byte[] bytes = Files.readAllBytes(UPDATE.toPath());
        // Flipping one bit in the middle keeps the length but changes the content, so only the
        // content check can catch it.
        bytes[bytes.length / 2] ^= 1;
        Files.write(forged.toPath(), bytes);
        serve(UPDATE);
        // The announced release is still UPDATE's; only the bytes served are swapped.
        server.serve(forged);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity activity = AdminTest.admin();
        checkFromAdmin(activity);
        load(activity);
        assertEquals("Das Update konnte nicht geladen oder geprüft werden.", ShadowToast.getTextOfLatestToast());
        // The refused download is not left in the cache.
        assertEquals(0, cachedApks(activity).length);
    }

    @Test
    public void downloadChecksSizeAndSigner() throws Exception {
        MainActivity activity = AccessTest.startWithPin();
        serve(UPDATE);
        // The release is taken while the genuine APK is announced; then the served file becomes
        // one byte longer than announced.
        BoothUpdate.Release release = BoothUpdate.check(activity);
        File longer = new File(activity.getCacheDir(), "longer.apk");
        Files.write(longer.toPath(), Files.readAllBytes(UPDATE.toPath()));
        Files.write(longer.toPath(), new byte[] {0}, StandardOpenOption.APPEND);
        server.serve(longer);
        assertEquals("APK ist größer als angekündigt",
                assertThrows(IOException.class, () -> BoothUpdate.download(activity, release)).getMessage());

        // announce changes the advertised release to update-other.apk, whose download must fail
        // the match against the installed app.
        server.announce(new File("target/update/update-other.apk"));
        BoothUpdate.Release other = BoothUpdate.check(activity);
        assertEquals("APK passt nicht zur installierten App",
                assertThrows(IOException.class, () -> BoothUpdate.download(activity, other)).getMessage());
        // Neither refused download leaves a file behind.
        assertFalse(new File(activity.getCacheDir(), "updates/privario-2.apk").exists());
        assertEquals(0, cachedApks(activity).length);
    }
}

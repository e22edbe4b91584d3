/*
 * Drives the booth's mail path end to end against a local MailServer. It covers the admin SMTP
 * form's validation, encrypted storage, connection test and deletion, then sending the collage
 * over STARTTLS and over implicit TLS. It also covers a send that is still running when printing
 * and the guest's "Fertig" are done, and the transport's TLS and host-name rules. Each test gets a
 * fresh server from startServer, and stopServer closes it. Tests that need saved settings write
 * them through configure rather than the form. The Ui and AdminTest helpers find views by their
 * visible German labels, so renaming a label in the app breaks the matching lookup here.
 */
package de.privario.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import de.privario.stubs.IppPrinter;
import de.privario.stubs.MailServer;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/** Job 8, mailing the result, and the mail half of job 15, the SMTP settings. */
@RunWith(RobolectricTestRunner.class)
public class MailTest {
    /**
     * Fresh per test; its startTlsPort, tlsPort and plainPort fields give the ports the tests
     * connect to, and its mail field holds what arrived.
     */
    private MailServer server;

    @Before
    public void startServer() throws Exception {
        // The user "booth" and password "geheim" match what configure and the form tests enter, so
        // login with them succeeds, while the settings test's later switch to "falsch" makes its
        // second connection test fail.
        server = new MailServer(0, 0, 0, "booth", "geheim");
        // Granted before any activity starts, since the result screens are reached through
        // CameraTest.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void stopServer() throws Exception {
        // Closed after every test, so each test starts with no received messages; the second test
        // counts on exactly two arrivals.
        server.close();
    }

    /**
     * Writes a complete, mail-enabled SMTP configuration straight into the settings, skipping the
     * form. The secret goes in as BoothMail.encrypt output, the form the settings test shows a
     * save produces. With implicitTls false the caller passes startTlsPort, and with true tlsPort.
     */
    static void configure(BoothSettings settings, int port, boolean implicitTls) throws Exception {
        settings.values.edit().putString("smtpHost", "localhost").putInt("smtpPort", port)
                .putBoolean("smtpImplicitTls", implicitTls).putString("smtpUser", "booth")
                .putString("smtpSecret", BoothMail.encrypt("geheim"))
                .putString("smtpSender", "booth@privario.example").putBoolean("mail", true).apply();
    }

    /** Fills the SMTP form and saves it; returns the error shown at the given field, if any. */
    static String save(MainActivity activity, String host, String port, String user, String password,
            String sender, String errorAt) {
        // Each field is found by its hint text, so the SMTP form must already be showing. errorAt
        // names the field whose error is read back, null when that field has none.
        View page = Ui.screen(activity);
        Ui.field(page, "z. B. smtp.example.org").setText(host);
        Ui.field(page, "Port").setText(port);
        Ui.field(page, "SMTP-Benutzername").setText(user);
        Ui.field(page, "Passwort oder App-Passwort").setText(password);
        Ui.field(page, "Absenderadresse").setText(sender);
        // A save with a bad field stores nothing, which the configured() check after the six
        // invalid attempts confirms.
        Ui.click(page, "SMTP-Daten speichern");
        return Ui.error(page, errorAt);
    }

    @Test
    public void smtpSettingsAreCheckedSavedEncryptedTestedAndDeleted() throws Exception {
        MainActivity activity = AdminTest.admin();
        AdminTest.open(activity, "Ausgabe", "E-Mail einrichten");
        // The stub's STARTTLS port is used for every save in this test.
        String port = Integer.toString(server.startTlsPort);
        // Each of the next six saves breaks one field and reads that field's error: a scheme in
        // the host, a port in the host, a port above 65535, a user of one blank, an empty
        // password, and a sender written without @.
        assertEquals("Servername ohne http:// oder Port eingeben.",
                save(activity, "http://localhost", port, "booth", "geheim", "booth@privario.example", "z. B. smtp.example.org"));
        assertEquals("Servername ohne http:// oder Port eingeben.",
                save(activity, "localhost:25", port, "booth", "geheim", "booth@privario.example", "z. B. smtp.example.org"));
        assertEquals("Port zwischen 1 und 65535 eingeben.",
                save(activity, "localhost", "65536", "booth", "geheim", "booth@privario.example", "Port"));
        assertEquals("SMTP-Benutzernamen eingeben.",
                save(activity, "localhost", port, " ", "geheim", "booth@privario.example", "SMTP-Benutzername"));
        assertEquals("Passwort eingeben.",
                save(activity, "localhost", port, "booth", "", "booth@privario.example", "Passwort oder App-Passwort"));
        assertEquals("Gültige Absenderadresse eingeben.",
                save(activity, "localhost", port, "booth", "geheim", "booth(at)privario", "Absenderadresse"));
        BoothSettings settings = new BoothSettings(activity);
        assertFalse(BoothMail.Config.read(settings).configured());

        // Valid save; the returned error is ignored here and the toast is checked instead.
        save(activity, "localhost", port, "booth", "geheim", "booth@privario.example", "Port");
        assertEquals("SMTP-Daten gespeichert.", ShadowToast.getTextOfLatestToast());
        BoothMail.Config config = BoothMail.Config.read(settings);
        assertTrue(config.configured());
        // The stored secret neither equals nor contains the password, so the form encrypts before
        // storing.
        assertNotEquals("geheim", config.secret());
        assertFalse(config.secret().contains("geheim"));

        Ui.click(Ui.screen(activity), "Gespeicherte Verbindung testen");
        AdminTest.waitForToast("SMTP-Anmeldung erfolgreich.");
        // Once a secret is saved, the password field's hint becomes keep-the-old. Typing "falsch"
        // replaces the stored secret, so the next connection test must be refused at login.
        Ui.field(Ui.screen(activity), "Leer lassen, um es zu behalten").setText("falsch");
        Ui.click(Ui.screen(activity), "SMTP-Daten speichern");
        ShadowToast.reset();
        Ui.click(Ui.screen(activity), "Gespeicherte Verbindung testen");
        AdminTest.waitForToast("Verbindung fehlgeschlagen. Prüfe Server, TLS, Port und Zugangsdaten.");

        // Deleting goes through a confirmation dialog, and afterwards both the SMTP config and the
        // mail switch are off.
        Ui.click(Ui.screen(activity), "SMTP-Daten löschen");
        Ui.click(Ui.dialog(), "Löschen");
        assertFalse(BoothMail.Config.read(settings).configured());
        assertFalse(settings.mail());
    }

    @Test
    public void resultIsMailedOverStartTlsAndOverDirectTls() throws Exception {
        // Settings are written before CameraTest.result builds the result screen, so the mail
        // button finds a configured account.
        BoothSettings settings = new BoothSettings(RuntimeEnvironment.getApplication());
        configure(settings, server.startTlsPort, false);
        MainActivity activity = CameraTest.result(8);
        Ui.click(Ui.screen(activity), "Per E-Mail senden");
        // A malformed address is answered in the dialog; no message goes out, as the later count
        // of exactly two arrivals shows.
        assertEquals("Bitte eine gültige E-Mail-Adresse eingeben.",
                AdminTest.enter("Ihre E-Mail-Adresse", "abc", "Collage senden"));
        AdminTest.enter("Ihre E-Mail-Adresse", "gast@example.org", "Collage senden");
        // Sending runs off the main thread. The screen turns its button into "E-Mail erneut
        // senden" once done, which is the signal waited on.
        Ui.waitFor("gesendet", () -> Ui.texts(Ui.screen(activity)).contains("E-Mail erneut senden"));
        assertEquals("Collage gesendet.", ShadowToast.getTextOfLatestToast());

        // Switching to implicit TLS between sends shows the same result can be resent over the
        // other transport; the wait then counts both arrivals.
        configure(settings, server.tlsPort, true);
        Ui.click(Ui.screen(activity), "E-Mail erneut senden");
        AdminTest.enter("Ihre E-Mail-Adresse", "gast@example.org", "Collage senden");
        Ui.waitFor("zweite Mail", () -> server.mail.getReceivedMessages().length == 2);

        // Both messages are compared byte for byte with the collage file on disk, so the
        // attachment is the unchanged JPEG.
        byte[] collage = Files.readAllBytes(CameraTest.collage(activity).toPath());
        for (MimeMessage message : server.mail.getReceivedMessages()) {
            assertEquals("gast@example.org", message.getHeader("To")[0]);
            assertEquals("Dein Foto aus der Privario", message.getSubject());
            MimeMultipart parts = (MimeMultipart) message.getContent();
            assertEquals("Viel Spaß mit deiner Collage!", parts.getBodyPart(0).getContent());
            BodyPart attachment = parts.getBodyPart(1);
            assertEquals("Privario.jpg", attachment.getFileName());
            assertArrayEquals(collage, attachment.getInputStream().readAllBytes());
        }
    }

    @Test
    public void mailThatOutlastsThePrintAndTheGuestStillGoesOut() throws Exception {
        // The mail's connection reaches the server three seconds late, after the print is done.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             IppPrinter printer = new IppPrinter("Drucker", 0,
                     new File(RuntimeEnvironment.getApplication().getCacheDir(), "printer"), "image/jpeg")) {
            // A relay thread accepts the app's connection on the slow socket, sleeps three
            // seconds, then pipes both directions to the STARTTLS port. One direction is copied in
            // a second thread and the other in this one, and each ends by shutting down the output
            // it wrote to.
            new Thread(() -> {
                try (Socket guest = slow.accept()) {
                    Thread.sleep(3000);
                    Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.startTlsPort);
                    new Thread(() -> copy(guest, upstream)).start();
                    copy(upstream, guest);
                } catch (IOException | InterruptedException ignored) {
                }
            }).start();
            // The mail settings point at the relay rather than the server, so the SMTP session
            // sees the delay.
            configure(new BoothSettings(RuntimeEnvironment.getApplication()), slow.getLocalPort(), false);
            MainActivity activity = PrinterTest.resultFor(printer);
            File collage = CameraTest.collage(activity);
            // Saving to the gallery brings up "Fertig", which is pressed below while mail and
            // print may still be running.
            Ui.click(Ui.screen(activity), "In der Galerie speichern");
            Ui.waitFor("gespeichert", () -> Ui.texts(Ui.screen(activity)).contains("Fertig"));
            Ui.click(Ui.screen(activity), "Per E-Mail senden");
            AdminTest.enter("Ihre E-Mail-Adresse", "gast@example.org", "Collage senden");
            // Print is started after the mail send and "Fertig" is pressed at once. The test then
            // requires the late mail to arrive, the collage file to be gone, and exactly one
            // printed document.
            Ui.click(Ui.screen(activity), "Collage drucken");
            Ui.click(Ui.screen(activity), "Fertig");
            Ui.waitFor("Mail", () -> server.mail.getReceivedMessages().length == 1);
            Ui.waitFor("Collage gelöscht", () -> !collage.exists());
            assertEquals(1, printer.documents().size());
        }
    }

    /**
     * Pumps one direction until end of stream, then half-closes the other socket so its peer also
     * sees end of stream. An IOException from either side closing first just ends the copy.
     */
    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    @Test
    public void connectionsNeedTlsWithTheServersNameAndCompleteSettings() throws Exception {
        String secret = BoothMail.encrypt("geheim");
        BoothMail.Config plain = new BoothMail.Config("localhost", server.plainPort, false, "booth", secret,
                "booth@privario.example", "Betreff", "Text");
        // Connecting to the plain port must fail instead of going on without encryption.
        assertEquals("STARTTLS is required but host does not support STARTTLS",
                assertThrows(Exception.class, () -> BoothMail.test(plain)).getMessage());
        BoothMail.Config otherName = new BoothMail.Config("127.0.0.1", server.tlsPort, true, "booth", secret,
                "booth@privario.example", "Betreff", "Text");
        Throwable refused = assertThrows(Exception.class, () -> BoothMail.test(otherName)).getCause();
        assertEquals("Can't verify identity of server: 127.0.0.1", refused.getMessage());
        BoothMail.test(new BoothMail.Config("localhost", server.tlsPort, true, "booth", secret,
                "booth@privario.example", "Betreff", "Text"));

        // configured() is false when the secret, the host or the sender is empty, even with every
        // other field set.
        assertFalse(new BoothMail.Config("localhost", 465, true, "booth", "", "booth@privario.example", "", "").configured());
        assertFalse(new BoothMail.Config("", 465, true, "booth", secret, "booth@privario.example", "", "").configured());
        assertFalse(new BoothMail.Config("localhost", 465, true, "booth", secret, "", "", "").configured());
    }
}

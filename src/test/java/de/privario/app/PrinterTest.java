/*
 * Exercises direct printing over IPP against local IppPrinter instances. It covers setting a
 * printer up from a typed address in the admin dialog, sending the collage as the same JPEG or as
 * a one-page PDF, reporting a printer that has gone away, and BoothPrinter's address and format
 * rules. Printers are made through printer(), which gives each its own cache folder and registers
 * it to be closed after the test. resultFor stores the printer in BoothSettings before the result
 * screen is built, and print clicks the print button, waits for the given toast and checks the
 * button is still there.
 */
package de.privario.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import de.privario.stubs.IppPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Job 7, printing the result, and the printer half of job 15 by address. */
@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
    /**
     * Every printer made in a test, closed in stopPrinters; the list's size also numbers their
     * folders.
     */
    private final List<IppPrinter> printers = new ArrayList<>();

    @Before
    public void allowCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void stopPrinters() throws IOException {
        for (IppPrinter printer : printers) printer.close();
    }

    IppPrinter printer(String... formats) throws IOException {
        // The folder is named by how many printers exist so far, e.g. printer-0 then printer-1, so
        // two printers in one test never share a folder.
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "printer-" + printers.size());
        IppPrinter printer = new IppPrinter("Privario Testdrucker", 0, folder, formats);
        printers.add(printer);
        return printer;
    }

    /** A result of two photos, with printing set up for the given printer. */
    static MainActivity resultFor(IppPrinter printer) {
        // Stored before the result screen is built, so that screen is set up for this printer.
        new BoothSettings(RuntimeEnvironment.getApplication()).setPrinter(printer.address(), printer.name);
        return CameraTest.result(8);
    }

    static void print(MainActivity activity, String answer) {
        Ui.click(Ui.screen(activity), "Collage drucken");
        AdminTest.waitForToast(answer);
        // After the answer, the print button is still offered, so the guest can print again.
        assertTrue(Ui.texts(Ui.screen(activity)).contains("Collage drucken"));
    }

    /**
     * Expects the manual-address dialog to be open. Returns the field's error, or null when the
     * entry passed the immediate check; the network check may still be running, which is why
     * callers then wait for a toast or dialog text.
     */
    static String check(String address) {
        View dialog = Ui.dialog();
        Ui.field(dialog, "IPP-Adresse oder IP des Druckers").setText(address);
        Ui.click(dialog, "Prüfen und speichern");
        return Ui.error(dialog, "IPP-Adresse oder IP des Druckers");
    }

    @Test
    public void printerIsSetUpByItsCheckedAddressAndRemoved() throws IOException {
        IppPrinter printer = printer("image/jpeg");
        MainActivity activity = AdminTest.admin();
        AdminTest.open(activity, "Ausgabe", "Direktdrucker", "Adresse manuell eingeben");
        // An ftp address is refused in the field before any network check.
        assertEquals("Gib eine IP oder eine Adresse wie ipp://192.168.1.50/ipp/print ein.", check("ftp://x"));
        // This second printer is closed at once, so its port is known but nothing answers there;
        // the address passes the field check and the failure has to come from the network check.
        try (IppPrinter gone = printer("image/jpeg")) {
            gone.close();
            check("127.0.0.1:" + gone.port);
        }
        // The failure shows as text in the dialog itself, so the wait polls the dialog's texts.
        Ui.waitFor("Prüfung", () -> Ui.texts(Ui.dialog()).contains("Kein kompatibler Drucker gefunden. Adresse und Netzwerk prüfen."));
        check("127.0.0.1:" + printer.port);
        AdminTest.waitForToast("Direktdrucker eingerichtet.");
        BoothSettings settings = new BoothSettings(activity);
        // A bare IP with port is stored as the printer's full IPP address.
        assertEquals(printer.address(), settings.printer());
        // The admin list shows the host as the printer's label.
        assertTrue(AdminTest.screen(activity).contains("Direktdrucker\n127.0.0.1\n"));

        AdminTest.open(activity, "Direktdrucker", "Adresse manuell eingeben");
        check("ipp://localhost:" + printer.port + "/ipp/print");
        // Entered by host name, the saved printer name becomes that host, "localhost".
        Ui.waitFor("gespeichert", () -> settings.printerName().equals("localhost"));
        AdminTest.open(activity, "Direktdrucker", "Drucker entfernen");
        Ui.click(Ui.dialog(), "Entfernen");
        // Removal leaves an empty address, not null.
        assertEquals("", settings.printer());
    }

    @Test
    public void collageIsPrintedAsTheSameJpeg() throws IOException {
        // The printer lists PDF before JPEG, yet the file that arrives equals the collage byte for
        // byte, so JPEG wins whatever the order.
        IppPrinter printer = printer("application/pdf", "image/jpeg");
        MainActivity activity = resultFor(printer);
        print(activity, "Druckauftrag gesendet.");
        assertEquals(1, printer.documents().size());
        assertArrayEquals(Files.readAllBytes(CameraTest.collage(activity).toPath()),
                Files.readAllBytes(printer.documents().get(0).toPath()));
    }

    @Test
    public void pdfOnlyPrinterGetsAPdfPage() throws IOException {
        IppPrinter printer = printer("application/pdf");
        MainActivity activity = resultFor(printer);
        print(activity, "Druckauftrag gesendet.");
        // Read as ISO-8859-1 so each byte becomes one char and the PDF's ASCII keywords can be
        // searched.
        String pdf = new String(Files.readAllBytes(printer.documents().get(0).toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-"));
        // Exactly one page.
        assertTrue(pdf.contains("/Count 1 >>"));
        // The collage is landscape, so the page is A4 across: 842 × 595 points.
        assertTrue(pdf.contains("/MediaBox [0 0 842 595]"));
        assertTrue(pdf.contains("/Subtype /Image"));
        // Asked for directly, landscape is across and portrait upright.
        BoothPrinter.send(URI.create(printer.address()), CameraTest.collage(activity), true);
        BoothPrinter.send(URI.create(printer.address()), CameraTest.collage(activity), false);
        assertTrue(new String(Files.readAllBytes(printer.documents().get(1).toPath()), StandardCharsets.ISO_8859_1)
                .contains("/MediaBox [0 0 842 595]"));
        assertTrue(new String(Files.readAllBytes(printer.documents().get(2).toPath()), StandardCharsets.ISO_8859_1)
                .contains("/MediaBox [0 0 595 842]"));
    }

    @Test
    public void printerThatIsGoneIsReported() throws IOException {
        IppPrinter printer = printer("image/jpeg");
        MainActivity activity = resultFor(printer);
        // Closed after the result is built, so the saved address answers nothing and printing must
        // report that it was not confirmed.
        printer.close();
        print(activity, "Druck nicht bestätigt. Bitte prüfen Sie den Drucker.");
    }

    @Test
    public void addressesAreNormalisedOrRefused() throws Exception {
        // A bare IP gets scheme ipp and path /ipp/print. A scheme with no path gets the same path
        // and keeps its query, and an uppercase scheme is lowered with its own path kept.
        assertEquals(URI.create("ipp://192.168.1.50/ipp/print"), BoothPrinter.address("192.168.1.50"));
        assertEquals(URI.create("ipps://drucker:8443/ipp/print"), BoothPrinter.address("ipps://drucker:8443"));
        assertEquals(URI.create("ipp://drucker/ipp/print?queue=1"), BoothPrinter.address("ipp://drucker?queue=1"));
        assertEquals(URI.create("ipp://drucker/printers/foto"), BoothPrinter.address("IPP://drucker/printers/foto"));
        // Refused: other schemes, user info, a fragment, ports outside 1 to 65535, and a missing
        // host.
        for (String refused : new String[] {"ftp://drucker", "http://drucker", "ipp://nutzer@drucker",
                "ipp://drucker#teil", "ipp://drucker:0", "ipp://drucker:65536", "ipp:///ipp/print"})
            assertThrows(refused, URISyntaxException.class, () -> BoothPrinter.address(refused));
    }

    @Test
    public void jpegIsPreferredAndAPrinterWithoutJpegOrPdfIsRefused() throws Exception {
        // Each printer() call starts another printer, which stopPrinters still closes.
        assertEquals("image/jpeg", BoothPrinter.format(URI.create(printer("application/pdf", "image/jpeg").address())));
        assertEquals("application/pdf", BoothPrinter.format(URI.create(printer("application/pdf").address())));
        URI postscript = URI.create(printer("application/postscript").address());
        // PostScript alone is refused with the message the app shows.
        assertEquals("Der Drucker unterstützt weder JPEG noch PDF.",
                assertThrows(IOException.class, () -> BoothPrinter.format(postscript)).getMessage());
    }
}

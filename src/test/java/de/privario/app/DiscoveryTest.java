/*
 * Starts an IPP printer that announces itself over DNS-SD, then checks that the admin output
 * screen lists it. Choosing it must store its address as the printer and switch printing on.
 * Printing is set off beforehand, so print() reading true shows that choosing the printer enabled
 * it. The printer is closed by try-with-resources when the test ends.
 */
package de.privario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.privario.stubs.IppPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Job 15: the printer found by DNS-SD; build/test.sh runs it where loopback carries multicast. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    @Test
    public void announcedPrinterIsFoundCheckedAndSaved() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "printer");
        try (IppPrinter printer = new IppPrinter("Privario Testdrucker", 0, folder, "image/jpeg")) {
            printer.announce();
            new BoothSettings(RuntimeEnvironment.getApplication()).values.edit().putBoolean("print", false).apply();
            MainActivity activity = AdminTest.admin();
            AdminTest.open(activity, "Ausgabe", "Direktdrucker");
            // Discovery finishes in the background, so the screen is checked repeatedly until the
            // announced name appears.
            Ui.waitFor("Drucker gefunden", () -> AdminTest.screen(activity).contains("Privario Testdrucker"));
            AdminTest.open(activity, "Privario Testdrucker");
            AdminTest.waitForToast("Direktdrucker eingerichtet.");
            BoothSettings settings = new BoothSettings(activity);
            assertEquals(printer.address(), settings.printer());
            assertTrue(settings.print());
            assertTrue(AdminTest.screen(activity).contains("Direktdrucker\nPrivario Testdrucker\n"));
        }
    }
}

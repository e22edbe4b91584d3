/*
 * Robolectric tests of access to the booth: the first start demands a PIN, the guest home screen
 * shows event values and the chosen layout, and admin unlocks with the PIN but locks out after
 * five wrong tries. The static helpers start, startWithPin, openAdmin and typePin are reused by
 * the other test classes. startWithPin stores PIN 1234 before the activity is built, as after a
 * first start. openAdmin expects the home screen to be showing and PIN 1234 to be stored.
 */
package de.privario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1 to 3: first start with the PIN, the guests' home screen, and unlocking admin. */
@RunWith(RobolectricTestRunner.class)
public class AccessTest {
    /**
     * setup() drives MainActivity through create, start and resume, so its views exist before the
     * test reads them.
     */
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A booth whose PIN is 1234, as after its first start. */
    static MainActivity startWithPin() {
        // The PIN goes through BoothSettings into application storage before the activity exists,
        // so the activity can read it when it is created.
        new BoothSettings(RuntimeEnvironment.getApplication()).setPin("1234");
        return start();
    }

    /** Unlocks admin with the PIN 1234 from home. */
    static void openAdmin(MainActivity activity) {
        Ui.click(Ui.screen(activity), "Admin");
        Ui.field(Ui.dialog(), "Admin-PIN").setText("1234");
        Ui.click(Ui.dialog(), "Entsperren");
    }

    /**
     * The first-start dialog and the PIN-change dialog in AdminTest use the same field hints, so
     * both can be filled by this one helper.
     */
    static void typePin(View dialog, String first, String second) {
        Ui.field(dialog, "Neuer PIN").setText(first);
        Ui.field(dialog, "PIN wiederholen").setText(second);
        Ui.click(dialog, "PIN speichern");
    }

    @Test
    public void firstStartAsksForPinThenOpensAdmin() {
        MainActivity activity = start();
        View dialog = Ui.dialog();
        assertTrue(Ui.texts(dialog).contains("Admin-PIN einrichten"));
        // Back is pressed and the dialog must still be showing, so the first start cannot be
        // dismissed without a PIN.
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Two digits and nine digits lie just outside four to eight. A mismatched repeat is
        // reported on the second field. The same dialog view is reused after each refusal.
        typePin(dialog, "12", "12");
        assertEquals("Vier bis acht Ziffern eingeben.", Ui.error(dialog, "Neuer PIN"));
        typePin(dialog, "123456789", "123456789");
        assertEquals("Vier bis acht Ziffern eingeben.", Ui.error(dialog, "Neuer PIN"));
        typePin(dialog, "1234", "4321");
        assertEquals("Die PINs stimmen nicht überein.", Ui.error(dialog, "PIN wiederholen"));
        // Five matching digits are in range, so this attempt closes the dialog and opens admin
        // directly.
        typePin(dialog, "24680", "24680");

        assertNull(Ui.dialog());
        String admin = Ui.texts(Ui.screen(activity));
        assertTrue(admin, admin.contains("Admin\n") && admin.contains("Veranstaltungsprofile"));
        // A fresh BoothSettings checks the stored PIN, showing that it was persisted.
        assertTrue(new BoothSettings(activity).verify("24680"));
    }

    @Test
    public void homeShowsEventGreetingAndDefaultLayout() {
        String home = Ui.texts(Ui.screen(startWithPin()));
        // With nothing configured, the app name, the default greeting and a single landscape photo
        // are shown.
        assertTrue(home, home.startsWith("Privario\nAdmin\nFoto machen\n1 Foto  ·  Querformat\nKamera öffnen\n"));

        Context context = RuntimeEnvironment.getApplication();
        BoothSettings settings = new BoothSettings(context);
        // The event name and greeting are written straight to the preferences by key. Layout 2 is
        // a three-photo portrait layout, which a second activity then shows.
        settings.values.edit().putString("event", "Sommerfest").putString("welcome", "Lächeln!").apply();
        settings.setLayout(2);
        home = Ui.texts(Ui.screen(start()));
        assertTrue(home, home.startsWith("Sommerfest\nAdmin\nLächeln!\n3 Fotos  ·  Hochformat\n"));
    }

    @Test
    public void adminUnlocksWithPinAndLocksAfterFiveWrongOnes() {
        MainActivity activity = startWithPin();
        Ui.click(Ui.screen(activity), "Admin");
        View dialog = Ui.dialog();
        EditText pin = Ui.field(dialog, "Admin-PIN");
        // Each of the first four wrong PINs gives the plain error. The fifth switches to the
        // 30-second lock message.
        for (int attempt = 1; attempt <= 4; attempt++) {
            pin.setText("0000");
            Ui.click(dialog, "Entsperren");
            assertEquals("PIN stimmt nicht.", pin.getError().toString());
        }
        pin.setText("0000");
        Ui.click(dialog, "Entsperren");
        assertEquals("Zu viele Versuche. Bitte 30 Sekunden warten.", pin.getError().toString());
        pin.setText("1234");
        Ui.click(dialog, "Entsperren");
        // Even the right PIN is refused while locked. The remaining time may already read 29
        // seconds, so both 29 and 30 are accepted.
        assertTrue(pin.getError().toString().matches("Bitte (29|30) Sekunden warten\\."));

        // The lock runs on the wall clock: moving its end 31 s back stands for waiting it out.
        var device = activity.getSharedPreferences("booth", Context.MODE_PRIVATE);
        device.edit().putLong("lockedUntil", device.getLong("lockedUntil", 0) - 31_000).apply();
        // The field still holds 1234, and the lock's end now lies in the past, so this click
        // unlocks.
        Ui.click(dialog, "Entsperren");
        assertNull(Ui.dialog());
        assertTrue(Ui.texts(Ui.screen(activity)).contains("Veranstaltungsprofile"));
    }
}

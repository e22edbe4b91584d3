/*
 * Robolectric tests of the admin area: creating, naming and activating event profiles; event
 * design with palette, greeting and logo; flow settings with timeout, appearance and PIN change;
 * and collage settings with importing, previewing and removing frames. Each test starts from
 * admin() and walks menus by clicking labels in order through open. Files are handed in through
 * pick, which answers the picker request the app last started. Results of imports are awaited as
 * toasts through waitForToast. Stored values are then checked with a fresh BoothSettings, and
 * colors against EventStyles palettes.
 */
package de.privario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Jobs 10, 11, 12 and 14: profiles, event design, flow settings and collage settings. */
@RunWith(RobolectricTestRunner.class)
public class AdminTest {
    /**
     * The returned activity shows the admin screen, with PIN 1234 stored and already entered.
     */
    static MainActivity admin() {
        MainActivity activity = AccessTest.startWithPin();
        AccessTest.openAdmin(activity);
        return activity;
    }

    /**
     * Each label is looked up on the screen as it stands after the previous click, so the labels
     * must follow the menu path in order.
     */
    static void open(MainActivity activity, String... labels) {
        for (String label : labels) Ui.click(Ui.screen(activity), label);
    }

    static String screen(MainActivity activity) {
        return Ui.texts(Ui.screen(activity));
    }

    /** Types into the open dialog's field and presses its button; returns the field's error. */
    static String enter(String hint, String value, String button) {
        View dialog = Ui.dialog();
        Ui.field(dialog, hint).setText(value);
        Ui.click(dialog, button);
        // If Ui.dialog yields null after the click, the input was accepted and null is returned.
        // Otherwise the field's error is read from the dialog view captured before the click.
        return Ui.dialog() == null ? null : Ui.error(dialog, hint);
    }

    static int background(MainActivity activity) {
        // The first child of the content frame is taken as the screen root. Its background must be
        // a plain ColorDrawable, or the cast throws.
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return ((ColorDrawable) root.getBackground()).getColor();
    }

    /** Hands a file back from the document picker that the app opened; clears older toasts. */
    static void pick(MainActivity activity, File file) {
        // The app must already have started the picker for a result, since its intent is taken
        // here. The file goes back as a file Uri with RESULT_OK.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Toasts are cleared first, so a toast left over from an earlier import cannot satisfy the
        // next waitForToast.
        ShadowToast.reset();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    static void waitForToast(String text) {
        // The condition holds once the latest toast's text equals the expected text.
        // String.valueOf turns a missing toast into the text null, so the comparison never throws.
        Ui.waitFor(text, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    static File png(String name, int width, int height, boolean alpha) throws IOException {
        // With alpha, an ARGB_8888 bitmap is filled with a translucent color. Without it, RGB_565
        // has no alpha channel, so the image is fully opaque. The quality value is ignored for
        // lossless PNG.
        Bitmap bitmap = Bitmap.createBitmap(width, height, alpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        new Canvas(bitmap).drawColor(alpha ? 0x80c06030 : 0xffc06030);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        return file;
    }

    /**
     * Writes text under any file name. This serves both as a non-image logo and as SVG frames
     * whose markup is given inline.
     */
    static File text(String name, String content) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
        return file;
    }

    @Test
    public void profilesAreCreatedUniqueAndActivatedFromTemplates() {
        MainActivity activity = admin();
        open(activity, "Veranstaltungsprofile", "Leeres Profil erstellen");
        // A blank name is refused. So is PRIVARIO, which differs from the existing Privario only
        // in case, so the uniqueness check ignores case.
        assertEquals("Gib einen Namen ein.", enter("Veranstaltungsname", " ", "Erstellen"));
        assertEquals("Dieser Profilname wird bereits verwendet.", enter("Veranstaltungsname", "PRIVARIO", "Erstellen"));
        assertEquals(null, enter("Veranstaltungsname", "Sommerfest", "Erstellen"));
        assertTrue(screen(activity).contains("Aktiv · Sommerfest"));
        // The greeting is changed only while Sommerfest is active. Privario then still shows the
        // default Foto machen, so settings are kept per profile.
        new BoothSettings(activity).values.edit().putString("welcome", "Hallo Sommer").apply();

        // Activating the other profile brings back its own settings.
        open(activity, "Privario");
        assertTrue(screen(activity).contains("Aktiv · Privario"));
        open(activity, "Zurück", "Zum Gastmodus");
        assertTrue(screen(activity).startsWith("Privario\nAdmin\nFoto machen\n"));

        AccessTest.openAdmin(activity);
        open(activity, "Veranstaltungsprofile", "Aus Vorlage erstellen");
        String templates = screen(activity);
        // Each of the five template names must appear as a line of its own.
        for (String name : new String[] {"Hochzeit", "Geburtstag", "Firmenfeier", "Schulabschluss", "Weihnachten"})
            assertTrue(templates, templates.contains(name + "\n"));
        open(activity, "Hochzeit");
        assertNotNull(Ui.find(Ui.screen(activity), "Logo für Hochzeit"));
        open(activity, "Rahmen groß ansehen");
        // The wedding template carries five frames, and its preview opens on the first,
        // Eukalyptus.
        assertTrue(Ui.texts(Ui.dialog()).contains("Rahmenvorschau\n1 von 5\nEukalyptus\n"));
        Ui.click(Ui.dialog(), "Schließen");
        open(activity, "Vorlage verwenden");
        // Using the template prefills its name in the creation dialog, and Erstellen accepts it
        // unchanged.
        assertEquals("Hochzeit", Ui.field(Ui.dialog(), "Veranstaltungsname").getText().toString());
        Ui.click(Ui.dialog(), "Erstellen");
        open(activity, "Profil-Einstellungen", "Zum Gastmodus");

        assertTrue(screen(activity).startsWith("Hochzeit\n"));
        assertNotNull(Ui.find(Ui.screen(activity), "Logo für Hochzeit"));
        // The guest background equals the wedding palette's paper color, so the template brings
        // its colors along with its name and logo.
        assertEquals(EventStyles.palette("wedding", null).paper(), background(activity));
        // With the camera permission granted, the camera screen opens and offers frame selection
        // for the wedding profile.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        open(activity, "Kamera öffnen");
        assertTrue(screen(activity).contains("Rahmen auswählen"));
    }

    @Test
    public void eventDesignSetsPaletteGreetingAndLogo() throws IOException {
        MainActivity activity = admin();
        // Choosing Salbei yields the same paper color as the wedding palette, as the next
        // assertion checks.
        open(activity, "Veranstaltungsprofile", "Event-Design", "Farbwelt", "Salbei");
        assertTrue(screen(activity).contains("Farbwelt\nSalbei\n"));
        assertEquals(EventStyles.palette("wedding", null).paper(), background(activity));

        open(activity, "Begrüßung");
        // The surrounding spaces are trimmed before the greeting is shown. Standardtext brings
        // back the default Foto machen.
        enter("Text für den Startbildschirm", "  Willkommen!  ", "Speichern");
        assertTrue(screen(activity).contains("Begrüßung\nWillkommen!\n"));
        open(activity, "Begrüßung");
        Ui.click(Ui.dialog(), "Standardtext");
        assertTrue(screen(activity).contains("Begrüßung\nFoto machen\n"));

        open(activity, "Logo", "Eigenes Logo importieren");
        // A text file is refused as a logo. A translucent 400×200 PNG is accepted and turns the
        // button into Eigenes Logo ersetzen.
        pick(activity, text("logo.txt", "kein Bild"));
        waitForToast("Das Logo konnte nicht importiert werden.");
        open(activity, "Eigenes Logo importieren");
        pick(activity, png("logo.png", 400, 200, true));
        waitForToast("Veranstaltungslogo gespeichert.");
        assertTrue(screen(activity).contains("Eigenes Logo ersetzen"));
        open(activity, "Zurück", "Profil-Einstellungen", "Zum Gastmodus");
        // The guest screen must contain a visible image, which is the imported logo.
        assertTrue(hasImage(Ui.screen(activity)));

        AccessTest.openAdmin(activity);
        open(activity, "Veranstaltungsprofile", "Logo für Privario", "Logo entfernen");
        Ui.click(Ui.dialog(), "Entfernen");
        assertTrue(screen(activity).contains("Eigenes Logo importieren"));
        // Removal deletes the file that BoothSettings.logo points to, not only the setting.
        assertFalse(new BoothSettings(activity).logo().exists());
    }

    /**
     * Depth-first search of the view tree. A view counts when it is an ImageView with a drawable
     * and is itself VISIBLE. Its parents' visibility is not checked.
     */
    static boolean hasImage(View view) {
        if (view instanceof ImageView image && image.getDrawable() != null && view.getVisibility() == View.VISIBLE)
            return true;
        if (view instanceof ViewGroup group)
            for (int index = 0; index < group.getChildCount(); index++)
                if (hasImage(group.getChildAt(index))) return true;
        return false;
    }

    @Test
    public void flowSettingsRenameTimeoutAppearanceAndPin() {
        // A second profile exists, so renaming can run into a name already in use. The lower-case
        // privario is refused as well.
        new BoothSettings(RuntimeEnvironment.getApplication()).createProfile("Sommerfest", null);
        MainActivity activity = admin();
        open(activity, "Ablauf & Zeit", "Veranstaltungsname");
        assertEquals("Dieser Profilname wird bereits verwendet.", enter("Veranstaltungsname", "privario", "Speichern"));
        assertEquals(null, enter("Veranstaltungsname", "Firmenlauf", "Speichern"));
        assertTrue(screen(activity).contains("Veranstaltungsname\nFirmenlauf\n"));

        open(activity, "Inaktivitäts-Timeout");
        // 86401 is one past the allowed 0 to 86400 seconds. 60 is accepted and then shown as 60
        // Sekunden.
        assertEquals("Gib eine Zahl zwischen 0 und 86400 ein.", enter("Sekunden", "86401", "Speichern"));
        assertEquals(null, enter("Sekunden", "60", "Speichern"));
        assertTrue(screen(activity).contains("Inaktivitäts-Timeout\n60 Sekunden\n"));

        // Palette for an empty key and null. Its darkPaper and paper are the backgrounds expected
        // for Dunkel and Hell.
        EventStyles.Palette palette = EventStyles.palette("", null);
        open(activity, "Erscheinungsbild");
        Ui.click(Ui.dialog(), "Dunkel");
        assertEquals(palette.darkPaper(), background(activity));
        open(activity, "Erscheinungsbild");
        Ui.click(Ui.dialog(), "Hell");
        assertEquals(palette.paper(), background(activity));

        // After the PIN changes to 5678, admin stays open. Leaving and unlocking with 5678 proves
        // the new PIN was stored.
        open(activity, "Admin-PIN ändern");
        AccessTest.typePin(Ui.dialog(), "5678", "5678");
        assertTrue(screen(activity).contains("Ablauf & Zeit"));
        open(activity, "Zurück", "Zum Gastmodus", "Admin");
        Ui.field(Ui.dialog(), "Admin-PIN").setText("5678");
        Ui.click(Ui.dialog(), "Entsperren");
        assertTrue(screen(activity).contains("Veranstaltungsprofile"));
    }

    @Test
    public void collageSettingsAndFrameImport() throws IOException {
        MainActivity activity = admin();
        // Sets the three-photo Magazin portrait layout as the default. The summary line then shows
        // its name and orientation.
        open(activity, "Collagen", "Standardlayout", "Hochformat", "Magazin, 3 Fotos");
        assertTrue(screen(activity).contains("Standardlayout\nMagazin · Hochformat\n"));
        // The switch turns guest layout choice off, which layoutChoice() reading false confirms.
        // Salbei is stored as the collage background color checked below.
        open(activity, "Gäste dürfen das Layout wählen", "Hintergrundfarbe");
        Ui.click(Ui.dialog(), "Salbei");
        BoothSettings settings = new BoothSettings(activity);
        assertFalse(settings.layoutChoice());
        assertEquals(0xffc7d2bf, settings.background());

        // Solo landscape starts without frames. A translucent 900×600 PNG and an SVG with an
        // 1800×1200 viewBox, both 3:2, are each accepted.
        open(activity, "Eigene Rahmen", "Solo, Querformat · 0 Rahmen", "Rahmen importieren");
        pick(activity, png("frame.png", 900, 600, true));
        waitForToast("Rahmen gespeichert.");
        open(activity, "Rahmen importieren");
        pick(activity, text("frame.svg", "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 1800 1200\">"
                + "<rect x=\"0\" y=\"0\" width=\"1800\" height=\"60\" fill=\"#365642\"/></svg>"));
        waitForToast("Rahmen gespeichert.");
        String frames = screen(activity);
        // Both imports are listed, each with its own remove button.
        assertTrue(frames, frames.contains("Rahmen (2)\nEntfernen\nRahmen\nEntfernen\n"));
        open(activity, "Rahmen groß ansehen");
        assertTrue(Ui.texts(Ui.dialog()).contains("Rahmenvorschau\n1 von 2\n"));
        Ui.click(Ui.dialog(), "Schließen");

        // Removing one frame and confirming leaves one entry in frames(10).
        open(activity, "Entfernen");
        Ui.click(Ui.dialog(), "Entfernen");
        assertEquals(1, settings.frames(10).size());
        // Three steps back reach the admin root before switching to guest mode.
        open(activity, "Zurück", "Zurück", "Zurück", "Zum Gastmodus");
        // Home shows the new three-photo portrait default. With layout choice off, it offers
        // Fotoformat ändern.
        assertTrue(screen(activity).contains("3 Fotos  ·  Hochformat\nKamera öffnen\nFotoformat ändern\n"));
    }

    @Test
    public void framesThatDoNotFitAreRefused() throws IOException {
        MainActivity activity = admin();
        open(activity, "Collagen", "Eigene Rahmen", "Solo, Querformat · 0 Rahmen");
        // Each file breaks one rule: an opaque PNG, a square PNG, an SVG with a script element,
        // and an SVG linking an outside image. All four must end with the same failure toast.
        File[] refused = {
            png("opaque.png", 900, 600, false),
            png("square.png", 600, 600, true),
            text("script.svg", "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 1800 1200\">"
                    + "<script>alert(1)</script></svg>"),
            text("link.svg", "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\""
                    + " viewBox=\"0 0 1800 1200\"><image xlink:href=\"http://example.org/a.png\"/></svg>")};
        for (File file : refused) {
            open(activity, "Rahmen importieren");
            pick(activity, file);
            waitForToast("Import fehlgeschlagen. Prüfe Dateiformat, Seitenverhältnis und Anzahl der Rahmen.");
        }
        // None of the refused files may leave a frame behind.
        assertEquals(0, new BoothSettings(activity).frames(10).size());
    }
}

/*
 * Robolectric tests of guest screens: the layout picker with its landscape and portrait tabs, the
 * result screen with large view, gallery save, auto-save, retakes and deletion, and the idle
 * timeout back to home. Result screens come from CameraTest.result, which shoots a full series on
 * a given layout without countdown. gallery lists what MediaStore holds, so saved names can be
 * compared with the collage file in the cache.
 */
package de.privario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 4, 6 and 9: choosing a layout, the result screen, and the idle timeout. */
@RunWith(RobolectricTestRunner.class)
public class GuestTest {
    @Before
    public void allowCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The names of the images saved to the gallery under Pictures/Privario. */
    static List<String> gallery() {
        List<String> names = new ArrayList<>();
        // Sorted by display name. Each entry joins the relative path and the name, and a null
        // cursor leaves the list empty.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH},
                null, null, MediaStore.Images.Media.DISPLAY_NAME)) {
            while (cursor != null && cursor.moveToNext())
                names.add(cursor.getString(1) + "/" + cursor.getString(0));
        }
        return names;
    }

    @Test
    public void layoutChoiceSwitchesOrientationAndOpensTheCamera() {
        MainActivity activity = AccessTest.startWithPin();
        // With layout choice on, the landscape tab lists Galerie and Auftakt but no portrait
        // layout. Switching tabs swaps the list and moves the check mark.
        Ui.click(Ui.screen(activity), "Hochformat oder Collage wählen");
        String landscape = Ui.texts(Ui.screen(activity));
        assertTrue(landscape, landscape.contains("Querformat ✓") && landscape.contains("Galerie")
                && landscape.contains("Auftakt") && !landscape.contains("Magazin"));
        Ui.click(Ui.screen(activity), "Hochformat");
        String portrait = Ui.texts(Ui.screen(activity));
        assertTrue(portrait, portrait.contains("Hochformat ✓") && portrait.contains("Magazin")
                && portrait.contains("Titelseite") && !portrait.contains("Galerie"));

        Ui.click(Ui.screen(activity), "Titelseite, 4 Fotos");
        String camera = Ui.texts(Ui.screen(activity));
        // The camera opened from the picker leads back to the layout choice, which keeps the
        // portrait tab.
        assertTrue(camera, camera.startsWith("Zur Layoutwahl\n4 Fotos · Hochformat\n"));
        Ui.click(Ui.screen(activity), "Zur Layoutwahl");
        assertTrue(Ui.texts(Ui.screen(activity)).contains("Hochformat ✓"));
    }

    @Test
    public void withoutLayoutChoiceOnlyTheNearestLayoutIsOffered() {
        BoothSettings settings = new BoothSettings(RuntimeEnvironment.getApplication());
        // With layout choice off and layout 1 as the default, the landscape tab shows only
        // Galerie.
        settings.values.edit().putBoolean("layoutChoice", false).apply();
        settings.setLayout(1);
        MainActivity activity = AccessTest.startWithPin();
        Ui.click(Ui.screen(activity), "Fotoformat ändern");
        String own = Ui.texts(Ui.screen(activity));
        assertTrue(own, own.contains("Fotoformat\n") && own.contains("Galerie") && !own.contains("Bühne"));
        // The portrait tab offers the first portrait layout with as many photos as the default.
        Ui.click(Ui.screen(activity), "Hochformat");
        String portrait = Ui.texts(Ui.screen(activity));
        // Only Titelseite is offered; Augenblicke and Magazin are absent.
        assertTrue(portrait, portrait.contains("Titelseite") && !portrait.contains("Augenblicke")
                && !portrait.contains("Magazin"));
    }

    @Test
    public void resultIsSavedToTheGalleryAfterALargeView() {
        // Layout 8 shoots two photos in landscape, as the header after a retake of all shows.
        MainActivity activity = CameraTest.result(8);
        File collage = CameraTest.collage(activity);
        Ui.click(Ui.screen(activity), "Foto groß ansehen");
        assertTrue(Ui.texts(Ui.dialog()).contains("Foto ansehen"));
        Ui.click(Ui.dialog(), "Schließen");

        Ui.click(Ui.screen(activity), "In der Galerie speichern");
        Ui.waitFor("gespeichert", () -> Ui.texts(Ui.screen(activity)).contains("In der Galerie gespeichert."));
        // Only the collage is saved, under the same file name it has in the cache.
        assertEquals(List.of("Pictures/Privario/" + collage.getName()), gallery());
        Ui.click(Ui.screen(activity), "Fertig");
        assertTrue(Ui.texts(Ui.screen(activity)).contains("Foto machen"));
    }

    @Test
    public void autoSaveAddsTheSinglePhotos() {
        new BoothSettings(RuntimeEnvironment.getApplication()).values.edit().putBoolean("autoSave", true).apply();
        MainActivity activity = CameraTest.result(8);
        Ui.waitFor("gespeichert", () -> Ui.texts(Ui.screen(activity)).contains("Collage und Einzelfotos sind gespeichert."));
        String name = CameraTest.collage(activity).getName().replace(".jpg", "");
        // The single photos share the collage's name plus -Foto-n. Because '-' sorts before '.',
        // they come before the collage in the name-sorted list.
        assertEquals(List.of("Pictures/Privario/" + name + "-Foto-1.jpg", "Pictures/Privario/" + name + "-Foto-2.jpg",
                "Pictures/Privario/" + name + ".jpg"), gallery());
    }

    @Test
    public void retakingOnePhotoChangesOnlyItsSlot() {
        MainActivity activity = CameraTest.result(1);
        // Layout 1 has four slots. Replacing photo 3 must change index 2 alone, within 3° of hue.
        float[] before = CameraTest.slotHues(CameraTest.collage(activity), Collages.LAYOUTS[1]);
        Ui.click(Ui.screen(activity), "Ein Foto noch einmal machen");
        Ui.click(Ui.dialog(), "Foto 3 ersetzen");
        // The retake screen leads back to the result, not to home.
        assertTrue(Ui.texts(Ui.screen(activity)).startsWith("Zum Ergebnis\nFoto 3 neu machen\n"));
        CameraTest.shoot(activity, "Jetzt neu fotografieren");

        float[] after = CameraTest.slotHues(CameraTest.collage(activity), Collages.LAYOUTS[1]);
        for (int slot = 0; slot < 4; slot++)
            if (slot == 2) assertNotEquals(before[slot], after[slot], 3);
            else assertEquals(before[slot], after[slot], 3);
    }

    @Test
    public void retakeAllStartsOverAndDeleteAsksThenGoesHome() {
        MainActivity activity = CameraTest.result(8);
        Ui.click(Ui.screen(activity), "Alle Fotos noch einmal machen");
        // Retaking all returns to the camera for a full series of two photos.
        assertTrue(Ui.texts(Ui.screen(activity)).startsWith("Zum Start\n2 Fotos · Querformat\n"));
        CameraTest.shoot(activity, "Aufnahmeserie starten");

        File collage = CameraTest.collage(activity);
        Ui.click(Ui.screen(activity), "Fotos löschen");
        View ask = Ui.dialog();
        assertTrue(Ui.texts(ask).contains("Diese Fotos löschen?"));
        Ui.click(ask, "Löschen");
        // The collage file is gone before the toast confirms it and home shows again.
        assertFalse(collage.exists());
        assertEquals("Collage gelöscht.", ShadowToast.getTextOfLatestToast());
        assertTrue(Ui.texts(Ui.screen(activity)).contains("Foto machen"));
    }

    @Test
    public void idleResultReturnsHomeAndHomeStaysPut() {
        new BoothSettings(RuntimeEnvironment.getApplication()).values.edit().putInt("idle", 5).apply();
        MainActivity activity = CameraTest.result(10);
        // The idle time is 5 seconds. After 4 the result is still shown; one more second brings
        // home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(Ui.texts(Ui.screen(activity)).contains("Ihr Foto ist fertig"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Ui.texts(Ui.screen(activity)).contains("Foto machen"));

        ViewGroup home = activity.findViewById(android.R.id.content);
        // The same child view after ten more minutes shows the timeout does not keep rebuilding
        // the home screen.
        View page = home.getChildAt(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertSame(page, home.getChildAt(0));
    }
}

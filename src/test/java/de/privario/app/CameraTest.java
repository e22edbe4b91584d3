package de.privario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/** Job 5: a guest's photo series, from the camera screen to the result. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    @Before
    public void allowCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Opens the camera for the default layout and waits until the shutter can be pressed. */
    static MainActivity openCamera(String shutter) {
        MainActivity activity = AccessTest.startWithPin();
        Ui.click(Ui.screen(activity), "Kamera öffnen");
        Ui.waitFor("Kamera bereit", () -> Ui.texts(Ui.screen(activity)).contains(shutter));
        return activity;
    }

    /** Sets the timer to "sofort" in its dialog, then shoots until the result shows. */
    static void shootSeries(MainActivity activity, String shutter) {
        Ui.click(Ui.screen(activity), "Timer: 3 Sekunden");
        View timer = Ui.dialog();
        for (int step = 0; step < 3; step++) Ui.click(timer, "Eine Sekunde weniger");
        assertTrue(Ui.texts(timer).contains("Sofort"));
        Ui.click(timer, "Übernehmen");
        Ui.click(Ui.screen(activity), shutter);
        Ui.waitFor("Ergebnis", () -> Ui.texts(Ui.screen(activity)).contains("fertig"));
    }

    static File collage(MainActivity activity) {
        File[] files = new File(activity.getCacheDir(), "exports").listFiles();
        assertNotNull(files);
        return Arrays.stream(files).max(Comparator.comparingLong(File::lastModified)).orElseThrow();
    }

    /** The backdrop hue of each slot of a rendered collage, taken near the slot's top corner. */
    static float[] slotHues(File collage, Collages.Layout layout) {
        Bitmap bitmap = BitmapFactory.decodeFile(collage.getPath());
        float[] hues = new float[layout.slots.length];
        for (int index = 0; index < hues.length; index++) {
            RectF slot = layout.slots[index];
            float[] hsv = new float[3];
            Color.colorToHSV(bitmap.getPixel(Math.round((slot.left + slot.width() * .1f) * bitmap.getWidth()),
                    Math.round((slot.top + slot.height() * .1f) * bitmap.getHeight())), hsv);
            hues[index] = hsv[0];
        }
        return hues;
    }

    @Test
    public void seriesShootsOnePhotoPerSlotIntoTheCollage() {
        new BoothSettings(RuntimeEnvironment.getApplication()).setLayout(1);
        MainActivity activity = openCamera("Aufnahmeserie starten");
        String camera = Ui.texts(Ui.screen(activity));
        assertTrue(camera, camera.startsWith("Zum Start\n4 Fotos · Querformat\n"));
        shootSeries(activity, "Aufnahmeserie starten");

        String result = Ui.texts(Ui.screen(activity));
        assertTrue(result, result.contains("Ihre Fotos sind fertig\n") && result.contains("In der Galerie speichern"));
        File collage = collage(activity);
        Bitmap bitmap = BitmapFactory.decodeFile(collage.getPath());
        assertEquals(1800, bitmap.getWidth());
        // The stand-in camera turns the backdrop's hue by 67° with every shot, so the slots,
        // taken in order, step through the hues one shot at a time.
        float[] hues = slotHues(collage, Collages.LAYOUTS[1]);
        for (int index = 1; index < hues.length; index++)
            assertEquals(Arrays.toString(hues), 67, (hues[index] - hues[index - 1] + 360) % 360, 3);
    }
}

/*
 * Robolectric tests of the camera flow: a guest's photo series from shutter to rendered collage,
 * leaving in the middle of a series, and the admin camera settings for device, mirroring and
 * flash. Camera permission is granted before each test. openCamera, shoot and result bring an
 * activity to a ready camera or a finished result screen, and GuestTest reuses them. Collages are
 * read from the cache's exports folder, newest file first. slotHues samples each slot's color, so
 * a test can tell which shot landed in which slot.
 */
package de.privario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** Job 5, a guest's photo series from the camera screen to the result, and job 13, the camera settings. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    @Before
    public void allowCamera() {
        // Granted on the application before each test starts any activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Opens the camera for the default layout and waits until the shutter can be pressed. */
    static MainActivity openCamera(String shutter) {
        MainActivity activity = AccessTest.startWithPin();
        Ui.click(Ui.screen(activity), "Kamera öffnen");
        // The shutter's label appearing on screen is taken as the sign that the camera is ready.
        Ui.waitFor("Kamera bereit", () -> Ui.texts(Ui.screen(activity)).contains(shutter));
        return activity;
    }

    static String shutter(int layout) {
        // A single-slot layout shows Foto aufnehmen. A layout with more slots shows Aufnahmeserie
        // starten, for example layout 1 with four photos.
        return Collages.LAYOUTS[layout].slots.length == 1 ? "Foto aufnehmen" : "Aufnahmeserie starten";
    }

    /** Presses the shutter once the preview streams, and waits until the result shows. */
    static void shoot(MainActivity activity, String shutter) {
        Ui.waitFor("Kamera bereit", () -> Ui.texts(Ui.screen(activity)).contains(shutter));
        Ui.click(Ui.screen(activity), shutter);
        // Ihr Foto ist fertig and Ihre Fotos sind fertig both contain " fertig", so one check
        // covers single and series results.
        Ui.waitFor("Ergebnis", () -> Ui.texts(Ui.screen(activity)).contains(" fertig"));
    }

    /** A guest's finished series on the given layout, with no countdown, on its result screen. */
    static MainActivity result(int layout) {
        BoothSettings settings = new BoothSettings(RuntimeEnvironment.getApplication());
        settings.setLayout(layout);
        // A zero countdown lets the series run without timer delay.
        settings.values.edit().putInt("seconds", 0).apply();
        MainActivity activity = openCamera(shutter(layout));
        shoot(activity, shutter(layout));
        return activity;
    }

    static File collage(MainActivity activity) {
        File[] files = new File(activity.getCacheDir(), "exports").listFiles();
        assertNotNull(files);
        // The exports folder must exist. The file with the latest modification time is taken, so
        // after a retake the newer collage is read.
        return Arrays.stream(files).max(Comparator.comparingLong(File::lastModified)).orElseThrow();
    }

    /** The backdrop hue of each slot of a rendered collage, taken near the slot's top corner. */
    static float[] slotHues(File collage, Collages.Layout layout) {
        Bitmap bitmap = BitmapFactory.decodeFile(collage.getPath());
        float[] hues = new float[layout.slots.length];
        for (int index = 0; index < hues.length; index++) {
            RectF slot = layout.slots[index];
            float[] hsv = new float[3];
            // Slot rectangles are fractions of the collage size, and the sample sits 10% in from
            // the slot's left and top edges. For example, a slot starting at 0.5 with width 0.5 on
            // an 1800-pixel-wide image gives x = round((0.5 + 0.05)·1800) = 990.
            Color.colorToHSV(bitmap.getPixel(Math.round((slot.left + slot.width() * .1f) * bitmap.getWidth()),
                    Math.round((slot.top + slot.height() * .1f) * bitmap.getHeight())), hsv);
            hues[index] = hsv[0];
        }
        return hues;
    }

    @Test
    public void seriesShootsOnePhotoPerSlotIntoTheFramedCollage() {
        // A wedding profile offers its template's frames on every layout.
        new BoothSettings(RuntimeEnvironment.getApplication()).createProfile("Hochzeit", Frames.template("wedding"))
                .setLayout(1);
        MainActivity activity = openCamera("Aufnahmeserie starten");
        String camera = Ui.texts(Ui.screen(activity));
        assertTrue(camera, camera.startsWith("Zum Start\n4 Fotos · Querformat\n"));
        Ui.click(Ui.screen(activity), "Timer: 3 Sekunden");
        View timer = Ui.dialog();
        // Three one-second steps take the 3-second timer down to zero, shown as Sofort.
        for (int step = 0; step < 3; step++) Ui.click(timer, "Eine Sekunde weniger");
        assertTrue(Ui.texts(timer).contains("Sofort"));
        Ui.click(timer, "Übernehmen");
        Ui.click(Ui.screen(activity), "Rahmen auswählen");
        assertTrue(Ui.texts(Ui.dialog()).contains("Ohne Rahmen\n"));
        Ui.click(Ui.dialog(), "Nächster Rahmen");
        // Ohne Rahmen is the first of six choices. The next one is therefore the template's first
        // frame, Eukalyptus.
        assertTrue(Ui.texts(Ui.dialog()).contains("2 von 6\nEukalyptus\n"));
        Ui.click(Ui.dialog(), "Rahmen übernehmen");
        // Both choices show on the camera screen before the series is shot.
        assertTrue(Ui.texts(Ui.screen(activity)).contains("Timer: sofort\nRahmen: Eukalyptus\n"));
        shoot(activity, "Aufnahmeserie starten");

        String result = Ui.texts(Ui.screen(activity));
        assertTrue(result, result.contains("Ihre Fotos sind fertig\n") && result.contains("In der Galerie speichern"));
        File collage = collage(activity);
        Bitmap bitmap = BitmapFactory.decodeFile(collage.getPath());
        // The rendered collage is 1800 pixels wide.
        assertEquals(1800, bitmap.getWidth());
        Frames.Choice eucalyptus = new BoothSettings(activity).frameChoices(1).get(0);
        // A pixel near the top-left corner must match the frame preset's base color within the
        // given tolerance. This shows the frame was drawn over the photos.
        assertEquals(eucalyptus.preset().base(), bitmap.getPixel(3, 3), 0x030303);
        // The stand-in camera turns the backdrop's hue by 67° with every shot, so the slots,
        // taken in order, step through the hues one shot at a time.
        float[] hues = slotHues(collage, Frames.apertures(Collages.LAYOUTS[1], eucalyptus));
        for (int index = 1; index < hues.length; index++)
            assertEquals(Arrays.toString(hues), 67, (hues[index] - hues[index - 1] + 360) % 360, 3);
    }

    @Test
    public void leavingDuringASeriesAsksFirst() {
        MainActivity activity = openCamera("Foto aufnehmen");
        Ui.click(Ui.screen(activity), "Foto aufnehmen");
        // The countdown is running and shows 3 right after the press.
        assertTrue(Ui.texts(Ui.screen(activity)).contains("\n3\n"));
        // Leaving during a series asks first. Weiter fotografieren keeps the series going, and on
        // the second request Abbrechen returns home.
        Ui.click(Ui.screen(activity), "Zum Start");
        Ui.click(Ui.dialog(), "Weiter fotografieren");
        assertTrue(Ui.texts(Ui.screen(activity)).contains("Bitte stillhalten …"));
        Ui.click(Ui.screen(activity), "Zum Start");
        assertTrue(Ui.texts(Ui.dialog()).contains("Serie abbrechen?"));
        Ui.click(Ui.dialog(), "Abbrechen");
        assertTrue(Ui.texts(Ui.screen(activity)).contains("Foto machen"));
    }

    @Test
    public void cameraSettingsPickTheCameraAndSwitchesForTheNextSeries() throws Exception {
        MainActivity activity = AccessTest.startWithPin();
        AccessTest.openAdmin(activity);
        Ui.click(Ui.screen(activity), "Kamera");
        Ui.click(Ui.screen(activity), "Kamera auswählen");
        Ui.waitFor("Kameraliste", () -> Ui.dialog() != null);
        String cameras = Ui.texts(Ui.dialog());
        // Both cameras are listed by facing and ID after the automatic option.
        assertTrue(cameras, cameras.contains("Automatisch · Frontkamera bevorzugt\nRückkamera · ID 0\nFrontkamera · ID 1\n"));
        Ui.click(Ui.dialog(), "Rückkamera · ID 0");
        assertTrue(Ui.texts(Ui.screen(activity)).contains("Geräte-ID 0"));
        // Each switch flips its setting: afterwards mirroring reads off and flash reads on.
        Ui.click(Ui.screen(activity), "Frontkamera-Fotos spiegeln");
        Ui.click(Ui.screen(activity), "Blitz verwenden, sofern vorhanden");
        BoothSettings settings = new BoothSettings(activity);
        assertFalse(settings.mirror());
        assertTrue(settings.flash());

        Ui.click(Ui.screen(activity), "Zurück");
        Ui.click(Ui.screen(activity), "Zum Gastmodus");
        Ui.click(Ui.screen(activity), "Kamera öffnen");
        Ui.waitFor("Kamera bereit", () -> Ui.texts(Ui.screen(activity)).contains("Foto aufnehmen"));
        assertEquals("0", openCameraId(activity));
        // The back camera opens as chosen, and its preview keeps an unmirrored scale of 1.
        assertEquals(1f, previewOf(activity).getScaleX(), 0f);

        // Automatic choice prefers the front camera; with mirroring off its preview is turned back.
        settings.values.edit().putString("camera", "").apply();
        Ui.click(Ui.screen(activity), "Zum Start");
        Ui.click(Ui.screen(activity), "Kamera öffnen");
        Ui.waitFor("Kamera bereit", () -> Ui.texts(Ui.screen(activity)).contains("Foto aufnehmen"));
        assertEquals("1", openCameraId(activity));
        assertEquals(-1f, previewOf(activity).getScaleX(), 0f);
    }

    /** The id of the camera that CameraX has open. */
    static String openCameraId(MainActivity activity) throws Exception {
        // Blocks on the provider future and returns the id of the first camera whose state is
        // OPEN. Returns null if none is open.
        for (CameraInfo info : ProcessCameraProvider.getInstance(activity).get().getAvailableCameraInfos())
            if (info.getCameraState().getValue().getType() == CameraState.Type.OPEN)
                return Camera2CameraInfo.from(info).getCameraId();
        return null;
    }

    static PreviewView previewOf(MainActivity activity) {
        // Breadth-first walk from the decor view, with the growing list used as a queue. Throws if
        // the window holds no PreviewView.
        List<View> views = new ArrayList<>(List.of(activity.getWindow().getDecorView()));
        for (int index = 0; index < views.size(); index++) {
            View view = views.get(index);
            if (view instanceof PreviewView preview) return preview;
            if (view instanceof ViewGroup group)
                for (int child = 0; child < group.getChildCount(); child++) views.add(group.getChildAt(child));
        }
        throw new AssertionError("Keine Kameravorschau");
    }
}

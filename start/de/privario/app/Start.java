package de.privario.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start in its host, Robolectric, which stands in for a 1280 × 800 tablet: launches
 * MainActivity as a fresh install, writes pictures of the screen and of the open dialog to
 * target/ (the screen's with the dialog over it) and prints the texts on both. Run it with {@code mvn -q test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class Start {
    @Test
    public void start() throws IOException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = Ui.screen(activity), dialog = Ui.dialog();
        Bitmap dialogPicture = show("Dialog", dialog, new File("target/start-dialog.png"), null);
        show("Bildschirm", screen, new File("target/start-screen.png"), dialogPicture);
    }

    /** Draws view, with a dialog's picture dimmed over it as it shows, and prints its texts. */
    private static Bitmap show(String name, View view, File picture, Bitmap over) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        if (over != null) {
            canvas.drawColor(0x99000000);
            canvas.drawBitmap(over, (bitmap.getWidth() - over.getWidth()) / 2f,
                    (bitmap.getHeight() - over.getHeight()) / 2f, null);
        }
        try (FileOutputStream output = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("== " + name + " (" + picture + ")\n" + Ui.texts(view));
        return bitmap;
    }
}

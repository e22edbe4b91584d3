/*
 * Exports a finished collage and its source photos into the shared Pictures/Privario gallery on
 * the worker executor, then reports success or failure on the UI thread. On Android Q and later
 * the export goes through MediaStore, on older versions through direct files; either path deletes
 * whatever it already created if any step fails. Each GalleryImage writes itself: the collage is
 * copied byte for byte, while each photo is decoded upright, cropped to its slot's aspect and
 * re-encoded as JPEG. Logo and frame imports run synchronously on the caller's thread, validate
 * the input, write a temporary PNG and then move it atomically onto the destination.
 */
package de.privario.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Xml;

import com.caverock.androidsvg.SVG;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.xmlpull.v1.XmlPullParser;

/**
 * Copies finished collages and their source photos into the shared Pictures/Privario gallery.
 * Also imports logo and frame images into app files, and always writes those as PNG.
 */
final class BoothExports {
    /**
     * Supplies the content resolver, the UI thread for the save callback, and the destroyed check
     * that can suppress that callback.
     */
    private final Activity activity;
    /**
     * Only save uses this executor; importLogo and importFrame block the thread that calls them.
     */
    private final ExecutorService worker;

    BoothExports(Activity activity, ExecutorService worker) {
        this.activity = activity;
        this.worker = worker;
    }

    /**
     * The output list is built on the calling thread, and the background task only reads it. The
     * collage gets aspect 0f, so GalleryImage.write copies it unchanged, while each photo is
     * cropped to the aspect of its layout slot.
     */
    void save(File collage, List<Collages.Photo> photos, Collages.Layout layout, Consumer<Boolean> done) {
        List<GalleryImage> outputs = new ArrayList<>();
        outputs.add(new GalleryImage(collage.getName(), collage, false, 0f));
        // Drops the last four characters, which is a three-letter extension with its dot:
        // "Booth-7.jpg" gives "Booth-7", so the second photo becomes "Booth-7-Foto-2.jpg". A name
        // shorter than four characters makes substring throw here, before anything is queued.
        String prefix = collage.getName().substring(0, collage.getName().length() - 4);
        for (int index = 0; index < photos.size(); index++) {
            Collages.Photo photo = photos.get(index);
            // If the slot aspect is zero or less, write copies the photo file unchanged instead of
            // cropping it.
            outputs.add(new GalleryImage(
                    prefix + "-Foto-" + (index + 1) + ".jpg", photo.file(),
                    photo.mirrored(), layout.slotAspect(index)));
        }
        worker.execute(() -> {
            boolean ok;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    saveWithMediaStore(outputs);
                } else {
                    saveLegacy(outputs);
                }
                ok = true;
            } catch (IOException | RuntimeException exception) {
                Log.w("Privario", "Gallery export failed", exception);
                ok = false;
            }
            // The lambda below needs an effectively final copy, and ok is assigned in two
            // branches.
            boolean saved = ok;
            activity.runOnUiThread(() -> {
                // If the activity was destroyed during the export, done is never called.
                if (!activity.isDestroyed()) done.accept(saved);
            });
        });
    }

    /**
     * Works all or nothing. Each image is inserted as a pending entry and filled, and only after
     * every write succeeds are all entries published together. On any exception, every entry
     * inserted so far is deleted, so a partial set never shows up in the gallery.
     */
    private void saveWithMediaStore(List<GalleryImage> images) throws IOException {
        ContentResolver resolver = activity.getContentResolver();
        List<Uri> published = new ArrayList<>();
        boolean complete = false;
        try {
            for (GalleryImage image : images) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, image.name());
                // Every entry is labelled JPEG, including the collage, which is copied byte for
                // byte.
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(
                        MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/Privario");
                // A pending entry stays hidden from other apps until IS_PENDING is cleared in the
                // publish loop below.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
                Uri pending = resolver.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (pending == null) throw new IOException("Galerie ist nicht verfügbar");
                // The URI is recorded before writing, so an entry whose write fails is still
                // removed by the finally block.
                published.add(pending);
                try (OutputStream output = resolver.openOutputStream(pending)) {
                    if (output == null) {
                        throw new IOException("Galeriedatei kann nicht geschrieben werden");
                    }
                    image.write(output);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            for (Uri uri : published) {
                // Each update must touch exactly one row; any other count aborts the export and
                // removes every entry.
                if (resolver.update(uri, values, null, null) != 1) {
                    throw new IOException("Galeriedatei nicht veröffentlicht");
                }
            }
            complete = true;
        } finally {
            if (!complete) {
                // complete is set only after every entry is published, so any exception reaching
                // here deletes all of them.
                for (Uri uri : published) resolver.delete(uri, null, null);
            }
        }
    }

    /**
     * Path for versions before Q. Files are written straight into the public Pictures/Privario
     * folder and then handed to the media scanner; on failure, every file this call created is
     * deleted.
     */
    private void saveLegacy(List<GalleryImage> images) throws IOException {
        File directory = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Privario");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Galerieordner ist nicht verfügbar");
        }
        List<File> created = new ArrayList<>();
        boolean complete = false;
        try {
            for (GalleryImage image : images) {
                File destination = new File(directory, image.name());
                // createNewFile refuses an existing name, so an export never overwrites a file.
                // The file is added to created only after this call succeeds, so the cleanup never
                // deletes a file that already existed.
                if (!destination.createNewFile()) {
                    throw new IOException("Galeriedatei existiert bereits");
                }
                created.add(destination);
                try (OutputStream output = new FileOutputStream(destination)) {
                    image.write(output);
                }
            }
            String[] paths = new String[created.size()];
            for (int index = 0; index < paths.length; index++) paths[index] = created.get(index).getPath();
            // The scan is requested without a callback and not awaited; success counts once all
            // files are written.
            MediaScannerConnection.scanFile(activity, paths, null, null);
            complete = true;
        } finally {
            if (!complete) for (File file : created) file.delete();
        }
    }

    /**
     * Decodes the image twice: a bounds-only pass checks the type and size, then a subsampled
     * decode produces the bitmap. The result is re-encoded as PNG into temporary and moved onto
     * destination, so destination never holds a half-written file.
     */
    void importLogo(Uri uri, File temporary, File destination) throws IOException {
        ContentResolver resolver = activity.getContentResolver();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) throw new IOException("Logo fehlt");
            BitmapFactory.decodeStream(input, null, bounds);
        }
        // Only PNG or JPEG with positive sides and at most 60,000,000 pixels is accepted. The long
        // cast keeps the product from overflowing int: 50,000 × 50,000 is 2.5 billion, which would
        // wrap around as an int.
        if ((!"image/png".equals(bounds.outMimeType)
                && !"image/jpeg".equals(bounds.outMimeType))
                || bounds.outWidth <= 0 || bounds.outHeight <= 0
                || (long) bounds.outWidth * bounds.outHeight > 60_000_000L) {
            throw new IOException("Ungültiges Logo");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The size target of 1000 is passed to Collages.sampleSize together with the measured
        // bounds.
        options.inSampleSize = Collages.sampleSize(bounds, 1000);
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) throw new IOException("Logo fehlt");
            Bitmap decoded = BitmapFactory.decodeStream(input, null, options);
            if (decoded == null) throw new IOException("Logo kann nicht geöffnet werden");
            try (OutputStream output = new FileOutputStream(temporary)) {
                if (!decoded.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    throw new IOException("Logoexport fehlgeschlagen");
                }
            } finally {
                // Runs whether or not compress succeeded, so the bitmap is recycled once the PNG
                // is written or has failed.
                decoded.recycle();
            }
        }
        // With ATOMIC_MOVE, temporary and destination must be on the same file system, or the move
        // throws.
        Files.move(temporary.toPath(), destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Any input that BitmapFactory does not report as PNG, JPEG included, is handed to importSvg
     * and must parse as SVG. A PNG must have positive sides, at most 100,000,000 pixels, the
     * layout's aspect ratio and an alpha channel; it is then scaled to exactly layout.width ×
     * layout.height.
     */
    void importFrame(Uri uri, Collages.Layout layout, File temporary, File destination)
            throws IOException {
        ContentResolver resolver = activity.getContentResolver();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) throw new IOException("Keine PNG-Datei");
            BitmapFactory.decodeStream(input, null, bounds);
        }
        if (!"image/png".equals(bounds.outMimeType)) {
            importSvg(uri, layout, temporary);
            Files.move(temporary.toPath(), destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Ungültige PNG-Datei");
        }
        // Caps the pixel count before the full decode.
        if ((long) bounds.outWidth * bounds.outHeight > 100_000_000L) {
            throw new IOException("Ungültige PNG-Datei");
        }
        double actual = (double) bounds.outWidth / bounds.outHeight;
        // The relative error of the aspect ratio must be at most 2.5%. For a 1200×1800 layout, a
        // 1000×1500 image gives 0.6667 × 1800 / 1200 = 1.0 and passes, while 1000×1540 gives
        // 0.6494 × 1.5 = 0.974, which is off by 0.026 and is rejected.
        if (Math.abs(actual * layout.height / layout.width - 1.0) > 0.025) {
            throw new IOException("Falsches Seitenverhältnis");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The size target for frames is 1800, against 1000 for logos.
        options.inSampleSize = Collages.sampleSize(bounds, 1800);
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) throw new IOException("PNG-Datei nicht verfügbar");
            Bitmap decoded = BitmapFactory.decodeStream(input, null, options);
            if (decoded == null) throw new IOException("PNG-Datei konnte nicht geöffnet werden");
            try {
                if (!decoded.hasAlpha()) {
                    throw new IOException("PNG ohne Alpha-Kanal");
                }
                // Stretches to the exact layout pixels. Because of the 2.5% check above, the
                // distortion stays within that tolerance.
                Bitmap scaled = Bitmap.createScaledBitmap(
                        decoded, layout.width, layout.height, true);
                try (OutputStream output = new FileOutputStream(temporary)) {
                    if (!scaled.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                        throw new IOException("Rahmen konnte nicht gespeichert werden");
                    }
                } finally {
                    // createScaledBitmap can return the source bitmap itself when the size already
                    // matches; the guard stops the outer finally from recycling the same bitmap a
                    // second time.
                    if (scaled != decoded) scaled.recycle();
                }
            } finally {
                decoded.recycle();
            }
        }
        Files.move(temporary.toPath(), destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Buffers the whole file, capped at 2,000,000 bytes, and scans it with a pull parser before
     * any rendering. The scan rejects document type declarations, script and foreignObject
     * elements, href values pointing outside the document, more than 10,000 elements, and nesting
     * deeper than 64. The document is then rendered with AndroidSVG at layout size into a
     * transparent bitmap and saved as PNG. Exceptions from the scan and render are wrapped in one
     * IOException; the size-limit error from reading is not.
     */
    private void importSvg(Uri uri, Collages.Layout layout, File temporary) throws IOException {
        byte[] document;
        try (InputStream input = activity.getContentResolver().openInputStream(uri);
                ByteArrayOutputStream buffered = new ByteArrayOutputStream()) {
            if (input == null) throw new IOException("Datei nicht verfügbar");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked before writing, so the buffer never exceeds the cap. At 1,995,000
                // buffered bytes, a further 8192-byte read would reach 2,003,192, so the file is
                // rejected.
                if (buffered.size() + read > 2_000_000) {
                    throw new IOException("SVG größer als 2 MB");
                }
                buffered.write(buffer, 0, read);
            }
            document = buffered.toByteArray();
        }
        Bitmap rendered = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
            parser.setInput(new ByteArrayInputStream(document), null);
            // nextToken, unlike next, reports DOCDECL events, so the check in the loop can see a
            // document type declaration.
            int token = parser.getEventType(), elements = 0;
            while (token != XmlPullParser.END_DOCUMENT) {
                if (token == XmlPullParser.DOCDECL) throw new IOException("SVG-Dokumenttyp ist nicht zulässig");
                if (token == XmlPullParser.START_TAG) {
                    String element = parser.getName();
                    elements++;
                    if (elements > 10_000 || parser.getDepth() > 64
                            || "script".equals(element)
                            || "foreignObject".equals(element)) {
                        throw new IOException("SVG-Inhalt wird nicht unterstützt");
                    }
                    for (int index = 0; index < parser.getAttributeCount(); index++) {
                        // An href beginning with # points inside the same document and is allowed;
                        // any other href value is refused.
                        if ("href".equals(parser.getAttributeName(index))
                                && !parser.getAttributeValue(index).startsWith("#")) {
                            throw new IOException(
                                    "SVG darf keine externen Dateien referenzieren");
                        }
                    }
                }
                token = parser.nextToken();
            }
            // The scan consumed its own stream, so AndroidSVG parses a fresh stream over the same
            // bytes.
            SVG svg = SVG.getFromInputStream(new ByteArrayInputStream(document));
            RectF viewBox = svg.getDocumentViewBox();
            if (viewBox == null) {
                float width = svg.getDocumentWidth();
                float height = svg.getDocumentHeight();
                // Written with negation, so NaN sizes fail too, as well as zero or negative ones.
                if (!(width > 0f) || !(height > 0f)) {
                    throw new IOException("SVG benötigt eine viewBox oder feste Maße");
                }
                svg.setDocumentViewBox(0f, 0f, width, height);
                viewBox = svg.getDocumentViewBox();
            }
            float aspect = viewBox.width() / viewBox.height();
            // A zero-height viewBox gives an infinite or NaN aspect, which isFinite rejects before
            // the same 2.5% test used for PNG frames.
            if (!Float.isFinite(aspect)
                    || Math.abs(aspect * layout.height / layout.width - 1.0f) > 0.025) {
                throw new IOException("SVG-Seitenverhältnis passt nicht zum Layout");
            }
            // Setting the document size to the layout scales the viewBox to fill the whole bitmap.
            svg.setDocumentWidth(layout.width);
            svg.setDocumentHeight(layout.height);
            // A new ARGB_8888 bitmap starts fully transparent, so areas the SVG does not paint
            // stay transparent in the PNG.
            rendered = Bitmap.createBitmap(layout.width, layout.height, Bitmap.Config.ARGB_8888);
            svg.renderToCanvas(new Canvas(rendered));
            try (OutputStream output = new FileOutputStream(temporary)) {
                if (!rendered.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    throw new IOException("SVG-Export fehlgeschlagen");
                }
            }
        } catch (Exception exception) {
            throw new IOException("SVG-Rahmen konnte nicht gelesen werden", exception);
        } finally {
            if (rendered != null) rendered.recycle();
        }
    }

    /**
     * One gallery output. An aspect of zero or less means copy the file as it is; a positive
     * aspect means decode, crop and re-encode it as JPEG.
     */
    private record GalleryImage(String name, File file, boolean mirrored, float aspect) {
        void write(OutputStream output) throws IOException {
            if (aspect <= 0f) {
                Files.copy(file.toPath(), output);
                return;
            }
            // cropped starts as photo, so if crop or createBitmap throws, the finally block
            // recycles only photo.
            Bitmap photo = Collages.uprightPhoto(file, 1800, mirrored), cropped = photo;
            try {
                Rect crop = Collages.crop(photo, aspect);
                // Bitmap.createBitmap can return the source itself when the crop covers the whole
                // image, which is why the finally block compares the two before recycling.
                cropped = Bitmap.createBitmap(photo, crop.left, crop.top,
                        crop.width(), crop.height());
                // Quality 96 applies to the cropped photos only; the collage bypasses this path.
                if (!cropped.compress(Bitmap.CompressFormat.JPEG, 96, output)) {
                    throw new IOException("Fotoexport fehlgeschlagen");
                }
            } finally {
                if (cropped != photo) cropped.recycle();
                photo.recycle();
            }
        }
    }
}

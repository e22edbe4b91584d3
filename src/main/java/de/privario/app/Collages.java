/*
 * Builds collage images from photos using fixed layouts whose slots are fractional rectangles on a
 * 1200×1800 portrait or 1800×1200 landscape canvas. render decodes each photo through
 * Photo.preview and uprightPhoto, which downsample via sampleSize and apply EXIF orientation plus
 * optional mirroring, then centre-crops it with crop to the slot's pixel aspect and draws it.
 * Frames paints over the result before it is written as JPEG. Layout.inset yields a shrunken copy
 * of a layout.
 */
package de.privario.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

final class Collages {
    /**
     * Index of the landscape Solo entry, the last of the eleven LAYOUTS.
     */
    static final int SOLO_LANDSCAPE = 10;
    /**
     * Each group of four floats is left, top, right, bottom as fractions of canvas width and
     * height; the boolean selects portrait.
     */
    static final Layout[] LAYOUTS = {
            new Layout("Bühne", false,
                    0.035f, 0.05f, 0.665f, 0.95f,
                    0.685f, 0.05f, 0.965f, 0.48f,
                    0.685f, 0.52f, 0.965f, 0.95f),
            new Layout("Galerie", false,
                    0.035f, 0.05f, 0.965f, 0.66f,
                    0.035f, 0.7f, 0.329f, 0.95f,
                    0.353f, 0.7f, 0.647f, 0.95f,
                    0.671f, 0.7f, 0.965f, 0.95f),
            new Layout("Magazin", true,
                    0.05f, 0.035f, 0.95f, 0.64f,
                    0.05f, 0.66f, 0.483f, 0.965f,
                    0.517f, 0.66f, 0.95f, 0.965f),
            new Layout("Filmstreifen", true,
                    0.05f, 0.035f, 0.95f, 0.51f,
                    0.05f, 0.532f, 0.95f, 0.739f,
                    0.05f, 0.761f, 0.95f, 0.965f),
            new Layout("Mittelpunkt", false,
                    0.244f, 0.05f, 0.756f, 0.95f,
                    0.035f, 0.05f, 0.222f, 0.48f,
                    0.035f, 0.52f, 0.222f, 0.95f,
                    0.778f, 0.05f, 0.965f, 0.48f,
                    0.778f, 0.52f, 0.965f, 0.95f),
            new Layout("Titelseite", true,
                    0.05f, 0.035f, 0.95f, 0.545f,
                    0.05f, 0.567f, 0.596f, 0.965f,
                    0.63f, 0.567f, 0.95f, 0.755f,
                    0.63f, 0.777f, 0.95f, 0.965f),
            new Layout("Kontaktbogen", false,
                    0.035f, 0.05f, 0.585f, 0.95f,
                    0.607f, 0.05f, 0.775f, 0.48f,
                    0.797f, 0.05f, 0.965f, 0.48f,
                    0.607f, 0.52f, 0.775f, 0.95f,
                    0.797f, 0.52f, 0.965f, 0.95f),
            new Layout("Augenblicke", true,
                    0.05f, 0.035f, 0.95f, 0.637f,
                    0.05f, 0.66f, 0.326f, 0.965f,
                    0.362f, 0.66f, 0.638f, 0.965f,
                    0.674f, 0.66f, 0.95f, 0.965f),
            new Layout("Auftakt", false,
                    0.321f, 0.05f, 0.965f, 0.95f,
                    0.035f, 0.05f, 0.299f, 0.95f),
            new Layout("Solo", true,
                    0.05f, 0.035f, 0.95f, 0.965f),
            new Layout("Solo", false,
                    0.035f, 0.05f, 0.965f, 0.95f)
    };

    private Collages() {
    }

    static Bitmap uprightPhoto(File source, int maxSide, boolean mirrored)
            throws IOException {
        var bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            throw new IOException("Ungültiges Foto");
        var decode = new BitmapFactory.Options();
        // Decodes at a power-of-two reduction so a large photo is never loaded at full size when a
        // smaller one suffices.
        decode.inSampleSize = sampleSize(bounds, maxSide);
        var bitmap = BitmapFactory.decodeFile(source.getPath(), decode);
        if (bitmap == null) throw new IOException("Foto konnte nicht geöffnet werden");
        var transform = new Matrix();
        var exif = new ExifInterface(source);
        // Order matters: the EXIF flip comes before the rotation, and the caller's mirror is
        // applied last, to the already rotated image.
        if (exif.isFlipped()) transform.postScale(-1, 1);
        transform.postRotate(exif.getRotationDegrees());
        if (mirrored) transform.postScale(-1, 1);
        if (transform.isIdentity()) return bitmap;
        var upright = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), transform, true);
        // createBitmap may return the same bitmap, which must not then be recycled.
        if (upright != bitmap) bitmap.recycle();
        return upright;
    }

    /**
     * Doubles sampleSize while the halved side still reaches maxSide; for a longest side of 4000
     * and maxSide 1800, 4000/2=2000 passes and 4000/4=1000 stops, giving 2.
     */
    static int sampleSize(BitmapFactory.Options bounds, int maxSide) {
        var largest = Math.max(bounds.outWidth, bounds.outHeight);
        var sampleSize = 1;
        while (largest / (sampleSize * 2) >= maxSide) sampleSize *= 2;
        return sampleSize;
    }

    static File render(Layout layout, List<Photo> photos, Frames.Choice choice,
                       int background, File target)
            throws IOException {
        // Photo i fills slot i, so the counts must match exactly.
        if (layout.slots.length != photos.size()) throw new IOException("Unvollständige Fotoserie");
        var image = Bitmap.createBitmap(layout.width, layout.height, Bitmap.Config.ARGB_8888);
        try {
            var canvas = new Canvas(image);
            canvas.drawColor(background);
            var paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // Photos are placed in the slots returned here, while the crop aspect below is taken
            // from layout's own slots.
            var apertures = Frames.apertures(layout, choice);
            for (var i = 0; i < photos.size(); i++) {
                var slot = apertures.slots[i];
                var rect = new RectF(slot.left * layout.width, slot.top * layout.height,
                        slot.right * layout.width, slot.bottom * layout.height);
                // Decoded per slot and recycled right after drawing, so only one photo bitmap is
                // held at a time besides the canvas.
                var photo = photos.get(i).preview(1800);
                try {
                    canvas.drawBitmap(photo, crop(photo, layout.slotAspect(i)), rect, paint);
                } finally {
                    photo.recycle();
                }
            }
            // Drawn after the photos so the frame artwork lies on top of them.
            Frames.render(canvas, layout, choice, paint);
            try (var output = new FileOutputStream(target)) {
                if (!image.compress(Bitmap.CompressFormat.JPEG, 95, output))
                    throw new IOException("JPEG-Export fehlgeschlagen");
            }
        } finally {
            // Frees the canvas bitmap on success and failure alike, after the JPEG is written.
            image.recycle();
        }
        return target;
    }

    /**
     * Largest centred rectangle of the given aspect inside the bitmap: for 1800×1200 and aspect
     * 1.0, width is min(1800, 1200)=1200 and height min(1200, 1800)=1200, so x runs 300 to 1500;
     * Math.max keeps each side at least one pixel.
     */
    static Rect crop(Bitmap bitmap, float slotAspect) {
        var sourceWidth = bitmap.getWidth();
        var sourceHeight = bitmap.getHeight();
        var width = Math.min(sourceWidth, Math.max(1, Math.round(sourceHeight * slotAspect)));
        var height = Math.min(sourceHeight, Math.max(1, Math.round(sourceWidth / slotAspect)));
        var left = (sourceWidth - width) / 2;
        var top = (sourceHeight - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    static final class Layout {
        final String name;
        final boolean portrait;
        final int width;
        final int height;
        final RectF[] slots;

        Layout(String name, boolean portrait, float... slots) {
            this.name = name;
            this.portrait = portrait;
            width = portrait ? 1200 : 1800;
            height = portrait ? 1800 : 1200;
            // A trailing group of fewer than four floats is dropped by the integer division.
            this.slots = new RectF[slots.length / 4];
            for (var i = 0; i < this.slots.length; i++) {
                var start = i * 4;
                this.slots[i] = new RectF(
                        slots[start], slots[start + 1], slots[start + 2], slots[start + 3]);
            }
        }

        /**
         * Scales each slot by 1−2·margin and shifts it by margin; with margin 0.05, a left of
         * 0.035 becomes 0.05+0.035×0.9=0.0815.
         */
        Layout inset(float margin) {
            var slots = new float[this.slots.length * 4];
            var scale = 1 - 2 * margin;
            for (var i = 0; i < this.slots.length; i++) {
                var rect = this.slots[i];
                var start = i * 4;
                slots[start] = margin + rect.left * scale;
                slots[start + 1] = margin + rect.top * scale;
                slots[start + 2] = margin + rect.right * scale;
                slots[start + 3] = margin + rect.bottom * scale;
            }
            return new Layout(name, portrait, slots);
        }

        /**
         * Ratio in canvas pixels, not fractions: Bühne's first slot gives 0.63×1800 / (0.9×1200) =
         * 1134/1080 = 1.05.
         */
        float slotAspect(int index) {
            var rect = slots[index];
            return rect.width() * width / (rect.height() * height);
        }
    }

    /**
     * Each preview call decodes the file again through uprightPhoto with this mirroring flag;
     * nothing is cached.
     */
    record Photo(File file, boolean mirrored) {
        Bitmap preview(int maxSide) throws IOException {
            return uprightPhoto(file, maxSide, mirrored);
        }
    }
}

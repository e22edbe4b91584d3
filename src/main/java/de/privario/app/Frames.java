/*
 * Builds decorative frames for photo collages, either painted from colour presets grouped into
 * event templates or taken from image files. choices merges files and a template's presets into
 * one list. apertures, preview and render then act on the chosen entry. Preset frames are painted
 * by draw, which cuts the photo slots out of the canvas, fills and outlines the rest, and adds
 * corner decoration through sprig or ornament. File frames are decoded and stretched over the
 * whole collage instead.
 */
package de.privario.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import androidx.core.graphics.ColorUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Bilderrahmen aus Vorlagen oder Bilddateien. */
final class Frames {
    /**
     * Picks the corner decoration in draw: LEAF and HOLLY go to sprig, DIAMOND draws corner lines
     * inline, and all others go to ornament.
     */
    enum Motif { LEAF, HEART, STAR, CONFETTI, DIAMOND, CAP, HOLLY, RINGS, CANDLE, SNOWFLAKE, DIPLOMA }

    record Template(String id, String name, String description, int layout, int paper,
                    List<Preset> frames) {}

    /**
     * base fills the frame, and ink and detail are blended toward base for borders and motifs.
     * style 0 to 4 sets the slot inset, border inset, border width and whether a second border is
     * drawn; any other value takes the final fallback of each ternary.
     */
    record Preset(String name, int base, int ink, int detail, Motif motif, int style) {}

    /**
     * choices sets exactly one of file and preset, which is how preview and render tell image
     * frames from painted ones.
     */
    record Choice(String name, File file, Preset preset) {}

    static final List<Template> TEMPLATES = Arrays.asList(
        new Template("wedding", "Hochzeit", "Eukalyptus, Rosé und Gold", 2, 0xFFF2EADC, Arrays.asList(
            frame("Eukalyptus", 0xFFE5EADB, 0xFF45604B, 0xFF8BA184, Motif.LEAF, 0),
            frame("Roségold", 0xFFF5E3DC, 0xFF9A5147, 0xFFC78766, Motif.HEART, 1),
            frame("Goldene Ringe", 0xFF2E2723, 0xFFFFD98C, 0xFFCFAE68, Motif.RINGS, 2),
            frame("Rosengarten", 0xFFFAE6EC, 0xFF9F4661, 0xFF6D8769, Motif.LEAF, 3),
            frame("Perlmutt", 0xFFFAF4EA, 0xFF776655, 0xFFC9AC80, Motif.HEART, 4))),
        new Template("birthday", "Geburtstag", "Konfetti, Sterne und kräftige Farben", 0, 0xFFFFF0D9, Arrays.asList(
            frame("Konfetti!", 0xFFF7EDD6, 0xFF8E514A, 0xFF527774, Motif.CONFETTI, 1),
            frame("Pastellparty", 0xFFF0E7F2, 0xFF795C80, 0xFF567B73, Motif.HEART, 3),
            frame("Neon-Nacht", 0xFF252039, 0xFFECE0A1, 0xFFC087B5, Motif.STAR, 2),
            frame("Kuchenkerzen", 0xFFF6E1D1, 0xFF8E5548, 0xFF547F75, Motif.CANDLE, 4),
            frame("Sternstunde", 0xFF18405C, 0xFFFFCA67, 0xFFB5ECF2, Motif.STAR, 0))),
        new Template("company", "Firmenfeier", "Geradlinige Rahmen in Blau, Grau und Gold", 1, 0xFFEAF0F4, Arrays.asList(
            frame("Mitternachtsblau", 0xFF17364F, 0xFFF3F6FA, 0xFF74ACCD, Motif.DIAMOND, 0),
            frame("Kupferkante", 0xFF282729, 0xFFF4C19B, 0xFFB77860, Motif.DIAMOND, 4),
            frame("Teamfarben", 0xFFE1F1EC, 0xFF205950, 0xFF558C80, Motif.DIAMOND, 2),
            frame("Bürofest", 0xFFDFE9F6, 0xFF27447F, 0xFF8862A1, Motif.CONFETTI, 1),
            frame("Gala", 0xFF292E3B, 0xFFF0D68C, 0xFFE5E7EC, Motif.STAR, 3))),
        new Template("graduation", "Schulabschluss", "Abschlusskappen, Sterne und Jahrbuchstil", 4, 0xFFF4EEE0, Arrays.asList(
            frame("Abschlusskappe", 0xFF26375B, 0xFFF1D67A, 0xFFC2D4F4, Motif.CAP, 0),
            frame("Jahrbuch", 0xFFF0E2C8, 0xFF684731, 0xFFA9784F, Motif.DIAMOND, 4),
            frame("Wir haben\u2019s!", 0xFFE3F3E7, 0xFF375F45, 0xFFBC663A, Motif.CONFETTI, 1),
            frame("Sternenjahrgang", 0xFF3D3062, 0xFFF9D887, 0xFFCDB5EA, Motif.STAR, 2),
            frame("Diplom", 0xFFF1EDDB, 0xFF795151, 0xFFAA7651, Motif.DIPLOMA, 3))),
        new Template("christmas", "Weihnachten", "Tannengrün, Sterne und festliches Rot", 3, 0xFFEEEADE, Arrays.asList(
            frame("Tannengrün", 0xFF184737, 0xFFEBF1DF, 0xFFE5C86F, Motif.HOLLY, 0),
            frame("Schneeflocken", 0xFFDCECF1, 0xFF34667E, 0xFF628EA5, Motif.SNOWFLAKE, 3),
            frame("Zuckerstange", 0xFFFAEDE2, 0xFFAC3845, 0xFF397C64, Motif.DIAMOND, 4),
            frame("Sterne im Advent", 0xFF2E2745, 0xFFFFDC92, 0xFFBF9EDE, Motif.STAR, 2),
            frame("Stechpalme", 0xFFF4DEDB, 0xFF943840, 0xFF52704D, Motif.HOLLY, 1))));

    private Frames() {}

    private static Preset frame(String name, int base, int ink, int detail, Motif motif, int style) {
        return new Preset(name, base, ink, detail, motif, style);
    }

    /**
     * Linear search by id. It returns null for an unknown id, and also for a null id, because
     * equals on a non-null id gives false.
     */
    static Template template(String id) {
        for (Template template : TEMPLATES) if (template.id().equals(id)) return template;
        return null;
    }

    /**
     * Files come first in their given order, followed by the template's presets in declaration
     * order. With a null template only the file entries are returned.
     */
    static List<Choice> choices(Template template, List<File> files) {
        List<Choice> choices = new ArrayList<>();
        for (File file : files) choices.add(new Choice(BoothSettings.frameName(file), file, null));
        if (template != null)
            for (Preset preset : template.frames()) choices.add(new Choice(preset.name(), null, preset));
        return choices;
    }

    /**
     * Only preset frames get a style-specific amount passed to layout.inset; for example, style 1
     * uses 0.051. A null choice or a file frame returns the same layout object.
     */
    static Collages.Layout apertures(Collages.Layout layout, Choice choice) {
        if (choice == null || choice.preset() == null) return layout;
        int style = choice.preset().style();
        return layout.inset(style == 0 ? 0.037f : style == 1 ? 0.051f
            : style == 2 ? 0.045f : style == 3 ? 0.055f : 0.041f);
    }

    /**
     * Returns null for a null choice. A file frame is returned at whatever size it decodes to, and
     * decodeFile may also yield null.
     */
    static Bitmap preview(Choice choice, Collages.Layout layout, int width) {
        if (choice == null) return null;
        if (choice.file() != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // At widths of 600 or less, inSampleSize 4 decodes a quarter of the pixels in each
            // dimension, which is enough for a small preview.
            options.inSampleSize = width > 600 ? 1 : 4;
            return BitmapFactory.decodeFile(choice.file().getPath(), options);
        }
        // Scales the longer layout side to width. For example, a 1200x1800 layout at width 300
        // gives scale 1/6 and a 200x300 bitmap.
        float scale = width / (float) Math.max(layout.width, layout.height);
        int height = Math.round(layout.height * scale);
        Bitmap bitmap = Bitmap.createBitmap(Math.round(layout.width * scale), height,
            Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap), apertures(layout, choice), choice.preset(), bitmap.getWidth(),
            bitmap.getHeight());
        return bitmap;
    }

    /**
     * A preset frame is painted at the layout's own pixel size. A file frame is stretched to
     * exactly layout.width by layout.height, so its aspect ratio is not kept.
     */
    static void render(Canvas canvas, Collages.Layout layout, Choice choice, Paint paint) throws IOException {
        if (choice == null) return;
        if (choice.preset() != null) {
            draw(canvas, apertures(layout, choice), choice.preset(), layout.width, layout.height);
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(choice.file().getPath());
        // Reports a decode failure as an IOException instead of passing a null bitmap to
        // drawBitmap.
        if (bitmap == null) throw new IOException("Rahmen konnte nicht geöffnet werden");
        try {
            canvas.drawBitmap(bitmap, null, new RectF(0, 0, layout.width, layout.height), paint);
        } finally {
            // Frees the full-size frame bitmap even if drawing throws, since it is used only for
            // this one draw.
            bitmap.recycle();
        }
    }

    /** Zeichnet in Einheiten, bei denen die kürzere Seite 100 misst; die Fotoflächen bleiben ausgespart. */
    private static void draw(Canvas canvas, Collages.Layout layout, Preset preset, int pixelWidth, int pixelHeight) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Makes the shorter side exactly 100 units. For example, 1200x1800 pixels gives unit 12,
        // width 100 and height 150.
        float unit = Math.min(pixelWidth, pixelHeight) / 100f;
        float width = pixelWidth / unit, height = pixelHeight / unit;
        // The scale and the slot clips below must not leak to the caller's canvas, so they are
        // undone by the restore at the end.
        canvas.save();
        canvas.scale(unit, unit);
        // Slot rectangles are multiplied by the unit-space size, so they are taken as fractions of
        // the frame. Clipping them out before the base fill keeps the photos visible beneath the
        // frame.
        for (RectF slot : layout.slots)
            canvas.clipOutRect(slot.left * width, slot.top * height, slot.right * width, slot.bottom * height);
        paint.setColor(preset.base());
        canvas.drawRect(0, 0, width, height, paint);
        // Styles 0 and 4, and any other value, share the 2.1 inset; styles 1, 2 and 3 sit further
        // in.
        float inset = preset.style() == 1 ? 2.3f : preset.style() == 2 ? 2.9f
            : preset.style() == 3 ? 3.4f : 2.1f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(preset.style() == 4 ? 0.58f : 0.22f);
        // Outer border colour is 66% of the way from base to ink.
        paint.setColor(ColorUtils.blendARGB(preset.base(), preset.ink(), 0.66f));
        canvas.drawRect(inset, inset, width - inset, height - inset, paint);
        // Styles 2 and 4 add a thinner detail-coloured border 0.8 units inside the first.
        if (preset.style() == 2 || preset.style() == 4) {
            paint.setStrokeWidth(0.14f);
            paint.setColor(ColorUtils.blendARGB(preset.base(), preset.detail(), 0.64f));
            canvas.drawRect(inset + 0.8f, inset + 0.8f, width - inset - 0.8f,
                height - inset - 0.8f, paint);
        }
        paint.setStrokeWidth(0.25f);
        paint.setColor(ColorUtils.blendARGB(preset.base(), preset.ink(), 0.27f));
        // Slot outlines are offset 0.34 units outward, so the 0.25-wide stroke lies entirely
        // outside the clipped slot and is not cut away.
        for (RectF slot : layout.slots)
            canvas.drawRect(slot.left * width - 0.34f, slot.top * height - 0.34f,
                slot.right * width + 0.34f, slot.bottom * height + 0.34f, paint);
        paint.setStyle(Paint.Style.FILL);
        // One sprig at the top-left and a slightly smaller one at the bottom-right, turned 180
        // degrees to point back inward.
        if (preset.motif() == Motif.LEAF || preset.motif() == Motif.HOLLY) {
            sprig(canvas, paint, preset, 4.1f, 4.6f, 0, 1f);
            sprig(canvas, paint, preset, width - 4.1f, height - 4.6f, 180, 0.86f);
        } else if (preset.motif() == Motif.DIAMOND) {
            // Paint is still FILL here, but drawLine uses the stroke width anyway, drawing two
            // L-shaped corner brackets.
            paint.setStrokeWidth(0.52f);
            paint.setColor(preset.detail());
            canvas.drawLine(4.5f, 4.5f, 18, 4.5f, paint);
            canvas.drawLine(4.5f, 4.5f, 4.5f, 13, paint);
            canvas.drawLine(width - 18, height - 4.5f, width - 4.5f, height - 4.5f, paint);
            canvas.drawLine(width - 4.5f, height - 13, width - 4.5f, height - 4.5f, paint);
        } else {
            // Two large ornaments sit in opposite corners in an ink blend, and two small ones in a
            // detail blend sit beside them with the opposite tilt.
            paint.setColor(ColorUtils.blendARGB(preset.base(), preset.ink(), 0.82f));
            ornament(canvas, paint, preset.motif(), 5.2f, 5.2f, 5.2f, 0);
            ornament(canvas, paint, preset.motif(), width - 5.2f, height - 5.2f, 5.2f, 1);
            paint.setColor(ColorUtils.blendARGB(preset.base(), preset.detail(), 0.80f));
            ornament(canvas, paint, preset.motif(), 9.2f, 4.3f, 2.3f, 1);
            ornament(canvas, paint, preset.motif(), width - 9.2f, height - 4.3f, 2.3f, 0);
        }
        canvas.restore();
    }

    /**
     * The stem curves about 15.6 units downward from the local origin. Translate, rotate and scale
     * are applied in that order, so rotation 180 flips the sprig about its own anchor point.
     */
    private static void sprig(Canvas canvas, Paint paint, Preset preset, float x, float y,
                              int rotation, float scale) {
        canvas.save();
        canvas.translate(x, y);
        canvas.rotate(rotation);
        canvas.scale(scale, scale);
        Path path = new Path();
        path.moveTo(0, 0.8f);
        path.cubicTo(0.4f, 5.6f, 1.4f, 10.1f, -0.3f, 15.6f);
        paint.setColor(ColorUtils.blendARGB(preset.base(), preset.ink(), 0.68f));
        paint.setStrokeWidth(0.18f);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 8; i++) {
            // Leaves alternate sides and shrink along the stem. For example, i = 3 gives offset
            // 6.84, side -1 and length 2.14.
            float offset = 1.8f + i * 1.68f, side = i % 2 == 0 ? 1 : -1, length = 2.5f - i * 0.12f;
            canvas.save();
            canvas.translate(0.36f, offset);
            // A horizontal scale of -1 mirrors the same leaf path onto the left side of the stem.
            canvas.scale(side, 1);
            Path leaf = new Path();
            leaf.moveTo(0, 0);
            leaf.cubicTo(0.42f, -1.02f, length * 0.82f, -1.6f, length, -1.18f);
            leaf.cubicTo(length * 0.72f, -0.02f, 0.72f, 0.35f, 0, 0);
            // Every third leaf uses ink and the rest use detail, with the blend cycling 0.48,
            // 0.58, 0.68 by i % 3.
            paint.setColor(ColorUtils.blendARGB(preset.base(), i % 3 == 0
                ? preset.ink() : preset.detail(), 0.48f + i % 3 * 0.1f));
            canvas.drawPath(leaf, paint);
            canvas.restore();
        }
        // HOLLY adds two detail-coloured berries near the top of the stem.
        if (preset.motif() == Motif.HOLLY) {
            paint.setColor(preset.detail());
            canvas.drawCircle(1.35f, 2.7f, 0.34f, paint);
            canvas.drawCircle(1.9f, 3.04f, 0.29f, paint);
        }
        canvas.restore();
    }

    /**
     * Shapes are drawn in a unit box scaled by size and tilted plus or minus 18 degrees by side,
     * in the colour the caller has set. LEAF, HOLLY and DIAMOND reach the empty default branch and
     * draw nothing.
     */
    private static void ornament(Canvas canvas, Paint paint, Motif motif, float x, float y,
                                 float size, int side) {
        canvas.save();
        canvas.translate(x, y);
        canvas.rotate(side == 0 ? -18 : 18);
        canvas.scale(size, size);
        Path path = new Path();
        switch (motif) {
            case HEART -> {
                path.moveTo(0, 0.5f); path.cubicTo(-1, -0.14f, -0.42f, -0.8f, 0, -0.33f);
                path.cubicTo(0.42f, -0.8f, 1, -0.14f, 0, 0.5f); canvas.drawPath(path, paint);
            }
            case STAR -> {
                // Ten vertices alternate between radius 0.62 and 0.26 in 36-degree steps, starting
                // straight up at -90 degrees, which forms a five-pointed star.
                for (int i = 0; i < 10; i++) {
                    double angle = Math.PI * i / 5 - Math.PI / 2; float radius = i % 2 == 0 ? 0.62f : 0.26f;
                    float px = (float) Math.cos(angle) * radius, py = (float) Math.sin(angle) * radius;
                    if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
                }
                path.close(); canvas.drawPath(path, paint);
            }
            case CONFETTI -> {
                canvas.drawRoundRect(-0.22f, -0.43f, 0.22f, 0.43f, 0.12f, 0.12f, paint);
                canvas.drawCircle(0.47f, -0.22f, 0.13f, paint);
            }
            case CAP -> {
                path.moveTo(0, -0.5f); path.lineTo(0.72f, 0); path.lineTo(0, 0.5f); path.lineTo(-0.72f, 0); path.close();
                canvas.drawPath(path, paint); canvas.drawRect(0.43f, 0.02f, 0.54f, 0.6f, paint);
            }
            case RINGS -> {
                // RINGS switches to STROKE for outlined circles and restores FILL, because the
                // caller and later ornaments expect filled shapes.
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(0.11f);
                canvas.drawCircle(-0.23f, -0.06f, 0.33f, paint);
                canvas.drawCircle(0.24f, 0.08f, 0.33f, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            case CANDLE -> {
                canvas.drawRoundRect(-0.2f, -0.02f, 0.2f, 0.58f, 0.06f, 0.06f, paint);
                canvas.drawOval(-0.14f, -0.59f, 0.14f, -0.12f, paint);
            }
            case SNOWFLAKE -> {
                // Six arms, each a line with two barbs, are turned 60 degrees apart for a full
                // circle; the final restore undoes the rotations.
                paint.setStrokeWidth(0.09f);
                for (int i = 0; i < 6; i++) {
                    canvas.drawLine(0, 0, 0, -0.62f, paint);
                    canvas.drawLine(0, -0.37f, 0.17f, -0.54f, paint);
                    canvas.drawLine(0, -0.37f, -0.17f, -0.54f, paint);
                    canvas.rotate(60);
                }
            }
            // A rounded scroll with a seal circle and a ribbon tab below it.
            case DIPLOMA -> {
                canvas.drawRoundRect(-0.53f, -0.21f, 0.53f, 0.21f, 0.11f, 0.11f, paint);
                canvas.drawCircle(0.03f, 0.15f, 0.17f, paint);
                canvas.drawRect(-0.06f, 0.14f, 0.12f, 0.47f, paint);
            }
            default -> { }
        }
        canvas.restore();
    }
}

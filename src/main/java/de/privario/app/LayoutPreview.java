/*
 * Draws a scaled preview of a collage card as a custom View, in four passes: the paper, each slot,
 * the decoration and, while shooting, an outline around the next slot. The paper is fitted and
 * centred in the view, and every slot rectangle, given as fractions of the paper, is mapped onto
 * it. Each setter only stores state and calls invalidate, so onDraw reads whatever was set last.
 * Illustrative mode tilts the card, draws a backing card behind it and puts a simple figure into
 * each slot.
 */
package de.privario.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

final class LayoutPreview extends View {
    private static final int[] PALETTE = {
            0xffdd9060,
            0xff9aa889,
            0xffccd1af,
            0xffc29381,
            0xffb4bfa3
    };

    /**
     * Source of the card's aspect ratio and of the slot order; the photo array and the placeholder
     * numbering follow its slots.
     */
    private final Collages.Layout layout;
    private final boolean illustrative;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * One entry per layout slot, null until a photo arrives; an index outside the layout's slots
     * throws.
     */
    private final Bitmap[] photos;
    private final RectF paper = new RectF();
    private final RectF box = new RectF();
    // The paper, with frame holes where the chosen decoration has them.
    private Collages.Layout apertures;
    // The decoration drawn over the paper.
    private Bitmap frame;
    private int paperColor = 0xfff7ede0;
    /**
     * Index of the slot to outline in live mode; a value past the last slot outlines nothing.
     */
    private int nextSlot;
    private boolean live;
    private boolean inspection;

    LayoutPreview(Context context, Collages.Layout layout, boolean illustrative) {
        super(context);
        this.layout = layout;
        this.apertures = layout;
        this.illustrative = illustrative;
        photos = new Bitmap[layout.slots.length];
    }

    void setFrame(Frames.Choice choice, int width) {
        // Renders the decoration at the given width through Frames.preview and then applies it
        // like the overload below.
        setFrame(choice, Frames.preview(choice, layout, width));
    }

    void setFrame(Frames.Choice choice, Bitmap decoration) {
        frame = decoration;
        apertures = Frames.apertures(layout, choice);
        invalidate();
    }

    // Shows the whole card larger, with empty slots in plain grey.
    void inspect(int paper) {
        inspection = true;
        paperColor = paper;
        invalidate();
    }

    void startLive(int paperColor) {
        live = true;
        this.paperColor = paperColor;
        invalidate();
    }

    void fillSlot(int index, Bitmap bitmap) {
        photos[index] = bitmap;
        // Moves the outline to the following slot; after the last slot the index equals the slot
        // count, so the range check in onDraw hides the outline.
        highlightSlot(index + 1);
    }

    void setSlotImage(int index, Bitmap bitmap) {
        photos[index] = bitmap;
        invalidate();
    }

    void highlightSlot(int index) {
        nextSlot = index;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Leaves a margin unless inspecting. For example, a 1000x800 view and a 3:2 layout give
        // fitW 840 and fitH 704, scale min(280, 352) = 280, a 840x560 paper, left 80 and top 120.
        float fitW = getWidth() * (inspection ? 0.97f : 0.84f);
        float fitH = getHeight() * (inspection ? 0.97f : 0.88f);
        float scale = Math.min(fitW / layout.width, fitH / layout.height);
        float w = layout.width * scale;
        float h = layout.height * scale;
        float left = (getWidth() - w) / 2f;
        float top = (getHeight() - h) / 2f;
        paper.set(left, top, left + w, top + h);

        paint.setColor(paperColor);
        if (illustrative) {
            canvas.save();
            // The backing card is drawn at -7 degrees and offset 13 px left and 4 px down; the
            // second rotate adds 10, so the paper and everything after it sit at +3 degrees until
            // the restore at the end.
            canvas.rotate(-7f, getWidth() / 2f, getHeight() / 2f);
            paint.setColor(0xff637059);
            canvas.drawRoundRect(left - 13, top + 4, left + w - 13, top + h + 4,
                    8, 8, paint);
            canvas.rotate(10f, getWidth() / 2f, getHeight() / 2f);
            paint.setColor(paperColor);
        }
        canvas.drawRoundRect(paper, 4, 4, paint);
        for (int i = 0; i < layout.slots.length; i++) {
            // Photos fill their opening, not the photo slot: the frame is
            // drawn over them afterwards. On plain paper the two match.
            RectF slot = apertures.slots[i];
            box.set(left + slot.left * w, top + slot.top * h,
                    left + slot.right * w, top + slot.bottom * h);
            Bitmap photo = photos[i];
            if (photo != null) {
                // Collages.crop supplies the source rectangle for the box's aspect ratio, so the
                // photo is cropped rather than stretched.
                canvas.drawBitmap(photo, Collages.crop(photo,
                        box.width() / box.height()), box, paint);
            } else {
                // Slots waiting for a photo are numbered while shooting.
                paint.setColor(live || inspection ? 0xffd7d4ca : PALETTE[i]);
                canvas.drawRoundRect(box, 2, 2, paint);
                if (live) {
                    paint.setColor(0xff454b40);
                    paint.setTextSize(Math.min(box.width(), box.height()) * .46f);
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(Integer.toString(i + 1), box.centerX(),
                            box.centerY() - (paint.ascent() + paint.descent()) / 2f, paint);
                }
            }
            if (illustrative && !live) {
                // A simple figure: head and shoulders, clipped to the slot.
                canvas.save();
                canvas.clipRect(box);
                paint.setColor(i == 0 ? 0xffffd6a6 : 0xffeddfa9);
                canvas.drawCircle(box.centerX(), box.top + box.height() * .35f,
                        Math.min(box.width(), box.height()) * .17f, paint);
                paint.setColor(i % 2 == 0 ? 0xff8e573f : 0xff546749);
                // The oval reaches 42% of the box height below the box, and the clip cuts it off
                // so only rounded shoulders show.
                canvas.drawOval(box.left + box.width() * .19f,
                        box.top + box.height() * .58f,
                        box.right - box.width() * .19f,
                        box.bottom + box.height() * .42f, paint);
                canvas.restore();
            }
        }
        // The decoration goes on last, over the photos.
        if (frame != null && !frame.isRecycled()) {
            canvas.drawBitmap(frame, null, paper, paint);
        }
        if (live && nextSlot >= 0 && nextSlot < layout.slots.length) {
            RectF slot = apertures.slots[nextSlot];
            box.set(left + slot.left * w, top + slot.top * h,
                    left + slot.right * w, top + slot.bottom * h);
            paint.setColor(0xffffa86a);
            paint.setStyle(Paint.Style.STROKE);
            // A 3 dp stroke converted to pixels; the style goes back to FILL afterwards because
            // the same Paint fills everything else.
            paint.setStrokeWidth(3f * getResources().getDisplayMetrics().density);
            canvas.drawRoundRect(box, 3, 3, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        if (illustrative) {
            // Pairs with the save made at the start of illustrative drawing and undoes the net
            // rotation.
            canvas.restore();
        }
    }
}

/*
 * Draws a captured frame image scaled so that one of its slots exactly fills a centred aperture of
 * a given pixel size, previewing the shot through that hole. setFrame and setAperture store state
 * and request a redraw; onDraw draws nothing until a frame and a positive aperture are both set.
 */
package de.privario.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

final class CameraFramePreview extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF overlay = new RectF();

    private Bitmap frame;

    private Collages.Layout apertures;

    private int slot;

    private int apertureWidth;

    private int apertureHeight;

    CameraFramePreview(Context context, Collages.Layout apertures) {
        super(context);
        this.apertures = apertures;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void setFrame(Bitmap frame, Collages.Layout apertures) {
        this.frame = frame;
        this.apertures = apertures;
        invalidate();
    }

    void setAperture(int slot, int width, int height) {
        this.slot = slot;
        apertureWidth = width;
        apertureHeight = height;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frame == null || apertureWidth <= 0 || apertureHeight <= 0) return;
        // slot must be a valid index into the current layout's slots.
        var hole = apertures.slots[slot];
        // Slot sizes are fractions, so this is the whole frame's width in pixels; a 600 px
        // aperture over a slot 0.3 wide gives 2000.
        var scaleX = apertureWidth / hole.width();
        var scaleY = apertureHeight / hole.height();
        // Centres the aperture, then moves left by the slot's offset; with hole.left 0.035 and
        // scale 2000 that is 70 px.
        var left = (getWidth() - apertureWidth) / 2f - hole.left * scaleX;
        var top = (getHeight() - apertureHeight) / 2f - hole.top * scaleY;
        overlay.set(left, top, left + scaleX, top + scaleY);
        canvas.drawBitmap(frame, null, overlay, paint);
    }
}

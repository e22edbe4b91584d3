/*
 * Draws a scalable event logo for one template: a rounded gradient plate, an inner border, a
 * symbol chosen by the template id, and the template name with a short bar under it. The
 * constructor fixes the colours and typeface once from the id. onDraw lays the plate and text out
 * in a fixed 680 by 420 design space scaled to fit the view. drawSymbol, polygon and star all draw
 * through the single shared paint and path, so each step sets the colour and style it needs before
 * drawing.
 */
package de.privario.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import androidx.core.graphics.ColorUtils;

/**
 * Ids without their own colour case, such as "christmas", get the last colour set and the last
 * symbol.
 */
final class EventLogoView extends View {
  private static final float WIDTH = 680f;
  private static final float HEIGHT = 420f;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path path = new Path();
  private final RectF plate = new RectF(10f, 10f, WIDTH - 10f, HEIGHT - 10f);
  private final Frames.Template template;
  private final int background;
  private final int ink;
  private final int detail;
  /**
   * Family name passed to Typeface.create, either "serif" or "sans-serif".
   */
  private final String typeface;

  EventLogoView(Context context, Frames.Template template) {
    super(context);
    this.template = template;
    // Every branch must assign all three final colour fields, so the default branch is needed for
    // the code to compile.
    switch (template.id()) {
      case "wedding" -> {
        background = 0xffe8ebdd;
        ink = 0xff365442;
        detail = 0xffa2754e;
      }
      case "birthday" -> {
        background = 0xfff9dfd4;
        ink = 0xff8a3151;
        detail = 0xffbd593f;
      }
      case "company" -> {
        background = 0xff17364f;
        ink = 0xfff2f7fb;
        detail = 0xff83badd;
      }
      case "graduation" -> {
        background = 0xffeae2f4;
        ink = 0xff493563;
        detail = 0xff916442;
      }
      default -> {
        background = 0xff173f33;
        ink = 0xfffbecd5;
        detail = 0xffdeb56d;
      }
    }
    typeface = switch (template.id()) {
      case "christmas", "graduation", "wedding" -> "serif";
      default -> "sans-serif";
    };
    setContentDescription("Logo für " + template.name());
  }

  /**
   * All coordinates below are in design units and become pixels only through the translate and
   * scale at the top.
   */
  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // The smaller ratio keeps the whole logo visible and centres it on the other axis: a 340 by
    // 420 view gives min(0.5, 1.0) = 0.5 and a vertical offset of (420 - 210) / 2 = 105.
    float scale = Math.min(getWidth() / WIDTH, getHeight() / HEIGHT);
    // A view not yet laid out has zero size, so nothing is drawn.
    if (scale <= 0f) return;
    canvas.save();
    canvas.translate((getWidth() - WIDTH * scale) / 2f, (getHeight() - HEIGHT * scale) / 2f);
    canvas.scale(scale, scale);
    paint.setStyle(Paint.Style.FILL);
    paint.setShader(new LinearGradient(0, 0, WIDTH, HEIGHT, background, ColorUtils.blendARGB(background, detail, .19f), Shader.TileMode.CLAMP));
    canvas.drawRoundRect(plate, 38f, 38f, paint);
    // The shader is cleared here because while it is set it overrides the plain colours used
    // later.
    paint.setShader(null);
    paint.setColor(ColorUtils.setAlphaComponent(detail, 145));
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(2f);
    canvas.drawRoundRect(25f, 25f, WIDTH - 25f, HEIGHT - 25f, 29f, 29f, paint);
    paint.setStyle(Paint.Style.FILL);
    canvas.save();
    // The symbol is drawn around its own origin, centred horizontally and 153 units down.
    canvas.translate(WIDTH / 2f, 153f);
    drawSymbol(canvas);
    canvas.restore();

    paint.setColor(ink);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setTypeface(Typeface.create(typeface, Typeface.BOLD));
    paint.setTextSize(67f);
    // A name measuring 700 units at size 67 is wider than 588, so its size becomes 67 × 588 / 700
    // ≈ 56.3.
    float width = paint.measureText(template.name());
    // Shrink long names so they fit inside the plate.
    if (width > WIDTH - 92f) paint.setTextSize(67f * (WIDTH - 92f) / width);
    canvas.drawText(template.name(), WIDTH / 2f, 302f, paint);
    paint.setColor(detail);
    canvas.drawRoundRect(WIDTH / 2f - 58f, 335f, WIDTH / 2f + 58f, 338f, 2f, 2f, paint);
    canvas.restore();
  }

  /**
   * Starts with a faint halo of radius 92 in the ink colour. Every branch ends in fill style,
   * which the text drawing in onDraw relies on.
   */
  private void drawSymbol(Canvas canvas) {
    paint.setColor(ColorUtils.setAlphaComponent(ink, 28));
    canvas.drawCircle(0f, 0f, 92f, paint);
    paint.setColor(ink);
    switch (template.id()) {
      case "wedding" -> {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(9f);
        canvas.drawCircle(-24f, 0f, 36f, paint);
        paint.setColor(detail);
        canvas.drawCircle(23f, 12f, 36f, paint);
        paint.setStyle(Paint.Style.FILL);
        star(canvas, -22f, -52f, 12f);
        star(canvas, 51f, -38f, 8f);
      }
      case "company" -> {
        // The rotation is undone before the star, so only the two linked rounded rectangles are
        // tilted.
        canvas.save();
        canvas.rotate(-34f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(9f);
        canvas.drawRoundRect(-58f, -29f, 13f, 29f, 20f, 20f, paint);
        paint.setColor(detail);
        canvas.drawRoundRect(-13f, -29f, 58f, 29f, 20f, 20f, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.restore();
        star(canvas, 57f, -49f, 14f);
      }
      case "graduation" -> {
        polygon(canvas, -68f, -18f, 0f, -48f, 68f, -18f, 0f, 14f);
        path.reset();
        path.moveTo(-39f, 6f);
        path.lineTo(0f, 23f);
        path.lineTo(39f, 6f);
        path.lineTo(39f, 28f);
        path.quadTo(0f, 59f, -39f, 28f);
        path.close();
        canvas.drawPath(path, paint);
        paint.setColor(detail);
        paint.setStrokeWidth(5f);
        canvas.drawLine(59f, -14f, 59f, 26f, paint);
        canvas.drawCircle(59f, 31f, 7f, paint);
        star(canvas, -58f, -55f, 10f);
      }
      case "birthday" -> {
        canvas.drawRoundRect(-53f, 3f, 53f, 50f, 11f, 11f, paint);
        paint.setColor(background);
        canvas.drawRoundRect(-53f, 9f, 53f, 19f, 5f, 5f, paint);
        paint.setColor(detail);
        // The loop runs for x = -32, 0 and 32, giving three candles, each with a flame oval above
        // it.
        for (int x = -32; x <= 32; x += 32) {
          canvas.drawRoundRect(x - 4f, -25f, x + 4f, 2f, 4f, 4f, paint);
          canvas.drawOval(x - 6f, -47f, x + 6f, -30f, paint);
        }
        paint.setColor(ink);
        star(canvas, -64f, -26f, 10f);
        star(canvas, 62f, -33f, 13f);
      }
      default -> {
        polygon(canvas, 0f, -61f, -47f, 0f, -26f, 0f, -61f, 40f, 61f, 40f, 26f, 0f, 47f, 0f);
        canvas.drawRoundRect(-9f, 39f, 9f, 56f, 2f, 2f, paint);
        paint.setColor(detail);
        star(canvas, 0f, -65f, 13f);
        star(canvas, -58f, -38f, 7f);
        star(canvas, 58f, -15f, 9f);
      }
    }
  }

  /**
   * Takes x, y pairs, with the first pair as the start point, and closes the outline back to it.
   */
  private void polygon(Canvas canvas, float... coordinates) {
    path.reset();
    path.moveTo(coordinates[0], coordinates[1]);
    for (int i = 2; i < coordinates.length; i += 2) path.lineTo(coordinates[i], coordinates[i + 1]);
    path.close();
    canvas.drawPath(path, paint);
  }
  /**
   * Builds a four-pointed star by alternating tip points at radius and notch points at 0.24 ×
   * radius; a radius of 10 puts the notches 2.4 units off the centre on each axis.
   */
  private void star(Canvas canvas, float cx, float cy, float radius) {
    float inner = radius * .24f;
    polygon(canvas, cx, cy - radius, cx + inner, cy - inner, cx + radius, cy, cx + inner, cy + inner, cx, cy + radius, cx - inner, cy + inner, cx - radius, cy, cx - inner, cy - inner);
  }
}

/*
 * Stand-in for android.graphics.pdf.PdfDocument, which is a no-op under Robolectric: each page is
 * drawn on a bitmap canvas (two pixels a point), and writeTo writes a real PDF with one JPEG image
 * a page. Installed through robolectric.properties.
 */
package de.privario.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Draws each page onto a white bitmap at two pixels per point; writeTo numbers objects in order,
 * catalog 1 and page tree 2, then for each page its page, content stream and JPEG image, then the
 * xref of byte offsets. Unlike Android's vector PdfDocument, pages become JPEG images and no
 * page-state checks are made.
 */
@Implements(PdfDocument.class)
public class PdfPages {
    private static final int SCALE = 2;
    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    private final List<Bitmap> pictures = new ArrayList<>();
    private Bitmap current;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        current = Bitmap.createBitmap(info.getPageWidth() * SCALE, info.getPageHeight() * SCALE,
                Bitmap.Config.ARGB_8888);
        current.eraseColor(0xffffffff);
        Canvas canvas = new Canvas(current);
        canvas.scale(SCALE, SCALE);
        pages.add(info);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        pictures.add(current);
        current = null;
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return pages;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        text(pdf, "%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        for (int index = 0; index < pictures.size(); index++) kids.append(3 + index * 3).append(" 0 R ");
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pictures.size() + " >>");
        for (int index = 0; index < pictures.size(); index++) {
            PdfDocument.PageInfo info = pages.get(index);
            Bitmap picture = pictures.get(index);
            int page = 3 + index * 3;
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + info.getPageWidth() + " "
                    + info.getPageHeight() + "] /Resources << /XObject << /Im0 " + (page + 2) + " 0 R >> >>"
                    + " /Contents " + (page + 1) + " 0 R >>");
            byte[] draw = ("q " + info.getPageWidth() + " 0 0 " + info.getPageHeight() + " 0 0 cm /Im0 Do Q")
                    .getBytes(StandardCharsets.US_ASCII);
            stream(pdf, offsets, "<< /Length " + draw.length + " >>", draw);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 92, jpeg);
            stream(pdf, offsets, "<< /Type /XObject /Subtype /Image /Width " + picture.getWidth() + " /Height "
                    + picture.getHeight() + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode"
                    + " /Length " + jpeg.size() + " >>", jpeg.toByteArray());
        }
        int table = pdf.size();
        text(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) text(pdf, String.format("%010d 00000 n \n", offset));
        text(pdf, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + table + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    @Implementation
    protected void close() {
        for (Bitmap picture : pictures) picture.recycle();
        pictures.clear();
    }

    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body) {
        offsets.add(pdf.size());
        text(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void stream(ByteArrayOutputStream pdf, List<Integer> offsets, String dictionary, byte[] data) {
        offsets.add(pdf.size());
        text(pdf, offsets.size() + " 0 obj\n" + dictionary + "\nstream\n");
        pdf.write(data, 0, data.length);
        text(pdf, "\nendstream\nendobj\n");
    }

    private static void text(ByteArrayOutputStream pdf, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        pdf.write(bytes, 0, bytes.length);
    }
}

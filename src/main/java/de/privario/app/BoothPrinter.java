/*
 * Prints a photo on a network printer using the IPP binary protocol over HTTP or HTTPS. address
 * turns user input into an ipp or ipps URI. send first calls format, which asks the printer which
 * document formats it accepts. It then submits the job as raw JPEG if possible, otherwise as a
 * one-page PDF rendered by pdf. Both requests go through exchange, which encodes attributes with
 * attribute, posts them, and parses the reply with readReply and text. Nothing is kept between
 * calls, so every send makes two HTTP requests.
 */
package de.privario.app;

import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

final class BoothPrinter {
    private static final String JPEG = "image/jpeg";
    private static final String PDF = "application/pdf";

    static URI address(String value) throws URISyntaxException {
        var uri = new URI(value.contains("://") ? value : "ipp://" + value);
        var scheme = uri.getScheme();
        if (!("ipp".equalsIgnoreCase(scheme) || "ipps".equalsIgnoreCase(scheme))
                || uri.getHost() == null
                || uri.getRawUserInfo() != null
                || uri.getRawFragment() != null
                || uri.getPort() == 0
                || uri.getPort() > 65535) throw new URISyntaxException(value, "Ungültige IPP-Adresse");
        if (uri.getRawPath().isEmpty()) {
            return new URI(scheme + "://" + uri.getRawAuthority() + "/ipp/print"
                    + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        }
        return uri;
    }

    /**
     * Operation 2 is IPP Print-Job. A JPEG is streamed from the file unchanged, while a PDF is
     * first rendered fully into memory.
     */
    static void send(URI printer, File photo, boolean landscape) throws IOException {
        var format = format(printer);
        if (PDF.equals(format)) exchange(printer, 2, format, photo, pdf(photo, landscape));
        else exchange(printer, 2, format, photo, null);
    }

    /**
     * Uses Get-Printer-Attributes (operation 11). JPEG wins when both formats are listed.
     */
    static String format(URI printer) throws IOException {
        var supported = exchange(printer, 11, null, null, null);
        if (supported.contains(JPEG)) return JPEG;
        if (supported.contains(PDF)) return PDF;
        throw new IOException("Der Drucker unterstützt weder JPEG noch PDF.");
    }

    /**
     * A null photo selects the attribute query; otherwise the request is a job submission. The
     * returned set holds the printer's document-format-supported values, and send ignores it for
     * Print-Job.
     */
    private static Set<String> exchange(URI printer, int operation, String format, File photo, byte[] bytes) throws IOException {
        var head = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(head)) {
            // IPP 1.1 header: version, operation, then request id 1, which readReply insists on.
            // The operation-attributes group tag follows.
            out.writeShort(0x0101);
            out.writeShort(operation);
            out.writeInt(1);
            out.writeByte(1);
            attribute(out, 0x47, "attributes-charset", "utf-8");
            attribute(out, 0x48, "attributes-natural-language", "de");
            attribute(out, 0x45, "printer-uri", printer.toASCIIString());
            if (photo == null) {
                attribute(out, 0x44, "requested-attributes", "document-format-supported");
            } else {
                attribute(out, 0x42, "requesting-user-name", "Privario");
                attribute(out, 0x42, "job-name", "Privario");
                attribute(out, 0x49, "document-format", format);
            }
            // End-of-attributes tag; document bytes follow it directly.
            out.writeByte(3);
        }
        var secure = "ipps".equalsIgnoreCase(printer.getScheme());
        var port = printer.getPort() < 0 ? 631 : printer.getPort();
        var query = printer.getRawQuery();
        var connection = (HttpURLConnection) URI.create((secure ? "https://" : "http://")
                + printer.getHost() + ":" + port + printer.getRawPath()
                + (query == null ? "" : "?" + query)).toURL().openConnection();
        try {
            // Redirects are not followed, so a redirect reply also ends in the HTTP error below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(10_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/ipp");
            connection.setRequestProperty("Accept", "application/ipp");
            // Fixed-length streaming needs the exact body size in advance: the header plus either
            // the PDF byte count or the photo file length.
            var size = photo == null ? 0 : (bytes == null ? photo.length() : bytes.length);
            connection.setFixedLengthStreamingMode(head.size() + size);
            try (var out = connection.getOutputStream()) {
                head.writeTo(out);
                if (bytes != null) {
                    out.write(bytes);
                } else if (photo != null) {
                    Files.copy(photo.toPath(), out);
                }
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());
            try (var answer = new DataInputStream(connection.getInputStream())) {
                return readReply(answer);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static Set<String> readReply(DataInputStream in) throws IOException {
        // The high byte of the version short is the major version. Status codes below 0x100 form
        // IPP's successful range.
        var major = in.readUnsignedShort() >>> 8;
        var status = in.readUnsignedShort();
        if ((major != 1 && major != 2) || in.readInt() != 1 || status >= 0x100)
            throw new IOException("IPP-Status " + Integer.toHexString(status));
        var formats = new HashSet<String>();
        var name = "";
        // Reading stops after 512 tags, so a reply that never sends the end tag fails instead of
        // looping on.
        for (var n = 0; n < 512; n++) {
            var tag = in.readUnsignedByte();
            if (tag == 3) return formats;
            // Group delimiter tags reset the name, because a new attribute group has begun.
            if (tag < 0x10) {
                name = "";
                continue;
            }
            var nameLength = in.readUnsignedShort();
            // A zero-length name marks an extra value of the previous attribute, so every listed
            // format is collected.
            if (nameLength != 0) name = text(in, nameLength);
            var value = text(in, in.readUnsignedShort());
            if (tag == 0x49 && "document-format-supported".equals(name)) formats.add(value);
        }
        throw new IOException("Ungültige Druckerantwort");
    }

    private static String text(DataInputStream in, int length) throws IOException {
        var value = new byte[length];
        in.readFully(value);
        return new String(value, StandardCharsets.UTF_8);
    }

    private static void attribute(DataOutputStream out, int tag, String name, String value) throws IOException {
        var key = name.getBytes(StandardCharsets.UTF_8);
        var text = value.getBytes(StandardCharsets.UTF_8);
        out.writeByte(tag);
        out.writeShort(key.length);
        out.write(key);
        out.writeShort(text.length);
        out.write(text);
    }

    /**
     * Fits the photo onto A4 (595 by 842 points, swapped for landscape) with at least 24 points of
     * margin per side, keeping the aspect ratio and centring it. For a 4000x3000 photo in
     * portrait, scale is min(547/4000, 794/3000) = 0.13675. It is drawn 547 by 410.25 points at
     * left 24 and top 215.875.
     */
    private static byte[] pdf(File photo, boolean landscape) throws IOException {
        var picture = BitmapFactory.decodeFile(photo.getPath());
        if (picture == null) throw new IOException("Foto konnte nicht geöffnet werden.");
        var document = new PdfDocument();
        try (var bytes = new ByteArrayOutputStream()) {
            var width = landscape ? 842 : 595;
            var height = landscape ? 595 : 842;
            var page = document.startPage(new PdfDocument.PageInfo.Builder(width, height, 1).create());
            var scale = Math.min((width - 48f) / picture.getWidth(), (height - 48f) / picture.getHeight());
            var drawWidth = picture.getWidth() * scale;
            var drawHeight = picture.getHeight() * scale;
            var left = (width - drawWidth) / 2f;
            var top = (height - drawHeight) / 2f;
            page.getCanvas().drawBitmap(picture, null,
                    new RectF(left, top, left + drawWidth, top + drawHeight),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
            document.finishPage(page);
            document.writeTo(bytes);
            return bytes.toByteArray();
        } finally {
            document.close();
            picture.recycle();
        }
    }
}

/*
 * Stand-in for a network photo printer: an IPP server over HTTP on 127.0.0.1. It answers
 * Get-Printer-Attributes with the document formats it was given, accepts Print-Job and stores each
 * document in its folder, and can announce itself over DNS-SD as _ipp._tcp (jmDNS on loopback
 * only) with its resource path in the "rp" TXT key. Started alone it prints its address:
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=de.privario.stubs.IppPrinter
 */
package de.privario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Serves IPP over plain HTTP on loopback: handle reads the request header and attributes, keeping
 * only document-format, then writes the status and the operation attributes; announce adds a
 * DNS-SD record, and close stops both. Unlike a real IPP printer, it handles only
 * Get-Printer-Attributes, where it ignores requested-attributes and returns nothing but
 * document-format-supported, and Print-Job; every other operation gets
 * server-error-operation-not-supported.
 */
public final class IppPrinter implements AutoCloseable {
    public final String name;
    public final int port;
    public final File folder;
    private final List<String> formats;
    private final HttpServer server;
    private JmDNS announcer;

    /** Port 0 picks a free one; formats are MIME types such as image/jpeg. */
    public IppPrinter(String name, int port, File folder, String... formats) throws IOException {
        this.name = name;
        this.folder = folder;
        this.formats = Arrays.asList(formats);
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/ipp/print", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        try (IppPrinter printer = new IppPrinter("Privario Testdrucker", 8631, new File("target/printed"),
                "image/jpeg", "application/pdf")) {
            boolean multicast = NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1"))
                    .supportsMulticast();
            if (multicast) printer.announce();
            System.out.println(printer.name + ": " + printer.address() + ", Aufträge in " + printer.folder
                    + (multicast ? ", per DNS-SD angekündigt" : ", nicht angekündigt (kein Multicast auf loopback)"));
            Thread.currentThread().join();
        }
    }

    public String address() {
        return "ipp://127.0.0.1:" + port + "/ipp/print";
    }

    /** Registers the printer as _ipp._tcp with jmDNS bound to the loopback interface. */
    public void announce() throws IOException {
        announcer = JmDNS.create(InetAddress.getByName("127.0.0.1"), "printer");
        announcer.registerService(ServiceInfo.create("_ipp._tcp.local.", name, port, 0, 0,
                Map.of("rp", "ipp/print")));
    }

    /** The received documents, oldest first. */
    public List<File> documents() {
        File[] files = folder.listFiles();
        if (files == null) return List.of();
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            DataInputStream request = new DataInputStream(new ByteArrayInputStream(
                    exchange.getRequestBody().readAllBytes()));
            int version = request.readUnsignedShort();
            int operation = request.readUnsignedShort();
            int id = request.readInt();
            String format = null;
            String attribute = "";
            for (int tag = request.readUnsignedByte(); tag != 3; tag = request.readUnsignedByte()) {
                if (tag < 0x10) continue;
                byte[] key = new byte[request.readUnsignedShort()];
                request.readFully(key);
                if (key.length > 0) attribute = new String(key, StandardCharsets.UTF_8);
                byte[] value = new byte[request.readUnsignedShort()];
                request.readFully(value);
                if (attribute.equals("document-format")) format = new String(value, StandardCharsets.UTF_8);
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(reply);
            out.writeShort(version);
            if (operation == 11) {
                out.writeShort(0);
                out.writeInt(id);
                operationAttributes(out);
                out.writeByte(4);
                for (int index = 0; index < formats.size(); index++)
                    attribute(out, 0x49, index == 0 ? "document-format-supported" : "", formats.get(index));
            } else if (operation == 2 && formats.contains(format)) {
                String suffix = format.equals("application/pdf") ? ".pdf" : ".jpg";
                Files.write(new File(folder, String.format("job-%03d%s", documents().size() + 1, suffix)).toPath(),
                        request.readAllBytes());
                out.writeShort(0);
                out.writeInt(id);
                operationAttributes(out);
            } else {
                // client-error-document-format-not-supported, or server-error-operation-not-supported.
                out.writeShort(operation == 2 ? 0x040A : 0x0501);
                out.writeInt(id);
                operationAttributes(out);
            }
            out.writeByte(3);
            exchange.getResponseHeaders().set("Content-Type", "application/ipp");
            exchange.sendResponseHeaders(200, reply.size());
            try (OutputStream body = exchange.getResponseBody()) {
                reply.writeTo(body);
            }
        }
    }

    private static void operationAttributes(DataOutputStream out) throws IOException {
        out.writeByte(1);
        attribute(out, 0x47, "attributes-charset", "utf-8");
        attribute(out, 0x48, "attributes-natural-language", "de");
    }

    private static void attribute(DataOutputStream out, int tag, String name, String value) throws IOException {
        byte[] key = name.getBytes(StandardCharsets.UTF_8);
        byte[] text = value.getBytes(StandardCharsets.UTF_8);
        out.writeByte(tag);
        out.writeShort(key.length);
        out.write(key);
        out.writeShort(text.length);
        out.write(text);
    }

    @Override
    public void close() throws IOException {
        server.stop(0);
        if (announcer != null) announcer.close();
    }
}

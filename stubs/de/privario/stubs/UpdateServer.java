/*
 * Stand-in for the app's update server, https://privario.example, which cannot be had here: HTTPS
 * on 127.0.0.1 (the test JVM maps the name to it through target/tls/hosts and trusts the
 * certificate that build/stand-ins.sh made). It serves update.json computed from the APK it
 * announces (package, versionCode, versionName, SHA-256, size) and that APK under
 * /releases/privario-<versionCode>.apk. Started alone, on port 443 (as root), it announces
 * target/update/update.apk:
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=de.privario.stubs.UpdateServer
 */
package de.privario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import net.dongliu.apk.parser.ApkFile;
import net.dongliu.apk.parser.bean.ApkMeta;

public final class UpdateServer implements AutoCloseable {
    private final HttpsServer server;
    private volatile File announced;
    private volatile File served;

    public UpdateServer(int port, File apk) throws Exception {
        announced = apk;
        served = apk;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(MailServer.context()));
        server.createContext("/update.json", this::metadata);
        server.createContext("/releases/", this::release);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        File apk = new File("target/update/update.apk");
        try (UpdateServer server = new UpdateServer(443, apk); ApkFile file = new ApkFile(apk)) {
            System.out.println("https://privario.example (127.0.0.1:443) bietet Version "
                    + file.getApkMeta().getVersionName() + " (" + file.getApkMeta().getVersionCode() + ") an");
            Thread.currentThread().join();
        }
    }

    /** The APK whose metadata update.json announces and, unless serve says otherwise, sends. */
    public void announce(File apk) {
        announced = apk;
        served = apk;
    }

    /** Sends these bytes for the announced release instead, as a broken or forged download. */
    public void serve(File bytes) {
        served = bytes;
    }

    private void metadata(HttpExchange exchange) throws IOException {
        File apk = announced;
        try (ApkFile file = new ApkFile(apk)) {
            ApkMeta meta = file.getApkMeta();
            byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath()));
            send(exchange, 200, String.format("{\"packageName\":\"%s\",\"versionCode\":%d,\"versionName\":\"%s\","
                    + "\"sha256\":\"%s\",\"size\":%d}", meta.getPackageName(), meta.getVersionCode(),
                    meta.getVersionName(), HexFormat.of().formatHex(sha256), apk.length())
                    .getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, new byte[0]);
        }
    }

    private void release(HttpExchange exchange) throws IOException {
        long code;
        try (ApkFile file = new ApkFile(announced)) {
            code = file.getApkMeta().getVersionCode();
        }
        if (exchange.getRequestURI().getPath().equals("/releases/privario-" + code + ".apk"))
            send(exchange, 200, Files.readAllBytes(served.toPath()));
        else send(exchange, 404, new byte[0]);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        try (exchange) {
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

/*
 * Checks a server for a newer build of the running app and downloads it as an APK into the app's
 * cache. check reads a small JSON description, validates every field and returns a Release only
 * when its version code is above the installed one, null otherwise. download takes that Release,
 * streams the matching APK while hashing and counting bytes, then has the package manager confirm
 * package name, version and signers before the file is kept. Both build connections through open
 * against the one fixed base URL, and both compare against installed, so signingFlags and version
 * hold the platform split in one place.
 */
package de.privario.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

final class BoothUpdate {
    /**
     * code is compared against long version codes; check only creates a Release whose sha256 is 64
     * lowercase hex characters and whose size is a positive byte count.
     */
    record Release(long code, String name, String sha256, long size) {}

    private static final String BASE = "https://privario.example";
    /**
     * 100 MiB, i.e. 104,857,600 bytes, the largest announced size check accepts.
     */
    private static final long MAX_APK = 100L * 1024 * 1024;

    static Release check(Context context) throws IOException, PackageManager.NameNotFoundException {
        HttpURLConnection connection = open("/update.json");
        try (var input = connection.getInputStream()) {
            // readSmall caps the body at 8192 bytes, so an oversized reply fails before any JSON
            // parsing.
            var metadata = new JSONObject(new String(readSmall(input), StandardCharsets.UTF_8));
            var code = metadata.getLong("versionCode");
            var name = metadata.getString("versionName");
            var sha256 = metadata.getString("sha256");
            var size = metadata.getLong("size");
            // A missing field raises JSONException, rewrapped below; a description naming another
            // package is refused with the same IOException as malformed data.
            if (!context.getPackageName().equals(metadata.getString("packageName"))
                    || code <= 0
                    || !name.matches("[0-9A-Za-z._-]{1,32}")
                    || !sha256.matches("[0-9a-f]{64}")
                    || size <= 0
                    || size > MAX_APK) throw new IOException("Ungültige Update-Daten");
            // An equal or older code gives null, which callers read as up to date;
            // NameNotFoundException from installed passes through.
            return code > version(installed(context))
                    ? new Release(code, name, sha256, size) : null;
        } catch (JSONException exception) {
            throw new IOException("Ungültige Update-Daten", exception);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The APK is streamed to a temp file. It is renamed to privario-<code>.apk only after every
     * check passes.
     */
    static File download(Context context, Release release) throws IOException,
            NoSuchAlgorithmException, PackageManager.NameNotFoundException {
        var cache = new File(context.getCacheDir(), "updates");
        if (!cache.isDirectory() && !cache.mkdirs()) throw new IOException("Update-Ordner fehlt");
        var target = new File(cache, "privario-" + release.code() + ".apk");
        // The temp file sits in the same folder as target, so renameTo stays within one directory.
        var partial = File.createTempFile("download-", ".apk", cache);
        HttpURLConnection connection = null;
        try {
            connection = open("/releases/privario-" + release.code() + ".apk");
            var digest = MessageDigest.getInstance("SHA-256");
            long written = 0;
            try (var input = new DigestInputStream(connection.getInputStream(), digest);
                    var output = new FileOutputStream(partial)) {
                var buffer = new byte[16_384];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    written += count;
                    // Counting before writing means nothing past the announced size reaches the
                    // file; with size 20,000 the second 16,384-byte read makes written 32,768 and
                    // aborts.
                    if (written > release.size()) throw new IOException(
                            "APK ist größer als angekündigt");
                    output.write(buffer, 0, count);
                }
                // A short body ends the loop normally, so the exact count is checked here.
                if (written != release.size()) throw new IOException("APK ist unvollständig");
            }
            var expected = new byte[32];
            // Turns two hex characters at a time into one byte; "0a" becomes 10. check's pattern
            // guarantees parseInt succeeds for all 32 pairs.
            for (var i = 0; i < expected.length; i++) expected[i] = (byte)
                    Integer.parseInt(release.sha256().substring(i * 2, i * 2 + 2), 16);
            if (!MessageDigest.isEqual(expected, digest.digest())) throw new IOException(
                    "APK-Prüfsumme stimmt nicht");
            var installed = installed(context);
            var downloaded = context.getPackageManager()
                    .getPackageArchiveInfo(partial.getPath(), signingFlags());
            // Parses the downloaded archive itself: a matching hash alone is not enough, the
            // version must equal the announced code, still exceed the installed one, and signers
            // must match.
            if (downloaded == null
                    || !installed.packageName.equals(downloaded.packageName)
                    || version(downloaded) != release.code()
                    || version(downloaded) <= version(installed)
                    || !sameSigner(installed, downloaded))
                throw new IOException("APK passt nicht zur installierten App");
            if (!partial.renameTo(target)) throw new IOException("APK konnte nicht abgelegt werden");
            // Deletes every other .apk here, including earlier releases and temp files left by
            // interrupted downloads, which also end in .apk.
            var stale = cache.listFiles(file -> file.getName().endsWith(".apk")
                    && !file.equals(target));
            if (stale != null) for (var file : stale) file.delete();
            return target;
        } finally {
            if (connection != null) connection.disconnect();
            // After a successful rename partial no longer exists, so this only removes failed
            // downloads.
            partial.delete();
        }
    }

    private static byte[] readSmall(InputStream input) throws IOException {
        var output = new ByteArrayOutputStream();
        var buffer = new byte[1024];
        int count;
        while ((count = input.read(buffer)) != -1) {
            // Checked before writing, so the result never exceeds 8192 bytes; exactly 8192 is
            // allowed.
            if (output.size() + count > 8192) throw new IOException("Update-Daten sind zu groß");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    private static HttpURLConnection open(String path) throws IOException {
        var connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        // Redirects are not followed, so requests go only to BASE.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(10_000);
        connection.setUseCaches(false);
        return connection;
    }

    private static int signingFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    }

    private static long version(PackageInfo info) {
        // From Android P the long code is used, which includes the major part; earlier versions
        // read the int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode()
                : info.versionCode;
    }

    private static PackageInfo installed(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager()
                .getPackageInfo(context.getPackageName(), signingFlags());
    }

    /**
     * True only when both packages have a non-empty, identical set of signing certificates; order
     * and duplicates are ignored by the HashSet comparison, and on P and later a missing
     * signingInfo on either side gives false.
     */
    private static boolean sameSigner(PackageInfo installed, PackageInfo candidate) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && (installed.signingInfo == null || candidate.signingInfo == null)) return false;
        var installedSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        var candidateSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? candidate.signingInfo.getApkContentsSigners() : candidate.signatures;
        return installedSigners != null && installedSigners.length > 0 && candidateSigners != null
                && new HashSet<>(Arrays.asList(installedSigners))
                .equals(new HashSet<>(Arrays.asList(candidateSigners)));
    }
}

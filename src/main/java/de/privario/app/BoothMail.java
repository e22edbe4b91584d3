/*
 * Sends one collage image by SMTP, with the account password kept as AES-GCM ciphertext under a
 * key in the Android Keystore. encrypt produces the "IV.ciphertext" string that Config.secret must
 * hold, creating the key on first use. send and test both build a session, and connect decrypts
 * the password for every connection. decrypt never creates the key, so a stored secret whose key
 * is gone fails instead of decrypting to garbage.
 */
package de.privario.app;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Date;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

final class BoothMail {
    /**
     * Keystore alias. Changing it leaves existing stored secrets without their key.
     */
    private static final String KEY = "privario-smtp-v1";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * Charset name passed to JavaMail for the subject and text body.
     */
    private static final String UTF8 = "UTF-8";

    private BoothMail() {
        // Static utility class.
    }

    /**
     * Output is the Base64 IV, a dot, then the Base64 ciphertext with its GCM tag. init without
     * parameters lets the cipher choose a fresh IV, which getIV then returns.
     */
    static String encrypt(String secret) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, loadKey(true));
        return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "."
                + Base64.encodeToString(cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8)),
                Base64.NO_WRAP);
    }

    private static String decrypt(String encrypted) throws Exception {
        // The dot is not in the Base64 alphabet, so the first dot cleanly separates the IV from
        // the ciphertext.
        String[] parts = encrypted.split("\\.", 2);
        if (parts.length != 2) throw new GeneralSecurityException("Ungültige SMTP-Zugangsdaten");
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(
                Cipher.DECRYPT_MODE,
                loadKey(false),
                new GCMParameterSpec(128, Base64.decode(parts[0], Base64.DEFAULT)));
        return new String(
                cipher.doFinal(Base64.decode(parts[1], Base64.DEFAULT)),
                StandardCharsets.UTF_8);
    }

    private static SecretKey loadKey(boolean create) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore must be loaded, here with no parameter, before aliases can be
        // queried.
        keyStore.load(null);
        if (keyStore.containsAlias(KEY)) {
            return (SecretKey) keyStore.getKey(KEY, null);
        }
        // Only encrypt passes create=true; a new key could never decrypt an existing secret
        // anyway.
        if (!create) throw new GeneralSecurityException("SMTP-Schlüssel fehlt");
        KeyGenerator generator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                KEY,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    /**
     * Connects and authenticates before building the message, so a bad configuration fails before
     * the attachment is read. The transport is closed by try-with-resources even when sending
     * fails.
     */
    static void send(Config config, String recipient, File image) throws Exception {
        Session session = newSession(config);
        try (Transport transport = session.getTransport("smtp")) {
            connect(transport, config);
            MimeMessage message = new MimeMessage(session);
            // strict=true makes the parser throw on malformed addresses instead of accepting them
            // loosely.
            message.setFrom(new InternetAddress(config.sender(), true));
            message.setRecipient(
                    Message.RecipientType.TO,
                    new InternetAddress(recipient, true));
            message.setSentDate(new Date());
            message.setSubject(config.subject(), UTF8);

            MimeBodyPart text = new MimeBodyPart();
            text.setText(config.body(), UTF8);
            MimeBodyPart attachment = new MimeBodyPart();
            // Always labelled image/jpeg and renamed Privario.jpg, whatever the file's own name.
            attachment.attachFile(image, "image/jpeg", null);
            attachment.setFileName("Privario.jpg");

            MimeMultipart multipart = new MimeMultipart();
            multipart.addBodyPart(text);
            multipart.addBodyPart(attachment);
            message.setContent(multipart);
            // Transport.sendMessage, unlike the static Transport.send, does not call saveChanges,
            // so the headers are finalised here.
            message.saveChanges();
            transport.sendMessage(message, message.getAllRecipients());
        }
    }

    /**
     * Checks only the connection and login; no message is sent.
     */
    static void test(Config config) throws Exception {
        try (Transport transport = newSession(config).getTransport("smtp")) {
            connect(transport, config);
        }
    }

    private static void connect(Transport transport, Config config) throws Exception {
        // Checked before decrypt, so an empty secret fails with this message rather than a parse
        // error.
        if (!config.configured()) throw new GeneralSecurityException("SMTP fehlt");
        transport.connect(
                config.host(),
                config.port(),
                config.user(),
                decrypt(config.secret()));
    }

    /**
     * implicitTls chooses between TLS from the first byte and a plain connection that must upgrade
     * through STARTTLS; exactly one mode is enabled. Timeouts are in milliseconds: 8 s to connect
     * and 10 s for each read or write.
     */
    private static Session newSession(Config config) {
        Properties properties = new Properties();
        properties.setProperty("mail.smtp.auth", "true");
        properties.setProperty("mail.smtp.ssl.checkserveridentity", "true");
        properties.setProperty(
                "mail.smtp.ssl.enable",
                Boolean.toString(config.implicitTls()));
        properties.setProperty(
                "mail.smtp.starttls.enable",
                Boolean.toString(!config.implicitTls()));
        properties.setProperty(
                "mail.smtp.starttls.required",
                Boolean.toString(!config.implicitTls()));
        properties.setProperty("mail.smtp.ssl.protocols", "TLSv1.2");
        properties.setProperty("mail.smtp.connectiontimeout", "8000");
        properties.setProperty("mail.smtp.timeout", "10000");
        properties.setProperty("mail.smtp.writetimeout", "10000");
        // Lets close return without waiting for the server's reply to QUIT.
        properties.setProperty("mail.smtp.quitwait", "false");
        return Session.getInstance(properties);
    }

    /**
     * SMTP and mail-text settings. secret holds the output of encrypt, never the plain password.
     */
    record Config(
            String host, int port, boolean implicitTls, String user, String secret,
            String sender, String subject, String body) {
        static Config read(BoothSettings settings) {
            SharedPreferences values = settings.values;
            // Unset values fall back to port 587 with STARTTLS, empty credentials, and default
            // German subject and body texts.
            return new Config(
                    values.getString("smtpHost", ""),
                    values.getInt("smtpPort", 587),
                    values.getBoolean("smtpImplicitTls", false),
                    values.getString("smtpUser", ""),
                    values.getString("smtpSecret", ""),
                    values.getString("smtpSender", ""),
                    values.getString("mailSubject", "Dein Foto aus der Privario"),
                    values.getString("mailBody", "Viel Spaß mit deiner Collage!"));
        }

        boolean configured() {
            // Port, subject and body are not checked; only the four fields needed to connect and
            // address the message must be non-empty.
            return !host.isEmpty() && !user.isEmpty() && !secret.isEmpty() && !sender.isEmpty();
        }
    }
}

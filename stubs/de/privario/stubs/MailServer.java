/*
 * The SMTP server that the app mails to in its tests: GreenMail (a real SMTP server, served from
 * Maven Central) on loopback, which speaks plain SMTP only, behind a small TLS front of ours in
 * two modes: STARTTLS (port 587's way) and direct TLS (port 465's way). The certificate is made by
 * build/stand-ins.sh for localhost. Started alone it prints its ports and every mail that arrives:
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=de.privario.stubs.MailServer
 */
package de.privario.stubs;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class MailServer implements AutoCloseable {
    public final GreenMail mail;
    public final int plainPort;
    public final int startTlsPort;
    public final int tlsPort;
    private final SSLContext tls;
    private final ServerSocket startTlsFront;
    private final ServerSocket tlsFront;

    /** Ports 0 pick free ones; the account is the only one that may send. */
    public MailServer(int plainPort, int startTlsPort, int tlsPort, String user, String password)
            throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        mail = new GreenMail(new ServerSetup(plainPort, loopback.getHostAddress(), ServerSetup.PROTOCOL_SMTP));
        mail.setUser(user + "@privario.example", user, password);
        mail.start();
        this.plainPort = mail.getSmtp().getPort();
        tls = context();
        startTlsFront = new ServerSocket(startTlsPort, 50, loopback);
        tlsFront = tls.getServerSocketFactory().createServerSocket(tlsPort, 50, loopback);
        this.startTlsPort = startTlsFront.getLocalPort();
        this.tlsPort = tlsFront.getLocalPort();
        accept(startTlsFront, true);
        accept(tlsFront, false);
    }

    public static void main(String[] args) throws Exception {
        try (MailServer server = new MailServer(3025, 3587, 3465, "booth", "geheim")) {
            System.out.println("SMTP ohne TLS 127.0.0.1:" + server.plainPort + ", STARTTLS localhost:"
                    + server.startTlsPort + ", direktes TLS localhost:" + server.tlsPort
                    + ", Benutzer booth, Passwort geheim");
            for (int shown = 0; ; Thread.sleep(1000)) {
                MimeMessage[] received = server.mail.getReceivedMessages();
                for (; shown < received.length; shown++)
                    System.out.println("Mail an " + String.join(", ", received[shown].getHeader("To"))
                            + ": " + received[shown].getSubject());
            }
        }
    }

    /**
     * The TLS context of the stand-in servers, built on the default provider: under Robolectric
     * that is Conscrypt.
     */
    static SSLContext context() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("privario.tls", "target/tls/server.p12"))) {
            keys.load(input, "privario".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "privario".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    private void accept(ServerSocket front, boolean startTls) {
        Thread acceptor = new Thread(() -> {
            while (!front.isClosed()) {
                try {
                    Socket client = front.accept();
                    new Thread(() -> serve(client, startTls), "smtp-front").start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "smtp-front-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Relays a client to GreenMail. With STARTTLS the front answers that command itself, adds it
     * to the EHLO reply, and relays the rest of the session inside TLS.
     */
    private void serve(Socket client, boolean startTls) {
        try (Socket backend = new Socket(InetAddress.getLoopbackAddress(), plainPort); client) {
            InputStream fromServer = backend.getInputStream();
            OutputStream toServer = backend.getOutputStream();
            Socket secure = client;
            if (startTls) {
                relayReply(fromServer, client.getOutputStream(), false);
                while (true) {
                    String command = readLine(client.getInputStream());
                    if (command == null) return;
                    if (command.equalsIgnoreCase("STARTTLS")) {
                        write(client.getOutputStream(), "220 2.0.0 Ready to start TLS");
                        SSLSocket upgraded = (SSLSocket) tls.getSocketFactory()
                                .createSocket(client, "localhost", client.getPort(), true);
                        upgraded.setUseClientMode(false);
                        upgraded.startHandshake();
                        secure = upgraded;
                        break;
                    }
                    write(toServer, command);
                    relayReply(fromServer, client.getOutputStream(), command.toUpperCase().startsWith("EHLO"));
                }
            }
            Socket relayed = secure;
            Thread up = new Thread(() -> copy(relayed, backend), "smtp-front-up");
            up.start();
            copy(backend, relayed);
            up.join();
        } catch (Exception ended) {
            // The client or GreenMail closed the connection.
        }
    }

    /** Copies one reply, multi-line replies included; for EHLO it announces STARTTLS too. */
    private static void relayReply(InputStream from, OutputStream to, boolean announceStartTls)
            throws IOException {
        while (true) {
            String line = readLine(from);
            if (line == null) throw new IOException("GreenMail closed the connection");
            boolean last = line.length() < 4 || line.charAt(3) != '-';
            if (last && announceStartTls) {
                write(to, line.substring(0, 3) + "-" + line.substring(Math.min(4, line.length())));
                write(to, line.substring(0, 3) + " STARTTLS");
            } else write(to, line);
            if (last) return;
        }
    }

    /** Reads one CRLF line byte by byte, so nothing of a following TLS handshake is consumed. */
    private static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int next = input.read(); next != '\n'; next = input.read()) {
            if (next < 0) return null;
            if (next != '\r') line.write(next);
        }
        return line.toString(StandardCharsets.US_ASCII);
    }

    private static void write(OutputStream output, String line) throws IOException {
        output.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
        output.flush();
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ended) {
            // Either side closed.
        } finally {
            try {
                to.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
    }

    @Override
    public void close() throws IOException {
        startTlsFront.close();
        tlsFront.close();
        mail.stop();
    }
}

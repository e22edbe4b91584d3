/*
 * Runs one bounded printer search: two browse listeners post each found service to the main
 * handler, where it is deduplicated, queued and resolved one at a time. Each resolved service
 * becomes a Printer reported through onPrinter, and resolution then moves on to the next queued
 * service. A deadline posted in start calls finish, which closes the search and runs onFinished
 * once. Calling close directly ends the search without running onFinished, and the closed flag
 * makes every later callback a no-op.
 */
package de.privario.app;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.util.Log;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

// Finds IPP printers over DNS-SD, browsing _ipp._tcp for plain IPP and
// _ipps._tcp for IPP over TLS.
//
// Services are resolved one at a time through a queue. Everything is
// confined to the main thread through `main`.
final class PrinterDiscovery {
    // TXT record key holding the printer's resource path.
    private static final String ATTR_RESOURCE_PATH = "rp";
    /**
     * After this time the search ends, whether or not any printer was found.
     */
    private static final long SCAN_MILLISECONDS = 9_000;

    private final NsdManager manager;
    private final Handler main;
    private final Consumer<Printer> onPrinter;
    private final Runnable onFinished;
    private final List<Scan> scans = new ArrayList<>();
    private final ArrayDeque<NsdServiceInfo> pending = new ArrayDeque<>();
    private final Set<String> seen = new HashSet<>();
    /**
     * Kept as one instance so removeCallbacks in close cancels exactly the Runnable that was
     * posted.
     */
    private final Runnable deadline = this::finish;

    /**
     * True while a resolve is outstanding; resolveNext returns early while it is set, so only one
     * resolution runs at a time.
     */
    private boolean resolving;
    private boolean closed;

    // One printer, as a dialog label and the address it receives jobs at.
    record Printer(String name, URI address) {}

    PrinterDiscovery(Context context, Handler main, Consumer<Printer> onPrinter,
                     Runnable onFinished) {
        this.manager = context.getSystemService(NsdManager.class);
        this.main = main;
        this.onPrinter = onPrinter;
        this.onFinished = onFinished;
    }

    void start() {
        // Posted before the null check, so the early finish below must, and does, cancel it
        // through close.
        main.postDelayed(deadline, SCAN_MILLISECONDS);
        if (manager == null) {
            // Without the system service, onFinished runs synchronously inside start and no browse
            // begins.
            finish();
            return;
        }
        // Each browse stands or falls alone.
        for (String type : List.of("_ipp._tcp", "_ipps._tcp")) {
            Scan scan = new Scan();
            scans.add(scan);
            try {
                // A browse that throws stays in scans with started false, so close never tries to
                // stop it.
                manager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, scan);
            } catch (RuntimeException e) {
                Log.w("Privario", "Printer discovery failed for " + type, e);
            }
        }
    }

    void close() {
        if (closed) {
            return;
        }
        closed = true;
        main.removeCallbacks(deadline);
        for (Scan scan : scans) {
            if (scan.started) {
                scan.stop();
            }
        }
        pending.clear();
    }

    private void finish() {
        if (closed) {
            return;
        }
        // The closed check comes first, so an owner who already closed the search never gets
        // onFinished.
        close();
        onFinished.run();
    }

    private void resolveNext() {
        if (closed || resolving || pending.isEmpty()) {
            return;
        }
        resolving = true;
        // Services are resolved first in, first out.
        NsdServiceInfo service = pending.remove();
        try {
            manager.resolveService(service, new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo info, int error) {
                    // Both outcomes hop to the main handler, so resolving and the queue are only
                    // ever touched there.
                    main.post(() -> resolved(null));
                }

                @Override
                public void onServiceResolved(NsdServiceInfo info) {
                    main.post(() -> resolved(info));
                }
            });
        } catch (RuntimeException e) {
            // A refused resolution counts as a failed one, so the queue keeps moving.
            main.post(() -> resolved(null));
        }
    }

    private void resolved(NsdServiceInfo service) {
        // Cleared even after closing, so the flag never stays set once its answer arrives.
        resolving = false;
        if (closed) {
            return;
        }
        if (service != null) {
            // Services without a usable host, port or address are dropped silently, and the queue
            // still advances.
            Printer printer = asPrinter(service);
            if (printer != null) {
                onPrinter.accept(printer);
            }
        }
        resolveNext();
    }

    private static Printer asPrinter(NsdServiceInfo service) {
        InetAddress host = service.getHost();
        if (host == null || service.getPort() <= 0) {
            return null;
        }
        byte[] bytes = service.getAttributes().get(ATTR_RESOURCE_PATH);
        String path = bytes == null || bytes.length == 0
                ? "ipp/print" : new String(bytes, StandardCharsets.UTF_8);
        // With a host present, the URI constructor requires an absolute path and throws otherwise.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        String scheme = service.getServiceType().startsWith("_ipps.") ? "ipps" : "ipp";
        try {
            // This URI constructor quotes illegal characters and brackets a literal IPv6 host, so
            // getHostAddress can be passed in as it is.
            URI address = new URI(scheme, null, host.getHostAddress(),
                    service.getPort(), path, null, null);
            return new Printer(service.getServiceName(), address);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    // A stop is only attempted once the browse is known to have started;
    // a browse that starts after closing is stopped right away.
    private final class Scan implements NsdManager.DiscoveryListener {
        private boolean started;

        @Override
        public void onDiscoveryStarted(String type) {
            // A browse that starts after close was skipped by close's started check, so it is
            // stopped here instead.
            main.post(() -> {
                started = true;
                if (closed) {
                    stop();
                }
            });
        }

        @Override
        public void onStartDiscoveryFailed(String type, int error) {
        }

        @Override
        public void onStopDiscoveryFailed(String type, int error) {
        }

        @Override
        public void onDiscoveryStopped(String type) {
        }

        // Each service is queued for resolution once.
        @Override
        public void onServiceFound(NsdServiceInfo service) {
            main.post(() -> {
                // The key is type plus name, so a printer advertised under both types is queued
                // once per type.
                if (!closed && seen.add(service.getServiceType()
                        + "/" + service.getServiceName())) {
                    pending.add(service);
                    resolveNext();
                }
            });
        }

        @Override
        public void onServiceLost(NsdServiceInfo service) {
        }

        private void stop() {
            try {
                manager.stopServiceDiscovery(this);
            } catch (RuntimeException e) {
                // A failed stop is logged rather than thrown, so close still stops the remaining
                // scans and clears the queue.
                Log.w("Privario", "Could not stop printer discovery", e);
            }
        }
    }
}

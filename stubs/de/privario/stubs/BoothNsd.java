/*
 * Stand-in for Android's DNS-SD service (NsdManager), whose Robolectric shadow only records
 * listeners: browsing and resolving are handed to jmDNS (served from Maven Central), bound to the
 * loopback interface only, so that multicast never leaves through the machine's network. Multicast
 * on loopback needs a network namespace with a route for 224.0.0.0/4 (build/test.sh makes one).
 * Installed through robolectric.properties; StandIns closes its jmDNS after each test.
 */
package de.privario.stubs;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNsdManager;

@Implements(NsdManager.class)
public class BoothNsd extends ShadowNsdManager {
    private static final Set<JmDNS> running = ConcurrentHashMap.newKeySet();
    private final Map<NsdManager.DiscoveryListener, Browse> browses = new ConcurrentHashMap<>();
    private JmDNS dns;

    private record Browse(String type, ServiceListener watcher) {}

    /** Refuses, as a network without multicast would, where loopback does not carry it. */
    private synchronized JmDNS dns() throws IOException {
        if (dns == null) {
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            if (!NetworkInterface.getByInetAddress(loopback).supportsMulticast())
                throw new IOException("No multicast on loopback");
            dns = JmDNS.create(loopback, "privario-booth");
            running.add(dns);
        }
        return dns;
    }

    @Implementation
    @Override
    protected void discoverServices(String type, int protocol, NsdManager.DiscoveryListener listener) {
        new Thread(() -> {
            ServiceListener watcher = new ServiceListener() {
                @Override
                public void serviceAdded(ServiceEvent event) {
                    listener.onServiceFound(service(event.getName(), type));
                }

                @Override
                public void serviceRemoved(ServiceEvent event) {
                    listener.onServiceLost(service(event.getName(), type));
                }

                @Override
                public void serviceResolved(ServiceEvent event) {
                }
            };
            try {
                dns().addServiceListener(type + ".local.", watcher);
            } catch (IOException e) {
                listener.onStartDiscoveryFailed(type, NsdManager.FAILURE_INTERNAL_ERROR);
                return;
            }
            browses.put(listener, new Browse(type, watcher));
            listener.onDiscoveryStarted(type);
        }, "nsd-browse").start();
    }

    @Implementation
    @Override
    protected void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {
        Browse browse = browses.remove(listener);
        if (browse == null) throw new IllegalArgumentException("listener not registered");
        dns.removeServiceListener(browse.type() + ".local.", browse.watcher());
        listener.onDiscoveryStopped(browse.type());
    }

    @Implementation
    @Override
    protected void resolveService(NsdServiceInfo service, NsdManager.ResolveListener listener) {
        new Thread(() -> {
            try {
                ServiceInfo found = dns().getServiceInfo(service.getServiceType() + ".local.",
                        service.getServiceName(), 3000);
                if (found == null || found.getInet4Addresses().length == 0) {
                    listener.onResolveFailed(service, NsdManager.FAILURE_INTERNAL_ERROR);
                    return;
                }
                NsdServiceInfo resolved = service(service.getServiceName(), service.getServiceType());
                resolved.setHost(found.getInet4Addresses()[0]);
                resolved.setPort(found.getPort());
                for (Enumeration<String> keys = found.getPropertyNames(); keys.hasMoreElements(); ) {
                    String key = keys.nextElement();
                    resolved.setAttribute(key, found.getPropertyString(key));
                }
                listener.onServiceResolved(resolved);
            } catch (IOException e) {
                listener.onResolveFailed(service, NsdManager.FAILURE_INTERNAL_ERROR);
            }
        }, "nsd-resolve").start();
    }

    private static NsdServiceInfo service(String name, String type) {
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName(name);
        service.setServiceType(type);
        return service;
    }

    /** Closes every jmDNS that a test opened, in the background: a goodbye takes a while. */
    static void closeAll() {
        for (JmDNS open : running) {
            running.remove(open);
            new Thread(() -> {
                try {
                    open.close();
                } catch (IOException ignored) {
                    // Closing is all that is left to do.
                }
            }, "nsd-close").start();
        }
    }
}

package fi.solletia.player;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;

import java.util.ArrayDeque;
import java.util.function.BiConsumer;

/**
 * Looks for GameStream hosts on the local network through NsdManager. Services are resolved one at
 * a time, each resolved host is reported on the handler's thread, and after eight seconds the
 * search stops and says finished. All state is touched only on the handler's thread.
 */
final class SunshineDiscovery {
    private static final String SERVICE_TYPE = "_nvstream._tcp";
    private final NsdManager manager;
    private final Handler ui;
    private final BiConsumer<String, String> found;
    private final ArrayDeque<NsdServiceInfo> waiting = new ArrayDeque<>();
    private final Runnable timeout;
    private boolean resolving, stopped;

    private final NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
        @Override public void onServiceFound(NsdServiceInfo service) {
            ui.post(() -> {
                waiting.add(service);
                resolveNext();
            });
        }
        @Override public void onStartDiscoveryFailed(String type, int error) {}
        @Override public void onStopDiscoveryFailed(String type, int error) {}
        @Override public void onDiscoveryStarted(String type) {}
        @Override public void onDiscoveryStopped(String type) {}
        @Override public void onServiceLost(NsdServiceInfo service) {}
    };

    SunshineDiscovery(NsdManager manager, Handler ui, BiConsumer<String, String> found, Runnable finished) {
        this.manager = manager;
        this.ui = ui;
        this.found = found;
        this.timeout = () -> {
            stop();
            finished.run();
        };
    }

    void start() {
        manager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener);
        ui.postDelayed(timeout, 8_000);
    }

    /** Safe to call more than once; results that arrive later are dropped. */
    void stop() {
        ui.removeCallbacks(timeout);
        if (stopped) return;
        stopped = true;
        try {
            manager.stopServiceDiscovery(listener);
        } catch (IllegalArgumentException notRunning) {
            // Discovery that failed to start has no listener left to stop.
        }
    }

    private void resolveNext() {
        if (resolving || stopped || waiting.isEmpty()) return;
        resolving = true;
        // NsdManager takes a new listener for every resolve.
        manager.resolveService(waiting.poll(), new NsdManager.ResolveListener() {
            @Override public void onResolveFailed(NsdServiceInfo service, int error) {
                ui.post(() -> resolved(null));
            }
            @Override public void onServiceResolved(NsdServiceInfo service) {
                ui.post(() -> resolved(service));
            }
        });
    }

    private void resolved(NsdServiceInfo service) {
        resolving = false;
        if (stopped) return;
        if (service != null && service.getHost() != null) {
            found.accept(service.getServiceName(), service.getHost().getHostAddress());
        }
        resolveNext();
    }
}

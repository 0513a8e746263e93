package com.android.cast.dlna.dmc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.cast.dlna.core.ICast;
import com.android.cast.dlna.dmc.control.ICastInterface;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.support.model.TransportState;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the DLNA casting library's control point (com.android.cast.dlna.dmc.DLNACastManager)
 * and for a TV on the network. The network holds the renderers in {@link #renderers} (one TV).
 * A search forgets the renderers found before (the device listeners hear of each removal) and
 * reports those on the network to the device listeners; binding the service starts a search. A
 * cast makes the TV fetch the item's URL over HTTP: it succeeds when the media server answers 200
 * with content, and fails otherwise. Play and stop follow that result, and the subscription
 * listener hears PLAYING and STOPPED. Every answer arrives on the main thread, as the library
 * delivers it.
 */
public class DLNACastManager {
    public static final String TAG = "DLNACastManager";
    private static final DLNACastManager instance = new DLNACastManager();

    /** The renderers on the network. */
    public final List<Device<?, ?, ?>> renderers = new ArrayList<>();
    /** What the TV holds: the item cast last, when its media could be fetched. */
    public ICast current;
    public TransportState state = TransportState.STOPPED;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnDeviceRegistryListener> deviceListeners = new ArrayList<>();
    private final List<Device<?, ?, ?>> found = new ArrayList<>();
    private final List<Device<?, ?, ?>> mediaServers = new ArrayList<>();
    private final List<Context> bound = new ArrayList<>();
    private ICastInterface.ISubscriptionListener subscriptionListener;
    private ICastInterface.CastEventListener castListener;
    private ICastInterface.PlayEventListener playListener;
    private ICastInterface.StopEventListener stopListener;
    private boolean log;

    private DLNACastManager() {
        renderers.add(new Device<>(new DeviceDetails("客厅电视")));
    }

    public static DLNACastManager getInstance() {
        return instance;
    }

    private void log(String message) {
        if (log) {
            Log.i(TAG, message);
        }
    }

    public void enableLog(boolean enable) {
        log = enable;
    }

    public void bindCastService(Context context) {
        bound.add(context);
        search(null, 60);
    }

    /**
     * Like unbinding a service, this throws for a context that is not bound. When the last one
     * unbinds, the service stops and forgets the renderers it found.
     */
    public void unbindCastService(Context context) {
        if (!bound.remove(context)) {
            throw new IllegalArgumentException("Service not registered: " + context);
        }
        if (bound.isEmpty()) {
            found.clear();
        }
    }

    public void addMediaServer(Device<?, ?, ?> device) {
        mediaServers.add(device);
    }

    public void removeMediaServer(Device<?, ?, ?> device) {
        mediaServers.remove(device);
    }

    public void registerDeviceListener(OnDeviceRegistryListener listener) {
        deviceListeners.add(listener);
    }

    public void unregisterListener(OnDeviceRegistryListener listener) {
        deviceListeners.remove(listener);
    }

    public void registerSubscriptionListener(ICastInterface.ISubscriptionListener listener) {
        subscriptionListener = listener;
    }

    public void registerActionCallbacks(ICastInterface.CastEventListener cast,
                                        ICastInterface.PlayEventListener play,
                                        ICastInterface.StopEventListener stop) {
        castListener = cast;
        playListener = play;
        stopListener = stop;
    }

    /**
     * @param deviceType the UPnP device type to look for; null looks for every type
     */
    public void search(String deviceType, int maxSeconds) {
        log("search " + maxSeconds + "s");
        for (Device<?, ?, ?> device : new ArrayList<>(found)) {
            found.remove(device);
            for (OnDeviceRegistryListener listener : new ArrayList<>(deviceListeners)) {
                listener.onDeviceRemoved(device);
            }
        }
        handler.postDelayed(() -> {
            for (Device<?, ?, ?> device : new ArrayList<>(renderers)) {
                if (found.contains(device)) {
                    continue;
                }
                found.add(device);
                for (OnDeviceRegistryListener listener : new ArrayList<>(deviceListeners)) {
                    listener.onDeviceAdded(device);
                }
            }
        }, 500);
    }

    /**
     * The TV fetches the item's URL; the cast listener hears the URL on success.
     */
    public void cast(Device<?, ?, ?> device, ICast item) {
        new Thread(() -> {
            String error = fetch(item.getUri());
            handler.post(() -> {
                if (error == null) {
                    current = item;
                    log("casting " + item.getName() + " to " + device.getDetails().getFriendlyName());
                    if (castListener != null) {
                        castListener.onSuccess(item.getUri());
                    }
                } else {
                    current = null;
                    log("cast failed: " + error);
                    if (castListener != null) {
                        castListener.onFailed(error);
                    }
                }
            });
        }).start();
    }

    private static String fetch(String uri) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int code = connection.getResponseCode();
            if (code != 200) {
                connection.disconnect();
                return "HTTP " + code + " for " + uri;
            }
            long total = 0;
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    total += n;
                }
            }
            return total > 0 ? null : "empty media at " + uri;
        } catch (Exception e) {
            return e.toString();
        }
    }

    public void play() {
        handler.post(() -> {
            if (current == null) {
                if (playListener != null) {
                    playListener.onFailed("no media");
                }
                return;
            }
            changeState(TransportState.PLAYING);
            if (playListener != null) {
                playListener.onSuccess(null);
            }
        });
    }

    public void stop() {
        handler.post(() -> {
            if (current == null) {
                if (stopListener != null) {
                    stopListener.onFailed("no media");
                }
                return;
            }
            current = null;
            changeState(TransportState.STOPPED);
            if (stopListener != null) {
                stopListener.onSuccess(null);
            }
        });
    }

    private void changeState(TransportState newState) {
        state = newState;
        if (subscriptionListener != null) {
            subscriptionListener.onSubscriptionTransportStateChanged(newState);
        }
    }
}

package com.android.cast.dlna.dmc.control;

import org.fourthline.cling.support.model.TransportState;

/**
 * Stand-in for the DLNA casting library's listener types: the answers of cast, play and stop, and
 * the renderer's transport state events.
 */
public interface ICastInterface {
    interface EventListener<T> {
        void onSuccess(T result);

        void onFailed(String errMsg);
    }

    interface CastEventListener extends EventListener<String> {
    }

    interface PlayEventListener extends EventListener<Void> {
    }

    interface StopEventListener extends EventListener<Void> {
    }

    interface ISubscriptionListener {
        void onSubscriptionTransportStateChanged(TransportState state);
    }
}

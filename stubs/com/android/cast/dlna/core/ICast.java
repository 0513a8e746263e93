package com.android.cast.dlna.core;

/**
 * Stand-in for the DLNA casting library's media item (com.android.cast.dlna.core.ICast): what is
 * cast, by its URL on the phone's media server. Only the members the app calls.
 */
public interface ICast {
    String getId();

    String getUri();

    String getName();

    interface ICastImage extends ICast {
    }

    interface ICastVideo extends ICast {
    }

    interface ICastAudio extends ICast {
        String getArtist();
    }
}

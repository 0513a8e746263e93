/*
 * Paths with fewer than three segments, an unknown kind, an id with no MediaStore row, or a row
 * whose file is missing get a 404. A file that cannot be opened gets a 500. A row without a MIME
 * type is sent as application/octet-stream. A start that fails is only logged, and the caller is
 * not told.
 */
package com.android.cast.dlna.dms;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.DeviceDetails;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for the DLNA casting library's media server (com.android.cast.dlna.dms.MediaServer): an
 * HTTP server on this machine (NanoHTTPD, port {@link #PORT}) that serves the phone's media to the
 * renderer. A URL is base + "/image", "/video" or "/audio" + the file's directory + its media id +
 * its extension; the id is looked up in that MediaStore table and the file it names is sent.
 */
public class MediaServer extends NanoHTTPD {
    public static final String TAG = "MediaServer";
    public static int PORT = 8192;

    private final Context context;
    private final Device<?, ?, ?> device = new Device<>(new DeviceDetails("MediaServer"));

    public MediaServer(Context context) {
        super("localhost", PORT);
        this.context = context.getApplicationContext();
    }

    /**
     * Starting a running server does nothing.
     */
    @Override
    public void start() {
        if (isAlive()) {
            return;
        }
        try {
            super.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            Log.e(TAG, "start failed", e);
        }
    }

    public String getBaseUrl() {
        return "http://localhost:" + getListeningPort();
    }

    public Device<?, ?, ?> getDevice() {
        return device;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String path = session.getUri();
        String[] parts = path.split("/");
        if (parts.length < 3) {
            return notFound(path);
        }
        Uri table;
        if ("image".equals(parts[1])) {
            table = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if ("video".equals(parts[1])) {
            table = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if ("audio".equals(parts[1])) {
            table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else {
            return notFound(path);
        }
        String name = parts[parts.length - 1];
        String id = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        String data = null;
        String mime = null;
        try (Cursor cursor = context.getContentResolver().query(table,
                new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE},
                MediaStore.MediaColumns._ID + "=?", new String[]{id}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                data = cursor.getString(0);
                mime = cursor.getString(1);
            }
        }
        File file = data == null ? null : new File(data);
        if (file == null || !file.isFile()) {
            return notFound(path);
        }
        try {
            Log.i(TAG, "serving " + file + " for " + path);
            return newFixedLengthResponse(Response.Status.OK,
                    mime == null ? "application/octet-stream" : mime,
                    new FileInputStream(file), file.length());
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }

    private Response notFound(String path) {
        Log.i(TAG, "no media for " + path);
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no media for " + path);
    }
}

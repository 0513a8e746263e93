package com.android.cast.dlna.core;

import android.net.Uri;

/**
 * Stand-in for the DLNA casting library's Utils: which documents provider a picked Uri comes
 * from, told by its authority.
 */
public class Utils {
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}

package app.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {
    public static final String assetBaseUrl = String.format("%s:///%s/", "file", "android_asset");

    public FileUtils() {
    }

    public static boolean assetExists(Context context, String fileName) {
        // Any failure to open, including a missing file, yields false.
        boolean result = false;
        try {
            InputStream in = context.getAssets().open(fileName);
            result = true;
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public static String readAssetText(Context context, String fileName) {
        BufferedReader reader = null;
        try {
            try {
                reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName)));
                StringBuilder sb = new StringBuilder();
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    // Every line gets a trailing newline, so "a\r\nb" reads as "a\nb\n" and an
                    // empty file gives an empty string.
                    sb.append(line).append('\n');

                }
                String string = sb.toString();
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                    }
                }
                return string;
            } catch (Exception e) {
                // An open or read failure is logged and returns null instead of propagating.
                Log.e("FileUtils", "readAssetsTextFile failed", e);
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception closeFailure) {
                    }
                }
                return null;
            }
        } catch (Throwable t) {
            // Throwables that are not Exceptions still close the reader before being rethrown.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
            throw t;
        }
    }
}

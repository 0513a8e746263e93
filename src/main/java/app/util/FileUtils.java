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

    /**
     * Probes by opening the asset. Any exception from open, such as a missing file, counts as
     * absent and yields false.
     */
    public static boolean assetExists(Context context, String str) {
        boolean result = false;
        try {
            InputStream inputStreamOpen = context.getAssets().open(str);
            result = true;
            if (inputStreamOpen != null) {
                try {
                    inputStreamOpen.close();
                } catch (Exception e) {
                }
            }
        } catch (Exception e2) {
            result = false;
        }
        return result;
    }

    /**
     * Returns the whole asset with every line, including the last, ending in '\n'. Bytes are
     * decoded with the platform default charset. Returns null after logging when opening or
     * reading fails.
     */
    public static String readAssetText(Context context, String str) {
        BufferedReader bufferedReaderOpen = null;
        try {
            try {
                bufferedReaderOpen = new BufferedReader(new InputStreamReader(context.getAssets().open(str)));
                StringBuilder sb = new StringBuilder();
                while (true) {
                    String line = bufferedReaderOpen.readLine();
                    if (line == null) {
                        break;
                    }
                    sb.append(line).append('\n');

                }
                String string = sb.toString();
                if (bufferedReaderOpen != null) {
                    try {
                        bufferedReaderOpen.close();
                    } catch (Exception e) {
                    }
                }
                return string;
            } catch (Exception e2) {
                Log.e("FileUtils", "readAssetsTextFile failed", e2);
                if (bufferedReaderOpen != null) {
                    try {
                        bufferedReaderOpen.close();
                    } catch (Exception e3) {
                    }
                }
                return null;
            }
        } catch (Throwable th) {
            if (bufferedReaderOpen != null) {
                try {
                    bufferedReaderOpen.close();
                } catch (Exception e4) {
                }
            }
            throw th;
        }
    }
}

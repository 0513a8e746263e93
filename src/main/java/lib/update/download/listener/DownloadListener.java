package lib.update.download.listener;

import java.io.File;

/**
 * Hears of a download, on the main thread.
 */
public interface DownloadListener {
    void start();

    void onProgress(int cur, int total);

    void onDownloaded(File file);

    void onFailure(Exception e);

    void cancel();
}

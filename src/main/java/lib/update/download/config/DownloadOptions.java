package lib.update.download.config;

import lib.update.download.listener.DownloadListener;

/**
 * How a download reports: whether it shows a notification, and the listener that hears of it.
 */
public class DownloadOptions {
    private boolean showNotification = true;
    private DownloadListener listener;

    public boolean isShowNotification() {
        return showNotification;
    }

    public void setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
    }

    public DownloadListener getListener() {
        return listener;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }
}

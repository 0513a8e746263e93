/*
 * A process-wide singleton holds builder-style settings that start copies into a Task run on the
 * shared background pool, so settings changed after start do not affect that download. The task
 * reuses an existing file whose md5 matches; otherwise it streams the response into a .part file
 * and renames it. Along the way it reports start and progress to the listener through a
 * main-looper handler and to an optional progress notification. On success it hands the file to
 * the listener and launches an install intent; on IOException it reports onFailure. runningUrls,
 * guarded by the manager's monitor, allows one task per URL.
 */
package lib.update.download.manager;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import lib.tools.common.util.BackgroundExecutor;
import lib.tools.common.util.LogUtils;
import lib.update.download.config.DownloadOptions;
import lib.update.download.listener.DownloadListener;
import lib.update.download.utils.FileMd5Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads an APK over HTTP into the app's storage (files/apk) and offers its install. A file
 * already there whose md5 is the expected one is not fetched again. While a URL downloads, a
 * start for the same URL does nothing. The listener hears of the download on the main thread.
 */
public class DownloadManager {
    public static final String TAG = "DownloadManager";
    private static final String CHANNEL = "download";
    /**
     * Created lazily under the class lock in getInstance. The first caller's context is kept, and
     * contexts passed later are ignored.
     */
    private static DownloadManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String url;
    private String fileName;
    private String md5;
    private int iconRes;
    /**
     * Must stay non-null, since each Task reads its listener from it as soon as it is built.
     * setOptions replaces the whole object.
     */
    private DownloadOptions options = new DownloadOptions();
    /**
     * Holds the URLs that have a task in flight. start adds and finish removes, both under this
     * manager's monitor.
     */
    private final Set<String> runningUrls = new HashSet<>();

    /**
     * Keeps the application context, so the singleton never holds an activity.
     */
    private DownloadManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager(context);
        }
        return instance;
    }

    public synchronized boolean isDownloading() {
        return !runningUrls.isEmpty();
    }

    public String getUrl() {
        return url;
    }

    public DownloadManager setUrl(String url) {
        this.url = url;
        return this;
    }

    public DownloadManager setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    /**
     * @param md5 the md5 of a complete download, or "" when none is known
     */
    public DownloadManager setMd5(String md5) {
        this.md5 = md5;
        return this;
    }

    /**
     * @param iconRes the small icon of the download's notification
     */
    public DownloadManager setIconRes(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public DownloadManager setOptions(DownloadOptions options) {
        this.options = options;
        return this;
    }

    /**
     * Set.add returns false when the URL is already present, so a second start for a URL in flight
     * only logs. For fileName "app.apk" the target file is filesDir/apk/app.apk.
     */
    public synchronized void start() {
        if (!runningUrls.add(url)) {
            LogUtils.info(TAG, "already downloading " + url);
            return;
        }
        Task task = new Task(url, new File(new File(context.getFilesDir(), "apk"), fileName), md5,
                iconRes, options);
        BackgroundExecutor.getInstance().execute(task);
    }

    /**
     * The APK is shared through the FileProvider authority packageName + ".fileprovider", with
     * read permission granted to the installer. NEW_TASK is required because the start comes from
     * the application context.
     */
    private void install(File file) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * Carries its own copy of every setting, so tasks for different URLs can run at once even
     * though the manager's fields are shared.
     */
    private class Task implements Runnable {
        final String url;
        final File file;
        final String md5;
        final int iconRes;
        final DownloadOptions options;
        final DownloadListener listener;
        final int notificationId;
        NotificationCompat.Builder notification;

        Task(String url, File file, String md5, int iconRes, DownloadOptions options) {
            this.url = url;
            this.file = file;
            this.md5 = md5;
            this.iconRes = iconRes;
            this.options = options;
            this.listener = options.getListener();
            // The notification id comes from the URL's hash, so the same URL always updates and
            // cancels the same notification.
            this.notificationId = url.hashCode();
        }

        @Override
        public void run() {
            try {
                // A file is reused only when it exists, an md5 was given and the file's md5
                // matches it ignoring case. A null or empty md5 always downloads again.
                if (file.isFile() && !TextUtils.isEmpty(md5) && md5.equalsIgnoreCase(FileMd5Utils.getFileMd5(file))) {
                    LogUtils.info(TAG, "already downloaded " + file);
                } else {
                    download();
                }
                // finish also runs on the reuse path, so runningUrls is cleared and the install is
                // offered even when nothing was fetched.
                finish(null);
            } catch (IOException e) {
                LogUtils.error(TAG, "download of " + url + " failed: " + e);
                finish(e);
            }
        }

        private void download() throws IOException {
            // Listener calls are posted to the main thread, while notify is called directly from
            // this worker thread.
            handler.post(() -> {
                if (listener != null) {
                    listener.start();
                }
            });
            // notify(0, 0) shows an indeterminate bar until the first bytes arrive, because notify
            // treats a total of 0 or less as indeterminate.
            notify(0, 0);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any final status other than 200 becomes an IOException and ends in onFailure.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                // getContentLength is -1 when no length is sent. Progress then stays at 0 percent
                // and the bar stays indeterminate.
                int total = connection.getContentLength();
                // Bytes go to the .part file and replace the target only after the stream ends, so
                // a partial download never sits under the final name.
                File part = new File(file.getPath() + ".part");
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16 * 1024];
                    int cur = 0;
                    int reported = -1;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        cur += n;
                        // Long arithmetic keeps cur * 100 from overflowing int past about 21 MB.
                        // For example, 5,000,000 of 20,000,000 bytes gives 25.
                        int percent = total > 0 ? (int) (cur * 100L / total) : 0;
                        // Reports only when the whole percent changes, so there is at most one
                        // update per percent step rather than one per 16 KB buffer.
                        if (percent != reported) {
                            reported = percent;
                            // cur changes on each pass, so the posted lambda captures this final
                            // copy.
                            final int done = cur;
                            handler.post(() -> {
                                if (listener != null) {
                                    listener.onProgress(done, total);
                                }
                            });
                            notify(cur, total);
                        }
                    }
                }
                // renameTo signals failure by returning false rather than throwing, so that result
                // is turned into an IOException here.
                if (!part.renameTo(file)) {
                    throw new IOException("cannot write " + file);
                }
            } finally {
                connection.disconnect();
            }
        }

        private void finish(Exception error) {
            // Removed before the posted listener call runs, so a listener that starts the same URL
            // again is not refused.
            synchronized (DownloadManager.this) {
                runningUrls.remove(url);
            }
            // Cancels the progress notification after success or failure alike.
            if (options.isShowNotification()) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notificationId);
            }
            handler.post(() -> {
                if (error != null) {
                    if (listener != null) {
                        listener.onFailure(error);
                    }
                    return;
                }
                if (listener != null) {
                    listener.onDownloaded(file);
                }
                // On every success, install runs on the main thread after onDownloaded.
                install(file);
            });
        }

        /**
         * Shows the download's progress in a notification when the options ask for one.
         */
        private void notify(int cur, int total) {
            if (!options.isShowNotification()) {
                return;
            }
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notification == null) {
                // Channels exist only from Android O onward. Creating one again with the same id
                // only updates its name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    manager.createNotificationChannel(new NotificationChannel(CHANNEL, CHANNEL,
                            NotificationManager.IMPORTANCE_LOW));
                }
                // The builder is kept on the task so later updates change one notification, and
                // setOnlyAlertOnce keeps each update from alerting again.
                notification = new NotificationCompat.Builder(context, CHANNEL)
                        .setSmallIcon(iconRes)
                        .setContentTitle(file.getName())
                        .setOnlyAlertOnce(true);
            }
            // Indeterminate when total is 0 or less; otherwise the bar's maximum is total and its
            // progress is cur.
            notification.setProgress(total, cur, total <= 0);
            manager.notify(notificationId, notification.build());
        }
    }
}

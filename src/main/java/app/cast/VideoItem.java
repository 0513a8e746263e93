/*
 * Description of a video to cast, with a fixed uri, id and name; bitrate and size are always
 * reported as 0.
 */
package app.cast;

import androidx.annotation.NonNull;

import com.android.cast.dlna.core.ICast;

public class VideoItem implements ICast.ICastVideo {


    /**
     * No setter exists, so the duration stays 0 unless the field is assigned directly.
     */
    public long durationMillis;
    public final String uri;
    public final String id;
    public final String name;

    public VideoItem(String uri, String id, String name) {
        this.uri = uri;
        this.id = id;
        this.name = name;
    }

    public static VideoItem create(String uri, String id, String name) {
        return new VideoItem(uri, id, name);
    }

    public long getDurationMillSeconds() {
        return this.durationMillis;
    }

    @NonNull
    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    @NonNull
    public String getUri() {
        return this.uri;
    }

    public long getBitrate() {
        return 0L;
    }

    public long getSize() {
        return 0L;
    }
}

/*
 * Describes an audio file for casting, with a fixed uri, id and name and an artist that can be set
 * after creation.
 */
package app.cast;

import androidx.annotation.NonNull;

import com.android.cast.dlna.core.ICast;

public class CastAudio implements ICast.ICastAudio {


    public String artist;
    /**
     * No setter exists, so this stays 0 unless the field is assigned directly.
     */
    public long durationMillis;
    public final String uri;
    public final String id;
    public final String name;

    public CastAudio(String uri, String id, String name) {
        this.uri = uri;
        this.id = id;
        this.name = name;
    }

    public static CastAudio create(String uri, String id, String name) {
        return new CastAudio(uri, id, name);
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getArtist() {
        return this.artist;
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

    /**
     * Size is not tracked and is always reported as 0.
     */
    public long getSize() {
        return 0L;
    }
}

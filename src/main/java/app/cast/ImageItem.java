/*
 * Immutable description of an image to cast, holding the uri, id and name given at creation; size
 * is always reported as 0.
 */
package app.cast;

import androidx.annotation.NonNull;

import com.android.cast.dlna.core.ICast;

public class ImageItem implements ICast.ICastImage {

    public final String uri;
    public final String id;
    public final String name;

    public ImageItem(String uri, String id, String name) {
        this.uri = uri;
        this.id = id;
        this.name = name;
    }

    public static ImageItem create(String uri, String id, String name) {
        return new ImageItem(uri, id, name);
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

    public long getSize() {
        return 0L;
    }
}

/*
 * A stateless singleton that the picture picker calls for each image it draws. Every method passes
 * the URL straight to Glide, bound to the given context. The methods differ only in decode size,
 * crop and, for folders, bitmap decoding.
 */
package lib.app.cast.engine;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

/**
 * The picker's image loading, done with Glide.
 */
public class ImageEngine implements com.luck.picture.lib.engine.ImageEngine {
    /**
     * Created eagerly with the class, so getInstance never returns null and needs no locking.
     */
    private static final ImageEngine instance = new ImageEngine();

    public static ImageEngine getInstance() {
        return instance;
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    /**
     * The preview shows every picture in the image view, long ones too.
     */
    @Override
    public void loadImage(Context context, String url, ImageView imageView,
                          SubsamplingScaleImageView longImageView, OnImageCompleteCallback callback) {
        Glide.with(context).load(url).into(imageView);
    }

    @Override
    public void loadFolderImage(Context context, String url, ImageView imageView) {
        // Folder covers are decoded as bitmaps at 180 by 180 pixels and center-cropped, so a tall
        // photo shows its middle square.
        Glide.with(context).asBitmap().load(url).override(180, 180).centerCrop().into(imageView);
    }

    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        // Grid cells ask Glide for 200 by 200 pixels with center crop, which keeps each cell's
        // bitmap small whatever the source size.
        Glide.with(context).load(url).override(200, 200).centerCrop().into(imageView);
    }
}

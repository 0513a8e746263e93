/*
 * Keeps the mirror cast tab's views, found once when inflate builds it: the shared header, whose
 * own lookup stays inside the header view, the start and help buttons and the banner container.
 */
package shared.cast.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.bratebex.castscreen.R;

/**
 * View binding of the mirror cast tab (fragment_mirror_cast).
 */
public class MirrorCastBinding {
    private final View root;
    public final HeaderBinding header;
    public final View startMirrorButton;
    public final View helpButton;
    public final FrameLayout bannerContainer;

    private MirrorCastBinding(View root) {
        this.root = root;
        header = new HeaderBinding(root.findViewById(R.id.header));
        startMirrorButton = root.findViewById(R.id.ivBtnStartMirrorCast);
        helpButton = root.findViewById(R.id.vgHelpCenter2);
        bannerContainer = root.findViewById(R.id.banner_container);
    }

    public static MirrorCastBinding inflate(LayoutInflater inflater) {
        // No parent is given, so the root stays detached until the caller adds it.
        return new MirrorCastBinding(inflater.inflate(R.layout.fragment_mirror_cast, null, false));
    }

    public View getRoot() {
        return root;
    }
}

/*
 * Finds the mine tab's menu items and banner container once, right after inflate builds the tree
 * from fragment_mine, and keeps them as final fields. Callers get the detached tree through
 * getRoot() and attach it themselves.
 */
package shared.cast.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.bratebex.castscreen.R;

/**
 * View binding of the mine tab (fragment_mine).
 */
public class MineBinding {
    private final View root;
    public final View helpItem;
    public final View privacyItem;
    public final View shareItem;
    public final View agreementItem;
    public final View mediaCastItem;
    public final FrameLayout bannerContainer;

    private MineBinding(View root) {
        this.root = root;
        helpItem = root.findViewById(R.id.vgHelpCenter2);
        privacyItem = root.findViewById(R.id.vgNavigatePrivacyStatement);
        shareItem = root.findViewById(R.id.vgShare);
        agreementItem = root.findViewById(R.id.vgUserAgreement);
        mediaCastItem = root.findViewById(R.id.vgNavigateMediaCast);
        bannerContainer = root.findViewById(R.id.banner_container);
    }

    public static MineBinding inflate(LayoutInflater inflater) {
        // No parent is passed, so the root stays detached and unattached until the caller places
        // it.
        return new MineBinding(inflater.inflate(R.layout.fragment_mine, null, false));
    }

    public View getRoot() {
        return root;
    }
}

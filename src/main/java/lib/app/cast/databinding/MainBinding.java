/*
 * Inflates the main cast screen once and looks up every view it uses, grouping each included
 * layout into a nested holder that searches only its own subtree. All fields are filled in the
 * constructor and never looked up again, so callers read the public final fields directly.
 */
package lib.app.cast.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.castscreen.R;

/**
 * View binding of the main screen (layout activity_cast_main), with its included parts.
 */
public class MainBinding {
    /**
     * Kept private and exposed through getRoot, the inflated view that the caller displays.
     */
    private final View root;
    public final TitleBinding layoutTitle;
    public final DeviceBinding layoutDevice;
    public final SearchingBinding layoutSearching;
    public final EmptyBinding layoutEmpty;
    /**
     * Field names differ from their ids: btnSearch is cl_wifi, btnCastPhoto is btn_cast_pic,
     * btnOtherCast is tv_other_cast and btnHelp is tv_help_tips, so match layout and field by id.
     */
    public final View btnSearch;
    public final View btnCastPhoto;
    public final View btnCastVideo;
    public final View btnOtherCast;
    public final View btnHelp;
    public final RecyclerView rvDevices;
    public final View layoutRecommend;
    public final TextView tvRecommendTitle;
    public final RecyclerView rvRecommend;
    public final FrameLayout adContainer;

    /**
     * Each include is found first by its own id, and its holder then looks up its children inside
     * it. Those include ids must exist in activity_cast_main, since every holder calls
     * findViewById on the view it is given.
     */
    private MainBinding(View root) {
        this.root = root;
        layoutTitle = new TitleBinding(root.findViewById(R.id.layout_title));
        layoutDevice = new DeviceBinding(root.findViewById(R.id.layout_device));
        layoutSearching = new SearchingBinding(root.findViewById(R.id.layout_searching));
        layoutEmpty = new EmptyBinding(root.findViewById(R.id.layout_empty));
        btnSearch = root.findViewById(R.id.cl_wifi);
        btnCastPhoto = root.findViewById(R.id.btn_cast_pic);
        btnCastVideo = root.findViewById(R.id.btn_cast_video);
        btnOtherCast = root.findViewById(R.id.tv_other_cast);
        btnHelp = root.findViewById(R.id.tv_help_tips);
        rvDevices = root.findViewById(R.id.rv_devices);
        layoutRecommend = root.findViewById(R.id.layout_recommend);
        tvRecommendTitle = root.findViewById(R.id.tv_recommend_title);
        rvRecommend = root.findViewById(R.id.rv_recommend);
        adContainer = root.findViewById(R.id.ad_container);
    }

    /**
     * Inflates with no parent and attachToRoot false, so the root's layout_ attributes are not
     * turned into layout params until the caller adds the view to a parent.
     */
    public static MainBinding inflate(LayoutInflater inflater) {
        return new MainBinding(inflater.inflate(R.layout.activity_cast_main, null, false));
    }

    public View getRoot() {
        return root;
    }

    /** The title bar (cast_main_title). */
    public static class TitleBinding {
        public final View statusBar;
        public final TextView tvWifiName;
        public final View btnMore;

        /**
         * Package-private: only MainBinding builds these, from the view found for layout_title.
         */
        TitleBinding(View root) {
            statusBar = root.findViewById(R.id.status_bar);
            tvWifiName = root.findViewById(R.id.tv_wifi_name);
            btnMore = root.findViewById(R.id.tv_net_more);
        }
    }

    /** The picked renderer's panel (cast_device_panel). */
    public static class DeviceBinding {
        public final View groupConnected;
        public final TextView tvDeviceName;
        public final View btnChangeDevice;
        public final View btnRemoveDevice;
        public final TextView tvCastStatus;

        DeviceBinding(View root) {
            groupConnected = root.findViewById(R.id.group_connected);
            tvDeviceName = root.findViewById(R.id.tv_device_name);
            btnChangeDevice = root.findViewById(R.id.btn_change_device);
            btnRemoveDevice = root.findViewById(R.id.btn_remove_device);
            tvCastStatus = root.findViewById(R.id.tv_cast_status);
        }
    }

    /** The searching view (cast_searching). */
    public static class SearchingBinding {
        /**
         * Unlike TitleBinding and DeviceBinding, this holder keeps its root, and getRoot returns
         * the included view as a whole.
         */
        private final View root;
        public final TextView tvSearching;

        SearchingBinding(View root) {
            this.root = root;
            tvSearching = root.findViewById(R.id.tv_searching);
        }

        public View getRoot() {
            return root;
        }
    }

    /** The view shown when no renderer was found (cast_search_empty). */
    public static class EmptyBinding {
        private final View root;
        public final View btnRetry;

        /**
         * btnRetry is the view with id iv_wifi.
         */
        EmptyBinding(View root) {
            this.root = root;
            btnRetry = root.findViewById(R.id.iv_wifi);
        }

        public View getRoot() {
            return root;
        }
    }
}

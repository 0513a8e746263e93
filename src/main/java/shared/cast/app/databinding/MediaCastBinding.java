/*
 * Looks up, once, every view of the media cast tab that callers use and keeps them as final
 * fields, grouped into nested bindings for the header, the current-device panel, the searching
 * view and the empty view. The only way to build one is inflate, which inflates
 * fragment_media_cast without a parent; the caller attaches getRoot() itself. Each field comes
 * from findViewById on the inflated tree, so an id the layout lacks leaves that field null here
 * rather than failing.
 */
package shared.cast.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.castscreen.R;

/**
 * View binding of the media cast tab (fragment_media_cast), with its parts.
 */
public class MediaCastBinding {
    private final View root;
    public final HeaderBinding header;
    public final View searchButton;
    public final View photoCastButton;
    public final View videoCastButton;
    public final View audioCastButton;
    public final CurrentDeviceBinding currentDevice;
    public final RecyclerView deviceList;
    public final SearchingBinding searchingView;
    public final EmptyBinding emptyView;
    public final FrameLayout bannerContainer;

    private MediaCastBinding(View root) {
        this.root = root;
        // HeaderBinding gets only the view with id header, so its wifi_name lookup is confined to
        // that part of the tree.
        header = new HeaderBinding(root.findViewById(R.id.header));
        searchButton = root.findViewById(R.id.tvBtnSearch);
        photoCastButton = root.findViewById(R.id.ivPhotoCast);
        videoCastButton = root.findViewById(R.id.ivVideoCast);
        audioCastButton = root.findViewById(R.id.ivAudioCast);
        // Unlike the other nested bindings, this one gets the tab's root, so its ids are looked up
        // across the whole tab.
        currentDevice = new CurrentDeviceBinding(root);
        deviceList = root.findViewById(R.id.device_list);
        // The searching and empty bindings get their container views; if a container id were
        // absent, their constructors would call findViewById on null and throw.
        searchingView = new SearchingBinding(root.findViewById(R.id.searching_view));
        emptyView = new EmptyBinding(root.findViewById(R.id.empty_view));
        bannerContainer = root.findViewById(R.id.banner_container);
    }

    public static MediaCastBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false, the returned root stays detached until the
        // caller adds it to a container.
        return new MediaCastBinding(inflater.inflate(R.layout.fragment_media_cast, null, false));
    }

    public View getRoot() {
        return root;
    }

    /** The picked renderer: its panel and the cast title. */
    public static class CurrentDeviceBinding {
        public final View devicePanel;
        public final TextView deviceName;
        public final View changeButton;
        public final View removeButton;
        public final TextView castTitle;

        CurrentDeviceBinding(View root) {
            devicePanel = root.findViewById(R.id.device_panel);
            deviceName = root.findViewById(R.id.device_name);
            changeButton = root.findViewById(R.id.tvCurrentDeviceChange);
            removeButton = root.findViewById(R.id.vgMediaCast);
            castTitle = root.findViewById(R.id.cast_title);
        }
    }

    /** The searching view (cast_searching). */
    public static class SearchingBinding {
        private final View root;
        public final TextView searchingText;

        SearchingBinding(View root) {
            this.root = root;
            searchingText = root.findViewById(R.id.tv_searching);
        }

        public View getRoot() {
            return root;
        }
    }

    /** The view shown when no renderer was found. */
    public static class EmptyBinding {
        private final View root;
        public final View researchButton;
        public final View helpButton;

        EmptyBinding(View root) {
            this.root = root;
            researchButton = root.findViewById(R.id.tvReSearch);
            helpButton = root.findViewById(R.id.vgHelpCenter1);
        }

        public View getRoot() {
            return root;
        }
    }
}

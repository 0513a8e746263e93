package lib.app.cast.device.adapter;

import android.content.Context;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.cast.AppListAdapter;
import app.cast.AppListViewHolder;

import com.android.cast.dlna.dmc.OnDeviceRegistryListener;
import com.bratebex.castscreen.R;

import org.fourthline.cling.model.meta.Device;

import java.util.List;

/**
 * The list of renderers found. It listens to the cast manager, shows each renderer by its name,
 * and tells its listener of renderers added, removed and picked.
 */
public class CastDeviceAdapter extends AppListAdapter<Device<?, ?, ?>> implements OnDeviceRegistryListener {
    public CastDeviceListener deviceListener;

    public CastDeviceAdapter(Context context, List<Device<?, ?, ?>> devices) {
        super(context, devices, R.layout.item_cast_device);
    }

    public void setDeviceListener(CastDeviceListener deviceListener) {
        this.deviceListener = deviceListener;
    }

    @Override
    public void convert(AppListViewHolder holder, Device<?, ?, ?> item, int position) {
        ((TextView) holder.getView(R.id.tv_item_device_name)).setText(item.getDetails().getFriendlyName());
    }

    @Override
    public void onItemClicked(RecyclerView recyclerView, AppListViewHolder viewHolder, int position) {
        if (deviceListener != null) {
            deviceListener.onDeviceSelected(getItem(position));
        }
    }

    @Override
    public void onDeviceAdded(Device<?, ?, ?> device) {
        add(device);
        if (deviceListener != null) {
            deviceListener.onDeviceAdded(device);
        }
    }

    @Override
    public void onDeviceRemoved(Device<?, ?, ?> device) {
        remove(device);
        if (deviceListener != null) {
            deviceListener.onDeviceRemoved(device);
        }
    }

    /**
     * Screens hear of the renderers they need: every one of the picked one, some of the added or
     * removed ones.
     */
    public interface CastDeviceListener {
        void onDeviceSelected(Device<?, ?, ?> device);

        default void onDeviceAdded(Device<?, ?, ?> device) {
        }

        default void onDeviceRemoved(Device<?, ?, ?> device) {
        }
    }
}

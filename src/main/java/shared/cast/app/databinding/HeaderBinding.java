package shared.cast.app.databinding;

import android.view.View;
import android.widget.TextView;

import com.bratebex.castscreen.R;

/**
 * View binding of the home tabs' header (cast_home_header).
 */
public class HeaderBinding {
    public final View headerContainer;
    public final TextView wifiName;

    HeaderBinding(View root) {
        headerContainer = root;
        wifiName = root.findViewById(R.id.wifi_name);
    }
}

package lib.smart.app.style.defaults.common.pay.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import com.draveto.module.smartapp.base.SmartFragmentActivity;
import com.draveto.module.smartapp.style.defaultstyle.user.ui.VipCenterFragment;

/**
 * Opens the VIP centre to pay (mode 2: it returns as soon as the user is VIP) for the given
 * position; the result is whether the user became VIP.
 */
public class PayContract extends ActivityResultContract<String, Boolean> {
    @Override
    public Intent createIntent(Context context, String position) {
        return new Intent(context, SmartFragmentActivity.class)
                .putExtra("extra_fragment_class_name", VipCenterFragment.class.getName())
                .putExtra("extra_mode", 2)
                .putExtra("extra_position", position);
    }

    @Override
    public Boolean parseResult(int resultCode, Intent intent) {
        return resultCode == Activity.RESULT_OK && intent.getBooleanExtra("extra_is_vip", false);
    }
}

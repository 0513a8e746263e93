package lib.smart.app.style.defaults.common.pay.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import com.draveto.module.smartapp.base.SmartFragmentActivity;
import com.draveto.module.smartapp.style.defaultstyle.user.ui.UserCenterStartFragment;

/**
 * Opens the user centre to sign in (mode 2: it returns as soon as the user is signed in) for the
 * given position; the result is whether the user signed in.
 */
public class LoginContract extends ActivityResultContract<String, Boolean> {
    @Override
    public Intent createIntent(Context context, String position) {
        return new Intent(context, SmartFragmentActivity.class)
                .putExtra("extra_fragment_class_name", UserCenterStartFragment.class.getName())
                .putExtra("extra_mode", 2)
                .putExtra("extra_position", position);
    }

    @Override
    public Boolean parseResult(int resultCode, Intent intent) {
        return resultCode == Activity.RESULT_OK && intent.getBooleanExtra("extra_is_login", false);
    }
}

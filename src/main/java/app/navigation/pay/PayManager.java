package app.navigation.pay;

import android.content.Context;
import android.util.Log;

import lib.smart.app.config.ConfigProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What is paid and how: the remote config "pay_config" (its pay positions and whether WeChat Pay
 * is offered), products bought (SharedPreferences "pay_manager_pref"), and the sign-in and VIP
 * state that VipStatusHelper keeps.
 */
public class PayManager {
    public Context context;
    public boolean wechatPayEnabled;
    public boolean loggedIn;
    public final List<String> payPositions = new ArrayList<>();

    public PayManager() {
    }

    public PayManager(Context context) {
        this.context = context.getApplicationContext();
        load(context);
    }

    /**
     * Reads "pay_config"; a missing or unreadable config leaves no pay position and WeChat Pay off.
     */
    public void load(Context context) {
        payPositions.clear();
        wechatPayEnabled = false;
        try {
            JSONObject config = new JSONObject(ConfigProvider.getConfig(context, "pay_config"));
            wechatPayEnabled = config.optBoolean("wechat_pay_enabled", false);
            JSONArray positions = config.optJSONArray("pay_positions");
            for (int i = 0; positions != null && i < positions.length(); i++) {
                payPositions.add(positions.getString(i));
            }
        } catch (Exception e) {
            Log.e("PayManager", "pay_config unreadable", e);
        }
    }

    /**
     * Reloads the config and the sign-in state kept on the device.
     */
    public void refresh(Context context) {
        load(context);
        loggedIn = VipStatusHelper.isLoggedIn(context);
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isWechatPayEnabled() {
        return wechatPayEnabled;
    }

    public boolean isVipActive() {
        return VipStatusHelper.isVip(context);
    }

    public boolean isProductPurchased(String id) {
        return context.getSharedPreferences("pay_manager_pref", Context.MODE_PRIVATE).getBoolean(id, false);
    }

    public boolean needsPay(String position) {
        return payPositions.contains(position);
    }
}

package app.navigation.pay;

import android.content.Context;
import android.util.Log;

import app.navigation.payapi.PayApi;

import lib.smart.app.config.ConfigProvider;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The VIP products on sale: the "orders" of the remote config "pay_config", in its order; the
 * config marks the one selected at first.
 */
public class OrderManager {
    public final List<PayOrder> orders = new ArrayList<>();

    public void load(Context context) {
        orders.clear();
        try {
            String json = new JSONObject(ConfigProvider.getConfig(context, "pay_config")).getJSONArray("orders").toString();
            orders.addAll(Arrays.asList(PayApi.gson.fromJson(json, PayOrder[].class)));
        } catch (Exception e) {
            Log.e("OrderManager", "pay_config has no orders", e);
        }
    }
}

/*
 * One purchase record from the payment history: the recharge day count and the purchase timestamp.
 */
package app.navigation.payapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PayHistoryItem {
    @Expose
    @SerializedName("recharge_days")
    public int rechargeDays;

    @Expose
    @SerializedName("buy_ts")
    public long buyTs;
}

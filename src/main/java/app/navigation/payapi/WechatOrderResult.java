/*
 * Order response that carries a payment page URL from the JSON field "pay_url", read through
 * getPayUrl.
 */
package app.navigation.payapi;

import com.google.gson.annotations.SerializedName;

public class WechatOrderResult extends BaseResponse {
    @SerializedName("pay_url")
    public String payUrl;

    public String getPayUrl() {
        return payUrl;
    }
}

/*
 * Payment parameter set parsed from JSON: app id, partner id, prepay id, package, nonce, timestamp
 * and signature, next to the shared status fields.
 */
package app.navigation.payapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WechatPayInfo extends BaseResponse {
    @Expose
    @SerializedName("appid")
    public String appId;

    @Expose
    @SerializedName("partnerid")
    public String partnerId;

    @Expose
    @SerializedName("prepayid")
    public String prepayId;

    /**
     * Mapped from the JSON key "package", which can't be a Java field name because it is a
     * keyword.
     */
    @Expose
    @SerializedName("package")
    public String packageValue;

    @Expose
    @SerializedName("noncestr")
    public String nonceStr;

    /**
     * Boxed, so it stays null when the JSON has no timestamp instead of defaulting to 0.
     */
    @Expose
    @SerializedName("timestamp")
    public Integer timestamp;

    @Expose
    @SerializedName("sign")
    public String sign;
}

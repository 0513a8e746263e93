/*
 * Response that adds an "appid" string to the shared status fields.
 */
package app.navigation.payapi;

import com.google.gson.annotations.SerializedName;

public class AppIdResponse extends BaseResponse {
    @SerializedName("appid")
    public String appId;
}

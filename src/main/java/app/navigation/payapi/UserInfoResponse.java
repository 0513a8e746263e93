/*
 * User profile response: id, phone number, avatar URL, device id and creation timestamp. It also
 * adds two status checks on the shared code.
 */
package app.navigation.payapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserInfoResponse extends BaseResponse {
    @Expose
    @SerializedName("user_id")
    public long userId;

    @Expose
    @SerializedName("phone_num")
    public String phoneNum;

    @Expose
    @SerializedName("head_img_url")
    public String headImgUrl;

    @Expose
    @SerializedName("device_uuid")
    public String deviceUuid;

    @Expose
    @SerializedName("create_ts")
    public long createTs;

    /**
     * Code 422 marks the session as invalid. Like the 401 check below, it tests only the code, so
     * isSuccess is false in both cases.
     */
    public boolean isInvalidSession() {
        return statusCode == 422;
    }

    /**
     * 401: the account has a password, and the sign-in gave none.
     */
    public boolean isPasswordRequired() {
        return statusCode == 401;
    }
}

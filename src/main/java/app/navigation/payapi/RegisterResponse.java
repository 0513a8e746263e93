/*
 * Registration response with two integer flags. Each reads as true only when it equals 1. Any
 * other value, including the 0 a missing field gets, counts as false.
 */
package app.navigation.payapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RegisterResponse extends BaseResponse {
    @Expose
    @SerializedName("register")
    public int registerFlag;

    @Expose
    @SerializedName("pass")
    public int passFlag;

    public boolean isPassed() {
        return passFlag == 1;
    }

    public boolean isRegistered() {
        return registerFlag == 1;
    }
}

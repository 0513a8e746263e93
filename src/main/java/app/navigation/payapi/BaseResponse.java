/*
 * Shared JSON fields for API responses: a numeric status code and a description. Success means the
 * code equals exactly 200.
 */
package app.navigation.payapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BaseResponse {
    @Expose
    @SerializedName("status_code")
    public int statusCode;

    @Expose
    @SerializedName("desc")
    public String description;

    public boolean isSuccess() {
        return statusCode == 200;
    }
}

/*
 * Poll response with the server's current timestamp and past purchases. Gson leaves the list null
 * when the JSON omits it.
 */
package app.navigation.payapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PollResult extends BaseResponse {
    @Expose
    @SerializedName("now_ts")
    public long nowTs;
    @Expose
    @SerializedName("pay_history")
    public List<PayHistoryItem> payHistory;
}

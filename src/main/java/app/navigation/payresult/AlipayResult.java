/*
 * Copies the key-value map from a payment call into three strings: memo, result and resultStatus.
 * Unknown keys are ignored, and a null map leaves all three defaults in place. toString puts them
 * back together as a small JSON object.
 */
package app.navigation.payresult;

import android.text.TextUtils;

import java.util.Map;

public class AlipayResult {
    public String memo = "";
    /**
     * Defaults to "{}" so toString always embeds an object, even when the map has no result key.
     */
    public String result = "{}";
    public String resultStatus = "";

    public AlipayResult(Map<String, String> result) {
        if (result == null) {
            return;
        }
        for (String key : result.keySet()) {
            switch (key) {
                case "memo":
                    memo = result.get(key);
                    break;
                case "result":
                    String value = result.get(key);
                    // A null or empty result also becomes "{}", for the same reason as the
                    // default.
                    this.result = TextUtils.isEmpty(value) ? "{}" : value;
                    break;
                case "resultStatus":
                    resultStatus = result.get(key);
                    break;
                default:
                    break;
            }
        }
    }

    public String getMemo() {
        return memo;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    @Override
    public String toString() {
        // Memo and status are quoted, but result goes in raw because it already holds JSON. For
        // example, memo "A", no result and status "B" give
        // {"memo":"A","result":{},"resultStatus":"B"}.
        return String.format("{\"memo\":\"%s\",\"result\":%s,\"resultStatus\":\"%s\"}", this.memo, this.result, this.resultStatus);
    }
}

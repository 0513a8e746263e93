package lib.smart.app.style.info;

import android.content.Context;

import app.navigation.payapi.BaseResponse;
import app.navigation.payapi.PayApi;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the feedback form to the server's "feedback" route.
 */
public class FeedbackApi {
    /**
     * Called on the main thread; success is true only when the server stored the feedback.
     */
    public interface Callback {
        void onResult(boolean success);
    }

    public static void submit(Context context, String content, String contact, Callback callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("content", content);
        body.put("contact", contact);
        PayApi.call(context, "feedback", body, BaseResponse.class,
                (success, data) -> callback.onResult(success));
    }
}

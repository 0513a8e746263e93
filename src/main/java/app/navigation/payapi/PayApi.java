/*
 * Sends JSON requests to the app server and parses the answers. Each endpoint method builds a map
 * body, call runs post on the background executor, Gson turns the text into the response type, and
 * the main thread shows a toast on failure before calling back. Wrappers around the callback store
 * or wipe the device's sign-in state through VipStatusHelper before the caller hears the result.
 * The user id in request bodies comes from VipStatusHelper, so a user must have been saved there
 * for user calls to name one.
 */
package app.navigation.payapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.blankj.utilcode.util.ToastUtils;
import com.bratebex.castscreen.R;
import com.google.gson.Gson;

import app.navigation.pay.PayOrder;
import app.navigation.pay.VipStatusHelper;

import lib.tools.common.util.BackgroundExecutor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The one client for the app's server: JSON in, JSON out, at the base URL that the setting
 * server_base_url names.
 */
public class PayApi {
    /**
     * Shared Gson instance; OrderManager also parses the pay_config orders with it.
     */
    public static final Gson gson = new Gson();
    /**
     * Built on the main looper, so posting to it from the background task runs the toast and the
     * callback on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * success is true when the server answered and its status_code says the request went through;
     * data is the answer, also when the server refused, and null when none came.
     */
    public interface Callback<T> {
        void onResult(boolean success, T data);
    }

    public static String get(Context context, String path) throws IOException {
        return request(context, path, null);
    }

    public static String post(Context context, String path, Object body) throws IOException {
        return request(context, path, gson.toJson(body));
    }

    private static String request(Context context, String path, String json) throws IOException {
        // Base and path are joined as plain text and the paths here have no leading slash, so the
        // setting must end in one; e.g. a base ending in /api/ plus user/login gives
        // .../api/user/login.
        URL url = new URL(context.getString(R.string.server_base_url) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Timeouts are in milliseconds: 10 s to connect and 15 s for a read; either one expiring
        // throws an IOException to the caller.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        try {
            // A null body means GET, the default method; any non-null text is sent as a POST, even
            // the {} that an empty body map becomes.
            if (json != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status other than 200, other 2xx codes included, throws, so call treats it like
            // no answer: the network_error toast and a false result with null data.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + path);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads 8 KiB at a time until read returns -1 at the end of the stream, so answers
                // of any length are collected.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                // The answer is decoded as UTF-8 whatever charset the server declares.
                return bytes.toString("UTF-8");
            }
        } finally {
            // Runs after a return and after a throw alike, so the connection is let go on each
            // path.
            connection.disconnect();
        }
    }

    /**
     * Posts the body in the background and hands the parsed response to the callback on the main
     * thread. A response that is not a success shows its desc.
     */
    public static <T extends BaseResponse> void call(Context context, String path, Map<String, Object> body,
                                                      Class<T> type, Callback<T> callback) {
        // Only the application context reaches the background task, so a request still running
        // does not keep a closed activity or fragment alive.
        Context appContext = context.getApplicationContext();
        BackgroundExecutor.getInstance().execute(() -> {
            T response = null;
            try {
                // post throws on a network or HTTP failure and Gson throws on malformed JSON; both
                // land in the catch and leave response null.
                response = gson.fromJson(post(appContext, path, body), type);
            } catch (Exception e) {
                Log.e("PayApi", path + " failed", e);
            }
            // Copied into a final local because the lambda below can capture only effectively
            // final variables, and response is reassigned.
            T result = response;
            mainHandler.post(() -> {
                // Toasts come before the callback: null shows the generic network_error text, a
                // refusal with a description shows that text, and a refusal without one shows
                // nothing.
                if (result == null) {
                    ToastUtils.showShort(R.string.network_error);
                } else if (!result.isSuccess() && result.description != null) {
                    ToastUtils.showShort(result.description);
                }
                // A null callback is allowed here. success needs both an answer and isSuccess, so
                // data can be non-null while success is false.
                if (callback != null) {
                    callback.onResult(result != null && result.isSuccess(), result);
                }
            });
        });
    }

    // The endpoints. Calls about the signed-in user send its user_id; answers that carry the
    // user or its pay history are kept through VipStatusHelper before the callback runs.

    public static void checkPhone(Context context, String phone, Callback<RegisterResponse> callback) {
        call(context, "user/check_phone", body("phone", phone), RegisterResponse.class, callback);
    }

    public static void sendSmsCode(Context context, String phone, Callback<BaseResponse> callback) {
        call(context, "user/send_code", body("phone", phone), BaseResponse.class, callback);
    }

    /**
     * The login and register pages read a refusal too (a password is required), so success here
     * is only that the server answered.
     */
    public static void login(Context context, String phone, String code, String password, Callback<UserInfoResponse> callback) {
        // keepUser stores the user only when isSuccess holds, but the caller's success is just
        // data != null; e.g. a refusal asking for a password reaches the caller as true with
        // nothing stored.
        call(context, "user/login", body("phone", phone, "code", code, "password", password), UserInfoResponse.class,
                keepUser(context, VipStatusHelper.LOGIN_PHONE, (success, data) -> callback.onResult(data != null, data)));
    }

    public static void requestWeChatConfig(Context context, Callback<AppIdResponse> callback) {
        call(context, "user/wechat_config", body(), AppIdResponse.class, callback);
    }

    public static void loginWithWeChatCode(Context context, String code, Callback<UserInfoResponse> callback) {
        call(context, "user/wechat_login", body("code", code),
                UserInfoResponse.class, keepUser(context, VipStatusHelper.LOGIN_WECHAT, callback));
    }

    public static void resetPassword(Context context, String phone, String password, String confirmPassword, Callback<BaseResponse> callback) {
        call(context, "user/reset_password", body("phone", phone, "password", password, "confirm_password", confirmPassword),
                BaseResponse.class, callback);
    }

    /**
     * The user's pay history, from which the VIP end is kept.
     */
    public static void queryUserInfo(Context context, Callback<PollResult> callback) {
        Context appContext = context.getApplicationContext();
        // success implies data is non-null, so payHistory can be read; a null list stores a VIP
        // end of 0, which isVip treats as not VIP.
        call(context, "user/info", userBody(context), PollResult.class, (success, data) -> {
            if (success) {
                VipStatusHelper.saveVipEnd(appContext, data.payHistory);
            }
            callback.onResult(success, data);
        });
    }

    public static void logout(Context context, Callback<BaseResponse> callback) {
        call(context, "user/logout", userBody(context), BaseResponse.class, forgetUser(context, callback));
    }

    public static void deleteAccount(Context context, Callback<BaseResponse> callback) {
        call(context, "user/delete", userBody(context), BaseResponse.class, forgetUser(context, callback));
    }

    public static void createWechatOrder(Context context, PayOrder order, Callback<WechatPayInfo> callback) {
        call(context, "pay/wechat_order", orderBody(context, order), WechatPayInfo.class, callback);
    }

    public static void createAlipayOrder(Context context, PayOrder order, Callback<WechatOrderResult> callback) {
        call(context, "pay/alipay_order", orderBody(context, order), WechatOrderResult.class, callback);
    }

    public static void verifyAlipayResult(Context context, String result, Callback<PayStatusResult> callback) {
        // userBody returns a new HashMap, so adding result here changes no other request.
        Map<String, Object> body = userBody(context);
        body.put("result", result);
        call(context, "pay/alipay_verify", body, PayStatusResult.class, callback);
    }

    /**
     * Arguments alternate key, value; keys must be Strings and the count even, or the cast or the
     * i + 1 index throws. No arguments give an empty map, sent as {}.
     */
    private static Map<String, Object> body(Object... keysAndValues) {
        Map<String, Object> body = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return body;
    }

    private static Map<String, Object> userBody(Context context) {
        // getUserId gives 0 when no user is stored, so these requests then carry user_id 0.
        return body("user_id", VipStatusHelper.getUserId(context));
    }

    private static Map<String, Object> orderBody(Context context, PayOrder order) {
        Map<String, Object> body = userBody(context);
        body.put("product_id", order.id);
        return body;
    }

    /**
     * The user is saved before the caller's callback runs, so code in the callback already sees
     * the new sign-in; saveUser clears the old prefs first, which drops any stored VIP end.
     */
    private static Callback<UserInfoResponse> keepUser(Context context, int loginType, Callback<UserInfoResponse> callback) {
        Context appContext = context.getApplicationContext();
        return (success, data) -> {
            if (success) {
                VipStatusHelper.saveUser(appContext, loginType, data);
            }
            callback.onResult(success, data);
        };
    }

    /**
     * Wipes all of VipStatusHelper's prefs only on success, so a failed logout or delete keeps the
     * user signed in on the device.
     */
    private static Callback<BaseResponse> forgetUser(Context context, Callback<BaseResponse> callback) {
        Context appContext = context.getApplicationContext();
        return (success, data) -> {
            if (success) {
                VipStatusHelper.clear(appContext);
            }
            callback.onResult(success, data);
        };
    }
}

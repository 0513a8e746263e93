package stub.server;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the sign-in and billing server, on the stub server. Sign-in is a plain stand-in:
 * the SMS codes it issues are logged under the tag "StubAccounts", not sent, and accounts are kept
 * in memory. Billing is a plain stand-in that answers unpaid: the orders it takes never complete,
 * so nothing here adds to an account's pay_history (only a test may put a purchase there).
 */
public class StubAccounts {
    public static final String TAG = "StubAccounts";
    public static final String WECHAT_APP_ID = "wx5c1d3e2f7a9b0c4d";

    public static class Account {
        public long userId;
        public String phone;
        public String password;
        public long createTs;
        /** Purchases: {"recharge_days": days, "buy_ts": seconds}. */
        public final JSONArray payHistory = new JSONArray();
    }

    public final Map<Long, Account> accounts = new ConcurrentHashMap<>();
    /** The last code issued to each phone number. */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    public final List<String> usedWechatCodes = new ArrayList<>();
    /** Orders taken, each {"order_no", "user_id", "product_id", "channel", "status": "unpaid"}. */
    public final List<JSONObject> orders = new ArrayList<>();
    private final AtomicLong nextId = new AtomicLong(10001);
    private final Random random = new Random();

    public StubAccounts(StubServer server) {
        server.routes.put("user/check_phone", this::checkPhone);
        server.routes.put("user/send_code", this::sendCode);
        server.routes.put("user/login", this::login);
        server.routes.put("user/wechat_config", body -> StubServer.ok().put("appid", WECHAT_APP_ID));
        server.routes.put("user/wechat_login", this::wechatLogin);
        server.routes.put("user/reset_password", this::resetPassword);
        server.routes.put("user/info", this::info);
        server.routes.put("user/logout", body -> StubServer.ok());
        server.routes.put("user/delete", body -> accounts.remove(body.optLong("user_id")) == null
                ? StubServer.status(422, "invalid session") : StubServer.ok());
        server.routes.put("pay/wechat_order", body -> order(body, "wechat"));
        server.routes.put("pay/alipay_order", body -> order(body, "alipay"));
        server.routes.put("pay/alipay_verify", body -> StubServer.status(402, "order not paid"));
    }

    public Account byPhone(String phone) {
        for (Account account : accounts.values()) {
            if (phone.equals(account.phone)) {
                return account;
            }
        }
        return null;
    }

    private Account create(String phone, String password) {
        Account account = new Account();
        account.userId = nextId.getAndIncrement();
        account.phone = phone;
        account.password = password;
        account.createTs = System.currentTimeMillis() / 1000;
        accounts.put(account.userId, account);
        return account;
    }

    /** register: whether the number has an account; pass: whether the SMS code is tried alone first. */
    private JSONObject checkPhone(JSONObject body) throws Exception {
        int registered = byPhone(body.optString("phone")) != null ? 1 : 0;
        return StubServer.ok().put("register", registered).put("pass", registered);
    }

    private JSONObject sendCode(JSONObject body) throws Exception {
        String phone = body.optString("phone");
        if (phone.isEmpty()) {
            return StubServer.status(400, "phone is empty");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        Log.i(TAG, "sms code for " + phone + ": " + code);
        return StubServer.ok();
    }

    /** Signs in with the code (and the password if the account has one) or the password alone; a new number gets an account. */
    private JSONObject login(JSONObject body) throws Exception {
        String phone = body.optString("phone");
        String password = body.optString("password");
        String code = body.optString("code");
        Account account = byPhone(phone);
        // An account with a password may sign in with it alone; otherwise the SMS code is needed.
        boolean byPassword = code.isEmpty() && account != null && !account.password.isEmpty();
        if (!byPassword && !code.equals(codes.get(phone))) {
            return StubServer.status(400, "wrong code");
        }
        if (account == null) {
            account = create(phone, password);
        } else if (!account.password.isEmpty() && password.isEmpty()) {
            return StubServer.status(401, "password required");
        } else if (!account.password.isEmpty() && !account.password.equals(password)) {
            return StubServer.status(403, "wrong password");
        }
        codes.remove(phone);
        return user(account);
    }

    /** A WeChat auth code signs in once; each new code stands for a new WeChat user. */
    private JSONObject wechatLogin(JSONObject body) throws Exception {
        String code = body.optString("code");
        synchronized (usedWechatCodes) {
            if (code.isEmpty() || usedWechatCodes.contains(code)) {
                return StubServer.status(400, "code invalid");
            }
            usedWechatCodes.add(code);
        }
        return user(create("", ""));
    }

    private JSONObject resetPassword(JSONObject body) throws Exception {
        String phone = body.optString("phone");
        Account account = byPhone(phone);
        if (account == null) {
            return StubServer.status(404, "no account");
        }
        if (!codes.containsKey(phone)) {
            return StubServer.status(400, "send the code first");
        }
        if (!body.optString("password").equals(body.optString("confirm_password"))) {
            return StubServer.status(400, "passwords differ");
        }
        account.password = body.optString("password");
        codes.remove(phone);
        return StubServer.ok();
    }

    private JSONObject info(JSONObject body) throws Exception {
        Account account = accounts.get(body.optLong("user_id"));
        if (account == null) {
            return StubServer.status(422, "invalid session");
        }
        return user(account).put("now_ts", System.currentTimeMillis() / 1000).put("pay_history", account.payHistory);
    }

    private JSONObject user(Account account) throws Exception {
        return StubServer.ok().put("user_id", account.userId).put("phone_num", account.phone)
                .put("head_img_url", "").put("device_uuid", "").put("create_ts", account.createTs);
    }

    /** Takes the order and answers what the pay SDK needs; the order stays unpaid. */
    private JSONObject order(JSONObject body, String channel) throws Exception {
        if (!accounts.containsKey(body.optLong("user_id"))) {
            return StubServer.status(422, "invalid session");
        }
        String orderNo = "T" + System.currentTimeMillis() + random.nextInt(1000);
        JSONObject order = new JSONObject().put("order_no", orderNo).put("user_id", body.optLong("user_id"))
                .put("product_id", body.optString("product_id")).put("channel", channel).put("status", "unpaid");
        synchronized (orders) {
            orders.add(order);
        }
        Log.i(TAG, "order taken: " + order);
        if (channel.equals("alipay")) {
            return StubServer.ok().put("pay_url", "app_id=2021000000000000&method=alipay.trade.app.pay&charset=utf-8"
                    + "&biz_content={\"out_trade_no\":\"" + orderNo + "\",\"product_code\":\"QUICK_MSECURITY_PAY\"}");
        }
        return StubServer.ok().put("appid", WECHAT_APP_ID).put("partnerid", "1900000109")
                .put("prepayid", "wx" + orderNo).put("package", "Sign=WXPay")
                .put("noncestr", Long.toHexString(random.nextLong()))
                .put("timestamp", System.currentTimeMillis() / 1000).put("sign", "stub-" + orderNo);
    }
}

package app.navigation.pay;

import android.content.Context;
import android.content.SharedPreferences;

import app.navigation.payapi.PayHistoryItem;
import app.navigation.payapi.UserInfoResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The signed-in user and the VIP state, kept on the device from the server's answers. Signing in
 * replaces the user; the VIP end comes from the user's pay history.
 */
public class VipStatusHelper {
    public static final String PREFS = "vip_status";
    public static final int LOGIN_WECHAT = 0;
    public static final int LOGIN_PHONE = 1;

    public static void saveUser(Context context, int loginType, UserInfoResponse user) {
        prefs(context).edit().clear()
                .putLong("user_id", user.userId)
                .putInt("login_type", loginType)
                .putString("phone", user.phoneNum)
                .putString("avatar", user.headImgUrl)
                .putLong("create_ts", user.createTs)
                .commit();
    }

    public static void saveVipEnd(Context context, List<PayHistoryItem> payHistory) {
        prefs(context).edit().putLong("vip_end", vipEndOf(payHistory)).commit();
    }

    /**
     * The VIP end in milliseconds: the purchases in the order they were bought, each adding its
     * days from its buy time (seconds) or from the end already bought, whichever is later. 0 for
     * no purchase.
     */
    public static long vipEndOf(List<PayHistoryItem> payHistory) {
        if (payHistory == null) {
            return 0L;
        }
        List<PayHistoryItem> items = new ArrayList<>(payHistory);
        Collections.sort(items, (a, b) -> Long.compare(a.buyTs, b.buyTs));
        long end = 0L;
        for (PayHistoryItem item : items) {
            end = Math.max(end, item.buyTs) + item.rechargeDays * 86400L;
        }
        return end * 1000L;
    }

    public static void clear(Context context) {
        prefs(context).edit().clear().commit();
    }

    public static boolean isLoggedIn(Context context) {
        return prefs(context).contains("user_id");
    }

    public static long getUserId(Context context) {
        return prefs(context).getLong("user_id", 0L);
    }

    public static boolean isVip(Context context) {
        return getVipEndTime(context) > System.currentTimeMillis();
    }

    public static long getVipEndTime(Context context) {
        return prefs(context).getLong("vip_end", 0L);
    }

    public static String getVipExpireDate(Context context) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(getVipEndTime(context)));
    }

    public static int getLoginType(Context context) {
        return prefs(context).getInt("login_type", -1);
    }

    /**
     * WeChat users have no phone number; they are named by their user id.
     */
    public static String getNickname(Context context) {
        return String.valueOf(getUserId(context));
    }

    public static String getAccountName(Context context) {
        return prefs(context).getString("phone", "");
    }

    public static String getAvatarUrl(Context context) {
        return prefs(context).getString("avatar", "");
    }

    /**
     * The account's creation time in milliseconds.
     */
    public static long getDateMillis(Context context) {
        return prefs(context).getLong("create_ts", 0L) * 1000L;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

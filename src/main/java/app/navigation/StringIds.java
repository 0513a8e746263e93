/*
 * Gives the app's string resource ids as int constants of app.navigation, each field holding the
 * R.string of the same name, so code here can name the texts of the login, pay, feedback, logout
 * and VIP-centre pages through one class. The fields are ids, not texts: a Context or Resources
 * call turns one into its string in the current locale, and the format entries take their
 * arguments at that call.
 */
package app.navigation;

import com.bratebex.castscreen.R;

public final class StringIds {
    public static final int about_summary = R.string.about_summary;
    public static final int agreement_not_accepted = R.string.agreement_not_accepted;
    public static final int agreement_unchecked_tip = R.string.agreement_unchecked_tip;
    public static final int code_empty_tip = R.string.code_empty_tip;
    public static final int confirm_password_required = R.string.confirm_password_required;
    public static final int delete_account_confirm = R.string.delete_account_confirm;
    public static final int feedback_empty = R.string.feedback_empty;
    public static final int feedback_failed = R.string.feedback_failed;
    public static final int feedback_success = R.string.feedback_success;
    public static final int get_verification_code = R.string.get_verification_code;
    public static final int logout_message = R.string.logout_message;
    public static final int logout_title = R.string.logout_title;
    public static final int password_empty_tip = R.string.password_empty_tip;
    public static final int password_required = R.string.password_required;
    /**
     * OrderAdapter fills this same resource with one argument, the price as text, so the pattern
     * must hold exactly one placeholder for it.
     */
    public static final int pay_amount_format = R.string.pay_amount_format;
    public static final int pay_button = R.string.pay_button;
    public static final int pay_message = R.string.pay_message;
    public static final int pay_or_reward_message = R.string.pay_or_reward_message;
    public static final int pay_or_reward_pay_button = R.string.pay_or_reward_pay_button;
    public static final int pay_or_reward_reward_button = R.string.pay_or_reward_reward_button;
    public static final int pay_or_reward_title = R.string.pay_or_reward_title;
    public static final int pay_title = R.string.pay_title;
    public static final int phone_empty_tip = R.string.phone_empty_tip;
    public static final int phone_invalid_tip = R.string.phone_invalid_tip;
    public static final int resend_countdown = R.string.resend_countdown;
    public static final int resend_countdown_format = R.string.resend_countdown_format;
    public static final int send_code = R.string.send_code;
    public static final int vip_center_account_format = R.string.vip_center_account_format;
    public static final int vip_center_expire_format = R.string.vip_center_expire_format;
    public static final int vip_center_nickname_format = R.string.vip_center_nickname_format;
    public static final int vip_center_not_logged_in = R.string.vip_center_not_logged_in;
}

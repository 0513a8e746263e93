/*
 * Gives the layout resource ids of the index activity, the pay dialogs and the about, feedback,
 * operation, settings, user-centre and VIP-centre pages as int constants, each equal to the
 * R.layout field of the same name. The values are ids, not views: an inflater or setContentView
 * turns one into its layout. Code in app.navigation can name every one of these layouts through
 * this single class.
 */
package app.navigation;

import com.bratebex.castscreen.R;

public final class LayoutIds {
    public static final int activity_index = R.layout.activity_index;
    public static final int dialog_pay = R.layout.dialog_pay;
    public static final int dialog_pay_confirm = R.layout.dialog_pay_confirm;
    public static final int dialog_pay_or_reward = R.layout.dialog_pay_or_reward;
    public static final int fragment_about = R.layout.fragment_about;
    public static final int fragment_feedback = R.layout.fragment_feedback;
    public static final int fragment_operation = R.layout.fragment_operation;
    public static final int fragment_settings = R.layout.fragment_settings;
    public static final int fragment_user_center_login = R.layout.fragment_user_center_login;
    public static final int fragment_user_center_login_register = R.layout.fragment_user_center_login_register;
    public static final int fragment_user_center_personal_info = R.layout.fragment_user_center_personal_info;
    public static final int fragment_user_center_register = R.layout.fragment_user_center_register;
    public static final int fragment_user_center_reset_password = R.layout.fragment_user_center_reset_password;
    public static final int fragment_user_center_start = R.layout.fragment_user_center_start;
    public static final int fragment_user_center_wechat_login = R.layout.fragment_user_center_wechat_login;
    public static final int fragment_vip_center = R.layout.fragment_vip_center;
}

/*
 * Gives two attribute ids from R as int constants under their R names.
 */
package app.navigation;

import com.bratebex.castscreen.R;

public final class AttrIds {
    public static final int button_text_color = R.attr.button_text_color;
    public static final int enabledTextColor = R.attr.enabledTextColor;
}

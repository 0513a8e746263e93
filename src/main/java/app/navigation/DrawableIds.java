/*
 * Holds integer id constants: three are fixed literal values, and two both point to the same
 * generated default-avatar drawable reference.
 */
package app.navigation;

import com.bratebex.castscreen.R;

public final class DrawableIds {
    public static final int dimensionIdOne = 2131165450;
    public static final int dimensionIdThree = 2131165452;
    public static final int dimensionIdTwo = 2131165451;
    public static final int avatar_placeholder = R.drawable.ic_default_avatar;
    public static final int ic_default_avatar = R.drawable.ic_default_avatar;
}

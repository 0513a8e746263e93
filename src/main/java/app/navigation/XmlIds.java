/*
 * Gives the id of the settings XML resource as an int constant.
 */
package app.navigation;

import com.bratebex.castscreen.R;

public final class XmlIds {
    public static final int settings = R.xml.settings;
}

/*
 * Holds one fixed integer id as a constant.
 */
package app.navigation;

public final class LayoutRes {
    public static final int layoutId = 2130903266;
}

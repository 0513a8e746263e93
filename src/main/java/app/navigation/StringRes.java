/*
 * Holds two fixed integer id constants as literals.
 */
package app.navigation;

public final class StringRes {
    public static final int stringIdOne = 2132017158;
    public static final int stringIdTwo = 2132017159;
}

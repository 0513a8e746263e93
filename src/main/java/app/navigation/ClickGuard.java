package app.navigation;

public class ClickGuard {

    /**
     * Shared by all callers and starts at 0, so the first call passes.
     */
    public static long lastClickTime;

    // True when called again within 500 ms of the last accepted click
    public static boolean isFastClick() {
        if (System.currentTimeMillis() - lastClickTime < 500) {
            return true;
        }
        lastClickTime = System.currentTimeMillis();
        return false;
    }
}

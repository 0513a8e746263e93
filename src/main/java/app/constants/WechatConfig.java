/*
 * Holds one mutable static application id that other code reads or assigns at runtime.
 */
package app.constants;

public class WechatConfig {

    public static String appId = "";

}

package lib.tools.common.util;

import com.blankj.utilcode.util.EncryptUtils;

public class UrlKeyUtils {
    /**
     * A key that names what a URL points to, fit for a file name: the URL's md5 as hex.
     */
    public static String getKey(String url) {
        return EncryptUtils.encryptMD5ToString(url);
    }
}

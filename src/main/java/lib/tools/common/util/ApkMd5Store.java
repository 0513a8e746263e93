package lib.tools.common.util;

import com.blankj.utilcode.util.SPUtils;

/**
 * Keeps the md5 of each downloaded APK by its URL key, so a complete download is not fetched again.
 */
public class ApkMd5Store {
    private static final ApkMd5Store instance = new ApkMd5Store();

    public static ApkMd5Store getInstance() {
        return instance;
    }

    /**
     * Returns "" for a key never saved.
     */
    public String getMd5(String key) {
        return SPUtils.getInstance("apk_md5").getString(key);
    }

    public void saveMd5(String key, String md5) {
        SPUtils.getInstance("apk_md5").put(key, md5);
    }
}

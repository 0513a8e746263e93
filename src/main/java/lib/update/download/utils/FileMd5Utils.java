package lib.update.download.utils;

import com.blankj.utilcode.util.FileUtils;

import java.io.File;

public class FileMd5Utils {
    /**
     * The file's md5 as hex, or "" when it cannot be read.
     */
    public static String getFileMd5(File file) {
        return FileUtils.getFileMD5ToString(file);
    }
}

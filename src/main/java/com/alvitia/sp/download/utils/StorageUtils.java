/*
 * Holds the download directory, computed once from external storage when the class loads.
 */
package com.alvitia.sp.download.utils;

import android.os.Environment;

public class StorageUtils {
    /**
     * 下载文件的目录（外部存储）
     */
    public static final String FILE_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/alvitia/download/";
}

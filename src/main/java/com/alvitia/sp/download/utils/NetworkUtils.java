/*
 * Returns the text after a URL's last '/', or the whole URL when it has no '/'.
 */
package com.alvitia.sp.download.utils;

public class NetworkUtils {
    /**
     * URL 的最后一段路径作为文件名
     */
    public static String getFileNameFromUrl(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }
}

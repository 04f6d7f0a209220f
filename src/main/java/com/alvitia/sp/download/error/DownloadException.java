/*
 * Checked exception carrying only a message, raised when a download cannot go on.
 */
package com.alvitia.sp.download.error;

/**
 * 下载出错
 */
public class DownloadException extends Exception {

	private static final long serialVersionUID = 1L;

	public DownloadException(String str) {
		super(str);
	}

}

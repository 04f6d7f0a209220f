/*
 * Download error carrying only a message, passed straight to DownloadException.
 */
package com.alvitia.sp.download.error;

public class NoMemoryException extends DownloadException {

	private static final long serialVersionUID = 1L;

	public NoMemoryException(String str) {
		super(str);
	}
	
}

/*
 * Download error for a file that already exists, carrying only a message passed to
 * DownloadException.
 */
package com.alvitia.sp.download.error;

/**
 * 文件已经存在
 * @ClassName: FileAlreadyExistException 
 */
public class FileAlreadyExistException extends DownloadException {

	private static final long serialVersionUID = 1L;

	public FileAlreadyExistException(String str){
		super(str);
	}
	
}

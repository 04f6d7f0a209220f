/*
 * Callbacks a download reports to: before it starts, on progress updates, on completion, and on
 * failure with the error.
 */
package com.alvitia.sp.download.services;

/**
 * 监听器 
 * @ClassName: DownloadTaskListener 
 */
public interface DownloadTaskListener {
	
	public void preDownload(DownloadTask downloadTask);//预下载
	
	public void updateProcess(DownloadTask downloadTask);//更新进度
	
	public void finishDownload(DownloadTask downloadTask);//下载完成触发的动作。
	
	public void errorDownload(DownloadTask downloadTask, Throwable error);//下载出错时触发的动作
	
}

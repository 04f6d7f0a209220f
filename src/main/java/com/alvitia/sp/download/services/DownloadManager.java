/*
 * Runs at most one DownloadTask thread per url and turns each task's start, finish and failure
 * into local broadcasts. The runningTasks map is shared state guarded by the instance lock. Tasks
 * leave it when paused, or when their listener reports an end. Every event goes out once to each
 * action in ACTIONS, with the task's key and a type code.
 */
package com.alvitia.sp.download.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.alvitia.sp.download.utils.NetworkUtils;
import com.alvitia.sp.download.utils.StorageUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 下载管理：每个 url 至多一个下载任务，结果以应用内广播通知存储插件和 WebView 客户端
 * 广播的 "type"：2 开始下载，1 下载完成（含 contentType、encoding），9 出错
 */
public class DownloadManager {

	/**
	 * Both receivers get an identical intent for every event, sent in this order.
	 */
	private static final String[] ACTIONS = {"com.alvitia.sp.plugin.StoragePlugin", "com.alvitia.sp.plugin.webClient"};

	private final Context context;

	/**
	 * Keyed by url rather than key, so addTask for a url already running is ignored even when it
	 * comes with a different key.
	 */
	private final Map<String, DownloadTask> runningTasks = new HashMap<String, DownloadTask>();

	private final DownloadTaskListener listener = new DownloadTaskListener() {

		public void preDownload(DownloadTask downloadTask) {
			broadcast(downloadTask, 2);
		}

		public void updateProcess(DownloadTask downloadTask) {
		}

		public void finishDownload(DownloadTask downloadTask) {
			// The entry is removed before the broadcast goes out, so a receiver that adds the same
			// url again starts a fresh task.
			finish(downloadTask);
			broadcast(downloadTask, 1);
		}

		public void errorDownload(DownloadTask downloadTask, Throwable error) {
			error.printStackTrace();
			finish(downloadTask);
			broadcast(downloadTask, 9);
		}
	};

	public DownloadManager(Context context) {
		this.context = context;
	}

	public synchronized void addTask(String key, String url) {
		if (!runningTasks.containsKey(url)) {
			DownloadTask task = new DownloadTask(key, url, listener);
			runningTasks.put(url, task);
			task.start();
		}
	}

	public void continueTask(String key, String url) {
		addTask(key, url);
	}

	/**
	 * Removing before cancelling means the old thread's later end cannot affect the map. The
	 * thread itself stops only after its next chunk.
	 */
	public synchronized void pauseTask(String url) {
		DownloadTask task = runningTasks.remove(url);
		if (task != null) {
			task.cancel();
		}
	}

	public synchronized void pauseAllTask() {
		for (DownloadTask task : runningTasks.values()) {
			task.cancel();
		}
		runningTasks.clear();
	}

	public void deleteTask(String url) {
		if (url != null) {
			pauseTask(url);
			// The name follows the same url-to-name rule DownloadTask uses when writing, so this
			// deletes the partial or finished file.
			new File(StorageUtils.FILE_ROOT + NetworkUtils.getFileNameFromUrl(url)).delete();
		}
	}

	private synchronized void finish(DownloadTask task) {
		// The two-argument remove drops the entry only while it still maps to this task. An old
		// task that ends late therefore cannot evict a newer task started for the same url after a
		// pause.
		runningTasks.remove(task.getUrl(), task);
	}

	private void broadcast(DownloadTask task, int type) {
		for (String action : ACTIONS) {
			Intent intent = new Intent(action);
			intent.putExtra("key", task.getKey());
			intent.putExtra("type", type);
			if (type == 1) {
				intent.putExtra("contentType", task.getContentType());
				intent.putExtra("encoding", task.getEncoding());
			}
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}
}

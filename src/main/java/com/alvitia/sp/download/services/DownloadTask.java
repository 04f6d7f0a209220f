/*
 * Thread that fetches one url over HttpURLConnection and writes the body to a file under
 * StorageUtils.FILE_ROOT, named by NetworkUtils. It calls its listener in order: preDownload, then
 * updateProcess per chunk, then finishDownload or errorDownload. cancel only sets a flag, which is
 * checked between chunks. After a cancel no end event is sent.
 */
package com.alvitia.sp.download.services;

import com.alvitia.sp.download.error.DownloadException;
import com.alvitia.sp.download.utils.NetworkUtils;
import com.alvitia.sp.download.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载一个 URL 到 StorageUtils.FILE_ROOT，进度与结果交给监听器
 * @ClassName: DownloadTask
 */
public class DownloadTask extends Thread {

	private final String key;

	private final String url;

	private final DownloadTaskListener listener;

	private String contentType;

	private String encoding;

	/**
	 * Volatile because cancel is called from a different thread than run.
	 */
	private volatile boolean interrupt = false;

	public DownloadTask(String key, String url, DownloadTaskListener listener) {
		this.key = key;
		this.url = url;
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.preDownload(this);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Any status other than 200 becomes a DownloadException and so an errorDownload.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new DownloadException("HTTP " + connection.getResponseCode() + ": " + url);
			}
			// Content-Type: text/html; charset=utf-8 -> contentType text/html, encoding utf-8
			String[] typeParts = String.valueOf(connection.getContentType()).split(";");
			// With no Content-Type header, String.valueOf yields the text "null", which becomes
			// contentType. For "image/png", encoding stays null.
			contentType = typeParts[0].trim();
			for (int i = 1; i < typeParts.length; i++) {
				if (typeParts[i].trim().toLowerCase().startsWith("charset=")) {
					encoding = typeParts[i].trim().substring("charset=".length());
				}
			}

			File dir = new File(StorageUtils.FILE_ROOT);
			dir.mkdirs();
			InputStream input = connection.getInputStream();
			OutputStream output = new FileOutputStream(new File(dir, NetworkUtils.getFileNameFromUrl(url)));
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = input.read(buffer)) > 0) {
					// The flag is checked after a read but before the write. A cancelled task
					// therefore leaves the bytes written so far on disk and reports neither finish
					// nor error.
					if (interrupt) {
						return;
					}
					output.write(buffer, 0, count);
					listener.updateProcess(this);
				}
			} finally {
				input.close();
				output.close();
			}
			listener.finishDownload(this);
		} catch (Exception e) {
			if (!interrupt) {
				listener.errorDownload(this, e);
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * 停止下载，之后不再通知监听器
	 */
	public void cancel() {
		interrupt = true;
	}

	public String getKey() {
		return key;
	}

	public String getUrl() {
		return url;
	}

	public String getContentType() {
		return contentType;
	}

	public String getEncoding() {
		return encoding;
	}
}

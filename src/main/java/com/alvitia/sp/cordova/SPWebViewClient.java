package com.alvitia.sp.cordova;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.alvitia.sp.database.StorageDatabaseHelper;
import com.alvitia.sp.download.services.DownloadManager;
import com.alvitia.sp.download.utils.NetworkUtils;
import com.alvitia.sp.download.utils.StorageUtils;
import com.alvitia.sp.model.StorageModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.List;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Extends Cordova's CordovaWebViewClient. Each constructor calls init after super, so every
 * instance registers a receiver and opens the DAO.
 */
public class SPWebViewClient extends CordovaWebViewClient {
	
	private OrmLiteSqliteOpenHelper sqliteHelper;
	
	/**
	 * The same DAO is read and written by shouldInterceptRequest and by DownloadReceiver's status
	 * updates.
	 */
	private Dao<StorageModel, Integer> storageDao;
	
	private DownloadReceiver downloadReceiver;
	
	private DownloadManager downloadManager;

	public SPWebViewClient(CordovaInterface cordova) {
		super(cordova);
		
		init(cordova);
	}

	public SPWebViewClient(CordovaInterface cordova, CordovaWebView view) {
		super(cordova, view);
		
		init(cordova);
	}
	
	private void init(CordovaInterface cordova) {
		downloadManager = new DownloadManager(cordova.getActivity());
		downloadReceiver = new DownloadReceiver();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.alvitia.sp.plugin.webClient");

		// The receiver only gets intents sent through LocalBroadcastManager within this app
		// process.
		LocalBroadcastManager.getInstance(cordova.getActivity()).registerReceiver(downloadReceiver, filter);
		
		// storageDao is taken from the helper that OpenHelperManager returns for
		// StorageDatabaseHelper.
		sqliteHelper = OpenHelperManager.getHelper(cordova.getActivity(), StorageDatabaseHelper.class);
		
		try {
			storageDao = sqliteHelper.getDao(StorageModel.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// This is a static default for all HttpURLConnection instances in the process. It is
		// separate from the Apache client used for images.
		HttpURLConnection.setFollowRedirects(true);
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		// A null result hands the request back to the WebView. Only a cache hit or a successful
		// image fetch replaces it.
		WebResourceResponse result = null;
		
		// localdb://<host and path> is served from the local cache or fetched over http
		if (url.startsWith("localdb://")) {
			String httpUrl = url.replaceAll("localdb://", "http://");
			
			StorageModel model = new StorageModel();
			model.setUrl(httpUrl);
			model.setKey(httpUrl);
			model.setStatus("waiting");

			boolean isExists = isKeyExists(model.getKey());

			// A new key gets a waiting row and a download task before the row is read back below.
			if (!isExists) {
				try {
					storageDao.create(model);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				
				downloadManager.addTask(model.getKey(), model.getUrl());
			}
			
			// The row is read back after any insert. dbModel is only used when isExists is true,
			// because the && short-circuits first.
			StorageModel dbModel = modelForKey(model.getKey());
			
			if (isExists && "complete".equals(dbModel.getStatus())) {
				// The file path is FILE_ROOT plus the name NetworkUtils derives from the http URL.
				File f = new File(StorageUtils.FILE_ROOT + NetworkUtils.getFileNameFromUrl(model.getUrl()));
				
				try {
					FileInputStream inputFile = new FileInputStream(f);
					// The MIME type and encoding come from the row, where the finish broadcast
					// stored them.
					result = new WebResourceResponse(dbModel.getMimeType(), dbModel.getEncoding(), inputFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// If the file is missing although the row is complete, the superclass gets the
					// plain http URL.
					result = super.shouldInterceptRequest(view, httpUrl);
				}
			} else {
				// Any row that is not complete, whether new, waiting, loading or error, reaches
				// this addTask call.
				downloadManager.addTask(model.getKey(), model.getUrl());
				
				// images are fetched directly so the page can show them before the download finishes
				if (model.getUrl().endsWith(".png") || model.getUrl().endsWith(".jpg") || model.getUrl().endsWith(".jpeg")) {
					HttpGet get = new HttpGet(model.getUrl());
					
					HttpClient httpclient = new DefaultHttpClient();
					
					try {
						HttpResponse response = httpclient.execute(get);
						
						// Only a 200 response produces a result. Any other status leaves it null.
						if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
							HttpEntity httpEntity = response.getEntity();
							InputStream is = httpEntity.getContent();
							
							Header contentTypeHeader = response.getFirstHeader("Content-Type");
							String contentType = contentTypeHeader == null ? null : contentTypeHeader.getValue();
							
							// The encoding is passed as an empty string. The content type is null
							// when the Content-Type header is absent.
							result = new WebResourceResponse(contentType, "", is);
						}
					} catch (IOException e) {
						e.printStackTrace();
						
						// After an IO failure the WebView handles the request.
						result = null;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the first row whose key column equals key, or null when nothing matches or the query
	 * throws.
	 */
	private StorageModel modelForKey(String key) {
		StorageModel result = null;
		
		try {
			List<StorageModel> models = storageDao.queryForEq("key", key);
			
			if (models.size() > 0) {
				result = models.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns true when the key query finds at least one row. It returns false when it finds none
	 * or throws an SQLException.
	 */
	private boolean isKeyExists(String key) {
		boolean result = false;
		
		List<StorageModel> models = null;
		
		try {
			models = storageDao.queryForEq("key", key);
			
			if (models.size() > 0) {
				result = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Inner class whose updates go through the enclosing client's modelForKey and storageDao.
	 */
	public class DownloadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			handleIntent(intent);
		}

		private void handleIntent(Intent intent) {
			// The action check repeats the IntentFilter. A missing type extra reads as -1 and ends
			// in the default case.
			if (intent != null && intent.getAction().equals("com.alvitia.sp.plugin.webClient")) {
				int type = intent.getIntExtra("type", -1);
				
				// 1: download finished, 2: download started, 9: error
				switch (type) {
				case 1:
					String key = intent.getStringExtra("key");
					StorageModel model = modelForKey(key);
					// Broadcasts whose key has no row are dropped without changes.
					if (model == null) {
						break;
					}
					
					model.setStatus("complete");
					// The encoding and content type saved here are what the cache-hit branch
					// passes to WebResourceResponse.
					model.setEncoding(intent.getStringExtra("encoding"));
					model.setMimeType(intent.getStringExtra("contentType"));
					
					try {
						storageDao.update(model);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					break;
				case 2:
					String startedKey = intent.getStringExtra("key");
					StorageModel startedModel = modelForKey(startedKey);
					if (startedModel == null) {
						break;
					}
					
					startedModel.setStatus("loading");
					
					try {
						storageDao.update(startedModel);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					break;
				case 9:
					String failedKey = intent.getStringExtra("key");
					StorageModel failedModel = modelForKey(failedKey);
					if (failedModel == null) {
						break;
					}
					
					failedModel.setStatus("error");
					
					try {
						storageDao.update(failedModel);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			}
		}
		
	}
}

/*
 * Stores key/value records in an ORMLite SQLite table for a Cordova web app, and downloads the URL
 * attached to a record through DownloadManager. JavaScript calls arrive in execute, which picks a
 * handler by action name. Writes, removals and single pauses run on Cordova's thread pool, while
 * reads answer their callback directly. DownloadManager reports progress as local broadcasts to
 * DownloadReceiver, which updates the record's status and, on completion, raises a DOM event in
 * the web view. initialize must run first because it creates the DAO, the download manager and the
 * receiver; onDestroy unregisters the receiver and releases the helper.
 */
package com.alvitia.sp.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.alvitia.sp.cordova.SPIceCreamCordovaWebViewClient;
import com.alvitia.sp.cordova.SPWebViewClient;
import com.alvitia.sp.database.StorageDatabaseHelper;
import com.alvitia.sp.download.services.DownloadManager;
import com.alvitia.sp.download.utils.NetworkUtils;
import com.alvitia.sp.download.utils.StorageUtils;
import com.alvitia.sp.model.StorageModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record's status string moves between "waiting", "loading", "complete" and "error": setArgs and
 * pauseArgs write "waiting", the receiver writes the other three, and downloadAll, getArgs and
 * getAllArgs decide what to do from it.
 */
public class StoragePlugin extends CordovaPlugin  {
	/**
	 * These strings must equal the action names the JavaScript side passes to execute; any other
	 * name falls through to super.execute.
	 */
	private static final String SET = "set";
	private static final String GET = "get";
	private static final String GET_ALL = "getAll";
	private static final String DOWNLOAD_ALL = "downloadAll";
	private static final String PAUSE_ALL = "pauseAll";
	private static final String DOWNLOAD = "download";
	private static final String PAUSE = "pause";
	private static final String REMOVE = "remove";
	private static final String REMOVE_ALL = "removeAll";
	private static final String EXISTS = "exists";
	private static final String COUNT = "count";

	private DownloadManager downloadManager;
	private DownloadReceiver downloadReceiver;
	/**
	 * Obtained through OpenHelperManager.getHelper, which counts references, so the single
	 * releaseHelper call in onDestroy balances it.
	 */
	OrmLiteSqliteOpenHelper sqliteHelper;
	/**
	 * Assigned once in initialize; every handler and the receiver read and write records through
	 * it.
	 */
	private Dao<StorageModel, Integer> storageDao;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		downloadManager = new DownloadManager(cordova.getActivity());
		downloadReceiver = new DownloadReceiver();

		IntentFilter intentFilter = new IntentFilter();
		// This action must match the one handleIntent compares against, otherwise every download
		// broadcast is dropped there.
		intentFilter.addAction("com.alvitia.sp.plugin.StoragePlugin");
		LocalBroadcastManager.getInstance(cordova.getActivity()).registerReceiver(downloadReceiver, intentFilter);
		sqliteHelper = OpenHelperManager.getHelper(cordova.getActivity(), StorageDatabaseHelper.class);

		try {
			storageDao = sqliteHelper.getDao(StorageModel.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		webView.setWebViewClient(makeWebViewClient(cordova, webView));

	}

	private CordovaWebViewClient makeWebViewClient(CordovaInterface cordova, CordovaWebView cordovaWebView)
	{
		// Below API level 14 the plugin installs SPWebViewClient, otherwise
		// SPIceCreamCordovaWebViewClient, replacing the web view's existing client in both cases.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return new SPWebViewClient(cordova, cordovaWebView);
		else
			return new SPIceCreamCordovaWebViewClient(cordova, cordovaWebView);

	}

	@Override
	public void onDestroy() {		
		// The receiver is unregistered before the helper is released, so no late broadcast reaches
		// the DAO after release.
		LocalBroadcastManager.getInstance(cordova.getActivity()).unregisterReceiver(downloadReceiver);
		OpenHelperManager.releaseHelper();
		super.onDestroy();
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		// Only setArgs declares SQLException, and it is caught here and printed while execute
		// still returns true. JSONException from reading args propagates to Cordova. Set, remove,
		// pause and download send no plugin result at all.
		try {
			if (SET.equals(action)) {
				this.setArgs(args);
			} else if (GET.equals(action)) {
				this.getArgs(args, callbackContext);
			} else if (GET_ALL.equals(action)) {
				this.getAllArgs(args, callbackContext);
			} else if (REMOVE.equals(action)) {
				this.removeArgs(args);
			} else if (REMOVE_ALL.equals(action)) {
				this.removeAllArgs(args);
			} else if (PAUSE.equals(action)) {
				this.pauseArgs(args);
			} else if (PAUSE_ALL.equals(action)) {
				this.pauseAll();
			} else if (DOWNLOAD.equals(action)) {
				this.downloadArgs(args);
			} else if (DOWNLOAD_ALL.equals(action)) {
				this.downloadAll();
			} else if (EXISTS.equals(action)) {
				this.exists(args, callbackContext);
			} else if (COUNT.equals(action)) {
				this.count(args, callbackContext);
			} else {
				return super.execute(action, args, callbackContext);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Returns false both when no row has the key and when the query throws.
	 */
	private boolean isKeyExists(String key)
	{
		boolean isExists = false;
		List<StorageModel> existedModels;
		try {
			existedModels = storageDao.queryForEq("key", key);
			if (existedModels.size() > 0) {
				isExists = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return isExists;
	}

	/**
	 * Returns 0 when the key is absent or the query fails; with duplicate keys, the first row
	 * returned wins.
	 */
	private int idForKey(String key)
	{
		int id = 0;
		List<StorageModel> existedModels;
		try {
			existedModels = storageDao.queryForEq("key", key);
			if (existedModels.size() > 0) {
				id = existedModels.get(0).getId();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return id;
	}

	/**
	 * Returns null when the key is absent or the query fails; with duplicate keys, the first row
	 * returned wins.
	 */
	private StorageModel modelForKey(String key)
	{
		StorageModel model = null;
		List<StorageModel> existedModels;
		try {
			existedModels = storageDao.queryForEq("key", key);
			if (existedModels.size() > 0) {
				model = existedModels.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return model;
	}

	private List<StorageModel> modelForKeyPrefix(String keyPrefix)
	{
		List<StorageModel> allModels = new ArrayList<StorageModel>();
		// Backslashes are escaped first so the escapes added afterwards are not doubled; "a_b%"
		// becomes "a\_b\%" and then "a\_b\%%", which matches only keys that literally start with
		// "a_b%".
		String escapedKeyPrefix = keyPrefix.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
		try {
			if (keyPrefix != null && !keyPrefix.equals(""))
			{
				QueryBuilder<StorageModel, Integer> queryBuilder = storageDao.queryBuilder();
				// The prefix is bound as a parameter rather than spliced into the SQL, and ESCAPE
				// '\' makes SQLite treat the backslashes added above as escapes.
				queryBuilder.where().raw("`key` LIKE ? ESCAPE '\\'", new SelectArg(SqlType.STRING, escapedKeyPrefix));
				PreparedQuery<StorageModel> preparedQuery = queryBuilder.prepare();
				allModels = storageDao.query(preparedQuery);
			}
			else
			{
				// An empty prefix returns every record; this is how downloadAll and a blank
				// removeAll or count reach the whole table.
				allModels = storageDao.queryForAll();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return allModels;
	}

	/**
	 * Always answers OK, with true or false; a failed lookup reads as false.
	 */
	private void exists(JSONArray args, final CallbackContext callbackContext) throws JSONException {
		String key = args.getString(0);
		StorageModel result = this.modelForKey(key);
		if (result == null)
		{
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, false);
			callbackContext.sendPluginResult(pluginResult);
		}
		else
		{
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, true);
			callbackContext.sendPluginResult(pluginResult);
		}
	}

	/**
	 * Replies with the number of records whose key starts with args[0]; an empty prefix counts the
	 * whole table.
	 */
	public void count(JSONArray args, final CallbackContext callbackContext) throws JSONException {

		String keyPrefix = args.getString(0);
		List<StorageModel> allModels = this.modelForKeyPrefix(keyPrefix);
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, allModels.size());
		callbackContext.sendPluginResult(pluginResult);

	}

	private void downloadAll()
	{
		// Resumes every record not already loading or complete, which covers waiting and errored
		// downloads. Value-only records are stored as complete, so they are skipped.
		this.cordova.getThreadPool().execute(new Runnable() {
			public void run() {

				List<StorageModel> allModel = StoragePlugin.this.modelForKeyPrefix("");
				Iterator<StorageModel> it = allModel.iterator();

				while(it.hasNext()) {
					StorageModel model = it.next();
					if (!model.getStatus().equals("loading") && 
							!model.getStatus().equals("complete")) {
						StoragePlugin.this.downloadManager.continueTask(model.getKey(), model.getUrl());
					}
				}
			}
		});	
	}

	private void pauseAll()
	{
		// Unlike pauseArgs, this runs on the calling thread and leaves stored statuses unchanged.
		this.downloadManager.pauseAllTask();

	}

	private void pauseArgs(final JSONArray args)
	{
		this.cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				StorageModel model = null;
				try {
					String key = args.getString(0);
					model = StoragePlugin.this.modelForKey(key);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (model != null)
				{
					// The task is paused by URL, not key. The status goes back to "waiting" so
					// that a later downloadAll picks the record up again.
					StoragePlugin.this.downloadManager.pauseTask(model.getUrl());
					model.setStatus("waiting");
					try {
						StoragePlugin.this.storageDao.update(model);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Runs on the calling thread and only if the record exists. The stored status changes only
	 * when the receiver gets a broadcast.
	 */
	private void downloadArgs(final JSONArray args) throws JSONException
	{
		String key = args.getString(0);
		StorageModel model = this.modelForKey(key);
		if (model != null) {
			this.downloadManager.continueTask(model.getKey(), model.getUrl());
		}
	}

	public void removeAllArgs(JSONArray args) throws JSONException
	{
		// The prefix is read before going to the thread pool, so a missing argument raises
		// JSONException to execute. Each match then has its download task deleted by URL before
		// its row is deleted.
		final String key = args.getString(0);
		this.cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				List<StorageModel> allModels = StoragePlugin.this.modelForKeyPrefix(key);
				Iterator<StorageModel> it = allModels.iterator();
				while(it.hasNext()) {
					StorageModel model = it.next();
					StoragePlugin.this.downloadManager.deleteTask(model.getUrl());
					try {
						StoragePlugin.this.storageDao.deleteById(model.getId());
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		});	
	}

	private void removeArgs(final JSONArray args) throws JSONException
	{
		this.cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				String key = null;
				try {
					// If reading the key fails, it stays null and is still passed to the lookup.
					key = args.getString(0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				StorageModel model = StoragePlugin.this.modelForKey(key);
				if (model != null)
				{

					StoragePlugin.this.downloadManager.deleteTask(model.getUrl());
					try {
						StoragePlugin.this.storageDao.deleteById(model.getId());
					} catch (SQLException e) {
						e.printStackTrace();
					}

				}
			}
		});
	}

	/**
	 * Runs on the calling thread and reads each completed record's file inline. Records that are
	 * not complete, or that have no URL, are sent without file content.
	 */
	private void getAllArgs(JSONArray args, final CallbackContext callbackContext) throws JSONException
	{
		String key = args.getString(0);

		List<StorageModel> allModels = this.modelForKeyPrefix(key);
		final Iterator<StorageModel> it = allModels.iterator();
		List<JSONObject> jsonResults = new ArrayList<JSONObject>();

		while(it.hasNext()) {
			StorageModel model = it.next();

			if (model.getStatus().equals("complete") && 
					model.getUrl() != null && 
					model.getUrl().length() != 0)
			{
				model.setBase64Content(fileContentForKey(model.getUrl()));
			}
			jsonResults.add(new JSONObject(model.toMap()));
		}

		JSONArray jsonArray = new JSONArray(jsonResults);

		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonArray);
		callbackContext.sendPluginResult(pluginResult);

	}

	private void getArgs(JSONArray args, final CallbackContext callbackContext) throws JSONException
	{
		String key = null;
		try {
			key = args.getString(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StorageModel model = null;
		List<StorageModel> existedModels;
		try {
			existedModels = this.storageDao.queryForEq("key", key);
			// Only an exact single match is returned. With zero rows or duplicate keys, model
			// stays null and the reply carries a null payload, still with OK status.
			if (existedModels.size() == 1) {
				model = existedModels.get(0);

				if (model.getStatus().equals("complete") && 
						model.getUrl() != null && 
						model.getUrl().length() != 0)
				{
					model.setBase64Content(fileContentForKey(model.getUrl()));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (model != null)
		{
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, new JSONObject(model.toMap()));
			callbackContext.sendPluginResult(pluginResult);
		}
		else
		{
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, (String)null);
			callbackContext.sendPluginResult(pluginResult);
		}
	}

	/**
	 * Expects args as [key, value, url or null, unused, refresh]. For an existing record that is
	 * complete, a call with refresh false changes nothing, not even the value; otherwise the row
	 * is overwritten and the download queued again.
	 */
	private void setArgs(final JSONArray args) throws JSONException, SQLException
	{

		this.cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					String key = args.getString(0);

					String value = args.getString(1);
					if ( args.isNull(2) ) //没有url
					{
						StorageModel model = new StorageModel();
						model.setKey(key);
						model.setValue(value);
						model.setStatus("complete");
						if (!StoragePlugin.this.isKeyExists(key))
						{
							StoragePlugin.this.storageDao.create(model);
						}  
						else
						{
							// ORMLite's update writes every field of this fresh object under the
							// existing id, so stored fields not set here are not kept.
							model.setId(StoragePlugin.this.idForKey(key));
							StoragePlugin.this.storageDao.update(model);
						}
					}
					else
					{
						String url = args.getString(2);
						boolean refresh = false;
						// org.json's isNull is also true when the array has fewer than five
						// entries, so refresh defaults to false.
						if (!args.isNull(4)) {
							refresh = args.getBoolean(4);
						}
						StorageModel model = new StorageModel();
						model.setKey(key);
						model.setValue(value);
						model.setUrl(url);
						model.setStatus("waiting");
						if (!StoragePlugin.this.isKeyExists(key))
						{
							StoragePlugin.this.storageDao.create(model);
							// The row is created before the task is queued so that the receiver's
							// modelForKey can find it when broadcasts arrive.
							StoragePlugin.this.downloadManager.addTask(model.getKey(),model.getUrl());
						}  
						else
						{
							StorageModel existedModel = StoragePlugin.this.modelForKey(key);
							if (!existedModel.getStatus().equals("complete") || refresh) {
								model.setId(StoragePlugin.this.idForKey(key));
								StoragePlugin.this.storageDao.update(model);
								StoragePlugin.this.downloadManager.addTask(model.getKey(),model.getUrl());
							}
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private String fileContentForKey(String url)
	{
		// The file path is FILE_ROOT followed by the file name taken from the URL; a missing file
		// yields an empty string.
		File file = new File(StorageUtils.FILE_ROOT + NetworkUtils.getFileNameFromUrl(url));
		String base64Content = "";
		
		if(file.exists()) {

			//以字节流的方式读取文件
			try {
				FileInputStream input_file = new FileInputStream(file);
				// The buffer is sized from the file length and filled by a single read call.
				byte[] buf = new byte[(int) file.length()];

				input_file.read(buf);
				input_file.close();
				base64Content = Base64.encodeToString(buf, Base64.DEFAULT);
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return base64Content;
	}

	/**
	 * LocalBroadcastManager delivers to this receiver on the main thread, so its DAO updates and
	 * loadUrl calls run there.
	 */
	public class DownloadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			handleIntent(intent);
		}


		private void handleIntent(Intent intent)
		{
			if (intent == null || !intent.getAction().equals("com.alvitia.sp.plugin.StoragePlugin")) {
				return;
			}
			// A missing extra gives -1, and types other than 1, 2 and 9 are ignored.
			int type = intent.getIntExtra("type", -1);
			switch (type) {

			// Marks the record complete, stores the encoding and content type from the broadcast,
			// and then notifies the page. The event is dispatched even if the update threw.
			case 1:
			{
				String key = intent.getStringExtra("key");
				StorageModel model = StoragePlugin.this.modelForKey(key);
				if (model == null) {
					break;
				}
				model.setStatus("complete");
				model.setEncoding(intent.getStringExtra("encoding"));
				model.setMimeType(intent.getStringExtra("contentType"));
				try {
					StoragePlugin.this.storageDao.update(model);
				} catch (SQLException e1) {
					e1.printStackTrace();
				}

				Map <String, String> detail = new HashMap<String, String>();
				detail.put("status", "complete");
				detail.put("key", model.getKey());
				JSONObject json = new JSONObject(detail);
				String jsonString = json.toString();
				// JSONObject.toString escapes the key, so the detail is embedded as a valid object
				// literal inside the script.
				String js = "(function () {var event = new CustomEvent('com.alvitia.sp.storage.onContentDownloadComplete', {'detail': " + jsonString + "}); document.dispatchEvent(event); })();";
				StoragePlugin.this.webView.loadUrl("javascript: " + js);
			}
			break;
			// Marks the record as loading, which excludes it from downloadAll; the page is not
			// notified.
			case 2:
			{
				String key = intent.getStringExtra("key");
				StorageModel model = StoragePlugin.this.modelForKey(key);
				if (model == null) {
					break;
				}
				model.setStatus("loading");
				try {
					StoragePlugin.this.storageDao.update(model);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			break;

			// Marks the record as errored; because the status is neither loading nor complete, the
			// next downloadAll retries it.
			case 9:
			{
				String key = intent.getStringExtra("key");
				StorageModel model = StoragePlugin.this.modelForKey(key);
				if (model == null) {
					break;
				}
				model.setStatus("error");
				try {
					StoragePlugin.this.storageDao.update(model);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			break;
			}
		}
	}

}

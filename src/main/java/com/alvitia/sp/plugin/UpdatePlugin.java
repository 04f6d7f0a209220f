/*
 * Downloads an update APK for a Cordova page and starts its install. The "download" action checks
 * that external storage is mounted, fetches the URL in the first argument into a temporary file,
 * and shows notification progress in steps of at least 5%. It then copies the file to a fixed path
 * on external storage and opens the installer. The notification builder, the manager and
 * lastProgress are fields set up in initialize and shared by every download. All notify and cancel
 * calls use id 0.
 */
package com.alvitia.sp.plugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.bradador.badminton.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.http.Header;
import org.json.JSONException;

public class UpdatePlugin extends CordovaPlugin {

    private static final String DOWNLOAD_ACTION = "download";

    private RemoteViews remoteViews;
    private Notification downNotification;
    private NotificationCompat.Builder mBuilder;
    private PendingIntent pendingIntent;
    private static int NOTIFICATION_ID = R.layout.download;
    private NotificationManager notificationManager;
    /**
     * Starts at -5 so the first progress callback at 0% passes the 5-point check (0 - (-5) = 5)
     * and shows the notification.
     */
    private int lastProgress = -5;
    /**
     * Overwritten by each execute call.
     */
    CallbackContext callbackContext;


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        notificationManager = (NotificationManager) cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        downNotification = new Notification(android.R.drawable.stat_sys_download, "", System.currentTimeMillis());
        downNotification.flags = Notification.FLAG_AUTO_CANCEL;
        remoteViews = new RemoteViews(cordova.getActivity().getPackageName(), R.layout.download);

        pendingIntent = PendingIntent.getActivity(cordova.getActivity(), 0, new Intent(Intent.ACTION_VIEW), PendingIntent.FLAG_UPDATE_CURRENT);
        downNotification.contentView = remoteViews;
        downNotification.contentIntent = pendingIntent;

        //  v4 兼容
        mBuilder = new NotificationCompat.Builder(cordova.getActivity());
        mBuilder.setContentTitle("啪啪打球")
                .setContentText("正在下载")
                .setSmallIcon(android.R.drawable.stat_sys_download);

    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Stays false for any action other than download, so Cordova reports that action as not
        // handled.
        boolean result = false;
        this.callbackContext = callbackContext;
        /**
         * 下载
         */
        if (DOWNLOAD_ACTION.equals(action)) {
            result = true;
            //检查sdcard是否挂载
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // The storage check fails with an error, yet returns true because the action
                // itself was recognised.
                callbackContext.error("SD卡不存在");
                return result;
            }
            String url = args.getString(0);
            AsyncHttpClient client = new AsyncHttpClient();
            Context ctx = cordova.getActivity().getApplicationContext();
            client.get(url, new FileAsyncHttpResponseHandler(ctx) {
                @Override
                public void onStart() {
                }

                @Override
                public void onProgress(int bytesWritten, int totalSize) {
                    super.onProgress(bytesWritten, totalSize);
                    // A total of zero or less means the length is unknown, so no percentage can be
                    // computed and the update is skipped.
                    if (totalSize <= 0) {
                        return;
                    }
                    // The long cast keeps the product from overflowing int: 30,000,000 bytes times
                    // 100 exceeds 2^31-1. For example, 5,242,880 of 20,971,520 bytes gives 25.
                    int progress = (int) ((long) bytesWritten * 100 / totalSize);
                    String downloadStatus = "正在下载：" + progress + "%";
                    // Only a change of 5 points or more updates the notification, which limits
                    // notify calls to about 21 per download.
                    if (progress - lastProgress >= 5) {
                        lastProgress = progress;
                        mBuilder.setProgress(100, progress, false);
                        mBuilder.setContentText(downloadStatus);
                        notificationManager.notify(0,
                                mBuilder.build());
                    }
                    // At 100% the bar is removed and the text switches to done. lastProgress is
                    // reset to 0, so a later download's first update appears at 5%.
                    if (progress == 100) {
                        lastProgress = 0;
                        mBuilder.setContentText("下载成功")
                                .setProgress(0, 0, false);
                        notificationManager.notify(0,
                                mBuilder.build());
                    }



                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {


                    // Removes the progress notification before reporting the error.
                    notificationManager.cancel(0);
                    callbackContext.error("下载失败");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    String pkg_name = cordova.getActivity().getPackageName();

                    // The APK goes in a "papa" folder under external storage, created here if it
                    // is missing.
                    String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    String apk_dir = absolutePath + "/papa/";
                    File downloadDir = new File(apk_dir);
                    if (!downloadDir.exists() || !downloadDir.isDirectory()) {
                        downloadDir.mkdir();
                    }
                    // The name depends only on the package, so each download overwrites the last.
                    // For example, package a.b gives <storage>/papa/a.b.apk.
                    String apk_path = apk_dir + pkg_name + ".apk";
                    File apk_file = new File(apk_path);

                    InputStream is = null;
                    OutputStream out = null;
                    try {
                        is = new FileInputStream(file);
                        out = new FileOutputStream(apk_file);
                        int count;
                        byte[] buffer = new byte[1024];
                        // Copies in 1 KB chunks until read returns no more bytes.
                        while ((count = is.read(buffer)) > 0) {
                            out.write(buffer, 0, count);
                        }
                        is.close();
                        out.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        notificationManager.cancel(0);
                        callbackContext.error("下载失败");
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        notificationManager.cancel(0);
                        callbackContext.error("下载失败");
                        return;
                    } finally {
                        // Closes the streams again without throwing, which covers the exception
                        // paths that skip the explicit close calls.
                        AsyncHttpClient.silentCloseInputStream(is);
                        AsyncHttpClient.silentCloseOutputStream(out);
                    }

                    // A VIEW intent on the file URI with the APK MIME type hands the file to the
                    // package installer.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(apk_file),
                            "application/vnd.android.package-archive");
                    cordova.getActivity().startActivity(intent);

                    notificationManager.cancel(0);
                    // Reports success once the installer has been launched, not once the install
                    // has finished.
                    callbackContext.success();
                }
            });


        }

        return result;
    }
}

/*
 * Compares the installed app's version code with one read from a JSON document fetched over HTTP,
 * and drives the update flow around that comparison. Local and remote version data sit in static
 * fields. loadRemoteVersion resets and refills the remote fields, which the getters,
 * isUpdateAvailable and showUpdateDialog then read. checkForUpdates starts an UpdateCheckThread
 * with a handler on the calling thread's looper. showDownloadDialog starts an ApkDownloadThread
 * with a progress dialog.
 */
package com.symevan.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.symevan.CancelDialogListener;
import com.symevan.ApkDownloadThread;
import com.symevan.UpdateCheckThread;
import com.symevan.UpdateNowListener;

import java.io.File;

import org.json.JSONObject;

/**
 * <p>
 * Description: 版本检测工具类
 * </p>
 */
public final class VersionUtils {
	// 本地版本号和名称,避免重复
    private static int cachedLocalVersionCode ;
    private static String cachedLocalVersionName ;
    // 缓存远程版本号和名称口,避免重复
    private static int cachedRemoteVersionCode;
    private static String cachedRemoteVersionName;
    // 描述
    private static String remoteDescription;
    // 远程APK的下载地址和文件名
    private static String apkUrl ;
    private static String apkFile ;
    
    public static int getCachedRemoteVersionCode() {
    	return cachedRemoteVersionCode;
    }
    public static String getApkUrl() {
    	return apkUrl;
    }
    public static String getApkFile() {
    	return apkFile;
    }
	/**
     * 本地版本
     * 
     * 
     * @param context
     * @return
     */
    public static int getLocalVersionCode(Context context) {
        return getLocalVersionCode(context, context.getPackageName());
    }

    /**
     * 获取指定包名本地版本code
     * 
     * 
     * @param context
     * @param packageName
     * @return
     */
    public static int getLocalVersionCode(Context context, String packageName) {
        // Only a positive code counts as cached, so a failed lookup, stored as -1, is retried on
        // the next call. The cache ignores packageName: once filled, the same code is returned for
        // any package.
        if (cachedLocalVersionCode > 0) {
            return cachedLocalVersionCode;
        }

        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            cachedLocalVersionCode = packageInfo.versionCode;
        } catch (NameNotFoundException e) {
            cachedLocalVersionCode = -1;
        }

        return cachedLocalVersionCode;
    }

    /**
     * 获取当前版本Name
     * 
     * 
     * @param context
     * @return
     */
    public static String getLocalVersionName(Context context) {
        return getLocalVersionName(context, context.getPackageName());
    }

    /**
     * 获取指定包名当前版本Name
     * 
     * 
     * @param context
     * @param packageName
     * @return
     */
    public static String getLocalVersionName(Context context, String packageName) {
        // The name is cached the same way: only a non-empty name is reused, and the package name
        // is not part of the cache.
        if (cachedLocalVersionName != null && !"".equals(cachedLocalVersionName)) {
            return cachedLocalVersionName;
        }

        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            cachedLocalVersionName = packageInfo.versionName;
        } catch (NameNotFoundException e) {

        	cachedLocalVersionName = "";
        }

        return cachedLocalVersionName;
    }

    /**
     * 获取远程版本号
     * 
     * 
     * @return
     */
    public static int getRemoteVersionCode(Context context, String url) {
        // A positive cached code skips the network. Otherwise loadRemoteVersion runs on the
        // calling thread and leaves -1 if it fails.
        if (cachedRemoteVersionCode > 0) {
            return cachedRemoteVersionCode;
        }
        loadRemoteVersion(context, url);
        return cachedRemoteVersionCode;
    }

    /**
     * 获取远程版本name
     * 
     * 
     * @param url
     * @return
     */
    public static String getRemoteVersionName(Context context,String url) {
        if (cachedRemoteVersionName != null && !"".equals(cachedRemoteVersionName)) {
            return cachedRemoteVersionName;
        }
        loadRemoteVersion(context, url);
        return cachedRemoteVersionName;
    }

    /**
     * 检测远程服务版本号和名称
     * 
     * 
     * @param url
     */
    @SuppressWarnings("deprecation")
	private static void loadRemoteVersion(Context context, String url) {
        // Resetting first means an early return or an exception leaves code -1 and an empty name,
        // description and URL.
        cachedRemoteVersionCode = -1;
        cachedRemoteVersionName = "";
        remoteDescription = "";
        apkUrl = "";

        if (url == null || "".equals(url) || !NetUtils.isNetworkAvailable(context)) {
            return;
        }
        // 查询最新版本信息
        Uri uri = Uri.parse(url);
        try {
            // Port -1 means the URL gave none; https then uses 443 and any other scheme uses 80.
            int port = uri.getPort() == -1 ? ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80) : uri.getPort();
            String data = NetUtils.getString(uri.getScheme(), uri.getHost(), port,
                    appendDateParam(uri.getEncodedQuery() == null ? uri.getPath() : uri.getPath() + "?" + uri.getEncodedQuery()));
            if (data != null && !"".equals(data.trim())) {
                JSONObject jsonObj = new JSONObject(data);
                // Keys are read in order, and a missing key throws, which the catch below handles.
                // Fields read before it keep their values; without "description", the code, name,
                // apkFile and apkUrl are set and the description stays "".
                cachedRemoteVersionCode = jsonObj.getInt("versionCode");
                cachedRemoteVersionName = jsonObj.getString("versionName");
                apkFile = jsonObj.getString("apkFile");
                apkUrl = jsonObj.getString("apkUrl");
                remoteDescription = jsonObj.getString("description");
            }
        } catch (Exception e) {
            Log.e("VersionUtils", "On loadRemoteVersion", e);
        }
    }

    /**
     * 检测当前版本是否需要更新
     * 
     * 
     * @param context
     * @param packageName
     * @param url
     * @return
     */
    public static boolean isUpdateAvailable(Context context, String packageName,String url) {
        int localVersionCode = getLocalVersionCode(context,packageName);
        int remoteVersionCode = getRemoteVersionCode(context, url);
        // -1 means the remote load failed, so no update is reported. Otherwise an update exists
        // only when the local code is lower, so local 5 and remote 7 give true.
        if (remoteVersionCode == -1) {
            return false;
        } else {
            return localVersionCode < remoteVersionCode;
        }
    }

    /**
     * 校验版本
     * 
     * @param context
     */
    public static void checkForUpdates(Context context,String url) {
    	checkForUpdates(context,context.getPackageName(), url);
    }
    
    
    /**
     * 校验版本
     * 
     * @param context
     */
    public static void checkForUpdates(Context context,String packageName, String url) {
        // The handler is bound to the calling thread's looper, so the caller needs one, such as
        // the main thread's. The started thread receives this handler.
        Handler handler = new Handler(Looper.myLooper());
        
        UpdateCheckThread updateCheckThrd = new UpdateCheckThread(context,packageName, url,handler);
        updateCheckThrd.start();
    }

    /**
     * 显示更新对话框
     * 
     * 
     * @param context
     */
    public static void showUpdateDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Reads the cached remote name and description, so a remote load must have run first. The
        // message is "V" plus the name, followed by the description on a new line when it is
        // non-empty.
        builder.setTitle( "New version V" + cachedRemoteVersionName);
        StringBuffer msg = new StringBuffer();
        msg.append("V"+cachedRemoteVersionName);
        if (remoteDescription != null && !"".equals(remoteDescription)) {
            msg.append("\n");        
            msg.append(remoteDescription);
        }
        builder.setMessage(msg.toString());
        // 点击升级
        builder.setPositiveButton("Update Now",
                new UpdateNowListener(context));
        // 点击取消
        builder.setNegativeButton("Cancel", new CancelDialogListener());
        builder.show();
    }

    /**
     * 显示旧版本下自定的下载Dialog
     * 
     * 
     * @param context
     */
    public static void showDownloadDialog(Context context) {
        ProgressDialog progressDlg = new ProgressDialog(context);
        progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDlg.setTitle("Downloading");
        progressDlg.setMessage("");
        progressDlg.setIndeterminate(false);
        progressDlg.setCancelable(true);
        // 显示
        progressDlg.show();

        ApkDownloadThread apkDownloadThrd = new ApkDownloadThread(progressDlg,context);
		apkDownloadThrd.start();

    }

    /**
     * 更新APK
     * 
     * 
     * @param file
     * @return 安装程序是否执行成功.
     */
    public static boolean installApk(Context context,File file) {
        if (file == null || !file.exists() || !file.isFile()) {
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + file.toString()),
                "application/vnd.android.package-archive");
        context.startActivity(intent);

        return true;
    }
    
    /**
     * 在 url 地址，添加日期参数，防止缓存
     * @param url
     * @return
     */
    public static String addDateParam(String url) {
        return appendDateParam(url);
    }
    /**
     * 在 url 地址，添加日期参数，防止缓存
     * @param url
     * @return
     */
    private static String appendDateParam(String url) {
         StringBuffer sb = new StringBuffer();
         sb.append(url);
         // A "?" at index 1 or later means a query exists, so the parameter is joined with "&";
         // otherwise "?" starts the query. For example, "/v.json" becomes "/v.json?i_mp_date="
         // plus the current milliseconds.
         if (sb.indexOf("?") > 0) {
        	 sb.append("&i_mp_date=");
         } else {
        	 sb.append("?i_mp_date=");
         }
         sb.append(System.currentTimeMillis());
         return sb.toString();
     }
    
}

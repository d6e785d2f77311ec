/*
 * Static helpers for HTTP over the Apache HttpClient API: a connectivity check, a file upload by
 * POST, and GET requests built from scheme, host, port, path and query parameters. Every getString
 * overload ends in the List version. That version relaxes StrictMode's thread policy, builds a
 * fresh client for each call, runs the GET on the calling thread, shuts the client down and
 * returns the trimmed body. getMap then splits that body into key/value pairs.
 */
package com.symevan.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import com.symevan.KeyStoreSslSocketFactory;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * 网络公共服务包
 */
public final class NetUtils {
    private static final String TAG = "NetUtils";

    /**
     * Both timeouts are 60000 ms, one for opening the connection and one for waiting on socket
     * data.
     */
    private static final int TIMEOUT_SOCKET = 1000 * 60;
    private static final int TIMEOUT_CONNECTION = 1000 * 60;

    private static final int BUFFER_SIZE = 1024 * 8;

    public static final String SCHEME_HTTP = "http";
    public static final String SCHEME_HTTPS = "https";

    /**
     * 获取网络状态
     * 
     * @param context
     * @return 网络是否可用(true:可用，false:不可用)
     */
    public static boolean isNetworkAvailable(Context context) {
    	// Returns false when the service is missing or no network is active; otherwise the active
    	// network's own availability flag decides.
    	ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null || connectivity.getActiveNetworkInfo() == null) {
            return false;
        }
        return connectivity.getActiveNetworkInfo().isAvailable();
    }

    /**
     * 文件上传
     * 
     * @param url
     *            上传路径
     * @param file
     *            上传的文件
     * @return true:服务器端接收文件成功;
     */
    public static boolean postFile( String url, File file) throws IOException {
        // 实例化一个默认的HttpClient实例
        HttpClient httpclient = new DefaultHttpClient();

        HttpPost httppost = new HttpPost(url);

        httppost.setEntity(new FileEntity(file, "binary/octet-stream"));

        HttpResponse response = httpclient.execute(httppost);
        // Only status 200 counts as success, so 201 or 404 give false. A failed connection throws
        // IOException to the caller.
        if (response != null) {
            int statuscode = response.getStatusLine().getStatusCode();
            httpclient.getConnectionManager().shutdown();
            return statuscode == 200;
        }
        return false;
    }

    /**
     * 创建URI对象的请求，返回Map对象的响应. url对呀参数自动编码.
     * 
     * @param scheme
     *            网址类型.
     * @param authority
     *            主机地址. (如：apache.org).
     * @param port
     *            连接端口.
     * @param path
     *            uri 路经, 如: /download.html.
     * @param params
     *            查询参数. 可为null, key/value对作为查询参数.
     * @return 键值对，如果响应为空返回null。
     */
    public static Map getMap(String scheme, String authority, int port, String path, Map params)
            throws IOException, URISyntaxException {
        String data = getString(scheme, authority, port, path, params);
        // getString returns "" for an empty body, so this check is what turns an empty response
        // into a null map.
        if (data == null || "".equals(data)) {
            return null;
        }

        data = data.trim();
        // Each "&" piece is split on "=". One "=" gives a key and value, and no "=" gives a key
        // mapped to null. "d=" also gives null, because split drops trailing empty strings, and
        // two or more "=" drop the piece. For example, "a=1&b&c=2=3" gives {a=1, b=null}. Values
        // are not URL-decoded, and a repeated key keeps its last value.
        String[] datas = data.split("&");
        Map map = new HashMap();
        String[] trs = null;
        for (String tr : datas) {
            trs = tr.split("=");
            if (trs != null && trs.length == 2) {
                map.put(trs[0], trs[1]);
            } else if (trs != null && trs.length == 1) {
                map.put(trs[0], null);
            }
        }

        return map;
    }

    /**
     * 创建URI对象的请求，返回字符串的响应.
     * 
     * @param scheme
     *            网址类型.
     * @param authority
     *            主机地址. (如：apache.org).
     * @param port
     *            连接端口.
     * @param path
     *            uri 路经, 如: /download.html.
     * @return 去除首尾空白的响应字符串。
     */
    public static String getString(String scheme, String authority, int port, String path)
            throws IOException, URISyntaxException {
    	// The null is cast to List so the call resolves to the List overload instead of the Map
    	// one.
    	return getString(scheme, authority, port, path, (List) null);
    }

    /**
     * 创建URI对象的请求，返回字符串的响应. url对呀参数自动编码.
     * 
     * @param scheme
     *            网址类型.
     * @param authority
     *            主机地址. (如：apache.org).
     * @param port
     *            连接端口.
     * @param params
     *            查询参数. 可为null, key/value对作为查询参数.
     * @param path
     *            uri 路经, 如: /download.html.
     * @return 去除首尾空白的响应字符串。
     */
    public static String getString(String scheme, String authority, int port, String path, Map params)
            throws IOException, URISyntaxException {
        return getString(scheme, authority, port, path, toPairs(params));
    }

    /**
     * 创建URI对象的请求，返回字符串的响应.url对呀参数自动编码.
     * 
     * @param scheme
     *            网址类型.
     * @param authority
     *            主机地址. (如：apache.org).
     * @param port
     *            连接端口.
     * @param path
     *            uri 路经, 如: /download.html.
     * @param params
     *            查询参数. 可为null, key/value对作为查询参数.
     * @return 去除首尾空白的响应字符串，响应为空时返回空字符串。
     */
    public static String getString(String scheme, String authority, int port, String path,
            List params) throws IOException, URISyntaxException {
        // Runs first so that StrictMode, where present, does not reject network access on the
        // calling thread.
        initThreadPolicy();

        HttpParams httpParams = createHttpParams();
        DefaultHttpClient httpClient = createHttpClient(scheme, httpParams, port);
        HttpGet get = new HttpGet(createURI(scheme, authority, port, path, params));
        ResponseHandler responseHandler = new BasicResponseHandler();
        // BasicResponseHandler returns the body for statuses below 300 and throws
        // HttpResponseException, an IOException, for 300 and above.
        String val = (String) httpClient.execute(get, responseHandler);
        // Each call builds its own client and connection manager, so this shutdown releases that
        // call's connections.
        httpClient.getConnectionManager().shutdown();
        if (val == null || "".equals(val)) {
            return "";
        }
        return val.trim();
    }

    /**
     * 如果程序是运行在SDK 2.3或更高，则通过反射设置非常宽松的策略(StrictMode.ThreadPolicy.LAX).
     */
    private static void initThreadPolicy() {
    	
    	if ( DeviceUtils.getSDKVersion() >= Build.VERSION_CODES.GINGERBREAD) {
    		
	        try {
	        	
				// StrictMode is reached by reflection. Any failure is swallowed, and the request
				// proceeds under the current policy.
				Class<?> strictModeClass = Class.forName("android.os.StrictMode");
		        Class threadPolicyClasss = Class.forName("android.os.StrictMode$ThreadPolicy");

				Object policyObj = threadPolicyClasss.getField("LAX").get(null);
				Method method = strictModeClass.getMethod("setThreadPolicy", threadPolicyClasss);
				method.invoke(null, policyObj);

			} catch (Exception e) {
			}
    	}
    }

    /**
     * Returns null for a null or empty map, which createURI treats as no query. Entries with a
     * null or "" value are skipped. Keys and values are cast to String, so any other type throws
     * ClassCastException.
     */
    private static List toPairs(Map params) {
        if (params == null || params.isEmpty()) {
            return null;
        }
        List qparams = new ArrayList();
        String k = null;
        for (Object key : params.keySet()) {
            k = (String) key;
            if (params.get(k) != null && !"".equals(params.get(k))) {
                qparams.add(new BasicNameValuePair(k, (String) params.get(k)));
            }
        }
        return qparams;
    }

    private static URI createURI(String scheme, String authority, int port, String path,
            List params) throws URISyntaxException {
        URI uri;
        if (params != null && !params.isEmpty()) {
            // URLEncodedUtils encodes pairs as UTF-8 form data, so (q, "a b") and (n, "1") give
            // "q=a+b&n=1".
            String qry = URLEncodedUtils.format(params, HTTP.UTF_8);
            uri = URIUtils.createURI(scheme, authority, port, path, qry, null);
        } else {
            uri = URIUtils.createURI(scheme, authority, port, path, null, null);
        }
        return uri;
    }

    private static HttpParams createHttpParams() {
        HttpParams params = new BasicHttpParams();

        // Use HTTP/1.1
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

        // Set the content charset and the user agent.
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        HttpProtocolParams.setUseExpectContinue(params, true);
        HttpProtocolParams.setUserAgent(params, "MeneameAndroid/0.1." + 6);

        // Connection pool limits, stale checking and timeouts
        ConnPerRoute connPerRoute = new ConnPerRouteBean(20);
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
        ConnManagerParams.setMaxTotalConnections(params, 100);
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, NetUtils.TIMEOUT_CONNECTION);
        HttpConnectionParams.setSoTimeout(params, NetUtils.TIMEOUT_SOCKET);
        HttpConnectionParams.setSocketBufferSize(params, NetUtils.BUFFER_SIZE);

        return params;

    }

    private static DefaultHttpClient createHttpClient(String scheme, HttpParams params, int port) {
        // set scheme registry
        SchemeRegistry registry = new SchemeRegistry();
        // https scheme
        if (SCHEME_HTTPS.equalsIgnoreCase(scheme)) {
            KeyStore trustStore;
            try {
                // A fresh keystore of the platform's default type is loaded with a null stream and
                // password and handed to KeyStoreSslSocketFactory.
                trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);
                SSLSocketFactory sf = new KeyStoreSslSocketFactory(trustStore);

                // The browser-compatible verifier lets a wildcard certificate name cover
                // subdomains at any depth, so *.a.com matches x.y.a.com.
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                registry.register(new Scheme(SCHEME_HTTPS, sf, port));
            } catch (Exception e) {
                Log.e(TAG, "Create SSLSocketFactory: " + e.getMessage());
            }

        } else {
            // http scheme
            final SocketFactory sf = PlainSocketFactory.getSocketFactory();
            registry.register(new Scheme(SCHEME_HTTP, sf, port));
        }

        ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);

        DefaultHttpClient httpClient = new DefaultHttpClient(manager, params);
        return httpClient;
    }

}

/*
 * Sends HTTP requests and reads the whole response body as UTF-8 text, then returns it as a JSON
 * object, a JSON array or the raw string. Each request method opens its connection into the shared
 * mHttpURLConnection field and disconnects in a finally block, so connectionDisconnect and
 * manualTimeout act on whichever request is current. On failure a method logs the exception,
 * stores an error code in mExceptionCode and returns null. Callers that get null read the reason
 * through getExceptionCode. isNetworkAvailable is a separate precheck that uses the Context given
 * to the constructor.
 */
package com.jalratix.swipe.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;
import android.util.Log;

import com.jalratix.swipe.core.Manager;
import com.jalratix.swipe.data.Constants;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles one request at a time, because every request method replaces
 * mHttpURLConnection, mInputStream and mJson, so two overlapping calls on the same instance would
 * overwrite or disconnect each other.
 */
public class HttpConnectionHelper {
	
	private Manager mManager;

	private InputStream mInputStream;
	
	private HttpURLConnection mHttpURLConnection;
	
	/**
	 * Raw body of the last response read, with a newline appended after each line.
	 */
	private String mJson;
	
	private JSONObject mJsonObject;
	
	/**
	 * Starts at 500 and is overwritten only by a failure, so after a successful call it still
	 * holds the previous value.
	 */
	private int mExceptionCode;
	
	private Context mContext;
	
	public HttpConnectionHelper(Context context) {
		mManager = Manager.getInstance();
		mExceptionCode = 500;
		mContext = context;
	}
	
	/****************************************************
	 * 
	 * Check is Internet Available
	 * 
	 ****************************************************/
    public boolean isNetworkAvailable() {
    	
    	boolean isAvailable = false;
    	
    	// getActiveNetworkInfo returns null when no network is active, so the null check must come
    	// before isAvailable; a network that exists but reports itself unavailable also gives
    	// false.
    	ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    	
    	if (networkInfo != null && networkInfo.isAvailable()) {
    		isAvailable = true;
    	}
    	
        return isAvailable;
    }
    
		
	/***************************************************** 
	 * 
	 * Disconnect the current connection after 20 seconds
	 * 
	 *****************************************************/
	
	public void manualTimeout(){
		// Counts down 20000 ms with a tick every 1000 ms, and only onFinish acts. The timer is not
		// tied to any particular request, so 20 seconds after this call it disconnects whatever
		// connection is current, or does nothing if none is open.
		new CountDownTimer(20000, 1000) {

			public void onTick(long millisUntilFinished) {

			}

			public void onFinish() {

				connectionDisconnect();
			}
		}.start();
	
	}
	
	/**************************************************** 
	 * 
	 * disconnect
	 * 
	 *****************************************************/
	public void connectionDisconnect() {
		// After the first call the field is null, so repeated calls do nothing; this is why both
		// the catch blocks and finally can call it.
		if (mHttpURLConnection != null) {
			mHttpURLConnection.disconnect();
			mHttpURLConnection = null;
			mInputStream = null;
		}
	}
	
	/**************************************************** 
	 * 
	 * Get JSon Response
	 * 
	 *@param url - POST Url, requestBody - JSON body
	 *
	 *****************************************************/
	public JSONObject getConnection(String url, JSONObject requestBody) {

		// Returns the parsed object, or null on any failure with mExceptionCode set. A null
		// requestBody still sends a POST, just with no body.
		JSONObject jsonObject = null;
		
		try {

			if (requestBody != null) {			    
				requestBody.toString();
			}
			
			// A malformed URL throws MalformedURLException, an IOException subclass, so it ends up
			// in the IOException catch.
			URL urlToConnect = new URL(url);
			
			mHttpURLConnection = (HttpURLConnection) urlToConnect.openConnection();
			// The read timeout applies to each blocking read, not to the whole request; when it
			// expires, SocketTimeoutException is recorded as the network-timeout code.
			mHttpURLConnection.setReadTimeout(20000);
			mHttpURLConnection.setConnectTimeout(30000);
			mHttpURLConnection.setUseCaches(false);			
			mHttpURLConnection.setRequestProperty("Cache-Control", "no-cache");
			mHttpURLConnection.setRequestProperty("Content-Type","application/json");
			mHttpURLConnection.setRequestProperty("Accept", "application/json");
			mHttpURLConnection.setRequestProperty("Connection", "close");

			// This sets a process-wide property, so after the first request no URL connection in
			// the process reuses sockets; this matches the Connection: close header above.
			System.setProperty("http.keepAlive", "false");
			
			mHttpURLConnection.setRequestMethod("POST");
			if (requestBody != null) {
				// Fixed-length mode needs the byte count of the UTF-8 encoding, not the character
				// count: {"n":"é"} is 9 characters but 10 bytes. It must be set before connect.
				byte[] outputBytes = requestBody.toString().getBytes("UTF-8");
				mHttpURLConnection.setFixedLengthStreamingMode(outputBytes.length);
			}
			 
			mHttpURLConnection.setDoInput(true);
			mHttpURLConnection.setDoOutput(true);

			mHttpURLConnection.connect();

			if (requestBody != null) {
				// Writes the same string that was measured above, in the same encoding, so the
				// bytes sent match the declared length.
				OutputStreamWriter os = new OutputStreamWriter(mHttpURLConnection.getOutputStream(), "UTF-8");
				os.write(requestBody.toString());
				os.flush();
				os.close();
			}

			// For an HTTP error status, getInputStream throws an IOException, so such responses
			// end in the IOException catch and return null.
			mInputStream = mHttpURLConnection.getInputStream();
				
			if (mInputStream == null){
				throw new IOException();
			}
			
			// readLine drops each line ending and the loop appends a newline, so CRLF bodies
			// become LF and non-empty text always ends with a newline.
			BufferedReader reader = new BufferedReader(new InputStreamReader(mInputStream, "UTF-8"), 96);

			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
	    		sb.append(line + "\n");
		    }

			mInputStream.close();
			
			mJson = sb.toString();
			
			if (mJson == null) {
				throw new UnsupportedEncodingException();
			}
				
			// An empty body is raised as UnsupportedEncodingException so that it gets that error
			// code and a null result.
			if (mJson.length() == 0) {
				throw new UnsupportedEncodingException();				
			}
			
			try {
				// Trims anything before the first { and after the last }, for example "abc{"a":1}"
				// followed by a newline gives substring(3, 10), which is {"a":1}.
				mJsonObject = new JSONObject(mJson.substring(mJson.indexOf("{"), mJson.lastIndexOf("}") + 1));    		
			} catch(StringIndexOutOfBoundsException e) {
				
				// Exception Occurred, record error code
				mExceptionCode = Constants.EXCEPTION_CODE_FOR_UNSUPPORTED_ENCODING;
				// Reached when the body has no { at all, because indexOf then gives -1 and
				// substring throws.
				connectionDisconnect();				
				return null;			
			}

			jsonObject = mJsonObject;

		} catch(UnsupportedEncodingException e) {
			
			// These catches must stay above the IOException catch, because
			// UnsupportedEncodingException, SocketTimeoutException, SocketException and
			// EOFException are all IOException subclasses, and Java rejects a subclass catch
			// placed after its superclass.
			Log.i("SwipeApp", "UnsupportedEncodingException:" + e.getMessage());			
			e.printStackTrace();
			
			// Exception Occurred, record error code
			mExceptionCode = Constants.EXCEPTION_CODE_FOR_UNSUPPORTED_ENCODING;
			
			connectionDisconnect();
			return null; 			
			
		} catch(SocketTimeoutException e) {
			
			Log.i("SwipeApp", "SocketTimeoutException:" + e.getMessage());			
			e.printStackTrace();
			
			// Exception Occurred, record error code
			mExceptionCode = Constants.EXCEPTION_CODE_FOR_NW_TIMEOUT;
			
			connectionDisconnect();
			return null; 

		} catch(SocketException e) {
			
			// Includes a refused connection (ConnectException), which is recorded with the same
			// network-timeout code as a timeout.
			Log.i("SwipeApp", "SocketException:" + e.getMessage());			
			e.printStackTrace();
			
			// Exception Occurred, record error code
			mExceptionCode = Constants.EXCEPTION_CODE_FOR_NW_TIMEOUT;
			
			connectionDisconnect();
			return null; 

		} catch(EOFException e) {
			
			Log.i("SwipeApp", "IOException:" + e.getMessage());				
			e.printStackTrace();
			
			// Exception Occurred, record error code
			mExceptionCode = Constants.EXCEPTION_CODE_FOR_EOF;
			
			connectionDisconnect();
			return null;
			
		} catch(IOException e) {
			
			// Any other I/O failure, including a malformed URL or an HTTP error status.
			Log.i("SwipeApp", "IOException:" + e.getMessage());				
			e.printStackTrace();
			
			// Exception Occurred, record error code
			mExceptionCode = Constants.EXCEPTION_CODE_FOR_IO;
			
			connectionDisconnect();
			return null; 
			
		} catch(JSONException e) {
			
			// Thrown when the trimmed text is not valid JSON, for example {"a":} or an empty
			// substring.
			Log.i("SwipeApp", "JSONException:" + e.getMessage());			
			e.printStackTrace();
			
			// Exception Occurred, record error code
			mExceptionCode = Constants.EXCEPTION_CODE_FOR_JSON;
			
			connectionDisconnect();
			return null; 

		} finally {			
			// Runs on every path after the return value is fixed, so the connection is always
			// released; after a catch's own disconnect it does nothing.
			connectionDisconnect();			
		}
		
		return jsonObject;
	}
	
	/**************************************************** 
	 * 
	 * Get JSon Response
	 * 
	 *@param url - GET Url
	 *
	 *****************************************************/
	public JSONObject getConnection(String url) {

		// Same flow as the POST variant but with no body. No request method is set, so
		// HttpURLConnection's default GET is used, and no Content-Type or Accept header is sent.
		JSONObject jsonObject = null;
		
		try {

			URL urlToConnect = new URL(url);
			
			mHttpURLConnection = (HttpURLConnection) urlToConnect.openConnection();
			mHttpURLConnection.setReadTimeout(20000);
			mHttpURLConnection.setConnectTimeout(30000);
			mHttpURLConnection.setUseCaches(false);			
			mHttpURLConnection.setRequestProperty("Cache-Control", "no-cache");
			mHttpURLConnection.setRequestProperty("Connection", "close");

			System.setProperty("http.keepAlive", "false");
			
			mHttpURLConnection.connect();

			mInputStream = mHttpURLConnection.getInputStream();
			
			if (mInputStream == null){
				throw new IOException();
			}
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(mInputStream, "UTF-8"), 96);

			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
	    		sb.append(line + "\n");
		    }

			mInputStream.close();
			
			sb.toString().replace("\\", "");
			mJson = sb.toString();
			
			if (mJson == null) {
				throw new UnsupportedEncodingException();
			}
				
			if (mJson.length() == 0) {
				throw new UnsupportedEncodingException();				
			}
			
			try {
				// Same brace trimming as the POST variant, with the same failure when there is no
				// {.
				mJsonObject = new JSONObject(mJson.substring(mJson.indexOf("{"), mJson.lastIndexOf("}") + 1));    		
			} catch(StringIndexOutOfBoundsException e) {
				
				// Exception Occurred, record error code
				mExceptionCode = Constants.EXCEPTION_CODE_FOR_UNSUPPORTED_ENCODING;
				connectionDisconnect();				
				return null;			
			}

			jsonObject = mJsonObject;

		} catch(UnsupportedEncodingException e) {
			
			Log.i("SwipeApp", "UnsupportedEncodingException:" + e.getMessage());			
			e.printStackTrace();
			
			// Exception Occurred, record error code
			mExceptionCode = Constants.EXCEPTION_CODE_FOR_UNSUPPORTED_ENCODING;
			
			connectionDisconnect();
			return null; 			
			
		} catch(SocketTimeoutException e) {
			
			Log.i("SwipeApp", "SocketTimeoutException:" + e.getMessage());			
			e.printStackTrace();
			
			// Exception Occurred, record error code
			mExceptionCode = Constants.EXCEPTION_CODE_FOR_NW_TIMEOUT;
			
			connectionDisconnect();
			return null; 

		} catch(SocketException e) {
			
			Log.i("SwipeApp", "SocketException:" + e.getMessage());			
			e.printStackTrace();
			
			// Exception Occurred, record error code
			mExceptionCode = Constants.EXCEPTION_CODE_FOR_NW_TIMEOUT;
			
			connectionDisconnect();
			return null; 

		} catch(EOFException e) {
			
			Log.i("SwipeApp", "IOException:" + e.getMessage());				
			e.printStackTrace();
			
			// Exception Occurred, record error code
			mExceptionCode = Constants.EXCEPTION_CODE_FOR_EOF;
			
			connectionDisconnect();
			return null;
			
		} catch(IOException e) {
			
			Log.i("SwipeApp", "IOException:" + e.getMessage());				
			e.printStackTrace();
			
			// Exception Occurred, record error code
			mExceptionCode = Constants.EXCEPTION_CODE_FOR_IO;
			
			connectionDisconnect();
			return null; 
			
		} catch(JSONException e) {
			
			Log.i("SwipeApp", "JSONException:" + e.getMessage());			
			e.printStackTrace();
			
			// Exception Occurred, record error code
			mExceptionCode = Constants.EXCEPTION_CODE_FOR_JSON;
			
			connectionDisconnect();
			return null; 

		} finally {			
			connectionDisconnect();			
		}
		
		return jsonObject;
	}
	/**************************************************** 
	 * 
	 * Get JSon Array Response
	 * 
	 *@param url - GET Url
	 *
	 *****************************************************/
	public JSONArray getConnectionArray(String url) {

		// Works like the GET object method, but trims from the first [ to the last ] and parses a
		// JSONArray; mJsonObject is not touched.
		JSONArray jsonArray = null;
		
		try {

			URL urlToConnect = new URL(url);
			
			mHttpURLConnection = (HttpURLConnection) urlToConnect.openConnection();
			mHttpURLConnection.setReadTimeout(20000);
			mHttpURLConnection.setConnectTimeout(30000);
			mHttpURLConnection.setUseCaches(false);			
			mHttpURLConnection.setRequestProperty("Cache-Control", "no-cache");
			mHttpURLConnection.setRequestProperty("Connection", "close");

			System.setProperty("http.keepAlive", "false");
			
			mHttpURLConnection.connect();

			mInputStream = mHttpURLConnection.getInputStream();
			
			if (mInputStream == null){
				throw new IOException();
			}
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(mInputStream, "UTF-8"), 96);

			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
	    		sb.append(line + "\n");
		    }

			mInputStream.close();
			
			sb.toString().replace("\\", "");
			mJson = sb.toString();
			
			if (mJson == null) {
				throw new UnsupportedEncodingException();
			}
				
			if (mJson.length() == 0) {
				throw new UnsupportedEncodingException();				
			}
			
			try {
				// "[{"id":1}]" followed by a newline gives substring(0, 10). A body such as
				// {"a":[1]} gives the inner array [1], because trimming starts at the first [.
				jsonArray = new JSONArray(mJson.substring(mJson.indexOf("["), mJson.lastIndexOf("]") + 1));    		
			} catch(StringIndexOutOfBoundsException e) {
				
				// Exception Occurred, record error code
				mExceptionCode = Constants.EXCEPTION_CODE_FOR_UNSUPPORTED_ENCODING;
				connectionDisconnect();				
				return null;			
			}

		} catch(UnsupportedEncodingException e) {
			
			Log.i("SwipeApp", "UnsupportedEncodingException:" + e.getMessage());			
			e.printStackTrace();
			
			// Exception Occurred, record error code
			mExceptionCode = Constants.EXCEPTION_CODE_FOR_UNSUPPORTED_ENCODING;
			
			// No return here, but jsonArray is still null because parsing never ran, so the method
			// returns null after finally.
			connectionDisconnect();
			
		} catch(SocketTimeoutException e) {
			
			Log.i("SwipeApp", "SocketTimeoutException:" + e.getMessage());			
			e.printStackTrace();
			
			// Exception Occurred, record error code
			mExceptionCode = Constants.EXCEPTION_CODE_FOR_NW_TIMEOUT;
			
			connectionDisconnect();
			return null; 

		} catch(SocketException e) {
			
			Log.i("SwipeApp", "SocketException:" + e.getMessage());			
			e.printStackTrace();
			
			// Exception Occurred, record error code
			mExceptionCode = Constants.EXCEPTION_CODE_FOR_NW_TIMEOUT;
			
			connectionDisconnect();
			return null; 

		} catch(EOFException e) {
			
			Log.i("SwipeApp", "IOException:" + e.getMessage());				
			e.printStackTrace();
			
			// Exception Occurred, record error code
			mExceptionCode = Constants.EXCEPTION_CODE_FOR_EOF;
			
			connectionDisconnect();
			return null;
			
		} catch(IOException e) {
			
			Log.i("SwipeApp", "IOException:" + e.getMessage());				
			e.printStackTrace();
			
			// Exception Occurred, record error code
			mExceptionCode = Constants.EXCEPTION_CODE_FOR_IO;
			
			connectionDisconnect();
			return null; 
			
		} catch(JSONException e) {
			
			Log.i("SwipeApp", "JSONException:" + e.getMessage());			
			e.printStackTrace();
			
			// Exception Occurred, record error code
			mExceptionCode = Constants.EXCEPTION_CODE_FOR_JSON;
			
			connectionDisconnect();
			return null; 

		} finally {			
			connectionDisconnect();
		}
		
		return jsonArray;
	}
	
	/**************************************************** 
	 * 
	 * Get raw String Response
	 * 
	 *@param url - GET Url
	 *
	 *****************************************************/
	public String getConnectionResponseString(String url) {

		
		// Returns the body as read, with a newline after each line and no JSON check. An empty
		// body gives "" rather than null, and since nothing is parsed there is no JSONException
		// catch.
		try {

			URL urlToConnect = new URL(url);
			
			mHttpURLConnection = (HttpURLConnection) urlToConnect.openConnection();
			mHttpURLConnection.setReadTimeout(20000);
			mHttpURLConnection.setConnectTimeout(30000);
			mHttpURLConnection.setUseCaches(false);			
			mHttpURLConnection.setRequestProperty("Cache-Control", "no-cache");
			mHttpURLConnection.setRequestProperty("Connection", "close");

			System.setProperty("http.keepAlive", "false");
			
			mHttpURLConnection.connect();

			mInputStream = mHttpURLConnection.getInputStream();
			
			if (mInputStream == null){
				throw new IOException();
			}
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(mInputStream, "UTF-8"), 96);

			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
	    		sb.append(line + "\n");
		    }

			mInputStream.close();
			
			sb.toString().replace("\\", "");
			mJson = sb.toString();
			
			// finally still runs after this return and disconnects.
			return mJson;
			
		} catch(UnsupportedEncodingException e) {
			
			Log.i("SwipeApp", "UnsupportedEncodingException:" + e.getMessage());			
			e.printStackTrace();
			
			// Exception Occurred, record error code
			mExceptionCode = Constants.EXCEPTION_CODE_FOR_UNSUPPORTED_ENCODING;
			
			// Falls through to the final return null.
			connectionDisconnect();
			
		} catch(SocketTimeoutException e) {
			
			Log.i("SwipeApp", "SocketTimeoutException:" + e.getMessage());			
			e.printStackTrace();
			
			// Exception Occurred, record error code
			mExceptionCode = Constants.EXCEPTION_CODE_FOR_NW_TIMEOUT;
			
			connectionDisconnect();
			return null; 

		} catch(SocketException e) {
			
			Log.i("SwipeApp", "SocketException:" + e.getMessage());			
			e.printStackTrace();
			
			// Exception Occurred, record error code
			mExceptionCode = Constants.EXCEPTION_CODE_FOR_NW_TIMEOUT;
			
			connectionDisconnect();
			return null; 

		} catch(EOFException e) {
			
			Log.i("SwipeApp", "IOException:" + e.getMessage());				
			e.printStackTrace();
			
			// Exception Occurred, record error code
			mExceptionCode = Constants.EXCEPTION_CODE_FOR_EOF;
			
			connectionDisconnect();
			return null;
			
		} catch(IOException e) {
			
			Log.i("SwipeApp", "IOException:" + e.getMessage());				
			e.printStackTrace();
			
			// Exception Occurred, record error code
			mExceptionCode = Constants.EXCEPTION_CODE_FOR_IO;
			
			connectionDisconnect();
			return null; 
			
		} finally {			
			connectionDisconnect();
		}
		
		// Reached only from the UnsupportedEncodingException catch, since every other path returns
		// earlier.
		return null;
	}
	
	/**************************************************** 
	 * 
	 * Gets
	 * 
	 *@return ExceptionCode
	 *
	 *****************************************************/
	public int getExceptionCode() {
		// Meaningful only right after a method returned null, because a success leaves the earlier
		// value in place.
		return mExceptionCode;
	}
}

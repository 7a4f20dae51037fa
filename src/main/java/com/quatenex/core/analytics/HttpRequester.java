/*
 * Serializes a batch of events to JSON, compresses it with ZipUtil and Base64-encodes it. It then
 * POSTs the result as form field d, together with the device and app fields from Const. A status
 * other than 200 becomes an IOException, so the caller treats the batch as unsent. One lazily
 * created HttpClient with 60 s timeouts is shared across posts. It is dropped after a request when
 * the tracker's dispatch period is longer than ten minutes.
 */
package com.quatenex.core.analytics;

import android.util.Base64;

import com.quatenex.core.gzip.ZipUtil;
import com.quatenex.core.json.ZDJson;
import com.quatenex.core.util.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 事件报送
 * 
 */
public class HttpRequester {

	public static final HttpHost ANALYTICS_HOST = new HttpHost(
			"analytics.example", 80);
	public static final String GHMI_ANALYTICS_PATH = "/analytics/analytics/ua";
	public static String REQUEST_URL = "http://" + ANALYTICS_HOST.getHostName()
			+ ":" + ANALYTICS_HOST.getPort() + GHMI_ANALYTICS_PATH;
	public static final int CONNECTION_TIMEOUT_MS = 60000;
	public static final int SOCKET_TIMEOUT_MS = 60000;

	private static HttpClient client;
	private static Object lock = new Object();

	/**
	 * 获取当前的HTTPClient
	 * 
	 * @return
	 */
	private static HttpClient getHttpClient() {
		// The check is repeated inside the lock, so two threads that race here build only one
		// client.
		if (client == null) {
			synchronized (lock) {
				if (client == null) {
					HttpParams params = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(params,
							CONNECTION_TIMEOUT_MS);
					HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MS);
					client = new DefaultHttpClient(params);
					Logger.i(ZDSAnalyticsTracker.TAG,
							"httpclient not exist,create it.");
				}
			}

		}
		return client;
	}

	/**
	 * 释放HTTPClient
	 */
	private static void releaseHttpClient() {
		// Only the reference is cleared; the next getHttpClient call builds a fresh client.
		if (client != null) {
			synchronized (lock) {
				if (client != null) {
					Logger.i(ZDSAnalyticsTracker.TAG,
							"httpclient no used for long time,release it.");
					client = null;
				}
			}
		}
	}

	public static void post(LinkedList<Event> events) throws IOException,
			UnsupportedEncodingException {
		String json = constructEventRequestParam(events);
		// The JSON is encoded as UTF-8 bytes before compression.
		byte[] zipData = ZipUtil.compress(json.getBytes("utf-8"));
		HttpPost request = new HttpPost(REQUEST_URL);
		// URL_SAFE uses - and _ in place of + and /.
		NameValuePair nvpData = new BasicNameValuePair("d", Base64.encodeToString(zipData, Base64.URL_SAFE));
		NameValuePair nvpIMEI = new BasicNameValuePair("i", Const.IMEI);
		NameValuePair nvpAppID = new BasicNameValuePair("app", Const.APP_ID);
		NameValuePair nvpVersion = new BasicNameValuePair("cv",
				Const.CLIENT_VERSION);
		NameValuePair nvpLot = new BasicNameValuePair("ln", Const.LOT_NUMBER);
		NameValuePair nvpBU = new BasicNameValuePair("bu", Const.BU);
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(nvpData);
		nvps.add(nvpIMEI);
		nvps.add(nvpAppID);
		nvps.add(nvpVersion);
		nvps.add(nvpLot);
		nvps.add(nvpBU);
		try {
			request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			HttpClient httpClient = HttpRequester.getHttpClient();
			HttpResponse response = httpClient.execute(request);
			Logger.i(ZDSAnalyticsTracker.TAG, "send request:url="+REQUEST_URL);
			// The period is in milliseconds and 10*60*1000 = 600000. A 900 s interval (900000)
			// releases the client after this request, while a 300 s interval keeps it for reuse.
			if(ZDSAnalyticsTracker.getDispatchPeriod()>10*60*1000){
				HttpRequester.releaseHttpClient();
			}
			int status = response.getStatusLine().getStatusCode();
			Logger.d("http status:"+status);
			HttpEntity entity = response.getEntity();
			// Reading the body to the end releases the connection's resources before the status is
			// checked.
			entity.consumeContent();
			// The throw makes AsyncDispatchTask clear its batch, so those events stay stored and
			// are retried on a later dispatch.
			if (status != HttpStatus.SC_OK) {
				throw new IOException("http status:" + status);
			}
		} catch (IOException e) {
			Logger.e("error", e);
			throw e;
		}
	}

	public static String constructEventRequestParam(List<Event> events) {
		ZDJson json = new ZDJson();
		return json.toJSON(events);
	}

}

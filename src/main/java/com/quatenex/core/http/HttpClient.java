/*
 * Sends GET and POST requests through one Apache DefaultHttpClient held in a static field, and
 * turns every HTTP status other than 200 into an exception. The public get and post overloads all
 * lead to the four-argument httpRequest. That method builds the URI, lets createMethod pick GET or
 * POST and attach a form or byte body, and executes the request. It then wraps the reply in a
 * Response and passes the status to HandleResponseStatusCode. Because the client field is static,
 * constructing any instance or calling clear replaces the client, connection pool and cookie store
 * used by all instances.
 */
package com.quatenex.core.http;

import com.quatenex.core.login.LoginManager;
import com.quatenex.core.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClient {

	public static final int OK = 200;
	public static final int FORBIDDEN = 403;
	public static final int NOT_MODIFIED = 304;
	public static final int BAD_REQUEST = 400;
	public static final int NOT_FOUND = 404;
	public static final int NOT_ACCEPTABLE = 406;
	public static final int INTERNAL_SERVER_ERROR = 500;
	public static final int BAD_GATEWAY = 502;
	public static final int SERVICE_UNAVAILABLE = 503;
	public static final int GATEWAY_TIMEOUT = 504;

	public static final int NOT_LOGIN = 600; // 服务器约定，未登陆

	/**
	 * Both limits are three minutes: the connection timeout bounds setting up the connection, and
	 * the socket timeout bounds the wait for data once connected.
	 */
	private static final int CONNECTION_TIMEOUT_MS = 180000;
	private static final int SOCKET_TIMEOUT_MS = 180000;

	/**
	 * Assigned by initHttpClient, which every constructor runs, so it is non-null before any
	 * instance method can execute.
	 */
	private static DefaultHttpClient httpclient = null;

	/**
	 * Constructor
	 */
	public HttpClient() {
		initHttpClient();
	}
	
	/**
   * 重置
   * 
   */
  public void clear() {
    //重起httpclient;
    initHttpClient();
  }

	/**
	 * Builds new params, a scheme registry and a pooled connection manager capped at 100
	 * connections in total, then overwrites the static client.
	 */
	private void initHttpClient() {
		// HttpParams
		HttpParams params = new BasicHttpParams();
		// 设置客户端最大连接数为100
		ConnManagerParams.setMaxTotalConnections(params, 100);
		// 设置 HttpClient 支持 HTTP版本1.1
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		// 设置连接超时和 Socket 超时
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MS);
		HttpConnectionParams.setSocketBufferSize(params, 8192);

		// 设置重定向
		HttpClientParams.setRedirecting(params, true);
		// 设置 cookie策略
		HttpClientParams.setCookiePolicy(params, "compatibility");
		// 设置 user agent
		String userAgent = "GHMI_HTTP_CLIENT/1.0";
		HttpProtocolParams.setUserAgent(params, userAgent);

		// 创建一个 HttpClient
		// 设置 schemes for HTTP and HTTPS
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// URLs without an explicit port use 80 for http and 443 for https; only these two schemes
		// are registered.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// The thread-safe manager lets several threads execute requests on the shared static
		// client at the same time.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		httpclient = new DefaultHttpClient(cm, params);
	}

	/**
	 * 转换参数为utf-8编码
	 * 
	 * @param postParams
	 * @return String
	 * @throws HttpException
	 */
	public static String encodeParameters(ArrayList<BasicNameValuePair> postParams) throws HttpException {
		// Joins name=value pairs with '&', URL-encoding each name and value as UTF-8; e.g. [(a, "x
		// y"), (b, "1")] gives "a=x+y&b=1", and an empty list gives "".
		StringBuffer buf = new StringBuffer();
		for (int j = 0; j < postParams.size(); j++) {
			if (j != 0) {
				buf.append("&");
			}
			try {
				buf.append(URLEncoder.encode(postParams.get(j).getName(), "UTF-8")).append("=")
						.append(URLEncoder.encode(postParams.get(j).getValue(), "UTF-8"));
			} catch (UnsupportedEncodingException neverHappen) {
				// UTF-8 is a charset every Java platform must support, so this branch only keeps
				// the declared HttpException signature.
				throw new HttpException(neverHappen.getMessage(), neverHappen);
			}
		}
		return buf.toString();
	}

	/**
	 * 编码一个字符串
	 * 
	 * @param value
	 * @return
	 * @throws HttpException
	 */
	public static String encode(String value) throws HttpException {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException neverHappen) {
			throw new HttpException(neverHappen.getMessage(), neverHappen);
		}
	}

	/**
	 * 发起一个HTTP GET/POST 请求.
	 * 
	 * @param url
	 *            链接地址.
	 * @param postParams
	 *            form parameters (POST only)
	 * @param bytes
	 *            raw body, used for POST when postParams is null
	 * @param httpMethod
	 *            GET or POST.
	 * @return response.
	 */
	public Response httpRequest(String url, ArrayList<BasicNameValuePair> postParams, byte[] bytes, String httpMethod)
			throws HttpException {
		// Start time for the duration logged just before returning.
		long start_time = System.currentTimeMillis();
		URI uri = this.createURI(url);
		// the query string may carry credentials, so it is not logged
		int queryStart = url.indexOf('?');
		Logger.i("url=" + (queryStart < 0 ? url : url.substring(0, queryStart)));
		HttpUriRequest method = this.createMethod(httpMethod, uri, bytes, postParams);

		HttpResponse response = null;
		Response res = null;
		try {
			response = httpclient.execute(method);

			// The store belongs to the shared client, so this logs the names of all cookies
			// collected so far, not only those set by this reply.
			List<Cookie> cookies = httpclient.getCookieStore().getCookies();
			if (!cookies.isEmpty()) {
				for (int i = 0; i < cookies.size(); i++) {
					Logger.i(cookies.get(i).getName());
				}
			}
			// The Response is built before the status check so that HandleResponseStatusCode can
			// read the body via res.asString() for 406 and unknown codes.
			res = new Response(response);
		} catch (ClientProtocolException cpe) {
			throw new HttpException(cpe.getMessage(), cpe);
		} catch (IOException ioe) {
			throw new HttpException(ioe.getMessage(), ioe);
		}
		if (response != null) {
			int statusCode = response.getStatusLine().getStatusCode();
			// Throws for every code except 200, so the timing log below runs only for successful
			// replies or a null response.
			this.HandleResponseStatusCode(statusCode, res);
		} else {
			Logger.e("response is null");
		}
		long end_time = System.currentTimeMillis();
		long offset = end_time - start_time;
		Logger.d("http request in " + offset + " ms");
		return res;
	}

	private URI createURI(String url) throws HttpException {
		try {
			return new URI(url);
		} catch (URISyntaxException ex) {
			throw new HttpException("Invalid URL");
		}
	}

	private HttpUriRequest createMethod(String httpMethod, URI uri, byte[] bytes, ArrayList<BasicNameValuePair> params)
			throws HttpException {
		// Any method string other than POST, in any letter case, yields a GET, and body arguments
		// are then ignored.
		if (httpMethod.equalsIgnoreCase("POST")) {

			HttpPost post = new HttpPost(uri);

			// disable "Expect: 100-continue"
			post.getParams().setBooleanParameter("http.protocol.expect-continue", false);
			// Form params take priority over bytes; when both are null, as from post(url), the
			// POST is sent with no body.
			if (null != params) {
				try {
					HttpEntity httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
					post.setEntity(httpEntity);
				} catch (IOException e) {
					throw new HttpException(e.getMessage(), e);
				}
			} else if (null != bytes) {
				try {
					int bytesSubmit = bytes.length;
					ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
					InputStreamEntity ise = new InputStreamEntity(bais, bytesSubmit);
					ise.setContentType("binary/octet-stream");
					// Although the length is known, chunked transfer encoding is requested, so the
					// body goes in chunks rather than with a Content-Length header.
					ise.setChunked(true);
					post.setEntity(ise);
				} catch (Exception e) {
					throw new HttpException(e.getMessage(), e);
				}
			}
			return post;
		}

		return new HttpGet(uri);
	}

	private void HandleResponseStatusCode(int statusCode, Response res) throws HttpException {
		// For 404 this gives "404:没有找到你要的请求\n".
		String message = HttpClient.getStatusCode(statusCode) + "\n";
		switch (statusCode) {
		case NOT_LOGIN:
			// Login state is cleared before throwing, so callers catching NotLoginException find
			// the session already reset.
			LoginManager.reset();
			throw new NotLoginException(message, statusCode);
		case BAD_REQUEST:
		case NOT_FOUND:
		case NOT_MODIFIED:
			throw new HttpRequestException(message, statusCode);
		case BAD_GATEWAY:
		case SERVICE_UNAVAILABLE:
		case GATEWAY_TIMEOUT:
		case INTERNAL_SERVER_ERROR:
			throw new HttpServerException(message, statusCode);
		case NOT_ACCEPTABLE:
			// For 406 the reply body is appended to the message.
			throw new HttpRequestException(message + res.asString(), statusCode);
		case FORBIDDEN:
			throw new HttpRefusedException(message, statusCode);
		case OK:
			break;
		default:
			// Any code without its own case, such as 201 or 401, also ends here with the body
			// appended.
			throw new HttpException(message + res.asString(), statusCode);
		}
	}

	/**
	 * Returns "code:text" with a short Chinese description; codes without a case, e.g. 504, get
	 * empty text and yield "504:".
	 */
	private static String getStatusCode(int statusCode) {
		String message = null;
		switch (statusCode) {
		case BAD_REQUEST:
			message = "错误请求";
			break;
		case NOT_ACCEPTABLE:
			message = "不接受";
			break;
		case FORBIDDEN:
			message = "服务器拒绝请求";
			break;
		case NOT_MODIFIED:
			break;
		case NOT_FOUND:
			message = "没有找到你要的请求";
			break;
		case INTERNAL_SERVER_ERROR:
			message = "服务器内部错误";
			break;
		case BAD_GATEWAY:
			message = "错误网关";
			break;
		case SERVICE_UNAVAILABLE:
			message = "服务不可用";
			break;
		default:
			message = "";
			break;
		}
		return (statusCode + ":" + message);
	}

	/**
	 * GET
	 * 
	 * @param url
	 * @return response
	 */
	public Response get(String url) throws HttpException {
		// Null params mean the URL is sent as given, with no body.
		return this.httpRequest(url, null, "GET");
	}

	/**
	 * 
	 * @param url
	 * @param postParams
	 * @param httpMethod
	 * @return
	 * @throws HttpException
	 */
	public Response httpRequest(String url, ArrayList<BasicNameValuePair> postParams, String httpMethod)
			throws HttpException {
		return this.httpRequest(url, postParams, null, httpMethod);
	}

	/**
	 * 
	 * @param url
	 * @return
	 * @throws HttpException
	 */
	public Response post(String url) throws HttpException {
		return this.httpRequest(url, null, "POST");
	}

	/**
	 * POST
	 * 
	 * @param 链接地址
	 * @param 参数
	 * @return
	 * @throws HttpException
	 */
	public Response post(String url, ArrayList<BasicNameValuePair> postParams) throws HttpException {
		// Null is turned into an empty list, so this POST carries an empty form entity, unlike
		// post(url), which sends no entity at all.
		if (null == postParams) {
			postParams = new ArrayList<BasicNameValuePair>();
		}
		return this.httpRequest(url, postParams, "POST");
	}

	/**
	 * POST BYTE
	 * 
	 * @param 链接地址
	 * @param 字节流
	 * @return
	 * @throws HttpException
	 */
	public Response post(String url, byte[] bytes) throws HttpException {
		// The bytes are sent as a chunked binary/octet-stream body.
		return this.httpRequest(url, null, bytes, "POST");
	}

}

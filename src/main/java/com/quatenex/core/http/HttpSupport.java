/*
 * Base class whose subclasses send requests through the HttpClient in the http field. GET
 * parameters are encoded into the query string, while POST helpers forward form pairs, raw bytes
 * or a file upload.
 */
package com.quatenex.core.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class HttpSupport {
	
	protected HttpClient http = null;

  public HttpSupport() {
    super();
    http = new HttpClient();
  }
  
  /**
   * HttpClient keeps its client in a static field, so this replaces the connection pool and
   * cookies for every HttpClient instance, not only this object's.
   */
  public void reset() {
    http = new HttpClient();
  }
  
  public HttpClient getHttpClient(){
    return http;
  }

  protected Response get(String url) throws HttpException {
    return get(url, null);
  }

	/**
	 * Sends the credentials as username and password query parameters through get(url, params).
	 */
	protected Response get(String url, String name, String password) throws HttpException {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("username", HttpClient.encode(name)));

		params.add(new BasicNameValuePair("password", password));
		return get(url, params);
	}

	protected Response get(String url, ArrayList<BasicNameValuePair> params) throws HttpException {
		String _url = url;
		if (null != params && params.size() > 0) {
			_url += "?" + HttpClient.encodeParameters(params);
		}
		return http.get(_url);
	}

	protected Response post(String url, ArrayList<BasicNameValuePair> params) throws HttpException {
		return http.post(url, params);
	}

	protected Response post(String url, BasicNameValuePair... nameValuePair) throws HttpException {
		return http.post(url, createParams(nameValuePair));
	}
	
	/**
	 * Wraps the file as one multipart part named "file" and sends it with FileHttpPost.post rather
	 * than through the http field, returning the reply as a stream.
	 */
	protected InputStream post(String url, File file) throws Exception {
		FormFile ffile = new FormFile("file", new FileInputStream(file), file.getName(), "application/octet-stream");
		FormFile[] f = new FormFile[] { ffile };
		return FileHttpPost.post(url, null, f);
	}

	protected Response post(String url, byte[] bytes) throws HttpException {
		return http.post(url, bytes);
	}

	private ArrayList<BasicNameValuePair> createParams(BasicNameValuePair... nameValuePair) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		for (BasicNameValuePair param : nameValuePair) {
			params.add(param);
		}
		return params;
	}

}

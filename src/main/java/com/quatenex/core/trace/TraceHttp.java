/*
 * Builds Apache HttpClient instances with a chosen connect timeout and socket read timeout.
 */
package com.quatenex.core.trace;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TraceHttp
{
  /**
   * A new HttpClient with the given timeouts in milliseconds.
   */
  public static HttpClient getHttp(int connectionTimeoutMs, int socketTimeoutMs)
  {
    HttpParams params = new BasicHttpParams();
    HttpConnectionParams.setConnectionTimeout(params, connectionTimeoutMs);
    HttpConnectionParams.setSoTimeout(params, socketTimeoutMs);
    // Each call makes a new client with its own connection manager, so separate calls share no
    // pooled connections.
    return new DefaultHttpClient(params);
  }
}

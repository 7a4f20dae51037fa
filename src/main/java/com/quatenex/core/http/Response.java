/*
 * Wraps an Apache HttpResponse by reading its status code and its whole body as UTF-8 text up
 * front. The body can then be read as a string or parsed as JSON any number of times.
 */
package com.quatenex.core.http;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Response {

	private final int statusCode;
	private final String body;

	/**
	 * 读取整个响应体，使连接回到连接池
	 */
	public Response(HttpResponse response) throws IOException {
		statusCode = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();
		// A response with no entity gives an empty body, so asString never returns null.
		// asJSONObject fails on that empty body.
		body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String asString() {
		return body;
	}

	public JSONObject asJSONObject() throws HttpException {
		try {
			return new JSONObject(body);
		} catch (JSONException e) {
			// The message ends with the raw body and the status is kept, so the caller can see
			// what the server actually sent.
			throw new HttpException(e.getMessage() + ":" + body, e, statusCode);
		}
	}

}

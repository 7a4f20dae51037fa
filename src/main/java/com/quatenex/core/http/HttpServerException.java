/*
 * HttpException for server-side failures, always carrying their status code.
 */
package com.quatenex.core.http;

public class HttpServerException extends HttpException {

	private static final long serialVersionUID = 1L;

	public HttpServerException(String msg, int statusCode) {
		super(msg, statusCode);
	}

}

/*
 * HttpException for a refused request, always built with its status code.
 */
package com.quatenex.core.http;

public class HttpRefusedException extends HttpException {

	private static final long serialVersionUID = 1L;

	public HttpRefusedException(String msg, int statusCode) {
		super(msg, statusCode);
	}

}

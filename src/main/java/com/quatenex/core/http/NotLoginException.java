/*
 * HttpClient throws this for the server's 600 status after calling LoginManager.reset; its
 * constructors only forward to HttpException's.
 */
package com.quatenex.core.http;

public class NotLoginException extends HttpException {
	
	private static final long serialVersionUID = 8723979639250695157L;

	public NotLoginException(Exception cause) {
		super(cause);
	}

	public NotLoginException(String msg, Exception cause, int statusCode) {
		super(msg, cause, statusCode);
	}

	public NotLoginException(String msg, Exception cause) {
		super(msg, cause);
	}

	public NotLoginException(String msg, int statusCode) {
		super(msg, statusCode);
	}

	public NotLoginException(String msg) {
		super(msg);
	}
}

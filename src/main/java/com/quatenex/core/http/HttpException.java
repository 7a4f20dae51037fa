/*
 * Checked exception for HTTP failures that can carry a status code; the other HTTP exception types
 * extend it.
 */
package com.quatenex.core.http;

public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays -1 when a constructor takes no status code, so -1 means no status is known.
	 */
	private int statusCode = -1;

	public HttpException(Exception cause) {
		super(cause);
	}

	public HttpException(String msg, Exception cause, int statusCode) {
		super(msg, cause);
		this.statusCode = statusCode;
	}

	public HttpException(String msg, Exception cause) {
		super(msg, cause);
	}

	public HttpException(String msg, int statusCode) {
		super(msg);
		this.statusCode = statusCode;
	}

	public HttpException(String msg) {
		super(msg);
	}

	public int getStatusCode() {
		return statusCode;
	}

}

/*
 * Holds one file part for FileHttpPost: the form field name, the file name and content type for
 * its headers, and the stream its bytes are read from.
 */
package com.quatenex.core.http;

import java.io.InputStream;

/**
 * multipart/form-data 中的一个文件
 */
public class FormFile {

	private String parameterName;
	/**
	 * Consumed and closed by FileHttpPost.post, so it has to be open and unread when that call is
	 * made.
	 */
	private InputStream inStream;
	private String fileName;
	private String contentType;

	public FormFile(String parameterName, InputStream inStream, String fileName, String contentType) {
		this.parameterName = parameterName;
		this.inStream = inStream;
		this.fileName = fileName;
		this.contentType = contentType;
	}

	public String getParameterName() {
		return parameterName;
	}

	public InputStream getInStream() {
		return inStream;
	}

	public String getFileName() {
		return fileName;
	}

	public String getContentType() {
		return contentType;
	}

}

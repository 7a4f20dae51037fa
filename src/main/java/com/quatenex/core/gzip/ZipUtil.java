/*
 * Gzip-compresses a byte array entirely in memory, and can wrap the result as one Base64 string
 * with no line breaks.
 */
package com.quatenex.core.gzip;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class ZipUtil {

	/**
	 * gzip 压缩
	 */
	public static byte[] compress(byte[] data) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(bos);
		gzip.write(data);
		// Closing writes the gzip trailer, so the bytes must be read after it, or the stream would
		// be cut short.
		gzip.close();
		return bos.toByteArray();
	}

	/**
	 * gzip 压缩后再做 Base64 编码
	 */
	public static String compressAndBase64(byte[] data) throws IOException {
		return Base64.encodeToString(compress(data), Base64.NO_WRAP);
	}

}

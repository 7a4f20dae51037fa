/*
 * Sends a multipart/form-data POST over HttpURLConnection and hands back the server's answer as a
 * stream. post writes one part for each text parameter, then one part for each FormFile with the
 * file's bytes copied in, and ends with the closing boundary. Every part is encoded as UTF-8. The
 * caller must read or close the returned stream.
 */
package com.quatenex.core.http;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * 以 multipart/form-data 上传表单字段和文件
 */
public class FileHttpPost {

	private static final String LINE_END = "\r\n";

	/**
	 * @return 服务器的应答
	 */
	public static InputStream post(String actionUrl, Map<String, String> params, FormFile[] files) throws Exception {
		// A random boundary per request keeps it from likely clashing with the bytes of an
		// uploaded file.
		String boundary = "----" + UUID.randomUUID().toString();
		HttpURLConnection conn = (HttpURLConnection) new URL(actionUrl).openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Each parameter becomes its own part: the boundary line, a Content-Disposition
				// header, a blank line, then the value. A null params map simply skips this step.
				out.write(("--" + boundary + LINE_END + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\""
						+ LINE_END + LINE_END + entry.getValue() + LINE_END).getBytes("UTF-8"));
			}
		}
		// files must not be null, or this loop throws; an empty array sends only the parameters
		// and the closing boundary.
		for (FormFile file : files) {
			out.write(("--" + boundary + LINE_END + "Content-Disposition: form-data; name=\"" + file.getParameterName()
					+ "\"; filename=\"" + file.getFileName() + "\"" + LINE_END + "Content-Type: " + file.getContentType()
					+ LINE_END + LINE_END).getBytes("UTF-8"));
			InputStream in = file.getInStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// The FormFile's stream is read to its end and closed here, so one FormFile can be
			// posted only once.
			in.close();
			out.write(LINE_END.getBytes("UTF-8"));
		}
		// The trailing "--" marks the last boundary; without it the server may treat the body as
		// incomplete.
		out.write(("--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
		out.flush();
		out.close();
		// The request goes out by this point. For an error status, HttpURLConnection throws
		// IOException here instead of returning a stream.
		return conn.getInputStream();
	}

}

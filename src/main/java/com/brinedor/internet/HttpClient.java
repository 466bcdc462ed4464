/*
 * Blocking HTTP client. get appends the URL-encoded parameters to the query string, and post sends
 * them as a form body. Both go through request, which reads the whole response as UTF-8 text. A
 * non-200 status, an I/O failure or an encoding failure becomes a SystemException.
 * Response.asJSONObject parses the text and includes the body in the error when it is not valid
 * JSON.
 */
package com.brinedor.internet;

import com.brinedor.SystemException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 同步HTTP请求（在子线程中调用）
 */
public class HttpClient {
	/**
	 * 20 seconds, used for both connect and read.
	 */
	private static final int TIMEOUT = 20000;

	public Response get(String url, PostParameter[] params) throws SystemException {
		String query = encode(params);
		if (query.length() > 0)
			url += (url.indexOf('?') < 0 ? "?" : "&") + query;
		return request(url, "GET", null);
	}

	public Response post(String url, PostParameter[] params) throws SystemException {
		return request(url, "POST", encode(params));
	}

	private static String encode(PostParameter[] params) throws SystemException {
		StringBuilder sb = new StringBuilder();
		try {
			// A null array encodes to an empty string, so get adds nothing and post sends an empty
			// body.
			for (int i = 0; params != null && i < params.length; i++) {
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(params[i].name, "UTF-8")).append('=')
						.append(URLEncoder.encode(params[i].value == null ? "" : params[i].value, "UTF-8"));
			}
		} catch (IOException e) {
			throw new SystemException(e.getMessage());
		}
		return sb.toString();
	}

	private Response request(String url, String method, String body) throws SystemException {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			con.setRequestMethod(method);
			if (body != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = con.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			int code = con.getResponseCode();
			// Any code other than 200, such as 204, fails with the code and URL in the message.
			if (code != HttpURLConnection.HTTP_OK)
				throw new SystemException("HTTP " + code + " " + url);
			InputStream in = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int len;
			while ((len = in.read(b)) > -1)
				out.write(b, 0, len);
			in.close();
			return new Response(out.toString("UTF-8"));
		} catch (IOException e) {
			throw new SystemException(e.toString());
		} finally {
			// Runs after both success and failure.
			if (con != null)
				con.disconnect();
		}
	}

	/**
	 * 请求结果
	 */
	public static class Response {
		private final String body;

		Response(String body) {
			this.body = body;
		}

		public JSONObject asJSONObject() throws SystemException {
			try {
				return new JSONObject(body);
			} catch (JSONException e) {
				throw new SystemException(e.getMessage() + ": " + body);
			}
		}
	}
}

package com.ixvonix.slices.cloud.aws.tvmclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a request to the server and hands the status and body of the reply to a handler.
 */
public class AmazonTVMClient {

	/**
	 * A server that cannot be reached is handed on as HTTP 503 with the exception's message.
	 */
	public static Response processRequest(Request request, ResponseHandler handler) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(request.buildRequestUrl()).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			request.setJsonOutputParam(connection);
			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream()
					: connection.getErrorStream();
			return handler.handleResponse(status, read(in));
		} catch (IOException e) {
			return handler.handleResponse(HttpURLConnection.HTTP_UNAVAILABLE, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int length;
		while ((length = in.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}
		in.close();
		return out.toString("UTF-8");
	}
}

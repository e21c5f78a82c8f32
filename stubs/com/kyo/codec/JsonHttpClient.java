/*
 * Small replacement for the JSON-over-HTTP client library, which no registry
 * serves: it posts the request as JSON and reads the JSON answer, handing the
 * JSON work to Gson.
 */
package com.kyo.codec;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class JsonHttpClient {

	private static final Gson gson = new Gson();

	/** @return the answer read into type, or null when there is no usable answer */
	public static <T> T send(String url, Object request, Class<T> type) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type",
					"application/json; charset=UTF-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(gson.toJson(request).getBytes(StandardCharsets.UTF_8));
			}
			try (Reader in = new InputStreamReader(connection.getInputStream(),
					StandardCharsets.UTF_8)) {
				return gson.fromJson(in, type);
			}
		} catch (IOException | JsonParseException e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}

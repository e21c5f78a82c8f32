/*
 * Small replacement for the stats server (stats.example:54104), which can't be
 * had here. It listens on 127.0.0.1:54104, takes the JSON posts at
 * /desktop/game_pay and /desktop/game_active, keeps the records it accepts and
 * answers {"retCode":200}; a record without device id, package or game id, or
 * a pay without a price, is refused with {"retCode":400}.
 */
package com.desktop.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StatsServer {

	public static final int PORT = 54104;

	public final List<JsonObject> payRecords = new CopyOnWriteArrayList<JsonObject>();
	public final List<JsonObject> activeRecords = new CopyOnWriteArrayList<JsonObject>();
	private final HttpServer server;

	public StatsServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(
				InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/desktop/game_pay",
				exchange -> take(exchange, payRecords, true));
		server.createContext("/desktop/game_active",
				exchange -> take(exchange, activeRecords, false));
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private static void take(HttpExchange exchange, List<JsonObject> records,
			boolean pay) throws IOException {
		JsonObject record = JsonParser.parseReader(new InputStreamReader(
				exchange.getRequestBody(), StandardCharsets.UTF_8))
				.getAsJsonObject();
		boolean accepted = filled(record.get("deviceId"))
				&& filled(record.get("packageName"))
				&& filled(record.get("gameId"))
				&& (!pay || (record.has("price") && record.get("price").getAsInt() > 0));
		if (accepted) {
			records.add(record);
		}
		byte[] body = ("{\"retCode\":" + (accepted ? 200 : 400) + "}")
				.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static boolean filled(JsonElement value) {
		return value != null && !value.getAsString().isEmpty();
	}
}

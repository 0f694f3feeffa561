/*
 * Stand-in for the licence server, which can't be had here. It serves GET /api/v1/validate on
 * 127.0.0.1 and always refuses the licence: a query holding key, udid, use_count and onyx_init gets
 * 403 with license_status INVALID and the cycle interval it was started with; any other gets 400.
 * Start it with: java stubs/com/talretor/licenseserver/LicenseServer.java PORT [INTERVAL]
 */
package com.talretor.licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class LicenseServer {

	private static final Set<String> QUERY_NAMES = new HashSet<>(Arrays.asList("key", "udid", "use_count", "onyx_init"));

	public static HttpServer start(int port, final int interval) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/v1/validate", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Set<String> names = new HashSet<>();
				String query = exchange.getRequestURI().getRawQuery();
				for (String parameter : query == null ? new String[0] : query.split("&")) {
					names.add(parameter.split("=", 2)[0]);
				}
				int code = names.containsAll(QUERY_NAMES) ? 403 : 400;
				String body = code == 403
						? "{\"request_status\":\"403\",\"data\":{\"license_status\":\"INVALID\",\"cycle\":{\"interval\":" + interval + "}}}"
						: "{\"request_status\":\"400\"}";
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(code, bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 100);
		System.out.println("Licence server stand-in at http://127.0.0.1:" + server.getAddress().getPort());
	}
}

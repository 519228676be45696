// Stands in for the IDDataWeb API, which can't be had here: its token endpoint (Basic auth, client credentials)
// and its script-URI endpoint (Bearer token), on this machine, each answering with fresh random values.
package iddataweb;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class IDDataWebStandIn {
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1], args[2]);
	}

	public static HttpServer start(int port, String clientID, String password) throws IOException {
		String basic = "Basic " + Base64.encodeBase64String((clientID + ":" + password).getBytes(StandardCharsets.UTF_8));
		Set<String> accessTokens = ConcurrentHashMap.newKeySet();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/v1/token", exchange -> {
			String token = UUID.randomUUID().toString();
			boolean ok = "POST".equals(exchange.getRequestMethod())
					&& "grant_type=client_credentials".equals(exchange.getRequestURI().getQuery())
					&& basic.equals(exchange.getRequestHeaders().getFirst("Authorization"));
			if (ok) accessTokens.add(token);
			answer(exchange, ok, "access_token", token);
		});
		server.createContext("/v1/scripturi", exchange -> {
			String bearer = exchange.getRequestHeaders().getFirst("Authorization");
			boolean ok = "GET".equals(exchange.getRequestMethod()) && bearer != null && bearer.startsWith("Bearer ")
					&& accessTokens.contains(bearer.substring("Bearer ".length()));
			answer(exchange, ok, "asi", UUID.randomUUID().toString());
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, boolean ok, String name, String value) throws IOException {
		if (ok) {
			byte[] body = JSONObject.toJSONString(Collections.singletonMap(name, value)).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		} else {
			exchange.sendResponseHeaders(401, -1);
		}
		exchange.close();
	}
}

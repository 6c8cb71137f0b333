// Local stand-in for the forecast service and the place text search, which cannot be reached
// here. It listens on 127.0.0.1 only and computes each answer from the request: a forecast from
// lat, lng and the clock, place results from the gazetteer file beside this one.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ServiceStandIn {
	public static final String GAZETTEER = "stubs/standin/gazetteer.tsv";
	private final HttpServer server;
	private final Gson gson = new Gson();

	public ServiceStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/forecast/", this::forecast);
		server.createContext("/place/textsearch/json", this::places);
	}

	public static void main(String[] args) throws IOException {
		ServiceStandIn standIn = new ServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		standIn.start();
		System.out.println("stand-in serving at " + standIn.baseUrl());
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The root URL, e.g. http://127.0.0.1:8080/; the services are at forecast/ and place/. */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private void forecast(HttpExchange exchange) throws IOException {
		// The key segment is never read, so any key is served, unlike the real service, which
		// rejects an unknown key.
		String[] path = exchange.getRequestURI().getPath().split("/");
		double lat, lng;
		try {
			String[] coordinates = path[path.length - 1].split(",");
			lat = Double.parseDouble(coordinates[0]);
			lng = Double.parseDouble(coordinates[1]);
			if (path.length != 4 || coordinates.length != 2 || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
				throw new IllegalArgumentException();
			}
		} catch (RuntimeException e) {
			Map<String, Object> error = new LinkedHashMap<>();
			error.put("code", 400);
			error.put("error", "Malformed coordinates; expected /forecast/{key}/{lat},{lng}");
			send(exchange, 400, "application/json", gson.toJson(error));
			return;
		}
		long now = System.currentTimeMillis() / 1000;
		// The body has no timezone field, which the real forecast response carries.
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("latitude", lat);
		body.put("longitude", lng);
		body.put("currently", point(lat, lng, now, now));
		body.put("minutely", block(lat, lng, now / 60 * 60, 60, 60, 0));
		body.put("hourly", block(lat, lng, now / 3600 * 3600, 3600, 48, 0));
		// A day's point is read at 15:00 UTC of that day.
		body.put("daily", block(lat, lng, now / 86400 * 86400, 86400, 7, 15 * 3600));
		send(exchange, 200, "application/json", gson.toJson(body));
	}

	/**
	 * Every point carries a single temperature, even in the daily block, where the real service
	 * gives highs and lows instead.
	 */
	private Map<String, Object> block(double lat, double lng, long start, long step, int count, long readAt) {
		List<Map<String, Object>> data = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			data.add(point(lat, lng, start + i * step, start + i * step + readAt));
		}
		Map<String, Object> block = new LinkedHashMap<>();
		block.put("summary", data.get(0).get("summary"));
		block.put("icon", data.get(0).get("icon"));
		block.put("data", data);
		return block;
	}

	/**
	 * The rule (also in the README): wetness = (1 - cos(lat * pi / 10)) / 2, so |lat| near 0, 20,
	 * 40, 60, 80 is dry and near 10, 30, 50, 70 is wet. The precipitation probability is wetness +
	 * 0.3 * cos(2 pi (h - 15) / 24), h being the sun's hour at lng, so showers peak at 15:00 and
	 * ebb at 3:00. It rains from 0.5 on: snow below 0 °C, sleet below 2 °C. The temperature is
	 * 30 - |lat| / 2 + 5 * that same cosine, in °C.
	 */
	private static Map<String, Object> point(double lat, double lng, long time, long readAt) {
		double hour = ((readAt / 3600.0 + lng / 15) % 24 + 24) % 24;
		double daily = Math.cos(2 * Math.PI * (hour - 15) / 24);
		double wetness = (1 - Math.cos(lat * Math.PI / 10)) / 2;
		double precip = Math.max(0, Math.min(1, wetness + 0.3 * daily));
		double celsius = 30 - Math.abs(lat) / 2 + 5 * daily;
		String daytime = hour >= 6 && hour < 18 ? "day" : "night";
		String icon;
		if (precip >= 0.5) {
			icon = celsius < 0 ? "snow" : celsius < 2 ? "sleet" : "rain";
		} else if (precip >= 0.35) {
			icon = "cloudy";
		} else {
			icon = (precip >= 0.2 ? "partly-cloudy-" : "clear-") + daytime;
		}
		Map<String, Object> point = new LinkedHashMap<>();
		point.put("time", time);
		point.put("summary", Character.toUpperCase(icon.charAt(0)) + icon.substring(1).replace('-', ' '));
		point.put("icon", icon);
		point.put("temperature", Math.round((celsius * 9 / 5 + 32) * 100) / 100.0);
		point.put("windSpeed", Math.round((3 + 15 * wetness + 2 * daily) * 100) / 100.0);
		point.put("precipProbability", Math.round(precip * 100) / 100.0);
		return point;
	}

	private void places(HttpExchange exchange) throws IOException {
		String query = "";
		// Only query is read; key, location and radius are ignored, so a missing key never yields
		// REQUEST_DENIED as it does from the real search.
		for (String parameter : exchange.getRequestURI().getRawQuery().split("&")) {
			if (parameter.startsWith("query=")) {
				query = URLDecoder.decode(parameter.substring(6), "UTF-8").toLowerCase(Locale.ROOT);
			}
		}
		List<Map<String, Object>> results = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(GAZETTEER), StandardCharsets.UTF_8)) {
			String[] entry = line.split("\t");
			if (line.startsWith("#") || !matches(entry[0].toLowerCase(Locale.ROOT), query)) {
				continue;
			}
			Map<String, Object> location = new LinkedHashMap<>();
			location.put("lat", Double.parseDouble(entry[1]));
			location.put("lng", Double.parseDouble(entry[2]));
			Map<String, Object> geometry = new LinkedHashMap<>();
			geometry.put("location", location);
			Map<String, Object> result = new LinkedHashMap<>();
			// Results carry no name or place_id, which real text search results include.
			result.put("formatted_address", entry[0]);
			result.put("geometry", geometry);
			result.put("types", Arrays.asList(entry[3].split(",")));
			results.add(result);
		}
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("html_attributions", new ArrayList<String>());
		body.put("results", results);
		// An empty or missing query gives ZERO_RESULTS here, where the real search answers
		// INVALID_REQUEST.
		body.put("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
		send(exchange, 200, "application/json", gson.toJson(body));
	}

	/** Every word of the query must stand in the address. */
	private static boolean matches(String address, String query) {
		for (String word : query.split("[\\s,]+")) {
			if (!address.contains(word)) {
				return false;
			}
		}
		return !query.trim().isEmpty();
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}

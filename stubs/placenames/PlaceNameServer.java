// Stand-in for the two place-name web services that cc.lorrero.androidutilities.NameThisLocation
// calls and that cannot be had here: the old Google Maps geocoder
// (http://maps.google.com/maps/geo?q=LAT,LNG&output=xml&...&key=KEY, answering KML whose
// LocalityName holds the town) and GeoNames' findNearbyPlaceName
// (http://ws.geonames.org/findNearbyPlaceName?lat=LAT&lng=LNG, answering
// <geonames><geoname><name>). A small working replacement: an HTTP server on 127.0.0.1 that the
// JVM uses as its HTTP proxy (http.proxyHost / http.proxyPort), so the code's URLs stay as written
// and no request leaves the machine. Both forms get the nearest place of a small list within
// 300 km; farther out there is no place. The geocoder form refuses a request without a key (403).
package placenames;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class PlaceNameServer {
	private static final double MAX_DISTANCE_KM = 300;
	// name, country, country code, latitude, longitude
	private static final String[][] PLACES = {
		{"Dahab", "Egypt", "EG", "28.5009", "34.5136"},
		{"Sharm el-Sheikh", "Egypt", "EG", "27.9158", "34.3299"},
		{"Hurghada", "Egypt", "EG", "27.2579", "33.8116"},
		{"Valletta", "Malta", "MT", "35.8989", "14.5146"},
		{"Plymouth", "United Kingdom", "GB", "50.3755", "-4.1427"},
		{"Key Largo", "United States", "US", "25.0865", "-80.4473"},
		{"San Miguel de Cozumel", "Mexico", "MX", "20.5083", "-86.9458"},
		{"Kralendijk", "Bonaire", "BQ", "12.1500", "-68.2667"},
		{"Cairns", "Australia", "AU", "-16.9203", "145.7710"},
		{"Male", "Maldives", "MV", "4.1755", "73.5093"},
		{"Puerto Galera", "Philippines", "PH", "13.5000", "120.9544"},
		{"Kailua-Kona", "United States", "US", "19.6400", "-155.9969"},
	};

	private final HttpServer server;

	private PlaceNameServer(HttpServer server) {
		this.server = server;
	}

	/** Starts the server on a free port of 127.0.0.1 and makes it the JVM's HTTP proxy. */
	public static PlaceNameServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", PlaceNameServer::answer);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return new PlaceNameServer(server);
	}

	/** Stops the server. The proxy setting stays, so later requests fail to connect instead of going out. */
	public void stop() {
		server.stop(0);
	}

	private static void answer(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		Map<String, String> query = parameters(uri.getRawQuery());
		int status = 200;
		String body;
		try {
			if ("maps.google.com".equals(host) && "/maps/geo".equals(uri.getPath())) {
				String[] latLng = query.get("q").split(",");
				if (query.get("key") == null || query.get("key").isEmpty()) {
					status = 403;
					body = "A key is needed";
				} else {
					body = geocoderAnswer(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
				}
			} else if ("ws.geonames.org".equals(host) && "/findNearbyPlaceName".equals(uri.getPath())) {
				body = nearbyPlaceAnswer(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lng")));
			} else {
				status = 404;
				body = "No such service";
			}
		} catch (RuntimeException e) {
			status = 400;
			body = "Bad request";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "text/xml; charset=UTF-8" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String geocoderAnswer(double latitude, double longitude) {
		String[] place = nearest(latitude, longitude);
		StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
				.append("<kml xmlns=\"http://earth.google.com/kml/2.0\"><Response>\n<name>").append(latitude).append(',').append(longitude).append("</name>\n");
		if (place == null) {
			// 602: unknown address
			return kml.append("<Status><code>602</code><request>geocode</request></Status>\n</Response></kml>\n").toString();
		}
		return kml.append("<Status><code>200</code><request>geocode</request></Status>\n")
				.append("<Placemark id=\"p1\"><address>").append(place[0]).append(", ").append(place[1]).append("</address>\n")
				.append("<AddressDetails Accuracy=\"4\" xmlns=\"urn:oasis:names:tc:ciao:xsd:xal:2.0\"><Country>")
				.append("<CountryNameCode>").append(place[2]).append("</CountryNameCode><CountryName>").append(place[1])
				.append("</CountryName><Locality><LocalityName>").append(place[0]).append("</LocalityName></Locality>")
				.append("</Country></AddressDetails>\n<Point><coordinates>").append(place[4]).append(',').append(place[3])
				.append(",0</coordinates></Point></Placemark>\n</Response></kml>\n").toString();
	}

	private static String nearbyPlaceAnswer(double latitude, double longitude) {
		String[] place = nearest(latitude, longitude);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n<geonames>\n");
		if (place != null) {
			xml.append("<geoname>\n<toponymName>").append(place[0]).append("</toponymName>\n<name>").append(place[0])
					.append("</name>\n<lat>").append(place[3]).append("</lat>\n<lng>").append(place[4]).append("</lng>\n")
					.append("<countryCode>").append(place[2]).append("</countryCode>\n<countryName>").append(place[1])
					.append("</countryName>\n<distance>")
					.append(String.format(java.util.Locale.ROOT, "%.5f", distanceKm(latitude, longitude, place)))
					.append("</distance>\n</geoname>\n");
		}
		return xml.append("</geonames>\n").toString();
	}

	/** The place nearest to the point, or null if none is within MAX_DISTANCE_KM. */
	private static String[] nearest(double latitude, double longitude) {
		String[] nearest = null;
		double nearestKm = MAX_DISTANCE_KM;
		for (String[] place : PLACES) {
			double km = distanceKm(latitude, longitude, place);
			if (km <= nearestKm) {
				nearest = place;
				nearestKm = km;
			}
		}
		return nearest;
	}

	/** Great-circle (haversine) distance in km from the point to the place. */
	private static double distanceKm(double latitude, double longitude, String[] place) {
		double lat1 = Math.toRadians(latitude), lat2 = Math.toRadians(Double.parseDouble(place[3]));
		double dLat = lat2 - lat1, dLng = Math.toRadians(Double.parseDouble(place[4]) - longitude);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(a));
	}

	private static Map<String, String> parameters(String rawQuery) {
		Map<String, String> parameters = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					parameters.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return parameters;
	}
}

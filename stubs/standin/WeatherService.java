// A stand-in for the FMI open data service (https://opendata.fmi.fi/wfs), used by runs and tests. It
// answers the stored query fmi::forecast::harmonie::surface::point::simple with hourly Temperature
// values from the next whole hour on, as a WFS simple-features (BsWfs) document, for the places in
// its table; another place or query gets an ExceptionReport with HTTP 400, as the real service gives.
// Run (after compiling, with HttpsFront's JVM settings): java standin.WeatherService Helsinki=-3.5 ...
package standin;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps a lowercased place-to-temperature table and registers handle with HttpsFront for the host;
 * handle parses the raw query, picks either an error report or a 24-member feature collection, and
 * send writes it as UTF-8 XML.
 */
public final class WeatherService {
    private static final String HOST = "opendata.fmi.fi";
    private static final String QUERY = "fmi::forecast::harmonie::surface::point::simple";
    private static final int HOURS = 24;
    private static final Map<String, Double> PLACES = new ConcurrentHashMap<>();

    private WeatherService() {}

    /** Serves opendata.fmi.fi with these temperatures (°C; NaN as the service's NaN); names match in any case. */
    public static void start(Map<String, Double> temperatureByPlace) throws Exception {
        PLACES.clear();
        temperatureByPlace.forEach((place, value) -> PLACES.put(place.trim().toLowerCase(Locale.ROOT), value));
        HttpsFront.serve(HOST, WeatherService::handle);
    }

    public static void stop() {
        HttpsFront.remove(HOST);
    }

    public static void main(String[] args) throws Exception {
        Map<String, Double> places = new HashMap<>();
        for (String arg : args) places.put(arg.substring(0, arg.lastIndexOf('=')), Double.valueOf(arg.substring(arg.lastIndexOf('=') + 1)));
        start(places);
        System.out.println("https://" + HOST + "/wfs " + places);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8).toLowerCase(Locale.ROOT),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        String place = query.getOrDefault("place", "");
        Double temperature = PLACES.get(place.trim().toLowerCase(Locale.ROOT));
        if (!exchange.getRequestURI().getPath().equals("/wfs") || !QUERY.equals(query.get("storedquery_id"))) {
            send(exchange, 400, exception("InvalidParameterValue", "Unknown stored query '" + query.get("storedquery_id") + "'"));
        } else if (temperature == null) {
            send(exchange, 400, exception("OperationParsingFailed", "No locations found for the place with the requested language! (" + place + ")"));
        } else {
            StringBuilder members = new StringBuilder();
            Instant hour = Instant.now().truncatedTo(ChronoUnit.HOURS);
            // Every member here carries the same temperature for all 24 hours, and any other query
            // parameter, such as a time range, step or parameter list, is ignored; the real
            // service returns varying forecast values and honours those parameters.
            for (int step = 1; step <= HOURS; step++) {
                members.append("<wfs:member><BsWfs:BsWfsElement gml:id=\"BsWfsElement.1.").append(step).append(".1\">")
                        .append("<BsWfs:Time>").append(hour.plus(step, ChronoUnit.HOURS)).append("</BsWfs:Time>")
                        .append("<BsWfs:ParameterName>Temperature</BsWfs:ParameterName><BsWfs:ParameterValue>")
                        .append(temperature.isNaN() ? "NaN" : BigDecimal.valueOf(temperature).toPlainString())
                        .append("</BsWfs:ParameterValue></BsWfs:BsWfsElement></wfs:member>\n");
            }
            send(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<wfs:FeatureCollection timeStamp=\""
                    + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "\" numberMatched=\"" + HOURS + "\" numberReturned=\"" + HOURS
                    + "\" xmlns:wfs=\"http://www.opengis.net/wfs/2.0\" xmlns:gml=\"http://www.opengis.net/gml/3.2\""
                    + " xmlns:BsWfs=\"http://xml.fmi.fi/schema/wfs/2.0\">\n" + members + "</wfs:FeatureCollection>\n");
        }
    }

    private static String exception(String code, String text) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ExceptionReport xmlns=\"http://www.opengis.net/ows/1.1\""
                + " version=\"2.0.0\" xml:lang=\"eng\"><Exception exceptionCode=\"" + code + "\"><ExceptionText>"
                + text.replace("&", "&amp;").replace("<", "&lt;") + "</ExceptionText></Exception></ExceptionReport>\n";
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

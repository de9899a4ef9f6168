// A stand-in for an IPTV provider's server (plain files plus an Xtream panel), used by runs and tests.
// It serves a folder over HTTP on 127.0.0.1: playlists, guides and clips as plain files (with byte
// ranges; gzip files go out as they are), and the Xtream player_api.php, xmltv.php and
// /live|/movie|/series/USER/PASS/ID.EXT addresses, all computed from the folder's xtream.json, which
// is read again on every request. Run: java stubs/standin/IptvProvider.java FOLDER [PORT]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IptvProvider {
    private static final Pattern STREAM = Pattern.compile("/(live|movie|series)/([^/]+)/([^/]+)/([^/]+)\\.(\\w+)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    /** Keys of xtream.json that only the stand-in reads; they never reach an answer. */
    private static final Set<String> PRIVATE = Set.of("clip", "programmes", "seasons");
    private static final Map<String, String> TYPES = Map.of("m3u", "audio/x-mpegurl",
            "m3u8", "application/vnd.apple.mpegurl", "xml", "application/xml", "gz", "application/gzip",
            "ts", "video/mp2t", "mp4", "video/mp4", "png", "image/png", "jpg", "image/jpeg");

    private final Path folder;
    private final long started = System.currentTimeMillis();
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final HttpServer server;

    private IptvProvider(Path folder, int port) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(workers);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves {@code folder} on 127.0.0.1:{@code port}; port 0 takes a free one. */
    public static IptvProvider start(Path folder, int port) throws IOException { return new IptvProvider(folder, port); }

    /** The server address without a trailing slash, e.g. http://127.0.0.1:40123. */
    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        workers.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0).baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            Path dataFile = folder.resolve("xtream.json");
            Map<String, Object> data = Files.isRegularFile(dataFile)
                    ? obj(new Json(Files.readString(dataFile)).value()) : null;
            Matcher stream = STREAM.matcher(path);
            boolean api = path.equals("/player_api.php"), guide = path.equals("/xmltv.php");
            if (data == null || !(api || guide || stream.matches())) {
                Path file = folder.resolve(decode(path).substring(1)).normalize();
                file(exchange, file.startsWith(folder) && !file.equals(dataFile) ? file : folder);
                return;
            }
            Map<String, Object> user = stream.matches()
                    ? user(data, decode(stream.group(2)), decode(stream.group(3)))
                    : user(data, query.get("username"), query.get("password"));
            if (api) {
                // A real panel answers unknown credentials with auth 0 and HTTP 200.
                Object answer = user == null ? Map.of("user_info", Map.of("auth", 0)) : api(data, user, query);
                send(exchange, 200, "application/json", Json.write(answer));
            } else if (user == null) {
                send(exchange, 401, "text/plain", "");
            } else if (guide) {
                send(exchange, 200, "application/xml", xmltv(data));
            } else if (expired(user)) {
                send(exchange, 403, "text/plain", "");
            } else {
                stream(exchange, data, stream.group(1), decode(stream.group(4)), stream.group(5));
            }
        } catch (Exception error) {
            send(exchange, 500, "text/plain", String.valueOf(error));
        } finally {
            exchange.close();
        }
    }

    private Object api(Map<String, Object> data, Map<String, Object> user, Map<String, String> query) {
        String action = query.getOrDefault("action", "");
        String kind = action.contains("live") ? "live" : action.contains("vod") ? "vod" : "series";
        switch (action) {
            case "":
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("username", user.get("username"));
                info.put("auth", 1);
                info.put("status", expired(user) ? "Expired" : "Active");
                info.put("exp_date", expiry(user));
                info.put("allowed_output_formats", user.getOrDefault("allowed_output_formats", List.of("m3u8", "ts")));
                return Map.of("user_info", info);
            case "get_live_categories": case "get_vod_categories": case "get_series_categories":
                return list(obj(data.get("categories")).get(kind));
            case "get_live_streams": case "get_vod_streams": case "get_series":
                return streams(data, kind, query.getOrDefault("category_id", ""));
            case "get_vod_info":
                return vodInfo(find(data, "vod", "stream_id", query.get("vod_id")));
            case "get_series_info":
                return seriesInfo(find(data, "series", "series_id", query.get("series_id")));
            case "get_short_epg":
                return shortEpg(find(data, "live", "stream_id", query.get("stream_id")),
                        Integer.parseInt(query.getOrDefault("limit", "4")));
            default:
                return List.of();
        }
    }

    /** The items of one kind, filtered on category_id or category_ids as a panel filters them. */
    private static List<Object> streams(Map<String, Object> data, String kind, String category) {
        List<Object> result = new ArrayList<>();
        for (Object entry : list(data.get(kind))) {
            Map<String, Object> item = obj(entry);
            if (category.isEmpty() || category.equals(text(item.get("category_id")))
                    || list(item.get("category_ids")).stream().anyMatch(id -> category.equals(text(id))))
                result.add(visible(item));
        }
        return result;
    }

    private static Object vodInfo(Map<String, Object> movie) {
        if (movie == null) return List.of();
        Map<String, Object> info = new LinkedHashMap<>(), data = visible(movie);
        data.remove("info");
        info.put("name", movie.get("name"));
        info.put("plot", movie.get("plot"));
        info.put("movie_image", movie.get("stream_icon"));
        info.putAll(obj(movie.get("info")));
        return Map.of("info", info, "movie_data", data);
    }

    /** Episodes keyed by season, each marked with its season, as get_series_info gives them. */
    private static Object seriesInfo(Map<String, Object> show) {
        if (show == null) return List.of();
        Map<String, Object> episodes = new LinkedHashMap<>();
        obj(show.get("seasons")).forEach((season, items) -> {
            List<Object> shown = new ArrayList<>();
            for (Object item : list(items)) {
                Map<String, Object> episode = visible(obj(item));
                episode.putIfAbsent("season", season);
                shown.add(episode);
            }
            episodes.put(season, shown);
        });
        Map<String, Object> info = visible(show);
        info.remove("info");
        info.putAll(obj(show.get("info")));
        return Map.of("info", info, "episodes", episodes);
    }

    /** The programmes not yet ended, titles and descriptions in Base64 as panels send them. */
    private static Object shortEpg(Map<String, Object> channel, int limit) {
        List<Object> listings = new ArrayList<>();
        long now = System.currentTimeMillis();
        if (channel != null) for (Show show : shows(channel)) {
            if (show.stop <= now || listings.size() >= limit) continue;
            Map<String, Object> listing = new LinkedHashMap<>();
            listing.put("title", base64(show.title));
            listing.put("description", base64(show.description));
            listing.put("start_timestamp", String.valueOf(show.start / 1000));
            listing.put("stop_timestamp", String.valueOf(show.stop / 1000));
            listings.add(listing);
        }
        return Map.of("epg_listings", listings);
    }

    private static String xmltv(Map<String, Object> data) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss +0000", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder channels = new StringBuilder(), programmes = new StringBuilder();
        for (Object entry : list(data.get("live"))) {
            Map<String, Object> channel = obj(entry);
            String epg = xml(text(channel.get("epg_channel_id")));
            if (epg.isEmpty()) continue;
            channels.append("<channel id=\"").append(epg).append("\"><display-name>")
                    .append(xml(text(channel.get("name")))).append("</display-name></channel>\n");
            for (Show show : shows(channel)) programmes.append(String.format(
                    "<programme start=\"%s\" stop=\"%s\" channel=\"%s\"><title>%s</title>%s</programme>\n",
                    format.format(show.start), format.format(show.stop), epg, xml(show.title),
                    show.description.isEmpty() ? "" : "<desc>" + xml(show.description) + "</desc>"));
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n" + channels + programmes + "</tv>\n";
    }

    /**
     * A live .m3u8 address of a clip that is not a playlist gets a one-segment HLS playlist whose
     * segment is the .ts address of the same stream; everything else is the clip file itself.
     */
    private void stream(HttpExchange exchange, Map<String, Object> data, String kind, String id, String extension)
            throws IOException {
        Map<String, Object> item = kind.equals("live") ? find(data, "live", "stream_id", id)
                : kind.equals("movie") ? find(data, "vod", "stream_id", id) : null;
        if (kind.equals("series")) for (Object show : list(data.get("series")))
            for (Object episodes : obj(obj(show).get("seasons")).values())
                for (Object episode : list(episodes)) if (id.equals(text(obj(episode).get("id")))) item = obj(episode);
        if (item == null) {
            send(exchange, 404, "text/plain", "");
            return;
        }
        String clip = text(item.get("clip"));
        if (kind.equals("live") && extension.equals("m3u8") && !clip.endsWith(".m3u8")) {
            send(exchange, 200, TYPES.get("m3u8"), "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n"
                    + "#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:10,\n" + id + ".ts\n#EXT-X-ENDLIST\n");
        } else {
            file(exchange, folder.resolve(clip).normalize());
        }
    }

    /** Sends a file, or the part that a "bytes=FROM-[TO]" Range asks for. */
    private void file(HttpExchange exchange, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "");
            return;
        }
        long length = Files.size(file), from = 0, to = length - 1;
        Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        boolean partial = range.matches();
        String name = file.getFileName().toString();
        exchange.getResponseHeaders().set("Content-Type",
                TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream"));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (partial) {
            from = Long.parseLong(range.group(1));
            if (!range.group(2).isEmpty()) to = Math.min(to, Long.parseLong(range.group(2)));
            if (from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        long size = to - from + 1;
        exchange.sendResponseHeaders(partial ? 206 : 200, size == 0 ? -1 : size);
        try (InputStream in = Files.newInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.skipNBytes(from);
            byte[] buffer = new byte[65536];
            for (int read; size > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, size))) > 0; size -= read)
                out.write(buffer, 0, read);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, Object> user(Map<String, Object> data, String name, String password) {
        for (Object entry : list(data.get("users"))) {
            Map<String, Object> user = obj(entry);
            if (text(user.get("username")).equals(name) && text(user.get("password")).equals(password)) return user;
        }
        return null;
    }

    /** exp_date in epoch seconds as text: expires_in_days counts from the start of this server. */
    private String expiry(Map<String, Object> user) {
        Object days = user.get("expires_in_days");
        if (days instanceof Number)
            return String.valueOf(started / 1000 + Math.round(((Number) days).doubleValue() * 86_400));
        return user.get("exp_date") == null ? null : text(user.get("exp_date"));
    }

    private boolean expired(Map<String, Object> user) {
        String expiry = expiry(user);
        return expiry != null && expiry.matches("\\d+") && Long.parseLong(expiry) * 1000 < System.currentTimeMillis();
    }

    private static Map<String, Object> find(Map<String, Object> data, String kind, String key, String id) {
        for (Object entry : list(data.get(kind))) if (text(obj(entry).get(key)).equals(id)) return obj(entry);
        return null;
    }

    private record Show(long start, long stop, String title, String description) {}

    /** A channel's programmes; start and minutes count from the start of the current hour. */
    private static List<Show> shows(Map<String, Object> channel) {
        long hour = System.currentTimeMillis() / 3_600_000L * 3_600_000L;
        List<Show> shows = new ArrayList<>();
        for (Object entry : list(channel.get("programmes"))) {
            Map<String, Object> programme = obj(entry);
            long start = hour + ((Number) programme.get("start")).longValue() * 60_000L;
            shows.add(new Show(start, start + ((Number) programme.get("minutes")).longValue() * 60_000L,
                    text(programme.get("title")), text(programme.get("description"))));
        }
        shows.sort(Comparator.comparingLong(Show::start));
        return shows;
    }

    private static Map<String, Object> visible(Map<String, Object> item) {
        Map<String, Object> copy = new LinkedHashMap<>(item);
        copy.keySet().removeAll(PRIVATE);
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object value) { return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>(); }
    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) { return value instanceof List ? (List<Object>) value : List.of(); }
    private static String text(Object value) { return value == null ? "" : value.toString(); }

    private static String base64(String value) { return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)); }

    private static String xml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Decodes one path segment; a '+' in a path stays a '+'. */
    private static String decode(String value) { return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8); }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    /** A small JSON reader and writer, so that a plain java run needs no library: objects are maps, arrays lists. */
    static final class Json {
        private final String text;
        private int at;

        Json(String text) { this.text = text; }

        Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                if (peek() == '}') at++;
                else do {
                    String key = (String) value();
                    next(); // the ':'
                    map.put(key, value());
                } while (next() == ',');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                if (peek() == ']') at++;
                else do list.add(value()); while (next() == ',');
                return list;
            }
            if (c == '"') {
                StringBuilder string = new StringBuilder();
                for (char d; (d = text.charAt(at++)) != '"'; string.append(d)) {
                    if (d != '\\') continue;
                    d = text.charAt(at++);
                    if (d == 'u') {
                        d = (char) Integer.parseInt(text.substring(at, at + 4), 16);
                        at += 4;
                    } else if ("bfnrt".indexOf(d) >= 0) d = "\b\f\n\r\t".charAt("bfnrt".indexOf(d));
                }
                return string.toString();
            }
            int start = at - 1;
            while (at < text.length() && "+-.eE0123456789truefalsn".indexOf(text.charAt(at)) >= 0) at++;
            String word = text.substring(start, at);
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            if (word.equals("null")) return null;
            return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
        }

        private char next() {
            peek();
            return text.charAt(at++);
        }

        private char peek() {
            while (Character.isWhitespace(text.charAt(at))) at++;
            return text.charAt(at);
        }

        static String write(Object value) {
            if (value instanceof Map || value instanceof List) {
                boolean map = value instanceof Map;
                StringJoiner joiner = new StringJoiner(",", map ? "{" : "[", map ? "}" : "]");
                if (map) ((Map<?, ?>) value).forEach((key, item) -> joiner.add(write(String.valueOf(key)) + ":" + write(item)));
                else for (Object item : (List<?>) value) joiner.add(write(item));
                return joiner.toString();
            }
            if (!(value instanceof String)) return String.valueOf(value);
            StringBuilder string = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray())
                string.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return string.append('"').toString();
        }
    }
}

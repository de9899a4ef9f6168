/*
 * Catalog loads IPTV channel lists and programme guides from a provider. Source describes an
 * account and builds Xtream request URLs. xtream() and m3u() turn an Xtream account or M3U text
 * into a Playlist of Channels; xmltv() and parseGuide() stream an XMLTV document into a Guide, and
 * shortGuide() fetches compact per-channel listings. Every network read goes through open(), which
 * checks the URL with checkedUrl, unwraps gzip and returns a stream the caller must close;
 * limited() caps how many bytes are read. A Guide needs index() before forChannel lookups;
 * parseGuide calls it, and matchChannels caches each Channel's result.
 */
package fi.solletia.player;

import android.net.Uri;
import android.util.Base64;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

final class Catalog {
    /**
     * Immutable provider settings; encode and decode round-trip all seven fields through JSON, and
     * key() gives the identity used for the source.
     */
    static final class Source {
        final String kind, address, user, password, extension, name, profileId;

        Source(String kind, String address, String user, String password, String extension) {
            // Leaves name and profileId empty, so key() falls back to the fingerprint.
            this(kind, address, user, password, extension, "", "");
        }

        Source(String kind, String address, String user, String password,
               String extension, String name, String profileId) {
            this.kind = kind;
            this.address = address;
            this.user = user;
            this.password = password;
            this.extension = extension;
            this.name = name;
            this.profileId = profileId;
        }

        /**
         * The address is concatenated as it is, so it should already be in serverAddress form,
         * with no trailing slash or query. Only user and password are percent-encoded, e.g. user
         * "a b" becomes "username=a%20b".
         */
        String xtreamUrl(String action) {
            return address + "/" + action + "?username=" + Uri.encode(user)
                + "&password=" + Uri.encode(password);
        }

        /**
         * A non-empty profileId wins. Otherwise the fingerprint covers kind plus, for "file"
         * sources, only user, or for other kinds address and user. Password and extension never
         * affect the key, so changing them keeps the same key.
         */
        String key() {
            if (!profileId.isEmpty()) return profileId;
            return fingerprint(kind + "\n" + (kind.equals("file") ? user : address + "\n" + user));
        }

        JSONObject encode() throws Exception {
            return new JSONObject()
                .put("kind", kind).put("address", address).put("user", user)
                .put("password", password).put("extension", extension).put("name", name)
                .put("profileId", profileId);
        }

        static Source decode(String text) throws Exception {
            // kind and address are required, because getString throws when they are missing; the
            // other fields default to an empty string, so JSON without name or profileId still
            // decodes.
            JSONObject json = new JSONObject(text);
            return new Source(json.getString("kind"), json.getString("address"),
                json.optString("user"), json.optString("password"),
                json.optString("extension"), json.optString("name"),
                json.optString("profileId"));
        }
    }

    /**
     * One playable entry: id comes from the Xtream stream id or the M3U fingerprint, and epg is
     * the guide channel id that Guide.forChannel tries first.
     */
    static final class Channel {
        final String id, name, group, epg, url, logo;

        Channel(String id, String name, String group, String epg, String url) {
            this(id, name, group, epg, url, "");
        }

        Channel(String id, String name, String group, String epg, String url, String logo) {
            this.id = id;
            this.name = name;
            // An empty group is replaced with a fixed default label, so every channel has a group
            // to show.
            this.group = group.isEmpty() ? "Muut kanavat" : group;
            this.epg = epg;
            this.url = url;
            this.logo = logo;
        }
    }

    /**
     * start and stop are epoch milliseconds; parseGuide rebuilds entries whose stop is not after
     * start.
     */
    static final class Programme {
        final long start, stop;
        final String title;

        Programme(long start, long stop, String title) {
            this.start = start;
            this.stop = stop;
            this.title = title;
        }
    }

    /**
     * programmes is keyed by XMLTV channel id and names maps lowercased display names to those
     * ids; ids and normalizedNames are fallback indexes filled by index(), and byChannel caches
     * lookups per Channel object.
     */
    static final class Guide {
        /**
         * Strips a leading two- or three-letter code followed by a colon or bar, e.g. "fi: yle
         * tv1" becomes "yle tv1".
         */
        private static final Pattern REGION_PREFIX =
            Pattern.compile("^[a-z]{2,3}\\s*[:|]\\s*");
        /**
         * Strips one trailing quality tag, optionally after "|", "·" or "-"; it lists only
         * lowercase tags because guideName lowercases first.
         */
        private static final Pattern QUALITY_SUFFIX =
            Pattern.compile("\\s+[|·-]?\\s*(?:uhd|fhd|hd|sd|4k|1080p|720p)$");
        private static final Pattern NAME_WHITESPACE = Pattern.compile("\\s+");

        final Map<String, List<Programme>> programmes = new HashMap<>();
        final Map<String, String> names = new HashMap<>();
        private final Map<String, String> ids = new HashMap<>();
        private final Map<String, String> normalizedNames = new HashMap<>();
        /**
         * Keys are compared by reference, so a Channel from a newly loaded playlist never reuses
         * another object's cached entry, even if its fields are equal.
         */
        private final Map<Channel, List<Programme>> byChannel = new IdentityHashMap<>();

        /**
         * Resolves and caches every channel and counts those with at least one programme. A
         * channel already in byChannel returns its cached list.
         */
        int matchChannels(List<Channel> channels) {
            int matched = 0;
            for (Channel channel : channels) {
                List<Programme> found = forChannel(channel);
                byChannel.put(channel, found);
                if (!found.isEmpty()) matched++;
            }
            return matched;
        }

        /**
         * Must run after programmes and names are filled. The ids aliases map a trimmed,
         * lowercased id to its original spelling, and a display name is indexed only when its id
         * actually has programmes.
         */
        void index() {
            for (String epg : programmes.keySet()) alias(ids, epg.trim().toLowerCase(Locale.ROOT), epg);
            for (Map.Entry<String, String> name : names.entrySet()) {
                if (programmes.containsKey(name.getValue())) {
                    alias(normalizedNames, guideName(name.getKey()), name.getValue());
                }
            }
        }

        /**
         * Tries in order: the cached result, the exact epg id, the case-insensitive epg id, the
         * exact lowercased display name, then the normalized display name. Only matchChannels
         * stores the result in byChannel.
         */
        List<Programme> forChannel(Channel channel) {
            List<Programme> found = byChannel.get(channel);
            if (found != null) return found;
            found = programmes.get(channel.epg);
            // An empty epg is skipped, because alias() never stores empty keys.
            if (found == null && !channel.epg.isEmpty())
                found = programmes.get(ids.get(channel.epg.trim().toLowerCase(Locale.ROOT)));
            if (found == null)
                found = programmes.get(names.get(channel.name.trim().toLowerCase(Locale.ROOT)));
            if (found == null)
                found = programmes.get(normalizedNames.get(guideName(channel.name)));
            return found == null ? Collections.emptyList() : found;
        }

        /**
         * The first id for an alias wins. A second, different id turns the entry into "", and
         * putIfAbsent keeps it that way. For example, ids "Yle1" and "YLE1" both alias "yle1",
         * which then maps to "" and only finds programmes filed under an empty channel id.
         */
        private static void alias(Map<String, String> aliases, String alias, String id) {
            if (alias.isEmpty()) return;
            String previous = aliases.putIfAbsent(alias, id);
            if (previous != null && !previous.equals(id)) aliases.put(alias, "");
        }

        /**
         * Example: "  FI | Yle TV1  FHD " is lowercased and trimmed to "fi | yle tv1  fhd", loses
         * the prefix "fi | ", then the suffix "  fhd", giving "yle tv1"; inner whitespace runs
         * collapse to one space.
         */
        private static String guideName(String name) {
            name = name.trim().toLowerCase(Locale.ROOT);
            name = REGION_PREFIX.matcher(name).replaceFirst("");
            name = QUALITY_SUFFIX.matcher(name).replaceFirst("");
            return NAME_WHITESPACE.matcher(name.trim()).replaceAll(" ");
        }
    }

    /**
     * guideUrl stays empty when the source names no guide; expiryAt stays 0 when unknown, which is
     * always the case for M3U.
     */
    static final class Playlist {
        final List<Channel> channels = new ArrayList<>();
        String guideUrl = "";
        long expiryAt;
    }

    // Upper bounds for downloaded playlists and XMLTV guides.
    static final int PLAYLIST_LIMIT = 32 * 1024 * 1024;
    /**
     * 192 MiB cap on the decompressed guide bytes the pull parser reads.
     */
    private static final int GUIDE_LIMIT = 192 * 1024 * 1024;
    /**
     * The backreference \2 requires the closing quote to match the opening one, and the lazy value
     * stops at it, so tvg-id="a" group-title='b' yields tvg-id=a and group-title=b.
     */
    private static final Pattern ATTRIBUTE =
        Pattern.compile("([\\w-]+)\\s*=\\s*([\"'])(.*?)\\2");
    /**
     * Only the Base64 alphabet with up to two trailing '=' pads; any space or other character
     * makes the title non-matching.
     */
    private static final Pattern TITLE_BASE64 = Pattern.compile("[A-Za-z0-9+/]+={0,2}");
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Accepts only http or https with a non-empty host and no user info. Any parse failure or
     * rejection, including the bare IOException thrown inside, ends up as one IOException with a
     * user-facing message. The trimmed text is returned.
     */
    static String checkedUrl(String address) throws IOException {
        String trimmed = address.trim();
        try {
            URL url = new URL(trimmed);
            if ((!url.getProtocol().equals("https") && !url.getProtocol().equals("http"))
                || url.getHost().isEmpty() || url.getUserInfo() != null) {
                throw new IOException();
            }
        } catch (Exception error) {
            throw new IOException("Anna toimiva http- tai https-osoite.");
        }
        return trimmed;
    }

    static String serverAddress(String value) throws IOException {
        String address = value;
        if (!address.contains("://")) address = "https://" + address;
        address = checkedUrl(address);
        URL url = new URL(address);
        // A query or fragment is rejected because xtreamUrl appends its own query to this address.
        if (url.getQuery() != null || url.getRef() != null) {
            throw new IOException("Syötä Xtream-palvelimen osoite ilman linkin kyselyosaa.");
        }
        return address.replaceAll("/+$", "");
    }

    /**
     * Non-guide requests leave HttpURLConnection's default redirect handling in place.
     */
    static InputStream open(String address) throws IOException {
        return open(address, 0, false);
    }

    /**
     * Opens a caller-owned response; the connection is disconnected when the
     * returned stream is closed. Guide requests send XMLTV headers and follow
     * redirects themselves, refusing a downgrade from https.
     */
    private static InputStream open(String address, int redirects, boolean guide)
        throws IOException {
        final HttpURLConnection connection =
            (HttpURLConnection) new URL(checkedUrl(address)).openConnection();
        // Timeouts are in milliseconds: 10 s to connect, 30 s per read for guides and 15 s
        // otherwise.
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(guide ? 30_000 : 15_000);
        // Compression is detected below from the gzip magic bytes rather than from a response
        // header, so a gzip body is unwrapped however it is labelled.
        connection.setRequestProperty("Accept-Encoding", "gzip");
        if (guide) {
            // Guide redirects are followed by hand, so each hop passes checkedUrl and the https
            // downgrade check below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/xml, text/xml, */*");
            connection.setRequestProperty("User-Agent", "SolleTia");
        }
        try {
            int code = connection.getResponseCode();
            if (guide && (code == 301 || code == 302 || code == 303
                || code == 307 || code == 308)) {
                String redirected = connection.getHeaderField("Location");
                // Calls start at redirects 0, and a redirect received at depth 4 throws, so at
                // most four hops are followed. A missing Location header fails immediately.
                if (redirected == null || redirects >= 4) {
                    throw new IOException("EPG:n uudelleenohjaus epäonnistui.");
                }
                // Location is resolved against the current URL, so relative redirects work.
                URL next = new URL(connection.getURL(), redirected);
                if ("https".equals(connection.getURL().getProtocol())
                    && !"https".equals(next.getProtocol())) {
                    throw new IOException("EPG:n turvallinen yhteys katkesi.");
                }
                // The next hop opens before this connection is dropped; if it throws, the catch
                // below disconnects this one.
                InputStream redirectedStream = open(next.toString(), redirects + 1, true);
                connection.disconnect();
                return redirectedStream;
            }
            // Any other status, including other 2xx codes, is treated as failure.
            if (code != 200) {
                throw new IOException("Palvelin palautti virheen HTTP " + code + ".");
            }
            // mark(2), two reads and reset peek at the first two bytes without consuming them. An
            // empty body reads -1 and is passed through unwrapped.
            InputStream stream = new BufferedInputStream(connection.getInputStream());
            stream.mark(2);
            int first = stream.read();
            int second = stream.read();
            stream.reset();
            if (first == 0x1f && second == 0x8b) {
                stream = new GZIPInputStream(stream);
            }
            // Ties disconnect to close, so the caller owns a single handle for both the stream and
            // the connection.
            return new FilterInputStream(stream) {
                @Override public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        connection.disconnect();
                    }
                }
            };
        } catch (Throwable error) {
            // Disconnects on any failure before the stream is handed out, then rethrows the
            // original error; after a successful return the wrapper's close does this.
            connection.disconnect();
            throw error;
        }
    }

    /**
     * Counts bytes actually delivered and throws once more than maxBytes arrive. A stream that
     * ends exactly at the limit reads -1 without an error.
     */
    static InputStream limited(InputStream source, int maxBytes) {
        return new FilterInputStream(source) {
            private int remaining = maxBytes;

            private void consume(int bytes) throws IOException {
                if (bytes <= 0) return;
                remaining -= bytes;
                if (remaining < 0) throw new IOException("Ladattava tiedosto on liian suuri.");
            }

            @Override public int read() throws IOException {
                int value = super.read();
                if (value >= 0) consume(1);
                return value;
            }

            @Override public int read(byte[] buffer, int offset, int length)
                throws IOException {
                // Asks for at most remaining + 1 bytes, so an overflow shows up in one call
                // without reading far past the cap. With maxBytes 10, after ten bytes the next
                // read requests one byte; if it arrives, remaining becomes -1 and the call throws.
                int read = super.read(buffer, offset, Math.min(length, remaining + 1));
                consume(read);
                return read;
            }
        };
    }

    /**
     * Makes the login request, then the stream list and the optional category list, and builds one
     * Channel per usable stream.
     */
    static Playlist xtream(Source source) throws Exception {
        String playerUrl = source.xtreamUrl("player_api.php");
        JSONObject auth = new JSONObject(readText(playerUrl));
        JSONObject user = auth.optJSONObject("user_info");
        // The login must report auth equal to 1 inside user_info; otherwise no further request is
        // made.
        if (user == null || user.optInt("auth", 0) != 1) {
            throw new IOException("Xtream-kirjautuminen epäonnistui. Tarkista tunnukset.");
        }

        // A failing stream list propagates, unlike the category request below.
        JSONArray streams = new JSONArray(
            readText(playerUrl + "&action=get_live_streams"));
        Map<String, String> categories = new HashMap<>();
        try {
            JSONArray categoryList = new JSONArray(
                readText(playerUrl + "&action=get_live_categories"));
            for (int i = 0; i < categoryList.length(); i++) {
                JSONObject category = categoryList.getJSONObject(i);
                categories.put(category.optString("category_id"),
                    category.optString("category_name"));
            }
        } catch (Exception ignored) {
            // Categories are optional.
        }

        Playlist playlist = new Playlist();
        playlist.guideUrl = source.xtreamUrl("xmltv.php");
        playlist.expiryAt = expiryMillis(user.optString("exp_date"));
        // Example: configured "ts" with allowed ["m3u8","ts"] stays "ts"; allowed ["m3u8"]
        // switches to "m3u8"; allowed ["rtmp"] keeps the configured value.
        JSONArray allowed = user.optJSONArray("allowed_output_formats");
        String extension = source.extension;
        if (allowed != null && allowed.length() > 0) {
            List<String> formats = new ArrayList<>();
            for (int i = 0; i < allowed.length(); i++) {
                formats.add(allowed.optString(i));
            }
            // When the configured format is not allowed, prefer HLS, then MPEG-TS.
            if (!formats.contains(extension)) {
                extension = formats.contains("m3u8") ? "m3u8"
                    : formats.contains("ts") ? "ts" : extension;
            }
        }

        for (int i = 0; i < streams.length(); i++) {
            JSONObject stream = streams.optJSONObject(i);
            if (stream == null) continue;
            String id = stream.optString("stream_id");
            // Entries with an empty id or the text "null" get no channel.
            if (id.isEmpty() || id.equals("null")) continue;
            String name = stream.optString("name", "Kanava " + id);
            String group = categories.get(stream.optString("category_id"));
            // isNull is checked first because optString turns a JSON null into the text "null".
            String epg = stream.isNull("epg_channel_id")
                ? "" : stream.optString("epg_channel_id");
            // Builds address/live/user/password/id.extension, encoding each path part separately.
            String liveUrl = source.address + "/live/" + Uri.encode(source.user) + "/"
                + Uri.encode(source.password) + "/" + Uri.encode(id) + "." + extension;
            playlist.channels.add(new Channel(id, name, group == null ? "" : group,
                epg, liveUrl,
                logoAddress(source.address + "/",
                    stream.isNull("stream_icon") ? "" : stream.optString("stream_icon"))));
        }
        return playlist;
    }

    /**
     * Converts an exp_date in epoch seconds to epoch millis. Missing,
     * non-numeric, non-positive or out-of-range values give 0.
     */
    static long expiryMillis(String value) {
        try {
            // Example: "1700000000" gives 1_700_000_000_000; "-5" and 0 give 0; empty or
            // non-numeric text throws NumberFormatException and gives 0. The upper bound keeps
            // seconds * 1000 far inside the long range.
            long seconds = Long.parseLong(value.trim());
            return seconds > 0 && seconds <= 253_402_300_799L ? seconds * 1000L : 0L;
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    static String readText(String address) throws IOException {
        // Capped at PLAYLIST_LIMIT and decoded as UTF-8; closing the reader closes the wrapper
        // from open(), which disconnects.
        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(
            limited(open(address), PLAYLIST_LIMIT), StandardCharsets.UTF_8))) {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[8192];
            for (int read; (read = reader.read(buffer)) != -1; ) {
                text.append(buffer, 0, read);
            }
            return text.toString();
        }
    }

    /**
     * Loads the compact Xtream guide for a single channel.
     */
    static List<Programme> shortGuide(Source source, Channel channel) throws Exception {
        // The request asks for six listings and caps the response at 512 KiB.
        final String address = source.xtreamUrl("player_api.php")
            + "&action=get_short_epg&stream_id=" + Uri.encode(channel.id) + "&limit=6";
        try (final InputStream input = limited(open(address), 512 * 1024);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            // The whole body is buffered before decoding, so multi-byte UTF-8 characters split
            // across reads still decode correctly.
            for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
            return parseShortGuide(new String(output.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    static List<Programme> parseShortGuide(String text) throws Exception {
        // Text that is not a JSON object throws; a missing epg_listings array gives an empty list.
        JSONArray listings = new JSONObject(text).optJSONArray("epg_listings");
        List<Programme> programmes = new ArrayList<>();
        if (listings == null) return programmes;
        // Keeps at most 12 programmes and skips any listing without a positive start, a stop after
        // start and a non-empty title; the result is then sorted by start.
        for (int i = 0; i < listings.length() && programmes.size() < 12; i++) {
            JSONObject listing = listings.optJSONObject(i);
            if (listing == null) continue;
            long start = shortGuideTimestamp(listing, "start_timestamp", "start");
            long stop = shortGuideTimestamp(listing, "stop_timestamp", "end");
            String title = shortGuideTitle(listing.optString("title", ""));
            if (start <= 0 || stop <= start || title.isEmpty()) continue;
            programmes.add(new Programme(start, stop, title));
        }
        programmes.sort(Comparator.comparingLong(programme -> programme.start));
        return programmes;
    }

    /**
     * Reads a listing time given in epoch seconds, epoch millis or as a
     * formatted date.
     */
    private static long shortGuideTimestamp(
        JSONObject listing, String timestamp, String formattedTime) {
        // Example: start_timestamp 1700000000 counts as seconds and becomes 1_700_000_000_000;
        // 1_700_000_000_000 is above the seconds bound but within the millis bound, so it is kept
        // as milliseconds. For stop, the fallback key is "end_timestamp".
        long parsed = listing.optLong(timestamp, 0L);
        if (parsed <= 0) parsed = listing.optLong(formattedTime + "_timestamp", 0L);
        if (parsed > 253_402_300_799L) return parsed <= 253_402_300_799_999L ? parsed : 0L;
        if (parsed > 0) return parsed * 1000L;

        String value = listing.optString(formattedTime);
        if (value.isEmpty()) return 0L;
        // The formatted fallback is read in the device's default time zone. Non-lenient parsing
        // rejects out-of-range fields such as month 13 instead of rolling them over, and the
        // result is then 0.
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        parser.setLenient(false);
        try {
            return parser.parse(value).getTime();
        } catch (ParseException ignored) {
            return 0L;
        }
    }

    /**
     * Decodes a Base64 title when the result is valid UTF-8 without control
     * characters; otherwise the title is used as it is.
     */
    private static String shortGuideTitle(String value) {
        String trimmed = value.trim();
        // Text shorter than four characters, or containing any character outside the Base64
        // alphabet, is returned trimmed without decoding.
        if (value.length() < 4 || !TITLE_BASE64.matcher(value).matches()) return trimmed;
        try {
            // A decoder from newDecoder reports malformed bytes as CharacterCodingException
            // instead of substituting them, so a title that is not valid UTF-8 falls back to the
            // original; bad Base64 raises IllegalArgumentException and falls back the same way.
            String decoded = StandardCharsets.UTF_8.newDecoder().decode(
                ByteBuffer.wrap(Base64.decode(value, Base64.DEFAULT))).toString().trim();
            for (int i = 0; i < decoded.length(); i++) {
                if (Character.isISOControl(decoded.charAt(i))) return trimmed;
            }
            return decoded.isEmpty() ? trimmed : decoded;
        } catch (IllegalArgumentException | CharacterCodingException ignored) {
            return trimmed;
        }
    }

    /**
     * Keys are lowercased and values kept as written; a repeated key keeps its last value.
     */
    private static Map<String, String> attributes(String header) {
        Map<String, String> values = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(header);
        while (matcher.find()) {
            values.put(matcher.group(1).toLowerCase(Locale.ROOT), matcher.group(3));
        }
        return values;
    }

    /**
     * Finds the first comma outside quotes, so #EXTINF:-1 group-title="News, Sport",Chan splits
     * before "Chan" and not inside the group. An unclosed quote hides every later comma and gives
     * -1.
     */
    private static int separator(String line) {
        char quote = 0;
        for (int i = 0; i < line.length(); i++) {
            char current = line.charAt(i);
            if (current == '"' || current == '\'') {
                if (quote == 0) quote = current;
                else if (quote == current) quote = 0;
            } else if (current == ',' && quote == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs line by line: #EXTINF stores pending attributes and a title, the next non-comment line
     * consumes them as a channel URL, and the pending state is reset after every URL line.
     * Relative URLs need a non-empty baseUrl to resolve.
     */
    static Playlist m3u(InputStream source, String baseUrl) throws IOException {
        Playlist playlist = new Playlist();
        Map<String, String> attributes = new HashMap<>();
        String title = "";
        // Counts repeated fingerprints so duplicate entries get distinct IDs.
        Map<String, Integer> seenIds = new HashMap<>();
        boolean hlsMediaPlaylist = false;
        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(
            limited(source, PLAYLIST_LIMIT), StandardCharsets.UTF_8))) {
            for (String rawLine; (rawLine = reader.readLine()) != null; ) {
                String line = rawLine.trim();
                // The byte order mark is stripped here because trim() leaves U+FEFF in place.
                if (line.startsWith("\ufeff")) line = line.substring(1);
                if (line.isEmpty()) continue;
                if (line.startsWith("#EXTM3U")) {
                    Map<String, String> header = attributes(line);
                    // x-tvg-url takes precedence over url-tvg; only the first entry of a
                    // comma-separated list is kept, then resolved against baseUrl.
                    playlist.guideUrl = header.getOrDefault("x-tvg-url",
                        header.getOrDefault("url-tvg", ""));
                    if (playlist.guideUrl.contains(",")) {
                        playlist.guideUrl = playlist.guideUrl.split(",", 2)[0];
                    }
                    if (!playlist.guideUrl.isEmpty()) {
                        playlist.guideUrl = resolve(baseUrl, playlist.guideUrl.trim());
                    }
                } else if (line.startsWith("#EXT-X-")) {
                    // A direct HLS media playlist is valid M3U but contains
                    // segment names rather than IPTV channel declarations.
                    hlsMediaPlaylist = true;
                } else if (line.startsWith("#EXTINF:")) {
                    int separator = separator(line);
                    attributes = attributes(separator < 0 ? line : line.substring(0, separator));
                    // Without a comma the title is empty, and the name below falls back to
                    // tvg-name.
                    title = separator < 0 ? "" : line.substring(separator + 1).trim();
                } else if (!line.startsWith("#")) {
                    String url = resolve(baseUrl, line);
                    // A URL that fails to resolve or is not http or https gives no channel, but
                    // the pending attributes are still cleared.
                    if (!url.isEmpty()) {
                        String epg = attributes.getOrDefault("tvg-id", "");
                        String name = title.isEmpty()
                            ? attributes.getOrDefault("tvg-name", "") : title;
                        String group = attributes.getOrDefault("group-title", "");
                        // The fallback name is numbered by position, e.g. "Kanava 3" when two
                        // channels already exist.
                        if (name.isEmpty()) name = "Kanava " + (playlist.channels.size() + 1);
                        // The ID hashes the EPG id, name and group, plus a
                        // counter for repeats of the same combination.
                        String stableBase = fingerprint(epg + "\n" + name + "\n" + group);
                        // Two entries with the same id, name and group get "<hash>-0" and
                        // "<hash>-1", so the ids stay stable across reloads as long as the
                        // duplicates keep their order.
                        int duplicate = seenIds.getOrDefault(stableBase, 0);
                        seenIds.put(stableBase, duplicate + 1);
                        playlist.channels.add(new Channel(stableBase + "-" + duplicate,
                            name, group, epg, url,
                            logoAddress(baseUrl,
                                attributes.getOrDefault("tvg-logo", ""))));
                    }
                    attributes = new HashMap<>();
                    title = "";
                }
            }
        }
        // An HLS media playlist becomes a single channel that plays the
        // playlist itself.
        if (hlsMediaPlaylist) {
            // Any #EXT-X- line anywhere discards all parsed channels. With an empty baseUrl the
            // result then has no channels at all.
            playlist.channels.clear();
            if (!baseUrl.isEmpty()) {
                playlist.channels.add(new Channel(
                    "hls", "HLS-lähetys", "", "", baseUrl));
            }
        }
        return playlist;
    }

    private static String logoAddress(String baseUrl, String rawLogo) {
        String logo = rawLogo.trim();
        // Empty logos and logos over 4096 characters are dropped; otherwise a failed resolve also
        // yields "".
        if (logo.isEmpty() || logo.length() > 4096) return "";
        return resolve(baseUrl, logo);
    }

    static String resolve(String baseUrl, String value) {
        try {
            // With an empty base the value itself must be an absolute http or https URL. A
            // malformed base throws MalformedURLException, an IOException, which also yields "".
            return checkedUrl(baseUrl.isEmpty() ? value : new URL(new URL(baseUrl), value).toString());
        } catch (IOException ignored) {
            return "";
        }
    }

    static Guide xmltv(String address) throws Exception {
        // Uses guide mode, so the request gets the XMLTV headers and checked redirects; the stream
        // is closed after parsing, and the current time sets the window.
        try (final InputStream source = open(address, 0, true)) {
            return parseGuide(source, System.currentTimeMillis());
        }
    }

    /**
     * Pull-parses the XML, reacting only to channel, display-name, programme and title elements;
     * the local state variables carry data from start tags to the matching end tags.
     */
    static Guide parseGuide(InputStream source, long clock) throws Exception {
        Guide guide = new Guide();
        XmlPullParser parser = Xml.newPullParser();
        // DOCTYPE processing is switched off when the parser has it enabled.
        if (parser.getFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL)) {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
        }
        // A null encoding lets the parser take the charset from the document itself.
        parser.setInput(limited(source, GUIDE_LIMIT), null);
        // Expects exactly 14 digits, a space and a numeric offset; parseTime rewrites inputs into
        // this shape.
        SimpleDateFormat xmltv = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT);
        xmltv.setTimeZone(UTC);
        xmltv.setLenient(false);

        // epg is set only inside a channel element and programmeChannel only inside a programme,
        // so a display-name or title elsewhere is ignored.
        String epg = null;
        String programmeChannel = null;
        String title = "";
        long start = 0;
        long stop = 0;

        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT;
             event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                switch (parser.getName()) {
                    case "channel":
                        epg = parser.getAttributeValue(null, "id");
                        break;
                    case "display-name":
                        if (epg != null) {
                            // The first channel that uses a display name keeps it.
                            guide.names.putIfAbsent(
                                parser.nextText().trim().toLowerCase(Locale.ROOT),
                                epg);
                        }
                        break;
                    case "programme":
                        // Missing or unparseable times become 0, and the title is reset for each
                        // programme.
                        programmeChannel = parser.getAttributeValue(null, "channel");
                        start = parseTime(xmltv, parser.getAttributeValue(null, "start"));
                        stop = parseTime(xmltv, parser.getAttributeValue(null, "stop"));
                        title = "";
                        break;
                    case "title":
                        // Only the first non-empty title of a programme is kept when several are
                        // given.
                        if (programmeChannel != null && title.isEmpty()) {
                            title = parser.nextText().trim();
                        }
                        break;
                }
            } else if (event == XmlPullParser.END_TAG) {
                if (parser.getName().equals("channel")) epg = null;
                if (parser.getName().equals("programme")) {
                    // Keeps programmes that start less than 72 h after clock and end after clock
                    // minus 24 h. With no stop, the start must be within the last 24 h instead.
                    // Example: start clock−2h, stop clock−1h is kept; start clock+73h is dropped.
                    if (programmeChannel != null && start > 0 && !title.isEmpty()
                        && start < clock + 72L * 3_600_000L
                        && (stop > clock - 86_400_000L
                            || (stop == 0 && start > clock - 86_400_000L))) {
                        List<Programme> items = guide.programmes.get(programmeChannel);
                        if (items == null) {
                            items = new ArrayList<>();
                            guide.programmes.put(programmeChannel, items);
                        }
                        items.add(new Programme(start, stop, title));
                    }
                    programmeChannel = null;
                }
            }
        }
        // After sorting, a missing or backwards stop is filled in. Example: items at 10:00 with
        // stop 0 and at 11:30 give the first a stop of 11:30; if the last item has no stop, it
        // gets start + 1 h.
        for (List<Programme> items : guide.programmes.values()) {
            items.sort(Comparator.comparingLong(item -> item.start));
            for (int i = 0; i < items.size(); i++) {
                Programme item = items.get(i);
                if (item.stop <= item.start) {
                    // A missing or invalid stop time ends at the next
                    // programme's start, or after one hour.
                    long nextStop = i + 1 < items.size()
                        ? items.get(i + 1).start : item.start + 3_600_000L;
                    items.set(i, new Programme(item.start, nextStop, item.title));
                }
            }
        }
        // Must follow the programme collection, because index() only aliases display names whose
        // id already has programmes.
        guide.index();
        return guide;
    }

    /**
     * Null, empty or badly shaped text gives 0.
     */
    private static long parseTime(SimpleDateFormat format, String value) {
        if (value == null) return 0;
        String[] parts = value.trim().split("\\s+");
        String digits = parts[0];
        // Dates may omit the time or the seconds; missing parts become zero.
        if (!digits.matches("\\d{8}|\\d{12}|\\d{14}")) return 0;
        // A missing offset defaults to +0000, and the names UTC, GMT and Z are mapped to it; any
        // other non-numeric zone fails parsing and gives 0.
        String timezone = parts.length > 1 ? parts[1] : "+0000";
        if (Arrays.asList("UTC", "GMT", "Z").contains(timezone)) timezone = "+0000";
        try {
            // Padding then cutting to 14 digits zero-fills the time: 8 digits gain "000000" and 12
            // digits gain "00".
            return format.parse((digits + "000000").substring(0, 14) + " " + timezone).getTime();
        } catch (Exception ignored) {
            return 0;
        }
    }

    // The first 12 bytes of SHA-256 as 24 hex digits.
    static String fingerprint(String value) {
        try {
            // SHA-256 support is required on every Java platform, so the catch only wraps a
            // failure that should not occur.
            byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder(24);
            for (int i = 0; i < 12; i++) {
                // Masking with 0xff prevents sign extension, so >>> 4 yields the high nibble 0–15;
                // forDigit writes lowercase hex, e.g. byte -1 becomes "ff".
                text.append(Character.forDigit((hash[i] & 0xff) >>> 4, 16));
                text.append(Character.forDigit(hash[i] & 0x0f, 16));
            }
            return text.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

}

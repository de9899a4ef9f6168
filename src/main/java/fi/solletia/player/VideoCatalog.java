/*
 * Fetches movie and series catalogues from a source's player_api.php endpoint and turns the JSON
 * replies into Item records. groups supplies a category-id-to-name map for one section, and list
 * uses that map to label each item. movieDetails enriches one movie from a second request, and
 * episodes expands a series into sorted per-episode Items. Every call goes through request, which
 * parses whatever JSON value the server returns, so each caller checks for an array or an object
 * itself. Item ids carry a "movie:", "series:" or "episode:" prefix, which identifier strips
 * before follow-up requests.
 */
package fi.solletia.player;

import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class VideoCatalog {
    static final class Group {
        final String id;
        final String name;
        Group(String id, String name) { this.id = id; this.name = name; }
    }

    /**
     * season and episode are 0 for movies and series entries and are filled only for episodes.
     * seriesName is empty except on episodes.
     */
    static final class Item {
        final String id, name, category, description, image, url;
        final int season, episode;
        final String seriesName;
        final Set<String> subtitles, audio;

        Item(String id, String name, String category, String description, String image, String url, int season, int episode) {
            this(id, name, category, description, image, url, season, episode, "");
        }

        Item(String id, String name, String category, String description, String image, String url, int season, int episode, String seriesName) {
            // The cast makes null stand for the whole varargs array rather than a single null
            // element, so the loop below is skipped and both language sets stay empty.
            this(id, name, category, description, image, url, season, episode, seriesName, (JSONObject[]) null);
        }

        Item(String id, String name, String category, String description, String image, String url, int season, int episode, String seriesName, JSONObject... sources) {
            this.id = id; this.name = name; this.category = category; this.description = description;
            this.image = image; this.url = url; this.season = season; this.episode = episode; this.seriesName = seriesName;
            // The sets take the union of languages from every source object, so a language
            // reported twice is kept once and no order is kept.
            subtitles = new HashSet<>(); audio = new HashSet<>();
            if (sources != null) for (JSONObject source : sources) {
                subtitles.addAll(TrackLanguages.from(source, true));
                audio.addAll(TrackLanguages.from(source, false));
            }
        }
    }

    /**
     * title is a Finnish display name, and the two actions are the API calls used to list entries
     * and categories for that section.
     */
    enum Section {
        MOVIES("Elokuvat", "get_vod_streams", "get_vod_categories"),
        SERIES("Sarjat", "get_series", "get_series_categories");

        final String title, listAction, categoryAction;
        Section(String title, String listAction, String categoryAction) {
            this.title = title; this.listAction = listAction; this.categoryAction = categoryAction;
        }
    }

    /**
     * Any reply that is not an array gives an empty map instead of an error. Entries without a
     * category_id are dropped, and a missing name falls back to the id itself.
     */
    static Map<String, String> groups(Catalog.Source source, Section section) throws Exception {
        Object value = request(source, section.categoryAction);
        if (!(value instanceof JSONArray)) return Collections.emptyMap();
        JSONArray categories = (JSONArray) value; Map<String, String> result = new LinkedHashMap<>();
        for (int index = 0; index < categories.length(); index++) {
            JSONObject item = categories.optJSONObject(index); String id = value(item, "category_id");
            // With a repeated id, the later name wins but the entry keeps the position of its
            // first occurrence in the LinkedHashMap.
            if (!id.isEmpty()) result.put(id, first(value(item, "category_name"), id));
        }
        return result;
    }

    private static Object request(Catalog.Source source, String action) throws Exception {
        return new JSONTokener(Catalog.readText(source.xtreamUrl("player_api.php") + "&action=" + action)).nextValue();
    }

    /**
     * An empty categoryId lists the whole section. Otherwise the id is URI-encoded into the
     * request, and the results are filtered and relabelled again on the client side.
     */
    static List<Item> list(Catalog.Source source, Section section, String categoryId, Map<String, String> names) throws Exception {
        Object value = request(source, section.listAction + (categoryId.isEmpty() ? "" : "&category_id=" + Uri.encode(categoryId)));
        // An empty JSON object is taken to mean no videos. Any other non-array reply is an error.
        if (value instanceof JSONObject && ((JSONObject) value).length() == 0) return Collections.emptyList();
        if (!(value instanceof JSONArray)) throw new IOException("Palvelin ei palauttanut videolistaa.");
        JSONArray array = (JSONArray) value; List<Item> result = new ArrayList<>();
        boolean series = section == Section.SERIES;
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.optJSONObject(index); if (item == null) continue;
            String id = value(item, series ? "series_id" : "stream_id"); if (id.isEmpty()) continue;
            String category = value(item, "category_id");
            // Items with no category of their own are kept. For example, a request for "5" keeps
            // an item whose category_id is "3" when its category_ids contain "5".
            if (!categoryId.isEmpty() && !category.isEmpty() && !matchesCategory(item, category, categoryId)) continue;
            // A kept item is labelled with the requested group even when its primary category
            // differs, so it shows under the group being browsed.
            if (!categoryId.isEmpty()) category = categoryId;
            String group = names.get(category);
            // Series entries get an empty url because playback happens per episode. The label
            // falls back to "Muut" when names lacks the category.
            result.add(new Item((series ? "series:" : "movie:") + id, first(value(item, "name"), value(item, "title"), "Video " + id),
                    first(group, "Muut"), first(value(item, "plot"), value(item, "description")),
                    first(value(item, "cover"), value(item, "stream_icon")), series ? "" : streamUrl(source, "movie", id, item), 0, 0, "", item));
        }
        return result;
    }

    /**
     * Compares the requested id as text against the primary id and then each entry of
     * category_ids. optString turns a numeric 5 into "5".
     */
    private static boolean matchesCategory(JSONObject item, String primary, String requested) {
        if (requested.equals(primary)) return true;
        JSONArray extra = item.optJSONArray("category_ids"); if (extra == null) return false;
        for (int index = 0; index < extra.length(); index++) if (requested.equals(extra.optString(index))) return true;
        return false;
    }

    /**
     * If the reply is not an object, the original item is returned unchanged. Plot and image
     * prefer the detail fields and fall back to the item's own values.
     */
    static Item movieDetails(Catalog.Source source, Item item) throws Exception {
        Object value = request(source, "get_vod_info&vod_id=" + Uri.encode(identifier(item)));
        if (!(value instanceof JSONObject)) return item;
        JSONObject root = (JSONObject) value, info = root.optJSONObject("info");
        Item detailed = new Item(item.id, item.name, item.category,
                first(value(info, "plot"), value(info, "description"), item.description),
                first(value(info, "movie_image"), value(info, "cover_big"), item.image), item.url, 0, 0, "",
                root, info, root.optJSONObject("movie_data"));
        // The languages found in the detail reply are merged with those already on the list item,
        // so no language is lost.
        detailed.subtitles.addAll(item.subtitles); detailed.audio.addAll(item.audio);
        return detailed;
    }

    /**
     * The episodes field may be an object keyed by season, or an array. Any other shape yields an
     * empty list, not an error.
     */
    static List<Item> episodes(Catalog.Source source, Item series) throws Exception {
        Object value = request(source, "get_series_info&series_id=" + Uri.encode(identifier(series)));
        if (!(value instanceof JSONObject)) throw new IOException("Palvelin ei palauttanut jaksolistaa.");
        Object raw = ((JSONObject) value).opt("episodes"); List<Item> result = new ArrayList<>();
        if (raw instanceof JSONObject) {
            JSONObject seasons = (JSONObject) raw; Iterator<String> names = seasons.keys();
            while (names.hasNext()) { String key = names.next(); appendEpisodes(result, source, series, seasons.optJSONArray(key), number(key, 1)); }
        } else if (raw instanceof JSONArray) {
            JSONArray array = (JSONArray) raw;
            // If the first element is an object, the array is a flat episode list defaulting to
            // season 1. Otherwise it is an array of per-season arrays whose index is the season,
            // starting at 0.
            if (array.optJSONObject(0) != null) appendEpisodes(result, source, series, array, 1);
            else for (int season = 0; season < array.length(); season++) appendEpisodes(result, source, series, array.optJSONArray(season), season);
        }
        // Orders by season, then by episode. List.sort is stable, so equal pairs keep their fetch
        // order.
        result.sort(Comparator.comparingInt((Item item) -> item.season).thenComparingInt(item -> item.episode)); return result;
    }

    private static void appendEpisodes(List<Item> result, Catalog.Source source, Item series, JSONArray array, int fallbackSeason) {
        if (array == null) return;
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.optJSONObject(index), info = item == null ? null : item.optJSONObject("info");
            String id = value(item, "id"); if (id.isEmpty()) continue;
            // An episode's own season field overrides the fallback. A missing episode_num becomes
            // its 1-based position, so the third entry becomes episode 3.
            int season = number(value(item, "season"), fallbackSeason), episode = item.optInt("episode_num", index + 1);
            result.add(new Item("episode:" + id, first(value(item, "title"), "Jakso " + episode), "Kausi " + season,
                    first(value(info, "plot"), value(item, "plot")), first(value(info, "movie_image"), series.image),
                    streamUrl(source, "series", id, item), season, episode, series.name, item, info));
        }
    }

    /**
     * Returns the fallback for any text that is not a plain integer, including the empty string.
     */
    private static int number(String value, int fallback) {
        try { return Integer.parseInt(value); } catch (NumberFormatException ignored) { return fallback; }
    }

    /**
     * Takes the text after the first colon, so "series:42" gives "42". An id without a colon is
     * returned whole, because indexOf gives -1.
     */
    private static String identifier(Item item) { return item.id.substring(item.id.indexOf(':') + 1); }
    /**
     * Builds <address>/<kind>/<user>/<password>/<id>.<ext> with the last three parts URI-encoded.
     * For example, kind movie, user a, password b, id 7 and extension mkv end in
     * "/movie/a/b/7.mkv".
     */
    private static String streamUrl(Catalog.Source source, String kind, String id, JSONObject item) {
        String direct = value(item, "direct_source");
        // A direct_source that checkedUrl rejects with an IOException is ignored, and the built
        // URL is used instead.
        if (!direct.isEmpty()) try { return Catalog.checkedUrl(direct); } catch (IOException ignored) {}
        // The extension must be 1 to 10 letters or digits. "mkv" is kept, while an empty value or
        // "m3u8?x" becomes "mp4".
        String extension = value(item, "container_extension"); if (!extension.matches("[A-Za-z0-9]{1,10}")) extension = "mp4";
        return source.address + "/" + kind + "/" + Uri.encode(source.user) + "/" + Uri.encode(source.password) + "/" + Uri.encode(id) + "." + extension;
    }
    /**
     * Gives "" for a null object, a missing key or a JSON null, and otherwise the trimmed string
     * form, so numbers come back as text.
     */
    private static String value(JSONObject item, String name) { return item == null || item.isNull(name) ? "" : item.optString(name).trim(); }
    /**
     * Returns the first argument that is neither null nor empty, or "" when all are, which lets a
     * missing map lookup fall through.
     */
    private static String first(String... values) { for (String value : values) if (value != null && !value.isEmpty()) return value; return ""; }
}

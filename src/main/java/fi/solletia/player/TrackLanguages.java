package fi.solletia.player;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maps track language tags to the two-letter codes that the language menus offer.
 */
final class TrackLanguages {
    private static final String[] CODES = {
        "fi", "en", "sv", "ru", "da", "no", "de", "et", "fr", "es", "it", "pl", "nl", "pt", "uk",
        "ar", "tr", "ja", "ko", "zh"
    };
    /** Codes, ISO 639-2 codes and English, native and Finnish names, all lower-case. */
    private static final Map<String, String> ALIASES = new HashMap<>();

    static {
        for (String code : CODES) {
            Locale locale = new Locale(code);
            ALIASES.put(code, code);
            ALIASES.put(locale.getISO3Language(), code);
            for (Locale names : new Locale[] {Locale.ENGLISH, locale, new Locale("fi")}) {
                ALIASES.put(locale.getDisplayLanguage(names).toLowerCase(names), code);
            }
        }
        // Locale gives the ISO 639-2/T codes only; these are the /B ones and the Norwegian
        // written forms.
        String[][] extra = {{"fre", "fr"}, {"ger", "de"}, {"dut", "nl"}, {"chi", "zh"},
            {"nb", "no"}, {"nn", "no"}, {"nob", "no"}, {"nno", "no"}};
        for (String[] pair : extra) ALIASES.put(pair[0], pair[1]);
    }

    private TrackLanguages() {}

    /**
     * "fin", "fi-FI", "Finnish" and "suomi" give "fi". A tag is tried whole and then by its first
     * part, so "Finnish (SDH)" also works. Anything else gives null.
     */
    static String normalize(String code) {
        if (code == null) return null;
        String value = code.trim().toLowerCase(Locale.ROOT);
        String found = ALIASES.get(value);
        return found != null ? found : ALIASES.get(value.split("[-_\\s(]", 2)[0]);
    }

    /**
     * Reads the "subtitles" or "audio" field of an Xtream item or its info. The field may be a
     * language string (several separated by commas), a stream object with "language" or
     * "tags": {"language": ...}, or an array of these.
     */
    static Collection<String> from(JSONObject info, boolean subtitles) {
        Collection<String> result = new LinkedHashSet<>();
        if (info != null) collect(info.opt(subtitles ? "subtitles" : "audio"), result);
        return result;
    }

    private static void collect(Object value, Collection<String> result) {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int index = 0; index < array.length(); index++) collect(array.opt(index), result);
        } else if (value instanceof JSONObject) {
            JSONObject stream = (JSONObject) value;
            collect(stream.opt("language"), result);
            JSONObject tags = stream.optJSONObject("tags");
            if (tags != null) collect(tags.opt("language"), result);
        } else if (value instanceof String) {
            for (String part : ((String) value).split("[,;/|]")) {
                String code = normalize(part);
                if (code != null) result.add(code);
            }
        }
    }
}

package fi.solletia.player;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds clone channels: copies of one channel that differ only by a region prefix, a quality
 * marker or a backup marker, such as "FI: Yle TV1 HD", "Yle TV1 SD" and "|FI| Yle TV1 (backup)".
 */
final class ChannelCleanup {
    /** A leading two- or three-letter region such as "fi:", "|fi|", "[fi]" or "fi |". */
    private static final Pattern REGION_PREFIX =
        Pattern.compile("^[\\[(|]?\\s*[a-z]{2,3}\\s*[\\])|:]\\s*");
    /**
     * Quality and backup words standing alone, in any position. A backup word may carry a
     * number, as in "backup 2".
     */
    private static final Pattern MARKER = Pattern.compile("(?<![\\p{L}\\p{N}])"
        + "(?:(uhd|ultra\\s*hd|4k|8k|2160p)|(fhd|full\\s*hd|1080[pi])|(hd|720p)|(sd|576[pi]|480p|lq)"
        + "|(backup|bkp|alt|reserve)(?:\\s*\\d+)?|hevc|h\\.?26[45])(?![\\p{L}\\p{N}])");
    /** Brackets left empty and separators left dangling at either end once markers are gone. */
    private static final Pattern LEFTOVER =
        Pattern.compile("\\(\\s*\\)|\\[\\s*]|^[\\s|·:\\-]+|[\\s|·:\\-]+$");
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    /** The quality rank of each marker group in MARKER, best first; SD ranks below no marker. */
    private static final int[] QUALITY = {4, 3, 2, 0};

    static final class Name {
        /** Lower-case name without region, quality and backup markers; "" for an empty title. */
        final String base;
        /** Higher is the better copy: 1 without markers, 0 to 4 by quality, 5 less for a backup. */
        final int rank;

        Name(String base, int rank) {
            this.base = base;
            this.rank = rank;
        }
    }

    private ChannelCleanup() {}

    /**
     * Example: "|FI| Yle TV1 FHD (backup)" gives base "yle tv1" and rank 3 - 5 = -2. A title made
     * only of markers, such as "HD", keeps its whole text as the base.
     */
    static Name identify(String title) {
        String text = title == null ? "" : Normalizer.normalize(title, Normalizer.Form.NFKC);
        text = WHITESPACE.matcher(text.trim().toLowerCase(Locale.ROOT)).replaceAll(" ");
        text = REGION_PREFIX.matcher(text).replaceFirst("");
        int quality = -1;
        boolean backup = false;
        Matcher marker = MARKER.matcher(text);
        StringBuffer rest = new StringBuffer();
        while (marker.find()) {
            for (int group = 1; group <= QUALITY.length; group++) {
                if (marker.group(group) != null) quality = Math.max(quality, QUALITY[group - 1]);
            }
            if (marker.group(5) != null) backup = true;
            marker.appendReplacement(rest, " ");
        }
        marker.appendTail(rest);
        String base = rest.toString();
        // Removing "()" can leave a separator at the end, so this runs until nothing changes.
        for (String previous = null; !base.equals(previous); ) {
            previous = base;
            base = LEFTOVER.matcher(base).replaceAll("");
        }
        base = WHITESPACE.matcher(base.trim()).replaceAll(" ");
        if (base.isEmpty()) base = text;
        return new Name(base, (quality < 0 ? 1 : quality) - (backup ? 5 : 0));
    }

    /**
     * Keeps one channel per key, the first one with the highest rank, and returns the kept
     * channels in input order. Key runs before rank for each channel.
     */
    static List<Catalog.Channel> deduplicate(List<Catalog.Channel> channels,
        Function<Catalog.Channel, String> key, ToIntFunction<Catalog.Channel> rank) {
        Map<String, Integer> best = new HashMap<>();
        String[] keys = new String[channels.size()];
        int[] ranks = new int[channels.size()];
        for (int index = 0; index < keys.length; index++) {
            Catalog.Channel channel = channels.get(index);
            keys[index] = key.apply(channel);
            ranks[index] = rank.applyAsInt(channel);
            Integer kept = best.get(keys[index]);
            if (kept == null || ranks[index] > ranks[kept]) best.put(keys[index], index);
        }
        List<Catalog.Channel> result = new ArrayList<>(best.size());
        for (int index = 0; index < keys.length; index++) {
            if (best.get(keys[index]) == index) result.add(channels.get(index));
        }
        return result;
    }
}

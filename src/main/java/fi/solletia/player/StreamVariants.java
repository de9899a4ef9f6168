/*
 * Reads an HLS master playlist, capped at 768 KiB, and turns its stream entries into a
 * deduplicated list of resolution variants sorted by height. parse pairs each stream-info tag with
 * the next URI line, resolving that URI against the master address and passing it through
 * Catalog.checkedUrl.
 */
package fi.solletia.player;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StreamVariants {
    private static final String TAG = "#EXT-X-STREAM-INF:";
    private static final Pattern RESOLUTION =
        Pattern.compile("(?:^|,)RESOLUTION=(\\d{1,5})x(\\d{1,5})(?:,|$)");
    private static final Pattern FPS =
        Pattern.compile("(?:^|,)FRAME-RATE=(\\d+(?:\\.\\d+)?)(?:,|$)");

    static final class Variant {
        final int width;
        final int height;
        final String fps;
        final String url;

        Variant(int width, int height, String fps, String url) {
            this.width = width;
            this.height = height;
            this.fps = fps;
            this.url = url;
        }

        /**
         * For example 720p · 30 fps, or just 1080p when no frame rate was given.
         */
        String label() {
            return height + "p" + (fps.isEmpty() ? "" : " · " + fps + " fps");
        }
    }

    static List<Variant> load(String master) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
            Catalog.limited(Catalog.open(master), 768 * 1024),
            StandardCharsets.UTF_8))) {
            return parse(master, reader);
        }
    }

    static List<Variant> parse(String master, BufferedReader reader) throws Exception {
        List<Variant> variants = new ArrayList<>();
        String attributes = "";
        for (String value; (value = reader.readLine()) != null; ) {
            String line = value.trim();
            if (line.startsWith(TAG)) {
                attributes = line.substring(TAG.length());
                continue;
            }
            // Attributes from a stream-info tag wait for the next line that is neither blank nor a
            // comment; URI lines with no pending tag are ignored.
            if (line.isEmpty() || line.startsWith("#") || attributes.isEmpty()) {
                continue;
            }
            Matcher resolution = RESOLUTION.matcher(attributes);
            // Entries without a RESOLUTION attribute are dropped, but their attributes are still
            // cleared below.
            if (resolution.find()) {
                Matcher fps = FPS.matcher(attributes);
                String uri = Catalog.checkedUrl(new URL(new URL(master), line).toString());
                int width = Integer.parseInt(resolution.group(1));
                int height = Integer.parseInt(resolution.group(2));
                String frameRate = fps.find() ? fps.group(1) : "";
                boolean duplicate = false;
                for (Variant existing : variants) {
                    // Width is not compared, so among entries with the same height and frame rate
                    // the first one listed is kept.
                    if (height == existing.height && frameRate.equals(existing.fps)) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    variants.add(new Variant(
                        width,
                        height,
                        frameRate,
                        uri
                    ));
                }
            }
            attributes = "";
        }
        // List.sort is stable, so equal heights with different frame rates keep playlist order.
        variants.sort(Comparator.comparingInt(v -> v.height));
        return variants;
    }
}

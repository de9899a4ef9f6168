/*
 * Checks a GitHub repository's latest release for a newer APK of the app and downloads it,
 * verifying its size and, when one is given, its SHA-256 digest. latest normalizes the repository
 * id, fetches the release JSON through open and hands it to parse. parse returns a Release, or
 * null when nothing newer is published. download then starts from Release.address and follows
 * redirects hop by hop. Every connection is made by open, which checks host, scheme, port and user
 * info and turns off automatic redirects, so each new address goes through the same checks.
 */
package fi.solletia.player;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class GitHubUpdates {
    /**
     * 100 × 2^20 = 104,857,600 bytes; parse skips any asset declaring a larger size.
     */
    private static final long MAX_APK = 100L << 20;
    /**
     * The whole value must match, so there is exactly one slash: an owner of up to 39 letters,
     * digits or hyphens, and a repository name of up to 100 characters that may also hold
     * underscores and dots.
     */
    private static final Pattern REPOSITORY = Pattern.compile("[a-zA-Z0-9-]{1,39}/[a-zA-Z0-9_.-]{1,100}");
    /**
     * Three numbers with no leading zeros and at most six digits each, so Integer.parseInt in
     * compare cannot overflow; "1.10.0" matches, "01.2.3" and "1.2" do not.
     */
    private static final Pattern VERSION = Pattern.compile("(?:0|[1-9][0-9]{0,5})\\.(?:0|[1-9][0-9]{0,5})\\.(?:0|[1-9][0-9]{0,5})");

    private GitHubUpdates() {}

    static String normalizeRepo(String raw) {
        String repo = raw.trim()
                .replaceFirst("(?i)^https://(?:www\\.)?github\\.com/", "")
                .replaceFirst("/+$", "")
                .replaceFirst("(?i)\\.git$", "");
        // "." and ".." pass the pattern as repository names but would change the API path, so they
        // are rejected here.
        if (!REPOSITORY.matcher(repo).matches() || repo.endsWith("/.") || repo.endsWith("/..")) {
            throw new IllegalArgumentException("Anna GitHub-tunnus ja repon nimi.");
        }
        return repo;
    }

    /**
     * Compares part by part as numbers. "1.10.0" against "1.9.3" is positive because 10 > 9, where
     * a string comparison would give the opposite. The pattern check guarantees three parts on
     * both sides, so b[index] is always in range.
     */
    static int compare(String left, String right) {
        if (!VERSION.matcher(left).matches() || !VERSION.matcher(right).matches()) {
            throw new IllegalArgumentException("Versiotieto on virheellinen.");
        }
        String[] a = left.split("\\."), b = right.split("\\.");
        for (int index = 0; index < a.length; index++) {
            int difference = Integer.compare(Integer.parseInt(a[index]), Integer.parseInt(b[index]));
            if (difference != 0) return difference;
        }
        return 0;
    }

    /**
     * Gives null when the latest release is not newer than currentVersion. A 404 or any other
     * non-200 status raises IOException. currentVersion must match VERSION, or compare throws
     * inside parse.
     */
    static Release latest(String repoId, String currentVersion) throws Exception {
        HttpURLConnection connection = open("https://api.github.com/repos/" + normalizeRepo(repoId) + "/releases/latest", false);
        try {
            int status = connection.getResponseCode();
            if (status == 404) throw new IOException("GitHub-julkaisua ei löytynyt.");
            if (status != 200) throw new IOException("GitHub ei vastannut päivityspyyntöön.");
            // The body is passed through Catalog.limited with a cap of 1 << 20 bytes before it is
            // buffered and decoded as UTF-8 JSON.
            try (InputStream input = Catalog.limited(connection.getInputStream(), 1 << 20);
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
                return parse(new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8)),
                        repoId, currentVersion);
            }
        } finally {
            // Runs after try-with-resources has closed the stream, on both success and failure.
            connection.disconnect();
        }
    }

    static Release parse(JSONObject json, String repoId, String currentVersion) throws Exception {
        // Drafts and prereleases are ignored. A leading "v" is dropped from the tag, so "v2.1.0"
        // becomes "2.1.0". A tag that still fails VERSION, including a missing one read as an
        // empty string, makes compare throw.
        if (json.optBoolean("draft") || json.optBoolean("prerelease")) return null;
        String tag = json.optString("tag_name");
        String version = tag.replaceFirst("^v", "");
        if (compare(version, currentVersion) <= 0) return null;
        // For example "SolleTia-2.1.0.apk"; the asset name must match exactly.
        String assetName = "SolleTia-" + version + ".apk";
        JSONArray assets = json.optJSONArray("assets");
        if (assets != null) {
            // The raw tag, with any "v" kept, is used here because the download path contains the
            // tag as published.
            String expectedPath = "/" + normalizeRepo(repoId) + "/releases/download/" + tag + '/' + assetName;
            for (int index = 0; index < assets.length(); index++) {
                JSONObject asset = assets.optJSONObject(index);
                if (asset == null || !asset.optString("name").equals(assetName)) continue;
                URL address = new URL(asset.optString("browser_download_url"));
                if (!address.getProtocol().equals("https") || !address.getHost().equalsIgnoreCase("github.com")
                        || !address.getPath().equalsIgnoreCase(expectedPath) || address.getUserInfo() != null
                        || address.getPort() != -1 || address.getQuery() != null || address.getRef() != null) continue;
                // optLong yields 0 when size is missing, so such an asset is skipped by the next
                // check.
                long size = asset.optLong("size");
                if (size <= 0 || size > MAX_APK) continue;
                String digest = asset.optString("digest");
                // Any digest not shaped as "sha256:" plus 64 hex digits becomes empty, and
                // download then checks only the size.
                if (!digest.matches("(?i)sha256:[0-9a-f]{64}")) digest = "";
                return new Release(version, address.toString(), digest, size);
            }
        }
        throw new IOException("Julkaisusta puuttuu oikeanniminen APK.");
    }

    /**
     * Makes at most six requests, so five redirects are followed. If the sixth response is still a
     * redirect, the loop ends with IOException. Every hop goes through open in download mode.
     */
    static void download(Release release, File output) throws Exception {
        String address = release.address;
        for (int redirects = 0; redirects < 6; redirects++) {
            HttpURLConnection connection = open(address, true);
            try {
                int status = connection.getResponseCode();
                if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                    String next = connection.getHeaderField("Location");
                    // A redirect without Location ends the loop and leads to the IOException
                    // below.
                    if (next == null || next.isEmpty()) break;
                    // Resolves a relative Location against the current address.
                    address = new URL(new URL(address), next).toString();
                    continue;
                }
                if (status != 200) break;
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long copied = 0;
                try (InputStream input = connection.getInputStream();
                     FileOutputStream fileOutput = new FileOutputStream(output)) {
                    byte[] buffer = new byte[16384];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        copied += read;
                        // Aborts as soon as more bytes arrive than declared, before the extra
                        // chunk is hashed or written.
                        if (copied > release.size) throw new IOException("APK-tiedoston tarkistus epäonnistui.");
                        digest.update(buffer, 0, read);
                        fileOutput.write(buffer, 0, read);
                    }
                }
                // A shorter body fails too, so the file length must equal the declared size
                // exactly.
                if (copied != release.size) throw new IOException("APK-tiedoston tarkistus epäonnistui.");
                if (!release.sha256.isEmpty()) {
                    // Builds "sha256:" plus lowercase hex; value & 255 turns a signed byte such as
                    // -1 into 255, printed as "ff".
                    StringBuilder hash = new StringBuilder("sha256:");
                    for (byte value : digest.digest()) {
                        hash.append(String.format(Locale.ROOT, "%02x", value & 255));
                    }
                    if (!release.sha256.equalsIgnoreCase(hash.toString())) {
                        throw new IOException("APK-tiedoston tarkistus epäonnistui.");
                    }
                }
                return;
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("Päivitystä ei voitu ladata.");
    }

    /**
     * With download false, only api.github.com is allowed and the GitHub JSON Accept header is
     * added. With download true, github.com and any host ending in ".githubusercontent.com" are
     * allowed. The host is lowercased with Locale.ROOT. A rejected address throws IOException
     * before any connection opens.
     */
    private static HttpURLConnection open(String raw, boolean download) throws IOException {
        URL url = new URL(raw);
        String host = url.getHost().toLowerCase(Locale.ROOT);
        boolean allowedHost = download
                ? host.equals("github.com") || host.endsWith(".githubusercontent.com")
                : host.equals("api.github.com");
        if (!allowedHost || !url.getProtocol().equals("https") || url.getPort() != -1 || url.getUserInfo() != null) {
            throw new IOException("GitHub-latausosoite on virheellinen.");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Automatic redirects are off so that download can pass each Location back through these
        // checks.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("User-Agent", "SolleTia");
        if (!download) connection.setRequestProperty("Accept", "application/vnd.github+json");
        return connection;
    }

    /**
     * version has no leading "v", address is the checked github.com URL, sha256 may be empty, and
     * size lies between 1 and MAX_APK.
     */
    static final class Release {
        final String version, address, sha256;
        final long size;

        Release(String version, String address, String sha256, long size) {
            this.version = version;
            this.address = address;
            this.sha256 = sha256;
            this.size = size;
        }
    }
}

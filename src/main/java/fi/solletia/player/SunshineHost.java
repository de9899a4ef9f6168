package fi.solletia.player;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.UUID;

/**
 * Builds request URLs for a GameStream host: HTTP on 47989 and HTTPS on 47984, the ports the host
 * documents. The address is a bare host name or IP address, because the RTSP and UDP streams dial
 * the same address on ports of their own.
 */
final class SunshineHost {
    private SunshineHost() {}

    static URL endpoint(String address, String clientId, boolean secure, String path, String query) throws Exception {
        // A scheme or path brings '/', user info '@'. A port makes the address look like an IPv6
        // literal, which the URI below then refuses.
        if (address.isEmpty() || address.matches("(?s).*[/@?#\\s].*")) throw new URISyntaxException(address, "Unusable host address");
        // Each request carries the client's id and a fresh request id, as the host expects.
        URI uri = new URI(secure ? "https" : "http", null, address, secure ? 47984 : SunshinePairing.BASE_PORT, path,
                "uniqueid=" + clientId + "&uuid=" + UUID.randomUUID().toString().replace("-", "")
                        + (query.isEmpty() ? "" : "&" + query), null);
        if (uri.getHost() == null) throw new URISyntaxException(address, "Unusable host address");
        return uri.toURL();
    }
}

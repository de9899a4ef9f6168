// A stand-in for the PC streaming host (a GameStream host such as Sunshine), used by runs and tests.
// On 127.0.0.1, on the host's own ports, it pairs over HTTP with the PIN that a test types in
// (pin()), lists, launches and quits its applications over HTTPS for paired client certificates only,
// answers the RTSP negotiation, acknowledges and decrypts the ENet control channel, and once the
// client pings it sends H.264 video (a grey picture at the announced size) and Opus audio over UDP.
// Its TLS certificate is the one HttpsFront uses (the build's standin.p12).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Serves an imitation streaming host on loopback whose calls must follow the client's order. The
 * HTTP pairing steps fill `paired`, and the HTTPS handlers serve the list, launch and quit only to
 * certificates found there. A launch stores the control key and clears the session, and RTSP
 * answers 503 until one has happened. The audio SETUP creates the session that every later request
 * must send, ANNOUNCE sets the picture size and rate, and PLAY lets the two UDP loops send to
 * whichever address last pinged with its SETUP payload. The control loop accepts a CONNECT only
 * when it carries the connect data from the control SETUP.
 */
public final class StreamingHost {
    public static final int HTTP = 47989, HTTPS = 47984, RTSP = 48010, VIDEO = 47998, CONTROL = 47999, AUDIO = 48000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final List<String> apps;
    private final X509Certificate certificate;
    private final PrivateKey key;
    private final HttpServer http;
    private final HttpsServer https;
    private final ServerSocket rtsp;
    private final DatagramSocket video, control, audio;
    private final LinkedBlockingQueue<String> pins = new LinkedBlockingQueue<>();
    /**
     * Pairings live only in this set in memory, so they end with the object, whereas the imitated
     * host keeps its paired clients across restarts.
     */
    private final Set<X509Certificate> paired = ConcurrentHashMap.newKeySet();
    private final AtomicInteger controlMessages = new AtomicInteger();

    // The one pairing in progress.
    private String pairPhase = "";
    private X509Certificate pairClient;
    private SecretKeySpec pairKey;
    private byte[] serverSecret, serverChallenge, clientHash;

    // The launched application and its stream.
    private volatile String runningApp, lastLaunch;
    private volatile byte[] controlKey;
    private volatile String session, videoPing, audioPing;
    private volatile long connectData;
    private volatile boolean playing;
    private volatile int width = 1280, height = 720, fps = 30, packetSize = 1024;

    private StreamingHost(List<String> apps) throws Exception {
        this.apps = apps;
        char[] password = HttpsFront.password();
        KeyStore keys = HttpsFront.keys();
        String alias = keys.aliases().nextElement();
        certificate = (X509Certificate) keys.getCertificate(alias);
        key = (PrivateKey) keys.getKey(alias, password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        // Any client certificate gets through TLS; the handlers then admit only paired ones.
        TrustManager anyClient = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) {}
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) {}
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), new TrustManager[]{anyClient}, RANDOM);
        // Every socket is bound to loopback only, so no other machine can reach this host, unlike
        // the imitated host, which serves clients on its network.
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, HTTP), 0);
        https = HttpsServer.create(new InetSocketAddress(loopback, HTTPS), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override public void configure(HttpsParameters params) {
                SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
                parameters.setNeedClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", this::handle);
        }
        rtsp = new ServerSocket(RTSP, 8, loopback);
        video = new DatagramSocket(new InetSocketAddress(loopback, VIDEO));
        control = new DatagramSocket(new InetSocketAddress(loopback, CONTROL));
        audio = new DatagramSocket(new InetSocketAddress(loopback, AUDIO));
    }

    /** Starts the host with these application titles (ids 1, 2, …). */
    public static StreamingHost start(String... apps) throws Exception {
        StreamingHost host = new StreamingHost(List.of(apps));
        host.http.start();
        host.https.start();
        daemon(host::serveRtsp);
        daemon(() -> host.stream(host.video, true));
        daemon(() -> host.stream(host.audio, false));
        daemon(host::serveControl);
        return host;
    }

    /** The PIN that the user types on the host's pairing page; getservercert waits for it. */
    public void pin(String pin) {
        pins.add(pin);
    }

    public int pairedClients() {
        return paired.size();
    }

    /** "title WxHxFPS" of the last launch, or null. */
    public String launched() {
        return lastLaunch;
    }

    /** Whether a launched application is still running, not yet quit. */
    public boolean running() {
        return runningApp != null;
    }

    /** Control messages that decrypted with the launch's key. */
    public int controlMessages() {
        return controlMessages.get();
    }

    public void stop() throws IOException {
        http.stop(0);
        https.stop(0);
        rtsp.close();
        video.close();
        control.close();
        audio.close();
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work, "standin streaming host");
        thread.setDaemon(true);
        thread.start();
    }

    // ---- HTTP and HTTPS: pairing, application list, launch, quit ----

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        String body;
        try {
            X509Certificate client = null;
            if (exchange instanceof HttpsExchange) {
                client = (X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0];
                if (!paired.contains(client)) {
                    body = "<root status_code=\"401\" status_message=\"The client is not authorized. Certificate verification failed.\"/>";
                    reply(exchange, body);
                    return;
                }
            }
            switch (exchange.getRequestURI().getPath()) {
                case "/pair": body = pair(query, client); break;
                case "/applist": body = client == null ? notFound() : applist(); break;
                case "/launch": body = client == null ? notFound() : launch(query); break;
                case "/cancel": body = client == null ? notFound() : cancel(); break;
                default: body = notFound();
            }
        } catch (Exception error) {
            body = "<root status_code=\"400\" status_message=\"" + escape(String.valueOf(error.getMessage())) + "\"/>";
        }
        reply(exchange, body);
    }

    private static String notFound() {
        return "<root status_code=\"404\" status_message=\"Not found\"/>";
    }

    private static void reply(HttpExchange exchange, String root) throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + root).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The host's side of the PIN-salted pairing; any step out of order or failing ends it. */
    private String pair(Map<String, String> query, X509Certificate tlsClient) throws Exception {
        if ("getservercert".equals(query.get("phrase"))) {
            X509Certificate client = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(unhex(query.get("clientcert"))));
            byte[] salt = unhex(query.get("salt"));
            // Like the real host, this answers only once the user has typed the PIN.
            String pin = pins.poll(60, TimeUnit.SECONDS);
            if (pin == null) return unpaired();
            synchronized (this) {
                pairClient = client;
                pairKey = new SecretKeySpec(Arrays.copyOf(sha256(join(salt, pin.getBytes(StandardCharsets.UTF_8))), 16), "AES");
                pairPhase = "getservercert";
            }
            return pairedReply("<plaincert>" + hex(("-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(certificate.getEncoded())
                    + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII)) + "</plaincert>");
        }
        if ("pairchallenge".equals(query.get("phrase"))) return tlsClient == null ? unpaired() : pairedReply("");
        synchronized (this) {
            String last = pairPhase;
            pairPhase = "";
            if (query.containsKey("clientchallenge") && last.equals("getservercert")) {
                byte[] challenge = aes(Cipher.DECRYPT_MODE, unhex(query.get("clientchallenge")));
                serverSecret = random(16);
                serverChallenge = random(16);
                byte[] proof = sha256(join(challenge, certificate.getSignature(), serverSecret));
                pairPhase = "clientchallenge";
                return pairedReply("<challengeresponse>" + hex(aes(Cipher.ENCRYPT_MODE, join(proof, serverChallenge))) + "</challengeresponse>");
            }
            if (query.containsKey("serverchallengeresp") && last.equals("clientchallenge")) {
                clientHash = aes(Cipher.DECRYPT_MODE, unhex(query.get("serverchallengeresp")));
                Signature sign = Signature.getInstance("SHA256withRSA");
                sign.initSign(key);
                sign.update(serverSecret);
                pairPhase = "serverchallengeresp";
                return pairedReply("<pairingsecret>" + hex(join(serverSecret, sign.sign())) + "</pairingsecret>");
            }
            if (query.containsKey("clientpairingsecret") && last.equals("serverchallengeresp")) {
                byte[] secret = unhex(query.get("clientpairingsecret"));
                if (secret.length <= 16) return unpaired();
                byte[] clientSecret = Arrays.copyOf(secret, 16);
                Signature verify = Signature.getInstance("SHA256withRSA");
                verify.initVerify(pairClient);
                verify.update(clientSecret);
                // A wrong PIN shows here: the client's hash was taken over a challenge it could
                // not decrypt.
                if (!verify.verify(Arrays.copyOfRange(secret, 16, secret.length))
                        || !MessageDigest.isEqual(clientHash, sha256(join(serverChallenge, pairClient.getSignature(), clientSecret)))) {
                    return unpaired();
                }
                paired.add(pairClient);
                return pairedReply("");
            }
        }
        return unpaired();
    }

    private static String pairedReply(String inner) {
        return "<root status_code=\"200\"><paired>1</paired>" + inner + "</root>";
    }

    private static String unpaired() {
        return "<root status_code=\"200\"><paired>0</paired></root>";
    }

    private String applist() {
        StringBuilder list = new StringBuilder("<root status_code=\"200\">");
        for (int i = 0; i < apps.size(); i++) {
            list.append("<App><IsHdrSupported>0</IsHdrSupported><AppTitle>").append(escape(apps.get(i)))
                    .append("</AppTitle><ID>").append(i + 1).append("</ID></App>");
        }
        return list.append("</root>").toString();
    }

    private synchronized String launch(Map<String, String> query) throws IOException {
        String app = query.get("appid");
        if (app == null || !app.matches("\\d+") || Integer.parseInt(app) < 1 || Integer.parseInt(app) > apps.size()) {
            return "<root status_code=\"404\" status_message=\"Cannot find requested application\"/>";
        }
        if (runningApp != null && !runningApp.equals(app)) {
            return "<root status_code=\"400\" status_message=\"An app is already running on this host\"/>";
        }
        String mode = query.get("mode");
        byte[] rikey = unhex(query.get("rikey"));
        if (mode == null || !mode.matches("\\d+x\\d+x\\d+") || rikey.length != 16) throw new IOException("Bad launch arguments");
        // A new launch drops any earlier session and stops sending, so the client must run the
        // RTSP steps and PLAY again.
        runningApp = app;
        lastLaunch = apps.get(Integer.parseInt(app) - 1) + " " + mode;
        controlKey = rikey;
        session = null;
        playing = false;
        return "<root status_code=\"200\"><sessionUrl0>rtsp://127.0.0.1:" + RTSP + "</sessionUrl0><gamesession>1</gamesession></root>";
    }

    /** Quits the running application and ends its stream, so that any application can be launched. */
    private synchronized String cancel() {
        runningApp = null;
        session = null;
        playing = false;
        return "<root status_code=\"200\"><cancel>1</cancel></root>";
    }

    // ---- RTSP: one request per connection ----

    private void serveRtsp() {
        while (!rtsp.isClosed()) {
            try (Socket socket = rtsp.accept()) {
                socket.setSoTimeout(4_000);
                BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
                String[] request = line(in).split(" ");
                Map<String, String> headers = new HashMap<>();
                for (String header = line(in); !header.isEmpty(); header = line(in)) {
                    int colon = header.indexOf(':');
                    if (colon > 0) headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
                }
                byte[] content = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                String answer = rtsp(request[0], request.length > 1 ? request[1] : "", headers, new String(content, StandardCharsets.UTF_8));
                // Every reply echoes the request's CSeq right after the status line.
                int headersStart = answer.indexOf("\r\n") + 2;
                answer = answer.substring(0, headersStart) + "CSeq: " + headers.getOrDefault("cseq", "0") + "\r\n" + answer.substring(headersStart);
                socket.getOutputStream().write(answer.getBytes(StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException error) {
                if (rtsp.isClosed()) return;
            }
        }
    }

    /** The reply to one request, without its CSeq. */
    private synchronized String rtsp(String method, String target, Map<String, String> headers, String body) {
        if (controlKey == null) return "RTSP/1.0 503 Service Unavailable\r\n\r\n";
        String given = headers.getOrDefault("session", "");
        boolean needsSession = !method.equals("OPTIONS") && !method.equals("DESCRIBE") && !target.startsWith("streamid=audio");
        if (needsSession && (session == null || !session.equals(given))) return "RTSP/1.0 454 Session Not Found\r\n\r\n";
        switch (method) {
            case "OPTIONS":
                return "RTSP/1.0 200 OK\r\n\r\n";
            case "DESCRIBE": {
                String description = "a=x-ss-general.featureFlags:0\r\na=x-ss-general.encryptionSupported:1\r\n"
                        + "a=x-ss-general.encryptionRequested:1\r\na=fmtp:97 surround-params=21101\r\n";
                return "RTSP/1.0 200 OK\r\nContent-Length: " + description.length() + "\r\n\r\n" + description;
            }
            case "SETUP":
                if (target.startsWith("streamid=audio")) {
                    session = hex(random(8));
                    audioPing = hex(random(8));
                    return "RTSP/1.0 200 OK\r\nSession: " + session + ";timeout = 90\r\nTransport: server_port=" + AUDIO
                            + "\r\nX-SS-Ping-Payload: " + audioPing + "\r\n\r\n";
                }
                if (target.startsWith("streamid=video")) {
                    videoPing = hex(random(8));
                    return "RTSP/1.0 200 OK\r\nSession: " + session + ";timeout = 90\r\nTransport: server_port=" + VIDEO
                            + "\r\nX-SS-Ping-Payload: " + videoPing + "\r\n\r\n";
                }
                if (target.startsWith("streamid=control")) {
                    connectData = RANDOM.nextInt() & 0xffffffffL;
                    return "RTSP/1.0 200 OK\r\nSession: " + session + ";timeout = 90\r\nTransport: server_port=" + CONTROL
                            + "\r\nX-SS-Connect-Data: " + connectData + "\r\n\r\n";
                }
                return "RTSP/1.0 404 Not Found\r\n\r\n";
            case "ANNOUNCE":
                width = sdp(body, "x-nv-video\\[0\\]\\.clientViewportWd", width);
                height = sdp(body, "x-nv-video\\[0\\]\\.clientViewportHt", height);
                fps = Math.max(1, sdp(body, "x-nv-video\\[0\\]\\.maxFPS", fps));
                packetSize = Math.max(64, sdp(body, "x-nv-video\\[0\\]\\.packetSize", packetSize));
                return "RTSP/1.0 200 OK\r\n\r\n";
            case "PLAY":
                playing = true;
                return "RTSP/1.0 200 OK\r\n\r\n";
            default:
                return "RTSP/1.0 501 Not Implemented\r\n\r\n";
        }
    }

    private static int sdp(String body, String attribute, int fallback) {
        Matcher match = Pattern.compile("a=" + attribute + ":(\\d+)").matcher(body);
        return match.find() ? Integer.parseInt(match.group(1)) : fallback;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int value = in.read(); value != '\n'; value = in.read()) {
            if (value < 0) throw new IOException("Connection closed");
            out.write(value);
        }
        return out.toString(StandardCharsets.US_ASCII).trim();
    }

    // ---- UDP video and audio: sent while the client keeps pinging ----

    private void stream(DatagramSocket socket, boolean isVideo) {
        byte[] buffer = new byte[64];
        SocketAddress client = null;
        long lastPing = 0, next = 0;
        int sequence = 0, frame = 0;
        try {
            socket.setSoTimeout(5);
        } catch (IOException closed) {
            return;
        }
        while (!socket.isClosed()) {
            try {
                DatagramPacket ping = new DatagramPacket(buffer, buffer.length);
                socket.receive(ping);
                String expected = isVideo ? videoPing : audioPing;
                if (playing && expected != null && ping.getLength() >= 16
                        && new String(buffer, 0, 16, StandardCharsets.US_ASCII).equals(expected)) {
                    client = ping.getSocketAddress();
                    lastPing = System.currentTimeMillis();
                }
            } catch (SocketTimeoutException idle) {
                // Time to send, perhaps.
            } catch (IOException closed) {
                return;
            }
            long now = System.currentTimeMillis();
            if (client == null || !playing || now - lastPing > 3_000 || now < next) continue;
            try {
                if (isVideo) {
                    // Every frame is a fresh IDR of the same grey picture, rebuilt at the
                    // announced size, whereas the imitated host encodes what it captures from its
                    // screen.
                    for (byte[] packet : videoPackets(frame++)) socket.send(new DatagramPacket(packet, packet.length, client));
                    next = now + 1000 / fps;
                } else {
                    // RTP, payload type 97, 5 ms (240 samples) per packet. The Opus packet is one
                    // TOC byte (CELT fullband 5 ms, stereo) with an empty frame: 5 ms of silence.
                    byte[] packet = ByteBuffer.allocate(13).put((byte) 0x80).put((byte) 97).putShort((short) sequence)
                            .putInt(sequence * 240).putInt(0x5eed).put((byte) 0xec).array();
                    sequence++;
                    socket.send(new DatagramPacket(packet, packet.length, client));
                    next = now + 5;
                }
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** One IDR frame cut into packets: a 32-byte header each, then the 8-byte frame header and H.264. */
    private List<byte[]> videoPackets(int index) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.writeBytes(new byte[]{1, 0, 0, 2, 0, 0, 0, 0});
        frame.writeBytes(h264(width, height, index & 1));
        byte[] data = frame.toByteArray();
        int payload = packetSize - 16;
        int shards = (data.length + payload - 1) / payload;
        List<byte[]> packets = new java.util.ArrayList<>();
        for (int shard = 0; shard < shards; shard++) {
            int from = shard * payload, length = Math.min(payload, data.length - from);
            int flags = 1 | (shard == 0 ? 4 : 0) | (shard == shards - 1 ? 2 : 0);
            ByteBuffer packet = ByteBuffer.allocate(32 + length);
            packet.put((byte) 0x90).put((byte) 0).putShort((short) (index * 64 + shard)).putInt(index * 90_000 / fps).putInt(0)
                    .putInt(0).order(ByteOrder.LITTLE_ENDIAN).putInt(index * 64 + shard).putInt(index)
                    .put((byte) flags).put((byte) 0).put((byte) 0).put((byte) 0)
                    .putInt(shard << 12 | shards << 22).put(data, from, length);
            packets.add(packet.array());
        }
        return packets;
    }

    /**
     * Annex B SPS, PPS and one IDR slice of a mid-grey picture: every macroblock is Intra 16x16 with
     * DC prediction and no residual, so the whole picture costs one byte a macroblock.
     */
    private static byte[] h264(int width, int height, int idrId) {
        int columns = (width + 15) / 16, rows = (height + 15) / 16;
        Bits sps = new Bits().u(66, 8).u(0xc0, 8).u(42, 8).ue(0).ue(0).ue(2).ue(1).u(0, 1)
                .ue(columns - 1).ue(rows - 1).u(1, 1).u(1, 1);
        if (rows * 16 != height || columns * 16 != width) {
            sps.u(1, 1).ue(0).ue((columns * 16 - width) / 2).ue(0).ue((rows * 16 - height) / 2);
        } else {
            sps.u(0, 1);
        }
        sps.u(0, 1);
        Bits pps = new Bits().ue(0).ue(0).u(0, 1).u(0, 1).ue(0).ue(0).ue(0).u(0, 1).u(0, 2)
                .ue(0).ue(0).ue(0).u(1, 1).u(0, 1).u(0, 1);
        // first_mb 0, slice_type I, pps 0, frame_num 0, idr_pic_id, no_output_of_prior_pics 0,
        // long_term 0, slice_qp_delta 0, deblocking off.
        Bits slice = new Bits().ue(0).ue(7).ue(0).u(0, 4).ue(idrId).u(0, 1).u(0, 1).ue(0).ue(1);
        // mb_type I_16x16_2_0_0 (3), chroma DC (0), mb_qp_delta 0, empty luma DC coeff_token.
        for (int i = columns * rows; i > 0; i--) slice.ue(3).ue(0).ue(0).u(1, 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sps.nal(out, 0x67);
        pps.nal(out, 0x68);
        slice.nal(out, 0x65);
        return out.toByteArray();
    }

    /** An H.264 bit writer. */
    private static final class Bits {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private int current, count;

        Bits u(int value, int width) {
            for (int bit = width - 1; bit >= 0; bit--) {
                current = current << 1 | (value >>> bit & 1);
                if (++count == 8) {
                    bytes.write(current);
                    current = count = 0;
                }
            }
            return this;
        }

        /** Exp-Golomb; ue(0) is also se(0). */
        Bits ue(int value) {
            int width = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(0, width - 1).u(value + 1, width);
        }

        /** Adds the stop bit and writes a start code, the header and the escaped payload. */
        void nal(ByteArrayOutputStream out, int header) {
            u(1, 1);
            while (count != 0) u(0, 1);
            out.writeBytes(new byte[]{0, 0, 0, 1, (byte) header});
            int zeros = 0;
            for (byte value : bytes.toByteArray()) {
                if (zeros >= 2 && (value & 0xff) <= 3) {
                    out.write(3);
                    zeros = 0;
                }
                out.write(value);
                zeros = value == 0 ? zeros + 1 : 0;
            }
        }
    }

    // ---- ENet control channel ----

    private void serveControl() {
        byte[] buffer = new byte[2048];
        SocketAddress client = null;
        int incomingSession = 1;
        while (!control.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                control.receive(packet);
                ByteBuffer in = ByteBuffer.wrap(buffer, 0, packet.getLength());
                int header = in.getShort() & 0xffff;
                int sentTime = (header & 0x8000) != 0 ? in.getShort() & 0xffff : 0;
                while (in.remaining() >= 4) {
                    int command = in.get() & 0xff, channel = in.get() & 0xff, reliable = in.getShort() & 0xffff;
                    int type = command & 0x0f;
                    if (type == 2 && in.remaining() >= 44) {
                        // CONNECT: the connect data must be the one this host gave in SETUP.
                        in.position(in.position() + 36);
                        int connectId = in.getInt();
                        if (controlKey == null || (in.getInt() & 0xffffffffL) != connectData) break;
                        client = packet.getSocketAddress();
                        ByteBuffer verify = ByteBuffer.allocate(48).putShort((short) (0x8000 | incomingSession << 12))
                                .putShort((short) System.currentTimeMillis()).put((byte) 0x83).put((byte) 0xff).putShort((short) 1)
                                .putShort((short) 0).put((byte) incomingSession).put((byte) incomingSession)
                                .putInt(1400).putInt(65536).putInt(2).putInt(0).putInt(0).putInt(5000).putInt(2).putInt(2).putInt(connectId);
                        control.send(new DatagramPacket(verify.array(), 48, client));
                        break;
                    }
                    if (!packet.getSocketAddress().equals(client) || (header & 0x3fff) != (incomingSession << 12)) break;
                    if (type == 1) {
                        in.position(in.position() + 4);
                    } else if (type == 6 && in.remaining() >= 2) {
                        int length = in.getShort() & 0xffff;
                        if (length > in.remaining()) break;
                        byte[] data = new byte[length];
                        in.get(data);
                        if ((command & 0x80) != 0) {
                            ByteBuffer ack = ByteBuffer.allocate(12).putShort((short) (0x8000 | incomingSession << 12))
                                    .putShort((short) System.currentTimeMillis()).put((byte) 1).put((byte) channel)
                                    .putShort((short) reliable).putShort((short) reliable).putShort((short) sentTime);
                            control.send(new DatagramPacket(ack.array(), 12, client));
                        }
                        // A control message is only decrypted and counted and never acted on,
                        // whereas the imitated host carries out what the client sends on this
                        // channel.
                        if (open(data)) controlMessages.incrementAndGet();
                    } else {
                        // DISCONNECT or a command this host does not use ends the datagram.
                        if (type == 4) client = null;
                        break;
                    }
                }
            } catch (IOException error) {
                if (control.isClosed()) return;
            } catch (RuntimeException malformed) {
                // A short or malformed datagram is dropped.
            }
        }
    }

    /** Decrypts one sealed control message with the launch's key: the IV is the sequence, "CC". */
    private boolean open(byte[] data) {
        try {
            ByteBuffer message = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            if (message.getShort() != 1 || (message.getShort() & 0xffff) != data.length - 4) return false;
            int sequence = message.getInt();
            byte[] iv = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(sequence).array();
            iv[10] = iv[11] = 'C';
            byte[] tag = Arrays.copyOfRange(data, 8, 24);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(controlKey, "AES"), new GCMParameterSpec(128, iv));
            byte[] plain = cipher.doFinal(join(Arrays.copyOfRange(data, 24, data.length), tag));
            ByteBuffer inner = ByteBuffer.wrap(plain).order(ByteOrder.LITTLE_ENDIAN);
            inner.getShort();
            return (inner.getShort() & 0xffff) == plain.length - 4;
        } catch (Exception tampered) {
            return false;
        }
    }

    // ---- helpers ----

    private byte[] aes(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, pairKey);
        return cipher.doFinal(data);
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) text.append(String.format("%02X", value & 0xff));
        return text.toString();
    }

    private static byte[] unhex(String text) throws IOException {
        if (text == null || text.length() % 2 != 0 || !text.matches("[0-9A-Fa-f]*")) throw new IOException("Bad hex");
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
        return bytes;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

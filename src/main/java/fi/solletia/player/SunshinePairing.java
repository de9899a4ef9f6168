package fi.solletia.player;

import android.content.SharedPreferences;
import android.util.Base64;
import android.view.Surface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Speaks the host's GameStream pairing, application list and launch requests. This device's client
 * certificate and key are made once by SunshineClientCertificate and kept in the settings; pair()
 * returns the host's own certificate, which the caller keeps as "sunshine-certificate" and which
 * every later HTTPS request pins.
 */
final class SunshinePairing {
    /** The host's HTTP port. The RTSP port is 21 above it and the stream ports 9 to 11 above it. */
    static final int BASE_PORT = 47989;
    private static final char[] STORE_PASSWORD = "sunshine".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private SunshinePairing() {}

    static final class App {
        final String title;
        /** The host's id for the application, sent back when launching it. */
        final String id;

        App(String title, String id) {
            this.title = title;
            this.id = id;
        }
    }

    /**
     * Pairing stopped in phase 0 (client certificate), 1 (getservercert, which waits for the PIN on
     * the host), 2 (clientchallenge), 3 (serverchallengeresp, where a wrong PIN shows), 4
     * (clientpairingsecret) or 5 (pairchallenge over HTTPS). The cause says why.
     */
    static final class Failure extends Exception {
        final int phase;

        Failure(int phase, Throwable cause) {
            super("Sunshine pairing failed in phase " + phase, cause);
            this.phase = phase;
        }
    }

    /** The stream failed after the application was launched, so a lighter quality may still work. */
    static final class StreamFailure extends Exception {
        StreamFailure(Throwable cause) {
            super(cause.getMessage(), cause);
        }
    }

    static String newPin() {
        return String.format(Locale.ROOT, "%04d", RANDOM.nextInt(10_000));
    }

    /**
     * Runs the PIN-salted challenge exchange. Both sides prove that they know the PIN and own their
     * certificate's key before the host keeps this client's certificate.
     */
    static byte[] pair(String host, String clientId, String pin, SharedPreferences settings) throws Failure {
        int phase = 0;
        try {
            KeyStore.PrivateKeyEntry client = identity(settings);
            X509Certificate clientCertificate = (X509Certificate) client.getCertificate();
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            phase = 1;
            byte[] salt = random(16);
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(sha256.digest(join(salt, pin.getBytes(StandardCharsets.UTF_8))), 16), "AES");
            String pairing = "devicename=SolleTia&updateState=1&";
            // The host answers only after the user has typed the PIN on it, so this wait is long.
            Element reply = paired(request(host, clientId, false, "/pair", pairing + "phrase=getservercert&salt=" + hex(salt)
                    + "&clientcert=" + hex(pem(clientCertificate)), null, 120_000));
            X509Certificate server = certificate(unhex(text(reply, "plaincert")));
            phase = 2;
            byte[] challenge = random(16);
            reply = paired(request(host, clientId, false, "/pair", pairing + "clientchallenge="
                    + hex(aes(Cipher.ENCRYPT_MODE, key, challenge)), null, 10_000));
            // The reply holds the host's 32-byte proof and then its own 16-byte challenge.
            byte[] response = aes(Cipher.DECRYPT_MODE, key, unhex(text(reply, "challengeresponse")));
            if (response.length < 48) throw new GeneralSecurityException("Short Sunshine challenge response");
            phase = 3;
            byte[] clientSecret = random(16);
            byte[] clientHash = sha256.digest(join(Arrays.copyOfRange(response, 32, 48), clientCertificate.getSignature(), clientSecret));
            reply = paired(request(host, clientId, false, "/pair", pairing + "serverchallengeresp="
                    + hex(aes(Cipher.ENCRYPT_MODE, key, clientHash)), null, 10_000));
            byte[] secret = unhex(text(reply, "pairingsecret"));
            if (secret.length <= 16) throw new GeneralSecurityException("Short Sunshine pairing secret");
            byte[] serverSecret = Arrays.copyOf(secret, 16);
            Signature verify = Signature.getInstance("SHA256withRSA");
            verify.initVerify(server);
            verify.update(serverSecret);
            if (!verify.verify(Arrays.copyOfRange(secret, 16, secret.length))) throw new GeneralSecurityException("Sunshine pairing secret is not signed by its certificate");
            // Only a host that salted the same PIN could answer the challenge with this proof.
            if (!MessageDigest.isEqual(Arrays.copyOf(response, 32), sha256.digest(join(challenge, server.getSignature(), serverSecret)))) {
                throw new GeneralSecurityException("The PIN did not match");
            }
            phase = 4;
            Signature sign = Signature.getInstance("SHA256withRSA");
            sign.initSign(client.getPrivateKey());
            sign.update(clientSecret);
            paired(request(host, clientId, false, "/pair", pairing + "clientpairingsecret="
                    + hex(join(clientSecret, sign.sign())), null, 10_000));
            phase = 5;
            paired(request(host, clientId, true, "/pair", pairing + "phrase=pairchallenge", tls(client, server), 10_000));
            return server.getEncoded();
        } catch (Exception error) {
            throw new Failure(phase, error);
        }
    }

    static List<App> applications(String host, String clientId, SharedPreferences settings) throws Exception {
        NodeList found = request(host, clientId, true, "/applist", "", pinned(settings), 10_000).getElementsByTagName("App");
        List<App> apps = new ArrayList<>();
        for (int i = 0; i < found.getLength(); i++) {
            Element app = (Element) found.item(i);
            apps.add(new App(text(app, "AppTitle"), text(app, "ID")));
        }
        return apps;
    }

    /**
     * Launches app on the host with a fresh control key, negotiates the stream and shows it until
     * stop is true, then quits app on the host. Failures after the launch come as StreamFailure.
     */
    static void preview(
            String host,
            String clientId,
            SharedPreferences settings,
            App app,
            SunshineQuality quality,
            Surface surface,
            BooleanSupplier stop,
            Runnable firstFrame,
            Consumer<String> info) throws Exception {
        byte[] controlKey = random(16);
        SSLContext tls = pinned(settings);
        // Stereo (channel mask 3, two channels) with the host's own audio muted.
        request(host, clientId, true, "/launch", "appid=" + app.id + "&mode=" + quality.width + "x" + quality.height
                + "x" + quality.fps + "&additionalStates=1&sops=0&rikey=" + hex(controlKey) + "&rikeyid=" + RANDOM.nextInt()
                + "&localAudioPlayMode=0&surroundAudioInfo=196610&remoteControllerBitmap=0&gcmap=0",
                tls, 20_000);
        try {
            Map<String, String> negotiation = SunshineRtsp.negotiate(host, BASE_PORT + 21, quality);
            SunshineVideoPreview.show(host, BASE_PORT, negotiation, controlKey, quality, surface, stop, firstFrame, info);
        } catch (Exception error) {
            throw new StreamFailure(error);
        } finally {
            // Quits the launched application, so that the host can launch any application next.
            request(host, clientId, true, "/cancel", "", tls, 10_000);
        }
    }

    /** This device's certificate and key, made and saved on first use. */
    private static KeyStore.PrivateKeyEntry identity(SharedPreferences settings) throws Exception {
        String certificate = settings.getString("sunshine-client-certificate", "");
        String key = settings.getString("sunshine-client-key", "");
        if (certificate.isEmpty() || key.isEmpty()) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, RANDOM);
            KeyPair keys = generator.generateKeyPair();
            certificate = Base64.encodeToString(SunshineClientCertificate.create(keys, RANDOM).getEncoded(), Base64.NO_WRAP);
            key = Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.NO_WRAP);
            settings.edit().putString("sunshine-client-certificate", certificate).putString("sunshine-client-key", key).apply();
        }
        return new KeyStore.PrivateKeyEntry(
                KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(key, Base64.NO_WRAP))),
                new Certificate[]{certificate(Base64.decode(certificate, Base64.NO_WRAP))});
    }

    /** TLS for a paired host: this device's certificate, and the host's certificate pinned. */
    private static SSLContext pinned(SharedPreferences settings) throws Exception {
        String server = settings.getString("sunshine-certificate", "");
        if (server.isEmpty()) throw new IOException("Not paired with Sunshine");
        return tls(identity(settings), certificate(Base64.decode(server, Base64.NO_WRAP)));
    }

    private static SSLContext tls(KeyStore.PrivateKeyEntry client, X509Certificate server) throws Exception {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        store.setEntry("client", client, new KeyStore.PasswordProtection(STORE_PASSWORD));
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD);
        // The host's certificate is self-signed, so it is trusted by being the one met in pairing.
        TrustManager trust = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("Not a server");
            }
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (chain == null || chain.length == 0 || !chain[0].equals(server)) throw new CertificateException("Sunshine certificate has changed");
            }
            @Override public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), new TrustManager[]{trust}, RANDOM);
        return context;
    }

    /** One GET; the reply's root element, which must carry status_code 200. */
    private static Element request(String host, String clientId, boolean secure, String path, String query,
                                   SSLContext tls, int readTimeout) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) SunshineHost.endpoint(host, clientId, secure, path, query)
                .openConnection(Proxy.NO_PROXY);
        if (secure) {
            HttpsURLConnection https = (HttpsURLConnection) connection;
            https.setSSLSocketFactory(tls.getSocketFactory());
            // The pinned certificate names no address, so it stands in for the name check.
            https.setHostnameVerifier((name, session) -> true);
        }
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(readTimeout);
        try (InputStream in = connection.getInputStream()) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            if (!"200".equals(root.getAttribute("status_code"))) {
                throw new IOException("Sunshine " + path + ": " + root.getAttribute("status_code") + " " + root.getAttribute("status_message"));
            }
            return root;
        } finally {
            connection.disconnect();
        }
    }

    private static Element paired(Element reply) throws IOException {
        if (!"1".equals(text(reply, "paired"))) throw new IOException("Sunshine refused the pairing");
        return reply;
    }

    private static String text(Element parent, String tag) throws IOException {
        NodeList nodes = parent.getElementsByTagName(tag);
        if (nodes.getLength() == 0) throw new IOException("Sunshine reply has no " + tag);
        return nodes.item(0).getTextContent().trim();
    }

    /** Parses DER or PEM bytes. */
    private static X509Certificate certificate(byte[] encoded) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
    }

    private static byte[] pem(X509Certificate certificate) throws CertificateException {
        return ("-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(certificate.getEncoded(), Base64.DEFAULT)
                + "-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII);
    }

    /** AES-ECB without padding, as the pairing uses it; every block here is a whole 16 bytes. */
    private static byte[] aes(int mode, SecretKeySpec key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) text.append(String.format(Locale.ROOT, "%02X", value & 0xff));
        return text.toString();
    }

    private static byte[] unhex(String text) throws IOException {
        if (text.length() % 2 != 0) throw new IOException("Odd hex length");
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(text.charAt(i * 2), 16), low = Character.digit(text.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) throw new IOException("Invalid hex");
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }
}

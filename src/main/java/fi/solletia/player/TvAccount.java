package fi.solletia.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * Client of the SolleTia account service: pairing a TV by QR code, account status, synced data,
 * viewing profiles and the playback lease.
 */
final class TvAccount {
    /** The service address; an empty value means the account service is not configured. */
    private static final String SERVICE = "https://account.player.example";
    private static final SecureRandom RANDOM = new SecureRandom();

    private TvAccount() {}

    static boolean configured() {
        return !SERVICE.isEmpty();
    }

    /** 32 random bytes as URL-safe Base64 without padding, 43 characters. */
    static String newToken() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** Runs a pairing or session action: "start", "status" or "signout". Null pair and device are left out. */
    static JSONObject request(String action, String token, String pair, String device) throws Exception {
        JSONObject body = new JSONObject();
        if (pair != null) body.put("pair", pair);
        if (device != null) body.put("device", device);
        return new JSONObject(new String(post("/api/" + action, token, body), StandardCharsets.UTF_8));
    }

    /** Runs a data operation of the signed-in account, such as "profiles", "put" or "lease_acquire". */
    static JSONObject data(String op, String token, JSONObject body) throws Exception {
        return new JSONObject(new String(post("/api/data/" + op, token, body), StandardCharsets.UTF_8));
    }

    /** The page where a phone approves the pairing, creating a new account when create is true. */
    static Uri pairingLink(String pair, String approval, boolean create) {
        Uri.Builder link = Uri.parse(SERVICE + "/pair").buildUpon()
                .appendQueryParameter("pair", pair).appendQueryParameter("approval", approval);
        if (create) link.appendQueryParameter("create", "1");
        return link.build();
    }

    /** The page where a phone uploads a profile picture for the given upload token. */
    static Uri avatarLink(String uploadToken) {
        return Uri.parse(SERVICE + "/avatar").buildUpon().appendQueryParameter("token", uploadToken).build();
    }

    /** The link as a black-on-white QR code of 512 × 512 pixels. */
    static Bitmap qr(Uri link) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(link.toString(), BarcodeFormat.QR_CODE, 512, 512);
        int width = matrix.getWidth(), height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** The profile's uploaded picture, or null when the reply is not a decodable image. */
    static Bitmap avatar(String token, String profileId) throws Exception {
        HttpURLConnection connection = open("/api/avatar?profile=" + Uri.encode(profileId), token);
        try {
            byte[] image = reply(connection);
            return BitmapFactory.decodeByteArray(image, 0, image.length);
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] post(String path, String token, JSONObject body) throws IOException {
        HttpURLConnection connection = open(path, token);
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return reply(connection);
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String path, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVICE + path).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        return connection;
    }

    private static byte[] reply(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        if (code == 429) throw new RateLimited();
        if (code != 200) throw new IOException("Tilipalvelu vastasi " + code);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream input = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) > 0; ) bytes.write(buffer, 0, read);
        }
        return bytes.toByteArray();
    }

    /** The service refused with HTTP 429: too many attempts in a short time. */
    static final class RateLimited extends IOException {
        RateLimited() {
            super("Liian monta yritystä");
        }
    }
}

/*
 * Checks offline licence keys bound to one device. deviceCode hashes the Android ID into a
 * 12-hex-digit code, and expiresAt decodes a key in one of two formats, rebuilds a 14-byte payload
 * of device bytes plus expiry, and verifies an ECDSA signature with the embedded public key. A
 * result of 0 means invalid, LIFETIME means no expiry, and anything else is an expiry time in
 * milliseconds.
 */
package fi.solletia.player;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Locale;

final class PremiumLicense {
    static final long LIFETIME = Long.MAX_VALUE;

    private static final String PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEyD3a3tkLKpXuER0zJ6uzKwe+CCm1qNnWGSp2i7BsFkWTsmqJ8A1kEYolOrMQbwXnStdD2yXpO/roQK6+6Pptog==";
    private static final int PAYLOAD_SIZE = 14;
    private static final int SIGNATURE_SIZE = 64;
    private static final int TIMESTAMP_SIZE = 5;
    private static final byte[] CONTEXT =
        "SolleTia Premium v1".getBytes(StandardCharsets.UTF_8);

    private PremiumLicense() {
    }

    /**
     * Returns an empty string when the ID is missing or hashing fails; otherwise the first 6
     * SHA-256 bytes as 12 uppercase hex digits, the format expiresAt requires.
     */
    static String deviceCode(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(),
            Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(("SolleTia Premium device v1:" + id)
                    .getBytes(StandardCharsets.UTF_8));
            StringBuilder code = new StringBuilder(12);
            for (int index = 0; index < 6; index++) {
                code.append(String.format(Locale.ROOT, "%02X", digest[index] & 0xFF));
            }
            return code.toString();
        } catch (Exception error) {
            return "";
        }
    }

    static String formatDevice(String code) {
        // Splits a 12-character code into groups of four, e.g. ABCD-EF01-2345; any other length
        // shows a dash.
        return code.length() == 12
            ? code.substring(0, 4) + "-" + code.substring(4, 8) + "-" + code.substring(8)
            : "—";
    }

    static long expiresAt(String license, String deviceCode) {
        if (license == null || !deviceCode.matches("[A-F0-9]{12}") || license.length() > 240) {
            return 0;
        }
        String key = license.replaceAll("\\s+", "");
        try {
            byte[] deviceId = new byte[6];
            for (int index = 0; index < 6; index++) {
                deviceId[index] = (byte) Integer.parseInt(
                    deviceCode.substring(index * 2, index * 2 + 2), 16);
            }
            byte[] payload;
            // The ET1 form carries everything: 104 base64url characters decode to 14 payload bytes
            // plus 64 signature bytes, and the first 6 bytes must match this device.
            if (key.matches("ET1\\.[A-Za-z0-9_-]{104}")) {
                payload = decode(key.substring(4));
                if (!Arrays.equals(deviceId, Arrays.copyOf(payload, 6))) {
                    return 0;
                }
            } else if (key.matches("[A-Za-z0-9_-]{86}(?:[A-Za-z0-9_-]{6})?")) {
                byte[] decoded = decode(key);
                payload = new byte[PAYLOAD_SIZE + SIGNATURE_SIZE];
                System.arraycopy(deviceId, 0, payload, 0, 6);
                int timestampSize = decoded.length == SIGNATURE_SIZE ? 0 : TIMESTAMP_SIZE;
                // The timestamp fills payload bytes 9 to 13, the low end of the big-endian long at
                // offset 6; with no timestamp that long stays 0, meaning lifetime.
                System.arraycopy(decoded, 0, payload, PAYLOAD_SIZE - timestampSize, timestampSize);
                System.arraycopy(decoded, timestampSize, payload, PAYLOAD_SIZE, SIGNATURE_SIZE);
            } else {
                return 0;
            }

            long expiresAt = ByteBuffer.wrap(payload).getLong(6);
            if (expiresAt < 0 || expiresAt > 253_402_300_799L) {
                return 0;
            }

            Signature signature = Signature.getInstance("SHA256withECDSA");
            byte[] encoded = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
            signature.initVerify(KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(encoded)));
            signature.update(CONTEXT);
            signature.update(payload, 0, PAYLOAD_SIZE);

            byte[] r = derInteger(payload, PAYLOAD_SIZE);
            byte[] s = derInteger(payload, PAYLOAD_SIZE + SIGNATURE_SIZE / 2);
            ByteBuffer der = ByteBuffer.allocate(6 + r.length + s.length);
            // The length fits one byte because each integer is at most 33 bytes, giving at most
            // 70.
            der.put((byte) 0x30).put((byte) (4 + r.length + s.length));
            der.put((byte) 0x02).put((byte) r.length).put(r);
            der.put((byte) 0x02).put((byte) s.length).put(s);
            if (!signature.verify(der.array())) {
                return 0;
            }
            return expiresAt == 0 ? LIFETIME : expiresAt * 1000;
        } catch (Exception error) {
            return 0;
        }
    }

    private static byte[] decode(String value) {
        return Base64.decode(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Turns one 32-byte half of the raw signature into a DER INTEGER: leading zeros are dropped
     * but one byte is kept, and 0x00 is prepended when the top bit is set so the value stays
     * positive, e.g. 0x80... becomes 33 bytes.
     */
    private static byte[] derInteger(byte[] signature, int offset) {
        int start = offset;
        int limit = offset + SIGNATURE_SIZE / 2;
        while (start < limit - 1 && signature[start] == 0) {
            start++;
        }
        if (signature[start] >= 0) {
            return Arrays.copyOfRange(signature, start, limit);
        }
        byte[] value = new byte[limit - start + 1];
        System.arraycopy(signature, start, value, 1, limit - start);
        return value;
    }
}

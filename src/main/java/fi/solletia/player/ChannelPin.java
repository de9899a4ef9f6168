package fi.solletia.player;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The parental PIN is stored as "salt:hash" in Base64, the hash being PBKDF2 of the PIN. The
 * SHA-1 variant is used because the SHA-256 one is missing before Android 8.0 (minSdk is 24).
 */
final class ChannelPin {
    private static final String ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final int ITERATIONS = 10_000;
    private static final int SALT_BYTES = 16;
    private static final int HASH_BITS = 256;

    private ChannelPin() {}

    /** The dialogs accept 4 to 8 digits. */
    static boolean valid(String pin) {
        return pin != null && pin.matches("[0-9]{4,8}");
    }

    static String create(String pin) throws GeneralSecurityException {
        byte[] salt = new byte[SALT_BYTES];
        new SecureRandom().nextBytes(salt);
        return Base64.encodeToString(salt, Base64.NO_WRAP) + ":"
            + Base64.encodeToString(hash(pin, salt), Base64.NO_WRAP);
    }

    /** A missing or malformed stored value matches no PIN. The comparison takes constant time. */
    static boolean matches(String pin, String stored) {
        String[] parts = stored == null ? new String[0] : stored.split(":", -1);
        if (pin == null || parts.length != 2) return false;
        try {
            byte[] salt = Base64.decode(parts[0], Base64.NO_WRAP);
            byte[] expected = Base64.decode(parts[1], Base64.NO_WRAP);
            return salt.length > 0 && expected.length == HASH_BITS / 8
                && MessageDigest.isEqual(hash(pin, salt), expected);
        } catch (IllegalArgumentException | GeneralSecurityException ignored) {
            return false;
        }
    }

    private static byte[] hash(String pin, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, HASH_BITS);
        try {
            return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
    }
}

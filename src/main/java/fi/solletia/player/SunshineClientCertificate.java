/*
 * Builds a self-signed X.509 certificate for an RSA key pair by assembling DER by hand. Subject
 * and issuer are both CN=SolleTia, the serial is a random 128-bit number, and the validity runs from
 * one day ago to twenty years after that. der is the only encoder, and create nests its output
 * into the to-be-signed block and then the full certificate. The result is parsed and verified
 * against the public key, so a malformed encoding fails here and is never returned.
 */
package fi.solletia.player;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

final class SunshineClientCertificate {
    /**
     * This prebuilt DER algorithm identifier appears both inside the signed block and in the outer
     * certificate, and X.509 requires the two to match.
     */
    private static final byte[] SHA256_WITH_RSA = {
            0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86,
            (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b, 0x05, 0x00
    };

    private SunshineClientCertificate() {}

    static X509Certificate create(KeyPair keys, SecureRandom random) throws Exception {
        byte[] subject = new X500Principal("CN=SolleTia").getEncoded();
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
        SimpleDateFormat certificateTime = new SimpleDateFormat("yyyyMMddHHmmss'Z'", Locale.ROOT);
        certificateTime.setTimeZone(calendar.getTimeZone());
        // The calendar starts at the current UTC time, and notBefore is set 24 hours earlier. 0x18
        // is the GeneralizedTime tag.
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        byte[] notBefore = der(0x18, certificateTime.format(calendar.getTime()).getBytes(StandardCharsets.US_ASCII));
        // The twenty years are added to the already shifted time, so notAfter is twenty years
        // minus one day from now.
        calendar.add(Calendar.YEAR, 20);
        byte[] notAfter = der(0x18, certificateTime.format(calendar.getTime()).getBytes(StandardCharsets.US_ASCII));
        // Setting bit 127 fixes the length at 128 bits, so toByteArray always adds a leading zero
        // byte. That gives 17 bytes and keeps the INTEGER positive.
        byte[] serial = der(0x02, new BigInteger(128, random).setBit(127).toByteArray());
        byte[] validity = der(0x30, notBefore, notAfter);
        // The encoded principal and the public key encoding are already complete DER elements, so
        // they are nested without re-wrapping. No explicit version field is written.
        byte[] tbs = der(0x30, serial, SHA256_WITH_RSA, subject, validity, subject, keys.getPublic().getEncoded());
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(tbs);
        // A BIT STRING starts with an unused-bits count byte, which is 0 here.
        byte[] certificate = der(0x30, tbs, SHA256_WITH_RSA, der(0x03, new byte[]{0}, signature.sign()));
        X509Certificate parsed = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate));
        parsed.verify(keys.getPublic());
        return parsed;
    }

    private static byte[] der(int tag, byte[]... values) {
        int length = 0;
        for (byte[] value : values) length += value.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream(length + 4);
        out.write(tag);
        if (length < 0x80) {
            out.write(length);
        } else {
            // This is the number of bytes needed for the long-form length. For 300,
            // numberOfLeadingZeros is 23, giving (39 - 23) / 8 = 2, and the output is 0x82 0x01
            // 0x2C. out.write keeps only the low byte of each shifted value.
            int octets = (39 - Integer.numberOfLeadingZeros(length)) / 8;
            out.write(0x80 | octets);
            for (int i = octets - 1; i >= 0; i--) out.write(length >>> (i * 8));
        }
        for (byte[] value : values) out.write(value, 0, value.length);
        return out.toByteArray();
    }
}

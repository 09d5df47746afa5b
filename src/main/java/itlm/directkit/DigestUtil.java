package itlm.directkit;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Condens&eacute;s et leur &eacute;criture en hexad&eacute;cimal, pour les identifiants et la
 * signature des messages &eacute;chang&eacute;s avec DirectLCA.
 */
public class DigestUtil {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static byte[] digest(byte[] data, String algorithm) {
        try {
            // An unknown algorithm name becomes an unchecked IllegalArgumentException, so callers
            // need not catch NoSuchAlgorithmException.
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    public static String toHex(byte[] data) {
        StringBuffer sb = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            // The high nibble comes first. The mask after the shift drops the sign bits a negative
            // byte brings, so 0xA5 gives "a5".
            sb.append(HEX[(data[i] >> 4) & 0xf]).append(HEX[data[i] & 0xf]);
        }
        return sb.toString();
    }

    /** The first length hex digits of data. */
    public static String toHex(byte[] data, int length) {
        return toHex(data).substring(0, length);
    }

    /** Signature of a message line: the MD5 of its id, its XML and the link's secret key. */
    public static String sign(String id, String xml, String secretKey) {
        // This is always 32 lowercase hex digits, the length MessageQueue.receive relies on to
        // split a line.
        return toHex(digest((id + xml + secretKey).getBytes(StandardCharsets.UTF_8), "MD5"));
    }
}

package itlm.util;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Source of random numbers for ids and keys.
 */
public class RandomBytes {

    /**
     * One shared SecureRandom; getRandom() hands out this same instance.
     */
    private static final SecureRandom random = new SecureRandom();

    public static Random getRandom() {
        return random;
    }

    /** 32 random bytes. */
    public static byte[] generate() {
        // 32 bytes, i.e. 256 bits.
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return bytes;
    }
}

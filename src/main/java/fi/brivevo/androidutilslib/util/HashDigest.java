/*
 * Wraps one MessageDigest: update feeds text as UTF-8 bytes, and hexDigest completes the hash and
 * writes each byte as two hex digits. The instance can be reused after hexDigest, but its state is
 * not guarded against use from several threads.
 */
package fi.brivevo.androidutilslib.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MessageDigest over UTF-8 text, giving a lower-case hex string.
 */
public class HashDigest {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final MessageDigest mDigest;

    public HashDigest(String algorithm) {
        try {
            mDigest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name fails at construction as an unchecked exception.
            throw new IllegalArgumentException(e);
        }
    }

    public void update(String text) {
        mDigest.update(text.getBytes(Charset.forName("UTF-8")));
    }

    /** Finishes the digest (and resets it). */
    public String hexDigest() {
        byte[] digest = mDigest.digest();
        char[] hex = new char[digest.length * 2];
        for (int i = 0; i < digest.length; i++) {
            // The mask is needed because bytes are signed: 0xA7 is -89, >> 4 gives -6, and & 0xf
            // turns that into 10, so the byte prints as a7.
            hex[i * 2] = HEX[(digest[i] >> 4) & 0xf];
            hex[i * 2 + 1] = HEX[digest[i] & 0xf];
        }
        return new String(hex);
    }
}

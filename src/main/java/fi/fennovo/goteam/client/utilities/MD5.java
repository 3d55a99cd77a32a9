/*
 * Computes MD5 digests of text or file content and formats them as hex. Both entry points feed a
 * fresh MessageDigest from newDigest and format the result with hex. The text variant returns null
 * for null input, and the file variant returns null on a read failure.
 */
package fi.fennovo.goteam.client.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lower-case hex digits.
 */
public class MD5 {

    /**
     * Hashes the UTF-8 bytes of the text; null gives null.
     */
    public static String calculateMD5(String text) {
        if (text == null) {
            return null;
        }
        // A new digest per call, so concurrent calls share no state.
        MessageDigest digest = newDigest();
        // The UTF-8 bytes are hashed, so the same text gives the same digest on any platform
        // default charset.
        digest.update(text.getBytes(Charset.forName("UTF-8")));
        return hex(digest);
    }

    /**
     * Hashes the file's content; a file that cannot be read gives null.
     */
    public static String calculateMD5(File file) {
        MessageDigest digest = newDigest();
        // The file is streamed in 8 KiB pieces, so large files are never held in memory at once.
        byte[] buffer = new byte[8192];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            int n;
            // read returns the number of bytes filled. Only that many are hashed, which matters
            // for the last, partly filled buffer.
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            return hex(digest);
        } catch (IOException e) {
            // This covers a missing or unreadable file too, because FileNotFoundException is an
            // IOException.
            return null;
        } finally {
            // in is still null if the open itself failed, so there is nothing to close.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Nothing to do
                }
            }
        }
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has MD5.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(MessageDigest digest) {
        // Signum 1 makes the 16 bytes a non-negative number. %032x pads with leading zeros, so a
        // digest starting with byte 0x00 still gives 32 digits.
        return String.format("%032x", new BigInteger(1, digest.digest()));
    }
}

/*
 * Static helpers that hash UTF-8 text with SHA-256, MD5, HmacMD5 or HmacSHA256 and return
 * lowercase hex. The plain digests and the HMAC path share the same byte-to-hex loop. Any failure,
 * including a null argument, is rethrown as an unchecked RuntimeException.
 */
package com.obrator.support.encryption;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HashHelper {

    /**
     * Returns 64 lowercase hex characters for the 32-byte digest.
     */
    public static String hashSHA256(String plainText) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] byteData = messageDigest.digest();
            StringBuilder hashedString = new StringBuilder();

            for (byte data : byteData) {
                // Masking with 0xff turns a signed byte into 0 to 255; for example, byte -1
                // becomes 255, giving "ff".
                String hex = Integer.toHexString(0xff & data);

                // Pads single-digit values so every byte takes two characters; 0x0a gives "a",
                // which becomes "0a".
                if (hex.length() == 1) {
                    hashedString.append('0');
                }

                hashedString.append(hex);
            }

            return hashedString.toString();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns 32 lowercase hex characters for the 16-byte digest.
     */
    public static String hashMD5(String plainText) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] byteData = messageDigest.digest();
            StringBuilder hashedString = new StringBuilder();

            for (byte item : byteData) {
                String hex = Integer.toHexString(0xff & item);

                if (hex.length() == 1) {
                    hashedString.append('0');
                }

                hashedString.append(hex);
            }

            return hashedString.toString();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * HMAC with MD5 gives 16 bytes, that is 32 hex characters.
     */
    public static String hashHmacMD5(String plainText, String secretKey) {
        return hashHmac("HmacMD5", plainText, secretKey);
    }

    /**
     * HMAC with SHA-256 gives 32 bytes, that is 64 hex characters.
     */
    public static String hashHmacSHA256(String plainText, String secretKey) {
        return hashHmac("HmacSHA256", plainText, secretKey);
    }

    private static String hashHmac(String algorithm, String plainText, String secretKey) {
        try {
            Mac hasher = Mac.getInstance(algorithm);
            // The key's UTF-8 bytes are used directly as the MAC key, labelled with the same
            // algorithm name.
            hasher.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), algorithm));
            byte[] byteData = hasher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            StringBuilder hashedString = new StringBuilder();

            for (byte item : byteData) {
                String hex = Integer.toHexString(0xff & item);

                if (hex.length() == 1) {
                    hashedString.append('0');
                }

                hashedString.append(hex);
            }

            return hashedString.toString();
        } catch (Throwable e) {
            // Checked JCA exceptions and null arguments all surface as RuntimeException.
            throw new RuntimeException(e);
        }
    }
}

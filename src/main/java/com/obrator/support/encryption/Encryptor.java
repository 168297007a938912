/*
 * Wraps AESEncryption and can prefix each ciphertext with an HMAC of the plaintext. Encrypt
 * produces "hmacHex.ciphertext" for MD5 or SHA256, or the bare ciphertext for NO_HASH. Decrypt
 * splits at the first dot, decrypts the rest, and rejects the result unless its recomputed HMAC
 * equals the prefix. Both sides must use the same password, salt and HashMode.
 */
package com.obrator.support.encryption;

public class Encryptor {

    private static final String DELIMITER = ".";

    private final AESEncryption aesEncryption;
    private final HashMode hashMode;

    public Encryptor(String password, String saltKey) throws Exception {
        this.aesEncryption = new AESEncryption(password, saltKey);
        // The two-argument constructor defaults to MD5.
        this.hashMode = HashMode.MD5;
    }

    public Encryptor(String password, String saltKey, HashMode hashMode) throws Exception {
        this.aesEncryption = new AESEncryption(password, saltKey);
        this.hashMode = hashMode;
    }

    public String decrypt(String encrypted) throws Exception {
        if (hashMode == HashMode.NO_HASH) {
            return aesEncryption.decrypt(encrypted);
        } else {
            int delimiterIdx = encrypted.indexOf(DELIMITER);

            // A missing dot (-1) or a dot at position 0 (empty hash) is rejected; hex digests
            // never contain a dot.
            if (delimiterIdx <= 0) {
                throw new IllegalArgumentException("Encrypted must contain 2 parts");
            } else {
                String hash = encrypted.substring(0, delimiterIdx);
                String plain = aesEncryption.decrypt(encrypted.substring(delimiterIdx + 1));

                // Recomputes the HMAC over the decrypted plaintext with the same key and compares
                // the hex strings exactly.
                if (!hash.equals(hash(plain))) {
                    throw new IllegalArgumentException("Encrypted invalid hash");
                } else {
                    return plain;
                }
            }
        }
    }

    public String encrypt(String plain) throws Exception {
        String encrypted = aesEncryption.encrypt(plain);

        switch (hashMode) {
            case MD5:
            case SHA256:
                // Yields hexHmac + "." + AES ciphertext, with the HMAC taken over the plaintext.
                encrypted = hash(plain) + DELIMITER + encrypted;
                break;

            case NO_HASH:
                break;
            default:
                // Reached only by a HashMode constant not handled above.
                throw new RuntimeException("Hash mode is not supported");
        }

        return encrypted;
    }

    private String hash(String plain) {
        switch (hashMode) {
            case MD5:
                // The HMAC key comes from the AESEncryption instance, so it matches only when the
                // same password and salt are used.
                return HashHelper.hashHmacMD5(plain, aesEncryption.getHashKey());
            case SHA256:
                return HashHelper.hashHmacSHA256(plain, aesEncryption.getHashKey());
            default:
                // NO_HASH case; encrypt and decrypt only call hash in the MD5 and SHA256 paths.
                return "";
        }
    }
}

/*
 * Derives 512 bits with PBKDF2 from the password and salt, takes the first 32 bytes as the AES key
 * and Base64 of the last 32 as hashKey. encrypt and decrypt share that key: encrypt draws a fresh
 * random IV for every call and puts it before the GCM output, and decrypt splits the decoded bytes
 * at IV_LENGTH to rebuild the same GCMParameterSpec.
 */
package com.obrator.support.encryption;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with a 256-bit key derived from the password and the salt (PBKDF2 with HMAC-SHA256),
 * which also derives a second 256-bit key for keyed hashes. The text form is Base64 of a random
 * 12-byte IV followed by the cipher text, so it holds no '.'.
 */
public class AESEncryption {

    private static final int ITERATIONS = 65536;
    private static final int KEY_LENGTH = 256;
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH = 128;

    private final SecretKeySpec key;
    private final String hashKey;
    private final SecureRandom random = new SecureRandom();

    public AESEncryption(String password, String saltKey) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        // KEY_LENGTH * 2 asks for 512 bits, so one derivation yields both keys; the salt is the
        // UTF-8 bytes of saltKey.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), saltKey.getBytes(StandardCharsets.UTF_8), ITERATIONS, KEY_LENGTH * 2);
        byte[] keys = factory.generateSecret(spec).getEncoded();
        this.key = new SecretKeySpec(keys, 0, KEY_LENGTH / 8, "AES");
        this.hashKey = Base64.getEncoder().encodeToString(Arrays.copyOfRange(keys, KEY_LENGTH / 8, keys.length));
    }

    public String getHashKey() {
        return hashKey;
    }

    public String encrypt(String plain) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH, iv));
        // The GCM output is the cipher text followed by a 16-byte tag (TAG_LENGTH 128 bits), so a
        // 5-byte plain text gives 21 bytes, and 33 once the 12-byte IV is added.
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));

        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length)
                .put(iv).put(encrypted).array());
    }

    public String decrypt(String encrypted) throws Exception {
        byte[] data = Base64.getDecoder().decode(encrypted);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH, data, 0, IV_LENGTH));
        // doFinal verifies the tag, so altered text or a different key throws instead of returning
        // wrong text.
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}

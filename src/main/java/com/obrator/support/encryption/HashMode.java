/*
 * Selects whether Encryptor prefixes ciphertext with an HMAC, and whether that HMAC uses MD5 or
 * SHA-256.
 */
package com.obrator.support.encryption;

public enum HashMode {
    NO_HASH,
    MD5,
    SHA256
}

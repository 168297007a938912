/*
 * Checks that Encryptor round-trips in every HashMode and that it prefixes a keyed hash and a dot
 * to the cipher text. It also checks that decrypt refuses a changed hash, a missing hash or a
 * wrong password. HashHelper is checked against known hex digests.
 */
package com.obrator.support.encryption;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class EncryptorTest {

    @Test
    void encryptThenDecryptGivesThePlainTextInEveryHashMode() throws Exception {
        // The mode name is the failure message, so a failing mode is named in the report.
        for (HashMode mode : HashMode.values()) {
            Encryptor encryptor = new Encryptor("pw", "salt", mode);
            String encrypted = encryptor.encrypt("hello, world");
            assertNotEquals("hello, world", encrypted);
            assertEquals("hello, world", encryptor.decrypt(encrypted), mode.name());
        }
        Encryptor noHash = new Encryptor("pw", "salt", HashMode.NO_HASH);
        // With NO_HASH no hash prefix is written, so the output contains no dot.
        assertEquals(-1, noHash.encrypt("text").indexOf('.'));
    }

    @Test
    void tamperedHashOrWrongKeyIsRefused() throws Exception {
        Encryptor encryptor = new Encryptor("pw", "salt");
        String encrypted = encryptor.encrypt("secret");
        // the hash is keyed: not the bare digest of the text, and another password gives another
        String hash = encrypted.substring(0, encrypted.indexOf('.'));
        assertNotEquals(HashHelper.hashMD5("secret"), hash);
        assertFalse(new Encryptor("other", "salt").encrypt("secret").startsWith(hash + "."));
        assertFalse(new Encryptor("pw", "salt", HashMode.SHA256).encrypt("secret")
                .startsWith(HashHelper.hashSHA256("secret")));

        // Replacing the prefix with the plain digest of other text must fail the hash check.
        String tampered = HashHelper.hashMD5("other") + encrypted.substring(encrypted.indexOf('.'));
        assertThrows(IllegalArgumentException.class, () -> encryptor.decrypt(tampered));
        // Cipher text stripped of its hash part is refused too, rather than decrypted unchecked.
        assertThrows(IllegalArgumentException.class, () -> encryptor.decrypt(encrypted.substring(encrypted.indexOf('.') + 1)));
        // A wrong password only has to throw something; the exception type is left open.
        assertThrows(Exception.class, () -> new Encryptor("other", "salt").decrypt(encrypted));
    }

    @Test
    void hashHelperGivesKnownHexDigests() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashHelper.hashMD5("abc"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", HashHelper.hashSHA256("abc"));
        // The message is the first argument and the key the second: here the key is "Jefe".
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                HashHelper.hashHmacSHA256("what do ya want for nothing?", "Jefe"));
    }
}

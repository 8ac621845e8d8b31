/*
 * Encrypts short strings with an AES-GCM key kept in the Android Keystore and turns them into a
 * text form of the prefix, the Base64 IV, a colon and the Base64 ciphertext, and also reverses
 * that form. Both encrypt and decrypt fetch the key through key(), which creates it under a fixed
 * alias the first time it is needed. decrypt hands back any value without the prefix unchanged, so
 * plaintext stored earlier still reads back. Crypto failures come out as IllegalStateException.
 */
package com.selvotro.sms.helpers;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class DeviceSecretStorage {
    private static final String PREFIX = "enc:v1:";
    private static final String ALIAS = "booksi-device-api-key";

    /**
     * Synchronized so that two threads calling for the first time in this process cannot both find
     * the alias missing and each generate a key.
     */
    private static synchronized SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // A Keystore instance has to be loaded before it can be queried; this keystore takes no
        // load parameter.
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }

    /**
     * Only the prefix is checked, so a malformed value still counts as encrypted and fails later,
     * in decrypt.
     */
    static boolean encrypted(String value) {
        return value != null && value.startsWith(PREFIX);
    }

    static String encrypt(String plaintext) {
        // Null and empty both become "", which has no prefix, so decrypt returns it as is.
        if (plaintext == null || plaintext.isEmpty()) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed in, so the cipher makes a fresh random one on init; it is read back
            // on the next line.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            String iv = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
            byte[] encrypted = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            // Base64 output never contains ':', so decrypt can split on the first colon after the
            // prefix.
            return PREFIX
                    + iv
                    + ":"
                    + Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("Secure device storage unavailable", e);
        }
    }

    static String decrypt(String value) {
        if (!encrypted(value)) {
            return value;
        }
        try {
            // With a limit of 2, a value that has no colon yields a single part; parts[1] then
            // throws, and the catch wraps that.
            String[] parts = value.substring(PREFIX.length()).split(":", 2);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The tag length must match what encrypt produced; a wrong IV or altered data makes
            // doFinal throw.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                    Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(
                    Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("Device secret could not be read", e);
        }
    }
}

/*
 * Stores the signed-in user name and password in a private SharedPreferences file and also hands
 * both to IGSdk.config. The password is kept AES-GCM encrypted under a key held in the Android
 * Keystore. setUser writes both entries, getUsername and getPassword read them back, and
 * logoutUser removes them. encrypt and decrypt share one keystore key, which keystoreKey creates
 * on first use. The stored text is Base64 of the IV followed by the ciphertext and its tag.
 */
package com.lannonia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import raltavel.com.igcomponents.IGSdk;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class TTAccountManager {

    private static String ACCOUNT_STORE = "TTuserstore";
    private static String ACCOUNT_USER_KEY = "TTuser";
    private static String ACCOUNT_PASSWORD_KEY = "TTpassword";
    private static String KEYSTORE_KEY_ALIAS = "TTpassword";

    public static void setUser(Context c, String user, String pass) {
        if (c == null) {
            throw new NullPointerException("Provided Context is null");
        }

        if ((user == null) || (pass == null)) {
            throw new NullPointerException("Provided Credentials are not valid");
        }

        // The SDK gets the plain password before it is encrypted for storage.
        IGSdk.config.setCurrentUserName(user);
        IGSdk.config.setCurrentPassword(pass);

        SharedPreferences prefs = c.getSharedPreferences(ACCOUNT_STORE, Context.MODE_PRIVATE);
        // commit writes synchronously, so a getPassword right afterwards sees the new value; if
        // encrypt returns null, getPassword later returns null.
        prefs.edit().putString(ACCOUNT_USER_KEY, user).putString(ACCOUNT_PASSWORD_KEY, encrypt(pass)).commit();
    }

    public static String getUsername(Context c) {
        if (c == null) {
            throw new NullPointerException("Provided Context is null");
        }

        SharedPreferences prefs = c.getSharedPreferences(ACCOUNT_STORE, Context.MODE_PRIVATE);
        return prefs.getString(ACCOUNT_USER_KEY, null);
    }

    public static String getPassword(Context c) {
        if (c == null) {
            throw new NullPointerException("Provided Context is null");
        }

        SharedPreferences prefs = c.getSharedPreferences(ACCOUNT_STORE, Context.MODE_PRIVATE);
        // A missing entry gives null, which decrypt passes straight back.
        return decrypt(prefs.getString(ACCOUNT_PASSWORD_KEY, null));
    }

    public static void logoutUser(Context c) {
        if (c == null) {
            throw new NullPointerException("Provided Context is null");
        }
        SharedPreferences prefs = c.getSharedPreferences(ACCOUNT_STORE, Context.MODE_PRIVATE);
        // Both keys go in one edit, so they are removed together.
        prefs.edit().remove(ACCOUNT_USER_KEY).remove(ACCOUNT_PASSWORD_KEY).commit();
    }

    /**
     * Encrypts a secret for the preference files with an AES key kept in the Android Keystore;
     * null when the device has no such key (before Android 6), so nothing is kept.
     */
    public static String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keystoreKey());
            // The cipher makes a fresh IV on each call, so encrypting the same password twice
            // gives different stored text; the IV is saved in front of the data so decrypt can
            // reuse it.
            byte[] iv = cipher.getIV();
            byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // copyOf pads the IV array with zeros up to the full length and arraycopy fills the
            // tail, giving IV then ciphertext; a 6-character ASCII password gives 12 + 6 + 16 = 34
            // bytes, which is 48 Base64 characters.
            byte[] stored = Arrays.copyOf(iv, iv.length + data.length);
            System.arraycopy(data, 0, stored, iv.length, data.length);
            return Base64.encodeToString(stored, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Reverses encrypt; a value kept before encryption is returned as it is. */
    public static String decrypt(String stored) {
        if (stored == null) {
            return null;
        }
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length and the 12-byte IV prefix must match what encrypt produced;
            // the rest of the array, from index 12, is ciphertext plus tag.
            cipher.init(Cipher.DECRYPT_MODE, keystoreKey(), new GCMParameterSpec(128, data, 0, 12));
            return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return stored;
        }
    }

    private static SecretKey keystoreKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore must be loaded with null before its aliases can be queried.
        keyStore.load(null);
        if (keyStore.containsAlias(KEYSTORE_KEY_ALIAS)) {
            // The key is found by alias, so every call after the first reuses the same key and
            // earlier stored values stay readable.
            return (SecretKey) keyStore.getKey(KEYSTORE_KEY_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // GCM with no padding must match the AES/GCM/NoPadding transformation used by encrypt and
        // decrypt, or cipher init fails.
        generator.init(new KeyGenParameterSpec.Builder(KEYSTORE_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }
}

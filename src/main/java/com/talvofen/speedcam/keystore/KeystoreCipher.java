/*
 * Encrypts and decrypts strings with one AES key that both directions fetch through getKey, which
 * creates and commits a 256-bit key on first use and rebuilds it from its Base64 text afterwards.
 * encrypt draws a fresh random IV each call, and decrypt splits the decoded bytes at that same
 * IV_LENGTH, so the two must agree on it and on the 128-bit tag. Both catch every exception, log
 * it and return null.
 */
package com.talvofen.speedcam.keystore;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the secure token encrypted at rest: AES-GCM with a key made once and kept in the app's
 * private preferences. The stored text is Base64 of the 12-byte IV followed by the cipher text.
 */
public class KeystoreCipher {
    private static final String TAG = "KeystoreCipher";
    private static final String PREFS_NAME = "keystore_cipher";
    private static final String KEY_AES = "key_aes";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;

    public static String encrypt(Context context, String plainText) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // 128 is the GCM tag length in bits; doFinal appends the tag, so a 5-byte UTF-8 text
            // gives 21 encrypted bytes and a 33-byte result before Base64.
            cipher.init(Cipher.ENCRYPT_MODE, getKey(context), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] result = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "encrypt error", e);
            return null;
        }
    }

    /**
     * Returns null when the text can not be decrypted with this app's key.
     */
    public static String decrypt(Context context, String encrypted) {
        try {
            byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 12 decoded bytes become the IV and the rest, tag included, goes to
            // doFinal; input shorter than 12 bytes, any changed byte or a different key makes init
            // or doFinal throw, which ends in null.
            cipher.init(Cipher.DECRYPT_MODE, getKey(context), new GCMParameterSpec(128, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "decrypt error", e);
            return null;
        }
    }

    /**
     * synchronized keeps two first-time callers from each generating a key, where the later write
     * would replace one that had already encrypted data.
     */
    private static synchronized SecretKey getKey(Context context) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_AES, null);
        if (stored == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            stored = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
            // commit() puts the key on disk before it is used, so text encrypted right after this
            // still decrypts after a restart.
            prefs.edit().putString(KEY_AES, stored).commit();
        }
        return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
    }
}

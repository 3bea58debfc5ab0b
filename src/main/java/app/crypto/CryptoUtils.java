/*
 * Encrypts and decrypts strings, streams and files with DES, building each key from the bytes of a
 * key string. Streams are copied in 64-byte chunks through a cipher stream, and both ends are
 * closed afterwards. Header values are encrypted with a token that is cached in a static field
 * after being read from preferences and unwrapped by KeystoreCipher. When no token is stored, a
 * remote token fetch job is scheduled, at most once per minute according to a stored timestamp.
 */
package app.crypto;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.talvofen.speedcam.keystore.KeystoreCipher;
import com.talvofen.speedcam.util.AppPreferences;

import jobs.AdsPermitJobScheduler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class CryptoUtils {

    private static final String TAG = "CryptoUtils";
    /**
     * 1000 ms times 60 gives 60000 ms, so fetch attempts are spaced at least one minute apart.
     */
    private static Long FREQUENCY_TOKEN_API_CALL_TIME_MS = 1000L * 60L;

    private static String sEncToken;

    /**
     * The output is always decrypted.txt inside decryptDir, so each call overwrites the previous
     * result.
     */
    public static File decryptFile(InputStream is, File decryptDir, String key) throws Throwable {
        File decrypted = new File(decryptDir, "decrypted.txt");
        encryptOrDecrypt(key, Cipher.DECRYPT_MODE, is, new FileOutputStream(decrypted));
        return decrypted;
    }

    /**
     * Returns null on any failure, because every Throwable is caught and printed. Failures include
     * a key string shorter than eight bytes, which DESKeySpec rejects.
     */
    public static String decryptString(byte[] message, String key) {
        String decryptedText = null;
        try {
            DESKeySpec keySpec = new DESKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secKey = keyFactory.generateSecret(keySpec);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, secKey);
            byte[] plainText = cipher.doFinal(message);
            decryptedText = new String(plainText, "UTF-8");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return decryptedText;
    }

    public static byte[] encryptHttpHeaderValue(Context context, String headerValue) {
        // An empty stored token is cached, so later calls return null without reading preferences
        // again. A null token is not cached, so the lookup is retried on the next call.
        if (null == sEncToken) {
            sEncToken = AppPreferences.getEncodedToken(context);
            if (null == sEncToken) {
                Log.d(TAG, "encryptHttpHeaderValue attempt to get remote token because encToken is NULL");
                requestRemoteSecureToken(context);
                return null;
            }
        }
        if (TextUtils.isEmpty(sEncToken)) {
            return null;
        }
        return encryptString(headerValue, KeystoreCipher.decrypt(context, sEncToken));
    }

    /**
     * Closing os in finally also completes a CipherOutputStream. The close runs even when a read
     * or write throws.
     */
    private static void doCopy(InputStream is, OutputStream os) throws IOException {
        byte[] bytes = new byte[64];
        int numBytes;
        try {
            while ((numBytes = is.read(bytes)) != -1) {
                os.write(bytes, 0, numBytes);
            }
            os.flush();
        } finally {
            os.close();
            is.close();
        }
    }

    // Encryption reads through a cipher stream, decryption writes through one.
    public static void encryptOrDecrypt(final String key, final int mode, InputStream is,
            OutputStream os) throws Throwable {
        // A mode other than ENCRYPT_MODE or DECRYPT_MODE matches neither branch, so nothing is
        // copied and neither stream is closed.
        DESKeySpec dks = new DESKeySpec(key.getBytes());
        SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
        SecretKey desKey = skf.generateSecret(dks);
        Cipher cipher = Cipher.getInstance("DES");

        if (mode == Cipher.ENCRYPT_MODE) {
            cipher.init(Cipher.ENCRYPT_MODE, desKey);
            CipherInputStream cis = new CipherInputStream(is, cipher);
            doCopy(cis, os);
        } else if (mode == Cipher.DECRYPT_MODE) {
            cipher.init(Cipher.DECRYPT_MODE, desKey);
            CipherOutputStream cos = new CipherOutputStream(os, cipher);
            doCopy(is, cos);
        }
    }

    public static void encrypt(InputStream is, OutputStream os, String key) throws Throwable {
        encryptOrDecrypt(key, Cipher.ENCRYPT_MODE, is, os);
    }

    public static void decrypt(InputStream is, OutputStream os, String key) throws Throwable {
        encryptOrDecrypt(key, Cipher.DECRYPT_MODE, is, os);
    }

    public static File decryptFile(File inputFile, File decryptedFileDir, String key)
            throws Throwable {
        FileInputStream fis = null;
        // If inputFile cannot be opened, the error is printed and rethrown before the output file
        // is created.
        try {
            fis = new FileInputStream(inputFile);
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        File decryptedFile = new File(decryptedFileDir, "decrypted.txt");
        encryptOrDecrypt(key, Cipher.DECRYPT_MODE, fis, new FileOutputStream(decryptedFile));
        return decryptedFile;
    }

    public static byte[] encryptString(final String input, String key) {
        try {
            Log.d(TAG, "encryptString");
            // A null or empty key returns null before any cipher work. The input is encoded as
            // UTF-8 before encryption.
            if (TextUtils.isEmpty(key)) {
                return null;
            }
            DESKeySpec keySpec = new DESKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secKey = keyFactory.generateSecret(keySpec);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, secKey);
            return cipher.doFinal(input.getBytes("UTF-8"));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void requestRemoteSecureToken(final Context context) {
        Log.d(TAG, "requestRemoteSecureToken");
        // For example, a last call at 100000 ms and a current time of 130000 ms give 30000, which
        // is less than 60000, so no job is started.
        if ((System.currentTimeMillis() - AppPreferences.getLastTimeSecureTokenAPI(context)) <
                FREQUENCY_TOKEN_API_CALL_TIME_MS) {
            Log.d(TAG, "requestRemoteSecureToken Exit. Because FREQUENCY_TOKEN_API_CALL_TIME_MS " +
                    "is not reached.");
            return;
        }
        try {
            AdsPermitJobScheduler.startTokenFetchingJob(context);
        } catch (Exception e) {
            Log.e(TAG, "requestRemoteSecureToken error", e);
        }
    }

}

/*
 * Unpacks a zip archive into a directory using the zip4j library, applying a fixed password only
 * when the archive reports encryption.
 */
package com.talvofen.speedcam.util;

import android.util.Log;

import java.io.File;

import unzip.UnzipException;

public class ZipUtils {

    public static final String ZIP_PASSWORD = "<zip-password>";
    private static final String TAG = "MyZipUtils";

    /**
     * extracts the zip file into the target directory, using the password if the archive is encrypted
     */
    public static void zip4jUnpack(File zipFile, File targetDir) throws UnzipException {
        try {
            Log.d(TAG, "zip4jUnpack");
            net.lingala.zip4j.core.ZipFile zip = new net.lingala.zip4j.core.ZipFile(zipFile);
            // Unencrypted archives are extracted without setting a password.
            if (zip.isEncrypted()) {
                Log.d(TAG, "zip4jUnpack isEncrypted is TRUE");
                zip.setPassword(ZipUtils.ZIP_PASSWORD);
            }
            zip.extractAll(targetDir.getAbsolutePath());
        } catch (net.lingala.zip4j.exception.ZipException e) {
            // The library exception is wrapped in UnzipException, so callers handle a single
            // exception type.
            throw new UnzipException(e);
        }
    }
}

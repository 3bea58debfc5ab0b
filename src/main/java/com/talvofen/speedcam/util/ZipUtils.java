package com.talvofen.speedcam.util;

import android.util.Log;

import java.io.File;

public class ZipUtils {

    public static final String ZIP_PASSWORD = "<zip-password>";
    private static final String TAG = "MyZipUtils";

    /**
     * extracts the zip file into the target directory, using the password if the archive is encrypted
     */
    public static void zip4jUnpack(File zipFile, File targetDir) throws s7.a_2 {
        Log.d(TAG, "zip4jUnpack");
        o7.b_2 zip = new o7.b_2(zipFile);
        if (zip.c()) {
            Log.d(TAG, "zip4jUnpack isEncrypted is TRUE");
            // The password is supplied only when the archive reports encryption, and always before
            // extraction starts below.
            zip.e(ZipUtils.ZIP_PASSWORD);
        }
        zip.a(targetDir.getAbsolutePath());
    }
}

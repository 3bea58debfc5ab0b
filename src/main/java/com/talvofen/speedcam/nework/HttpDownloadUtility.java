/*
 * Downloads a URL synchronously into a temporary file of fixed name inside the given folder.
 * Progress is reported through a listener, followed by success with the file, or error on a
 * non-200 status. Each download replaces any earlier temporary file of that name. IOExceptions
 * propagate to the caller without onError being called.
 */
package com.talvofen.speedcam.nework;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A utility that downloads a file from a URL.
 *
 */
public class HttpDownloadUtility {

    /**
     * Every callback runs on the thread that called downloadFile. onProgress fires after each
     * buffer, and only when the server sent a content length.
     */
    public interface DownloadListener{
        void onProgress(int percent);
        void onSuccess(File downloadedFile);
        void onError();
    }

    private static final String TAG = "HttpDownloadUtility";

    /**
     * Bytes read per loop step, which is also how often progress can be reported.
     */
    private static final int BUFFER_SIZE = 2048;

    /**
     * Downloads a file from a URL into the folder downloadDir
     * @param downloadDir
     * @throws IOException
     */
    public static void downloadFile(String fileURL, File downloadDir,  DownloadListener listener) throws IOException {
        Log.d(TAG, "downloadFile for uri: " + fileURL + ", downloadDir: " + downloadDir);

        final URL url = new URL(fileURL);
        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();

        // Caching is disabled and both timeouts are 10 seconds. The default method, GET, is used.
        httpConn.setUseCaches(false);
        httpConn.setConnectTimeout(10000);
        httpConn.setReadTimeout(10000);

        // getResponseCode sends the request and waits for the status line.
        int responseCode = httpConn.getResponseCode();
        // always check HTTP response code first
        if (responseCode == HttpURLConnection.HTTP_OK) {
            String contentType = httpConn.getContentType();
            // -1 when the server gives no length, and progress reporting is then skipped.
            int contentLength = httpConn.getContentLength();

            Log.d(TAG, "Content-Type = " + contentType);
            Log.d(TAG, "Content-Length = " + contentLength);

            // opens input stream from the HTTP connection
            InputStream inputStream = httpConn.getInputStream();

            File tempFile = new File(downloadDir, "dwnl_temp.file");
            Log.d(TAG, "tempFile = " + tempFile);

            // Deleted first so that nothing from an earlier download remains in the file.
            if(tempFile.exists()){
                tempFile.delete();
            }

            // opens an output stream to save into file
            FileOutputStream outputStream = new FileOutputStream(tempFile);

            int bytesRead = -1;
            byte[] buffer = new byte[BUFFER_SIZE];

            int totalBytesRead = 0;
            try {
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;

                    if(listener != null && contentLength > -1) {
                        // Float division is needed because integer division would give 0 until the
                        // end. For example, 1024 of 4096 bytes gives 0.25, reported as 25.
                        float readCoef = (float) totalBytesRead / contentLength;
                        listener.onProgress((int) (readCoef * 100));
                    }
                }
            } finally {
                // Both streams are closed even if a read or write throws. The exception then
                // propagates, and neither onSuccess nor onError is called.
                outputStream.close();
                inputStream.close();
            }
            if(listener != null){
                // Called only after the output stream is closed, so the file on disk is complete.
                listener.onSuccess(tempFile);
            }
        } else {
            Log.w(TAG, "No file to download. Server replied HTTP code: " + responseCode);
            if(listener != null){
                listener.onError();
            }
        }
        httpConn.disconnect();
    }

}

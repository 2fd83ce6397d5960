/*
 * Downloads a PDF from the given link on a loader worker thread and saves it as a fixed
 * shipping-label file in a subdirectory of the app cache. It returns that File on success, or null
 * on failure. loadInBackground connects, makes the directory and file, copies the response body in
 * 1 KB chunks, and closes both streams in finally. Each load overwrites the same file, because the
 * output stream truncates it.
 */
package com.gardetra.android.utils;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Extends the raw AsyncTaskLoader, so the result is typed Object and callers cast it to File.
 */
public class PdfAsyncTaskLoader extends AsyncTaskLoader {
    public static final String TAG = PdfAsyncTaskLoader.class.getSimpleName();

    public static final String PDF_DIRECTORY_NAME = "gardetra_pdf";
    public static final String SHIPPING_LABEL_FILE_NAME = "shipping_label.pdf";
    public static final int CHUNK_SIZE_TO_READ = 1024;

    private String pdfLink;

    public PdfAsyncTaskLoader(Context context, String pdfLink) {
        super(context);
        this.pdfLink = pdfLink;
    }

    @Override
    public Object loadInBackground() {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;

        try {
            URL url = new URL(pdfLink);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            // An error answer throws here, before the label file is created, so none is kept.
            inputStream = urlConnection.getInputStream();

            String packagePath = getContext().getCacheDir().toString();
            File pdfDirectoryFile = new File(packagePath, PDF_DIRECTORY_NAME);
            // The result is ignored: false for an existing directory is harmless. If creation
            // fails, the FileOutputStream constructor throws and the outer catch yields null.
            pdfDirectoryFile.mkdir();

            File pdfFile = new File(pdfDirectoryFile, SHIPPING_LABEL_FILE_NAME);
            try {
                pdfFile.createNewFile();
            } catch (IOException e) {
                GardetraUtils.logv(TAG, "IO exception creating new file in loadInBackground()");
            }

            fileOutputStream = new FileOutputStream(pdfFile);

            int totalChunkSizeRead = 0;
            byte[] chunk = new byte[CHUNK_SIZE_TO_READ];
            try {
                // read returns -1 at end of stream, which stops the loop. For example, a 2500-byte
                // body is written as 1024, 1024 and 452 bytes.
                while ((totalChunkSizeRead = inputStream.read(chunk)) > 0) {
                    fileOutputStream.write(chunk, 0, totalChunkSizeRead);
                }
                // The finally block still closes both streams before this File reaches the caller.
                return pdfFile;
            } catch (IOException e) {
                GardetraUtils.logv(TAG, "IO exception in loadInBackground()");
            }
        } catch (IOException e) {
            GardetraUtils.logv(TAG, "IO exception in loadInBackground()");
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                GardetraUtils.logv(TAG, "IO exception in finally clause in loadInBackground()");
            } catch (Exception e) {
                GardetraUtils.logv(TAG, "Exception in finally clause in loadInBackground()");
                if (FirebaseCrashlytics.getInstance() != null) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }

        // Reached after any caught IOException, including one mid-copy that leaves a partial file
        // on disk.
        return null;
    }
}

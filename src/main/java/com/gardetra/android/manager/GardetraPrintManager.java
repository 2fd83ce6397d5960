/*
 * Sends an existing file to Android's print framework under a job name read from resources.
 * print() hands mPrintAdapter to the system PrintManager; the framework then calls onLayout and
 * onWrite. Together they describe the file as a single document and copy its bytes unchanged to
 * the descriptor the framework supplies.
 */
package com.gardetra.android.manager;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.GardetraApplication;
import com.gardetra.android.utils.GardetraUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GardetraPrintManager {
    public static final String TAG = GardetraPrintManager.class.getSimpleName();
    /**
     * Buffer size in bytes for each read while the file is copied.
     */
    public static final int CHUNK_SIZE_TO_READ = 1024;

    private Context mCtx;
    /**
     * Resolved once, when the manager is created, and used for both the print job and the document
     * info.
     */
    private String printJobName = GardetraApplication.getInstance().getString(R.string.gardetra_printing_job_name);
    private String mFilePath;

    public GardetraPrintManager(Context context, String filePath) {
        mCtx = context;
        mFilePath = filePath;
    }

    public void print(){
        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) mCtx
                .getSystemService(Context.PRINT_SERVICE);
        // Null attributes leave the starting print settings to the system.
        printManager.print(printJobName, mPrintAdapter, null);
    }

    PrintDocumentAdapter mPrintAdapter = new PrintDocumentAdapter() {

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
            InputStream input = null;
            OutputStream output = null;
            try {
                // The file's bytes are passed through as they are; nothing here renders or
                // converts them.
                input = new FileInputStream(new File(mFilePath));
                output = new FileOutputStream(destination.getFileDescriptor());

                byte[] buf = new byte[CHUNK_SIZE_TO_READ];
                int bytesRead;

                // read returns -1 at end of file, which ends the loop; a 2500-byte file is copied
                // as chunks of 1024, 1024 and 452 bytes.
                while ((bytesRead = input.read(buf)) > 0) {
                    output.write(buf, 0, bytesRead);
                }

                // Reports all pages as written, since the adapter never splits the file by page.
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (FileNotFoundException ee) {
                GardetraUtils.logv(TAG,"File not found exception in onWrite()");
                // A missing file or a read or write error is reported to the framework with the
                // exception's message.
                callback.onWriteFailed(ee.getMessage());
            } catch (IOException e) {
                GardetraUtils.logv(TAG,"IO exception in onWrite()");
                callback.onWriteFailed(e.getMessage());
            }
            finally {
                // Both streams are closed whether or not the copy worked; a close error is only
                // logged.
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                    GardetraUtils.logv(TAG,"IO exception in finally clause in onWrite()");
                }
            }
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal, LayoutResultCallback callback,
                             Bundle metadata) {
            // A cancelled layout is reported back, and nothing else is done.
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }

            PrintDocumentInfo pdi = new PrintDocumentInfo.Builder(printJobName)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .build();
            // The true flag tells the framework the content changed, so it goes on to request the
            // content through onWrite.
            callback.onLayoutFinished(pdi, true);
        }
    };
}

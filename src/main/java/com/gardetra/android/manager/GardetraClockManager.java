/*
 * Keeps a network-synchronised clock for the app as a singleton made by initInstance; getInstance
 * returns null before that. The constructor posts a task to a Handler on the calling thread's
 * Looper, so that thread needs one. The task starts a RequestTime AsyncTask that queries
 * SntpClient in the background. On the main thread, onPostExecute stores the sample and schedules
 * the next query: 2 seconds after a failed one, 10 minutes after a success or after 15 straight
 * failures. currentTimeMillis extrapolates from the last valid sample and uses the system clock
 * until one exists.
 */
package com.gardetra.android.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;

import com.gardetra.android.application.GardetraApplication;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.android.utils.SntpClient;

// provides Network Time Protocol time, falling back to the system clock
public class GardetraClockManager {

    private static GardetraClockManager instance;

    /**
     * ntp is the network time of the last sample and ref the elapsed-realtime value it was taken
     * at; zero means no valid sample.
     */
    private long ntp = 0;
    private long ref = 0;

    private Handler ntpHandler;
    private Runnable ntpTask;

    /**
     * nTries counts consecutive failed or invalid samples and is reset to zero whenever the
     * 10-minute delay is chosen.
     */
    private static final int MAX_RETRIES = 15;
    private int nTries;

    public static void initInstance(Context context) {
        if (instance == null) {
            instance = new GardetraClockManager();
        }
    }

    public static GardetraClockManager getInstance() {
        return instance;
    }

    private GardetraClockManager() {
        nTries = 0;
        ntpHandler = new Handler();
        ntpTask = new Runnable() {
            @Override
            public void run() {
                new RequestTime().execute();
            }
        };
        ntpHandler.post(ntpTask);
    }

    public long currentTimeMillis() {
        // Elapsed realtime is not moved by wall-clock changes; e.g. ntp 1,000,000, ref 5,000 and
        // elapsedRealtime 8,000 give 1,003,000.
        if (ref > 0 && ntp > 0)
            return ntp + (SystemClock.elapsedRealtime() - ref);

        //else use system time
        return System.currentTimeMillis();
    }

    /**
     * Zero until a valid sample arrives, and again after an invalid reply overwrites it.
     */
    public long referenceTimeMillis() {
        return ref;
    }


    private class RequestTime extends AsyncTask<Void, Void, Boolean> {

        SntpClient sntp;

        public RequestTime () {
            super();
            sntp = new SntpClient();
        }


        @Override
        protected Boolean doInBackground(Void... params) {
            return sntp.requestTime();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            boolean again = true;
            long offset;

            if (result) {
                // The fields are assigned before the validity check, so an invalid reply replaces
                // the previous sample and currentTimeMillis falls back to system time.
                ntp = sntp.getNtpTime();
                ref = sntp.getNtpTimeReference();

                if (ref > 0 && ntp > 0) {
                    long sys = System.currentTimeMillis();
                    long corrected = currentTimeMillis();
                    // Difference in whole seconds, used only for the debug status; e.g. corrected
                    // 1,005,400 against sys 1,000,000 gives 5.
                    offset = (corrected - sys)/1000;
                    again = false;

                    GardetraUtils.showDebugStatus(GardetraApplication.getAppContext(), "ntp: " + offset);
                } else {
                    GardetraUtils.showDebugStatus(GardetraApplication.getAppContext(), "Invalid ntp " + nTries);
                }

            } else {
                GardetraUtils.showDebugStatus(GardetraApplication.getAppContext(), "Failed ntp " + nTries);
            }

            if (again) {
                // Example: on the 15th consecutive failure nTries becomes 15, which is not below
                // MAX_RETRIES, so the next try waits 10 minutes and the count restarts.
                if (++nTries < MAX_RETRIES) {
                    ntpHandler.postDelayed(ntpTask, 2000);
                } else {
                    ntpHandler.postDelayed(ntpTask, 10 * 60000);
                    nTries = 0;
                }
            } else {
                ntpHandler.postDelayed(ntpTask, 10 * 60000);
                nTries = 0;
            }
        }


    }
}

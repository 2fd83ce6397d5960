package com.gardetra.android.manager;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gardetra.android.application.GardetraApplication;

/**
 * Gardetra lifecycle manager for indicating if the app is in foreground of background
 */
public class GardetraLifeCycleManager {

    public static final String ENTERED_BACKGROUND = "entered_background";
    public static final String ENTERED_FOREGROUND = "entered_foreground";

    private static GardetraLifeCycleManager sInstance;
    private static boolean sIsAppInBackground;
    private static int sActivitiesCount;

    /**
     * Init gardetra instance
     */
    public static void initInstance() {
        // Creates the single instance once. getInstance returns null until this method has been
        // called.
        if (sInstance == null) {
            sInstance = new GardetraLifeCycleManager();
        }
    }

    /**
     * Get gardetra instance
     * @return GardetraLifeCycleManager instance
     */
    public static GardetraLifeCycleManager getInstance() {
        return sInstance;
    }

    /**
     * Private instance
     */
    private GardetraLifeCycleManager() {

    }


    /**
     * Increase number of activities for indicating the current state of app
     */
    public void increaseActivity() {
        sActivitiesCount++;
        checkIsInForeground();
    }

    /**
     * Decrease the activity, so we can indicate the current state of app
     */
    public void decreaseActivity() {
        // The count is not clamped, so an unmatched decrease can push it below zero.
        sActivitiesCount--;
        checkIsInForeground();
    }

    /**
     * Check if app is in foreground or background and notify the changes to observers
     */
    public void checkIsInForeground() {
        // A foreground broadcast is sent only on a background-to-foreground transition. The flag
        // starts as false, so the first activity after a cold start sends no foreground broadcast.
        if (sActivitiesCount > 0) {
            //App is in foreground
            if (sIsAppInBackground) {
                sIsAppInBackground = false;
                Intent intent = new Intent(ENTERED_FOREGROUND);
                LocalBroadcastManager.getInstance(GardetraApplication.getAppContext()).sendBroadcast(intent);

                GardetraApplication.getInstance().generateAdId();
            }
        } else {
            //App going to background;
            sIsAppInBackground = true;
            Intent intent = new Intent(ENTERED_BACKGROUND);
            LocalBroadcastManager.getInstance(GardetraApplication.getAppContext()).sendBroadcast(intent);

        }
    }
}

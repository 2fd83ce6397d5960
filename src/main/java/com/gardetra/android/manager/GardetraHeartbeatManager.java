/*
 * Polls the server every 15 seconds while the app is in the foreground and compares the returned
 * cache keys with those saved in preferences and held in mHeartbeatData. A changed key triggers a
 * refresh of navigation attributes, of the plus subscription, or of the modal notifications that
 * end in a props dialog, while changed transaction and notification keys are only stored.
 * Navigation and plus keys are committed later through the two save methods, so a refresh that
 * does not finish is requested again on a later beat. The ENTERED_FOREGROUND and
 * ENTERED_BACKGROUND local broadcasts start and stop polling, and each stop arms the receiver for
 * the next start and the reverse.
 */
package com.gardetra.android.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.Gravity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.crowdfire.cfalertdialog.CFAlertDialog;
import com.gardetra.Gardetra.R;
import com.gardetra.android.application.GardetraApplication;
import com.gardetra.android.application.GardetraBaseActivity;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.android.utils.Prefs;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.error.ValidationError;
import com.gardetra.api.model.HeartbeatData;
import com.gardetra.api.model.ModalNotificationSourceData;
import com.gardetra.api.model.Money;

public class GardetraHeartbeatManager {
    public static final String TAG = GardetraHeartbeatManager.class.getSimpleName();
    /**
     * Delay in milliseconds between heartbeat requests, so one request goes out every 15 seconds
     * while polling runs.
     */
    private static final int HEARTBEAT_INTERVAL = 15000;
    /**
     * Created on the first getInstance call; the heartbeat runnable reaches the manager through
     * this field.
     */
    private static GardetraHeartbeatManager sInstance;
    private static Handler sLoadAttributeHandler = new Handler();
    /**
     * Keys from the latest heartbeat, kept here until the matching download succeeds and a save
     * method commits them.
     */
    private String mDownloadedNavCacheKey;
    private String mDownloadedPlusCacheKey;
    private HeartbeatData mHeartbeatData;
    /**
     * Starts true; startHeartbeatTask and stopHeartbeatTask flip it, and isPollingStopped reads
     * it.
     */
    private boolean mIsPollingStopped = true;

    public static GardetraHeartbeatManager getInstance() {
        if (sInstance == null) {
            sInstance = new GardetraHeartbeatManager();
        }
        return sInstance;
    }

    /**
     * Seeds mHeartbeatData with the keys saved in earlier sessions, so the first heartbeat
     * compares against them; a preference that was never written gives a null key.
     */
    private GardetraHeartbeatManager() {
        mHeartbeatData = new HeartbeatData();
        String navigationCacheKey = Prefs.getString("navigation_cache_key", null);
        String notificationCacheKey = Prefs.getString("notifications_cache_key", null);
        String modalNotificationCacheKey = Prefs.getString("modal_notifications_cache_key", null);
        String transactionCacheKey = Prefs.getString("wallet_credits_cache_key", null);
        String gardetraPlusCacheKey = Prefs.getString("gardetra_plus_cache_key", null);
        mHeartbeatData.setNavigationCacheKey(navigationCacheKey);
        mHeartbeatData.setNotificationCacheKey(notificationCacheKey);
        mHeartbeatData.setModalNotificationCacheKey(modalNotificationCacheKey);
        mHeartbeatData.setTransactionCachKey(transactionCacheKey);
        mHeartbeatData.setGardetraPlusCacheKey(gardetraPlusCacheKey);
    }

    /**
     * The no-argument constructor binds this handler to the looper of the thread that first calls
     * getInstance, so heartbeats run on that thread.
     */
    Handler mHeartbeatHandler = new Handler();
    /**
     * Each run sends one heartbeat and then reschedules itself, which forms a loop that lasts
     * until stopHeartbeatTask removes the pending callback.
     */
    Runnable mHeartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            sInstance.getHeartbeatFromServer();
            mHeartbeatHandler.postDelayed(mHeartbeatRunnable, HEARTBEAT_INTERVAL);
        }
    };

    /**
     * Registered only while polling is stopped; it restarts polling when the app returns to the
     * foreground.
     */
    private BroadcastReceiver foregroundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startHeartbeatTask();
        }
    };
    private BroadcastReceiver backgroundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopHeartbeatTask();

        }
    };

    /**
     * Clears the keys both in memory and in preferences, so later heartbeats compare against the
     * cleared keys and not the old ones.
     */
    public void clearCacheKeys() {
        mHeartbeatData.clearCacheKeys();
        Prefs.clearHeartbeatCacheKeys();
    }

    /**
     * Only a successful, non-null response is acted on; validation and request failures are
     * ignored, and the next beat tries again. An exception thrown while starting the request is
     * printed, not rethrown, so the polling loop keeps running.
     */
    private void getHeartbeatFromServer() {
        GardetraRestClient.HeartbeatHandler heartbeatHandler = new GardetraRestClient.HeartbeatHandler() {
            @Override
            public void handleSuccess(HeartbeatData heartbeatData) {
                if (heartbeatData != null) {
                    compareHeartbeatData(heartbeatData);
                }
            }

            @Override
            public void handleValidationFailure(ValidationError error) {

            }


            @Override
            public void handleFailure(RequestError error) {

            }

            @Override
            public void handleFinish() {

            }

        };
        try {
            GardetraRestClient.getHeartbeat(heartbeatHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void compareHeartbeatData(HeartbeatData newHeartbeat) {
        // The navigation key is checked even when the user is logged out, and it is kept in
        // mDownloadedNavCacheKey rather than stored, so the saved key changes only when
        // saveNavCacheKeyOnSuccessfulDownload is called.
        mDownloadedNavCacheKey = newHeartbeat.getNavigationCacheKey();
        if (!GardetraUtils.stringCompare(mDownloadedNavCacheKey, mHeartbeatData.getNavigationCacheKey())) {
            //Download system attr
            GardetraApplication.getInstance().downloadSystemAttributesNavigation();
        }


        // The remaining keys are acted on only for a logged-in user.
        boolean isAuthenticated = GardetraUserManager.getInstance().isLoginGardetra();
        //Store transactionHeartbeat string
        String strTransactionHeartbeat = newHeartbeat.getTransactionCachKey();
        // Transaction and notification keys are stored at once in both preferences and memory, and
        // no download is tied to them here.
        if (isAuthenticated && !GardetraUtils.stringCompare(strTransactionHeartbeat, mHeartbeatData.getTransactionCachKey())) {
            Prefs.putString("wallet_credits_cache_key", newHeartbeat.getTransactionCachKey());
            mHeartbeatData.setTransactionCachKey(strTransactionHeartbeat);
        }


        //Store notificationHeartbeat string
        String newNotificationCacheKey = newHeartbeat.getNotificationCacheKey();
        if (isAuthenticated && !GardetraUtils.stringCompare(newNotificationCacheKey, mHeartbeatData.getNotificationCacheKey())) {
            Prefs.putString("notifications_cache_key", newHeartbeat.getNotificationCacheKey());
            mHeartbeatData.setNotificationCacheKey(newNotificationCacheKey);

        }


        //Store modal notificationHeartbeat string
        String newModalNotificationCacheKey = newHeartbeat.getModalNotificationCacheKey();
        // The modal key is stored before the fetch, so a failed fetch is not repeated for the same
        // key.
        if (isAuthenticated && !GardetraUtils.stringCompare(newModalNotificationCacheKey, mHeartbeatData.getModalNotificationCacheKey())) {
            Prefs.putString("modal_notifications_cache_key", newHeartbeat.getModalNotificationCacheKey());
            mHeartbeatData.setModalNotificationCacheKey(newModalNotificationCacheKey);

            //Get modal notifications
            Activity currentActivity = ((GardetraApplication) GardetraApplication.getAppContext()).getCurrentActivity();
            try {
                GardetraRestClient.getModalNotifications(currentActivity, modalNotificationsHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //Store gardetra plus cache
        this.mDownloadedPlusCacheKey = newHeartbeat.getGardetraPlusCacheKey();
        // Example: the saved plus key is "a" and the heartbeat brings "b" for a logged-in user, so
        // the subscription is requested. Only a response that has a current plan commits "b";
        // otherwise the key stays "a" and the next beat asks again.
        if (isAuthenticated && !GardetraUtils.stringCompare(this.mDownloadedPlusCacheKey, mHeartbeatData.getGardetraPlusCacheKey())) {
            GardetraPlusManager.getInstance().getSubscriptionFromServer();
        }
    }


    /**
     * Persists the key taken from the last heartbeat, so it should follow compareHeartbeatData;
     * before any heartbeat it stores null.
     */
    public void saveNavCacheKeyOnSuccessfulDownload() {
        Prefs.putString("navigation_cache_key", mDownloadedNavCacheKey);
        mHeartbeatData.setNavigationCacheKey(mDownloadedNavCacheKey);
    }

    /**
     * Called by GardetraPlusManager's handler after a subscription with a current plan arrives; it
     * stores the key from the latest heartbeat.
     */
    public void savePlusCacheKeyOnSuccessfulPlanDownload() {
        Prefs.putString("gardetra_plus_cache_key", this.mDownloadedPlusCacheKey);
        mHeartbeatData.setGardetraPlusCacheKey(mDownloadedPlusCacheKey);
    }

    /**
     * Falls back to the saved preference, with an empty-string default, when no heartbeat data
     * object exists.
     */
    public String getNavigationKey() {
        if (mHeartbeatData == null) {
            return Prefs.getString("navigation_cache_key", "");
        }
        return mHeartbeatData.getNavigationCacheKey();
    }

    /**
     * Keeps the preference and the in-memory key in step.
     */
    public void setNavigationKey(String navigationKey) {
        Prefs.putString("navigation_cache_key", navigationKey);
        if (mHeartbeatData != null) {
            mHeartbeatData.setNavigationCacheKey(navigationKey);
        }
    }

    /**
     * Sends a heartbeat at once, because run() both polls and schedules the next beat. It then
     * swaps receivers so that a background broadcast stops the loop.
     */
    public void startHeartbeatTask() {
        mHeartbeatRunnable.run();
        mIsPollingStopped = false;
        LocalBroadcastManager.getInstance(GardetraApplication.getAppContext()).registerReceiver(backgroundReceiver, new IntentFilter(GardetraLifeCycleManager.ENTERED_BACKGROUND));
        LocalBroadcastManager.getInstance(GardetraApplication.getAppContext()).unregisterReceiver(foregroundReceiver);
    }

    /**
     * Cancels only the pending beat; a request already sent still reaches its handler. It then
     * listens for the foreground broadcast to resume polling.
     */
    public void stopHeartbeatTask() {
        mHeartbeatHandler.removeCallbacks(mHeartbeatRunnable);
        mIsPollingStopped = true;
        LocalBroadcastManager.getInstance(GardetraApplication.getAppContext()).registerReceiver(foregroundReceiver, new IntentFilter(GardetraLifeCycleManager.ENTERED_FOREGROUND));
        LocalBroadcastManager.getInstance(GardetraApplication.getAppContext()).unregisterReceiver(backgroundReceiver);
    }

    public boolean isPollingStopped() {
        return mIsPollingStopped;
    }

    GardetraRestClient.ModalNotificationsResultHandler modalNotificationsHandler = new GardetraRestClient.ModalNotificationsResultHandler() {
        @Override
        public void handleStart() {

        }

        @Override
        public void handleSuccess(final Money props, ModalNotificationSourceData[] response) {
            final Activity activity = ((GardetraApplication) GardetraApplication.getAppContext()).getCurrentActivity();

            // No dialog is shown when there is no activity to show it on, or when the award is
            // missing or not above zero.
            if (activity == null || props == null || !(props.getFractionalPROPSDouble() > 0)) {
                return;
            }

            try {
                // Every modal notification is marked seen before the dialog is built, and no
                // result handler is attached.
                GardetraRestClient.markAsSeenForAllModalNotifications(activity, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String firstAction = activity.getResources().getString(R.string.your_activity_on_gardetra);
            // Example: with three notifications the text is the first one's action followed by the
            // "and other activity" string; with none it stays the generic activity string.
            if (response != null && response.length > 0) {
                ModalNotificationSourceData modalNotification = response[0];
                firstAction = modalNotification.action;

                if (response.length > 1) {
                    firstAction = firstAction + " " + activity.getResources().getString(R.string.and_other_activity_on_gardetra);
                }
            }

            // The amount is the props string followed by a space and the currency, and the second
            // placeholder takes the action text built above.
            String message = String.format(activity.getResources().getString(R.string.props_awarded_for),
                    props.getPropsString(false) + " " + props.getCurrency(), firstAction);

            CFAlertDialog.Builder builder = new CFAlertDialog.Builder(activity)
                    .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
                    .setTitle(activity.getResources().getString(R.string.you_earned_props))
                    .setMessage(message);

            builder.setTextGravity(Gravity.CENTER_HORIZONTAL);

            builder.setHeaderView(R.layout.props_dialog_header);

            //Add your buttons
            builder.addButton(activity.getResources().getString(R.string.claim), -1, -1, CFAlertDialog.CFAlertActionStyle.POSITIVE, CFAlertDialog.CFAlertActionAlignment.JUSTIFIED, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            final CFAlertDialog dialog = builder.create();

            // The dialog is shown only if it has a window. On dismiss, the activity, which must be
            // a GardetraBaseActivity for the cast, animates its props menu icon.
            if (dialog.getWindow() != null) {
                dialog.getWindow().getAttributes().windowAnimations = R.style.PropsDialogAnimation;
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ((GardetraBaseActivity) activity).animatePropsMenuIcon();
                    }
                });
                dialog.show();
            }

        }

        @Override
        public void handleFailure(String errorResponse) {

        }

        @Override
        public void handleFinish() {

        }
    };


}

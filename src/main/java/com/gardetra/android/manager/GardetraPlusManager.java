/*
 * Holds the user's plus subscription in memory and answers whether one exists, whether it is
 * active or past due, and which rate its current plan gives. When the heartbeat sees the plus
 * cache key change, it calls getSubscriptionFromServer. The handler then either stores the
 * subscription as JSON in preferences and commits the key, or clears both copies when no current
 * plan comes back.
 */
package com.gardetra.android.manager;

import android.util.Log;

import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.android.utils.Prefs;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.model.plusplan.Subscription;

public class GardetraPlusManager {
    public static final String TAG = GardetraPlusManager.class.getSimpleName();
    public static final String PURCHASE_PLUS_RATE = "PURCHASE_PLUS_RATE";
    public static final String OFFER_PLUS_RATE = "OFFER_PLUS_RATE";
    public static final String SUBSCRIPTION_PLUS_RATE = "SUBSCRIPTION_PLUS_RATE";

    private static GardetraPlusManager sInstance;
    private Subscription mSubscription;


    public static GardetraPlusManager getInstance() {
        if (sInstance == null) {
            sInstance = new GardetraPlusManager();
        }
        return sInstance;
    }
    private GardetraPlusManager() {

    }


    public void setSubscription(Subscription subscription) {
        mSubscription = subscription;
    }

    public Subscription getSubscription() {
        return mSubscription;
    }

    /**
     * Called by the heartbeat when the plus cache key changes; mPlusPlanHandler stores the answer
     * and then the new key.
     */
    public void getSubscriptionFromServer() {
        try {
            GardetraRestClient.getSubscription(mPlusPlanHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null unless a subscription with a current plan is held; otherwise it returns that
     * plan's rate for the given type.
     */
    public Float getLatestPlusRate(String type) {
        if (!isSubscribed()) {
            return null;
        }
        return mSubscription.getCurrentPlan().getRate(type);
    }

    /**
     * Drops the in-memory subscription and clears the stored plan data through Prefs.
     */
    public void clearPlusPlanData() {
        mSubscription = null;
        Prefs.clearPlusPlanData();
    }

    /**
     * Subscribed means both a subscription and its current plan exist; isActive and isPastDue
     * check this first, so both return false without one.
     */
    public boolean isSubscribed() {
        return mSubscription != null && mSubscription.getCurrentPlan() != null;
    }

    public boolean isActive() {
        return isSubscribed() && mSubscription.isActive();
    }

    public boolean isPastDue() {
        return isSubscribed() && mSubscription.isPastDue();
    }



    /********************************
     * Listeners
     **********************************/

    GardetraRestClient.SubscriptionHandler mPlusPlanHandler = new GardetraRestClient.SubscriptionHandler() {
        @Override
        public void handleStart() {

        }

        @Override
        public void handleSuccess(Subscription subscription) {
            // With no plan, the key is not committed, so the next heartbeat that still reports the
            // changed key requests the subscription again.
            if (subscription == null || subscription.getCurrentPlan() == null) {
                Log.v(TAG, "Get subscription from server, subscription object is null");
                mSubscription = null;
                Prefs.putString("KEY_SUBSCRIPTION_OBJECT", null);
            } else {
                mSubscription = subscription;
                Prefs.putString("KEY_SUBSCRIPTION_OBJECT", GardetraUtils.getJsonFromObject(mSubscription));
                GardetraHeartbeatManager.getInstance().savePlusCacheKeyOnSuccessfulPlanDownload();
            }
        }

        @Override
        public void handleFailure(RequestError error) {
            // A failure is only logged; the in-memory and stored subscription stay as they were,
            // and the key stays uncommitted.
            Log.v(TAG, "Failed getting plus plan from server!" + error);
        }

        @Override
        public void handleFinish() {

        }
    };

}

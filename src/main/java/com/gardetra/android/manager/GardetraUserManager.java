/*
 * Manages the signed-in user through a singleton whose initInstance must run before getInstance.
 * The login and signup methods wrap caller handlers around GardetraUserSessionManager calls. A
 * failure clears the stored user, and a success starts profile polling. Each poll stores the user
 * id, login and raw profile JSON, feeds counts into GardetraStatsManager, caches the parsed
 * profile and broadcasts UPDATED_PROFILE locally. Local "entered_background" and
 * "entered_foreground" broadcasts stop and restart polling, and logout tears this state down along
 * with other app-wide data.
 */
package com.gardetra.android.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gardetra.android.application.GardetraApplication;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.android.utils.Prefs;
import com.gardetra.api.GardetraJSONParser;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.GardetraRestClient.BooleanResponseHandler;
import com.gardetra.api.GardetraRestClient.DefaultResponseHandler;
import com.gardetra.api.GardetraUserSessionManager;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.model.UserProfileData;
import com.gardetra.api.model.plusplan.Subscription;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handle user session
 */
public class GardetraUserManager {
    /**
     * Custom-key names and the two device-type values that logCrashlyticsUserInfo writes to
     * Crashlytics.
     */
    private static final String CRASHLYTICS_USER_ID = "User Id";
    private static final String CRASHLYTICS_USER_LOGIN = "User Login";
    private static final String CRASHLYTICS_USER_CREATED_AT = "User Created At";
    private static final String CRASHLYTICS_USER_LAST_LOGIN = "User Last Login";
    private static final String CRASHLYTICS_USER_DEVICE_TYPE = "Target Type";
    private static final String CRASHLYTICS_USER_DEVICE_REAL_DEVICE = "Real Device";
    private static final String CRASHLYTICS_USER_DEVICE_SIMULATOR = "Simulator";

    /**
     * Local broadcast action sent after each successful profile fetch.
     */
    public static final String UPDATED_PROFILE = "profile_updated";

    /**
     * Polling period in milliseconds, i.e. 30 seconds between profile fetches.
     */
    private static final int INTERVAL = 30000;
    /**
     * In-memory profile; while it is null, getCurrentUserProfile falls back to parsing the stored
     * JSON.
     */
    private UserProfileData profile = null;
    private static GardetraUserManager instance = null;
    private static SharedPreferences settings;
    /**
     * True until startProfileTask runs and again after stopProfileTask; it only reports state and
     * does not gate polling.
     */
    private boolean isPollingStopped = true;
    /**
     * Created along with the instance, so the task runs on the Looper of the thread that called
     * initInstance.
     */
    Handler getProfileHandler = new Handler();
    /**
     * Fetches and then re-posts itself. Once the user is signed out it neither fetches nor
     * re-posts, so the chain ends by itself.
     */
    Runnable getProfileTask = new Runnable() {
        public void run() {
            if (isLoginGardetra()) {
                GardetraUserManager.getInstance().getUserProfileFromServer(GardetraApplication.getAppContext());
                getProfileHandler.postDelayed(getProfileTask, INTERVAL);
            }
        }
    };

    /**
     * Only the first call has any effect; later calls keep the existing instance and preferences.
     */
    public static void initInstance(Context context) {
        if (instance == null) {
            instance = new GardetraUserManager();
            settings = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    public static GardetraUserManager getInstance() {
        return instance;
    }

    private GardetraUserManager() {
    }

    /**
     * Returns 0 here, and "" in UserName, when initInstance has not run; the private setters have
     * no such guard.
     */
    public int UserId() {
        return settings != null ? settings.getInt("userId", 0) : 0;
    }

    /**
     * Commits synchronously, so the value is on disk before the caller continues.
     */
    private void setUserId(int userId) {
        Editor editor = settings.edit();
        editor.putInt("userId", userId);
        editor.commit();
    }

    public String UserName() {
        return settings != null ? settings.getString("login", "") : "";
    }

    private void setUserName(String userName) {
        Editor editor = settings.edit();
        editor.putString("login", userName);
        editor.commit();
    }

    public boolean isLoginGardetra() {
        return GardetraUserSessionManager.getInstance().isLoginGardetra();
    }

    /**
     * The wrapper forwards start and finish untouched. A failure clears id, login and profile
     * before the caller is told. A success starts polling before the caller is told, so the first
     * fetch is already requested.
     */
    public void loginGardetra(Context context, String emailOrUsername, String password, final DefaultResponseHandler handler) {
        DefaultResponseHandler callback = new DefaultResponseHandler() {

            @Override
            public void handleStart() {
                handler.handleStart();
            }

            @Override
            public void handleFinish() {
                handler.handleFinish();
            }

            @Override
            public void handleFailure(String message) {
                cleanUserData();
                handler.handleFailure(message);
            }

            @Override
            public void handleFailure(RequestError error) {
                cleanUserData();
                handler.handleFailure(error);
            }

            @Override
            public void handleSuccess() {
                startProfileTask();
                handler.handleSuccess();
            }

        };
        GardetraUserSessionManager.getInstance().loginGardetra(context, emailOrUsername, password, callback);
    }

    /**
     * Same wrapping as loginGardetra; success also passes the server's buy_credits_flag through to
     * the caller.
     */
    public void loginFb(Context context, String fbId, String fbToken, final BooleanResponseHandler handler) {
        BooleanResponseHandler callback = new BooleanResponseHandler() {

            @Override
            public void handleStart() {
                handler.handleStart();
            }

            @Override
            public void handleFinish() {
                handler.handleFinish();
            }

            @Override
            public void handleFailure(String message) {
                cleanUserData();
                handler.handleFailure(message);
            }

            @Override
            public void handleFailure(RequestError error) {
                cleanUserData();
                handler.handleFailure(error);
            }

            @Override
            public void handleSuccess(boolean buy_credits_flag) {
                startProfileTask();
                handler.handleSuccess(buy_credits_flag);
            }


        };
        GardetraUserSessionManager.getInstance().loginFb(context, fbId, fbToken, callback);
    }

    /**
     * Only handleFailure(String) is wrapped, so only that failure path clears user data here.
     */
    public void signupGardetra(Context context, String username, String email, String password, final DefaultResponseHandler handler) {
        DefaultResponseHandler callback = new DefaultResponseHandler() {

            @Override
            public void handleStart() {
                handler.handleStart();
            }

            @Override
            public void handleFinish() {
                handler.handleFinish();
            }

            @Override
            public void handleFailure(String message) {
                cleanUserData();
                handler.handleFailure(message);
            }

            @Override
            public void handleSuccess() {
                startProfileTask();
                handler.handleSuccess();
            }
        };
        GardetraUserSessionManager.getInstance().signupGardetra(context, username, email, password, callback);
    }

    /**
     * Clears stored user data first, then app-wide state, cookies and polling, and only then logs
     * the session out. Crashlytics user keys are blanked only in release builds.
     */
    public void logout(Context context) {
        GardetraApplication application = (GardetraApplication) GardetraApplication.getAppContext();
        cleanUserData();
        application.resetOffers();
        application.setLastAuctionTitle("");
        application.setLastAuctionId(0);
        application.removeGCMRegIdFromGardetra();

        application.logoutFacebook();
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().removeAllCookie();
        // Besides cancelling pending fetches, this leaves the foreground receiver registered. A
        // later "entered_foreground" broadcast therefore calls startProfileTask, whose task does
        // nothing while signed out.
        stopProfileTask();

        // Debug builds keep the developer flag as it is.
        if (!application.isDebug()) {
            application.setDeveloper(false);
        }
        
        GardetraUserSessionManager.getInstance().logoutGardetra(context);

        if (GardetraApplication.getInstance().isReleaseBuild()) {
            GardetraUserManager.getInstance().logCrashlyticsUserInfo(null, true);
        }

        GardetraPlusManager.getInstance().clearPlusPlanData();

        GardetraHeartbeatManager.getInstance().clearCacheKeys();
    }

    /**
     * All the storing happens in the callback. A null profile is ignored, leaving stored data
     * unchanged, and an exception thrown while starting the request is only printed.
     */
    private void getUserProfileFromServer(final Context context) {

        // Get profile from server
            
        GardetraRestClient.UserProfileResultHandler callback = new GardetraRestClient.UserProfileResultHandler() {

            @Override
            public void handleSuccess(UserProfileData userProfile, String userProfileInk) {
                if (userProfile != null) {
                    setUserId(userProfile.userId);
                    setUserName(userProfile.login);
                    // Stores the raw JSON and updates the stats through setUserProfile.
                    setUserProfile(userProfileInk);

                    if (GardetraApplication.getInstance().isReleaseBuild()) {
                        GardetraUserManager.getInstance().logCrashlyticsUserInfo(userProfile, false);
                    }

                    // Set before the broadcast, so receivers calling getCurrentUserProfile get
                    // this object.
                    profile = userProfile;

                    //send broadcast to update user profile
                    Intent intent = new Intent(GardetraUserManager.UPDATED_PROFILE);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }

        };

        try {
            GardetraRestClient.getCurrentUserProfile(context, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With isSingleLogout true, the profile is never read and may be null; the four user keys are
     * set to null to clear them. Otherwise userProfile must not be null, and each field is turned
     * into text with + "", so a null field becomes "null". The device type is set in both cases.
     */
    private void logCrashlyticsUserInfo(UserProfileData userProfile, boolean isSingleLogout) {
        String userId = null;
        String userLogin = null;
        String userCreatedAt = null;
        String userLastLogin = null;

        if (!isSingleLogout) {
            userId = userProfile.userId + "";
            userLogin = userProfile.login + "";
            userCreatedAt = userProfile.createdAt + "";
        }

        if (!isSingleLogout) {
            userLastLogin = userProfile.lastLogin + "";
        }

        String userDeviceType = GardetraUtils.isDeviceEmulator() ? CRASHLYTICS_USER_DEVICE_SIMULATOR : CRASHLYTICS_USER_DEVICE_REAL_DEVICE;

        FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_USER_ID, userId);
        FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_USER_LOGIN, userLogin);
        FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_USER_CREATED_AT, userCreatedAt);
        FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_USER_LAST_LOGIN, userLastLogin);
        FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_USER_DEVICE_TYPE, userDeviceType);
    }

    /**
     * Does not cache the parsed result, so while profile is null each call parses the stored JSON
     * again. An empty store or bad JSON yields null.
     */
    public UserProfileData getCurrentUserProfile() {
        if (profile == null) {
            String userProfile = settings.getString("user_profile_ink", "");
            if (userProfile.length() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(userProfile);
                    return GardetraJSONParser.getGardetraObject(jsonObject, null,
                            UserProfileData.class);                                    
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return profile;
    }

    /**
     * Nothing is stored unless the JSON parses to a profile, so bad input keeps the previous
     * stored profile. GardetraStatsManager must already be initialized, because its instance is
     * used without a check.
     */
    public void setUserProfile(String userProfile) {
        try {
            JSONObject jsonObject = new JSONObject(userProfile);
            UserProfileData newProfile = GardetraJSONParser.getGardetraObject(jsonObject, null,
                    UserProfileData.class);
            if (newProfile != null) {
                Editor editor = settings.edit();
                editor.putString("user_profile_ink", userProfile);
                editor.commit();

                // update some user stats
                GardetraStatsManager statsManager = GardetraStatsManager.getInstance();
                statsManager.setStatAllFeedback(newProfile.feedbackCount);
                statsManager.setStatSellerFeedback(newProfile.sellerFeedbackCount);
                statsManager.setStatBadges(newProfile.badgeCount);
                // mainAvailable takes priority over credits; when both are null, the stored
                // credits stat keeps its old value.
                if (newProfile.mainAvailable != null) {
                    statsManager.setStatCredits(newProfile.mainAvailable.getFractionalInt());
                } else if (newProfile.credits != null) {
                    statsManager.setStatCredits(newProfile.credits.getFractionalInt());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears both the in-memory profile and the stored JSON, so getCurrentUserProfile returns null
     * afterward.
     */
    public void resetUserProfile() {
        profile = null;
        Editor editor = settings.edit();
        editor.remove("user_profile_ink");
        editor.commit();
    }

    /**
     * Zero and "" match the defaults that UserId and UserName return, so a cleared user reads the
     * same as one never stored.
     */
    private void cleanUserData() {
        setUserId(0);
        setUserName("");
        resetUserProfile();
    }

    /**
     * Runs the task at once, which fetches and schedules the next fetch if signed in. It then
     * swaps receivers so that going to the background stops polling. stopProfileTask's
     * removeCallbacks removes every pending post of the task.
     */
    public void startProfileTask() {
        getProfileTask.run();
        isPollingStopped = false;
        LocalBroadcastManager.getInstance(GardetraApplication.getAppContext()).registerReceiver(backgroundReceiver,
                new IntentFilter("entered_background"));
        LocalBroadcastManager.getInstance(GardetraApplication.getAppContext()).unregisterReceiver(foregroundReceiver);

        String subscriptionString = Prefs.getString("KEY_SUBSCRIPTION_OBJECT", null);
        
        // A cached subscription is reused. Otherwise a signed-in user's is fetched from the server.
        if (subscriptionString == null) {
            if (isLoginGardetra()) {
                GardetraPlusManager.getInstance().getSubscriptionFromServer();
            }
        } else {
            Subscription subscription = (Subscription) GardetraUtils.getObjectFromJson(subscriptionString, Subscription.class);
            GardetraPlusManager.getInstance().setSubscription(subscription);
        }
    }
    
    /**
     * Replaces only the in-memory profile; the stored JSON, id and login are left as they are.
     */
    public void setCurrentUser(UserProfileData userProfile) {
        this.profile = userProfile;
    }

    /**
     * Mirror of startProfileTask: cancels pending fetches and listens for "entered_foreground"
     * instead of "entered_background".
     */
    public void stopProfileTask() {
        getProfileHandler.removeCallbacks(getProfileTask);
        isPollingStopped = true;
        LocalBroadcastManager.getInstance(GardetraApplication.getAppContext()).registerReceiver(foregroundReceiver,
                new IntentFilter("entered_foreground"));
        LocalBroadcastManager.getInstance(GardetraApplication.getAppContext()).unregisterReceiver(backgroundReceiver);
    }

    /**
     * Registered only from a stopProfileTask call until the next startProfileTask.
     */
    private BroadcastReceiver foregroundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startProfileTask();
        }
    };

    /**
     * Registered only from a startProfileTask call until the next stopProfileTask.
     */
    private BroadcastReceiver backgroundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopProfileTask();
        }
    };

    public boolean isPollingStopped() {
        return isPollingStopped;
    }
}

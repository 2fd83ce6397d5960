/*
 * Abstract base activity that places a screen's layout inside a shared navigation drawer and adds
 * a common action bar, broadcast handling and dialogs. onCreate loads the drawer layout, fills
 * menuItems with createMenuItems and then turns them into drawerviewModel with createDrawerModel;
 * the pair is rerun whenever login state or extra navigation data may have changed, and drawer
 * taps come back through handleDrawerClick or handleExtraNavClick. Four local broadcast receivers
 * are registered in onStart and unregistered in onStop, so only started activities react to
 * profile updates, new navigation data, app-version checks and request errors. onActivityResult is
 * final: successful sign-up results for request codes 101 to 103 start the referral-code and
 * welcome-dialog flow, and results for other codes go straight to the onAfterActivityResult hook.
 * A separate browsing-menu bar is laid out from menuItemList by buildBrowsingMenu and then styled
 * and scrolled by highlightMenuItem.
 */
package com.gardetra.android.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.DrawerAdapter;
import com.gardetra.android.manager.GardetraClockManager;
import com.gardetra.android.manager.GardetraHeartbeatManager;
import com.gardetra.android.manager.GardetraLifeCycleManager;
import com.gardetra.android.manager.GardetraStatsManager;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.android.navigation.ActionBarActivity;
import com.gardetra.android.navigation.SimpleMenuItem;
import com.gardetra.android.utils.DeepLinkUtils;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraJSONParser;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.GardetraUserSessionManager;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.error.UnauthorizedError;
import com.gardetra.api.error.ValidationError;
import com.gardetra.api.model.GardetraNavigation;
import com.gardetra.api.model.Money;
import com.gardetra.api.model.UserProfileData;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Subclasses supply their screen through setContentView(int), which wraps it in the drawer layout.
 * Because onActivityResult is final, they receive activity results through onAfterActivityResult
 * instead.
 */
public abstract class GardetraBaseActivity extends ActionBarActivity {
	/**
	 * Intent extra key whose value is a JSON array string; extraNavReceiver parses it into
	 * GardetraNavigation objects.
	 */
	public static final String KEY_NAV_DATA_ARRAY = "KEY_NAV_DATA_ARRAY";
    /**
     * Action of the local broadcast handled by mRequestErrorEventReceiver. It is registered only
     * between onStart and onStop, so only a started activity shows the resulting dialog.
     */
    public static final String INTENT_ACTION_CRITICAL_ERROR_REQUEST = "INTENT_ACTION_CRITICAL_ERROR_REQUEST";
    /**
     * Int extra read by mRequestErrorEventReceiver; when it is absent the default -1 falls through
     * to the ignored default case.
     */
    public static final String INTENT_KEY_ERROR_CODE = "INTENT_KEY_ERROR_CODE";
    /**
     * String extra holding a JSON-serialized error; the 401 branch deserializes it into
     * UnauthorizedError for the dialog title and message.
     */
    public static final String INTENT_KEY_REQUEST_ERROR = "INTENT_KEY_REQUEST_ERROR";
    private static final String TAG = GardetraBaseActivity.class.getSimpleName();
    long timeBetweenSessions = 1000; // 1 second
    long sessionTime = 60000; // 1 minute threshold

    public static final String ACTION_BAR_OPTION_SHARE = "ACTION_BAR_OPTION_SHARE";
    public static final String ACTION_BAR_OPTION_PRINT = "ACTION_BAR_OPTION_PRINT";
    /**
     * Assigned per instance in onCreate. inflateSafely dereferences it, so it must not be called
     * before onCreate has run.
     */
    LayoutInflater inflater = null;

    /**
     * The application object, cast in onCreate; the receivers, drawer menu and browsing menu all
     * read screen metrics and feature flags from it.
     */
    public GardetraApplication gardetraApp;
	
    // last activity result
    
    private int mActivityResultRequestCode;
    private int mActivityResultResultCode;
    private Intent mActivityResultData;

    /**
     * Unseen-notification count drawn on the action bar badge. It is refreshed from the current
     * user profile in onCreate and onResume and by updateNotificationsBadge, and read only when
     * the options menu is built.
     */
    private int notificationCount = 0;

	protected DrawerLayout drawer;
	
	/**
	 * Replaced with a new list on each createMenuItems call. The "index" values in drawerviewModel
	 * are positions in this list, so createDrawerModel must run after every rebuild.
	 */
	public ArrayList<DrawerMenuItem> menuItems;
    ListView drawerList;
    ActionBarDrawerToggle drawerToggle;
    DrawerAdapter drawerAdapter;
    /**
     * Header cell, one cell per menuItems entry, then a version footer. createDrawerModel replaces
     * the whole list and then notifies drawerAdapter.
     */
    public ArrayList<DrawerCellViewItem> drawerviewModel;
    
	public SharedPreferences sharedSettings;
    /**
     * Non-null once showProgressDialog has created a dialog; showProgressDialog checks it so a
     * second dialog is not opened.
     */
    ProgressDialog pd;
    
    /**
     * Options menu captured in onCreateOptionsMenu; it stays null until then, and
     * animatePropsMenuIcon dereferences it.
     */
    Menu menu;
    
    /**
     * Browsing-menu item ids. highlightMenuItem moves the current id into
     * prevHighlightedMenuItemId before storing the new one, and both are saved and restored across
     * instance state.
     */
    int currHighlightedMenuItemId = 0;
    int prevHighlightedMenuItemId = 0;
    
    /**
     * While true, updateNotificationsBadge still stores the new count but does not invalidate the
     * options menu; the badge catches up on the next invalidation.
     */
    private boolean mActionBarLocked;

    /**
     * Created and preloaded in onCreate, then preloaded again after each ad is hidden, so the next
     * showAppLovinVideo call has an ad ready.
     */
    private AppLovinIncentivizedInterstitial incentVideoOffer;

    /**
     * Reacts to "profile_updated" by reading the profile from the user manager singleton rather
     * than from the intent. The developer flag is only raised from false to true here and is never
     * cleared.
     */
    private BroadcastReceiver profileMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UserProfileData userProfile = GardetraUserManager.getInstance().getCurrentUserProfile();
            if (userProfile != null) {
            	updateNotificationsBadge(userProfile.unseenNotificationsCount);
                if (userProfile.isDeveloper && !gardetraApp.isDeveloper()) {
                    gardetraApp.setDeveloper(true);
                }
            }
        }
    };

    /**
     * Reacts to "extra_nav_udpated" (senders must use this exact action string). The JSON array
     * from KEY_NAV_DATA_ARRAY replaces mDrawerExtraNavData before the menu is rebuilt, because
     * createMenuItems reads that array and stores indexes into it.
     */
    private BroadcastReceiver extraNavReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JSONArray navArray = null;
            String extraNavDataString  = intent.getStringExtra(KEY_NAV_DATA_ARRAY);
            try {
                navArray = new JSONArray(extraNavDataString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        	mDrawerExtraNavData = GardetraJSONParser.getArrayOfGardetraObject(navArray, GardetraNavigation.class);
        	createMenuItems();
            createDrawerModel();
        }
    };

    /**
     * Runs a version check on "entered_foreground" only if more than one day (86400000 ms) has
     * passed since the last check and more than three days since the user chose "Later". For
     * example, a check 30 hours ago with "Later" 2 days ago is skipped on the second test. Missing
     * preferences read as 0, so on a first run both gaps are large and the check runs.
     */
    private BroadcastReceiver foregroundMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long lastAppVersionCheck = sharedSettings.getLong("lastAppVersionCheck", 0);
            long lastAppVersionDelay = sharedSettings.getLong("lastAppVersionDelay", 0);
            long now = GardetraClockManager.getInstance().currentTimeMillis();
            if ((now - lastAppVersionCheck) > 86400000 &&
                    (now - lastAppVersionDelay) > 86400000 * 3) {
                checkAppVersion();
            } else {
                // Gaps are logged in seconds by dividing the millisecond difference by 1000.
                GardetraUtils.logv(TAG,"Skip app version check: " + (now - lastAppVersionCheck)/1000 + " seconds since last check");
                GardetraUtils.logv(TAG,"Skip app version check: " + (now - lastAppVersionDelay)/1000 + " seconds since last delay");
            }
        }

    };

    /**
     * Both dialogs are kept in fields so their button handlers can dismiss them. onDestroy
     * dismisses the unauthorized dialog, and the 426 branch checks the upgrade dialog to avoid
     * stacking copies.
     */
    private AlertDialog mUnauthorizedDialog;
    private AlertDialog mUpgradeRequiredDialog;
    /**
     * Routes critical request errors by numeric code: 401 and 426 each show a persistent dialog,
     * and any other code, including the missing-extra default -1, is ignored.
     */
    private BroadcastReceiver mRequestErrorEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;

            final int errorCode = intent.getIntExtra(INTENT_KEY_ERROR_CODE, -1);

            switch (errorCode) {
                case 401:
                    String errorString = intent.getStringExtra(INTENT_KEY_REQUEST_ERROR);
                    // The error extra is parsed back into an UnauthorizedError, whose title and
                    // message fill the dialog text.
                    RequestError unauthorizedError = (UnauthorizedError) GardetraUtils.getObjectFromJson(errorString, UnauthorizedError.class);
                    mUnauthorizedDialog = GardetraUtils.getPersistentTitledDialog(GardetraBaseActivity.this, unauthorizedError.getTitle(),
                            unauthorizedError.getMessage(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mUnauthorizedDialog.dismiss();
                                    // NEW_TASK with CLEAR_TASK empties the task before
                                    // AuthActivity starts, so Back cannot return to screens from
                                    // the rejected session.
                                    Intent intent = new Intent(getApplicationContext(), AuthActivity.class);
                                    intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                                    startActivity(intent);
                                }
                            });
                    if (GardetraBaseActivity.this != null && !GardetraBaseActivity.this.isFinishing()) {
                        mUnauthorizedDialog.show();
                    }
                    break;

                case 426:
                    // A new upgrade dialog is built only when none is currently showing, so
                    // repeated 426 broadcasts produce a single dialog.
                    if (mUpgradeRequiredDialog == null || !mUpgradeRequiredDialog.isShowing()) {
                        mUpgradeRequiredDialog = GardetraUtils.getPersistentTitledMessage(GardetraBaseActivity.this, getString(R.string.update_avail),
                                getString(R.string.please_update_to_current_version), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the app's store page, then drops the dialog reference so a
                                // later 426 builds a fresh one. finishAffinity closes this
                                // activity and those below it in the task that share its affinity.
                                GardetraUtils.openGardetraAppInGooglePlay(GardetraBaseActivity.this);
                                mUpgradeRequiredDialog.dismiss();
                                mUpgradeRequiredDialog = null;
                                ActivityCompat.finishAffinity(GardetraBaseActivity.this);
                            }
                        }, getString(R.string.update_now));
                        if (GardetraBaseActivity.this != null && !GardetraBaseActivity.this.isFinishing()) {
                            mUpgradeRequiredDialog.show();
                        }
                    }
                    break;

                default:

                    break;
            }

        }
    };

    /**
     * Builds a support email for a dialog's buttons. The body holds the user name when logged in,
     * the auction id when this screen is an AuctionItemActivity or PostAuctionItemActivity with an
     * item, and a device and version line. The positive button adds a CC address and the
     * "android_support" label, the neutral button uses "general_support", and any other button
     * sends an empty subject, chooser title and label. The event is tracked before the chooser
     * opens.
     */
    DialogInterface.OnClickListener onClickGardetraSupport = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            GardetraUserManager userManager = GardetraUserManager.getInstance();
            String body;
            if (userManager.isLoginGardetra()) {
                body = "User name: " + userManager.UserName() + "\n";
            } else {
                body = "";
            }
            if (AuctionItemActivity.class.isInstance(GardetraBaseActivity.this)) {
                AuctionItemActivity auctionActivity = (AuctionItemActivity) GardetraBaseActivity.this;
                if (auctionActivity.item != null) {
                    body = body + "Auction id: " + auctionActivity.item.auctionId + "\n";
                }
            }
            if (PostAuctionItemActivity.class.isInstance(GardetraBaseActivity.this)) {
                PostAuctionItemActivity postAuctionActivity = (PostAuctionItemActivity) GardetraBaseActivity.this;
                if (postAuctionActivity.item != null) {
                    body = body + "Auction id: " + postAuctionActivity.item.auctionId + "\n";
                }
            }
            // The device line always makes the body non-empty, so the check below always adds two
            // newlines, leaving room for the user's own text.
            body = body + String.format("%s, %s (%s), Android %s, Gardetra %s", Build.MANUFACTURER, Build.MODEL,
                    Build.BRAND, Build.VERSION.RELEASE, GardetraUtils.getAppVersionName(GardetraBaseActivity.this));
            if (body.length() > 0) {
                body = body + "\n\n";
            }
            // Stays null except for the positive button, so only that choice puts a CC extra on
            // the intent.
            String[] ccAddresses = null;
            String subject;
            String chooserTitle;
            String eventLabel;
            if (which == DialogInterface.BUTTON_POSITIVE) {
                ccAddresses = new String[]{"feedback@appsupport.example"};
                eventLabel = "android_support";
                subject = "[Gardetra Android App]";
                chooserTitle = "Report Problems on Gardetra app";
            } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                eventLabel = "general_support";
                subject = "[Gardetra Support]";
                chooserTitle = "Submit a Support Ticket";
            } else {
                subject = "";
                chooserTitle = "";
                eventLabel = "";
            }
            // Recipient, CC, subject and body travel as standard send extras, and the chooser lets
            // the user pick which app sends the message.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("plain/text");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@appsupport.example"});
            intent.putExtra(Intent.EXTRA_CC, ccAddresses);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            GardetraUtils.trackEvent(GardetraBaseActivity.this, "ui_action", "support", eventLabel, 0);
            startActivity(Intent.createChooser(intent, chooserTitle));
        }
    };

    /**
     * Restores the two highlight ids written by onSaveInstanceState; the bundle must be non-null.
     * A missing key reads as 0, which highlightMenuItem treats as "highlight the default item".
     */
    protected void restoreInstanceState(Bundle savedInstanceState) {
        currHighlightedMenuItemId = savedInstanceState.getInt("currHighlightedMenuItemId");
        prevHighlightedMenuItemId = savedInstanceState.getInt("prevHighlightedMenuItemId");
    }
    
    /**
     * Requests the latest version asynchronously. On success it records the check time whether or
     * not an update exists, and shows the dialog only when latestVersion is non-null. "Update Now"
     * removes lastAppVersionDelay so only the daily limit applies afterwards, while "Later" stamps
     * the delay and suppresses checks for three days. An exception thrown while starting the
     * request is swallowed and leaves lastAppVersionCheck untouched, so the next foreground event
     * tries again.
     */
    private void checkAppVersion() {
    	try {
    		GardetraRestClient.getLatestAppVersion(this, new GardetraRestClient.AppVersionResponseHandler() {
   			 @Override
   		        public void handleSuccess(final String latestVersion, final String versionMessage) {
   	        		// save time
   	        		final SharedPreferences.Editor editor = sharedSettings.edit();
   					// The editor is shared with both button handlers below; each handler applies
   					// its own change on the same editor.
   					editor.putLong("lastAppVersionCheck", GardetraClockManager.getInstance().currentTimeMillis());
   					editor.apply();
   		            
   		            if (latestVersion != null) {
   						GardetraUtils.showYesNoMessage(
   							GardetraBaseActivity.this,
   							"Update Available",
   							versionMessage,
   							"Update Now",
   			                    new DialogInterface.OnClickListener() {
   									public void onClick(DialogInterface dialog, int which) {
   										String version = GardetraUtils.getAppVersionName(GardetraBaseActivity.this);
   										GardetraUtils.trackEvent(GardetraBaseActivity.this, "ui_action", "update_app", version, 0);
   										editor.remove("lastAppVersionDelay");
   	   		    						editor.apply();
   										GardetraUtils.openGardetraAppInGooglePlay(GardetraBaseActivity.this);
   									}
   			                    },

   							"Later", 
   								new DialogInterface.OnClickListener() {
   									public void onClick(DialogInterface dialog, int which) {
   										String version = GardetraUtils.getAppVersionName(GardetraBaseActivity.this);
   										GardetraUtils.trackEvent(GardetraBaseActivity.this, "ui_action", "refuse_update_app", version, 0);
   										editor.putLong("lastAppVersionDelay", GardetraClockManager.getInstance().currentTimeMillis());
   		    		    				editor.apply();
   									}
   			                    });
   		            } 
   		        }
   		    });
    	} catch (Exception ex) {
    		// nothing else to do...
    	}
    }

    /**
     * Saves the browsing-menu highlight ids so restoreInstanceState can bring them back after the
     * activity is recreated.
     */
    protected void onSaveInstanceState(Bundle savedInstanceState)     {
        super.onSaveInstanceState(savedInstanceState);
        // save highlighted browsing menu items
        savedInstanceState.putInt("currHighlightedMenuItemId", currHighlightedMenuItemId);
        savedInstanceState.putInt("prevHighlightedMenuItemId", prevHighlightedMenuItemId);
    }    
    
	/**
	 * Setup order matters: preferences and the application object are read before the drawer menu
	 * is built, the base layout must exist before the drawer views are looked up, and
	 * createMenuItems must precede createDrawerModel.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle("");

        // Per instance, so inflateSafely inflates with this activity's own context.
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                
		// Throws ClassCastException unless the application object is a GardetraApplication.
		gardetraApp = (GardetraApplication) getApplicationContext();
        sharedSettings = PreferenceManager.getDefaultSharedPreferences(this);
        UserProfileData userProfile = GardetraUserManager.getInstance().getCurrentUserProfile();
        if (userProfile != null) {
            notificationCount = userProfile.unseenNotificationsCount;
        }
        GardetraUtils.logv(TAG, "screen density: " + gardetraApp.getScreenDensity());
        GardetraUtils.logv(TAG, "width in dp: " + gardetraApp.getScreenWidthDP());

		// The home-button calls exist only from API 14; on older versions the action bar keeps its
		// default home behavior.
		if (Build.VERSION.SDK_INT >= 14) {
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setDisplayShowHomeEnabled(true);
		} 
		
		// Profile polling starts only for a logged-in user whose polling is stopped, and heartbeat
		// polling starts whenever it is stopped. Each activity creation therefore restarts a
		// stopped task without starting a second copy.
		if (GardetraUserSessionManager.getInstance().isLoginGardetra() && GardetraUserManager.getInstance().isPollingStopped()) {
			GardetraUserManager.getInstance().startProfileTask();
		}
        if (GardetraHeartbeatManager.getInstance().isPollingStopped()) {
            GardetraHeartbeatManager.getInstance().startHeartbeatTask();
        }
		
		// Goes through the guarded path, which counts and reports an inflation failure instead of
		// throwing.
		setContentViewSafely(TAG, R.layout.base_layout);

        drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerAdapter = new DrawerAdapter(this);
        drawerList.setAdapter(drawerAdapter);
        drawer = (DrawerLayout) findViewById(R.id.DrawerLayout);


        // Each time the drawer opens it rebuilds the items and cell model, so login changes and
        // new navigation data appear without waiting for a broadcast.
        drawerToggle =
		        new ActionBarDrawerToggle(
		                this,                  /* host Activity */
		                drawer,
		                R.drawable.drawer_icon,  /* nav drawer icon */
		                R.string.drawer_open,  /* "open drawer" description for accessibility */
		                R.string.drawer_close  /* "close drawer" description for accessibility */
		        ) {
		 
		            public void onDrawerOpened(View drawerView) {
		                super.onDrawerOpened(drawerView);
                        createMenuItems();
                        createDrawerModel();
		            }
		 
		            public void onDrawerClosed(View view) {
		                super.onDrawerClosed(view);
		            }

		        };

        // syncState aligns the toggle's indicator with the drawer's current open or closed state.
        drawer.setDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // The first navigation data comes from the application's cached copy; extraNavReceiver
        // replaces it later if new data is broadcast.
        mDrawerExtraNavData = gardetraApp.getExtraNavigations();
        createMenuItems();
        createDrawerModel();
		
        // The ad is created and preloaded at startup. The user identifier is set only for a
        // positive user id; setAppLovinVideoUserId can set it later.
        incentVideoOffer = AppLovinIncentivizedInterstitial.create(this);
        incentVideoOffer.preload(null);
        if (GardetraUserManager.getInstance().UserId() > 0) {
            incentVideoOffer.setUserIdentifier(Integer.toString(GardetraUserManager.getInstance().UserId()));
        }
    }
	
    /**
     * Registers the four local receivers that onStop unregisters, and increments the lifecycle
     * counter that onStop decrements. Analytics runs only in production builds, and attribution
     * tracking starts only when lastActivityStart() returns 0, after which setLastActivityStart
     * records the start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(foregroundMessageReceiver,
                new IntentFilter("entered_foreground"));
    	LocalBroadcastManager.getInstance(this).registerReceiver(profileMessageReceiver,
    			new IntentFilter("profile_updated"));
        LocalBroadcastManager.getInstance(this).registerReceiver(extraNavReceiver,
                new IntentFilter("extra_nav_udpated"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRequestErrorEventReceiver,
                new IntentFilter(INTENT_ACTION_CRITICAL_ERROR_REQUEST));
        GardetraLifeCycleManager.getInstance().increaseActivity();

        if (GardetraApplication.isProductionBuild()) {
        	EasyTracker.getInstance(this).activityStart(this);
			AppEventsLogger.activateApp(this);
            if (gardetraApp.lastActivityStart() == 0 && Build.VERSION.SDK_INT >= 9) {
                AppsFlyerLib.getInstance().startTracking(getApplication(), "PyPoaecLtB9JpoQUSGtRbb");
            }
            gardetraApp.setLastActivityStart();
        }

        // Counted on every start, so returning to an already-created activity counts as another
        // screen view.
        GardetraStatsManager.getInstance().addStatScreensViewed();

        View v = findViewById(R.id.root_view);
        // A gray background is applied only when the root view has none. onStop removes the
        // background, so each start applies it again.
        if (v != null && v.getBackground() == null) {
            v.setBackgroundColor(getResources().getColor(R.color.bg_gray));
        }
    }

    /**
     * Refreshes the badge count and invalidates the options menu so it is rebuilt with the fresh
     * badge. It also registers this activity as the application's current one, which
     * clearReferences later undoes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        UserProfileData userProfile = GardetraUserManager.getInstance().getCurrentUserProfile();
        if (userProfile != null) {
            notificationCount = userProfile.unseenNotificationsCount;
        }
        // Shown on each resume while the build reports itself as expired; the screen stays usable.
        if (GardetraApplication.isAppExpired()) {
            GardetraUtils.showTitledMessage(this, "Thank You!", "Please download Gardetra app from Google Play. Thanks for testing!");
        }
        invalidateOptionsMenuCompatible();
        gardetraApp.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        // Runs before super.onPause so the application's current-activity reference is dropped
        // while this activity leaves the foreground.
        clearReferences();
        super.onPause();
        
    }

	@Override
    protected void onStop() {
        super.onStop();
        // Unregistering pairs with the registration in onStart; a stopped activity no longer gets
        // profile, navigation, version or error broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(foregroundMessageReceiver);
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(profileMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(extraNavReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRequestErrorEventReceiver);
        GardetraLifeCycleManager.getInstance().decreaseActivity();
        if (GardetraApplication.isProductionBuild()) {
        	EasyTracker.getInstance(this).activityStop(this);
        }
        View v = findViewById(R.id.root_view);
        // Detaches the root background and its callback while the activity is stopped so the
        // drawable no longer refers back to the view; any exception is ignored. API 16 added
        // setBackground, while older versions only have setBackgroundDrawable.
        if (v != null && v.getBackground() != null) {
            try {
                v.getBackground().setCallback(null);
                if (Build.VERSION.SDK_INT < 16) {
                    v.setBackgroundDrawable(null);
                } else {
                    v.setBackground(null);
                }
            } catch (Exception e) {}

        }
        GardetraUtils.logv(TAG, "isAppReviewed? " + (gardetraApp.isAppReviewed() ? "true" : "false"));
        GardetraUtils.logv(TAG, "since last prompt: " + (System.currentTimeMillis()/1000 - gardetraApp.lastPromptForAppReview()));
        GardetraUtils.logv(TAG, "Engagement stats: " + GardetraStatsManager.getInstance());
	}

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();

        // A dialog still showing when its activity is destroyed makes Android report a leaked
        // window, so it is dismissed here.
        if (mUnauthorizedDialog != null && mUnauthorizedDialog.isShowing()) {
            mUnauthorizedDialog.dismiss();
        }

        View v = findViewById(R.id.root_view);
        if (v != null) {
            // Drawable references are released throughout the view tree before a garbage
            // collection is requested.
            unbindDrawables(v);
        }

        System.gc();
    }

    /**
     * Walks the view tree depth first. It clears background callbacks and backgrounds, clears
     * image drawables, recurses into children, then removes the children of every ViewGroup except
     * AdapterView subclasses, whose removeAllViews throws UnsupportedOperationException. Any
     * exception silently stops the walk for the rest of that subtree.
     */
    private void unbindDrawables(View v) {
        try {
            if (v.getBackground() != null) {
                v.getBackground().setCallback(null);
                if (Build.VERSION.SDK_INT < 16) {
                    v.setBackgroundDrawable(null);
                } else {
                    v.setBackground(null);
                }
            }

            if (ImageView.class.isInstance(v)) {
                ((ImageView) v).setImageDrawable(null);
            }

            if (ViewGroup.class.isInstance(v)) {
                int childCount = ((ViewGroup) v).getChildCount();
                for (int i=0; i < childCount; i++) {
                    unbindDrawables(((ViewGroup) v).getChildAt(i));
                }
                if (!AdapterView.class.isInstance(v)) {
                    ((ViewGroup) v).removeAllViews();
                }
            }
        } catch (Exception ex) {
            // nothing else to do
        }
    }

    private void clearReferences(){
        Activity currActivity = gardetraApp.getCurrentActivity();
        // The reference is cleared only while it still points at this activity, so when this
        // activity is destroyed after another one has resumed, the newer one stays registered.
        if (this.equals(currActivity)) {
            gardetraApp.setCurrentActivity(null);
        }
    }

    
	/**
	 * Keeps the menu, sets the notification badge, and gives the props action view its image and
	 * click handler. The click compares against the application's current activity rather than
	 * this one, and opens PropsActivity only when that activity is not already one.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		this.menu = menu;
        MenuItem notificationMenuItem = menu.findItem(R.id.menu_notifications);
        setNotificationBadgeDrawable(notificationMenuItem);

        MenuItem propsMenuItem = menu.findItem(R.id.menu_props);
        ImageView iv = (ImageView) propsMenuItem.getActionView();
        if (iv != null)
            iv.setImageResource(R.drawable.ic_props);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity currActivity = ((GardetraApplication)GardetraApplication.getAppContext()).getCurrentActivity();
                if (!PropsActivity.class.isInstance(currActivity)) {
                    Intent intent = new Intent(currActivity, PropsActivity.class);
                    startActivity(intent);
                } else {
                    GardetraUtils.logv(TAG, "already in props mode");
                }
            }
        });
		return super.onCreateOptionsMenu(menu);
	}

    /**
     * Set in onCreate and replaced by extraNavReceiver. Extra-nav DrawerMenuItem entries store
     * indexes into this array, so the menu must be rebuilt whenever the array changes.
     */
    GardetraNavigation[] mDrawerExtraNavData;
    public GardetraNavigation[] getExtraNavData() {
        return mDrawerExtraNavData;
    }

    /**
     * Below API 16 the badge is one of the prebuilt drawables: counts 0 through 9 map to their own
     * icon, and anything else, such as 12 or a negative value, uses the 9-plus icon. From API 16
     * the notification icon must be a LayerDrawable, and setBadgeCount draws the count onto it.
     */
    private void setNotificationBadgeDrawable(MenuItem notificationMenuItem) {

        if (Build.VERSION.SDK_INT < 16) {

            switch (notificationCount) {
                case 0:
                    notificationMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_action_notifications));
                    break;
                case 1:
                    notificationMenuItem.setIcon(getResources().getDrawable(R.drawable.notifications_1));
                    break;
                case 2:
                    notificationMenuItem.setIcon(getResources().getDrawable(R.drawable.notifications_2));
                    break;
                case 3:
                    notificationMenuItem.setIcon(getResources().getDrawable(R.drawable.notifications_3));
                    break;
                case 4:
                    notificationMenuItem.setIcon(getResources().getDrawable(R.drawable.notifications_4));
                    break;
                case 5:
                    notificationMenuItem.setIcon(getResources().getDrawable(R.drawable.notifications_5));
                    break;
                case 6:
                    notificationMenuItem.setIcon(getResources().getDrawable(R.drawable.notifications_6));
                    break;
                case 7:
                    notificationMenuItem.setIcon(getResources().getDrawable(R.drawable.notifications_7));
                    break;
                case 8:
                    notificationMenuItem.setIcon(getResources().getDrawable(R.drawable.notifications_8));
                    break;
                case 9:
                    notificationMenuItem.setIcon(getResources().getDrawable(R.drawable.notifications_9));
                    break;
                default:
                    // show 9+ when too many
                    notificationMenuItem.setIcon(getResources().getDrawable(R.drawable.notifications_9plus));
                    break;
            }

        } else {

            LayerDrawable icon = (LayerDrawable) notificationMenuItem.getIcon();
            GardetraUtils.setBadgeCount(this, icon, notificationCount);

        }
    }

	// ////////////////////
	// ActionBar methods
	
    public void setActionBarItemVisibility(Menu menu, int id, boolean isVisible) {
    	// The id must exist in the menu. From API 11 the native call is used; below that, only
    	// SimpleMenuItem instances can change, and other items are left as they are.
    	MenuItem item = menu.findItem(id);
    	if (Build.VERSION.SDK_INT >= 11) {
    		item.setVisible(isVisible);
    	} else {
    		if (SimpleMenuItem.class.isInstance(item)) {
    			((SimpleMenuItem)item).setVisible(isVisible);
    		}
    	}
    }
    
    /**
     * Requires onCreateOptionsMenu to have run and the props item's action view to be an
     * ImageView.
     */
    public void animatePropsMenuIcon() {
    	Animation pulse = AnimationUtils.loadAnimation(this, R.anim.pulse);
        MenuItem propsMenuItem = menu.findItem(R.id.menu_props);
        ImageView iv = (ImageView) propsMenuItem.getActionView();
        iv.startAnimation(pulse);
    }
	
    /**
     * The image span covers the first character, so callers pass a placeholder there; a string
     * shorter than one character makes setSpan throw IndexOutOfBoundsException. The drawable
     * bounds are in pixels, from top 2 to the width and height read from integer resources.
     */
    public SpannableString getPlusSpannableString(String plainString) {
    	SpannableString spannableString = new SpannableString(plainString);
    	Drawable image = getResources().getDrawable(R.drawable.gardetra_plus_check_mark);
        image.setBounds(0,2, getResources().getInteger(R.integer.listview_item_plus_image_width),  getResources().getInteger(R.integer.listview_item_plus_image_height));
        ImageSpan imageSpan = new ImageSpan(image, DynamicDrawableSpan.ALIGN_BASELINE);
        spannableString.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

    	return spannableString;
    }
    

    /**
     * Comes in two forms. The regular form carries text, an icon and a numeric id that
     * handleDrawerClick dispatches on. The extra-nav form carries only an index into
     * mDrawerExtraNavData for handleExtraNavClick. isHighlight is true only for the rewards group,
     * which has no icon (imageResource 0).
     */
    public class DrawerMenuItem {
    	public String text;
    	public int imageResource;
    	public int id;
    	public boolean isHighlight;
        public boolean isExtraNav;
        public int extraNavIndex;
    	public DrawerMenuItem(String pText, int pImageResource, int pId, boolean pIsHighlight) {
    		text = pText;
    		imageResource = pImageResource;
    		id = pId;
    		isHighlight = pIsHighlight;
            isExtraNav = false;
            extraNavIndex = 0;
    	}

        public DrawerMenuItem(boolean pIsExtraNav, int pExtraNavIndex) {
            text = "";
            imageResource = 0;
            id = 0;
            isHighlight = false;
            isExtraNav = pIsExtraNav;
            extraNavIndex = pExtraNavIndex;
        }

    }
    
    /**
     * Widths in dp used only to decide whether the browsing menu fits the screen and to size its
     * spacers; rendered buttons are also set to MENU_ITEM_BUTTON_WIDTH.
     */
    static final int MENU_ITEM_BUTTON_WIDTH = 100;
    static final int MENU_ITEM_SPINNER_WIDTH = 150;
    
    /**
     * Computed by buildBrowsingMenu; highlightMenuItem reads menuScrollable to decide whether to
     * scroll to the highlighted item.
     */
    int menuPadding = 0;
    int menuItemSpacing = 0;

    boolean menuScrollable = false;

    /**
     * Not assigned in this class; while it is null, buildBrowsingMenu hides the bar and
     * highlightMenuItem returns at once.
     */
    BrowsingMenuItemHolder[] menuItemList = null;
    
    /**
     * Builds the drawer entries in display order: browse, logged-out entries, list auction, the
     * logged-in block, supported extra navigations, the highlighted rewards group, feedback and
     * settings, then logged-in and developer extras. Ids must match the cases in
     * handleDrawerClick.
     */
    public void createMenuItems() {
        menuItems = new ArrayList<>();
        int index;

		GardetraUserManager userManager = GardetraUserManager.getInstance();

        menuItems.add(new DrawerMenuItem(getResources().getString(R.string.menu_browse), R.drawable.drawer_browse, 10, false));
        if (!userManager.isLoginGardetra()) {
            menuItems.add(new DrawerMenuItem(getResources().getString(R.string.menu_how_gardetra_works), R.drawable.drawer_offers, 25, false));
            // With a positive signup bonus, the label shows that amount followed by the "free"
            // string. A missing constant or a zero amount falls back to the generic free-points
            // label; both use id 12.
            Money signupAmt = GardetraApplication.getInstance().getGardetraMoneyConstant("bonuses.signup");
            if (signupAmt != null && signupAmt.getFractional().compareTo(BigInteger.ZERO) > 0) {
                menuItems.add(new DrawerMenuItem(GardetraUtils.moneyToNumberWithCurrencyString(signupAmt) + " " + getResources().getString(R.string.free),
                        R.drawable.drawer_get_credits, 12, false));
            } else {
                menuItems.add(new DrawerMenuItem(getResources().getString(R.string.menu_get_free_points), R.drawable.drawer_get_credits, 12, false));
            }
        }
        menuItems.add(new DrawerMenuItem(getResources().getString(R.string.menu_list_auction), R.drawable.drawer_list, 11, false));

        if (userManager.isLoginGardetra()) {
        	menuItems.add(new DrawerMenuItem(getResources().getString(R.string.menu_watchlist), R.drawable.drawer_watchlist, 23, false));
        	menuItems.add(new DrawerMenuItem(getResources().getString(R.string.menu_messages), R.drawable.drawer_messages, 24, false));
        	menuItems.add(new DrawerMenuItem(getResources().getString(R.string.menu_goals), R.drawable.drawer_goals, 17, false));
            // Only the label depends on the ink flag; both variants use id 15, which
            // handleDrawerClick sends to the wallet offers.
            if (gardetraApp.isInkEnabled()) {
                menuItems.add(new DrawerMenuItem(getResources().getString(R.string.menu_earn_store_credit), R.drawable.drawer_offers, 15, false));
            } else {
                menuItems.add(new DrawerMenuItem(getResources().getString(R.string.menu_earn_free_credits), R.drawable.drawer_offers, 15, false));
            }
        	menuItems.add(new DrawerMenuItem(getResources().getString(R.string.menu_wallet), R.drawable.drawer_wallet, 20, false));
        }

        if (mDrawerExtraNavData != null) {
            for (index = 0; index < mDrawerExtraNavData.length; index++) {
                // An extra navigation entry is listed only when login is not required or the user
                // is logged in, and only when one of its URIs resolves to a supported deep link.
                // handleExtraNavClick resolves the link again at tap time.
                if (GardetraUserManager.getInstance().isLoginGardetra() || !mDrawerExtraNavData[index].isLoginRequired) {
                    Intent deepLink = DeepLinkUtils.getFirstSupportedDeepLink(this, mDrawerExtraNavData[index].uris);
                    if (deepLink != null) {
                        menuItems.add(new DrawerMenuItem(true, index));
                    }
                }
            }
        }
        
        // The rewards group is marked highlighted and has no icon; rewards is shown to everyone,
        // the rest only to logged-in users.
        menuItems.add(new DrawerMenuItem(getResources().getString(R.string.menu_rewards), 0, 26, true));
        if (userManager.isLoginGardetra()) {
			menuItems.add(new DrawerMenuItem(getResources().getString(R.string.menu_redeem), 0, 27, true));
			menuItems.add(new DrawerMenuItem(getResources().getString(R.string.menu_invite_friends), 0, 16, true));
            menuItems.add(new DrawerMenuItem(getResources().getString(R.string.menu_leaderboards), 0, 28, true));
            menuItems.add(new DrawerMenuItem(getResources().getString(R.string.menu_verifications), 0, 22, true));
        }

        menuItems.add(new DrawerMenuItem(getResources().getString(R.string.menu_feedback), 0, 21, false));
        menuItems.add(new DrawerMenuItem(getResources().getString(R.string.menu_settings), 0, 18, false));
        if (userManager.isLoginGardetra()) {
            // Logged-in users see "How Gardetra works" near the bottom, using the same id 25 that
            // logged-out users see near the top.
            menuItems.add(new DrawerMenuItem(getResources().getString(R.string.menu_how_gardetra_works), 0, 25, false));
        }
		// Developer settings appear only when the application flag is set, which
		// profileMessageReceiver can raise from the profile.
		if (gardetraApp.isDeveloper()) {
			menuItems.add(new DrawerMenuItem(getResources().getString(R.string.menu_dev_settings), 0, 19, false));
		}
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Every preparation resets visibility: props and notifications follow login state, search
    	// is shown, and the other listed items are hidden. A visibility change made elsewhere
    	// lasts only until the next invalidation.
    	if (super.onPrepareOptionsMenu(menu)) {
    		if (GardetraUserManager.getInstance().isLoginGardetra()) {
    			setActionBarItemVisibility(menu, R.id.menu_props, true);
    			setActionBarItemVisibility(menu, R.id.menu_notifications, true);
    		} else {
    			setActionBarItemVisibility(menu, R.id.menu_props, false);
    			setActionBarItemVisibility(menu, R.id.menu_notifications, false);
    		}
    		// default
    		setActionBarItemVisibility(menu, R.id.menu_refresh, false); 
    		setActionBarItemVisibility(menu, R.id.menu_watch, false);
    		setActionBarItemVisibility(menu, R.id.menu_edit, false);
    		setActionBarItemVisibility(menu, R.id.menu_reply, false);
    		setActionBarItemVisibility(menu, R.id.menu_search, true);
    		setActionBarItemVisibility(menu, R.id.menu_share_link, false); 
            setActionBarItemVisibility(menu, R.id.menu_print, false); 
    		setActionBarItemVisibility(menu, R.id.menu_relist, false); 
            return true;
        }
        return false;
    }
 		
    /**
     * Stores the count and rebuilds the menu unless the action bar is locked; a locked bar shows
     * the stored count on its next invalidation.
     */
    protected void updateNotificationsBadge(int count) {
        notificationCount = count;
        if (!isActionBarLocked()) {
        	this.invalidateOptionsMenuCompatible();
        }
    }

    /**
     * Only drawer-item cells carry a model, whose "index" entry is the item's position in
     * menuItems as a string; header and version cells leave model null.
     */
    public static class DrawerCellViewItem {
        public DrawerCellViewType type;
        public Map<String, String> model;
    }

    public enum DrawerCellViewType {
        VIEW_TYPE_HEADER,
        VIEW_TYPE_LOGIN_HEADER,
        VIEW_TYPE_DRAWER_ITEM,
        VIEW_TYPE_DRAWER_VERSION,
    }

    /**
     * Requires menuItems to be built already. For a logged-out user with a signup bonus, no extra
     * navigation and no developer flag, menuItems holds 7 entries (browse, how it works, free
     * credits, list, rewards, feedback, settings), so the model becomes a login header, cells with
     * indexes "0" to "6" and a version footer: 9 cells.
     */
    public void createDrawerModel() {
        ArrayList<DrawerCellViewItem> model = new ArrayList<>();
        if (GardetraUserManager.getInstance().isLoginGardetra()) {
            DrawerCellViewItem header = new DrawerCellViewItem();
            header.type = DrawerCellViewType.VIEW_TYPE_HEADER;
            model.add(header);
        } else {
            DrawerCellViewItem header = new DrawerCellViewItem();
            header.type = DrawerCellViewType.VIEW_TYPE_LOGIN_HEADER;
            model.add(header);
        }

        for (int i = 0; i < menuItems.size(); i++) {
            DrawerCellViewItem menuItem = new DrawerCellViewItem();
            menuItem.type = DrawerCellViewType.VIEW_TYPE_DRAWER_ITEM;
            menuItem.model = new HashMap<>();
            menuItem.model.put("index", Integer.toString(i));
            model.add(menuItem);
        }

        DrawerCellViewItem version = new DrawerCellViewItem();
        version.type = DrawerCellViewType.VIEW_TYPE_DRAWER_VERSION;
        model.add(version);

        drawerviewModel = model;

        // Guards calls made before the adapter exists; once it does, notifying it refreshes the
        // drawer list with the new model.
        if (drawerAdapter != null) {
            drawerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Uses the focused view's window token; when nothing has focus there is no token and the call
     * does nothing.
     */
    public void hideKeyboard() {
        View contentView = getCurrentFocus();
        if (contentView != null) {
            InputMethodManager inputService = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputService.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
        }
    }

	/**
	 * The index must be inside mDrawerExtraNavData. The drawer always closes, but an activity
	 * starts only if a supported deep link still resolves at tap time.
	 */
	public void handleExtraNavClick (int index) {
        drawer.closeDrawers();
        GardetraNavigation nav = mDrawerExtraNavData[index];
        if (nav != null) {
            Intent deepLink =  DeepLinkUtils.getFirstSupportedDeepLink(this, nav.uris);
            if (deepLink != null) {
                startActivity(deepLink);
                return;
            }
        }
	}

    /**
     * Dispatches on the ids assigned in createMenuItems after closing the drawer. Most cases skip
     * the launch when this activity already is the target type and only log that.
     */
    public void handleDrawerClick (int id) {
        drawer.closeDrawers();
        Intent intent;
        GardetraUserManager userManager = GardetraUserManager.getInstance();
        UserProfileData userProfile = userManager.getCurrentUserProfile();
        
		switch (id) {
            case 10: // browse
                intent = new Intent(GardetraBaseActivity.this, BrowseActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing BrowseActivity in the task,
                // finishing the activities above it and handing it the new intent instead of
                // creating another instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;

            case 11: // list auction
                if (!ListActivity.class.isInstance(GardetraBaseActivity.this)) {
                    listNewAuction();
                } else {
                    GardetraUtils.logv(TAG, "already in list mode");
                }
                break;

            case 12: // get free points
                // Opens the auth screen in sign-up mode with request code 101, whose result
                // onActivityResult routes into the referral-code flow.
                if (!AuthActivity.class.isInstance(GardetraBaseActivity.this)) {
                    intent = new Intent(GardetraBaseActivity.this, AuthActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("auth", "signup");
                    startActivityForResult(intent, 101);
                }
                break;
                
            case 14: // my gardetra
                if (!UserProfileActivity.class.isInstance(GardetraBaseActivity.this)) {
                	intent = new Intent(GardetraBaseActivity.this, UserProfileActivity.class);
                    startActivity(intent);
                } else if (!userManager.isLoginGardetra()) {
                	intent = new Intent(GardetraBaseActivity.this, UserProfileActivity.class);
                    startActivity(intent);
                } else {
                	UserProfileActivity myProfileActivity = (UserProfileActivity)GardetraBaseActivity.this;
                	if (myProfileActivity.userLogin == null 
                			|| !myProfileActivity.userLogin.equals(userManager.UserName())) {
                    	intent = new Intent(GardetraBaseActivity.this, UserProfileActivity.class);
                        startActivity(intent);
                	} else {
                        GardetraUtils.logv(TAG, "already in my gardetra mode");
                	}
                }
                break;

            case 20: // wallet
                if (!WalletActivity.class.isInstance(GardetraBaseActivity.this)) {
                    intent = new Intent(GardetraBaseActivity.this, WalletActivity.class);
                    startActivity(intent);
                } else {
					((WalletActivity)GardetraBaseActivity.this).dismissTopFragment();
                    GardetraUtils.logv(TAG, "already in wallet activity mode");
				}
				break;
				
            case 15: // earn store credit / earn free credits
                if (!WalletActivity.class.isInstance(GardetraBaseActivity.this)) {
                	intent = new Intent(GardetraBaseActivity.this, WalletActivity.class);
                    // The "offer_push" extra tells a new wallet to open on offers; an existing
                    // wallet is told directly by closing its top fragment and calling showOffers.
                    intent.putExtra("offer_push", true);
                    startActivity(intent);
                } else {
                	WalletActivity walletActivity = (WalletActivity) GardetraBaseActivity.this;
                	walletActivity.dismissTopFragment();
                	walletActivity.showOffers();
                    GardetraUtils.logv(TAG, "already in earn free credits mode");
                }
                break;
            case 16: // referrals
                if (!InviteFriendsActivity.class.isInstance(GardetraBaseActivity.this)) {
                    intent = new Intent(GardetraBaseActivity.this, InviteFriendsActivity.class);
                    startActivity(intent);
                } else {
                    GardetraUtils.logv(TAG, "already in get credit activity mode");
                }
                break;
                
            case 17: // goals
                if (!GoalsActivity.class.isInstance(GardetraBaseActivity.this)) {
                	intent = new Intent(GardetraBaseActivity.this, GoalsActivity.class);
                    startActivity(intent);
                } else {
                    GardetraUtils.logv(TAG, "already in goal activity mode");
                }
                break;
            case 26: // rewards
                intent = new Intent(GardetraBaseActivity.this, BrowseActivity.class);
                // Rewards reuses the browse screen with the REWARDS browse type; the flags bring
                // an existing instance to the top.
                intent.putExtra("browseType", BrowseActivity.BrowseType.REWARDS);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;

            case 18: // settings
                if (!GardetraSettingsActivity.class.isInstance(GardetraBaseActivity.this)) {
                    intent = new Intent(GardetraBaseActivity.this, GardetraSettingsActivity.class);
                    startActivity(intent);
                } else {
                    GardetraUtils.logv(TAG, "already in settings mode");
                }
                break;
                
            case 19: // developer settings
                if (!DeveloperSettingsActivity.class.isInstance(GardetraBaseActivity.this)) {
                    intent = new Intent(GardetraBaseActivity.this, DeveloperSettingsActivity.class);
                    startActivity(intent);
                } else {
                    GardetraUtils.logv(TAG, "already in developer settings mode");
                }
                break;
                
            case 24: // messages
                if (!MessageListActivity.class.isInstance(GardetraBaseActivity.this)) {
                    intent = new Intent(GardetraBaseActivity.this, MessageListActivity.class);
                    startActivity(intent);
                } else {
                    GardetraUtils.logv(TAG, "already in message activity mode");
                }
                break;
                
            case 23: // watchlist
                intent = new Intent(GardetraBaseActivity.this, UserAuctionsActivity.class);
                intent.putExtra("listType", 3);
                startActivity(intent);
                break;
                
            case 27: // redeem
                if (!RedeemGiftCardActivity.class.isInstance(GardetraBaseActivity.this)) {
                    intent = new Intent(GardetraBaseActivity.this, RedeemGiftCardActivity.class);
                    startActivity(intent);
                } else {
                    GardetraUtils.logv(TAG, "already in get redeem activity mode");
                }
                break;
                
            case 21: // feedback
                if (!HelpActivity.class.isInstance(GardetraBaseActivity.this)) {
                	intent = new Intent(GardetraBaseActivity.this, HelpActivity.class);
                    startActivity(intent);
                } else {
                    GardetraUtils.logv(TAG, "already in help activity mode");
                }
                break;

            case 22: // verifications
                if (!VerificationActivity.class.isInstance(GardetraBaseActivity.this)) {
                	intent = new Intent(GardetraBaseActivity.this, VerificationActivity.class);
                    startActivity(intent);
                } else {
                    GardetraUtils.logv(TAG, "already in verification activity mode");
                }
                break;

            case 25: // how gardetra works
                if (!HowItWorks.class.isInstance(GardetraBaseActivity.this)) {
                    intent = new Intent(GardetraBaseActivity.this, HowItWorks.class);
                    startActivity(intent);
                } else {
                    GardetraUtils.logv(TAG, "already in message activity mode");
                }
                break;

            case 13: // log out
            	// Logging out is followed by rebuilding the drawer and invalidating the menu, so
            	// logged-in entries, props and notifications disappear at once.
            	userManager.logout(GardetraBaseActivity.this);
            	onLogout();
            	invalidateOptionsMenuCompatible();
                GardetraUtils.showQuickStatus(GardetraBaseActivity.this, "Logged out");
                break;

            case 28: // leaderboards
                String leaderboardsUrl = GardetraApplication.getInstance().
                        getGardetraStringConstant("leaderboards.menu_url");
                if (WebViewActivity.class.isInstance(GardetraBaseActivity.this)) {
                    WebViewActivity webActivity = (WebViewActivity)GardetraBaseActivity.this;
                    // When this already is a web view whose URL contains "leaderboard", the method
                    // returns without opening another.
                    if (webActivity.webView.getUrl().contains("leaderboard")) {
                        GardetraUtils.logv(TAG, "already in leaderboards activity mode");
                        return;
                    }
                }

                // Needs a profile with a login; the URL adds it as a query value, so a base of
                // "/lb" and login "sam" gives "/lb?login=sam". With no profile or login nothing
                // opens.
                if (userProfile != null && userProfile.login != null) {
                    intent = new Intent(GardetraBaseActivity.this, WebViewActivity.class);
                    intent.putExtra("url", leaderboardsUrl + "?login=" + userProfile.login);
                    startActivity(intent);
                }
                break;

			default: break;
		}
    }

	
	/**
	 * Returns true only when it closed an open drawer, so callers can treat the event as handled.
	 */
	public boolean closeDrawer() {
		if (drawer.isDrawerOpen(Gravity.START)) {
	        // close menu without opening another one
	        drawer.closeDrawers();
			return true;
		}
		return false;
	}

	public void onBackPressed() {
        // Back first closes an open drawer and only otherwise performs the default back
        // navigation.
        if (drawer.isDrawerOpen(Gravity.START)) {
	        drawer.closeDrawers();
		} else {
	        super.onBackPressed();
		}
	}

	/**
	 * Opens the drawer from the start edge, the same edge that closeDrawer and onBackPressed
	 * check.
	 */
	public void openDrawer() {
	    drawer.openDrawer(Gravity.START);
	}

    @Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stored before dispatch so the sign-up path can pass these values on once the welcome
        // dialog is confirmed.
        mActivityResultRequestCode = requestCode;
        mActivityResultResultCode = resultCode;
        mActivityResultData = data;

        // For codes 101 to 103, only RESULT_OK with data flagged IS_SIGNUP_FLOW starts the
        // referral handling; any other result for these codes reaches neither the hook nor the
        // referral flow. Every other code goes to onAfterActivityResult at once.
        switch (requestCode) {
            case 101:
            case 102:
            case 103:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    boolean isSignUpFlow = data.getBooleanExtra("IS_SIGNUP_FLOW", false);

                    if (isSignUpFlow) {
                        handleReferralCodeOnSignup(data);
                    }
                }
                break;

            default:
                onAfterActivityResult(requestCode, resultCode, data);
        }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle handles the home icon first. When it consumes the tap, the keyboard is
		// hidden and the drawer contents are rebuilt, and the remaining cases are skipped.
		if (drawerToggle.onOptionsItemSelected(item)) {
            hideKeyboard();

            // Rebuild the drawer model in case navigation data has updated
            createMenuItems();
            createDrawerModel();

			return true;
		}

		// Any other action item closes the drawer first, so the new screen is not opened behind
		// it.
		drawer.closeDrawers();
		int itemId = item.getItemId(); 
		switch (itemId) {	
			case android.R.id.home: {
                Intent intent = new Intent(GardetraBaseActivity.this, BrowseActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
				break;
			}				
			case R.id.menu_search: {
				if (!SearchActivity.class.isInstance(GardetraBaseActivity.this)) {
					Intent intent = new Intent(GardetraBaseActivity.this, SearchActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				} else {
                    GardetraUtils.logv(TAG, "already in search mode");
				}
                break;
			}
			case R.id.menu_refresh: {
				// Sets the refresh action item's state to true, then posts a reset to false 1000
				// ms later on the decor view.
				getActionBarHelper().setRefreshActionItemState(true);
		        getWindow().getDecorView().postDelayed(
		                new Runnable() {
		                    @Override
		                    public void run() {
		                        getActionBarHelper().setRefreshActionItemState(false);
		                    }
		                }, 1000);
				break;
				
			}
			case R.id.menu_props: {
				if (!PropsActivity.class.isInstance(GardetraBaseActivity.this)) {
					Intent intent = new Intent(GardetraBaseActivity.this, PropsActivity.class);
					startActivity(intent);
				} else {
                    GardetraUtils.logv(TAG, "already in props mode");
				}
                break;
			}
			case R.id.menu_notifications: {
				if (!NotificationActivity.class.isInstance(GardetraBaseActivity.this)) {
					Intent intent = new Intent(GardetraBaseActivity.this, NotificationActivity.class);
					startActivity(intent);
				} else {
                    GardetraUtils.logv(TAG, "already in notification mode");
				}
                break;
			}
			default:
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // Screen width may change with the configuration, so the browsing menu is laid out again,
      // keeping the current highlight.
      buildBrowsingMenu(currHighlightedMenuItemId);
    }

    public final void setActivityResult(int resultCode, Intent data) {
    	// An activity embedded in a parent returns its result through the parent; otherwise the
    	// result is set on this activity.
    	if (getParent() == null) {
	    		setResult(resultCode, data);
    	} else {
	    		getParent().setResult(resultCode, data);
    	}
    }
    
	/**
	 * Rebuilds the drawer so logged-in entries disappear; the logout drawer case calls it after
	 * logging out.
	 */
	public void onLogout() {
        createMenuItems();
        createDrawerModel();
    }

    /**
     * Opens the wallet unless this already is one, in which case it only logs.
     */
    public void getMoreCredits() {
        if (!WalletActivity.class.isInstance(this)) {
            Intent intent = new Intent(this, WalletActivity.class);
            startActivity(intent);
        } else {
            GardetraUtils.logv(TAG,"already in get credit activity mode");
        }
	}

    /**
     * Request code 401 is not one of the sign-up codes, so its result goes straight to
     * onAfterActivityResult.
     */
    public void buyCredits() {
        Intent purchaseCreditsIntent = new Intent(this, PurchaseCreditsActivity.class);
        startActivityForResult(purchaseCreditsIntent, 401);
    }

    /**
     * Opens the listing screen with "new" set to true; the flags reuse an existing listing
     * activity in the task instead of stacking another.
     */
    public void listNewAuction() {
        Intent intent = new Intent(GardetraBaseActivity.this, ListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("new", true);
        startActivity(intent);
    }

    // ////////////////////
    // keyboard handling
    
    public void showKeyboard(View focusView) {
        // SHOW_IMPLICIT is a request, not a force; the keyboard opens only if the given view can
        // take input.
        InputMethodManager mgr = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(focusView, InputMethodManager.SHOW_IMPLICIT);
    }

    public void showKeyboard() {
        // toggleSoftInput toggles, so calling this while the keyboard is already shown hides it.
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void hideKeyboard(View tokenView) {
        // HIDE_NOT_ALWAYS hides the keyboard only if it was not shown with SHOW_FORCED.
        InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);   
        imm.hideSoftInputFromWindow(tokenView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    // BrowsingMenu is a switch bar of buttons and spinners
    // it becomes scrollable when the items don't fit into the screen width
    
    enum BrowsingMenuItemViewType { 
        MENU_ITEM_BUTTON,
        MENU_ITEM_SPINNER
    }
    
    /**
     * The id becomes the view id of the rendered item, which highlightMenuItem finds by id.
     * isDefault marks the item highlighted when the requested highlight id is 0.
     */
    static class BrowsingMenuItemHolder {
        BrowsingMenuItemViewType viewType;
        int id;
        boolean isDefault; 
        public BrowsingMenuItemHolder(BrowsingMenuItemViewType type, int menuId, boolean isDefaultItem) {
            viewType = type;
            id = menuId;
            isDefault = isDefaultItem;
        }
    }
    
    /**
     * The title becomes the button text and the listener its click handler when buildBrowsingMenu
     * inflates it.
     */
    static class BrowsingMenuButtonHolder extends BrowsingMenuItemHolder {
        String title;
        View.OnClickListener listener;
        public BrowsingMenuButtonHolder(int menuId, boolean isDefaultItem, String menuTitle, View.OnClickListener buttonListener) {
            super(BrowsingMenuItemViewType.MENU_ITEM_BUTTON, menuId, isDefaultItem);
            title = menuTitle;
            listener = buttonListener;
        }
    }

    /**
     * selectedPos -1 means no stored selection; buildBrowsingMenu and highlightMenuItem restore a
     * position only if it lies inside the adapter's range. isAndroidInitialized is reset to false
     * each time the spinner's adapter is attached.
     */
    static class BrowsingMenuSpinnerHolder extends BrowsingMenuItemHolder {
        ArrayAdapter<String> adapter;
        AdapterView.OnItemSelectedListener selectedListener;
        int selectedPos;
        boolean isAndroidInitialized;
        public BrowsingMenuSpinnerHolder(int menuId, boolean isDefaultItem, ArrayAdapter<String> menuAdapter,
                                         AdapterView.OnItemSelectedListener listener) {
            super(BrowsingMenuItemViewType.MENU_ITEM_SPINNER, menuId, isDefaultItem);
            adapter = menuAdapter;
            selectedListener = listener;
            selectedPos = -1;
            isAndroidInitialized = false;
        }
    }

    /**
     * Highlight id 0 selects whichever items are marked isDefault.
     */
    void buildBrowsingMenu() {
        buildBrowsingMenu(0);
    }

    /**
     * Sums item widths (100 dp per button, 150 per spinner) to decide whether the bar must scroll.
     * If it fits, the spare width sets the spacing and edge padding: on a 360 dp screen with one
     * button and one spinner, spare is 110, spacing is min(100, 110/3) = 36 and padding is (110 -
     * 36)/2 = 37, giving 37+100+36+150+37 = 360. A single 100 dp button on 360 dp gets (360-100)/2
     * = 130 on each side.
     */
    void buildBrowsingMenu(int highlightedMenuItemId) {
        final int screenWidthDP = gardetraApp.getScreenWidthDP();
        final LinearLayout rootLayout = (LinearLayout) findViewById(R.id.browsing_menu_bar);
        if (rootLayout == null) return;
        // Hiding and clearing first lets repeated calls, such as from onConfigurationChanged,
        // rebuild without duplicating views.
        rootLayout.setVisibility(View.GONE);
        rootLayout.removeAllViews();
        if (menuItemList == null) {
            rootLayout.setVisibility(View.GONE);
            return;
        }
        
        // calculate all items width to figure out if we're cutting off (then we'll make scroll view scrollable)
        int itemWidth;
        int totalItemWidth = 0;
        int numberOfItems = menuItemList.length;
        int i;
        
        // See if the full menu doesn't fit into the screen
        for (i = 0; i < numberOfItems; i++) {
            itemWidth = MENU_ITEM_SPINNER_WIDTH;
            if (menuItemList[i].viewType == BrowsingMenuItemViewType.MENU_ITEM_BUTTON) {
                itemWidth = MENU_ITEM_BUTTON_WIDTH;
            }
            totalItemWidth += itemWidth;
        }
        
        // Scrolling mode drops the computed spacing and padding and places a fixed resource-sized
        // spacer between items instead.
        if (screenWidthDP < totalItemWidth) {
            // cutting off these things so make menuScrollable 
            menuScrollable = true;
            menuItemSpacing = 0;
            menuPadding = 0;
        } else {
            // not cutting off so will add padding in between
            menuScrollable = false;
            if (numberOfItems == 1) {
                // just add enough padding on both sides
                itemWidth = MENU_ITEM_SPINNER_WIDTH;
                if (menuItemList[0].viewType == BrowsingMenuItemViewType.MENU_ITEM_BUTTON) {
                    itemWidth = MENU_ITEM_BUTTON_WIDTH;
                }
                menuPadding = (int) (screenWidthDP - itemWidth) / 2;
                menuItemSpacing = 0;
            } else {
                // now we figure the min padding in between but we won't go over MENU_ITEM_BUTTON_WIDTH
                int spareWidth = screenWidthDP - totalItemWidth;
                menuItemSpacing = Math.min(MENU_ITEM_BUTTON_WIDTH, (int) (spareWidth/(numberOfItems + 1)));
                menuPadding = (int)(spareWidth - (numberOfItems - 1) * menuItemSpacing) / 2;
            }
        }
               
        if (menuScrollable && numberOfItems > 0) {
            itemWidth = MENU_ITEM_SPINNER_WIDTH;
            if (menuItemList[0].viewType == BrowsingMenuItemViewType.MENU_ITEM_BUTTON) {
                itemWidth = MENU_ITEM_BUTTON_WIDTH;
            }
            rootLayout.addView(getSpaceLayoutInDP((int)(screenWidthDP - 6 * itemWidth) / 7, 1));
        } else if (menuPadding > 0) {
            rootLayout.addView(getSpaceLayoutInDP(menuPadding, 1));
        }

        for (i = 0; i < numberOfItems; i++) {

            BrowsingMenuItemHolder item = menuItemList[i]; 
            if (item.viewType == BrowsingMenuItemViewType.MENU_ITEM_BUTTON) {
                final BrowsingMenuButtonHolder buttonItem = (BrowsingMenuButtonHolder) item;
                // A failed inflation returns null, and that item is left out of the bar.
                Button button = (Button)inflateSafely("GardetraBaseActivity.buildBrowsingMenu",
                        R.layout.browsing_menu_item, null);
                if (button != null) {
                    button.setWidth(dp2pixel(MENU_ITEM_BUTTON_WIDTH));
                    button.setMinHeight((int)getResources().getDimension(R.dimen.actionbar_compat_height));
                    // The holder id becomes the view id, so ids must be unique in the activity's
                    // views for highlightMenuItem to find the right view.
                    button.setId(buttonItem.id);
                    button.setText(buttonItem.title);
                    button.setOnClickListener(buttonItem.listener);
                    rootLayout.addView(button);
                }
            } else if (item.viewType == BrowsingMenuItemViewType.MENU_ITEM_SPINNER) {
                final BrowsingMenuSpinnerHolder spinnerItem = (BrowsingMenuSpinnerHolder) item;
                LinearLayout spinnerLayout = (LinearLayout)inflateSafely(
                        "GardetraBaseActivity.buildBrowsingMenu.spinner",
                        R.layout.browsing_menu_spinner_item, null);
                if (spinnerLayout != null) {
                    spinnerItem.isAndroidInitialized = false;
                    spinnerLayout.setMinimumHeight((int)getResources().getDimension(R.dimen.actionbar_compat_height));
                    spinnerLayout.setId(spinnerItem.id);
                    Spinner spinner = (Spinner)spinnerLayout.findViewById(R.id.menu_spinner);
                    spinner.setAdapter(spinnerItem.adapter);
                    spinner.setOnItemSelectedListener(spinnerItem.selectedListener);
                    if (spinnerItem.selectedPos >= 0 && spinnerItem.selectedPos < spinnerItem.adapter.getCount()) {
                        spinner.setSelection(spinnerItem.selectedPos); 
                    }
                    rootLayout.addView(spinnerLayout);
                }
            }
            // Spacers go only between items; the edge padding is added after the loop.
            if (i < numberOfItems - 1) {
                if (menuScrollable) {
                    rootLayout.addView(getSpaceLayoutInDP(getResources().getInteger(R.integer.browser_menu_item_spacing), 1));
                } else if (menuItemSpacing > 0){
                    rootLayout.addView(getSpaceLayoutInDP(menuItemSpacing, 1));
                }                
            }
        }

        if (menuScrollable && numberOfItems > 0) {
            itemWidth = MENU_ITEM_SPINNER_WIDTH;
            if (menuItemList[numberOfItems - 1].viewType == BrowsingMenuItemViewType.MENU_ITEM_BUTTON) {
                itemWidth = MENU_ITEM_BUTTON_WIDTH;
            }            
            rootLayout.addView(getSpaceLayoutInDP((int)(screenWidthDP - 6 * itemWidth) / 7, 1));
        } else if (menuPadding > 0) {
            rootLayout.addView(getSpaceLayoutInDP(menuPadding, 1));
        }

        // The bar becomes visible only once fully built; the first highlight runs without
        // animation.
        rootLayout.setVisibility(View.VISIBLE);
        highlightMenuItem(highlightedMenuItemId, false);
    }

    void highlightMenuItem(int highlightedMenuItemId) {
        highlightMenuItem(highlightedMenuItemId, true);
    }
    
    /**
     * Marks the item whose id matches, or any isDefault item when the id is 0. Unhighlighted
     * spinners get their adapter reattached and stored selection restored. In scrolling mode, each
     * unhighlighted item before the first highlighted one adds a fifth of the screen width to the
     * scroll offset: on a 320 dp screen with the third item highlighted, the offset is 2 × 64 =
     * 128 dp.
     */
    void highlightMenuItem(int highlightedMenuItemId, final boolean shouldAnimate) {
        if (menuItemList == null) return;
        prevHighlightedMenuItemId = currHighlightedMenuItemId;
        currHighlightedMenuItemId = highlightedMenuItemId;
        int i;
        boolean visibleItemFound = false;
        int numberOfItems = menuItemList.length;
        final int screenWidthDP = gardetraApp.getScreenWidthDP();
        int recalculatedWidth = 0;
        int textColor = getResources().getColor(R.color.menu_text);
        int textColorHighlight = getResources().getColor(R.color.menu_text_highlight);
        for (i = 0; i < numberOfItems; i++) {
            BrowsingMenuItemHolder item = menuItemList[i];
            LinearLayout layout;
            Button button;
            if (item.viewType == BrowsingMenuItemViewType.MENU_ITEM_BUTTON) {
                // An item with no view in the layout is skipped and adds nothing to the scroll
                // offset.
                button = (Button)findViewById(item.id);
                if (button == null) continue;
                if (highlightedMenuItemId == item.id
                        || (highlightedMenuItemId == 0 && item.isDefault)) {
                    button.setTextColor(textColorHighlight);
                    button.setBackgroundResource(R.drawable.bg_menu_text_highlight);
                    button.setPadding(0,3,0,7);
                } else {
                    if (menuScrollable && !visibleItemFound) {
                        recalculatedWidth += screenWidthDP/5;
                    }
                    button.setTextColor(textColor);
                    button.setBackgroundResource(0);
                    continue;
                }
            } else if (item.viewType == BrowsingMenuItemViewType.MENU_ITEM_SPINNER) {
                layout = (LinearLayout)findViewById(item.id);
                if (layout == null) continue;
                if (highlightedMenuItemId == item.id
                        || (highlightedMenuItemId == 0 && item.isDefault)) {
                    layout.setBackgroundResource(R.drawable.bg_menu_text_highlight);
                    layout.setPadding(0,3,0,7);
                } else {
                    if (menuScrollable && !visibleItemFound) {
                        recalculatedWidth += screenWidthDP/5;
                    }
                    layout.setBackgroundResource(0);
                    
                    // reset the spinner adapter of a non-highlighted item
                    BrowsingMenuSpinnerHolder spinnerItem = (BrowsingMenuSpinnerHolder)item;
                    spinnerItem.isAndroidInitialized = false;
                    Spinner spinner = (Spinner)layout.findViewById(R.id.menu_spinner);
                    spinner.setAdapter(spinnerItem.adapter);
                    if (spinnerItem.selectedPos >= 0 && spinnerItem.selectedPos < spinnerItem.adapter.getCount()) {
                        spinner.setSelection(spinnerItem.selectedPos); 
                    }
                    continue;
                }
            } else {
                continue;
            }
            visibleItemFound = true;
        }
        // scroll menu so that the highlighted item is shown completely
        if (menuScrollable && visibleItemFound) {
            // The scroll is posted so it runs after the rebuilt bar has been laid out; when no
            // item matched, visibleItemFound stays false and no scroll happens.
            final HorizontalScrollView sv = (HorizontalScrollView) findViewById(R.id.browsing_menubar);
            if(sv == null) return;
            final int offset = recalculatedWidth;
            sv.post(new Runnable() {
                @Override
                public void run() {
                    if (shouldAnimate) {
                        sv.smoothScrollTo(dp2pixel(offset), 0);
                    } else {
                        sv.scrollTo(dp2pixel(offset), 0);
                    }
                }
            });
        }
    }

    /**
     * An empty LinearLayout with fixed pixel size used as a spacer; the padding splits each
     * dimension evenly on both sides.
     */
    public LinearLayout getSpaceLayoutInPX(int w, int h) {
        LinearLayout tmp = new LinearLayout(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(w, h);
        tmp.setLayoutParams(lp);
        tmp.setPadding(w / 2, h / 2, w / 2, h / 2);
        return tmp;
    }

    public LinearLayout getSpaceLayoutInDP(int w, int h) {
        return getSpaceLayoutInPX(dp2pixel(w), dp2pixel(h));
    }
    
    /**
     * Multiplies by density and adds 0.5 before truncating, rounding positive values to nearest:
     * 37 dp at density 1.5 gives 55.5 + 0.5 = 56 px.
     */
    public int dp2pixel(int dp) {
        return (int)((dp*gardetraApp.getScreenDensity()) + 0.5);
    }        

    /**
     * Catches every Throwable, including OutOfMemoryError, counts it in the stats and tracks an
     * event with the maximum memory, then returns null, so callers must handle a null view.
     */
    View inflateSafely(String viewTitle, int resourceId, ViewGroup root) {
        View result = null;
        try {
            result = inflater.inflate(resourceId, root);
        } catch (Throwable tr) {
            GardetraStatsManager.getInstance().addStatLayoutError();
            if (OutOfMemoryError.class.isInstance(tr)) {
                GardetraStatsManager.getInstance().addStatLowMemory();
                GardetraUtils.trackEvent(this, "error", "out_of_memory", viewTitle, gardetraApp.getMaxMemory());
            } else {
                GardetraUtils.trackEvent(this, "error", "inflate", viewTitle+".inflate", gardetraApp.getMaxMemory());
            }
        }
        return result;
    }
    
    /**
     * Inflates a fresh base_layout, inflates the given layout into its content frame and sets the
     * whole drawer layout as the content, so subclass screens sit inside the drawer.
     */
    @Override
    public void setContentView(int layoutId) {
        final DrawerLayout baseLayout = (DrawerLayout)this.getLayoutInflater().inflate(R.layout.base_layout, null);
        FrameLayout frameLayout = (FrameLayout) baseLayout.findViewById(R.id.content_frame);
        getLayoutInflater().inflate(layoutId, frameLayout, true);
        setContentViewSafely(baseLayout);
    }
    

    /**
     * Sets the view directly with no error handling and always returns true.
     */
    boolean setContentViewSafely(View contentView) {
        boolean result = true;
        super.setContentView(contentView);
        return result;
    }
    
    /**
     * Returns false after an inflation failure, once it has counted the failure, tracked an event
     * and shown a low-memory status.
     */
    boolean setContentViewSafely(String viewTitle, int resourceId) {
        boolean result = false;
        try {
            super.setContentView(resourceId); 
            result = true;
        } catch (Throwable tr) {
            GardetraStatsManager.getInstance().addStatLayoutError();
            if (OutOfMemoryError.class.isInstance(tr)) {
                GardetraStatsManager.getInstance().addStatLowMemory();
                GardetraUtils.trackEvent(this, "error", "out_of_memory", viewTitle, gardetraApp.getMaxMemory());
            } else {
                GardetraUtils.trackEvent(this, "error", "inflate", viewTitle+".setContentView", gardetraApp.getMaxMemory());
            }
            tr.printStackTrace();
            GardetraUtils.showQuickStatus(this, "Low memory: cannot complete this action");            
        }
        return result;
    }

    /**
     * Shows a dialog the user cannot cancel or dismiss by touching outside; OK returns
     * RESULT_CANCELED through setActivityResult, so an embedding parent gets it, and finishes the
     * screen.
     */
    public void handleStalePurchaseRate() {
        final Dialog atlDlg = new Dialog (this);
        View atlDialog = inflateSafely(GardetraBaseActivity.TAG, R.layout.one_button_dialog, null);
        atlDlg.setContentView(atlDialog);
        atlDlg.setCancelable(false);
        atlDlg.setCanceledOnTouchOutside(false);
        atlDlg.setTitle(getResources().getString(R.string.plus_plan_error));
        Button okButton = (Button)atlDialog.findViewById(R.id.one_button_dialog_ok_button);
        TextView dialogMsgView = (TextView)atlDialog.findViewById(R.id.one_button_dialog_text);
        dialogMsgView.setText(getResources().getString(R.string.plus_plan_rate_change));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActivityResult(Activity.RESULT_CANCELED, new Intent());
                finish();
            }
        });
        atlDlg.show();
    }

    /**
     * A null message falls back to the generic loading text. No dialog is created while finishing
     * or while pd is set, and an exception from showing is recorded to crash reporting instead of
     * thrown.
     */
    public void showProgressDialog(String message) {

        if (message == null) {
            message = getResources().getString(R.string.generic_loading);
        }
        if (!isFinishing() && pd == null) {
            try {
                pd = ProgressDialog.show(this, "", message);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

    }

    /**
     * shouldShow false makes this a no-op, so callers can pass a condition instead of branching.
     */
    public void showProgressDialog(String message, boolean shouldShow) {

        if (shouldShow) {
            if (pd == null) {
                showProgressDialog(message);
            }
        }

    }

    /**
     * Exceptions from dismissing, such as after the window is gone, are recorded to crash
     * reporting instead of thrown.
     */
    public void dismissProgressDialog() {
        try {
            if (pd != null) {
                if (pd.isShowing()) {
                    pd.dismiss();
                    pd = null;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /* App Lovin video implementation */

    public boolean isAppLovinVideoLoaded() {
        return incentVideoOffer.isAdReadyToDisplay();
    }

    /**
     * Sets the ad user identifier from the current user id, for use after login when onCreate
     * skipped it.
     */
    public void setAppLovinVideoUserId() {
        incentVideoOffer.setUserIdentifier(Integer.toString(GardetraUserManager.getInstance().UserId()));
    }

    /**
     * Shows the video only when an ad is ready and otherwise shows a "no video" error; once an ad
     * is hidden the next one is preloaded.
     */
    public void showAppLovinVideo() {
        if (incentVideoOffer.isAdReadyToDisplay()) {
            incentVideoOffer.show(this, null, null, new AppLovinAdDisplayListener() {
                @Override
                public void adDisplayed(AppLovinAd ad) {
                }

                @Override
                public void adHidden(AppLovinAd ad) {
                    incentVideoOffer.preload(null);
                }
            });
        } else {
            GardetraUtils.showErrorMessage(this, getString(R.string.sorry_no_video));
        }
    }

    public boolean isActionBarLocked() {
    	return mActionBarLocked;
    }
    
    /**
     * Callers lock the bar to stop badge updates from invalidating the menu, and must unlock it
     * for later updates to rebuild the menu.
     */
    public void lockActionBar(boolean isLocked) {
    	mActionBarLocked = isLocked;
    }


    /**
     * Credits computed by fetchUserData after a valid referral code; showWelcomeDialog(false)
     * displays them.
     */
    private Money mAvailCreditsOnValidReferralCode;
    private AlertDialog mInviteCodeDialog;

    /**
     * The positive button gets a null listener at build time and a real one in onShow, so Submit
     * does not dismiss the dialog automatically. An empty or rejected code leaves it open. Skip
     * shows the welcome dialog with profile credits. The dialog cannot be cancelled, and the
     * keyboard opens with it.
     */
    protected void buildInviteCodeDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setPositiveButton(getString(R.string.submit), null);

        View view = inflateSafely("InvitationDialog", R.layout.invitation_code_dialog, null);
        TextView invitationMessage = (TextView) view.findViewById(R.id.invitation_message);
        final EditText inviteCodeEdit = (EditText) view.findViewById(R.id.invitation_code_edit);

        builder.setNegativeButton(getString(R.string.skip), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showWelcomeDialog(true);
                hideKeyboard();

            }
        });

        mInviteCodeDialog = builder.create();
        mInviteCodeDialog.setCanceledOnTouchOutside(false);
        mInviteCodeDialog.setCancelable(false);
        mInviteCodeDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface newDialog) {
                Button button = ((AlertDialog)newDialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Spaces are stripped before checking, so " AB 12 " is sent as "AB12" and
                        // a code of only spaces is ignored.
                        String emailedCode = inviteCodeEdit.getText().toString().replaceAll(" ", "");
                        if (!emailedCode.isEmpty()) {
                            verifyReferralCode(emailedCode);
                        }
                    }
                });
            }
        });

        invitationMessage.setText(message);
        inviteCodeEdit.requestFocus();
        mInviteCodeDialog.setView(view);
        mInviteCodeDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        mInviteCodeDialog.show();

    }

    /**
     * Callbacks for code verification: start and finish show and hide progress. Success closes the
     * invite dialog and fetches the profile, which leads to the welcome dialog. A validation
     * failure replaces the dialog with a new one titled with the server's message so the user can
     * retry. Other failures only show a message and leave the dialog as it is.
     */
    GardetraRestClient.ReferralCodeVerificationHandler mReferCodeHandler = new GardetraRestClient.ReferralCodeVerificationHandler() {
        @Override
        public void handleStart() {
            showProgressDialog(getString(R.string.verifying_code));
        }

        @Override
        public void handleFinish() {
            dismissProgressDialog();
        }

        @Override
        public void handleSuccess() {
            dismissInviteCodeDialog();
            fetchUserData();
            hideKeyboard();
        }

        @Override
        public void handleValidationFailure(ValidationError validationError) {
            dismissInviteCodeDialog();
            buildInviteCodeDialog(validationError.getTitle(), validationError.getMessage());
        }

        @Override
        public void handleFailure(RequestError e) {

            GardetraUtils.showTitledMessage(GardetraBaseActivity.this, e.getTitle(), e.getMessage());
        }
    };

    // passes the stored activity result on once the welcome dialog is confirmed
    private DialogInterface.OnClickListener mReferCodeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            onAfterActivityResult(mActivityResultRequestCode, mActivityResultResultCode, mActivityResultData);
        }
    };

    /**
     * Dismisses only a dialog that exists and is showing, so it is harmless when no invite dialog
     * was built.
     */
    private void dismissInviteCodeDialog() {
        if (mInviteCodeDialog != null && mInviteCodeDialog.isShowing()) {
            mInviteCodeDialog.dismiss();
        }
    }

    /**
     * Stores the fetched profile as both JSON and object, then computes the credits for the
     * welcome dialog. With the ink flag, main and store credit are added in fractional units under
     * the main currency: 500 plus 250 gives 750. A failure only dismisses progress, and no welcome
     * dialog appears.
     */
    private void fetchUserData() {
        GardetraRestClient.UserProfileResultHandler handler = new GardetraRestClient.UserProfileResultHandler(){

            @Override
            public void handleSuccess(UserProfileData userProfile, String userProfileJsonString) {

                dismissProgressDialog();

                if (userProfile != null) {
                    GardetraUserManager.getInstance().setUserProfile(userProfileJsonString);
                    GardetraUserManager.getInstance().setCurrentUser(userProfile);
                    if (gardetraApp.isInkEnabled()) {
                        mAvailCreditsOnValidReferralCode = new Money(userProfile.mainAvailable.getFractional().add(
                                userProfile.storeCreditAvailable.getFractional()), userProfile.mainAvailable.getCurrency());
                    } else {
                        mAvailCreditsOnValidReferralCode = userProfile.creditsAvailable;
                    }
                    showWelcomeDialog(false);
                }
            }

            @Override
            public void handleFailure(String responseBody) {
                dismissProgressDialog();
            }
        };
        try {
            GardetraRestClient.getCurrentUserProfile(GardetraApplication.getInstance(), handler);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The outcome arrives through mReferCodeHandler, which also shows and hides the progress
     * dialog.
     */
    private void verifyReferralCode(String enteredCode) {
        GardetraRestClient.verifyReferCode(mReferCodeHandler, enteredCode);
    }

    /**
     * Opens the drawer first, then shows a persistent welcome dialog. Credits come from the
     * current profile when fromUserProfile is true and from mAvailCreditsOnValidReferralCode
     * otherwise. The current profile must be non-null because its login is used in the title.
     * Confirming runs mReferCodeListener.
     */
    private void showWelcomeDialog(boolean fromUserProfile) {
        openDrawer();

        UserProfileData userProfile = GardetraUserManager.getInstance().getCurrentUserProfile();

        String credits;
        if (gardetraApp.isInkEnabled()) {
            credits = GardetraUtils.moneyToNumberWithCurrencyString(fromUserProfile ? new Money(userProfile.mainAvailable.getFractional().add(
                    userProfile.storeCreditAvailable.getFractional()), userProfile.mainAvailable.getCurrency()) : mAvailCreditsOnValidReferralCode);
        } else {
            credits = GardetraUtils.moneyToNumberWithCurrencyString(fromUserProfile ? userProfile.creditsAvailable : mAvailCreditsOnValidReferralCode);
        }
        AlertDialog dialog = GardetraUtils.getPersistentTitledMessage(this, getString(R.string.welcome) + " " + userProfile.login + "!",
                String.format(getString(R.string.valid_invitation_code_on_login), credits), mReferCodeListener);
        dialog.show();

    }

    /**
     * Starts a navigation download and refreshes the drawer model, then branches on the sign-up
     * path. A newly created FB account is asked for an invite code, and an existing FB account
     * gets no dialog. Other sign-ups show the welcome dialog when no code was entered and verify
     * the code otherwise.
     */
    protected void handleReferralCodeOnSignup(Intent data) {
        GardetraApplication.getInstance().downloadSystemAttributesNavigation();
        createDrawerModel();

        String enteredCode = data.getStringExtra("USER_ENTERED_INVITE_CODE");
        boolean isFbSignUp = data.getBooleanExtra("IS_FB_SIGN_UP", false);
        boolean isFbCreated = data.getBooleanExtra("IS_FB_CREATED", false);

        if (isFbSignUp) {
            if (isFbCreated) {
                buildInviteCodeDialog(getString(R.string.invite_code), getString(R.string.enter_invite_code_below));
            }
        } else {
            if (enteredCode == null || enteredCode.isEmpty()) {
                showWelcomeDialog(true);
            } else {
                verifyReferralCode(enteredCode);
            }
        }
    }

    /**
     * Slides the fragment's view out and removes the fragment when the animation ends. A fragment
     * without a view never starts the animation, so it is not removed.
     */
    public void animateFragmentOut (final Fragment frag) {
        Animation rightOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_left);
        rightOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                removeFragment(frag);
            }
        });

        View fragView = frag.getView();
        if (fragView != null) {
            fragView.startAnimation(rightOut);
        }
    }

    /**
     * Committing after the activity's state has been saved throws IllegalStateException; it is
     * swallowed here and the fragment stays attached.
     */
    public void removeFragment(Fragment fragment) {
        try
        {
            getFragmentManager().beginTransaction().remove(fragment).commit();
        }
        catch (IllegalStateException e)
        {
            // Error removing fragment...
        }
    }

    /**
     * Hook for subclasses; receives results for codes outside 101 to 103 at once, and sign-up
     * results after the welcome dialog is confirmed. The default does nothing.
     */
    protected void onAfterActivityResult(int requestCode, int resultCode, Intent data) {
    }
}

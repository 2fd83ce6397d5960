package com.gardetra.android.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.appsflyer.AppsFlyerLib;
import com.fedorvlasov.lazylist.ImageLoader;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.gardetra.android.manager.GardetraClockManager;
import com.gardetra.android.manager.GardetraFileManager;
import com.gardetra.android.manager.GardetraHeartbeatManager;
import com.gardetra.android.manager.GardetraLifeCycleManager;
import com.gardetra.android.manager.GardetraStatsManager;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.android.utils.Prefs;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.GardetraUserSessionManager;
import com.gardetra.api.model.AdsPlacementData;
import com.gardetra.api.model.AdvSearchOptionsData;
import com.gardetra.api.model.GardetraCategory;
import com.gardetra.api.model.GardetraDestination;
import com.gardetra.api.model.GardetraNameValueObject;
import com.gardetra.api.model.GardetraNavigation;
import com.gardetra.api.model.GardetraOffer;
import com.gardetra.api.model.GardetraPhoneCountry;
import com.gardetra.api.model.GardetraSystemAttributes;
import com.gardetra.api.model.Money;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The process-wide application object. It starts the managers, keeps the system attributes
 * (categories, destinations, constants, ...) and the ads placement downloaded from the API, and
 * holds the server setting: the release base URL and key, or the debug environment a developer
 * set. Screens reach it as gardetraApp, everything else through getInstance().
 */
public class GardetraApplication extends Application {
	private static final String TAG = GardetraApplication.class.getSimpleName();

	/**
	 * First half of the AES key of the stored session token; Prefs.keyPart2 is the second half.
	 */
	public static final byte[] keyPart1 = { 'K', 'E', 'Y', 'P', 'A', 'R', 'T', '1' };

	/**
	 * Build flag: true only for a build that goes to users. A production build sends analytics
	 * and writes no logs; any other build is a test build.
	 */
	private static final boolean PRODUCTION_BUILD = false;

	/**
	 * Every request path ("/system", "/user", ...) is appended to the base URL, which is the
	 * server's domain plus this prefix.
	 */
	private static final String API_PATH = "/api";
	private static final String RELEASE_DOMAIN = "https://api.gardetra.example";
	private static final String API_KEY = "YOUR_GARDETRA_CLIENT_SECRET";
	private static final String STRIPE_API_KEY = "pk_live_YOUR_STRIPE_KEY";
	private static final String STRIPE_LOCAL_API_KEY = "pk_test_YOUR_STRIPE_KEY";
	/**
	 * The GCM sender (the server's Google project number) this device registers with for pushes.
	 */
	private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	private static final String GOOGLE_PLAY_INSTALLER = "com.android.vending";

	/**
	 * A test build (neither production nor installed from Google Play) is meant for a trial
	 * period; this long after its first run it asks the tester to get the store app.
	 */
	private static final long TEST_BUILD_LIFETIME_MS = 30L * 24 * 60 * 60 * 1000;

	/**
	 * System attributes and the ads placement are downloaded again once they are this old.
	 */
	private static final long SYSTEM_ATTRIBUTES_MAX_AGE_MS = 24L * 60 * 60 * 1000;
	private static final long OFFERS_MAX_AGE_MS = 60L * 60 * 1000;

	/**
	 * Seconds between two app review prompts.
	 */
	private static final long APP_REVIEW_PROMPT_INTERVAL_SEC = 7L * 24 * 60 * 60;

	// Preference keys
	private static final String KEY_DEBUG = "isDebug";
	private static final String KEY_DEBUG_KEY = "debugKey";
	private static final String KEY_DEBUG_BASE_URL = "debugBaseURL";
	private static final String KEY_DEVELOPER = "isDeveloper";
	private static final String KEY_LAST_SYSTEM_ATTRIBUTES_DOWNLOAD = "lastSystemAttributesDownload";
	private static final String KEY_ADS_PLACEMENT = "adsPlacement";
	private static final String KEY_APP_REVIEWED = "isAppReviewed";
	private static final String KEY_LAST_PROMPT_FOR_APP_REVIEW = "lastPromptForAppReview";
	private static final String KEY_LAST_AUCTION_ID = "lastAuctionId";
	private static final String KEY_LAST_AUCTION_TITLE = "lastAuctionTitle";
	private static final String KEY_GCM_REG_ID = "gcmRegId";
	private static final String KEY_FIRST_RUN_TIME = "firstRunTime";

	private static GardetraApplication sInstance;
	private static Context sAppContext;
	private static ImageLoader sImageLoader;

	private GardetraSystemAttributes mSystemAttributes;
	private AdsPlacementData mAdsPlacement;
	private AdvSearchOptionsData mAdvSearchOptions;

	private GardetraOffer[] mOffers;
	/**
	 * 0 together with null offers means nothing is held. resetOffers restores both.
	 */
	private long mLastOffersDownload = 0;

	private Activity mCurrentActivity;
	/**
	 * In memory only, so 0 marks the first activity start of this process.
	 */
	private long mLastActivityStart = 0;

	/**
	 * Written on a background thread and read from others. Volatile makes each write visible to
	 * later reads.
	 */
	private volatile String mAdId;
	private volatile String mTwitterToken;
	private volatile String mTwitterSecret;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first: Prefs and the managers read the instance and the context from here on.
		sInstance = this;
		sAppContext = this;

		// The session comes first, so a plain-text token from an older version is encrypted before
		// anything reads it.
		GardetraUserSessionManager.initInstance(this);
		GardetraUserSessionManager.getInstance().handleEncryptionHandOver();
		// The user manager and those after it start only once the session manager exists and its
		// token has been handed over.
		GardetraUserManager.initInstance(this);
		GardetraStatsManager.initInstance(this);
		GardetraFileManager.initInstance(this);
		// Activities count themselves in from their first onStart.
		GardetraLifeCycleManager.initInstance();
		// Runs here on the main thread: its Handler needs a looper.
		GardetraClockManager.initInstance(this);

		// Written only once, so later starts never move the date isAppExpired measures from.
		if (!Prefs.constains(KEY_FIRST_RUN_TIME)) {
			Prefs.putLong(KEY_FIRST_RUN_TIME, System.currentTimeMillis());
		}

		loadStoredSystemAttributes();
		loadStoredAdsPlacement();
		// Posted, so the download starts once the app has finished starting, with the environment
		// in effect then.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				refreshStaleSystemAttributes();
			}
		});

		// The lifecycle manager renews the id on each return to the foreground, but not at a cold
		// start.
		generateAdId();
		// Runs on every cold start. Whether the id is sent depends on sendGCMRegIdToGardetra's
		// sign-in check.
		registerGCM();
	}

	public static GardetraApplication getInstance() {
		return sInstance;
	}

	public static Context getAppContext() {
		return sAppContext;
	}

	/**
	 * One loader for the whole app, so its memory cache is shared by every screen.
	 */
	public static synchronized ImageLoader getImageLoader() {
		// Synchronized so callers on different threads can never each create a loader.
		if (sImageLoader == null) {
			sImageLoader = new ImageLoader(getAppContext());
		}
		return sImageLoader;
	}

	// ////////////////////
	// Builds and environments

	public static boolean isProductionBuild() {
		return PRODUCTION_BUILD;
	}

	/**
	 * True when the installed copy came from Google Play; ads are shown only there.
	 */
	public static boolean isGooglePlayApp() {
		Context context = getAppContext();
		// Before onCreate has set the context, the answer is false, so ads stay off.
		if (context == null) {
			return false;
		}
		try {
			String installer;
			// API 30 added getInstallSourceInfo. Older releases only have getInstallerPackageName.
			// A copy installed from a file or by adb has a null installer, which gives false.
			if (Build.VERSION.SDK_INT >= 30) {
				installer = context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
			} else {
				installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
			}
			return GOOGLE_PLAY_INSTALLER.equals(installer);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A test build expires TEST_BUILD_LIFETIME_MS after its first run on the device; production
	 * builds and copies from Google Play never do. A fresh install therefore starts usable.
	 */
	public static boolean isAppExpired() {
		// Production and Google Play copies never expire, whatever the stored first-run time.
		if (isProductionBuild() || isGooglePlayApp()) {
			return false;
		}
		long firstRun = Prefs.getLong(KEY_FIRST_RUN_TIME, 0);
		// A missing first-run time (0) never counts as expired. The lifetime is 30 × 24 × 60 × 60
		// × 1000 = 2,592,000,000 ms, so a build first run at noon on day 1 expires just after noon
		// on day 31.
		return firstRun > 0 && System.currentTimeMillis() - firstRun > TEST_BUILD_LIFETIME_MS;
	}

	/**
	 * A release build is one the platform may not debug (no android:debuggable).
	 */
	public boolean isReleaseBuild() {
		// Depends on the manifest, not on PRODUCTION_BUILD. A debuggable production build is still
		// not a release build here.
		return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
	}

	/**
	 * The release server. GardetraRestClient uses getDebugBaseURL instead while isDebug().
	 */
	public static String getBaseURL() {
		return toBaseURL(RELEASE_DOMAIN);
	}

	/**
	 * Sent as X-Client-Secret to the release server.
	 */
	public static String getAPIKey() {
		return API_KEY;
	}

	public static String getStripeAPIKey() {
		return STRIPE_API_KEY;
	}

	/**
	 * The Stripe test key, used while the debug environment is on.
	 */
	public static String getStripeLocalAPIKey() {
		return STRIPE_LOCAL_API_KEY;
	}

	public boolean isDebug() {
		return Prefs.getBoolean(KEY_DEBUG, false);
	}

	public String getDebugKey() {
		return Prefs.getString(KEY_DEBUG_KEY, "");
	}

	public String getDebugBaseURL() {
		return Prefs.getString(KEY_DEBUG_BASE_URL, "");
	}

	/**
	 * Points every request at another server: the domain ("10.0.2.2:3000",
	 * "http://127.0.0.1:8080", or a base URL shown back by DeveloperSettingsActivity) becomes
	 * a base URL as the release one is made, and the key is sent as X-Client-Secret.
	 */
	public void setToDebugEnvironment(String key, String domain) {
		Prefs.putString(KEY_DEBUG_KEY, key != null ? key.trim() : "");
		// The key and URL are stored before the flag, so anything that sees isDebug() true finds
		// both already set.
		Prefs.putString(KEY_DEBUG_BASE_URL, toBaseURL(domain));
		Prefs.putBoolean(KEY_DEBUG, true);
	}

	/**
	 * Back to the release server. The debug key and URL stay stored for the next switch.
	 */
	public void setToNonDebugEnvironment() {
		// Only the flag changes, so a later setToDebugEnvironment overwrites the old key and URL,
		// and isDebug() turns them on again.
		Prefs.putBoolean(KEY_DEBUG, false);
	}

	/**
	 * Scheme (http when none is given, as for a developer's local server) + domain + API_PATH.
	 * A value that already is such a base URL comes back unchanged.
	 */
	private static String toBaseURL(String domain) {
		if (domain == null) {
			return "";
		}
		String url = domain.trim();
		// Trailing slashes go first, so "host/api/" is seen as ending in API_PATH and is not given
		// a second one.
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		// A blank or slash-only domain gives "", with no scheme or prefix added.
		if (url.length() == 0) {
			return "";
		}
		if (!url.contains("://")) {
			url = "http://" + url;
		}
		if (!url.endsWith(API_PATH)) {
			url = url + API_PATH;
		}
		return url;
	}

	/**
	 * Makes an image URL loadable with java.net.URL: a scheme-relative URL ("//host/path") gets
	 * https. Other URLs are returned as they are.
	 */
	public static String rewriteURL(String url) {
		if (url != null && url.startsWith("//")) {
			return "https:" + url;
		}
		return url;
	}

	public boolean isDeveloper() {
		return Prefs.getBoolean(KEY_DEVELOPER, false);
	}

	public void setDeveloper(boolean isDeveloper) {
		Prefs.putBoolean(KEY_DEVELOPER, isDeveloper);
	}

	/**
	 * Set from the X-Ink response header (see GardetraRestClient.LTJsonHttpResponseHandler).
	 */
	public boolean isInkEnabled() {
		return Prefs.getBoolean(Prefs.KEY_INK, false);
	}

	// ////////////////////
	// System attributes

	private void loadStoredSystemAttributes() {
		String stored = Prefs.getString(Prefs.KEY_SYSTEM_ATTRIBUTES, null);
		if (stored == null || stored.length() == 0) {
			return;
		}
		try {
			mSystemAttributes = new GardetraSystemAttributes(new JSONObject(stored));
		} catch (JSONException e) {
			GardetraUtils.loge(TAG, "stored system attributes unreadable: " + e);
		}
	}

	private void loadStoredAdsPlacement() {
		String stored = Prefs.getString(KEY_ADS_PLACEMENT, null);
		if (stored == null || stored.length() == 0) {
			return;
		}
		try {
			mAdsPlacement = new AdsPlacementData(new JSONObject(stored));
		} catch (JSONException e) {
			GardetraUtils.loge(TAG, "stored ads placement unreadable: " + e);
		}
	}

	/**
	 * Forgets when the attributes were last downloaded, so the next refresh downloads them (from
	 * the server now in use).
	 */
	public void resetLastSystemAttributesDownload() {
		// The timestamp is removed, not zeroed. The next read falls back to 0, which
		// refreshStaleSystemAttributes treats as never downloaded.
		Prefs.remove(KEY_LAST_SYSTEM_ATTRIBUTES_DOWNLOAD);
	}

	/**
	 * Downloads the system attributes and the ads placement when they were never downloaded,
	 * are missing, or are older than SYSTEM_ATTRIBUTES_MAX_AGE_MS. BrowseActivity waits for
	 * lastSystemAttributesDownload to become non-zero.
	 */
	public void refreshStaleSystemAttributes() {
		long lastDownload = Prefs.getLong(KEY_LAST_SYSTEM_ATTRIBUTES_DOWNLOAD, 0);
		// A null mSystemAttributes also covers stored attributes that could not be parsed at
		// start, so a bad copy is replaced on the next refresh.
		boolean isStale = lastDownload == 0 || mSystemAttributes == null
				|| System.currentTimeMillis() - lastDownload > SYSTEM_ATTRIBUTES_MAX_AGE_MS;
		if (!isStale) {
			return;
		}
		// The ads placement has no timestamp of its own. It is only fetched along with the
		// attributes, and only the attributes' success sets the time.
		downloadSystemAttributes();
		downloadAdsPlacement();
	}

	private void downloadSystemAttributes() {
		GardetraRestClient.SystemAttributesResultHandler handler = new GardetraRestClient.SystemAttributesResultHandler() {
			@Override
			public void handleSuccess(String systemAttributesString, GardetraSystemAttributes systemAttributes) {
				// A null result keeps the old attributes and leaves the timestamp unchanged, so
				// the next refresh tries again.
				if (systemAttributes == null) {
					return;
				}
				mSystemAttributes = systemAttributes;
				// The raw response is stored, not a re-serialised object, and
				// loadStoredSystemAttributes parses it on the next cold start.
				Prefs.putString(Prefs.KEY_SYSTEM_ATTRIBUTES, systemAttributesString);
				// Set only here, after a successful download. BrowseActivity's wait therefore ends
				// only when real attributes are in memory.
				Prefs.putLong(KEY_LAST_SYSTEM_ATTRIBUTES_DOWNLOAD, System.currentTimeMillis());

				// Open screens rebuild their drawers from the new extra navigation.
				try {
					JSONArray extraNavs = new JSONObject(systemAttributesString).optJSONArray("extra_navs");
					if (extraNavs != null) {
						broadcastExtraNavs(extraNavs.toString());
					}
				} catch (JSONException e) {
					GardetraUtils.loge(TAG, "extra navs: " + e);
				}
			}
		};
		try {
			GardetraRestClient.getSystemAttributes(this, handler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void downloadAdsPlacement() {
		GardetraRestClient.AdsResultHandler handler = new GardetraRestClient.AdsResultHandler() {
			@Override
			public void handleSuccess(String responseString, AdsPlacementData data) {
				if (data == null) {
					return;
				}
				mAdsPlacement = data;
				Prefs.putString(KEY_ADS_PLACEMENT, responseString);
			}
		};
		try {
			GardetraRestClient.getAdsSettings(this, handler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads only the extra navigation (the heartbeat reports a new navigation key, or the user
	 * just signed in), keeps it with the stored attributes and tells open screens.
	 */
	public void downloadSystemAttributesNavigation() {
		GardetraRestClient.NavigationHandler handler = new GardetraRestClient.NavigationHandler() {
			@Override
			public void handleSuccess(GardetraNavigation[] result, String extraNavsString) {
				// With nothing loaded yet, the new navigation is not kept in memory. It reaches
				// the stored copy only if one exists, and open screens always get it through the
				// broadcast.
				if (mSystemAttributes != null) {
					mSystemAttributes.extraNavigations = result;
				}
				String stored = Prefs.getString(Prefs.KEY_SYSTEM_ATTRIBUTES, null);
				if (stored != null && stored.length() > 0) {
					try {
						JSONObject storedJson = new JSONObject(stored);
						// Only the "extra_navs" entry is replaced. The other stored attributes and
						// the download time stay as they were.
						storedJson.put("extra_navs", new JSONArray(extraNavsString));
						Prefs.putString(Prefs.KEY_SYSTEM_ATTRIBUTES, storedJson.toString());
					} catch (JSONException e) {
						GardetraUtils.loge(TAG, "extra navs not stored: " + e);
					}
				}
				// Only now is the heartbeat's navigation key taken as current, so a failed download
				// is tried again on the next heartbeat.
				GardetraHeartbeatManager.getInstance().saveNavCacheKeyOnSuccessfulDownload();
				broadcastExtraNavs(extraNavsString);
			}
		};
		try {
			GardetraRestClient.getSystemAttributesNavigation(this, handler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void broadcastExtraNavs(String extraNavsString) {
		// Receivers must register for exactly this action string, spelled as written.
		Intent intent = new Intent("extra_nav_udpated");
		intent.putExtra(GardetraBaseActivity.KEY_NAV_DATA_ARRAY, extraNavsString);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public GardetraCategory[] getGardetraCategories() {
		GardetraCategory[] categories = mSystemAttributes != null ? mSystemAttributes.categories : null;
		// Never null. Before the first download, callers get an empty array.
		return categories != null ? categories : new GardetraCategory[0];
	}

	/**
	 * Name of the category with this id anywhere in the category tree; "" when unknown.
	 */
	public String getCategoryNameById(int categoryId) {
		GardetraCategory category = findCategory(getGardetraCategories(), categoryId);
		return category != null && category.categoryName != null ? category.categoryName : "";
	}

	/**
	 * Depth-first: a category is checked before its subcategories. If an id appears twice, the
	 * first one met wins.
	 */
	private GardetraCategory findCategory(GardetraCategory[] categories, int categoryId) {
		if (categories == null) {
			return null;
		}
		for (GardetraCategory category : categories) {
			if (category.categoryId == categoryId) {
				return category;
			}
			GardetraCategory found = findCategory(category.subcategories, categoryId);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Names along a path of category ids from the top level down, joined with " > " as
	 * GardetraUtils.getCategoryString does; the walk stops at the first id not found. "" for an
	 * empty path.
	 */
	public String getCategoryPathString(int[] categoryPath) {
		StringBuilder path = new StringBuilder();
		if (categoryPath == null) {
			return "";
		}
		// Unlike findCategory, each id is looked up only among the children of the previous match.
		// If 3 is "Garden" and 17 is "Tools" under it, {3, 17} gives "Garden > Tools". If 17 is
		// not under 3, the result is just "Garden".
		GardetraCategory[] level = getGardetraCategories();
		for (int categoryId : categoryPath) {
			GardetraCategory match = null;
			if (level != null) {
				for (GardetraCategory category : level) {
					if (category.categoryId == categoryId) {
						match = category;
						break;
					}
				}
			}
			if (match == null) {
				break;
			}
			if (path.length() > 0) {
				path.append(" > ");
			}
			path.append(match.categoryName);
			level = match.subcategories;
		}
		return path.toString();
	}

	public GardetraDestination[] getGardetraDestinations() {
		GardetraDestination[] destinations = mSystemAttributes != null ? mSystemAttributes.locations : null;
		return destinations != null ? destinations : new GardetraDestination[0];
	}

	public GardetraPhoneCountry[] getGardetraPhoneCountries() {
		GardetraPhoneCountry[] countries = mSystemAttributes != null ? mSystemAttributes.phoneCountries : null;
		return countries != null ? countries : new GardetraPhoneCountry[0];
	}

	public GardetraNavigation[] getExtraNavigations() {
		GardetraNavigation[] navigations = mSystemAttributes != null ? mSystemAttributes.extraNavigations : null;
		return navigations != null ? navigations : new GardetraNavigation[0];
	}

	public GardetraNameValueObject[] getAuctionFlagReasons() {
		GardetraNameValueObject[] reasons = mSystemAttributes != null ? mSystemAttributes.auctionFlagReasons : null;
		return reasons != null ? reasons : new GardetraNameValueObject[0];
	}

	public GardetraNameValueObject[] getTrackingCarriers() {
		GardetraNameValueObject[] carriers = mSystemAttributes != null ? mSystemAttributes.shippingCarriers : null;
		return carriers != null ? carriers : new GardetraNameValueObject[0];
	}

	public GardetraNameValueObject[] getBuyerDisputRequestReasons() {
		GardetraNameValueObject[] reasons = mSystemAttributes != null ? mSystemAttributes.buyerDisputeRequestReasons : null;
		return reasons != null ? reasons : new GardetraNameValueObject[0];
	}

	public GardetraNameValueObject[] getSellerDisputRequestReasons() {
		GardetraNameValueObject[] reasons = mSystemAttributes != null ? mSystemAttributes.sellerDisputeRequestReasons : null;
		return reasons != null ? reasons : new GardetraNameValueObject[0];
	}

	/**
	 * A server constant by dotted key, e.g. "ink.precision"; null when unknown or not downloaded.
	 */
	public String getGardetraStringConstant(String key) {
		return mSystemAttributes != null ? mSystemAttributes.getStringConstant(key) : null;
	}

	/**
	 * A money constant by dotted key, e.g. "bonuses.signup"; null when unknown or not downloaded.
	 */
	public Money getGardetraMoneyConstant(String key) {
		return mSystemAttributes != null ? mSystemAttributes.getMoneyConstant(key) : null;
	}

	/**
	 * Where each screen shows ads; null until downloaded.
	 */
	public AdsPlacementData getAdsPlacement() {
		return mAdsPlacement;
	}

	/**
	 * The advanced search options shared by the search screens. The object itself is changed by
	 * them, so the next result page uses the current options.
	 */
	public AdvSearchOptionsData getAdvSearchOptions() {
		// Created on first use and never stored. It lives only as long as the process.
		if (mAdvSearchOptions == null) {
			mAdvSearchOptions = new AdvSearchOptionsData();
		}
		return mAdvSearchOptions;
	}

	// ////////////////////
	// Offers

	/**
	 * Forgets the offers of the previous user (login and logout).
	 */
	public void resetOffers() {
		mOffers = null;
		mLastOffersDownload = 0;
	}

	/**
	 * Downloads the signed-in user's offers when there are none yet or they are older than
	 * OFFERS_MAX_AGE_MS.
	 */
	public void refreshStaleOffers() {
		// When nobody is signed in, nothing is downloaded and the offers already held stay as they
		// are.
		if (!GardetraUserSessionManager.getInstance().isLoginGardetra()) {
			return;
		}
		// With offers fetched at 10:00, a call at 10:59 returns at once, and a call at 11:01
		// downloads again.
		if (mOffers != null && System.currentTimeMillis() - mLastOffersDownload <= OFFERS_MAX_AGE_MS) {
			return;
		}
		GardetraRestClient.OffersResultHandler handler = new GardetraRestClient.OffersResultHandler() {
			@Override
			public void handleSuccess(String response, GardetraOffer[] offers) {
				// A null result also resets mOffers, so the next call downloads again, whatever
				// the time.
				mOffers = offers;
				mLastOffersDownload = System.currentTimeMillis();
			}
		};
		try {
			GardetraRestClient.getOffers(this, handler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ////////////////////
	// Sign-in hooks

	/**
	 * Sends this device's push registration id to the server for the signed-in user. A null id
	 * sends the one stored earlier, if any.
	 */
	public void sendGCMRegIdToGardetra(String regId) {
		// The id is saved before the sign-in check. An id that arrives while signed out is sent
		// later by a call with null.
		if (regId != null && regId.length() > 0) {
			Prefs.putString(KEY_GCM_REG_ID, regId);
		}
		String storedRegId = Prefs.getString(KEY_GCM_REG_ID, "");
		// Needs both a stored id and a signed-in user. Otherwise nothing is sent.
		if (storedRegId.length() == 0 || !GardetraUserSessionManager.getInstance().isLoginGardetra()) {
			return;
		}
		try {
			GardetraRestClient.setDeviceToken(this, null, storedRegId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes this device's push registration off the server as its user signs out, so the device
	 * gets no more of that user's pushes. The id stays stored for the next sign-in.
	 */
	public void removeGCMRegIdFromGardetra() {
		String storedRegId = Prefs.getString(KEY_GCM_REG_ID, "");
		if (storedRegId.length() == 0) {
			return;
		}
		try {
			GardetraRestClient.removeDeviceToken(this, null, storedRegId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks GCM for this device's registration id off the main thread (the call blocks) and hands it
	 * to sendGCMRegIdToGardetra on the main thread, where loopj's handlers are made.
	 */
	private void registerGCM() {
		final Context context = this;
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String regId = GoogleCloudMessaging.getInstance(context).register(GCM_SENDER_ID);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							sendGCMRegIdToGardetra(regId);
						}
					});
				} catch (Exception e) {
					// A failed registration leaves any earlier stored id in place.
					GardetraUtils.logv(TAG, "no GCM registration id: " + e);
				}
			}
		}, "GardetraGCM");
		// A daemon thread, so a pending blocking call never holds the process open.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * The OneSignal push SDK is not part of this build, so there is no OneSignal user to sign in;
	 * push registration goes through sendGCMRegIdToGardetra.
	 */
	public void loginOneSignal() {
		GardetraUtils.logv(TAG, "loginOneSignal: no OneSignal SDK in this build");
	}

	/**
	 * Reports the sign-in to AppsFlyer as its standard login event.
	 */
	public void loginAppsFlyer() {
		AppsFlyerLib.getInstance().trackEvent(this, "af_login", null);
	}

	public void logoutFacebook() {
		GardetraUserSessionManager.getInstance().cleanFbToken();
	}

	// ////////////////////
	// Advertising id

	/**
	 * Reads the device's advertising id off the main thread (the Play services call blocks).
	 * The id is kept only while the user allows ad tracking; without it no
	 * X-Device-Advertising-ID header is sent.
	 */
	public void generateAdId() {
		final Context context = this;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
					// With limited ad tracking, the id is set to null rather than kept.
					mAdId = (info != null && !info.isLimitAdTrackingEnabled()) ? info.getId() : null;
				} catch (Exception e) {
					// A failure also drops an id read earlier, so no stale id is sent.
					mAdId = null;
					GardetraUtils.logv(TAG, "no advertising id: " + e);
				}
			}
		}, "GardetraAdId");
		thread.setDaemon(true);
		thread.start();
	}

	public String getAdId() {
		return mAdId;
	}

	// ////////////////////
	// Screen and memory

	public float getScreenDensity() {
		return getResources().getDisplayMetrics().density;
	}

	public int getScreenWidthPX() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	public int getScreenHeightPX() {
		return getResources().getDisplayMetrics().heightPixels;
	}

	public int getScreenWidthDP() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Truncates: 1080 px at density 2.625 is 411.4, which gives 411 dp.
		return (int) (metrics.widthPixels / metrics.density);
	}

	public int getScreenHeightDP() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return (int) (metrics.heightPixels / metrics.density);
	}

	/**
	 * The heap limit of this process in MB, reported with memory errors.
	 */
	public long getMaxMemory() {
		// Whole MB, rounded down. A 268,435,456-byte limit gives 256.
		return Runtime.getRuntime().maxMemory() / (1024 * 1024);
	}

	// ////////////////////
	// Activities

	public Activity getCurrentActivity() {
		return mCurrentActivity;
	}

	public void setCurrentActivity(Activity currentActivity) {
		mCurrentActivity = currentActivity;
	}

	/**
	 * Time in ms of the latest activity start in this process; 0 before the first one.
	 */
	public long lastActivityStart() {
		return mLastActivityStart;
	}

	public void setLastActivityStart() {
		mLastActivityStart = System.currentTimeMillis();
	}

	// ////////////////////
	// App review prompt

	public boolean isAppReviewed() {
		return Prefs.getBoolean(KEY_APP_REVIEWED, false);
	}

	public void setAppReviewed() {
		Prefs.putBoolean(KEY_APP_REVIEWED, true);
	}

	/**
	 * Seconds since the epoch of the last review prompt; 0 when never prompted.
	 */
	public long lastPromptForAppReview() {
		return Prefs.getLong(KEY_LAST_PROMPT_FOR_APP_REVIEW, 0);
	}

	public void setLastPromptForAppReview() {
		// Stored in seconds, not milliseconds. It is compared in seconds against
		// APP_REVIEW_PROMPT_INTERVAL_SEC.
		Prefs.putLong(KEY_LAST_PROMPT_FOR_APP_REVIEW, System.currentTimeMillis() / 1000);
	}

	/**
	 * Prompt an engaged user who has not reviewed yet, at most once per
	 * APP_REVIEW_PROMPT_INTERVAL_SEC.
	 */
	public boolean shouldShowPromptForAppReview() {
		if (isAppReviewed()) {
			return false;
		}
		// Both sides are seconds. The interval is 7 × 24 × 60 × 60 = 604,800 s. A never-prompted
		// user (0) always passes this test.
		if (System.currentTimeMillis() / 1000 - lastPromptForAppReview() < APP_REVIEW_PROMPT_INTERVAL_SEC) {
			return false;
		}
		// Checked last, so the engagement check runs only for an unreviewed user whose interval
		// has passed.
		return GardetraStatsManager.getInstance().isMeetMinEngagement();
	}

	// ////////////////////
	// Last auction (for the purchase confirmation's way back)

	public int getLastAuctionId() {
		return Prefs.getInt(KEY_LAST_AUCTION_ID, 0);
	}

	public void setLastAuctionId(int auctionId) {
		Prefs.putInt(KEY_LAST_AUCTION_ID, auctionId);
	}

	public String getLastAuctionTitle() {
		return Prefs.getString(KEY_LAST_AUCTION_TITLE, "");
	}

	public void setLastAuctionTitle(String title) {
		Prefs.putString(KEY_LAST_AUCTION_TITLE, title);
	}

	// ////////////////////
	// Twitter OAuth (kept in memory between the token exchange and the connect call)

	public String getTwitterToken() {
		return mTwitterToken;
	}

	public void setTwitterToken(String token) {
		mTwitterToken = token;
	}

	public String getTwitterSecret() {
		return mTwitterSecret;
	}

	public void setTwitterSecret(String secret) {
		mTwitterSecret = secret;
	}
}

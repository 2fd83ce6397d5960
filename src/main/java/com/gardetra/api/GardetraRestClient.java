/*
 * Wraps the Gardetra server's REST API in static methods built on loopj's AsyncHttpClient. Each
 * request method builds a URL from getBaseURL, sets headers on the shared client with
 * addHeadersWithAuth(), or on a new client with addHeadersWithAuth(client) or addHeaders, fills
 * RequestParams or a JSON StringEntity, and sends it. Anonymous handlers, mostly
 * LTJsonHttpResponseHandler subclasses, parse the reply with GardetraJSONParser or GardetraUtils
 * and call the caller's ResponseHandler subclass. LTJsonHttpResponseHandler also records some
 * response headers in Prefs and routes failures by status code, clearing the session token on 401
 * and 426. Headers must be set before each send.
 */
package com.gardetra.api;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.gardetra.android.application.GardetraApplication;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.model.AdvSearchOptionsData;
import com.gardetra.api.model.ErrorData;
import com.gardetra.api.model.GardetraRewardCategory;
import com.gardetra.api.model.GardetraSystemAttributes;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import com.loopj.android.http.RequestParams;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONArray;
import org.json.JSONObject;

import com.gardetra.Gardetra.R;
import com.gardetra.android.manager.GardetraPlusManager;
import com.gardetra.android.manager.GardetraStatsManager;
import com.gardetra.android.utils.LTJSONTokener;
import com.gardetra.android.utils.Prefs;
import com.gardetra.api.error.ValidationError;
import com.gardetra.api.model.AdsPlacementData;
import com.gardetra.api.model.AuctionFeedbackData;
import com.gardetra.api.model.AuctionSearchData;
import com.gardetra.api.model.BadgeData;
import com.gardetra.api.model.BidData;
import com.gardetra.api.model.CommentData;
import com.gardetra.api.model.ConversationData;
import com.gardetra.api.model.CreditTransaction;
import com.gardetra.api.model.ExchangeRates;
import com.gardetra.api.model.FeedbackData;
import com.gardetra.api.model.GardetraCreditRate;
import com.gardetra.api.model.GardetraImageData;
import com.gardetra.api.model.GardetraNameTypeObject;
import com.gardetra.api.model.GardetraNavigation;
import com.gardetra.api.model.GardetraOffer;
import com.gardetra.api.model.GenericMessageData;
import com.gardetra.api.model.GiftCardInfo;
import com.gardetra.api.model.GoalItemData;
import com.gardetra.api.model.HeartbeatData;
import com.gardetra.api.model.MessageData;
import com.gardetra.api.model.ModalNotificationSourceData;
import com.gardetra.api.model.Money;
import com.gardetra.api.model.NotificationData;
import com.gardetra.api.model.Pagination;
import com.gardetra.api.model.PostAuctionData;
import com.gardetra.api.model.PushNotificationGroupData;
import com.gardetra.api.model.SettingsShareData;
import com.gardetra.api.model.UserMeetupData;
import com.gardetra.api.model.UserPhoneData;
import com.gardetra.api.model.UserProfileData;
import com.gardetra.api.model.UserShippingData;
import com.gardetra.api.model.VerificationBadgeData;
import com.gardetra.api.model.balancemanagement.CashTransactions;
import com.gardetra.api.model.balancemanagement.CreditTransactions;
import com.gardetra.api.model.balancemanagement.MainTransactions;
import com.gardetra.api.model.balancemanagement.PropsTransactions;
import com.gardetra.api.model.balancemanagement.StoreCreditTransactions;
import com.gardetra.api.model.balancemanagement.WithdrawalData;
import com.gardetra.api.model.offer.Offers;
import com.gardetra.api.model.plusplan.AllPlusPlansDetails;
import com.gardetra.api.model.plusplan.PlanPurchaseResult;
import com.gardetra.api.model.plusplan.PlusPlanDetails;
import com.gardetra.api.model.plusplan.Subscription;
import com.gardetra.api.model.referral.ReferralInfo;
import com.gardetra.api.model.shippinglabel.ShippingAddress;
import com.gardetra.api.model.shippinglabel.ShippingLabelRate;
import com.gardetra.api.model.shippinglabel.ShippingLabelRatesResult;
import com.gardetra.api.model.stripe.CardsInfo;
import com.gardetra.api.model.stripe.CreditCard;
import com.gardetra.api.model.stripe.PointPurchaseInfo;
import com.gardetra.api.model.vesta.ATRResponse;
import com.gardetra.api.model.vesta.Address;
import com.gardetra.api.model.vesta.AddressesInfo;
import com.gardetra.api.model.vesta.CreditBuyInfo;
import com.gardetra.api.model.vesta.CreditBuyOrder;
import com.gardetra.api.model.vesta.PaymentLoopResult;
import com.gardetra.api.model.vesta.ReloadInfo;
import com.gardetra.api.model.vesta.ShippingLabelPaymentLoopResult;
import com.gardetra.api.model.vesta.VestaSession;
import com.gardetra.api.model.vesta.VestaTemporaryToken;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;

/**
 * All members are static. The mutable state shared across calls is the client field, the header
 * listener list and the response-header flags that LTJsonHttpResponseHandler writes to Prefs. The
 * session token itself is never held here: every header builder reads it again from
 * GardetraUserSessionManager, so a token stored or cleared there takes effect on the next request
 * that builds its headers.
 */
public class GardetraRestClient {
	/**
	 * Simple class name used as the log tag by the logd calls in the request methods;
	 * LTJsonHttpResponseHandler logs its failure routing under its own fixed tags instead.
	 */
	private static final String TAG = GardetraRestClient.class.getSimpleName();
	/**
	 * One client is shared by the app's signed-in requests, so headers set by one call stay on it
	 * until the next call overwrites or removes them. Each request method on it must run
	 * addHeadersWithAuth first to reset that shared state; calls without a session take their
	 * own client from addHeaders.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient(getDefaultSchemeRegistry(Build.VERSION.SDK_INT < 14, 80, 443));
	/**
	 * Copy-on-write, so addHeaderListener and removeHeaderListener can run on any thread without
	 * disturbing a loop that is reading the list: each iteration walks the array as it stood when
	 * the loop began, and every change copies the whole array.
	 */
	private static CopyOnWriteArrayList<HttpHeaderListener> sHeaderListeners = new CopyOnWriteArrayList<HttpHeaderListener>();
	
	/**
	 * Builds the scheme registry the shared client uses. When the flag is true (API level below
	 * 14), the stock socket factory is used for https; otherwise GardetraSSLSocketFactory's fixed
	 * factory is used. Plain http always uses the plain socket factory.
	 */
	private static SchemeRegistry getDefaultSchemeRegistry(boolean fixNonRSASignedCACertRequests, int httpPort, int httpsPort) {
    	SSLSocketFactory sslFactory;
    	if (fixNonRSASignedCACertRequests) {
    		sslFactory = SSLSocketFactory.getSocketFactory();
    	} else {
    		sslFactory = GardetraSSLSocketFactory.getFixedSocketFactory();
    	}
        // Each call builds a new registry, so no two clients share scheme state. Every caller in
        // this class passes 80 and 443, the standard http and https ports. The https entry takes
        // whichever factory was chosen above, while plain http always uses the plain socket
        // factory.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), httpPort));
        schemeRegistry.register(new Scheme("https", sslFactory, httpsPort));
        return schemeRegistry;
    }

	//----------------------Gardetra API headers-----------------------------------//
    public static String getUserAgent() {
    	// The result has the form "Gardetra/<app version>; Android/<release>; <brand>; <model>". The
    	// server sees this as the User-Agent header.
    	return String.format("%s; Android/%s; %s; %s",
    			getAppUserAgent(), android.os.Build.VERSION.RELEASE, android.os.Build.BRAND, android.os.Build.MODEL);
    }
    
    /**
     * Reads the version name from the application context on every call, so nothing is cached and
     * the value always follows the installed build. getUserAgent puts this string first, so the
     * User-Agent header starts with Gardetra/ followed by that version name and then the platform
     * fields.
     */
    public static String getAppUserAgent() {
    	return String.format("Gardetra/%s", GardetraUtils.getAppVersionName(GardetraApplication.getAppContext()));
    }
    
    /**
     * Evaluated on every request rather than cached, so a change to the application's debug mode
     * redirects the next call at once. Debug mode returns the debug base URL, otherwise the
     * application's fixed base URL. Every endpoint path in this class is glued on with plain
     * string concatenation, e.g. base + "/system", so a trailing slash here would give a double
     * slash in every URL.
     */
    private static String getBaseURL() {
        if (GardetraApplication.getInstance().isDebug()) {
        	return GardetraApplication.getInstance().getDebugBaseURL();
        }
        
        return GardetraApplication.getBaseURL();
    }

    /**
     * Switches on the same isDebug check as getBaseURL, so the X-Client-Secret header changes
     * together with the server the URL points at: the debug key in debug mode, otherwise the
     * application's API key. All three header builders call it on each request.
     */
    private static String getClientSecret() {
    	if (GardetraApplication.getInstance().isDebug()) {
    		return GardetraApplication.getInstance().getDebugKey();
    	}

    	return GardetraApplication.getAPIKey();
    }
    
    /**
     * The default zone's ID as the Java runtime reports it, e.g. America/Chicago. It goes out as
     * the Time-Zone header on every request and is read fresh each time, so a change of the device
     * zone shows up on the very next call.
     */
    private static String getClientTimeZone() {
    	return TimeZone.getDefault().getID();
    }
    
    /**
     * Reads Settings.Secure.ANDROID_ID through the application context's content resolver. All
     * three header builders send it as X-Device-ID, so signed-in and unsigned calls from the same
     * device carry the same identifier.
     */
    private static String getClientDeviceID() {
		return Settings.Secure.getString(GardetraApplication.getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * A client of its own, with the headers for a call made without a user token: loopj applies a
     * client's headers when each request goes out, so removing Authorization from the shared
     * client would strip it from signed-in requests still waiting there. The sign-in methods add
     * their own Basic header to the client returned.
     */
    private static AsyncHttpClient addHeaders() {
		// The false flag always selects GardetraSSLSocketFactory's fixed factory for https, unlike
		// the shared client whose choice depends on the API level. Because each call gets a new
		// client, the Basic header added by signinGardetra and connectFacebook lives only on that
		// one request's client.
		AsyncHttpClient client = new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443));
		// The timeout is 30000 ms, that is 30 seconds.
		client.setTimeout(30000);
		// The Accept value is a vendor media type that names API version v1 for the server's
		// reply; Content-Type application/json is set as a client default header, the same two
		// values used by both addHeadersWithAuth forms.
		client.addHeader("Accept", "application/vnd.gardetra.v1+json");
		client.addHeader("Content-Type", "application/json");
		client.addHeader("X-Client-Secret", getClientSecret());
		client.addHeader("Time-Zone", getClientTimeZone());
		client.addHeader("User-Agent", getUserAgent());
		client.addHeader("X-Device-ID", getClientDeviceID());
		// The advertising ID is optional: when the application has none yet, or it is empty, the
		// header is left off rather than sent with a blank value. A new client from this method
		// never holds an earlier value, so there is nothing to remove.
		String googleAdId = GardetraApplication.getInstance().getAdId();
		if (googleAdId != null && !googleAdId.isEmpty()) {
			client.addHeader("X-Device-Advertising-ID", googleAdId);
		}
		return client;
    }
    
    private static void addHeadersWithAuth() {
    	// These writes change the shared client in place. loopj keeps client headers in a map
    	// keyed by header name, so each call replaces the earlier value instead of adding a second
    	// copy, and every value is recomputed from the session and the device on each call.
    	client.setTimeout(30000);
		client.addHeader("Accept", "application/vnd.gardetra.v1+json");
		client.addHeader("Content-Type", "application/json");
		client.addHeader("X-Client-Secret", getClientSecret());
		client.addHeader("Time-Zone", getClientTimeZone());
		client.addHeader("User-Agent", getUserAgent());
		client.addHeader("X-Device-ID", getClientDeviceID());
		String googleAdId = GardetraApplication.getInstance().getAdId();
		if (googleAdId != null && !googleAdId.isEmpty()) {
			client.addHeader("X-Device-Advertising-ID", googleAdId);
		}

		// Both parts must be non-empty for the header to be set. The value is the type and the
		// token joined by one space, e.g. type Bearer and token abc123 give Authorization: Bearer
		// abc123. clearTokenOnCriticalRequestError stores empty strings, which this check treats
		// the same as signed out.
		String tokenType = GardetraUserSessionManager.getInstance().getTokenType();
		String accessToken = GardetraUserSessionManager.getInstance().getToken();
		if (tokenType != null && tokenType.length() > 0 && accessToken != null && accessToken.length() > 0) {
			client.addHeader("Authorization", tokenType + " " + accessToken);
		} else {
			// This also clears the Basic header left behind by signinGardetra or connectFacebook, so
			// those credentials are not sent with later requests.
			client.removeHeader("Authorization");
		}
    }

    /**
     * True only for a non-null string with at least one character; whitespace counts, so a string
     * holding one space passes.
     */
    private static boolean isNonEmptyString(String str) {
    	return (str != null && str.length() > 0);
    }

    /**
     * Exact complement of isNonEmptyString: null and the empty string both count as empty,
     * anything longer does not.
     */
    private static boolean isEmptyString(String str) {
    	return (str == null || str.length() == 0);
    }

	public static void cancelRequest(Context context) {
		// Reaches only requests started on the shared client with this same context. Calls sent
		// through per-call clients, and calls that pass the application instance as their context,
		// are not cancelled by it. The true flag lets requests already running be interrupted as
		// well as queued ones dropped.
		client.cancelRequests(context, true);
	}

	private static void handleCriticalRequestError(int statusCode, RequestError requestError) {
		// The token is cleared before the broadcast goes out, so any receiver that starts a new
		// request already finds no token and addHeadersWithAuth removes the Authorization header
		// for it.
		clearTokenOnCriticalRequestError();

		// Receivers must register for this exact action string with LocalBroadcastManager. The
		// error travels as its JSON text and the status as an int extra; LTJsonHttpResponseHandler
		// sends only 401 and 426 here.
		Intent intent = new Intent("INTENT_ACTION_CRITICAL_ERROR_REQUEST");
		intent.putExtra("INTENT_KEY_REQUEST_ERROR", GardetraUtils.getJsonFromObject(requestError));
		intent.putExtra("INTENT_KEY_ERROR_CODE", statusCode);
		// LocalBroadcastManager delivers only to receivers inside this app's process, with the
		// application instance as its context, so the intent is never seen by other apps.
		LocalBroadcastManager.getInstance(GardetraApplication.getInstance()).sendBroadcast(intent);
	}

	/**
	 * Callback for a response header tied to auction checkout. Implementers register through
	 * addHeaderListener and must unregister through removeHeaderListener, since the static list
	 * keeps a strong reference to each listener.
	 */
	public static interface HttpHeaderListener {
		void onAuctionCheckoutHeaderReceived();
	}

	public static void addHeaderListener (HttpHeaderListener listener) {
		// Duplicates are allowed: adding the same listener twice stores it twice, and
		// removeHeaderListener then takes out only the first match.
		sHeaderListeners.add(listener);
	}

	public static void removeHeaderListener(HttpHeaderListener listener) {
		sHeaderListeners.remove(listener);
	}

	/**
	 * For calls whose reply carries nothing the caller needs, so handleSuccess takes no arguments.
	 * buildDefaultResponseHandler and buildVoteHandler turn a server reply into these calls.
	 */
	public static abstract class DefaultResponseHandler extends ResponseHandler {
		public abstract void handleSuccess();
	}
	public static abstract class AuctionListResultHandler extends ResponseHandler {
		/**
		 * Receives the raw results array, the three pagination counts, the next-page parameter
		 * object and the next-page URL taken from the Link header; buildAuctionListHandler fills
		 * them in exactly this order.
		 */
		public abstract void handleSuccess(JSONArray auctions, int total,
                                           int nextTotal, int previousTotal,
                                           JSONObject next, String nextPageUrl);
	}
	/**
	 * Gets the access token and token type from a sign-up or sign-in reply. Nothing in this class
	 * stores them; addHeadersWithAuth reads the pair from GardetraUserSessionManager, so the
	 * implementer must save them there for signed-in calls to carry them.
	 */
	public static abstract class LoginResultHandler extends ResponseHandler {
		public abstract void handleSuccess(String token, String tokenType);
	}
	/**
	 * Like LoginResultHandler, plus whether the server created a new account, which
	 * connectFacebook derives from a 201 status.
	 */
	public static abstract class FbLoginResultHandler extends ResponseHandler {
		public abstract void handleSuccess(String token, String tokenType, boolean isNewUser);
	}

	/**
	 * Receives the categories parsed from the "categories" array of the rewards store reply.
	 */
	public static abstract class RewardCategoriesHandler extends ResponseHandler {
		public abstract void handleSuccess(GardetraRewardCategory[] rewardCategories);
	}

	/**
	 * Receives both the raw JSON text and its parsed form, so the text can be stored as is while
	 * the parsed object is used right away.
	 */
	public static abstract class SystemAttributesResultHandler extends ResponseHandler {
		public abstract void handleSuccess(String systemAttributesString, GardetraSystemAttributes systemAttributes);
	}

	private static JsonHttpResponseHandler buildDefaultResponseHandler(final DefaultResponseHandler resultHandler) {
		return new LTJsonHttpResponseHandler() {
			@Override
			public void onStart() {
				// The null checks let a caller pass no handler at all and still send the request;
				// onStart and onFinish then do nothing.
				if (resultHandler != null) {
					resultHandler.handleStart();
				}
			}

			@Override
			public void onFinish() {
				if (resultHandler != null) {
					resultHandler.handleFinish();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) {
				// Only the String form of onSuccess is overridden, so the body is never parsed for
				// the caller and any 2xx reply, including an empty one, counts as success.
				// Failures take LTJsonHttpResponseHandler's routing, whose default onHandleFailure
				// only logs, so the caller hears of a failure only through handleFinish.
				if (resultHandler != null) {
					resultHandler.handleSuccess();
				}
			}
		};
	}

    /**
     * Fetches the system attributes. Each "include" key asks the server to add that section to the
     * response. Dropping a key leaves that part of GardetraSystemAttributes unfilled.
     */
    public static void getSystemAttributes(Context context, final SystemAttributesResultHandler resultHandler) throws Exception {
    	String url = getBaseURL() + "/system";

		addHeadersWithAuth();
		RequestParams requestParams = new RequestParams();
		// loopj encodes a Map value as bracketed keys, so this map goes out in the query string as
		// include[categories]=true, include[locations]=true and so on, one pair per entry in no
		// fixed order.
		Map<String, String> includeParams = new HashMap<String, String>();
		includeParams.put("categories", "true");
		includeParams.put("locations", "true");
		includeParams.put("auction_flag_reasons", "true");
		includeParams.put("shipping_carriers", "true");
		includeParams.put("dispute_request_reasons", "true");
		includeParams.put("constants", "true");
		includeParams.put("notifications", "true");
		includeParams.put("phone_countries", "true");
		includeParams.put("extra_navs", "true");
		requestParams.put("include", includeParams);

		LTJsonHttpResponseHandler responseHandler = new LTJsonHttpResponseHandler() {
			@Override
			public void onStart() {
				// resultHandler must be non-null here: unlike buildDefaultResponseHandler, each
				// callback calls it without a check.
				GardetraUtils.logd(TAG, "onStart getSystemAttributes");
				resultHandler.handleStart();
			}

			@Override
			public void onFinish() {
				GardetraUtils.logd(TAG, "onFinish getSystemAttributes");
				resultHandler.handleFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				GardetraUtils.logd(TAG, "onSuccess System Attributes: " + response);
                // A null path makes getGardetraObject map the whole response object onto
                // GardetraSystemAttributes rather than a field inside it; the raw text is passed
                // beside it.
                GardetraSystemAttributes gardetraSystemAttributes = GardetraJSONParser.getGardetraObject(response, null, GardetraSystemAttributes.class);
				resultHandler.handleSuccess(response.toString(), gardetraSystemAttributes);
            }

			@Override
			public void onHandleFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				GardetraUtils.logd(TAG, "onFailure System Attributes: " + responseBody);
            }

        };
        
        // GET sends the params in the query string. The callbacks run after this method has
        // already returned, so the caller must not expect the attributes to be ready when it
        // returns.
        client.get(context, url, requestParams, responseHandler);
    }
    
    public static void logoutGardetra(Context context) throws Exception {
        // Uses the shared client and the current token, so it must run before the session token is
        // cleared: with an empty token addHeadersWithAuth removes Authorization and the logout
        // request goes out unsigned.
        String url = getBaseURL() + "/logout";
        
        addHeadersWithAuth();
        
        // No result handler is taken: success and failure are only logged, so a caller cannot wait
        // on the outcome.
        LTJsonHttpResponseHandler responseHandler = new LTJsonHttpResponseHandler() {
        	// LTJsonHttpResponseHandler declares onFinish abstract, so even a handler with nothing
        	// to do must supply an empty one.
        	@Override
			public void onFinish() {
			}

			@Override
			public void onHandleFailure(RequestError requestError) {
				GardetraUtils.logd(TAG, "onFailure Logout: " + requestError);
			}

			@Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                GardetraUtils.logd(TAG, "onSuccess Logout: " + response);
            }
        };
        
        client.delete(context, url, responseHandler);
    }

    public static void signupGardetra(Context context, final LoginResultHandler resultHandler, String login, String password, String email) throws Exception {
        // Creates the account with a form POST of login, password and email on an unsigned client
        // from addHeaders, so no earlier token is sent with it.
        String url = getBaseURL() + "/users";
        
        AsyncHttpClient client = addHeaders();
        
        RequestParams requestParams = new RequestParams();
        requestParams.put("login", login);
        requestParams.put("password", password);
        requestParams.put("email", email);
        
        // A plain JsonHttpResponseHandler, not LTJsonHttpResponseHandler, so no status routing
        // happens: a 401 here neither clears the stored token nor sends the critical-error
        // broadcast, and the header flags in Prefs are left as they were.
        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
        	@Override
			public void onStart() {
        		resultHandler.handleStart();
			}

			@Override
			public void onFinish() {
				resultHandler.handleFinish();
			}
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The response holds the access token, so it is not logged.
                GardetraUtils.logd(TAG, "onSuccess Signup");
                // getString reads top-level keys of the reply. The pair goes to the caller as is
                // and nothing here stores it, so later signed-in calls carry it only once the
                // caller saves it where addHeadersWithAuth looks.
                String accessToken = GardetraJSONParser.getString(response, "access_token");
                String tokenType = GardetraJSONParser.getString(response, "token_type");
                resultHandler.handleSuccess(accessToken, tokenType);

                // Analytics event with category ui_action, action sign_up, label email and value
                // 0; the first argument is null, as in every trackEvent call in this class.
                GardetraUtils.trackEvent(null, "ui_action", "sign_up", "email", 0);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                GardetraUtils.logd(TAG, "onFailure Signup: " + response);
                // A JSON error body becomes ErrorData and its message goes to the caller; with no
                // body, e.g. after a timeout, a fixed sign-up message is sent instead.
                if (response != null) {
                	ErrorData errorData = new ErrorData(response);
                	resultHandler.handleFailure(errorData.message);
                } else {
                	resultHandler.handleFailure("Cannot sign up a new account at this moment. Please try again later.");
                }
            }
        };
        
        client.post(context, url, requestParams, responseHandler);
    }

    public static void signinGardetra(Context context, final LoginResultHandler resultHandler, String email, String password) throws Exception {
        // Signs in with HTTP Basic credentials in the Authorization header; the reply carries the
        // access token that later signed-in requests use.
        String url = getBaseURL() + "/login";
        
        AsyncHttpClient client = addHeaders();
        
        // An empty params object means the POST carries no form fields; the credentials travel
        // only in the header.
        RequestParams requestParams = new RequestParams();
        // The two values are joined with a colon before encoding, e.g. a and b become a:b, which
        // Base64 turns into YTpi, giving the header Basic YTpi. NO_WRAP matters: the default flags
        // end the output with a newline, which would break the header value.
        String auth = email + ":" + password;
        String basicAuth = "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
        // Set on the per-call client from addHeaders, not on the shared client, so the credentials
        // do not ride along on any other request.
        client.addHeader("Authorization", basicAuth);
        
        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
        	@Override
			public void onStart() {
        		resultHandler.handleStart();
			}

			@Override
			public void onFinish() {
				resultHandler.handleFinish();
			}
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The response holds the access token, so it is not logged.
                GardetraUtils.logd(TAG, "onSuccess login");
                String accessToken = GardetraJSONParser.getString(response, "access_token");
                String tokenType = GardetraJSONParser.getString(response, "token_type");
                resultHandler.handleSuccess(accessToken, tokenType);

                GardetraUtils.trackEvent(null, "ui_action", "login", "email", 0);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                GardetraUtils.logd(TAG, "onFailure login: " + response);
                // Unlike sign-up, the failure goes to the caller as a RequestError built from the
                // status code and the body, which may be null when no JSON came back.
                RequestError requestError = GardetraUtils.getRequestError(statusCode, response);
                resultHandler.handleFailure(requestError);
            }
        };
        
        client.post(context, url, requestParams, responseHandler);
    }
    
    /**
     * Same Basic-header flow as signinGardetra, sent to the Facebook login endpoint.
     */
    public static void connectFacebook(Context context, final FbLoginResultHandler resultHandler, String email, String password) throws Exception {
        String url = getBaseURL() + "/login/facebook";
        
        AsyncHttpClient client = addHeaders();
        
        RequestParams requestParams = new RequestParams();
        String auth = email + ":" + password;
        String basicAuth = "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
        client.addHeader("Authorization", basicAuth);
        
        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
        	@Override
			public void onStart() {
        		resultHandler.handleStart();
			}

			@Override
			public void onFinish() {
				resultHandler.handleFinish();
			}
			
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The response holds the access token, so it is not logged.
                GardetraUtils.logd(TAG, "onSuccess Facebook sign in");
                String accessToken = GardetraJSONParser.getString(response, "access_token");
                String tokenType = GardetraJSONParser.getString(response, "token_type");
                // The status code tells the two cases apart: 201 Created means the server made a
                // new account, any other 2xx means an existing user, e.g. 200 gives isNewUser
                // false. The analytics event below follows the same split.
                boolean isNewUser = (statusCode == HttpStatus.SC_CREATED);
                resultHandler.handleSuccess(accessToken, tokenType, isNewUser);
                if (isNewUser) {
                	GardetraUtils.trackEvent(null, "ui_action", "sign_up", "facebook", 0);
                } else {
                	GardetraUtils.trackEvent(null, "ui_action", "login", "facebook", 0);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                GardetraUtils.logd(TAG, "onFailure Facebook sign in: " + response);
                // Same fallback as sign-up: ErrorData's message when a JSON body came back,
                // otherwise a fixed message about the user profile.
                if (response != null) {
                	ErrorData errorData = new ErrorData(response);
                	resultHandler.handleFailure(errorData.message);
                } else {
                	resultHandler.handleFailure("Cannot retrieve your user profile. Please try again later.");
                }
            }
        };
        
        client.post(context, url, requestParams, responseHandler);
    }

	public static void getRewardCategories(Context context, final RewardCategoriesHandler resultHandler) throws Exception {
		// Uses the shared client with the session token; the categories come from the root of the
		// rewards store.
		String url = getBaseURL() + "/rewards_store";

		addHeadersWithAuth();

		LTJsonHttpResponseHandler responseHandler = new LTJsonHttpResponseHandler() {
			@Override
			public void onStart() {
				resultHandler.handleStart();
			}

			@Override
			public void onFinish() {
				resultHandler.handleFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				GardetraUtils.logd(TAG, "onSuccess reward categories: " + response);
				// Reads the "categories" array and maps each element to a GardetraRewardCategory.
				GardetraRewardCategory[] categories = GardetraJSONParser.
						getArrayOfGardetraObject(response, "categories", GardetraRewardCategory.class);
				resultHandler.handleSuccess(categories);
			}

			@Override
			public void onHandleFailure(RequestError requestError) {
				// On failure the caller hears only handleFinish; the error itself goes to the log.
				GardetraUtils.logd(TAG, "onFailure reward categories: " + requestError);
			}
		};

		client.get(context, url, responseHandler);
	}

    public static void getAuctionsRewards(Context context, AuctionListResultHandler resultHandler, String rewardType, JSONObject options) throws Exception {
        // rewardType is appended as a raw path segment with no encoding, so it must already be
        // URL-safe.
        String url = getBaseURL() + "/rewards_store/" + rewardType;

        addHeadersWithAuth();

        RequestParams requestParams = null;
        // Both branches start from an empty RequestParams; options, when given, are copied in
        // first, such as the next object an earlier page returned.
        if (options != null) {
        	requestParams = new RequestParams();
        	addToParams(requestParams, options);
        } else {
        	requestParams = new RequestParams();
        }
        // include[photos]=true is added after the options, so every page asks the server to embed
        // each auction's photos.
        Map<String, String> includeParams = new HashMap<String, String>();
        includeParams.put("photos", "true");
        requestParams.put("include", includeParams);

        // buildAuctionListHandler supplies the parsing of results and pagination shared by every
        // auction-list call.
        client.get(context, url, requestParams, buildAuctionListHandler(resultHandler));
    }

    private static JsonHttpResponseHandler buildAuctionListHandler(final AuctionListResultHandler resultHandler) {
        // One handler shape for every auction list: it reads the next-page URL from the headers,
        // the counts and next-page parameters from metadata.pagination, and the raw results array,
        // then calls handleSuccess once with all of them.
        return new LTJsonHttpResponseHandler() {
            @Override
            public void onStart() {
                GardetraUtils.logd(TAG, "onStart auctions: ");
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                GardetraUtils.logd(TAG, "onFinish auctions: ");
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                GardetraUtils.logd(TAG, "onSuccess auctions: " + response);

                // The next page URL comes from the first "Link" header, if any.
                String nextPageUrl = null;
                // Header names are compared case-insensitively, as HTTP header names are;
                // getContentURL pulls the URL out of the Link value. With no Link header
                // nextPageUrl stays null.
                for (int i = 0; i < headers.length; i++) {
                    if (headers[i].getName().equalsIgnoreCase("Link")) {
                        nextPageUrl = GardetraUtils.getContentURL(headers[i].getValue());
                        break;
                    }
                }

                // The dotted paths are read by GardetraJSONParser from the nested
                // metadata.pagination object.
                int total = GardetraJSONParser.getInt(response, "metadata.pagination.total");
                int nextTotal = GardetraJSONParser.getInt(response, "metadata.pagination.next_total");
                int previousTotal = GardetraJSONParser.getInt(response, "metadata.pagination.previous_total");
                // The next object holds the parameters for the following page; a caller passes it
                // back as the options argument, where addToParams copies each of its keys into the
                // next request.
                JSONObject next = GardetraJSONParser.getGardetraObject(response, "metadata.pagination.next", JSONObject.class);
                // optJSONArray returns null when results is missing or not an array, so the
                // handler can receive a null auctions array.
                JSONArray auctions = response.optJSONArray("results");
                resultHandler.handleSuccess(auctions, total, nextTotal, previousTotal, next, nextPageUrl);
            }

            @Override
            public void onHandleFailure(RequestError requestError) {
                // Failure only logs here: the caller gets handleFinish with no failure call, so a
                // finish without a success is the only sign that the page failed.
                GardetraUtils.logd(TAG, "onFailure auctions: " + requestError);
            }
        };
    }
    
    public static void getAuctionsSearchCategory(Context context, AuctionListResultHandler resultHandler, int categoryId, JSONObject options) throws Exception {
        // Category search on /search: the category id goes out as a decimal string, e.g. 12 gives
        // category_id=12, after any page options and the photo include.
        String url = getBaseURL() + "/search";
        
        addHeadersWithAuth();
        
        RequestParams requestParams = null;
        if (options != null) {
        	requestParams = new RequestParams();
        	addToParams(requestParams, options);
        } else {
        	requestParams = new RequestParams();
        }
        Map<String, String> includeParams = new HashMap<String, String>();
        includeParams.put("photos", "true");
        requestParams.put("include", includeParams);
        requestParams.put("category_id", categoryId + "");
        
        JsonHttpResponseHandler responseHandler = buildAuctionListHandler(resultHandler);
        
        client.get(context, url, requestParams, responseHandler);
    }
    
    public static void getAuctionsSearchNearby(Context context, AuctionListResultHandler resultHandler, double latitude, double longitude, JSONObject options) throws Exception {
        // Nearby search: the coordinates go out as lat and lon query parameters next to the photo
        // include.
        String url = getBaseURL() + "/search";
        
        addHeadersWithAuth();
        
        RequestParams requestParams = null;
        if (options != null) {
        	requestParams = new RequestParams();
        	addToParams(requestParams, options);
        } else {
        	requestParams = new RequestParams();
        }
        Map<String, String> includeParams = new HashMap<String, String>();
        includeParams.put("photos", "true");
        requestParams.put("include", includeParams);
        // Locale.US keeps a dot as the decimal separator whatever the device language, and %.6f
        // rounds to six places, e.g. 40.7128 gives 40.712800 and -74.006 gives -74.006000.
        requestParams.put("lat", String.format(Locale.US, "%.6f", latitude));
        requestParams.put("lon", String.format(Locale.US, "%.6f", longitude));
        
        JsonHttpResponseHandler responseHandler = buildAuctionListHandler(resultHandler);
        
        client.get(context, url, requestParams, responseHandler);
    }

    public static void getAuctionsEndingSoon(Context context, AuctionListResultHandler resultHandler, JSONObject options) throws Exception {
        String url = getBaseURL() + "/search";
        
        addHeadersWithAuth();
        
        RequestParams requestParams = null;
        if (options != null) {
        	requestParams = new RequestParams();
        	addToParams(requestParams, options);
        } else {
        	requestParams = new RequestParams();
        }
        Map<String, String> includeParams = new HashMap<String, String>();
        includeParams.put("photos", "true");
        requestParams.put("include", includeParams);
        // end_time.asc asks the server to sort by end time, earliest first, which is what makes
        // this the list of auctions ending soon.
        requestParams.put("sort", "end_time.asc");
        
        JsonHttpResponseHandler responseHandler = buildAuctionListHandler(resultHandler);
        
        client.get(context, url, requestParams, responseHandler);
    }

    public static void getAuctionsSearchGeneric(Context context, AuctionListResultHandler resultHandler, String searchTerms, AdvSearchOptionsData advOptions, JSONObject options) throws Exception {
        // General search: builds the query from free text and the advanced options, adding each
        // filter only when it is set.
        String url = getBaseURL() + "/search";
        
        addHeadersWithAuth();
        
        RequestParams requestParams = null;
        if (options != null) {
        	requestParams = new RequestParams();
        	addToParams(requestParams, options);
        } else {
        	requestParams = new RequestParams();
        }
        Map<String, String> includeParams = new HashMap<String, String>();
        includeParams.put("photos", "true");
        requestParams.put("include", includeParams);
        
        // Null or empty search terms leave q out, so the search runs on the filters alone.
        if (isNonEmptyString(searchTerms)) {
	        requestParams.put("q", searchTerms);
        }
        if (advOptions != null) {
        	// Only the last entry of selectedCategories is sent, e.g. [3, 17, 42] gives
        	// category_id=42; a null or empty array sends no category.
        	if (advOptions.selectedCategories != null && advOptions.selectedCategories.length > 0) {
        		requestParams.put("category_id", advOptions.selectedCategories[advOptions.selectedCategories.length-1] + "");
        	}
        	// orderBy is passed through unchanged as the sort value, and only when it is
        	// non-empty.
        	if (isNonEmptyString(advOptions.orderBy)) {
        		requestParams.put("sort", advOptions.orderBy);
        	}
        	if (advOptions.getItNowOnly) {
        		requestParams.put("get_it_now", "true");
        	}
        	// Destination and free-shipping filters apply only when shipping to the user is
        	// selected; destinationId 0 or below sends no location_id, while freeShippingOnly
        	// still adds free_shipping=true on its own.
        	if (advOptions.shippingShipToYou) {
        		if (advOptions.destinationId > 0) {
        			requestParams.put("location_id", advOptions.destinationId + "");
        		}
        		if (advOptions.freeShippingOnly) {
        			requestParams.put("free_shipping", "true");
        		}
        	}
        	// Local pickup adds coordinates only when both latitude and longitude are non-zero,
        	// e.g. (0, 12.5) sends none; otherwise it uses the same six-place Locale.US format as
        	// getAuctionsSearchNearby.
        	if (advOptions.shippingLocalPickup) {
        		if (advOptions.latitude != 0 && advOptions.longitude != 0) {
        			requestParams.put("lat", String.format(Locale.US, "%.6f", advOptions.latitude));
        			requestParams.put("lon", String.format(Locale.US, "%.6f", advOptions.longitude));
        		}
        	}
        	// digital=true does not depend on the two shipping branches and can be combined with
        	// either of them.
        	if (advOptions.shippingDigitalDelivery) {
        		requestParams.put("digital", "true");
        	}
        }
        
        JsonHttpResponseHandler responseHandler = buildAuctionListHandler(resultHandler);
        
        client.get(context, url, requestParams, responseHandler);
    }
    
    public static void getAuctionsBrowseFeed(Context context, AuctionListResultHandler resultHandler, String feedUrlString, JSONObject options) throws Exception {
        // feedUrlString is appended after /auctions/ as is, so it can name a feed or carry a
        // deeper path.
        String url = getBaseURL() + "/auctions/" + feedUrlString;
        
        addHeadersWithAuth();
        
        // The handler is built before the params here; the order does not matter because nothing
        // is sent until client.get below.
        JsonHttpResponseHandler responseHandler = buildAuctionListHandler(resultHandler);
        
        RequestParams requestParams = null;
        if (options != null) {
        	requestParams = new RequestParams();
        	addToParams(requestParams, options);
        } else {
        	requestParams = new RequestParams();
        }
        Map<String, String> includeParams = new HashMap<String, String>();
        includeParams.put("photos", "true");
        requestParams.put("include", includeParams);
        
        client.get(context, url, requestParams, responseHandler);
    }

	/**
	 * Clients extends this to see the payload for a single auction
	 */
	public abstract static class AuctionResultHandler extends ResponseHandler {
		public abstract void handleSuccess(AuctionSearchData auction, String contentUrl);
	}

	/**
	 * Clients extend this to see the new image payload
	 */
	public abstract static class AuctionPhotoUploadHandler extends ResponseHandler {
		public abstract void handleSuccess(GardetraImageData image);
	}

	/**
	 * Clients extend to handle single bid POST
	 */
	public abstract static class BidResultHandler extends ResponseHandler {
		public abstract void handleSuccess(BidData bid);
	}

	/**
	 * Clients extend to handle success for auction Comments loading
	 */
	public abstract static class CommentsResultHandler extends ResponseHandler {
		/**
		 * next_start and previous_start receive the next_total and previous_total values from
		 * metadata.pagination, and next_url receives the next parameter object, not a URL string;
		 * see getAuctionComments.
		 */
		public abstract void handleSuccess(CommentData[] comments, int totalComments, int next_start, int previous_start,
										   JSONObject next_url);
	}

	/**
	 * Clients extend to handle single comment success like from posting a comment
	 */
	public abstract static class CommentResultHandler extends ResponseHandler {
		public abstract void handleSuccess(CommentData comment);
	}

	/**
	 * Returns a list of auctions related to the specified auction.
	 *
	 * @throws Exception
	 */
	// GET
	public static void getAuctionsRelated(Context context, AuctionListResultHandler resultHandler, int auctionId,
										  JSONObject previousData) throws Exception {
		// Related auctions for one listing; String.valueOf turns the id into the path, e.g. 1234
		// gives /auctions/1234/related.
		String url = getBaseURL() + "/auctions/" + String.valueOf(auctionId) + "/related";

		addHeadersWithAuth();

		RequestParams bodyData;

		// previousData is usually the next object from an earlier page; its keys are copied before
		// include[photos] is added.
		if (previousData != null) {
			bodyData = new RequestParams();
			addToParams(bodyData, previousData);
		} else {
			bodyData = new RequestParams();
		}
		Map<String, String> include = new HashMap<String, String>();
		include.put("photos", "true");
		bodyData.put("include", include);

		JsonHttpResponseHandler handler = buildAuctionListHandler(resultHandler);
		client.get(context, url, bodyData, handler);
	}

	/**
	 * Copies every key of the JSON object into the request params; arrays and objects
	 * are also added in their converted List / Map form.
	 */
	public static void addToParams(RequestParams bodyData, JSONObject data) throws JSONException {
		// Each key of the JSON object becomes a request parameter. A nested object or array is
		// first put in its Map or List form, which loopj encodes as bracketed keys, then the
		// value's string form is put under the same key as well; plain values get only the string
		// form, e.g. {"start":20} gives start=20.
		Iterator<String> keys = data.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// data.get is called up to three times per key; each call returns the same stored
			// value, so the two instanceof checks and the final put all see the same object.
			if (data.get(key) instanceof JSONArray) {
				bodyData.put(key, toList((JSONArray) data.get(key)));
			}
			if (data.get(key) instanceof JSONObject) {
				bodyData.put(key, toMap((JSONObject) data.get(key)));
			}
			bodyData.put(key, data.get(key).toString());
		}
	}

	/**
	 * Recursive copy of a JSON object into a HashMap; nested values go through fromJson, so the
	 * map holds only null, String, Map and List values. Key order is not kept, since HashMap has
	 * none.
	 */
	public static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, fromJson(object.get(key)));
		}
		return map;
	}

	/**
	 * Copies the array in index order into an ArrayList, converting each element with fromJson,
	 * e.g. [1,[2]] becomes a list holding "1" and a one-element list holding "2".
	 */
	public static List<Object> toList(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++) {
			list.add(fromJson(array.get(i)));
		}
		return list;
	}

	// Converts a JSON value to null, Map, List or its String form
	private static Object fromJson(Object json) throws JSONException {
		// JSONObject.NULL is a sentinel object, not Java null, so it is compared by identity and
		// turned into a real null. Numbers and booleans fall through to toString, e.g. 5 becomes
		// "5" and true becomes "true".
		if (json == JSONObject.NULL) {
			return null;
		}
		if (json instanceof JSONObject) {
			return toMap((JSONObject) json);
		}
		if (json instanceof JSONArray) {
			return toList((JSONArray) json);
		}
		return json.toString();
	}


	/**
	 * Retrieve list of auctions of the current user. Requires auth
	 *
	 *
	 * @param context
	 * @param filter	- "ending"
	 * @throws Exception
	 */
	// GET
	public static void getCurrentUserAuctions(Context context,
											  AuctionListResultHandler resultHandler,
											  String filter,
											  JSONObject previousData) throws Exception {

		String url = getBaseURL() + "/user/auctions";
		addHeadersWithAuth();

		RequestParams bodyData;

		if (previousData != null) {
			bodyData = new RequestParams();
			addToParams(bodyData, previousData);
		} else {
			bodyData = new RequestParams();
		}
		Map<String, String> include = new HashMap<String, String>();
		include.put("photos", "true");
		bodyData.put("include", include);
		// loopj's put skips a null String value, so a null filter just leaves the filter parameter
		// out of the query.
		bodyData.put("filter", filter);

		JsonHttpResponseHandler handler = buildAuctionListHandler(resultHandler);
		client.get(context, url, bodyData, handler);
	}


	/**
	 * Retrieve list of another users auctions. Requires auth
	 *
	 *
	 * @param context
	 * @param filter	- "sold"
	 * @throws Exception
	 */
	// GET
	public static void getUserAuctions(Context context,
			AuctionListResultHandler resultHandler,
			int userId,
			String filter,
			JSONObject previousData) throws Exception {

		// Another user's auctions, keyed by numeric user id in the path; the same page options,
		// photo include and filter handling apply as in getCurrentUserAuctions.
		String url = getBaseURL() + "/users/" + userId + "/auctions";
		addHeadersWithAuth();

		RequestParams bodyData;

		if (previousData != null) {
			bodyData = new RequestParams();
			addToParams(bodyData, previousData);
		} else {
			bodyData = new RequestParams();
		}

		Map<String, String> include = new HashMap<String, String>();
		include.put("photos", "true");
		bodyData.put("include", include);
		bodyData.put("filter", filter);

		JsonHttpResponseHandler handler = buildAuctionListHandler(resultHandler);
		client.get(context, url, bodyData, handler);
	}


	
	/**
	 * Uploads a listing image. Requires auth
	 * 
	 * @param context
	 * @throws Exception
	 */
	// POST
	public static void addListingImage(Context context,
			final AuctionPhotoUploadHandler resultHandler,
			String imageFullPath,
			String imageName,
			String temporaryHash) throws Exception {
		
		// Uploads one image as multipart form data; loopj builds a multipart body because the
		// params hold a stream.
		String url = getBaseURL() + "/photos";
		RequestParams params = new RequestParams();

		addHeadersWithAuth();
		
		File imageFile = new File(imageFullPath);
		// new FileInputStream throws FileNotFoundException right here when the path does not
		// exist, before any request is queued; the stream is read later, when loopj writes the
		// body.
		FileInputStream fis = new FileInputStream(imageFile);
        
		// The third argument is the file name given to the part and the fourth is taken by loopj
		// as the part's content type, so imageName must hold a MIME type such as image/jpeg.
		params.put("photo_data", fis, imageFile.getName(), imageName);
		// The temporary hash links the photo to a listing that may not exist yet; createAuction,
		// editAuction and updateAuction send the same hash through addPhotoParams, which lets the
		// server attach the uploaded photos.
		params.put("auction_temp_hash", temporaryHash);

		LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler() {

			@Override
			public void onStart() {
				resultHandler.handleStart();
			}

			@Override
			public void onFinish() {
				resultHandler.handleFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
				GardetraUtils.logd(TAG, "onSuccess listing image: " + responseObject);
				// The reply is the stored image record; mapping it from the root gives the
				// GardetraImageData handed to the caller.
				GardetraImageData handledImage = GardetraJSONParser.getGardetraObject(responseObject, null, GardetraImageData.class);
    			resultHandler.handleSuccess(handledImage);
			}

			@Override
			public void onHandleFailure(RequestError error) {
				// Both failure kinds reach the caller as a plain message string from getMessage,
				// so a validation error loses its per-field detail.
				GardetraUtils.logd(TAG, "onFailure listing image: " + error);
				resultHandler.handleFailure(error.getMessage());
			}
			
			@Override
			public void onHandleValidationFailure(ValidationError error) {
				GardetraUtils.logd(TAG, "onFailure listing image: " + error);
				resultHandler.handleFailure(error.getMessage());
			}			
		};
		client.post(context, url, params, handler);
	}
	
    private static RequestParams addPhotoParams(RequestParams bodyData, String auctionTemporaryHash, List<String> orderedPhotoIds) {
    	// The hash is always sent, even as null, and must be the same one used when the listing's
    	// images were uploaded.
    	bodyData.put("auction_temp_hash", auctionTemporaryHash);
		// Three cases: null leaves ordered_photo_ids out; loopj writes one entry per list element,
		// so an empty list would add nothing and a one-element array holding an empty string is
		// sent instead to keep the key; a non-empty list is sent in its order, e.g. ids 7 then 9.
		if (orderedPhotoIds != null) {
			if (orderedPhotoIds.size() == 0) {
				bodyData.put("ordered_photo_ids", new String[] {""});
			} else {
				bodyData.put("ordered_photo_ids", orderedPhotoIds);
			}
		}
    	return bodyData;
    }
    
    private static RequestParams addShippingParams(RequestParams bodyData, boolean isDigital, boolean isPickUpOnly, List<Map<String, String>> destinations) {
		// Digital items get fixed values: digital=true, pickup=false and an empty destinations
		// array, whatever isPickUpOnly and destinations hold.
		if (isDigital) {
			bodyData.put("digital", "true");
			bodyData.put("pickup", "false");
			bodyData.put("destinations", new String[] {});   //empty array
		} else {
			// For physical items pickup is always sent as true or false, and destinations only
			// when the list has entries; destinations must not be null here, since size() is
			// called on it.
			bodyData.put("pickup", isPickUpOnly ? "true" : "false");

			if (destinations.size() != 0) {
				bodyData.put("destinations", destinations);
			}
		}
		return bodyData;
    }
	
	/**
	 * Create or edit an auction
	 * 
	 */
    private static RequestParams buildListingParams(Context context,
			String title,
			int categoryId,
			String desc,
			boolean isDigital,	
			boolean isPickUpOnly,
			String pickupLocation,
			double pickupLatitude,
			double pickupLongitude,
			List<Map<String, String>> destinations,

			boolean isAutoRelist,
			BigInteger startingBid,
			BigInteger buyNowBid,
    		int daysDuration,
			String auctionTemporaryHash,
			List<String> orderedPhotoIds,
			String auctionType
			) throws Exception {

		RequestParams bodyData = new RequestParams();
		
		// Validation runs before anything is sent: a null or empty title, or a category id of 0 or
		// below, throws IllegalArgumentException out of createAuction or editAuction with no
		// request made.
		if (isEmptyString(title))
			throw new IllegalArgumentException("title is required");
		if (categoryId <= 0)
			throw new IllegalArgumentException("invalid category id");

        // auctionType must not be null, since equals is called on it below; only the exact value
        // auction adds a starting bid.
        bodyData.put("type", auctionType);  
		bodyData.put("title", title);
		bodyData.put("category_id", "" + categoryId);
		
		if (isNonEmptyString(desc)) {
			bodyData.put("description", desc);
		}
		
		bodyData.put("auto_relist", isAutoRelist ? "true" : "false");
		
		if (auctionType.equals("auction")){
			// A BigInteger is concatenated in decimal, e.g. 150 gives start_bid=150.
			bodyData.put("start_bid", "" + startingBid);
		}
	
		bodyData.put("num_days", ""+daysDuration);
		
		// compareTo returns 1 only for a positive buy-now price, which is then sent in decimal;
		// zero or a negative value sends buy_bid as an empty string, e.g. 0 gives buy_bid=.
		// buyNowBid must not be null.
		if (buyNowBid.compareTo(BigInteger.ZERO) == 1){
			bodyData.put("buy_bid", "" + buyNowBid);
		} else {
			bodyData.put("buy_bid", "");
		}
		
		if (isNonEmptyString(pickupLocation))
			bodyData.put("location", pickupLocation);
		
		// Coordinates are sent only when they are not both zero and lie in range, latitude -90 to
		// 90 and longitude -180 to 180; (0, 0) is treated as no location and (95, 10) is dropped
		// as out of range.
		if (!(pickupLatitude == 0 && pickupLongitude == 0) && (pickupLatitude >= -90 && pickupLatitude <= 90) && (pickupLongitude >= -180 && pickupLongitude <= 180)){
			// String.format uses Locale.US, so the decimal separator is always a dot whatever the
			// device setting.
			bodyData.put("latitude", String.format(Locale.US, "%.6f", pickupLatitude));
			bodyData.put("longitude", String.format(Locale.US, "%.6f", pickupLongitude));
		}

		// Shipping fields are added next and the photo fields last; both helpers add to the same
		// params object and return it.
		bodyData = addShippingParams(bodyData, isDigital, isPickUpOnly, destinations);
		
		bodyData = addPhotoParams(bodyData, auctionTemporaryHash, orderedPhotoIds);
		
		return bodyData;
	}

	private static RequestParams buildListingUpdateParams(Context context,
			String desc,
			boolean isDigital,	
			boolean isPickUpOnly,
			String pickupLocation,
			double pickupLatitude,
			double pickupLongitude,
			List<Map<String, String>> destinations,
			String auctionTemporaryHash,
			List<String> orderedPhotoIds
			) throws Exception {

		// The smaller field set allowed on an existing listing: no title, category, bid or
		// duration is sent, only a description update, pickup location, shipping and photos.
		RequestParams bodyData = new RequestParams();
		
		// The text goes under description_update, not description as in buildListingParams.
		if (isNonEmptyString(desc))
			bodyData.put("description_update", desc);
		
		// Location fields are sent only for physical pickup-only listings, under location_lat and
		// location_lon rather than the latitude and longitude keys used on create; the same zero
		// and range checks apply.
		if (!isDigital && isPickUpOnly) {
			if (isNonEmptyString(pickupLocation))
				bodyData.put("location", pickupLocation);
			if (!(pickupLatitude == 0 && pickupLongitude == 0) && (pickupLatitude >= -90 && pickupLatitude <= 90) && (pickupLongitude >= -180 && pickupLongitude <= 180)){
				bodyData.put("location_lat", String.format(Locale.US, "%.6f", pickupLatitude));
				bodyData.put("location_lon", String.format(Locale.US, "%.6f", pickupLongitude));
			}
		}

		bodyData = addShippingParams(bodyData, isDigital, isPickUpOnly, destinations);
		bodyData = addPhotoParams(bodyData, auctionTemporaryHash, orderedPhotoIds);
		
		return bodyData;
	}

	/**
	 * Handler for a single auction payload; the content URL is taken from the "Link" header.
	 */
	private static JsonHttpResponseHandler buildAuctionHandler(final AuctionResultHandler resultHandler) {
		// Shared by create, edit, update and get of a single auction; each call gets its own
		// handler instance bound to its own resultHandler.
		return new LTJsonHttpResponseHandler() {

			@Override
			public void onStart() {
				resultHandler.handleStart();
			}

			@Override
			public void onFinish() {
				resultHandler.handleFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
				GardetraUtils.logd(TAG, "onSuccess auction creation: " + responseObject);

				// The Link header is matched case-insensitively and the first match wins; with no
				// Link header the caller gets a null content URL.
				String contentUrl = null;
				for (Header header : headers) {
					if (header.getName().equalsIgnoreCase("Link")) {
						contentUrl = GardetraUtils.getContentURL(header.getValue());
						break;
					}
				}

				// The whole reply is the auction, so the path is null.
				AuctionSearchData auction = GardetraJSONParser.getGardetraObject(responseObject, null, AuctionSearchData.class);
				resultHandler.handleSuccess(auction, contentUrl);
			}

			@Override
			public void onHandleFailure(RequestError error) {
				// Both failure kinds are flattened to a message string, so the caller cannot tell
				// a validation error from any other failure.
				GardetraUtils.logd(TAG, "onFailure auction creation: " + error);
				resultHandler.handleFailure(error.getMessage());
			}

			@Override
			public void onHandleValidationFailure(ValidationError error) {
				GardetraUtils.logd(TAG, "onFailure auction creation: " + error);
				resultHandler.handleFailure(error.getMessage());
			}
		};
	}


	// POST
	public static void createAuction(
			Context context,
			AuctionResultHandler resultHandler,
			String title,
			int categoryId,
			String desc,
			boolean isDigital,
			boolean isPickUpOnly,
			String pickupLocation,
			double pickupLatitude,
			double pickupLongitude,
			List<Map<String, String>> destinations,
			boolean isAutoRelist,
			BigInteger startingBid,
			BigInteger buyNowBid,
			int daysDuration,
			String auctionTemporaryHash,
			List<String> orderedPhotoIds,
			boolean isRelisting,
			String auctionType
			) throws Exception {

		// POST to /auctions with the listing fields; buildListingParams can throw before anything
		// is sent.
		String url = getBaseURL() + "/auctions";
		addHeadersWithAuth();

		RequestParams bodyData = buildListingParams(context, title, categoryId, desc, isDigital, isPickUpOnly,
				pickupLocation, pickupLatitude, pickupLongitude, destinations,
				isAutoRelist, startingBid, buyNowBid, daysDuration,
				auctionTemporaryHash, orderedPhotoIds, auctionType);
		// relisting is always sent, as true or false, on top of the listing fields.
		bodyData.put("relisting", isRelisting ? "true" : "false");
		// The include map asks the server to return the new auction with its photos, shipping, the
		// current user's view and the seller's fan count and feedback, so the reply carries them
		// alongside the auction.
		Map<String, String> include = new HashMap<String, String>();
		include.put("photos", "true");
		include.put("shipping", "true");
		include.put("current_user", "true");
		include.put("seller.fans_count", "true");
		include.put("seller.feedback", "true");
		bodyData.put("include", include);

		JsonHttpResponseHandler handler = buildAuctionHandler(resultHandler);
		client.post(context, url, bodyData, handler);
	}


	// PUT
	public static void editAuction(
			Context context,
			AuctionResultHandler resultHandler,
			int auctionId,
			String title,
			int categoryId,
			String desc,
			boolean isDigital,	
			boolean isPickUpOnly,
			String pickupLocation,
			double pickupLatitude,
			double pickupLongitude,
			List<Map<String, String>> destinations,
			boolean isAutoRelist,
			BigInteger startingBid,
			BigInteger buyNowBid,
    		int daysDuration,
			String auctionTemporaryHash,
			List<String> orderedPhotoIds,
			String auctionType
			) throws Exception {
		
		// Full edit: the same fields and validation as createAuction, sent with PUT to the
		// auction's own URL; relisting is not sent, and updates is added to the include map.
		String url = getBaseURL() + "/auctions/" + auctionId;
		addHeadersWithAuth();

		RequestParams bodyData = buildListingParams(context, title, categoryId, desc, isDigital, isPickUpOnly,
				pickupLocation, pickupLatitude, pickupLongitude, destinations,
																	isAutoRelist, startingBid, buyNowBid, daysDuration,
																	auctionTemporaryHash, orderedPhotoIds, auctionType);
		Map<String, String> include = new HashMap<String, String>();
		include.put("photos", "true");
		include.put("shipping", "true");
		include.put("updates", "true");
		include.put("current_user", "true");
		include.put("seller.fans_count", "true");
		include.put("seller.feedback", "true");
		bodyData.put("include", include);

		
		JsonHttpResponseHandler handler = buildAuctionHandler(resultHandler);
		client.put(context, url, bodyData, handler);
	}


	// PUT
	public static void updateAuction(Context context,
			AuctionResultHandler resultHandler,
			int auctionId,
			String desc,
			boolean isDigital,	
			boolean isPickUpOnly,
			String pickupLocation,
			double pickupLatitude,
			double pickupLongitude,
			List<Map<String, String>> destinations,
			String auctionTemporaryHash,
			List<String> orderedPhotoIds
		) throws Exception {
		
		// Partial update by PUT with buildListingUpdateParams, which leaves out title, category
		// and bid fields.
		String url = getBaseURL() + "/auctions/" + auctionId;
		addHeadersWithAuth();

		RequestParams bodyData = buildListingUpdateParams(context, desc, isDigital, isPickUpOnly,
				pickupLocation, pickupLatitude, pickupLongitude, destinations,
				auctionTemporaryHash, orderedPhotoIds);
		
		
		// The handler is built before the include map is added; the order does not matter since
		// nothing is sent until the last line.
		JsonHttpResponseHandler handler = buildAuctionHandler(resultHandler);
		Map<String, String> include = new HashMap<String, String>();
		include.put("photos", "true");
		include.put("shipping", "true");
		include.put("updates", "true");
		include.put("current_user", "true");
		include.put("seller.fans_count", "true");
		include.put("seller.feedback", "true");
		bodyData.put("include", include);
		client.put(context, url, bodyData, handler);
	}

	
	
	/**
	 * 
	 * Retrieve a specific auction. Requires auth
	 * 
	 * @param context
	 * @param resultHandler - accepts a {@link AuctionResultHandler}
	 * @param auctionId - id of auction to view
	 * 
	 * @throws Exception
	 */
	// GET
	public static void getAuction(Context context, AuctionResultHandler resultHandler, int auctionId) throws Exception {

		// Handler first, then headers and params; the request is queued only at client.get.
		JsonHttpResponseHandler handler = buildAuctionHandler(resultHandler);

		String url = getBaseURL() + "/auctions/" + auctionId;
		
		addHeadersWithAuth();

		RequestParams requestParams = new RequestParams();
		
		// The same include keys as editAuction plus a comments entry, so the auction reply embeds
		// comments as well.
		Map<String, String> include = new HashMap<String, String>();
		include.put("photos", "true");
		include.put("shipping", "true");
		include.put("updates", "true");
		include.put("current_user", "true");
		include.put("seller.fans_count", "true");
		include.put("seller.feedback", "true");
		include.put("comments", "5");
		
		requestParams.put("include", include);

        client.get(context, url, requestParams, handler);
	}

	public static void bidAuction(Context context, final BidResultHandler resultHandler, int auctionId,
			int maxAmount) throws Exception {
		
		// Posts a bid of up to maxAmount on the shared client; the id appears in both the path and
		// the body, as auction_id.
		String url = getBaseURL() + "/auctions/" + auctionId + "/bid";
		
		addHeadersWithAuth();

		RequestParams bodyData = new RequestParams();
		bodyData.put("auction_id", "" + auctionId);
		// int amounts are sent in decimal, e.g. 25 gives amount=25; placeBid is the other bid call
		// and sends a BigInteger in a JSON body instead.
		bodyData.put("amount", "" + maxAmount);
		
		
		LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler() {

			@Override
			public void onStart() {
				resultHandler.handleStart();
			}

			@Override
			public void onFinish() {
				resultHandler.handleFinish();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
				GardetraUtils.logd(TAG, "onSuccess bid: " + responseObject);
				
				// The reply is the bid record itself, mapped from the root.
				BidData bid = GardetraJSONParser.getGardetraObject(responseObject, null, BidData.class);
    			resultHandler.handleSuccess(bid);
			}

			@Override
			public void onHandleFailure(RequestError error) {
				GardetraUtils.logd(TAG, "onFailure bid: " + error);
				resultHandler.handleFailure(error.getMessage());
			}
			
			@Override
			public void onHandleValidationFailure(ValidationError error) {
				GardetraUtils.logd(TAG, "onFailure bid: " + error);
				resultHandler.handleFailure(error.getMessage());
			}
			
		};
		client.post(context, url, bodyData, handler);
	}
	
	/**
	 * 
	 * Retrieve the comments for an auction
	 * 
	 * @param context
	 * 
	 * @throws Exception
	 */
	// GET
	public static void getAuctionComments(Context context, final CommentsResultHandler resultHandler, int auctionId,
			JSONObject previousData) throws Exception {
		// Comment list for one auction; previousData carries the next page's parameters, copied in
		// before include[current_user]=true.
		String url = getBaseURL() + "/auctions/" + auctionId + "/comments";
		addHeadersWithAuth();

		RequestParams bodyData;
		
		if (previousData != null) {
			bodyData = new RequestParams();
			addToParams(bodyData, previousData);
		} else {
			bodyData = new RequestParams();
		}
		Map<String, String> include = new HashMap<String, String>();
		include.put("current_user", "true");
		bodyData.put("include", include);

		LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler() {

			@Override
			public void onStart() {
				resultHandler.handleStart();
			}	

			@Override
			public void onFinish() {
				resultHandler.handleFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
				GardetraUtils.logd(TAG, "onSuccess auction comments: " + responseObject);
				// The same pagination reads as buildAuctionListHandler, but the results are mapped
				// to CommentData objects instead of being handed over as raw JSON.
				int totalComments = GardetraJSONParser.getInt(responseObject, "metadata.pagination.total");
				int nextStart = GardetraJSONParser.getInt(responseObject, "metadata.pagination.next_total");
				int prevStart = GardetraJSONParser.getInt(responseObject, "metadata.pagination.previous_total");
				JSONObject nextUrl = GardetraJSONParser.getGardetraObject(responseObject, "metadata.pagination.next", JSONObject.class); 				
				CommentData[] comments = GardetraJSONParser.getArrayOfGardetraObject(responseObject, "results", CommentData.class);

    			resultHandler.handleSuccess(comments, totalComments, nextStart, prevStart, nextUrl);
			}

			@Override
			public void onHandleFailure(RequestError error) {
				// A failed comment load is logged only; the caller sees handleFinish without
				// handleSuccess.
				GardetraUtils.logd(TAG, "onFailure auction comments: " + error);
			}
		};
        client.get(context, url, bodyData, handler);
	}
	
	
	/**
	 * 
	 * Post a comment for an auction
	 * 
	 * @param context
	 * 
	 * @throws Exception
	 */
	// POST
	public static void postAuctionComment(Context context, final CommentResultHandler resultHandler, int auctionId,
			String comment) throws Exception {
		// Posts a top-level comment into the auction's comment list.
		String url = getBaseURL() + "/auctions/" + auctionId + "/comments";
		addHeadersWithAuth();

		RequestParams bodyData = new RequestParams();
		bodyData.put("comment", comment);
		
		LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler() {

			@Override
			public void onStart() {
				resultHandler.handleStart();
			}	

			@Override
			public void onFinish() {
				resultHandler.handleFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
				GardetraUtils.logd(TAG, "onSuccess post comment: " + responseObject);
				// The stats counter is bumped only after the server accepts the comment, and
				// before the caller is told.
				GardetraStatsManager.getInstance().addStatCommentSuccess();

				CommentData comment = GardetraJSONParser.getGardetraObject(responseObject, null, CommentData.class);
    			resultHandler.handleSuccess(comment);
			}

			@Override
			public void onHandleFailure(RequestError error) {
				GardetraUtils.logd(TAG, "onFailure post comment: " + error);
				resultHandler.handleFailure(error.getMessage());
			}
			
			@Override
			public void onHandleValidationFailure(ValidationError error) {
				GardetraUtils.logd(TAG, "onFailure post comment: " + error);
				resultHandler.handleFailure(error.getMessage());
			}
		};
		client.post(context, url, bodyData, handler);
	}
	
	
	/**
	 * 
	 * Post a comment for an existing comment
	 * 
	 * @param context
	 * 
	 * @throws Exception
	 */
	// POST
	public static void postAuctionCommentReply(Context context, final CommentResultHandler resultHandler, int commentId,
			String comment) throws Exception {
		// A reply posts to the general /comments endpoint, naming the parent by comment_id instead
		// of putting an auction in the path.
		String url = getBaseURL() + "/comments";
		addHeadersWithAuth();

		RequestParams bodyData = new RequestParams();
		bodyData.put("comment_id", "" + commentId);
		bodyData.put("comment", comment);
		
		LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler() {

			@Override
			public void onStart() {
				resultHandler.handleStart();
			}	

			@Override
			public void onFinish() {
				resultHandler.handleFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
				GardetraUtils.logd(TAG, "onSuccess post comment: " + responseObject);
				GardetraStatsManager.getInstance().addStatCommentSuccess();

				CommentData comment = GardetraJSONParser.getGardetraObject(responseObject, null, CommentData.class);
    			resultHandler.handleSuccess(comment);
			}

			@Override
			public void onHandleFailure(RequestError error) {
				GardetraUtils.logd(TAG, "onFailure post comment: " + error);
				resultHandler.handleFailure(error.getMessage());
			}
			
			@Override
			public void onHandleValidationFailure(ValidationError error) {
				GardetraUtils.logd(TAG, "onFailure post comment: " + error);
				resultHandler.handleFailure(error.getMessage());
			}
		};
		client.post(context, url, bodyData, handler);
	}
	
	
	/**
	 * 
	 * Watch an auction
	 * 
	 * @param context
	 * 
	 * @throws Exception
	 */
	// PUT
	public static void watchAuction(Context context, final DefaultResponseHandler resultHandler, int auctionId) throws Exception {
		// Watching is a PUT with no fields; unwatchAuction sends DELETE to the same URL to undo
		// it.
		String url = getBaseURL() + "/auctions/" + auctionId + "/watch";
		addHeadersWithAuth();

		RequestParams bodyData = new RequestParams();
		
        JsonHttpResponseHandler handler = buildDefaultResponseHandler(resultHandler);
        client.put(context, url, bodyData, handler);
	}
	
	
	/**
	 * 
	 * UN-watch an auction
	 * 
	 * @param context
	 * 
	 * @throws Exception
	 */
	// DELETE
	public static void unwatchAuction(Context context, final DefaultResponseHandler resultHandler, int auctionId) throws Exception {
		String url = getBaseURL() + "/auctions/" + auctionId + "/watch";
		addHeadersWithAuth();

        JsonHttpResponseHandler handler = buildDefaultResponseHandler(resultHandler);
        client.delete(context, url, handler);
	}
	
	
	/**
	 * 
	 * Flag an auction
	 * 
	 * @param context
	 * 
	 * @throws Exception
	 */
	// POST
	public static void flagAuction(Context context, final DefaultResponseHandler resultHandler, int auctionId,
			String flagType) throws Exception {
		// The flag reason goes in the body; flagType is sent unchanged as reason.
		String url = getBaseURL() + "/auctions/" + auctionId + "/flags";
		addHeadersWithAuth();

		RequestParams bodyData = new RequestParams();
		bodyData.put("reason", flagType);
		
        JsonHttpResponseHandler handler = buildDefaultResponseHandler(resultHandler);
        client.post(context, url, bodyData, handler);
	}

    public static abstract class PhoneNumberResultHandler extends ResponseHandler
    {
        public abstract void handleSuccess(UserPhoneData result);
    }

    public static abstract class PhoneNumbersResultHandler extends ResponseHandler
    {
        public abstract void handleSuccess(UserPhoneData[] results);
    }

    public static abstract class MeetupAddressResultHandler extends ResponseHandler
    {
        public abstract void handleSuccess(UserMeetupData result);
    }

    public static abstract class MeetupAddressesResultHandler extends ResponseHandler
    {
        public abstract void handleSuccess(UserMeetupData[] results);
    }

    /**
     * Makes both failure methods abstract, so every subclass must handle a RequestError and a
     * ValidationError as objects; addUserShippingAddress passes them on that way rather than as
     * message strings.
     */
    public static abstract class ShippingAddressResultHandler extends ResponseHandler
    {
        @Override
        public abstract void handleFailure(RequestError error);

        public abstract void handleSuccess(UserShippingData result);

        @Override
        public abstract void handleValidationFailure(ValidationError error);
    }

    public static abstract class UserProfileResultHandler extends ResponseHandler
    {
        /**
         * The raw JSON text comes with the parsed profile; buildUserProfileHandler passes
         * response.toString() as json.
         */
        public abstract void handleSuccess(UserProfileData result, String json);
    }

    public static abstract class PostAuctionResultHandler extends ResponseHandler
    {
        public abstract void handleSuccess(PostAuctionData result);
    }

    /**
     * Carries one string from the reply, such as the status field in setAccountEmail or the url
     * field in getHelpUrl.
     */
    public static abstract class StatusResponseHandler extends ResponseHandler
    {
        public abstract void handleSuccess(String status);
    }

    // General API Calls

    public static void deleteAuction(Context context, final DefaultResponseHandler resultHandler, final int auctionId)
            throws Exception
    {
        // Deletes the auction with no body; buildDefaultResponseHandler reports success without
        // reading the reply.
        String url = getBaseURL() + "/auctions/" + auctionId;
        addHeadersWithAuth();

        JsonHttpResponseHandler handler = buildDefaultResponseHandler(resultHandler);

        client.delete(context, url, handler);
    }

    public static void addUserShippingAddress(Context context, final ShippingAddressResultHandler resultHandler,
            String name, String rawAddress, String address, String unitType, String unitId,
            String addressComponentsJSON) throws Exception
    {
        // Adds a shipping address with a form POST; the raw and formatted address strings and the
        // components JSON are sent as given.
        String url = getBaseURL() + "/user/shipping_addresses";
        addHeadersWithAuth();

        RequestParams params = new RequestParams();
        params.put("name", name);
        params.put("raw_address", rawAddress);
        params.put("address", address);
        // Unit type and unit id are sent together or not at all: both must be non-empty, e.g. Apt
        // with 4B sends both, while Apt with an empty id sends neither.
        if ((unitType != null) && (unitType.length() > 0) && (unitId != null) && (unitId.length() > 0))
        {
            params.put("unit_type", unitType);
            params.put("unit_id", unitId);
        }
        // addressComponentsJSON travels as one string field; it is not parsed or checked here.
        params.put("address_components", addressComponentsJSON);

        LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler()
        {
            @Override
            public void onStart()
            {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish()
            {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                // The reply is the new address, mapped from the root into UserShippingData.
                UserShippingData data = GardetraJSONParser.getGardetraObject(response, null, UserShippingData.class);
                resultHandler.handleSuccess(data);
            }

            @Override
            public void onHandleFailure(RequestError error)
            {
                GardetraUtils.logd(TAG, "onFailure add user shipping address: " + error);
                // Errors are passed on as objects, not messages, to match the abstract methods of
                // ShippingAddressResultHandler.
                resultHandler.handleFailure(error);
            }

            @Override
            public void onHandleValidationFailure(ValidationError error)
            {
                GardetraUtils.logd(TAG, "onFailure add user shipping address: " + error);
                resultHandler.handleValidationFailure(error);
            }
        };

        client.post(context, url, params, handler);
    }

    public static void deleteUserShippingAddress(Context context, final DefaultResponseHandler resultHandler,
            final int addressId) throws Exception
    {
        String url = getBaseURL() + "/user/shipping_addresses/" + addressId;
        addHeadersWithAuth();

        JsonHttpResponseHandler handler = buildDefaultResponseHandler(resultHandler);

        // A null params argument sends the DELETE with no query string.
        client.delete(context, url, null, handler);
    }

    public static void getUserMeetupAddresses(Context context, final MeetupAddressesResultHandler resultHandler)
            throws Exception
    {
        // Lists the saved meetup addresses from the results array of the reply.
        String url = getBaseURL() + "/user/meetup_addresses";
        addHeadersWithAuth();

        LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler()
        {
            @Override
            public void onStart()
            {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish()
            {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                UserMeetupData[] meetupAddresses = GardetraJSONParser.getArrayOfGardetraObject(response, "results",
                        UserMeetupData.class);
                resultHandler.handleSuccess(meetupAddresses);
            }

            @Override
            public void onHandleFailure(RequestError error)
            {
                GardetraUtils.logd(TAG, "onFailure get user meetup addresses: " + error);
                resultHandler.handleFailure(error.getMessage());
            }

            @Override
            public void onHandleValidationFailure(ValidationError error)
            {
                GardetraUtils.logd(TAG, "onFailure get user meetup addresses: " + error);
                resultHandler.handleFailure(error.getMessage());
            }
        };

        client.get(context, url, null, handler);
    }

    public static void addUserMeetupAddress(Context context, final MeetupAddressResultHandler resultHandler,
            String address, String description) throws Exception
    {
        // Creates a meetup address from the address text and a description; the reply is the
        // stored record.
        String url = getBaseURL() + "/user/meetup_addresses";
        addHeadersWithAuth();

        RequestParams params = new RequestParams();
        params.put("address", address);
        params.put("description", description);

        LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler()
        {
            @Override
            public void onStart()
            {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish()
            {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                UserMeetupData data = GardetraJSONParser.getGardetraObject(response, null, UserMeetupData.class);
                resultHandler.handleSuccess(data);
            }

            @Override
            public void onHandleFailure(RequestError error)
            {
                GardetraUtils.logd(TAG, "onFailure add user meetup address: " + error);
                resultHandler.handleFailure(error.getMessage());
            }

            @Override
            public void onHandleValidationFailure(ValidationError error)
            {
                GardetraUtils.logd(TAG, "onFailure add user meetup address: " + error);
                resultHandler.handleFailure(error.getMessage());
            }
        };

        client.post(context, url, params, handler);
    }

    public static void updateUserMeetupAddress(Context context, final MeetupAddressResultHandler resultHandler,
            int addressId, String address, String description) throws Exception
    {
        // The same two fields as addUserMeetupAddress, sent by PUT to the address's own URL to
        // replace them.
        String url = getBaseURL() + "/user/meetup_addresses/" + addressId;
        addHeadersWithAuth();

        RequestParams params = new RequestParams();
        params.put("address", address);
        params.put("description", description);

        LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler()
        {
            @Override
            public void onStart()
            {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish()
            {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                UserMeetupData data = GardetraJSONParser.getGardetraObject(response, null, UserMeetupData.class);
                resultHandler.handleSuccess(data);
            }

            @Override
            public void onHandleFailure(RequestError error)
            {
                GardetraUtils.logd(TAG, "onFailure update user meetup address: " + error);
                resultHandler.handleFailure(error.getMessage());
            }

            @Override
            public void onHandleValidationFailure(ValidationError error)
            {
                GardetraUtils.logd(TAG, "onFailure update user meetup address: " + error);
                resultHandler.handleFailure(error.getMessage());
            }
        };

        client.put(context, url, params, handler);
    }

    public static void deleteUserMeetupAddress(Context context, final DefaultResponseHandler resultHandler,
            final int addressId) throws Exception
    {
        String url = getBaseURL() + "/user/meetup_addresses/" + addressId;
        addHeadersWithAuth();

        JsonHttpResponseHandler handler = buildDefaultResponseHandler(resultHandler);

        client.delete(context, url, null, handler);
    }

    public static void getUserPhoneNumbers(Context context, final PhoneNumbersResultHandler resultHandler)
            throws Exception
    {
        // Lists the saved phone numbers from the results array of the reply.
        String url = getBaseURL() + "/user/phone_numbers";
        addHeadersWithAuth();

        LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler()
        {
            @Override
            public void onStart()
            {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish()
            {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                UserPhoneData[] phoneNumbers = GardetraJSONParser.getArrayOfGardetraObject(response, "results",
                        UserPhoneData.class);
                resultHandler.handleSuccess(phoneNumbers);
            }

            @Override
            public void onHandleFailure(RequestError error)
            {
                GardetraUtils.logd(TAG, "onFailure get user phone numbers: " + error);
                resultHandler.handleFailure(error.getMessage());
            }

            @Override
            public void onHandleValidationFailure(ValidationError error)
            {
                GardetraUtils.logd(TAG, "onFailure get user phone numbers: " + error);
                resultHandler.handleFailure(error.getMessage());
            }
        };

        client.get(context, url, null, handler);
    }

    public static void addUserPhoneNumber(Context context, final PhoneNumberResultHandler resultHandler, String number)
            throws Exception
    {
        String url = getBaseURL() + "/user/phone_numbers";
        addHeadersWithAuth();

        RequestParams params = new RequestParams();
        // The number is sent exactly as entered; a 422 reply comes back to the caller as a message
        // through handleFailure.
        params.put("number", number);

        LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler()
        {
            @Override
            public void onStart()
            {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish()
            {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                UserPhoneData data = GardetraJSONParser.getGardetraObject(response, null, UserPhoneData.class);
                resultHandler.handleSuccess(data);
            }

            @Override
            public void onHandleFailure(RequestError error)
            {
                GardetraUtils.logd(TAG, "onFailure add user phone number: " + error);
                resultHandler.handleFailure(error.getMessage());
            }

            @Override
            public void onHandleValidationFailure(ValidationError error)
            {
                GardetraUtils.logd(TAG, "onFailure add user phone number: " + error);
                resultHandler.handleFailure(error.getMessage());
            }
        };

        client.post(context, url, params, handler);
    }

    public static void updateUserPhoneNumber(Context context, final PhoneNumberResultHandler resultHandler, int id,
            String number) throws Exception
    {
        // PUT replaces the number stored under this id.
        String url = getBaseURL() + "/user/phone_numbers/" + id;
        addHeadersWithAuth();

        RequestParams params = new RequestParams();
        params.put("number", number);

        LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler()
        {
            @Override
            public void onStart()
            {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish()
            {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                UserPhoneData data = GardetraJSONParser.getGardetraObject(response, null, UserPhoneData.class);
                resultHandler.handleSuccess(data);
            }

            @Override
            public void onHandleFailure(RequestError error)
            {
                GardetraUtils.logd(TAG, "onFailure update user phone number: " + error);
                resultHandler.handleFailure(error.getMessage());
            }

            @Override
            public void onHandleValidationFailure(ValidationError error)
            {
                GardetraUtils.logd(TAG, "onFailure update user phone number: " + error);
                resultHandler.handleFailure(error.getMessage());
            }
        };

        client.put(context, url, params, handler);
    }

    public static void deleteUserPhoneNumber(Context context, final DefaultResponseHandler resultHandler, final int id)
            throws Exception
    {
        String url = getBaseURL() + "/user/phone_numbers/" + id;
        addHeadersWithAuth();

        JsonHttpResponseHandler handler = buildDefaultResponseHandler(resultHandler);

        client.delete(context, url, null, handler);
    }

    // Post Auction

    private static JsonHttpResponseHandler buildPostAuctionHandler(final PostAuctionResultHandler resultHandler)
    {
        // Shared by every call that reads or changes the post-auction state: the reply is always
        // mapped into PostAuctionData, and both failure kinds reach the caller as a message
        // string.
        LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler()
        {
            @Override
            public void onStart()
            {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish()
            {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                GardetraUtils.logd(TAG, "onSuccess post-auction: " + response);
                PostAuctionData data = GardetraJSONParser.getGardetraObject(response, null, PostAuctionData.class);
                resultHandler.handleSuccess(data);
            }

            @Override
            public void onHandleFailure(RequestError error)
            {
                GardetraUtils.logd(TAG, "onFailure post-auction: " + error);
                resultHandler.handleFailure(error.getMessage());
            }

            @Override
            public void onHandleValidationFailure(ValidationError error)
            {
                GardetraUtils.logd(TAG, "onFailure post-auction: " + error);
                resultHandler.handleFailure(error.getMessage());
            }
        };

        return handler;
    }

    public static void getPostAuction(Context context, final PostAuctionResultHandler resultHandler, final int auctionId)
            throws Exception
    {
        // GET of the post-auction state; include[activities]=5 is sent, the same value
        // setPostAuction adds to every state change.
        JsonHttpResponseHandler handler = buildPostAuctionHandler(resultHandler);

        String url = getBaseURL() + "/auctions/" + auctionId + "/post_auction";
        addHeadersWithAuth();

        RequestParams params = new RequestParams();
        Map<String, String> paramsAjax = new HashMap<String, String>();
        paramsAjax.put("activities", "5");
        params.put("include", paramsAjax);

        client.get(context, url, params, handler);
    }

    private static void setPostAuction(Context context, final PostAuctionResultHandler resultHandler, String url,
            RequestParams params) throws Exception
    {
        // Every post-auction state change funnels through here as a PUT to the given URL, and the
        // reply is the new PostAuctionData.
        JsonHttpResponseHandler handler = buildPostAuctionHandler(resultHandler);

        // Headers are set here, so callers such as markSent that do not set them still send a
        // signed request; callers that already did just have the same values written again.
        addHeadersWithAuth();

        // A null params argument is replaced with an empty set, so include[activities] can always
        // be added.
        if (params == null)
            params = new RequestParams();

        Map<String, String> paramsAjax = new HashMap<String, String>();
        paramsAjax.put("activities", "5");
        params.put("include", paramsAjax);

        client.put(context, url, params, handler);
    }

    public static void requestLocalPickup(Context context, final PostAuctionResultHandler resultHandler,
            final int auctionId) throws Exception
    {
        // No body beyond the include map; the action is named by the URL alone.
        String url = getBaseURL() + "/auctions/" + auctionId + "/request_meetup";
        setPostAuction(context, resultHandler, url, null);
    }

    public static void cancelLocalPickup(Context context, final PostAuctionResultHandler resultHandler,
            final int auctionId) throws Exception
    {
        String url = getBaseURL() + "/auctions/" + auctionId + "/cancel_meetup";
        setPostAuction(context, resultHandler, url, null);
    }

    public static void sendShippingAddress(Context context, final PostAuctionResultHandler resultHandler,
            final int auctionId, final int shippingAddressId) throws Exception
    {
        String url = getBaseURL() + "/auctions/" + auctionId + "/send_shipping_address";
        addHeadersWithAuth();

        RequestParams params = new RequestParams();
        // A positive id sends shipping_address_id; 0 or below sends no_address_required=true
        // instead, e.g. 0 tells the server that no address is needed.
        if (shippingAddressId > 0)
            params.put("shipping_address_id", "" + shippingAddressId);
        else
            params.put("no_address_required", "true");

        setPostAuction(context, resultHandler, url, params);
    }

    public static void sendMeetupAddress(Context context, final PostAuctionResultHandler resultHandler,
            final int auctionId, final int meetupAddressId, final int phoneNumberId) throws Exception
    {
        String url = getBaseURL() + "/auctions/" + auctionId + "/send_meetup_info";
        addHeadersWithAuth();

        RequestParams params = new RequestParams();
        // The same rule for the meetup address: a positive id is sent, otherwise
        // no_address_required=true.
        if (meetupAddressId > 0)
            params.put("meetup_address_id", "" + meetupAddressId);
        else
            params.put("no_address_required", "true");

        // The phone number is optional and is sent only for a positive id.
        if (phoneNumberId > 0)
            params.put("phone_number_id", "" + phoneNumberId);

        setPostAuction(context, resultHandler, url, params);
    }

    public static void markReceived(Context context, final PostAuctionResultHandler resultHandler, final int auctionId)
            throws Exception
    {
        String url = getBaseURL() + "/auctions/" + auctionId + "/mark_received";
        setPostAuction(context, resultHandler, url, null);
    }

    public static void markSent(Context context, final PostAuctionResultHandler resultHandler, final int auctionId)
            throws Exception
    {
        // Marks the item sent without tracking details by passing null for both.
        markSent(context, resultHandler, auctionId, null, null);
    }

    public static void markSent(Context context, final PostAuctionResultHandler resultHandler, final int auctionId,
            String trackingNumber, String carrier) throws Exception
    {
        String url = getBaseURL() + "/auctions/" + auctionId + "/mark_sent";

        RequestParams params = new RequestParams();
        // Tracking goes out only when both values are non-null, as tracking[carrier] and
        // tracking[confirmation_number]; with either one null the request carries no tracking at
        // all.
        if ((trackingNumber != null) && (carrier != null))
        {
            Map<String, String> paramsAjax = new HashMap<String, String>();
            paramsAjax.put("carrier", carrier);
            paramsAjax.put("confirmation_number", trackingNumber);
            params.put("tracking", paramsAjax);
        }

        setPostAuction(context, resultHandler, url, params);
    }

    public static void addTracking(Context context, final PostAuctionResultHandler resultHandler, final int auctionId,
            String trackingNumber, String carrier) throws Exception
    {
        // The same tracking fields as markSent, sent to the add_tracking URL.
        String url = getBaseURL() + "/auctions/" + auctionId + "/add_tracking";

        RequestParams params = new RequestParams();
        if ((trackingNumber != null) && (carrier != null))
        {
            Map<String, String> paramsAjax = new HashMap<String, String>();
            paramsAjax.put("carrier", carrier);
            paramsAjax.put("confirmation_number", trackingNumber);
            params.put("tracking", paramsAjax);
        }

        setPostAuction(context, resultHandler, url, params);
    }

    public static void requestRefund(Context context, final PostAuctionResultHandler resultHandler, final int auctionId,
            String reasonId, String reasonDescription) throws Exception
    {
        String url = getBaseURL() + "/auctions/" + auctionId + "/request_refund";
        // reason_id and dispute_message are both put; loopj drops a null String value, so a null
        // description leaves dispute_message out.
        RequestParams params = new RequestParams();
        params.put("reason_id", reasonId);
        params.put("dispute_message", reasonDescription);
        setPostAuction(context, resultHandler, url, params);
    }

    public static void cancelRefundRequest(Context context, final PostAuctionResultHandler resultHandler,
            final int auctionId) throws Exception
    {
        String url = getBaseURL() + "/auctions/" + auctionId + "/cancel_refund_request";
        setPostAuction(context, resultHandler, url, null);
    }

    public static void disputeRefundRequest(Context context, final PostAuctionResultHandler resultHandler,
            final int auctionId, String reasonId, String reasonDescription) throws Exception
    {
        // The same two fields as requestRefund, sent to the dispute_refund_request URL.
        String url = getBaseURL() + "/auctions/" + auctionId + "/dispute_refund_request";
        RequestParams params = new RequestParams();
        params.put("reason_id", reasonId);
        params.put("dispute_message", reasonDescription);
        setPostAuction(context, resultHandler, url, params);
    }

    public static void refund(Context context, final PostAuctionResultHandler resultHandler, final int auctionId)
            throws Exception
    {
        String url = getBaseURL() + "/auctions/" + auctionId + "/refund";
        setPostAuction(context, resultHandler, url, null);
    }

    // Send Feedback

    public static void postAuctionFeedback(Context context, final DefaultResponseHandler resultHandler,
            final int auctionId, FeedbackData.FeedbackRating rating, String feedbackMessage) throws Exception
    {
        // Feedback is posted as a rating code and a comment on the auction.
        String url = getBaseURL() + "/auctions/" + auctionId + "/feedbacks";

        addHeadersWithAuth();

        RequestParams params = new RequestParams();
        // The enum's rating code is sent in decimal, not the enum name.
        params.put("rating", "" + rating.getRatingCode());
        params.put("comment", feedbackMessage);

        JsonHttpResponseHandler handler = buildDefaultResponseHandler(resultHandler);

        client.post(context, url, params, handler);
    }

    // Profile

    private static JsonHttpResponseHandler buildUserProfileHandler(final UserProfileResultHandler resultHandler)
    {
        // Shared by every call whose reply is a user profile; handleSuccess gets the parsed object
        // and the raw JSON text.
        LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler()
        {
            @Override
            public void onStart()
            {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish()
            {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                GardetraUtils.logd(TAG, "onSuccess profile: " + response);
                UserProfileData data = GardetraJSONParser.getGardetraObject(response, null, UserProfileData.class);
                resultHandler.handleSuccess(data, response.toString());
            }

            @Override
            public void onHandleFailure(RequestError error)
            {
                GardetraUtils.logd(TAG, "onFailure profile: " + error);
                resultHandler.handleFailure(error.getMessage());
            }

            @Override
            public void onHandleValidationFailure(ValidationError error)
            {
                GardetraUtils.logd(TAG, "onFailure profile: " + error);
                resultHandler.handleFailure(error.getMessage());
            }
        };

        return handler;
    }

    public static void setAccountEmail(Context context, final StatusResponseHandler resultHandler, String email)
            throws Exception
    {
        String url = getBaseURL() + "/user/email";
        addHeadersWithAuth();

        RequestParams params = new RequestParams();
        // A null email is sent as an empty string so the key is still present in the body.
        params.put("email", email != null ? email : "");

        LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler()
        {
            @Override
            public void onStart()
            {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish()
            {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                GardetraUtils.logd(TAG, "onSuccess edit email: " + response);
                // Only the status field of the reply reaches the caller.
                String status = GardetraJSONParser.getString(response, "status");
                resultHandler.handleSuccess(status);
            }

            @Override
            public void onHandleFailure(RequestError error)
            {
                GardetraUtils.logd(TAG, "onFailure edit email: " + error);
                resultHandler.handleFailure(error.getMessage());
            }

            @Override
            public void onHandleValidationFailure(ValidationError error)
            {
                GardetraUtils.logd(TAG, "onFailure edit email: " + error);
                resultHandler.handleFailure(error.getMessage());
            }
        };

        client.put(context, url, params, handler);
    }

    public static void setAccountPassword(Context context, final UserProfileResultHandler resultHandler,
                                          String currentPassword, String newPassword, String confirmation) throws Exception {
        String url = getBaseURL() + "/user/change_password";
        addHeadersWithAuth();
        RequestParams params = new RequestParams();
        // Each null becomes an empty string, so all three keys always reach the server.
        params.put("current_password", currentPassword == null ? "" : currentPassword);
        params.put("new_password", newPassword == null ? "" : newPassword);
        params.put("new_password_confirmation", confirmation == null ? "" : confirmation);

        JsonHttpResponseHandler responseHandler = buildUserProfileHandler(resultHandler);

        client.put(context, url, params, responseHandler);
    }

    public static void setAccountProfileName(Context context, UserProfileResultHandler resultHandler,
                                             String firstName, String lastName) throws Exception {
        String url = getBaseURL() + "/user";
        addHeadersWithAuth();
        RequestParams params = new RequestParams();
        // Each name is sent only when non-null, so one call can change one name and leave the
        // other key out.
        if (firstName != null)
            params.put("first_name", firstName);
        if (lastName != null)
            params.put("last_name", lastName);

        JsonHttpResponseHandler responseHandler = buildUserProfileHandler(resultHandler);

        client.put(context, url, params, responseHandler);
    }

    public static void setAccountProfileGender(Context context, UserProfileResultHandler resultHandler,
                                               boolean male) throws Exception {
        String url = getBaseURL() + "/user";
        addHeadersWithAuth();
        RequestParams params = new RequestParams();
        // The boolean maps to the codes m and f; there is no third value.
        params.put("gender", male ? "m" : "f");

        JsonHttpResponseHandler responseHandler = buildUserProfileHandler(resultHandler);

        client.put(context, url, params, responseHandler);
    }

    public static void setAccountProfileBirthdate(Context context, UserProfileResultHandler resultHandler,
                                                  int year, int month, int day) throws Exception {
        String url = getBaseURL() + "/user";
        addHeadersWithAuth();
        RequestParams params = new RequestParams();

        // Zero-padded year-month-day, e.g. 1990, 3 and 7 give 1990-03-07. The month is printed as
        // given, so a Calendar month, which counts January as 0, needs one added first.
        params.put("birthdate", String.format("%04d-%02d-%02d", year, month, day));

        JsonHttpResponseHandler responseHandler = buildUserProfileHandler(resultHandler);

        client.put(context, url, params, responseHandler);
    }

    public static void setAccountAvatar(Context context, UserProfileResultHandler resultHandler,
                                        String filePath, String fileType) throws Exception {
        String url = getBaseURL() + "/user/avatar";
        addHeadersWithAuth();
        RequestParams params = new RequestParams();
        // Multipart upload as with listing images: fileType is the part's content type, and a
        // missing file throws FileNotFoundException before the request is queued.
        File file = new File(filePath);
        params.put("avatar_data", new FileInputStream(file),
                file.getName(), fileType);

        JsonHttpResponseHandler responseHandler = buildUserProfileHandler(resultHandler);
        client.post(context, url, params, responseHandler);
    }

    public static void setDeviceToken(Context context, DefaultResponseHandler resultHandler,
                                      String token) throws Exception{

        String url = getBaseURL() + "/user/push_token";
        // Registers the push token for the signed-in user with PUT.
        addHeadersWithAuth();
        RequestParams params = new RequestParams();
        params.put("token", token);
        JsonHttpResponseHandler responseHandler = buildDefaultResponseHandler(resultHandler);
        client.put(context, url, params, responseHandler);
    }

    public static void removeDeviceToken(Context context, DefaultResponseHandler resultHandler,
                                      String token) throws Exception{

        String url = getBaseURL() + "/user/push_token";
        // Unlike setDeviceToken, this adds headers without auth.
        AsyncHttpClient client = addHeaders();
        // The token goes in the query string of the DELETE, through the overload that takes null
        // headers and the params.
        RequestParams params = new RequestParams();
        params.put("token", token);
        JsonHttpResponseHandler responseHandler = buildDefaultResponseHandler(resultHandler);
        client.delete(context, url, null, params, responseHandler);
    }

    public static void getCurrentUserProfile(Context context, UserProfileResultHandler resultHandler
                                            ) throws Exception {
        String url = getBaseURL() + "/user";
        addHeadersWithAuth();
        JsonHttpResponseHandler responseHandler = buildUserProfileHandler(resultHandler);
        RequestParams params = new RequestParams();
        // Asks for badges, the current user's view and stats in the profile reply.
        HashMap<Object, Object> includes = new HashMap<Object, Object>();
        includes.put("badges", "true");
        includes.put("current_user", "true");
        includes.put("stats", "true");
        params.put("include", includes);
        client.get(context, url, params, responseHandler);
    }

    public abstract static class BadgeDetailsResponseHandler extends ResponseHandler {
        public abstract void handleSuccess(BadgeData badge);
    }

    public static void getBadgeDetails(Context context,
            final BadgeDetailsResponseHandler resultHandler, int userId, String badgeId) {
        // Fetches one badge assignment of a user, keyed by user id and badge id in the path.
        String url = getBaseURL() + "/users/" + userId + "/badge_assignments/"
                + badgeId;
        // A plain JsonHttpResponseHandler with no failure override, so the caller gets
        // handleFinish but no failure call, and LTJsonHttpResponseHandler's status routing does
        // not apply.
        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    JSONObject json) {
                GardetraUtils.logd(TAG, "onSuccess badge details: " + json);
                BadgeData badge = GardetraJSONParser.getGardetraObject(json, null,
                        BadgeData.class);
                resultHandler.handleSuccess(badge);
            }
        };
        client.get(context, url, responseHandler);
    }

    public static void getUserProfile(Context context, UserProfileResultHandler resultHandler,
                                      int userId) {
        // A user id of 0 or below sends nothing and calls none of the handler's methods, not even
        // handleStart or handleFinish.
        if (userId > 0) {
            String url = getBaseURL() + "/users/" + userId;
            addHeadersWithAuth();
            JsonHttpResponseHandler responseHandler = buildUserProfileHandler(resultHandler);
            RequestParams params = new RequestParams();
            HashMap<Object, Object> includes = new HashMap<Object, Object>();
            includes.put("badges", "true");
            includes.put("current_user", "true");
            includes.put("stats", "true");
            params.put("include", includes);
            client.get(context, url, params, responseHandler);
        }
    }

    public static void fanUser(Context context, DefaultResponseHandler resultHandler,
                               int userId) throws Exception {
        // Fanning is a PUT with no body; unfanUser sends DELETE to the same URL.
        String url = getBaseURL() + "/users/" + userId + "/fan";
        addHeadersWithAuth();
        JsonHttpResponseHandler responseHandler = buildDefaultResponseHandler(resultHandler);

        client.put(context, url, null, responseHandler);
    }

    public static void unfanUser(Context context, DefaultResponseHandler resultHandler,
                                 int userId) throws Exception {
        String url = getBaseURL() + "/users/" + userId + "/fan";
        addHeadersWithAuth();
        JsonHttpResponseHandler responseHandler = buildDefaultResponseHandler(resultHandler);

        client.delete(context, url, responseHandler);
    }

    public static void blockUser(Context context, DefaultResponseHandler resultHandler,
                               int userId) throws Exception {
        // Blocking follows the same PUT and DELETE pair as fanning, on the block URL.
        String url = getBaseURL() + "/users/" + userId + "/block";
        addHeadersWithAuth();
        JsonHttpResponseHandler responseHandler = buildDefaultResponseHandler(resultHandler);

        client.put(context, url, null, responseHandler);
    }

    public static void unblockUser(Context context, DefaultResponseHandler resultHandler,
                                 int userId) throws Exception {
        String url = getBaseURL() + "/users/" + userId + "/block";
        addHeadersWithAuth();
        JsonHttpResponseHandler responseHandler = buildDefaultResponseHandler(resultHandler);

        client.delete(context, url, responseHandler);
    }

    /**
     * Receives shareable text with the link already built in, taken from the text_with_link field.
     */
    public abstract static class ReferralLinkResponseHander extends ResponseHandler {
        public abstract void handleSuccess(String referralLink);
    }

    public static void getReferralLink(Context context, ReferralLinkResponseHander resultHandler,
                                       int auctionId) throws Exception {
        // The link belongs to one auction and to the signed-in user.
        String url = getBaseURL() + "/auctions/" + auctionId + "/referral_link";
        addHeadersWithAuth();
        LTJsonHttpResponseHandler responseHandler = new LTJsonHttpResponseHandler() {
            @Override
            public void onStart() {
                resultHandler.handleStart();
            }
            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                String text = GardetraJSONParser.getString(json, "text_with_link");
                resultHandler.handleSuccess(text);
            }

            @Override
            public void onHandleFailure(RequestError error) {
                resultHandler.handleFailure(error.getMessage());
            }
        };
        client.get(context, url, responseHandler);
    }

    /**
     * Restates the lifecycle methods and handleFailure(RequestError) as abstract, so every
     * implementer must handle start, finish and errors.
     */
    public abstract static class ReferralInfoHandler extends ResponseHandler {
        public abstract void handleSuccess(ReferralInfo referralInfo);
        public abstract void handleStart();
        public abstract void handleFinish();
        public abstract void handleFailure(RequestError error);
    }

    public static void getReferralInfo(final ReferralInfoHandler resultHandler) throws Exception {
        // Takes no context, so the request is tied to the application instance on a new signed
        // client, and cancelRequest with an activity does not reach it.
        String url = getBaseURL() + "/user/referral_code";
        LTJsonHttpResponseHandler responseHandler = new LTJsonHttpResponseHandler() {
            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                // The object is built from the JSON text, then its sharing contents map is filled
                // separately by GardetraJSONParser.getSharingContents from the same reply.
                ReferralInfo info = (ReferralInfo) GardetraUtils.getObjectFromJson(json.toString(), ReferralInfo.class);
                info.setSharingContentsMap(GardetraJSONParser.getSharingContents(json));
                resultHandler.handleSuccess(info);
            }

            @Override
            public void onHandleFailure(RequestError error) {
                resultHandler.handleFailure(error);
            }
        };
        AsyncHttpClient client = addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)));
        client.get(GardetraApplication.getInstance(),
                url, responseHandler);
    }

    public abstract static class RatesResultHandler extends ResponseHandler {
        public abstract void handleSuccess(CreditBuyInfo successInfo);
    }

    public static void getVerificationRates(final RatesResultHandler resultHandler)
            throws Exception {
        // Reads verification rates; the request itself goes out on the new signed client built
        // below.
        String url = getBaseURL() + "/purchases/rates";
        addHeadersWithAuth();
        LTJsonHttpResponseHandler responseHandler = new LTJsonHttpResponseHandler() {
            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                GardetraUtils.logd(TAG, "onSuccess credit rates: " + json);
                // The rates map into CreditBuyInfo, the same type getPurchaseRates returns.
                CreditBuyInfo info = GardetraJSONParser.getGardetraObject(json, null, CreditBuyInfo.class);
                resultHandler.handleSuccess(info);
            }

            @Override
            public void onHandleFailure(RequestError error) {
                GardetraUtils.logd(TAG, "onFailure credit rates: " + error);
                resultHandler.handleFailure(error.getMessage());
            }
        };
        AsyncHttpClient client = addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)));
        client.get(GardetraApplication.getInstance(),
                url, responseHandler);
    }

    /**
     * A verification purchase succeeds with the updated user profile, so this extends
     * UserProfileResultHandler and adds a failure form with a return code.
     */
    public abstract static class VerificationPurchaseResultHandler extends
            UserProfileResultHandler {
        public abstract void handleFailure(int returnCode, String error);
    }

    public static void payForVerificationWithStripe(Context context,
            final VerificationPurchaseResultHandler resultHandler, String verificationKey,
            int credits, int costCents, String stripeTokenId) throws Exception {
        // Pays for verification in one POST: the key, the credit count, the cost and the processor
        // token all go as form fields.
        String url = getBaseURL() + "/purchases";
        addHeadersWithAuth();
        RequestParams params = new RequestParams();
        params.put("uuid", verificationKey);
        params.put("credits", credits + "");
        // costCents is a whole number of cents, e.g. 499 for a price of 4.99, sent in decimal.
        params.put("cost_cents", costCents + "");
        // Bracketed names are sent as written, so the server reads payment as a nested object
        // holding processor and stripe_token.
        params.put("payment[processor]", "stripe");
        params.put("payment[stripe_token]", stripeTokenId);
        LTJsonHttpResponseHandler responseHandler = new LTJsonHttpResponseHandler() {
            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                GardetraUtils.logd(TAG, "onSuccess stripe purchase: " + json);
                UserProfileData userProfileData = GardetraJSONParser.getGardetraObject(json, null,
                        UserProfileData.class);
                // The purchase reply is the updated profile, handed over with its raw text.
                resultHandler.handleSuccess(userProfileData, json.toString());
            }

            @Override
            public void onHandleFailure(RequestError error) {
                GardetraUtils.logd(TAG, "onSuccess stripe purchase: " + error);
                resultHandler.handleFailure(error.getMessage());
            }

            @Override
            public void onHandleValidationFailure(ValidationError error) {
                GardetraUtils.logd(TAG, "onSuccess stripe purchase: " + error);
                resultHandler.handleFailure(error.getMessage());
            }
        };
        client.post(context, url, params, responseHandler);
    }

    public static void getPurchaseRates(final RatesResultHandler resultHandler)
            throws Exception {
        // Uses the shared client, unlike getVerificationRates, and the application instance as the
        // context.
        String url = getBaseURL() + "/credits/buy";
        addHeadersWithAuth();
        LTJsonHttpResponseHandler responseHandler = new LTJsonHttpResponseHandler() {
            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                CreditBuyInfo info = GardetraJSONParser.getGardetraObject(json, null, CreditBuyInfo.class);
                resultHandler.handleSuccess(info);
            }

            @Override
            public void onHandleFailure(RequestError error) {
                GardetraUtils.logd(TAG, "onFailure credit rates: " + error);
                resultHandler.handleFailure(error.getMessage());
            }
        };
        client.get(GardetraApplication.getInstance(),
                url, responseHandler);
    }

    public abstract static class BuyOrderHandler extends
            ResponseHandler {
        public abstract void handleSuccess(int orderId, int refreshInterval, int maxWait);
        public abstract void handleFailure(int returnCode, String error);
    }

    public static void payForCreditPurchaseWithStripe(Context context,
            final BuyOrderHandler resultHandler, int rate, String rateTime, String rateHash, int credits,
                                                      String stripeTokenId) throws Exception {
        // Posts a credit purchase to the same URL that getPurchaseRates reads from.
        String url = getBaseURL() + "/credits/buy";
        addHeadersWithAuth();
        RequestParams params = new RequestParams();
        // rate, rate_time and rate_hash are sent back as the caller gives them; verification is
        // always sent as false here.
        params.put("rate", "" + rate);
        params.put("rate_time", rateTime);
        params.put("rate_hash", rateHash);
        params.put("credits", "" + credits);
        params.put("processor", "stripe");
        params.put("verification", "false");

        // The processor token goes out as processor_params[token] through the nested map.
        HashMap<Object, Object> ppParams = new HashMap<Object, Object>();
        ppParams.put("token", stripeTokenId);
        params.put("processor_params", ppParams);

        LTJsonHttpResponseHandler responseHandler = new LTJsonHttpResponseHandler() {
            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                GardetraUtils.logd(TAG, "onSuccess stripe purchase: " + json);
                // Each value comes from GardetraJSONParser.getInt; whatever it returns for a missing
                // key is passed straight to the handler.
                int orderId = GardetraJSONParser.getInt(json, "order_id");
                int interval = GardetraJSONParser.getInt(json, "refresh_interval");
                int maxWait = GardetraJSONParser.getInt(json, "max_wait");
                // The order id, refresh interval and maximum wait are handed over together;
                // getPurchaseOrderStatus takes the same order id.
                resultHandler.handleSuccess(orderId, interval, maxWait);
            }

            @Override
            public void onHandleFailure(RequestError error) {
                GardetraUtils.logd(TAG, "onFailure stripe purchase: " + error);
                resultHandler.handleFailure(error.getMessage());
            }

            @Override
            public void onHandleValidationFailure(ValidationError error) {
                GardetraUtils.logd(TAG, "onFailure stripe purchase: " + error);
                resultHandler.handleFailure(error.getMessage());
            }
        };
        client.post(context, url, params, responseHandler);
    }

    public abstract static class BuyOrderStatusHandler extends ResponseHandler {
        public abstract void handleSuccess(int orderId, String state, String message);
        public abstract void handleFailure(int statusCode, String message);
    }

    public static void getPurchaseOrderStatus(Context context, final BuyOrderStatusHandler resultHandler,
                                                    int orderId) throws Exception {
        // Reads one purchase order's state by its id.
        String url = getBaseURL() + "/credits/buy/" + orderId;
        addHeadersWithAuth();
        LTJsonHttpResponseHandler responseHandler = new LTJsonHttpResponseHandler() {
            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                GardetraUtils.logd(TAG, "onSuccess order status: " + json);
                // id, state and message are read from the top level of the reply.
                int id = GardetraJSONParser.getInt(json, "id");
                String state = GardetraJSONParser.getString(json, "state");
                String message = GardetraJSONParser.getString(json, "message");
                resultHandler.handleSuccess(id, state, message);
            }

            @Override
            public void onHandleFailure(int statusCode, Header[] headers, String error, Throwable t) {
                GardetraUtils.logd(TAG, "onFailure stripe purchase: " + error);
                // Within this override a SocketTimeoutException returns early without calling the
                // handler; any other failure passes the status code and the body text on.
                if (t instanceof SocketTimeoutException)
                    return;
                resultHandler.handleFailure(statusCode, error);
            }
        };
        client.get(context, url, responseHandler);
    }


    public abstract static class OffersResultHandler extends ResponseHandler {
        public abstract void handleSuccess(String response, GardetraOffer[] offers);
    }

    public static void getOffers(Context context,
                                 final OffersResultHandler resultHandler) throws Exception {
        // Offers come back as a top-level JSON array, so the JSONArray form of onSuccess is
        // overridden, and the raw text is passed along with the parsed offers.
        String url = getBaseURL() + "/offers";
        addHeadersWithAuth();
        RequestParams params = new RequestParams();

        LTJsonHttpResponseHandler listener = new LTJsonHttpResponseHandler() {
            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray json) {
                // A null path maps each element of the root array to GardetraOffer.
                GardetraOffer[] offers = GardetraJSONParser.getArrayOfGardetraObject(json, null, GardetraOffer.class);
                resultHandler.handleSuccess(json.toString(), offers);
            }

            @Override
            public void onHandleFailure(RequestError error) {
                GardetraUtils.logd(TAG, "onFailure offers: " + error);
            }
        };
        client.get(context, url, params, listener);
    }

    /**
     * GET UNREAD MESSAGE COUNT
     */
    public static void getUserUnreadMessageCount(Context context,
            final UnreadMsgHandler resultHandler) throws Exception {
        // Reads the profile with only stats included and keeps just the unread message count.
        String url = getBaseURL() + "/user";
        addHeadersWithAuth();

        RequestParams params = new RequestParams();
        HashMap<Object, Object> includes = new HashMap<Object, Object>();
        includes.put("stats", "true");
        params.put("include", includes);

        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                // optJSONObject and optInt give null and 0 for missing keys, so a reply without
                // stats yields a count of 0 rather than an error.
                JSONObject stats = json.optJSONObject("stats");
                int unreadCount = 0;
                if (stats != null) {
                    unreadCount = stats.optInt("unread_messages_count");
                }
                resultHandler.handleSuccess(unreadCount);
            }
        };
        client.get(context, url, params, responseHandler);
    }

    public abstract static class MessageListResultHandler extends ResponseHandler {
        public abstract void handleSuccess(int unreadMessageCount, JSONArray messages,
                                           int total, int nextTotal, int previousTotal, JSONObject nextParams);
    }

    /**
     * GET PRIVATE MESSAGE CONVERSATIONS
     *
     * @param nextParams - parsed {@link JSONObject}. Use addToParams(params, nextParams)
     *                     to stuff next page params for api call
     */
    public static void getUserMessageInbox(Context context,
                                           MessageListResultHandler resultHandler, JSONObject nextParams) throws Exception {
        // Conversation list; nextParams is the next object from an earlier page and is copied in
        // before the include map.
        String url = getBaseURL() + "/user/conversations";
        addHeadersWithAuth();
        JsonHttpResponseHandler responseHandler
                = buildMessageListHandler(resultHandler);

        RequestParams params;
        if (nextParams != null) {
            params = new RequestParams();
            addToParams(params, nextParams);
        } else {
            params = new RequestParams();
        }

        // recent_messages and auction_details ask the server to fill those parts of each
        // conversation entry.
        HashMap<String, String> includes = new HashMap<String, String>();
        includes.put("recent_messages", "1");
        includes.put("auction_details", "true");
        params.put("include", includes);

        client.get(context, url, params, responseHandler);
    }

    private static JsonHttpResponseHandler buildMessageListHandler(
            final MessageListResultHandler resultHandler) {
        // Message lists add an unread count from metadata.unreads_count to the usual pagination
        // values, and pass the results array raw.
        return new LTJsonHttpResponseHandler() {
            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                GardetraUtils.logd(TAG, "onSuccess messages: " + json);
                // Dotted paths are resolved by GardetraJSONParser into nested metadata.pagination
                // fields.
                int total = GardetraJSONParser.getInt(json, "metadata.pagination.total");
                int nextTotal = GardetraJSONParser.getInt(json, "metadata.pagination.next_total");
                int prevTotal = GardetraJSONParser.getInt(json, "metadata.pagination.previous_total");
                JSONObject nextParams = GardetraJSONParser.getGardetraObject(json, "metadata.pagination.next", JSONObject.class);
                int unreadCount = GardetraJSONParser.getInt(json, "metadata.unreads_count");
                GardetraUtils.logd(TAG, "unread messages: " + unreadCount);
                JSONArray messages = json.optJSONArray("results");
                resultHandler.handleSuccess(unreadCount, messages, total, nextTotal, prevTotal, nextParams);
            }

            @Override
            public void onHandleFailure(RequestError error) {
                GardetraUtils.logd(TAG, "onFailure messages: " + error);
            }
        };
    }

	public static void getUserConversation(Context activityContext, final ConversationResultHandler resultHandler, int conversationId) throws Exception {

		// One conversation by id, with the same include map as the inbox.
		String url = getBaseURL() + "/user/conversations/" + conversationId;

		addHeadersWithAuth();
		RequestParams params = new RequestParams();

		Map<String, String> includeMap = new HashMap<String, String>();
		includeMap.put("recent_messages", "1");
		includeMap.put("auction_details", "true");
		params.put("include", includeMap);

		LTJsonHttpResponseHandler responseHandler = new LTJsonHttpResponseHandler() {
			@Override
			public void onStart() {
				resultHandler.handleStart();
			}
			@Override
			public void onFinish() {
				resultHandler.handleFinish();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				GardetraUtils.logd(TAG, "onSuccess user conversation: " + response);
				
				// The whole reply maps into ConversationData.
				ConversationData result = GardetraJSONParser.getGardetraObject(response, null, ConversationData.class);
				
				resultHandler.handleSuccess(result);
			}
		};

		client.get(activityContext, url, params, responseHandler);
	}

	public static void getAuctionConversationMessages(Context activityContext, final ConversationMessagesResultHandler resultHandler, int auctionId, final JSONObject filterParams) throws Exception {

		// Activity feed of one auction, delivered as conversation messages through
		// ConversationMessagesResultHandler.
		String url = getBaseURL() + "/auctions/" + auctionId + "/activities";

		addHeadersWithAuth();
		RequestParams params;

		// filterParams are copied first, and order=DESC is added after them with add, which
		// collects the value under the key rather than replacing a single string as put does.
		if(filterParams != null) {
			params = new RequestParams();
			addToParams(params, filterParams);
		} else {
			params = new RequestParams();
		}

		//request descending order
		params.add("order", "DESC");

		JsonHttpResponseHandler jsonHandler = buildConversationMessagesHandler(resultHandler);

		client.get(activityContext, url, params, jsonHandler);
	}

	private static JsonHttpResponseHandler buildConversationMessagesHandler(final ConversationMessagesResultHandler resultHandler) {
		// Parses message pages: pagination values plus the results array mapped to
		// GenericMessageData.
		return new LTJsonHttpResponseHandler() {
			@Override
			public void onStart() {
				resultHandler.handleStart();
			}
			@Override
			public void onFinish() {
				resultHandler.handleFinish();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				GardetraUtils.logd(TAG, "onSuccess message: " + response);

				int getTotal = GardetraJSONParser.getInt(response, "metadata.pagination.total");

				int next_total = GardetraJSONParser.getInt(response, "metadata.pagination.next_total");

				int previous_total = GardetraJSONParser.getInt(response, "metadata.pagination.previous_total");

				JSONObject getNext = GardetraJSONParser.getGardetraObject(response, "metadata.pagination.next", JSONObject.class);

				GenericMessageData[] messages = GardetraJSONParser.getArrayOfGardetraObject(response, "results", GenericMessageData.class);

				resultHandler.handleSuccess(messages, getTotal, next_total, previous_total, getNext);
			}

			@Override
			public void onHandleFailure(RequestError error) {
				GardetraUtils.logd(TAG, "onFailure message: " + error);	
			}
		};
	}

	public static void getUserConversationMessages(Context activityContext, final ConversationMessagesResultHandler resultHandler, int conversationId, final JSONObject filterParams) throws Exception {

		// The same request as getAuctionConversationMessages, but for a conversation id under the
		// user's conversations.
		String url = getBaseURL() + "/user/conversations/" + conversationId + "/activities";

		addHeadersWithAuth();
		RequestParams params;

		if(filterParams != null) {
			params = new RequestParams();
			addToParams(params, filterParams);
		} else {
			params = new RequestParams();
		}

		//request descending order
		params.add("order", "DESC");

		JsonHttpResponseHandler jsonHandler = buildConversationMessagesHandler(resultHandler);

		client.get(activityContext, url, params, jsonHandler);
	}

	public static void markConversationRead(Context activityContext, final UnreadMsgHandler resultHandler, int id) {
		// Marks a conversation read and returns the unread count the server reports afterwards.
		String url = getBaseURL() + "/user/conversations/" + id + "/read"; 

		addHeadersWithAuth();

		LTJsonHttpResponseHandler responseHandler = new LTJsonHttpResponseHandler() {
			@Override
			public void onStart() {
				resultHandler.handleStart();
			}
			@Override
			public void onFinish() {
				resultHandler.handleFinish();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// optInt with default 0 gives 0 when unread_count is missing.
				int unreadCount = response.optInt("unread_count", 0);
				resultHandler.handleSuccess(unreadCount);
			}
			@Override
			public void onHandleFailure(RequestError error) {
				resultHandler.handleFailure(error.getMessage());
			}
		};

		// An empty RequestParams rather than null, so the PUT has an empty body.
		client.put(activityContext, url, new RequestParams(), responseHandler);
	}

	public static void sendUserMessage(Context activityContext, final MessageResultHandler resultHandler, int user_id, String message, int auction_id, int conversation_id) throws Exception {

		String url = getBaseURL() + "/user/conversations";

		addHeadersWithAuth();
		RequestParams params = new RequestParams();

		//Start setting params in the RequestParams object
		if(user_id > 0) {
			// Each id is sent only when positive: a new conversation names the recipient, while a
			// reply in an existing conversation can pass 0 for the user and give conversation_id
			// instead.
			params.put("recipient_id", "" + user_id);
		}

		params.put("message", message);

		if(auction_id > 0) {
			params.put("auction_id", "" + auction_id);
		}

		if(conversation_id > 0) {
			params.put("conversation_id", "" + conversation_id);
		}
		
		LTJsonHttpResponseHandler responseHandler = new LTJsonHttpResponseHandler() {
			@Override
			public void onStart() {
				resultHandler.handleStart();
			}
			@Override
			public void onFinish() {
				resultHandler.handleFinish();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				GardetraUtils.logd(TAG, "onSuccess user message: " + response);
				
				// The reply is the sent message, mapped into MessageData.
				MessageData result = GardetraJSONParser.getGardetraObject(response, null, MessageData.class);
				
				resultHandler.handleSuccess(result);
			}
			
			@Override
			public void onHandleFailure(RequestError error) {
				GardetraUtils.logd(TAG, "onFailure user message: " + error);
				resultHandler.handleFailure(error.getMessage());
			}

			@Override
			public void onHandleValidationFailure(ValidationError error) {
				GardetraUtils.logd(TAG, "onFailure user message: " + error);
				resultHandler.handleFailure(error.getMessage());
			}
		};

		client.post(activityContext, url, params, responseHandler);
	}

	public static void getCreditTransactions(Context activityContext, final TransactionsResultHandler resultHandler, JSONObject filterParams) throws Exception {

		// Credit transaction history with balances; filterParams, when given, carry the paging
		// values.
		String url = getBaseURL() + "/user/transactions";

		addHeadersWithAuth();
		RequestParams params = new RequestParams();

		if(filterParams != null) {
			addToParams(params, filterParams);
		}

		LTJsonHttpResponseHandler responseHandler = new LTJsonHttpResponseHandler() {
			@Override
			public void onStart() {
				resultHandler.handleStart();
			}
			@Override
			public void onFinish() {
				resultHandler.handleFinish();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				GardetraUtils.logd(TAG, "onSuccess transactions: " + response);

				int getTotal = GardetraJSONParser.getInt(response, "metadata.pagination.total");

				int next_total = GardetraJSONParser.getInt(response, "metadata.pagination.next_total");

				int previous_total = GardetraJSONParser.getInt(response, "metadata.pagination.previous_total");

				JSONObject getNext = GardetraJSONParser.getGardetraObject(response, "metadata.pagination.next", JSONObject.class);

				// Besides pagination, four balance figures and the winning auctions count come
				// from metadata, and the results map to CreditTransaction objects.
				int available = GardetraJSONParser.getInt(response, "metadata.credits.available");

				int balance = GardetraJSONParser.getInt(response, "metadata.credits.balance");

				int pending = GardetraJSONParser.getInt(response, "metadata.credits.pending");

				int onBid = GardetraJSONParser.getInt(response, "metadata.credits.on_bid");

				int winningAuctionsCount = GardetraJSONParser.getInt(response, "metadata.winning_auctions_count");

				CreditTransaction[] transactions = GardetraJSONParser.getArrayOfGardetraObject(response, "results", CreditTransaction.class);

				// The arguments follow the order declared in TransactionsResultHandler: available,
				// balance, pending, on bid, winning count, transactions, then the pagination
				// values.
				resultHandler.handleSuccess(available, balance, pending, onBid, winningAuctionsCount, transactions, getTotal, next_total, previous_total, getNext);
			}

			@Override
			public void onHandleFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
				GardetraUtils.logd(TAG, "onFailure transactions: " + responseString);	
			}
		};

		client.get(activityContext, url, params, responseHandler);
	}

	public static void getNotifications(Context activityContext, final NotificationsResultHandler resultHandler, JSONObject filterParams) throws Exception {

		// Notification list; the reply adds metadata.unseen_count to the pagination values.
		String url = getBaseURL() + "/user/notifications";

		addHeadersWithAuth();
		RequestParams params = new RequestParams();

		if(filterParams != null) {
			addToParams(params, filterParams);
		}

		LTJsonHttpResponseHandler responseHandler = new LTJsonHttpResponseHandler() {
			@Override
			public void onStart() {
				resultHandler.handleStart();
			}
			@Override
			public void onFinish() {
				resultHandler.handleFinish();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				GardetraUtils.logd(TAG, "onSuccess notifications: " + response);

				int getTotal = GardetraJSONParser.getInt(response, "metadata.pagination.total");

				int next_total = GardetraJSONParser.getInt(response, "metadata.pagination.next_total");

				int previous_total = GardetraJSONParser.getInt(response, "metadata.pagination.previous_total");

				JSONObject getNext = GardetraJSONParser.getGardetraObject(response, "metadata.pagination.next", JSONObject.class);

				int unseenCount = GardetraJSONParser.getInt(response, "metadata.unseen_count");
				
				NotificationData[] notifications = GardetraJSONParser.getArrayOfGardetraObject(response, "results", NotificationData.class);

				resultHandler.handleSuccess(unseenCount, notifications, getTotal, next_total, previous_total, getNext);
			}

			@Override
			public void onHandleFailure(RequestError error) {
				GardetraUtils.logd(TAG, "onFailure notifications: " + error);	
			}
		};

		client.get(activityContext, url, params, responseHandler);
	}

	public static void markAsSeenForAllNotifications(Context activityContext, DefaultResponseHandler resultHandler) throws Exception {

		// Marks every notification seen with one PUT and no body.
		String url = getBaseURL() + "/user/notifications/seen";

		addHeadersWithAuth();

		JsonHttpResponseHandler jsonHandler = buildDefaultResponseHandler(resultHandler);

		client.put(activityContext, url, null, jsonHandler);
	}

	public static void markAsReadForNotification(Context activityContext, DefaultResponseHandler resultHandler, int notificationId) throws Exception {

		// Marks one notification read by id.
		String url = getBaseURL() + "/user/notifications/" + notificationId + "/read";

		addHeadersWithAuth();

		JsonHttpResponseHandler jsonHandler = buildDefaultResponseHandler(resultHandler);

		client.put(activityContext, url, null, jsonHandler);
	}

	public static void getModalNotifications(Context activityContext, final ModalNotificationsResultHandler resultHandler) throws Exception {

		// Modal notifications: only the props earned and their sources are read, both under
		// result.props_earned.
		String url = getBaseURL() + "/user/modal_notifications";

		addHeadersWithAuth();
		RequestParams params = new RequestParams();

		LTJsonHttpResponseHandler responseHandler = new LTJsonHttpResponseHandler() {
			@Override
			public void onStart() {
				resultHandler.handleStart();
			}
			@Override
			public void onFinish() {
				resultHandler.handleFinish();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				GardetraUtils.logd(TAG, "onSuccess modal notifications: " + response);

				// getBigInt keeps the amount as a BigInteger, which Money wraps with the currency
				// code PROPS.
				BigInteger amount = GardetraJSONParser.getBigInt(response, "result.props_earned.amount");
				
				Money props = new Money(amount, "PROPS");
				
				ModalNotificationSourceData[] sources = GardetraJSONParser.getArrayOfGardetraObject(response, "result.props_earned.sources", ModalNotificationSourceData.class);
				
				resultHandler.handleSuccess(props, sources);
			}

			@Override
			public void onHandleFailure(RequestError error) {
				GardetraUtils.logd(TAG, "onFailure modal notifications: " + error);	
			}
		};

		client.get(activityContext, url, params, responseHandler);
	}

	public static void markAsSeenForAllModalNotifications(Context activityContext, DefaultResponseHandler resultHandler) throws Exception {

		String url = getBaseURL() + "/user/modal_notifications/seen";

		addHeadersWithAuth();

		JsonHttpResponseHandler jsonHandler = buildDefaultResponseHandler(resultHandler);

		client.put(activityContext, url, null, jsonHandler);
	}

	public static void getLatestAppVersion(Context activityContext, final AppVersionResponseHandler resultHandler) throws Exception {

		// Checks the app version on an unsigned client, so it works before sign-in.
		String url = getBaseURL() + "/system/version";

		AsyncHttpClient client = addHeaders();
		RequestParams params = new RequestParams();
		// platform_version is the OS release string, e.g. 9 or 10.
		params.put("platform_version", android.os.Build.VERSION.RELEASE);

		LTJsonHttpResponseHandler responseHandler = new LTJsonHttpResponseHandler() {
			@Override
			public void onStart() {
				resultHandler.handleStart();
			}
			@Override
			public void onFinish() {
				resultHandler.handleFinish();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				GardetraUtils.logd(TAG, "onSuccess app version: " + response);

				// updatable_version and message go to the caller as the server sent them.
				String updatebleVersion = GardetraJSONParser.getString(response, "updatable_version");

				String message = GardetraJSONParser.getString(response, "message");

				resultHandler.handleSuccess(updatebleVersion, message);
			}
		};

		client.get(activityContext, url, params, responseHandler);
	}

	public static void getAdsSettings(Context activityContext, final AdsResultHandler resultHandler) throws Exception {

		// Ad placement settings, also fetched without a token; the raw text is passed alongside
		// the parsed data.
		String url = getBaseURL() + "/ads";

		AsyncHttpClient client = addHeaders();

		LTJsonHttpResponseHandler responseHandler = new LTJsonHttpResponseHandler() {
			@Override
			public void onStart() {
				resultHandler.handleStart();
			}
			@Override
			public void onFinish() {
				resultHandler.handleFinish();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				GardetraUtils.logd(TAG, "onSuccess ads settings: " + response);

				AdsPlacementData result = GardetraJSONParser.getGardetraObject(response, null, AdsPlacementData.class);

				resultHandler.handleSuccess(response.toString(), result);
			}
		};

		client.get(activityContext, url, responseHandler);
	}

	public static void getTrialpayCampaign(Context activityContext, final TrialPayResultsHandler resultHandler, String action_name, int resource_id) throws Exception {

		// Requests a campaign for an action name and a resource id; the reply's name and code go
		// to the caller.
		String url = getBaseURL() + "/ads/trialpay";

		addHeadersWithAuth();
		RequestParams params = new RequestParams();

		//Start setting params in the RequestParams object
		params.put("action_name", action_name);

		params.put("resource_id", "" + resource_id);
		
		LTJsonHttpResponseHandler responseHandler = new LTJsonHttpResponseHandler() {
			@Override
			public void onStart() {
				resultHandler.handleStart();
			}
			@Override
			public void onFinish() {
				resultHandler.handleFinish();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				GardetraUtils.logd(TAG, "onSuccess trialpay: " + response);

				String name = GardetraJSONParser.getString(response, "name");

				String code = GardetraJSONParser.getString(response, "code");

				resultHandler.handleSuccess(name, code);
			}

			@Override
			public void onHandleFailure(RequestError error) {
				GardetraUtils.logd(TAG, "onFailure trialpay: " + error);	
			}
		};

		client.get(activityContext, url, params, responseHandler);
	}
	
	public static void getHelpUrl(Context activityContext, final StatusResponseHandler resultHandler) throws Exception {

		// Gets the help page URL with the shared signed client.
		String url = getBaseURL() + "/help";

		addHeadersWithAuth();
		
		LTJsonHttpResponseHandler responseHandler = new LTJsonHttpResponseHandler() {
			@Override
			public void onStart() {
				resultHandler.handleStart();
			}
			@Override
			public void onFinish() {
				resultHandler.handleFinish();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				GardetraUtils.logd(TAG, "onSuccess help url: " + response);
				
				String helpUrl = GardetraJSONParser.getString(response, "url");
				
				resultHandler.handleSuccess(helpUrl);
			}
		};
		
		client.get(activityContext, url, responseHandler);
	}
	
	public static void getHelpUrl(Context activityContext, final StatusResponseHandler resultHandler, RequestParams cookieInfo) throws Exception {

		// cookieInfo goes out as query parameters, and the context is the application instance
		// rather than an activity.
		String url = getBaseURL() + "/help";

		//sent through a separate client instead of the shared one
		LTJsonHttpResponseHandler responseHandler = new LTJsonHttpResponseHandler() {
			@Override
			public void onStart() {
				resultHandler.handleStart();
			}
			@Override
			public void onFinish() {
				resultHandler.handleFinish();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				GardetraUtils.logd(TAG, "onSuccess help url: " + response);

				String helpUrl = GardetraJSONParser.getString(response, "url");

				resultHandler.handleSuccess(helpUrl);
			}
		};

		addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443))).get(GardetraApplication.getInstance(), url, cookieInfo, responseHandler);
	}
	
	/* Clears the stored token and token type of the user session. */
	public static void clearTokenOnCriticalRequestError() {
		// Empty strings, not null, are stored; addHeadersWithAuth treats both as signed out and
		// removes Authorization.
		GardetraUserSessionManager.getInstance().setToken("");
		GardetraUserSessionManager.getInstance().setTokenType("");
	}

	public static void likeComment(Context activityContext, DefaultResponseHandler resultHandler, int commentId) {
		// Like and unlike share one URL: PUT adds the like and DELETE removes it; flag and hide
		// below follow the same pattern.
		String url = getBaseURL() + "/comments/" + commentId + "/like";
		addHeadersWithAuth();

		RequestParams params = new RequestParams();
		
		JsonHttpResponseHandler jsonHandler = buildVoteHandler(resultHandler);

		client.put(activityContext, url, params, jsonHandler);
	}

	public static void unlikeComment(Context activityContext, DefaultResponseHandler resultHandler, int commentId) {
		String url = getBaseURL() + "/comments/" + commentId + "/like";
		addHeadersWithAuth();

		JsonHttpResponseHandler jsonHandler = buildVoteHandler(resultHandler);

		client.delete(activityContext, url, jsonHandler);
	}

	public static void flagComment(Context activityContext, DefaultResponseHandler resultHandler, int commentId) {
		String url = getBaseURL() + "/comments/" + commentId + "/flag";
		addHeadersWithAuth();

		RequestParams params = new RequestParams();

		JsonHttpResponseHandler jsonHandler = buildVoteHandler(resultHandler);

		client.put(activityContext, url, params, jsonHandler);
	}

	public static void unflagComment(Context activityContext, DefaultResponseHandler resultHandler, int commentId) {
		String url = getBaseURL() + "/comments/" + commentId + "/flag";
		addHeadersWithAuth();

		JsonHttpResponseHandler jsonHandler = buildVoteHandler(resultHandler);

		client.delete(activityContext, url, jsonHandler);
	}

	public static void hideComment(Context activityContext, DefaultResponseHandler resultHandler, int commentId) {
		String url = getBaseURL() + "/comments/" + commentId + "/hide";
		addHeadersWithAuth();

		RequestParams params = new RequestParams();

		JsonHttpResponseHandler jsonHandler = buildVoteHandler(resultHandler);

		client.put(activityContext, url, params, jsonHandler);
	}

	public static void unhideComment(Context activityContext, DefaultResponseHandler resultHandler, int commentId) {
		String url = getBaseURL() + "/comments/" + commentId + "/hide";
		addHeadersWithAuth();

		JsonHttpResponseHandler jsonHandler = buildVoteHandler(resultHandler);

		client.delete(activityContext, url, jsonHandler);
	}

	private static JsonHttpResponseHandler buildVoteHandler(final DefaultResponseHandler resultHandler) {
		// Unlike buildDefaultResponseHandler, resultHandler must not be null here, and failures
		// reach the caller as a message string.
		return new LTJsonHttpResponseHandler() {
			@Override
			public void onStart() {
				resultHandler.handleStart();
			}
			@Override
			public void onFinish() {
				resultHandler.handleFinish();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				resultHandler.handleSuccess();
			}

			@Override
			public void onHandleFailure(RequestError error) {
				resultHandler.handleFailure(error.getMessage());
			}
		};
	}

	public static abstract class MessageResultHandler extends ResponseHandler {
		public abstract void handleSuccess(MessageData message);
	}

	public static abstract class ConversationResultHandler extends ResponseHandler {
		public abstract void handleSuccess(ConversationData conversation);
	}

	public static abstract class ConversationMessagesResultHandler extends ResponseHandler {
		/**
		 * The counts are the total, next and previous values from metadata.pagination, and
		 * nextJson is the next-page parameter object.
		 */
		public abstract void handleSuccess(GenericMessageData[] messages, int totalCount, int nextCount, int prevCount, JSONObject nextJson);
	}

	public static abstract class TransactionsResultHandler extends ResponseHandler {
		public abstract void handleSuccess(int availableBalance, int totalBalance, int pendingBalance, int onBidBalance, int winningAuctions, CreditTransaction[] transactions, int totalCount, int nextCount, int prevCount, JSONObject nextJson);
	}

	public static abstract class NotificationsResultHandler extends ResponseHandler {
		public abstract void handleSuccess(int unseenCount, NotificationData[] notifications, int totalCount, int nextCount, int prevCount, JSONObject nextJson);
	}

	public static abstract class ModalNotificationsResultHandler extends ResponseHandler {
		/**
		 * props wraps the earned amount; sources lists the entries it came from.
		 */
		public abstract void handleSuccess(Money props, ModalNotificationSourceData[] sources);
	}

	public static abstract class AppVersionResponseHandler extends ResponseHandler {
		public abstract void handleSuccess(String version, String message);
	}

	public static abstract class AdsResultHandler extends ResponseHandler {
		public abstract void handleSuccess(String responseString, AdsPlacementData data);
	}

	public static abstract class TrialPayResultsHandler extends ResponseHandler {
		public abstract void handleSuccess(String name, String code);
	}

	public static abstract class UnreadMsgHandler extends ResponseHandler {
		public abstract void handleSuccess(int unreadCount);
	}
    
    public static abstract class PhoneVerificationHandler extends ResponseHandler
    {
        public abstract void handleSuccess();
        /**
         * The failure values come from the errors object of the reply: message text, whether the
         * attempt limit was reached, the remaining-attempts text, and whether the phone was
         * already verified.
         */
        public abstract void handleFailure(String message, boolean reached_max_attempts, String remain_attempts, boolean alreadyVerified);
    }
    
    public static abstract class SettingsShareHandler extends ResponseHandler
    {
        public abstract void handleSuccess(SettingsShareData result);
    }
    
    public static abstract class HeartbeatHandler extends ResponseHandler
    {
        public abstract void handleSuccess(HeartbeatData result);
    }
    
    public static abstract class PushNotificationResultHandler extends ResponseHandler
    {
        public abstract void handleSuccess(PushNotificationGroupData[] result);
    }
    
    public static abstract class VerificationsHandler extends ResponseHandler
    {
        /**
         * The blurb text, the badge list and the attempt-limit flag read by getVerifications.
         */
        public abstract void handleSuccess(String blurb, VerificationBadgeData[] verifications, boolean reachedMaxAttempts);
    }
    
    public static abstract class FansResultHandler extends ResponseHandler
    {
        /**
         * currentTotal receives next_total from the reply; see buildFansResponseHandler.
         */
        public abstract void handleSuccess(UserProfileData[] fans, int total, int currentTotal, int prevTotal, JSONObject next);
    }
    
    public static abstract class FeedbackResultHandler extends ResponseHandler
    {
        public abstract void handleSuccess(AuctionFeedbackData[] feedbacks, int total, int currentTotal, int prevTotal, JSONObject next);
    }
    
    public static abstract class BidHistoryResultHandler extends ResponseHandler
    {
        public abstract void handleSuccess(BidData[] bids, int total, int currentTotal, int prevTotal, JSONObject next);
    }
    
    public static abstract class GoalsHandler extends ResponseHandler
    {
        public abstract void handleSuccess(GoalItemData[] goals);
    }
    
    // ==================================================================  
    // ======== public methods ======== 
    public static void getBidHistory(Context context, final BidHistoryResultHandler resultHandler, int auctionId, JSONObject options) throws JSONException
    {
        // Bid history for one auction; options carry the paging values.
        String url = getBaseURL() + "/auctions/"+auctionId+"/bids";
        addHeadersWithAuth();
        final RequestParams params;
        if (options != null)
        {
            params = new RequestParams();
            addToParams(params, options);
        }
        else
        {
            params = new RequestParams();
        }
    
        // Overrides the two-argument onSuccess form, without headers, unlike most handlers in this
        // class.
        LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler()
        {
            @Override
            public void onStart()
            {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish()
            {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, JSONObject object)
            {
                GardetraUtils.logd(TAG, "onSuccess bid history: "+object);
                // A missing key in the pagination block yields whatever GardetraJSONParser returns
                // as its default for that type.
                int total = GardetraJSONParser.getInt(object, "metadata.pagination.total");
                int currentTotal = GardetraJSONParser.getInt(object, "metadata.pagination.next_total");
                int prevTotal = GardetraJSONParser.getInt(object, "metadata.pagination.previous_total");
                JSONObject next = GardetraJSONParser.getGardetraObject(object, "metadata.pagination.next", JSONObject.class);
                BidData[] bids = GardetraJSONParser.getArrayOfGardetraObject(object, "results", BidData.class);
                resultHandler.handleSuccess(bids, total, currentTotal, prevTotal, next);
            }
        };
        client.get(context, url, params, handler);
    }
    
    public static void getPushNotifications(Context context, final PushNotificationResultHandler resultHandler) throws JSONException
    {
        // Push settings come back as a top-level array of groups.
        String url = getBaseURL() + "/settings/notifications";
        addHeadersWithAuth();
        
        LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler() {
            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, JSONArray response) {
                GardetraUtils.logd(TAG, "onSuccess push notifications: "+response);
                PushNotificationGroupData[] result = GardetraJSONParser.getArrayOfGardetraObject(response, null, PushNotificationGroupData.class);
                resultHandler.handleSuccess(result);
            }
            
            @Override
            public void onHandleFailure(RequestError error)
            {
                resultHandler.handleFailure(error);
            }
        };
        
        client.get(context,url, handler);
    }
    
    public static void updatePushNotification(Context context, final DefaultResponseHandler resultHandler, String type, boolean enabled) throws JSONException
    {
        // Changes one notification setting: the type becomes the key inside notifications, e.g.
        // type comments with enabled false gives notifications[comments]=false.
        String url = getBaseURL() + "/settings/notifications";
        addHeadersWithAuth();
        
        LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler() {
            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString)
            {
                resultHandler.handleSuccess();
            }
            
            @Override
            public void onHandleFailure(RequestError error)
            {
                resultHandler.handleFailure(error.getMessage());
            }
        };
        
        RequestParams params = new RequestParams();
        Map<String,String> data = new HashMap<String,String>();
        data.put(type, enabled ? "true" : "false");
        params.put("notifications", data );
        
        // This put overload takes no context, so cancelRequest with an activity does not cancel
        // it.
        client.put(url, params, handler);
    }
    
    public static void updateAllPushNotification(Context context, final DefaultResponseHandler resultHandler, GardetraNameTypeObject[] types, boolean enabled) throws JSONException
    {
        String url = getBaseURL() + "/settings/notifications";
        addHeadersWithAuth();
        
        LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler() {
            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString)
            {
                resultHandler.handleSuccess();
            }
            
            @Override
            public void onHandleFailure(RequestError error)
            {
                resultHandler.handleFailure(error.getMessage());
            }
        };
        
        RequestParams params = new RequestParams();
        Map<String,String> data = new HashMap<String,String>();
        // Every type gets the same value; types that repeat collapse into one map entry.
        for (int i = 0; i < types.length; i++)
        {
            data.put(types[i].type, (enabled ? "true" : "false"));
        }

        params.put("notifications", data );
        
        client.put(url, params, handler);
    }
    
    public static void getVerifications(Context context, final VerificationsHandler resultHandler) throws JSONException
    {
        String url = getBaseURL() + "/user/verifications";
        // Verification badges with their blurb and the attempt-limit flag.
        addHeadersWithAuth();
        
        LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler()
        {
            @Override
            public void onStart() {
                // called before request is started
                resultHandler.handleStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String blurb = GardetraJSONParser.getString(response, "blurb");
                VerificationBadgeData[] verifications = GardetraJSONParser.getArrayOfGardetraObject(response, "verifications", VerificationBadgeData.class);
                boolean reached_max_attempts = GardetraJSONParser.getBoolean(response, "reached_max_attempts");
                resultHandler.handleSuccess(blurb, verifications, reached_max_attempts);
            }

            
            @Override
            public void onHandleFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                resultHandler.handleFailure(responseString);
            }
            
            @Override
            public void onFinish() {
                // called when request is finished
                resultHandler.handleFinish();
            }
        };
        
        client.get(context, url, handler);
    }
    
    public static void facebookConnect(Context context, final DefaultResponseHandler resultHandler, String fb_access_token) throws JSONException
    {
        // Links a social account to the signed-in user by posting that service's access token.
        String url = getBaseURL() + "/user/facebook_connect";
        addHeadersWithAuth();
        
        JsonHttpResponseHandler handler = buildDefaultResponseHandler(resultHandler);
        
        RequestParams params = new RequestParams();
        params.put("fb_access_token", fb_access_token);
        
        client.post(context, url, params, handler);
    }
    
    public static void twitterConnect(Context context, final DefaultResponseHandler resultHandler, String token, String secret) throws JSONException
    {
        String url = getBaseURL() + "/user/twitter_connect";
        addHeadersWithAuth();
        
        JsonHttpResponseHandler handler = buildDefaultResponseHandler(resultHandler);
        
        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("secret", secret);
        
        client.post(context, url, params, handler);
    }
    
    public static void phoneVerification(Context context, final PhoneVerificationHandler resultHandler, String calling_code, String phone_number, String delivery_method) throws JSONException
    {
        // Starts phone verification: the code is delivered by the chosen method to the given
        // number.
        String url = getBaseURL() + "/user/phone_verification";
        addHeadersWithAuth();
        
        JsonHttpResponseHandler handler = buildPhoneVerificationResponseHandler(resultHandler);
        
        RequestParams params = new RequestParams();
        params.put("phone_number", phone_number);
        params.put("calling_code", calling_code);
        params.put("delivery_method", delivery_method);
        
        client.post(context, url, params, handler);
    }
    
    public static void phonePinVerification(Context context, final PhoneVerificationHandler resultHandler, String pin) throws JSONException
    {
        // Second step: posts the PIN the user received.
        String url = getBaseURL() + "/user/phone_verification/pin";
        addHeadersWithAuth();
        
        JsonHttpResponseHandler handler = buildPhoneVerificationResponseHandler(resultHandler);
        
        RequestParams params = new RequestParams();
        params.put("pin", pin);
        
        client.post(context, url, params, handler);
    }
    
    private static JsonHttpResponseHandler buildPhoneVerificationResponseHandler(final PhoneVerificationHandler resultHandler)
    {
        // Used by both verification steps, so both report failures the same way.
        JsonHttpResponseHandler handler = new LTJsonHttpResponseHandler()
        {
            @Override
            public void onStart() {
                if(resultHandler != null)
                    resultHandler.handleStart();
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString)
            {
                if(resultHandler != null)
                    resultHandler.handleSuccess();
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse)
            {
                // Overriding onFailure itself bypasses LTJsonHttpResponseHandler's status routing,
                // so a 401 here neither clears the token nor broadcasts. A timeout returns without
                // any callback, and a failure with no JSON body calls nothing either.
                if(error instanceof SocketTimeoutException)
                    return;
                
                if(resultHandler != null)
                {
                    if(errorResponse != null)
                    {
                        // All four values are read from inside the "errors" object. Keys that are
                        // absent fall back to GardetraJSONParser's defaults.
                        String message = GardetraJSONParser.getString(errorResponse, "errors.phone_verification");
                        boolean reached_max_attempts = GardetraJSONParser.getBoolean(errorResponse, "errors.reached_max_attempts");
                        String retryMessage = GardetraJSONParser.getString(errorResponse, "errors.phone_verification_remain_attempts_msg");
                        boolean alreadyVerified = GardetraJSONParser.getBoolean(errorResponse, "errors.already_verified");
                        resultHandler.handleFailure(message, reached_max_attempts, retryMessage, alreadyVerified);
                    }
                }
            }
            
            @Override
            public void onFinish() {
                if(resultHandler != null)
                    resultHandler.handleFinish();
            }
        };
        return handler;
    }
    
    public static void shareSettings(Context context, final SettingsShareHandler resultHandler) throws JSONException
    {
        // Share settings, mapped from the whole reply into SettingsShareData.
        String url = getBaseURL() + "/settings/share";
        addHeadersWithAuth();
        
         LTJsonHttpResponseHandler responseHandler = new LTJsonHttpResponseHandler()
        {
            @Override
            public void onStart() {
                // called before request is started
                resultHandler.handleStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                SettingsShareData result = GardetraJSONParser.getGardetraObject(response, null, SettingsShareData.class);
                resultHandler.handleSuccess(result);
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }
        };
        
        client.get(context, url, responseHandler);
    }
    
    public static void openFbShowProfile(Context context, final DefaultResponseHandler resultHandler) throws JSONException
    {
        // Show-link settings are switched on with POST and off with DELETE on the same URL; the
        // Twitter pair below works the same way.
        String url = getBaseURL() + "/settings/share/fb_show_link";
        addHeadersWithAuth();
        
        JsonHttpResponseHandler handler = buildDefaultResponseHandler(resultHandler);
        
        RequestParams params = new RequestParams();
        client.post(context, url, params, handler);
    }
    
    public static void closeFbShowProfile(Context context, final DefaultResponseHandler resultHandler) throws JSONException
    {
        String url = getBaseURL() + "/settings/share/fb_show_link";
        addHeadersWithAuth();
        
        JsonHttpResponseHandler handler = buildDefaultResponseHandler(resultHandler);
        
        client.delete(context, url, handler);
    }
    
    public static void openTwitterShowProfile(Context context, final DefaultResponseHandler resultHandler) throws JSONException
    {
        String url = getBaseURL() + "/settings/share/twitter_show_link";
        addHeadersWithAuth();
        
        JsonHttpResponseHandler handler = buildDefaultResponseHandler(resultHandler);
        
        RequestParams params = new RequestParams();
        client.post(context, url, params, handler);
    }
    
    public static void closeTwitterShowProfile(Context context, final DefaultResponseHandler resultHandler) throws JSONException
    {
        String url = getBaseURL() + "/settings/share/twitter_show_link";
        addHeadersWithAuth();
        
        JsonHttpResponseHandler handler = buildDefaultResponseHandler(resultHandler);
        
        client.delete(context, url, handler);
    }
    
    public static void getCurrentUserFans(Context context, final FansResultHandler resultHandler, JSONObject options, String filter) throws JSONException
    {
        // Fans of the signed-in user, with stats and current_user included for each entry.
        String url = getBaseURL() + "/user/fans";
        addHeadersWithAuth();
        
        RequestParams params;
        if (options != null)
        {
            params = new RequestParams();
            addToParams(params, options);
        }
        else
        {
            params = new RequestParams();
        }
        
        Map<String,String> data = new HashMap<String,String>();
        data.put("stats", "true");
        data.put("current_user", "true");
        
        params.put("include", data );
        // sort is added only for a non-empty filter string.
        if(filter != null && filter.length() > 0) params.add("sort", filter );

        JsonHttpResponseHandler handler = buildFansResponseHandler(resultHandler);
        client.get(context, url, params, handler);
    }
    
    public static void getCurrentUserFanned(Context context, final FansResultHandler resultHandler, JSONObject options, String filter) throws JSONException
    {
        // Users the signed-in user has fanned; the same params as getCurrentUserFans.
        String url = getBaseURL() + "/user/fanned";
        addHeadersWithAuth();
        
        RequestParams params;
        if (options != null)
        {
            params = new RequestParams();
            addToParams(params, options);
        }
        else
        {
            params = new RequestParams();
        }
        
        Map<String,String> data = new HashMap<String,String>();
        data.put("stats", "true");
        data.put("current_user", "true");
        
        params.put("include", data );
        if(filter != null && filter.length() > 0) params.add("sort", filter );

        JsonHttpResponseHandler handler = buildFansResponseHandler(resultHandler);
        client.get(context, url, params, handler);
    }
    
    public static void getUserFans(Context context, final FansResultHandler resultHandler, int user_id, JSONObject options, String filter) throws JSONException
    {
        // Fans of another user by id; the same params as the current-user list.
        String url = getBaseURL() + "/users/" + user_id + "/fans";
        addHeadersWithAuth();
        
        RequestParams params;
        if (options != null)
        {
            params = new RequestParams();
            addToParams(params, options);
        }
        else
        {
            params = new RequestParams();
        }
        
        Map<String,String> data = new HashMap<String,String>();
        data.put("stats", "true");
        data.put("current_user", "true");
        
        params.put("include", data );
        if(filter != null && filter.length() > 0) params.add("sort", filter );

        JsonHttpResponseHandler handler = buildFansResponseHandler(resultHandler);
        client.get(context, url, params, handler);
    }
    
    private static JsonHttpResponseHandler buildFansResponseHandler(final FansResultHandler resultHandler)
    {
        // Shared by the three fan lists: results map to UserProfileData and the pagination values
        // follow them.
        JsonHttpResponseHandler handler = new LTJsonHttpResponseHandler()
        {
            @Override
            public void onStart() {
                if(resultHandler != null)
                    resultHandler.handleStart();
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                if(resultHandler != null)
                {
                    GardetraUtils.logd(TAG, "onSuccess fans: "+response);
                    int total = GardetraJSONParser.getInt(response, "metadata.pagination.total");
                    // next_total is passed on as currentTotal.
                    int currentTotal = GardetraJSONParser.getInt(response, "metadata.pagination.next_total");
                    int prevTotal = GardetraJSONParser.getInt(response, "metadata.pagination.previous_total");
                    JSONObject next = GardetraJSONParser.getGardetraObject(response, "metadata.pagination.next", JSONObject.class);
                    UserProfileData[] fans = GardetraJSONParser.getArrayOfGardetraObject(response, "results", UserProfileData.class);
                    resultHandler.handleSuccess(fans, total, currentTotal, prevTotal, next);
                }
            }
            
            @Override
            public void onHandleFailure(RequestError error)
            {
                GardetraUtils.logd(TAG, "onFailure fans: "+error);
                resultHandler.handleFailure(error.getMessage());
            }
            
            @Override
            public void onFinish() {
                if(resultHandler != null)
                    resultHandler.handleFinish();
            }
        };
        return handler;
    }
    
    public static void getCurrentUserFeedback(Context context, final FeedbackResultHandler resultHandler, String filter, JSONObject options) throws JSONException
    {
        // The current user's feedback; filter is put after the options, and a null filter is left
        // out.
        String url = getBaseURL() + "/user/feedbacks";
        addHeadersWithAuth();
        
        RequestParams params;
        if (options != null)
        {
            params = new RequestParams();
            addToParams(params, options);
        }
        else
        {
            params = new RequestParams();
        }
        params.put("filter", filter);

        JsonHttpResponseHandler handler = buildFeedbackResponseHandler(resultHandler);
        client.get(context, url, params, handler);
    }
    
    public static void getUserFeedback(Context context, final FeedbackResultHandler resultHandler, int user_id, String filter, JSONObject options) throws JSONException
    {
        // Another user's feedback by id, with the same filter handling.
        String url = getBaseURL() + "/users/"+user_id+"/feedbacks";
        addHeadersWithAuth();
        
        RequestParams params;
        if (options != null)
        {
            params = new RequestParams();
            addToParams(params, options);
        }
        else
        {
            params = new RequestParams();
        }
        params.put("filter", filter);

        JsonHttpResponseHandler handler = buildFeedbackResponseHandler(resultHandler);
        client.get(context, url, params, handler);
    }
    
    private static JsonHttpResponseHandler buildFeedbackResponseHandler(final FeedbackResultHandler resultHandler)
    {
        // Feedback pages mirror the fan pages but map results to AuctionFeedbackData, and
        // validation failures also reach the caller as a message.
        JsonHttpResponseHandler handler = new LTJsonHttpResponseHandler()
        {
            @Override
            public void onStart() {
                if(resultHandler != null)
                    resultHandler.handleStart();
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                if(resultHandler != null)
                {
                    GardetraUtils.logd(TAG, "onSuccess feedback: "+response);
                    int total = GardetraJSONParser.getInt(response, "metadata.pagination.total");
                    int currentTotal = GardetraJSONParser.getInt(response, "metadata.pagination.next_total");
                    int prevTotal = GardetraJSONParser.getInt(response, "metadata.pagination.previous_total");
                    JSONObject next = GardetraJSONParser.getGardetraObject(response, "metadata.pagination.next", JSONObject.class);
                    AuctionFeedbackData[] feedbacks = GardetraJSONParser.getArrayOfGardetraObject(response, "results", AuctionFeedbackData.class);
                    resultHandler.handleSuccess(feedbacks, total, currentTotal, prevTotal, next);
                }
            }
            
            @Override
            public void onHandleFailure(RequestError error)
            {
                GardetraUtils.logd(TAG, "onFailure feedback"+error);
                resultHandler.handleFailure(error.getMessage());
            }
            
            @Override
            public void onHandleValidationFailure(ValidationError error)
            {
                GardetraUtils.logd(TAG, "onFailure feedback: "+error);
                resultHandler.handleFailure(error.getMessage());
            }
            
            @Override
            public void onFinish() {
                if(resultHandler != null)
                    resultHandler.handleFinish();
            }
        };
        return handler;
    }
    
    public static void getGoals(Context context, final GoalsHandler resultHandler) throws JSONException
    {
        // Goals come back as a top-level array mapped to GoalItemData.
        String url = getBaseURL() + "/user/goals";
        addHeadersWithAuth();
        
         LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler() {
            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onHandleValidationFailure(ValidationError error) {
                resultHandler.handleValidationFailure(error);
            }
            
            // Both failure forms are passed on: a RequestError as an object and a raw failure as
            // its response text.
            @Override
            public void onHandleFailure(RequestError loginError)
            {
                resultHandler.handleFailure(loginError);
            }
            
            @Override
            public void onHandleFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                resultHandler.handleFailure(responseString);
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                GoalItemData[] result = GardetraJSONParser.getArrayOfGardetraObject(response, null, GoalItemData.class);
                resultHandler.handleSuccess(result);
            }

        };
        
        client.get(context, url, handler);
    }
    
    public static void getHeartbeat(final HeartbeatHandler resultHandler) throws JSONException
    {
        
        // Heartbeat uses the shared signed client with the application as context, so it needs no
        // screen.
        String url = getBaseURL() + "/heartbeat";
        addHeadersWithAuth();
        
         LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler() {
            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                GardetraUtils.logd(TAG, "onSuccess heartbeat: "+response);
                // The whole reply maps into HeartbeatData.
                HeartbeatData result = GardetraJSONParser.getGardetraObject(response, null, HeartbeatData.class);
                resultHandler.handleSuccess(result);
            }
        };
        
        client.get(GardetraApplication.getInstance(), url, handler);
    }

    public static abstract class SubscriptionHandler extends ResponseHandler{
        public abstract void handleSuccess(Subscription subscription);
    }

    public static abstract class AddressesHandler extends ResponseHandler{
        public abstract void handleSuccess(AddressesInfo addressesInfo);
    }
   
    public static abstract class CardsHandler extends ResponseHandler {
        public abstract void handleSuccess(CardsInfo response);
        public abstract void handleFailure(int statusCode, String body);
    }

    public static abstract class AllPlusPlansHandler extends ResponseHandler{
        public abstract void handleSuccess(AllPlusPlansDetails allPlusPlansDetails);
    }

    public static abstract class PlanPurchaseHandler extends ResponseHandler{
        public abstract void handleSuccess(PlanPurchaseResult planPurchaseResult);
    }

    public static abstract class VestaSessionHandler extends ResponseHandler{
        public abstract void handleSuccess(VestaSession vestaSession);
    }

    public static abstract class VestaTemporaryTokenHandler extends ResponseHandler{
        public abstract void handleSuccess(VestaTemporaryToken vestaTemporaryToken);
    }

    public static abstract class CBORequestHandler extends ResponseHandler{
        public abstract void handleSuccess(CreditBuyOrder creditBuyOrder);
    }

    public static abstract class CBOProgressHandler extends ResponseHandler{
        public abstract void handleSuccess(ATRResponse atrResponse);
    }

    public static abstract class PlusMembershipHandler extends ResponseHandler{
        public abstract void handleSuccess(CreditBuyOrder creditBuyOrder);
    }

    public static abstract class PlanChangeHandler extends ResponseHandler{
        public abstract void handleSuccess(PlusPlanDetails planDetails);
    }
    public static abstract class CancelPlanChangeHandler extends ResponseHandler{
        /**
         * Receives the status code and raw body of the DELETE, since that reply is not parsed.
         */
        public abstract void handleSuccess(int statusCode, String body);
    }

    public static abstract class PlusCardsHandler extends ResponseHandler {
        public abstract void handleSuccess(CardsInfo response);
    }

    public static abstract class PaymentProgressHandler extends ResponseHandler{
        /**
         * handleFailure(RequestError) is made abstract so every implementer handles progress
         * errors.
         */
        @Override
        public abstract void handleFailure(RequestError error);

        public abstract void handleSuccess(PaymentLoopResult paymentLoopResult);
    }

    /**
     * Fetches the current Plus subscription and stores it in GardetraPlusManager before the caller
     * hears about it.
     */
    public static void getSubscription(final SubscriptionHandler resultHandler) throws JSONException {

        // Reads the plus subscription on a new signed client.
        String urlString = getBaseURL() + "/user/plus";

        JsonHttpResponseHandler jsonResponseHandler = new LTJsonHttpResponseHandler() {

            @Override
            public void onStart() {
                resultHandler.handleStart();

            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Subscription subscription = null;
                try{
                    // getJSONObject throws when subscription is missing or not an object, which
                    // leaves null; that null is still stored in GardetraPlusManager, replacing any
                    // earlier subscription.
                    subscription = GardetraJSONParser.getGardetraPlusObject(response.getJSONObject("subscription"));
                } catch (JSONException e){
                }
                GardetraPlusManager.getInstance().setSubscription(subscription);
                resultHandler.handleSuccess(subscription);
            }


            @Override
            public void onHandleValidationFailure(ValidationError error) {
                resultHandler.handleValidationFailure(error);

            }

            @Override
            public void onHandleFailure(RequestError error) {
                resultHandler.handleFailure(error);
            }
        };

        AsyncHttpClient client = new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443));
        client = addHeadersWithAuth(client);
        client.get(GardetraApplication.getInstance(), urlString, jsonResponseHandler);
    }

    public static void getCardsInfo(final CardsHandler resultHandler, RequestParams params) throws JSONException {

        // The first page's size comes from the initial_items_to_load integer resource; a caller's
        // own params are used as given, without adding a limit.
        String urlString = getBaseURL() + "/user/cards";
        if (params == null) {
            params = new RequestParams();
            params.put("limit", "" + GardetraApplication.getInstance().getResources().getInteger(R.integer.initial_items_to_load));
        }

        JsonHttpResponseHandler jsonResponseHandler = new LTJsonHttpResponseHandler() {

            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The cards map from the JSON text, then pagination is read from
                // metadata.pagination and set on them; a reply without that object makes toString
                // fail on null.
                CardsInfo cardsInfo = (CardsInfo) GardetraUtils.getObjectFromJson(response.toString(), CardsInfo.class);
                JSONObject jsonPagination = GardetraJSONParser.getGardetraObject(response, "metadata.pagination", JSONObject.class);
                Pagination pagination = (Pagination) GardetraUtils.getObjectFromJson(jsonPagination.toString(), Pagination.class);
                cardsInfo.setPagination(pagination);
                resultHandler.handleSuccess(cardsInfo);
            }

            @Override
            public void onHandleValidationFailure(ValidationError error) {
                resultHandler.handleValidationFailure(error);
            }

            @Override
            public void onHandleFailure(RequestError error) {
                resultHandler.handleFailure(error);
            }
        };

        AsyncHttpClient client = new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443));
        client = addHeadersWithAuth(client);
        client.get(GardetraApplication.getInstance(), urlString, params, jsonResponseHandler);
    }

    public static void getAddressesInfo(final AddressesHandler resultHandler, RequestParams params) throws JSONException {

        // Billing addresses of the saved cards, with the same default limit as getCardsInfo.
        String urlString = getBaseURL() + "/user/cards/billing_addresses";
        if (params == null) {
            params = new RequestParams();
            params.put("limit", "" + GardetraApplication.getInstance().getResources().getInteger(R.integer.initial_items_to_load));
        }

        JsonHttpResponseHandler jsonResponseHandler = new LTJsonHttpResponseHandler() {

            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Gson needs a TypeToken to keep the element type of a generic list; a missing
                // results array leaves the list null.
                Type listType = new TypeToken<ArrayList<Address>>() {}.getType();
                List<Address> addresses = null;
                try{
                    addresses = new Gson().fromJson(response.getJSONArray("results").toString(), listType);
                } catch (JSONException e){
                }
                AddressesInfo addressesInfo = new AddressesInfo();
                addressesInfo.setAddressList(addresses);
                JSONObject jsonPagination = GardetraJSONParser.getGardetraObject(response, "metadata.pagination", JSONObject.class);
                Pagination pagination = (Pagination) GardetraUtils.getObjectFromJson(jsonPagination.toString(), Pagination.class);
                addressesInfo.setPagination(pagination);
                resultHandler.handleSuccess(addressesInfo);
            }

            @Override
            public void onHandleValidationFailure(ValidationError error) {
                resultHandler.handleValidationFailure(error);
            }

            @Override
            public void onHandleFailure(RequestError error) {
                resultHandler.handleFailure(error);
            }
        };

        AsyncHttpClient client = new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443));
        client = addHeadersWithAuth(client);
        client.get(GardetraApplication.getInstance(), urlString, params, jsonResponseHandler);
    }

    /**
     * Requests the session data from the Gardetra server. Its result is what a caller needs before
     * asking Vesta for a temporary token.
     */
    public static void getVestaSession(final VestaSessionHandler resultHandler) throws JSONException{
        String urlString = getBaseURL() + "/vesta/session";

        JsonHttpResponseHandler jsonResponseHandler = new LTJsonHttpResponseHandler() {

            @Override
            public void onStart() {
                resultHandler.handleStart();

            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The reply maps directly into VestaSession through
                // GardetraUtils.getObjectFromJson.
                VestaSession vestaSession = (VestaSession) GardetraUtils.getObjectFromJson(response.toString(), VestaSession.class);
                resultHandler.handleSuccess(vestaSession);
            }

            @Override
            public void onHandleValidationFailure(ValidationError error) {
                resultHandler.handleValidationFailure(error);

            }

            @Override
            public void onHandleFailure(RequestError error) {
                resultHandler.handleFailure(error);
            }
        };

        AsyncHttpClient client = new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443));
        client = addHeadersWithAuth(client);
        client.get(GardetraApplication.getInstance(), urlString, jsonResponseHandler);
    }

    public static void getVestaTemporaryToken(final VestaTemporaryTokenHandler resultHandler, String vestaBaseUrl, String vestaSessionToken) throws JSONException{
        // The URL is used exactly as the caller passes it.
        String urlString = vestaBaseUrl;

        JsonHttpResponseHandler responseHandler = new LTJsonHttpResponseHandler() {

            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            // The String overload is used because the reply is parsed by
            // GardetraUtils.parseVestaToken, not as a JSON object.
            @Override
            public void onSuccess(int statusCode, Header[] headers, String stringResponse) {
                VestaTemporaryToken vestaToken = GardetraUtils.parseVestaToken(stringResponse);
                resultHandler.handleSuccess(vestaToken);
            }

            @Override
            public void onHandleFailure(RequestError error) {
                resultHandler.handleFailure(error);
            }
        };

        // Plain client without auth headers: the request goes to the Vesta host
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        client.get(GardetraApplication.getInstance(), urlString, responseHandler);
    }

    public static void getCBOData(final CBORequestHandler resultHandler, StringEntity postParams) throws JSONException{

        // Creates a credit buy order from a JSON body the caller builds.
        String urlString = getBaseURL() + "/credits/buy";

        JsonHttpResponseHandler jsonResponseHandler = new LTJsonHttpResponseHandler() {

            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                CreditBuyOrder creditBuyOrder = (CreditBuyOrder) GardetraUtils.getObjectFromJson(response.toString(), CreditBuyOrder.class);
                resultHandler.handleSuccess(creditBuyOrder);
            }


            @Override
            public void onHandleValidationFailure(ValidationError error) {
                resultHandler.handleValidationFailure(error);
            }

            @Override
            public void onHandleFailure(RequestError error) {
                resultHandler.handleFailure(error);
            }
        };

        AsyncHttpClient client = new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443));
        client = addHeadersWithAuth(client);
        // A StringEntity body needs its content type passed with it.
        client.post(GardetraApplication.getInstance(), urlString, postParams, "application/json", jsonResponseHandler);
    }

    public static void getShippingLabelLoopingProgress(final PaymentProgressHandler resultHandler, int shippingLabelId, int auctionId) throws JSONException{

        // Polls one shipping label's payment progress.
        String urlString = getBaseURL() + "/auctions/" + auctionId + "/shipping_labels/" + shippingLabelId + "/progress";

        JsonHttpResponseHandler jsonResponseHandler = new LTJsonHttpResponseHandler() {

            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                ShippingLabelPaymentLoopResult shippingLabelPaymentLoopResult = null;
                // 201 carries the finished label's tracking number and PDF URL; 206 gives a result
                // with only the status code; any other success code passes null to the handler.
                switch (statusCode){
                    case 201:
                        try {
                            shippingLabelPaymentLoopResult = new ShippingLabelPaymentLoopResult(statusCode, response.getString("tracking_number"), response.getString("pdf_url"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 206:
                        shippingLabelPaymentLoopResult = new ShippingLabelPaymentLoopResult(statusCode, null, null);
                        break;
                    default:
                        break;
                }
                resultHandler.handleSuccess(shippingLabelPaymentLoopResult);
            }

            @Override
            public void onHandleValidationFailure(ValidationError error) {
                resultHandler.handleValidationFailure(error);
            }

            @Override
            public void onHandleFailure(RequestError error) {
                resultHandler.handleFailure(error);
            }
        };

        AsyncHttpClient client = new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443));
        client = addHeadersWithAuth(client);
        client.get(GardetraApplication.getInstance(), urlString, jsonResponseHandler);
    }

    public static void getCBOProgress(final CBOProgressHandler resultHandler, int buyOrderId, String productType, int... auctionId) throws JSONException{

        // The URL depends on the product type: credit orders, shipping labels and subscription
        // charges each have their own progress path.
        String urlString = getBaseURL();

        // productType must not be null, since a switch on a String calls hashCode; a type matching
        // no case leaves the bare base URL. The shipping label case reads auctionId[0], so at
        // least one auction id must be passed for it.
        switch (productType) {
            case "PURCHASING_PRODUCT_TYPE_CREDIT":
                urlString += "/credits/buy/" + buyOrderId + "/progress";
                break;
            case "PURCHASING_PRODUCT_TYPE_SHIPPING_LABEL":
                urlString += "/auctions/" + auctionId[0] + "/shipping_labels/" + buyOrderId + "/progress";
                break;
            case "PURCHASING_PRODUCT_TYPE_SUBSCRIPTION":
                urlString += "/plus/subscription_charges/" + buyOrderId + "/progress";
                break;
        }

        JsonHttpResponseHandler jsonResponseHandler = new LTJsonHttpResponseHandler() {

            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The progress reply maps into ATRResponse.
                ATRResponse atrResponse = (ATRResponse) GardetraUtils.getObjectFromJson(response.toString(), ATRResponse.class);
                resultHandler.handleSuccess(atrResponse);
            }


            @Override
            public void onHandleValidationFailure(ValidationError error) {
                resultHandler.handleValidationFailure(error);
            }

            @Override
            public void onHandleFailure(RequestError error) {
                resultHandler.handleFailure(error);
            }
        };

        AsyncHttpClient client = new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443));
        client = addHeadersWithAuth(client);
        client.get(GardetraApplication.getInstance(), urlString, jsonResponseHandler);
    }

    public static void deleteCard(final DefaultResponseHandler resultHandler, int cardId) {

        // Deletes a saved card by id on a new signed client.
        String urlString = getBaseURL() + "/user/cards/" + cardId;

        JsonHttpResponseHandler jsonResponseHandler = buildDefaultResponseHandler(resultHandler);

        AsyncHttpClient client = new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443));
        client = addHeadersWithAuth(client);
        client.delete(GardetraApplication.getInstance(), urlString, jsonResponseHandler);
    }

    public static void getAllPlansDetails(final AllPlusPlansHandler resultHandler) {
        // Lists the plus plans; this handler has no onStart, so handleStart is never called for
        // this request.
        String urlString = getBaseURL() + "/plus/plans";

        JsonHttpResponseHandler jsonResponseHandler = new LTJsonHttpResponseHandler() {

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                AllPlusPlansDetails allPlusPlansDetails = (AllPlusPlansDetails) GardetraUtils.getObjectFromJson(response.toString(), AllPlusPlansDetails.class);
                resultHandler.handleSuccess(allPlusPlansDetails);
            }

            @Override
            public void onHandleValidationFailure(ValidationError error) {
                resultHandler.handleValidationFailure(error);
            }

            @Override
            public void onHandleFailure(RequestError error) {
                resultHandler.handleFailure(error);
            }
        };

        AsyncHttpClient client = new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443));
        client = addHeadersWithAuth(client);
        client.get(GardetraApplication.getInstance(), urlString, jsonResponseHandler);
    }

    public static void purchasePlan(final PlanPurchaseHandler resultHandler, int planId) {
        // The plan id travels in the URL query string of a GET, e.g. plan_id=3 gives
        // /plus/subscriptions/new?plan_id=3.
        String urlString = getBaseURL() + "/plus/subscriptions/new?plan_id=" + planId;

        JsonHttpResponseHandler jsonResponseHandler = new LTJsonHttpResponseHandler() {

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                PlanPurchaseResult planPurchaseResult = (PlanPurchaseResult) GardetraUtils.getObjectFromJson(response.toString(), PlanPurchaseResult.class);
                resultHandler.handleSuccess(planPurchaseResult);
            }

            @Override
            public void onHandleValidationFailure(ValidationError error) {
                resultHandler.handleValidationFailure(error);
            }

            @Override
            public void onHandleFailure(RequestError error) {
                resultHandler.handleFailure(error);
            }
        };

        AsyncHttpClient client = new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443));
        client = addHeadersWithAuth(client);
        client.get(GardetraApplication.getInstance(), urlString, jsonResponseHandler);
    }

    public static void getPlusMembership(final PlusMembershipHandler resultHandler, StringEntity postParams) {
        // Posts the membership purchase as a JSON body; the reply is a credit buy order.
        String urlString = getBaseURL() + "/plus/subscriptions";

        JsonHttpResponseHandler jsonResponseHandler = new LTJsonHttpResponseHandler() {

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                CreditBuyOrder creditBuyOrder = (CreditBuyOrder) GardetraUtils.getObjectFromJson(response.toString(), CreditBuyOrder.class);
                resultHandler.handleSuccess(creditBuyOrder);
            }

            @Override
            public void onHandleValidationFailure(ValidationError error) {
                resultHandler.handleValidationFailure(error);
            }

            @Override
            public void onHandleFailure(RequestError error) {
                resultHandler.handleFailure(error);
            }
        };

        AsyncHttpClient client = new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443));
        client = addHeadersWithAuth(client);
        client.post(GardetraApplication.getInstance(), urlString, postParams, "application/json", jsonResponseHandler);
    }

    public static void changePlan(final PlanChangeHandler resultHandler, int newPlanId) {
        String urlString = getBaseURL() + "/user/plus/change";
        // The body is a one-key JSON object, e.g. {"plan_id":7}.
        JSONObject body = new JSONObject();
        try {
            body.put("plan_id", newPlanId);
        } catch (JSONException e) {
        }
        StringEntity entity = getStringEntity(body);
        JsonHttpResponseHandler jsonResponseHandler = new LTJsonHttpResponseHandler() {

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                PlusPlanDetails planDetails = (PlusPlanDetails) GardetraUtils.getObjectFromJson(response.toString(), PlusPlanDetails.class);
                resultHandler.handleSuccess(planDetails);
            }

            @Override
            public void onHandleValidationFailure(ValidationError error) {
                resultHandler.handleValidationFailure(error);
            }

            @Override
            public void onHandleFailure(RequestError error) {
                resultHandler.handleFailure(error);
            }
        };

        AsyncHttpClient client = new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443));
        client = addHeadersWithAuth(client);
        client.post(GardetraApplication.getInstance(), urlString, entity, "application/json", jsonResponseHandler);
    }

    public static void cancelPlanChange(final CancelPlanChangeHandler resultHandler) {
        // Cancels a pending plan change with DELETE; the status code and raw body go to the
        // caller.
        String urlString = getBaseURL() + "/user/plus/change";
        JsonHttpResponseHandler responseHandler = new LTJsonHttpResponseHandler() {

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                resultHandler.handleSuccess(statusCode, responseBody);
            }

            @Override
            public void onHandleValidationFailure(ValidationError error) {
                resultHandler.handleValidationFailure(error);
            }

            @Override
            public void onHandleFailure(RequestError error) {
                resultHandler.handleFailure(error);
            }
        };

        AsyncHttpClient client = new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443));
        client = addHeadersWithAuth(client);
        client.delete(GardetraApplication.getInstance(), urlString, responseHandler);
    }

    public static void getPlusCardsInfo(final PlusCardsHandler resultHandler, RequestParams params) throws JSONException {

        // Cards on the plus membership, with the same default limit and pagination handling as
        // getCardsInfo.
        String urlString = getBaseURL() + "/user/plus/cards";
        if (params == null) {
            params = new RequestParams();
            params.put("limit", "" + GardetraApplication.getInstance().getResources().getInteger(R.integer.initial_items_to_load));
        }

        JsonHttpResponseHandler jsonResponseHandler = new LTJsonHttpResponseHandler() {

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                CardsInfo cardsInfo = (CardsInfo) GardetraUtils.getObjectFromJson(response.toString(), CardsInfo.class);
                JSONObject jsonPagination = GardetraJSONParser.getGardetraObject(response, "metadata.pagination", JSONObject.class);
                Pagination pagination = (Pagination) GardetraUtils.getObjectFromJson(jsonPagination.toString(), Pagination.class);
                cardsInfo.setPagination(pagination);
                resultHandler.handleSuccess(cardsInfo);
            }

            @Override
            public void onHandleValidationFailure(ValidationError error) {
                resultHandler.handleValidationFailure(error);
            }

            @Override
            public void onHandleFailure(RequestError error) {
                resultHandler.handleFailure(error);
            }
        };

        AsyncHttpClient client = new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443));
        client = addHeadersWithAuth(client);
        client.get(GardetraApplication.getInstance(), urlString, params, jsonResponseHandler);
    }

    public abstract static class OffersHandler extends ResponseHandler {

        public abstract void handleSuccess(Offers offersResponseModel);

    }

    public abstract static class PlusCardsChangeHandler extends ResponseHandler {

        public abstract void handleSuccess(CreditCard creditCard);

    }

    public abstract static class CancelMembershipHandler extends ResponseHandler {

        public abstract void handleSuccess(int statusCode, String responseString);

    }

    /**
     * Gives the status code and the credits received on success; failure and finish are abstract.
     */
    public abstract static class GiftCodeHandler extends ResponseHandler {

        @Override
        public abstract void handleFailure(RequestError requestError);

        @Override
        public abstract void handleFinish();

        public abstract void handleSuccess(int statusCode, int creditsReceived);

    }

    public abstract static class SellerShippingAddressHandler extends ResponseHandler {

        @Override
        public abstract void handleFailure(RequestError requestError);

        @Override
        public abstract void handleFinish();

        @Override
        public abstract void handleStart();

        public abstract void handleSuccess(AddressesInfo addressesInfo);

        @Override
        public abstract void handleValidationFailure(ValidationError validationError);

    }

    public abstract static class ShippingLabelAddressPairHandler extends ResponseHandler {

        @Override
        public abstract void handleFailure(RequestError requestError);

        @Override
        public abstract void handleFinish();

        @Override
        public abstract void handleStart();

        public abstract void handleSuccess(ShippingAddress shippingAddressFrom, ShippingAddress shippingAddressTo);

    }

    public abstract static class ShippingLabelAddressVerificationHandler extends ResponseHandler {

        @Override
        public abstract void handleFailure(RequestError requestError);

        @Override
        public abstract void handleFinish();

        @Override
        public abstract void handleStart();

        public abstract void handleSuccess(boolean verifiedShippingAddress, String addressErrorWarningMessage);

    }

    public abstract static class ShippingLabelRatesRequestHandler extends ResponseHandler {

        @Override
        public abstract void handleFailure(RequestError requestError);

        @Override
        public abstract void handleFinish();

        @Override
        public abstract void handleStart();

        public abstract void handleSuccess(ShippingLabelRatesResult shippingLabelRatesResult);

    }

    /**
     * Has two success forms: getNewShippingLabel calls the one taking a
     * ShippingLabelPaymentLoopResult for 201 and the one taking a CreditBuyOrder for 206.
     */
    public abstract static class GetShippingLabelHandler extends ResponseHandler {

        @Override
        public abstract void handleFailure(RequestError requestError);

        @Override
        public abstract void handleFinish();

        @Override
        public abstract void handleStart();

        public abstract void handleSuccess(ShippingLabelPaymentLoopResult shippingLabelPaymentLoopResult);

        public abstract void handleSuccess(CreditBuyOrder creditBuyOrder);

    }

    public abstract static class GetShippingLabelDetailsHandler extends ResponseHandler {

        @Override
        public abstract void handleFailure(RequestError requestError);

        @Override
        public abstract void handleFinish();

        @Override
        public abstract void handleStart();

        public abstract void handleSuccess(ShippingLabelPaymentLoopResult shippingLabelPaymentLoopResult);

    }

    public abstract static class ChangePlusCardRetryHandler extends ResponseHandler {

        public abstract void handleSuccess(CreditBuyOrder creditBuyOrder);

        @Override
        public abstract void handleValidationFailure(ValidationError validationError);

    }

    public abstract static class ReferralCodeVerificationHandler extends ResponseHandler {

        @Override
        public abstract void handleFailure(RequestError requestError);

        @Override
        public abstract void handleFinish();

        @Override
        public abstract void handleStart();

        public abstract void handleSuccess();

    }

    public abstract static class WithdrawalDataHandler extends ResponseHandler {

        @Override
        public abstract void handleFailure(RequestError requestError);

        @Override
        public abstract void handleFinish();

        @Override
        public abstract void handleStart();

        public abstract void handleSuccess(WithdrawalData withdrawalData);

    }

    public static void changePlusCard(final PlusCardsChangeHandler resultHandler, StringEntity params) throws JSONException {
        // Replaces the plus card with a JSON body; the reply is the new card.
        String url = getBaseURL() + "/user/plus/cards";

        LTJsonHttpResponseHandler jsonHttpResponseHandler = new LTJsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                CreditCard result = (CreditCard) GardetraUtils.getObjectFromJson(response.toString(), CreditCard.class);
                resultHandler.handleSuccess(result);
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onHandleValidationFailure(ValidationError validationError) {
                resultHandler.handleValidationFailure(validationError);
            }

            @Override
            public void onHandleFailure(RequestError requestError) {
                resultHandler.handleFailure(requestError);
            }
        };

        // Call the service
        AsyncHttpClient asyncHttpClient = addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)));
        GardetraApplication myApplication = GardetraApplication.getInstance();
        asyncHttpClient.post(myApplication, url, params, "application/json", jsonHttpResponseHandler);
    }

    public static void cancelPlusMembership(final CancelMembershipHandler resultHandler, String cancellationReason) {
        // Cancels the plus membership with DELETE and the reason as a query parameter.
        String url = getBaseURL() + "/user/plus";
        RequestParams params = new RequestParams();
        params.put("cancellation_reference", cancellationReason);

        LTJsonHttpResponseHandler jsonHttpResponseHandler = new LTJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                resultHandler.handleSuccess(statusCode, responseBody);
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onHandleValidationFailure(ValidationError validationError) {
                resultHandler.handleValidationFailure(validationError);
            }

            @Override
            public void onHandleFailure(RequestError requestError) {
                resultHandler.handleFailure(requestError);
            }
        };

        // Call the service
        AsyncHttpClient asyncHttpClient = addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)));
        GardetraApplication myApplication = GardetraApplication.getInstance();
        asyncHttpClient.delete(myApplication, url, null, params, jsonHttpResponseHandler);
    }

    public static void getOffers(final OffersHandler resultHandler) throws JSONException {
        // The offers reply is read as one object into Offers, unlike the older getOffers, which
        // expects an array.
        String url = getBaseURL() + "/offers";

        LTJsonHttpResponseHandler jsonHttpResponseHandler = new LTJsonHttpResponseHandler() {

            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                Offers result = (Offers) GardetraUtils.getObjectFromJson(response.toString(), Offers.class);
                resultHandler.handleSuccess(result);
            }

            @Override
            public void onHandleValidationFailure(ValidationError validationError) {
                resultHandler.handleValidationFailure(validationError);
            }

            @Override
            public void onHandleFailure(RequestError requestError) {
                resultHandler.handleFailure(requestError);
            }
        };

        // Call the service
        AsyncHttpClient asyncHttpClient = addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)));
        GardetraApplication myApplication = GardetraApplication.getInstance();
        asyncHttpClient.get(myApplication, url, jsonHttpResponseHandler);
    }

    public static void redeemGiftCode(final GiftCodeHandler resultHandler, String code) {
        // Redeems a gift code; the credits received are read from the reply's credits field.
        String url = getBaseURL() + "/gift_codes/redeem";
        RequestParams params = new RequestParams();
        params.put("code", code);

        LTJsonHttpResponseHandler jsonHttpResponseHandler = new LTJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                int creditsReceived = 0;
                try {
                    creditsReceived = response.getInt("credits");
                } catch (JSONException e) {
                    resultHandler.handleFailure("");
                }
                resultHandler.handleSuccess(statusCode, creditsReceived);
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onHandleValidationFailure(ValidationError validationError) {
                resultHandler.handleValidationFailure(validationError);
            }

            @Override
            public void onHandleFailure(RequestError requestError) {
                resultHandler.handleFailure(requestError);
            }
        };

        // Call the service
        AsyncHttpClient asyncHttpClient = addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)));
        GardetraApplication myApplication = GardetraApplication.getInstance();
        asyncHttpClient.post(myApplication, url, params, jsonHttpResponseHandler);
    }

    public static void getSellerShippingAddress(final SellerShippingAddressHandler resultHandler, RequestParams params) {
        // The type filter is written into the URL itself, while params carry only the limit or the
        // caller's paging values.
        String url = getBaseURL() + "/user/shipping_addresses?type=sender_shipping_label";
        if (params == null) {
            params = new RequestParams();
            params.put("limit", GardetraApplication.getInstance().getResources().getInteger(R.integer.initial_items_to_load) + "");
        }

        LTJsonHttpResponseHandler jsonHttpResponseHandler = new LTJsonHttpResponseHandler() {

            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // Parse the address array
                Type address_type = new TypeToken<ArrayList<ShippingAddress>>() {
                }.getType();

                // A missing results array leaves the list null, which is still wrapped and passed
                // on.
                List<ShippingAddress> addresses_json = null;
                try {
                    addresses_json = new Gson().fromJson(response.getJSONArray("results").toString(), address_type);
                } catch (JSONException e) {
                    // Do nothing.
                }

                AddressesInfo addressesInfo = new AddressesInfo();
                addressesInfo.setAddressList(addresses_json);

                // Parse the pagination
                String paginationString = GardetraJSONParser.getGardetraObject(response, "metadata.pagination", JSONObject.class).toString();
                Pagination pagination = (Pagination) GardetraUtils.getObjectFromJson(paginationString, Pagination.class);
                addressesInfo.setPagination(pagination);

                // Call handler
                resultHandler.handleSuccess(addressesInfo);
            }

            @Override
            public void onHandleValidationFailure(ValidationError validationError) {
                resultHandler.handleValidationFailure(validationError);
            }

            @Override
            public void onHandleFailure(RequestError requestError) {
                resultHandler.handleFailure(requestError);
            }
        };

        // Call the service
        AsyncHttpClient asyncHttpClient = addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)));
        GardetraApplication myApplication = GardetraApplication.getInstance();
        asyncHttpClient.get(myApplication, url, params, jsonHttpResponseHandler);
    }

    public static void getShippingLabelAddressPair(final ShippingLabelAddressPairHandler resultHandler, int auctionId) {
        String url = getBaseURL() + "/auctions/" + auctionId + "/shipping_labels/new";

        LTJsonHttpResponseHandler jsonHttpResponseHandler = new LTJsonHttpResponseHandler() {

            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // to_address is read first: if it is missing, both addresses stay null; if only
                // from_address is missing, the receiver is set and the sender stays null.
                ShippingAddress shippingAddressFrom = null;
                ShippingAddress shippingAddressTo = null;
                try {
                    JSONObject receiver = response.getJSONObject("to_address");
                    shippingAddressTo = (ShippingAddress) GardetraUtils.getObjectFromJson(receiver.toString(), ShippingAddress.class);

                    JSONObject sender = response.getJSONObject("from_address");
                    shippingAddressFrom = (ShippingAddress) GardetraUtils.getObjectFromJson(sender.toString(), ShippingAddress.class);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                resultHandler.handleSuccess(shippingAddressFrom, shippingAddressTo);
            }

            @Override
            public void onHandleValidationFailure(ValidationError validationError) {
                resultHandler.handleValidationFailure(validationError);
            }

            @Override
            public void onHandleFailure(RequestError requestError) {
                resultHandler.handleFailure(requestError);
            }
        };

        // Call the service
        AsyncHttpClient asyncHttpClient = addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)));
        GardetraApplication myApplication = GardetraApplication.getInstance();

        asyncHttpClient.get(myApplication, url, jsonHttpResponseHandler);
    }

    public static void verifyShippingAddress(final ShippingLabelAddressVerificationHandler resultHandler, int auctionId, RequestParams params) {
        String url = getBaseURL() + "/auctions/" + auctionId + "/shipping_labels/verify_address";

        LTJsonHttpResponseHandler jsonHttpResponseHandler = new LTJsonHttpResponseHandler() {

            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // verified defaults to false and the message to null; a missing verified key
                // leaves both at their defaults, and a missing message object keeps the verified
                // value read before it.
                boolean validateAddress = false;
                String addressErrorWarningMessage = null;
                try {
                    validateAddress = response.getBoolean("verified");
                    JSONObject messageObject = response.getJSONObject("message");
                    addressErrorWarningMessage = messageObject.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                resultHandler.handleSuccess(validateAddress, addressErrorWarningMessage);
            }

            @Override
            public void onHandleValidationFailure(ValidationError validationError) {
                resultHandler.handleValidationFailure(validationError);
            }

            @Override
            public void onHandleFailure(RequestError requestError) {
                resultHandler.handleFailure(requestError);
            }
        };

        // Call the service
        AsyncHttpClient asyncHttpClient = addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)));
        GardetraApplication myApplication = GardetraApplication.getInstance();
        asyncHttpClient.get(myApplication, url, params, jsonHttpResponseHandler);
    }

    public static void getShippingLabelRates(final ShippingLabelRatesRequestHandler resultHandler, int auctionId, RequestParams params) {
        String url = getBaseURL() + "/auctions/" + auctionId + "/shipping_labels/rates";

        // Set the http response handler
        LTJsonHttpResponseHandler jsonHttpResponseHandler = new LTJsonHttpResponseHandler() {

            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // The rates object maps from the whole reply, then its list is replaced by rates
                // parsed with Gson and passed through parseShippingLabelRateReference together
                // with the raw array.
                ShippingLabelRatesResult rates = null;
                try {
                    rates = (ShippingLabelRatesResult) GardetraUtils.getObjectFromJson(response.toString(), ShippingLabelRatesResult.class);

                    // Parse the list of available shipping rates
                    Type listType = new TypeToken<List<ShippingLabelRate>>() {
                    }.getType();
                    List<ShippingLabelRate> rateList = new Gson().fromJson(response.getJSONArray("rates").toString(), listType);

                    rates.setRatesList(GardetraUtils.parseShippingLabelRateReference(rateList, response.getJSONArray("rates")));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                resultHandler.handleSuccess(rates);
            }

            @Override
            public void onHandleValidationFailure(ValidationError validationError) {
                resultHandler.handleValidationFailure(validationError);
            }

            @Override
            public void onHandleFailure(RequestError requestError) {
                resultHandler.handleFailure(requestError);
            }
        };

        // Call the service
        AsyncHttpClient asyncHttpClient = addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)));
        GardetraApplication myApplication = GardetraApplication.getInstance();
        asyncHttpClient.get(myApplication, url, params, jsonHttpResponseHandler);
    }

    public static void getNewShippingLabel(final GetShippingLabelHandler resultHandler, int auctionId, StringEntity params) {
        // Buys a label with a JSON body the caller builds.
        String url = getBaseURL() + "/auctions/" + auctionId + "/shipping_labels";

        // Set the http response handler
        LTJsonHttpResponseHandler jsonHttpResponseHandler = new LTJsonHttpResponseHandler() {

            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // 201 returns the label itself, 206 returns a credit buy order
                switch (statusCode) {
                    case 201:
                        ShippingLabelPaymentLoopResult shippingLabelPaymentLoopResult = null;
                        try {
                            shippingLabelPaymentLoopResult = new ShippingLabelPaymentLoopResult(statusCode, response.getString("tracking_number"), response.getString("pdf_url"));
                            resultHandler.handleSuccess(shippingLabelPaymentLoopResult);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 206:
                        CreditBuyOrder creditBuyOrder = (CreditBuyOrder) GardetraUtils.getObjectFromJson(response.toString(), CreditBuyOrder.class);
                        resultHandler.handleSuccess(creditBuyOrder);
                        break;
                    // Any other status code calls no success method; only handleFinish follows.
                    default:
                        break;
                }
            }

            @Override
            public void onHandleValidationFailure(ValidationError validationError) {
                resultHandler.handleValidationFailure(validationError);
            }

            @Override
            public void onHandleFailure(RequestError requestError) {
                resultHandler.handleFailure(requestError);
            }
        };

        // Call the service
        AsyncHttpClient asyncHttpClient = addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)));
        GardetraApplication myApplication = GardetraApplication.getInstance();
        asyncHttpClient.post(myApplication, url, params, "application/json", jsonHttpResponseHandler);
    }

    public static void getShippingLabelDetails(final GetShippingLabelDetailsHandler resultHandler, int auctionId, int creditBuyOrderId) {
        // Reads a label by its credit buy order id; the body is parsed here from the String form.
        String url = getBaseURL() + "/auctions/" + auctionId + "/shipping_labels/" + creditBuyOrderId;

        // Set the http response handler
        LTJsonHttpResponseHandler jsonHttpResponseHandler = new LTJsonHttpResponseHandler() {

            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                // 200 gives the finished label's tracking number and PDF URL; 206 gives a
                // status-only result; other codes call nothing.
                switch (statusCode) {
                    case 200:
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(responseBody);
                            ShippingLabelPaymentLoopResult shippingLabelPaymentLoopResult = new ShippingLabelPaymentLoopResult(statusCode, jsonObject.getString("tracking_number"), jsonObject.getString("pdf_url"));
                            resultHandler.handleSuccess(shippingLabelPaymentLoopResult);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 206:
                        ShippingLabelPaymentLoopResult shippingLabelPaymentLoopResult = new ShippingLabelPaymentLoopResult(statusCode, null, null);
                        resultHandler.handleSuccess(shippingLabelPaymentLoopResult);
                        break;
                }
            }

            @Override
            public void onHandleValidationFailure(ValidationError validationError) {
                resultHandler.handleValidationFailure(validationError);
            }

            @Override
            public void onHandleFailure(RequestError requestError) {
                resultHandler.handleFailure(requestError);
            }
        };

        // Call the service
        AsyncHttpClient asyncHttpClient = addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)));
        GardetraApplication myApplication = GardetraApplication.getInstance();
        asyncHttpClient.get(myApplication, url, jsonHttpResponseHandler);
    }

    public static void changePlusCardRetry(final ChangePlusCardRetryHandler resultHandler, StringEntity params) throws JSONException {
        // Retries the plus card change; the reply is a credit buy order.
        String url = getBaseURL() + "/user/plus/cards/retry";

        LTJsonHttpResponseHandler jsonHttpResponseHandler = new LTJsonHttpResponseHandler() {
            // Success
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                CreditBuyOrder result = (CreditBuyOrder) GardetraUtils.getObjectFromJson(response.toString(), CreditBuyOrder.class);
                resultHandler.handleSuccess(result);
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onHandleValidationFailure(ValidationError validationError) {
                resultHandler.handleValidationFailure(validationError);
            }

            @Override
            public void onHandleFailure(RequestError requestError) {
                resultHandler.handleFailure(requestError);
            }
        };

        // Call the service
        AsyncHttpClient asyncHttpClient = addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)));
        GardetraApplication myApplication = GardetraApplication.getInstance();
        asyncHttpClient.post(myApplication, url, params, "application/json", jsonHttpResponseHandler);
    }

    public static void verifyReferCode(final ReferralCodeVerificationHandler resultHandler, String referralCode) {
        // Applies a referral code to the signed-in user with PUT.
        String url = getBaseURL() + "/user/referrer";
        RequestParams params = new RequestParams();
        params.put("code", referralCode);

        LTJsonHttpResponseHandler jsonHttpResponseHandler = new LTJsonHttpResponseHandler() {

            // Start
            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            // Success
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                resultHandler.handleSuccess();
            }

            @Override
            public void onHandleValidationFailure(ValidationError validationError) {
                resultHandler.handleValidationFailure(validationError);
            }

            @Override
            public void onHandleFailure(RequestError requestError) {
                resultHandler.handleFailure(requestError);
            }
        };

        // Call the service
        AsyncHttpClient asyncHttpClient = addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)));
        GardetraApplication myApplication = GardetraApplication.getInstance();
        asyncHttpClient.put(myApplication, url, params, jsonHttpResponseHandler);
    }


    public static void getWithdrawalData(final WithdrawalDataHandler resultHandler) {
        // Reads the data for a new withdrawal.
        String url = getBaseURL() + "/user/wallet/withdrawals/new";

        LTJsonHttpResponseHandler jsonHttpResponseHandler = new LTJsonHttpResponseHandler() {

            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                WithdrawalData result = (WithdrawalData) GardetraUtils.getObjectFromJson(response.toString(), WithdrawalData.class);
                resultHandler.handleSuccess(result);
            }

            @Override
            public void onHandleValidationFailure(ValidationError validationError) {
                resultHandler.handleValidationFailure(validationError);
            }

            @Override
            public void onHandleFailure(RequestError requestError) {
                resultHandler.handleFailure(requestError);
            }
        };

        // Call the service
        AsyncHttpClient asyncHttpClient = addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)));
        GardetraApplication myApplication = GardetraApplication.getInstance();
        asyncHttpClient.get(myApplication, url, jsonHttpResponseHandler);
    }

    public static abstract class WithdrawalRequestHandler extends ResponseHandler {
        @Override
        public abstract void handleFailure(RequestError errors);

        @Override
        public abstract void handleFinish();

        @Override
        public abstract void handleStart();

        public abstract void handleSuccess();
    }

    public static abstract class CashTransactionsHandler extends ResponseHandler {
        @Override
        public abstract void handleFailure(RequestError errors);

        @Override
        public abstract void handleFinish();

        @Override
        public abstract void handleStart();

        public abstract void handleSuccess(CashTransactions transactions);
    }

    public static abstract class CreditTransactionsHandler extends ResponseHandler {
        @Override
        public abstract void handleFailure(RequestError errors);

        @Override
        public abstract void handleFinish();

        @Override
        public abstract void handleStart();

        public abstract void handleSuccess(CreditTransactions transactions);
    }

    public static abstract class MainTransactionsHandler extends ResponseHandler {
        @Override
        public abstract void handleFailure(RequestError errors);

        @Override
        public abstract void handleFinish();

        @Override
        public abstract void handleStart();

        public abstract void handleSuccess(MainTransactions transactions);
    }

    public static abstract class StoreCreditTransactionsHandler extends ResponseHandler {
        @Override
        public abstract void handleFailure(RequestError errors);

        @Override
        public abstract void handleFinish();

        @Override
        public abstract void handleStart();

        public abstract void handleSuccess(StoreCreditTransactions transactions);
    }

    public static abstract class PropsTransactionsHandler extends ResponseHandler {
        @Override
        public abstract void handleFailure(RequestError errors);

        @Override
        public abstract void handleFinish();

        @Override
        public abstract void handleStart();

        public abstract void handleSuccess(PropsTransactions transactions);
    }

    public static abstract class StoreCreditReloadDataHandler extends ResponseHandler {
        @Override
        public abstract void handleFailure(RequestError errors);

        @Override
        public abstract void handleFinish();

        @Override
        public abstract void handleStart();

        public abstract void handleSuccess(ReloadInfo reloadInfo);
    }

    public static abstract class StoreCreditReloadStatusHandler extends ResponseHandler {
        @Override
        public abstract void handleFailure(RequestError errors);

        @Override
        public abstract void handleFinish();

        @Override
        public abstract void handleStart();

        public abstract void handleSuccess(PaymentLoopResult result);
    }

    public static abstract class PointPurchaseDataHandler extends ResponseHandler {
        @Override
        public abstract void handleFailure(RequestError errors);

        @Override
        public abstract void handleFinish();

        @Override
        public abstract void handleStart();

        public abstract void handleSuccess(PointPurchaseInfo info);
    }

    public static abstract class PointPurchaseStatusHandler extends ResponseHandler {
        @Override
        public abstract void handleFailure(RequestError errors);

        @Override
        public abstract void handleFinish();

        @Override
        public abstract void handleStart();

        public abstract void handleSuccess(PaymentLoopResult result);
    }

    public static abstract class GiftCardDataHandler extends ResponseHandler {
        @Override
        public abstract void handleFailure(RequestError errors);

        public abstract void handleSuccess(GiftCardInfo giftCardInfo);
    }

    public static void requestWithdrawal(final WithdrawalRequestHandler resultHandler, int amount) {

        // Requests a withdrawal; the amount is a whole number of cents in a JSON body, e.g. 2500
        // gives {"amount_cents":2500}.
        String urlString = getBaseURL() + "/user/wallet/withdrawals";
        JSONObject paramsObject = new JSONObject();
        try {
            paramsObject.put("amount_cents", amount);
        } catch (JSONException e) {
        }
        StringEntity entity = getStringEntity(paramsObject);
        String contentType = "application/json";
        LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler() {

            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString)
            {
                // statusCode: 201
                if (statusCode == 201) {
                    resultHandler.handleSuccess();
                }
            }

            @Override
            public void onHandleValidationFailure(ValidationError errors) {
                resultHandler.handleValidationFailure(errors);
            }

            @Override
            public void onHandleFailure(RequestError errors) {
                resultHandler.handleFailure(errors);
            }
        };
        addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)))
                .post(GardetraApplication.getInstance(), urlString, entity, contentType, handler);
    }

    public static void getCashTransactions(final CashTransactionsHandler resultHandler,
                                           RequestParams params) {

        // Cash wallet transactions, with the default page size when no params are given.
        String urlString = getBaseURL() + "/user/wallet/cash/transactions";

        if (params == null) {
            params = new RequestParams();
            params.put("limit", ""+ GardetraApplication.getInstance().getResources().getInteger(R.integer.initial_items_to_load));
        }

        LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler() {

            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                GardetraUtils.logd(TAG, "onSuccess cash transactions: "+response);
                CashTransactions cashTransactions =(CashTransactions) GardetraUtils.getObjectFromJson(response.toString(), CashTransactions.class);
                // The pagination object is read from the nested path "metadata.pagination". If
                // getGardetraObject returns null, the toString call below throws inside onSuccess.
                JSONObject pagination = GardetraJSONParser.getGardetraObject(response, "metadata.pagination", JSONObject.class);
                cashTransactions.setPagination((Pagination) GardetraUtils.getObjectFromJson(pagination.toString(), Pagination.class));
                resultHandler.handleSuccess(cashTransactions);
            }

            @Override
            public void onHandleValidationFailure(ValidationError errors) {
                resultHandler.handleValidationFailure(errors);
            }

            @Override
            public void onHandleFailure(RequestError errors) {
                resultHandler.handleFailure(errors);
            }
        };
        addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)))
                .get(GardetraApplication.getInstance(), urlString, params, handler);
    }

    public static void getCreditTransactions(final CreditTransactionsHandler resultHandler,
                                             RequestParams params) {

        // Credit wallet transactions; same pattern as getCashTransactions.
        String urlString = getBaseURL() + "/user/wallet/credits/transactions";
        if (params == null) {
            params = new RequestParams();
            params.put("limit", ""+ GardetraApplication.getInstance().getResources().getInteger(R.integer.initial_items_to_load));
        }

        LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler() {

            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                GardetraUtils.logd(TAG, "onSuccess credit transactions: "+response);
                CreditTransactions creditTransactions = (CreditTransactions) GardetraUtils.getObjectFromJson(response.toString(), CreditTransactions.class);
                JSONObject pagination = GardetraJSONParser.getGardetraObject(response, "metadata.pagination", JSONObject.class);
                creditTransactions.setPagination((Pagination) GardetraUtils.getObjectFromJson(pagination.toString(), Pagination.class));
                resultHandler.handleSuccess(creditTransactions);
            }

            @Override
            public void onHandleValidationFailure(ValidationError errors) {
                resultHandler.handleValidationFailure(errors);
            }

            @Override
            public void onHandleFailure(RequestError errors) {
                resultHandler.handleFailure(errors);
            }
        };
        addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)))
                .get(GardetraApplication.getInstance(), urlString, params, handler);
    }

    public static void getMainTransactions(final MainTransactionsHandler resultHandler,
                                           RequestParams params) {

        // Main wallet transactions; same pattern as getCashTransactions.
        String urlString = getBaseURL() + "/user/wallet/main/transactions";
        if (params == null) {
            params = new RequestParams();
            params.put("limit", ""+ GardetraApplication.getInstance().getResources().getInteger(R.integer.initial_items_to_load));
        }

        LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler() {

            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                GardetraUtils.logd(TAG, "onSuccess main transactions: "+response);
                MainTransactions mainTransactions =(MainTransactions) GardetraUtils.getObjectFromJson(response.toString(), MainTransactions.class);
                JSONObject pagination = GardetraJSONParser.getGardetraObject(response, "metadata.pagination", JSONObject.class);
                mainTransactions.setPagination((Pagination) GardetraUtils.getObjectFromJson(pagination.toString(), Pagination.class));
                resultHandler.handleSuccess(mainTransactions);
            }

            @Override
            public void onHandleValidationFailure(ValidationError errors) {
                resultHandler.handleValidationFailure(errors);
            }

            @Override
            public void onHandleFailure(RequestError errors) {
                resultHandler.handleFailure(errors);
            }
        };
        addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)))
                .get(GardetraApplication.getInstance(), urlString, params, handler);
    }

    public static void getStoreCreditTransactions(final StoreCreditTransactionsHandler resultHandler,
                                                  RequestParams params) {

        // Store credit transactions; same pattern as getCashTransactions.
        String urlString = getBaseURL() + "/user/wallet/store_credit/transactions";
        if (params == null) {
            params = new RequestParams();
            params.put("limit", ""+ GardetraApplication.getInstance().getResources().getInteger(R.integer.initial_items_to_load));
        }

        LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler() {

            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                GardetraUtils.logd(TAG, "onSuccess credit transactions: "+response);
                StoreCreditTransactions transactions =(StoreCreditTransactions) GardetraUtils.getObjectFromJson(response.toString(), StoreCreditTransactions.class);
                JSONObject pagination = GardetraJSONParser.getGardetraObject(response, "metadata.pagination", JSONObject.class);
                transactions.setPagination((Pagination) GardetraUtils.getObjectFromJson(pagination.toString(), Pagination.class));
                resultHandler.handleSuccess(transactions);
            }

            @Override
            public void onHandleValidationFailure(ValidationError errors) {
                resultHandler.handleValidationFailure(errors);
            }

            @Override
            public void onHandleFailure(RequestError errors) {
                resultHandler.handleFailure(errors);
            }
        };
        addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)))
                .get(GardetraApplication.getInstance(), urlString, params, handler);
    }

    public static void getPropsTransactions(final PropsTransactionsHandler resultHandler,
                                            RequestParams params) {

        // Props transactions; same pattern as getCashTransactions.
        String urlString = getBaseURL() + "/user/wallet/props/transactions";
        if (params == null) {
            params = new RequestParams();
            params.put("limit", ""+ GardetraApplication.getInstance().getResources().getInteger(R.integer.initial_items_to_load));
        }

        LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler() {

            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                GardetraUtils.logd(TAG, "onSuccess props transactions: "+response);
                PropsTransactions transactions =(PropsTransactions) GardetraUtils.getObjectFromJson(response.toString(), PropsTransactions.class);
                JSONObject pagination = GardetraJSONParser.getGardetraObject(response, "metadata.pagination", JSONObject.class);
                transactions.setPagination((Pagination) GardetraUtils.getObjectFromJson(pagination.toString(), Pagination.class));
                resultHandler.handleSuccess(transactions);
            }

            @Override
            public void onHandleValidationFailure(ValidationError errors) {
                resultHandler.handleValidationFailure(errors);
            }

            @Override
            public void onHandleFailure(RequestError errors) {
                resultHandler.handleFailure(errors);
            }
        };
        addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)))
                .get(GardetraApplication.getInstance(), urlString, params, handler);
    }

    public static void getStoreCreditReloadInfo(final StoreCreditReloadDataHandler resultHandler) {
        // Data for a new store credit reload.
        String urlString = getBaseURL() + "/user/wallet/store_credit/reloads/new";
        LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler() {
            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                // A null path passes the root response object to getGardetraObject to map into
                // ReloadInfo.
                ReloadInfo reloadInfo = GardetraJSONParser.getGardetraObject(response, null, ReloadInfo.class);
                resultHandler.handleSuccess(reloadInfo);
            }

            @Override
            public void onHandleValidationFailure(ValidationError errors) {
                resultHandler.handleValidationFailure(errors);
            }

            @Override
            public void onHandleFailure(RequestError errors) {
                resultHandler.handleFailure(errors);
            }
        };
        addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)))
                .get(GardetraApplication.getInstance(), urlString, handler);
    }

    public static void requestStoreCreditReload(final CBORequestHandler resultHandler,
                                                BigInteger amount,
                                                ExchangeRates exchangeRates,
                                                JSONObject paymentInfo) {

        // The body nests the exchange rates and payment info as JSON objects beside the amount; a
        // BigInteger amount is written as a JSON number.
        String urlString = getBaseURL() + "/user/wallet/store_credit/reloads";
        JSONObject paramsObject = new JSONObject();
        try {
            paramsObject.put("amount", amount);
            paramsObject.put("exchange_rate", exchangeRates.toJsonObject());
            paramsObject.put("_payments", paymentInfo);
        } catch (JSONException e) {
        }
        StringEntity entity = getStringEntity(paramsObject);
        String contentType = "application/json";
        LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler() {

            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                CreditBuyOrder cbo = (CreditBuyOrder) GardetraUtils.getObjectFromJson(response.toString(), CreditBuyOrder.class);
                resultHandler.handleSuccess(cbo);
            }

            @Override
            public void onHandleValidationFailure(ValidationError errors) {
                resultHandler.handleValidationFailure(errors);
            }

            @Override
            public void onHandleFailure(RequestError errors) {
                resultHandler.handleFailure(errors);
            }
        };
        addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)))
                .post(GardetraApplication.getInstance(), urlString, entity, contentType, handler);
    }

    public static void getStoreCreditReloadStatus(final StoreCreditReloadStatusHandler resultHandler, int reloadId) {
        // Polls one reload by id.
        String urlString = getBaseURL() + "/user/wallet/store_credit/reloads/" + reloadId;
        LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler() {
            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString)
            {
                GardetraUtils.logd(TAG, "onSuccess getStoreCreditReloadStatus: "+responseString);

                // only statusCode 200 and 206 are passed on as a result
                if (statusCode == 200 || statusCode == 206) {
                    PaymentLoopResult result = new PaymentLoopResult(statusCode);
                    resultHandler.handleSuccess(result);
                }
            }

            @Override
            public void onHandleValidationFailure(ValidationError errors) {
                resultHandler.handleValidationFailure(errors);
            }

            @Override
            public void onHandleFailure(RequestError errors) {
                resultHandler.handleFailure(errors);
            }
        };
        addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)))
                .get(GardetraApplication.getInstance(), urlString, handler);
    }

    public static void getPointPurchaseInfo(final PointPurchaseDataHandler resultHandler) {

        // Data for a new point purchase.
        String urlString = getBaseURL() + "/point_purchases/new";
        LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler() {
            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                PointPurchaseInfo purchaseInfo = GardetraJSONParser.getGardetraObject(response, null, PointPurchaseInfo.class);
                resultHandler.handleSuccess(purchaseInfo);
            }

            @Override
            public void onHandleValidationFailure(ValidationError errors) {
                resultHandler.handleValidationFailure(errors);
            }

            @Override
            public void onHandleFailure(RequestError errors) {
                resultHandler.handleFailure(errors);
            }
        };
        addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)))
                .get(GardetraApplication.getInstance(), urlString, handler);
    }

    public static void requestPointPurchase(final CBORequestHandler resultHandler, JSONObject paymentInfo) {

        // Posts a point purchase carrying only the payment info.
        String urlString = getBaseURL() + "/point_purchases";
        JSONObject paramsObject = new JSONObject();
        try {
            paramsObject.put("_payments", paymentInfo);
        } catch (JSONException e) {
        }
        StringEntity entity = getStringEntity(paramsObject);
        String contentType = "application/json";
        LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler() {

            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                CreditBuyOrder cbo = (CreditBuyOrder) GardetraUtils.getObjectFromJson(response.toString(), CreditBuyOrder.class);
                resultHandler.handleSuccess(cbo);
            }

            @Override
            public void onHandleValidationFailure(ValidationError errors) {
                resultHandler.handleValidationFailure(errors);
            }

            @Override
            public void onHandleFailure(RequestError errors) {
                resultHandler.handleFailure(errors);
            }
        };
        addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)))
                .post(GardetraApplication.getInstance(), urlString, entity, contentType, handler);
    }

    public static void getPointPurchaseStatus(final PointPurchaseStatusHandler resultHandler, int reloadId) {
        // Polls one point purchase; the same status handling as getStoreCreditReloadStatus.
        String urlString = getBaseURL() + "/point_purchases/" + reloadId;
        LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler() {
            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString)
            {
                GardetraUtils.logd(TAG, "onSuccess getStoreCreditReloadStatus: "+responseString);

                // only statusCode 200 and 206 are passed on as a result
                if (statusCode == 200 || statusCode == 206) {
                    PaymentLoopResult result = new PaymentLoopResult(statusCode);
                    resultHandler.handleSuccess(result);
                }
            }

            @Override
            public void onHandleValidationFailure(ValidationError errors) {
                resultHandler.handleValidationFailure(errors);
            }

            @Override
            public void onHandleFailure(RequestError errors) {
                resultHandler.handleFailure(errors);
            }
        };
        addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)))
                .get(GardetraApplication.getInstance(), urlString, handler);
    }

    public static void getGiftCardInfo(final GiftCardDataHandler resultHandler) {

        // Data for a gift card redemption.
        String urlString = getBaseURL() + "/user/redemptions/new";
        LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler() {
            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                GiftCardInfo giftCardInfo = GardetraJSONParser.getGardetraObject(response, null, GiftCardInfo.class);
                resultHandler.handleSuccess(giftCardInfo);
            }

            @Override
            public void onHandleValidationFailure(ValidationError errors) {
                resultHandler.handleValidationFailure(errors);
            }

            @Override
            public void onHandleFailure(RequestError errors) {
                resultHandler.handleFailure(errors);
            }
        };
        addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)))
                .get(GardetraApplication.getInstance(), urlString, handler);
    }

	/**
	 * Result Handlers should derive from ResponseHandler
	 * handleSuccess(): result on Success
	 * handleValidationFailure(ValidationError): request rejected by server validation
	 * handleFailure(RequestError): failed with an error from the server
	 * handleFailure(String): failed with a raw response string
	 * handleStart: http request start
	 * handleFinish: http request finish
	 */
	public static abstract class ResponseHandler {
		/**
		 * Empty defaults let each handler override only the callbacks its call uses; a callback
		 * never overridden stays a no-op.
		 */
		public void handleStart(){};
		public void handleFinish(){};
		
		// validation errors returned by the server
		public void handleValidationFailure(ValidationError error){};
		// other request errors
		public void handleFailure(RequestError error){};
		
		/**
		 * The String form gets a plain message, used by most older calls; handlers that want error
		 * objects override the RequestError form instead.
		 */
		public void handleFailure(String errorStr){};
	}
	
    /**
     * Base of most handlers here: it parses the body, updates header flags in Prefs on success and
     * failure, and turns failures into onHandleFailure or onHandleValidationFailure after handling
     * 401 and 426 centrally.
     */
    public static abstract class LTJsonHttpResponseHandler extends JsonHttpResponseHandler {
        /**
         * A static Calendar shared by all handlers, used once in the static block to build the
         * cutoff.
         */
        public static Calendar cal = Calendar.getInstance();
        /**
         * Once this moment has passed, checkPlusWithPerksHeader and checkInkHeader return at once
         * without looking at headers.
         */
        public static Date sHeaderCheckingEndDate;
        static {
            cal.set(Calendar.MONTH, 6); // 0-11 range
            cal.set(Calendar.DATE, 1);
            cal.set(Calendar.YEAR, 2018);
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            sHeaderCheckingEndDate = cal.getTime();
        }

        @Override
        protected Object parseResponse(String responseBody) throws JSONException {
            // Returns null for no body. Text is trimmed and parsed with LTJSONTokener only when it
            // starts with { or [; anything else, or a parse that yields null, comes back as the
            // trimmed string, e.g. "  OK " gives "OK".
            if (responseBody == null)
                return null;
            Object result = null;
            // trim leading blanks; only text that starts like JSON goes to the tokener, otherwise the trimmed string is returned
            responseBody = responseBody.trim();
            if(responseBody.startsWith("{") || responseBody.startsWith("[")) {
                LTJSONTokener tokener = new LTJSONTokener(responseBody);
                result = tokener.nextValue();
            }
            return result != null ? result : responseBody;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
            // Header flags are updated before the body reaches any onSuccess override, so handlers
            // already see the new Prefs values.
            checkExploreAbTestHeader(headers);
            checkInkHeader(headers);
            try {
                // The body is decoded with the handler's charset and handed to the String
                // overload; a null body stays null.
                onSuccess(statusCode, headers, responseBytes == null ? null : new String(responseBytes, getCharset()));
            } catch (UnsupportedEncodingException e) {
                // A decode failure becomes a failure with status 0 and no body.
                onFailure(0, headers, (String) null, e);
            }
        }

        public void checkPlusWithPerksHeader(Header[] headers) {
            // Skips the scan once the cutoff has passed or the flag is already true; the flag is
            // only ever set here, never cleared.
            if (sHeaderCheckingEndDate.compareTo(new Date()) < 0 || Prefs.getBoolean("KEY_PLUS_WITH_PERKS", false)) return;

            boolean isHeaderExist = containsPlusWithPerksHeader(headers);
            if (isHeaderExist) {
                // Whenever X-Plus-With-Perks header is detected,
                // mark the boolean flag to true.
                Prefs.putBoolean("KEY_PLUS_WITH_PERKS", true);
            }
        }

        private boolean containsPlusWithPerksHeader(Header[] headers) {
            if (headers == null || headers.length == 0) {
                return false;
            }

            final String key = "X-Plus-With-Perks";
            for (Header h:headers) {
                if (key.equalsIgnoreCase(h.getName())) {
                    return true;
                }
            }

            return false;
        }

        public void checkExploreAbTestHeader(Header[] headers) {
            // Unlike the other two flags, this one is recomputed on every response: true when the
            // header is present, false when it is absent or there are no headers, so the latest
            // response decides.
            if (headers == null || headers.length == 0) {
                Prefs.putBoolean("KEY_EXPLORE_AB_TEST", false);
                return;
            }

            final String key = "X-Explore-AB-Test";
            for (Header h:headers) {
                if (key.equalsIgnoreCase(h.getName())) {
                    Prefs.putBoolean("KEY_EXPLORE_AB_TEST", true);
                    return;
                }
            }

            Prefs.putBoolean("KEY_EXPLORE_AB_TEST", false);
        }

        public void checkInkHeader(Header[] headers) {
            // Sticky like the perks flag: once true it stays, and after the cutoff nothing is
            // checked.
            if (sHeaderCheckingEndDate.compareTo(new Date()) < 0 || Prefs.getBoolean("KEY_INK", false)) return;

            boolean isHeaderExist = containsInkHeader(headers);
            if (isHeaderExist) {
                Prefs.putBoolean("KEY_INK", true);
            }
        }

        private boolean containsInkHeader(Header[] headers) {
            if (headers == null || headers.length == 0) {
                return false;
            }

            final String key = "X-Ink";
            for (Header h:headers) {
                if (key.equalsIgnoreCase(h.getName())) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
            // Header flags are updated on failures too, before any routing.
            checkExploreAbTestHeader(headers);
            checkInkHeader(headers);
            // The code comes from the RequestError, not the raw status, e.g. a 401 reply gives
            // errorCode 401.
            RequestError error = GardetraUtils.getRequestError(statusCode, errorResponse);
            int errorCode = error.getErrorCode();
            GardetraUtils.logv("onFailure LTJsonHttpResponseHandler", "onFailure, code: " + errorCode + ", response: " + errorResponse);
            switch (errorCode) {
                // 401 and 426 go to handleCriticalRequestError and stop there: the token is
                // cleared and the error broadcast, and this call's own onHandleFailure is not run,
                // so the caller hears only handleFinish.
                case 401:
                case 426:
                    GardetraRestClient.handleCriticalRequestError(errorCode, error);
                    return;
                // 406 goes to onHandleFailure, the same as any code not listed.
                case 406:
                    onHandleFailure(error);
                    return;
                // A 422 is cast to ValidationError, so GardetraUtils.getRequestError must return
                // that subtype for this code, or the cast throws.
                case 422:
                    onHandleValidationFailure((ValidationError)error);
                    return;
            }
            // Every other code, e.g. 404 or 500, ends here.
            onHandleFailure(error);
        };

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
            GardetraUtils.logv("onFailure LTJsonHttpResponseHandler", "onFailure, code: " + statusCode + ", response: " + responseString);
            try {
                // No body (an unreachable server) is answered as a body that isn't JSON: the empty object.
                JSONObject response = responseString == null ? new JSONObject() : new JSONObject(responseString);
                onFailure(statusCode, headers, e, response);
            } catch (JSONException je) {
                // A body that is not JSON, e.g. an HTML error page on a 500, fails to parse and is
                // replaced with an empty object, so the JSON form still runs with the same status
                // code.
                try {
                    onFailure(statusCode, headers, e, new JSONObject());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        };

        /**
         * Abstract, so every handler must say what happens on finish, even if that is nothing.
         */
        @Override
        public abstract void onFinish();

        public void onHandleFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {

        }

        public void onHandleFailure(int statusCode, Header[] headers, String responseString, Throwable e) {

        }

        public void onHandleFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
        }

        /**
         * The default only logs, so a handler that does not override it leaves its caller without
         * a failure call.
         */
        public void onHandleFailure(RequestError error) {
            GardetraUtils.logd("onHandleFailure LTJsonHttpResponseHandler", "onFailure");
        }

        public void onHandleValidationFailure(ValidationError error) {
            GardetraUtils.logd("onHandleValidationFailure LTJsonHttpResponseHandler", "onFailure");
        }
    }


	/**
	 * handleStart, handleFinish and handleFailure are abstract, so implementers must supply all
	 * three.
	 */
	public static abstract class ResetPasswordHandler extends ResponseHandler {
		public abstract void handleSuccess(String message);
		@Override
		public abstract void handleStart();
		@Override
		public abstract void handleFinish();
		@Override
		public abstract void handleFailure(RequestError error);
	}
	public static abstract class AddCardHandler extends ResponseHandler {
		public abstract void handleSuccess(CreditCard card);
		@Override
		public abstract void handleFailure(RequestError error);
	}




    public static abstract class BidHandler extends ResponseHandler {
        public abstract void handleSuccess(BidData resultFromServer);
        @Override
        public abstract void handleFailure(RequestError error);
    }

    public static abstract class AuctionPurchaseStatusHandler extends ResponseHandler {
        public abstract void handleSuccess(PaymentLoopResult result);
        @Override
        public abstract void handleStart();
        @Override
        public abstract void handleFinish();
        @Override
        public abstract void handleFailure(RequestError error);
    }

    /**
     * Two success forms: purchaseAuctionItem calls the PaymentLoopResult one on 201 and the
     * CreditBuyOrder one on 206.
     */
    public static abstract class AuctionPurchaseHandler extends ResponseHandler {
        public abstract void handleSuccess(CreditBuyOrder creditBuyOrder);
        public abstract void handleSuccess(PaymentLoopResult result);
        @Override
        public abstract void handleStart();
        @Override
        public abstract void handleFinish();
        @Override
        public abstract void handleFailure(RequestError error);
    }

	public static abstract class GiftCardRedemptionHandler extends ResponseHandler {
		public abstract void handleSuccess();
		@Override
		public abstract void handleFailure(RequestError error);
	}

    public static abstract class NavigationHandler extends ResponseHandler {
        public abstract void handleSuccess(GardetraNavigation[] result, String extraNavsString);
    }

    /**
     * Reports a blocked bid attempt with its limitation text; the handler does nothing, so no one
     * hears the outcome.
     */
    public static void logFailedBiddingAttempt(int auctionId,
                                         final String message) {
        String url = getBaseURL() + "/auctions/" + auctionId + "/blocked_bid_attempt";
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("limitation", message);
        } catch (JSONException e) {

        }

        // The JSON object becomes the raw body; its content type is given at the post call.
        StringEntity entity = getStringEntity(jsonData);

        LTJsonHttpResponseHandler resultHandler = new LTJsonHttpResponseHandler() {

            @Override
            public void onFinish() {

            }
        };
        AsyncHttpClient client = addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)));
        client.post(GardetraApplication.getInstance(), url, entity, "application/json",
                resultHandler);
    }

	private static StringEntity getStringEntity(JSONObject jsonData) {
		// StringEntity(String) encodes with HttpCore's default charset, ISO-8859-1; each post call
		// passes application/json separately. An UnsupportedEncodingException leaves null.
		StringEntity entity = null;
		try {
			entity = new StringEntity(jsonData.toString());
		} catch (UnsupportedEncodingException e) {

		}
		return entity;
	}

    private static AsyncHttpClient addHeadersWithAuth(AsyncHttpClient client) {

        // The same header set as the no-argument version, but on the client passed in, which is
        // returned for chaining.
        client.setTimeout(30000);

        client.addHeader("Accept", "application/vnd.gardetra.v1+json");
        client.addHeader("Content-Type", "application/json");
        client.addHeader("X-Client-Secret", getClientSecret());
        client.addHeader("Time-Zone", getClientTimeZone());
        client.addHeader("User-Agent", getUserAgent());
		client.addHeader("X-Device-ID", getClientDeviceID());

		String adId = GardetraApplication.getInstance().getAdId();
		if (adId != null && !adId.isEmpty())
			client.addHeader("X-Device-Advertising-ID", adId);

		String tokenType = GardetraUserSessionManager.getInstance().getTokenType();
        String token = GardetraUserSessionManager.getInstance().getToken();
        if (tokenType != null && tokenType.length() > 0 && token != null && token.length() > 0) {
            client.addHeader("Authorization", tokenType + " " + token);
        } else {
            client.removeHeader("Authorization");
        }
        return client;
    }

    public static void getSystemAttributesNavigation(Context context, final NavigationHandler resultHandler) throws Exception {
        // Reads only the extra_navs section of /system.
        String url = getBaseURL() + "/system";
        addHeadersWithAuth();

		RequestParams params = new RequestParams();
		Map<String, String> include = new HashMap<String, String>();
		include.put("extra_navs", "true");
		params.put("include", include);

        // A plain JsonHttpResponseHandler, so no status routing or header flags; failures arrive
        // through the String onFailure override below.
        JsonHttpResponseHandler response = new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                GardetraUtils.logd(TAG, "onSuccess System Attributes: " + response);
                // extra_navs is read twice, as GardetraNavigation objects and as raw array text;
                // if it is missing or not an array, the caller gets handleFailure with an empty
                // string instead.
                GardetraNavigation[] result = GardetraJSONParser.getArrayOfGardetraObject(response, "extra_navs", GardetraNavigation.class);
                try {
                    JSONArray array = response.getJSONArray("extra_navs");
                    resultHandler.handleSuccess(result, array.toString());
                } catch (JSONException e) {
                    resultHandler.handleFailure("");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                GardetraUtils.logd(TAG, "onFailure System Attributes: " + responseString);
                resultHandler.handleFailure(responseString);
            }
        };
        client.get(context, url, params, response);
    }

    public static void redeemGiftCard(final GiftCardRedemptionHandler resultHandler, Integer cardValue) {
		// Redeems a gift card value with a JSON body, e.g. 25 gives {"card_value":25}.
		String url = getBaseURL() + "/user/redemptions";

		//Setting up the request body
		JSONObject jsonData = new JSONObject();
		try {
			jsonData.put("card_value", cardValue);
		} catch (JSONException e) {

		}
		StringEntity entity = getStringEntity(jsonData);

		LTJsonHttpResponseHandler resultHandler2 = new LTJsonHttpResponseHandler() {
			@Override
			public void onStart() {
				resultHandler.handleStart();
			}
			@Override
			public void onFinish() {
				resultHandler.handleFinish();
			}

			@Override
			public void onSuccess(int httpReturnCode, Header[] headers, String responseBody) {
				// Only 201 counts as success; any other 2xx calls nothing but handleFinish.
				if (httpReturnCode == 201) {
					resultHandler.handleSuccess();
				}
			}

			@Override
			public void onHandleValidationFailure(ValidationError error) {
				// A ValidationError is a RequestError, so it reaches the same handleFailure
				// overload.
				resultHandler.handleFailure(error);
			}

			@Override
			public void onHandleFailure(RequestError error) {
				resultHandler.handleFailure(error);
			}
		};

		//Obtaining an instance of the AsyncHttpClient and initializing its parameters
		AsyncHttpClient client = addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)));
		client.post(GardetraApplication.getInstance(), url, entity, "application/json", resultHandler2);
	}

	public static void purchaseAuctionItem(final AuctionPurchaseHandler resultHandler, int auctionId,
										   StringEntity entity, boolean isGin) {
		// isGin picks the gins path or the checkouts path under the auction.
		String url = getBaseURL();

         if (isGin) {
             url += "/auctions/" + auctionId + "/gins";
         } else {
             url += "/auctions/" + auctionId + "/checkouts";
         }

		LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler() {
			@Override
			public void onStart() {
				resultHandler.handleStart();
			}

			@Override
			public void onFinish() {
				resultHandler.handleFinish();
			}

			@Override
			public void onSuccess(int httpReturnCode, Header[] headers, String body) {
				GardetraUtils.logd(TAG, "onSuccess purchaseAuctionItem: " + body);
				// 201 means done, wrapped as a PaymentLoopResult; 206 carries a credit buy order
				// parsed from the body text.
				if (httpReturnCode == 201) {
					resultHandler.handleSuccess(new PaymentLoopResult(httpReturnCode));
				} else if (httpReturnCode == 206) {
					CreditBuyOrder creditBuyOrder = (CreditBuyOrder) GardetraUtils.getObjectFromJson(body, CreditBuyOrder.class);
					resultHandler.handleSuccess(creditBuyOrder);
				}
			}

			@Override
			public void onHandleValidationFailure(ValidationError error) {
				resultHandler.handleValidationFailure(error);
			}

			@Override
			public void onHandleFailure(RequestError error) {
				resultHandler.handleFailure(error);
			}
		};

		AsyncHttpClient client = addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)));
		client.post(GardetraApplication.getInstance(), url, entity, "application/json", handler);
	}

	public static void getAuctionPurchaseStatus(final AuctionPurchaseStatusHandler resultHandler,
			int auctionId, int orderId, boolean isGin) {
		// Polls the order made by purchaseAuctionItem on the matching gins or checkouts path.
		String url = getBaseURL();

        if (isGin) {
            url += "/auctions/" + auctionId + "/gins/" + orderId;
        } else {
            url += "/auctions/" + auctionId + "/checkouts/" + orderId;
        }

		LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler() {
			@Override
			public void onStart() {
				resultHandler.handleStart();
			}

			@Override
			public void onFinish() {
				resultHandler.handleFinish();
			}

			@Override
			public void onSuccess(int httpReturnCode, Header[] headers, String body) {
				GardetraUtils.logd(TAG, "onSuccess getAuctionPurchaseStatus: " + body);
				// 200 and 206 are passed on as a PaymentLoopResult holding only the status code.
				if (httpReturnCode == 200 || httpReturnCode == 206) {
					resultHandler.handleSuccess(new PaymentLoopResult(httpReturnCode));
				}
			}

			@Override
			public void onHandleValidationFailure(ValidationError error) {
				resultHandler.handleValidationFailure(error);
			}

			@Override
			public void onHandleFailure(RequestError error) {
				resultHandler.handleFailure(error);
			}
		};

		AsyncHttpClient client = addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)));
		client.get(GardetraApplication.getInstance(), url, handler);
	}




    public static void placeBid(final BidHandler resultHandler, int auctionId, BigInteger amount) {
        // The newer bid call: the amount goes in a JSON body as a number, e.g. 500 gives
        // {"amount":500}.
        String url = getBaseURL();
	    url += "/auctions/" + auctionId + "/bids";

	    //Setting up the request body
	    JSONObject jsonData = new JSONObject();
	    try {
	        jsonData.put("amount", amount);
	    } catch (JSONException e) {
	    }
	    StringEntity entity = getStringEntity(jsonData);

	    LTJsonHttpResponseHandler responseHandler = new LTJsonHttpResponseHandler() {
	        @Override
	        public void onStart() {
	            resultHandler.handleStart();
	        }

	        @Override
	        public void onFinish() {
	            resultHandler.handleFinish();
	        }

	        @Override
	        public void onSuccess(int httpReturnCode, Header[] headers, JSONObject response) {
	            GardetraUtils.logd(TAG, "onSuccess new bidding flow: " + response);
	            BidData bidData = GardetraJSONParser.getGardetraObject(response, null, BidData.class);
	            resultHandler.handleSuccess(bidData);
	        }

	        @Override
	        public void onHandleValidationFailure(ValidationError error) {
	            GardetraUtils.logd(TAG, "onHandleValidationFailure new bidding flow: " + error);
	            resultHandler.handleValidationFailure(error);
	        }

	        @Override
	        public void onHandleFailure(RequestError error) {
	            GardetraUtils.logd(TAG, "onHandleFailure new bidding flow: " + error);
	            resultHandler.handleFailure(error);
	        }
	    };

	    //Obtaining an instance of the AsyncHttpClient and initializing its parameters
	    AsyncHttpClient client = addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)));

	    client.post(GardetraApplication.getInstance(), url, entity, "application/json", responseHandler);
	}

	public static void cancelAuctionTransaction(final PostAuctionResultHandler resultHandler, int auctionId) {

		// Cancels the transaction with PUT and the same activities include as setPostAuction, on a
		// new signed client.
		String url = getBaseURL();
		url += "/auctions/" + auctionId + "/cancel_transaction";

		JsonHttpResponseHandler httpResponseHandler = buildPostAuctionHandler(resultHandler);

		//Setting up the form data
		RequestParams params = new RequestParams();
		Map<String, String> include = new HashMap<String, String>();
		include.put("activities", "5");
		params.put("include", include);

		AsyncHttpClient client = addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)));
		client.put(GardetraApplication.getInstance(), url, params, httpResponseHandler);
	}

	public static void markActivitiesRead(final UnreadMsgHandler resultHandler, int auctionId) {

		// Marks the auction's activities read; the unread count from the reply goes to the caller,
		// 0 when missing.
		String url = getBaseURL();
		url += "/auctions/" + auctionId + "/activities/read";

		addHeadersWithAuth();

		LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler() {
			@Override
			public void onStart() {
				resultHandler.handleStart();
			}

			@Override
			public void onFinish() {
				resultHandler.handleFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				int unreadCount = response.optInt("unread_count", 0);
				resultHandler.handleSuccess(unreadCount);
			}
		};

		AsyncHttpClient client = addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)));

        client.put(GardetraApplication.getInstance(), url, null, handler);
	}

	public static void addCardToFile(final AddCardHandler resultHandler, StringEntity entity) {
		// Saves a card from a JSON body the caller builds; the reply is the stored card.
		String url = getBaseURL();
		url += "/user/cards";

		LTJsonHttpResponseHandler handler = new LTJsonHttpResponseHandler(){


			@Override
			public void onSuccess(int statusCode, Header[] headers,	JSONObject response) {
				// The card is rebuilt from the JSON text of the response by
				// GardetraUtils.getObjectFromJson.
				CreditCard ccData = (CreditCard) GardetraUtils.getObjectFromJson(response.toString(), CreditCard.class);
				resultHandler.handleSuccess(ccData);
			}

			@Override
			public void onStart() {
				resultHandler.handleStart();
			}

			@Override
			public void onFinish() {
				resultHandler.handleFinish();
			}

			@Override
			public void onHandleValidationFailure(ValidationError error) {
				resultHandler.handleValidationFailure(error);
			}

			@Override
			public void onHandleFailure(RequestError error) {
				resultHandler.handleFailure(error);
			}
		};
		AsyncHttpClient client = addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)));
		client.post(GardetraApplication.getInstance(), url, entity, "application/json", handler);
	}

	public static void resetPassword(final ResetPasswordHandler resultHandler, String email) {
		// Requests a password reset for an email or login; the server's message goes to the
		// caller.
		String url = getBaseURL();
		url += "/password_reset_requests";

        //Setting up the request body
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("email_or_login", email);
        } catch (JSONException e) {
        }

        StringEntity entity = getStringEntity(jsonData);

        LTJsonHttpResponseHandler responseHandler = new LTJsonHttpResponseHandler() {
            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            @Override
            public void onSuccess(int httpReturnCode, Header[] headers, JSONObject response) {

                try {
                    // A reply without message throws here, is printed, and the caller gets no
                    // success call.
                    String message = response.getString("message");
                    resultHandler.handleSuccess(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onHandleValidationFailure(ValidationError error) {
                resultHandler.handleValidationFailure(error);
            }

            @Override
            public void onHandleFailure(RequestError error) {
                resultHandler.handleFailure(error);
            }
        };

        //Obtaining an instance of the AsyncHttpClient and initializing its parameters
        AsyncHttpClient client = addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)));

		client.post(GardetraApplication.getInstance(), url, entity, "application/json", responseHandler);
	}

    /**
     * Receives an array of UserShippingData.
     */
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class ShippingAddressesResultHandler extends ResponseHandler {
        public abstract void handleSuccess(UserShippingData[] userShipping);
    }
    /**
     * Receives one boolean status.
     */
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class BooleanResponseHandler extends ResponseHandler {
        public abstract void handleSuccess(boolean status);
    }

}

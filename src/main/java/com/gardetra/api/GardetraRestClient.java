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

public class GardetraRestClient {
	private static final String TAG = GardetraRestClient.class.getSimpleName();
	/**
	 * One client is shared by every request in the app, so headers set by one call stay on it
	 * until the next call overwrites or removes them. Each request method must run addHeaders or
	 * addHeadersWithAuth first to reset that shared state.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient(getDefaultSchemeRegistry(Build.VERSION.SDK_INT < 14, 80, 443));
	/**
	 * The copy-on-write list lets listeners be added or removed while it is being iterated,
	 * without extra locking.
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
    
    public static String getAppUserAgent() {
    	return String.format("Gardetra/%s", GardetraUtils.getAppVersionName(GardetraApplication.getAppContext()));
    }
    
    /**
     * In debug builds the debug URL replaces the release URL for every endpoint, because every
     * request path is appended to this value.
     */
    private static String getBaseURL() {
        if (GardetraApplication.getInstance().isDebug()) {
        	return GardetraApplication.getInstance().getDebugBaseURL();
        }
        
        return GardetraApplication.getBaseURL();
    }

    /**
     * Sent as X-Client-Secret. In debug builds the debug key goes out instead, so it must belong
     * to the same environment as getDebugBaseURL.
     */
    private static String getClientSecret() {
    	if (GardetraApplication.getInstance().isDebug()) {
    		return GardetraApplication.getInstance().getDebugKey();
    	}

    	return GardetraApplication.getAPIKey();
    }
    
    private static String getClientTimeZone() {
    	return TimeZone.getDefault().getID();
    }
    
    /**
     * This is the per-device ANDROID_ID, sent as X-Device-ID on every request.
     */
    private static String getClientDeviceID() {
		return Settings.Secure.getString(GardetraApplication.getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Sets the headers for calls made without a user token. Authorization is removed last so that
     * no token from an earlier authenticated call reaches these endpoints. The sign-in methods
     * rely on this order: they call this first and then add their own Basic header.
     */
    private static void addHeaders() {
		// The timeout is 30000 ms, that is 30 seconds. It is reapplied on every call because the
		// client is shared.
		client.setTimeout(30000);
		client.addHeader("Accept", "application/vnd.gardetra.v1+json");
		client.addHeader("Content-Type", "application/json");
		client.addHeader("X-Client-Secret", getClientSecret());
		client.addHeader("Time-Zone", getClientTimeZone());
		client.addHeader("User-Agent", getUserAgent());
		client.addHeader("X-Device-ID", getClientDeviceID());
		// The advertising-ID header is added only when an ID exists and is non-empty. Otherwise
		// the header is not touched, so any value set by an earlier call stays.
		String googleAdId = GardetraApplication.getInstance().getAdId();
		if (googleAdId != null && !googleAdId.isEmpty()) {
			client.addHeader("X-Device-Advertising-ID", googleAdId);
		}
		client.removeHeader("Authorization");
    }
    
    /**
     * Same headers as addHeaders, plus the session token when there is one.
     */
    private static void addHeadersWithAuth() {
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

		// Authorization is set to "<type> <token>", for example "Bearer abc", only when both parts
		// are non-empty.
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

    private static boolean isNonEmptyString(String str) {
    	return (str != null && str.length() > 0);
    }

    private static boolean isEmptyString(String str) {
    	return (str == null || str.length() == 0);
    }

	/**
	 * Cancels every pending request tied to this context. The true argument allows requests that
	 * are already running to be interrupted.
	 */
	public static void cancelRequest(Context context) {
		client.cancelRequests(context, true);
	}

	/**
	 * The stored token is cleared before the broadcast. Receivers of the broadcast therefore
	 * already see a signed-out session.
	 */
	private static void handleCriticalRequestError(int statusCode, RequestError requestError) {
		clearTokenOnCriticalRequestError();

		// The broadcast is local, so only receivers inside this app process get the serialized
		// error and the status code.
		Intent intent = new Intent("INTENT_ACTION_CRITICAL_ERROR_REQUEST");
		intent.putExtra("INTENT_KEY_REQUEST_ERROR", GardetraUtils.getJsonFromObject(requestError));
		intent.putExtra("INTENT_KEY_ERROR_CODE", statusCode);
		LocalBroadcastManager.getInstance(GardetraApplication.getInstance()).sendBroadcast(intent);
	}

	public static interface HttpHeaderListener {
		void onAuctionCheckoutHeaderReceived();
	}

	public static void addHeaderListener (HttpHeaderListener listener) {
		sHeaderListeners.add(listener);
	}

	public static void removeHeaderListener(HttpHeaderListener listener) {
		sHeaderListeners.remove(listener);
	}

	/**
	 * These handler types differ only in what handleSuccess receives. Start, finish and failure
	 * come from ResponseHandler.
	 */
	public static abstract class DefaultResponseHandler extends ResponseHandler {
		public abstract void handleSuccess();
	}
	public static abstract class AuctionListResultHandler extends ResponseHandler {
		public abstract void handleSuccess(JSONArray auctions, int total,
                                           int nextTotal, int previousTotal,
                                           JSONObject next, String nextPageUrl);
	}
	public static abstract class LoginResultHandler extends ResponseHandler {
		public abstract void handleSuccess(String token, String tokenType);
	}
	public static abstract class FbLoginResultHandler extends ResponseHandler {
		public abstract void handleSuccess(String token, String tokenType, boolean isNewUser);
	}

	public static abstract class RewardCategoriesHandler extends ResponseHandler {
		public abstract void handleSuccess(GardetraRewardCategory[] rewardCategories);
	}

	public static abstract class SystemAttributesResultHandler extends ResponseHandler {
		public abstract void handleSuccess(String systemAttributesString, GardetraSystemAttributes systemAttributes);
	}

	/**
	 * Any response body is treated as success, and the body is discarded. A null resultHandler is
	 * allowed and turns every callback into a no-op.
	 */
	private static JsonHttpResponseHandler buildDefaultResponseHandler(final DefaultResponseHandler resultHandler) {
		return new LTJsonHttpResponseHandler() {
			@Override
			public void onStart() {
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
                GardetraSystemAttributes gardetraSystemAttributes = GardetraJSONParser.getGardetraObject(response, null, GardetraSystemAttributes.class);
				// Both the raw JSON string and the parsed object are passed on. Callers can keep
				// the string and parse it again later.
				resultHandler.handleSuccess(response.toString(), gardetraSystemAttributes);
            }

			@Override
			public void onHandleFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				GardetraUtils.logd(TAG, "onFailure System Attributes: " + responseBody);
            }

        };
        
        client.get(context, url, requestParams, responseHandler);
    }
    
    /**
     * Fire-and-forget: this ends the session on the server, and the result is only logged.
     */
    public static void logoutGardetra(Context context) throws Exception {
        String url = getBaseURL() + "/logout";
        
        addHeadersWithAuth();
        
        LTJsonHttpResponseHandler responseHandler = new LTJsonHttpResponseHandler() {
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

    /**
     * Uses addHeaders because no token exists yet. A successful response gives the token to the
     * caller; it is not stored here.
     */
    public static void signupGardetra(Context context, final LoginResultHandler resultHandler, String login, String password, String email) throws Exception {
        String url = getBaseURL() + "/users";
        
        addHeaders();
        
        RequestParams requestParams = new RequestParams();
        requestParams.put("login", login);
        requestParams.put("password", password);
        requestParams.put("email", email);
        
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
                String accessToken = GardetraJSONParser.getString(response, "access_token");
                String tokenType = GardetraJSONParser.getString(response, "token_type");
                resultHandler.handleSuccess(accessToken, tokenType);

                GardetraUtils.trackEvent(null, "ui_action", "sign_up", "email", 0);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                GardetraUtils.logd(TAG, "onFailure Signup: " + response);
                // When the server sends a JSON error body, its message is shown. Without a body,
                // the fixed text below is used.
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

    /**
     * Credentials go in a Basic Authorization header built from "email:password". For example,
     * "a:b" is encoded as "Basic YTpi". NO_WRAP keeps the encoded value on one line, as a header
     * value must be.
     */
    public static void signinGardetra(Context context, final LoginResultHandler resultHandler, String email, String password) throws Exception {
        String url = getBaseURL() + "/login";
        
        // This must come before the Basic header is added, because addHeaders removes
        // Authorization.
        addHeaders();
        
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
                GardetraUtils.logd(TAG, "onSuccess login");
                String accessToken = GardetraJSONParser.getString(response, "access_token");
                String tokenType = GardetraJSONParser.getString(response, "token_type");
                resultHandler.handleSuccess(accessToken, tokenType);

                GardetraUtils.trackEvent(null, "ui_action", "login", "email", 0);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                GardetraUtils.logd(TAG, "onFailure login: " + response);
                // Unlike signup, login errors go through RequestError, so the status code reaches
                // the caller as well.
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
        
        addHeaders();
        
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
                // A 201 Created status means the server made a new account. Any other success
                // status is treated as a login to an existing account.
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

	/**
	 * The categories come from the "categories" array of the response.
	 */
	public static void getRewardCategories(Context context, final RewardCategoriesHandler resultHandler) throws Exception {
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
				GardetraRewardCategory[] categories = GardetraJSONParser.
						getArrayOfGardetraObject(response, "categories", GardetraRewardCategory.class);
				resultHandler.handleSuccess(categories);
			}

			@Override
			public void onHandleFailure(RequestError requestError) {
				GardetraUtils.logd(TAG, "onFailure reward categories: " + requestError);
			}
		};

		client.get(context, url, responseHandler);
	}

    /**
     * rewardType is appended to the path as given.
     */
    public static void getAuctionsRewards(Context context, AuctionListResultHandler resultHandler, String rewardType, JSONObject options) throws Exception {
        String url = getBaseURL() + "/rewards_store/" + rewardType;

        addHeadersWithAuth();

        // Options, when given, are copied into the params first. The fixed "include" value is
        // added afterwards.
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

        client.get(context, url, requestParams, buildAuctionListHandler(resultHandler));
    }

    /**
     * Shared by every auction list request. It reads the pagination metadata and the "results"
     * array. auctions may be null if "results" is missing.
     */
    private static JsonHttpResponseHandler buildAuctionListHandler(final AuctionListResultHandler resultHandler) {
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
                // Only the first header named Link, compared without regard to case, is used. If
                // there is none, nextPageUrl stays null.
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
                JSONObject next = GardetraJSONParser.getGardetraObject(response, "metadata.pagination.next", JSONObject.class);
                JSONArray auctions = response.optJSONArray("results");
                resultHandler.handleSuccess(auctions, total, nextTotal, previousTotal, next, nextPageUrl);
            }

            @Override
            public void onHandleFailure(RequestError requestError) {
                GardetraUtils.logd(TAG, "onFailure auctions: " + requestError);
            }
        };
    }
    
    public static void getAuctionsSearchCategory(Context context, AuctionListResultHandler resultHandler, int categoryId, JSONObject options) throws Exception {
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
        // The integer is converted to a string, for example 12 becomes "12".
        requestParams.put("category_id", categoryId + "");
        
        JsonHttpResponseHandler responseHandler = buildAuctionListHandler(resultHandler);
        
        client.get(context, url, requestParams, responseHandler);
    }
    
    public static void getAuctionsSearchNearby(Context context, AuctionListResultHandler resultHandler, double latitude, double longitude, JSONObject options) throws Exception {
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
        // Coordinates are sent with six decimals, for example 37.7749 becomes "37.774900".
        requestParams.put("lat", String.format("%.6f", latitude));
        requestParams.put("lon", String.format("%.6f", longitude));
        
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
        // Sorts by end time in ascending order, so auctions that end soonest come first.
        requestParams.put("sort", "end_time.asc");
        
        JsonHttpResponseHandler responseHandler = buildAuctionListHandler(resultHandler);
        
        client.get(context, url, requestParams, responseHandler);
    }

    /**
     * Only filters that are set are sent. Empty search terms, an empty category list, or unset
     * options leave their params out.
     */
    public static void getAuctionsSearchGeneric(Context context, AuctionListResultHandler resultHandler, String searchTerms, AdvSearchOptionsData advOptions, JSONObject options) throws Exception {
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
        
        if (isNonEmptyString(searchTerms)) {
	        requestParams.put("q", searchTerms);
        }
        if (advOptions != null) {
        	if (advOptions.selectedCategories != null && advOptions.selectedCategories.length > 0) {
        		// Only the last selected category is sent. In a selection like [3, 17, 42], the
        		// server gets category_id=42.
        		requestParams.put("category_id", advOptions.selectedCategories[advOptions.selectedCategories.length-1] + "");
        	}
        	if (isNonEmptyString(advOptions.orderBy)) {
        		requestParams.put("sort", advOptions.orderBy);
        	}
        	if (advOptions.getItNowOnly) {
        		requestParams.put("get_it_now", "true");
        	}
        	// Destination and free-shipping filters apply only when ship-to-you is selected. A
        	// destinationId of 0 or less sends no location.
        	if (advOptions.shippingShipToYou) {
        		if (advOptions.destinationId > 0) {
        			requestParams.put("location_id", advOptions.destinationId + "");
        		}
        		if (advOptions.freeShippingOnly) {
        			requestParams.put("free_shipping", "true");
        		}
        	}
        	if (advOptions.shippingLocalPickup) {
        		// A coordinate of 0 on either axis counts as "no location", so no lat/lon is sent
        		// in that case.
        		if (advOptions.latitude != 0 && advOptions.longitude != 0) {
        			requestParams.put("lat", String.format("%.6f", advOptions.latitude));
        			requestParams.put("lon", String.format("%.6f", advOptions.longitude));
        		}
        	}
        	if (advOptions.shippingDigitalDelivery) {
        		requestParams.put("digital", "true");
        	}
        }
        
        JsonHttpResponseHandler responseHandler = buildAuctionListHandler(resultHandler);
        
        client.get(context, url, requestParams, responseHandler);
    }
    
    public static void getAuctionsBrowseFeed(Context context, AuctionListResultHandler resultHandler, String feedUrlString, JSONObject options) throws Exception {
        // feedUrlString is appended after "/auctions/" without change.
        String url = getBaseURL() + "/auctions/" + feedUrlString;
        
        addHeadersWithAuth();
        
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

}

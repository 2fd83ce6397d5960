package com.gardetra.api;

import android.content.Context;
import android.os.Build;
import com.gardetra.android.application.GardetraApplication;
import com.gardetra.android.utils.LTJSONTokener;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.android.utils.Prefs;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.error.ValidationError;
import com.gardetra.api.model.BidData;
import com.gardetra.api.model.GiftCardInfo;
import com.gardetra.api.model.GardetraNavigation;
import com.gardetra.api.model.PostAuctionData;
import com.gardetra.api.model.stripe.CreditCard;
import com.gardetra.api.model.stripe.PointPurchaseInfo;
import com.gardetra.api.model.vesta.CreditBuyOrder;
import com.gardetra.api.model.vesta.PaymentLoopResult;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GardetraRestClient {
	private static final String TAG = GardetraRestClient.class.getSimpleName();

    /**
     * Shared client used by the requests that call the no-argument addHeadersWithAuth; the other
     * requests each build their own client.
     */
    private static AsyncHttpClient client = new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443));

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
		public void handleStart(){};
		public void handleFinish(){};
		
		// validation errors returned by the server
		public void handleValidationFailure(ValidationError error){};
		// other request errors
		public void handleFailure(RequestError error){};
		
		/**
		 * Used when the failure has only a raw string; getSystemAttributesNavigation passes an
		 * empty string when "extra_navs" is not an array.
		 */
		public void handleFailure(String errorStr){};
	}
	
    public static abstract class LTJsonHttpResponseHandler extends JsonHttpResponseHandler {
        /**
         * Shared static calendar; the static block sets the fields once, and values not set there,
         * such as milliseconds, keep the current time.
         */
        public static Calendar cal = Calendar.getInstance();
        public static Date sHeaderCheckingEndDate;
        static {
            // Calendar months count from zero, so 6 is the seventh month.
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
            checkExploreAbTestHeader(headers);
            checkInkHeader(headers);
            try {
                onSuccess(statusCode, headers, responseBytes == null ? null : new String(responseBytes, getCharset()));
            } catch (UnsupportedEncodingException e) {
                // An unsupported charset is reported as status 0 with a null body, which the
                // string failure path turns into an empty JSON object.
                onFailure(0, headers, (String) null, e);
            }
        }

        public void checkPlusWithPerksHeader(Header[] headers) {
            // Once the stored flag is true, or after the cut-off date, the headers are no longer
            // scanned. The flag is only ever set to true here, never cleared.
            if (sHeaderCheckingEndDate.compareTo(new Date()) < 0 || Prefs.getBoolean("KEY_PLUS_WITH_PERKS", false)) return;

            boolean isHeaderExist = containsPlusWithPerksHeader(headers);
            if (isHeaderExist) {
                // Whenever X-Plus-With-Perks header is detected,
                // mark the boolean flag to true.
                Prefs.putBoolean("KEY_PLUS_WITH_PERKS", true);
            }
        }

        /**
         * Header names are matched without regard to case, and a null or empty array counts as
         * absent.
         */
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

        /**
         * This flag is rewritten on every response, so it follows the latest headers; no headers,
         * or no match, sets it back to false.
         */
        public void checkExploreAbTestHeader(Header[] headers) {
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
            // Same one-way rule as the perks flag: after the cut-off date or once set, this
            // returns at once, and it never writes false.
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
            checkExploreAbTestHeader(headers);
            checkInkHeader(headers);
            RequestError error = GardetraUtils.getRequestError(statusCode, errorResponse);
            int errorCode = error.getErrorCode();
            GardetraUtils.logv("onFailure LTJsonHttpResponseHandler", "onFailure, code: " + errorCode + ", response: " + errorResponse);
            // 401 and 426 go to the client-wide critical handler and return, so the per-request
            // failure callbacks are never called for those codes.
            switch (errorCode) {
                case 401:
                case 426:
                    GardetraRestClient.handleCriticalRequestError(errorCode, error);
                    return;
                case 406:
                    onHandleFailure(error);
                    onHandleFailure(error);
                    return;
                // A 422 is cast to ValidationError, so GardetraUtils.getRequestError must return
                // that subtype for this code, or the cast throws.
                case 422:
                    onHandleValidationFailure((ValidationError)error);
                    return;
            }
            // Every other code, including 0 from a charset failure, reaches onHandleFailure once.
            onHandleFailure(error);
        };

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
            GardetraUtils.logv("onFailure LTJsonHttpResponseHandler", "onFailure, code: " + statusCode + ", response: " + responseString);
            try {
                JSONObject response = new JSONObject(responseString);
                onFailure(statusCode, headers, e, response);
            } catch (JSONException je) {
                try {
                    onFailure(statusCode, headers, e, new JSONObject());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        };

        @Override
        public abstract void onFinish();

        public void onHandleFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {

        }

        public void onHandleFailure(int statusCode, Header[] headers, String responseString, Throwable e) {

        }

        public void onHandleFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
        }

        public void onHandleFailure(RequestError error) {
            GardetraUtils.logd("onHandleFailure LTJsonHttpResponseHandler", "onFailure");
        }

        public void onHandleValidationFailure(ValidationError error) {
            GardetraUtils.logd("onHandleValidationFailure LTJsonHttpResponseHandler", "onFailure");
        }
    }

public interface HttpHeaderListener {
	void onAuctionCheckoutHeaderReceived();
}


	/**
	 * Start, finish and RequestError failure are abstract here, so every reset caller must handle
	 * them; validation failure keeps the empty default.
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
     * Two success forms: a CreditBuyOrder when the server answers 206, and a PaymentLoopResult for
     * 201.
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



	public static abstract class GiftCardDataHandler extends ResponseHandler {
		public abstract void handleSuccess(GiftCardInfo resultFromServer);
		@Override
		public abstract void handleFailure(RequestError error);
	};

	public static abstract class GiftCardRedemptionHandler extends ResponseHandler {
		public abstract void handleSuccess();
		@Override
		public abstract void handleFailure(RequestError error);
	}




	public static abstract class PointPurchaseStatusHandler extends ResponseHandler {
		public abstract void handleSuccess(PaymentLoopResult result);
		@Override
		public abstract void handleStart();
		@Override
		public abstract void handleFinish();
		@Override
		public abstract void handleFailure(RequestError error);
	}
	public static abstract class PointPurchaseDataHandler extends ResponseHandler {
		public abstract void handleSuccess(PointPurchaseInfo resultFromServer);
		@Override
		public abstract void handleStart();
		@Override
		public abstract void handleFinish();
		@Override
		public abstract void handleFailure(RequestError error);
	};

    public static abstract class NavigationHandler extends ResponseHandler {
        public abstract void handleSuccess(GardetraNavigation[] result, String extraNavsString);
    }

    public static abstract class UnreadMsgHandler extends ResponseHandler {
        public abstract void handleSuccess(int unreadCount);
    }

    public static abstract class PostAuctionResultHandler extends ResponseHandler {
        public abstract void handleSuccess(PostAuctionData result);
    }

    public static void logFailedBiddingAttempt(int auctionId,
                                         final String message) {
        // Example: auction 42 posts to base URL plus "/auctions/42/blocked_bid_attempt".
        String url = getBaseURL() + "/auctions/" + auctionId + "/blocked_bid_attempt";
        JSONObject jsonData = new JSONObject();
        try {
            // If the put fails the body is sent as an empty JSON object.
            jsonData.put("limitation", message);
        } catch (JSONException e) {

        }

        StringEntity entity = getStringEntity(jsonData);

        // Nothing is done with the result; the onFinish override only satisfies the abstract
        // method.
        LTJsonHttpResponseHandler resultHandler = new LTJsonHttpResponseHandler() {

            @Override
            public void onFinish() {

            }
        };
        AsyncHttpClient client = addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)));
        client.post(GardetraApplication.getInstance(), url, entity, "application/json",
                resultHandler);
    }

	/**
	 * Returns null if the JSON text cannot be encoded, and callers pass that entity on unchanged.
	 */
	private static StringEntity getStringEntity(JSONObject jsonData) {
		StringEntity entity = null;
		try {
			entity = new StringEntity(jsonData.toString());
		} catch (UnsupportedEncodingException e) {

		}
		return entity;
	}

    /**
     * Sets the timeout and common headers on the given client and returns it. Authorization is
     * sent only when both token type and token are non-empty, as "type token"; otherwise any
     * earlier header is removed so a reused client cannot carry an old token.
     */
    private static AsyncHttpClient addHeadersWithAuth(AsyncHttpClient client) {

        // Timeout is in milliseconds, so 30000 is 30 seconds.
        client.setTimeout(30000);

        client.addHeader("Accept", "application/vnd.gardetra.v1+json");
        client.addHeader("Content-Type", "application/json");
        client.addHeader("X-Client-Secret", getClientSecret());
        client.addHeader("Time-Zone", getClientTimeZone());
        client.addHeader("User-Agent", getUserAgent());
		client.addHeader("X-Device-ID", getClientDeviceID());

		// The advertising ID header is left out when the ID is null or empty.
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
        String url = getBaseURL() + "/system";
        addHeadersWithAuth();

		RequestParams params = new RequestParams();
		Map<String, String> include = new HashMap<String, String>();
		include.put("extra_navs", "true");
		// The nested map is sent as include[extra_navs]=true.
		params.put("include", include);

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
                // The parsed array and the raw JSON text of the same key are both passed on, so a
                // missing "extra_navs" key is reported as a failure with an empty string.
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
        // This request uses the shared static client, not a new one.
        client.get(context, url, params, response);
    }

    public static void redeemGiftCard(final GiftCardRedemptionHandler resultHandler, Integer cardValue) {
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
				// Only 201 counts as success; any other 2xx status calls no result callback,
				// leaving only start and finish.
				if (httpReturnCode == 201) {
					resultHandler.handleSuccess();
				}
			}

			@Override
			public void onHandleValidationFailure(ValidationError error) {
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
		String url = getBaseURL();

         // The same auction ID goes under "gins" or "checkouts" based on isGin, and
         // getAuctionPurchaseStatus must use the same flag to reach the matching order.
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
				// 201 means the purchase finished and gives a status-only result; 206 carries a
				// CreditBuyOrder in the body. Other 2xx codes call no result callback.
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
				// Both 200 and 206 are passed on as a status-only result, so the caller tells them
				// apart by the code it holds.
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
	            // The whole response object is parsed as the bid, since the key is null.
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

		String url = getBaseURL();
		url += "/auctions/" + auctionId + "/cancel_transaction";

		// The success and failure handling for this call comes from buildPostAuctionHandler.
		JsonHttpResponseHandler httpResponseHandler = buildPostAuctionHandler(resultHandler);

		//Setting up the form data
		RequestParams params = new RequestParams();
		Map<String, String> include = new HashMap<String, String>();
		// The nested map is sent as include[activities]=5.
		include.put("activities", "5");
		params.put("include", include);

		AsyncHttpClient client = addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)));
		client.put(GardetraApplication.getInstance(), url, params, httpResponseHandler);
	}

	public static void markActivitiesRead(final UnreadMsgHandler resultHandler, int auctionId) {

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
				// A missing "unread_count" is reported as 0.
				int unreadCount = response.optInt("unread_count", 0);
				resultHandler.handleSuccess(unreadCount);
			}
		};

		AsyncHttpClient client = addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)));

        // A PUT with no params; the request path alone marks the activities read.
        client.put(GardetraApplication.getInstance(), url, null, handler);
	}

	public static void addCardToFile(final AddCardHandler resultHandler, StringEntity entity) {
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
		String url = getBaseURL();
		url += "/password_reset_requests";

        //Setting up the request body
        JSONObject jsonData = new JSONObject();
        try {
            // The single input goes under "email_or_login", so it may be either an email or a
            // login.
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

                // A success body without "message" is only printed, and no result callback is
                // called.
                try {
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
}

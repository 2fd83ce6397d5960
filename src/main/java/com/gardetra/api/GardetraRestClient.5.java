package com.gardetra.api;

import android.content.Context;
import android.os.Build;
import com.gardetra.android.application.GardetraApplication;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.error.ValidationError;
import com.gardetra.api.model.AdsPlacementData;
import com.gardetra.api.model.ConversationData;
import com.gardetra.api.model.CreditTransaction;
import com.gardetra.api.model.GenericMessageData;
import com.gardetra.api.model.MessageData;
import com.gardetra.api.model.ModalNotificationSourceData;
import com.gardetra.api.model.Money;
import com.gardetra.api.model.NotificationData;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class GardetraRestClient {
	private static final String TAG = GardetraRestClient.class.getSimpleName();

	/**
	 * One shared client serves every call except the cookie-bearing help request; scheme registry
	 * built with the flag false, plain port 80 and secure port 443.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443));

	public static void getUserConversation(Context activityContext, final ConversationResultHandler resultHandler, int conversationId) throws Exception {

		String url = getBaseURL() + "/user/conversations/" + conversationId;

		// Auth headers are set on the shared static client, so they apply to every later request
		// it sends until replaced, not just this one.
		addHeadersWithAuth();
		RequestParams params = new RequestParams();

		// The nested map is sent as include[...] keys, asking the server to embed recent messages
		// and auction details in the conversation.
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
				
				// A null path parses the whole response object as the conversation rather than a
				// nested field.
				ConversationData result = GardetraJSONParser.getGardetraObject(response, null, ConversationData.class);
				
				resultHandler.handleSuccess(result);
			}
		};

		client.get(activityContext, url, params, responseHandler);
	}

	public static void getAuctionConversationMessages(Context activityContext, final ConversationMessagesResultHandler resultHandler, int auctionId, final JSONObject filterParams) throws Exception {

		String url = getBaseURL() + "/auctions/" + auctionId + "/activities";

		addHeadersWithAuth();
		RequestParams params;

		// Both branches start from an empty params object; only a non-null filter adds keys, so a
		// null filter still yields a valid request.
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

	/**
	 * Shared by the auction and user conversation message calls so both pass the same pagination
	 * fields to the caller.
	 */
	private static JsonHttpResponseHandler buildConversationMessagesHandler(final ConversationMessagesResultHandler resultHandler) {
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

				// Pagination counts and the next-page object are read from metadata.pagination;
				// the same layout is read for transactions and notifications.
				int getTotal = GardetraJSONParser.getInt(response, "metadata.pagination.total");

				int next_total = GardetraJSONParser.getInt(response, "metadata.pagination.next_total");

				int previous_total = GardetraJSONParser.getInt(response, "metadata.pagination.previous_total");

				JSONObject getNext = GardetraJSONParser.getGardetraObject(response, "metadata.pagination.next", JSONObject.class);

				GenericMessageData[] messages = GardetraJSONParser.getArrayOfGardetraObject(response, "results", GenericMessageData.class);

				resultHandler.handleSuccess(messages, getTotal, next_total, previous_total, getNext);
			}

			// Failure is only logged; the result handler gets no failure callback here, only
			// handleStart and handleFinish.
			@Override
			public void onHandleFailure(RequestError error) {
				GardetraUtils.logd(TAG, "onFailure message: " + error);	
			}
		};
	}

	public static void getUserConversationMessages(Context activityContext, final ConversationMessagesResultHandler resultHandler, int conversationId, final JSONObject filterParams) throws Exception {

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

	/**
	 * The server returns the remaining unread count after marking, which the caller receives to
	 * update its badge.
	 */
	public static void markConversationRead(Context activityContext, final UnreadMsgHandler resultHandler, int id) {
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
				// optInt falls back to 0 when unread_count is absent or not a number, so a bare
				// success body reads as nothing unread.
				int unreadCount = response.optInt("unread_count", 0);
				resultHandler.handleSuccess(unreadCount);
			}
			@Override
			public void onHandleFailure(RequestError error) {
				// Unlike the message list calls, this forwards the failure message to the caller.
				resultHandler.handleFailure(error.getMessage());
			}
		};

		// An empty params object is sent rather than null, unlike the notification "seen" calls.
		client.put(activityContext, url, new RequestParams(), responseHandler);
	}

	/**
	 * Ids of zero or below are treated as absent and left out, so one endpoint serves a new
	 * message to a user, a message about an auction, or a reply in an existing conversation.
	 */
	public static void sendUserMessage(Context activityContext, final MessageResultHandler resultHandler, int user_id, String message, int auction_id, int conversation_id) throws Exception {

		String url = getBaseURL() + "/user/conversations";

		addHeadersWithAuth();
		RequestParams params = new RequestParams();

		//Start setting params in the RequestParams object
		if(user_id > 0) {
			// Ids are sent as strings by concatenating with an empty string.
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
				
				MessageData result = GardetraJSONParser.getGardetraObject(response, null, MessageData.class);
				
				resultHandler.handleSuccess(result);
			}
			
			@Override
			public void onHandleFailure(RequestError error) {
				GardetraUtils.logd(TAG, "onFailure user message: " + error);
				resultHandler.handleFailure(error.getMessage());
			}

			// Validation errors reach the caller through the same handleFailure as other request
			// errors.
			@Override
			public void onHandleValidationFailure(ValidationError error) {
				GardetraUtils.logd(TAG, "onFailure user message: " + error);
				resultHandler.handleFailure(error.getMessage());
			}
		};

		client.post(activityContext, url, params, responseHandler);
	}

	/**
	 * Besides the page of transactions, the response metadata carries the credit balances and
	 * winning auction count passed along with it.
	 */
	public static void getCreditTransactions(Context activityContext, final TransactionsResultHandler resultHandler, JSONObject filterParams) throws Exception {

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

				int available = GardetraJSONParser.getInt(response, "metadata.credits.available");

				int balance = GardetraJSONParser.getInt(response, "metadata.credits.balance");

				int pending = GardetraJSONParser.getInt(response, "metadata.credits.pending");

				int onBid = GardetraJSONParser.getInt(response, "metadata.credits.on_bid");

				int winningAuctionsCount = GardetraJSONParser.getInt(response, "metadata.winning_auctions_count");

				CreditTransaction[] transactions = GardetraJSONParser.getArrayOfGardetraObject(response, "results", CreditTransaction.class);

				resultHandler.handleSuccess(available, balance, pending, onBid, winningAuctionsCount, transactions, getTotal, next_total, previous_total, getNext);
			}

			// This overrides the raw-response failure variant rather than the RequestError one,
			// and only logs; the caller gets no failure callback.
			@Override
			public void onHandleFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
				GardetraUtils.logd(TAG, "onFailure transactions: " + responseString);	
			}
		};

		client.get(activityContext, url, params, responseHandler);
	}

	public static void getNotifications(Context activityContext, final NotificationsResultHandler resultHandler, JSONObject filterParams) throws Exception {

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

				// unseen_count comes from metadata, not pagination, and is passed first to the
				// caller.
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

		String url = getBaseURL() + "/user/notifications/seen";

		addHeadersWithAuth();

		JsonHttpResponseHandler jsonHandler = buildDefaultResponseHandler(resultHandler);

		// Null params: the PUT carries no body fields; the id or action is in the URL.
		client.put(activityContext, url, null, jsonHandler);
	}

	public static void markAsReadForNotification(Context activityContext, DefaultResponseHandler resultHandler, int notificationId) throws Exception {

		String url = getBaseURL() + "/user/notifications/" + notificationId + "/read";

		addHeadersWithAuth();

		JsonHttpResponseHandler jsonHandler = buildDefaultResponseHandler(resultHandler);

		client.put(activityContext, url, null, jsonHandler);
	}

	public static void getModalNotifications(Context activityContext, final ModalNotificationsResultHandler resultHandler) throws Exception {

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

				// Read as BigInteger so a large props amount is not cut off as it would be in an
				// int.
				BigInteger amount = GardetraJSONParser.getBigInt(response, "result.props_earned.amount");
				
				// The amount is tagged with the currency code "PROPS" when wrapped in Money.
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

	/**
	 * Uses addHeaders without auth, so this check can be made before the user signs in.
	 */
	public static void getLatestAppVersion(Context activityContext, final AppVersionResponseHandler resultHandler) throws Exception {

		String url = getBaseURL() + "/system/version";

		addHeaders();
		RequestParams params = new RequestParams();
		// The device's Android release string is sent so the server can answer per platform
		// version.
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

				String updatebleVersion = GardetraJSONParser.getString(response, "updatable_version");

				String message = GardetraJSONParser.getString(response, "message");

				resultHandler.handleSuccess(updatebleVersion, message);
			}
		};

		client.get(activityContext, url, params, responseHandler);
	}

	public static void getAdsSettings(Context activityContext, final AdsResultHandler resultHandler) throws Exception {

		String url = getBaseURL() + "/ads";

		addHeaders();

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

				// The whole response is parsed as placement data, and the raw JSON text is also
				// passed on so the caller can keep it.
				AdsPlacementData result = GardetraJSONParser.getGardetraObject(response, null, AdsPlacementData.class);

				resultHandler.handleSuccess(response.toString(), result);
			}
		};

		client.get(activityContext, url, responseHandler);
	}

	public static void getTrialpayCampaign(Context activityContext, final TrialPayResultsHandler resultHandler, String action_name, int resource_id) throws Exception {

		String url = getBaseURL() + "/ads/trialpay";

		addHeadersWithAuth();
		RequestParams params = new RequestParams();

		//Start setting params in the RequestParams object
		params.put("action_name", action_name);

		// resource_id is always sent, even when zero or negative, unlike the optional ids in
		// sendUserMessage.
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
	
	/**
	 * This overload sends the caller's cookie params through a fresh client, so its headers and
	 * params do not touch the shared client's state.
	 */
	public static void getHelpUrl(Context activityContext, final StatusResponseHandler resultHandler, RequestParams cookieInfo) throws Exception {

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

		// addHeadersWithAuth is used here in its form that takes and returns a client, applying
		// auth to the new client; the application context is used instead of the caller's context.
		addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443))).get(GardetraApplication.getInstance(), url, cookieInfo, responseHandler);
	}
	
	/* Clears the stored token and token type of the user session. */
	public static void clearTokenOnCriticalRequestError() {
		// Both values are set to empty strings rather than removed.
		GardetraUserSessionManager.getInstance().setToken("");
		GardetraUserSessionManager.getInstance().setTokenType("");
	}

	/**
	 * Like, flag and hide are set with PUT and cleared with DELETE on the same URL; all use the
	 * vote handler.
	 */
	public static void likeComment(Context activityContext, DefaultResponseHandler resultHandler, int commentId) {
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
		return new LTJsonHttpResponseHandler() {
			@Override
			public void onStart() {
				resultHandler.handleStart();
			}
			@Override
			public void onFinish() {
				resultHandler.handleFinish();
			}
			// The string success variant is overridden, so success is reported without parsing a
			// JSON body.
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
	
	/**
	 * Each handler subclass fixes the success signature for one kind of request; start, finish and
	 * failure callbacks come from ResponseHandler.
	 */
	public static abstract class DefaultResponseHandler extends ResponseHandler {
		public abstract void handleSuccess();
	}

	public static abstract class StatusResponseHandler extends ResponseHandler {
		public abstract void handleSuccess(String status);
	}

	public static abstract class MessageResultHandler extends ResponseHandler {
		public abstract void handleSuccess(MessageData message);
	}

	public static abstract class ConversationResultHandler extends ResponseHandler {
		public abstract void handleSuccess(ConversationData conversation);
	}

	public static abstract class ConversationMessagesResultHandler extends ResponseHandler {
		/**
		 * nextJson is the metadata.pagination.next object, passed through unparsed for building
		 * the next page request.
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

}

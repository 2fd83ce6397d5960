package com.gardetra.api;

import android.content.Context;
import com.gardetra.android.application.GardetraApplication;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.error.ValidationError;
import com.gardetra.api.model.BadgeData;
import com.gardetra.api.model.GardetraOffer;
import com.gardetra.api.model.UserProfileData;
import com.gardetra.api.model.referral.ReferralInfo;
import com.gardetra.api.model.vesta.CreditBuyInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class GardetraRestClient {
    private static final String TAG = GardetraRestClient.class.getSimpleName();

    /**
     * Shared client for most calls; headers set by addHeadersWithAuth() or addHeaders() stay on
     * it, so each request sends whatever headers were added last. getReferralInfo and
     * getVerificationRates build their own client instead.
     */
    private static AsyncHttpClient client = new AsyncHttpClient(getDefaultSchemeRegistry(
            false,
            80,
            443
    ));

    public abstract static class DefaultResponseHandler extends ResponseHandler {
        public abstract void handleSuccess();
    }

    public abstract static class UserProfileResultHandler extends ResponseHandler {
        public abstract void handleSuccess(UserProfileData profile, String json);
    }

    public static void setAccountPassword(Context context, final UserProfileResultHandler resultHandler,
                                          String currentPassword, String newPassword, String confirmation) throws Exception {
        String url = getBaseURL() + "/user/change_password";
        addHeadersWithAuth();
        RequestParams params = new RequestParams();
        // Null passwords are sent as empty strings, so the server checks them rather than seeing
        // missing fields.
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
        // Only non-null names are sent, so a null leaves that field as it is on the server.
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
        // Gender is sent as a single letter: "m" when male is true, otherwise "f".
        params.put("gender", male ? "m" : "f");

        JsonHttpResponseHandler responseHandler = buildUserProfileHandler(resultHandler);

        client.put(context, url, params, responseHandler);
    }

    public static void setAccountProfileBirthdate(Context context, UserProfileResultHandler resultHandler,
                                                  int year, int month, int day) throws Exception {
        String url = getBaseURL() + "/user";
        addHeadersWithAuth();
        RequestParams params = new RequestParams();

        // Pads fields to an ISO-style date, for example 1990, 3, 7 becomes "1990-03-07". month is
        // used as given and is not shifted from a 0-based calendar value.
        params.put("birthdate", String.format("%04d-%02d-%02d", year, month, day));

        JsonHttpResponseHandler responseHandler = buildUserProfileHandler(resultHandler);

        client.put(context, url, params, responseHandler);
    }

    public static void setAccountAvatar(Context context, UserProfileResultHandler resultHandler,
                                        String filePath, String fileType) throws Exception {
        String url = getBaseURL() + "/user/avatar";
        addHeadersWithAuth();
        RequestParams params = new RequestParams();
        // FileInputStream throws at call time if the path can't be opened, before any request is
        // sent. The stream is passed to the client, not closed here.
        File file = new File(filePath);
        params.put("avatar_data", new FileInputStream(file),
                file.getName(), fileType);

        JsonHttpResponseHandler responseHandler = buildUserProfileHandler(resultHandler);
        // The avatar upload uses POST as a multipart form, unlike the other profile updates, which
        // use PUT.
        client.post(context, url, params, responseHandler);
    }

    public static void setDeviceToken(Context context, DefaultResponseHandler resultHandler,
                                      String token) throws Exception{

        String url = getBaseURL() + "/user/push_token";
        addHeadersWithAuth();
        RequestParams params = new RequestParams();
        params.put("token", token);
        JsonHttpResponseHandler responseHandler = buildDefaultResponseHandler(resultHandler);
        client.put(context, url, params, responseHandler);
    }

    public static void removeDeviceToken(Context context, DefaultResponseHandler resultHandler,
                                      String token) throws Exception{

        String url = getBaseURL() + "/user/push_token";
        // Unlike setDeviceToken, this adds headers without auth. The shared client still holds any
        // headers added earlier.
        addHeaders();
        RequestParams params = new RequestParams();
        params.put("token", token);
        JsonHttpResponseHandler responseHandler = buildDefaultResponseHandler(resultHandler);
        // The parameters go in the DELETE call's params argument; the headers argument is null.
        client.delete(context, url, null, params, responseHandler);
    }

    public static void getCurrentUserProfile(Context context, UserProfileResultHandler resultHandler
                                            ) throws Exception {
        String url = getBaseURL() + "/user";
        addHeadersWithAuth();
        JsonHttpResponseHandler responseHandler = buildUserProfileHandler(resultHandler);
        RequestParams params = new RequestParams();
        // The include map is sent as nested params such as include[badges]=true. current_user and
        // stats make the same profile shape as getUserProfile.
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
        String url = getBaseURL() + "/users/" + userId + "/badge_assignments/"
                + badgeId;
        // No headers are added before this request, so it carries whatever headers the shared
        // client already holds.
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
                // The response body is parsed as one BadgeData object at its root, since the path
                // argument is null.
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
        // A userId of 0 or below sends no request and calls no handler at all.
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
        String url = getBaseURL() + "/users/" + userId + "/fan";
        addHeadersWithAuth();
        JsonHttpResponseHandler responseHandler = buildDefaultResponseHandler(resultHandler);

        // The PUT has no body params; the user id in the path is the only input.
        client.put(context, url, null, responseHandler);
    }

    public static void unfanUser(Context context, DefaultResponseHandler resultHandler,
                                 int userId) throws Exception {
        String url = getBaseURL() + "/users/" + userId + "/fan";
        addHeadersWithAuth();
        JsonHttpResponseHandler responseHandler = buildDefaultResponseHandler(resultHandler);

        // Removing a fan is a DELETE on the same path that fanUser PUTs to.
        client.delete(context, url, responseHandler);
    }

    public static void blockUser(Context context, DefaultResponseHandler resultHandler,
                               int userId) throws Exception {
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

        // Unblocking is a DELETE on the same path that blockUser PUTs to.
        client.delete(context, url, responseHandler);
    }

    public abstract static class ReferralLinkResponseHander extends ResponseHandler {
        public abstract void handleSuccess(String referralLink);
    }

    public static void getReferralLink(Context context, ReferralLinkResponseHander resultHandler,
                                       int auctionId) throws Exception {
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
                // Only the text_with_link field is returned, not the whole response.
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

    public abstract static class ReferralInfoHandler extends ResponseHandler {
        public abstract void handleSuccess(ReferralInfo referralInfo);
        /**
         * Redeclared abstract so subclasses must implement start, finish and the RequestError form
         * of failure.
         */
        public abstract void handleStart();
        public abstract void handleFinish();
        public abstract void handleFailure(RequestError error);
    }

    public static void getReferralInfo(final ReferralInfoHandler resultHandler) throws Exception {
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
                // The whole body is mapped onto ReferralInfo; sharing contents are then set from
                // the same JSON by a separate parser.
                ReferralInfo info = (ReferralInfo) GardetraUtils.getObjectFromJson(json.toString(), ReferralInfo.class);
                info.setSharingContentsMap(GardetraJSONParser.getSharingContents(json));
                resultHandler.handleSuccess(info);
            }

            @Override
            public void onHandleFailure(RequestError error) {
                resultHandler.handleFailure(error);
            }
        };
        // A fresh client is built here and passed through addHeadersWithAuth, so this request gets
        // auth headers even though the shared client is not touched. The request is bound to the
        // application instance because no Context is passed in.
        AsyncHttpClient client = addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)));
        client.get(GardetraApplication.getInstance(),
                url, responseHandler);
    }

    public abstract static class RatesResultHandler extends ResponseHandler {
        public abstract void handleSuccess(CreditBuyInfo successInfo);
    }

    public static void getVerificationRates(final RatesResultHandler resultHandler)
            throws Exception {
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
                CreditBuyInfo info = GardetraJSONParser.getGardetraObject(json, null, CreditBuyInfo.class);
                resultHandler.handleSuccess(info);
            }

            @Override
            public void onHandleFailure(RequestError error) {
                GardetraUtils.logd(TAG, "onFailure credit rates: " + error);
                resultHandler.handleFailure(error.getMessage());
            }
        };
        // Like getReferralInfo, this uses its own client with its own auth headers and the
        // application instance as Context, so the caller needs no Activity.
        AsyncHttpClient client = addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)));
        client.get(GardetraApplication.getInstance(),
                url, responseHandler);
    }

    /**
     * Adds a failure overload with a return code; the shown failure paths call only the
     * message-only form.
     */
    public abstract static class VerificationPurchaseResultHandler extends
            UserProfileResultHandler {
        public abstract void handleFailure(int returnCode, String error);
    }

    /**
     * Pays for verification in one request. Success returns the updated user profile rather than
     * an order to poll. Both request failures and validation failures go to handleFailure with a
     * message.
     */
    public static void payForVerificationWithStripe(Context context,
            final VerificationPurchaseResultHandler resultHandler, String verificationKey,
            int credits, int costCents, String stripeTokenId) throws Exception {
        String url = getBaseURL() + "/purchases";
        addHeadersWithAuth();
        RequestParams params = new RequestParams();
        params.put("uuid", verificationKey);
        params.put("credits", credits + "");
        params.put("cost_cents", costCents + "");
        // Bracketed names send payment as a nested form object: payment[processor] and
        // payment[stripe_token].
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
                resultHandler.handleSuccess(userProfileData, json.toString());
            }

            @Override
            public void onHandleFailure(RequestError error) {
                // These log lines say onSuccess though they run on failure.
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
                // The body is mapped onto CreditBuyInfo at its root, as in getVerificationRates.
                CreditBuyInfo info = GardetraJSONParser.getGardetraObject(json, null, CreditBuyInfo.class);
                resultHandler.handleSuccess(info);
            }

            @Override
            public void onHandleFailure(RequestError error) {
                GardetraUtils.logd(TAG, "onFailure credit rates: " + error);
                resultHandler.handleFailure(error.getMessage());
            }
        };
        // Uses the shared client with auth headers, but binds the request to the application
        // instance because no Context is passed.
        client.get(GardetraApplication.getInstance(),
                url, responseHandler);
    }

    public abstract static class BuyOrderHandler extends
            ResponseHandler {
        public abstract void handleSuccess(int orderId, int refreshInterval, int maxWait);
        public abstract void handleFailure(int returnCode, String error);
    }

    /**
     * Places a credit order with Stripe. rate, rateTime and rateHash should be the values from
     * getPurchaseRates, sent back unchanged. Success gives an order id to poll with
     * getPurchaseOrderStatus, not a final result.
     */
    public static void payForCreditPurchaseWithStripe(Context context,
            final BuyOrderHandler resultHandler, int rate, String rateTime, String rateHash, int credits,
                                                      String stripeTokenId) throws Exception {
        String url = getBaseURL() + "/credits/buy";
        addHeadersWithAuth();
        RequestParams params = new RequestParams();
        params.put("rate", "" + rate);
        params.put("rate_time", rateTime);
        params.put("rate_hash", rateHash);
        params.put("credits", "" + credits);
        params.put("processor", "stripe");
        // Always false here; this path buys credits, and payForVerificationWithStripe handles
        // verification.
        params.put("verification", "false");

        // The Stripe token is nested as processor_params[token] rather than sent as a flat field.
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

    /**
     * Polls the state of an order made by payForCreditPurchaseWithStripe. Use the order id,
     * refresh interval and max wait from that call's success.
     */
    public static void getPurchaseOrderStatus(Context context, final BuyOrderStatusHandler resultHandler,
                                                    int orderId) throws Exception {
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
                // The id comes from the response, not from the orderId argument.
                int id = GardetraJSONParser.getInt(json, "id");
                String state = GardetraJSONParser.getString(json, "state");
                String message = GardetraJSONParser.getString(json, "message");
                resultHandler.handleSuccess(id, state, message);
            }

            // A socket timeout is dropped without calling handleFailure, so a polling caller sees
            // no error for that round. The caller still gets handleFinish and can poll again. Any
            // other failure passes its HTTP status through.
            @Override
            public void onHandleFailure(int statusCode, Header[] headers, String error, Throwable t) {
                GardetraUtils.logd(TAG, "onFailure stripe purchase: " + error);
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

            // /offers answers with a JSON array, so the array form of onSuccess is overridden.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray json) {
                GardetraOffer[] offers = GardetraJSONParser.getArrayOfGardetraObject(json, null, GardetraOffer.class);
                resultHandler.handleSuccess(json.toString(), offers);
            }

            // Failures are only logged; resultHandler gets no failure callback, only handleFinish.
            @Override
            public void onHandleFailure(RequestError error) {
                GardetraUtils.logd(TAG, "onFailure offers: " + error);
            }
        };
        client.get(context, url, params, listener);
    }

    public abstract static class UnreadMsgHandler extends ResponseHandler {
        public abstract void handleSuccess(int unread_count);
    }

    /**
     * GET UNREAD MESSAGE COUNT
     */
    public static void getUserUnreadMessageCount(Context context,
            final UnreadMsgHandler resultHandler) throws Exception {
        String url = getBaseURL() + "/user";
        addHeadersWithAuth();

        RequestParams params = new RequestParams();
        HashMap<Object, Object> includes = new HashMap<Object, Object>();
        includes.put("stats", "true");
        params.put("include", includes);

        // This plain JsonHttpResponseHandler has no failure override, so errors reach
        // resultHandler only as handleFinish.
        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                resultHandler.handleStart();
            }

            @Override
            public void onFinish() {
                resultHandler.handleFinish();
            }

            // A missing "stats" object or count gives 0 rather than an error.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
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
        String url = getBaseURL() + "/user/conversations";
        addHeadersWithAuth();
        JsonHttpResponseHandler responseHandler
                = buildMessageListHandler(resultHandler);

        // Both branches create empty params; only the first adds the next-page fields. The include
        // map added below overrides any "include" key copied from nextParams.
        RequestParams params;
        if (nextParams != null) {
            params = new RequestParams();
            addToParams(params, nextParams);
        } else {
            params = new RequestParams();
        }

        HashMap<String, String> includes = new HashMap<String, String>();
        // recent_messages uses "1" while other include flags in this class use "true"; both are
        // sent as strings.
        includes.put("recent_messages", "1");
        includes.put("auction_details", "true");
        params.put("include", includes);

        client.get(context, url, params, responseHandler);
    }

    private static JsonHttpResponseHandler buildMessageListHandler(
            final MessageListResultHandler resultHandler) {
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
                // nextParams is the next-page query object; pass it back to getUserMessageInbox to
                // fetch the following page.
                JSONObject nextParams = GardetraJSONParser.getGardetraObject(json, "metadata.pagination.next", JSONObject.class);
                int unreadCount = GardetraJSONParser.getInt(json, "metadata.unreads_count");
                GardetraUtils.logd(TAG, "unread messages: " + unreadCount);
                JSONArray messages = json.optJSONArray("results");
                resultHandler.handleSuccess(unreadCount, messages, total, nextTotal, prevTotal, nextParams);
            }

            // Failures are only logged; the caller sees handleFinish with no handleSuccess.
            @Override
            public void onHandleFailure(RequestError error) {
                GardetraUtils.logd(TAG, "onFailure messages: " + error);
            }
        };
    }


}

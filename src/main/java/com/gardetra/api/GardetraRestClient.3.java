package com.gardetra.api;

import android.content.Context;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.error.ValidationError;
import com.gardetra.api.model.FeedbackData;
import com.gardetra.api.model.PostAuctionData;
import com.gardetra.api.model.UserMeetupData;
import com.gardetra.api.model.UserPhoneData;
import com.gardetra.api.model.UserProfileData;
import com.gardetra.api.model.UserShippingData;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Static facade over one shared AsyncHttpClient; every call sets the shared auth headers first and
 * then fires an asynchronous request, so results arrive only through the handler passed in, never
 * as return values.
 */
public class GardetraRestClient
{
    private static final String     TAG     = GardetraRestClient.class.getSimpleName();
    /**
     * A single static client is shared by all calls, so headers set by addHeadersWithAuth apply to
     * whichever request is sent next; two calls racing from different threads share the same
     * header state.
     */
    private static AsyncHttpClient  client  = new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443));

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
     * Unlike the other result handlers, this one redeclares both failure callbacks as abstract, so
     * every subclass must handle a RequestError and a ValidationError separately instead of
     * getting a message string.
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
         * The raw response text is passed along with the parsed object so the caller can keep or
         * re-parse the exact JSON the server returned.
         */
        public abstract void handleSuccess(UserProfileData result, String json);
    }

    public static abstract class PostAuctionResultHandler extends ResponseHandler
    {
        public abstract void handleSuccess(PostAuctionData result);
    }

    public static abstract class StatusResponseHandler extends ResponseHandler
    {
        public abstract void handleSuccess(String status);
    }

    public static abstract class DefaultResponseHandler extends ResponseHandler
    {
        public abstract void handleSuccess();
    }

    // General API Calls

    public static void deleteAuction(Context context, final DefaultResponseHandler resultHandler, final int auctionId)
            throws Exception
    {
        String url = getBaseURL() + "/auctions/" + auctionId;
        addHeadersWithAuth();

        JsonHttpResponseHandler handler = buildDefaultResponseHandler(resultHandler);

        client.delete(context, url, handler);
    }

    public static void addUserShippingAddress(Context context, final ShippingAddressResultHandler resultHandler,
            String name, String rawAddress, String address, String unitType, String unitId,
            String addressComponentsJSON) throws Exception
    {
        String url = getBaseURL() + "/user/shipping_addresses";
        addHeadersWithAuth();

        RequestParams params = new RequestParams();
        params.put("name", name);
        params.put("raw_address", rawAddress);
        params.put("address", address);
        // Unit fields are sent only as a pair: if either the type or the id is null or empty,
        // neither is sent, so a half-filled unit is dropped rather than sent partly.
        if ((unitType != null) && (unitType.length() > 0) && (unitId != null) && (unitId.length() > 0))
        {
            params.put("unit_type", unitType);
            params.put("unit_id", unitId);
        }
        // The components are passed through as a ready-made JSON string; this method neither
        // builds nor checks it.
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
                // A null key means the whole response object is parsed as the address, not a
                // nested field.
                UserShippingData data = GardetraJSONParser.getGardetraObject(response, null, UserShippingData.class);
                resultHandler.handleSuccess(data);
            }

            @Override
            public void onHandleFailure(RequestError error)
            {
                GardetraUtils.logd(TAG, "onFailure add user shipping address: " + error);
                // The structured error goes through unchanged, because
                // ShippingAddressResultHandler takes RequestError rather than a message string.
                resultHandler.handleFailure(error);
            }

            @Override
            public void onHandleValidationFailure(ValidationError error)
            {
                GardetraUtils.logd(TAG, "onFailure add user shipping address: " + error);
                // Validation failures stay separate here so the caller can show per-field errors;
                // the other endpoints flatten them into a message.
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

        client.delete(context, url, null, handler);
    }

    public static void getUserMeetupAddresses(Context context, final MeetupAddressesResultHandler resultHandler)
            throws Exception
    {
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
                // List endpoints wrap their items in a "results" array; the single-item endpoints
                // parse the root object instead.
                UserMeetupData[] meetupAddresses = GardetraJSONParser.getArrayOfGardetraObject(response, "results",
                        UserMeetupData.class);
                resultHandler.handleSuccess(meetupAddresses);
            }

            @Override
            public void onHandleFailure(RequestError error)
            {
                GardetraUtils.logd(TAG, "onFailure get user meetup addresses: " + error);
                // Both failure kinds reach the caller only as a message string, so the caller
                // cannot tell a validation error from a request error.
                resultHandler.handleFailure(error.getMessage());
            }

            @Override
            public void onHandleValidationFailure(ValidationError error)
            {
                GardetraUtils.logd(TAG, "onFailure get user meetup addresses: " + error);
                resultHandler.handleFailure(error.getMessage());
            }
        };

        // GET with no query parameters; authentication comes only from the headers set above.
        client.get(context, url, null, handler);
    }

    public static void addUserMeetupAddress(Context context, final MeetupAddressResultHandler resultHandler,
            String address, String description) throws Exception
    {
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

        // The update is sent as PUT to the address's own id path, while adding uses POST on the
        // collection path.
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
                // The full response body is written to the debug log.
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
        // The handler is built before headers are set; it only takes effect once client.get sends
        // the request below.
        JsonHttpResponseHandler handler = buildPostAuctionHandler(resultHandler);

        String url = getBaseURL() + "/auctions/" + auctionId + "/post_auction";
        addHeadersWithAuth();

        RequestParams params = new RequestParams();
        // The nested map is sent as include[activities]=5, asking the server to embed the
        // auction's activities in the response; setPostAuction adds the same include so reads and
        // updates return the same shape.
        Map<String, String> paramsAjax = new HashMap<String, String>();
        paramsAjax.put("activities", "5");
        params.put("include", paramsAjax);

        client.get(context, url, params, handler);
    }

    /**
     * Shared path for the post-auction state changes: sets auth headers, adds the activities
     * include, and sends a PUT. Passing null for params sends only the include.
     */
    private static void setPostAuction(Context context, final PostAuctionResultHandler resultHandler, String url,
            RequestParams params) throws Exception
    {
        JsonHttpResponseHandler handler = buildPostAuctionHandler(resultHandler);

        addHeadersWithAuth();

        // A null params is replaced here so callers with no body of their own can still carry the
        // include map.
        if (params == null)
            params = new RequestParams();

        Map<String, String> paramsAjax = new HashMap<String, String>();
        paramsAjax.put("activities", "5");
        // The key "include" is written after the caller's params, so any "include" the caller put
        // in is overwritten.
        params.put("include", paramsAjax);

        client.put(context, url, params, handler);
    }

    public static void requestLocalPickup(Context context, final PostAuctionResultHandler resultHandler,
            final int auctionId) throws Exception
    {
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
        // setPostAuction sets the auth headers again, so this call only repeats work before
        // sending.
        addHeadersWithAuth();

        RequestParams params = new RequestParams();
        // A positive id picks a saved address; zero or a negative value means no address, and
        // no_address_required is sent in its place.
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
        // The meetup address follows the same rule as shipping: a positive id is sent, otherwise
        // the request is flagged as needing no address.
        if (meetupAddressId > 0)
            params.put("meetup_address_id", "" + meetupAddressId);
        else
            params.put("no_address_required", "true");

        // The phone number is optional and is left out unless its id is positive; there is no
        // fallback flag for it.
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
        // Marks the item sent without tracking information.
        markSent(context, resultHandler, auctionId, null, null);
    }

    public static void markSent(Context context, final PostAuctionResultHandler resultHandler, final int auctionId,
            String trackingNumber, String carrier) throws Exception
    {
        // No auth call here; setPostAuction adds the headers before sending.
        String url = getBaseURL() + "/auctions/" + auctionId + "/mark_sent";

        RequestParams params = new RequestParams();
        // Tracking is sent only when both the number and the carrier are present; if either is
        // null, the request goes with the include map alone and no tracking.
        if ((trackingNumber != null) && (carrier != null))
        {
            Map<String, String> paramsAjax = new HashMap<String, String>();
            paramsAjax.put("carrier", carrier);
            paramsAjax.put("confirmation_number", trackingNumber);
            // Sent as nested keys tracking[carrier] and tracking[confirmation_number].
            params.put("tracking", paramsAjax);
        }

        setPostAuction(context, resultHandler, url, params);
    }

    public static void addTracking(Context context, final PostAuctionResultHandler resultHandler, final int auctionId,
            String trackingNumber, String carrier) throws Exception
    {
        String url = getBaseURL() + "/auctions/" + auctionId + "/add_tracking";

        RequestParams params = new RequestParams();
        // Same all-or-nothing rule as markSent; with a missing value the PUT still goes out, just
        // without tracking.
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
        // Both refund reason fields are put as given, with no null check, unlike the email field
        // below.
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
        String url = getBaseURL() + "/auctions/" + auctionId + "/feedbacks";

        addHeadersWithAuth();

        RequestParams params = new RequestParams();
        // The rating goes out as its numeric code turned into a string; rating must not be null or
        // this line throws before any request is sent.
        params.put("rating", "" + rating.getRatingCode());
        params.put("comment", feedbackMessage);

        JsonHttpResponseHandler handler = buildDefaultResponseHandler(resultHandler);

        client.post(context, url, params, handler);
    }

    // Profile

    private static JsonHttpResponseHandler buildUserProfileHandler(final UserProfileResultHandler resultHandler)
    {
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
                // response.toString() gives back the JSON as re-serialized by the JSONObject,
                // which may not match the server's original bytes or key order.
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
        // A null email is sent as an empty string so the key is always in the request; what the
        // server does with an empty email is up to the server.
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
                // Only the "status" field is read; the rest of the response body is ignored.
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
}

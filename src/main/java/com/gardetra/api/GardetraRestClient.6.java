package com.gardetra.api;

import android.content.Context;
import android.os.Build;
import com.gardetra.android.application.GardetraApplication;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.error.ValidationError;
import com.gardetra.api.model.AuctionFeedbackData;
import com.gardetra.api.model.BidData;
import com.gardetra.api.model.GoalItemData;
import com.gardetra.api.model.HeartbeatData;
import com.gardetra.api.model.GardetraNameTypeObject;
import com.gardetra.api.model.PushNotificationGroupData;
import com.gardetra.api.model.SettingsShareData;
import com.gardetra.api.model.UserProfileData;
import com.gardetra.api.model.VerificationBadgeData;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GardetraRestClient {
    
    private static final String TAG = GardetraRestClient.class.getSimpleName();
    /**
     * One client serves every request in this class, so anything set on it, such as headers,
     * carries over to every call that follows.
     */
    private static AsyncHttpClient client = new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443));
    
    /**
     * Callback for requests whose success carries no data. The caller only needs to know that the
     * call finished without error.
     */
    public static abstract class DefaultResponseHandler extends ResponseHandler
    {
        public abstract void handleSuccess();
    }
    
    /**
     * Phone-number and PIN verification report failures as separate fields read from the server's
     * "errors" object, not as a single message.
     */
    public static abstract class PhoneVerificationHandler extends ResponseHandler
    {
        public abstract void handleSuccess();
        /**
         * remain_attempts holds the server's retry message text, not a count.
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
        public abstract void handleSuccess(String blurb, VerificationBadgeData[] verifications, boolean reachedMaxAttempts);
    }
    
    public static abstract class FansResultHandler extends ResponseHandler
    {
        /**
         * The three ints and next come from "metadata.pagination". currentTotal is filled from
         * "next_total" and prevTotal from "previous_total".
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
        // The auction id goes straight into the path, so /auctions/42/bids lists the bids of
        // auction 42.
        String url = getBaseURL() + "/auctions/"+auctionId+"/bids";
        // Every public method calls this before queuing its request, so whatever it sets on the
        // shared client is in place when that request goes out.
        addHeadersWithAuth();
        final RequestParams params;
        // Both branches start with empty params. options only adds the caller's extra query
        // values, such as paging, on top of them.
        if (options != null)
        {
            params = new RequestParams();
            addToParams(params, options);
        }
        else
        {
            params = new RequestParams();
        }
    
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
        // The context is passed so requests started from it can be grouped, which is what
        // AsyncHttpClient uses when cancelling by context.
        client.get(context, url, params, handler);
    }
    
    public static void getPushNotifications(Context context, final PushNotificationResultHandler resultHandler) throws JSONException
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
            public void onSuccess(int statusCode, JSONArray response) {
                GardetraUtils.logd(TAG, "onSuccess push notifications: "+response);
                // A null path parses the whole response as the array of groups.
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
        // The value is sent as the string "true" or "false". The nested map is encoded as
        // notifications[type]=value.
        data.put(type, enabled ? "true" : "false");
        params.put("notifications", data );
        
        // PUT is sent without a context, so it is not tied to any context for cancellation.
        client.put(url, params, handler);
    }
    
    /**
     * Sends one PUT that sets every listed type to the same value, instead of one request per
     * type.
     */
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
        // Duplicate types collapse into a single map entry. An empty array sends an empty
        // notifications map.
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

            
            // This overload receives failures whose body is plain text. The raw body is passed on
            // as the message.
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
        String url = getBaseURL() + "/user/facebook_connect";
        addHeadersWithAuth();
        
        JsonHttpResponseHandler handler = buildDefaultResponseHandler(resultHandler);
        
        RequestParams params = new RequestParams();
        // The token is sent as a form field of the POST body.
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
        String url = getBaseURL() + "/user/phone_verification/pin";
        addHeadersWithAuth();
        
        JsonHttpResponseHandler handler = buildPhoneVerificationResponseHandler(resultHandler);
        
        RequestParams params = new RequestParams();
        params.put("pin", pin);
        
        client.post(context, url, params, handler);
    }
    
    /**
     * Shared by both phone steps, so the number request and the PIN check report failures the same
     * way. Each callback checks that resultHandler is not null.
     */
    private static JsonHttpResponseHandler buildPhoneVerificationResponseHandler(final PhoneVerificationHandler resultHandler)
    {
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
                // On a timeout no failure callback fires. The caller still gets handleFinish
                // through onFinish.
                if(error instanceof SocketTimeoutException)
                    return;
                
                if(resultHandler != null)
                {
                    // When a failure has no JSON body, handleFailure is not called, and only
                    // handleFinish reaches the caller.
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
                // A null path maps the whole response object to SettingsShareData.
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
    
    /**
     * Turning the link on is a POST with an empty body, and turning it off is a DELETE on the same
     * URL.
     */
    public static void openFbShowProfile(Context context, final DefaultResponseHandler resultHandler) throws JSONException
    {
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
        
        // DELETE sends no params. The URL alone identifies what is removed.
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
    
    /**
     * The fans, fanned and user-fans calls build the same params and differ only in the URL.
     */
    public static void getCurrentUserFans(Context context, final FansResultHandler resultHandler, JSONObject options, String filter) throws JSONException
    {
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
        
        // Always asks for stats and current-user data, sent as include[stats]=true and
        // include[current_user]=true.
        Map<String,String> data = new HashMap<String,String>();
        data.put("stats", "true");
        data.put("current_user", "true");
        
        params.put("include", data );
        // sort is added only for a non-empty filter, so null and "" both leave the server's
        // default order.
        if(filter != null && filter.length() > 0) params.add("sort", filter );

        JsonHttpResponseHandler handler = buildFansResponseHandler(resultHandler);
        client.get(context, url, params, handler);
    }
    
    public static void getCurrentUserFanned(Context context, final FansResultHandler resultHandler, JSONObject options, String filter) throws JSONException
    {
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
        // The fans of another user are addressed by id in the path, for example /users/7/fans.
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
    
    /**
     * Parses the pagination block the same way the bid history does, but maps the results to
     * UserProfileData.
     */
    private static JsonHttpResponseHandler buildFansResponseHandler(final FansResultHandler resultHandler)
    {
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
                    // next is handed back as a raw JSONObject, presumably for the caller to pass
                    // as options on the following page request.
                    int total = GardetraJSONParser.getInt(response, "metadata.pagination.total");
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
        // filter is always put, even when it is null or empty. This differs from the sort handling
        // in the fans calls.
        params.put("filter", filter);

        JsonHttpResponseHandler handler = buildFeedbackResponseHandler(resultHandler);
        client.get(context, url, params, handler);
    }
    
    public static void getUserFeedback(Context context, final FeedbackResultHandler resultHandler, int user_id, String filter, JSONObject options) throws JSONException
    {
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
    
    /**
     * Both ordinary failures and validation failures are reduced to their message text before
     * reaching the caller.
     */
    private static JsonHttpResponseHandler buildFeedbackResponseHandler(final FeedbackResultHandler resultHandler)
    {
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
    
    /**
     * Unlike most calls here, this one forwards the RequestError and ValidationError objects
     * themselves. It also forwards plain-text failure bodies.
     */
    public static void getGoals(Context context, final GoalsHandler resultHandler) throws JSONException
    {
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
    
    /**
     * Takes no Context, so the request is tied to the application instance. It therefore stays in
     * place whatever screen started it.
     */
    public static void getHeartbeat(final HeartbeatHandler resultHandler) throws JSONException
    {
        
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
                HeartbeatData result = GardetraJSONParser.getGardetraObject(response, null, HeartbeatData.class);
                resultHandler.handleSuccess(result);
            }
        };
        
        client.get(GardetraApplication.getInstance(), url, handler);
    }
   
}

package com.gardetra.api;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gardetra.Gardetra.R;
import com.gardetra.android.application.GardetraApplication;
import com.gardetra.android.manager.GardetraPlusManager;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.error.ValidationError;
import com.gardetra.api.model.Pagination;
import com.gardetra.api.model.plusplan.AllPlusPlansDetails;
import com.gardetra.api.model.plusplan.PlanPurchaseResult;
import com.gardetra.api.model.plusplan.PlusPlanDetails;
import com.gardetra.api.model.plusplan.Subscription;
import com.gardetra.api.model.stripe.CardsInfo;
import com.gardetra.api.model.vesta.ATRResponse;
import com.gardetra.api.model.vesta.Address;
import com.gardetra.api.model.vesta.AddressesInfo;
import com.gardetra.api.model.vesta.CreditBuyOrder;
import com.gardetra.api.model.vesta.PaymentLoopResult;
import com.gardetra.api.model.vesta.ShippingLabelPaymentLoopResult;
import com.gardetra.api.model.vesta.VestaSession;
import com.gardetra.api.model.vesta.VestaTemporaryToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry points for the payment, card, address and Plus subscription endpoints. Each call
 * builds its own AsyncHttpClient and forwards the callbacks of the response wrapper to the
 * caller's handler.
 */
public class GardetraRestClient {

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

    public static abstract class DefaultResponseHandler extends ResponseHandler{
        public abstract void handleSuccess();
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
        public abstract void handleSuccess(int statusCode, String body);
    }

    public static abstract class PlusCardsHandler extends ResponseHandler {
        public abstract void handleSuccess(CardsInfo response);
    }

    /**
     * Redeclaring handleFailure as abstract forces every subclass to supply its own failure
     * handling instead of inheriting the ResponseHandler one.
     */
    public static abstract class PaymentProgressHandler extends ResponseHandler{
        @Override
        public abstract void handleFailure(RequestError error);

        public abstract void handleSuccess(PaymentLoopResult paymentLoopResult);
    }

    /**
     * Fetches the current Plus subscription and stores it in GardetraPlusManager before the caller
     * hears about it.
     */
    public static void getSubscription(final SubscriptionHandler resultHandler) throws JSONException {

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
                // If the response has no "subscription" object, the JSONException is swallowed and
                // null is both stored in the manager and passed to handleSuccess. Callers must
                // treat null as "no subscription".
                Subscription subscription = null;
                try{
                    subscription = GardetraJSONParser.getGardetraPlusObject(response.getJSONObject("subscription"));
                } catch (JSONException e){
                }
                // The manager is updated first, so code run from handleSuccess already sees the
                // new subscription.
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

    /**
     * Passing null params requests the first page, whose size comes from the initial_items_to_load
     * resource. Non-null params are sent as given, so callers paging further must set "limit"
     * themselves.
     */
    public static void getCardsInfo(final CardsHandler resultHandler, RequestParams params) throws JSONException {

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
                CardsInfo cardsInfo = (CardsInfo) GardetraUtils.getObjectFromJson(response.toString(), CardsInfo.class);
                // Pagination sits under metadata.pagination, not at the top level, so it is parsed
                // separately and attached to the card list.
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

    /**
     * Same paging rule as getCardsInfo: the default limit applies only when params is null.
     */
    public static void getAddressesInfo(final AddressesHandler resultHandler, RequestParams params) throws JSONException {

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
                // A TypeToken is needed because Gson cannot recover the element type of a generic
                // ArrayList from the raw class.
                Type listType = new TypeToken<ArrayList<Address>>() {}.getType();
                // This stays null when "results" is absent. The handler then receives an
                // AddressesInfo whose address list is null rather than empty.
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

    /**
     * vestaBaseUrl is used as the full request URL and is fetched as is. vestaSessionToken is not
     * read in this method.
     */
    public static void getVestaTemporaryToken(final VestaTemporaryTokenHandler resultHandler, String vestaBaseUrl, String vestaSessionToken) throws JSONException{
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

    /**
     * Posts a JSON body to start a credit buy order. postParams must already be JSON, since the
     * content type is fixed to application/json.
     */
    public static void getCBOData(final CBORequestHandler resultHandler, StringEntity postParams) throws JSONException{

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
        client.post(GardetraApplication.getInstance(), urlString, postParams, "application/json", jsonResponseHandler);
    }

    /**
     * Polls the state of a shipping label payment. The auction id and label id both form part of
     * the path.
     */
    public static void getShippingLabelLoopingProgress(final PaymentProgressHandler resultHandler, int shippingLabelId, int auctionId) throws JSONException{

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
                // 201 means the label is ready and carries tracking data. 206 means it is still in
                // progress, so the result holds only the status code.
                switch (statusCode){
                    case 201:
                        try {
                            // If either field is missing, the stack trace is printed and the
                            // result stays null.
                            shippingLabelPaymentLoopResult = new ShippingLabelPaymentLoopResult(statusCode, response.getString("tracking_number"), response.getString("pdf_url"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 206:
                        shippingLabelPaymentLoopResult = new ShippingLabelPaymentLoopResult(statusCode, null, null);
                        break;
                    // Any other 2xx status also ends in a null result, so handleSuccess must
                    // accept null.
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

    /**
     * auctionId is varargs so that only the shipping label case has to pass it. For that product
     * type at least one value is required, or indexing element 0 throws
     * ArrayIndexOutOfBoundsException. Other product types ignore it.
     */
    public static void getCBOProgress(final CBOProgressHandler resultHandler, int buyOrderId, String productType, int... auctionId) throws JSONException{

        String urlString = getBaseURL();

        // A null productType throws NullPointerException here, as switching on a String does. An
        // unmatched value leaves the URL as the bare base URL, because there is no default branch.
        switch (productType) {
            case "PURCHASING_PRODUCT_TYPE_CREDIT":
                urlString += "/credits/buy/" + buyOrderId + "/progress";
                break;
            case "PURCHASING_PRODUCT_TYPE_SHIPPING_LABEL":
                // For shipping labels, buyOrderId is used as the shipping label id in the path.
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

    /**
     * DELETE on the card resource. Response handling is shared through
     * buildDefaultResponseHandler.
     */
    public static void deleteCard(final DefaultResponseHandler resultHandler, int cardId) {

        String urlString = getBaseURL() + "/user/cards/" + cardId;

        JsonHttpResponseHandler jsonResponseHandler = buildDefaultResponseHandler(resultHandler);

        AsyncHttpClient client = new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443));
        client = addHeadersWithAuth(client);
        client.delete(GardetraApplication.getInstance(), urlString, jsonResponseHandler);
    }

    /**
     * This wrapper overrides no onStart, so resultHandler.handleStart is never called for this
     * request. The same holds for the Plus plan and subscription calls below.
     */
    public static void getAllPlansDetails(final AllPlusPlansHandler resultHandler) {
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

    /**
     * The plan id travels in the query string of a GET, not in a request body.
     */
    public static void purchasePlan(final PlanPurchaseHandler resultHandler, int planId) {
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

    /**
     * The Plus membership purchase is answered with the same CreditBuyOrder model as a credit
     * purchase, so both can go through one progress flow.
     */
    public static void getPlusMembership(final PlusMembershipHandler resultHandler, StringEntity postParams) {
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

    /**
     * Requests a plan change by POST to /user/plus/change. A DELETE on that same URL cancels the
     * change in cancelPlanChange.
     */
    public static void changePlan(final PlanChangeHandler resultHandler, int newPlanId) {
        String urlString = getBaseURL() + "/user/plus/change";
        JSONObject body = new JSONObject();
        // Putting an int under a fixed non-null key does not throw in practice, so the empty catch
        // only satisfies the checked exception.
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

    /**
     * Cancels a pending plan change. The String overload hands the raw status code and body to the
     * caller, because the reply is not parsed into a model.
     */
    public static void cancelPlanChange(final CancelPlanChangeHandler resultHandler) {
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

    /**
     * Same paging defaults as getCardsInfo, but for cards tied to the Plus subscription. This
     * handler type has no status-and-body failure callback.
     */
    public static void getPlusCardsInfo(final PlusCardsHandler resultHandler, RequestParams params) throws JSONException {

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
                // As with the other card list, pagination comes from metadata.pagination and is
                // attached after the main object is parsed.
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
}

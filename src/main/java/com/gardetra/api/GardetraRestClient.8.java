package com.gardetra.api;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gardetra.Gardetra.R;
import com.gardetra.android.application.GardetraApplication;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.error.ValidationError;
import com.gardetra.api.model.Pagination;
import com.gardetra.api.model.balancemanagement.WithdrawalData;
import com.gardetra.api.model.offer.Offers;
import com.gardetra.api.model.shippinglabel.ShippingAddress;
import com.gardetra.api.model.shippinglabel.ShippingLabelRate;
import com.gardetra.api.model.shippinglabel.ShippingLabelRatesResult;
import com.gardetra.api.model.stripe.CreditCard;
import com.gardetra.api.model.vesta.AddressesInfo;
import com.gardetra.api.model.vesta.CreditBuyOrder;
import com.gardetra.api.model.vesta.ShippingLabelPaymentLoopResult;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class GardetraRestClient {

    /**
     * Each handler type narrows the generic ResponseHandler to the success payload of one
     * endpoint. The start, finish and failure callbacks are forwarded one to one from the HTTP
     * layer.
     */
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
     * Re-declares the base callbacks as abstract so every subclass must implement finish and
     * failure itself.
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
     * Has two success overloads because label creation can return either a label or a credit buy
     * order.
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

    /**
     * Replaces the card on file for the Plus membership. The JSON body is sent as-is, and the
     * updated card comes back on success.
     */
    public static void changePlusCard(final PlusCardsChangeHandler resultHandler, StringEntity params) throws JSONException {
        String url = getBaseURL() + "/user/plus/cards";

        LTJsonHttpResponseHandler jsonHttpResponseHandler = new LTJsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // The response maps onto CreditCard by field name.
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
        // The application context is passed so the request is tied to a context, and the body is
        // sent with the JSON content type.
        asyncHttpClient.post(myApplication, url, params, "application/json", jsonHttpResponseHandler);
    }

    /**
     * Cancels the Plus membership with an HTTP DELETE. The reason travels as a request parameter,
     * because DELETE carries no body here.
     */
    public static void cancelPlusMembership(final CancelMembershipHandler resultHandler, String cancellationReason) {
        String url = getBaseURL() + "/user/plus";
        RequestParams params = new RequestParams();
        // The parameter key is "cancellation_reference", which the server expects even though the
        // argument is called a reason.
        params.put("cancellation_reference", cancellationReason);

        LTJsonHttpResponseHandler jsonHttpResponseHandler = new LTJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                // The raw status and body are passed through unparsed, so this override receives
                // the string form of the response.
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

    /**
     * Fetches the offers list and maps the whole response object onto Offers.
     */
    public static void getOffers(final OffersHandler resultHandler) throws JSONException {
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

    /**
     * Posts a gift code for redemption. The credits granted are read from the response.
     */
    public static void redeemGiftCode(final GiftCodeHandler resultHandler, String code) {
        String url = getBaseURL() + "/gift_codes/redeem";
        RequestParams params = new RequestParams();
        params.put("code", code);

        LTJsonHttpResponseHandler jsonHttpResponseHandler = new LTJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Stays 0 when the "credits" key is absent, and that 0 is still passed to
                // handleSuccess.
                int creditsReceived = 0;
                try {
                    creditsReceived = response.getInt("credits");
                } catch (JSONException e) {
                    // Runs in addition to handleSuccess, not instead of it, because execution
                    // continues after the catch.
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
        // The type filter is already in the query string, so the request params only add paging.
        // If the caller passes params, they must supply their own "limit", because the default is
        // applied only when params is null.
        String url = getBaseURL() + "/user/shipping_addresses?type=sender_shipping_label";
        if (params == null) {
            params = new RequestParams();
            // The default page size comes from an app resource and is sent as a string.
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

                // Left null if "results" is missing, so AddressesInfo may carry a null list rather
                // than an empty one.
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

    /**
     * Loads the sender and receiver addresses that prefill a new shipping label for the given
     * auction.
     */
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

                // Both addresses start as null. If "to_address" is missing, neither is parsed. If
                // only "from_address" is missing, the receiver is set and the sender stays null.
                // The success callback fires in every case.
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

    /**
     * Asks the server to verify the address given in params for this auction's label. The result
     * is reported as success together with a verified flag; an unverified address is not treated
     * as a failure.
     */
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

                // Defaults to unverified with no message, so a response without "verified" reads
                // as a failed verification.
                boolean validateAddress = false;
                String addressErrorWarningMessage = null;
                try {
                    validateAddress = response.getBoolean("verified");
                    // "message" must be a JSON object. It is handed on as its JSON text, not as a
                    // plain string, so the caller has to parse it.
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

    /**
     * Requests the available shipping rates for the label on this auction. The params describe the
     * shipment.
     */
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

                // The top-level fields are parsed first. The "rates" array is then parsed
                // separately with full generic typing and replaces the model's list, so the list
                // in the model always comes from this second parse.
                ShippingLabelRatesResult rates = null;
                try {
                    rates = (ShippingLabelRatesResult) GardetraUtils.getObjectFromJson(response.toString(), ShippingLabelRatesResult.class);

                    // Parse the list of available shipping rates
                    Type listType = new TypeToken<List<ShippingLabelRate>>() {
                    }.getType();
                    List<ShippingLabelRate> rateList = new Gson().fromJson(response.getJSONArray("rates").toString(), listType);

                    // The parsed list and the raw JSON array are both passed in, so references
                    // that only the raw JSON holds can be attached to each rate. Both must
                    // describe the same array in the same order.
                    rates.setRatesList(GardetraUtils.parseShippingLabelRateReference(rateList, response.getJSONArray("rates")));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Called even when parsing threw, in which case rates may be null or have no rate
                // list.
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

    /**
     * Creates a shipping label for the auction by posting a JSON body. The server can answer in
     * two success shapes, so the handler declares two handleSuccess overloads and each request
     * triggers at most one of them.
     */
    public static void getNewShippingLabel(final GetShippingLabelHandler resultHandler, int auctionId, StringEntity params) {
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
                            // Both "tracking_number" and "pdf_url" must be present. If either is
                            // missing, the JSONException skips handleSuccess entirely, so the
                            // caller sees only handleFinish.
                            shippingLabelPaymentLoopResult = new ShippingLabelPaymentLoopResult(statusCode, response.getString("tracking_number"), response.getString("pdf_url"));
                            resultHandler.handleSuccess(shippingLabelPaymentLoopResult);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 206:
                        // The whole 206 body maps onto CreditBuyOrder, so field names in that
                        // model must match the server keys.
                        CreditBuyOrder creditBuyOrder = (CreditBuyOrder) GardetraUtils.getObjectFromJson(response.toString(), CreditBuyOrder.class);
                        resultHandler.handleSuccess(creditBuyOrder);
                        break;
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

    /**
     * Looks up a label that was paid for through a credit buy order. The order id goes into the
     * path where a label id would otherwise go. The body is read as a raw string, not a
     * JSONObject, so this onSuccess override is the one that fires.
     */
    public static void getShippingLabelDetails(final GetShippingLabelDetailsHandler resultHandler, int auctionId, int creditBuyOrderId) {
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
                // 200 means the label is ready. 206 means it is still pending and is reported with
                // null tracking number and PDF URL, so callers must check the status code before
                // using those fields. Other statuses produce no success callback.
                switch (statusCode) {
                    case 200:
                        JSONObject jsonObject;
                        try {
                            // The raw body is parsed here. Malformed JSON or a missing key is
                            // printed and swallowed, leaving only handleFinish.
                            jsonObject = new JSONObject(responseBody);
                            ShippingLabelPaymentLoopResult shippingLabelPaymentLoopResult = new ShippingLabelPaymentLoopResult(statusCode, jsonObject.getString("tracking_number"), jsonObject.getString("pdf_url"));
                            resultHandler.handleSuccess(shippingLabelPaymentLoopResult);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 206:
                        // Status 206 is passed through so the caller can tell "not ready yet"
                        // apart from the 200 result.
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

    /**
     * Retries the Plus membership card charge with a JSON body. On success the server returns a
     * credit buy order, not a card.
     */
    public static void changePlusCardRetry(final ChangePlusCardRetryHandler resultHandler, StringEntity params) throws JSONException {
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

    /**
     * Registers a referral code for the current user with PUT. The response body is ignored, and
     * any 2xx counts as accepted.
     */
    public static void verifyReferCode(final ReferralCodeVerificationHandler resultHandler, String referralCode) {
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


    /**
     * Fetches the data needed to start a wallet withdrawal and maps the whole response onto
     * WithdrawalData.
     */
    public static void getWithdrawalData(final WithdrawalDataHandler resultHandler) {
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

}

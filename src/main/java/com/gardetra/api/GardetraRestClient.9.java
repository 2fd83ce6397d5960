package com.gardetra.api;
import com.gardetra.Gardetra.R;
import com.gardetra.android.application.GardetraApplication;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.error.ValidationError;
import com.gardetra.api.model.ExchangeRates;
import com.gardetra.api.model.GiftCardInfo;
import com.gardetra.api.model.Pagination;
import com.gardetra.api.model.balancemanagement.CashTransactions;
import com.gardetra.api.model.balancemanagement.CreditTransactions;
import com.gardetra.api.model.balancemanagement.MainTransactions;
import com.gardetra.api.model.balancemanagement.PropsTransactions;
import com.gardetra.api.model.balancemanagement.StoreCreditTransactions;
import com.gardetra.api.model.stripe.PointPurchaseInfo;
import com.gardetra.api.model.vesta.CreditBuyOrder;
import com.gardetra.api.model.vesta.PaymentLoopResult;
import com.gardetra.api.model.vesta.ReloadInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import java.math.BigInteger;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry points for the wallet, store credit, point purchase and gift card endpoints. Each
 * call builds a new AsyncHttpClient with auth headers and forwards the LTJsonHttpResponseHandler
 * lifecycle to the caller's ResponseHandler subclass.
 */
public class GardetraRestClient {
    private static final String TAG = GardetraRestClient.class.getSimpleName();

    /**
     * Shared by requestStoreCreditReload and requestPointPurchase. Only handleSuccess is required
     * here, and the other callbacks come from ResponseHandler.
     */
    public static abstract class CBORequestHandler extends ResponseHandler {
        public abstract void handleSuccess(CreditBuyOrder cbo);
    }

    /**
     * Success carries no data, because only the 201 status is checked.
     */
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

    /**
     * A success holds just the HTTP status, either 200 or 206, wrapped in a PaymentLoopResult.
     */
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

    /**
     * A success holds just the HTTP status, either 200 or 206, wrapped in a PaymentLoopResult.
     */
    public static abstract class PointPurchaseStatusHandler extends ResponseHandler {
        @Override
        public abstract void handleFailure(RequestError errors);

        @Override
        public abstract void handleFinish();

        @Override
        public abstract void handleStart();

        public abstract void handleSuccess(PaymentLoopResult result);
    }

    /**
     * Overrides only handleFailure and adds handleSuccess. The start, finish and validation
     * callbacks fall back to whatever ResponseHandler provides.
     */
    public static abstract class GiftCardDataHandler extends ResponseHandler {
        @Override
        public abstract void handleFailure(RequestError errors);

        public abstract void handleSuccess(GiftCardInfo giftCardInfo);
    }

    /**
     * POSTs a withdrawal request. The amount is in cents, and no range check is done on the client
     * side.
     */
    public static void requestWithdrawal(final WithdrawalRequestHandler resultHandler, int amount) {

        String urlString = getBaseURL() + "/user/wallet/withdrawals";
        JSONObject paramsObject = new JSONObject();
        // A JSONException is swallowed here, so the request still goes out with whatever was put
        // before the failure. The amount is sent in cents under "amount_cents", so 1250 means
        // 12.50 in the wallet currency.
        try {
            paramsObject.put("amount_cents", amount);
        } catch (JSONException e) {
        }
        // The body is sent as a JSON string entity. The content type below must stay
        // "application/json" to match it.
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
        // getDefaultSchemeRegistry is called with false, 80 and 443 on every request, and a new
        // client is built for each call. No client state is shared between requests.
        addHeadersWithAuth(new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443)))
                .post(GardetraApplication.getInstance(), urlString, entity, contentType, handler);
    }

    public static void getCashTransactions(final CashTransactionsHandler resultHandler,
                                           RequestParams params) {

        String urlString = getBaseURL() + "/user/wallet/cash/transactions";

        // A null params argument means a first page load. Only "limit" is set, taken from
        // R.integer.initial_items_to_load. Passing in params skips this default entirely, so a
        // caller paging onward must set its own limit.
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
                // This maps the whole response body to CashTransactions. The cast assumes
                // getObjectFromJson returns that class. A null result would throw when
                // setPagination is called.
                CashTransactions cashTransactions =(CashTransactions) GardetraUtils.getObjectFromJson(response.toString(), CashTransactions.class);
                // The pagination object is read from the nested path "metadata.pagination". If
                // getGardetraObject returns null, the toString call below throws inside onSuccess.
                JSONObject pagination = GardetraJSONParser.getGardetraObject(response, "metadata.pagination", JSONObject.class);
                // The pagination is set after the main mapping, so it replaces any value the JSON
                // mapper placed there. Callers rely on it being filled before handleSuccess.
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

        String urlString = getBaseURL() + "/user/wallet/credits/transactions";
        // Same default as the cash list. A null argument gives only the initial "limit".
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
                // The same nested "metadata.pagination" lookup is used for every transaction list.
                // Changing the server path means changing all five handlers.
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

        String urlString = getBaseURL() + "/user/wallet/main/transactions";
        // Same default as the cash list. A null argument gives only the initial "limit".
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

        String urlString = getBaseURL() + "/user/wallet/store_credit/transactions";
        // Same default as the cash list. A null argument gives only the initial "limit".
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
                // The log text says "credit transactions", but this handler is for store credit
                // transactions.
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

        String urlString = getBaseURL() + "/user/wallet/props/transactions";
        // Same default as the cash list. A null argument gives only the initial "limit".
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

    /**
     * POSTs a store credit reload with the amount, the exchange rate snapshot and the payment
     * details.
     */
    public static void requestStoreCreditReload(final CBORequestHandler resultHandler,
                                                BigInteger amount,
                                                ExchangeRates exchangeRates,
                                                JSONObject paymentInfo) {

        String urlString = getBaseURL() + "/user/wallet/store_credit/reloads";
        JSONObject paramsObject = new JSONObject();
        // A JSONException is swallowed, so fields after the failing put are left out of the body.
        // The exchangeRates argument must not be null, because toJsonObject is called on it before
        // the try can help.
        try {
            // The BigInteger is put as an object. How it serialises depends on JSONObject, not on
            // this code.
            paramsObject.put("amount", amount);
            paramsObject.put("exchange_rate", exchangeRates.toJsonObject());
            // The caller-built payment data is nested under "_payments" in both the reload and
            // point purchase bodies.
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
                // Both the reload and point purchase POSTs answer with a CreditBuyOrder. That is
                // why they share CBORequestHandler.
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

    /**
     * Polls one reload by its id and passes on 200 or 206 as a PaymentLoopResult.
     */
    public static void getStoreCreditReloadStatus(final StoreCreditReloadStatusHandler resultHandler, int reloadId) {
        // reloadId is appended as is to build the path, so it must be the id the server issued for
        // this reload.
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
                // The root response is mapped into PointPurchaseInfo with a null path.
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

    /**
     * POSTs a point purchase whose body holds only the payment data.
     */
    public static void requestPointPurchase(final CBORequestHandler resultHandler, JSONObject paymentInfo) {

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

    /**
     * Polls one point purchase by its id and passes on 200 or 206 as a PaymentLoopResult.
     */
    public static void getPointPurchaseStatus(final PointPurchaseStatusHandler resultHandler, int reloadId) {
        // The parameter is named reloadId, but it is used as the point purchase id in the path.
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
                // The root response is mapped into GiftCardInfo with a null path.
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
}

package com.gardetra.android.utils;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.GardetraApplication;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.error.ValidationError;
import com.gardetra.api.model.stripe.CardsInfo;
import com.gardetra.api.model.stripe.PointPurchaseInfo;
import com.gardetra.api.model.vesta.AddressesInfo;
import com.gardetra.api.model.vesta.CreditBuyInfo;
import com.gardetra.api.model.vesta.ReloadInfo;
import com.loopj.android.http.RequestParams;

/**
 * Loads the data a payment screen needs (saved cards, billing addresses, credit, verification and
 * point purchase rates) and hands each result to one PaymentUtilListener. Every request ends with
 * its complete callback, onLoadingFailure, or onLoadingFinish when it ended with neither, so a
 * caller can chain loads (cards, then addresses) under one progress dialog.
 */
public class PaymentUtil {

	public static final String TAG = PaymentUtil.class.getSimpleName();

	/**
	 * For each request the listener gets exactly one of its complete callback, onLoadingFailure or
	 * onLoadingFinish.
	 */
	public interface PaymentUtilListener {
		public void onLoadingCardsComplete(CardsInfo cardsInfo);
		public void onLoadingPlusCardsComplete(CardsInfo cardsInfo);
		public void onLoadingAddressesComplete(AddressesInfo addressesInfo);
		public void onLoadingCreditBuyInfoComplete(CreditBuyInfo creditBuyInfo);
		public void onLoadingVerificationInfoComplete(CreditBuyInfo creditBuyInfo);
		public void onLoadingReloadInfoComplete(ReloadInfo reloadInfo);
		public void onLoadingVerificationReloadInfoComplete(ReloadInfo reloadInfo);
		public void onLoadingPointPurchaseInfoComplete(PointPurchaseInfo pointPurchaseInfo);
		public void onLoadingFailure(RequestError error);
		public void onLoadingFinish();
	}

	private PaymentUtilListener mListener;

	/**
	 * mListener is read when each callback arrives, so results of requests in flight go to the
	 * listener set at that moment.
	 */
	public void setListener(PaymentUtilListener listener) {
		mListener = listener;
	}

	/**
	 * Null params loads the first page; paging callers pass the next page's params.
	 */
	public void loadCards(RequestParams params) {
		// Each request has its own Outcome, so loads running at the same time cannot silence one
		// another.
		final Outcome outcome = new Outcome();
		GardetraRestClient.CardsHandler handler = new GardetraRestClient.CardsHandler() {
			@Override
			public void handleSuccess(CardsInfo cardsInfo) {
				// The flag is set before the listener runs, so a failure or finish that arrives
				// later for this request is dropped.
				outcome.delivered = true;
				// Without a listener the result is lost but still counts as delivered.
				if (mListener != null) {
					mListener.onLoadingCardsComplete(cardsInfo);
				}
			}

			@Override
			public void handleFailure(int statusCode, String body) {
				// The status code is not used; the message comes from the body, falling back to
				// "unable to process" when there is none.
				deliverFailure(outcome, buildRequestError(GardetraUtils.parseErrorMessage(body)));
			}

			@Override
			public void handleFailure(RequestError error) {
				deliverFailure(outcome, error);
			}

			@Override
			public void handleValidationFailure(ValidationError error) {
				deliverFailure(outcome, error);
			}

			@Override
			public void handleFinish() {
				deliverFinish(outcome);
			}
		};
		try {
			GardetraRestClient.getCardsInfo(handler, params);
		} catch (Exception e) {
			// The request could not be started. It is reported as a failure with the generic
			// message, and any later finish for it is suppressed.
			e.printStackTrace();
			deliverFailure(outcome, buildRequestError(null));
		}
	}

	/**
	 * Loads the cards kept for the Plus subscription; same paging rule as loadCards.
	 */
	public void loadPlusCards(RequestParams params) {
		final Outcome outcome = new Outcome();
		GardetraRestClient.PlusCardsHandler handler = new GardetraRestClient.PlusCardsHandler() {
			@Override
			public void handleSuccess(CardsInfo cardsInfo) {
				outcome.delivered = true;
				if (mListener != null) {
					mListener.onLoadingPlusCardsComplete(cardsInfo);
				}
			}

			@Override
			public void handleFailure(RequestError error) {
				deliverFailure(outcome, error);
			}

			@Override
			public void handleValidationFailure(ValidationError error) {
				deliverFailure(outcome, error);
			}

			@Override
			public void handleFinish() {
				deliverFinish(outcome);
			}
		};
		try {
			GardetraRestClient.getPlusCardsInfo(handler, params);
		} catch (Exception e) {
			e.printStackTrace();
			deliverFailure(outcome, buildRequestError(null));
		}
	}

	/**
	 * Loads the billing addresses of the saved cards; same paging rule as loadCards.
	 */
	public void loadAddresses(RequestParams params) {
		final Outcome outcome = new Outcome();
		GardetraRestClient.AddressesHandler handler = new GardetraRestClient.AddressesHandler() {
			@Override
			public void handleSuccess(AddressesInfo addressesInfo) {
				outcome.delivered = true;
				if (mListener != null) {
					mListener.onLoadingAddressesComplete(addressesInfo);
				}
			}

			@Override
			public void handleFailure(RequestError error) {
				deliverFailure(outcome, error);
			}

			@Override
			public void handleValidationFailure(ValidationError error) {
				deliverFailure(outcome, error);
			}

			@Override
			public void handleFinish() {
				deliverFinish(outcome);
			}
		};
		try {
			GardetraRestClient.getAddressesInfo(handler, params);
		} catch (Exception e) {
			e.printStackTrace();
			deliverFailure(outcome, buildRequestError(null));
		}
	}

	/**
	 * Credit packages and rates for buying credits.
	 */
	public void loadCreditBuyInfo() {
		final Outcome outcome = new Outcome();
		GardetraRestClient.RatesResultHandler handler = new GardetraRestClient.RatesResultHandler() {
			@Override
			public void handleSuccess(CreditBuyInfo creditBuyInfo) {
				outcome.delivered = true;
				if (mListener != null) {
					mListener.onLoadingCreditBuyInfoComplete(creditBuyInfo);
				}
			}

			@Override
			public void handleFailure(String errorStr) {
				// A null or empty string from the server gets the generic message.
				deliverFailure(outcome, buildRequestError(errorStr));
			}

			@Override
			public void handleFailure(RequestError error) {
				deliverFailure(outcome, error);
			}

			@Override
			public void handleFinish() {
				deliverFinish(outcome);
			}
		};
		try {
			GardetraRestClient.getPurchaseRates(handler);
		} catch (Exception e) {
			e.printStackTrace();
			deliverFailure(outcome, buildRequestError(null));
		}
	}

	/**
	 * Rates of the purchase that verifies a payment method (the verification badge).
	 */
	public void loadVerificationInfo() {
		final Outcome outcome = new Outcome();
		GardetraRestClient.RatesResultHandler handler = new GardetraRestClient.RatesResultHandler() {
			@Override
			public void handleSuccess(CreditBuyInfo creditBuyInfo) {
				outcome.delivered = true;
				if (mListener != null) {
					mListener.onLoadingVerificationInfoComplete(creditBuyInfo);
				}
			}

			@Override
			public void handleFailure(String errorStr) {
				deliverFailure(outcome, buildRequestError(errorStr));
			}

			@Override
			public void handleFailure(RequestError error) {
				deliverFailure(outcome, error);
			}

			@Override
			public void handleFinish() {
				deliverFinish(outcome);
			}
		};
		try {
			GardetraRestClient.getVerificationRates(handler);
		} catch (Exception e) {
			e.printStackTrace();
			deliverFailure(outcome, buildRequestError(null));
		}
	}

	/**
	 * Suggested point amounts and their prices for reloading the wallet.
	 */
	public void loadPointPurchaseInfo() {
		final Outcome outcome = new Outcome();
		GardetraRestClient.PointPurchaseDataHandler handler = new GardetraRestClient.PointPurchaseDataHandler() {
			@Override
			public void handleSuccess(PointPurchaseInfo pointPurchaseInfo) {
				outcome.delivered = true;
				if (mListener != null) {
					mListener.onLoadingPointPurchaseInfoComplete(pointPurchaseInfo);
				}
			}

			@Override
			public void handleStart() { }

			@Override
			public void handleFailure(RequestError error) {
				deliverFailure(outcome, error);
			}

			@Override
			public void handleValidationFailure(ValidationError error) {
				deliverFailure(outcome, error);
			}

			@Override
			public void handleFinish() {
				deliverFinish(outcome);
			}
		};
		GardetraRestClient.getPointPurchaseInfo(handler);
	}

	private void deliverFailure(Outcome outcome, RequestError error) {
		// A request reports at most one result; a second failure is dropped.
		if (outcome.delivered) {
			return;
		}
		// The flag is set before the listener runs, so a finish that follows this failure is
		// dropped.
		outcome.delivered = true;
		if (mListener != null) {
			mListener.onLoadingFailure(error);
		}
	}

	/**
	 * onLoadingFinish is sent only when the request delivered no result, so a caller chaining a
	 * second load from a complete callback keeps its progress dialog until the chain ends.
	 */
	private void deliverFinish(Outcome outcome) {
		// Success then finish gives only the complete callback, failure then finish gives only
		// onLoadingFailure, and a finish alone gives onLoadingFinish.
		if (outcome.delivered) {
			return;
		}
		outcome.delivered = true;
		if (mListener != null) {
			mListener.onLoadingFinish();
		}
	}

	/**
	 * Wraps a plain failure message; a null or empty message falls back to "unable to process".
	 */
	private static RequestError buildRequestError(String message) {
		// Strings come from the application instance because no Context is passed in. The title is
		// always R.string.error.
		GardetraApplication application = GardetraApplication.getInstance();
		RequestError error = new RequestError();
		error.setTitle(application.getString(R.string.error));
		error.setMessage(message == null || message.isEmpty() ? application.getString(R.string.unable_to_process) : message);
		return error;
	}

	/**
	 * Whether one request has already reported to the listener.
	 */
	private static class Outcome {
		/**
		 * False until the first report to the listener, then true for good.
		 */
		boolean delivered;
	}
}

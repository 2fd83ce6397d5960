/*
 * Runs the paid purchase that earns a verification badge. Creating the activity sends a
 * verification-info request through PaymentUtil, with this activity as listener, and hides the
 * content until that request answers. Tapping the button starts a chain that loads cards, then
 * addresses, then opens ReloadWalletActivity marked as a verification purchase under request code
 * 402. A RESULT_OK for that code opens BadgeDetailsActivity for the badge and closes this screen.
 */
package com.gardetra.android.application;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.manager.GardetraStatsManager;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.android.utils.PaymentUtil;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.model.BadgeData;
import com.gardetra.api.model.GardetraCreditRate;
import com.gardetra.api.model.stripe.CardsInfo;
import com.gardetra.api.model.stripe.PointPurchaseInfo;
import com.gardetra.api.model.vesta.AddressesInfo;
import com.gardetra.api.model.vesta.CreditBuyInfo;
import com.gardetra.api.model.vesta.ReloadInfo;

public class VerificationPaymentActivity extends GardetraBaseActivity implements PaymentUtil.PaymentUtilListener {
	private static final String TAG = VerificationPaymentActivity.class.getSimpleName();
	/** Activity content view container. */
	RelativeLayout content;
	/** Description text for the badge.*/
	TextView blurb;
	/** Verify button. */
	Button button;
	/** Image of the badge. */
	ImageView img;
	/** Loading spinner. */
	ProgressBar loading;
	/** Credit rates. */
	GardetraCreditRate verificationRate;
	
	/**
	 * Badge being verified. It comes from the "badge" intent extra or from saved state, and is
	 * passed to BadgeDetailsActivity after a successful purchase.
	 */
	BadgeData badge;
	/**
	 * Created in downloadVerificationData. Every payment request made here goes through it, and
	 * every listener callback below answers one of them.
	 */
	PaymentUtil mPaymentUtil;
	
	CardsInfo mCardsInfo;
	CreditBuyInfo mCreditBuyInfo;

	@Override
    /** Initialization of the activity. */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null view makes the activity finish at once, because every later findViewById would
        // depend on the layout it did not get.
        View view = inflateSafely(TAG, R.layout.verification_payment, null);
        if (view == null) {
            finish();
			return;
		}
        drawer.addView(view, 0);

        content=(RelativeLayout) findViewById(R.id.verification_content);
        // Stays hidden until onLoadingVerificationInfoComplete makes it visible.
        content.setVisibility(View.INVISIBLE);
        
        loading=(ProgressBar) findViewById(R.id.loading);
        blurb=(TextView) findViewById(R.id.badge_description);
        button=(Button) findViewById(R.id.btn_verify);
        img=(ImageView) findViewById(R.id.badge_image);
        
        // Starts the purchase chain: loadCards, then onLoadingCardsComplete calls loadAddresses,
        // then onLoadingAddressesComplete closes the dialog shown here and launches the reload
        // screen.
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgressDialog(getResources().getString(R.string.generic_loading));
				mPaymentUtil.loadCards(null);
			}
		});
        
        // A recreated activity takes the badge from saved state. A fresh one reads it from the
        // launching intent.
        if (savedInstanceState != null) {
        	restoreInstanceState(savedInstanceState);
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				badge = extras.getParcelable("badge");
			}
		}
        
        // Runs after the badge has been set, because the completion callback calls updateUI, which
        // reads the badge.
        downloadVerificationData();
    }
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The key "badge" must match the one read in onRestoreInstanceState and onCreate.
		outState.putParcelable("badge", badge);
	}
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	badge = savedInstanceState.getParcelable("badge");
    }
    
    @Override
    protected void onAfterActivityResult(int requestCode, int resultCode, Intent data) {
    	// 402 is the request code passed in onLoadingAddressesComplete. Any other result leaves
    	// the user on this screen.
    	if (requestCode==402) {
			if (resultCode == RESULT_OK) {
				Intent extras = new Intent(this, BadgeDetailsActivity.class);
				extras.putExtra("key", badge.key);
				extras.putExtra("badge", badge);
				startActivity(extras);
				finish();
			}
    	}
    }
	
	private void downloadVerificationData() {
		mPaymentUtil = new PaymentUtil();
		mPaymentUtil.setListener(this);
		mPaymentUtil.loadVerificationInfo();
		// The dialog is closed by whichever callback answers: completion, failure or finish.
		showProgressDialog(getResources().getString(R.string.loading_data));
	}

	private void updateUI() {
		if (badge != null) {
			try {
				// An empty URL skips loading, so the transparent placeholder stays.
				if (badge.imageUrlOn.length() > 0) {
					GardetraApplication.getImageLoader().DisplayImage(GardetraUtils.get150x150cUrl(badge.imageUrlOn),
							img, R.drawable.transparent50x50);
				}
			} catch (Throwable t) {
				// Only OutOfMemoryError gets handled. Any other Throwable is ignored and leaves
				// the image unset.
				if (t instanceof OutOfMemoryError) {
					baseOutOfMemoryHandler(this, TAG + ".updateUI");
				}
			}
		}
	}
	
	/**
	 * Records a low-memory stat, tracks the error with the app's maximum memory, then clears the
	 * image loader's memory cache so later images can load.
	 */
	protected void baseOutOfMemoryHandler(GardetraBaseActivity act, String where) {
		GardetraStatsManager.getInstance().addStatLowMemory();
		
		GardetraUtils.trackEvent(act, "error", "out_of_memory", where, act.gardetraApp.getMaxMemory());
		
		GardetraUtils.logd(TAG, "clearMemoryCache");
		GardetraApplication.getImageLoader().clearMemoryCache();
	}
	
	@Override
	public void onLoadingVerificationInfoComplete(CreditBuyInfo creditBuyInfo) {
		dismissProgressDialog();
		// A null result keeps the previous rate, but the content is still shown.
		if (creditBuyInfo != null) {
			verificationRate = creditBuyInfo.verificationRate;
		}
		updateUI();
		
		content.setVisibility(View.VISIBLE);
		
		// The credit-buy info is requested only after the first load has finished. Its result
		// lands in mCreditBuyInfo.
		mPaymentUtil.loadCreditBuyInfo();
	}

	@Override
	public void onLoadingFailure(RequestError error) {
		dismissProgressDialog();
		GardetraUtils.showTitledMessage(this, error.getTitle(), error.getMessage());
	}

	@Override
	public void onLoadingFinish() {
		dismissProgressDialog();
	}

	@Override
	public void onLoadingCreditBuyInfoComplete(CreditBuyInfo creditBuyInfo) {
		mCreditBuyInfo = creditBuyInfo;
	}

	@Override
	public void onLoadingCardsComplete(CardsInfo cardsInfo) {
		mCardsInfo = cardsInfo;
		mPaymentUtil.loadAddresses(null);
	}

	@Override
	public void onLoadingPlusCardsComplete(CardsInfo cardsInfo) {
		
	}

	@Override
	public void onLoadingAddressesComplete(AddressesInfo addressesInfo) {
		dismissProgressDialog();
		// Marked, so the purchase is made for the verification and its result comes back here.
		startActivityForResult(new Intent(this, ReloadWalletActivity.class)
				.putExtra(PayActivity.KEY_IS_FOR_VERIFICATION_INTENT, true), 402);
	}

	@Override
	public void onLoadingReloadInfoComplete(ReloadInfo reloadInfo) {}

	@Override
	public void onLoadingPointPurchaseInfoComplete(PointPurchaseInfo pointPurchaseInfo) {}

	@Override
	public void onLoadingVerificationReloadInfoComplete(ReloadInfo reloadInfo) {}

}

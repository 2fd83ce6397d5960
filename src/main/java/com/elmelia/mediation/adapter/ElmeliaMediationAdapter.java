/*
 * Connects the Elmelia ad SDK to AdMob's mediation interfaces for both banners and interstitials.
 * Each request reads the publisher id from the server parameters and fails with INVALID_REQUEST if
 * the id is missing or blank. Otherwise it creates an SDK view or interstitial, attaches one of
 * two listener objects, and loads it with a request built from the mediation targeting data. SDK
 * callbacks are relayed to whichever mediation listener is stored in the fields, and destroy
 * clears those fields so later callbacks are dropped. showInterstitial only does anything after
 * requestInterstitialAd has created the interstitial.
 */
package com.elmelia.mediation.adapter;

import android.app.Activity;
import android.view.View;

import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.MediationBannerAdapter;
import com.google.ads.mediation.MediationBannerListener;
import com.google.ads.mediation.MediationInterstitialAdapter;
import com.google.ads.mediation.MediationInterstitialListener;
import com.elmelia.ads.lw.LVDOAd;
import com.elmelia.ads.lw.LVDOAdClickListener;
import com.elmelia.ads.lw.LVDOAdListener;
import com.elmelia.ads.lw.LVDOAdRequest;
import com.elmelia.ads.lw.LVDOAdRequest.LVDOErrorCode;
import com.elmelia.ads.lw.LVDOAdSize;
import com.elmelia.ads.lw.LVDOAdView;
import com.elmelia.ads.lw.LVDOConstants.LVDOInvocationType;
import com.elmelia.ads.lw.LVDOInterstitialAd;

/**
 * Bridges the Elmelia SDK to the Google AdMob mediation framework for both banners and
 * interstitials. One instance serves one banner or one interstitial request, since listener and ad
 * fields are overwritten on each request.
 */
public class ElmeliaMediationAdapter implements MediationBannerAdapter<ElmeliaNetworkExtras, ElmeliaServerParameters>, MediationInterstitialAdapter<ElmeliaNetworkExtras, ElmeliaServerParameters>{

	/**
	 * Set at the start of each banner request and read by adListener and the click listener; null
	 * after destroy.
	 */
	private MediationBannerListener bannerListener;
	/**
	 * Assigned before the publisher id is checked, so the early failure and adListenerInterstitial
	 * both report to it.
	 */
	private MediationInterstitialListener interstitialListener;
	/**
	 * Returned by getBannerView; built only for a supported size with a non-blank publisher id.
	 */
	private LVDOAdView adView;
	private LVDOInterstitialAd interstitialAd;

	@Override
	public Class<ElmeliaNetworkExtras> getAdditionalParametersType() {
		return ElmeliaNetworkExtras.class;
	}

	@Override
	public Class<ElmeliaServerParameters> getServerParametersType() {
		return ElmeliaServerParameters.class;
	}

	@Override
	public View getBannerView() {
		return adView;
	}

	/**
	 * BANNER, IAB_MRECT and IAB_LEADERBOARD each map to the LVDOAdSize of the same name, and any
	 * other size is reported as INVALID_REQUEST with no new view. The checks use ==, so only these
	 * exact AdSize constants match, not other instances with equal dimensions.
	 */
	@Override
	public void requestBannerAd(MediationBannerListener listener, Activity activity, ElmeliaServerParameters serverParameters, AdSize adSize, MediationAdRequest request, ElmeliaNetworkExtras extras) {
		bannerListener = listener;
		if(adSize == AdSize.BANNER){
			LVDOAdSize lvdoadSize = LVDOAdSize.BANNER;
			String pubId = serverParameters.getParameter(ElmeliaServerParameters.PUBLISHER_ID);
			// The trim makes a whitespace-only id such as "  " count as missing, and the return
			// skips listener wiring and loading.
			if(pubId == null || pubId.trim().equals("")) {
				bannerListener.onFailedToReceiveAd(this, ErrorCode.INVALID_REQUEST);
				return;
			}
			adView = new LVDOAdView(activity, lvdoadSize, pubId);
			// Marks the SDK invocation as mediation-driven before any load is started.
			adView.setSDKInvocationType(LVDOInvocationType.LVDOInvocationDFPMediation);
		}else if(adSize == AdSize.IAB_MRECT){
			LVDOAdSize lvdoadSize = LVDOAdSize.IAB_MRECT;
			String pubId = serverParameters.getParameter(ElmeliaServerParameters.PUBLISHER_ID);
			if(pubId == null || pubId.trim().equals("")) {
				bannerListener.onFailedToReceiveAd(this, ErrorCode.INVALID_REQUEST);
				return;
			}
			adView = new LVDOAdView(activity, lvdoadSize, pubId);
			adView.setSDKInvocationType(LVDOInvocationType.LVDOInvocationDFPMediation);
		}else if(adSize == AdSize.IAB_LEADERBOARD){
			LVDOAdSize lvdoadSize = LVDOAdSize.IAB_LEADERBOARD;
			String pubId = serverParameters.getParameter(ElmeliaServerParameters.PUBLISHER_ID);
			if(pubId == null || pubId.trim().equals("")) {
				bannerListener.onFailedToReceiveAd(this, ErrorCode.INVALID_REQUEST);
				return;
			}
			adView = new LVDOAdView(activity, lvdoadSize, pubId);
			adView.setSDKInvocationType(LVDOInvocationType.LVDOInvocationDFPMediation);
		}else
			bannerListener.onFailedToReceiveAd(this, ErrorCode.INVALID_REQUEST);
		
		// Listeners are attached before loadAd so that callbacks from this load reach the adapter.
		if (adView != null) {
			adView.setAdListener(adListener);
			// Clicks arrive through a separate SDK listener from LVDOAdListener and are relayed as
			// onClick.
			adView.setAdClickListener(new LVDOAdClickListener() {
				@Override
				public void onClick(LVDOAd lvdoAd) {
					if(bannerListener != null)
						bannerListener.onClick(ElmeliaMediationAdapter.this);
				}
			});
			adView.loadAd(buildAdRequest(request, extras));
		}
	}

	/**
	 * Copies each non-null targeting field from the mediation request, so a null request yields
	 * one that carries only the extras. Age is sent as a decimal string, so 25 becomes "25". A
	 * gender other than the three handled leaves the gender unset.
	 */
	private LVDOAdRequest buildAdRequest(MediationAdRequest request, ElmeliaNetworkExtras extras) {
		LVDOAdRequest adRequest = new LVDOAdRequest();
		if (request != null) {
			if (request.getAgeInYears() != null) {
				adRequest.setAge(request.getAgeInYears() + "");
			}
			if (request.getBirthday() != null) {
				adRequest.setBirthday(request.getBirthday());
			}
			if (request.getGender() != null) {
				if (request.getGender() == AdRequest.Gender.MALE) {
					adRequest.setGender(LVDOAdRequest.LVDOGender.MALE);
				} else if (request.getGender() ==AdRequest.Gender.FEMALE) {
					adRequest.setGender( LVDOAdRequest.LVDOGender.FEMALE);
				} else if (request.getGender() ==AdRequest.Gender.UNKNOWN) {
					adRequest.setGender(LVDOAdRequest.LVDOGender.UNKNOWN);
				}
			}
			if (request.getKeywords() != null) {
				adRequest.setKeywords(request.getKeywords());
			}
			if (request.getLocation() != null) {
				adRequest.setLocation(request.getLocation());
			}
		}
		if(extras != null){
			// The cast requires the extra to be a String or null; any other type throws
			// ClassCastException.
			adRequest.setMaritalStatus((String) extras.getExtra("extra_maerital_status"));
			
		}
		return adRequest;
	}
	
	/**
	 * Gets fired on banner Ad events
	 */
	private LVDOAdListener adListener = new LVDOAdListener() {

		@Override
		public void onReceiveAd(LVDOAd lvdoAd) {
			if (bannerListener != null) {
				bannerListener.onReceivedAd(ElmeliaMediationAdapter.this);
			}
		}

		@Override
		public void onFailedToReceiveAd(LVDOAd lvdoAd, LVDOErrorCode lvdoErrorCode) {
			// Codes outside the four mapped ones leave errorCode null, and that null is passed on
			// unchanged.
			ErrorCode errorCode = null;
			if (lvdoErrorCode == LVDOErrorCode.INVALID_REQUEST) {
				errorCode = ErrorCode.INVALID_REQUEST;
			} else if (lvdoErrorCode == LVDOErrorCode.INTERNAL_ERROR) {
				errorCode = ErrorCode.INTERNAL_ERROR;
			} else if (lvdoErrorCode == LVDOErrorCode.NO_FILL) {
				errorCode = ErrorCode.NO_FILL;
			}else if (lvdoErrorCode == LVDOErrorCode.NETWORK_ERROR) {
				errorCode = ErrorCode.NETWORK_ERROR;
			}
			// Null after destroy, so SDK results that arrive later are dropped.
			if (bannerListener != null) {
				bannerListener.onFailedToReceiveAd(ElmeliaMediationAdapter.this, errorCode);

			}
		}

		@Override
		public void onPresentScreen(LVDOAd lvdoAd) {
			if (bannerListener != null) {
				bannerListener.onPresentScreen(ElmeliaMediationAdapter.this);
			}
		}

		@Override
		public void onDismissScreen(LVDOAd lvdoAd) {
			if (bannerListener != null) {
				bannerListener.onDismissScreen(ElmeliaMediationAdapter.this);
			}
		}

		@Override
		public void onLeaveApplication(LVDOAd lvdoAd) {
			if (bannerListener != null) {
				bannerListener.onLeaveApplication(ElmeliaMediationAdapter.this);
			}
		}
	};
	
	
	/**
	 * Same relaying as adListener but aimed at interstitialListener, because banner and
	 * interstitial callbacks go to different mediation listener types.
	 */
	private LVDOAdListener adListenerInterstitial = new LVDOAdListener() {
		@Override
		public void onReceiveAd(LVDOAd lvdoAd) {
			if (interstitialListener != null) {
				interstitialListener.onReceivedAd(ElmeliaMediationAdapter.this);
			}
		}

		@Override
		public void onFailedToReceiveAd(LVDOAd lvdoAd, LVDOErrorCode lvdoErrorCode) {
			// Uses the same four-way code mapping as the banner listener; unmapped codes are
			// forwarded as null.
			ErrorCode errorCode = null;
			if (lvdoErrorCode == LVDOErrorCode.INVALID_REQUEST) {
				errorCode = ErrorCode.INVALID_REQUEST;
			} else if (lvdoErrorCode == LVDOErrorCode.INTERNAL_ERROR) {
				errorCode = ErrorCode.INTERNAL_ERROR;
			} else if (lvdoErrorCode == LVDOErrorCode.NO_FILL) {
				errorCode = ErrorCode.NO_FILL;
			}else if (lvdoErrorCode == LVDOErrorCode.NETWORK_ERROR) {
				errorCode = ErrorCode.NETWORK_ERROR;
			}
			if (interstitialListener != null) {
				interstitialListener.onFailedToReceiveAd(ElmeliaMediationAdapter.this, errorCode);
			}
		}

		@Override
		public void onPresentScreen(LVDOAd lvdoAd) {
			if (interstitialListener != null) {
				interstitialListener.onPresentScreen(ElmeliaMediationAdapter.this);
			}
		}

		@Override
		public void onDismissScreen(LVDOAd lvdoAd) {
			if (interstitialListener != null) {
				interstitialListener.onDismissScreen(ElmeliaMediationAdapter.this);
			}
		}

		@Override
		public void onLeaveApplication(LVDOAd lvdoAd) {
			if (interstitialListener != null) {
				interstitialListener.onLeaveApplication(ElmeliaMediationAdapter.this);
			}
		}
	};

	/**
	 * There is no size check here, but the same blank-id rule applies and buildAdRequest supplies
	 * the targeting.
	 */
	@Override
	public void requestInterstitialAd(MediationInterstitialListener interstitialListener, Activity activity, ElmeliaServerParameters serverParameters, MediationAdRequest request, ElmeliaNetworkExtras SDKExtras) {
		String pubId = serverParameters.getParameter(ElmeliaServerParameters.PUBLISHER_ID);
		this.interstitialListener = interstitialListener;
		if(pubId == null || pubId.trim().equals("")){
			// The listener passed in may be null, and then the failure is not reported.
			if(interstitialListener != null)
			interstitialListener.onFailedToReceiveAd(ElmeliaMediationAdapter.this, ErrorCode.INVALID_REQUEST);
			return;
		}
		interstitialAd = new LVDOInterstitialAd(activity, pubId);
		// Set before loadAd so that the load result reaches interstitialListener.
		interstitialAd.setAdListener(adListenerInterstitial);
		interstitialAd.loadAd(buildAdRequest(request, SDKExtras));

		
	}

	/**
	 * Does nothing until a request with a valid id has created interstitialAd; whether the ad has
	 * finished loading is left to the SDK.
	 */
	@Override
	public void showInterstitial() {
		if(interstitialAd != null)
			interstitialAd.show();
	}

	/**
	 * Only the listeners are cleared; adView and interstitialAd stay referenced, and the null
	 * checks in every relay drop later SDK callbacks.
	 */
	@Override
	public void destroy() {
		bannerListener = null;
		interstitialListener = null;
	}

}

/*
 * Hosts the form where a seller adds photos, a title, description, category, location, shipping
 * and pricing, then sends it through the REST client as a new, edited, updated or relisted listing
 * of type "auction" or "fixed_price". The mode flags isEditAuction, isUpdateAuction and
 * isRelistAuction are set by populateListing from the launch intent's auction extra. They steer
 * both updateUI's visibility choices and which REST call postAuctionWithLocation makes. Each added
 * photo gets a random local id, two background tasks (thumbnail and upload), a tagged thumb in
 * llPhotoRoll with a spacer before it, and later a remote image record whose hash id is posted.
 * Sub-screens for login, category, shipping, advanced options and phone verification report back
 * through onAfterActivityResult by request code. Posting runs fee confirmation, then validation,
 * then optional geocoding of the typed location.
 */
package com.gardetra.android.application;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Address;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings.Secure;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.DragEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.fedorvlasov.lazylist.ImageLoader;
import com.gardetra.Gardetra.R;
import com.gardetra.android.manager.GardetraClockManager;
import com.gardetra.android.manager.GardetraFileManager;
import com.gardetra.android.manager.GardetraStatsManager;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.android.model.AuctionPhotoData;
import com.gardetra.android.utils.BitmapUtils;
import com.gardetra.android.utils.DecimalDigitsInputFilter;
import com.gardetra.android.utils.FindLocation;
import com.gardetra.android.utils.GoogleMapsGeoCoder;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.model.AuctionSearchData;
import com.gardetra.api.model.AuctionShippingCost;
import com.gardetra.api.model.GinData;
import com.gardetra.api.model.GardetraDestination;
import com.gardetra.api.model.GardetraImageData;
import com.gardetra.api.model.Money;
import com.gardetra.api.model.StartBidData;
import com.gardetra.api.model.UserProfileData;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.sromku.simple.fb.SimpleFacebook;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class ListActivity extends GardetraBaseActivity {
	/**
	 * Log tag for the logging helpers and for inflateSafely in onCreate.
	 */
	private static final String TAG = "ListActivity";	
	
	/**
	 * Bounds passed to BitmapUtils.loadFromUri for the first upload decode; the 500 pair below is
	 * the retry used when that decode throws, and the bound that worked ends up in the upload
	 * event label, such as "jpeg1000" or "jpeg500".
	 */
	private static final int MAX_AUCTION_IMAGE_WIDTH = 1000;
	private static final int MAX_AUCTION_IMAGE_HEIGHT = 1000;
	private static final int MAX_AUCTION_SMALL_IMAGE_WIDTH = 500;
	private static final int MAX_AUCTION_SMALL_IMAGE_HEIGHT = 500;
	
	public static final int DEFAULT_AUCTION_MIN_DAYS = 3;
	public static final int DEFAULT_AUCTION_MAX_DAYS = 10;
	/**
	 * Defaults restored by resetListing. DEFAULT_AUCTION_GIN also seeds fixedPrice and is what
	 * fixedPrice falls back to when the typed fixed price cannot be parsed.
	 */
	public static final boolean DEFAULT_AUCTION_AUTO_RELIST = true;
	public static final BigInteger DEFAULT_AUCTION_GIN = BigInteger.ZERO; // 0
	
	/**
	 * Shared loader taken from the application in onCreate. createThumbView uses it only for
	 * photos that have a remote URL and no local bitmap, and clears its memory cache after an
	 * OutOfMemoryError.
	 */
	ImageLoader imageLoader;
	
	// Facebook
	private SimpleFacebook mSimpleFacebook;
	
	// UI
	TextView txtViewTitle;
	Button btnClear;
	EditText etTitle, etDescription;
	ImageView imgCamera;
	RelativeLayout rlPhotos;
	HorizontalScrollView svPhotoScroll;
	LinearLayout llPhotoRoll;
	RelativeLayout rlCategory, rlLocation, rlShipping, rlAdvanced;
	TextView txtCategory;
	EditText etLocation;
	TextView txtShipping;
	TextView txtAdvanced;
	ProgressBar pbGPS;
	Button btnPost, btnGPS;
	
	/**
	 * Location helper shared by the GPS button, the focus-loss formatting and posting. Its addr,
	 * addrObj, latitude, longitude and error fields are read inside the Handler callbacks it
	 * fires, and onPause stops it.
	 */
	FindLocation gps;

	/**
	 * Every AsyncTask this activity starts (thumbnails, uploads, file deletion) is added here so
	 * that onDestroy can cancel the ones not yet finished.
	 */
	private List<Object> asyncTasks;
	
	/**
	 * populateListing fills this only for listings that can be updated but not edited. In update
	 * mode these ids are sent ahead of the ids of newly added photos.
	 */
	ArrayList<String> undeletableRemotePhotoIds = null;	// remote photos that cannot be deleted when listing is upgraded
	/**
	 * Photos in display order, with index 0 as the primary photo. The order must match the thumbs
	 * in llPhotoRoll at even child positions, because getAuctionPhotoIndex, moves and deletions
	 * all compute child index = 2 * list index.
	 */
	ArrayList<AuctionPhotoData> auctionPhotos = null;
	/**
	 * generateLocalPhotoId draws new ids against this set. restoreInstanceState rebuilds it from
	 * the restored photos.
	 */
	Set<Integer> localPhotoIds = null; // set of possible local photo Ids
	/**
	 * Category id path set by the category picker or by populateListing. Only the last element is
	 * sent when posting, and a null or empty array fails validation.
	 */
	int[] selectedCategories = null;

	/**
	 * Shipping flags travel to and from EditShippingActivity. Digital delivery replaces the
	 * shipping summary with "Digital delivery" and drops the location requirement in
	 * onClickPostAuction.
	 */
	boolean shippingDigitalDelivery = false;
	boolean shippingLocalPickup = true;
	boolean wasShippingLocalPickup = false; // whether local pickup was originally enabled when selling this product
	/**
	 * Both maps are TreeMaps ordered by the display comparator, keyed by destination name, with a
	 * cost string as value: "" means exact cost, "0" means free, and any other text is a flat
	 * price.
	 */
	TreeMap<String, String> prevDeliveries; // previous set of shipping destinations entered by the seller
	TreeMap<String, String> currDeliveries; // current set of shipping destinations entered by the seller
	
	/**
	 * Set by the GPS button and cleared by any user edit of the location field. Posting therefore
	 * uses the GPS coordinates only while the field still shows the GPS result.
	 */
	boolean useGPSLocation = false;
	
	// Auction
	boolean isAutoRelist = DEFAULT_AUCTION_AUTO_RELIST;
	/**
	 * Prices are BigInteger amounts in fractional units of the currency field. A startBid of 0
	 * counts as unset, which lets setProfileParams fill in the profile minimum.
	 */
	BigInteger startBid = BigInteger.ZERO;
	/**
	 * Availability flags from the profile. In the advanced-options result, the returned startBid
	 * and gin are accepted only when the matching flag is true.
	 */
	boolean ginAvailable = false;
	boolean bidAvailable = true;
	/**
	 * Currency code of the last profile amount read in setProfileParams. It formats startBid, gin
	 * and the auction fees; fixed-price amounts use fplData's currency instead.
	 */
	String currency ="";
	
	/**
	 * Get-it-now price for auctions. When posting, it goes in the price slot if isAuction is true,
	 * and fixedPrice goes there otherwise.
	 */
	BigInteger gin = DEFAULT_AUCTION_GIN;	
	/**
	 * 0 means unset, in which case setProfileParams takes the profile's default listing duration.
	 */
	int numberOfDays = 0;
	/**
	 * Auction fees returned by the advanced-options screen. Any positive value makes confirmFees
	 * show a dialog before posting.
	 */
	BigInteger bidStartingFee = BigInteger.ZERO;
	BigInteger bidClosingFee = BigInteger.ZERO;
	BigInteger ginStartingFee = BigInteger.ZERO;
	BigInteger ginClosingFee = BigInteger.ZERO;
	
	/**
	 * Fixed-price fees computed by setFplFees from fixedPrice and fplData, then shown by
	 * displayFplFees and confirmFees.
	 */
	BigInteger fplStartingFee = BigInteger.ZERO;
	BigInteger fplClosingFee = BigInteger.ZERO;
	
	/**
	 * One progress-dialog slot shared by the REST handler, the location lookup and geocoding. Each
	 * site dismisses whatever dialog is stored here at that moment.
	 */
	ProgressDialog pd;
	
	/**
	 * Batch key from getNewPhotoHash. It is sent with every photo upload and with the post, and it
	 * is replaced by resetListing and onNewIntent.
	 */
	String photoHash;
	StartBidData startBidData;
	GinData ginData;
	//fixed-price
	LinearLayout llFPL;
	Button btnAuction ,btnFPL;
	TextView tvAuction;
	/**
	 * True when the profile allows fixed-price listings, or when populateListing loads a
	 * "fixed_price" listing. It gates the auction/fixed-price toggle in updateUI.
	 */
	boolean fplAvailable;
	RelativeLayout rlFPL;
	EditText etFPL;
	TextView tvFPlfee, txtRequirement, txtRequirementFalse;
	ImageView imgRequirement;
	/**
	 * Fixed-price limits and fee data. minAmount, maxAmount, chargeThreshold, fee, feePaid and
	 * rate drive validation, the hint text and fee calculation.
	 */
	GinData fplData;
	RelativeLayout rlRequirement;
	/**
	 * Selected listing type. True posts as "auction" with gin; false posts as "fixed_price" with
	 * fixedPrice.
	 */
	boolean isAuction = true;
	BigInteger fixedPrice = DEFAULT_AUCTION_GIN;
	
	// Phone verification data
	boolean phoneVerified = true;
	/**
	 * A value of 0 while the phone is unverified counts as exhausted attempts. That state is
	 * passed to the verification screen and shown in the requirement row.
	 */
	int phoneAttempts = 0;
	/**
	 * Set after a successful verification result, so the requirement row stays visible and reads
	 * "Verified!" instead of disappearing.
	 */
	boolean isFromVerification = false;
	
	// Editing/Repost data
	int existingAuctionId = 0;	// Auction ID is set when we are editing an existing auction
	boolean isEditAuction = false;
	boolean isUpdateAuction = false;	// update is a specific type of edit supported for upgrade listings only
	boolean isRelistAuction = false;
	boolean isNeedLocationIfUpgradeLocalPickup = false;	// upgrade listings can enable local pickup, but require a location too
	/**
	 * Set when the intent carried editing=true with a listing. On success the listing is returned
	 * with setResult instead of opening a new item screen.
	 */
	boolean isFromAuctionItemActivity = false;

	// Whether GPS has already found a location that can be reused
	boolean isFoundLocation = false;	
	
	/**
	 * File Uri of the camera capture target, kept across recreation so the capture result (301)
	 * can add it. A gallery result (302) overwrites it with the picked Uri.
	 */
	Uri photoUri;	
	
	/**
	 * Any text edit cancels the GPS choice. updateLocationText detaches this watcher while it sets
	 * text, so programmatic updates leave useGPSLocation as it was.
	 */
	TextWatcher etLocationChangeListener = new TextWatcher(){		
		@Override
		public void afterTextChanged(Editable s) {			
			useGPSLocation = false;
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};
	
	// Handler for when user selects listing requirement
	OnClickListener handleVerification = new OnClickListener() {
	    @Override
	    public void onClick(View arg0) {
			// Logged-in users go to phone verification (request 601). Others go to login first
			// (request 101), whose OK result reloads the profile.
			if (GardetraUserManager.getInstance().isLoginGardetra()) {
			    Intent i = new Intent(ListActivity.this, VerificationPhoneActivity.class);
				// "Exhausted" means unverified with zero attempts left, which is the same test
				// updateVerificationLayout uses for its warning text.
				i.putExtra("isExhaustedAttempts", (phoneVerified==false && phoneAttempts==0) ? true : false);
				i.putExtra("isFromListing", true);
			    startActivityForResult(i, 601);
			} else {
			    Intent i = new Intent(ListActivity.this, AuthActivity.class);
			    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			    i.putExtra("auth", "login");

				startActivityForResult(i, 101);
			}
	    }
	};
	
	/**
	 * Re-parses the fixed price and refreshes the fee text after every edit. updateFPLContent
	 * attaches it to etFPL.
	 */
	TextWatcher fplWatcher = new TextWatcher(){
		@Override
		public void afterTextChanged(Editable s) {
			displayFplFees(s.toString());
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	DialogInterface.OnClickListener onClickBackPressedConfirmation = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			ListActivity.this.finish();
		}
	};
	
	/**
	 * Confirm action of the clear-form dialog opened by btnClear.
	 */
	DialogInterface.OnClickListener onClickResetData = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			resetListing();
		}
	};

	/**
	 * Shared callback for the create, edit and update REST calls. A progress dialog is shown for
	 * the request's duration and then dismissed.
	 */
	GardetraRestClient.AuctionResultHandler handler = new GardetraRestClient.AuctionResultHandler() {

		@Override
		public void handleStart() {
			try {
				// Exceptions from showing or dismissing the dialog are ignored, so the request and
				// its result handling go on regardless.
				pd = ProgressDialog.show(ListActivity.this, "", "Processing...");
			} catch (Exception ex) {
				;
			}
		}

		@Override
		public void handleFinish() {
			try {
				if (pd != null) {
					pd.dismiss();
				}
			} catch (Exception ex) {
				;
			}
		}

		@Override
		public void handleFailure(String errorMessage) {
			GardetraUtils.showErrorMessage(ListActivity.this, errorMessage);
		}
		
		@Override
		public void handleSuccess(AuctionSearchData auction, String errorMessage) {
			
			// A success callback without a listing is treated as an unknown server outcome. The
			// form is left intact so the user can check and retry.
			if (auction == null) {
				GardetraUtils.showErrorMessage(ListActivity.this, "Unknown Gardetra server error. " +
						"Please check My Gardetra to see if you have successfully created or updated the auction. " +
						"Let us know if this is a persistent issue.");
			} else {			
				// Only new listings and relists count toward the list-success stat; edits and
				// updates do not.
				if (!isEditAuction && !isUpdateAuction)
					GardetraStatsManager.getInstance().addStatListSuccess();
				
				// Clearing the form also deletes cached photo files in the background and resets
				// the mode flags. Only isFromAuctionItemActivity is read afterwards, and
				// resetListing does not touch it.
				resetListing();
				
				// Callers that opened the form for editing receive the updated listing as the
				// result with justposted=false. Otherwise the new listing's item screen opens with
				// justposted=true and this screen closes.
				if (isFromAuctionItemActivity) {
					// Go back to auction item activity from which the user entered the
					// edit flow
					Intent i = new Intent();
					i.putExtra("auction", auction);
					i.putExtra("justposted", false);
					setResult(RESULT_OK, i);
					finish();
				} else {
					Intent i = new Intent(ListActivity.this, AuctionItemActivity.class);
					i.putExtra("auction", auction);
					i.putExtra("justposted", true);
					
					startActivity(i);
					finish();
				}
			}
		}
	};
	
	/**
	 * Confirm button of the fee dialog. Posting moves on to validation only after the user accepts
	 * the fees.
	 */
	DialogInterface.OnClickListener onClickConfirmFees = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			onClickPostAuction();
		}
	};
	
	/**
	 * Saves the whole form model so restoreInstanceState can rebuild it. Each delivery map is
	 * flattened into parallel name and cost lists in its sorted order.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("existingAuctionId", existingAuctionId);
		outState.putBoolean("isEditAuction", isEditAuction);
		outState.putBoolean("isUpdateAuction", isUpdateAuction);
		outState.putBoolean("isRelistAuction", isRelistAuction);
		outState.putBoolean("isNeedLocationIfUpgradeLocalPickup", isNeedLocationIfUpgradeLocalPickup);
		outState.putBoolean("isFromAuctionItemActivity", isFromAuctionItemActivity);

		outState.putStringArrayList("undeletableRemotePhotoIds", undeletableRemotePhotoIds);
		outState.putParcelableArrayList("auctionPhotos", auctionPhotos);
		outState.putString("photoHash", photoHash);
		outState.putParcelable("photoUri", photoUri);
		
		outState.putIntArray("selectedCategories", selectedCategories);
		outState.putBoolean("shippingDigitalDelivery", shippingDigitalDelivery);
		outState.putBoolean("shippingLocalPickup", shippingLocalPickup);
		outState.putBoolean("wasShippingLocalPickup", wasShippingLocalPickup);
		
		// For example, {A→"", B→"0"} becomes names [A, B] and costs ["", "0"]; restoring pairs
		// them back by index.
		ArrayList<String> prevDeliveryDestNames = new ArrayList<String>();
		ArrayList<String> prevDeliveryDestCosts = new ArrayList<String>();
		for (Entry<String, String> entry : prevDeliveries.entrySet()) {
			prevDeliveryDestNames.add(entry.getKey());
			prevDeliveryDestCosts.add(entry.getValue());
		}
		outState.putStringArrayList("prevDeliveryDestNames", prevDeliveryDestNames);
		outState.putStringArrayList("prevDeliveryDestCosts", prevDeliveryDestCosts);
		
		ArrayList<String> currDeliveryDestNames = new ArrayList<String>();
		ArrayList<String> currDeliveryDestCosts = new ArrayList<String>();
		for (Entry<String, String> entry : currDeliveries.entrySet()) {
			currDeliveryDestNames.add(entry.getKey());
			currDeliveryDestCosts.add(entry.getValue());
		}	
		outState.putStringArrayList("currDeliveryDestNames", currDeliveryDestNames);
		outState.putStringArrayList("currDeliveryDestCosts", currDeliveryDestCosts);
		
		outState.putBoolean("isAutoRelist", isAutoRelist);
		outState.putSerializable("startBid", startBid);
		outState.putSerializable("gin", gin);
		outState.putInt("numberOfDays", numberOfDays);

		outState.putSerializable("bidStartingFee", bidStartingFee);
		outState.putSerializable("bidClosingFee", bidClosingFee);
		outState.putSerializable("ginStartingFee", ginStartingFee);
		outState.putSerializable("ginClosingFee", ginClosingFee);
		
		outState.putSerializable("fplStartingFee", fplStartingFee);
		outState.putSerializable("fplClosingFee", fplClosingFee);
		
		outState.putParcelable("startBidData", startBidData);
		outState.putParcelable("ginData", ginData);
		outState.putParcelable("fplData", fplData);
		outState.putBoolean("ginAvailable", ginAvailable);
		outState.putBoolean("bidAvailable", bidAvailable);
		outState.putBoolean("fplAvailable", fplAvailable);
		outState.putBoolean("isAuction", isAuction);
		outState.putSerializable("fixedPrice", fixedPrice);
		outState.putString("currency", currency);
		
		// Phone verification data
		outState.putBoolean("phoneVerified", phoneVerified);
		outState.putInt("phoneAttempts", phoneAttempts);
		outState.putBoolean("isFromVerification", isFromVerification);
		
	}
	
	/**
	 * Called from onCreate after the collections have been created, so prevDeliveries,
	 * currDeliveries and localPhotoIds already exist when it runs.
	 */
	protected void restoreInstanceState(Bundle savedInstanceState) {
	    super.restoreInstanceState(savedInstanceState);
	    
	    existingAuctionId = savedInstanceState.getInt("existingAuctionId", existingAuctionId);
	    isEditAuction = savedInstanceState.getBoolean("isEditAuction", isEditAuction);
	    isUpdateAuction = savedInstanceState.getBoolean("isUpdateAuction", isUpdateAuction);
	    isRelistAuction = savedInstanceState.getBoolean("isRelistAuction", isRelistAuction);
	    isNeedLocationIfUpgradeLocalPickup = savedInstanceState.getBoolean("isNeedLocationIfUpgradeLocalPickup", isNeedLocationIfUpgradeLocalPickup);
	    isFromAuctionItemActivity = savedInstanceState.getBoolean("isFromAuctionItemActivity", isFromAuctionItemActivity);
	    
	    undeletableRemotePhotoIds = savedInstanceState.getStringArrayList("undeletableRemotePhotoIds");
	    auctionPhotos = savedInstanceState.getParcelableArrayList("auctionPhotos");
	    photoHash = savedInstanceState.getString("photoHash");	    
	    photoUri = savedInstanceState.getParcelable("photoUri");
	    
	    // Photo ids are rebuilt from the restored photos so generateLocalPhotoId keeps avoiding
	    // ids that are already in use.
	    if (localPhotoIds == null) {
	    	localPhotoIds = new HashSet<Integer>();
	    }
	    localPhotoIds.clear();
	    for (AuctionPhotoData photo : auctionPhotos) {
	    	localPhotoIds.add(photo.imgId);
	    }
	    
	    selectedCategories = savedInstanceState.getIntArray("selectedCategories");
	    shippingDigitalDelivery = savedInstanceState.getBoolean("shippingDigitalDelivery", shippingDigitalDelivery);
	    shippingLocalPickup = savedInstanceState.getBoolean("shippingLocalPickup", shippingLocalPickup);
	    wasShippingLocalPickup = savedInstanceState.getBoolean("wasShippingLocalPickup", wasShippingLocalPickup);
	    
	    ArrayList<String> prevDeliveryDestNames = savedInstanceState.getStringArrayList("prevDeliveryDestNames");
	    ArrayList<String> prevDeliveryDestCosts = savedInstanceState.getStringArrayList("prevDeliveryDestCosts");
	    // A map is rebuilt only when its name and cost lists have equal length. Otherwise the
	    // empty map created in onCreate is left as it is.
	    if (prevDeliveryDestNames.size() == prevDeliveryDestCosts.size()) {
	    	prevDeliveries.clear();
	    	for (int i = 0; i < prevDeliveryDestNames.size(); i++) {
	    		prevDeliveries.put(prevDeliveryDestNames.get(i), prevDeliveryDestCosts.get(i));
	    	}
	    }
	    
	    ArrayList<String> currDeliveryDestNames = savedInstanceState.getStringArrayList("currDeliveryDestNames");
	    ArrayList<String> currDeliveryDestCosts = savedInstanceState.getStringArrayList("currDeliveryDestCosts");
	    if (currDeliveryDestNames.size() == currDeliveryDestCosts.size()) {
	    	currDeliveries.clear();
	    	for (int i = 0; i < currDeliveryDestNames.size(); i++) {
	    		currDeliveries.put(currDeliveryDestNames.get(i), currDeliveryDestCosts.get(i));
	    	}
	    }	
	    
	    isAutoRelist = savedInstanceState.getBoolean("isAutoRelist", isAutoRelist);
	    startBid = (BigInteger) savedInstanceState.getSerializable("startBid");
	    gin = (BigInteger) savedInstanceState.getSerializable("gin");
	    numberOfDays = savedInstanceState.getInt("numberOfDays", numberOfDays);
	    
	    bidStartingFee = (BigInteger) savedInstanceState.getSerializable("bidStartingFee");
	    bidClosingFee = (BigInteger) savedInstanceState.getSerializable("bidClosingFee");
	    ginStartingFee =  (BigInteger) savedInstanceState.getSerializable("ginStartingFee");
	    ginClosingFee =  (BigInteger) savedInstanceState.getSerializable("ginClosingFee");
	    
	    fplStartingFee =  (BigInteger) savedInstanceState.getSerializable("fplStartingFee");
	    fplClosingFee =  (BigInteger) savedInstanceState.getSerializable("fplClosingFee");
	    
	    startBidData = (StartBidData) savedInstanceState.getParcelable("startBidData");
	    ginData = (GinData) savedInstanceState.getParcelable("ginData");
	    fplData= (GinData) savedInstanceState.getParcelable("fplData");
	    
	    // These reads fall back to false or 0 when a key is missing, unlike the earlier reads,
	    // which fall back to the current field value.
	    ginAvailable = savedInstanceState.getBoolean("ginAvailable");
	    bidAvailable = savedInstanceState.getBoolean("bidAvailable");
	    fplAvailable = savedInstanceState.getBoolean("fplAvailable");
	    isAuction = savedInstanceState.getBoolean("isAuction");
	    fixedPrice = (BigInteger) savedInstanceState.getSerializable("fixedPrice");
	    currency = savedInstanceState.getString("currency");
	    
	    // Phone verification data
	    phoneVerified = savedInstanceState.getBoolean("phoneVerified");
	    phoneAttempts = savedInstanceState.getInt("phoneAttempts");
	    isFromVerification = savedInstanceState.getBoolean("isFromVerification");
	    
	}
	
	/**
	 * Inflates the form into the drawer and looks up the views. It then applies profile defaults,
	 * and either populates from the intent on a fresh start or restores saved state. Finally it
	 * wires the click, focus and layout listeners.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Quit if the layout cannot be inflated
		View v = inflateSafely(TAG, R.layout.auction_edit, null);
		// Finishing early leaves every view field null, so none of the setup below may run.
		if (v == null) {
			finish();					
			return;
		} else {
			drawer.addView(v, 0);
		}
		
		// Logged-out users are sent to login while setup continues underneath; a successful login
		// result calls getProfile.
		if (!GardetraUserManager.getInstance().isLoginGardetra()) {
			Intent i = new Intent(this, AuthActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			i.putExtra("auth", "login");
			startActivityForResult(i, 101);
		}

		txtViewTitle = (TextView) findViewById(R.id.text_view_title);
		btnClear = (Button) findViewById(R.id.button_clear);		
		etTitle = (EditText) findViewById(R.id.et_auction_title);
		etDescription = (EditText) findViewById(R.id.et_auction_description);

		imgCamera = (ImageView) findViewById(R.id.image_camera);
		rlPhotos = (RelativeLayout) findViewById(R.id.auction_photos);
		svPhotoScroll = (HorizontalScrollView) findViewById(R.id.photo_scroll);
		llPhotoRoll = (LinearLayout) findViewById(R.id.photo_roll);
		
		rlCategory = (RelativeLayout) findViewById(R.id.rl_category);
		rlLocation = (RelativeLayout) findViewById(R.id.rl_location);
		rlShipping = (RelativeLayout) findViewById(R.id.rl_shipping_options);
		rlAdvanced = (RelativeLayout) findViewById(R.id.rl_advanced_options);
		
		txtCategory = (TextView) findViewById(R.id.text_auction_category);	
		etLocation = (EditText) findViewById(R.id.et_location);		
		txtShipping = (TextView) findViewById(R.id.text_shipping_options);
		txtAdvanced = (TextView) findViewById(R.id.text_advanced_options);

		pbGPS = (ProgressBar)findViewById(R.id.pb_gps);
		btnGPS = (Button) findViewById(R.id.button_gps);
		btnPost = (Button) findViewById(R.id.button_post_auction);	
		gps = new FindLocation();
		
		// Fixed-Price Layout
		llFPL = (LinearLayout) findViewById(R.id.ll_FPL);
		btnAuction = (Button) findViewById(R.id.btn_auction);
		btnFPL = (Button) findViewById(R.id.btn_fixed_price);
		tvAuction = (TextView) findViewById(R.id.tv_auction);
		rlFPL = (RelativeLayout) findViewById(R.id.rl_gin);
		etFPL = (EditText) findViewById(R.id.et_gin);
		tvFPlfee = (TextView) findViewById(R.id.tv_gin_fees);
		etFPL.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(0) });
		
		imgRequirement = (ImageView) findViewById(R.id.chevron_verification);
		txtRequirement = (TextView) findViewById(R.id.text_verification);
		txtRequirementFalse = (TextView) findViewById(R.id.text_verification_false);
		rlRequirement = (RelativeLayout) findViewById(R.id.rl_verification);
		
		// Disable drop on EditText views to prevent message getting into them
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			OnDragListener dragListener = new OnDragListener() {
				public boolean onDrag(View v, DragEvent event) {					
					return event.getAction() == DragEvent.ACTION_DROP;
				}
			};
			
			etTitle.setOnDragListener(dragListener);
			etDescription.setOnDragListener(dragListener);
			etLocation.setOnDragListener(dragListener);
		}

		// Data for the auction will be based on user profile params
		UserProfileData cached = GardetraUserManager.getInstance().getCurrentUserProfile();
		// A cached profile is applied at once. Otherwise getProfile fetches it and calls updateUI
		// when it arrives.
		if (cached != null) {
			setProfileParams(cached);
		} else {
			getProfile();
		}
		
		// These will be used to track selected photos
		undeletableRemotePhotoIds = new ArrayList<String>();
		auctionPhotos = new ArrayList<AuctionPhotoData>();
		localPhotoIds = new HashSet<Integer>();
		
		// A fresh batch hash for this form session ties the photos uploaded from now on to the
		// listing posted later.
		photoHash = getNewPhotoHash();

		// Get an instance of image loader for loading photos
		imageLoader = GardetraApplication.getImageLoader();
		
		// Destinations sort with the display comparator, so the shipping summary, saved state and
		// shipping screen all list them in the same order.
		prevDeliveries = new TreeMap<String, String>(GardetraUtils.destinationComparatorForDisplay());
		currDeliveries = new TreeMap<String, String>(GardetraUtils.destinationComparatorForDisplay());
		
		asyncTasks = new ArrayList<Object>();
		
		// Mode flags start cleared here; populateListing or restoreInstanceState may set them
		// below.
		existingAuctionId = 0;
		isEditAuction = false;
		isUpdateAuction = false;
		isRelistAuction = false;
		isNeedLocationIfUpgradeLocalPickup = false;
		isFromAuctionItemActivity = false;
		// Intent extras are read only on a fresh start. After recreation the saved bundle already
		// holds the populated state.
		if (savedInstanceState == null) {
			Intent i = getIntent();
			if (i.getExtras() != null) {
				// editing=true loads an existing listing for edit or update and keeps its id.
				// new=true copies a listing as a relist without its id.
				if (i.getExtras().getBoolean("editing", false)) {
					// Reset auction data for editing or updating
					AuctionSearchData auction = i.getExtras().getParcelable("auction");
					if (auction != null) {
						isFromAuctionItemActivity = true;
						populateListing(auction);
					}
				} else if (i.getExtras().getBoolean("new", false)) {
					// Reset auction data for new repost/relist
					AuctionSearchData auction = i.getExtras().getParcelable("auction");
					
					if (auction != null)
						populateListing(auction, true);
				}
			}

			// Refresh stale system attributes after we are done with state
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					gardetraApp.refreshStaleSystemAttributes();
				}
			}, 500);
		} else {
			restoreInstanceState(savedInstanceState);
		}
		
		// Runs after both paths so titles, visibility and summaries match whichever mode was
		// populated or restored.
		updateUI();
		
		btnPost.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(v);
				// Updates skip the fee dialog. Auctions go straight to fee confirmation.
				// Fixed-price listings first have their price range checked, and that check then
				// confirms fees.
				if (isUpdateAuction) {
					onClickPostAuction();
				} else if(isAuction) {
					confirmFees();
				} else {
					checkFPLErrors();
				}
			}
		});
		
		btnClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(v);
				GardetraUtils.showConfirmationMessage(ListActivity.this,"Are you sure" +
						" to remove all photos and auction information you've entered?", "Continue", onClickResetData, null);
			}
		});
		
		btnGPS.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(v);
				useGPSLocation = true;
				// A location found earlier is reused without a new search. A search needs both
				// location permissions; without them the permissions are requested with code 1 and
				// no search starts now.
				if (!isFoundLocation) {
					if (ContextCompat.checkSelfPermission(ListActivity.this,
							Manifest.permission.ACCESS_FINE_LOCATION)
							== PackageManager.PERMISSION_GRANTED
							&& ContextCompat.checkSelfPermission(ListActivity.this,
							Manifest.permission.ACCESS_COARSE_LOCATION)
							== PackageManager.PERMISSION_GRANTED) {
						// The button is swapped for the spinner until the location helper posts
						// its message to this Handler.
						btnGPS.setVisibility(View.GONE);
						pbGPS.setVisibility(View.VISIBLE);
						gps.findLocation(ListActivity.this, new Handler(){
							@Override
							public void handleMessage(Message msg) {
								btnGPS.setVisibility(View.VISIBLE);
								pbGPS.setVisibility(View.GONE);

								// A failure is reported only when no address text came back. An
								// address that arrives together with an error is still accepted.
								if ((gps.addr == null || gps.addr.length() == 0) && gps.error != null) {
									GardetraUtils.showTitledMessage(ListActivity.this, "Location Service Unavailable",
											"The location service is unavailable on your device." +
													" Please turn it on or re-start your device.");
								} else {
									isFoundLocation = true;
									// updateLocationText keeps the watcher from clearing
									// useGPSLocation, so the GPS coordinates stay selected for
									// posting.
									updateLocationText(gps.addr);
								}
							}
						});
					} else {
						ActivityCompat.requestPermissions(ListActivity.this,
								new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
										Manifest.permission.ACCESS_COARSE_LOCATION
								}, 1);
					}
				} else {
					updateLocationText(gps.addr);
				}
			}
		});
		
		etLocation.addTextChangedListener(etLocationChangeListener);
		
		// Leaving the field geocodes the typed text and replaces it with the formatted address
		// when one is found.
		etLocation.setOnFocusChangeListener(new OnFocusChangeListener() {
	        @Override
	        public void onFocusChange(View v, boolean hasFocus) {
	            if (!hasFocus) {
	                formatLocationString();
	            }
	        }
	    });
		
		rlCategory.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(v);
				Intent i = new Intent(ListActivity.this, SelectCategoryActivity.class);
				i.putExtra("selectedChildCategories", selectedCategories);
				i.putExtra("requiredLeafSelection", true);
				
				// The chosen path comes back as the "selectedIds" int array under request code
				// 201.
				startActivityForResult(i, 201);
			}
		});
		
		imgCamera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(v);
				selectPhoto();				
			}
		});
		
		rlShipping.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(v);
				Intent i = new Intent(ListActivity.this, EditShippingActivity.class);
				i.putExtra("digital", shippingDigitalDelivery);
				i.putExtra("localPickup", shippingLocalPickup);
				i.putExtra("wasLocalPickup", wasShippingLocalPickup);
				i.putExtra("upgradeOnly", isUpdateAuction);
				
				// Both maps are sent as parallel arrays in their sorted order. Only the current
				// set comes back, under shippingDestNames and shippingDestCosts (request 111).
				String[] shippingDestNames = new String[prevDeliveries.size()];
				String[] shippingDestCosts = new String[prevDeliveries.size()];
				int idx = 0;
				for (Entry<String, String> e : prevDeliveries.entrySet()) {
					shippingDestNames[idx] = e.getKey();
					shippingDestCosts[idx] = e.getValue();
					idx++;
				}
				i.putExtra("prevDeliveryDestNames", shippingDestNames);
				i.putExtra("prevDeliveryDestCosts", shippingDestCosts);
				
				shippingDestNames = new String[currDeliveries.size()];
				shippingDestCosts = new String[currDeliveries.size()];
				idx = 0;
				for (Entry<String, String> e : currDeliveries.entrySet()) {
					shippingDestNames[idx] = e.getKey();
					shippingDestCosts[idx] = e.getValue();
					idx++;
				}
				i.putExtra("currDeliveryDestNames", shippingDestNames);
				i.putExtra("currDeliveryDestCosts", shippingDestCosts);
				
				startActivityForResult(i, 111);
			}
		});
		
		rlAdvanced.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(v);
				Intent i = new Intent(ListActivity.this, EditAdvancedActivity.class);
				// The advanced screen receives prices, availability and type. It returns days and
				// auto-relist, plus fees, startBid and gin, which are read only for auctions
				// (request 112).
				i.putExtra("auctionId", existingAuctionId);
				i.putExtra("editing", isEditAuction);
				i.putExtra("autoRelist", isAutoRelist);
				i.putExtra("startBid", startBid);
				i.putExtra("ginAvailable", ginAvailable);
				i.putExtra("bidAvailable", bidAvailable);
				i.putExtra("gin", gin);
				i.putExtra("numberOfDays", numberOfDays);
				i.putExtra("startBidData", startBidData);
				i.putExtra("ginData", ginData);
				i.putExtra("isAuction", isAuction);

				startActivityForResult(i, 112);
			}
		});
		
		// Fires on every global layout. setPhotoScrollerLayout returns early unless the available
		// or needed width has changed.
		rlPhotos.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	        @Override
	        public void onGlobalLayout() {
	        	setPhotoScrollerLayout();
	        }
	    });
		svPhotoScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Scrolls once per request, so later layout passes do not keep pulling the roll
				// back to its end.
				if (isNeedPhotoOffset) {
					scrollToLastPhoto();
					isNeedPhotoOffset = false;
				}
			}
		});
	}
	
	/**
	 * Routes sub-screen results by request code. Each case acts only on RESULT_OK, and cases that
	 * read extras also require a non-null Intent.
	 */
	protected void onAfterActivityResult(int requestCode, int resultCode, Intent data) {
		if (mSimpleFacebook != null)
			mSimpleFacebook.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case 101: // login
			if (resultCode == RESULT_OK) {
				getProfile();
			}
			break;
		case 301: // camera
			// The camera wrote its image into the file behind photoUri, which selectPhoto set
			// before starting the capture, so the result Intent is not read.
			if (resultCode==RESULT_OK) {
				try {
					GardetraUtils.trackEvent(this, "ui_action", "photo_upload", "camera", 0);
					addPhotoUri(photoUri);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}			
			break;
		case 302: // existing photo
			// Gallery and other-app picks are added the same way; the scheme only chooses the
			// tracking label.
			if (resultCode==RESULT_OK && data!=null){
				photoUri = data.getData();
				try {
					String scheme = photoUri.getScheme();
					// A Uri without a scheme makes this call throw. The catch only logs it, so no
					// photo is added in that case.
					if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
						GardetraUtils.trackEvent(this, "ui_action", "photo_upload", "gallery", 0);
						addPhotoUri(photoUri);
					} else {
						GardetraUtils.trackEvent(this, "ui_action", "photo_upload", "other_app", 0);
						addPhotoUri(photoUri);
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case 201: // category
			if(resultCode == RESULT_OK && data != null){
				Bundle db = data.getExtras();
				if(db != null){
					// A missing id array leaves the previous category selection unchanged.
					int[] cat = db.getIntArray("selectedIds");
					if(cat != null){
						selectedCategories = cat;
						updateCategoryText();						
					}
				}
			}
			break;
		case 601: // phone verification
			if (resultCode == RESULT_OK ){
				// dontShowBadge lets the verification screen skip the badge page that otherwise
				// opens next.
				boolean dontShowBadge = false;
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null)
						dontShowBadge = extras.getBoolean("dontShowBadge", false);
				}
				
				// Phone is verified, update our local state
				phoneVerified = true;
				isFromVerification = true;

				updateVerificationLayout();
				
				if (!dontShowBadge) {
					Intent i = new Intent(this, BadgeDetailsActivity.class);
					i.putExtra("key", "verified_phone");
					i.putExtra("isFromListing", true);
					
					startActivity(i);
				}
			}
			break;
		case 111: // shipping
			if (resultCode == RESULT_OK && data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					// Missing keys keep the current flag values, because each read defaults to the
					// field it sets.
					shippingDigitalDelivery = extras.getBoolean("digital", shippingDigitalDelivery);
					shippingLocalPickup = extras.getBoolean("localPickup", shippingLocalPickup);
					
					String[] shippingDestNames = extras.getStringArray("shippingDestNames");
					String[] shippingDestCosts = extras.getStringArray("shippingDestCosts");
					// The destination set is replaced only when both arrays come back with equal
					// length. Costs are trimmed so that " 0" still matches the "0" free test in
					// updateDeliveryOptionsText.
					if (shippingDestNames != null && shippingDestCosts != null && shippingDestNames.length == shippingDestCosts.length) {
						currDeliveries.clear();
						for (int i = 0; i < shippingDestNames.length; i++) {
							currDeliveries.put(shippingDestNames[i], shippingDestCosts[i].trim());
						}
					}
					updateDeliveryOptionsText();
				}
			}			
			break;
		case 112: // advanced options
			if (resultCode == RESULT_OK && data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					isAutoRelist = extras.getBoolean("autoRelist", isAutoRelist);
					numberOfDays = extras.getInt("numberOfDays", numberOfDays);
					// Fees and prices are read only in auction mode. Fixed-price fees come from
					// setFplFees as the price is typed.
					if(isAuction){
						bidStartingFee = (BigInteger) extras.getSerializable("bidStartingFee");
						bidClosingFee = (BigInteger) extras.getSerializable("bidClosingFee");
						ginStartingFee = (BigInteger) extras.getSerializable("ginStartingFee");
						ginClosingFee = (BigInteger) extras.getSerializable("ginClosingFee");
						// A price returned for an option the profile marks unavailable is ignored,
						// and the previous value is kept.
						startBid = bidAvailable ? (BigInteger) extras.getSerializable("startBid") : startBid;
						gin = ginAvailable ? (BigInteger) extras.getSerializable("gin") : gin;	
					}
					updateAdvancedOptionsText();
					if(isAuction)
						updateFPLAuctionContent();
				}
			}
			break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Reinitialises the form when the activity is relaunched with a new intent. It repeats
	 * onCreate's model setup without any view lookup, and new=true without a listing clears the
	 * form through resetListing.
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		setIntent(intent);
		
		// Data for the auction will be based on user profile params
		UserProfileData cached = GardetraUserManager.getInstance().getCurrentUserProfile();
		if (cached != null) {
			setProfileParams(cached);
		} else {
			getProfile();
		}
		
		// These will be used to track selected photos
		undeletableRemotePhotoIds = new ArrayList<String>();
		auctionPhotos = new ArrayList<AuctionPhotoData>();
		localPhotoIds = new HashSet<Integer>();
		
		photoHash = getNewPhotoHash();

		prevDeliveries = new TreeMap<String, String>(GardetraUtils.destinationComparatorForDisplay());
		currDeliveries = new TreeMap<String, String>(GardetraUtils.destinationComparatorForDisplay());
		
		asyncTasks = new ArrayList<Object>();
		
		existingAuctionId = 0;
		isEditAuction = false;
		isUpdateAuction = false;
		isRelistAuction = false;
		isNeedLocationIfUpgradeLocalPickup = false;
		isFromAuctionItemActivity = false;
		Intent i = intent;
		if (i.getExtras() != null) {
			if (i.getExtras().getBoolean("editing", false)) {
				// Reset auction data for editing or updating
				AuctionSearchData auction = i.getExtras().getParcelable("auction");
				if (auction != null) {
					isFromAuctionItemActivity = true;
					populateListing(auction);
				}
			} else if (i.getExtras().getBoolean("new", false)) {
				// Reset auction data for new repost/relist
				AuctionSearchData auction = i.getExtras().getParcelable("auction");
				
				if (auction != null) {
					populateListing(auction, true);
				} else {
					resetListing();
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		mSimpleFacebook = SimpleFacebook.getInstance(this);

		// The reordering tip is shown once, tracked by a shared-preferences flag. Drag reordering
		// is mentioned only on API 11 and up, where createThumbView enables it.
		if (!sharedSettings.getBoolean("ListActivity_showed_reordering", false)) {			
			String msg;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				msg = "You can tap an auction photo to delete it or move it to be the first/primary photo." +
					" Or long-press and drag a photo to re-order it.";
			else
				msg = "You can tap an auction photo to delete it or move it to be the first/primary photo.";
			
			GardetraUtils.showTitledMessage(ListActivity.this, "Tip", msg);
			
			SharedPreferences.Editor editor = sharedSettings.edit();
			editor.putBoolean("ListActivity_showed_reordering", true);
			editor.apply();
		}
	
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops any location search the GPS button started.
		gps.stopLocation();
	}
	
	@Override
	protected void onDestroy() {
		// Cancel any AsyncTasks that are still running
		for (AsyncTask task : (List<AsyncTask>) (List) asyncTasks) {
			if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
				task.cancel(true);
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Both branches finish the activity on confirm; only the wording differs between new and
		// existing listings.
		if (!isEditAuction && !isUpdateAuction) {
		GardetraUtils.showConfirmationMessage(this, "Are you sure you want to leave without completing your listing?", "Leave", onClickBackPressedConfirmation, null);
		}else {
		GardetraUtils.showConfirmationMessage(this, "Are you sure you want to leave without updating your listing?", "Leave", onClickBackPressedConfirmation, null);
		}
	}
	
	/**
	 * Copies availability, currency, the default start bid, the default duration and the phone
	 * state from a profile. Each later block overwrites currency, so when all three amounts are
	 * present the start bid's currency wins.
	 */
	private void setProfileParams(UserProfileData profile) {
		if((profile.gin != null)) {
			ginAvailable = profile.gin.isAvailable;
			currency = profile.gin.minAmount.getCurrency();
		}
		if (profile.fixedPriceGin != null) {
			// Fixed price needs both the option's own flag and the profile-level permission.
			fplAvailable = profile.fixedPriceGin.isAvailable && profile.fixedPriceAvailable ? true : false;
			fplData = profile.fixedPriceGin;
			currency = profile.fixedPriceGin.minAmount.getCurrency();
		}
	
		if ((profile.startBid != null)) {
			bidAvailable = profile.startBid.isAvailable;
			// Only fill in the minimum start bid while none has been set
			if (startBid.compareTo(BigInteger.ZERO) == 0)
				startBid = profile.startBid.minAmount.getFractional();
			currency = profile.startBid.minAmount.getCurrency();
		}
		
		if (numberOfDays == 0) {
			numberOfDays = profile.defaultListingDuration;
		}
		
		// Phone verification data
		phoneVerified = profile.isPhoneVerified;
		phoneAttempts = profile.remainingPhoneAttempts;
	}

	/**
	 * Hashes the device's secure Android id joined with the current millisecond time. If hashing
	 * throws, the unhashed joined string is returned instead.
	 */
	public String getNewPhotoHash() {
		long timestamp = System.currentTimeMillis();
		String hashId = Secure.getString(ListActivity.this.getContentResolver(), Secure.ANDROID_ID) + timestamp;
		try {
			hashId = GardetraUtils.SHA1(hashId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hashId;
	}
	
	/**
	 * Fetches the profile asynchronously. On success the defaults are reapplied and the whole UI
	 * is refreshed; an exception while starting the request is only logged.
	 */
	void getProfile() {
		try {
			GardetraRestClient.getCurrentUserProfile(this, new GardetraRestClient.UserProfileResultHandler() {
			    
			    @Override
			    public void handleSuccess(UserProfileData profile, String errorMessage) {
					setProfileParams(profile);
					updateUI();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Refreshes every derived section, then sets titles and visibility by mode. Update mode locks
	 * the title and hides category, location, advanced options and the type toggle, while the
	 * other modes show them.
	 */
	void updateUI() {
		updateCategoryText();
		updateDeliveryOptionsText();
		// The type toggle is wired only when fixed price is available.
		if(fplAvailable)
			updateFplLayout();
		updateVerificationLayout();
		updateAdvancedOptionsText();
		layoutPhotosInScroller();
		Resources r = getResources();
		
		if (isUpdateAuction) {
			txtViewTitle.setText("Update Listing");			
			etDescription.setHint("Add note");
			btnPost.setText("Update");
			
			etTitle.setTextColor(r.getColor(R.color.lightgray));
			etTitle.setEnabled(false);
			rlCategory.setVisibility(View.GONE);
			rlLocation.setVisibility(View.GONE);
			rlAdvanced.setVisibility(View.GONE);
			llFPL.setVisibility(View.GONE);
			// During an update, shipping stays editable unless the listing is delivered digitally.
			rlShipping.setVisibility(!shippingDigitalDelivery ? View.VISIBLE : View.GONE);
		} else {
			if (isEditAuction) {
				txtViewTitle.setText("Edit Listing");
				etDescription.setHint("Describe your listing...");
				btnPost.setText("Update");				
			} else {
				txtViewTitle.setText("LIST AN ITEM");
				etDescription.setHint("Describe your listing...");
				btnPost.setText("Post to Gardetra");
			}
			
			etTitle.setTextColor(r.getColor(R.color.darkgray));
			etTitle.setEnabled(true);
			rlCategory.setVisibility(View.VISIBLE);
			rlLocation.setVisibility(View.VISIBLE);
			rlAdvanced.setVisibility(View.VISIBLE);
			rlShipping.setVisibility(View.VISIBLE);
			if (fplAvailable) {
				llFPL.setVisibility(View.VISIBLE);
			}
		}
	}
	
	void updateVerificationLayout(){
		// The requirement row appears only for new listings, and only while the phone is
		// unverified or has just been verified on this screen.
		if (!isEditAuction && !isUpdateAuction && (!phoneVerified || isFromVerification)) {
			rlRequirement.setVisibility(View.VISIBLE);
			// After verification the row becomes a plain confirmation with no click handler or
			// chevron.
			if (phoneVerified && isFromVerification) {
				rlRequirement.setOnClickListener(null);
				imgRequirement.setVisibility(View.GONE);
				txtRequirementFalse.setVisibility(View.GONE);
				txtRequirement.setText("Verified!");
			}else {
				
				rlRequirement.setOnClickListener(handleVerification);
				
				if (!phoneVerified && phoneAttempts == 0) {//Show Exhausted attempts message
					imgRequirement.setVisibility(View.VISIBLE);
					txtRequirementFalse.setVisibility(View.VISIBLE);
					txtRequirement.setText("Verify phone number");
				} else {
					imgRequirement.setVisibility(View.VISIBLE);
					txtRequirementFalse.setVisibility(View.GONE);
					txtRequirement.setText("Verify phone number");
				}
			}
		}else {
			rlRequirement.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Highlights the chosen type and shows its content. In edit mode the type is frozen: the
	 * listeners are removed and the other button is greyed out.
	 */
	void updateFplLayout(){
		if(isAuction) {
			setButtonColors(btnAuction,btnFPL);
			updateFPLAuctionContent();
		} else {
			setButtonColors(btnFPL,btnAuction);
			updateFPLContent();
		}
		
		if (isEditAuction) {
			btnAuction.setOnClickListener(null);
			btnFPL.setOnClickListener(null);
			if (isAuction) {
				btnFPL.setTextColor(getResources().getColor(R.color.disabled_text));
			} else {
				btnAuction.setTextColor(getResources().getColor(R.color.disabled_text));
			}
		} else {
			btnAuction.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					isAuction = true;
					setButtonColors(btnAuction,btnFPL);
					updateFPLAuctionContent();
					updateAdvancedOptionsText();
				}
			});
			
			btnFPL.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					isAuction = false;
					setButtonColors(btnFPL,btnAuction);
					etFPL.requestFocus();
					updateFPLContent();
					updateAdvancedOptionsText();
				}
			});
		}
	}
	
	/**
	 * Rejects a fixed price outside fplData's range before fees are confirmed; a bound of zero or
	 * less is treated as no bound. For example, with a minimum of 500 and a maximum of 0 in
	 * fractional units, a price of 300 shows the minimum message, while 50000 passes.
	 */
	void checkFPLErrors() {
		if (!isAuction) {
			if (fplData != null) {
				if (fplData.minAmount.getFractional().compareTo(BigInteger.ZERO) == 1 && fixedPrice.compareTo(fplData.minAmount.getFractional()) ==-1) {
					GardetraUtils.showErrorMessage(ListActivity.this, "Minimum Get It Now price: " + GardetraUtils.moneyToNumberWithCurrencyString(fplData.minAmount));
					return;
				} else if(fplData.maxAmount.getFractional().compareTo(BigInteger.ZERO) == 1 &&  fixedPrice.compareTo(fplData.maxAmount.getFractional()) == 1) {
					GardetraUtils.showErrorMessage(ListActivity.this, "Maximum Get It Now price: " + GardetraUtils.moneyToNumberWithCurrencyString(fplData.maxAmount));
					return;
				}
			}
		}
		confirmFees();
	}
	
	void setButtonColors(Button enabled, Button disabled) {
		enabled.setBackgroundColor(getResources().getColor(R.color.bright_blue));
		enabled.setTextColor(getResources().getColor(R.color.white));
		disabled.setBackgroundColor(getResources().getColor(R.color.white));
		disabled.setTextColor(getResources().getColor(R.color.gray));
	}

	/**
	 * Acts only in auction mode. It hides the fixed-price editor and describes the day count, with
	 * wording that depends on whether the listing already exists.
	 */
	void updateFPLAuctionContent() {
		if (isAuction) {
			tvAuction.setVisibility(View.VISIBLE);
			rlFPL.setVisibility(View.GONE);
			if (isEditAuction) {
				tvAuction.setText("Your listing is currently a " + numberOfDays + "-day auction, and the highest ending bid will win your item");		
			} else {
				tvAuction.setText("Your listing will be published as a " + numberOfDays + "-day auction, and the highest ending bid will win your item");		
			}
		}
	}
	
	/**
	 * Acts only in fixed-price mode. The hint shows the free-up-to amount when chargeThreshold
	 * passes its isXNK check, and the min–max range otherwise. Writing an existing price back into
	 * the field fires fplWatcher, which recomputes the fees.
	 */
	void updateFPLContent(){
		if (!isAuction) {
			tvAuction.setVisibility(View.GONE);
			tvFPlfee.setVisibility(View.GONE);
			rlFPL.setVisibility(View.VISIBLE);
			etFPL.addTextChangedListener(fplWatcher);
			if (fplData != null) {
			    if(fplData.chargeThreshold != null && fplData.chargeThreshold.isXNK())
				etFPL.setHint("GIN Free up to " + GardetraUtils.moneyToNumberWithCurrencyString(new Money(fplData.chargeThreshold.getFractional().subtract(new BigInteger("1000000000000000000")), fplData.chargeThreshold.getCurrency())));
			    else
			    	etFPL.setHint(GardetraUtils.moneyToNumberString(fplData.minAmount) + " - " + GardetraUtils.moneyToNumberWithCurrencyString(fplData.maxAmount));
			}
			if (fixedPrice.compareTo(BigInteger.ZERO) == 1) {
				etFPL.setText("" + GardetraUtils.moneyToNumberString(new Money(fixedPrice,fplData.minAmount.getCurrency())));
			} else {
				etFPL.setText(""); 
			}
		}
	}
	
	/**
	 * Parses the typed price into fixedPrice and then shows either a red range message or the
	 * green fee breakdown from setFplFees. When minAmount.isCredits() the text is parsed directly;
	 * otherwise bigIntegerFromXNKString converts it.
	 */
	public void displayFplFees(String value) {
		if (fplData != null) {
			try {
				if(fplData.minAmount.isCredits()) {
					fixedPrice = new BigInteger(value);
				} else {
					fixedPrice = GardetraUtils.bigIntegerFromXNKString(value);
				}
				// The range message needs non-empty text and both bounds positive. If either bound
				// is zero, any parsed price goes on to the fee display.
				if (!value.equals("") && fplData.minAmount.getFractional().compareTo(BigInteger.ZERO) == 1
						&& fplData.maxAmount.getFractional().compareTo(BigInteger.ZERO) == 1 &&
							(fixedPrice.compareTo(fplData.minAmount.getFractional()) == -1 || fixedPrice.compareTo(fplData.maxAmount.getFractional()) == 1)) {
					SpannableStringBuilder  fees = new SpannableStringBuilder();
					fees.append("Get It Now must be " + GardetraUtils.moneyToNumberString(fplData.minAmount) + "-" +  GardetraUtils.moneyToNumberWithCurrencyString(fplData.maxAmount));
					fees.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), 0, fees.length(),0);
					tvFPlfee.setVisibility(View.VISIBLE);
					tvFPlfee.setText(fees);	
				} else {
					setFplFees();
					// When both fees are zero the fee line is hidden entirely.
					if (fplStartingFee.compareTo(BigInteger.ZERO) == 0 && fplClosingFee.compareTo(BigInteger.ZERO) == 0) {
						tvFPlfee.setVisibility(View.GONE);
					} else {
						boolean hasStartingFee = fplStartingFee.compareTo(BigInteger.ZERO) == 1;
						boolean hasClosingFee = fplClosingFee.compareTo(BigInteger.ZERO) == 1;
						SpannableStringBuilder fees = new SpannableStringBuilder();
						
						if (fplData.chargeThreshold.isXNK()) {
							fees.append(hasStartingFee ? "Listing Fee: (free up to " + GardetraUtils.moneyToNumberWithCurrencyString(new Money(fplData.chargeThreshold.getFractional().subtract(new BigInteger("10000000000000000")), fplData.chargeThreshold.getCurrency())) + "): " : "");
						} else {
							fees.append(hasStartingFee ? "Listing Fee: " : "");
						}
						
						// The start index is recorded before each amount is appended, so only the
						// amount is bolded; the whole text is coloured green afterwards.
						int lastIndex = fees.length();
						fees.append(hasStartingFee ? GardetraUtils.moneyToNumberWithCurrencyString(new Money(fplStartingFee,fplData.minAmount.getCurrency())) + "\n" : "");
						fees.setSpan(new StyleSpan(Typeface.BOLD), lastIndex, fees.length(),0);
						
						fees.append(hasClosingFee ? "Transaction Fee, if used: " : "");
						lastIndex = fees.length();
						fees.append(hasClosingFee ? GardetraUtils.moneyToNumberWithCurrencyString(new Money(fplClosingFee,fplData.minAmount.getCurrency())) : "");
						fees.setSpan(new StyleSpan(Typeface.BOLD), lastIndex, fees.length(), 0);
						
						fees.append(hasClosingFee ? " (you'll get: " : "");
						lastIndex = fees.length();
						// The seller's share is the price minus the closing fee; for example, a
						// price of 100 with a closing fee of 5 in the same units shows "you'll
						// get" 95.
						fees.append(hasClosingFee ? GardetraUtils.moneyToNumberWithCurrencyString(new Money(fixedPrice.subtract(fplClosingFee),fplData.minAmount.getCurrency())) : "");
						fees.setSpan(new StyleSpan(Typeface.BOLD), lastIndex, fees.length(), 0);
						fees.append(hasClosingFee ? ")" : "");
						fees.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.green)), 0, fees.length(),0);
						
						tvFPlfee.setVisibility(View.VISIBLE);
						tvFPlfee.setText(fees);
					}
				}
			}catch(Exception e) {
				// A parse failure resets the price to the default, shows the range message unless
				// the text is empty, and recomputes fees for the reset price.
				fixedPrice = DEFAULT_AUCTION_GIN;
				if (value.length() == 0) {
					tvFPlfee.setVisibility(View.GONE);
				} else {
					SpannableStringBuilder  fees = new SpannableStringBuilder();
					fees.append("Get It Now must be " + GardetraUtils.moneyToNumberString(fplData.minAmount) + "-" +  GardetraUtils.moneyToNumberWithCurrencyString(fplData.maxAmount));
					fees.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), 0, fees.length(),0);
					tvFPlfee.setVisibility(View.VISIBLE);
					tvFPlfee.setText(fees);
				}
				setFplFees();
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Works only when fixed price is available. At or above the charge threshold, the starting fee
	 * is fee minus feePaid when present, and the closing fee is price × rate percent, rounded
	 * down. Below the threshold both fees are zero.
	 */
	public void setFplFees() {
		if (fplAvailable) {
			if (fixedPrice.compareTo(fplData.chargeThreshold.getFractional()) >= 0) {
				if (fplData.feePaid != null) {
					fplStartingFee = fplData.fee.getFractional().subtract(fplData.feePaid.getFractional());
				} else {
					fplStartingFee = fplData.fee.getFractional();
				}
				// rate is a percentage: 0.01 × rate turns 3 into 0.03, so a price of 2000 units
				// gives 60 before the truncation below.
				fplClosingFee = new BigDecimal(fixedPrice).multiply(BigDecimal.valueOf(0.01 * fplData.rate)).toBigInteger();
				// Dividing and then multiplying by the same constant drops the remainder, rounding
				// the fee down to a whole multiple of that constant; for example, 2.7 multiples
				// become 2.
				fplClosingFee = fplClosingFee.divide(new BigInteger("1000000000000000000"));
				fplClosingFee = fplClosingFee.multiply(new BigInteger("1000000000000000000"));
			} else {
				fplStartingFee = BigInteger.ZERO;
				fplClosingFee = BigInteger.ZERO;
			}
		}
	}
	
	void updateCategoryText() {
		String p = gardetraApp.getCategoryPathString(selectedCategories);
		// The application returns an empty path string when nothing is selected, and the prompt is
		// then shown in light grey.
		if (p.length() == 0) {
			txtCategory.setText("Choose category");
			txtCategory.setTextColor(this.getResources().getColor(R.color.lightgray));
		} else {
			txtCategory.setText(p);
			txtCategory.setTextColor(this.getResources().getColor(R.color.darkgray));
		}
	}
	
	void updateLocationText(String newAddr) {
		// The watcher is detached around setText so that programmatic updates do not clear
		// useGPSLocation.
		etLocation.removeTextChangedListener(etLocationChangeListener);
		etLocation.setText(newAddr);
		etLocation.addTextChangedListener(etLocationChangeListener);
	}
		
	void updateDeliveryOptionsText() {
		
		// In update mode the location row appears only when local pickup is now on for physical
		// goods and populateListing found that a location is needed.
		if (isUpdateAuction) {
			rlLocation.setVisibility((!shippingDigitalDelivery && shippingLocalPickup && isNeedLocationIfUpgradeLocalPickup) ? View.VISIBLE : View.GONE); 
		}		
		
		if (shippingDigitalDelivery) {
			txtShipping.setText("Digital delivery");
			return;
		}
		
		String o = "Local pickup: " + (shippingLocalPickup ? "Yes" : "No");
		if (currDeliveries == null || currDeliveries.size() == 0) {
			o += "\nShipping: Not available";
		} else {
			for (Entry<String, String> e : currDeliveries.entrySet()) {
				String name = e.getKey();
				String value = e.getValue();
				
				// Cost encoding for display: a destination with "" reads "Exact", "0" reads
				// "Free", and "4.50" reads "$4.50".
				if (value.equals("")) { // Exact shipping
					o += "\n" + name + ": Exact";
				} else if (value.equals("0")) { // Free shipping
					o += "\n" + name + ": Free";
				} else { // Some flat shipping
					o += "\n" + name + ": $" + value;
				}
			}
		}
		txtShipping.setText(o);
	}
	
	void updateAdvancedOptionsText() {
		// Start-bid and get-it-now lines appear only in auction mode, and get-it-now only when
		// positive; both use the profile currency.
		String o = String.format("Auto relist: %s", isAutoRelist ? "Yes" : "No");
		if (isAuction) {
			if (bidAvailable)
				o += String.format("\nStart bid: %s", GardetraUtils.moneyToNumberWithCurrencyString(new Money(this.startBid, this.currency)));
			if (ginAvailable && this.gin.compareTo(BigInteger.ZERO) == 1)
				o += String.format("\nGet it now: %s", GardetraUtils.moneyToNumberWithCurrencyString(new Money(this.gin, this.currency)));
		}
		o += String.format("\n# of days: %d", numberOfDays);
		txtAdvanced.setText(o);
	}
	
	/**
	 * Without a camera it opens the content picker directly (302). Otherwise a two-item dialog
	 * chooses between capture (301) and the picker.
	 */
	void selectPhoto() {
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			// Device has no camera, so only an existing photo can be picked
			Intent i = new Intent();
			i.setType("image/*");
			i.setAction(Intent.ACTION_GET_CONTENT);
			
			startActivityForResult(Intent.createChooser(i, "Select a Photo"), 302);
		} else {
			// Preview the quick menu dialog and select a camera action
			final String[] options = { "Take a Photo", "Using Existing Photo" };

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ListActivity.this);
			dialogBuilder.setTitle("Select a Photo");
			dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) { // Take a photo
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						
						// create a file to save the image
						File photoFile = new File(BitmapUtils.getCacheFilePath(ListActivity.this));
						
						// photoUri keeps the plain file Uri for addPhotoUri, while the camera app
						// gets a FileProvider content Uri with write permission granted.
						photoUri = Uri.fromFile(photoFile);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(ListActivity.this, GardetraFileManager.FILE_PROVIDER_AUTHORITY, photoFile));
						intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						
						startActivityForResult(intent, 301);
					} else if (which == 1) { // Import photo
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						
						startActivityForResult(Intent.createChooser(intent, "Select a Photo"), 302);						
					}
				}
				
			});
			
			AlertDialog dialog = dialogBuilder.create();
			dialog.show();
		}
	}
	
	/**
	 * Draws random ints until one is not in localPhotoIds, then records and returns it. Negative
	 * values and zero are possible ids.
	 */
	int generateLocalPhotoId() {
		Random r = new Random();
		int id = r.nextInt();
		
		while (localPhotoIds.contains(id)) {
			id = r.nextInt();
		}
		
		localPhotoIds.add(id);
		return id;
	}
	
	/**
	 * The photo is registered before any processing: it is appended to auctionPhotos with cache
	 * paths, then the thumbnail and upload tasks start independently of each other.
	 */
	void addPhotoUri(Uri uri) {
		if (uri != null) {
			// Add this as a photo attempt
			GardetraStatsManager.getInstance().addStatPhotoUploadAttempt();
			
			// Get a temporary filename to store the photo
			String dir = BitmapUtils.getCacheDirName(this);
			// Paths come from the current millisecond time; for example, cache dir /c gives
			// /c/auction123 for the photo and /c/auction123t for the thumbnail.
			final String photoFilename = dir + "/auction" + String.valueOf(System.currentTimeMillis());
			final String thumbFilename = photoFilename + "t";
			
			final AuctionPhotoData data = new AuctionPhotoData(uri, photoFilename, thumbFilename, generateLocalPhotoId());
			auctionPhotos.add(data);
			GenerateThumbnails asyncTask = new GenerateThumbnails();
			asyncTasks.add(asyncTask);
			asyncTask.execute(data);
			// Thumbnail generation and upload are started without sequencing them
			UploadPhotos asyncTask2 = new UploadPhotos();
			asyncTasks.add(asyncTask2);
			asyncTask2.execute(data);
		}
	}
	
	/**
	 * Builds a thumbnail view whose tag holds imgId; index lookups and drag moves read the id back
	 * from that tag. The image comes from the given bitmap, otherwise from the remote URL through
	 * the image loader.
	 */
	ImageView createThumbView(final int imgId, final String imgUrl, Bitmap thumb) {
		final ImageView v = new ImageView(this);		
		final int thumbWidth = getResources().getDimensionPixelSize(R.dimen.auction_photo_thumb_width);
		final int thumbHeight = getResources().getDimensionPixelSize(R.dimen.auction_photo_thumb_height);
		v.setLayoutParams(new LayoutParams(thumbWidth, thumbHeight));
		v.setScaleType(ScaleType.CENTER_CROP);
		v.setTag(imgId);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In update mode with kept remote photos, tapping offers only deletion; otherwise
				// it offers delete or make-primary.
				if (isUpdateAuction && undeletableRemotePhotoIds.size() > 0) {
					// Only deletion is offered when updating a listing
					confirmAuctionPhotoDeletion(imgId);
				} else {
					final String[] options = { "Delete Photo", "Set as Primary Photo" };
					
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ListActivity.this);
					dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) { // Delete Photo
								confirmAuctionPhotoDeletion(imgId);
							} else if (which == 1) { // Make the primary
								makeAuctionCoverPhoto(imgId);
							}
						}
						
					});
					
					AlertDialog dialog = dialogBuilder.create();
					dialog.show();
				}
			}
		});
		// Add OnDragListener to the view on API Level 11 or higher
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			v.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View view) {
					// Create a drag shadow and start the drag operation with the data from this view
					ClipData data = null;
					View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
					// The dragged view itself is passed as local state, so targets get the source
					// view without any ClipData.
					view.startDrag(data, shadowBuilder, view, 0);
					
					// Returning true consumes the event; otherwise, the event continues to be dispatched
					return true;
				}
			});
			v.setOnDragListener(new View.OnDragListener() {
				public boolean onDrag(View targetView, DragEvent event) {
					int action = event.getAction();
					View sourceView = null;
					
					try {
						sourceView = (View) event.getLocalState();
					} catch (ClassCastException ex) {
						return false;
					}
					
					if (sourceView == null)
						return false;
					
					switch (action) {
					case DragEvent.ACTION_DRAG_STARTED:
				    	// Every thumb receives DRAG_STARTED, but only the source dims itself, and
				    	// it restores its alpha on DRAG_ENDED.
				    	if (sourceView == targetView) {
				    		GardetraUtils.logd(TAG, "Drag event started " + targetView);
				    		sourceView.setAlpha(0.5f);
				    		
				    	}
					    break;
					case DragEvent.ACTION_DRAG_ENTERED:
						GardetraUtils.logd(TAG, "Drag event entered into " + targetView);
					    break;
					case DragEvent.ACTION_DRAG_LOCATION:
				    	// Photos move live while hovering, not on drop. The pointer's half of the
				    	// target decides the side: with a width of 200, x=60 places the source to
				    	// the left.
				    	if (sourceView != targetView) {
				    	    float locX = event.getX();
				    	    boolean left = locX < targetView.getWidth()/2;
				    	    GardetraUtils.logd(TAG, "Drag event location inside " + targetView);
				    		moveAuctionPhoto(sourceView, targetView, left);
				    	}
					    break;
					case DragEvent.ACTION_DRAG_EXITED:
						GardetraUtils.logd(TAG, "Drag event exited from " + targetView);
					    break;
					case DragEvent.ACTION_DROP:
						GardetraUtils.logd(TAG, "Dropped at " + targetView);
						break;
					case DragEvent.ACTION_DRAG_ENDED:
				    	if (sourceView == targetView) {
				    		GardetraUtils.logd(TAG, "Drag ended " + targetView);
				    		sourceView.setAlpha(1f);
				    	}
					    break;
					default:
						break;
					}
					// Returning true for every action keeps this view receiving the rest of the
					// drag.
					return true;
				}
			});
		}		
		
		if (thumb != null) {
			v.setImageBitmap(thumb);
		} else if (imgUrl != null) {
			try {
				imageLoader.DisplayImage(GardetraUtils.get75x75ceUrl(imgUrl),
						v, 0, null,
						thumbWidth, thumbHeight);
			} catch (Throwable ex) {
				// The image loader maintains a memory cache of bitmaps and can throw out of memory error
				// We make sure to log these cases for later analysis.
				if (ex instanceof OutOfMemoryError) {
					GardetraStatsManager.getInstance().addStatLowMemory();
					GardetraUtils.trackEvent(this, "error", "out_of_memory", "ListActivity.createThumbView", gardetraApp.getMaxMemory());
					imageLoader.clearMemoryCache();
				}
			}
		}
		
		return v;
	}
	
	/**
	 * Puts the layout transition on the scroll view and removes it from the roll while a new thumb
	 * is added.
	 */
	void setNewPhotoAnimation() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// Use a default layout transition animation of a photo added
			svPhotoScroll.setLayoutTransition(new LayoutTransition());
			llPhotoRoll.setLayoutTransition(null);
		}
	}
	
	/**
	 * Roll transitions animate deletions, cover-photo moves and drop placement.
	 */
	void enablePhotoAnimation() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			svPhotoScroll.setLayoutTransition(null);
			llPhotoRoll.setLayoutTransition(new LayoutTransition());
		}
	}
	
	/**
	 * moveAuctionPhoto uses this so that removing the dragged view is not animated.
	 */
	void diablePhotoAnimation() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			svPhotoScroll.setLayoutTransition(null);
			llPhotoRoll.setLayoutTransition(null);
		}
	}
	
	// Fills the photo roll with a thumb view for each photo, separated by spaces
	void layoutPhotosInScroller() {
		llPhotoRoll.removeAllViews();
		boolean hasThumb = false;		
		// Thumbs go at even child indices, with one spacer between neighbours; every other photo
		// method assumes this layout.
		for (AuctionPhotoData photo : auctionPhotos) {
			String imgUrl = photo.remotePhoto.imageSrcUrl;
			ImageView thumb = createThumbView(photo.imgId, imgUrl, null);
			if (thumb != null) {
				if (hasThumb) {
					int photoHSpacing = getResources().getDimensionPixelSize(R.dimen.auction_photo_thumb_spacing);
					llPhotoRoll.addView(getSpaceLayoutInPX(photoHSpacing, 1));
				}
				llPhotoRoll.addView(thumb);
				hasThumb = true;
			}
		}
		
		isNeedPhotoOffset = true;	// request scrolling to last photo after layout is ready		
		
		setPhotoScrollerLayout();
	}
	
	private boolean isNeedPhotoOffset;	// flag indicating if offset is needed due to change in UI from this activity
	
	// These values are used to limit the times when we need call setPhotoScrollerLayout()
	private int lastScrollerAvailableWidth = 0;
	private int lastScrollerMaxWidth = 0;

	// The photo scroll view is a normal view and must be set layout params manually
	void setPhotoScrollerLayout() {
		int photoCamSize = getResources().getDimensionPixelSize(R.dimen.auction_photo_camera_icon_size);
		int photoThumbWidth = getResources().getDimensionPixelSize(R.dimen.auction_photo_thumb_width);
		int photoThumbSpacing = getResources().getDimensionPixelSize(R.dimen.auction_photo_thumb_spacing);
		// The available width is the container's inner width minus the camera icon, and the needed
		// width is one thumb plus one spacing per photo; the scroller takes the smaller. Example:
		// a 600px container with 20px padding per side and a 100px icon, holding 3 photos of
		// 120+10, gives min(460, 390) = 390.
		int availWidth = rlPhotos.getWidth() - rlPhotos.getPaddingLeft() - rlPhotos.getPaddingRight() - photoCamSize;
		int maxWidth = auctionPhotos.size() * (photoThumbWidth + photoThumbSpacing);
		
		// Disable setting the layout unless we need update
		if (availWidth == lastScrollerAvailableWidth && maxWidth == lastScrollerMaxWidth) {
		    return;
		}
		
		lastScrollerAvailableWidth = availWidth;
		lastScrollerMaxWidth = maxWidth;
		
		ViewGroup.LayoutParams svPhotoScrollLayout = svPhotoScroll.getLayoutParams();
		svPhotoScrollLayout.width = Math.min(availWidth, maxWidth);
		svPhotoScroll.setLayoutParams(svPhotoScrollLayout);
		
		// One spacing of right padding is added only when there are photos.
		int paddingRightSpace = auctionPhotos.size() > 0 ? photoThumbSpacing : 0;
		svPhotoScroll.setPadding(0, 0, paddingRightSpace, 0);
	}
	
	void scrollToLastPhoto() {
		// Scrolling to the roll's full width clamps to the rightmost position, which shows the
		// newest photo.
		svPhotoScroll.smoothScrollTo(llPhotoRoll.getWidth(), 0);
	}
	
	/**
	 * 
	 * @param imgId - ID for the photo
	 * @return the index of the photo view within the photo roll if found. Otherwise, -1
	 */
	int getAuctionPhotoIndex(int imgId) {
		int pos = -1;
		
		int numPhotos = auctionPhotos.size();
		for (int i = 0; i < numPhotos; i++) {
			if (auctionPhotos.get(i).imgId == imgId) {
				// The target view may be at i * 2 given that we use a horizontal space layout
				View thumb = llPhotoRoll.getChildAt(i * 2);
				// A mismatch between the list and the views returns -1 at once instead of
				// searching further, so callers then do nothing.
				if (thumb != null && thumb.getTag() != null && (Integer) (Integer) thumb.getTag() == imgId) {
					pos = i;
					break;
				} else {
					// Inconsistency between auctionPhotos data and the layout values
					pos = -1;
					break;
				}
			}
		}
		
		return pos;
	}

	/**
	 * Index 0 is already primary and -1 means not found, so only index > 0 acts. Example: roll
	 * [T0,S,T1,S,T2] with cover T2 becomes [T2,S,T0,S,T1], and the list is rotated the same way.
	 */
	void makeAuctionCoverPhoto(int imgId) {
		int index = getAuctionPhotoIndex(imgId);
		
		if (index > 0) {
			View thumb = llPhotoRoll.getChildAt(index * 2);
			View space = llPhotoRoll.getChildAt(index * 2 - 1);
			
			if (thumb != null) {
				enablePhotoAnimation();			
				llPhotoRoll.removeView(thumb);						
				llPhotoRoll.addView(thumb, 0);
				
				if (space != null) {
					llPhotoRoll.removeView(space);
					llPhotoRoll.addView(space, 1);					
				} else {
					int space_width = getResources().getDimensionPixelSize(R.dimen.auction_photo_thumb_spacing);					
					llPhotoRoll.addView(getSpaceLayoutInPX(space_width, 1));
				}
			}
			
			AuctionPhotoData photoData = auctionPhotos.remove(index);
			auctionPhotos.add(0, photoData);
		}
	}
	
	/**
	 * 
	 * @param source - View being moved
	 * @param target - View the source is placed next to
	 * @param left - Whether to place the source view to the left of the target view
	 */
	void moveAuctionPhoto(View source, View target, boolean left)
	{
	    // Avoid doing any move if source and target are the same
	    if (source == null || target == null) {
		GardetraUtils.logd(TAG, "Not moving: No source or target");
		return;
	    } else if (source == target) {
		GardetraUtils.logd(TAG, "Not moving: self is the target");
		return;
	    }
	    
	    // The source's index comes from its tag. The target is kept as an id because its index
	    // shifts once the source is removed.
	    int sourceIdx = getAuctionPhotoIndex((Integer) source.getTag());
	    int targetId = (Integer) target.getTag();
	    	    
		if (sourceIdx < 0 || sourceIdx >= auctionPhotos.size()) {
		    GardetraUtils.logd(TAG, "Not moving: source index out of bound");
		    return;
		}
		
		// Extra check if we need to move left/right
		if (left) {
			// There's another photo in front of this photo
			int targetIdx = sourceIdx + 1;
			if (targetIdx >= 0 && targetIdx < auctionPhotos.size()
					&& auctionPhotos.get(targetIdx).imgId == targetId) {
				GardetraUtils.logd(TAG, "Not moving: right in front already");
				return;
			}
		} else {
			// No need to move here
			int targetIdx = sourceIdx - 1;
			if (targetIdx >= 0 && targetIdx < auctionPhotos.size()
					&& auctionPhotos.get(targetIdx).imgId == targetId) {
				GardetraUtils.logd(TAG, "Not moving: right behind already");
				return;
			}
		}
		
		GardetraUtils.logd(TAG, "Move photo");

		// We don't want the move itself to be animated
		diablePhotoAnimation();
		
		// The spacer removed with the source is the one before it, or the one after it for the
		// first photo, keeping one spacer per gap; for example, a source at index 2 uses child 3,
		// and a source at 0 uses child 1.
		int spaceIndex = sourceIdx == 0 ? 1 : sourceIdx * 2 - 1;
		View sourceSpace = llPhotoRoll.getChildAt(spaceIndex);
		
		llPhotoRoll.removeView(source);
		if (sourceSpace != null) {
			llPhotoRoll.removeView(sourceSpace);
		}
		
		AuctionPhotoData sourcePhoto = auctionPhotos.remove(sourceIdx);
		
		// Enable animation for the onDrop action
		enablePhotoAnimation();
		
		// The target index is recomputed after removal, when views and list are aligned again.
		// Example: [A,S,B,S,C] with A dragged right of C becomes [B,S,C] with C at 1, then the
		// spacer goes in at 3 and A at 4, giving [B,S,C,S,A].
		int targetIdx = getAuctionPhotoIndex(targetId);
		if (targetIdx >= 0) {
			// Insert this photo view at the new place in the linear layout
			if (left) {
				llPhotoRoll.addView(source, targetIdx * 2);
				llPhotoRoll.addView(sourceSpace, targetIdx * 2 + 1);
				auctionPhotos.add(targetIdx, sourcePhoto);
			} else {
				llPhotoRoll.addView(sourceSpace, targetIdx * 2 + 1);
				llPhotoRoll.addView(source, targetIdx * 2 + 2);
				auctionPhotos.add(targetIdx + 1, sourcePhoto);
			}
		}		
	}
	
	/**
	 * Deletion runs only after the user confirms.
	 */
	void confirmAuctionPhotoDeletion(final int imgId) {
		GardetraUtils.showConfirmationMessage(this, "Are you sure to delete this photo?",
				"Delete", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteAuctionPhoto(imgId);
					}
				}, null);
	}
	
	/**
	 * Removes the thumb and one adjacent spacer (before it, or after it for the first photo), then
	 * the list entry, and resizes the scroller. An unknown id does nothing.
	 */
	void deleteAuctionPhoto(int imgId) {
		int index = getAuctionPhotoIndex(imgId);
		
		if (index >= 0) {
			View thumb = llPhotoRoll.getChildAt(index * 2);
			View space = llPhotoRoll.getChildAt(index == 0 ? 1 : index * 2 - 1);
			
			if (thumb != null) {
				GardetraUtils.trackEvent(this, "ui_action", "photo_delete", "success", 0);
				enablePhotoAnimation();
				llPhotoRoll.removeView(thumb);				
				if (space != null) {
					llPhotoRoll.removeView(space);
				}
			} else {
				GardetraUtils.trackEvent(this, "ui_action", "photo_delete", "cannot find thumb", 0);
			}
			
			auctionPhotos.remove(index);
			setPhotoScrollerLayout();
		}
	}
	
	/**
	 * Returns the form to a blank new listing: text, mode flags, category, location, shipping,
	 * prices and fee data are cleared and profile defaults reapplied. Cached photo files are then
	 * deleted in the background, the photo state is emptied and a new photoHash is issued.
	 */
	void resetListing() {
		etTitle.setText("");
		etDescription.setText("");
		
		isEditAuction = false;
		isUpdateAuction = false;
		isRelistAuction = false;
		
		selectedCategories = null;
		updateCategoryText();
		
		useGPSLocation = false;
		updateLocationText("");
		shippingDigitalDelivery = false;
		shippingLocalPickup = true;
		currDeliveries.clear();
		updateDeliveryOptionsText();
		
		isAutoRelist = DEFAULT_AUCTION_AUTO_RELIST;
		startBid = BigInteger.ZERO;
		// fixedPrice and gin take the same default in one assignment.
		fixedPrice = gin = DEFAULT_AUCTION_GIN;
		numberOfDays = 0;
		bidStartingFee = BigInteger.ZERO;
		bidClosingFee = BigInteger.ZERO;
		ginStartingFee = BigInteger.ZERO;
		ginClosingFee = BigInteger.ZERO;
		
		fplStartingFee = BigInteger.ZERO;
		fplClosingFee = BigInteger.ZERO;
		
		ginData = null;
		startBidData = null;
		fplData = null;
		// isAuction goes back to auction before updateFplLayout redraws the toggle.
		isAuction = true;
		
		UserProfileData cached = GardetraUserManager.getInstance().getCurrentUserProfile();
		if (cached != null) {
			setProfileParams(cached);
		} else {
			getProfile();
		}
		updateFplLayout();
		updateAdvancedOptionsText();
		updateVerificationLayout();
		
		DeleteFiles df = new DeleteFiles();
		asyncTasks.add(df);
		// The photos are copied to an array first because the list is cleared right after the task
		// starts.
		AuctionPhotoData[] data = auctionPhotos.toArray(new AuctionPhotoData[0]);
		df.execute(data);
		
		undeletableRemotePhotoIds.clear();
		localPhotoIds.clear();
		auctionPhotos.clear();
		llPhotoRoll.removeAllViews();
		
		setPhotoScrollerLayout();
		
		photoHash = getNewPhotoHash();
	}
	
	
	/**
	 * Edit or update form of populateListing, which keeps the listing's id.
	 */
	void populateListing(AuctionSearchData auction) {
		populateListing(auction, false);
	}
	
	/**
	 * This method sets form values from the relisting/editing (based on whether isNew is set).
	 * 
	 * @param auction
	 * @param isNew
	 */
	void populateListing(AuctionSearchData auction, boolean isNew) {
		if (auction == null) {
			return;
		}
		
		// Auction ID will be set only when we are editing it
		if (!isNew)
			existingAuctionId = auction.auctionId;
		
		auctionPhotos.clear();
		
		if (auction.images != null && auction.images.length > 0) {
			for (int i = 0; i < auction.images.length; i++) {
				// Relists and editable listings get their images as reorderable photos with new
				// local ids. For update-only listings the image ids go to
				// undeletableRemotePhotoIds, and no thumbnails are shown.
				if (isNew || auction.isEditable) {
					auctionPhotos.add(new AuctionPhotoData(generateLocalPhotoId(), auction.images[i]));
				} else { // isUpdateable
					undeletableRemotePhotoIds.add(auction.images[i].imageId);
				}
			}
		}
		
		if (auction.categoryPath != null && auction.categoryPath.length > 0) {
			// The full id path is kept so the category text can show it; posting sends only the
			// last id.
			selectedCategories = new int[auction.categoryPath.length];
			for (int i = 0; i < auction.categoryPath.length; i++) {
				selectedCategories[i] = auction.categoryPath[i].categoryId;
			}
		}
		
		shippingDigitalDelivery = auction.isDigitalDelivery;
		shippingLocalPickup = auction.isLocalPickup;
		
		// Displays previous to the seller
		prevDeliveries.clear();
		// Make prevDeliveries the same as currDeliveries
		currDeliveries.clear();
		// Rebuild the destination/cost pairs from the displayed shipping strings
		if(auction.shippings != null) {
			String shippingText, locationName;
			for (AuctionShippingCost shippingData : auction.shippings) {
				locationName = shippingData.locationName;
				shippingText = GardetraUtils.displayShippingString(shippingData.shippingCost);
				
				// Display strings map back to the cost encoding: "free" becomes "0", "exact"
				// becomes "", and "$12.00" becomes "12.00". Any other text adds no entry.
				if(shippingText.equalsIgnoreCase("free")) {
					prevDeliveries.put(locationName, "0");
					currDeliveries.put(locationName, "0");
				} else if (shippingText.equalsIgnoreCase("exact")) {
					prevDeliveries.put(locationName, "");
					currDeliveries.put(locationName,"");
				} else if(shippingText.startsWith("$")) { // Custom shipping
					String num = shippingText.substring(1);
					prevDeliveries.put(locationName, num);
					currDeliveries.put(locationName,num);
				}
			}
		}
		
		useGPSLocation = false;
		
		isAutoRelist = auction.isAutoRelist;
		if(auction.type != null) {
			// For auctions the prices start at defaults and are overwritten only when the listing
			// carries that data. Availability flags are only set to true here, never cleared.
			if(auction.type.equals("auction")) {
				startBid = BigInteger.ZERO;
				gin = DEFAULT_AUCTION_GIN;
				if(auction.startBidData != null) {
					startBidData = auction.startBidData;
					startBid = startBidData.amount.getFractional();
					bidAvailable = true;
				}	
				if(auction.ginData != null){
					ginData = auction.ginData;
					gin = ginData.amount.getFractional();
					if(ginData.isActive)
						ginAvailable = true;
				}
			}else if(auction.type.equals("fixed_price")){
				fixedPrice = DEFAULT_AUCTION_GIN;
				if(auction.ginData != null) {	
					fplData = auction.ginData;
					fixedPrice = fplData.amount.getFractional();
				}
				fplAvailable = true;
			}
		}
		numberOfDays = auction.nDays;
		// A missing type keeps the current listing type.
		isAuction = auction.type != null ? auction.type.equals("auction") : isAuction;
		
		etTitle.setText(auction.title);
		
		updateLocationText(auction.locationName);
		
		// The mode follows isNew first, then isEditable, then isUpdatable. A listing that is none
		// of these keeps the flags its caller reset.
		if (isNew) {
			isEditAuction = false;
			isUpdateAuction = false;
			isRelistAuction = true;
			etDescription.setText(auction.description);
		} else if (auction.isEditable) {
			isEditAuction = true;
			isUpdateAuction = false;
			isRelistAuction = false;
			etDescription.setText(auction.description);
		} else if (auction.isUpdatable) {
			isEditAuction = false;
			isUpdateAuction = true;
			isRelistAuction = false;
			// An update needs a location only when the listing had no local pickup and no location
			// name; turning pickup on then shows the location row.
			isNeedLocationIfUpgradeLocalPickup = !shippingLocalPickup &&
					auction.locationName.length() == 0;
			
			// The description is not populated for upgrades; it is for adding remarks only
			etDescription.setText("");
		}
		
		updateUI();
	}
	
	/**
	 * Check if users need to pay fees
	 */
	public void confirmFees() {
		boolean hasFees = false;
		
		if (isAuction) {
			// Any positive auction fee triggers a dialog that lists starting fees and then closing
			// fees, with a blank line between them. With no fees, posting goes straight on.
			if (ginStartingFee.compareTo(BigInteger.ZERO) == 1
					|| ginClosingFee.compareTo(BigInteger.ZERO) == 1
					|| bidStartingFee.compareTo(BigInteger.ZERO) == 1
					|| bidClosingFee.compareTo(BigInteger.ZERO) == 1) {
				hasFees = true;
			}
			if (hasFees) {
				String fees = "";
				if (bidStartingFee.compareTo(BigInteger.ZERO) == 1
						|| ginStartingFee.compareTo(BigInteger.ZERO) == 1) {
					fees += "Listing Fees (deducted now):";
					fees += bidStartingFee.compareTo(BigInteger.ZERO) == 1 ? ("\nStart Bid: " + GardetraUtils.moneyToNumberWithCurrencyString(new Money(bidStartingFee, currency))) : "";
					fees += ginStartingFee.compareTo(BigInteger.ZERO) == 1 ? ("\nGet It Now: " + GardetraUtils.moneyToNumberWithCurrencyString(new Money(ginStartingFee, currency))) : "";
					hasFees = false;
					if (bidClosingFee.compareTo(BigInteger.ZERO) == 1
							|| ginClosingFee.compareTo(BigInteger.ZERO) == 1) {
						hasFees = true;
						fees += "\n\n";
					}
				}
				
				if (bidClosingFee.compareTo(BigInteger.ZERO) == 1
						|| ginClosingFee.compareTo(BigInteger.ZERO) == 1) {
					fees += "Transaction Fees:";
					fees += bidClosingFee.compareTo(BigInteger.ZERO) == 1 ? ("\nStart Bid, if it ends w/ high bid: " + GardetraUtils.moneyToNumberWithCurrencyString(new Money(bidClosingFee, currency))) : "";
					fees += ginClosingFee.compareTo(BigInteger.ZERO) == 1 ? ("\nGet It Now, if it ends w/ GIN: " + GardetraUtils.moneyToNumberWithCurrencyString(new Money(ginClosingFee, currency))) : "";
				}
				GardetraUtils.showConfirmationMessage(ListActivity.this, fees, "Confirm", onClickConfirmFees, null);
			} else {
				onClickPostAuction();
			}
		} else {
			// Fixed-price fees use fplData's currency. With both fees, the text reads "Listing
			// Fees (deducted now):\nGet It Now: …\n\nTransaction Fees:\nGet It Now, if listing
			// ends w/ GIN: …".
			String fees = "";
			if (fplStartingFee.compareTo(BigInteger.ZERO) == 1
					|| fplClosingFee.compareTo(BigInteger.ZERO) == 1) {
				if (fplStartingFee.compareTo(BigInteger.ZERO) == 1) {
					fees += "Listing Fees (deducted now):";
					fees += fplStartingFee.compareTo(BigInteger.ZERO) == 1 ? ("\nGet It Now: " + GardetraUtils.moneyToNumberWithCurrencyString(new Money(fplStartingFee, fplData.minAmount.getCurrency()))) : "";
					hasFees = false;
					if (fplClosingFee.compareTo(BigInteger.ZERO) == 1) {
						fees += "\n\n";
					}
				}
				hasFees = true;
			}
			if (fplClosingFee.compareTo(BigInteger.ZERO) == 1) {
				fees += "Transaction Fees:";
				fees += fplClosingFee.compareTo(BigInteger.ZERO) == 1 ? ("\nGet It Now, if listing ends w/ GIN: " + GardetraUtils.moneyToNumberWithCurrencyString(new Money(fplClosingFee, fplData.minAmount.getCurrency()))) : "";
				hasFees = true;
			}
			if (hasFees) {
				GardetraUtils.showConfirmationMessage(ListActivity.this, fees, "Confirm", onClickConfirmFees, null);
			} else {
				onClickPostAuction();
			}
		}
	}
	
	/**
	 * Validation checks run in a fixed order, and only the first failing message is shown. Then it
	 * picks where the location comes from before posting.
	 */
	public void onClickPostAuction() {
		// Validate the form before posting
		String errorMessage = "";
		String location = etLocation.getText().toString();
		
		if (!phoneVerified) {
			errorMessage = "You must verify your account to list";
		} else if (etTitle.getText().toString().equals("")) {
			errorMessage = getResources().getString(R.string.list_title_error);
		} else if (etDescription.getText().toString().equals("") && !isUpdateAuction) {
			// Description is optional for upgrade listings
			errorMessage = getResources().getString(R.string.list_description_error);
		} else if (selectedCategories == null || selectedCategories.length == 0){
			errorMessage = getResources().getString(R.string.list_category_error);
		} else if (!shippingDigitalDelivery && shippingLocalPickup && (location == null ||
				location.length() == 0)) {
			errorMessage = getResources().getString(R.string.list_location_error);
		} else if (currDeliveries.size() == 0 && !shippingLocalPickup && !shippingDigitalDelivery) {
			errorMessage = getResources().getString(R.string.list_shipping_method_error);
		}
		if (!errorMessage.equals("")) {
			GardetraUtils.showErrorMessage(ListActivity.this, errorMessage);
		} else {			
			// Updates skip geocoding unless local pickup is on and a location is needed for it.
			if (isUpdateAuction && (!shippingLocalPickup || !isNeedLocationIfUpgradeLocalPickup)) {
				// 0,0 are coordinates for not using lat-lng
				postAuctionWithLocation("", 0, 0);
			} else {
				// A GPS result is posted as-is. Typed text goes through the device geocoder, then
				// through the web geocoder if that finds nothing, and an empty field posts with no
				// location.
				if (useGPSLocation) {
				    postAuctionWithLocation(gps.addr, gps.latitude, gps.longitude);
				} else if (location != null && location.length() > 0) {
					try {
						pd = ProgressDialog.show(ListActivity.this, "", "Processing location...");
					} catch (Exception e) {
						// Could not show the dialog
					}
					gps.formatAddress(ListActivity.this, new Handler(){

                        @Override
                        public void handleMessage(Message msg)
                        {
                    	    try {
                    	    	if (pd != null) {
                    	    		pd.dismiss();
                    	    	}
                    		} catch(Exception e) {

                    		}
						    Address addrObj = gps.addrObj;
						    if (addrObj != null) {
                                String formatAddr = "";
	                            // Address lines are joined with commas; for example, ["1 Main St",
	                            // "Springfield"] gives "1 Main St, Springfield".
	                            if(addrObj.getMaxAddressLineIndex()>=0)
	                                formatAddr = addrObj.getAddressLine(0);
	                            for(int i=1; i<=addrObj.getMaxAddressLineIndex(); i++){
	                                formatAddr += ", " + addrObj.getAddressLine(i);
	                            }
	                            
	                            Double lat = addrObj.getLatitude();
	                            Double lng = addrObj.getLongitude();

	                            GardetraUtils.logv(TAG, "format: " + formatAddr);
                                GardetraUtils.logv(TAG, "latitude: " + lat);
                                GardetraUtils.logv(TAG, "longitude: " + lng);
	
	                            // The field is updated to the formatted text before posting, so it
	                            // shows what was sent.
	                            updateLocationText(formatAddr);
	                            postAuctionWithLocation(formatAddr, lat, lng);
							} else {
								// Fall back to the Google Maps geocoding API
								try {
									pd = ProgressDialog.show(ListActivity.this, "", "Verifying location...");
								} catch (Exception e){
									e.printStackTrace();
								}

								// Posting continues in formattedAddrToPostAuctionHandler. If the
								// request cannot start, the dialog is closed and nothing is
								// posted.
								try {
									GoogleMapsGeoCoder.getGeoDataFromAddress(ListActivity.this,
											formattedAddrToPostAuctionHandler, location);
								} catch(Exception e) {
									e.printStackTrace();
		                    	    try {
		                    	    	if (pd != null) {
		                    	    		pd.dismiss();
		                    	    	}
		                    		} catch(Exception ex) {

		                    		}
								}
							}
						}
					    
					}, location);
				} else {
					postAuctionWithLocation("", 0, 0);
				}
			}			
		}
	}
	
	/**
	 * Focus-loss version of the posting lookup: the same device-then-web geocoding, but it only
	 * rewrites the field and never posts.
	 */
	private void formatLocationString() {
		String location = etLocation.getText().toString();
		if (location != null && location.length() > 0) {
			gps.formatAddress(ListActivity.this, new Handler(){

				@Override
				public void handleMessage(Message msg) {
					Address addrObj = gps.addrObj;
					if (addrObj != null) {
						String formatAddr = "";
						if(addrObj.getMaxAddressLineIndex() >= 0)
							formatAddr = addrObj.getAddressLine(0);
						for(int i=1; i<=addrObj.getMaxAddressLineIndex(); i++){
							formatAddr += ", " + addrObj.getAddressLine(i);
						}

						GardetraUtils.logv(TAG, "format: " + formatAddr);
						updateLocationText(formatAddr);

					} else {
						// Fall back to the Google Maps geocoding API
						try {
							GoogleMapsGeoCoder.getGeoDataFromAddress(ListActivity.this,
									formattedAddrHandler, location);
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}

			}, location);
		}
	}
	
	/**
	 * Replaces the location text with the web geocoder's formatted_address when one is present. No
	 * failure override is defined here, so failures do not touch the text.
	 */
	JsonHttpResponseHandler formattedAddrHandler = new JsonHttpResponseHandler() {
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			Map<String, String> result = GoogleMapsGeoCoder.formatAddressFromGeoData(response);
			String formatAddr = result != null ? result.get("formatted_address") : null;
			if (formatAddr != null) {	
				updateLocationText(formatAddr);
			}
		}
	};
	
	
	/**
	 * Handler for when verifying location from the posting.
	 */
	JsonHttpResponseHandler formattedAddrToPostAuctionHandler = new JsonHttpResponseHandler() {
		@Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    	    try {
    	    	if (pd != null) {
    	    		pd.dismiss();
    	    	}
    		} catch(Exception e) {

    		}

			Map<String, String> result = GoogleMapsGeoCoder.formatAddressFromGeoData(response);
			String formatAddr = result != null ? result.get("formatted_address") : null;
			if (formatAddr != null) {
				updateLocationText(formatAddr);
				
				if (result.get("latitude") != null && result.get("longitude") != null) {
					// Coordinates arrive as strings in the result map and are parsed to double.
					double lat = Double.parseDouble(result.get("latitude"));
					double lng = Double.parseDouble(result.get("longitude"));
					
					// Finally... post the auction
					postAuctionWithLocation(formatAddr, lat, lng);
				}
			}
		}
		
		// Two failure overloads cover JSON and plain-text error responses. Both close the dialog
		// and show an error.
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
			// Output a generic message that the location cannot be verified
    	    try {
    	    	if (pd != null) {
    	    		pd.dismiss();
    	    	}
    		} catch(Exception e) {

    		}

			GardetraUtils.showErrorMessage(ListActivity.this, "Cannot verify location.");
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
    	    try {
    	    	if (pd != null) {
    	    		pd.dismiss();
    	    	}
    		} catch(Exception e) {

    		}

			GardetraUtils.showErrorMessage(ListActivity.this, "Cannot verify location. Please check internet connection.");
		}
	};
	
	/**
	 * Clock-manager time of the last accepted post attempt; 0 means none yet.
	 */
	long lastPostTime = 0;
	
	public void postAuctionWithLocation(String location, double lat, double lng) {
		// Extra check: Do not post multiple auctions in a short period of time
		long currentTime = GardetraClockManager.getInstance().currentTimeMillis();
		// A call within 5000 ms of the last accepted one is dropped silently; for example, posts
		// at t=1000 and t=4000 send only once. An exception below resets this so a retry goes
		// through.
		if (lastPostTime > 0 && currentTime - lastPostTime < (5 * 1000)) {
			return;
		} else {
			lastPostTime = currentTime;
		}
		
		try {
			// Runs of whitespace collapse to one space; for example, "Red\n  bike " becomes "Red
			// bike".
			String title = etTitle.getText().toString().replaceAll("[\\s\\n]+", " ").trim();
			String description = etDescription.getText().toString().trim();
			List<Map<String, String>> shippingDeats = new ArrayList<Map<String, String>>();
			
			if (currDeliveries.size() > 0) {
				GardetraDestination[] destinations = gardetraApp.getGardetraDestinations();
				
				// Convenience Map to look up ID by destination name
				Map<String, Integer> displayNameMap = new HashMap<String, Integer>();
				// Destination names are mapped back to server ids. A name missing from the app's
				// destinations yields null here, and the resulting exception lands in the catch
				// below.
				for (int j = 0; j < destinations.length; j++) {
					displayNameMap.put(destinations[j].name, destinations[j].id);
				}
				
				for (Entry<String, String> e : currDeliveries.entrySet()) {
					Map<String, String> shippingData = new HashMap<String, String>();
					String name = e.getKey();
					String val = e.getValue();
					
					shippingData.put("location_id", "" + displayNameMap.get(name).intValue());
					shippingData.put("price", val);
					
					shippingDeats.add(shippingData);
				} 				
			}
			
			List<String> photoIds = new ArrayList<String>();
			// Update mode sends the kept remote ids first, then the ids of photos added on this
			// screen.
			if (isUpdateAuction) {				
				photoIds.addAll(undeletableRemotePhotoIds);
			}
			for (AuctionPhotoData photoData : auctionPhotos) {
				// The hash id comes from remotePhoto, which the upload success handler sets. The
				// catch below asks the user to wait for uploads.
				photoIds.add(photoData.remotePhoto.imageHashId);
			}
			
			if (isEditAuction) {
				GardetraUtils.trackEvent(this, "ui_action", "edit_auction", "", 0);
				// Only the last category id is sent. Auctions send gin in the price slot, and
				// fixed-price listings send fixedPrice there.
				GardetraRestClient.editAuction(this, handler, existingAuctionId, title,
						selectedCategories[selectedCategories.length-1],
						description, shippingDigitalDelivery, shippingLocalPickup, location,
						lat, lng, shippingDeats, isAutoRelist, startBid,
						isAuction ? gin : fixedPrice, numberOfDays, photoHash, photoIds,
								isAuction ? "auction" : "fixed_price");
			} else if (isUpdateAuction) {
				GardetraUtils.trackEvent(this, "ui_action", "update_auction", "", 0);
				// Updates send only the editable parts: description as a note, shipping, location
				// and photos.
				GardetraRestClient.updateAuction(this, handler, existingAuctionId,
						description, shippingDigitalDelivery, shippingLocalPickup, location, lat, lng,
						shippingDeats, photoHash, photoIds);
			} else {
				// Create or repost
				String action = isRelistAuction ? "relist_auction" : "create_auction";
				String label = (isAuction ? "auction" : "gin");
				
				GardetraUtils.trackEvent(this, "ui_action", action, label, 0);
				GardetraRestClient.createAuction(this, handler, title,
						selectedCategories[selectedCategories.length - 1], description,
						shippingDigitalDelivery, shippingLocalPickup, location, lat, lng,
						shippingDeats, isAutoRelist, startBid, isAuction ? gin : fixedPrice,
						numberOfDays, photoHash, photoIds, isRelistAuction,
						isAuction ? "auction" : "fixed_price");
			}
		} catch (Exception e) {
			e.printStackTrace();
			lastPostTime = 0;
			GardetraUtils.showErrorMessage(ListActivity.this, "Could not post the listing. Please wait for photos to finish uploading and try again.");
		}				
	}
	
	/**
	 * Processing task that generates a thumbnail for a photo in the listing
	 * and caches a copy of it.
	 */
	private class GenerateThumbnails extends AsyncTask<AuctionPhotoData, Void, PhotoToThumb> {
		@Override
		protected PhotoToThumb doInBackground(AuctionPhotoData... data) {
			// A null bitmap with imgId 0 marks failure, and onPostExecute then adds nothing.
			PhotoToThumb to = new PhotoToThumb(null, 0);
			
			if (data.length > 0) {				
				AuctionPhotoData photo = data[0];
				try {
					int thumb_width = getResources().getDimensionPixelSize(R.dimen.auction_photo_thumb_width);					
					int thumb_height = getResources().getDimensionPixelSize(R.dimen.auction_photo_thumb_height);
					// The photo is decoded within the thumbnail bounds and scaled to fill the
					// thumb size. Cancellation between decode and scaling skips the rest.
					Bitmap full = BitmapUtils.loadFromUri(ListActivity.this, photo.uri, thumb_width, thumb_height, 0);
					if (full != null && !isCancelled()) {
						to.imgId = photo.imgId;
						to.thumb = BitmapUtils.downSampleImageAspectFill(full, thumb_width, thumb_height);						
						BitmapUtils.saveToFile(photo.thumbPath, full);
					}
				} catch (Throwable ex) {
					// Errors are only tracked, and the empty result is returned.
					if (ex instanceof OutOfMemoryError) {
						GardetraStatsManager.getInstance().addStatLowMemory();
						GardetraUtils.trackEvent(ListActivity.this, "error", "out_of_memory", "ListActivity.GenerateThumbnails", gardetraApp.getMaxMemory());
					} else {
						GardetraUtils.trackEvent(ListActivity.this, "error", "image", "ListActivity.GenerateThumbnails.unknown", 0);						
					}
				}
			}
			
			return to;
		}
		
		@Override
		protected void onPostExecute(PhotoToThumb to) {			
			if (to.thumb == null)
				return;
			
			ImageView thumb = createThumbView(to.imgId, null, to.thumb);
			if (thumb != null) {
				setNewPhotoAnimation();
				// Pad the left side of this thumb for photos added after the first one
				if (auctionPhotos.size() > 1) {
					int photoHSpacing = getResources().getDimensionPixelSize(R.dimen.auction_photo_thumb_spacing);
					llPhotoRoll.addView(getSpaceLayoutInPX(photoHSpacing, 1));
				}
				llPhotoRoll.addView(thumb);				
				isNeedPhotoOffset = true;	// request scrolling to last photo after layout is ready
				setPhotoScrollerLayout();
			}
		}
		
		@Override
		protected void onCancelled() {			
		}		
	}
	
	/**
	 * Carries the thumbnail bitmap and local id from the background step to the UI thread.
	 */
	private class PhotoToThumb {
		public Bitmap thumb;
		public int imgId;
		
		public PhotoToThumb(Bitmap thumb, int imgId) {
			this.thumb = thumb;
			this.imgId = imgId;
		}
	}
	

	
	/**
	 * Processing task that downsamples a photo of the listing and uploads it.
	 */
	private class UploadPhotos extends AsyncTask<AuctionPhotoData, Void, PhotoToUpload> {
		/**
		 * Kept on the task so onCancelled can remove the photo; it stays -1 until doInBackground
		 * reads the photo.
		 */
		int photoId = -1;
		
		@Override
		protected PhotoToUpload doInBackground(AuctionPhotoData... data) {			
			PhotoToUpload to = new PhotoToUpload(null, null, false, 0, 0);
			if (data.length > 0) {
				AuctionPhotoData photo = data[0];
				Bitmap b = null;
				try {					
					// Tries the 1000-pixel bounds first. Any Throwable falls back to 500, and if
					// that also fails no bitmap is produced.
					b = BitmapUtils.loadFromUri(ListActivity.this, photo.uri, MAX_AUCTION_IMAGE_WIDTH, MAX_AUCTION_IMAGE_HEIGHT, 1);
					to.maxImageWidth = MAX_AUCTION_IMAGE_WIDTH;
				} catch (Throwable ex) {
					if (ex instanceof OutOfMemoryError) {
						GardetraStatsManager.getInstance().addStatLowMemory();
						GardetraUtils.trackEvent(ListActivity.this, "error", "out_of_memory", "ListActivity.UploadPhotos." + MAX_AUCTION_IMAGE_WIDTH, gardetraApp.getMaxMemory());
					}
					
					// Cannot load bitmap at normal size. Continue to try with a smaller image.
					try {
						b = BitmapUtils.loadFromUri(ListActivity.this, photo.uri, MAX_AUCTION_SMALL_IMAGE_WIDTH, MAX_AUCTION_SMALL_IMAGE_HEIGHT, 1);
						to.maxImageWidth = MAX_AUCTION_SMALL_IMAGE_WIDTH;
					} catch (Throwable ex2) {
						if (ex2 instanceof OutOfMemoryError) {
							GardetraStatsManager.getInstance().addStatLowMemory();
							GardetraUtils.trackEvent(ListActivity.this, "error", "out_of_memory", "ListActivity.UploadPhotos." + MAX_AUCTION_SMALL_IMAGE_WIDTH, gardetraApp.getMaxMemory());
						}
					}
				}
				
				if (b != null && !isCancelled()) {
					to.photoPath = photo.photoPath;
					to.contentType = "image/jpeg";
					// downSampled records whether the JPEG write succeeded; the bitmap is recycled
					// either way.
					to.downSampled = BitmapUtils.saveToFile(photo.photoPath, b);
					b.recycle();
				}
				
				// Without a downsampled file, the original is sent from the content Uri's file
				// path with no content type. If no path resolves, photoPath stays null and nothing
				// is uploaded.
				if (!to.downSampled && !isCancelled()) {
					to.contentType = null;
					try {
						to.photoPath = BitmapUtils.getPathForContentUri(ListActivity.this, photo.uri);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				
				to.imgId = photo.imgId;
				photoId = photo.imgId;
			}
			
			return to;
		}
		
		@Override
		protected void onPostExecute(PhotoToUpload to) {			
			if (to.photoPath == null)
				return;
			
			final int imgId = to.imgId;
			// For example, a photo downsampled at 500 gets the label "jpeg500", and an original
			// upload gets "original".
			final String rptLabel = to.downSampled ? "jpeg" + to.maxImageWidth : "original";
			try {
				String fileName = to.photoPath;
				
				GardetraRestClient.addListingImage(ListActivity.this, new GardetraRestClient.AuctionPhotoUploadHandler() {
					@Override
					public void handleSuccess(GardetraImageData remotePhoto) {
						if (remotePhoto != null) {
							// The remote record is matched to the list entry by local id, because
							// photos may have been reordered or added since the upload started.
							for (AuctionPhotoData photo : auctionPhotos) {
								if (photo.imgId == imgId) {
									photo.remotePhoto = remotePhoto;
									break;
								}
							}
							GardetraStatsManager.getInstance().addStatPhotoUploadSuccess();
							GardetraUtils.trackEvent(ListActivity.this, "ui_action", "photo_uploaded", rptLabel, 0);
							GardetraUtils.showQuickStatus(ListActivity.this, "Photo uploaded");
						}
					}
					
					@Override
					public void handleFailure(String errorMessage) {
						// Drop the photo from our list on upload failure
						deleteAuctionPhoto(imgId);
						GardetraUtils.trackEvent(ListActivity.this, "ui_action", "photo_upload_error", rptLabel, 0);
						GardetraUtils.showQuickStatus(ListActivity.this, "Upload failed");
					}
				}, fileName, to.contentType, photoHash);
				
				if (to.downSampled) {
					GardetraUtils.showQuickStatus(ListActivity.this, "Uploading photo...");
				} else {
					GardetraUtils.showQuickStatus(ListActivity.this, "Uploading photo");
				}
			} catch (Throwable ex) {
		    	GardetraUtils.showErrorMessage(ListActivity.this, "Could not upload photo");
		    	ex.printStackTrace();
			}
		}
		
		@Override
		protected void onCancelled() {
			deleteAuctionPhoto(photoId);
			GardetraUtils.logd(TAG, "Cancelled photo upload");			
		}
	}
	
	/**
	 * Carries the file to send, its content type, whether it was re-encoded, the bound used and
	 * the local id from background preparation to the upload call.
	 */
	private class PhotoToUpload {
		public String photoPath;
		public String contentType;
		public boolean downSampled;
		public int maxImageWidth;
		public int imgId;
		
		public PhotoToUpload(String photoPath, String contentType, boolean downSampled, int maxImageWidth, int imgId) {
			this.photoPath = photoPath;
			this.contentType = contentType;
			this.downSampled = downSampled;
			this.maxImageWidth = maxImageWidth;
			this.imgId = imgId;
		}
	}
	
	/**
	 * Processing task that deletes the cached photo and thumbnail files of the listing.
	 */
	private class DeleteFiles extends AsyncTask<AuctionPhotoData, Void, Integer> {
		@Override
		protected Integer doInBackground(AuctionPhotoData... datas) {
			int count = 0;
			for (AuctionPhotoData d : datas) {
				if (isCancelled())
					break;
				
				if (d != null) {
					if (d.photoPath != null && d.photoPath.length() > 0) {
						File f = new File(d.photoPath);
						if (f.delete()) {
							count++;
						}
					}
					
					if (d.thumbPath != null && d.thumbPath.length() > 0) {
						File f = new File(d.thumbPath);
						if (f.delete()) {
							count++;
						}
					}
				}
			}
			
			return count;
		}
		
		@Override
		protected void onPostExecute(Integer count) {
			GardetraUtils.logv(TAG, "Remove " + count + " cached files");
		}
		
		@Override
		protected void onCancelled() {
			GardetraUtils.logd(TAG, "Cancelled photo deletion");
		}		
	}
}

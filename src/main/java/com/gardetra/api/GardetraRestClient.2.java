package com.gardetra.api;

import android.content.Context;
import android.os.Build;
import com.gardetra.android.manager.GardetraStatsManager;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.error.ValidationError;
import com.gardetra.api.model.AuctionSearchData;
import com.gardetra.api.model.BidData;
import com.gardetra.api.model.CommentData;
import com.gardetra.api.model.GardetraImageData;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GardetraRestClient {

	private static final String TAG = GardetraRestClient.class.getSimpleName();

	/**
	 * One shared client serves every call, so headers set by addHeadersWithAuth apply to all later
	 * requests.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient(getDefaultSchemeRegistry(false, 80, 443));

	/**
	 * Clients extend this for basic handler success
	 */
	public abstract static class DefaultResponseHandler extends ResponseHandler {
		public abstract void handleSuccess();
	}

	/**
	 * Clients extends this to see the payload for a single auction
	 */
	public abstract static class AuctionResultHandler extends ResponseHandler {
		public abstract void handleSuccess(AuctionSearchData auction, String contentUrl);
	}

	/**
	 * Clients extend this to see the new image payload
	 */
	public abstract static class AuctionPhotoUploadHandler extends ResponseHandler {
		public abstract void handleSuccess(GardetraImageData image);
	}

	/**
	 * This handler takes in a JSONArray, and a String of the last URL
	 */
	public abstract static class AuctionListResultHandler extends ResponseHandler {
		public abstract void handleSuccess(JSONArray listings, int page_total, int to_start_from, int to_go_back,
										  JSONObject next_url_obj, String referer);
	}

	/**
	 * Clients extend to handle single bid POST
	 */
	public abstract static class BidResultHandler extends ResponseHandler {
		public abstract void handleSuccess(BidData bid);
	}

	/**
	 * Clients extend to handle success for auction Comments loading
	 */
	public abstract static class CommentsResultHandler extends ResponseHandler {
		public abstract void handleSuccess(CommentData[] comments, int totalComments, int next_start, int previous_start,
										   JSONObject next_url);
	}

	/**
	 * Clients extend to handle single comment success like from posting a comment
	 */
	public abstract static class CommentResultHandler extends ResponseHandler {
		public abstract void handleSuccess(CommentData comment);
	}

	/**
	 * Returns a list of auctions related to the specified auction.
	 *
	 * @throws Exception
	 */
	// GET
	public static void getAuctionsRelated(Context context, AuctionListResultHandler resultHandler, int auctionId,
										  JSONObject previousData) throws Exception {
		// Each list call adds previousData, such as the object from a next-page link, to the
		// params before the fixed include, so a key the server returned can be overridden by
		// include.
		String url = getBaseURL() + "/auctions/" + String.valueOf(auctionId) + "/related";

		addHeadersWithAuth();

		RequestParams bodyData;

		if (previousData != null) {
			bodyData = new RequestParams();
			addToParams(bodyData, previousData);
		} else {
			bodyData = new RequestParams();
		}
		// Asks the server to embed photos in each listing.
		Map<String, String> include = new HashMap<String, String>();
		include.put("photos", "true");
		bodyData.put("include", include);

		JsonHttpResponseHandler handler = buildAuctionListHandler(resultHandler);
		client.get(context, url, bodyData, handler);
	}

	/**
	 * Copies every key of the JSON object into the request params; arrays and objects
	 * are also added in their converted List / Map form.
	 */
	public static void addToParams(RequestParams bodyData, JSONObject data) throws JSONException {
		Iterator<String> keys = data.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Arrays become List form and objects Map form, so nested values are sent as
			// structured params rather than raw JSON text.
			if (data.get(key) instanceof JSONArray) {
				bodyData.put(key, toList((JSONArray) data.get(key)));
			}
			if (data.get(key) instanceof JSONObject) {
				bodyData.put(key, toMap((JSONObject) data.get(key)));
			}
			// Every key is also put as its plain string form after any List or Map put above, so
			// for arrays and objects a later put of the same key decides what is sent; reordering
			// these puts changes the request.
			bodyData.put(key, data.get(key).toString());
		}
	}

	public static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, fromJson(object.get(key)));
		}
		return map;
	}

	public static List<Object> toList(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++) {
			list.add(fromJson(array.get(i)));
		}
		return list;
	}

	// Converts a JSON value to null, Map, List or its String form
	private static Object fromJson(Object json) throws JSONException {
		// JSONObject.NULL becomes a real null so it is not sent as its text form.
		if (json == JSONObject.NULL) {
			return null;
		}
		if (json instanceof JSONObject) {
			return toMap((JSONObject) json);
		}
		if (json instanceof JSONArray) {
			return toList((JSONArray) json);
		}
		// Numbers and booleans are sent in their string form.
		return json.toString();
	}


	/**
	 * Retrieve list of auctions of the current user. Requires auth
	 *
	 *
	 * @param context
	 * @param filter	- "ending"
	 * @throws Exception
	 */
	// GET
	public static void getCurrentUserAuctions(Context context,
											  AuctionListResultHandler resultHandler,
											  String filter,
											  JSONObject previousData) throws Exception {

		String url = getBaseURL() + "/user/auctions";
		addHeadersWithAuth();

		RequestParams bodyData;

		if (previousData != null) {
			bodyData = new RequestParams();
			addToParams(bodyData, previousData);
		} else {
			bodyData = new RequestParams();
		}
		Map<String, String> include = new HashMap<String, String>();
		include.put("photos", "true");
		bodyData.put("include", include);
		bodyData.put("filter", filter);

		JsonHttpResponseHandler handler = buildAuctionListHandler(resultHandler);
		client.get(context, url, bodyData, handler);
	}


	/**
	 * Retrieve list of another users auctions. Requires auth
	 *
	 *
	 * @param context
	 * @param filter	- "sold"
	 * @throws Exception
	 */
	// GET
	public static void getUserAuctions(Context context,
			AuctionListResultHandler resultHandler,
			int userId,
			String filter,
			JSONObject previousData) throws Exception {

		String url = getBaseURL() + "/users/" + userId + "/auctions";
		addHeadersWithAuth();

		RequestParams bodyData;

		if (previousData != null) {
			bodyData = new RequestParams();
			addToParams(bodyData, previousData);
		} else {
			bodyData = new RequestParams();
		}

		Map<String, String> include = new HashMap<String, String>();
		include.put("photos", "true");
		bodyData.put("include", include);
		bodyData.put("filter", filter);

		JsonHttpResponseHandler handler = buildAuctionListHandler(resultHandler);
		client.get(context, url, bodyData, handler);
	}


	
	/**
	 * Uploads a listing image. Requires auth
	 * 
	 * @param context
	 * @throws Exception
	 */
	// POST
	public static void addListingImage(Context context,
			final AuctionPhotoUploadHandler resultHandler,
			String imageFullPath,
			String imageName,
			String temporaryHash) throws Exception {
		
		String url = getBaseURL() + "/photos";
		RequestParams params = new RequestParams();

		addHeadersWithAuth();
		
		File imageFile = new File(imageFullPath);
		// The stream is opened here and handed to the params, so a missing file throws before any
		// request starts; this method never closes the stream.
		FileInputStream fis = new FileInputStream(imageFile);
        
		// The file's own name goes with the part and imageName is passed as the part's content
		// type argument.
		params.put("photo_data", fis, imageFile.getName(), imageName);
		params.put("auction_temp_hash", temporaryHash);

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
			public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
				GardetraUtils.logd(TAG, "onSuccess listing image: " + responseObject);
				GardetraImageData handledImage = GardetraJSONParser.getGardetraObject(responseObject, null, GardetraImageData.class);
    			resultHandler.handleSuccess(handledImage);
			}

			@Override
			public void onHandleFailure(RequestError error) {
				GardetraUtils.logd(TAG, "onFailure listing image: " + error);
				resultHandler.handleFailure(error.getMessage());
			}
			
			@Override
			public void onHandleValidationFailure(ValidationError error) {
				GardetraUtils.logd(TAG, "onFailure listing image: " + error);
				resultHandler.handleFailure(error.getMessage());
			}			
		};
		client.post(context, url, params, handler);
	}
	
    /**
     * Always sets the temp hash; ordered photo ids are added only when the list is not null.
     */
    private static RequestParams addPhotoParams(RequestParams bodyData, String auctionTemporaryHash, List<String> orderedPhotoIds) {
    	bodyData.put("auction_temp_hash", auctionTemporaryHash);
		if (orderedPhotoIds != null) {
			if (orderedPhotoIds.size() == 0) {
				// An empty photo order is sent as a single empty string rather than left out, so
				// the request still carries the ordered_photo_ids key; a null list leaves the key
				// off entirely.
				bodyData.put("ordered_photo_ids", new String[] {""});
			} else {
				bodyData.put("ordered_photo_ids", orderedPhotoIds);
			}
		}
    	return bodyData;
    }
    
    /**
     * Puts the shipping fields; the digital flag is sent only when true.
     */
    private static RequestParams addShippingParams(RequestParams bodyData, boolean isDigital, boolean isPickUpOnly, List<Map<String, String>> destinations) {
		if (isDigital) {
			bodyData.put("digital", "true");
			bodyData.put("pickup", "false");
			// Digital listings always send pickup false and an empty destinations array, whatever
			// isPickUpOnly and destinations hold.
			bodyData.put("destinations", new String[] {});   //empty array
		} else {
			bodyData.put("pickup", isPickUpOnly ? "true" : "false");

			// For non-digital listings an empty destinations list sends no destinations key at
			// all, unlike the digital branch, which always sends an empty array. A null list
			// throws here.
			if (destinations.size() != 0) {
				bodyData.put("destinations", destinations);
			}
		}
		return bodyData;
    }
	
	/**
	 * Create or edit an auction
	 * 
	 */
    private static RequestParams buildListingParams(Context context,
			String title,
			int categoryId,
			String desc,
			boolean isDigital,	
			boolean isPickUpOnly,
			String pickupLocation,
			double pickupLatitude,
			double pickupLongitude,
			List<Map<String, String>> destinations,

			boolean isAutoRelist,
			BigInteger startingBid,
			BigInteger buyNowBid,
    		int daysDuration,
			String auctionTemporaryHash,
			List<String> orderedPhotoIds,
			String auctionType
			) throws Exception {

		RequestParams bodyData = new RequestParams();
		
		// Title and a positive category id are checked before anything is built, so bad input
		// throws at once and no request is sent.
		if (isEmptyString(title))
			throw new IllegalArgumentException("title is required");
		if (categoryId <= 0)
			throw new IllegalArgumentException("invalid category id");

        bodyData.put("type", auctionType);  
		bodyData.put("title", title);
		bodyData.put("category_id", "" + categoryId);
		
		if (isNonEmptyString(desc)) {
			bodyData.put("description", desc);
		}
		
		bodyData.put("auto_relist", isAutoRelist ? "true" : "false");
		
		// The starting bid is sent only for the "auction" type; a null auctionType throws here, so
		// callers must always pass one.
		if (auctionType.equals("auction")){
			bodyData.put("start_bid", "" + startingBid);
		}
	
		bodyData.put("num_days", ""+daysDuration);
		
		// Only a buy-now price above zero is sent as a number; zero or negative sends an empty
		// buy_bid. A null buyNowBid throws here.
		if (buyNowBid.compareTo(BigInteger.ZERO) == 1){
			bodyData.put("buy_bid", "" + buyNowBid);
		} else {
			bodyData.put("buy_bid", "");
		}
		
		if (isNonEmptyString(pickupLocation))
			bodyData.put("location", pickupLocation);
		
		// A point at exactly 0,0 is treated as no location, as is any latitude outside -90..90 or
		// longitude outside -180..180. Valid values go out with six decimals, e.g. 37.7749295
		// becomes "37.774930".
		if (!(pickupLatitude == 0 && pickupLongitude == 0) && (pickupLatitude >= -90 && pickupLatitude <= 90) && (pickupLongitude >= -180 && pickupLongitude <= 180)){
			// String.format uses the default locale, so the decimal separator follows the device
			// setting.
			bodyData.put("latitude", String.format("%.6f", pickupLatitude));
			bodyData.put("longitude", String.format("%.6f", pickupLongitude));
		}

		bodyData = addShippingParams(bodyData, isDigital, isPickUpOnly, destinations);
		
		bodyData = addPhotoParams(bodyData, auctionTemporaryHash, orderedPhotoIds);
		
		return bodyData;
	}

	/**
	 * Builds the params for updating a listing; unlike buildListingParams it sends only the
	 * description update, pickup details, shipping and photos.
	 */
	private static RequestParams buildListingUpdateParams(Context context,
			String desc,
			boolean isDigital,	
			boolean isPickUpOnly,
			String pickupLocation,
			double pickupLatitude,
			double pickupLongitude,
			List<Map<String, String>> destinations,
			String auctionTemporaryHash,
			List<String> orderedPhotoIds
			) throws Exception {

		RequestParams bodyData = new RequestParams();
		
		if (isNonEmptyString(desc))
			bodyData.put("description_update", desc);
		
		// Pickup location and coordinates are sent only for non-digital pickup-only listings,
		// under location_lat and location_lon rather than the names used when creating.
		if (!isDigital && isPickUpOnly) {
			if (isNonEmptyString(pickupLocation))
				bodyData.put("location", pickupLocation);
			if (!(pickupLatitude == 0 && pickupLongitude == 0) && (pickupLatitude >= -90 && pickupLatitude <= 90) && (pickupLongitude >= -180 && pickupLongitude <= 180)){
				bodyData.put("location_lat", String.format("%.6f", pickupLatitude));
				bodyData.put("location_lon", String.format("%.6f", pickupLongitude));
			}
		}

		bodyData = addShippingParams(bodyData, isDigital, isPickUpOnly, destinations);
		bodyData = addPhotoParams(bodyData, auctionTemporaryHash, orderedPhotoIds);
		
		return bodyData;
	}

	/**
	 * Handler for a single auction payload; the content URL is taken from the "Link" header.
	 */
	private static JsonHttpResponseHandler buildAuctionHandler(final AuctionResultHandler resultHandler) {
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
			public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
				GardetraUtils.logd(TAG, "onSuccess auction creation: " + responseObject);

				String contentUrl = null;
				// Uses the first header named Link, matched without case; with no such header the
				// content URL passed on is null.
				for (Header header : headers) {
					if (header.getName().equalsIgnoreCase("Link")) {
						contentUrl = GardetraUtils.getContentURL(header.getValue());
						break;
					}
				}

				AuctionSearchData auction = GardetraJSONParser.getGardetraObject(responseObject, null, AuctionSearchData.class);
				resultHandler.handleSuccess(auction, contentUrl);
			}

			@Override
			public void onHandleFailure(RequestError error) {
				GardetraUtils.logd(TAG, "onFailure auction creation: " + error);
				resultHandler.handleFailure(error.getMessage());
			}

			@Override
			public void onHandleValidationFailure(ValidationError error) {
				GardetraUtils.logd(TAG, "onFailure auction creation: " + error);
				resultHandler.handleFailure(error.getMessage());
			}
		};
	}


	// POST
	public static void createAuction(
			Context context,
			AuctionResultHandler resultHandler,
			String title,
			int categoryId,
			String desc,
			boolean isDigital,
			boolean isPickUpOnly,
			String pickupLocation,
			double pickupLatitude,
			double pickupLongitude,
			List<Map<String, String>> destinations,
			boolean isAutoRelist,
			BigInteger startingBid,
			BigInteger buyNowBid,
			int daysDuration,
			String auctionTemporaryHash,
			List<String> orderedPhotoIds,
			boolean isRelisting,
			String auctionType
			) throws Exception {

		String url = getBaseURL() + "/auctions";
		addHeadersWithAuth();

		RequestParams bodyData = buildListingParams(context, title, categoryId, desc, isDigital, isPickUpOnly,
				pickupLocation, pickupLatitude, pickupLongitude, destinations,
				isAutoRelist, startingBid, buyNowBid, daysDuration,
				auctionTemporaryHash, orderedPhotoIds, auctionType);
		// Only creation sends the relisting flag; edits and updates do not.
		bodyData.put("relisting", isRelisting ? "true" : "false");
		Map<String, String> include = new HashMap<String, String>();
		include.put("photos", "true");
		include.put("shipping", "true");
		include.put("current_user", "true");
		include.put("seller.fans_count", "true");
		include.put("seller.feedback", "true");
		bodyData.put("include", include);

		JsonHttpResponseHandler handler = buildAuctionHandler(resultHandler);
		client.post(context, url, bodyData, handler);
	}


	// PUT
	public static void editAuction(
			Context context,
			AuctionResultHandler resultHandler,
			int auctionId,
			String title,
			int categoryId,
			String desc,
			boolean isDigital,	
			boolean isPickUpOnly,
			String pickupLocation,
			double pickupLatitude,
			double pickupLongitude,
			List<Map<String, String>> destinations,
			boolean isAutoRelist,
			BigInteger startingBid,
			BigInteger buyNowBid,
    		int daysDuration,
			String auctionTemporaryHash,
			List<String> orderedPhotoIds,
			String auctionType
			) throws Exception {
		
		String url = getBaseURL() + "/auctions/" + auctionId;
		addHeadersWithAuth();

		RequestParams bodyData = buildListingParams(context, title, categoryId, desc, isDigital, isPickUpOnly,
				pickupLocation, pickupLatitude, pickupLongitude, destinations,
																	isAutoRelist, startingBid, buyNowBid, daysDuration,
																	auctionTemporaryHash, orderedPhotoIds, auctionType);
		Map<String, String> include = new HashMap<String, String>();
		include.put("photos", "true");
		include.put("shipping", "true");
		include.put("updates", "true");
		include.put("current_user", "true");
		include.put("seller.fans_count", "true");
		include.put("seller.feedback", "true");
		bodyData.put("include", include);

		
		JsonHttpResponseHandler handler = buildAuctionHandler(resultHandler);
		client.put(context, url, bodyData, handler);
	}


	// PUT
	public static void updateAuction(Context context,
			AuctionResultHandler resultHandler,
			int auctionId,
			String desc,
			boolean isDigital,	
			boolean isPickUpOnly,
			String pickupLocation,
			double pickupLatitude,
			double pickupLongitude,
			List<Map<String, String>> destinations,
			String auctionTemporaryHash,
			List<String> orderedPhotoIds
		) throws Exception {
		
		String url = getBaseURL() + "/auctions/" + auctionId;
		addHeadersWithAuth();

		RequestParams bodyData = buildListingUpdateParams(context, desc, isDigital, isPickUpOnly,
				pickupLocation, pickupLatitude, pickupLongitude, destinations,
				auctionTemporaryHash, orderedPhotoIds);
		
		
		// The handler is built before the params are finished; that is fine since it does not read
		// them.
		JsonHttpResponseHandler handler = buildAuctionHandler(resultHandler);
		Map<String, String> include = new HashMap<String, String>();
		include.put("photos", "true");
		include.put("shipping", "true");
		include.put("updates", "true");
		include.put("current_user", "true");
		include.put("seller.fans_count", "true");
		include.put("seller.feedback", "true");
		bodyData.put("include", include);
		client.put(context, url, bodyData, handler);
	}

	
	
	/**
	 * 
	 * Retrieve a specific auction. Requires auth
	 * 
	 * @param context
	 * @param resultHandler - accepts a {@link AuctionResultHandler}
	 * @param auctionId - id of auction to view
	 * 
	 * @throws Exception
	 */
	// GET
	public static void getAuction(Context context, AuctionResultHandler resultHandler, int auctionId) throws Exception {

		JsonHttpResponseHandler handler = buildAuctionHandler(resultHandler);

		String url = getBaseURL() + "/auctions/" + auctionId;
		
		addHeadersWithAuth();

		RequestParams requestParams = new RequestParams();
		
		Map<String, String> include = new HashMap<String, String>();
		include.put("photos", "true");
		include.put("shipping", "true");
		include.put("updates", "true");
		include.put("current_user", "true");
		include.put("seller.fans_count", "true");
		include.put("seller.feedback", "true");
		// Asks for up to 5 comments embedded with the auction, while the other flags ask for the
		// related parts.
		include.put("comments", "5");
		
		requestParams.put("include", include);

        client.get(context, url, requestParams, handler);
	}

	public static void bidAuction(Context context, final BidResultHandler resultHandler, int auctionId,
			int maxAmount) throws Exception {
		
		String url = getBaseURL() + "/auctions/" + auctionId + "/bid";
		
		addHeadersWithAuth();

		RequestParams bodyData = new RequestParams();
		// The auction id is sent both in the URL and in the body.
		bodyData.put("auction_id", "" + auctionId);
		bodyData.put("amount", "" + maxAmount);
		
		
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
			public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
				GardetraUtils.logd(TAG, "onSuccess bid: " + responseObject);
				
				BidData bid = GardetraJSONParser.getGardetraObject(responseObject, null, BidData.class);
    			resultHandler.handleSuccess(bid);
			}

			@Override
			public void onHandleFailure(RequestError error) {
				GardetraUtils.logd(TAG, "onFailure bid: " + error);
				resultHandler.handleFailure(error.getMessage());
			}
			
			@Override
			public void onHandleValidationFailure(ValidationError error) {
				GardetraUtils.logd(TAG, "onFailure bid: " + error);
				resultHandler.handleFailure(error.getMessage());
			}
			
		};
		client.post(context, url, bodyData, handler);
	}
	
	/**
	 * 
	 * Retrieve the comments for an auction
	 * 
	 * @param context
	 * 
	 * @throws Exception
	 */
	// GET
	public static void getAuctionComments(Context context, final CommentsResultHandler resultHandler, int auctionId,
			JSONObject previousData) throws Exception {
		String url = getBaseURL() + "/auctions/" + auctionId + "/comments";
		addHeadersWithAuth();

		RequestParams bodyData;
		
		if (previousData != null) {
			bodyData = new RequestParams();
			addToParams(bodyData, previousData);
		} else {
			bodyData = new RequestParams();
		}
		Map<String, String> include = new HashMap<String, String>();
		include.put("current_user", "true");
		bodyData.put("include", include);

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
			public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
				GardetraUtils.logd(TAG, "onSuccess auction comments: " + responseObject);
				// The paging values are read from metadata.pagination; nextUrl is the object
				// passed back later as previousData.
				int totalComments = GardetraJSONParser.getInt(responseObject, "metadata.pagination.total");
				int nextStart = GardetraJSONParser.getInt(responseObject, "metadata.pagination.next_total");
				int prevStart = GardetraJSONParser.getInt(responseObject, "metadata.pagination.previous_total");
				JSONObject nextUrl = GardetraJSONParser.getGardetraObject(responseObject, "metadata.pagination.next", JSONObject.class); 				
				CommentData[] comments = GardetraJSONParser.getArrayOfGardetraObject(responseObject, "results", CommentData.class);

    			resultHandler.handleSuccess(comments, totalComments, nextStart, prevStart, nextUrl);
			}

			// Only the general failure is logged here and the result handler is not told;
			// validation failures are not overridden in this handler.
			@Override
			public void onHandleFailure(RequestError error) {
				GardetraUtils.logd(TAG, "onFailure auction comments: " + error);
			}
		};
        client.get(context, url, bodyData, handler);
	}
	
	
	/**
	 * 
	 * Post a comment for an auction
	 * 
	 * @param context
	 * 
	 * @throws Exception
	 */
	// POST
	public static void postAuctionComment(Context context, final CommentResultHandler resultHandler, int auctionId,
			String comment) throws Exception {
		String url = getBaseURL() + "/auctions/" + auctionId + "/comments";
		addHeadersWithAuth();

		RequestParams bodyData = new RequestParams();
		bodyData.put("comment", comment);
		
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
			public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
				GardetraUtils.logd(TAG, "onSuccess post comment: " + responseObject);
				// The comment stat is counted before parsing, so it is recorded even if the parsed
				// comment is null.
				GardetraStatsManager.getInstance().addStatCommentSuccess();

				CommentData comment = GardetraJSONParser.getGardetraObject(responseObject, null, CommentData.class);
    			resultHandler.handleSuccess(comment);
			}

			@Override
			public void onHandleFailure(RequestError error) {
				GardetraUtils.logd(TAG, "onFailure post comment: " + error);
				resultHandler.handleFailure(error.getMessage());
			}
			
			@Override
			public void onHandleValidationFailure(ValidationError error) {
				GardetraUtils.logd(TAG, "onFailure post comment: " + error);
				resultHandler.handleFailure(error.getMessage());
			}
		};
		client.post(context, url, bodyData, handler);
	}
	
	
	/**
	 * 
	 * Post a comment for an existing comment
	 * 
	 * @param context
	 * 
	 * @throws Exception
	 */
	// POST
	public static void postAuctionCommentReply(Context context, final CommentResultHandler resultHandler, int commentId,
			String comment) throws Exception {
		String url = getBaseURL() + "/comments";
		addHeadersWithAuth();

		RequestParams bodyData = new RequestParams();
		bodyData.put("comment_id", "" + commentId);
		bodyData.put("comment", comment);
		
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
			public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
				GardetraUtils.logd(TAG, "onSuccess post comment: " + responseObject);
				GardetraStatsManager.getInstance().addStatCommentSuccess();

				CommentData comment = GardetraJSONParser.getGardetraObject(responseObject, null, CommentData.class);
    			resultHandler.handleSuccess(comment);
			}

			@Override
			public void onHandleFailure(RequestError error) {
				GardetraUtils.logd(TAG, "onFailure post comment: " + error);
				resultHandler.handleFailure(error.getMessage());
			}
			
			@Override
			public void onHandleValidationFailure(ValidationError error) {
				GardetraUtils.logd(TAG, "onFailure post comment: " + error);
				resultHandler.handleFailure(error.getMessage());
			}
		};
		client.post(context, url, bodyData, handler);
	}
	
	
	/**
	 * 
	 * Watch an auction
	 * 
	 * @param context
	 * 
	 * @throws Exception
	 */
	// PUT
	public static void watchAuction(Context context, final DefaultResponseHandler resultHandler, int auctionId) throws Exception {
		String url = getBaseURL() + "/auctions/" + auctionId + "/watch";
		addHeadersWithAuth();

		RequestParams bodyData = new RequestParams();
		
        JsonHttpResponseHandler handler = buildDefaultResponseHandler(resultHandler);
        client.put(context, url, bodyData, handler);
	}
	
	
	/**
	 * 
	 * UN-watch an auction
	 * 
	 * @param context
	 * 
	 * @throws Exception
	 */
	// DELETE
	public static void unwatchAuction(Context context, final DefaultResponseHandler resultHandler, int auctionId) throws Exception {
		String url = getBaseURL() + "/auctions/" + auctionId + "/watch";
		addHeadersWithAuth();

        JsonHttpResponseHandler handler = buildDefaultResponseHandler(resultHandler);
        // The delete carries no params, only the URL and the headers set above.
        client.delete(context, url, handler);
	}
	
	
	/**
	 * 
	 * Flag an auction
	 * 
	 * @param context
	 * 
	 * @throws Exception
	 */
	// POST
	public static void flagAuction(Context context, final DefaultResponseHandler resultHandler, int auctionId,
			String flagType) throws Exception {
		String url = getBaseURL() + "/auctions/" + auctionId + "/flags";
		addHeadersWithAuth();

		RequestParams bodyData = new RequestParams();
		bodyData.put("reason", flagType);
		
        JsonHttpResponseHandler handler = buildDefaultResponseHandler(resultHandler);
        client.post(context, url, bodyData, handler);
	}
	
}

/*
 * Holds one auction listing, built from a JSON response or rebuilt from a Parcel passed between
 * Android components. The JSON constructor reads each field through GardetraJSONParser using the
 * key constants, puts empty arrays in place of missing ones, and works out several flags from
 * other values. The Parcel constructor and writeToParcel handle the same fields in the same order,
 * so any field added to one must be added to the other at the same position. Nested values such as
 * Money, StartBidData and GinData are parceled as their own Parcelables, and isClosedByEndTime
 * checks endTime against the current clock.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import java.math.BigInteger;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Gardetra auction search data model.
 */
public class AuctionSearchData extends GardetraDataModel {
  /**
   * Comes from the checkout.price path, not from any of the bid fields.
   */
  public int price;
  public int auctionId;
  public String title;
  public String description;
  public int bidCount;
  public Money currentBid;
  public Date currentBidTime;
  public String bidderLogin;
  public String sellerLogin;
  public Money biddingMinBid;
  /**
   * Set only when current_user.bidding is an object in the JSON; every other JSON case leaves it
   * null.
   */
  public Money maxBid;
  public Date endTime;
  public Date startTime;
  public boolean isClosed;
  public boolean isUsedGIN;
  /**
   * Not read from a key of its own: the JSON constructor sets it to true only when type is exactly
   * "auction", but it is still parceled as a separate field.
   */
  public boolean isOfferBid;
  public boolean isFanned;
  public boolean isBidding;
  public boolean isHighestBidder;
  public boolean isOutbid;
  public boolean isWatching;
  public boolean isFlagged;
  public boolean isFlaggable;
  /**
   * Worked out from ginAmount rather than read: true only for a fractional amount above zero, so
   * an amount of 0 or a missing amount gives false.
   */
  public boolean isOfferGIN;
  public boolean isActiveGIN;
  public boolean isDigitalDelivery;
  public boolean isLocalPickup;
  public boolean isEditable;
  public boolean isUpdatable;
  public boolean isDeletable;
  public boolean isAutoRelist;
  public boolean isBold;
  public boolean isPremium;
  public String type;
  public String sellerThumbUrl;
  public String bidderThumbUrl;
  public int sellerId;
  public int sellerFanCount;
  public int sellerPropsLevel;
  public int watcherCount;
  public int commentCount;
  public int sellerFeedbackCount;
  public int sellerPositiveFeedbackPercentage;
  public int bidderId;
  public Money ginAmount;
  public int nDays;
  /**
   * Every constructor assigns this, and writeToParcel calls getStateDescription on it, so it needs
   * a value whenever the object is parceled.
   */
  public PostAuctionData.PostAuctionState postAuctionState;
  public String locationName;
  /**
   * Latitude and longitude stay as the strings received; no number parsing happens here.
   */
  public String locationLatitude;
  public String locationLongitude;

  public String fulfillerName;
  public String fulfillerLogoURL;

  /**
   * The JSON and default constructors put an empty array here in place of null for images,
   * updates, categoryPath and shippings, because writeToParcel reads .length on each of them.
   */
  public GardetraImageData[] images;
  public AuctionUpdateData[] updates;
  public GardetraCategory[] categoryPath;
  public AuctionShippingCost[] shippings;
  /**
   * Unlike the four arrays above, this one can be null. A null array and an empty array both
   * parcel as a count of 0, and both read back as null.
   */
  public CommentData[] comments;

  public String biddingLimitationType;
  public String biddingLimitationTitle;
  public String biddingLimitationMsg;

  public StartBidData startBidData;
  public GinData ginData;
  
  /**
   * Copied as-is from currency_type without being checked against the constants below, so it can
   * be null or any other string.
   */
  public String currencyType;

  public static final String CURRENCY_TYPE_CREDITS = "credits";
  public static final String CURRENCY_TYPE_INK = "ink";
  public static final String CURRENCY_TYPE_POINTS = "points";

  /**
   * Creator class for parcel usage
   */
  public static final Parcelable.Creator<AuctionSearchData> CREATOR = new Parcelable.Creator<AuctionSearchData>() {
    // Hands off to the Parcel constructor, which only works if it reads fields in the order
    // writeToParcel writes them.
    public AuctionSearchData createFromParcel(Parcel source) {
      return new AuctionSearchData(source);
    }

    public AuctionSearchData[] newArray(int size) {
      return new AuctionSearchData[size];
    }
  };

  /**
   * These keys are passed to GardetraJSONParser exactly as written; most are dotted, naming nested
   * objects, such as current_bid, then bidder, then id.
   */
  private static final String kAuctionId = "id";
  private static final String kBidderId = "current_bid.bidder.id";
  private static final String kSellerId = "seller.id";
  private static final String kBidderLogin = "current_bid.bidder.login";
  private static final String kCurrentBid = "current_bid.amount";
  private static final String kCurrentBidTime = "current_bid.created_at";
  private static final String kMinBid = "current_user.min_bid";
  private static final String kIsUsedGIN = "current_bid.get_it_now";
  private static final String kIsFanned = "current_user.fan";
  /**
   * Read with getMap, not getBoolean: an object at this path marks the user as bidding, and the
   * two keys below look inside that same object.
   */
  private static final String kIsBidding = "current_user.bidding";
  private static final String kIsHighestBidder = "current_user.bidding.highest";
  private static final String kIsOutbid = "current_user.bidding.outbid";
  private static final String kIsWatching = "current_user.watching";
  private static final String kIsFlagged = "current_user.flagged";
  private static final String kIsFlaggable = "current_user.flaggable";
  private static final String kBidderThumbUrl = "current_bid.bidder.image_url";
  private static final String kNumBids = "bids_count";
  private static final String kTitle = "title";
  private static final String kImages = "photos";
  private static final String kDescription = "description";
  private static final String kCategoryPath = "category_path";
  private static final String kUpdates = "updates";
  private static final String kShippingDestinations = "shipping.destinations";
  private static final String kIsLocalPickup = "shipping.local_pickup";
  private static final String kIsDigitalDelivery = "shipping.digital";
  private static final String kIsEditable = "current_user.editable";
  private static final String kIsUpdatable = "current_user.updatable";
  private static final String kIsDeletable = "current_user.deletable";
  private static final String kIsAutoRelist = "auto_relist";
  private static final String kIsBold = "enhancements.bold";
  private static final String kIsPremium = "enhancements.premium";
  private static final String kEndTime = "end_time";
  private static final String kStartTime = "start_time";
  private static final String kIsClosed = "closed";
  private static final String kSellerThumbUrl = "seller.image_url";
  private static final String kSellerLogin = "seller.login";
  private static final String kNumSellerFans = "seller.fans_count";
  private static final String kSellerPropsLevel = "seller.props_level";
  private static final String kNumWatchers = "watchers_count";
  private static final String kNumComments = "comments_count";
  private static final String kComments = "comments";
  private static final String kGINAmount = "get_it_now.amount";
  private static final String kIsActiveGIN = "get_it_now.active";
  private static final String kNumDays = "num_days";

  private static final String kLocationName = "location.name";
  private static final String kLocationLatitude = "location.latitude";
  private static final String kLocationLongitude = "location.longitude";
  private static final String kPrice = "checkout.price";
  private static final String kType = "type";
  private static final String kStartBidData = "start_bid";
  /**
   * This shares the get_it_now prefix with the GIN amount and active keys; here the whole object
   * is handed to GinData.
   */
  private static final String kGetItNowData = "get_it_now";
  private static final String kPostAuctionState = "post_auction.state";
  private static final String kCurrencyType = "currency_type";

  private static final String kBiddingLimitationType = "current_user.bidding_limitation.type";
  private static final String kBiddingLimitationTitle = "current_user.bidding_limitation.title";
  private static final String kBiddingLimitationMsg = "current_user.bidding_limitation.message";

  private static final String kFulfillerName = "fulfiller.name";
  private static final String kFulfillerImageURL = "fulfiller.image_url";

  /**
   * Constructor using JSON data object.
   */
  public AuctionSearchData(JSONObject jsonData) {
    // Plain fields come straight from the parser. Arrays, Money values, dates and the post-auction
    // state each get their own null handling below.
    price = GardetraJSONParser.getInt(jsonData, kPrice);
    auctionId = GardetraJSONParser.getInt(jsonData, kAuctionId);
    title = GardetraJSONParser.getString(jsonData, kTitle);
    description = GardetraJSONParser.getString(jsonData, kDescription);
    categoryPath = GardetraJSONParser.getArrayOfGardetraObject(jsonData, kCategoryPath, GardetraCategory.class);
    images = GardetraJSONParser.getArrayOfGardetraObject(jsonData, kImages, GardetraImageData.class);
    updates = GardetraJSONParser.getArrayOfGardetraObject(jsonData, kUpdates, AuctionUpdateData.class);

    // A missing array comes back null from the parser at this point. Putting an empty array in its
    // place keeps writeToParcel's .length calls valid.
    if (categoryPath == null)
      categoryPath = new GardetraCategory[0];
    if (images == null)
      images = new GardetraImageData[0];
    if (updates == null)
      updates = new AuctionUpdateData[0];

    locationName = GardetraJSONParser.getString(jsonData, kLocationName);
    locationLatitude = GardetraJSONParser.getString(jsonData, kLocationLatitude);
    locationLongitude = GardetraJSONParser.getString(jsonData, kLocationLongitude);

    startTime = GardetraJSONParser.getDate(jsonData, kStartTime);
    endTime = GardetraJSONParser.getDate(jsonData, kEndTime);
    nDays = GardetraJSONParser.getInt(jsonData, kNumDays);
    isClosed = GardetraJSONParser.getBoolean(jsonData, kIsClosed);
    isAutoRelist = GardetraJSONParser.getBoolean(jsonData, kIsAutoRelist);

    isEditable = GardetraJSONParser.getBoolean(jsonData, kIsEditable);
    isUpdatable = GardetraJSONParser.getBoolean(jsonData, kIsUpdatable);
    isDeletable = GardetraJSONParser.getBoolean(jsonData, kIsDeletable);

    isBold = GardetraJSONParser.getBoolean(jsonData, kIsBold);
    isPremium = GardetraJSONParser.getBoolean(jsonData, kIsPremium);
    isDigitalDelivery = GardetraJSONParser.getBoolean(jsonData, kIsDigitalDelivery);
    isLocalPickup = GardetraJSONParser.getBoolean(jsonData, kIsLocalPickup);
    shippings = GardetraJSONParser.getArrayOfGardetraObject(jsonData, kShippingDestinations, AuctionShippingCost.class);
    if (shippings == null)
      shippings = new AuctionShippingCost[0];

    sellerId = GardetraJSONParser.getInt(jsonData, kSellerId);
    sellerLogin = GardetraJSONParser.getString(jsonData, kSellerLogin);
    sellerThumbUrl = GardetraJSONParser.getString(jsonData, kSellerThumbUrl);
    sellerFanCount = GardetraJSONParser.getInt(jsonData, kNumSellerFans);
    // These two paths are written inline rather than as key constants, but they are read the same
    // way.
    sellerFeedbackCount = GardetraJSONParser.getInt(jsonData, "seller.seller_feedbacks_count");
    sellerPositiveFeedbackPercentage = GardetraJSONParser.getInt(jsonData, "seller.positive_seller_feedback_percentage");
    bidderId = GardetraJSONParser.getInt(jsonData, kBidderId);
    bidderLogin = GardetraJSONParser.getString(jsonData, kBidderLogin);
    bidderThumbUrl = GardetraJSONParser.getString(jsonData, kBidderThumbUrl);

    sellerPropsLevel = GardetraJSONParser.getInt(jsonData, kSellerPropsLevel);

    fulfillerName = GardetraJSONParser.getString(jsonData, kFulfillerName);
    fulfillerLogoURL = GardetraJSONParser.getString(jsonData, kFulfillerImageURL);

    isUsedGIN = GardetraJSONParser.getBoolean(jsonData, kIsUsedGIN);
    currentBid = GardetraJSONParser.getGardetraObject(jsonData, kCurrentBid, Money.class);
    currentBidTime = GardetraJSONParser.getDate(jsonData, kCurrentBidTime);
    biddingMinBid = GardetraJSONParser.getGardetraObject(jsonData, kMinBid, Money.class);
    bidCount = GardetraJSONParser.getInt(jsonData, kNumBids);

    ginAmount = GardetraJSONParser.getGardetraObject(jsonData, kGINAmount, Money.class);
    // Worked example: a fractional amount of 500 gives true, while 0 or a missing
    // get_it_now.amount gives false. The null check comes first so getFractional is never called
    // on null.
    isOfferGIN = ginAmount != null && ginAmount.getFractional().compareTo(BigInteger.ZERO) > 0;
    isActiveGIN = GardetraJSONParser.getBoolean(jsonData, kIsActiveGIN);

    type = GardetraJSONParser.getString(jsonData, kType);
    // Uses type.equals only after the null check, so a missing type gives false.
    isOfferBid = type != null && type.equals("auction");

    startBidData = GardetraJSONParser.getGardetraObject(jsonData, kStartBidData, StartBidData.class);
    // GinData is built from the whole get_it_now object, even though two of its fields were
    // already read above through their own paths.
    ginData = GardetraJSONParser.getGardetraObject(jsonData, kGetItNowData, GinData.class);

    isWatching = GardetraJSONParser.getBoolean(jsonData, kIsWatching);

    isFlagged = GardetraJSONParser.getBoolean(jsonData, kIsFlagged);
    isFlaggable = GardetraJSONParser.getBoolean(jsonData, kIsFlaggable);

    isFanned = GardetraJSONParser.getBoolean(jsonData, kIsFanned);
    // If the bidding object is missing, all four related fields are reset together, so
    // isHighestBidder, isOutbid and maxBid only carry values while isBidding is true.
    if (GardetraJSONParser.getMap(jsonData, kIsBidding) != null) {
      isBidding = true;
      isHighestBidder = GardetraJSONParser.getBoolean(jsonData, kIsHighestBidder);
      maxBid = GardetraJSONParser.getGardetraObject(jsonData, "current_user.bidding.max_bid", Money.class);
      isOutbid = GardetraJSONParser.getBoolean(jsonData, kIsOutbid);
    } else {
      isBidding = false;
      isHighestBidder = false;
      maxBid = null;
      isOutbid = false;
    }

    watcherCount = GardetraJSONParser.getInt(jsonData, kNumWatchers);
    commentCount = GardetraJSONParser.getInt(jsonData, kNumComments);

    // No empty-array replacement here: a missing comments list leaves the field null, which
    // writeToParcel accepts.
    comments = GardetraJSONParser.getArrayOfGardetraObject(jsonData, kComments, CommentData.class);

    biddingLimitationType = GardetraJSONParser.getString(jsonData, kBiddingLimitationType);
    biddingLimitationTitle = GardetraJSONParser.getString(jsonData, kBiddingLimitationTitle);
    biddingLimitationMsg = GardetraJSONParser.getString(jsonData, kBiddingLimitationMsg);

    String postAuctionStateString = GardetraJSONParser.getString(jsonData, kPostAuctionState);
    if (postAuctionStateString != null)
      postAuctionStateString = postAuctionStateString.toLowerCase(Locale.US);
    // A missing state is looked up as the empty string, so getStateFromDescription always gets a
    // non-null argument.
    postAuctionState = PostAuctionData.PostAuctionState.getStateFromDescription(postAuctionStateString != null ?
        postAuctionStateString : "");
    
    currencyType = GardetraJSONParser.getString(jsonData, kCurrencyType);
  }

  /**
   * Default/void constructor
   */
  public AuctionSearchData() {
    // Sets strings to "" and the four arrays to empty so the object can be parceled at once; the
    // Money fields, dates, type, thumbnails, comments and currencyType stay null.
    title = "";
    description = "";
    categoryPath = new GardetraCategory[0];
    images = new GardetraImageData[0];
    updates = new AuctionUpdateData[0];
    locationName = "";
    locationLatitude = "";
    locationLongitude = "";
    isDigitalDelivery = false;
    isLocalPickup = false;
    shippings = new AuctionShippingCost[0];
    sellerLogin = "";
    bidderLogin = "";
    fulfillerName = "";
    fulfillerLogoURL = "";
    biddingLimitationType = "";
    biddingLimitationTitle = "";
    biddingLimitationMsg = "";
    // Gives writeToParcel a state whose getStateDescription it can call.
    postAuctionState = PostAuctionData.PostAuctionState.PostAuctionStateUnknown;
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them; moving a single read shifts every
   * field after it.
   */
  public AuctionSearchData(Parcel source) {
    price = source.readInt();
    auctionId = source.readInt();
    title = source.readString();
    description = source.readString();
    // Each array is preceded by its own count, which sizes the array before readTypedArray fills
    // it.
    categoryPath = new GardetraCategory[source.readInt()];
    source.readTypedArray(categoryPath, GardetraCategory.CREATOR);
    images = new GardetraImageData[source.readInt()];
    source.readTypedArray(images, GardetraImageData.CREATOR);
    updates = new AuctionUpdateData[source.readInt()];
    source.readTypedArray(updates, AuctionUpdateData.CREATOR);
    locationName = source.readString();
    locationLatitude = source.readString();
    locationLongitude = source.readString();

    // A stored value of 0 stands for a missing date, matching how writeToParcel encodes a null
    // Date.
    long startTimeMillis = source.readLong();
    startTime = startTimeMillis == 0 ? null : new Date(startTimeMillis);

    long endTimeMillis = source.readLong();
    endTime = endTimeMillis == 0 ? null : new Date(endTimeMillis);

    nDays = source.readInt();
    // Booleans travel as ints; only 1 reads back as true.
    isClosed = source.readInt() == 1;
    isAutoRelist = source.readInt() == 1;

    isEditable = source.readInt() == 1;
    isUpdatable = source.readInt() == 1;
    isDeletable = source.readInt() == 1;

    isBold = source.readInt() == 1;
    isPremium = source.readInt() == 1;

    isDigitalDelivery = source.readInt() == 1;
    isLocalPickup = source.readInt() == 1;
    shippings = new AuctionShippingCost[source.readInt()];
    source.readTypedArray(shippings, AuctionShippingCost.CREATOR);
    sellerId = source.readInt();
    sellerLogin = source.readString();
    sellerThumbUrl = source.readString();
    sellerFanCount = source.readInt();
    sellerFeedbackCount = source.readInt();
    sellerPositiveFeedbackPercentage = source.readInt();
    bidderId = source.readInt();
    bidderLogin = source.readString();
    bidderThumbUrl = source.readString();

    sellerPropsLevel = source.readInt();

    fulfillerName = source.readString();
    fulfillerLogoURL = source.readString();

    isUsedGIN = source.readInt() == 1;

    isOfferBid = source.readInt() == 1;
    // Each nested Parcelable is read with its own class's loader; a null written by
    // writeParcelable reads back as null.
    currentBid = source.readParcelable(Money.class.getClassLoader());

    long currentBidTimeMillis = source.readLong();
    currentBidTime = currentBidTimeMillis == 0 ? null : new Date(currentBidTimeMillis);

    biddingMinBid = source.readParcelable(Money.class.getClassLoader());
    bidCount = source.readInt();

    isOfferGIN = source.readInt() == 1;
    isActiveGIN = source.readInt() == 1;
    ginAmount = source.readParcelable(Money.class.getClassLoader());

    type = source.readString();
    startBidData = source.readParcelable(StartBidData.class.getClassLoader());
    ginData = source.readParcelable(GinData.class.getClassLoader());

    isWatching = source.readInt() == 1;

    isFlagged = source.readInt() == 1;
    isFlaggable = source.readInt() == 1;

    isFanned = source.readInt() == 1;
    isBidding = source.readInt() == 1;
    isHighestBidder = source.readInt() == 1;
    maxBid = source.readParcelable(Money.class.getClassLoader());
    isOutbid = source.readInt() == 1;

    watcherCount = source.readInt();
    commentCount = source.readInt();

    // A count of 0 leaves comments null instead of making an empty array.
    int arrayLength = source.readInt();
    if (arrayLength == 0)
      comments = null;
    else {
      comments = new CommentData[arrayLength];
      source.readTypedArray(comments, CommentData.CREATOR);
    }

    biddingLimitationType = source.readString();
    biddingLimitationTitle = source.readString();
    biddingLimitationMsg = source.readString();

    String postAuctionStateString = source.readString();
    // toLowerCase is called directly here, so this read relies on a non-null description having
    // been written.
    postAuctionState = PostAuctionData.PostAuctionState.getStateFromDescription(postAuctionStateString.toLowerCase(Locale.US));
    
    currencyType = source.readString();
  }

  /**
   * True once endTime is at or before now; for example, an endTime one second in the past makes
   * compareTo return a negative value, so the result is true. endTime must be set, because
   * compareTo is called on it directly.
   */
  public boolean isClosedByEndTime() {
    Date currentTime = new Date();
    return endTime.compareTo(currentTime) <= 0;
  }

  @Override
  public int describeContents() {
    // 0 means this Parcelable holds no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Field order here sets the wire layout that the Parcel constructor reads back, one field at a
    // time.
    dest.writeInt(price);
    dest.writeInt(auctionId);
    dest.writeString(title);
    dest.writeString(description);
    // The count written before each typed array tells the reader how big an array to allocate.
    dest.writeInt(categoryPath.length);
    dest.writeTypedArray(categoryPath, flags);
    dest.writeInt(images.length);
    dest.writeTypedArray(images, flags);
    dest.writeInt(updates.length);
    dest.writeTypedArray(updates, flags);
    dest.writeString(locationName);
    dest.writeString(locationLatitude);
    dest.writeString(locationLongitude);
    // Null dates are written as 0, which the reader turns back into null.
    dest.writeLong(startTime == null ? 0 : startTime.getTime());
    dest.writeLong(endTime == null ? 0 : endTime.getTime());
    dest.writeInt(nDays);
    dest.writeInt(isClosed ? 1 : 0);
    dest.writeInt(isAutoRelist ? 1 : 0);

    dest.writeInt(isEditable ? 1 : 0);
    dest.writeInt(isUpdatable ? 1 : 0);
    dest.writeInt(isDeletable ? 1 : 0);

    dest.writeInt(isBold ? 1 : 0);
    dest.writeInt(isPremium ? 1 : 0);

    dest.writeInt(isDigitalDelivery ? 1 : 0);
    dest.writeInt(isLocalPickup ? 1 : 0);
    dest.writeInt(shippings.length);
    dest.writeTypedArray(shippings, flags);
    dest.writeInt(sellerId);
    dest.writeString(sellerLogin);
    dest.writeString(sellerThumbUrl);
    dest.writeInt(sellerFanCount);
    dest.writeInt(sellerFeedbackCount);
    dest.writeInt(sellerPositiveFeedbackPercentage);
    dest.writeInt(bidderId);
    dest.writeString(bidderLogin);
    dest.writeString(bidderThumbUrl);
    dest.writeInt(sellerPropsLevel);

    dest.writeString(fulfillerName);
    dest.writeString(fulfillerLogoURL);

    dest.writeInt(isUsedGIN ? 1 : 0);

    dest.writeInt(isOfferBid ? 1 : 0);
    // writeParcelable also accepts null Money, StartBidData and GinData values, so these fields
    // need no null checks here.
    dest.writeParcelable(currentBid, flags);
    dest.writeLong(currentBidTime != null ? currentBidTime.getTime() : 0);
    dest.writeParcelable(biddingMinBid, flags);
    dest.writeInt(bidCount);

    dest.writeInt(isOfferGIN ? 1 : 0);
    dest.writeInt(isActiveGIN ? 1 : 0);
    dest.writeParcelable(ginAmount, flags);

    dest.writeString(type);
    dest.writeParcelable(startBidData, flags);
    dest.writeParcelable(ginData, flags);

    dest.writeInt(isWatching ? 1 : 0);

    dest.writeInt(isFlagged ? 1 : 0);
    dest.writeInt(isFlaggable ? 1 : 0);

    dest.writeInt(isFanned ? 1 : 0);
    dest.writeInt(isBidding ? 1 : 0);
    dest.writeInt(isHighestBidder ? 1 : 0);
    dest.writeParcelable(maxBid, flags);
    dest.writeInt(isOutbid ? 1 : 0);
    dest.writeInt(watcherCount);

    dest.writeInt(commentCount);
    // A null array and an empty array are written the same way, as the count 0 with no array after
    // it.
    if (comments == null || comments.length == 0) {
      dest.writeInt(0);
    } else {
      dest.writeInt(comments.length);
      dest.writeTypedArray(comments, flags);
    }

    dest.writeString(biddingLimitationType);
    dest.writeString(biddingLimitationTitle);
    dest.writeString(biddingLimitationMsg);
    // The state is written as its description and mapped back to a state by
    // getStateFromDescription when read.
    dest.writeString(postAuctionState.getStateDescription());
    dest.writeString(currencyType);
  }
}

/*
 * Holds the post-auction state of one auction and the actions open to the current user, built
 * either from a server JSON object or from an Android Parcel, and written back to a Parcel. The
 * JSON constructor reads each field through GardetraJSONParser using dotted key paths, mostly
 * under state_data and activities. The state and delivery method strings are lowercased and mapped
 * to enum constants, and anything unmatched becomes the matching Unknown constant. writeToParcel
 * and the Parcel constructor must keep exactly the same field order, because a Parcel is read back
 * by position with no keys. The checkout data, activities object and payment due date are private
 * and are read through getters.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;
import com.gardetra.api.model.auctionpurchase.CheckoutData;
import com.gardetra.api.model.auctionpurchase.PostAuctionActivities;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class PostAuctionData extends GardetraDataModel {

    // public enums
    public enum DeliveryType {
        /**
         * Fallback constant that getTypeFromDescription returns whenever the description is null
         * or matches no other constant.
         */
        DeliveryTypeUnknown(""),
        DeliveryTypeDigital("digital"),
        DeliveryTypeShipping("shipping"),
        DeliveryTypeLocalPickup("local_pickup");

        /**
         * Built on the first lookup, not in a static block, and reused by every later call.
         */
        private static Map<String, DeliveryType> typeMapping;

        /**
         * Finds the constant by exact, case-sensitive lookup, so callers lowercase the string
         * first. For example, "local_pickup" gives DeliveryTypeLocalPickup, while null or "pickup"
         * give DeliveryTypeUnknown.
         */
        public static DeliveryType getTypeFromDescription(String description) {
            if (typeMapping == null) {
                initMapping();
            }

            DeliveryType ret;
            if (description != null) {
                // A null description skips the map entirely and goes straight to the fallback in
                // the else branch.
                ret = typeMapping.get(description);
            }
            else {
                ret = DeliveryTypeUnknown;
            }

            // HashMap.get returns null for a string with no entry, so this second check turns
            // unmatched strings into DeliveryTypeUnknown as well, and the method never returns
            // null.
            if (ret == null) {
                ret = DeliveryTypeUnknown;
            }

            return ret;
        }

        /**
         * Keys each constant by its description, the same string writeToParcel writes, so looking
         * up a written value returns the original constant.
         */
        private static void initMapping() {
            typeMapping = new HashMap<>();
            for (DeliveryType type : DeliveryType.values()) {
                typeMapping.put(type.type, type);
            }
        }

        /**
         * Wire string exchanged with the server and also the value stored in a Parcel for this
         * constant.
         */
        private String type;
        DeliveryType(String theType) {
            type = theType;
        }

        public String getTypeDescription() {
            return type;
        }

    }

    /**
     * Buyer-side and seller-side states share one enum, and the prefix of each description shows
     * the side. Lookup works as in DeliveryType, with PostAuctionStateUnknown as the fallback.
     */
    public enum PostAuctionState {
        PostAuctionStateUnknown(""),
        PostAuctionStateBuyerSendInfo("buyer_send_info"),
        PostAuctionStateBuyerMeetupRequested("buyer_meetup_requested"),
        PostAuctionStateBuyerAwaitingDelivery("buyer_awaiting_delivery"),
        PostAuctionStateBuyerReceived("buyer_received"),
        PostAuctionStateBuyerRefundRequested("buyer_refund_requested"),
        PostAuctionStateBuyerDisputeCompleted("buyer_dispute_completed"),
        PostAuctionStateBuyerClosed("buyer_closed"),
        PostAuctionStateBuyerPaymentDue("buyer_payment_due"),
        PostAuctionStateBuyerPaymentPastDue("buyer_payment_past_due"),
        PostAuctionStateBuyerCanceled("buyer_canceled"),
        PostAuctionStateSellerUnsold("seller_unsold"),
        PostAuctionStateSellerRequestInfo("seller_request_info"),
        PostAuctionStateSellerMeetupRequested("seller_meetup_requested"),
        PostAuctionStateSellerInfoProvided("seller_info_provided"),
        PostAuctionStateSellerSent("seller_sent"),
        PostAuctionStateSellerRefundRequested("seller_refund_requested"),
        PostAuctionStateSellerDisputing("seller_disputing"),
        PostAuctionStateSellerDisputeCompleted("seller_dispute_completed"),
        PostAuctionStateSellerClosed("seller_closed"),
        PostAuctionStateSellerAwaitingPayment("seller_awaiting_payment"),
        PostAuctionStateSellerPaymentPastDue("seller_payment_past_due"),
        PostAuctionStateSellerCanceled("seller_canceled");

        private static Map<String, PostAuctionState> stateMapping;

        /**
         * Uses the same two-step fallback as DeliveryType: null skips the lookup, and a miss such
         * as "seller_shipped" also yields PostAuctionStateUnknown, so callers never get null.
         */
        public static PostAuctionState getStateFromDescription(String description) {
            if (stateMapping == null) {
                initMapping();
            }

            PostAuctionState ret;
            if (description != null) {
                ret = stateMapping.get(description);
            }
            else {
                ret = PostAuctionStateUnknown;
            }

            if (ret == null) {
                ret = PostAuctionStateUnknown;
            }

            return ret;
        }

        /**
         * Filled once from values(), so every constant, including PostAuctionStateUnknown, is
         * reachable by its own description.
         */
        private static void initMapping() {
            stateMapping = new HashMap<>();
            for (PostAuctionState state : PostAuctionState.values()) {
                stateMapping.put(state.state, state);
            }
        }

        private String state;
        PostAuctionState(String theState) {
            state = theState;
        }

        public String getStateDescription() {
            return state;
        }
    }

    /**
     * Expected values of mShippingLabelState. The field keeps the raw server string and is never
     * checked against these constants here.
     */
    public static final String SHIPPING_LABEL_STATE_UNAVAILABLE = "unavailable";
    public static final String SHIPPING_LABEL_STATE_AVAILABLE = "available";
    public static final String SHIPPING_LABEL_STATE_DISABLE = "disabled";

    // json keys
    private static final String kState = "state";
    /**
     * Dotted keys are paths into nested JSON objects, resolved by GardetraJSONParser. For example,
     * "state_data.delivery_method" is delivery_method inside state_data.
     */
    private static final String kDeliveryMethod = "state_data.delivery_method";
    private static final String kIsShippingOnly = "state_data.shipping_only";
    private static final String kAvailableShippingAddresses = "state_data.shipping_addresses";
    private static final String kAvailableMeetupAddresses = "state_data.meetup_addresses";
    private static final String kAvailablePhoneNumbers = "state_data.phone_numbers";
    private static final String kIsCanCancelShipping = "state_data.can_cancel_shipping";
    private static final String kIsCanChangeShipping = "state_data.can_change_shipping";
    private static final String kIsCanSelectLocalPickup = "state_data.can_pickup";
    private static final String kIsCanCancelLocalPickup = "state_data.can_cancel_pickup";
    private static final String kIsCanChangeMeetupInfo = "state_data.can_change_meetup_info";
    private static final String kSelectedShippingAddress = "state_data.shipping_address";
    private static final String kSelectedMeetupAddress = "state_data.meetup_address";
    private static final String kSelectedMeetupPhoneNumber = "state_data.phone_number";
    private static final String kShippingLabelPdfUrl = "state_data.shipping_label.pdf_url";
    private static final String kShippingLabelState = "state_data.shipping_label_state";
    private static final String kTrackingCarrier = "state_data.tracking_info.carrier";
    private static final String kTrackingNumber = "state_data.tracking_info.number";
    private static final String kTrackingUrl = "state_data.tracking_info.link";
    private static final String kIsSellerSent = "state_data.seller_sent";
    private static final String kIsBuyerReceived = "state_data.buyer_received";
    private static final String kIsCanRefund = "state_data.can_refund";
    private static final String kCannotRefundMessage = "state_data.cannot_refund_text";
    private static final String kPrecomposedMessage = "state_data.precomposed_message";
    private static final String kDispute = "state_data.dispute";
    private static final String kAllowNegativeFeedback = "state_data.feedbacks.can_leave_negative_feedback";
    private static final String kActivitiesRead = "activities.read";
    /**
     * The constructor reads this key twice, once as an array of GenericMessageData and once as a
     * single PostAuctionActivities object. The activities.* keys below read values from inside it.
     */
    private static final String kActivities = "activities";
    private static final String kConversationId = "conversation.id";
    private static final String kActivitiesCount = "activities_count";
    private static final String kBuyerFeedback = "state_data.feedbacks.buyer";
    private static final String kSellerFeedback = "state_data.feedbacks.seller";
    private static final String kNeedFeedback = "state_data.feedbacks.needs_feedback";
    private static final String kIsMessageLimited = "activities.messaging_limited";
    private static final String kIsAllowMessaging = "activities.messaging_enabled";
    /**
     * Both dispute flags are read from inside the same state_data.dispute object that is also
     * parsed whole into dispute.
     */
    private static final String kIsAdminAssignedForDispute = "state_data.dispute.assigned";
    private static final String kIsCanLimitMessaging = "state_data.dispute.can_limit_messaging";
    private static final String kCheckoutData = "state_data.checkout";
    /**
     * Parsed with GardetraJSONParser.getDate. In a Parcel it is stored as epoch milliseconds, with
     * 0 standing for no date.
     */
    private static final String kPaymentDueDate = "state_data.payment_due_date";

    // public member variables
    // Post Auction state (buyer_send_info, seller_request_info, etc.),
    public PostAuctionState state;
    // Delivery types
    public DeliveryType deliveryMethod;
    // is physical delivery only
    public boolean isShippingOnly;
    // precomposed message
    public String precomposedMessage;
    // buyer's available shipping addresses to be selected
    public UserShippingData []availableShippingAddresses;
    // available meetup locations
    public UserMeetupData []availableMeetupAddresses;
    // seller's avail phone number data
    public UserPhoneData []availableMeetupPhoneNumbers;
    // list of activity data
    public GenericMessageData []activities;

    // conditional variables

    // can cancel shipping
    public boolean isCanCancelShipping;
    // can change shipping
    public boolean isCanChangeShipping;
    // can select local pickup
    public boolean isCanSelectLocalPickup;
    // can cancel local pickup
    public boolean isCanCancelLocalPickup;
    // can select for meetup
    public boolean isCanChangeMeetupInfo;
    // selected shipping address
    public UserShippingData selectedShippingAddress;
    // meetup location selected by buyer
    public UserMeetupData selectedMeetupAddress;
    // meetup phone number selected by buyer
    public String selectedMeetupPhoneNumber;
    // shipping label pdf url
    public String mShippingLabelPdfUrl;
    // shipping label state: "available", "unavailable" or "disabled"
    public String mShippingLabelState;

    // tracking package
    public String trackingCarrier;
    public String trackingNumber;
    public String trackingUrl;
    // seller has sent out the prize
    public boolean isSellerSent;
    // buyer has received the prize
    public boolean isBuyerReceived;

    // show status of refunding.
    public boolean isCanRefundState;
    /**
     * Holds the value of state_data.can_refund, while isCanRefundState only records whether that
     * key is present. Together they separate "no refund info" from "refund not allowed now".
     */
    public boolean isCanRefundNow;
    // if cannot give refund now, show reason
    public String cannotRefundMessage;

    // dispute status if having dispute case
    public DisputeData dispute;

    // check if need to rate seller or buyer
    public boolean isNeedFeedback;
    // negative feedback is available or not
    public boolean isAllowNegativeFeedback;
    // show either seller or buyer
    public FeedbackData buyerFeedback;
    public FeedbackData sellerFeedback;
    // show activity count
    public int activitiesCount;
    // show activity had been read or not.
    public boolean isActivitiesRead;
    // conversation id
    public int conversationId;
    //Allow messaging or not
    public boolean isAllowMessaging;
    //Message is limited or not
    public boolean isMessageLimited;
    //Admin is assigned for the dispute or not
    public boolean isAdminAssignedForDispute;
    //Limit messaging or not
    public boolean isCanLimitMessaging;

    /**
     * Nested checkout object from state_data.checkout, exposed outside the class only through
     * getCheckoutData.
     */
    private CheckoutData mCheckoutData;
    /**
     * Parsed from the same activities key as the public activities array. isMessagingEnabled reads
     * from this object.
     */
    private PostAuctionActivities mActivities;
    //Item payment due date for the auction.
    private Date mPaymentDueDate;
    // constructors
    public PostAuctionData(JSONObject json) {
        // Scratch holder reused for the two strings that must be lowercased before enum lookup.
        String tmp;

        // state
        tmp = GardetraJSONParser.getString(json, kState);
        // The null check is needed because toLowerCase cannot be called on null. A null stays
        // null, and getStateFromDescription maps it to PostAuctionStateUnknown.
        if (tmp != null) {
            // Locale.US makes the lowercasing independent of the device locale. For example, under
            // a Turkish default locale, "SELLER_REQUEST_INFO" would get a dotless i and miss the
            // case-sensitive map, but with Locale.US it becomes "seller_request_info".
            tmp=tmp.toLowerCase(Locale.US);
        }
        state = PostAuctionState.getStateFromDescription(tmp);

        // deliveryMethod
        tmp = GardetraJSONParser.getString(json, kDeliveryMethod);
        if (tmp != null) {
            tmp=tmp.toLowerCase(Locale.US);
        }
        // Uses the same lowercasing and fallback as state. For example, "Local_Pickup" becomes
        // "local_pickup" and maps to DeliveryTypeLocalPickup.
        deliveryMethod = DeliveryType.getTypeFromDescription(tmp);

        // physical shipping only
        isShippingOnly = GardetraJSONParser.getBoolean(json, kIsShippingOnly);

        // precomposed message
        precomposedMessage = GardetraJSONParser.getString(json, kPrecomposedMessage);

        // buyer's available shipping addresses object
        availableShippingAddresses = GardetraJSONParser.getArrayOfGardetraObject(json, kAvailableShippingAddresses, UserShippingData.class);

        // available meetup address object
        availableMeetupAddresses = GardetraJSONParser.getArrayOfGardetraObject(json, kAvailableMeetupAddresses, UserMeetupData.class);

        // available phone number object
        availableMeetupPhoneNumbers = GardetraJSONParser.getArrayOfGardetraObject(json, kAvailablePhoneNumbers, UserPhoneData.class);

        // physical shipping related

        // check if can cancel shipping
        isCanCancelShipping = GardetraJSONParser.getBoolean(json, kIsCanCancelShipping);

        // check if can change shipping
        isCanChangeShipping = GardetraJSONParser.getBoolean(json, kIsCanChangeShipping);

        // selected shipping address
        selectedShippingAddress = GardetraJSONParser.getGardetraObject(json, kSelectedShippingAddress, UserShippingData.class);

        // local pickup related

        // check if can select local pickup as delivery method
        isCanSelectLocalPickup = GardetraJSONParser.getBoolean(json, kIsCanSelectLocalPickup);

        // check if can cancel local pickup
        isCanCancelLocalPickup = GardetraJSONParser.getBoolean(json, kIsCanCancelLocalPickup);

        // check if can change meetup info
        isCanChangeMeetupInfo = GardetraJSONParser.getBoolean(json, kIsCanChangeMeetupInfo);

        // selected meetup address
        selectedMeetupAddress = GardetraJSONParser.getGardetraObject(json, kSelectedMeetupAddress, UserMeetupData.class);

        // selected meetup phone number
        selectedMeetupPhoneNumber = GardetraJSONParser.getString(json, kSelectedMeetupPhoneNumber);

        // shipping label url
        mShippingLabelPdfUrl = GardetraJSONParser.getString(json, kShippingLabelPdfUrl);
        mShippingLabelState = GardetraJSONParser.getString(json, kShippingLabelState);

        // tracking package
        trackingCarrier = GardetraJSONParser.getString(json, kTrackingCarrier);
        trackingNumber = GardetraJSONParser.getString(json, kTrackingNumber);
        trackingUrl = GardetraJSONParser.getString(json, kTrackingUrl);

        isSellerSent = GardetraJSONParser.getBoolean(json, kIsSellerSent);

        isBuyerReceived = GardetraJSONParser.getBoolean(json, kIsBuyerReceived);

        // refund
        isCanRefundState = GardetraJSONParser.hasKey(json, kIsCanRefund);
        // Reads the same key as the line above: its presence goes to isCanRefundState, and its
        // boolean value goes here.
        isCanRefundNow = GardetraJSONParser.getBoolean(json, kIsCanRefund);
        cannotRefundMessage = GardetraJSONParser.getString(json, kCannotRefundMessage);

        // dispute
        dispute = GardetraJSONParser.getGardetraObject(json, kDispute, DisputeData.class);

        // Comes from state_data.dispute.assigned, a path inside the object parsed into dispute
        // just above.
        isAdminAssignedForDispute = GardetraJSONParser.getBoolean(json, kIsAdminAssignedForDispute);

        // rating
        isNeedFeedback = GardetraJSONParser.getBoolean(json, kNeedFeedback);

        // check if leave negative feedback allowed.
        isAllowNegativeFeedback = GardetraJSONParser.getBoolean(json, kAllowNegativeFeedback);

        // result for seller
        buyerFeedback = GardetraJSONParser.getGardetraObject(json, kBuyerFeedback, FeedbackData.class);

        // result from buyer
        sellerFeedback = GardetraJSONParser.getGardetraObject(json, kSellerFeedback, FeedbackData.class);

        // activity count
        activitiesCount = GardetraJSONParser.getInt(json, kActivitiesCount);

        // activities
        activities = GardetraJSONParser.getArrayOfGardetraObject(json, kActivities, GenericMessageData.class);

        // conversation id
        conversationId = GardetraJSONParser.getInt(json, kConversationId);

        // activities read flag
        isActivitiesRead = GardetraJSONParser.getBoolean(json, kActivitiesRead);

        // check if message is limited.
        isMessageLimited = GardetraJSONParser.getBoolean(json, kIsMessageLimited);

        //check if messaging is allowed or not.
        isAllowMessaging = GardetraJSONParser.getBoolean(json, kIsAllowMessaging);

        // check if can limit messaging or not
        isCanLimitMessaging = GardetraJSONParser.getBoolean(json, kIsCanLimitMessaging);

        // Only the private fields below are left unset by the public-field reads above; each of
        // them has a getter further down.
        mCheckoutData = GardetraJSONParser.getGardetraObject(json, kCheckoutData, CheckoutData.class);

        // Second read of the activities key, this time as one PostAuctionActivities object kept
        // next to the array read earlier.
        mActivities = GardetraJSONParser.getGardetraObject(json, kActivities, PostAuctionActivities.class);

        mPaymentDueDate = GardetraJSONParser.getDate(json, kPaymentDueDate);
    }

    // construct from parcel
    public PostAuctionData(Parcel in) {
        // state
        String value = in.readString();
        // From here to the end, the read order must match writeToParcel exactly, since each read
        // takes the next written value. value is not null-checked because writeToParcel always
        // writes an enum description. Lowercasing changes nothing for those strings, because they
        // are already lowercase.
        state = PostAuctionState.getStateFromDescription(value.toLowerCase(Locale.US));

        // delivery method
        value = in.readString();
        deliveryMethod = DeliveryType.getTypeFromDescription(value.toLowerCase(Locale.US));

        // isShippingOnly
        int iValue = in.readInt();
        // Booleans travel as ints, 1 for true and 0 for false, and any value other than 1 reads
        // back as false.
        isShippingOnly = (iValue == 1);

        // precomposedMessage
        precomposedMessage = in.readString();

        // availableShippingAddresses
        iValue = in.readInt();
        // A count of 0 stands for both a null and an empty array, so an empty array written out
        // comes back as null.
        if(iValue == 0)
        {
            availableShippingAddresses = null;
        }
        else
        {
            // readTypedArray fills an array that already has the written length, so the array is
            // sized from the count read just before.
            availableShippingAddresses = new UserShippingData[iValue];
            in.readTypedArray(availableShippingAddresses, UserShippingData.CREATOR);
        }

        // availableMeetupAddresses
        iValue = in.readInt();
        if(iValue == 0)
        {
            availableMeetupAddresses = null;
        }
        else
        {
            availableMeetupAddresses = new UserMeetupData[iValue];
            in.readTypedArray(availableMeetupAddresses, UserMeetupData.CREATOR);
        }

        // availableMeetupPhoneNumbers
        iValue = in.readInt();
        if(iValue == 0)
        {
            availableMeetupPhoneNumbers = null;
        }
        else
        {
            availableMeetupPhoneNumbers = new UserPhoneData[iValue];
            in.readTypedArray(availableMeetupPhoneNumbers, UserPhoneData.CREATOR);
        }

        // activities
        iValue = in.readInt();
        if(iValue == 0)
        {
            activities = null;
        }
        else
        {
            activities = new GenericMessageData[iValue];
            in.readTypedArray(activities, GenericMessageData.CREATOR);
        }

        // isCanCancelShipping
        iValue = in.readInt();
        isCanCancelShipping = (iValue == 1);

        // isCanChangeShipping
        iValue = in.readInt();
        isCanChangeShipping = (iValue == 1);

        // isCanSelectLocalPickup
        iValue = in.readInt();
        isCanSelectLocalPickup = (iValue == 1);

        // isCanCancelLocalPickup
        iValue = in.readInt();
        isCanCancelLocalPickup = (iValue == 1);

        // isCanChangeMeetupInfo
        iValue = in.readInt();
        isCanChangeMeetupInfo = (iValue == 1);

        // selectedShippingAddress
        selectedShippingAddress = in.readParcelable(UserShippingData.class.getClassLoader());

        // selectedMeetupAddress
        selectedMeetupAddress = in.readParcelable(UserMeetupData.class.getClassLoader());

        // selectedMeetupPhoneNumber
        selectedMeetupPhoneNumber = in.readString();

        // shipping label
        mShippingLabelPdfUrl = in.readString();
        mShippingLabelState =  in.readString();

        //  tracking package
        trackingCarrier = in.readString();
        trackingNumber = in.readString();
        trackingUrl = in.readString();

        // isSellerSent
        iValue = in.readInt();
        isSellerSent = (iValue == 1);

        // isBuyerReceived
        iValue = in.readInt();
        isBuyerReceived = (iValue == 1);

        // refund
        iValue = in.readInt();
        // Both refund flags come back as plain booleans, so the split between "key present" and
        // "value" made from JSON survives the round trip.
        isCanRefundState = (iValue == 1);
        iValue = in.readInt();
        isCanRefundNow = (iValue == 1);
        cannotRefundMessage = in.readString();

        // dispute
        dispute = in.readParcelable(DisputeData.class.getClassLoader());

        // rating
        iValue = in.readInt();
        isNeedFeedback = (iValue == 1);
        iValue = in.readInt();
        isAllowNegativeFeedback = (iValue == 1);
        // readParcelable uses the given class loader to find the concrete Parcelable class named
        // in the stream. Each nested object, including a null one, takes one slot in the order
        // written.
        buyerFeedback = in.readParcelable(FeedbackData.class.getClassLoader());
        sellerFeedback = in.readParcelable(FeedbackData.class.getClassLoader());

        // activities
        activitiesCount = in.readInt();
        // activitiesCount and conversationId are stored as raw ints and need no conversion.
        conversationId = in.readInt();
        iValue = in.readInt();
        isActivitiesRead = (iValue == 1);

        iValue = in.readInt();
        isMessageLimited = (iValue == 1);

        iValue = in.readInt();
        isAllowMessaging = (iValue == 1);

        iValue = in.readInt();
        isCanLimitMessaging = (iValue == 1);

        iValue = in.readInt();
        // Read last among the int flags, even though the JSON constructor reads it next to
        // dispute. Only the order in writeToParcel matters here.
        isAdminAssignedForDispute = (iValue == 1);

        mCheckoutData = in.readParcelable(CheckoutData.class.getClassLoader());

        mActivities = in.readParcelable(PostAuctionActivities.class.getClassLoader());

        long millis = in.readLong();
        // 0 is the marker written for a null date, so it reads back as null. A due date at exactly
        // the epoch would also come back as null.
        mPaymentDueDate = (millis != 0) ? new Date(millis) : null;
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field in the order the Parcel constructor reads them. state and deliveryMethod
     * must be non-null here, which holds after either constructor because the lookups never return
     * null. flag is passed on to every nested Parcelable and typed array.
     */
    public void writeToParcel(Parcel out, int flag) {
        // state
        out.writeString(state.getStateDescription());
        //delivery method
        out.writeString(deliveryMethod.getTypeDescription());
        // isShippingOnly
        out.writeInt(isShippingOnly ? 1 : 0);
        // precomposedMessage
        out.writeString(precomposedMessage);

        // availableShippingAddresses
        if(availableShippingAddresses==null || availableShippingAddresses.length==0)
        {
            // A single 0 covers both null and empty arrays, and no element data follows it.
            out.writeInt(0);
        }
        else
        {
            // The count goes before the elements so the reader can size its array before calling
            // readTypedArray.
            out.writeInt(availableShippingAddresses.length);
            out.writeTypedArray(availableShippingAddresses, flag);
        }

        // availableMeetupAddresses
        if(availableMeetupAddresses==null || availableMeetupAddresses.length==0)
        {
            out.writeInt(0);
        }
        else
        {
            out.writeInt(availableMeetupAddresses.length);
            out.writeTypedArray(availableMeetupAddresses, flag);
        }

        // availableMeetupPhoneNumbers
        if(availableMeetupPhoneNumbers==null || availableMeetupPhoneNumbers.length==0)
        {
            out.writeInt(0);
        }
        else
        {
            out.writeInt(availableMeetupPhoneNumbers.length);
            out.writeTypedArray(availableMeetupPhoneNumbers, flag);
        }

        // activities
        if(activities==null || activities.length==0)
        {
            out.writeInt(0);
        }
        else
        {
            out.writeInt(activities.length);
            out.writeTypedArray(activities, flag);
        }

        // isCanCancelShipping
        out.writeInt(isCanCancelShipping ? 1 : 0);
        // isCanChangeShipping
        out.writeInt(isCanChangeShipping ? 1 : 0);
        // isCanSelectLocalPickup
        out.writeInt(isCanSelectLocalPickup ? 1 : 0);
        // isCanCancelLocalPickup
        out.writeInt(isCanCancelLocalPickup ? 1 : 0);
        // isCanChangeMeetupInfo
        out.writeInt(isCanChangeMeetupInfo ? 1 : 0);

        // selectedShippingAddress
        out.writeParcelable(selectedShippingAddress, flag);
        // selectedMeetupAddress
        out.writeParcelable(selectedMeetupAddress, flag);
        // selectedMeetupPhoneNumber
        out.writeString(selectedMeetupPhoneNumber);

        // shipping label
        out.writeString(mShippingLabelPdfUrl);
        out.writeString(mShippingLabelState);

        // tracking package
        out.writeString(trackingCarrier);
        out.writeString(trackingNumber);
        out.writeString(trackingUrl);

        // isSellerSent
        out.writeInt(isSellerSent ? 1 : 0);
        // isBuyerReceived
        out.writeInt(isBuyerReceived ? 1 : 0);

        // refund
        out.writeInt(isCanRefundState ? 1 : 0);
        // Two ints for refund, matching the two reads in the Parcel constructor.
        out.writeInt(isCanRefundNow ? 1 : 0);
        out.writeString(cannotRefundMessage);

        // dispute
        out.writeParcelable(dispute, flag);

        // rating
        out.writeInt(isNeedFeedback ? 1 : 0);
        out.writeInt(isAllowNegativeFeedback ? 1 : 0);
        out.writeParcelable(buyerFeedback, flag);
        out.writeParcelable(sellerFeedback, flag);

        // activities
        out.writeInt(activitiesCount);
        out.writeInt(conversationId);
        out.writeInt(isActivitiesRead ? 1 : 0);

        out.writeInt(isMessageLimited ? 1 : 0);
        out.writeInt(isAllowMessaging ? 1 : 0);
        out.writeInt(isCanLimitMessaging ? 1 : 0);
        // Written last of the int flags to match the Parcel constructor's read order rather than
        // the JSON constructor's.
        out.writeInt(isAdminAssignedForDispute ? 1 : 0);

        out.writeParcelable(mCheckoutData, flag);
        out.writeParcelable(mActivities, flag);

        // A null date becomes 0, which the Parcel constructor maps back to null. Any other date is
        // written as epoch milliseconds.
        out.writeLong((mPaymentDueDate == null) ? 0 : mPaymentDueDate.getTime());
    }

    /**
     * Android uses this static CREATOR field to rebuild instances. createFromParcel hands the
     * Parcel to the Parcel constructor, and newArray only allocates an array of nulls.
     */
    public static final Parcelable.Creator<PostAuctionData> CREATOR = new Parcelable.Creator<PostAuctionData>() {
        public PostAuctionData createFromParcel(Parcel in) {
            return new PostAuctionData(in);
        }

        public PostAuctionData[] newArray(int size) {
            return new PostAuctionData[size];
        }
    };

    public CheckoutData getCheckoutData() {
        return mCheckoutData;
    }

    public PostAuctionActivities getActivities() {
        return mActivities;
    }

    /**
     * Returns false when no activities object was parsed and otherwise defers to
     * PostAuctionActivities. This is separate from the public isAllowMessaging field, which is
     * read directly from activities.messaging_enabled.
     */
    public boolean isMessagingEnabled() {
        if(mActivities == null){
            return false;
        }else{
            return mActivities.isMessagingEnabled();
        }
    }

    /**
     * Null when the JSON gave no date or when the Parcel held 0.
     */
    public Date getPaymentDueDate() {
        return mPaymentDueDate;
    }

}

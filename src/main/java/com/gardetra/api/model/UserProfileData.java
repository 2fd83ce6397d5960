/*
 * Holds one user's profile as the API returns it: identity, feedback and activity counts, private
 * personal and money details, listing permissions and props account data. The JSON constructor
 * fills the fields from a JSONObject through GardetraJSONParser, looking each one up by a key
 * constant from the bottom of the class. writeToParcel and the Parcel constructor let Android pass
 * the object between components, and they only work while both handle the same fields in the same
 * order. The other methods turn stored fields into display strings or add two balances into one
 * Money.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.android.utils.DateUtils;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraJSONParser;

import java.util.Date;

import org.json.JSONObject;

public class UserProfileData extends GardetraDataModel {
    public int userId;
    public String login;
    public int level;
    public int experience;
    public String avatar;

    /**
     * Total feedback received; getAllFeedbackString shows a percentage only when
     * feedbackPositivePercent is above zero.
     */
    public int feedbackCount;
    public int feedbackPositivePercent;

    /**
     * The seller-only feedback pair, formatted the same way by getSellerFeedbackString.
     */
    public int sellerFeedbackCount;
    public int sellerFeedbackPositivePercent;

    public int unreadMessagesCount;
    public int unseenNotificationsCount;
    public int fansCount;
    public int badgeCount;
    /**
     * Null after parcelling whenever the array was null or empty, because both cases are written
     * as a count of zero.
     */
    public BadgeData[] badges;
    public VerificationBadgeData[] verificationBadges;
    /**
     * Null when the source had no date; parcelling writes a null date as 0 milliseconds and reads
     * 0 back as null.
     */
    public Date createdAt;
    public Date lastLogin;
    public boolean justCreated;

    public boolean isViewingSelf;
    public boolean isFannedByViewer;
    public boolean isBlockedByViewer;
    public boolean isBlockingViewer;
    public int conversationId;

    /// private general info
    public String firstName;
    public String lastName;
    public String email;
    public String location;
    public String gender;
    public String country;
    public int locationId;
    public Date birthdate;
    public boolean hasPassword;

    /// private financial info
    public Money credits;
    public Money creditsAvailable;
    public Money cashAvailable;
    public Money mainAvailable;
    public Money storeCreditAvailable;
    public boolean canSellCredits;

    /// private listing info
    public int savedSearchCount;
    public int savedSearchLimit;
    public int minListingDuration;
    public int maxListingDuration;
    public int defaultListingDuration;
    public int maxStartDays;

    /**
     * Auction permission together with the start-bid and get-it-now settings that go with it;
     * fixed-price listings have their own flag and GinData below.
     */
    public boolean auctionAvailable;
    public StartBidData startBid;
    public GinData gin;

    public boolean fixedPriceAvailable;
    public GinData fixedPriceGin;

    // gardetra status
    public int auctionBiddingCount;
    public int auctionFeedbackCount;
    public int auctionOpenCount;
    public int auctionScheduledCount;
    public int auctionWatchingCount;

    public boolean isDeveloper;

    // social media account info
    public String facebookUrl, twitterUrl;

    // phone verification info
    public boolean isPhoneVerified;
    public int remainingPhoneAttempts;

    // gardetra props account info
    public Float propsPurchaseBonus;
    public Float propsOfferBonus;
    public Float propsStartBidDiscount;
    public Float propsGinDiscount;
    public int propsLevel;
    public Money propsNextLevelRequirement;
    public Money propsBalance;
    public String propsBadgeUrl;

    /**
     * Reads each field by its key constant; nested profile objects (Money, StartBidData, GinData
     * and the badge arrays) are built by the parser from the class token passed with the key.
     */
    public UserProfileData(JSONObject json) {

        userId = GardetraJSONParser.getInt(json, kId);
        login = GardetraJSONParser.getString(json, kLogin);
        level = GardetraJSONParser.getInt(json, kLevel);
        experience = GardetraJSONParser.getInt(json, kXP);
        createdAt = GardetraJSONParser.getDate(json, kCreatedAt);
        lastLogin = GardetraJSONParser.getDate(json, kLastLogin);
        // Read from the top-level props_level key first; the fallback further down runs only if
        // this leaves zero.
        propsLevel = GardetraJSONParser.getInt(json, kPropsLevel);

        avatar = GardetraJSONParser.getString(json, kAvatar);

        firstName = GardetraJSONParser.getString(json, kFirstName);
        lastName = GardetraJSONParser.getString(json, kLastName);
        email = GardetraJSONParser.getString(json, kEmail);
        location = GardetraJSONParser.getString(json, kLocation);
        gender = GardetraJSONParser.getString(json, kGender);
        birthdate = GardetraJSONParser.getBirthDate(json, kBirthdate);
        country = GardetraJSONParser.getString(json, kCountry);
        locationId = GardetraJSONParser.getInt(json, kLocationId);

        // The same generic call builds every Money field; only the key differs.
        credits = GardetraJSONParser.getGardetraObject(json, kCredits, Money.class);
        creditsAvailable = GardetraJSONParser.getGardetraObject(json, kCreditsAvailable, Money.class);
        cashAvailable = GardetraJSONParser.getGardetraObject(json, kCashAvailable, Money.class);
        mainAvailable = GardetraJSONParser.getGardetraObject(json, kMainAvailable, Money.class);
        storeCreditAvailable =
                GardetraJSONParser.getGardetraObject(json, kStoreCreditAvailable, Money.class);
        canSellCredits = GardetraJSONParser.getBoolean(json, kCreditsSell);

        hasPassword = GardetraJSONParser.getBoolean(json, kHasPassword);

        savedSearchCount = GardetraJSONParser.getInt(json, kSavedSearchesCount);
        savedSearchLimit = GardetraJSONParser.getInt(json, kSavedSearchLimit);

        minListingDuration = GardetraJSONParser.getInt(json, kMinDuration);
        maxListingDuration = GardetraJSONParser.getInt(json, kMaxDuration);
        defaultListingDuration = GardetraJSONParser.getInt(json, kDefaultDuration);
        maxStartDays = GardetraJSONParser.getInt(json, kMaxStartDays);

        auctionAvailable = GardetraJSONParser.getBoolean(json, kAuctionAvailable);
        startBid = GardetraJSONParser.getGardetraObject(json, kStartBid, StartBidData.class);
        gin = GardetraJSONParser.getGardetraObject(json, kGetItNow, GinData.class);

        fixedPriceAvailable = GardetraJSONParser.getBoolean(json, kFixedPriceAvailable);
        fixedPriceGin = GardetraJSONParser.getGardetraObject(json, kFixedPriceGIN, GinData.class);

        // Arrays of typed objects are built element by element by the parser from the class given
        // as the last argument.
        badges = GardetraJSONParser.getArrayOfGardetraObject(json, kBadges, BadgeData.class);
        verificationBadges =
                GardetraJSONParser.getArrayOfGardetraObject(json, kVerifications,
                        VerificationBadgeData.class);

        isViewingSelf = GardetraJSONParser.isNullForKey(json, kIsViewingSelf);
        isFannedByViewer = GardetraJSONParser.getBoolean(json, kUserIsFan);
        isBlockedByViewer = GardetraJSONParser.getBoolean(json, kUserIsBlockedBy);
        isBlockingViewer = GardetraJSONParser.getBoolean(json, kUserIsBlocked);
        conversationId = GardetraJSONParser.getInt(json, kConversationId);

        feedbackCount = GardetraJSONParser.getInt(json, kFeedbackCount);
        feedbackPositivePercent = GardetraJSONParser.getInt(json, kFeedbackPositive);

        sellerFeedbackCount = GardetraJSONParser.getInt(json, kFeedbackSellerCount);
        sellerFeedbackPositivePercent = GardetraJSONParser.getInt(json, kFeedbackPositiveSeller);

        auctionOpenCount = GardetraJSONParser.getInt(json, kOpenCount);
        auctionScheduledCount = GardetraJSONParser.getInt(json, kScheduledCount);
        auctionBiddingCount = GardetraJSONParser.getInt(json, kBiddingCount);
        auctionWatchingCount = GardetraJSONParser.getInt(json, kWatchingCount);
        auctionFeedbackCount = GardetraJSONParser.getInt(json, kFeedbackNeededCount);

        unreadMessagesCount = GardetraJSONParser.getInt(json, kUnreadMsgsCount);
        unseenNotificationsCount = GardetraJSONParser.getInt(json, kUnseenNotificatonsCount);
        badgeCount = GardetraJSONParser.getInt(json, kBadgesCount);
        fansCount = GardetraJSONParser.getInt(json, kFansCount);

        isDeveloper = GardetraJSONParser.getBoolean(json, kDeveloper);

        facebookUrl = GardetraJSONParser.getString(json, kFacebookUrl);
        twitterUrl = GardetraJSONParser.getString(json, kTwitterUrl);

        // a pending phone verification requirement means the phone is not verified yet
        isPhoneVerified = ! GardetraJSONParser.hasKey(json, kPhoneVerified);
        // The attempt count sits under the same requirement key that decides isPhoneVerified
        // above.
        remainingPhoneAttempts = GardetraJSONParser.getInt(json, kPhoneAttemps);

        propsPurchaseBonus = GardetraJSONParser.getFloat(json, kPropsPurchaseBonus);
        propsOfferBonus = GardetraJSONParser.getFloat(json, kPropsOfferBonus);
        propsStartBidDiscount = GardetraJSONParser.getFloat(json, kPropsStartBidDiscount);
        propsGinDiscount = GardetraJSONParser.getFloat(json, kPropsGinDiscount);

        // fall back to the level inside the props object
        if (propsLevel == 0) {
            // The fallback runs after the first read, so a top-level props_level of 0 with
            // props.level of 3 gives 3, while a nonzero top-level value such as 2 is kept.
            propsLevel = GardetraJSONParser.getInt(json, kPropsLevelLoggedIn);
        }

        propsNextLevelRequirement =
                GardetraJSONParser.getGardetraObject(json, kPropsNextLevelRequirement, Money.class);
        // Balance and next-level requirement come back as Money objects, like the credit balances
        // above.
        propsBalance = GardetraJSONParser.getGardetraObject(json, kPropsBalance, Money.class);
        propsBadgeUrl = GardetraJSONParser.getString(json, kPropsBadgeUrl);
    }

    /**
     * Rebuilds the object from a Parcel written by writeToParcel, reading each value in exactly
     * the order it was written; a change of order or an added field in only one of the two methods
     * shifts every later read.
     */
    public UserProfileData(Parcel parcel) {
        userId = parcel.readInt();
        login = parcel.readString();
        level = parcel.readInt();
        experience = parcel.readInt();
        avatar = parcel.readString();
        feedbackCount = parcel.readInt();
        feedbackPositivePercent = parcel.readInt();
        sellerFeedbackCount = parcel.readInt();
        sellerFeedbackPositivePercent = parcel.readInt();
        unreadMessagesCount = parcel.readInt();
        unseenNotificationsCount = parcel.readInt();
        fansCount = parcel.readInt();
        badgeCount = parcel.readInt();
        // Length prefix written by writeToParcel; it sizes the array that readTypedArray then
        // fills.
        int count = parcel.readInt();
        // A count of zero stands for both a null and an empty array, so an empty array comes back
        // as null.
        if (count == 0)
            badges = null;
        else {
            badges = new BadgeData[count];
            parcel.readTypedArray(badges, BadgeData.CREATOR);
        }
        count = parcel.readInt();
        if (count == 0)
            verificationBadges = null;
        else {
            verificationBadges = new VerificationBadgeData[count];
            parcel.readTypedArray(verificationBadges, VerificationBadgeData.CREATOR);
        }
        // Dates travel as milliseconds since the epoch, with 0 meaning the date was null.
        long time = parcel.readLong();
        createdAt = (time == 0) ? null : new Date(time);
        time = parcel.readLong();
        lastLogin = (time == 0) ? null : new Date(time);
        // Booleans travel as ints, 1 for true and anything else read as false.
        justCreated = (parcel.readInt() == 1);
        isViewingSelf = (parcel.readInt() == 1);
        isFannedByViewer = (parcel.readInt() == 1);
        isBlockedByViewer = (parcel.readInt() == 1);
        isBlockingViewer = (parcel.readInt() == 1);
        conversationId = parcel.readInt();
        firstName = parcel.readString();
        lastName = parcel.readString();
        email = parcel.readString();
        location = parcel.readString();
        gender = parcel.readString();
        country = parcel.readString();
        locationId = parcel.readInt();
        time = parcel.readLong();
        birthdate = (time == 0) ? null : new Date(time);
        hasPassword = (parcel.readInt() == 1);
        // Passing Money's class loader lets readParcelable create the Money instance that
        // writeParcelable stored.
        credits = parcel.readParcelable(Money.class.getClassLoader());
        creditsAvailable = parcel.readParcelable(Money.class.getClassLoader());
        cashAvailable = parcel.readParcelable(Money.class.getClassLoader());
        mainAvailable = parcel.readParcelable(Money.class.getClassLoader());
        storeCreditAvailable = parcel.readParcelable(Money.class.getClassLoader());
        canSellCredits = (parcel.readInt() == 1);
        savedSearchCount = parcel.readInt();
        savedSearchLimit = parcel.readInt();
        minListingDuration = parcel.readInt();
        maxListingDuration = parcel.readInt();
        defaultListingDuration = parcel.readInt();
        maxStartDays = parcel.readInt();
        auctionAvailable = (parcel.readInt() == 1);
        startBid = parcel.readParcelable(StartBidData.class.getClassLoader());
        gin = parcel.readParcelable(GinData.class.getClassLoader());
        fixedPriceAvailable = (parcel.readInt() == 1);
        fixedPriceGin = parcel.readParcelable(GinData.class.getClassLoader());
        auctionBiddingCount = parcel.readInt();
        auctionFeedbackCount = parcel.readInt();
        auctionOpenCount = parcel.readInt();
        auctionScheduledCount = parcel.readInt();
        auctionWatchingCount = parcel.readInt();
        isDeveloper = (parcel.readInt() == 1);
        facebookUrl = parcel.readString();
        twitterUrl = parcel.readString();
        isPhoneVerified = (parcel.readInt() == 1);
        remainingPhoneAttempts = parcel.readInt();
        // Floats come back in the order the four props bonus and discount values were written.
        propsPurchaseBonus = parcel.readFloat();
        propsOfferBonus = parcel.readFloat();
        propsStartBidDiscount = parcel.readFloat();
        propsGinDiscount = parcel.readFloat();
        propsLevel = parcel.readInt();
        propsNextLevelRequirement = parcel.readParcelable(Money.class.getClassLoader());
        propsBalance = parcel.readParcelable(Money.class.getClassLoader());
        propsBadgeUrl = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(userId);
        parcel.writeString(login);
        parcel.writeInt(level);
        parcel.writeInt(experience);
        parcel.writeString(avatar);
        parcel.writeInt(feedbackCount);
        parcel.writeInt(feedbackPositivePercent);
        parcel.writeInt(sellerFeedbackCount);
        parcel.writeInt(sellerFeedbackPositivePercent);
        parcel.writeInt(unreadMessagesCount);
        parcel.writeInt(unseenNotificationsCount);
        parcel.writeInt(fansCount);
        parcel.writeInt(badgeCount);
        // Writes 0 for a null or empty array and skips the array itself, which the reader turns
        // back into null.
        if (badges == null || badges.length == 0)
            parcel.writeInt(0);
        else {
            // The length goes first so the reader can allocate an array of that size before
            // readTypedArray fills it.
            parcel.writeInt(badges.length);
            parcel.writeTypedArray(badges, i);
        }
        if (verificationBadges == null || verificationBadges.length == 0)
            parcel.writeInt(0);
        else {
            parcel.writeInt(verificationBadges.length);
            parcel.writeTypedArray(verificationBadges, i);
        }
        // A null date becomes 0 so the reader can tell it apart from a set date.
        parcel.writeLong((createdAt == null) ? 0 : createdAt.getTime());
        parcel.writeLong((lastLogin == null) ? 0 : lastLogin.getTime());
        // Each boolean is written as 1 or 0 to match the reader's comparison with 1.
        parcel.writeInt((justCreated) ? 1 : 0);
        parcel.writeInt((isViewingSelf) ? 1 : 0);
        parcel.writeInt((isFannedByViewer) ? 1 : 0);
        parcel.writeInt((isBlockedByViewer) ? 1 : 0);
        parcel.writeInt((isBlockingViewer) ? 1 : 0);
        parcel.writeInt(conversationId);
        parcel.writeString(firstName);
        parcel.writeString(lastName);
        parcel.writeString(email);
        parcel.writeString(location);
        parcel.writeString(gender);
        parcel.writeString(country);
        parcel.writeInt(locationId);
        parcel.writeLong((birthdate == null) ? 0 : birthdate.getTime());
        parcel.writeInt((hasPassword ? 1 : 0));
        parcel.writeParcelable(credits, i);
        parcel.writeParcelable(creditsAvailable, i);
        parcel.writeParcelable(cashAvailable, i);
        parcel.writeParcelable(mainAvailable, i);
        parcel.writeParcelable(storeCreditAvailable, i);
        parcel.writeInt((canSellCredits ? 1 : 0));
        parcel.writeInt(savedSearchCount);
        parcel.writeInt(savedSearchLimit);
        parcel.writeInt(minListingDuration);
        parcel.writeInt(maxListingDuration);
        parcel.writeInt(defaultListingDuration);
        parcel.writeInt(maxStartDays);
        parcel.writeInt((auctionAvailable ? 1 : 0));
        parcel.writeParcelable(startBid, i);
        parcel.writeParcelable(gin, i);
        parcel.writeInt((fixedPriceAvailable ? 1 : 0));
        parcel.writeParcelable(fixedPriceGin, i);
        parcel.writeInt(auctionBiddingCount);
        parcel.writeInt(auctionFeedbackCount);
        parcel.writeInt(auctionOpenCount);
        parcel.writeInt(auctionScheduledCount);
        parcel.writeInt(auctionWatchingCount);
        parcel.writeInt((isDeveloper ? 1 : 0));
        parcel.writeString(facebookUrl);
        parcel.writeString(twitterUrl);
        parcel.writeInt((isPhoneVerified ? 1 : 0));
        parcel.writeInt(remainingPhoneAttempts);
        // Floats are written in the same order as the reader reads them.
        parcel.writeFloat(propsPurchaseBonus);
        parcel.writeFloat(propsOfferBonus);
        parcel.writeFloat(propsStartBidDiscount);
        parcel.writeFloat(propsGinDiscount);
        parcel.writeInt(propsLevel);
        parcel.writeParcelable(propsNextLevelRequirement, i);
        parcel.writeParcelable(propsBalance, i);
        parcel.writeString(propsBadgeUrl);
    }

    /**
     * Android uses this creator to rebuild objects and arrays from a Parcel; createFromParcel
     * hands the Parcel to the Parcel constructor.
     */
    public static final Parcelable.Creator<UserProfileData> CREATOR =
            new Parcelable.Creator<UserProfileData>() {
                @Override
                public UserProfileData createFromParcel(Parcel in) {
                    return new UserProfileData(in);
                }

                @Override
                public UserProfileData[] newArray(int size) {
                    return new UserProfileData[size];
                }
            };

    /**
     * With a positive percentage, for example 98 and a count of 1234, it returns the count
     * formatted by GardetraUtils in parentheses followed by " 98%"; a percentage of 0 with a count
     * of 5 gives "(5) NA" with the raw count; otherwise, including negative counts, it gives
     * "(0)".
     */
    public String getAllFeedbackString() {
        if (feedbackPositivePercent > 0)
            return "(" + GardetraUtils.intToCommasSeparatedCurrencyString(feedbackCount) + ") "
                    + feedbackPositivePercent + "%";
        else if (feedbackCount > 0)
            return "(" + feedbackCount + ") NA";
        else
            return "(0)";
    }

    /**
     * Same three cases as getAllFeedbackString, using the seller counts: positive percentage, then
     * positive count with "NA", then "(0)".
     */
    public String getSellerFeedbackString() {
        if (sellerFeedbackPositivePercent > 0)
            return "(" + GardetraUtils.intToCommasSeparatedCurrencyString(sellerFeedbackCount) + ") "
                    + sellerFeedbackPositivePercent + "%";
        else if (sellerFeedbackCount > 0)
            return "(" + sellerFeedbackCount + ") NA";
        else
            return "(0)";
    }

    /**
     * Formats the account creation date as a date without time through DateUtils.
     */
    public String getJoinDateString() {
        return DateUtils.getDateOnlyString(createdAt);
    }

    public String getBirthDateString() {
        return DateUtils.getDateOnlyString(birthdate);
    }

    /**
     * Long date format of the birthdate, alongside the short form returned by getBirthDateString.
     */
    public String getBirthDateLongString() {
        return DateUtils.getDateOnlyLongString(birthdate);
    }

    /**
     * Maps the stored code to a label: "m" gives "Male", "f" gives "Female", and null or any other
     * value gives an empty string.
     */
    public String getGenderString() {
        if (gender != null) {
            if (gender.equals("m"))
                return "Male";
            else if (gender.equals("f"))
                return "Female";
        }
        return "";
    }

    /**
     * Stores the same one-letter codes that getGenderString recognises, so a value set here always
     * maps back to a label.
     */
    public void setGender(boolean male) {
        gender = (male ? "m" : "f");
    }

    /**
     * Formats the int from getFractionalInt with the GardetraUtils currency helper; the other
     * single-balance getters below work the same way on their own field.
     */
    public String getCreditsString() {
        return GardetraUtils.intToCommasSeparatedCurrencyString(credits.getFractionalInt());
    }

    public String getAvailableCreditsString() {
        return GardetraUtils
                .intToCommasSeparatedCurrencyString(creditsAvailable.getFractionalInt());
    }

    public String getCashAvailableString() {
        return GardetraUtils.intToCommasSeparatedCurrencyString(cashAvailable.getFractionalInt());
    }

    /**
     * Returns the raw int from getFractionalInt, without formatting.
     */
    public int getCashAvailable() {
        return cashAvailable.getFractionalInt();
    }

    /**
     * Unlike the other balance getters, this passes the whole Money object to the GardetraUtils
     * formatter instead of its fractional int.
     */
    public String getMainAvailableString() {
        return GardetraUtils.moneyToNumberWithCurrencyString(mainAvailable);
    }

    public String getStoreCreditAvailableString() {
        return GardetraUtils.intToCommasSeparatedCurrencyString(storeCreditAvailable
                .getFractionalInt());
    }

    /**
     * Adds the fractional amounts of the main and store credit balances and keeps the main
     * balance's currency, so 1500 plus 250 gives a Money of 1750 in main's currency; returns null
     * when either balance is missing.
     */
    public Money getMainPlusStoreCredit() {
        if (mainAvailable != null && storeCreditAvailable != null) {
            return new Money(mainAvailable.getFractional().add(
                    storeCreditAvailable.getFractional()),
                    mainAvailable.getCurrency());
        }
        return null;
    }

    /**
     * JSON key names used only by the JSON constructor; the Parcel path does not use them, so
     * renaming a key changes parsing alone.
     */
    private static final String kId = "id";
    private static final String kLogin = "login";
    private static final String kLevel = "level";
    private static final String kXP = "xp";
    private static final String kPropsLevel = "props_level";
    private static final String kCreatedAt = "created_at";
    private static final String kLastLogin = "last_login";
    /**
     * The avatar field is read from the image_url key.
     */
    private static final String kAvatar = "image_url";
    private static final String kFirstName = "first_name";
    private static final String kLastName = "last_name";
    private static final String kEmail = "email";
    private static final String kLocation = "location";
    private static final String kGender = "gender";
    private static final String kBirthdate = "birthdate";
    private static final String kCountry = "country";
    private static final String kLocationId = "location_id";
    private static final String kCredits = "credits";
    private static final String kCreditsAvailable = "credits_available";
    private static final String kCashAvailable = "cash_available";
    private static final String kMainAvailable = "main_available";
    private static final String kStoreCreditAvailable = "store_credit_available";
    /**
     * Keys containing dots are passed to GardetraJSONParser as one string each.
     */
    private static final String kCreditsSell = "credits_sell.can_sell_credits";
    private static final String kHasPassword = "has_password";
    private static final String kSavedSearchesCount = "saved_searches_count";
    private static final String kSavedSearchLimit = "saved_search_limit";
    private static final String kMinDuration = "listing_permissions.min_duration";
    private static final String kMaxDuration = "listing_permissions.max_duration";
    private static final String kDefaultDuration = "listing_permissions.default_duration";
    private static final String kMaxStartDays = "listing_permissions.max_start_days";
    private static final String kAuctionAvailable = "listing_permissions.auction.available";
    private static final String kStartBid = "listing_permissions.auction.start_bid";
    private static final String kGetItNow = "listing_permissions.auction.get_it_now";
    private static final String kFixedPriceAvailable = "listing_permissions.fixed_price.available";
    private static final String kFixedPriceGIN = "listing_permissions.fixed_price.get_it_now";
    private static final String kBadges = "badges";
    private static final String kVerifications = "verifications";
    private static final String kIsViewingSelf = "current_user";
    private static final String kUserIsFan = "current_user.fan";
    private static final String kUserIsBlocked = "current_user.blocked_by";
    private static final String kUserIsBlockedBy = "current_user.blocked";
    private static final String kConversationId = "current_user.conversation_id";

    private static final String kFeedbackCount = "stats.feedbacks.count";
    private static final String kFeedbackPositive = "stats.feedbacks.positive_percentage";
    private static final String kFeedbackSellerCount = "stats.feedbacks.seller_feedbacks_count";
    private static final String kFeedbackPositiveSeller =
            "stats.feedbacks.positive_seller_feedback_percentage";
    private static final String kOpenCount = "stats.auctions.open_count";
    private static final String kScheduledCount = "stats.auctions.scheduled_count";
    private static final String kBiddingCount = "stats.auctions.bidding_count";
    private static final String kWatchingCount = "stats.auctions.watching_count";
    private static final String kFeedbackNeededCount = "stats.auctions.feedback_needed_count";
    private static final String kUnreadMsgsCount = "stats.unread_messages_count";
    private static final String kUnseenNotificatonsCount = "stats.unseen_notifications_count";
    private static final String kBadgesCount = "stats.badges_count";
    private static final String kFansCount = "stats.fans_count";

    private static final String kDeveloper = "developer";
    private static final String kFacebookUrl = "facebook_profile_url";
    private static final String kTwitterUrl = "twitter_profile_url";

    /**
     * Only the presence of this key is checked when setting isPhoneVerified, while the attempt
     * count is read from a key beneath it.
     */
    private static final String kPhoneVerified = "listing_permissions.requirements.phone_verification";
    private static final String kPhoneAttemps = "listing_permissions.requirements.phone_verification.remaining_attempts";

    private static final String kPropsPurchaseBonus = "props.purchase_bonus";
    private static final String kPropsOfferBonus = "props.offer_bonus";
    private static final String kPropsStartBidDiscount = "props.start_bid_txn_fee_discount";
    private static final String kPropsGinDiscount = "props.gin_txn_fee_discount";
    /**
     * Second source for propsLevel, read only when props_level gives zero.
     */
    private static final String kPropsLevelLoggedIn = "props.level";
    private static final String kPropsNextLevelRequirement = "props.next_level_requirement";
    private static final String kPropsBalance = "props.balance";
    private static final String kPropsBadgeUrl = "props.badge_url";
}

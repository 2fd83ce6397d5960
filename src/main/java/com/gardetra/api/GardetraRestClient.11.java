package com.gardetra.api;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.error.ValidationError;
import com.gardetra.api.model.AdsPlacementData;
import com.gardetra.api.model.AuctionFeedbackData;
import com.gardetra.api.model.AuctionSearchData;
import com.gardetra.api.model.BadgeData;
import com.gardetra.api.model.BidData;
import com.gardetra.api.model.CommentData;
import com.gardetra.api.model.ConversationData;
import com.gardetra.api.model.CreditTransaction;
import com.gardetra.api.model.GenericMessageData;
import com.gardetra.api.model.GoalItemData;
import com.gardetra.api.model.HeartbeatData;
import com.gardetra.api.model.GardetraCreditRate;
import com.gardetra.api.model.GardetraImageData;
import com.gardetra.api.model.GardetraNavigation;
import com.gardetra.api.model.GardetraOffer;
import com.gardetra.api.model.GardetraRewardCategory;
import com.gardetra.api.model.GardetraSystemAttributes;
import com.gardetra.api.model.MessageData;
import com.gardetra.api.model.ModalNotificationSourceData;
import com.gardetra.api.model.Money;
import com.gardetra.api.model.NotificationData;
import com.gardetra.api.model.PostAuctionData;
import com.gardetra.api.model.PushNotificationGroupData;
import com.gardetra.api.model.SettingsShareData;
import com.gardetra.api.model.UserMeetupData;
import com.gardetra.api.model.UserPhoneData;
import com.gardetra.api.model.UserProfileData;
import com.gardetra.api.model.UserShippingData;
import com.gardetra.api.model.VerificationBadgeData;
import com.gardetra.api.model.balancemanagement.CashTransactions;
import com.gardetra.api.model.balancemanagement.CreditTransactions;
import com.gardetra.api.model.balancemanagement.MainTransactions;
import com.gardetra.api.model.balancemanagement.PropsTransactions;
import com.gardetra.api.model.balancemanagement.StoreCreditTransactions;
import com.gardetra.api.model.balancemanagement.WithdrawalData;
import com.gardetra.api.model.offer.Offers;
import com.gardetra.api.model.plusplan.AllPlusPlansDetails;
import com.gardetra.api.model.plusplan.PlanPurchaseResult;
import com.gardetra.api.model.plusplan.PlusPlanDetails;
import com.gardetra.api.model.plusplan.Subscription;
import com.gardetra.api.model.referral.ReferralInfo;
import com.gardetra.api.model.shippinglabel.ShippingAddress;
import com.gardetra.api.model.shippinglabel.ShippingLabelRatesResult;
import com.gardetra.api.model.stripe.CardsInfo;
import com.gardetra.api.model.stripe.CreditCard;
import com.gardetra.api.model.vesta.ATRResponse;
import com.gardetra.api.model.vesta.AddressesInfo;
import com.gardetra.api.model.vesta.CreditBuyInfo;
import com.gardetra.api.model.vesta.CreditBuyOrder;
import com.gardetra.api.model.vesta.PaymentLoopResult;
import com.gardetra.api.model.vesta.ReloadInfo;
import com.gardetra.api.model.vesta.ShippingLabelPaymentLoopResult;
import com.gardetra.api.model.vesta.VestaSession;
import com.gardetra.api.model.vesta.VestaTemporaryToken;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only callback types. Each handler extends ResponseHandler and narrows which hooks an
 * implementation must supply.
 */
public class GardetraRestClient {

    /**
     * Redeclaring the base hooks as abstract makes start, finish and failure mandatory here, so an
     * implementation cannot silently drop any of them.
     */
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class StoreCreditReloadStatusHandler extends ResponseHandler {
        public abstract void handleSuccess(PaymentLoopResult result);

        public abstract void handleFailure(RequestError error);

        public abstract void handleStart();

        public abstract void handleFinish();

    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class StoreCreditReloadDataHandler extends ResponseHandler {
        public abstract void handleSuccess(ReloadInfo info);

        public abstract void handleFailure(RequestError error);

        public abstract void handleStart();

        public abstract void handleFinish();
    }
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class PropsTransactionsHandler extends ResponseHandler {
        public abstract void handleSuccess(PropsTransactions propsTransactions);

        public abstract void handleFailure(RequestError error);

        public abstract void handleStart();

        public abstract void handleFinish();

    }
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class StoreCreditTransactionsHandler extends ResponseHandler {
        public abstract void handleSuccess(StoreCreditTransactions storeCreditTransactions);

        public abstract void handleFailure(RequestError error);

        public abstract void handleStart();

        public abstract void handleFinish();

    }
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class MainTransactionsHandler extends ResponseHandler {
        public abstract void handleSuccess(MainTransactions mainTransactions);

        public abstract void handleFailure(RequestError error);

        public abstract void handleStart();

        public abstract void handleFinish();

    }
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class CreditTransactionsHandler extends ResponseHandler {
        public abstract void handleSuccess(CreditTransactions creditTransactions);

        public abstract void handleFailure(RequestError error);

        public abstract void handleStart();

        public abstract void handleFinish();

    }
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class CashTransactionsHandler extends ResponseHandler {
        public abstract void handleSuccess(CashTransactions transaction);

        public abstract void handleFailure(RequestError error);

        public abstract void handleStart();

        public abstract void handleFinish();

    }
    /**
     * Only success and RequestError failure are forced. Start and finish keep the base no-op
     * bodies.
     */
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class PaymentProgressHandler extends ResponseHandler {
        public abstract void handleSuccess(PaymentLoopResult result);

        public abstract void handleFailure(RequestError error);

    }
    /**
     * handleSuccess takes no result, so success is signalled only by the call itself.
     */
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class WithdrawalRequestHandler extends ResponseHandler {

        public abstract void handleSuccess();

        public abstract void handleFailure(RequestError error);

        public abstract void handleStart();

        public abstract void handleFinish();
    }
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class WithdrawalDataHandler extends ResponseHandler {
        public abstract void handleSuccess(WithdrawalData withdrawalData);

        public abstract void handleFailure(RequestError error);

        public abstract void handleStart();

        public abstract void handleFinish();
    }
    /**
     * handleSuccess takes no argument, so nothing about the verified code comes back through it.
     */
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class ReferralCodeVerificationHandler extends ResponseHandler {
        public abstract void handleSuccess();

        public abstract void handleFailure(RequestError error);

        public abstract void handleStart();

        public abstract void handleFinish();

    }
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class ReferralInfoHandler extends ResponseHandler {
        public abstract void handleSuccess(ReferralInfo info);

        public abstract void handleFailure(RequestError error);

        public abstract void handleStart();

        public abstract void handleFinish();
    }

    /**
     * Validation failure is made mandatory here. Plain failures fall back to the inherited no-op
     * hooks.
     */
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class ChangePlusCardRetryHandler extends ResponseHandler {
        public abstract void handleSuccess(CreditBuyOrder order);

        /**
         * This redeclares the base hook as abstract, so an implementation cannot leave validation
         * errors unhandled.
         */
        public abstract void handleValidationFailure(ValidationError validationErrors);
    }

    /**
     * Only success is abstract; failure, start and finish keep the base no-op bodies.
     */
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class NavigationHandler extends ResponseHandler {
        /**
         * navigations and heighestNavId arrive together in a single call, so the handler receives
         * both values at once.
         */
        public abstract void handleSuccess(GardetraNavigation[] navigations, String heighestNavId);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class GetShippingLabelDetailsHandler extends ResponseHandler {
        public abstract void handleSuccess(ShippingLabelPaymentLoopResult result);

        public abstract void handleFailure(RequestError error);

        public abstract void handleStart();

        public abstract void handleFinish();
    }

    /**
     * Two abstract handleSuccess overloads mean every implementation must handle both result
     * types. Which one runs depends only on the static type of the argument at the call site.
     */
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class GetShippingLabelHandler extends ResponseHandler {
        public abstract void handleSuccess(ShippingLabelPaymentLoopResult result);

        /**
         * Passing null directly to handleSuccess on this type does not compile, because both
         * overloads accept a reference. The caller must cast to pick one.
         */
        public abstract void handleSuccess(CreditBuyOrder order);

        public abstract void handleFailure(RequestError error);

        public abstract void handleStart();

        public abstract void handleFinish();
    }

    /**
     * This type is not annotated like its siblings but is otherwise declared the same way, with
     * all four hooks mandatory.
     */
    public static abstract class ShippingLabelRatesRequestHandler extends ResponseHandler {
        public abstract void handleSuccess(ShippingLabelRatesResult result);

        public abstract void handleFailure(RequestError error);

        public abstract void handleStart();

        public abstract void handleFinish();
    }

    /**
     * As with the rates handler, this type has no annotation and makes all four hooks mandatory.
     */
    public static abstract class ShippingLabelAddressVerificationHandler extends ResponseHandler {
        /**
         * suggested and suggestion arrive together, so implementations read both from the same
         * callback.
         */
        public abstract void  handleSuccess(boolean suggested, String suggestion);

        public abstract void handleFailure(RequestError error);

        public abstract void handleStart();

        public abstract void handleFinish();
    }

    /**
     * Both addresses arrive in one call, so the handler never sees a pair with only one side set.
     */
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class ShippingLabelAddressPairHandler extends ResponseHandler {
        public abstract void handleSuccess(ShippingAddress from, ShippingAddress to);

        public abstract void handleFailure(RequestError error);

        public abstract void handleStart();

        public abstract void handleFinish();
    }

    /**
     * This is the only handler with all five hooks abstract, validation failure included.
     */
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class SellerShippingAddressHandler extends ResponseHandler {
        public abstract void handleSuccess(AddressesInfo addressesInfo);

        public abstract void handleFailure(RequestError error);

        public abstract void handleStart();

        public abstract void handleFinish();

        public abstract void handleValidationFailure(ValidationError validationErrors);
    }

    /**
     * handleStart is not redeclared, so it keeps the base no-op while failure and finish are
     * mandatory.
     */
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class GiftCodeHandler extends ResponseHandler {
        /**
         * Both counts come in one call, so a caller can show the invalid and redeemed totals
         * together.
         */
        public abstract void handleSuccess(int invalidCodesCount, int redeemedCodesCount);

        public abstract void handleFailure(RequestError error);

        public abstract void handleFinish();
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class OffersHandler extends ResponseHandler {
        public abstract void handleSuccess(Offers offers);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class PlusCardsChangeHandler extends ResponseHandler {
        public abstract void handleSuccess(CreditCard cardToUpdate);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class PlusCardsHandler extends ResponseHandler {
        public abstract void handleSuccess(CardsInfo cardsInfo);
    }

    /**
     * status and message come back with success rather than through a failure hook, so an
     * implementation reads the outcome from these values.
     */
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class CancelMembershipHandler extends ResponseHandler {
        public abstract void handleSuccess(int status, String message);
    }

    /**
     * Same shape as CancelMembershipHandler: the outcome comes as a status and message on success.
     */
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class CancelPlanChangeHandler extends ResponseHandler {
        public abstract void handleSuccess(int status, String message);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class PlanChangeHandler extends ResponseHandler {
        public abstract void handleSuccess(PlusPlanDetails planDetails);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class PlusMembershipHandler extends ResponseHandler {
        public abstract void handleSuccess(CreditBuyOrder chain);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class PlanPurchaseHandler extends ResponseHandler {
        public abstract void handleSuccess(PlanPurchaseResult planPurchaseResult);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class AllPlusPlansHandler extends ResponseHandler {
        public abstract void handleSuccess(AllPlusPlansDetails allPlusPlans);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class PaymentLoopingHandler extends ResponseHandler {
        public abstract void handleSuccess(PaymentLoopResult result);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class CBOProgressHandler extends ResponseHandler {
        public abstract void handleSuccess(ATRResponse atrResponse);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class CBORequestHandler extends ResponseHandler {
        public abstract void handleSuccess(CreditBuyOrder creditBuyOrder);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class VestaTemporaryTokenHandler extends ResponseHandler {
        public abstract void handleSuccess(VestaTemporaryToken token);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class VestaSessionHandler extends ResponseHandler {
        public abstract void handleSuccess(VestaSession session);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class AddressesHandler extends ResponseHandler {
        public abstract void handleSuccess(AddressesInfo addressesInfo);
    }

    /**
     * Only success and the (int, String) failure are abstract here. The RequestError and String
     * failure hooks are empty defaults.
     */
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class CardsHandler extends ResponseHandler {
        public abstract void handleSuccess(CardsInfo cardsInfo);
        /**
         * This overload is added, not overridden, so the inherited handleFailure(RequestError) and
         * handleFailure(String) remain empty defaults beside it.
         */
        public abstract void handleFailure(int code, String message);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class SubscriptionHandler extends ResponseHandler {
        public abstract void handleSuccess(Subscription subscription);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class HeartbeatHandler extends ResponseHandler {
        public abstract void handleSuccess(HeartbeatData response);
    }

    /**
     * Success hands back three ints and no object, so each value is read by its position.
     */
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class BuyOrderHandler extends ResponseHandler {
        public abstract void handleSuccess(int status, int creditSale, int creditPurchase);

        /**
         * Like the other (int, String) failure hooks, this one adds to the inherited failure
         * methods and does not replace them.
         */
        public abstract void handleFailure(int errorCode, String errorMessage);
    }

    /**
     * Success returns the status together with two strings; failure uses the (int, String) form.
     */
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class BuyOrderStatusHandler extends ResponseHandler {
        public abstract void handleSuccess(int status, String footer, String auctionHtml);

        /**
         * This adds to the inherited failure methods; the base handleFailure(RequestError) still
         * does nothing here.
         */
        public abstract void handleFailure(int errorCode, String errorMessage);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class SettingsShareHandler extends ResponseHandler {
        public abstract void handleSuccess(SettingsShareData settingsShare);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class PhoneVerificationHandler extends ResponseHandler {
        public abstract void handleSuccess();

        /**
         * This four-argument overload is the only failure hook this type forces. The inherited
         * single-argument failure hooks stay empty unless overridden.
         */
        public abstract void handleFailure(String message, boolean isTwoFactor, String token, boolean tooMany);
    }

    /**
     * The message, badge array and isVerified flag all come in one success call.
     */
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class VerificationsHandler extends ResponseHandler {
        public abstract void handleSuccess(String message, VerificationBadgeData[] badges, boolean isVerified);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class GoalsHandler extends ResponseHandler {
        public abstract void handleSuccess(GoalItemData[] goals);
    }

    /**
     * The count arrives as a final int, so an implementation cannot reassign it inside the
     * callback.
     */
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class UnreadMsgHandler extends ResponseHandler {
        public abstract void handleSuccess(final int count);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class OffersResultHandler extends ResponseHandler {
        public abstract void handleSuccess(String url, GardetraOffer[] offers);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class TrialPayResultsHandler extends ResponseHandler {
        public abstract void handleSuccess(String url, String footer);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class AdsResultHandler extends ResponseHandler {
        public abstract void handleSuccess(String baseUrl, AdsPlacementData mainPromo);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class AppVersionResponseHandler extends ResponseHandler {
        public abstract void handleSuccess(String version, String date);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class SystemAttributesResultHandler extends ResponseHandler {
        public abstract void handleSuccess(String baseUrl, GardetraSystemAttributes systemAttributes);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class PushNotificationResultHandler extends ResponseHandler {
        public abstract void handleSuccess(PushNotificationGroupData[] groups);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class BidResultHandler extends ResponseHandler {
        public abstract void handleSuccess(BidData bid);
    }

    /**
     * Paged handlers like this one pass the current page, per-page size and total together with a
     * raw JSONObject, so paging values and the JSON arrive in the same call.
     */
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class BidHistoryResultHandler extends ResponseHandler {
        /**
         * currentPage, perPage and totalBids are plain ints, so paging values can be compared
         * without parsing the JSONObject.
         */
        public abstract void handleSuccess(BidData[] bids, int currentPage, int perPage, int totalBids, JSONObject meta);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class CommentResultHandler extends ResponseHandler {
        public abstract void handleSuccess(CommentData comment);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class CommentsResultHandler extends ResponseHandler {
        public abstract void handleSuccess(CommentData[] comments, int currentPage, int perPage, int totalComments, JSONObject meta);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class CustomRateResultHandler extends ResponseHandler {
        public abstract void handleSuccess(GardetraCreditRate creditRate);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class FbLoginResultHandler extends ResponseHandler {
        public abstract void handleSuccess(String userId, String email, boolean isNewUser);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class LoginResultHandler extends ResponseHandler {
        public abstract void handleSuccess(String userId, String email);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class PhoneNumberResultHandler extends ResponseHandler {
        public abstract void handleSuccess(UserPhoneData userPhone);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class PhoneNumbersResultHandler extends ResponseHandler {
        public abstract void handleSuccess(UserPhoneData[] userPhones);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class MeetupAddressResultHandler extends ResponseHandler {
        public abstract void handleSuccess(UserMeetupData userMeetup);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class MeetupAddressesResultHandler extends ResponseHandler {
        public abstract void handleSuccess(UserMeetupData[] userMeetups);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class ShippingAddressResultHandler extends ResponseHandler {
        public abstract void handleSuccess(UserShippingData userShipping);
        public abstract void handleFailure(RequestError error);
        public abstract void handleValidationFailure(ValidationError errors);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class ShippingAddressesResultHandler extends ResponseHandler {
        public abstract void handleSuccess(UserShippingData[] userShipping);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class RatesResultHandler extends ResponseHandler {
        public abstract void handleSuccess(CreditBuyInfo creditBuyInfo);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class FeedbackResultHandler extends ResponseHandler {
        public abstract void handleSuccess(AuctionFeedbackData[] feedback, int currentPage, int perPage, int totalFeedback, JSONObject meta);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class FansResultHandler extends ResponseHandler {
        public abstract void handleSuccess(UserProfileData[] fans, int currentPage, int perPage, int totalFans, JSONObject meta);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class ModalNotificationsResultHandler extends ResponseHandler {
        public abstract void handleSuccess(Money userCash, ModalNotificationSourceData[] sources);
    }

    /**
     * Besides the paging values, the unread count comes in the same call as the notification
     * array.
     */
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class NotificationsResultHandler extends ResponseHandler {
        public abstract void handleSuccess(int unreadCount, NotificationData[] notifications, int currentPage, int perPage, int totalNotifications, JSONObject meta);
    }

    /**
     * Balances, paging values and the transaction array all arrive in one ten-argument callback,
     * so the order of the ints decides which is which.
     */
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class TransactionsResultHandler extends ResponseHandler {
        /**
         * Five amount ints come before the array and three paging ints come after it. Swapping any
         * two of them at a call site still compiles.
         */
        public abstract void handleSuccess(int creditAmount, int propsAmount, int storeCreditAmount, int pending, int onHold, CreditTransaction[] transactions, int currentPage, int perPage, int totalTransactions, JSONObject meta);
    }

    /**
     * Conversations arrive as a raw JSONArray, not typed objects, so each implementation parses
     * them itself.
     */
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class MessageListResultHandler extends ResponseHandler {
        public abstract void handleSuccess(int unreadCount, JSONArray conversationMessages, int currentPage, int perPage, int totalMessages, JSONObject meta);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class ConversationMessagesResultHandler extends ResponseHandler {
        public abstract void handleSuccess(GenericMessageData[] messages, int currentPage, int perPage, int totalMessages, JSONObject meta);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class ConversationResultHandler extends ResponseHandler {
        public abstract void handleSuccess(ConversationData conversationMessage);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class MessageResultHandler extends ResponseHandler {
        public abstract void handleSuccess(MessageData message);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class RewardCategoriesHandler extends ResponseHandler {
        public abstract void handleSuccess(GardetraRewardCategory[] rewardCategories);
    }

    /**
     * This handler extends UserProfileResultHandler, not ResponseHandler, so it must implement
     * handleSuccess(UserProfileData, String) as well as the handleFailure overload below. Changing
     * the parent changes which success callback every implementation has to supply.
     */
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class VerificationPurchaseResultHandler extends UserProfileResultHandler {
        /**
         * This (int, String) overload sits next to the inherited handleFailure(String) and
         * handleFailure(RequestError), which stay no-ops. Code that reports failure through those
         * overloads reaches nothing in this handler unless they are also overridden.
         */
        public abstract void handleFailure(int errorCode, String message);
    }

    /**
     * This is the parent of VerificationPurchaseResultHandler, so changing this signature changes
     * what that subclass must implement.
     */
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class UserProfileResultHandler extends ResponseHandler {
        public abstract void handleSuccess(UserProfileData userProfile, String status);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class PostAuctionResultHandler extends ResponseHandler {
        public abstract void handleSuccess(PostAuctionData post);
    }

    /**
     * Auctions arrive as a raw JSONArray together with paging ints, a JSONObject and a date
     * string.
     */
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class AuctionListResultHandler extends ResponseHandler {
        public abstract void handleSuccess(JSONArray auctions, int page, int perPage, int count, JSONObject meta, String date);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class AuctionPhotoUploadHandler extends ResponseHandler {
        public abstract void handleSuccess(GardetraImageData imageData);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class AuctionResultHandler extends ResponseHandler {
        public abstract void handleSuccess(AuctionSearchData auction, String description);
    }

    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class ReferralLinkResponseHander extends ResponseHandler {
        public abstract void handleSuccess(String link);
    }

    /**
     * Only success is abstract; the other hooks fall back to the base no-ops.
     */
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class BadgeDetailsResponseHandler  extends ResponseHandler {
        public abstract void handleSuccess(BadgeData badge);
    }

    /**
     * Both hooks are abstract, and failure uses the (int, String) overload instead of
     * RequestError.
     */
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class IntResponseHandler extends ResponseHandler {
        public abstract void handleSuccess(int response);

        /**
         * This (int, String) overload is separate from the inherited handleFailure(String) and
         * handleFailure(RequestError), which stay no-ops.
         */
        public abstract void handleFailure(int status, String errorMessage);
    }

    /**
     * Success passes the status as a String, so no parsing is done before the callback.
     */
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class StatusResponseHandler extends ResponseHandler {
        public abstract void handleSuccess(String status);
    }
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class BooleanResponseHandler extends ResponseHandler {
        public abstract void handleSuccess(boolean status);
    }

    /**
     * This type carries no result; calling handleSuccess is the whole success signal.
     */
    @SuppressWarnings("units.LIS_missing_units_annotation")
    public static abstract class DefaultResponseHandler extends ResponseHandler {
        public abstract void handleSuccess();
    }

    /** Shared base of all response callbacks; every hook does nothing unless overridden. */
    public static abstract class ResponseHandler {
        public void handleStart() {}

        public void handleFailure(String error) {}

        /**
         * This overload and handleFailure(String) are separate methods, so overriding one never
         * routes failures of the other kind into it. Both stay no-ops unless overridden.
         */
        public void handleFailure(final RequestError error) {}

        public void handleFinish() {}

        /**
         * Validation failures are a separate hook from handleFailure, so a handler that overrides
         * only handleFailure does nothing when validation errors arrive.
         */
        public void handleValidationFailure(final ValidationError error) {}
    }
}

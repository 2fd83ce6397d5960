/*
 * Shows the details of a gift card redemption and sends it when the user confirms. The card comes
 * from the fragment arguments as a Parcelable. onCreateView fills in the amount, the fee, their
 * sum as the amount due, the card value and the user's email. Tapping the button shows a progress
 * dialog through the hosting RedeemGiftCardActivity and calls the REST client with the card value
 * in fractional units. Success shows a message whose button finishes the activity, and failure
 * shows the error's title and message.
 */
package com.gardetra.android.fragment;

import android.animation.Animator;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.GardetraApplication;
import com.gardetra.android.application.PayActivity;
import com.gardetra.android.application.RedeemGiftCardActivity;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.model.GiftCard;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class RedeemGiftCardFragment extends Fragment {
    public static final String TAG = RedeemGiftCardFragment.class.getSimpleName();

    private TextView mAmountDueTv;
    private TextView mEmailTv;
    private TextView mServiceFeeTv;
    private TextView mGiftCardInfoHeaderTv;
    private TextView mGiftCardAmountTv;

    private Button mBuyButton;
    private int mCostCents;
    private TextWatcher mPostalTextWatchListener;
    private int mLoopingInterval;
    private TextView mRedemptionAmountTv;
    private long mAtrInterval;
    private long mLoopingMaxWaitTime;
    private long mAtrMaxWaitTime;
    private BigInteger mXNKAmount;
    private TextView mHeaderTv;

    private View mRootView;
    private GiftCard mGiftCard;
    private static final int FADE_IN_DURATION = 400;
    private static final int FADE_OUT_DURATION = 200;
    private TextWatcher mGenericTextWatcherListener;
    private int mCreditAmount;
    private float mRate;

    private Handler mCboProgressHandlerThread = new Handler();
    private long mPreviousCboStartTime = 0L;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle given to newInstance must hold the card under this key, because onCreateView
        // reads from mGiftCard without checking it.
        mGiftCard = getArguments().getParcelable("KEY_GIFT_CARD_INTENT");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_redeem_gift_card, container, false);

        mHeaderTv = (TextView) root.findViewById(R.id.gift_card_redemption_header);
        mHeaderTv.setText(getResources().getString(R.string.gift_card_redemption_details));

        mRedemptionAmountTv = (TextView) root.findViewById(R.id.redemption_amount);
        mRedemptionAmountTv.setText("" + mGiftCard.getAmount().getXNKString());

        mServiceFeeTv = (TextView) root.findViewById(R.id.service_fee);
        mServiceFeeTv.setText("" + mGiftCard.getFee().getXNKString());

        mAmountDueTv = (TextView) root.findViewById(R.id.amount_due);
        // Amount due is amount plus fee, added as BigInteger fractional values before formatting;
        // for example 1000 plus 50 gives 1050.
        mAmountDueTv.setText(GardetraUtils.bigIntegerToXNKString((mGiftCard.getAmount().getFractional())
                .add(mGiftCard.getFee().getFractional())));

        mGiftCardInfoHeaderTv = (TextView) root.findViewById(R.id.gift_card_info_header);
        mGiftCardInfoHeaderTv.setText(getResources().getString(R.string.gift_card_information));

        mGiftCardAmountTv = (TextView) root.findViewById(R.id.redemption_gift_card_amount);
        // The card value is shown with a literal "$" prefix in front of the cents-formatted
        // fractional amount.
        mGiftCardAmountTv.setText("" + "$" + GardetraUtils.intToCommasSeparatedCurrencyStringWithCents(mGiftCard.getCardValue().getFractionalInt()));

        mEmailTv = (TextView) root.findViewById(R.id.email);
        mEmailTv.setText(GardetraUserManager.getInstance().getCurrentUserProfile().email);

        mBuyButton = (Button) root.findViewById(R.id.buy_button);
        mBuyButton.setText(getString(R.string.confirm_redeem));
        mBuyButton.setOnClickListener(onClickRedeem);

        // The button is enabled and fully opaque from the start.
        enableBuyButton();

        mRootView = root;
        return root;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Redeems the full card value; any exception is only printed, so no dialog or message appears
     * in that case.
     */
    View.OnClickListener onClickRedeem = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                redeemGiftCard(mGiftCard.getCardValue().getFractionalInt());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    GardetraRestClient.GiftCardRedemptionHandler redemptionHandler =  new GardetraRestClient.GiftCardRedemptionHandler() {

        @Override
        public void handleSuccess() {
            // The progress dialog is dismissed first, so it closes even when no message can be
            // shown.
            dismissProgressDialog();
            // A fragment detached before the answer has no screen to show it on.
            if (getActivity() != null) {
                showDialogAndFinish(getResources().getString(R.string.redemption_complete),
                        getResources().getString(R.string.card_redeemed_check_email));
            }

        }



        @Override
        public void handleFailure(RequestError e) {
            dismissProgressDialog();
            GardetraUtils.showTitledMessage(getActivity(), e.getTitle(), e.getMessage());
        }
    };

    /**
     * The activity closes only when the dialog's button is pressed; it is captured now and checked
     * again at click time because it may already be finishing.
     */
    private void showDialogAndFinish(String title, String message) {
        final RedeemGiftCardActivity activity = ((RedeemGiftCardActivity) getActivity());
        GardetraUtils.showTitledMessage(
                activity,
                title,
                message,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (activity != null && !activity.isFinishing()) {
                            activity.finish();
                        }
                    }
                });
    }

    /**
     * Loads a square resized image; the size comes from an integer resource and is converted from
     * dp to pixels for the loader.
     */
    private void loadItemImage(ImageView imageView, String url){
        if(imageView == null) return;
        int resizeImageSize = getActivity().getResources().getInteger(R.integer.gin_item_image_size_vesta);
        String fittedUrl = GardetraUtils.buildResizableImageUrl(getActivity(),
                url,
                resizeImageSize,
                resizeImageSize,
                "s",
                null);
        GardetraApplication.getImageLoader().DisplayImage(fittedUrl,
                imageView,
                R.drawable.default_auction_no_pic,
                null,
                ((PayActivity)getActivity()).dp2pixel(resizeImageSize),
                ((PayActivity)getActivity()).dp2pixel(resizeImageSize) );
    }

    /**
     * Returns null when the platform cannot encode the JSON text.
     */
    private StringEntity getStringEntity(org.json.JSONObject jsonObject){
        StringEntity result = null;
        try {
            result = new StringEntity(jsonObject.toString());
        } catch (UnsupportedEncodingException e) {
        }
        return result;
    }

    private void enableBuyButton() {
        mBuyButton.setAlpha(1.0f);
        mBuyButton.setEnabled(true);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden view takes no space in the layout.
     */
    private void toggleView(View view, boolean isShowing) {
        view.setVisibility(isShowing? View.VISIBLE : View.GONE);


    }

    /**
     * A view that is already visible is skipped so it does not restart from transparent; otherwise
     * it goes from alpha 0 to 1 over 400 ms.
     */
    private void fadeViewIn(final View view) {
        if(view == null || view.getVisibility() == View.VISIBLE) return;
        view.setAlpha(0);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1).setDuration(FADE_IN_DURATION).setListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {}
        });
    }

    private void fadeViewOut(final View view) {
        if(view == null) return;
        // A view's animator keeps a single listener, so this replaces any listener left by
        // fadeViewIn; the view becomes GONE only once the 200 ms fade ends.
        view.animate().alpha(0).setDuration(FADE_OUT_DURATION).setListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {}
        });

    }

    /**
     * The bundle must carry the gift card under the key that onCreate reads.
     */
    public static RedeemGiftCardFragment newInstance(Bundle args) {
        RedeemGiftCardFragment frag = new RedeemGiftCardFragment();
        frag.setArguments(args);
        return frag;
    }

    /**
     * The dialog is dismissed only while the activity is attached and not finishing.
     */
    private void dismissProgressDialog() {
        final RedeemGiftCardActivity activity = ((RedeemGiftCardActivity) getActivity());
        if(activity != null && !activity.isFinishing()){
            activity.dismissProgressDialog();
        }
    }

    /**
     * The progress dialog is shown before the request; if the call throws, it is dismissed here so
     * it is not left open.
     */
    public void redeemGiftCard(Integer credit) {
        ((RedeemGiftCardActivity)getActivity()).showProgressDialog(getResources().getString(R.string.generic_loading));
        try {
            GardetraRestClient.redeemGiftCard(redemptionHandler,credit);
        } catch (Exception e) {
            dismissProgressDialog();
            e.printStackTrace();
        }
    }


}

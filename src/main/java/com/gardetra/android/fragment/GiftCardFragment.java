/*
 * Lets the user redeem a gift code. The input is forced to upper case, and the redeem button sends
 * any non-empty code to redeemGiftCode while the host WalletActivity shows a progress dialog.
 * mGiftCodeHandler dismisses the dialog, opens CreditsConfirmationActivity with the formatted
 * amount on success, and shows titled error messages on failure. Two rows below link to credit
 * history, or to balance management when the current user has cashAvailable, and to a learn-more
 * deep link read from an app string constant. The casts require the host to be a WalletActivity.
 */
package com.gardetra.android.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.BalanceManagementActivity;
import com.gardetra.android.application.CreditHistoryActivity;
import com.gardetra.android.application.CreditsConfirmationActivity;
import com.gardetra.android.application.GardetraApplication;
import com.gardetra.android.application.WalletActivity;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.android.utils.DeepLinkUtils;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.error.ValidationError;
import com.gardetra.api.model.UserProfileData;

public class GiftCardFragment extends Fragment {

    public final static String TAG = GiftCardFragment.class.getSimpleName();

    private View mRootView;

    private TextView mRedeemHeaderTv;
    private EditText mInputCodeEt;
    private Button mRedeemButton;
    private RelativeLayout mSeeCreditsActivitiesView;
    private RelativeLayout mLearnMoreView;

	public GiftCardFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_gift_card, container, false);

        mRedeemHeaderTv = (TextView) mRootView.findViewById(R.id.gift_card_header);
        mInputCodeEt = (EditText) mRootView.findViewById(R.id.gift_card_input_code);
        mRedeemButton = (Button) mRootView.findViewById(R.id.redeem_button);
        mLearnMoreView = (RelativeLayout) mRootView.findViewById(R.id.learn_more_gift_card);
        mSeeCreditsActivitiesView = (RelativeLayout) mRootView.findViewById(R.id.see_credit_activities);

        // Both run after every findViewById above, because they use the fields that were just
        // assigned.
        setupViews();
        setupListeners();

		return mRootView;
	}

    private void sendGiftCode() {
        // Only an empty string is rejected here: "  " is not empty and is sent as typed. Because
        // of the AllCaps filter, letters are already upper case.
        String code = mInputCodeEt.getText().toString();

        if (code.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.enter_valid_code), Toast.LENGTH_SHORT).show();
        } else {
            ((WalletActivity) getActivity()).showProgressDialog(null);
            // The progress dialog opened above is closed by mGiftCodeHandler, not here.
            GardetraRestClient.redeemGiftCode(mGiftCodeHandler, code);
        }
    }

    /**
     * Each callback calls getActivity(), and the dismiss calls cast it to WalletActivity, so these
     * callbacks expect the fragment to still be attached to that host.
     */
    GardetraRestClient.GiftCodeHandler mGiftCodeHandler = new GardetraRestClient.GiftCodeHandler() {
        @Override
        public void handleSuccess(int transactionId, int amountInCents) {
            ((WalletActivity)  getActivity()).dismissProgressDialog();
            handleSuccessfulRedemption(amountInCents);
        }

        @Override
        public void handleFinish() {
            ((WalletActivity)  getActivity()).dismissProgressDialog();
        }

        @Override
        public void handleValidationFailure(ValidationError error) {
            GardetraUtils.showTitledMessage(getActivity(), error.getTitle(), error.getMessage());
        }

        @Override
        public void handleFailure(RequestError error) {
            GardetraUtils.showTitledMessage(getActivity(), error.getTitle(), error.getMessage());
        }
    };

    /**
     * The amount in cents is formatted by GardetraUtils and substituted into
     * redemption_success_message through String.format. The extra flag tells the confirmation
     * screen that the redemption came from a gift code.
     */
    private void handleSuccessfulRedemption(int redeemedInCents) {
        Intent creditsConfirmationIntent = new Intent(getActivity(), CreditsConfirmationActivity.class);
        creditsConfirmationIntent.putExtra("isSuccess", true);
        creditsConfirmationIntent.putExtra("message",
                String.format(getString(R.string.redemption_success_message),
                        GardetraUtils.intToCommasSeparatedCurrencyString(redeemedInCents)));
        creditsConfirmationIntent.putExtra("KEY_IS_FROM_GIFT_CODE_REDEMPTION_INTENT", true);
        startActivity(creditsConfirmationIntent);
    }

    private void setupListeners() {
        mSeeCreditsActivitiesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserProfileData mCurrentUser = GardetraUserManager.getInstance().getCurrentUserProfile();
                Intent activityIntent = new Intent(getActivity(), CreditHistoryActivity.class);
                // When there is no current profile or its cashAvailable is null, the
                // CreditHistoryActivity intent created above is kept.
                if (mCurrentUser != null && mCurrentUser.cashAvailable != null) {
                    activityIntent = new Intent(getActivity(), BalanceManagementActivity.class);
                }
                getActivity().startActivity(activityIntent);
            }
        });

        mLearnMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The URL comes from the app string constant "gift_codes.learn_more_url", and
                // DeepLinkUtils turns it into the Intent that gets started.
                String giftCodeLeanMore = GardetraApplication.getInstance().getGardetraStringConstant("gift_codes.learn_more_url");
                Intent intent = DeepLinkUtils.buildIntentFromDeepLink(getActivity(), giftCodeLeanMore);
                getActivity().startActivity(intent);
            }
        });

        mRedeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendGiftCode();
            }
        });
    }

    private void setupViews() {
        mRedeemHeaderTv.setText(getString(R.string.redeem_gift_card));

        // The learn-more row gets the top background and the history row gets the bottom one. Each
        // row's label is its own left_text view.
        mLearnMoreView.setBackgroundResource(R.drawable.bg_list_top);
        ((TextView) mLearnMoreView.findViewById(R.id.left_text)).setText(getString(R.string.learn_more_gift_card));

        mSeeCreditsActivitiesView.setBackgroundResource(R.drawable.bg_list_bottom);
        ((TextView) mSeeCreditsActivitiesView.findViewById(R.id.left_text)).setText(getString(R.string.see_credit_activity_history));

        mInputCodeEt.setBackgroundResource(R.drawable.round_corner_edit_text);
        // setFilters replaces the field's whole filter array, so AllCaps is its only filter
        // afterwards.
        mInputCodeEt.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
    }


    /**
     * Creates the fragment with args as its arguments bundle.
     */
    public static GiftCardFragment newInstance(Bundle args) {
        GiftCardFragment fragment = new GiftCardFragment();
        fragment.setArguments(args);
        return fragment;
    }
}

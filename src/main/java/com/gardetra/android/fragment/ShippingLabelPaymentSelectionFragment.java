/*
 * Shows a choice between paying for a shipping label from the user's cash balance or by
 * credit/debit card, hosted by ShippingLabelActivity. newInstance stores the starting
 * PaymentMethod in the arguments, and onCreateView reads it to check the matching radio button.
 * Each onResume fetches the user profile through GardetraRestClient while the activity shows its
 * progress dialog. A successful fetch stores the profile in GardetraUserManager, keeps the cash
 * balance and calls initViews, which labels the balance, disables cash when none is available and
 * wires the click handlers. Clicks are not recorded here; they are passed to the activity's
 * handlePaymentTypeSelection.
 */
package com.gardetra.android.fragment;

import android.app.Fragment;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.GardetraApplication;
import com.gardetra.android.application.ShippingLabelActivity;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.model.UserProfileData;

public class ShippingLabelPaymentSelectionFragment extends Fragment {

    /**
     * Bundle key that newInstance writes the starting PaymentMethod under and onCreateView reads
     * it from.
     */
    public static final String KEY_PAYMENT_MODE_INTENT = "KEY_PAYMENT_MODE_INTENT";
    public static final String TAG = ShippingLabelPaymentSelectionFragment.class.getSimpleName();

    /**
     * Starts as the value from the arguments; initViews overwrites it with credit card when the
     * balance is zero or less.
     */
    private PayFragment.PaymentMethod mPaymentMethod;

    private TextView mPaymentMethodHeaderTv;
    private RelativeLayout mCashContainer;
    private RadioButton mCashButton;
    private RelativeLayout mCreditContainer;
    private RadioButton mCreditButton;

    /**
     * Cash available from the latest profile, as an integer that initViews formats with cents;
     * zero or less disables the cash option.
     */
    private int mAvailCashBalance;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_payment_type_selection, container, false);

        mPaymentMethodHeaderTv = (TextView) v.findViewById(R.id.payment_method_header);
        mPaymentMethodHeaderTv.setText(getString(R.string.payment_method_cap));

        mCreditContainer = (RelativeLayout)v.findViewById(R.id.credit_debit_container);
        mCreditButton = (RadioButton) v.findViewById(R.id.credit_debit_radio_button);

        mCashContainer = (RelativeLayout)v.findViewById(R.id.cash_container);
        mCashButton = (RadioButton) v.findViewById(R.id.cash_radio_button);

        // getArguments must be non-null, so the fragment has to be built with newInstance; an
        // absent key yields null.
        mPaymentMethod = (PayFragment.PaymentMethod) getArguments().getSerializable(KEY_PAYMENT_MODE_INTENT);

        // One button is checked for either of these two methods; for any other value, including
        // null, both start unchecked.
        mCashButton.setChecked(mPaymentMethod == PayFragment.PaymentMethod.PAYMENT_METHOD_CASH_BALANCE);
        mCreditButton.setChecked(mPaymentMethod == PayFragment.PaymentMethod.PAYMENT_METHOD_CREDIT_CARD);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetching here, rather than once in onCreateView, refreshes the balance each time the
        // fragment returns to the foreground; initViews then runs again and setOnClickListener
        // replaces the earlier listeners.
        fetchUserData();
    }

    private void fetchUserData(){
        GardetraRestClient.UserProfileResultHandler resultHandler = new GardetraRestClient.UserProfileResultHandler() {
            @Override
            public void handleStart() {
                // getActivity returns null once the fragment is detached, and the isFinishing
                // check keeps the dialog off a closing activity; the cast requires a
                // ShippingLabelActivity host.
                ShippingLabelActivity activity = (ShippingLabelActivity) getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.showProgressDialog(null);
                }
            }

            @Override
            public void handleSuccess(UserProfileData userProfileData, String json) {
                ShippingLabelActivity activity = (ShippingLabelActivity) getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.dismissProgressDialog();
                }

                // userProfileData may be null
                if (userProfileData != null) {
                    // save user profile json
                    GardetraUserManager.getInstance().setUserProfile(json);

                    // create/update and set userInfo for UI
                    GardetraUserManager.getInstance().setCurrentUser(userProfileData);
                    mAvailCashBalance = userProfileData.getCashAvailable();
                    // Views are only wired once profile data arrives; on failure or a null
                    // profile, the containers get no click listeners and the balance text is never
                    // set. A fragment already detached has no views to wire.
                    if (activity != null) {
                        initViews();
                    }
                }
            }

            @Override
            public void handleFailure(String data) {
                // A failure only dismisses the dialog; the views keep the state from onCreateView
                // or from an earlier successful load.
                ShippingLabelActivity activity = (ShippingLabelActivity) getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.dismissProgressDialog();
                }
            }
        };
        // Exceptions thrown while starting the request are printed and otherwise ignored, so the
        // views stay unwired until a later resume succeeds.
        try {
            GardetraRestClient.getCurrentUserProfile(GardetraApplication.getInstance(), resultHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews(){
        String creditSellingBalance = getString(R.string.credit_selling_balance);
        // Builds a suffix such as " ($1,234.56)" when the balance is 123456, using the currency
        // symbol from GardetraUtils.
        String currentBalanceFormatted = " (" + GardetraUtils.getCurrency() + GardetraUtils.intToCommasSeparatedCurrencyStringWithCents(mAvailCashBalance) + ")";
        TextView cashText = (TextView) mCashContainer.findViewById(R.id.cash_text);
        cashText.setText(creditSellingBalance + currentBalanceFormatted);

        String cashDesc;
        // With a balance of zero or less, cash is greyed out and disabled, and the selection is
        // forced to credit card in both the field and the buttons.
        if (mAvailCashBalance <= 0){
            cashDesc = getString(R.string.no_fund_avail);

            mPaymentMethod = PayFragment.PaymentMethod.PAYMENT_METHOD_CREDIT_CARD;

            mCashContainer.setEnabled(false);
            mCashButton.setEnabled(false);
            mCashButton.setChecked(false);
            mCreditButton.setChecked(true);

            ((TextView)mCashContainer.findViewById(R.id.cash_text)).setTextColor(ContextCompat.getColor(getActivity(), R.color.lightgray));
            ((TextView)mCashContainer.findViewById(R.id.cash_desc)).setTextColor(ContextCompat.getColor(getActivity(), R.color.lightgray));
        } else {
            cashDesc = getString(R.string.get_lower_rate);
        }
        ((TextView)mCashContainer.findViewById(R.id.cash_desc)).setText(cashDesc);

        // The host activity, which must be a ShippingLabelActivity, gets the choice; this handler
        // changes neither mPaymentMethod nor the checked buttons.
        mCashContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ShippingLabelActivity)getActivity()).handlePaymentTypeSelection(PayFragment.PaymentMethod.PAYMENT_METHOD_CASH_BALANCE);
            }
        });

        mCreditContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ShippingLabelActivity)getActivity()).handlePaymentTypeSelection(PayFragment.PaymentMethod.PAYMENT_METHOD_CREDIT_CARD);
            }
        });

        // Radio button clicks are forwarded to their containers, so both touch targets reach
        // handlePaymentTypeSelection by the same path.
        mCashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCashContainer.performClick();
            }
        });

        mCreditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCreditContainer.performClick();
            }
        });

        // set different color depending on checked
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked}, // unchecked
                new int[]{android.R.attr.state_checked}  // checked
        };
        // Colors pair with the states by index: lightgray when unchecked, bright_blue when
        // checked.
        int[] colors = new int[]{
                ContextCompat.getColor(getActivity(), R.color.lightgray),
                ContextCompat.getColor(getActivity(), R.color.bright_blue)
        };

        // CompoundButtonCompat applies the tint on older platform versions as well as newer ones.
        CompoundButtonCompat.setButtonTintList(mCreditButton, new ColorStateList(states, colors));
        CompoundButtonCompat.setButtonTintList(mCashButton, new ColorStateList(states, colors));
    }

    /**
     * Only creation path shown that supplies the arguments onCreateView depends on.
     */
    public static ShippingLabelPaymentSelectionFragment newInstance(PayFragment.PaymentMethod paymentMethod) {
        Bundle args = new Bundle();
        args.putSerializable(KEY_PAYMENT_MODE_INTENT, paymentMethod);
        ShippingLabelPaymentSelectionFragment fragment = new ShippingLabelPaymentSelectionFragment();
        fragment.setArguments(args);
        return fragment;
    }
}

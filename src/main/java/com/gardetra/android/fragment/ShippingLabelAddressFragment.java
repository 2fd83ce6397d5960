/*
 * Drives the address step of the shipping-label flow for one auction. onCreate requests the
 * seller's saved shipping addresses; that handler stores them and requests the sender/recipient
 * address pair for mAuctionId, and the pair handler fills the screen through initViews. The
 * recipient is always shown as text, while the sender is shown either as a saved address or as an
 * empty form when the server returns no sender. The Next button either passes both address ids to
 * the parcel step, or first has the server verify the typed address and then passes that address
 * as JSON. The views found in onCreateView must exist before initViews runs, which the pair
 * handler guards with isAdded.
 */
package com.gardetra.android.fragment;

import android.animation.Animator;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.GardetraApplication;
import com.gardetra.android.application.GardetraBaseActivity;
import com.gardetra.android.application.ShippingLabelActivity;
import com.gardetra.android.fix.NothingSelectedSpinnerAdapter;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.error.ValidationError;
import com.gardetra.api.model.shippinglabel.ShippingAddress;
import com.gardetra.api.model.vesta.AddressesInfo;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShippingLabelAddressFragment extends Fragment {
    public static final String TAG = ShippingLabelAddressFragment.class.getSimpleName();
    /**
     * Read from the arguments in onCreate and sent with both the address-pair request and the
     * verification request.
     */
    private int mAuctionId;
    /**
     * The seller's saved addresses, set by the seller-address handler; kept so the chosen sender
     * sits at index 0, and handed to the saved-addresses page.
     */
    private AddressesInfo mAddressInfo;
    private ShippingAddress mFromAddress;
    private ShippingAddress mToAddress;
    /**
     * Maps the state name shown in the spinner to the code sent to the server; stays empty until
     * the form is set up, when initStatesSpinner replaces it.
     */
    private Map<String, String> mStatesMap = new HashMap<>();
    /**
     * One watcher shared by the required text fields so any edit re-checks whether Next may be
     * enabled.
     */
    private TextWatcher mGenericTextWatcherListener;
    private static final int FADE_IN_DURATION = 400; // in ms
    
    //views
    private RelativeLayout mUseDiffAddressView;
    private View mNewAddressForm;
    private TextView mToAddressTv;
    private TextView mToHeader;
    private TextView mFromAddressTv;
    private TextView mFromHeader;
    private TextView mCheckMarkImage;
    private TextView mStateTv;
    private TextView mZipCodeTv;
    private Spinner mStateSpinner;
    private EditText mZipCodeEdit;
    private EditText mAddressEdit;
    private EditText mCityEdit;
    private EditText mFNameEdit;
    private EditText mLNameEdit;
    private EditText mAddressTwoEdit;
    private Button mNextButton;
    
    /**
     * Second request in the chain; receives the current sender (possibly null) and recipient for
     * the auction.
     */
    GardetraRestClient.ShippingLabelAddressPairHandler mShippingLabelAddressPairHandler = new GardetraRestClient.ShippingLabelAddressPairHandler() {

        @Override
        public void handleStart() {
            //do nothing by default
        }

        @Override
        public void handleSuccess(ShippingAddress senderAddress, ShippingAddress recipientAddress) {
            hideShowDialog(false, null);
            mFromAddress = senderAddress;
            mToAddress = recipientAddress;
            // With a single address it is already at index 0, so reordering is only needed for two
            // or more; this reads mAddressInfo set by the seller-address handler.
            if (mAddressInfo.getAddresses().size() > 1) {
                sortSelectedAddressToFront();
            }
            // getActivity is null once detached, and views may be gone, so the screen is only
            // filled while attached and not finishing.
            ShippingLabelActivity shippingLabelActivity = (ShippingLabelActivity)getActivity();
            // check if fragment is attached to activity before calling initViews
            // also check if activity is not finishing
            if (shippingLabelActivity != null && !shippingLabelActivity.isFinishing() && ShippingLabelAddressFragment.this.isAdded()) {
                // A null sender means there is no saved sender address to show, so the entry form
                // is shown instead.
                if (mFromAddress != null) {
                    initViews(false);
                } else {
                    initViews(true);
                }
            }
        }

        @Override
        public void handleFinish() {
            hideShowDialog(false, null);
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
     * First request in the chain; its success stores the address list and starts the address-pair
     * request, so views are filled only after both calls succeed.
     */
    GardetraRestClient.SellerShippingAddressHandler mSellerShippingAddressHandler = new GardetraRestClient.SellerShippingAddressHandler() {
        
        @Override
        public void handleValidationFailure(ValidationError error) {
            GardetraUtils.showTitledMessage(getActivity(), error.getTitle(), error.getMessage());
        }
        
        @Override
        public void handleSuccess(AddressesInfo buyerShippingAddresses) {
            GardetraRestClient.getShippingLabelAddressPair(mShippingLabelAddressPairHandler, mAuctionId);
            mAddressInfo = buyerShippingAddresses;
        }
        
        @Override
        public void handleStart() {
            hideShowDialog(true, null);
        }
        
        @Override
        public void handleFinish() {
            hideShowDialog(false, null);
        }
        
        @Override
        public void handleFailure(RequestError error) {
            GardetraUtils.showTitledMessage(getActivity(), error.getTitle(), error.getMessage());
        }
    };
    
    /**
     * Handles the server check of a typed sender address before moving on.
     */
    GardetraRestClient.ShippingLabelAddressVerificationHandler mShippingLabelAddressVerificationHandler = new GardetraRestClient.ShippingLabelAddressVerificationHandler() {
        
        @Override
        public void handleValidationFailure(ValidationError error) {
            GardetraUtils.showTitledMessage(getActivity(), error.getTitle(), error.getMessage());
        }
        
        @Override
        public void handleSuccess(boolean isValid, String message) {
            // On success the parcel step gets the recipient id, -1 where the saved sender id would
            // go, and the typed address as JSON, which is rebuilt from the form at this moment.
            if (isValid) {
                ((ShippingLabelActivity)getActivity()).showParcelFragment(mToAddress.getId(), -1, GardetraUtils.getJsonFromObject(getShippingAddressInputFromUser()));
            } else {
                // An invalid address keeps the user on this screen with the server's message.
                GardetraUtils.showErrorMessage(getActivity(), message);
            }
        }
        
        @Override
        public void handleStart() {
            hideShowDialog(true, null);
        }
        
        @Override
        public void handleFinish() {
            hideShowDialog(false, null);
        }
        
        @Override
        public void handleFailure(RequestError error) {
            GardetraUtils.showTitledMessage(getActivity(), error.getTitle(), error.getMessage());
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getInt returns 0 if the key is missing, so the caller must supply it through
        // newInstance.
        mAuctionId = getArguments().getInt("KEY_AUCTION_ID_INTENT");
        // Starts the network chain before the view exists; results reach the views later through
        // the handlers.
        loadAddressInfo();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_shipping_label_address, container, false);
        
        mToHeader = (TextView) parent.findViewById(R.id.to_header);
        mToHeader.setText(getString(R.string.to_colon));
        
        mFromHeader = (TextView) parent.findViewById(R.id.from_header);
        mFromHeader.setText(getString(R.string.from_colon));
        
        mFromAddressTv = (TextView) parent.findViewById(R.id.from_address_text);
        mToAddressTv = (TextView) parent.findViewById(R.id.to_address_text);
        mCheckMarkImage = (TextView) parent.findViewById(R.id.verify_check_mark);
        mCheckMarkImage.setTypeface(GardetraUtils.getFontAwesomeTypeface());
        
        mStateTv = (TextView) parent.findViewById(R.id.state);
        mZipCodeTv = (TextView) parent.findViewById(R.id.zip_code);
        mNextButton = (Button) parent.findViewById(R.id.next_button);
        mNewAddressForm = parent.findViewById(R.id.new_address_form);
        mStateSpinner = (Spinner) parent.findViewById(R.id.state_spinner);
        mZipCodeEdit = (EditText) parent.findViewById(R.id.zip_code_edit);
        mAddressEdit = (EditText) parent.findViewById(R.id.address_edit);
        mCityEdit = (EditText) parent.findViewById(R.id.city_edit);
        mFNameEdit = (EditText) parent.findViewById(R.id.first_name_edit);
        mLNameEdit = (EditText) parent.findViewById(R.id.last_name_edit);
        mAddressTwoEdit = (EditText) parent.findViewById(R.id.address_optional_edit);
        mUseDiffAddressView = (RelativeLayout)parent.findViewById(R.id.use_diff_address);
        // Must follow the findViewById calls because the listeners are set on mNextButton and
        // mUseDiffAddressView.
        setupListeners();
        return parent;
    }
    
    private void loadAddressInfo() {
        // The seller-address request is made with a null second argument.
        GardetraRestClient.getSellerShippingAddress(mSellerShippingAddressHandler, null);
    }
    
    /**
     * Needs mToAddress set, and mFromAddress too when showForm is false; the visibility of
     * mFromAddressTv is set first because initUseDiffAddressView and enableNextButton both read
     * it.
     */
    public void initViews(boolean showForm) {
        mToAddressTv.setText(mToAddress.toString());
        fadeViewIn(mCheckMarkImage);
        if (showForm) {
            mFromAddressTv.setVisibility(View.GONE);
            mNewAddressForm.setVisibility(View.VISIBLE);
            setupNewAddressForm();
        } else {
            mNewAddressForm.setVisibility(View.GONE);
            mFromAddressTv.setVisibility(View.VISIBLE);
            mFromAddressTv.setText(mFromAddress.toString());
        }
        initUseDiffAddressView();
        enableNextButton();
    }

    /**
     * Bring an address to the top of the addresses list. This will be put in the 
     * AddressesInfo object
     * @param index index of the address in the list
     */
    public void moveAddressToFront(int index) {
        // Keeps mFromAddress equal to whatever now sits at index 0, so the Next button sends the
        // newly chosen sender id.
        mAddressInfo.moveAddressToFront(index);
        mFromAddress = (ShippingAddress) mAddressInfo.getAddresses().get(0);
    }
    
    public void setAddressesInfo(AddressesInfo addressesInfo) {
        mAddressInfo = addressesInfo;
    }

    private void setupListeners() {
        mNextButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // A hidden form means a saved sender is shown, so both ids go on with no JSON;
                // otherwise the typed address must pass verification first.
                if (mNewAddressForm.getVisibility() == View.GONE) {
                    ((ShippingLabelActivity)getActivity()).showParcelFragment(mToAddress.getId(), mFromAddress.getId(), null);
                } else {
                    verifyNewAddress();
                }
            }
        });
        mUseDiffAddressView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                ((ShippingLabelActivity)getActivity()).showSavedAddressesPage(mAddressInfo, mFromAddressTv.getVisibility() == View.VISIBLE);
            }
        });
    }
    
    /**
     * True only when the list exists and holds at least one address.
     */
    private boolean hasShippingAddress() {
        return mAddressInfo != null && mAddressInfo.getAddresses() != null && mAddressInfo.getAddresses().size() > 0;
    }
    
    private void verifyNewAddress() {
        // The form is turned into a ShippingAddress, then a map, then request parameters for the
        // verification call.
        RequestParams paramsMap = ShippingAddress.toRequestParams(getShippingAddressInputFromUser().toMap());
        GardetraRestClient.verifyShippingAddress(mShippingLabelAddressVerificationHandler, mAuctionId, paramsMap);
    }
    
    /**
     * The country is always the US code from resources and the id is 0 for this new address; the
     * state code is looked up by the spinner's displayed name, so a name missing from mStatesMap
     * yields a null code.
     */
    private ShippingAddress getShippingAddressInputFromUser() {
        String countryCode = getString(R.string.country_code_us);
        String address = mAddressEdit.getText().toString();
        String addressOptional = mAddressTwoEdit.getText().toString();
        String city = mCityEdit.getText().toString();
        String zipCode = mZipCodeEdit.getText().toString();
        // Relies on a state being selected; Next is only enabled when getSelectedItem is non-null.
        String state = mStateSpinner.getSelectedItem().toString();
        String stateCode = mStatesMap.get(state);
        String fName = mFNameEdit.getText().toString();
        String lName = mLNameEdit.getText().toString();
        return new ShippingAddress(address, addressOptional, city, stateCode, zipCode, countryCode, 0, fName, lName);
    }

    public void setupNewAddressForm() {
        // afterTextChanged re-runs the enable check after every edit; the other two callbacks are
        // not needed.
        mGenericTextWatcherListener = new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                enableNextButton();
            }
        };
        //show default state spinner with empty USA default prompt
        initStatesSpinner();
        
        // The optional second address line gets no watcher because it is not part of the validity
        // check.
        mCityEdit.addTextChangedListener(mGenericTextWatcherListener);
        mAddressEdit.addTextChangedListener(mGenericTextWatcherListener);
        
        mLNameEdit.addTextChangedListener(mGenericTextWatcherListener);
        mFNameEdit.addTextChangedListener(mGenericTextWatcherListener);
        mZipCodeEdit.addTextChangedListener(mGenericTextWatcherListener);
    }
    
    private void enableNextButton() {
        // Next is enabled when either the form passes validation or a saved sender is shown; for
        // example, with the form visible and the city still empty, Next stays disabled at half
        // opacity.
        boolean enableNext = (validateNewAddressForm() || mFromAddressTv.getVisibility() == View.VISIBLE);
        mNextButton.setEnabled(enableNext);
        mNextButton.setAlpha(enableNext ? 1 : 0.5f);
    }
    
    private void fadeViewIn(final View view) {
        // Skips views that are already visible so a repeated initViews does not restart the fade.
        if (view != null && view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0);
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1).setDuration(FADE_IN_DURATION).setListener(new Animator.AnimatorListener() {
                
                @Override
                public void onAnimationStart(Animator animation) {
                    
                }
                
                @Override
                public void onAnimationRepeat(Animator animation) {
                    
                }
                
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.VISIBLE);
                    
                }
                
                @Override
                public void onAnimationCancel(Animator animation) {
                    
                }
            });
        }
        
    }
    
    private void initStatesSpinner() {
        // The spinner gets a prompt row through NothingSelectedSpinnerAdapter; the form treats a
        // null selected item as no state chosen.
        mStatesMap = GardetraUtils.getStatesMap();
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(GardetraApplication.getInstance(), R.array.state_names,
                R.layout.spinner_item_text);
        NothingSelectedSpinnerAdapter spinnerArrayAdapter = new NothingSelectedSpinnerAdapter(adapter,
                R.layout.us_default_spinner_prompt, getActivity());
        mStateSpinner.setAdapter(spinnerArrayAdapter);
        // Picking a state can complete the form, so the enable check runs again.
        mStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                enableNextButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }
    
    private boolean validateNewAddressForm() {
        // The zip code must be at least as long as the configured US postal code maximum length,
        // so shorter entries keep Next disabled.
        boolean zipCodeValid = (mZipCodeEdit.getText().toString().length() >= getResources().getInteger(R.integer.us_postal_code_max_length));
        boolean useStateSpinner = mStateSpinner.getSelectedItem() != null;
        // Every required text field needs more than one character, in addition to the zip code and
        // a chosen state.
        return isEditTextValid(mFNameEdit) && isEditTextValid(mLNameEdit) 
                && isEditTextValid(mAddressEdit) && isEditTextValid(mCityEdit) 
                && zipCodeValid && useStateSpinner;
    }
    
    /**
     * The label reads use_existing_address only when a saved sender is shown and the list is
     * empty; the form being visible or the list holding addresses both give use_diff_address.
     */
    private void initUseDiffAddressView(){
        if(mFromAddressTv.getVisibility() != View.VISIBLE){
            ((TextView)mUseDiffAddressView.findViewById(R.id.left_text)).setText(getString(R.string.use_diff_address));
        } else if(mAddressInfo.getAddresses().size() > 0){
            ((TextView)mUseDiffAddressView.findViewById(R.id.left_text)).setText(getString(R.string.use_diff_address));
        } else {
            ((TextView)mUseDiffAddressView.findViewById(R.id.left_text)).setText(getString(R.string.use_existing_address));
        }
    }
    
    private boolean isEditTextValid(EditText editText) {
        // Length alone is checked, so "A" fails while "Al" or two spaces pass.
        return (editText.getText().toString().length() > 1);            

    }
    
    private void sortSelectedAddressToFront() {
        // Stays 0 when no address equals mFromAddress, so the list order then is left as is.
        int originalIndex = 0;
        List<ShippingAddress> addresses = mAddressInfo.getAddresses();
        for(ShippingAddress addressIt:addresses){
            // Matching uses equals, so the sender from the server need not be the same object as
            // the list entry.
            if(mFromAddress.equals(addressIt)){
                originalIndex = addresses.indexOf(addressIt);
                break;
            }
        }

        mAddressInfo.moveAddressToFront(originalIndex);
    }
    
    /**
     * Method to hide or show the progress dialog
     * @param show true to show the progress dialog, false otherwise
     */
    private void hideShowDialog(boolean show, String message) {
        // Assumes the host is a GardetraBaseActivity; nothing happens when detached or finishing,
        // since the dialog belongs to the activity.
        GardetraBaseActivity activity = (GardetraBaseActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            if (show) {
                activity.showProgressDialog(message);
            } else {
                activity.dismissProgressDialog();
            }
        }
    }
    /**
     * The args must carry KEY_AUCTION_ID_INTENT, read in onCreate.
     */
    public static ShippingLabelAddressFragment newInstance(Bundle args) {
        ShippingLabelAddressFragment f = new ShippingLabelAddressFragment();
        f.setArguments(args);
        return f;
    }
}

/*
 * Shows the screen after a shipping label is bought, with two actions that are both handed to the
 * hosting activity: opening the label view or finishing with an OK result. Both clicks cast the
 * host to PayActivity, so this fragment only works inside that activity.
 */
package com.gardetra.android.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.PayActivity;

public class ShippingLabelConfirmationFragment extends Fragment {
    public static final String TAG = ShippingLabelConfirmationFragment.class.getSimpleName();
    private TextView mBackToListingTv;
    private Button mViewLabelButton;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the confirmation layout and wires both click targets before returning it.
        View parent = inflater.inflate(R.layout.fragment_shipping_label__purchase_confirmation, container, false);
        mViewLabelButton = (Button) parent.findViewById(R.id.view_label_button);
        mBackToListingTv = (TextView)parent.findViewById(R.id.back_to_listing_view);
        mViewLabelButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                ((PayActivity)getActivity()).showLabelWebview();
            }
        });
        mBackToListingTv.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                ((PayActivity)getActivity()).finishWithResultOk();
            }
        });
        return parent;
    }
    /**
     * No arguments are needed, as the fragment reads no state.
     */
    public static ShippingLabelConfirmationFragment newInstance() {
        return new ShippingLabelConfirmationFragment();
    }
}

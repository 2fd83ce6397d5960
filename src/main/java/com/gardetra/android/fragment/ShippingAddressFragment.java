package com.gardetra.android.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.android.utils.PaymentUtil;
import com.gardetra.api.model.Pagination;
import com.gardetra.api.model.shippinglabel.ShippingAddress;
import com.gardetra.api.model.vesta.AddressesInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that handles displaying and updating a shipping address
 */
public class ShippingAddressFragment extends AddressesFragment {

	private ShippingAddressAdapter mAdapter;
	private List<ShippingAddress> mAddressList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		// get the bundle
		String json = b.getString("KEY_ADDRESSES_BUNDLE");

		// unserialize the object
		mAddressInfo = new AddressesInfo<ShippingAddress>();
		// Gson loses generic type arguments at runtime, so the anonymous TypeToken subclass is
		// what lets it build ShippingAddress elements rather than untyped maps.
		Type shippingAddressListType = new TypeToken<ArrayList<ShippingAddress>>(){}.getType();
		List<ShippingAddress> addressList = null;
		Pagination pagination = null;
		try {
			JSONObject jsonObject = new JSONObject(json);
			addressList = new Gson().fromJson(jsonObject.getJSONArray("results").toString(),
					shippingAddressListType);
			// The key "metadata.pagination" is looked up as one literal name with a dot in it, not
			// as a nested path; if it is absent, the JSONException leaves pagination null.
			pagination = GardetraUtils.getObjectFromJson(jsonObject.getJSONObject("metadata.pagination").toString(),
					Pagination.class);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This has to run before getAddresses() below, since mAddressList is read back from
		// mAddressInfo.
		mAddressInfo.setAddressList(addressList);


		// set up the fields from the unpacked object
		mAddressList = mAddressInfo.getAddresses();
		mAddressInfo.setPagination(pagination);
		// This dereferences the pagination set just above, so a null pagination from a failed
		// parse throws here.
		mRemainingItems = mAddressInfo.getPagination().getNextTotalResults();
		mShowCheckMark = b.getBoolean("KEY_SHOW_CHECK_MARK_BUNDLE");
		mPaymentUtil = new PaymentUtil();
		mPaymentUtil.setListener(this);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
    	mAdapter = new ShippingAddressAdapter();
    	mRecyclerView.setAdapter(mAdapter);
    	setupListeners();
    }

	/**
	 * Create an instance of this fragment to display and update a shipping address
	 * @param addressesInfo the AddressesInfo object representing a list of addresses
	 * @param showCheckMark determine whether a checkmark should be shown next to an address
	 * @return an instance of this fragment
	 */
	public static ShippingAddressFragment newInstance(AddressesInfo addressesInfo, boolean showCheckMark) {
		ShippingAddressFragment f = new ShippingAddressFragment();

		Bundle args = new Bundle();
		// The info is stored as a JSON string in the arguments, and onCreate parses it back from
		// the "results" and "metadata.pagination" keys.
		args.putString("KEY_ADDRESSES_BUNDLE", GardetraUtils.getJsonFromObject(addressesInfo));
		args.putBoolean("KEY_SHOW_CHECK_MARK_BUNDLE", showCheckMark);
		f.setArguments(args);

		return f;
	}

	public class ShippingAddressAdapter extends AddressAdapter {

		/**
		 * Called by RecyclerView to display the data at the specified position. This method should update the
		 * contents of the itemView to reflect the item at the given position.
		 * 
		 * Note that unlike {@link android.widget.ListView}, RecyclerView will not call this method
		 * again if the position of the item changes in the data set unless the item itself is
		 * invalidated or the new position cannot be determined. For this reason, you should only
		 * use the <code>position</code> parameter while acquiring the related data item inside this method
		 * and should not keep a copy of it. If you need the position of an item later on (e.g. in a click
		 * listener), use {@link ViewHolder#getAdapterPosition()} which will have the updated adapter position.
		 *
		 * Override {@link #onBindViewHolder(ViewHolder, int, List)} instead if Adapter can
		 * handle efficient partial bind.
		 *
		 * @param holder   The ViewHolder which should be updated to represent the contents of the
		 *                 item at the given position in the data set.
		 * @param position The position of the item within the adapter's data set.
		 */
		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			ShippingAddress address = mAddressList.get(position);

			// Only the first row can carry the check mark, so the address kept at index 0 is the
			// one shown as selected.
			if (!mShowCheckMark) {
				holder.checkMark.setVisibility(View.INVISIBLE);
			} else if (position == 0) {
				holder.checkMark.setVisibility(View.VISIBLE);
			} else {
				holder.checkMark.setVisibility(View.INVISIBLE);
			}

			String addressText = address.getAddressOne() + "\n" + address.getCity() + ", " + address.getRegion()
					+ " " + address.getPostalCode();
			String addressCode = address.getCountryCode();
			// A null or "us" country code (any case) adds no country line; any other code is added
			// as a third line.
			if (addressCode != null && !addressCode.equalsIgnoreCase("us")) {
				addressText = addressText + "\n" + addressCode;
			}
			holder.addressField.setText(addressText);
		}
	}
}

/*
 * Shows a paged list of saved addresses in a RecyclerView and fetches further pages as the user
 * scrolls to the end. newInstance stores an AddressesInfo as JSON in the arguments, and onCreate
 * parses it back into an address list and pagination. onActivityCreated then attaches the adapter
 * and listeners. Scrolling past the last row asks PaymentUtil for the next page, and
 * onLoadingAddressesComplete appends the result and hands the merged data to the host through
 * AddressHandlerActivity. mDoLoadMoreItems acts as a latch so that only one page request is in
 * flight at a time.
 */
package com.gardetra.android.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gardetra.Gardetra.R;
import com.gardetra.android.application.GardetraBaseActivity;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.android.utils.PaymentUtil;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.model.Pagination;
import com.gardetra.api.model.stripe.CardsInfo;
import com.gardetra.api.model.stripe.PointPurchaseInfo;
import com.gardetra.api.model.vesta.Address;
import com.gardetra.api.model.vesta.AddressesInfo;
import com.gardetra.api.model.vesta.CreditBuyInfo;
import com.gardetra.api.model.vesta.ReloadInfo;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressesFragment extends Fragment implements PaymentUtil.PaymentUtilListener {

    public static final String TAG = AddressesFragment.class.getSimpleName();
    public static final String KEY_ADDRESSES_BUNDLE = "KEY_ADDRESSES_BUNDLE";
    public static final String KEY_SHOW_CHECK_MARK_BUNDLE = "KEY_SHOW_CHECK_MARK_BUNDLE";


    /**
     * Accumulates every page loaded so far; its pagination is replaced by each new page so the
     * next request starts from the latest cursor.
     */
    protected AddressesInfo mAddressInfo;
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    private AddressAdapter mAdapter;
    /**
     * The adapter reads this list, so it is reassigned from mAddressInfo after each page for
     * getItemCount and onBindViewHolder to see the appended rows.
     */
    private List<Address> mAddressList;

    protected PaymentUtil mPaymentUtil;
    protected int mRemainingItems;
    /**
     * Cleared just before a page request and set again only when a loaded page reports more
     * results, so repeated scroll events cannot start duplicate requests.
     */
    protected boolean mDoLoadMoreItems;
    protected boolean mShowCheckMark;
    protected Button mAddAddressButton;

    /**
     * Set only through setCallback; both click handlers dereference it, so the host must register
     * before the user taps anything.
     */
    protected AddressHandlerActivity mActivity;

    /**
     * refreshAddressesInfo receives the merged info after every page, setAddress receives the
     * tapped row's position, and addAddress is triggered by the add button.
     */
    public interface AddressHandlerActivity {
        public void refreshAddressesInfo(AddressesInfo addressInfo);
        public void setAddress(int position);
        public void addAddress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        String addressesInfoStr = args.getString(KEY_ADDRESSES_BUNDLE);

        List<Address> addressList = null;
        AddressesInfo addressesInfo = new AddressesInfo();
        Pagination pagination = null;
        // The TypeToken keeps the generic ArrayList<Address> type so Gson builds Address objects
        // rather than generic maps.
        Type addressListToken = new TypeToken<ArrayList<Address>>() {}.getType();
        JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(addressesInfoStr);
            JSONArray jsonArray = jsonObject.getJSONArray("results");
            JSONObject jsonObject1 = jsonObject;

            addressList = new Gson().fromJson(jsonArray.toString(), addressListToken);
            // org.json treats the dotted name as a single key, so the argument JSON needs a
            // top-level key with exactly this name.
            jsonObject = jsonObject1.getJSONObject("metadata.pagination");
            pagination = (Pagination) GardetraUtils.getObjectFromJson(jsonObject.toString(), Pagination.class);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        addressesInfo.setAddressList(addressList);

        mAddressInfo = addressesInfo;

        mAddressList = mAddressInfo.getAddresses();
        mAddressInfo.setPagination(pagination);
        // This count decides whether scrolling may load more; onCreateView turns it into the
        // initial latch value.
        mRemainingItems = mAddressInfo.getPagination().getNextTotalResults();
        mShowCheckMark = args.getBoolean(KEY_SHOW_CHECK_MARK_BUNDLE);

        mPaymentUtil = new PaymentUtil();
        mPaymentUtil.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recycler_view, container, false);

        mAddAddressButton = (Button) rootView.findViewById(R.id.add_button);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        // Paging is enabled only when the first page reports further results.
        mDoLoadMoreItems = mRemainingItems > 0;

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new AddressAdapter();

        mRecyclerView.setAdapter(mAdapter);
        setupListeners();
    }

    public void setCallback(AddressHandlerActivity activity){
        mActivity = activity;
    }

    protected void setupListeners(){
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can reach the end of the list.
                if (dy > 0) {
                    int visibleItems = mLayoutManager.getChildCount();
                    int totalItems = mLayoutManager.getItemCount();
                    int pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();

                    if (mDoLoadMoreItems) {
                        // The last row is on screen when first visible position plus visible
                        // children reaches the total, e.g. 4 + 6 >= 10 with ten rows loaded.
                        if ((visibleItems + pastVisibleItems) >= totalItems) {
                            // The latch is cleared before the request so scroll events arriving
                            // while it runs are ignored.
                            mDoLoadMoreItems = false;
                            loadMoreItems();
                        }
                    }
                }
            }
        });

        mAddAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.addAddress();
            }
        });
    }

    private void loadMoreItems() {
        // The next-page parameters come from the current pagination, which is why
        // onLoadingAddressesComplete must replace it after each page.
        RequestParams params = mAddressInfo.getPagination().getNextPaginationDetail().getRequestParams();
        hideShowDialog(true, getResources().getString(R.string.generic_loading));
        mPaymentUtil.loadAddresses(params);
    }

    /**
     * PaymentUtilListener requires all these callbacks; this fragment only requests addresses, so
     * the unrelated ones are left empty.
     */
    @Override
    public void onLoadingVerificationReloadInfoComplete(ReloadInfo reloadInfo) { }

    @Override
    public void onLoadingAddressesComplete(AddressesInfo addressInfo) {
        hideShowDialog(false, null);
        if (addressInfo != null) {
            // Pagination is replaced while addresses are appended, so the list grows and the
            // cursor advances.
            mAddressInfo.setPagination(addressInfo.getPagination());
            mAddressInfo.addToAddressList(addressInfo.getAddresses());
            mAddressList = mAddressInfo.getAddresses();
            mAdapter.notifyDataSetChanged();
            mActivity.refreshAddressesInfo(mAddressInfo);
            mRemainingItems = mAddressInfo.getPagination().getNextTotalResults();

            // When no results remain, the latch stays false and scrolling no longer requests
            // pages.
            if (mRemainingItems > 0) {
                mDoLoadMoreItems = true;
            }
        }
    }

    @Override
    public void onLoadingCreditBuyInfoComplete(CreditBuyInfo creditBuyInfo) { }

    @Override
    public void onLoadingReloadInfoComplete(ReloadInfo reloadInfo) { }

    @Override
    public void onLoadingVerificationInfoComplete(CreditBuyInfo creditBuyInfo) { }

    @Override
    public void onLoadingCardsComplete(CardsInfo cardsInfo) { }

    @Override
    public void onLoadingPlusCardsComplete(CardsInfo cardsInfo) { }

    @Override
    public void onLoadingFinish() {
        hideShowDialog(false, null);
    }

    @Override
    public void onLoadingFailure(RequestError error) {
        // The dialog is closed first, then the request error's title and message are shown to the
        // user.
        hideShowDialog(false, null);
        GardetraUtils.showTitledMessage(getActivity(), error.getTitle(), error.getMessage());
    }

    @Override
    public void onLoadingPointPurchaseInfoComplete(PointPurchaseInfo pointPurchaseInfo) { }

    /**
     * Does nothing once the fragment is detached or its activity is finishing, so late network
     * callbacks do not touch a dead window. The host activity must be a GardetraBaseActivity.
     */
    protected void hideShowDialog(boolean show, String message){
        GardetraBaseActivity activity = (GardetraBaseActivity)getActivity();
        if(activity == null || activity.isFinishing()){
            return;
        }

        if(show) {
            activity.showProgressDialog(message);
        } else {
            activity.dismissProgressDialog();
        }
    }

    public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView checkMark;
            public TextView addressField;

            public ViewHolder(View itemView) {
                super(itemView);
                checkMark = (ImageView) itemView.findViewById(R.id.saved_card_check_mark);
                addressField = (TextView) itemView.findViewById(R.id.address_field);
            }
        }

        protected View.OnClickListener mOnViewClickedListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The layout position of the tapped row equals its index in mAddressList, because
                // rows are bound in list order.
                int position = mRecyclerView.getChildLayoutPosition(v);
                mActivity.setAddress(position);
            }
        };

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Address address = mAddressList.get(position);


            // When check marks are enabled, only the first address gets one.
            if (!mShowCheckMark) {
                holder.checkMark.setVisibility(View.INVISIBLE);
            } else if (position == 0 ) {
                holder.checkMark.setVisibility(View.VISIBLE);
            } else {
                holder.checkMark.setVisibility(View.INVISIBLE);
            }

            // Builds two lines, e.g. "1 Main St\nSpringfield, IL 62701".
            String displayAddress = address.getAddressOne() + "\n" + address.getCity() + ", " + address.getRegion() + " " + address.getPostalCode();
            String countryCode = address.getCountryCode();

            // A third line with the country code is added only when a code is present and is not
            // "us" in any case, e.g. "CA".
            if (countryCode != null && !countryCode.equalsIgnoreCase("us")) {
                displayAddress += "\n" + countryCode;
            }

            holder.addressField.setText(displayAddress);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.billing_address, parent, false);
            // One shared listener serves every row; the position is resolved at click time, so
            // recycled views stay correct.
            view.setOnClickListener(mOnViewClickedListener);

            return new ViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return mAddressList.size();
        }
    }

    public static AddressesFragment newInstance(AddressesInfo addressInfo, boolean showCheckMark) {
        AddressesFragment fragment = new AddressesFragment();
        Bundle args = new Bundle();

        // onCreate parses this string back and reads the "results" and "metadata.pagination" keys
        // from it.
        args.putString(KEY_ADDRESSES_BUNDLE, GardetraUtils.getJsonFromObject(addressInfo));
        args.putBoolean(KEY_SHOW_CHECK_MARK_BUNDLE, showCheckMark);
        fragment.setArguments(args);

        return fragment;
    }
}

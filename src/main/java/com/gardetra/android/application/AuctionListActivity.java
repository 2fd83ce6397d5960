/*
 * Abstract activity that pages auction search results into a grid or a list, with subclasses
 * supplying the actual request through getAuctionsFromServer and cancelAuctionsRequest and
 * reporting back through handler. The handler records the paging state (nextTotal, prevTotal,
 * nextHash), and ParseAuctions turns each JSON page into AuctionSearchData on a background thread,
 * appending the items to auctionItems. After each append, createViewModel rebuilds tableviewModel,
 * which the adapter reads. The scroll listener asks for the next page near the end and is detached
 * while that page loads. Pull-to-refresh resets the state and fetches again, a one-second loop
 * redraws the adapter while the screen is resumed, and a banner ad is loaded whenever the content
 * URL changes.
 */
package com.gardetra.android.application;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.AuctionGridAdapter;
import com.gardetra.android.adapter.AuctionListAdapter;
import com.gardetra.android.adapter.GardetraBaseAdapter;
import com.gardetra.android.fix.GardetraListView;
import com.gardetra.android.fix.GardetraSwipeRefreshLayout;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraJSONParser;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.model.AdsPlacementData;
import com.gardetra.api.model.AuctionSearchData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class AuctionListActivity extends GardetraBaseActivity {
    private static final String TAG = "AuctionListActivity";

    /**
     * Assigned only by setSwipeRefreshLayout, so the handler callbacks and onScroll expect
     * onCreate to have completed.
     */
    GardetraSwipeRefreshLayout mSwipeRefreshLayout;
    public static final int DISPLAY_TYPE_GRID = 0;
    public static final int DISPLAY_TYPE_LIST = 1;
    public enum TableCellViewType {
        VIEW_TYPE_AUCTION,
        VIEW_TYPE_LOADING,
        VIEW_TYPE_NO_RESULTS,
    }
    /**
     * One row of the displayed table; model carries an "index" entry into auctionItems for auction
     * rows and stays null for loading and no-results rows.
     */
    public static class TableCellViewItem {
        public TableCellViewType type;
        public Map<String, String> model;
    }
    public ArrayList<AuctionSearchData> auctionItems = new ArrayList<AuctionSearchData>();
    public ArrayList<AuctionListActivity.TableCellViewItem> tableviewModel;
    public String queryString = "";
    /**
     * Paging state from the last server answer: nextTotal above zero means more pages exist, and
     * prevTotal of zero marks the first page, which replaces rather than extends the current
     * items.
     */
    int nextTotal;
    int prevTotal;
    JSONObject nextHash;
    int itemsPerPage = 20;
    int displayType = DISPLAY_TYPE_GRID;
    String contentUrl;
    /**
     * Counts pending spinner requests so that overlapping loads hide the progress bar only when
     * the last one ends.
     */
    int pbCounter = 0;


    /************************
     *
     *Auction Items Parsing
     *
     ************************/
    boolean userScrolled = false;
    /**
     * Set false when a request starts and true when handleSuccess runs; handleFinish reads it to
     * tell a failed page from an answered one.
     */
    boolean pageAnswered = false;
    ParseAuctions task;

    /**
     * Converts a page of JSON on a background thread and hands each item to the UI thread one at a
     * time, so rows appear as they are parsed.
     */
    private class ParseAuctions extends AsyncTask<JSONArray, AuctionSearchData, Integer> {
        @Override
        protected void onPreExecute() {
            // Only the first page shows the spinner here; later pages rely on the loading row that
            // createViewModel appends.
            if (prevTotal == 0) {
                showLoadingSpinner();
            }
        }
        @Override protected Integer doInBackground(JSONArray... params) {
            int count = 0;
            for (JSONArray data : params) {
                // Cancellation is checked before each array, before each element and after each
                // conversion, so a reset stops publishing items promptly.
                if (isCancelled()) break;
                for (int i = 0; i < data.length() && !isCancelled(); i++) {
                    JSONObject ao = data.optJSONObject(i);
                    if (ao != null) {
                        AuctionSearchData item = (AuctionSearchData) GardetraJSONParser.getGardetraObject(ao, null, AuctionSearchData.class);
                        if (isCancelled()) break;
                        publishProgress(item);
                        count++;
                    }
                }
            }
            return Integer.valueOf(count);
        }

        @Override
        protected void onProgressUpdate(AuctionSearchData... progress) {
            // Runs on the UI thread, so auctionItems is only modified there; the model is rebuilt
            // after every single item.
            auctionItems.add(progress[0]);
            createViewModel();
        }

        @Override
        protected void onPostExecute(Integer count) {
            hideLoadingSpinner();
            // The scroll listener is reattached even after the last page so it keeps toggling
            // pull-to-refresh; it requests a page only while nextTotal is above zero.
            if (grid != null) grid.setOnScrollListener(absListScrollListener);
            if (list != null) list.setOnScrollListener(absListScrollListener);
        }

        @Override
        protected void onCancelled(Integer result) {
            // Balances the showLoadingSpinner call from onPreExecute when resetAuctions cancels
            // the task.
            hideLoadingSpinner();
        }
    }

    void cancelAuctionsParsing() {
        if (task != null) {
            task.cancel(true);
        }
    }

    /*************************************
     *
     * Common auction request methods
     *
     ************************************/
    abstract void getAuctionsFromServer();
    abstract void cancelAuctionsRequest();

    /**
     * Returns paging to its first-page state, so the next handleSuccess clears the old items
     * before parsing; the request and any parsing in progress are cancelled first so they cannot
     * append stale items.
     */
    void resetAuctions() {
        nextHash = null;
        prevTotal = 0;
        nextTotal = 0;
        View noResultView = findViewById(R.id.no_result);
        if (noResultView != null) {
            noResultView.setVisibility(View.GONE);
        }
        cancelAuctionsRequest();
        cancelAuctionsParsing();
        // Drops one pending spinner count without changing visibility; hideLoadingSpinner later
        // clamps the counter at zero.
        if (pbCounter > 0) {
            --pbCounter;
        }
        // Detaching here keeps scrolling from requesting a page while the reset request is
        // pending.
        if (grid != null) grid.setOnScrollListener(null);
        if (list != null) list.setOnScrollListener(null);
    }

    /***********************
     *
     * Layout related logic
     *
     **********************/
    GardetraBaseAdapter adapter;
    GridView grid;
    GardetraListView list;
    int mCurrentFirstVisibleGridItemIndex = 0;

    /**
     * Aims for columns of about 192 dp (160 × 1.2), with at least two. For example, 600 dp gives
     * 600 / 192 = 3.125, so 3 columns; 360 dp gives 1.875, so 1, raised to 2; anything up to 320
     * dp returns 2 directly.
     */
    public int getOptimalColumnNum() {
        int screenWidthDp = gardetraApp.getScreenWidthDP();
        if (screenWidthDp > 320 ) {
            return Math.max((int)((double)screenWidthDp / (160  * 1.2)), 2);
        } else {
            return 2;
        }
    }

    /*************************************
     *
     * Save and restore context's states
     *
     ************************************/
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("nextTotal", nextTotal);
        outState.putInt("prevTotal", prevTotal);
        // A null nextHash is saved as an empty string, which fails to parse in
        // restoreInstanceState and leaves nextHash null again.
        outState.putString("nextHash", nextHash != null ? nextHash.toString() : "");
        outState.putString("contentUrl", contentUrl == null ? "" : contentUrl);
        outState.putInt("itemsPerPage", itemsPerPage);
        outState.putInt("displayType", displayType);
    }

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);
        prevTotal = savedInstanceState.getInt("prevTotal", prevTotal);
        nextTotal = savedInstanceState.getInt("nextTotal", nextTotal);
        try {
            // Any text that is not a JSON object throws and is treated as having no next page.
            nextHash = new JSONObject(savedInstanceState.getString("nextHash"));
        } catch (JSONException e) {
            nextHash = null;
            e.printStackTrace();
        }
        // A null contentUrl comes back as an empty string, so showAds still runs when the next
        // non-empty URL arrives.
        contentUrl = savedInstanceState.getString("contentUrl");
        itemsPerPage = savedInstanceState.getInt("itemsPerPage", itemsPerPage);
        displayType = savedInstanceState.getInt("displayType", displayType);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is chosen once from displayType; only one of grid and list is ever non-null,
        // which is why the other methods null-check both.
        if (displayType == DISPLAY_TYPE_GRID) {
            View grid_auctions = inflateSafely("AuctionListActivity.grid", R.layout.grid_auctions, null);
            // If inflation fails, the activity finishes instead of running with no views.
            if (grid_auctions == null) {
                finish();
                return;
            }
            // Inserted at index 0 so the content sits below the drawer's other children.
            drawer.addView(grid_auctions, 0);

            adapter = new AuctionGridAdapter(this);

            grid = (GridView) findViewById(R.id.grid);
            grid.setAdapter(adapter);
            grid.setOnItemClickListener(itemClickListener);
            // The column count is recomputed here and again on configuration changes, since it
            // depends on the current screen width.
            grid.setNumColumns(getOptimalColumnNum());

            setSwipeRefreshLayout();
        } else {
            View list_auctions = inflateSafely("AuctionListActivity.list", R.layout.list_auctions, null);
            if (list_auctions == null) {
                finish();
                return;
            }
            drawer.addView(list_auctions, 0);

            adapter = new AuctionListAdapter(this);

            list = (GardetraListView) findViewById(R.id.list);
            list.setAdapter(adapter);
            list.setOnItemClickListener(itemClickListener);

            setSwipeRefreshLayout();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (grid != null) {
            grid.setNumColumns(getOptimalColumnNum());
            // Restores the position recorded in onScroll, because changing the column count shifts
            // rows.
            grid.setSelection(mCurrentFirstVisibleGridItemIndex);
        }
    }

    @Override
    protected void onResume() {
        if (isShowAd && adView != null) {
            adView.resume();
        }
        super.onResume();
        // Rebuilding the model on return picks up items that were changed while another screen was
        // in front.
        createViewModel();
        // Removing before posting keeps only one countdown loop running; the first tick comes
        // after 500 ms.
        countDownHandler.removeCallbacks(countDownTask);
        countDownHandler.postDelayed(countDownTask, 500);
    }

    @Override
    protected void onPause() {
        if (isShowAd&& adView != null) {
            adView.pause();
        }
        super.onPause();
        // Stops the countdown so the adapter is not redrawn while the screen is hidden.
        countDownHandler.removeCallbacks(countDownTask);
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending request and parsing so that no callback touches views after
        // destruction.
        resetAuctions();
        if (grid != null) grid.setAdapter(null);
        if (list != null) list.setAdapter(null);
        if (isShowAd&& adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /*****************************
     *
     * Maintenance auction times
     *
     *****************************/
    private Handler countDownHandler = new Handler();
    /**
     * Redraws every row once a second so that remaining auction times move on. The next run is
     * timed from when this one started, so the time notifyDataSetChanged takes does not push the
     * ticks later.
     */
    private Runnable countDownTask = new Runnable() {
        @Override
        public void run() {
            long start = SystemClock.uptimeMillis();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            countDownHandler.postAtTime(this, start + 1000);
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The position is used directly as an index into auctionItems; loading or no-results
            // rows lie outside that range and are ignored.
            if (auctionItems == null || position < 0 || position >= auctionItems.size()) return;
            Intent i = new Intent(AuctionListActivity.this, AuctionItemActivity.class);
            i.putExtra("auction", auctionItems.get(position));
            // The request code 121 is the one onAfterActivityResult matches to take back an edited
            // auction.
            startActivityForResult(i, 121);
        }
    };

    @Override
    protected void onAfterActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 121 && resultCode == RESULT_OK) {
            if (data == null) return;
            Bundle result = data.getExtras();
            if (result == null) return;
            AuctionSearchData newData = result.getParcelable("auction");
            if (auctionItems == null || newData == null) return;

            // Replaces the first item with the same auctionId at its old position, so the row
            // updates without moving; an unmatched item is dropped.
            for(int i = 0; i < auctionItems.size(); i++) {
                if (auctionItems.get(i).auctionId == newData.auctionId) {
                    auctionItems.remove(i);
                    auctionItems.add(i, newData);
                    if (adapter != null) adapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    AbsListView.OnScrollListener absListScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // A callback with all three counts at zero carries no layout, so it neither overwrites
            // the saved position nor considers a page request.
            if (firstVisibleItem == 0 && visibleItemCount == 0 && totalItemCount == 0) {
                return;
            }
            mCurrentFirstVisibleGridItemIndex = firstVisibleItem;
            // Pull down to refresh
            if (mSwipeRefreshLayout != null) {
                // Pull-to-refresh is allowed only at the very top, so a downward drag inside the
                // content scrolls instead of refreshing.
                if (firstVisibleItem == 0) {
                    mSwipeRefreshLayout.setEnabled(true);
                } else {
                    mSwipeRefreshLayout.setEnabled(false);
                }
            }

            // Fetches early, within max(10, 3 × columns) items of the end. With 3 columns the
            // margin is 10: first 25, visible 12, total 40 gives 37 ≥ 30, so a page is requested.
            if (userScrolled
                    && (firstVisibleItem + visibleItemCount >= totalItemCount - Math.max(10, getOptimalColumnNum() * 3))
                    && nextTotal > 0) {
                // Detaching the listener stops repeated scroll callbacks from firing more requests
                // for the same page. ParseAuctions.onPostExecute reattaches it, or handleFinish when
                // the request fails.
                view.setOnScrollListener(null);
                if (nextTotal == 0) {
                    mSwipeRefreshLayout.setEnabled(true);
                }
                getAuctionsFromServer();
                // Cleared so that another page needs a new touch scroll, not just further
                // callbacks from the same gesture.
                userScrolled = false;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Only a finger-driven scroll arms paging; programmatic moves such as setSelection
            // after rotation do not.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                userScrolled = true;
            }
        }
    };

    GardetraRestClient.AuctionListResultHandler handler = new GardetraRestClient.AuctionListResultHandler() {
        @Override
        public void handleStart() {
            pageAnswered = false;
            // The spinner is shown only for an initial load that pull-to-refresh has not started,
            // since the refresh indicator already shows progress.
            if (prevTotal == 0 && nextHash == null && !mSwipeRefreshLayout.isRefreshing()) {
                showLoadingSpinner();
            }
        }

        @Override
        public void handleSuccess(JSONArray newItems, int newOffset, int newNextTotal, int newPrevTotal, JSONObject newNextHash, String newConrentUrl) {
            pageAnswered = true;
            View noResult = findViewById(R.id.no_result);
            // The new paging values are stored before the items are parsed, so createViewModel
            // sees whether a loading row is still needed.
            nextTotal = newNextTotal;
            prevTotal = newPrevTotal;
            nextHash = newNextHash;

            // Stop the refresh indicator
            mSwipeRefreshLayout.setRefreshing(false);

            // Ads are reloaded only for a non-empty content URL that differs from the current one,
            // not on every page.
            if (newConrentUrl != null && newConrentUrl.length() > 0 &&
                    (contentUrl == null || !newConrentUrl.equals(contentUrl))) {
                contentUrl = newConrentUrl;
                showAds();
            }

            // An empty page switches to the no-results view before createViewModel, which then
            // builds a single no-results row; paging is zeroed so that no further page is
            // requested.
            if (newItems == null || newItems.length() == 0) {
                if (noResult != null) noResult.setVisibility(View.VISIBLE);
                auctionItems.clear();
                createViewModel();
                nextHash = null;
                prevTotal = 0;
                nextTotal = 0;
            } else {
                if (noResult != null) noResult.setVisibility(View.GONE);
                // A first page, from a new search or a refresh, replaces the list; later pages
                // append to it.
                if (prevTotal == 0) {
                    auctionItems.clear();
                    createViewModel();
                }
                task = new ParseAuctions();
                task.execute(newItems);
            }
        }

        @Override
        public void handleFailure(String errorMsg) {
            // Only the message is shown here; reattaching the scroll listener is left to
            // handleFinish.
            GardetraUtils.showErrorMessage(AuctionListActivity.this, errorMsg);
        }

        @Override
        public void handleFinish() {
            // The spinner count is decremented here as well, balancing the one handleStart added.
            mSwipeRefreshLayout.setRefreshing(false);
            hideLoadingSpinner();
            // The client reports a failed page only by finishing without an answer. The page
            // request cleared userScrolled, so the reattached listener asks again only after a
            // touch scroll.
            if (!pageAnswered) {
                if (grid != null) grid.setOnScrollListener(absListScrollListener);
                if (list != null) list.setOnScrollListener(absListScrollListener);
            }
        }
    };

    /**
     * Builds a fresh list of rows and swaps it in all at once, so the adapter never sees a
     * half-built model. A null auctionItems leaves the model null.
     */
    public void createViewModel() {
        if (auctionItems == null) {
            tableviewModel = null;
            if (adapter != null) adapter.notifyDataSetChanged();
            return;
        }
        ArrayList<AuctionListActivity.TableCellViewItem> newModel = new ArrayList<AuctionListActivity.TableCellViewItem>();
        View noResult = findViewById(R.id.no_result);
        // The visibility of the no-results view, set by handleSuccess, decides between the single
        // no-results row and the auction rows.
        if (noResult != null && noResult.getVisibility() == View.VISIBLE) {
            AuctionListActivity.TableCellViewItem newItem = new AuctionListActivity.TableCellViewItem();
            newItem.type = TableCellViewType.VIEW_TYPE_NO_RESULTS;
            newModel.add(newItem);
            if (list != null) {
                list.setDivider(null);
            }
        } else {
            for (int i = 0; i < auctionItems.size(); i++) {
                AuctionListActivity.TableCellViewItem newItem = new AuctionListActivity.TableCellViewItem();
                newItem.type = TableCellViewType.VIEW_TYPE_AUCTION;
                newItem.model = new HashMap<String,String>();
                newItem.model.put("index", Integer.toString(i));
                newModel.add(newItem);
            }

            // The trailing loading row appears only while a further page exists and at least one
            // item is shown.
            if (nextHash != null && nextTotal != 0 && auctionItems.size() != 0) {
                AuctionListActivity.TableCellViewItem newItem = new AuctionListActivity.TableCellViewItem();
                newItem.type = TableCellViewType.VIEW_TYPE_LOADING;
                newModel.add(newItem);
            }
            if (list != null) {
                // The theme's list divider is restored here, since the no-results case removes it.
                int[] attrs = new int[] { android.R.attr.listDivider };
                TypedArray ta = getApplicationContext().obtainStyledAttributes(attrs);
                Drawable divider = ta.getDrawable(0);
                ta.recycle();
                list.setDivider(divider);
            }
        }
        tableviewModel = newModel;
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Set by showAds from the ad placement; onResume, onPause and onDestroy pass lifecycle events
     * to the ad view only when it is true.
     */
    boolean isShowAd;
    LinearLayout adViewContainer;
    private PublisherAdView adView;

    void setSwipeRefreshLayout() {
        mSwipeRefreshLayout = (GardetraSwipeRefreshLayout) findViewById(R.id.container);
        mSwipeRefreshLayout.setColorSchemeColors(
                getResources().getColor(R.color.bright_blue),
                getResources().getColor(R.color.light_orange));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The reset and the fetch are delayed 500 ms after the indicator turns on;
                // resetAuctions makes the next answer replace the list.
                mSwipeRefreshLayout.setRefreshing(true);
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetAuctions();
                        getAuctionsFromServer();
                    }
                }, 500);
            }
        });
    }

    /*****************************
     *
     * Display common UI elements
     *
     *****************************/
    void showLoadingSpinner() {
        // Every call raises the count, and the progress bar is shown each time.
        if (++pbCounter > 0) {
            ProgressBar pb = (ProgressBar) findViewById(R.id.loading);
            if (pb != null) {
                pb.setVisibility(View.VISIBLE);
            }
        }
    }

    void hideLoadingSpinner() {
        // Hides the progress bar only when the count falls to zero or below, clamping it at zero.
        // For example, handleStart 1, onPreExecute 2, handleFinish 1, onPostExecute 0 hides it
        // only at the last call.
        if (--pbCounter <= 0) {
            pbCounter = 0;
            ProgressBar pb = (ProgressBar) findViewById(R.id.loading);
            if (pb != null) {
                pb.setVisibility(View.GONE);
            }
        }
    }

    public void showAds() {
        // Does nothing unless GardetraApplication.isGooglePlayApp() returns true.
        if (!GardetraApplication.isGooglePlayApp()) return;
        String adUnitId = "";
        Map<String, Object> providerAttributes = null;
        AdsPlacementData adsPlacement = gardetraApp.getAdsPlacement();
        if (adsPlacement != null) {
            // If the placement or its entry is missing, isShowAd keeps its previous value and the
            // unit id stays empty.
            if (displayType == DISPLAY_TYPE_GRID) {
                if (adsPlacement.browse != null) {
                    // Ads run only when the placement's provider is "dfp". Grid screens use the
                    // browse placement; list screens use the myGardetra placement.
                    isShowAd = adsPlacement.browse.provider.equalsIgnoreCase("dfp");
                    adUnitId = adsPlacement.browse.unitId;
                    providerAttributes = adsPlacement.browse.providerAttributes;
                }
            } else {
                if (adsPlacement.myGardetra != null) {
                    isShowAd = adsPlacement.myGardetra.provider.equalsIgnoreCase("dfp");
                    adUnitId = adsPlacement.myGardetra.unitId;
                    providerAttributes = adsPlacement.myGardetra.providerAttributes;
                }
            }
        }
        if (!isShowAd) return;

        adViewContainer = (LinearLayout) findViewById(R.id.adViewContainer);
        if (adViewContainer == null) return;

        // The ad view is built and added to the container once; later calls only load a new
        // request, so the unit id from the first call stays.
        if (adView == null) {
            adView = new PublisherAdView(this);
            adView.setAdSizes(AdSize.BANNER);
            adView.setAdUnitId(adUnitId);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The container and the divider are shown only after an ad loads, and hidden
                    // again if loading fails.
                    adViewContainer.setVisibility(View.VISIBLE);
                    View v = findViewById(R.id.divider);
                    if (v != null) v.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    adViewContainer.setVisibility(View.GONE);
                    View v = findViewById(R.id.divider);
                    if (v != null) v.setVisibility(View.GONE);
                }
            });
            adView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    17.0f));
            adViewContainer.addView(adView);
        }

        // Each load targets the current contentUrl, which handleSuccess has just updated.
        adView.loadAd(GardetraUtils.createRequest(this, providerAttributes, contentUrl));
    }

    /*********************
     *
     * Auction Items Purge
     *
     **********************/

    public void PurgeAuctionItems() {
        // Drops the oldest items at the front to limit memory. From 40 items up, half are removed
        // (50 leaves 25); from 11 to 39 items, all but the last 10 are removed (30 leaves 10); 10
        // or fewer are kept.
        if (auctionItems != null) {
            int itemSize = auctionItems.size();
            if(itemSize >= 40){
                auctionItems.subList(0, itemSize / 2).clear();
                createViewModel();
            } else if (itemSize > 10){
                auctionItems.subList(0, itemSize - 10).clear();
                createViewModel();
            }
        }
    }

    /***************************************
     *
     * AuctionSearchData Parcable Unit Test
     *
     ***************************************/
    // Call this method after an auction result handler executed
    public void testAuctionDataWithParcel(AuctionSearchData oldData) throws Exception{
        // Writes the item to a parcel, rewinds it to position 0 and reads it back through CREATOR,
        // so any field that is written and read in a different order shows up here.
        Parcel parcel = Parcel.obtain();
        oldData.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // re-create the object from a parcel
        AuctionSearchData newData = AuctionSearchData.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // Only the title and the lengths of four arrays are compared; a mismatch is logged, not
        // thrown.
        if (!newData.title.equals(oldData.title) ||
                newData.categoryPath.length != oldData.categoryPath.length ||
                newData.images.length != oldData.images.length ||
                newData.updates.length != oldData.updates.length ||
                newData.shippings.length != oldData.shippings.length) {
            GardetraUtils.logd(TAG, "*** Parcelable AuctionSearchData ERROR ***");
        } else {
            GardetraUtils.logd(TAG, "*** categoryPath: " + newData.categoryPath.length);
            GardetraUtils.logd(TAG, "*** images: " + newData.images.length);
            GardetraUtils.logd(TAG, "*** updates: " + newData.updates.length);
            GardetraUtils.logd(TAG, "*** shippings: " + newData.shippings.length);
        }
    }
}

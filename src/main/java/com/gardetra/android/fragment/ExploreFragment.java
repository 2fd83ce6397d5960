/*
 * Builds a screen of horizontal auction rows. onCreate shows a progress dialog and starts
 * GetCategories, which requests the featured and popular feeds and then one category search for
 * each id in a fixed list. All of these requests report to the single shared handler. Each
 * successful, non-empty response gets a newly inflated row whose header and "See More" link are
 * chosen from the action string or from category_id in extendedInfo. The auction array is then
 * passed to ParseAuctions, which builds a thumbnail for each entry and adds it to the row, then
 * appends the finished row to mExploreViews.
 */
package com.gardetra.android.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fedorvlasov.lazylist.ImageLoader;
import com.gardetra.Gardetra.R;
import com.gardetra.android.application.AuctionItemActivity;
import com.gardetra.android.application.BrowseActivity;
import com.gardetra.android.application.GardetraApplication;
import com.gardetra.android.application.GardetraBaseActivity;
import com.gardetra.android.manager.GardetraStatsManager;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraJSONParser;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.error.ValidationError;
import com.gardetra.api.model.AuctionSearchData;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExploreFragment extends Fragment {

	public final static String TAG = ExploreFragment.class.getSimpleName();

	private View mRootView;
	private LinearLayout mExploreViews;
	/**
	 * The order set in loadCategories is the order in which category searches are issued, one
	 * request per id.
	 */
	private List<Integer> exploreCategoryIds;
	/**
	 * Set in onActivityCreated and used by handleSuccess and createThumbView to inflate rows and
	 * thumbnails, so it must be set before any response reaches handleSuccess.
	 */
	private LayoutInflater mInflater;
	private ImageLoader imageLoader;

	public ExploreFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		imageLoader = GardetraApplication.getImageLoader();
		loadCategories();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mRootView = inflater.inflate(R.layout.fragment_explore, container,
				false);

		mExploreViews = (LinearLayout) mRootView
				.findViewById(R.id.explore_views);

		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != null)
			mInflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void onResume() {
		super.onResume();
		initViewsOnResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void loadCategories() {
		// 23 ids, so together with the featured and popular feeds there are 25 requests sharing
		// one handler.
		exploreCategoryIds = Arrays.asList(12, 15, 9, 8, 11, 7, 20, 19, 1,
				72061, 21, 3, 4, 5, 6, 10, 2, 13, 71, 14, 16, 17, 18);
		try {
			((GardetraBaseActivity) getActivity()).showProgressDialog(null);
			new GetCategories().execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every outcome, success or failure, calls handleLoadingComplete, so the progress dialog is
	 * already dismissed by whichever of the 25 responses arrives first.
	 */
	GardetraRestClient.AuctionListResultHandler handler = new GardetraRestClient.AuctionListResultHandler() {

		@Override
		public void handleStart() {
		}

		@Override
		public void handleFinish() {
			handleLoadingComplete();
		}

		@Override
		public void handleFailure(String errorMessage) {
			if (ExploreFragment.this.getActivity() != null) {
				handleLoadingComplete();
				GardetraUtils.showErrorMessage(ExploreFragment.this.getActivity(), errorMessage);
			}
		}

		@Override
		public void handleFailure(RequestError error) {
			if (ExploreFragment.this.getActivity() != null)
				handleLoadingComplete();
		}

		@Override
		public void handleValidationFailure(ValidationError error) {
			if (ExploreFragment.this.getActivity() != null)
				handleLoadingComplete();
		}

		@Override
		public void handleSuccess(JSONArray auctionDictArray, int page,
				int perPage, int totalEntries, JSONObject extendedInfo, String action) {
			handleLoadingComplete();
			View mConvertView = mInflater.inflate(R.layout.explore_scroll, null);
			LinearLayout mPhotoRoll = (LinearLayout) mConvertView.findViewById(R.id.explore_photo_roll);
			TextView mHeader = (TextView) mConvertView.findViewById(R.id.explore_header);
			TextView mHeaderMore = (TextView) mConvertView.findViewById(R.id.explore_header_more);
			final BrowseActivity browseActivity = (BrowseActivity) ExploreFragment.this.getActivity();
			// An empty array or a detached fragment produces no row at all, and the freshly
			// inflated view is dropped.
			if (auctionDictArray.length() > 0 && browseActivity != null) {
				// indexOf > 0 needs the word after the first character: "browse/popular" matches,
				// but an action that starts with "popular" falls through. Popular is tested before
				// featured, so an action containing both words becomes a Popular row.
				if (action.indexOf("popular") > 0) {
					mHeader.setText("Popular");
					mHeader.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							browseActivity.setBrowsePopular();
						}
					});
					mHeaderMore.setText("See More");
					mHeaderMore.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							browseActivity.setBrowsePopular();
						}
					});
				} else if (action.indexOf("featured") > 0) {
					mHeader.setText("Featured");
					mHeader.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							browseActivity.setBrowseFeatured();
						}
					});
					mHeaderMore.setText("See More");
					mHeaderMore.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							browseActivity.setBrowseFeatured();
						}
					});
				} else {
					try {
						// The id arrives as a string in extendedInfo. A missing key or non-numeric
						// text throws and ends in the catch below.
						final int categoryId = Integer.parseInt(extendedInfo.getString("category_id"));
						// getIdentifier returns 0 when no drawable such as "category_15" exists,
						// and passing 0 to setCompoundDrawablesWithIntrinsicBounds sets no icon,
						// so such a header just has no icon.
						int categoryIconId = browseActivity.getResources()
								.getIdentifier("category_" + categoryId,
										"drawable", browseActivity.getPackageName());
						mHeader.setCompoundDrawablesWithIntrinsicBounds(categoryIconId,0,0,0);
						mHeader.setText(browseActivity.gardetraApp.getCategoryNameById(categoryId));
						mHeader.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								browseActivity.setBrowseCategory(categoryId);
							}
						});
						mHeaderMore.setText("See More");
						mHeaderMore.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								browseActivity.setBrowseCategory(categoryId);
							}
						});
					} catch (Exception e) {
						//we failed to get the cat_id for any reason
						mHeader.setText("Explore");
						mHeaderMore.setText("");
					}
				}
				// The row reaches the screen only in ParseAuctions.onPostExecute, so rows are
				// appended in the order their tasks finish.
				new ExploreFragment.ParseAuctions(mConvertView, mPhotoRoll).execute(auctionDictArray);
			}
		}
	};

	/**
	 * Uses View as the progress type so that each thumbnail is published on its own and added to
	 * the row on the main thread while later entries are still being parsed.
	 */
	private class ParseAuctions extends AsyncTask<JSONArray, View, View> {
		private final View mConvertView;
		private final LinearLayout mPhotoRoll;

		public ParseAuctions(View convertView, LinearLayout photoRoll) {
			this.mConvertView = convertView;
			this.mPhotoRoll = photoRoll;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected View doInBackground(JSONArray... params) {

			for (int i = 0; i < params[0].length(); i++) {
				// optJSONObject returns null for entries that are not JSON objects, and those
				// entries are skipped.
				JSONObject auctionDict = params[0].optJSONObject(i);
				if (auctionDict != null) {
					AuctionSearchData auction = (AuctionSearchData) GardetraJSONParser
							.getGardetraObject(auctionDict, null,
									AuctionSearchData.class);

					View thumb = createThumbView(auction);
					if (thumb != null) {
						publishProgress(thumb);
					}
				}
			}

			return mConvertView;
		}

		@Override
		protected void onProgressUpdate(View... result) {
			// Runs on the main thread and appends thumbnails in array order.
			mPhotoRoll.addView(result[0]);
		}

		@Override
		protected void onPostExecute(View result) {
			// result is the row passed to the constructor, now holding its thumbnails, and it goes
			// below any rows added earlier.
			mExploreViews.addView(result);
		}

		@Override
		protected void onCancelled(View result) {
		}
	}

	/**
	 * doInBackground only publishes each category id, and onProgressUpdate turns each one into a
	 * request on the main thread.
	 */
	private class GetCategories extends
			AsyncTask<Void, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			try {
				// Featured and popular are requested in onPreExecute, before the first category id
				// is published.
				GardetraRestClient.getAuctionsBrowseFeed(
						ExploreFragment.this.getActivity(), handler, "featured", null);
				GardetraRestClient.getAuctionsBrowseFeed(
						ExploreFragment.this.getActivity(), handler, "popular", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Integer doInBackground(Void... arg0) {

			for (int i = 0; i < exploreCategoryIds.size(); i++) {
				publishProgress(exploreCategoryIds.get(i));
			}

			return exploreCategoryIds.size();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			try {
				GardetraRestClient.getAuctionsSearchCategory(
						ExploreFragment.this.getActivity(), handler, progress[0], null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled(Integer result) {
		}

		@Override
		protected void onPostExecute(Integer result) {
		}
	}

	/**
	 * Called from ParseAuctions.doInBackground. When item is null or the fragment has no activity,
	 * the bare inflated view is returned with no title, listener or image set.
	 */
	View createThumbView(final AuctionSearchData item) {
		View auctionItem = mInflater.inflate(R.layout.explore_item, null);

		ImageView itemImage = (ImageView) auctionItem
				.findViewById(R.id.explore_auction_image);
		TextView itemTitle = (TextView) auctionItem
				.findViewById(R.id.explore_auction_title);

		if (auctionItem != null && item != null
				&& ExploreFragment.this.getActivity() != null) {
			itemTitle.setText(item.title);

			itemImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent detailIntent = new Intent(
							ExploreFragment.this.getActivity(),
							AuctionItemActivity.class);
					detailIntent.putExtra("auction", item);
					// Started through the host activity, so the result for request code 121 is
					// delivered to the activity's onActivityResult rather than to this fragment.
					ExploreFragment.this.getActivity().startActivityForResult(detailIntent,
							121);
				}
			});
			try {
				if (item.images.length > 0
						&& item.images[0].imageSrcUrl.length() > 0) {

					Resources r = ExploreFragment.this.getActivity()
							.getResources();
					// The same square pixel size goes into the image URL and to the loader. The
					// no-pic drawable is passed along as well, and it is set directly when there
					// are no images or the first URL is empty.
					int size = r.getDimensionPixelSize(R.dimen.auction_explore_image_size);
					imageLoader.DisplayImage(GardetraUtils.getImageUrlWithSize(item.images[0].imageSrcUrl, size, size, "c"), itemImage, R.drawable.default_auction_no_pic75x75, null, size, size);
				} else {
					itemImage.setImageResource(R.drawable.default_auction_no_pic75x75);
				}
			}
			catch (Throwable e) {
				// Only OutOfMemoryError is handled: it records a low-memory stat, tracks an event
				// carrying the max memory, and clears the loader's memory cache. Other throwables
				// leave the image view as inflated, and the view is still returned.
				if (e instanceof OutOfMemoryError) {
					GardetraStatsManager.getInstance().addStatLowMemory();
					GardetraUtils.trackEvent(getActivity(), "error", "out_of_memory", TAG + ".createExploreThumbView",
						((GardetraBaseActivity)getActivity()).gardetraApp.getMaxMemory());
					imageLoader.clearMemoryCache();
				}
			}
		}

		return auctionItem;
	}

	// Dismiss progress dialog if the loading is completed
	private void handleLoadingComplete() {
		// getActivity() is null once the fragment is detached, and then the dialog is left alone.
		if (getActivity() != null) {
			((GardetraBaseActivity) getActivity()).dismissProgressDialog();
		}
	}

	/**
	 * Creates the fragment with args as its arguments bundle.
	 */
	public static ExploreFragment newInstance(Bundle args) {
		ExploreFragment fragment = new ExploreFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/*****************************
	 * Helper Methods
	 ****************************/
	private void initViewsOnResume() {
		
	}
}

/*
 * Collects keywords and advanced search options and starts SearchResultActivity with them. The
 * screen has two modes switched by isShowingAdvancedOptions: a short list with a Search button and
 * an "Advanced options" row, or the full option rows. advOptions is a working copy taken from the
 * application on first start. It is edited by the row actions, and each edit rebuilds
 * tableviewModel, and it is copied back into the application's object only when an advanced search
 * starts. Pickup places come from the device location or a geocoded address, and both paths end in
 * setPickupLocation. SearchOptionsAdapter renders the rows and runs each row's selector on a tap.
 */
package com.gardetra.android.application;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.GardetraBaseAdapter;
import com.gardetra.android.fix.GardetraListView;
import com.gardetra.android.utils.FindLocation;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.android.utils.GoogleMapsGeoCoder;
import com.gardetra.api.model.AdvSearchOptionsData;
import com.gardetra.api.model.GardetraDestination;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Search entry screen, opened from the action bar's search item: a keyword box above the
 * advanced options. Results show in SearchResultActivity, started with "query" and "adv"; the
 * advanced options themselves are kept on the application (getAdvSearchOptions), where
 * SearchResultActivity reads them for every page. A "refine" result from there opens the
 * advanced options again.
 */
public class SearchActivity extends GardetraBaseActivity {

	private static final String TAG = "SearchActivity";

	/**
	 * Request codes that onAfterActivityResult uses to tell the result screen's reply from the
	 * category picker's.
	 */
	static final int REQUEST_SEARCH_RESULT = 301;
	static final int REQUEST_SELECT_CATEGORY = 201;

	/**
	 * Sort choices: display names and the "sort" values sent to the search API ("" leaves the
	 * server's own order). sortbyId is the index into these arrays.
	 */
	static final String[] SORT_NAMES = { "Best match", "Ending soonest", "Newly listed", "Lowest price", "Highest price" };
	/**
	 * Parallel to SORT_NAMES: the same index names the choice and its API value, so both arrays
	 * must keep the same order and length.
	 */
	static final String[] SORT_VALUES = { "", "end_time.asc", "start_time.desc", "price.asc", "price.desc" };

	public enum TableCellViewType {
		VIEW_TYPE_SECTION_TITLE,
		VIEW_TYPE_CHECK,
		VIEW_TYPE_OPTION,
		VIEW_TYPE_BUTTON
	};

	/**
	 * Model keys: "title", "text" (the option's value), "list" (grouped background), "enabled"
	 * ("true"/"false", check rows) and "selector" (a public no-argument method run on a tap).
	 */
	public static class TableCellViewItem {
		public TableCellViewType type;
		public Map<String, String> model;
	};

	public ArrayList<TableCellViewItem> tableviewModel;
	SearchOptionsAdapter adapter;
	GardetraListView list;
	EditText etSearchBox;

	/** The options being edited; they go to the application when a search starts. */
	AdvSearchOptionsData advOptions;
	/**
	 * Saved and restored with the options, so a rotation keeps the current mode.
	 */
	boolean isShowingAdvancedOptions = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View v = inflateSafely(TAG, R.layout.generic_list_layout, null);
		if (v == null) {
			finish();
			return;
		}
		drawer.addView(v, 0);

		// The header and footer are added before setAdapter, as ListView expects.
		list = (GardetraListView) findViewById(R.id.list);

		// The keyword box is the list header, so it scrolls with the options.
		View header = inflateSafely(TAG + ".searchBox", R.layout.dialog_edit, null);
		if (header != null) {
			etSearchBox = (EditText) header.findViewById(R.id.et_input);
			// IME_ACTION_SEARCH shows a search key on the soft keyboard, and editorActionListener
			// handles it.
			etSearchBox.setHint("Search auctions");
			etSearchBox.setSingleLine(true);
			etSearchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			etSearchBox.setOnEditorActionListener(editorActionListener);
			list.addHeaderView(header, null, false);
		}
		View footer = inflateSafely(TAG + ".list", R.layout.space_footer, null);
		if (footer != null)
			list.addFooterView(footer, null, false);

		tableviewModel = new ArrayList<TableCellViewItem>();
		adapter = new SearchOptionsAdapter(this);
		list.setAdapter(adapter);
		list.setSelector(R.color.transparent);

		if (savedInstanceState != null) {
			restoreInstanceState(savedInstanceState);
		} else {
			// Starts from the options of the last advanced search, so a new search can refine it.
			advOptions = copyOptions(gardetraApp.getAdvSearchOptions());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("advOptions", advOptions);
		outState.putBoolean("isShowingAdvancedOptions", isShowingAdvancedOptions);
	}

	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {
		super.restoreInstanceState(savedInstanceState);
		// Falls back to default options if none were saved.
		advOptions = savedInstanceState.getParcelable("advOptions");
		if (advOptions == null)
			advOptions = new AdvSearchOptionsData();
		isShowingAdvancedOptions = savedInstanceState.getBoolean("isShowingAdvancedOptions", false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume, so labels such as the category path match the current options.
		createViewModel();
	}

	@Override
	protected void onDestroy() {
		if (list != null)
			list.setAdapter(null);
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (super.onPrepareOptionsMenu(menu)) {
			// This screen is the search; the action bar item would only reopen it.
			setActionBarItemVisibility(menu, R.id.menu_search, false);
			return true;
		}
		return false;
	}

	@Override
	protected void onAfterActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_SEARCH_RESULT:
				// "refine" asks for the advanced options; any other return goes back to the
				// keyword box, which the result screen closes itself for.
				if (resultCode == RESULT_OK && data != null && data.getBooleanExtra("refine", false)) {
					isShowingAdvancedOptions = true;
					createViewModel();
					if (list != null)
						list.setSelection(0);
				} else if (etSearchBox != null) {
					etSearchBox.requestFocus();
				}
				break;
			case REQUEST_SELECT_CATEGORY:
				if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
					// The whole path is kept; the search sends its last id.
					advOptions.selectedCategories = data.getExtras().getIntArray("selectedIds");
					createViewModel();
				}
				break;
			default:
				break;
		}
	}

	TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Hardware Enter is matched only on ACTION_DOWN, so one key press starts one search.
			if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
					|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				if (isShowingAdvancedOptions)
					advancedSearch();
				else
					search();
				// Returning true consumes the key, so the box does not handle Enter again.
				return true;
			}
			return false;
		}
	};

	// ---------------------------------------------------------------------------
	// View model

	public void createViewModel() {
		// In advanced mode with "Ships to me" on and "Local pickup" off, the rows are: title,
		// Category, Sort by, Get It Now only, Delivery title, Ships to me, Ship to, Free shipping
		// only, Local pickup, Digital delivery, Search and Reset Options, which makes 12.
		ArrayList<TableCellViewItem> mod = new ArrayList<TableCellViewItem>();

		if (!isShowingAdvancedOptions) {
			mod.add(buildItem(TableCellViewType.VIEW_TYPE_BUTTON, "Search", null, "search", null));
			mod.add(buildItem(TableCellViewType.VIEW_TYPE_OPTION, "Advanced options", "Show", "showAdvancedOptions", "single"));
		} else {
			mod.add(buildItem(TableCellViewType.VIEW_TYPE_SECTION_TITLE, "Advanced Options", null, null, null));

			mod.add(buildItem(TableCellViewType.VIEW_TYPE_OPTION, "Category", getCategoryText(), "selectCategory", "top"));
			mod.add(buildItem(TableCellViewType.VIEW_TYPE_OPTION, "Sort by", getSortText(), "selectSortOrder", "middle"));
			mod.add(buildCheckItem("Get It Now only", advOptions.getItNowOnly, "toggleGetItNowOnly", "bottom"));

			mod.add(buildItem(TableCellViewType.VIEW_TYPE_SECTION_TITLE, "Delivery", null, null, null));
			mod.add(buildCheckItem("Ships to me", advOptions.shippingShipToYou, "toggleShipToYou", "top"));
			// The dependent rows show only while their check is on; their values stay in
			// advOptions while hidden.
			if (advOptions.shippingShipToYou) {
				mod.add(buildItem(TableCellViewType.VIEW_TYPE_OPTION, "Ship to", getDestinationText(), "selectDestination", "middle"));
				mod.add(buildCheckItem("Free shipping only", advOptions.freeShippingOnly, "toggleFreeShippingOnly", "middle"));
			}
			mod.add(buildCheckItem("Local pickup", advOptions.shippingLocalPickup, "toggleLocalPickup", "middle"));
			if (advOptions.shippingLocalPickup)
				mod.add(buildItem(TableCellViewType.VIEW_TYPE_OPTION, "Pick up near", getPickupText(), "selectPickupLocation", "middle"));
			mod.add(buildCheckItem("Digital delivery", advOptions.shippingDigitalDelivery, "toggleDigitalDelivery", "bottom"));

			mod.add(buildItem(TableCellViewType.VIEW_TYPE_BUTTON, "Search", null, "advancedSearch", null));
			mod.add(buildItem(TableCellViewType.VIEW_TYPE_BUTTON, "Reset Options", null, "resetAdvancedOptions", null));
		}

		tableviewModel = mod;
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	TableCellViewItem buildItem(TableCellViewType type, String title, String text, String selector, String list) {
		TableCellViewItem item = new TableCellViewItem();
		item.type = type;
		item.model = new HashMap<String, String>();
		if (title != null)
			item.model.put("title", title);
		if (text != null)
			item.model.put("text", text);
		if (selector != null)
			item.model.put("selector", selector);
		// "list" is always present, and "" for rows outside a group.
		item.model.put("list", list == null ? "" : list);
		return item;
	}

	TableCellViewItem buildCheckItem(String title, boolean enabled, String selector, String list) {
		TableCellViewItem item = buildItem(TableCellViewType.VIEW_TYPE_CHECK, title, null, selector, list);
		item.model.put("enabled", enabled ? "true" : "false");
		return item;
	}

	String getCategoryText() {
		// With no categories, or a path the application cannot name, the label is "All
		// categories".
		if (advOptions.selectedCategories == null || advOptions.selectedCategories.length == 0)
			return "All categories";
		String path = gardetraApp.getCategoryPathString(advOptions.selectedCategories);
		return path == null || path.length() == 0 ? "All categories" : path;
	}

	String getSortText() {
		int index = advOptions.sortbyId;
		// Out-of-range indexes fall back to the first name; for example, sortbyId 7 shows "Best
		// match".
		return index >= 0 && index < SORT_NAMES.length ? SORT_NAMES[index] : SORT_NAMES[0];
	}

	String getDestinationText() {
		for (GardetraDestination destination : getSearchDestinations()) {
			// An id not in the list, such as -1 for no destination, ends the loop and gives
			// "Anywhere".
			if (destination.id == advOptions.destinationId)
				return destination.name;
		}
		return "Anywhere";
	}

	/** The device's position, or the place found for the typed text. */
	String getPickupText() {
		if (advOptions.useGPS)
			return "My location";
		// An empty place name shows the prompt instead.
		return advOptions.location.length() > 0 ? advOptions.location : "Choose a place";
	}

	/** Destinations meant for listings only are left out of the search choices. */
	ArrayList<GardetraDestination> getSearchDestinations() {
		ArrayList<GardetraDestination> result = new ArrayList<GardetraDestination>();
		GardetraDestination[] destinations = gardetraApp.getGardetraDestinations();
		// A null destination list from the application yields an empty list, so the dialog offers
		// only "Anywhere".
		if (destinations != null) {
			for (GardetraDestination destination : destinations) {
				if (!destination.listOnly)
					result.add(destination);
			}
		}
		return result;
	}

	static AdvSearchOptionsData copyOptions(AdvSearchOptionsData options) {
		return copyOptions(options, new AdvSearchOptionsData());
	}

	/**
	 * Copies every option field; the application's shared object is filled this way, since the
	 * result screen reads that same object.
	 */
	static AdvSearchOptionsData copyOptions(AdvSearchOptionsData options, AdvSearchOptionsData copy) {
		// The categories array is cloned so that later changes to one object's array do not show
		// in the other; the other fields are plain values or strings.
		copy.selectedCategories = options.selectedCategories == null ? null : options.selectedCategories.clone();
		copy.sortbyId = options.sortbyId;
		copy.orderBy = options.orderBy;
		copy.getItNowOnly = options.getItNowOnly;
		copy.shippingShipToYou = options.shippingShipToYou;
		copy.destinationId = options.destinationId;
		copy.freeShippingOnly = options.freeShippingOnly;
		copy.shippingLocalPickup = options.shippingLocalPickup;
		copy.useGPS = options.useGPS;
		copy.latitude = options.latitude;
		copy.longitude = options.longitude;
		copy.location = options.location;
		copy.shippingDigitalDelivery = options.shippingDigitalDelivery;
		return copy;
	}

	// ---------------------------------------------------------------------------
	// Row actions (selectors)

	/** A keyword search without the advanced options. */
	public void search() {
		startSearch(false);
	}

	/** A search with the advanced options, which are stored on the application first. */
	public void advancedSearch() {
		// Fills the application's existing object in place rather than replacing it, so anything
		// holding that object sees the new options.
		copyOptions(advOptions, gardetraApp.getAdvSearchOptions());
		startSearch(true);
	}

	void startSearch(boolean isAdvanced) {
		// With no search box, the query is "", which a plain search refuses.
		String query = etSearchBox != null ? etSearchBox.getText().toString().trim() : "";
		// A plain search needs keywords; an advanced one may search by options alone.
		if (!isAdvanced && query.length() == 0) {
			GardetraUtils.showQuickStatus(this, "Enter what you are looking for");
			return;
		}
		if (etSearchBox != null)
			hideKeyboard(etSearchBox);

		Intent intent = new Intent(this, SearchResultActivity.class);
		intent.putExtra("query", query);
		// "adv" tells the result screen whether to apply the stored advanced options.
		intent.putExtra("adv", isAdvanced);
		startActivityForResult(intent, REQUEST_SEARCH_RESULT);
	}

	public void showAdvancedOptions() {
		isShowingAdvancedOptions = true;
		createViewModel();
	}

	public void resetAdvancedOptions() {
		// Resets only the working copy; the application keeps the last searched options until the
		// next advanced search copies these over them.
		advOptions = new AdvSearchOptionsData();
		createViewModel();
	}

	public void selectCategory() {
		Intent intent = new Intent(this, SelectCategoryActivity.class);
		// Lets the user stop at any level of the category tree and offers an entry for all
		// categories; the chosen path comes back in onAfterActivityResult.
		intent.putExtra("requiredLeafSelection", false);
		intent.putExtra("includeSelectAll", true);
		startActivityForResult(intent, REQUEST_SELECT_CATEGORY);
	}

	public void selectSortOrder() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Sort by");
		// A stored index outside the array checks the first choice.
		int checked = advOptions.sortbyId >= 0 && advOptions.sortbyId < SORT_NAMES.length ? advOptions.sortbyId : 0;
		builder.setSingleChoiceItems(SORT_NAMES, checked, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				advOptions.sortbyId = which;
				// Index and API value are stored together; for example, picking index 3 sets
				// sortbyId 3 and orderBy "price.asc".
				advOptions.orderBy = SORT_VALUES[which];
				dialog.dismiss();
				createViewModel();
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.create().show();
	}

	public void selectDestination() {
		final ArrayList<GardetraDestination> destinations = getSearchDestinations();
		// One extra slot puts "Anywhere" at index 0, so destination i sits at i + 1. If
		// destinationId matches the destination at index 2, the dialog checks item 3.
		final String[] names = new String[destinations.size() + 1];
		names[0] = "Anywhere";
		int checked = 0;
		for (int i = 0; i < destinations.size(); i++) {
			names[i + 1] = destinations.get(i).name;
			if (destinations.get(i).id == advOptions.destinationId)
				checked = i + 1;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Ship to");
		builder.setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// -1 means no destination, as in AdvSearchOptionsData's default.
				advOptions.destinationId = which == 0 ? -1 : destinations.get(which - 1).id;
				dialog.dismiss();
				createViewModel();
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.create().show();
	}

	public void toggleGetItNowOnly() {
		advOptions.getItNowOnly = !advOptions.getItNowOnly;
		createViewModel();
	}

	public void toggleShipToYou() {
		advOptions.shippingShipToYou = !advOptions.shippingShipToYou;
		createViewModel();
	}

	public void toggleFreeShippingOnly() {
		advOptions.freeShippingOnly = !advOptions.freeShippingOnly;
		createViewModel();
	}

	public void toggleLocalPickup() {
		advOptions.shippingLocalPickup = !advOptions.shippingLocalPickup;
		createViewModel();
	}

	/**
	 * Local pickup near the device (FindLocation) or near a typed place (GoogleMapsGeoCoder); a
	 * local-pickup search sends the coordinates found.
	 */
	public void selectPickupLocation() {
		final EditText place = new EditText(this);
		place.setHint("City, address or ZIP code");
		place.setSingleLine(true);
		new AlertDialog.Builder(this).setTitle("Pick up near").setView(place)
				.setPositiveButton("Find", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						findPickupPlace(place.getText().toString().trim());
					}
				})
				.setNeutralButton("My location", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						findPickupNearMe();
					}
				})
				.setNegativeButton(getString(R.string.cancel), null).show();
	}

	void findPickupNearMe() {
		// Without the permission it is asked for; "My location" works once it is granted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// Request code 1. The method returns without locating, so the user has to pick "My
			// location" again after granting.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION }, 1);
			return;
		}
		final FindLocation gps = new FindLocation();
		gps.findLocation(this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A non-null error from FindLocation means no position was found; otherwise its
				// latitude and longitude are taken with an empty place name.
				if (gps.error != null) {
					GardetraUtils.showTitledMessage(SearchActivity.this, "Location Service Unavailable",
							"The location service is unavailable on your device. Please turn it on or re-start your device.");
				} else {
					setPickupLocation(true, "", gps.latitude, gps.longitude);
				}
			}
		}, false);
	}

	void findPickupPlace(String typed) {
		try {
			GoogleMapsGeoCoder.getGeoDataFromAddress(this, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					Map<String, String> found = GoogleMapsGeoCoder.formatAddressFromGeoData(response);
					// A reply without a latitude counts as not found, the same as a failed
					// request.
					if (found == null || found.get("latitude") == null) {
						GardetraUtils.showErrorMessage(SearchActivity.this, "Cannot find this place.");
					} else {
						setPickupLocation(false, found.get("formatted_address"),
								Double.parseDouble(found.get("latitude")), Double.parseDouble(found.get("longitude")));
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
					GardetraUtils.showErrorMessage(SearchActivity.this, "Cannot find this place.");
				}
			}, typed);
		} catch (Exception e) {
			// A failure before the request is sent gets the same message as a failed lookup.
			GardetraUtils.showErrorMessage(this, "Cannot find this place.");
		}
	}

	void setPickupLocation(boolean useGPS, String location, double latitude, double longitude) {
		// useGPS decides the label in getPickupText: "My location" when true, the formatted
		// address when false.
		advOptions.useGPS = useGPS;
		advOptions.location = location;
		advOptions.latitude = latitude;
		advOptions.longitude = longitude;
		createViewModel();
	}

	public void toggleDigitalDelivery() {
		advOptions.shippingDigitalDelivery = !advOptions.shippingDigitalDelivery;
		createViewModel();
	}

	// ---------------------------------------------------------------------------

	/**
	 * Renders the search options; taps on option, check and button rows run the row's "selector".
	 */
	static class SearchOptionsAdapter extends GardetraBaseAdapter {

		final SearchActivity activity;

		SearchOptionsAdapter(SearchActivity activity) {
			super(activity);
			this.activity = activity;
		}

		@Override
		public int getCount() {
			// A null model yields an empty list rather than an error.
			return activity.tableviewModel == null ? 0 : activity.tableviewModel.size();
		}

		@Override
		public Object getItem(int position) {
			return position < getCount() ? activity.tableviewModel.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// One view type for each enum constant, so a recycled row view always comes from a row
			// of the same kind.
			return TableCellViewType.values().length;
		}

		@Override
		public int getItemViewType(int position) {
			// Positions past the model get -1, which getView turns into a blank spacer.
			return position < getCount() ? activity.tableviewModel.get(position).type.ordinal() : -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int viewType = getItemViewType(position);
			if (viewType < 0 || viewType >= TableCellViewType.values().length) {
				if (convertView == null)
					return inflateWithRetry(activity, TAG + ".getViewUnknownType", R.layout.space_footer, null);
				return convertView;
			}
			final TableCellViewItem item = (TableCellViewItem) getItem(position);
			Resources res = activity.getResources();

			switch (TableCellViewType.values()[viewType]) {
			case VIEW_TYPE_SECTION_TITLE: {
				if (convertView == null) {
					// Title styling is set only when the view is inflated, since recycled title
					// views keep it.
					convertView = inflateWithRetry(activity, TAG + ".getViewTitle", R.layout.grouped_cell_text, null);
					TextView title = (TextView) convertView.findViewById(R.id.cell_text);
					title.setTextColor(res.getColor(R.color.darkgray));
					title.setTypeface(null, Typeface.BOLD);
					title.setTextSize(18);
					convertView.setBackgroundResource(0);
					convertView.findViewById(R.id.content_view).setBackgroundResource(0);
					convertView.setPadding(res.getDimensionPixelSize(R.dimen.list_border_cell_margin_left),
							res.getDimensionPixelSize(R.dimen.list_section_margin_top),
							res.getDimensionPixelSize(R.dimen.list_border_cell_margin_right), 0);
				}
				((TextView) convertView.findViewById(R.id.cell_text)).setText(item.model.get("title"));
				return convertView;
			}
			case VIEW_TYPE_CHECK: {
				if (convertView == null)
					convertView = inflateWithRetry(activity, TAG + ".getViewCheck", R.layout.settings_share_cell, null);
				((TextView) convertView.findViewById(R.id.cell_title)).setText(item.model.get("title"));
				// Search check rows have no subtitle, so the subtitle view from the shared layout
				// is hidden.
				convertView.findViewById(R.id.cell_subtitle).setVisibility(View.GONE);
				CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cell_checkbox);
				checkBox.setChecked("true".equals(item.model.get("enabled")));
				// Only the checkbox runs the selector, for example toggleShipToYou, which flips
				// the option and rebuilds the list with the new "enabled" value.
				setSelectorClick(checkBox, activity, item.model.get("selector"));
				setGroupedBackground(convertView, (RelativeLayout) convertView.findViewById(R.id.content_view), item.model.get("list"));
				return convertView;
			}
			case VIEW_TYPE_OPTION: {
				if (convertView == null) {
					// The title colour is set once at inflation, because only option rows use this
					// view type.
					convertView = inflateWithRetry(activity, TAG + ".getViewOption", R.layout.grouped_cell_text_text, null);
					((TextView) convertView.findViewById(R.id.cell_title)).setTextColor(res.getColor(R.color.teal_blue));
				}
				((TextView) convertView.findViewById(R.id.cell_title)).setText(item.model.get("title"));
				TextView text = (TextView) convertView.findViewById(R.id.cell_text);
				text.setText(item.model.get("text"));
				text.setTextColor(res.getColor(R.color.darkgray));
				RelativeLayout content = (RelativeLayout) convertView.findViewById(R.id.content_view);
				// The whole content area takes the tap, so touching anywhere on the row opens its
				// picker.
				setSelectorClick(content, activity, item.model.get("selector"));
				setGroupedBackground(convertView, content, item.model.get("list"));
				return convertView;
			}
			case VIEW_TYPE_BUTTON: {
				if (convertView == null)
					convertView = inflateWithRetry(activity, TAG + ".getViewButton", R.layout.generic_cell_button, null);
				Button btn = (Button) convertView.findViewById(R.id.cell_button);
				btn.setBackgroundResource(R.drawable.action_button);
				btn.setText(item.model.get("title"));
				setSelectorClick(btn, activity, item.model.get("selector"));
				return convertView;
			}
			default:
				break;
			}
			// Reached only by an enum constant without a case, which is drawn as a blank spacer.
			if (convertView == null)
				return inflateWithRetry(activity, TAG + ".getViewUnknownType", R.layout.space_footer, null);
			return convertView;
		}
	}
}

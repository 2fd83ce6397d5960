/*
 * Lets the user edit how a winner receives an item (digital delivery, local pickup and a shipping
 * cost per destination), starting from intent extras and returning the edited options as the
 * activity result. Destinations and their costs are kept in two parallel lists, and
 * createViewModel turns these lists and the toggle flags into a flat row model that the list
 * adapter displays; every edit rebuilds that model. A destination is edited through a cost-type
 * picker (editShippingType) and, for a flat cost, a numeric input (editShippingCost), which end in
 * updateShippingCost or deleteDestination. In upgrade-only mode every change is checked against
 * the previous shipping, so a cost may stay the same or drop but never rise. saveDeliveryOptions
 * runs all the checks again before it returns the result.
 */
package com.gardetra.android.application;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.EditShippingAdapter;
import com.gardetra.android.fix.GardetraListView;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.model.GardetraDestination;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class EditShippingActivity extends GardetraBaseActivity {
	private static final String TAG = "EditShippingActivity";
	
	/**
	 * Catch-all destination; it also serves as the fallback base cost in upgrade checks and may
	 * not be the only destination when saving.
	 */
	private static final String DefaultDestination = "Everywhere else";
	
	public enum TableCellViewType {
		VIEW_TYPE_EDITSHIPPING_HEADER,
		VIEW_TYPE_EDITSHIPPING_TOGGLE,
		VIEW_TYPE_EDITSHIPPING_DESTINATION,
		VIEW_TYPE_EDITSHIPPING_ADD,
	};
	
	/**
	 * One row of the list; model keys depend on type: header has title, toggle has title,
	 * selected, callback and possibly disabled, destination has destination, cost and list, and
	 * the add row has no model.
	 */
	public static class TableCellViewItem {
		public TableCellViewType type;
		public Map<String, String> model;
	}
	
	/**
	 * Toggle state read from and returned in the intent extras; isLocalPickup starts true unless
	 * the caller says otherwise.
	 */
	boolean isDigitalDelivery = false;
	boolean isLocalPickup = true;
	/**
	 * Together with isUpgradeOnly, this locks the Local Pickup toggle by marking it disabled.
	 */
	boolean wasLocalPickup = false;
	boolean isUpgradeOnly = false;
	
	/**
	 * Parallel lists indexed together: the cost at index i belongs to the name at index i; "0"
	 * means free, "" means exact cost, and a decimal string means a flat cost.
	 */
	ArrayList<String> destNames;
	ArrayList<String> destCosts;
	/**
	 * Previous shipping per destination, in the same cost format; it is used only to constrain
	 * changes in upgrade-only mode.
	 */
	Map<String, String> basedDestShippings;
	
	/**
	 * All known destination names in display order, used as the choices in the Add dialog.
	 */
	public ArrayList<String> sortedAvailableDestinations;
	
	public ArrayList<TableCellViewItem> tableviewModel;
	EditShippingAdapter adapter;
	GardetraListView list;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		View v = inflateSafely(TAG, R.layout.generic_list_layout, null);
		// If the layout cannot be inflated the activity ends at once, leaving list null; onDestroy
		// checks for this.
		if (v == null) {
			finish();
			return;
		}
		drawer.addView(v, 0);
		
		GardetraDestination[] allDests = gardetraApp.getGardetraDestinations();
		sortedAvailableDestinations = new ArrayList<String>();
		for (GardetraDestination dest : allDests) {
			sortedAvailableDestinations.add(dest.name);
		}
		Collections.sort(sortedAvailableDestinations, GardetraUtils.destinationComparatorForListing());
		
		destNames = new ArrayList<String>();
		destCosts = new ArrayList<String>();
		basedDestShippings = new HashMap<String, String>();
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			isUpgradeOnly = extras.getBoolean("upgradeOnly", isUpgradeOnly);
			
			isDigitalDelivery = extras.getBoolean("digital", isDigitalDelivery);
			isLocalPickup = extras.getBoolean("localPickup", isLocalPickup);
			wasLocalPickup = extras.getBoolean("wasLocalPickup", wasLocalPickup);
			
			String[] prevDeliveryDestNames = extras.getStringArray("prevDeliveryDestNames");
			String[] prevDeliveryDestCosts = extras.getStringArray("prevDeliveryDestCosts");
			// Previous names and costs are used only when both arrays exist and have the same
			// length; otherwise they are ignored and no upgrade constraint applies.
			if (prevDeliveryDestNames != null && prevDeliveryDestCosts != null &&
					prevDeliveryDestNames.length == prevDeliveryDestCosts.length) {
				for (int i=0; i<prevDeliveryDestNames.length; i++) {
					basedDestShippings.put(prevDeliveryDestNames[i], prevDeliveryDestCosts[i]);
				}
			}
			
			String[] deliveryDestNames = extras.getStringArray("currDeliveryDestNames");
			String[] deliveryDestCosts = extras.getStringArray("currDeliveryDestCosts");
			if (deliveryDestNames != null && deliveryDestCosts != null &&
					deliveryDestNames.length == deliveryDestCosts.length) {
				for (int i=0; i<deliveryDestNames.length; i++) {
					destNames.add(deliveryDestNames[i]);
					destCosts.add(deliveryDestCosts[i]);
				}
			}
		}
		
		// Stays empty until onResume builds the first model.
		tableviewModel = new ArrayList<TableCellViewItem>();
		
		adapter = new EditShippingAdapter(this);
		
		list = (GardetraListView) findViewById(R.id.list);
		
		v = inflateSafely("PostAuctionItemActivity.list", R.layout.space_footer, null);
		if (v != null) {
			// The footer is added before setAdapter, which older platform versions require.
			list.addFooterView(v, null, false);
		}
		
		list.setAdapter(adapter);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
    protected void onResume()
    {
    	super.onResume();
    	
    	// The model is rebuilt each time the screen returns to the foreground, so the adapter
    	// always sees the current lists.
    	createViewModel();
    }
    
	protected void onPause()
	{
		super.onPause();
	}
    
	protected void onDestroy()
	{
		// list is null when onCreate finished early because the layout failed to inflate.
		if (list != null)
			list.setAdapter(null);
		
		super.onDestroy();
	}
	
	public void createViewModel() {
		createViewModel(true);
	}
	
	/**
	 * Builds a new row list and swaps it in whole, so the adapter never sees a half-built model;
	 * refresh=false skips notifying the adapter.
	 */
	public void createViewModel(boolean refresh)
	{
		ArrayList<TableCellViewItem> mod = new ArrayList<TableCellViewItem>();
		TableCellViewItem item;
		
		{
			item = new TableCellViewItem();
			item.type = TableCellViewType.VIEW_TYPE_EDITSHIPPING_HEADER;
			item.model = new HashMap<String, String>();
			item.model.put("title", (isUpgradeOnly ? "Upgrade Shipping" : "Delivery"));
			mod.add(item);
		}
		
		// The Digital Delivery toggle is hidden in upgrade-only mode, so the delivery type can't
		// be switched there.
		if (!isUpgradeOnly) {
			item = new TableCellViewItem();
			item.type = TableCellViewType.VIEW_TYPE_EDITSHIPPING_TOGGLE;
			item.model = new HashMap<String, String>();
			item.model.put("title", "Digital Delivery");
			item.model.put("selected", (isDigitalDelivery ? "true" : "false"));
			item.model.put("callback", "checkDigitalDelivery");
			mod.add(item);
		}
		
		// With digital delivery on, local pickup, destinations and the add row are all left out;
		// the lists are kept, though, and are still returned on save.
		if (!isDigitalDelivery) {
			item = new TableCellViewItem();
			item.type = TableCellViewType.VIEW_TYPE_EDITSHIPPING_TOGGLE;
			item.model = new HashMap<String, String>();
			item.model.put("title", "Local Pickup");
			item.model.put("selected", (isLocalPickup ? "true" : "false"));
			item.model.put("callback", "checkLocalPickup");
			item.model.put("disabled", (isUpgradeOnly && wasLocalPickup ? "true" : "false"));
			mod.add(item);
			
			int ndest = destNames.size();
			if (ndest > 0) {
				for (int i=0; i<ndest; i++) {
					String nm = destNames.get(i);
					String c = destCosts.get(i);
					// The list key positions the row in its group: with three destinations the
					// rows get top, middle, bottom; a single destination gets "".
					if (nm != null && c != null) {
						item = new TableCellViewItem();
						item.type = TableCellViewType.VIEW_TYPE_EDITSHIPPING_DESTINATION;
						item.model = new HashMap<String, String>();
						item.model.put("destination", nm);
						item.model.put("cost", c);
						if (i == 0)
							item.model.put("list", (ndest == 1 ? "" : "top"));
						else if (i == ndest - 1)
							item.model.put("list", "bottom");
						else
							item.model.put("list", "middle");
						mod.add(item);
					}
				}
			}
			
			item = new TableCellViewItem();
			item.type = TableCellViewType.VIEW_TYPE_EDITSHIPPING_ADD;
			mod.add(item);
		}
		
		tableviewModel = mod;
		
		if (refresh && adapter != null)
			adapter.notifyDataSetChanged();
	}
	
	public void checkDigitalDelivery(boolean checked) {
		isDigitalDelivery = checked;
		createViewModel();
	}
	
	/**
	 * Rebuilds the model without notifying the adapter, unlike the other edits.
	 */
	public void checkLocalPickup(boolean checked) {
		isLocalPickup = checked;
		createViewModel(false);
	}
	
	/**
	 * Lists every available destination; names already in destNames are shown in light gray but
	 * can still be picked, which opens the cost picker with no current cost.
	 */
	public void addDestination() {
		ArrayAdapter<String> va =
				new ArrayAdapter<String>(this, R.layout.generic_cell_text, R.id.cell_text, sortedAvailableDestinations) {
					public View getView(final int position, View convertView, ViewGroup parent) {
						ViewHolder holder;
						// Row views are reused: the holder is made once per new view and fetched
						// from its tag afterwards.
						if (convertView == null) {
							convertView = super.getView(position, convertView, parent);
							
							holder = new ViewHolder();
							
							holder.title = (TextView) convertView.findViewById(R.id.cell_text);
							holder.title.setTextSize(18);
							
							convertView.setTag(holder);
						}
						else {
							holder = (ViewHolder) convertView.getTag();
						}
						
						String destName = sortedAvailableDestinations.get(position);
						
						holder.title.setText(destName);
						holder.title.setTextColor(getResources().getColor((destNames.contains(destName) ? R.color.lightgray : R.color.black)));
						
						return convertView;
					}
					
					class ViewHolder {
						TextView title;
					};
				};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Destination");
		builder.setAdapter(va, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				editShippingType(sortedAvailableDestinations.get(item), null);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * In upgrade-only mode a destination that had previous shipping cannot be removed; otherwise
	 * any destination can.
	 */
	public boolean canDeleteDestination(String destName) {
		return (!isUpgradeOnly || !basedDestShippings.containsKey(destName));
	}
	
	public void deleteDestination(String destName) {
		int index = destNames.indexOf(destName);
		// The bound check keeps the two parallel lists in step; an unknown name changes nothing
		// and skips the rebuild.
		if (index >= 0 && index < destCosts.size()) {
			destNames.remove(index);
			destCosts.remove(index);
			
			createViewModel();
		}
	}
	
	/**
	 * Adds a new destination at the end or replaces the cost of an existing one; in upgrade-only
	 * mode a rejected cost shows the error and leaves both lists unchanged.
	 */
	private void updateShippingCost(String destName, String cost) 
	{
		if (isUpgradeOnly) {
			String errorMsg = validateShippingCostUpgrade(destName, cost);
			if (errorMsg != null) {
				GardetraUtils.showErrorMessage(EditShippingActivity.this, errorMsg);
				return;
			}
		}
		
		int index = destNames.indexOf(destName);
		if (index == -1) {
			destNames.add(destName);
			destCosts.add(cost.trim());
		}
		else if (index < destCosts.size()) {
			destCosts.set(index, cost);
		}
		
		createViewModel();
	}
	
	/**
	 * destCost is null when the destination comes from the Add dialog, so no current type is
	 * highlighted.
	 */
	public void editShippingType(String destName, String destCost) 
	{
		final String destination = destName;
		final String existingCost = destCost;
		
		String cellDescs[] = new String[] {
				"Free Shipping",
				"Flat Cost",
				"Exact Cost"
		};
		final Map<String, String> shippingCostDescriptions = new HashMap<String, String>();
		shippingCostDescriptions.put(cellDescs[0], "The winner will not have to pay any shipping fees.");
		shippingCostDescriptions.put(cellDescs[1], "The winner will pay me a fixed flat rate for shipping.");
		shippingCostDescriptions.put(cellDescs[2], "The winner will pay me the exact cost of shipping.");
		
		String existingType = null;
		if (existingCost != null) {
			// Current type from the cost string: "0" is Free Shipping, "" is Exact Cost, anything
			// else such as "4.50" is Flat Cost, which is then shown in orange.
			existingType = (existingCost.equals("0") ? cellDescs[0] : (existingCost.equals("") ? cellDescs[2] : cellDescs[1]));
		}
		
		final ArrayList<String> shipCostTypes = new ArrayList<String>();
		shipCostTypes.add(cellDescs[0]);
		// In upgrade-only mode "0.001" probes whether any nonzero flat cost is allowed: with a
		// base of "5.00" it passes, while a base of "0" or "" rejects it and the Flat Cost option
		// is hidden.
		if (!isUpgradeOnly || validateShippingCostUpgrade(destination, "0.001") == null)
			shipCostTypes.add(cellDescs[1]);
		// The "" probe shows Exact Cost only when the base is also exact or there is no base at
		// all.
		if (!isUpgradeOnly || validateShippingCostUpgrade(destination, "") == null)
			shipCostTypes.add(cellDescs[2]);
		final String existingCostType = existingType;
		
		if (canDeleteDestination(destination))
			shipCostTypes.add("Delete");
		
		ArrayAdapter<String> va =
				new ArrayAdapter<String>(this, R.layout.generic_cell_text_subtitle, R.id.cell_title, shipCostTypes) {
					public View getView(final int position, View convertView, ViewGroup parent) {
						ViewHolder holder;
						if (convertView == null) {
							convertView = super.getView(position, convertView, parent);
							
							holder = new ViewHolder();
							
							holder.title = (TextView) convertView.findViewById(R.id.cell_title);
							holder.desc = (TextView) convertView.findViewById(R.id.cell_subtitle);
							
							convertView.setTag(holder);
						}
						else {
							holder = (ViewHolder) convertView.getTag();
						}
						
						String costType = shipCostTypes.get(position);
						
						holder.title.setText(costType);
						holder.title.setTextColor(getResources().getColor(costType.equals(existingCostType) ? R.color.orange : R.color.black));
						
						// Only Delete has no description, so its subtitle is hidden.
						String desc = shippingCostDescriptions.get(costType);
						if (desc == null)
							holder.desc.setVisibility(View.GONE);
						else {
							holder.desc.setVisibility(View.VISIBLE);
							holder.desc.setText(shippingCostDescriptions.get(costType));
						}
						
						return convertView;
					}
					
					class ViewHolder {
						TextView title;
						TextView desc;
					};
				};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(destination);
		builder.setAdapter(va, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				String costType = shipCostTypes.get(item);
				// Matching is on the display strings, so these must equal the entries of cellDescs
				// and the Delete label.
				if (costType.equals("Delete"))
					deleteDestination(destination);
				else if (costType.equals("Free Shipping"))
					updateShippingCost(destination, "0");
				else if (costType.equals("Flat Cost"))
					editShippingCost(destination, existingCost);
				else if (costType.equals("Exact Cost"))
					updateShippingCost(destination, "");
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * An existing flat cost is filled in; "0" and "" are left blank so a free or exact cost
	 * doesn't appear as a number.
	 */
	void editShippingCost(final String destination, String currentCost)
	{
		try {
			View dval = inflateSafely("DialogEditShippingCost", R.layout.dialog_edit, null);
			
			final EditText input = (EditText) dval.findViewById(R.id.et_input);
			input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			input.setHint("Flat shipping cost in USD");
			if (currentCost != null && !currentCost.equals("") && !currentCost.equals("0")) {
				input.setText(currentCost);
				input.setSelection(input.getText().length());
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(destination);
			builder.setView(dval);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						hideKeyboard(input);
					
						float v = Float.valueOf(input.getText().toString().trim());
						// formatted with '.' so the cost can be parsed back with Float.parseFloat
						String cost = (v < 0.01 ? "0" : String.format(Locale.US, "%.2f",v));
						updateShippingCost(destination, cost);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			builder.setNegativeButton("Cancel", null);
			
			final AlertDialog dialog = builder.create();
			
			input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						// Keeps the soft keyboard open while the cost field has focus.
						dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});
			
			dialog.show();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The checks run in a fixed order and the first failure shows an error and returns with the
	 * screen still open; only when every check passes is the result set and the activity finished.
	 */
	public void saveDeliveryOptions()
	{
		hideKeyboard(list);
		
		// Mismatched lists can't be paired safely, so both are cleared and the user must choose
		// destinations again.
		if (destNames.size() != destCosts.size()) {
			destNames.clear();
			destCosts.clear();
			
			GardetraUtils.showErrorMessage(this, "Internal data error. Please select shipping destinations again.");
			return;
		}
		
		int ndest = destNames.size();
		// Rejects a list whose only destination is the catch-all; the catch-all together with
		// other destinations is allowed.
		if (ndest == 1 && destNames.get(0).compareTo(DefaultDestination) == 0) {
			GardetraUtils.showErrorMessage(this, String.format("You have to specify the shipping cost for a destination other than \"%s.\"",DefaultDestination));
			return;
		}
		
		for (int i=0; i<ndest; i++) {
			String cost = destCosts.get(i);
			if (!isValidShippingCost(cost)) {
				GardetraUtils.showErrorMessage(this, String.format("Please enter a valid shipping cost for %s.",destNames.get(i)));
				return;
			}
		}
		
		if (isUpgradeOnly) {
			for (int i=0; i<ndest; i++) {
				String errorMsg = validateShippingCostUpgrade(destNames.get(i), destCosts.get(i));
				if (errorMsg != null) {
					GardetraUtils.showErrorMessage(EditShippingActivity.this, errorMsg);
					return;
				}
			}
			
			// The catch-all cost now applies to any previous destination that the user removed
			// from the list.
			String defaultShipping = null;
			int defaultIndex = destNames.indexOf(DefaultDestination);
			if (defaultIndex >= 0) {
				defaultShipping = destCosts.get(defaultIndex);
			}
			
			Set<String> baseDests = basedDestShippings.keySet();
			for (String baseDest : baseDests) {
				// For example, if the previous list had a destination at "5.00" and now only the
				// catch-all at "6.00" remains, that destination fails as an increase.
				if (!destNames.contains(baseDest)) {
					// check if upgradable in default case
					if (defaultShipping == null) {
						GardetraUtils.showErrorMessage(this, String.format("You have to specify shipping for %s.", baseDest));
						return;
					}
					
					String errorMsg = validateShippingCostUpgrade(baseDest, defaultShipping);
					if (errorMsg != null) {
						GardetraUtils.showErrorMessage(this, errorMsg);
						return;
					}
				}
			}
		}

		String[] dests = new String[ndest];
		String[] costs = new String[ndest];
		for (int i=0; i<ndest; i++) {
			dests[i] = destNames.get(i);
			costs[i] = destCosts.get(i);
		}
		
		Intent resIntent = new Intent();
		resIntent.putExtra("digital", isDigitalDelivery);
		resIntent.putExtra("localPickup", isLocalPickup);
		resIntent.putExtra("shippingDestNames", dests);
		resIntent.putExtra("shippingDestCosts", costs);
		
		setActivityResult(RESULT_OK, resIntent);
		finish();
	}
	
	private boolean isValidShippingCost(String cost) {
		if (cost == null)
			return false;
		cost = cost.trim();
		if (cost.equals(""))	// exact cost
			return true;
		try {
			return !(Float.parseFloat(cost) < 0);
		}
		catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Returns an error message, or null when the change is allowed; with no base for the name or
	 * for the catch-all, any cost is allowed.
	 */
	String validateShippingCostUpgrade(String destName, String destShipping)
	{
		String baseDestShipping = basedDestShippings.get(destName);
		
		// handle the case where the destination has shipping cost defined, yet only Default dest is present
		if (baseDestShipping == null)
			baseDestShipping = basedDestShippings.get(DefaultDestination);
		
		if (baseDestShipping != null) {
			// Base exact cost: only "" (stay exact) or "0" (become free) pass.
			if (baseDestShipping.equals("")) {
				if (destShipping.length() > 0 && !destShipping.equals("0"))
					return String.format("You can either upgrade to free shipping for %s or keep it as exact shipping cost.",destName);
			}
			else if (destShipping.equals("")) {
				return String.format("You cannot change to exact shipping cost for %s.",destName);
			}
			else {
				// Both are numeric here: a base of "5.00" rejects "6.00" as an increase, and a
				// base of "0" rejects any positive cost with the keep-free message.
				float cBaseCost = Float.parseFloat(baseDestShipping);
				float cThisCost = Float.parseFloat(destShipping);
				if (cThisCost > cBaseCost) {
					if (cBaseCost == 0)
						return String.format("You have to keep the shipping free for %s.",destName);
					else
						return String.format("You cannot increase the shipping fee for %s.",destName);
				}
			}
		}
		
		return null;
	}
	
}

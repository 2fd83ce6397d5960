/*
 * Drives a list for picking one phone entry, adding or editing entries, or choosing none, with
 * rows drawn from the host activity's tableviewModel. getView maps each row's TableCellViewType to
 * a dedicated builder and falls back to a blank spacer. The activity's selectedPhoneId is read on
 * each bind to colour the matching row orange. The "none" row matches when selectedPhoneId is 0.
 * Shared listener fields forward clicks to the activity, and each row's holder tag supplies its
 * phone id.
 */
package com.gardetra.android.adapter;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.SelectPhoneInfoActivity;
import com.gardetra.android.application.SelectPhoneInfoActivity.TableCellViewItem;
import com.gardetra.android.application.SelectPhoneInfoActivity.TableCellViewType;
import com.gardetra.android.utils.GardetraUtils;

public class SelectPhoneInfoAdapter extends GardetraBaseAdapter{
	private static final String TAG = "SelectPhoneInfoAdapter";
	SelectPhoneInfoActivity activity;
	
	public SelectPhoneInfoAdapter(SelectPhoneInfoActivity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public int getCount() {
		// Treats a null model as zero rows.
		return activity.tableviewModel == null ? 0 : activity.tableviewModel.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null past the end instead of throwing. The same bound check keeps
		// getItemViewType in range.
		return position < getCount() ? activity.tableviewModel.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType can return, because ListView
		// sizes its recycle pools from this count.
		return TableCellViewType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		// Ordinal values keep recycled views within the same cell type. -1 marks a position
		// outside the list, and getView turns it into the spacer.
		return position < getCount() ? activity.tableviewModel.get(position).type.ordinal() : -1;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View returnView = null;
		int viewTypeIndex = getItemViewType(position);
		TableCellViewType[] values = TableCellViewType.values();
		
		// Keeps the -1 sentinel from indexing the values array.
		if (viewTypeIndex < values.length && viewTypeIndex >= 0) {
			GardetraUtils.logd(TAG, "getView: " + values[viewTypeIndex].name());
			switch (values[viewTypeIndex]) {
			case VIEW_TYPE_PHONE_INFO_HEADER:
				returnView = getViewPhoneInfoHeader(position, view);
				break;
			case VIEW_TYPE_PHONE_INFO:
				returnView = getViewPhoneInfo(position, view);
				break;
			case VIEW_TYPE_PHONE_NONE:
				returnView = getViewPhoneNotRequired(position, view);
				break;
			case VIEW_TYPE_PHONE_SEND:
				returnView = getViewPhoneSend(position, view);
				break;
			}
		}
		
		// Any unhandled type still yields a view, since getView must never return null.
		if (returnView == null) returnView = getViewUnknownType(position, view);

		return returnView;
	}

	/**
	 * Inflates a space_footer spacer once and hands back a recycled one untouched.
	 */
	View getViewUnknownType(int position, View view) {
		if (view == null) {
			view = inflateWithRetry(activity, TAG + ".getViewUnknownType", R.layout.space_footer, null);
		}
		return view;
	}
	
	/**
	 * The header's content never changes, so setup happens only when a new view is inflated.
	 */
	View getViewPhoneInfoHeader(int position, View view) {
		if (view == null) {
			view = inflateWithRetry(activity, TAG + ".getViewPhoneInfoHeader", R.layout.generic_cell_text_subduedbutton, null);
			RelativeLayout backgroundLayout = (RelativeLayout) view.findViewById(R.id.content_view);
			TextView cellText = (TextView) view.findViewById(R.id.cell_text);
			Button addButton = (Button) view.findViewById(R.id.cell_button);

			// no background, only padding
			backgroundLayout.setBackgroundResource(0);
			int padding = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
			backgroundLayout.setPadding(padding, padding, padding, padding);

			Drawable iconAdd = activity.getResources().getDrawable(R.drawable.blue_icon_add);

			cellText.setTypeface(null, Typeface.BOLD);
			cellText.setText("Select Phone Info");
			cellText.setTextSize(16f); // big
			addButton.setText("");
			addButton.setCompoundDrawablePadding(0);
			addButton.setCompoundDrawablesWithIntrinsicBounds(iconAdd, null, null, null);
			addButton.setOnClickListener(onClickAddPhoneInfo);
		}
		return view;
	}
	
	// Select Phone Info
	static class PhoneInfoItemHolder {
		TextView phoneNumber;
		Button btn;
		int phoneId;
	}

	/**
	 * Per-view setup runs once, while the id, number and colour are rebound every time because
	 * rows are recycled across entries.
	 */
	View getViewPhoneInfo(int position, View view) {
		TableCellViewItem bean = (TableCellViewItem) getItem(position);

		PhoneInfoItemHolder holder = null;
		if (view == null) {
			view = inflateWithRetry(activity, TAG + ".getViewPhoneInfo", R.layout.generic_cell_text_subduedbutton, null);
			holder = new PhoneInfoItemHolder();
			holder.phoneNumber = (TextView) view.findViewById(R.id.cell_text);
			holder.btn = (Button) view.findViewById(R.id.cell_button);

			holder.phoneNumber.setOnClickListener(onClickSelectPhoneId);
			holder.btn.setOnClickListener(onClickEditPhoneId);
			holder.btn.setText("edit");

			holder.phoneNumber.setTag(holder);
			holder.btn.setTag(holder);
			view.setTag(holder);

			RelativeLayout backgroundLayout = (RelativeLayout) view.findViewById(R.id.content_view);
			backgroundLayout.setBackgroundResource(R.drawable.bg_white_frame);

			int padding = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
			backgroundLayout.setPadding(padding, padding, padding, padding);
		} else {
			holder = (PhoneInfoItemHolder) view.getTag();
		}

		if (bean.model != null) {
			// parseInt throws NumberFormatException for a missing or non-numeric "id". The stored
			// id is what the select and edit listeners report.
			holder.phoneId = Integer.parseInt(bean.model.get("id"));
			holder.phoneNumber.setText(bean.model.get("phone"));
			
			// Both colours are set explicitly so a reused row never keeps a stale orange
			// highlight.
			if (activity.selectedPhoneId == holder.phoneId) {
				holder.phoneNumber.setTextColor(activity.getResources().getColor(R.color.orange));
			} else {
				holder.phoneNumber.setTextColor(activity.getResources().getColor(R.color.black));
			}
		}

		return view;
	}
	
	OnClickListener onClickAddPhoneInfo = new OnClickListener() {
		@Override
		public void onClick(View v) {
			activity.addPhoneInfo();
		}
	};
	
	OnClickListener onClickNoPhoneId = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Passing 0 selects no phone, matching the check in getViewPhoneNotRequired.
			activity.selectPhoneInfo(0);
		}
	};
	
	OnClickListener onClickSelectPhoneId = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is read at click time, so the listener reports whichever entry the row
			// currently shows, not the one it was first built for.
			PhoneInfoItemHolder holder = (PhoneInfoItemHolder) v.getTag();
			activity.selectPhoneInfo(holder.phoneId);
		}
	};
	
	OnClickListener onClickEditPhoneId = new OnClickListener() {
		@Override
		public void onClick(View v) {
			PhoneInfoItemHolder holder = (PhoneInfoItemHolder) v.getTag();
			activity.onClickEditPhoneInfo(v, holder.phoneId);
		}
	};

	/**
	 * Hides the button and makes the framed layout select id 0. The highlight is refreshed on
	 * every call.
	 */
	View getViewPhoneNotRequired(int position, View view) {
		if (view == null) {
			view = inflateWithRetry(activity, TAG + ".getViewPhoneNotRequired", R.layout.generic_cell_text_subduedbutton, null);
			TextView cellText = (TextView) view.findViewById(R.id.cell_text);
			Button cellButton = (Button) view.findViewById(R.id.cell_button);
			cellText.setText("None");
			cellButton.setVisibility(View.GONE);
			RelativeLayout backgroundLayout = (RelativeLayout) view.findViewById(R.id.content_view);
			backgroundLayout.setBackgroundResource(R.drawable.bg_white_frame);
			int padding = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
			backgroundLayout.setPadding(padding, padding, padding, padding);
			
			backgroundLayout.setOnClickListener(onClickNoPhoneId);
		}

		TextView cellText = (TextView) view.findViewById(R.id.cell_text);
		// Orange when nothing is selected, black otherwise, recomputed because the selection may
		// change between binds.
		if (activity.selectedPhoneId == 0) {
			cellText.setTextColor(activity.getResources().getColor(R.color.orange));
		} else {
			cellText.setTextColor(activity.getResources().getColor(R.color.black));
		}
		
		return view;
	}
	
	OnClickListener onClickAddMeetupAddress = new OnClickListener() {
		@Override
		public void onClick(View v) {
			activity.addMeetupAddress();
		}
	};
	
	OnClickListener onClickSendMeetupInfo = new OnClickListener() {
		@Override
		public void onClick(View v) {
			activity.sendMeetupInfo();
		}
	};
	
	/**
	 * Bottom row whose two buttons start adding an address and sending the meetup info through the
	 * activity.
	 */
	View getViewPhoneSend(int position, View view) {
		if (view == null) {
			view = inflateWithRetry(activity, TAG + ".getViewPhoneSend", R.layout.generic_cell_two_buttons, null);

			Button addButton = (Button) view.findViewById(R.id.cell_button_one);
			addButton.setText("Add Address");
			addButton.setOnClickListener(onClickAddMeetupAddress);

			Button sendButton = (Button) view.findViewById(R.id.cell_button_two);
			sendButton.setText("Send Meetup Info");
			sendButton.setOnClickListener(onClickSendMeetupInfo);
		}
		return view;
	}
}

/*
 * Backs a list screen where the user picks one meetup entry, adds or edits entries, or chooses
 * none, with every row built from the host activity's tableviewModel list. getView reads each
 * row's TableCellViewType, dispatches to one builder per type, and falls back to an empty spacer
 * for anything unmatched. The selected id lives on the activity as selectedMeetupId, and the
 * builders read it on each bind to colour the chosen row orange. Clicks go through shared listener
 * fields that call back into the activity. Each row's holder tag supplies the meetup id, so one
 * listener instance serves every row.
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
import com.gardetra.android.application.SelectMeetupInfoActivity;
import com.gardetra.android.application.SelectMeetupInfoActivity.TableCellViewItem;
import com.gardetra.android.application.SelectMeetupInfoActivity.TableCellViewType;
import com.gardetra.android.utils.GardetraUtils;

public class SelectMeetupInfoAdapter extends GardetraBaseAdapter{
	private static final String TAG = "SelectMeetupInfoAdapter";
	SelectMeetupInfoActivity activity;
	
	public SelectMeetupInfoAdapter(SelectMeetupInfoActivity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public int getCount() {
		// A null model counts as an empty list, so the list shows no rows instead of failing.
		return activity.tableviewModel == null ? 0 : activity.tableviewModel.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end give null rather than an index exception. getItemViewType and
		// getView depend on the same bound check.
		return position < getCount() ? activity.tableviewModel.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		// ListView keeps one recycle pool per type, so this must match the number of enum
		// constants that getItemViewType can return as ordinals.
		return TableCellViewType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		// The enum ordinal doubles as the recycle-pool key, so a recycled view passed back to
		// getView was built by the same builder as this row. Out-of-range positions give -1, which
		// getView routes to the spacer.
		return position < getCount() ? activity.tableviewModel.get(position).type.ordinal() : -1;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View returnView = null;
		int viewTypeIndex = getItemViewType(position);
		TableCellViewType[] values = TableCellViewType.values();
		
		// The range check guards the array index against the -1 from getItemViewType.
		if (viewTypeIndex < values.length && viewTypeIndex >= 0) {
			GardetraUtils.logd(TAG, "getView: " + values[viewTypeIndex].name());
			switch (values[viewTypeIndex]) {
			case VIEW_TYPE_MEETUP_INFO_HEADER:
				returnView = getViewMeetupInfoHeader(position, view);
				break;
			case VIEW_TYPE_MEETUP_INFO:
				returnView = getViewMeetupInfo(position, view);
				break;
			case VIEW_TYPE_MEETUP_NONE:
				returnView = getViewMeetupNotRequired(position, view);
				break;
			case VIEW_TYPE_MEETUP_SEND:
				returnView = getViewMeetupSend(position, view);
				break;
			}
		}
		
		// Types without a case here, or a builder that returns null, still get a non-null view,
		// because ListView cannot take null from getView.
		if (returnView == null) returnView = getViewUnknownType(position, view);

		return returnView;
	}

	/**
	 * Inflates a space_footer spacer as the fallback row and reuses the recycled view unchanged.
	 */
	View getViewUnknownType(int position, View view) {
		if (view == null) {
			view = inflateWithRetry(activity, TAG + ".getViewUnknownType", R.layout.space_footer, null);
		}
		return view;
	}
	
	/**
	 * The header holds only fixed content, so it is configured once on inflate and a recycled
	 * header is returned as is.
	 */
	View getViewMeetupInfoHeader(int position, View view) {
		if (view == null) {
			view = inflateWithRetry(activity, TAG + ".getViewMeetupInfoHeader", R.layout.generic_cell_text_subduedbutton, null);
			RelativeLayout backgroundLayout = (RelativeLayout) view.findViewById(R.id.content_view);
			TextView cellText = (TextView) view.findViewById(R.id.cell_text);
			Button addButton = (Button) view.findViewById(R.id.cell_button);

			// no background, only padding
			backgroundLayout.setBackgroundResource(0);
			int padding = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
			backgroundLayout.setPadding(padding, padding, padding, padding);

			Drawable iconAdd = activity.getResources().getDrawable(R.drawable.blue_icon_add);

			cellText.setTypeface(null, Typeface.BOLD);
			cellText.setText(activity.getResources().getString(R.string.meetup_select));
			cellText.setTextSize(16f); // big
			addButton.setText("");
			addButton.setCompoundDrawablePadding(0);
			addButton.setCompoundDrawablesWithIntrinsicBounds(iconAdd, null, null, null);
			addButton.setOnClickListener(onClickAddMeetupInfo);
		}
		return view;
	}
	
	// Select Meetup Info
	static class MeetupInfoItemHolder {
		TextView address;
		Button btn;
		int meetupId;
	}

	/**
	 * Wires listeners and styling only on first inflate. The id, text and highlight are rebound on
	 * every call because a recycled row may have shown another entry.
	 */
	View getViewMeetupInfo(int position, View view) {
		TableCellViewItem bean = (TableCellViewItem) getItem(position);

		MeetupInfoItemHolder holder = null;
		if (view == null) {
			view = inflateWithRetry(activity, TAG + ".getViewMeetupInfo", R.layout.generic_cell_text_subduedbutton, null);
			holder = new MeetupInfoItemHolder();
			holder.address = (TextView) view.findViewById(R.id.cell_text);
			holder.btn = (Button) view.findViewById(R.id.cell_button);

			holder.address.setOnClickListener(onClickSelectMeetupId);
			holder.btn.setOnClickListener(onClickEditMeetupId);
			holder.btn.setText(activity.getResources().getString(R.string.generic_edit));

			holder.address.setTag(holder);
			holder.btn.setTag(holder);
			view.setTag(holder);

			RelativeLayout backgroundLayout = (RelativeLayout) view.findViewById(R.id.content_view);
			backgroundLayout.setBackgroundResource(R.drawable.bg_white_frame);

			int padding = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
			backgroundLayout.setPadding(padding, padding, padding, padding);
		} else {
			holder = (MeetupInfoItemHolder) view.getTag();
		}

		if (bean.model != null) {
			// Integer.parseInt throws NumberFormatException if "id" is missing or not numeric.
			// Writing the id into the holder here is what makes later clicks on this row report
			// the right entry.
			holder.meetupId = Integer.parseInt(bean.model.get("id"));
			if (bean.model.get("desc") == null) {
				holder.address.setText(bean.model.get("addr"));
			} else {
				// With addr "A" and desc "B" the cell shows "A" on one line and "B" on the next.
				// Without desc only the address appears.
				holder.address.setText(bean.model.get("addr") + "\n" + bean.model.get("desc"));
			}
			
			// The colour must be set in both branches, or a recycled row could keep the orange of
			// a previously selected entry.
			if (activity.selectedMeetupId == holder.meetupId) {
				holder.address.setTextColor(activity.getResources().getColor(R.color.orange));
			} else {
				holder.address.setTextColor(activity.getResources().getColor(R.color.black));
			}
		}

		return view;
	}
	
	OnClickListener onClickAddMeetupInfo = new OnClickListener() {
		@Override
		public void onClick(View v) {
			activity.addMeetupInfo();
		}
	};
	
	OnClickListener onClickNoMeetupId = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Id 0 stands for choosing no meetup. The "none" row is highlighted when
			// selectedMeetupId is 0.
			activity.selectMeetupInfo(0);
		}
	};
	
	OnClickListener onClickSelectMeetupId = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The holder tag set in getViewMeetupInfo turns this shared listener into a per-row
			// action.
			MeetupInfoItemHolder holder = (MeetupInfoItemHolder) v.getTag();
			activity.selectMeetupInfo(holder.meetupId);
		}
	};
	
	OnClickListener onClickEditMeetupId = new OnClickListener() {
		@Override
		public void onClick(View v) {
			MeetupInfoItemHolder holder = (MeetupInfoItemHolder) v.getTag();
			activity.onClickEditMeetupInfo(v, holder.meetupId);
		}
	};

	/**
	 * Builds the "none" row with its button hidden and the whole framed layout clickable. Only the
	 * highlight colour is recomputed on each bind.
	 */
	View getViewMeetupNotRequired(int position, View view) {
		if (view == null) {
			view = inflateWithRetry(activity, TAG + ".getViewMeetupNotRequired", R.layout.generic_cell_text_subduedbutton, null);
			TextView cellText = (TextView) view.findViewById(R.id.cell_text);
			Button cellButton = (Button) view.findViewById(R.id.cell_button);
			cellText.setText(activity.getResources().getString(R.string.generic_none));
			cellButton.setVisibility(View.GONE);
			RelativeLayout backgroundLayout = (RelativeLayout) view.findViewById(R.id.content_view);
			backgroundLayout.setBackgroundResource(R.drawable.bg_white_frame);
			int padding = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
			backgroundLayout.setPadding(padding, padding, padding, padding);
			
			backgroundLayout.setOnClickListener(onClickNoMeetupId);
		}

		TextView cellText = (TextView) view.findViewById(R.id.cell_text);
		// Rechecked on every bind so the highlight follows changes to selectedMeetupId.
		if (activity.selectedMeetupId == 0) {
			cellText.setTextColor(activity.getResources().getColor(R.color.orange));
		} else {
			cellText.setTextColor(activity.getResources().getColor(R.color.black));
		}
		
		return view;
	}
	
	OnClickListener onClickAddMeetupPhone = new OnClickListener() {
		@Override
		public void onClick(View v) {
			activity.addMeetupPhone();
		}
	};
	
	OnClickListener onClickSendMeetupInfo = new OnClickListener() {
		@Override
		public void onClick(View v) {
			activity.sendMeetupInfo();
		}
	};
	
	/**
	 * Builds the bottom action row: the first button adds a phone and the second sends the meetup
	 * info, both handled by the activity.
	 */
	View getViewMeetupSend(int position, View view) {
		if (view == null) {
			view = inflateWithRetry(activity, TAG + ".getViewMeetupSend", R.layout.generic_cell_two_buttons, null);

			Button addButton = (Button) view.findViewById(R.id.cell_button_one);
			addButton.setText(activity.getResources().getString(R.string.meetup_phone));
			addButton.setOnClickListener(onClickAddMeetupPhone);

			Button sendButton = (Button) view.findViewById(R.id.cell_button_two);
			sendButton.setText(activity.getResources().getString(R.string.meetup_send));
			sendButton.setOnClickListener(onClickSendMeetupInfo);
		}
		return view;
	}
}

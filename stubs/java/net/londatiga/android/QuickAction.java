/*
 * Small replacement for the London QuickAction library's QuickAction (net.londatiga.android), outside
 * code that no package registry serves. Written from the app's callers: a popup window under an anchor
 * view listing action items; a click reports the item's position and id, then closes the popup.
 */
package net.londatiga.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

public class QuickAction {

	/** Items listed one under another (callers also pass the literal 1). */
	public static final int VERTICAL = 1;

	/** Told which item was clicked. */
	public interface OnActionItemClickListener {

		void onItemClick(QuickAction source, int pos, int actionId);
	}

	/** Told when the popup closes, by a click on an item, a touch outside or dismiss(). */
	public interface OnDismissListener {

		void onDismiss();
	}

	private final Context mContext;
	private final PopupWindow mPopup;
	private final LinearLayout mItemList;
	private final int mItemPadding;

	private OnActionItemClickListener mItemClickListener;
	private OnDismissListener mDismissListener;

	public QuickAction(Context context, int orientation) {
		mContext = context;
		mItemPadding = Math.round(12 * context.getResources().getDisplayMetrics().density);

		mItemList = new LinearLayout(context);
		mItemList.setOrientation(orientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		// A long list (the category picker) scrolls inside the popup.
		ViewGroup scroller = orientation == VERTICAL ? new ScrollView(context) : new HorizontalScrollView(context);
		scroller.addView(mItemList);

		mPopup = new PopupWindow(scroller, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside the popup close it.
		mPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		mPopup.setOutsideTouchable(true);
		mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (mDismissListener != null) {
					mDismissListener.onDismiss();
				}
			}
		});
	}

	/** Adds an item at the end; its position is the number of items added before it. */
	public void addActionItem(ActionItem item) {
		final int pos = mItemList.getChildCount();
		final int actionId = item.getActionId();

		TextView itemView = new TextView(mContext);
		itemView.setText(item.getTitle());
		itemView.setTextColor(Color.BLACK);
		itemView.setPadding(mItemPadding, mItemPadding, mItemPadding, mItemPadding);
		TypedArray attrs = mContext.obtainStyledAttributes(new int[] { android.R.attr.selectableItemBackground });
		itemView.setBackground(attrs.getDrawable(0));
		attrs.recycle();
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(QuickAction.this, pos, actionId);
				}
				// Every item click closes the popup here; the library leaves the popup open for an
				// item marked sticky.
				dismiss();
			}
		});
		mItemList.addView(itemView);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mDismissListener = listener;
	}

	/** Opens the popup just below the anchor view. */
	public void show(View anchor) {
		// This stub always opens the popup below the anchor; the library also places it above when
		// there is no room below.
		mPopup.showAsDropDown(anchor);
	}

	/** Closes the popup if it is open; the dismiss listener hears of it only then. */
	public void dismiss() {
		mPopup.dismiss();
	}
}

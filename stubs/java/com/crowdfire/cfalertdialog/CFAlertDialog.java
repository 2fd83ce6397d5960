/*
 * Small replacement for Crowdfire's CFAlertDialog (com.crowdfire.cfalertdialog), outside code that no
 * package registry serves. Written from the app's callers: a platform AlertDialog showing an optional
 * header layout, a title and a message with the requested text gravity, and one action button.
 */
package com.crowdfire.cfalertdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CFAlertDialog extends AlertDialog {

	/** How the dialog is presented; ALERT is a dialog in the middle of the screen. */
	public enum CFAlertStyle {
		ALERT
	}

	/** The role of an action button; POSITIVE confirms. */
	public enum CFAlertActionStyle {
		POSITIVE
	}

	/** How an action button is laid out in the button bar. */
	public enum CFAlertActionAlignment {
		JUSTIFIED
	}

	/** Colours for the action button; -1 keeps the theme's. */
	private int mButtonTextColor = -1;
	private int mButtonBackgroundColor = -1;

	CFAlertDialog(Context context) {
		super(context);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The button exists only once the dialog has been created by show().
		Button button = getButton(BUTTON_POSITIVE);
		if (button == null) {
			return;
		}
		if (mButtonTextColor != -1) {
			button.setTextColor(mButtonTextColor);
		}
		if (mButtonBackgroundColor != -1) {
			button.setBackgroundColor(mButtonBackgroundColor);
		}
	}

	public static class Builder {

		private final Context mContext;
		private CharSequence mTitle;
		private CharSequence mMessage;
		private int mTextGravity = Gravity.START;
		private int mHeaderLayoutResId;
		private CharSequence mButtonText;
		private int mButtonTextColor = -1;
		private int mButtonBackgroundColor = -1;
		private DialogInterface.OnClickListener mButtonListener;

		public Builder(Context context) {
			mContext = context;
		}

		/** Only ALERT exists, which a platform AlertDialog already is. */
		public Builder setDialogStyle(CFAlertStyle style) {
			return this;
		}

		public Builder setTitle(CharSequence title) {
			mTitle = title;
			return this;
		}

		public Builder setMessage(CharSequence message) {
			mMessage = message;
			return this;
		}

		/** Gravity of the title and message text, e.g. Gravity.CENTER_HORIZONTAL. */
		public Builder setTextGravity(int gravity) {
			mTextGravity = gravity;
			return this;
		}

		/** A layout shown above the title. */
		public Builder setHeaderView(int layoutResId) {
			mHeaderLayoutResId = layoutResId;
			return this;
		}

		/**
		 * The dialog's action button. The listener runs on a click and the dialog then closes. -1 for
		 * a colour keeps the theme's. The app adds one POSITIVE button, JUSTIFIED, which the platform
		 * button bar lays out as its only button; a second call replaces the first.
		 */
		public Builder addButton(String text, int textColor, int backgroundColor, CFAlertActionStyle style,
				CFAlertActionAlignment alignment, DialogInterface.OnClickListener listener) {
			mButtonText = text;
			mButtonTextColor = textColor;
			mButtonBackgroundColor = backgroundColor;
			mButtonListener = listener;
			return this;
		}

		public CFAlertDialog create() {
			CFAlertDialog dialog = new CFAlertDialog(mContext);
			int padding = Math.round(24 * mContext.getResources().getDisplayMetrics().density);

			LinearLayout content = new LinearLayout(mContext);
			content.setOrientation(LinearLayout.VERTICAL);
			if (mHeaderLayoutResId != 0) {
				LayoutInflater.from(mContext).inflate(mHeaderLayoutResId, content, true);
			}
			if (mTitle != null) {
				TextView title = newText(android.R.style.TextAppearance_DeviceDefault_Large, mTitle);
				title.setPadding(padding, padding, padding, 0);
				content.addView(title);
			}
			if (mMessage != null) {
				TextView message = newText(android.R.style.TextAppearance_DeviceDefault_Medium, mMessage);
				message.setPadding(padding, padding / 2, padding, padding);
				content.addView(message);
			}
			dialog.setView(content);

			if (mButtonText != null) {
				dialog.setButton(BUTTON_POSITIVE, mButtonText, mButtonListener);
				dialog.mButtonTextColor = mButtonTextColor;
				dialog.mButtonBackgroundColor = mButtonBackgroundColor;
			}
			return dialog;
		}

		private TextView newText(int appearance, CharSequence text) {
			TextView view = new TextView(mContext);
			view.setTextAppearance(appearance);
			view.setGravity(mTextGravity);
			view.setText(text);
			view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			return view;
		}
	}
}

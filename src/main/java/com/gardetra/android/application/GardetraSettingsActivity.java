/*
 * Builds and runs the settings list from the logged-in user's profile and the share settings
 * fetched from the server, and sends each edit back to the server. onResume, onLogout and every
 * successful reply rebuild tableviewModel through createViewModel, which swaps in a fresh list and
 * tells the adapter. Profile edits open a dialog, send one request and pass the returned profile
 * to getProfileUpdateHandler, which stores it as the current user. Share switches change
 * shareSettings locally first and undo the change on failure. pbCounter lets overlapping
 * share-settings loads share one spinner.
 */
package com.gardetra.android.application;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.GardetraSettingsAdapter;
import com.gardetra.android.fix.GardetraListView;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.model.SettingsShareData;
import com.gardetra.api.model.UserProfileData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Settings screen: account details, share-profile switches, the Plus entry, push-notification
 * preferences and log out. GardetraSettingsAdapter renders tableviewModel; text rows carry a
 * "selector" naming a public no-argument method of this class, which the adapter calls by
 * reflection, so renaming one of those methods breaks its row.
 */
public class GardetraSettingsActivity extends GardetraBaseActivity {

	/**
	 * Log tag, also the prefix for the inflateSafely labels.
	 */
	private static final String TAG = "GardetraSettingsActivity";

	/** Share row types, passed back by the adapter to updateShareSettings. */
	static final String SHARE_TYPE_FACEBOOK = "facebook";
	static final String SHARE_TYPE_TWITTER = "twitter";

	public static enum TableCellViewType
	{
		VIEW_TYPE_SETTING_SECTION_TITLE,
		VIEW_TYPE_SETTING_PLAIN,
		VIEW_TYPE_SETTING_TEXT,
		VIEW_TYPE_SETTING_CHECK,
		VIEW_TYPE_SETTING_PLUS,
		VIEW_TYPE_SETTING_PUSH,
		VIEW_TYPE_SETTING_LOGOUT
	}

	/**
	 * Model keys read by the adapter: "title", "subtitle", "text", "hint", "list" (top, middle,
	 * bottom or single; always present), "enabled" ("true"/"false", check rows), "type" (check
	 * rows) and "selector" (text rows).
	 */
	public static class TableCellViewItem
	{
		public TableCellViewType type;
		public Map<String, String> model;
	}

	/**
	 * Replaced as a whole by createViewModel rather than edited in place, so the adapter only ever
	 * sees a finished list.
	 */
	public ArrayList<TableCellViewItem> tableviewModel;

	GardetraListView list;

	GardetraSettingsAdapter adapter;

	ProgressBar progress;

	/**
	 * Null while logged out; every row action except login reads it without a null check, so those
	 * rows must only be built when it is set.
	 */
	UserProfileData userProfile;

	/**
	 * Null until the server replies, and null again after logout; while null the SHARING section
	 * is left out.
	 */
	SettingsShareData shareSettings;

	/**
	 * Number of loads that have started and not yet finished; the spinner hides only when it drops
	 * back to zero.
	 */
	int pbCounter = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without the layout there is no list to show, so the activity closes instead of running
		// on half-built.
		View activityview = inflateSafely(TAG, R.layout.generic_list_layout, null);

		if (activityview == null)
		{
			finish();
			return;
		}

		drawer.addView(activityview, 0);

		tableviewModel = new ArrayList<TableCellViewItem>();

		adapter = new GardetraSettingsAdapter(this);

		list = (GardetraListView) findViewById(R.id.list);

		// The footer is optional; the list works without it if inflation fails.
		View spaceFooter = inflateSafely(TAG + ".list", R.layout.space_footer, null);
		if (spaceFooter != null)
			list.addFooterView(spaceFooter, null, false);

		list.setAdapter(adapter);
		list.setSelector(R.color.transparent);

		progress = (ProgressBar) findViewById(R.id.loading);

		// Runs after the adapter is set, so restored share settings are in place before onResume
		// builds the rows.
		if (savedInstanceState != null)
			restoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the share settings are saved; the profile is read again from GardetraUserManager in
		// onResume, so it needs no saving.
		outState.putParcelable("shareSettings", shareSettings);
	}

	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {
		super.restoreInstanceState(savedInstanceState);
		shareSettings = savedInstanceState.getParcelable("shareSettings");
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);

		// The rows are rebuilt from the same model so the adapter can lay them out for the new
		// configuration.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The profile is read again on every resume, so a login or logout made elsewhere shows.
		userProfile = GardetraUserManager.getInstance().isLoginGardetra() ? GardetraUserManager.getInstance().getCurrentUserProfile() : null;
		// A logged-out user has no share settings, so any that were restored or kept from before
		// are dropped.
		if (userProfile == null)
			shareSettings = null;
		// The rows are built at once from what is known; if share settings are still missing, the
		// SHARING section appears when the server replies.
		createViewModel();

		// Fetches only when logged in and nothing is cached, so returning to this screen after a
		// fetch, or after a restore, sends no new request.
		if (userProfile != null && shareSettings == null)
			getShareSettingsFromServer();
	}

	@Override
	protected void onDestroy() {
		// Detaches the adapter so the list no longer holds it once the activity is gone.
		if (list != null)
			list.setAdapter(null);
		super.onDestroy();
	}

	@Override
	public void onLogout() {
		super.onLogout();
		userProfile = null;
		shareSettings = null;
		// Rebuilding with a null profile leaves only the log-in row.
		createViewModel();
	}

	/* View creation and configuration */

	public void createViewModel()
	{
		ArrayList<TableCellViewItem> viewmodel = new ArrayList<TableCellViewItem>();

		viewmodel.add(buildTitleItem(getString(R.string.account).toUpperCase()));

		if (userProfile == null)
		{
			// Logged out: the only setting is to log in.
			viewmodel.add(buildTextItem("Log in", "", "Log in or sign up", "login", "single"));
		}
		else
		{
			viewmodel.add(buildTextItem("Email", userProfile.email, "Add email", "setAccountEmail", "top"));
			// Six bullets only mark that a password exists; the real password is never shown. With
			// no password the text is empty and the row carries the "Set password" hint.
			viewmodel.add(buildTextItem("Password", userProfile.hasPassword ? "\u2022\u2022\u2022\u2022\u2022\u2022" : "", "Set password", "setAccountPassword", "middle"));
			viewmodel.add(buildTextItem("Name", getFullName(), "Add name", "setAccountProfileName", "middle"));
			viewmodel.add(buildTextItem("Gender", userProfile.getGenderString(), "Add gender", "setAccountProfileGender", "middle"));
			viewmodel.add(buildTextItem("Birthdate", userProfile.birthdate != null ? userProfile.getBirthDateString() : "", "Add birthdate", "setAccountProfileBirthdate", "bottom"));

			// Only networks connected to the account can show a link on the profile.
			if (shareSettings != null && (shareSettings.fbConnected || shareSettings.twitterConnected))
			{
				viewmodel.add(buildTitleItem("SHARING"));
				// Sets the grouped corners: with both networks Facebook is "top" and Twitter
				// "bottom"; with one, that row is "single".
				boolean both = shareSettings.fbConnected && shareSettings.twitterConnected;
				if (shareSettings.fbConnected)
					viewmodel.add(buildCheckItem("Facebook", "Show my Facebook link on my profile", SHARE_TYPE_FACEBOOK, shareSettings.fbShowLink, both ? "top" : "single"));
				if (shareSettings.twitterConnected)
					viewmodel.add(buildCheckItem("Twitter", "Show my Twitter link on my profile", SHARE_TYPE_TWITTER, shareSettings.twitterShowLink, both ? "bottom" : "single"));
			}

			viewmodel.add(buildTitleItem(getString(R.string.gardetra_plus).toUpperCase()));
			TableCellViewItem plusItem = new TableCellViewItem();
			plusItem.type = TableCellViewType.VIEW_TYPE_SETTING_PLUS;
			plusItem.model = new HashMap<String, String>();
			plusItem.model.put("title", getString(R.string.gardetra_plus));
			plusItem.model.put("list", "single");
			viewmodel.add(plusItem);

			viewmodel.add(buildTitleItem("NOTIFICATIONS"));
			TableCellViewItem pushItem = new TableCellViewItem();
			pushItem.type = TableCellViewType.VIEW_TYPE_SETTING_PUSH;
			pushItem.model = new HashMap<String, String>();
			pushItem.model.put("title", "Push Notifications");
			pushItem.model.put("list", "single");
			viewmodel.add(pushItem);

			TableCellViewItem plainItem = new TableCellViewItem();
			plainItem.type = TableCellViewType.VIEW_TYPE_SETTING_PLAIN;
			plainItem.model = new HashMap<String, String>();
			viewmodel.add(plainItem);

			TableCellViewItem logoutItem = new TableCellViewItem();
			logoutItem.type = TableCellViewType.VIEW_TYPE_SETTING_LOGOUT;
			logoutItem.model = new HashMap<String, String>();
			viewmodel.add(logoutItem);
		}

		// Swapped in only after the whole list is built, so the adapter never sees a half-filled
		// model.
		tableviewModel = viewmodel;

		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	TableCellViewItem buildTitleItem(String title)
	{
		TableCellViewItem item = new TableCellViewItem();
		item.type = TableCellViewType.VIEW_TYPE_SETTING_SECTION_TITLE;
		item.model = new HashMap<String, String>();
		item.model.put("title", title);
		return item;
	}

	TableCellViewItem buildTextItem(String title, String text, String hint, String selector, String list)
	{
		TableCellViewItem item = new TableCellViewItem();
		item.type = TableCellViewType.VIEW_TYPE_SETTING_TEXT;
		item.model = new HashMap<String, String>();
		item.model.put("title", title);
		// A null profile value is stored as "" so the "text" key always holds a string.
		item.model.put("text", text == null ? "" : text);
		item.model.put("hint", hint);
		item.model.put("selector", selector);
		item.model.put("list", list);
		return item;
	}

	TableCellViewItem buildCheckItem(String title, String subtitle, String type, boolean enabled, String list)
	{
		TableCellViewItem item = new TableCellViewItem();
		item.type = TableCellViewType.VIEW_TYPE_SETTING_CHECK;
		item.model = new HashMap<String, String>();
		item.model.put("title", title);
		item.model.put("subtitle", subtitle);
		item.model.put("type", type);
		item.model.put("enabled", enabled ? "true" : "false");
		item.model.put("list", list);
		return item;
	}

	String getFullName()
	{
		// Missing parts count as empty and the join is trimmed. For example, "Ann" and null give
		// "Ann " and then "Ann"; two nulls give "".
		String first = userProfile.firstName == null ? "" : userProfile.firstName;
		String last = userProfile.lastName == null ? "" : userProfile.lastName;
		return (first + " " + last).trim();
	}

	/* Loading spinner methods */

	void showLoadingSpinner() {
		// Two overlapping loads raise the count to 2; the first finish leaves 1 and the spinner
		// stays up.
		pbCounter += 1;
		if (progress != null)
			progress.setVisibility(View.VISIBLE);
	}

	void hideLoadingSpinner() {
		pbCounter -= 1;
		if (pbCounter <= 0) {
			// Clamped so an extra finish cannot push the count below zero and keep a later start
			// from showing the spinner.
			pbCounter = 0;
			if (progress != null)
				progress.setVisibility(View.GONE);
		}
	}

	/* Server requests */

	void getShareSettingsFromServer()
	{
		try {
			// handleStart and handleFinish bracket the request with the spinner; a success
			// replaces the share settings and rebuilds, so the SHARING section appears.
			GardetraRestClient.shareSettings(this, new GardetraRestClient.SettingsShareHandler() {

				@Override
				public void handleSuccess(SettingsShareData settingsShare) {
					shareSettings = settingsShare;
					createViewModel();
				}

				@Override
				public void handleStart() {
					showLoadingSpinner();
				}

				@Override
				public void handleFinish() {
					hideLoadingSpinner();
				}
			});
		} catch (JSONException e) {
			// A failure to build the request is only logged; no spinner was shown and the screen
			// stays without the SHARING section.
			e.printStackTrace();
		}
	}

	/**
	 * Shared handler for the profile updates: the returned profile becomes the current user's and
	 * the rows are redrawn from it.
	 */
	GardetraRestClient.UserProfileResultHandler getProfileUpdateHandler(final String doneMessage)
	{
		return new GardetraRestClient.UserProfileResultHandler() {

			@Override
			public void handleSuccess(UserProfileData profile, String status) {
				// A reply without a profile keeps the old one, but still shows the done message
				// and rebuilds.
				if (profile != null) {
					userProfile = profile;
					GardetraUserManager.getInstance().setCurrentUser(profile);
				}
				GardetraUtils.showQuickStatus(GardetraSettingsActivity.this, doneMessage);
				createViewModel();
			}

			@Override
			public void handleFailure(String error) {
				GardetraUtils.showErrorMessage(GardetraSettingsActivity.this, error);
			}

			@Override
			public void handleFailure(com.gardetra.api.error.RequestError error) {
				GardetraUtils.showTitledMessage(GardetraSettingsActivity.this, error.getTitle(), error.getMessage());
			}

			@Override
			public void handleValidationFailure(com.gardetra.api.error.ValidationError error) {
				GardetraUtils.showTitledMessage(GardetraSettingsActivity.this, error.getTitle(), error.getMessage());
			}

			@Override
			public void handleStart() {
				// The modal progress dialog blocks further edits until handleFinish dismisses it.
				showProgressDialog(null);
			}

			@Override
			public void handleFinish() {
				dismissProgressDialog();
			}
		};
	}

	/* Row actions (selectors) */

	public void login()
	{
		// Opens the auth screen in login mode; once it closes, onResume reads the login state
		// again and rebuilds the rows.
		Intent intent = new Intent(this, AuthActivity.class);
		intent.putExtra("auth", "login");
		startActivityForResult(intent, 101);
	}

	public void setAccountEmail()
	{
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		input.setText(userProfile.email == null ? "" : userProfile.email);
		input.setHint("Email");

		showInputDialog("Email", input, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hideKeyboard(input);
				// Trimmed, and rejected with a message before any request when it is empty.
				final String email = input.getText().toString().trim();
				if (email.length() == 0) {
					GardetraUtils.showErrorMessage(GardetraSettingsActivity.this, getString(R.string.please_enter_email));
					return;
				}
				try {
					GardetraRestClient.setAccountEmail(GardetraSettingsActivity.this, new GardetraRestClient.StatusResponseHandler() {

						@Override
						public void handleSuccess(String status) {
							// The status reply carries no profile, so the new email is written
							// into the local profile and saved as the current user here.
							userProfile.email = email;
							GardetraUserManager.getInstance().setCurrentUser(userProfile);
							GardetraUtils.showQuickStatus(GardetraSettingsActivity.this, "Email updated");
							createViewModel();
						}

						@Override
						public void handleFailure(String error) {
							GardetraUtils.showErrorMessage(GardetraSettingsActivity.this, error);
						}

						@Override
						public void handleStart() {
							showProgressDialog(null);
						}

						@Override
						public void handleFinish() {
							dismissProgressDialog();
						}
					}, email);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Asks for the current password (only when the account has one), the new one and its
	 * confirmation; the server checks them.
	 */
	public void setAccountPassword()
	{
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		int pad = getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
		layout.setPadding(pad, pad, pad, pad);

		final EditText current = new EditText(this);
		current.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		current.setHint("Current password");
		// The current-password field is created in every case but only added, and later read, when
		// the account already has a password.
		if (userProfile.hasPassword)
			layout.addView(current);

		final EditText newPassword = new EditText(this);
		newPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		newPassword.setHint("New password");
		layout.addView(newPassword);

		final EditText confirmation = new EditText(this);
		confirmation.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		confirmation.setHint("Confirm new password");
		layout.addView(confirmation);

		showInputDialog("Password", layout, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hideKeyboard(newPassword);
				try {
					// With no existing password, null is sent as the current one.
					GardetraRestClient.setAccountPassword(GardetraSettingsActivity.this, getProfileUpdateHandler("Password changed"),
							userProfile.hasPassword ? current.getText().toString() : null,
							newPassword.getText().toString(), confirmation.getText().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void setAccountProfileName()
	{
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		int pad = getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
		layout.setPadding(pad, pad, pad, pad);

		final EditText firstName = new EditText(this);
		firstName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		firstName.setHint("First name");
		firstName.setText(userProfile.firstName == null ? "" : userProfile.firstName);
		layout.addView(firstName);

		final EditText lastName = new EditText(this);
		lastName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		lastName.setHint("Last name");
		lastName.setText(userProfile.lastName == null ? "" : userProfile.lastName);
		layout.addView(lastName);

		showInputDialog("Name", layout, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hideKeyboard(firstName);
				try {
					GardetraRestClient.setAccountProfileName(GardetraSettingsActivity.this, getProfileUpdateHandler("Name updated"),
							firstName.getText().toString().trim(), lastName.getText().toString().trim());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void setAccountProfileGender()
	{
		final String[] genders = new String[] { "Male", "Female" };
		// -1 leaves no item checked when the stored gender is neither "m" nor "f".
		int checked = -1;
		if ("m".equals(userProfile.gender))
			checked = 0;
		else if ("f".equals(userProfile.gender))
			checked = 1;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Gender");
		builder.setSingleChoiceItems(genders, checked, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dismissed at once, since picking an item is the whole action and there is no
				// Save button.
				dialog.dismiss();
				try {
					// Sends true when "Male" (index 0) is picked and false for "Female".
					GardetraRestClient.setAccountProfileGender(GardetraSettingsActivity.this, getProfileUpdateHandler("Gender updated"), which == 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.create().show();
	}

	public void setAccountProfileBirthdate()
	{
		// With no birthdate stored, the picker opens on today's date.
		Calendar calendar = Calendar.getInstance();
		if (userProfile.birthdate != null)
			calendar.setTime(userProfile.birthdate);

		DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				try {
					// The picker's month is 0-based; the server takes the calendar month.
					GardetraRestClient.setAccountProfileBirthdate(GardetraSettingsActivity.this, getProfileUpdateHandler("Birthdate updated"),
							year, monthOfYear + 1, dayOfMonth);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}

	void showInputDialog(String title, View content, DialogInterface.OnClickListener onSave)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setView(content);
		builder.setPositiveButton("Save", onSave);
		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.create().show();
	}

	/**
	 * Called by the check rows. The switch is shown in its new state at once and put back if the
	 * server refuses.
	 */
	public void updateShareSettings(final String type, final boolean enabled) throws JSONException
	{
		// Without loaded share settings no switch rows are built, so there is nothing to change.
		if (shareSettings == null)
			return;

		setShareFlag(type, enabled);

		GardetraRestClient.DefaultResponseHandler handler = new GardetraRestClient.DefaultResponseHandler() {

			@Override
			public void handleSuccess() {
			}

			@Override
			public void handleFailure(String error) {
				// Restores the old value; for example, turning Facebook on and failing sets
				// fbShowLink back to false, and the rebuild redraws the switch off.
				setShareFlag(type, !enabled);
				createViewModel();
				GardetraUtils.showErrorMessage(GardetraSettingsActivity.this, error);
			}
		};

		// An unknown type sends no request and, through setShareFlag, changes no flag.
		if (SHARE_TYPE_FACEBOOK.equals(type)) {
			if (enabled)
				GardetraRestClient.openFbShowProfile(this, handler);
			else
				GardetraRestClient.closeFbShowProfile(this, handler);
		} else if (SHARE_TYPE_TWITTER.equals(type)) {
			if (enabled)
				GardetraRestClient.openTwitterShowProfile(this, handler);
			else
				GardetraRestClient.closeTwitterShowProfile(this, handler);
		}
	}

	void setShareFlag(String type, boolean enabled)
	{
		// Only the two known types change a flag; any other type is ignored.
		if (SHARE_TYPE_FACEBOOK.equals(type))
			shareSettings.fbShowLink = enabled;
		else if (SHARE_TYPE_TWITTER.equals(type))
			shareSettings.twitterShowLink = enabled;
	}

	public void clickPushNotification()
	{
		Intent intent = new Intent(this, PushNotificationGroupsActivity.class);
		startActivity(intent);
	}

	public void startGardetraPlusActivity()
	{
		Intent intent = new Intent(this, SubscriptionActivity.class);
		// REORDER_TO_FRONT brings an existing subscription screen forward instead of stacking a
		// second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
}

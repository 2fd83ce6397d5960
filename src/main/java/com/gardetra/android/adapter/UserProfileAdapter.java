/*
 * Turns the activity's tableviewModel list into the rows of a user profile ListView. getView reads
 * each row's enum type ordinal and hands off to a builder for that type. Each builder either
 * reuses the recycled convertView and reads its cached child views from a static holder kept in
 * the view's tag, or inflates a fresh layout through inflateWithRetry. All row data comes from
 * fields of UserProfileActivity, chiefly tableviewModel, userProfile, userLogin and nBadgesPerRow,
 * and every click is passed back to an activity method. Image loads sit in catch-all blocks that
 * report OutOfMemoryError to the base handler and ignore other errors.
 */
package com.gardetra.android.adapter;

import android.content.res.Resources;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.UserProfileActivity;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.model.BadgeData;
import com.gardetra.api.model.UserProfileData;

import java.util.ArrayList;

public class UserProfileAdapter extends GardetraBaseAdapter {
	
	@SuppressWarnings("unused")
	private static final String TAG = "UserProfileAdapter";
	
	/**
	 * Source of all row data and target of every click; its fields are read again on each call,
	 * never copied into the adapter.
	 */
	UserProfileActivity activity;
	int nListings = 1;
	
	/**
	 * The activity is passed to the base adapter and also kept here for its profile fields and
	 * action methods.
	 */
	public UserProfileAdapter(UserProfileActivity activity) {
		super(activity);
		this.activity = activity;
	}
	
	@Override
	public int getCount() {
		// A null model counts as an empty list, so the ListView draws no rows instead of failing
		// before the data arrives.
		if (activity.tableviewModel == null) { return 0; }
		return activity.tableviewModel.size();
	}
	
	@Override
	public Object getItem(int position) {
		// Only the upper bound is checked; a position at or past the count returns null rather
		// than throwing.
		if (position < getCount()) {
			return activity.tableviewModel.get(position);
		}
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids do not stay with an item when the model is rebuilt
		// or reordered.
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		// Gives each enum constant its own recycle pool, so a recycled view always has the holder
		// class that the builder for that type casts its tag to.
		return UserProfileActivity.TableCellViewType.values().length; //This is just for the number of entries in the ENUM for UserProfileActivity.TableCellViewType
	}
	
	@Override
	public int getItemViewType(int position) {
		if (position < getCount()) {
			// Both this ordinal and the type count come from the same enum, so reordering the
			// constants keeps them consistent with each other.
			return activity.tableviewModel.get(position).type.ordinal();
		}
		return -1; //invalid value - will default to unknown cell
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Rows react to taps through the listeners set in each builder, not through the list's
		// item click.
		return false; //prevents the cursor from glowing on press
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// An out-of-range position gives -1 here, which the range check below turns into a blank
		// spacer row.
		int viewType = getItemViewType(position);
		UserProfileActivity.TableCellViewType[] values = UserProfileActivity.TableCellViewType.values();
		if (viewType >= values.length || viewType < 0) {
			return getViewUnknownType(position, convertView);
		}
		
		// The ordinal is mapped back to its constant so that each row type goes to its own
		// builder.
		switch (values[viewType]) {
		case VIEW_TYPE_PROFILE_TOP:
			view = getViewProfileTop(convertView);
			break;
		case VIEW_TYPE_PROFILE_SECTION_TITLE:
			view = getViewProfileSectionTitle(position, convertView);
			break;
		case VIEW_TYPE_PROFILE_MESSAGE:
			view = getViewProfileMessages(position, convertView);
			break;
		case VIEW_TYPE_PROFILE_LISTING:
			view = getViewProfileListing(position, convertView);
			break;
		case VIEW_TYPE_PROFILE_FAN:
			view = getViewProfileFan(position, convertView);
			break;
		case VIEW_TYPE_PROFILE_FEEDBACK:
			view = getViewProfileFeedback(position, convertView);
			break;
		case VIEW_TYPE_PROFILE_BADGES_TOP:
			view = getViewProfileBadgeTop(convertView);
			break;
		case VIEW_TYPE_PROFILE_BADGES:
			view = getViewProfileBadges(position, convertView);
			break;
		case VIEW_TYPE_PROFILE_BADGES_BOTTOM:
			view = getViewProfileBadgeBottom(convertView);
			break;
		default:
			view = getViewUnknownType(position, convertView);
			break;
		}
		return view;
	}
	
	/**
	 * Inflates the spacer footer for unknown types; a recycled view is returned as is because it
	 * holds no data.
	 */
	View getViewUnknownType(int position, View view) {
		if (view==null) {
			view = inflateWithRetry(activity, "UserProfileAdapter.getViewUnknownType", R.layout.space_footer, null);
		}
		
		return view;
	}
	
	/**
	 * Builds "key  value" with two spaces and bolds only the key's characters; for example key
	 * "Member since" (12 chars) and value "2019" give a bold span over 0..12. If any argument is
	 * null nothing is set, and the TextView keeps its old text.
	 */
	private void renderKeyValueData(TextView tv, String key, String value) {
		if (tv != null && key != null && value != null) {
			SpannableString spannableString = new SpannableString(key + "  " + value);
			spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, key.length(), 0);
			tv.setText(spannableString);
		}
	}
	
	/**
	 * Builds the single header row, with login, avatar, verification badges, feedback lines, and
	 * the credit lines or action buttons that depend on who is viewing.
	 */
	View getViewProfileTop(View view) {
		ProfileHolderTop holder = null;
		if (view == null) {
			view = inflateWithRetry(activity, "UserProfileAdapter.getViewProfileTop", R.layout.profile_top, null);
			
			holder = new ProfileHolderTop();
			holder.txtLogin = (TextView) view.findViewById(R.id.user_name);
			holder.imgAvatar = (ImageView) view.findViewById(R.id.user_avatar);
			holder.imgCamera = (ImageView) view.findViewById(R.id.camera);
			holder.llBadges = (LinearLayout) view.findViewById(R.id.verification_badges);
			holder.txtFeedback = (TextView) view.findViewById(R.id.user_feedback);
			holder.txtSellerFeedback = (TextView) view.findViewById(R.id.user_seller_feedback);
			holder.txtJoinSince = (TextView) view.findViewById(R.id.user_member_since);
			holder.txtCreditBalance = (TextView) view.findViewById(R.id.user_credit_balance);
			holder.txtCreditAvailable = (TextView) view.findViewById(R.id.user_credit_available);
			holder.txtGetMoreCredits = (TextView) view.findViewById(R.id.get_more_credits);
			holder.btnMessage = (Button) view.findViewById(R.id.btn_message);
			holder.btnFan = (Button) view.findViewById(R.id.btn_fan);
			holder.btnBlock = (Button) view.findViewById(R.id.btn_block);
			
			// The listeners are shared adapter fields that do not depend on position, so they are
			// attached once at inflation and survive recycling.
			holder.imgCamera.setOnClickListener(onClickCamera);
			holder.txtGetMoreCredits.setOnClickListener(onClickMoreCredits);
			holder.btnMessage.setOnClickListener(onClickMessage);
			holder.btnFan.setOnClickListener(onClickFan);
			holder.btnBlock.setOnClickListener(onClickBlock);
			
			view.setTag(holder);
		} else {
			holder = (ProfileHolderTop) view.getTag();
		}
		
		UserProfileData userProfile = activity.userProfile;
		if (userProfile != null) {
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			ssb.append(userProfile.login);
			// The props tag span is appended after the login so that it shows inline at the end of
			// the name.
			ssb.append(GardetraUtils.getPropsTagSpan(activity, activity.userProfile.propsLevel, true)); //show user's props
			holder.txtLogin.setText(ssb);
			
			//show avatar
			if (userProfile.avatar != null) {
				String avatarURL = userProfile.avatar;
				try {
					// An empty avatar URL skips the load, and the ImageView keeps whatever image
					// it already shows.
					if (avatarURL.length() > 0) {
						// The avatar is loaded at a square size taken from a dimension resource,
						// so width and height are equal.
						int imageSize = activity.getResources().getDimensionPixelSize(R.dimen.user_profile_avatar_size);
						imageLoader.DisplayImage(GardetraUtils.get200x200cUrl(avatarURL), holder.imgAvatar, R.drawable.default_avatar100x100, null, imageSize, imageSize);
					}
				} catch (Throwable e) {
					if (e instanceof OutOfMemoryError) {
						baseOutOfMemoryHandler(activity, "UserProfileAdapter.getViewProfileTop.avatar");
					}
				}
			}
			
			//show badges
			try {
				// A recycled header still holds the previous bind's badge views, so they are
				// cleared first; without this every rebind would add another full set.
				holder.llBadges.removeAllViews();
				
				// If verificationBadges is null the loop throws, the catch below swallows it and
				// the badge strip stays empty.
				for (int i = 0; i < userProfile.verificationBadges.length; i++) {
					ImageView imgView = new ImageView(activity);
					
					Resources r = activity.getResources();
					// Converts 25dp and 1dp to pixels; at a density of 2.0 that is a 50px badge
					// with a 2px margin, truncated by the int cast.
					int badgeSizePX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, r.getDisplayMetrics());
					int badgeMarginPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, r.getDisplayMetrics());
					
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(badgeSizePX, badgeSizePX);
					params.setMargins(badgeMarginPX, badgeMarginPX, badgeMarginPX, badgeMarginPX);
					imgView.setLayoutParams(params);
					
					imageLoader.DisplayImage(GardetraUtils.get25x25cUrl(userProfile.verificationBadges[i].imageUrl), imgView, R.drawable.transparent30x30);
					
					holder.llBadges.addView(imgView);
				}
			} catch (Throwable e) {
				if (e instanceof OutOfMemoryError) {
					baseOutOfMemoryHandler(activity, "UserProfileAdapter.getViewProfileTop.badges");
				}
			}
			
			renderKeyValueData(holder.txtFeedback, activity.getResources().getString(R.string.profile_feedback), userProfile.getAllFeedbackString());
			renderKeyValueData(holder.txtSellerFeedback, activity.getResources().getString(R.string.profile_seller_feedback), userProfile.getSellerFeedbackString());
			renderKeyValueData(holder.txtJoinSince, activity.getResources().getString(R.string.profile_member_since), userProfile.getJoinDateString());
			
			// There are three viewer states: owner, another logged-in user, and logged out. Each
			// branch sets all seven controls explicitly because a recycled header may carry the
			// visibility of another state.
			if (activity.isViewerLoggedIn()) {
				if (activity.isViewerTheProfileOwner()) {
					holder.imgCamera.setVisibility(View.VISIBLE);
					holder.txtCreditBalance.setVisibility(View.VISIBLE);
					holder.txtCreditAvailable.setVisibility(View.VISIBLE);
					holder.txtGetMoreCredits.setVisibility(View.VISIBLE);
					holder.btnMessage.setVisibility(View.GONE);
					holder.btnFan.setVisibility(View.GONE);
					holder.btnBlock.setVisibility(View.GONE);
					
					// Store credit wins over plain credits: the balance line is hidden and the
					// available line shows the store credit text. If both are null, neither credit
					// line is rewritten.
					if (userProfile.storeCreditAvailable != null) { //user has store credit
						holder.txtCreditBalance.setVisibility(View.GONE);
						renderKeyValueData(holder.txtCreditAvailable, activity.getResources().getString(R.string.profile_main_avail), userProfile.storeCreditAvailable.getXNKString());
					} else if (userProfile.credits != null) { //user may not have credits
						renderKeyValueData(holder.txtCreditBalance, activity.getResources().getString(R.string.profile_credit_balance), userProfile.getCreditsString());
						renderKeyValueData(holder.txtCreditAvailable, activity.getResources().getString(R.string.profile_credit_avail), userProfile.getAvailableCreditsString());
					}
				} else { //not user's own profile
					holder.imgCamera.setVisibility(View.GONE); //do not allow user to change another user's profile avatar :)
					holder.txtCreditBalance.setVisibility(View.GONE);
					holder.txtCreditAvailable.setVisibility(View.GONE);
					holder.txtGetMoreCredits.setVisibility(View.GONE);
					holder.btnMessage.setVisibility(View.VISIBLE);
					holder.btnFan.setVisibility(View.VISIBLE);
					holder.btnBlock.setVisibility(View.VISIBLE);
					// The labels show the action a tap would perform, so a fanned or blocked
					// profile offers the reverse action.
					holder.btnFan.setText(userProfile.isFannedByViewer ? activity.getResources().getString(R.string.profile_unfan) : activity.getResources().getString(R.string.profile_fan));
					holder.btnBlock.setText(userProfile.isBlockedByViewer ? activity.getResources().getString(R.string.profile_unblock) : activity.getResources().getString(R.string.profile_block));
				}
			} else { //not logged in - only the username, avatar, badges and feedback are visible
				holder.imgCamera.setVisibility(View.GONE);
				holder.txtCreditBalance.setVisibility(View.GONE);
				holder.txtCreditAvailable.setVisibility(View.GONE);
				holder.txtGetMoreCredits.setVisibility(View.GONE);
				holder.btnMessage.setVisibility(View.GONE);
				holder.btnFan.setVisibility(View.GONE);
				holder.btnBlock.setVisibility(View.GONE);
			}
		} else { //userProfile is not available - only the login is shown
			// Without loaded profile data only the login the activity was opened with is shown,
			// and every control is hidden.
			holder.txtLogin.setText(activity.userLogin);
			holder.imgCamera.setVisibility(View.GONE);
			holder.txtCreditBalance.setVisibility(View.GONE);
			holder.txtCreditAvailable.setVisibility(View.GONE);
			holder.txtGetMoreCredits.setVisibility(View.GONE);
			holder.btnMessage.setVisibility(View.GONE);
			holder.btnFan.setVisibility(View.GONE);
			holder.btnBlock.setVisibility(View.GONE);
		}
		
		return view;
	}
	
	/**
	 * Reads the badge index that getViewProfileBadges stores in each badge ImageView's tag. A
	 * missing or non-Integer tag makes the unboxing throw, and the catch drops the tap.
	 */
	View.OnClickListener onClickBadge = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v != null) {
				try {
					int index = (Integer) v.getTag();
					activity.viewBadgeInfo(index);
				} catch (Throwable e) {
					//do nothing
				}
			}
		}
	};
	
	/**
	 * Shown only to the profile owner, so the avatar is changed only from one's own profile.
	 */
	View.OnClickListener onClickCamera = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			activity.selectPhoto();
		}
	};
	
	/**
	 * Shown only on the owner's view together with the credit lines.
	 */
	View.OnClickListener onClickMoreCredits = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			activity.getMoreCredits();
		}
	};
	
	/**
	 * Shown only to a logged-in viewer of another user's profile, like the fan and block buttons.
	 */
	View.OnClickListener onClickMessage = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			activity.sendMessage();
		}
	};
	
	/**
	 * The activity toggles the state; the label shown is whatever the last bind chose from
	 * isFannedByViewer.
	 */
	View.OnClickListener onClickFan = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			activity.toggleFan();
		}
	};
	
	/**
	 * The label shown is whatever the last bind chose from isBlockedByViewer.
	 */
	View.OnClickListener onClickBlock = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			activity.toggleBlock();
		}
	};
	
	/**
	 * Shows a section heading whose model holds a "title" string and an "icon" drawable resource
	 * id written as a decimal string.
	 */
	View getViewProfileSectionTitle(int position, View view) {
		ProfileHolderSectionTitle holder = null;
		UserProfileActivity.TableCellViewItem item = (UserProfileActivity.TableCellViewItem) getItem(position);
		
		if (view == null) {
			view = inflateWithRetry(activity, "UserProfileAdapter.getViewProfileSectionTitle", R.layout.profile_section_title, null);
			holder = new ProfileHolderSectionTitle();
			holder.title = (TextView) view.findViewById(R.id.profile_listings_section_title);
			view.setTag(holder);
		} else {
			holder = (ProfileHolderSectionTitle) view.getTag();
		}
		
		holder.title.setText(item.model.get("title"));
		
		try {
			// A missing or non-numeric "icon" makes parseInt throw; the catch ignores it and the
			// title keeps any icon it had before.
			holder.title.setCompoundDrawablesWithIntrinsicBounds(Integer.parseInt(item.model.get("icon")), 0, 0, 0);
		} catch (Throwable e) {
			if (e instanceof OutOfMemoryError) {
				baseOutOfMemoryHandler(activity, "UserProfileAdapter.getViewProfileSectionTitle." + ((String) item.model.get("title")));
			}
		}
		return view;
	}
	
	/**
	 * Builds the messages cell; "info" is optional and its TextView is hidden when the model has
	 * no value for it.
	 */
	View getViewProfileMessages(int position, View view) {
		ProfileHolderMessages holder = null;
		Resources r = activity.getResources();
		UserProfileActivity.TableCellViewItem item = (UserProfileActivity.TableCellViewItem) getItem(position);
		if (view == null) {
			view = inflateWithRetry(activity, "UserProfileAdapter.getViewProfileMessages", R.layout.profile_messages_cell, null);
			holder = new ProfileHolderMessages();
			holder.contentView = (RelativeLayout) view.findViewById(R.id.content_view);
			holder.title = (TextView) view.findViewById(R.id.profile_messages_title);
			holder.info = (TextView) view.findViewById(R.id.profile_messages_info);
			view.setTag(holder);
		} else {
			holder = (ProfileHolderMessages) view.getTag();
		}
		holder.title.setText(item.model.get("title"));
		if (item.model.get("info") == null) {
			holder.info.setVisibility(View.GONE);
		} else {
			holder.info.setVisibility(View.VISIBLE);
			holder.info.setText(item.model.get("info"));
		}
		
		// A new listener is set on every bind and replaces the one from the view's previous use.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.viewMessages();
			}
		});
		
		// The model must hold "list", since equals is called on it; any value other than top,
		// bottom or middle gets the single-row background.
		String list = item.model.get("list");
		
		// Outer padding goes on the row and inner padding on the content view. The inner padding
		// is set after the background because setting a background can replace a view's padding
		// with the drawable's own.
		view.setPadding(r.getDimensionPixelSize(R.dimen.list_border_cell_margin_left), 0, r.getDimensionPixelSize(R.dimen.list_border_cell_margin_right), 0);
		if (list.equals("top")) {
			holder.contentView.setBackgroundResource(R.drawable.bg_list_top);
		} else if (list.equals("bottom")) {
			holder.contentView.setBackgroundResource(R.drawable.bg_list_bottom);
		} else if (list.equals("middle")) {
			holder.contentView.setBackgroundResource(R.drawable.bg_list_middle);
		} else {
			holder.contentView.setBackgroundResource(R.drawable.bg_list_only_one_row);
		}
		
		int padding = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
		holder.contentView.setPadding(padding, padding, padding, padding);
		
		return view;
	}
	
	/**
	 * Builds a listing-category cell whose tap opens that auction list. The "type" value is parsed
	 * only when tapped, so a bad value fails at click time, not at bind time.
	 */
	View getViewProfileListing(int position, View view) {
		ProfileHolderListing holder = null;
		Resources r = activity.getResources();
		final UserProfileActivity.TableCellViewItem item = (UserProfileActivity.TableCellViewItem) getItem(position);
		if (view == null) {
			view = inflateWithRetry(activity, "UserProfileAdapter.getViewProfileListing", R.layout.profile_listings_cell, null);
			holder = new ProfileHolderListing();
			holder.contentView = (RelativeLayout) view.findViewById(R.id.content_view);
			holder.title = (TextView) view.findViewById(R.id.profile_listing_title);
			view.setTag(holder);
		} else {
			holder = (ProfileHolderListing) view.getTag();
		}
		holder.title.setText(item.model.get("title"));
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.viewAuctionList(Integer.parseInt(item.model.get("type")));
			}
		});
		
		String list = item.model.get("list");
		
		view.setPadding(r.getDimensionPixelSize(R.dimen.list_border_cell_margin_left), 0, r.getDimensionPixelSize(R.dimen.list_border_cell_margin_right), 0);
		if (list.equals("top")) {
			holder.contentView.setBackgroundResource(R.drawable.bg_list_top);
		} else if (list.equals("bottom")) {
			holder.contentView.setBackgroundResource(R.drawable.bg_list_bottom);
		} else if (list.equals("middle")) {
			holder.contentView.setBackgroundResource(R.drawable.bg_list_middle);
		} else {
			holder.contentView.setBackgroundResource(R.drawable.bg_list_only_one_row);
		}
		
		int padding = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
		holder.contentView.setPadding(padding, padding, padding, padding);
		
		return view;
	}
	
	/**
	 * Reuses the listing layout and holder; only the click target differs, opening the fans list.
	 */
	View getViewProfileFan(int position, View view) {
		ProfileHolderListing holder = null;
		Resources r = activity.getResources();
		final UserProfileActivity.TableCellViewItem item = (UserProfileActivity.TableCellViewItem) getItem(position);
		if (view == null) {
			view = inflateWithRetry(activity, "UserProfileAdapter.getViewProfileListing", R.layout.profile_listings_cell, null);
			holder = new ProfileHolderListing();
			holder.contentView = (RelativeLayout) view.findViewById(R.id.content_view);
			holder.title = (TextView) view.findViewById(R.id.profile_listing_title);
			view.setTag(holder);
		} else {
			holder = (ProfileHolderListing) view.getTag();
		}
		holder.title.setText(item.model.get("title"));
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.viewFansList();
			}
		});
		
		String list = item.model.get("list");
		
		view.setPadding(r.getDimensionPixelSize(R.dimen.list_border_cell_margin_left), 0, r.getDimensionPixelSize(R.dimen.list_border_cell_margin_right), 0);
		if (list.equals("top")) {
			holder.contentView.setBackgroundResource(R.drawable.bg_list_top);
		} else if (list.equals("bottom")) {
			holder.contentView.setBackgroundResource(R.drawable.bg_list_bottom);
		} else if (list.equals("middle")) {
			holder.contentView.setBackgroundResource(R.drawable.bg_list_middle);
		} else {
			holder.contentView.setBackgroundResource(R.drawable.bg_list_only_one_row);
		}
		
		int padding = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
		holder.contentView.setPadding(padding, padding, padding, padding);
		
		return view;
	}
	
	/**
	 * Reuses the listing layout and holder as well, with a tap that opens the feedback list.
	 */
	View getViewProfileFeedback(int position, View view) {
		ProfileHolderListing holder = null;
		Resources r = activity.getResources();
		final UserProfileActivity.TableCellViewItem item = (UserProfileActivity.TableCellViewItem) getItem(position);
		if (view == null) {
			view = inflateWithRetry(activity, "UserProfileAdapter.getViewProfileListing", R.layout.profile_listings_cell, null);
			holder = new ProfileHolderListing();
			holder.contentView = (RelativeLayout) view.findViewById(R.id.content_view);
			holder.title = (TextView) view.findViewById(R.id.profile_listing_title);
			view.setTag(holder);
		} else {
			holder = (ProfileHolderListing) view.getTag();
		}
		holder.title.setText(item.model.get("title"));
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.viewFeedbackList();
			}
		});
		
		String list = item.model.get("list");
		
		view.setPadding(r.getDimensionPixelSize(R.dimen.list_border_cell_margin_left), 0, r.getDimensionPixelSize(R.dimen.list_border_cell_margin_right), 0);
		if (list.equals("top")) {
			holder.contentView.setBackgroundResource(R.drawable.bg_list_top);
		} else if (list.equals("bottom")) {
			holder.contentView.setBackgroundResource(R.drawable.bg_list_bottom);
		} else if (list.equals("middle")) {
			holder.contentView.setBackgroundResource(R.drawable.bg_list_middle);
		} else {
			holder.contentView.setBackgroundResource(R.drawable.bg_list_only_one_row);
		}
		
		int padding = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
		holder.contentView.setPadding(padding, padding, padding, padding);
		
		return view;
	}
	
	/**
	 * Static cap above the badge rows; it has no data, so a recycled view needs no binding.
	 */
	View getViewProfileBadgeTop(View view) {
		if (view == null) {
			view = inflateWithRetry(activity, "UserProfileAdapter.getViewProfileBadgeTop", R.layout.profile_badges_top, null);
		}
		return view;
	}
	
	/**
	 * Static cap below the badge rows, handled the same way as the top cap.
	 */
	View getViewProfileBadgeBottom(View view) {
		if (view == null) {
			view = inflateWithRetry(activity, "UserProfileAdapter.getViewProfileBadgeBottom", R.layout.profile_badges_bottom, null);
		}
		return view;
	}
	
	/**
	 * Builds one row of the badge grid, with nBadgesPerRow slots filled from userProfile.badges
	 * starting at the model's "start" index.
	 */
	View getViewProfileBadges(int position, View view) {
		ProfileHolderBadgeRow holder = null;
		UserProfileActivity.TableCellViewItem item = (UserProfileActivity.TableCellViewItem) getItem(position);
		if (view == null) {
			view = inflateWithRetry(activity, "UserProfileAdapter.getViewProfileBadges", R.layout.profile_badges, null);
			holder = new ProfileHolderBadgeRow();
			holder.contentView = (LinearLayout) view.findViewById(R.id.content_view);
			holder.imageBadges = new ArrayList<ImageView>();
			
			view.setTag(holder);
		} else {
			holder = (ProfileHolderBadgeRow) view.getTag();
		}
		
		//initialize badge images, if necessary
		int nBadgesPerRow = activity.nBadgesPerRow;
		// The slot views are rebuilt only when their count differs from nBadgesPerRow, which
		// covers a fresh holder with an empty list and a change in per-row count.
		if (holder.imageBadges.size() != nBadgesPerRow) {
			holder.contentView.removeAllViews();
			holder.imageBadges.clear();
			
			//calculate spacing
			Resources resources = activity.getResources();
			float badgeSize = resources.getDimension(R.dimen.badge_size);
			float borderCellMarginLeft = resources.getDimension(R.dimen.list_border_cell_margin_left);
			float borderCellMarginRight = resources.getDimension(R.dimen.list_border_cell_margin_right);
			
			// Splits the free width into nBadgesPerRow+1 gaps. The cast applies to the float
			// difference before integer division; for width 720, margins 16+16, badge 100 and n=5
			// this is (720-32-500)/6 = 31px. A spacer goes before each badge, so the last gap is
			// just the width left over.
			int spaceInPX = (int) (activity.gardetraApp.getScreenWidthPX() - borderCellMarginLeft - borderCellMarginRight - (nBadgesPerRow * badgeSize)) / (nBadgesPerRow + 1);
			
			for (int i = 0; i < nBadgesPerRow; i++) {
				//add space
				holder.contentView.addView(activity.getSpaceLayoutInPX(spaceInPX, 1));
				
				ImageView b = (ImageView) inflateWithRetry(activity, "UserProfileAdapter.getViewProfileBadges.badge", R.layout.profile_badge, null);
				b.setOnClickListener(onClickBadge);
				// badgeSize is in pixels from getDimension; below 50px the ImageView adjusts its
				// bounds to keep the image's aspect ratio.
				if (badgeSize < 50) {
					b.setAdjustViewBounds(true);
				}
				
				holder.contentView.addView(b);
				holder.imageBadges.add(b);
			}
		}
		
		//set values
		boolean useDefaultImages = false;
		
		// "start" is the absolute badge index of this row's first slot; it must parse as an int.
		int offset = Integer.parseInt(item.model.get("start"));
		// Unlike the header, this path reads userProfile's fields without a null check, so badge
		// rows need loaded profile data.
		UserProfileData userProfile = activity.userProfile;
		for (int i = 0; i < nBadgesPerRow; i++) {
			useDefaultImages = false;
			
			int index = offset + i;
			// Slots past the last badge, or all slots when badges is null, show the transparent
			// placeholder, which keeps the row's spacing even.
			if (userProfile.badges == null || index >= userProfile.badges.length) {
				useDefaultImages = true;
			} else {
				BadgeData b = userProfile.badges[index];
				if (b.imageUrl != null && b.imageUrl.length() > 0) {
					try {
						ImageView imageView = holder.imageBadges.get(i);
						// The absolute index is stored so that onClickBadge can pass it to
						// viewBadgeInfo.
						imageView.setTag(index);
						imageLoader.DisplayImage(GardetraUtils.get60x60cUrl(b.imageUrl), imageView, R.drawable.transparent50x50);
					} catch (Throwable e) {
						if (e instanceof OutOfMemoryError) {
							baseOutOfMemoryHandler(activity, "UserProfileAdapter.getViewProfileBadges");
						}
					}
				} else {
					useDefaultImages = true;
				}
			}
			
			if (useDefaultImages) {
				holder.imageBadges.get(i).setImageResource(R.drawable.transparent50x50);
			}
		}
		
		return view;
	}
	
	/**
	 * Caches the header's child views so a recycled header skips the findViewById calls and keeps
	 * its listeners.
	 */
	static class ProfileHolderTop {
		TextView txtLogin;
		ImageView imgAvatar;
		ImageView imgCamera;
		LinearLayout llBadges;
		TextView txtFeedback;
		TextView txtSellerFeedback;
		TextView txtJoinSince;
		TextView txtCreditBalance;
		TextView txtCreditAvailable;
		TextView txtGetMoreCredits;
		Button btnMessage;
		Button btnFan;
		Button btnBlock;
	}
	
	static class ProfileHolderSectionTitle {
		TextView title;
	}
	
	static class ProfileHolderMessages {
		RelativeLayout contentView;
		TextView title;
		TextView info;
	}
	
	/**
	 * Shared by the listing, fan and feedback cells, which all inflate the same layout.
	 */
	static class ProfileHolderListing {
		RelativeLayout contentView;
		TextView title;
	}
	
	/**
	 * imageBadges keeps the slot ImageViews in display order; index i matches badge offset+i.
	 */
	static class ProfileHolderBadgeRow {
		LinearLayout contentView;
		ArrayList<ImageView> imageBadges;
	}
	
}

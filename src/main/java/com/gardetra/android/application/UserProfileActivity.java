/*
 * Shows one user's profile as a list of typed rows and lets the viewer act on it. onCreate works
 * out whose profile to show: from intent extras, from the logged-in user, or by sending a guest to
 * signup. createViewModel then rebuilds tableviewModel from userProfile, unreadMessageNumber and
 * nBadgesPerRow, and UserProfileAdapter renders that list. Network replies arrive through handler
 * fields (profile, unread count, fan, block, message); these update the shared fields and call
 * updateViewOnProfile to rebuild the rows. Request codes 101, 301, 302, 401 and 501 link each
 * startActivityForResult call to a branch in onAfterActivityResult, and saved refresh times limit
 * how often onResume downloads again.
 */
package com.gardetra.android.application;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.UserProfileAdapter;
import com.gardetra.android.fix.GardetraListView;
import com.gardetra.android.manager.GardetraClockManager;
import com.gardetra.android.manager.GardetraFileManager;
import com.gardetra.android.manager.GardetraStatsManager;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.android.utils.BitmapUtils;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.model.BadgeData;
import com.gardetra.api.model.MessageData;
import com.gardetra.api.model.UserProfileData;
import com.sromku.simple.fb.SimpleFacebook;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Screen that owns the profile fields, the row model and every REST handler; the adapter reads
 * tableviewModel back from it.
 */
public class UserProfileActivity extends GardetraBaseActivity
{
    private static final String TAG = "UserProfileActivity";
    
    /**
     * Target size for the first decode of a new avatar in addProfilePhoto. The width also appears
     * in the out-of-memory tracking label.
     */
    private static final int SUGGESTED_PROFILE_IMAGE_WIDTH = 400;
    private static final int SUGGESTED_PROFILE_IMAGE_HEIGHT = 400;
    /**
     * Smaller size for the second decode, tried only after the first decode throws.
     */
    private static final int SUGGESTED_PROFILE_SMALL_IMAGE_WIDTH = 200;
    private static final int SUGGESTED_PROFILE_SMALL_IMAGE_HEIGHT = 200;
    
    public String userLogin = null;
    public UserProfileData userProfile = null;
    /**
     * Zero means no user chosen yet; downloadProfile and checkUnreadMessages do nothing until it
     * is positive.
     */
    public int userId = 0;
    public int unreadMessageNumber = 0;
    /**
     * Both timestamps come from GardetraClockManager and are compared in onResume against
     * 30-minute and 5-minute windows. Zero makes the first comparison always pass.
     */
    long lastProfileRefreshTime = 0;
    long lastUnreadRefreshTime = 0;
    /**
     * Replaced in onCreate and onConfigurationChanged by getOptimalBadgeColumnNum, so the 5 only
     * lasts until onCreate reaches that call.
     */
    public int nBadgesPerRow = 5; 


    UserProfileAdapter adapter;
    GardetraListView list;
    private SimpleFacebook mSimpleFacebook;
    /**
     * Holds the camera output file's URI from selectPhoto until the 301 result arrives. It is
     * overwritten by the picker's URI on a 302 result.
     */
    Uri photoUri;
    ProgressBar progress;
    /**
     * Null while there is no profile; createViewModel replaces it with a new list instead of
     * changing it in place.
     */
    public ArrayList<TableCellViewItem> tableviewModel;


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("userLogin", this.userLogin);
        outState.putInt("userId", this.userId);
        outState.putParcelable("userProfile", this.userProfile);
        outState.putInt("unreadMessageNumber", this.unreadMessageNumber);
        outState.putParcelable("photoUri", this.photoUri);
        outState.putLong("lastProfileRefreshTime", this.lastProfileRefreshTime);
        outState.putLong("lastUnreadRefreshTime", this.lastUnreadRefreshTime);    	
    }

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState)
    {
        super.restoreInstanceState(savedInstanceState);
        
    	userLogin = savedInstanceState.getString("userLogin");
        userProfile = (UserProfileData) savedInstanceState.getParcelable("userProfile");
        userId = savedInstanceState.getInt("userId");
        unreadMessageNumber = savedInstanceState.getInt("unreadMessageNumber");
        photoUri = (Uri) savedInstanceState.getParcelable("photoUri");
        lastProfileRefreshTime = savedInstanceState.getLong("lastProfileRefreshTime");
        lastUnreadRefreshTime = savedInstanceState.getLong("lastUnreadRefreshTime");
    }

    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Main container
        View mainView = this.inflateSafely(TAG, R.layout.generic_list_layout, null);
        if (mainView == null) {
            this.finish();
            return;
        }
        drawer.addView(mainView, 0);

        // Only a first launch reads intent extras and starts network calls here; a recreated
        // instance restores fields, and onResume decides whether the data is stale.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                this.userLogin = extras.getString("login");
                this.userProfile = (UserProfileData) extras.getParcelable("profile");
                this.userId = extras.getInt("userId");
            }
            
            // No user id was passed, so fall back to the logged-in user. A guest is sent to signup
            // under request code 101, and case 101 then finishes the screen if there is still no
            // profile.
            if (this.userId == 0) {
            	// See if it is the current logged in user
            	GardetraUserManager um = GardetraUserManager.getInstance();
	        	if (um.isLoginGardetra()) {
	                this.userLogin = um.UserName();
	                this.userId = um.UserId();
	            } else {
	                // Show the Signup view
	                Intent i = new Intent(this, com.gardetra.android.application.AuthActivity.class);
	                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	                i.putExtra("auth", "signup");
	                this.startActivityForResult(i, 101);
	            }
            }
            
            if (this.userId > 0) {
            	// With no profile passed in, the cached current-user profile is reused when the
            	// ids match, so the screen has something to draw at once. downloadProfile still
            	// runs to refresh it.
            	if (this.userProfile == null) {
            		// check if the logged in user is the same as userId
            		UserProfileData currentUser = GardetraUserManager.getInstance().getCurrentUserProfile();
            		if ((currentUser != null) && (this.userId == currentUser.userId)) {
            			this.userProfile = currentUser;
            			this.userLogin = currentUser.login;
            		}
            		
                    this.downloadProfile();            			
        		} else {
        			// A profile passed in counts as fresh, so onResume does not download it again
        			// within 30 minutes.
        			this.lastProfileRefreshTime = GardetraClockManager.getInstance().currentTimeMillis();
          		}
            	
            	// Returns at once unless this is the logged-in user's own profile.
            	this.checkUnreadMessages();
            }
        } else {
            this.restoreInstanceState(savedInstanceState);
        }
        
        // Computed before the adapter exists so the first createViewModel call, in onResume, uses
        // the real column count.
        this.nBadgesPerRow = this.getOptimalBadgeColumnNum();
        this.tableviewModel = new ArrayList<TableCellViewItem>();
        this.adapter = new UserProfileAdapter(this);
        list = (GardetraListView) findViewById(R.id.list);
        
		// The footer is added as a non-selectable spacer before setAdapter is called; it is
		// skipped if inflation fails.
		View footerView = this.inflateSafely(TAG+".list", R.layout.space_footer, null);
		if (footerView != null) {
			list.addFooterView(footerView, null, false);
		}

        list.setAdapter(this.adapter);

		// May be null; every handler checks for null before showing or hiding it.
		progress = (ProgressBar) findViewById(R.id.loading);
    }
 
	/**
	 * Row kinds emitted by createViewModel. Section titles, listing rows and the badge top, row
	 * and bottom pieces are separate entries in the list.
	 */
	public enum TableCellViewType
	{
	    VIEW_TYPE_PROFILE_TOP,
	    VIEW_TYPE_PROFILE_SECTION_TITLE,
	    VIEW_TYPE_PROFILE_MESSAGE,
	    VIEW_TYPE_PROFILE_LISTING,
	    VIEW_TYPE_PROFILE_FAN,
	    VIEW_TYPE_PROFILE_FEEDBACK,
	    VIEW_TYPE_PROFILE_BADGES,  
	    VIEW_TYPE_PROFILE_BADGES_TOP, 
	    VIEW_TYPE_PROFILE_BADGES_BOTTOM
	}
	
	/**
	 * One list row. model stays null for the top row and the badge top and bottom rows; the others
	 * use string keys such as title, list, type, icon, info, start and length.
	 */
	public static class TableCellViewItem
	{
		public TableCellViewType type;
		public Map<String, String> model;
	}

	/**
	 * Usable width is screen width minus both cell margins, divided by the badge size plus 30%
	 * spacing, then truncated. For example, a 1080px screen with 32px margins and 120px badges
	 * gives 1016 / 156 = 6.51, so 6 badges per row.
	 */
	public int getOptimalBadgeColumnNum()
	{
		Resources res = this.getResources();
		float fBadgeLength = res.getDimension(R.dimen.badge_size);
		float fLeftMargin = res.getDimension(R.dimen.list_border_cell_margin_left);
		float fRightMargin = res.getDimension(R.dimen.list_border_cell_margin_right);
		return (int) (1.0 * (gardetraApp.getScreenWidthPX() - fLeftMargin - fRightMargin) / (fBadgeLength * 1.3)); 
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		this.nBadgesPerRow = this.getOptimalBadgeColumnNum();
		this.createViewModel();
	} 
    
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // Fetched on each resume so onAfterActivityResult can forward results to it.
        this.mSimpleFacebook = SimpleFacebook.getInstance(this);

        // Rows are rebuilt from the current fields first, so restored or returned state shows
        // before any network reply.
        this.createViewModel();
        
        long currentTimeMillis = GardetraClockManager.getInstance().currentTimeMillis();
        // 30*60*1000 is 1,800,000 ms. On a first launch downloadProfile has already stamped the
        // time, so this does not fire a second request.
        if (currentTimeMillis - this.lastProfileRefreshTime > 30*60*1000) {
            // 30-min
            this.downloadProfile();
        }
        
        // 5*60*1000 is 300,000 ms. checkUnreadMessages only stamps the time for the owner, so on
        // other profiles this check passes on every resume.
        if (currentTimeMillis - this.lastUnreadRefreshTime > 5*60*1000) {
        	// 5-min
            this.checkUnreadMessages();
        }
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    
    @Override
    protected void onDestroy()
    {
        // Detaching the adapter drops the list's reference to it; the adapter was built with this
        // activity.
        if (this.list != null) {
            this.list.setAdapter(null);
        }
        super.onDestroy();
    }
    
    
    @Override
    public void onBackPressed()
    {
        // The possibly changed profile, for example after fan or block toggles, is handed back
        // with RESULT_OK. With no profile, the default back handling applies.
        if (this.userProfile != null) {
            // Return the userProfile
            Intent intent = new Intent();
            intent.putExtra("profile", this.userProfile);
            this.setResult(RESULT_OK, intent);
            this.finish();
        } else {
            super.onBackPressed();
        }
    }
    
    @Override
    protected void onAfterActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Facebook
        if (this.mSimpleFacebook != null)
            this.mSimpleFacebook.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // After signup, the cached current-user profile is used if login succeeded. If there
            // is still no profile, nothing can be shown and the screen closes.
            case 101: // Signup
            {
                GardetraUserManager um = GardetraUserManager.getInstance();
                if (um.isLoginGardetra()) {
                    this.userLogin = um.UserName();
                    this.userId = um.UserId();
                    this.userProfile = um.getCurrentUserProfile();
                }
                
                if (this.userProfile != null) {
                    this.updateViewOnProfile();
                } else {
                    this.finish();
                }
            }
            break;
            
            // The camera wrote to the file behind photoUri, set in selectPhoto, so the returned
            // intent is not read.
            case 301: // Take a photo
                if (resultCode == RESULT_OK) {
                    // Upload photo
                    try {
                        GardetraUtils.trackEvent(this, "ui_action", "avatar_upload", "camera", 0);
                        this.addProfilePhoto(photoUri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }                    
                }
                break;

            // The picker returns its URI in data. A content scheme is tracked as gallery and
            // anything else as another app; both go to the same upload path.
            case 302: // Select a photo
                if (resultCode == RESULT_OK && data != null) {
                    photoUri = data.getData();
                    try {                        
                        if (photoUri.getScheme().equals("content")) {
                            GardetraUtils.trackEvent(this, "ui_action", "avatar_upload", "gallery", 0);
                        } else {
                            GardetraUtils.trackEvent(this, "ui_action", "avatar_upload", "other_app", 0);
                        }
                        this.addProfilePhoto(photoUri);
                    } catch (Exception e) {
                        e.printStackTrace();    
                    }
                }
                break;
                
            // A successful credit purchase takes the updated profile from the user manager. If the
            // server did not respond, the profile is downloaded again to learn the real state.
            case 401:
                if (resultCode == RESULT_OK && data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        boolean bSucceeded = extras.getBoolean("boughtCredits");
                        if (bSucceeded) {
                            this.userProfile = GardetraUserManager.getInstance().getCurrentUserProfile();
                            this.updateViewOnProfile();
                        } else {
                            boolean bServerNoResponse = extras.getBoolean("serverNoResponse");
                            if (bServerNoResponse) {
                                // Start refreshing profile
                                this.downloadProfile();
                            }
                        }
                    }
                }
                break;
                
            // Without an unreadCount extra the current count is kept. A negative value is ignored
            // and leaves the rows unchanged.
            case 501: // Message list
                if (resultCode == RESULT_OK && data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        int unreadCount = extras.getInt("unreadCount", this.unreadMessageNumber);
                        if (unreadCount >= 0) {
                        	this.unreadMessageNumber = unreadCount;
                        	this.createViewModel();
                        }
                    }
                }
                break;	
        } // switch
    }
    
    @Override 
    public void onLogout() {
    	super.onLogout();
    	
    	// Update the view
    	this.createViewModel();
    }

    
    /**
     * Builds a complete new list, then swaps it in and notifies, so the adapter never sees a
     * half-built list. The section order is top, messages for the owner only, listings, fans,
     * feedback, badges.
     */
    public void createViewModel()
    {
    	// With no profile the model becomes null and the adapter is still notified, so the list
    	// empties instead of showing stale rows.
    	if (this.userProfile == null) {
    		this.tableviewModel = null;
    		if (this.adapter != null) {
    			this.adapter.notifyDataSetChanged();
    		}
    		
    		return;
    	}

    	ArrayList<TableCellViewItem> newTableViewModel = new ArrayList<UserProfileActivity.TableCellViewItem>();
    	TableCellViewItem item;
    	
    	// Profile top cell
    	item = new TableCellViewItem();
    	item.type = TableCellViewType.VIEW_TYPE_PROFILE_TOP;
    	newTableViewModel.add(item);
    	
    	// Section: MESSAGES (own Profile only)
    	
    	// Messages
    	if (this.isViewerTheProfileOwner()) {
    		item = new TableCellViewItem();
        	item.type = TableCellViewType.VIEW_TYPE_PROFILE_SECTION_TITLE;
        	item.model = new HashMap<String, String>();
        	item.model.put("icon", "2131230862");
        	item.model.put("title", "MESSAGES");
        	newTableViewModel.add(item);
    		
        	item = new TableCellViewItem();
        	item.type = TableCellViewType.VIEW_TYPE_PROFILE_MESSAGE;
        	item.model = new HashMap<String, String>();
        	item.model.put("list", "single row");		
        	item.model.put("title", "Inbox");
			if (this.unreadMessageNumber > 0) {
				String sUnreadCount = "" + this.unreadMessageNumber;
				item.model.put("info", sUnreadCount);
			}
        	newTableViewModel.add(item);
    	}
    	
    	// Section: LISTINGS
    	
    	// Section Title
    	item = new TableCellViewItem();
    	item.type = TableCellViewType.VIEW_TYPE_PROFILE_SECTION_TITLE;
    	item.model = new HashMap<String, String>();
    	item.model.put("icon", "2131230859");
    	item.model.put("title", "LISTINGS");
    	newTableViewModel.add(item);
    	
    	// The owner gets three listing rows, types 1, 2 and 3, marked top, middle and bottom. A
    	// visitor gets one row of type 0 marked single row.
    	if (this.isViewerTheProfileOwner()) {
    		item = new TableCellViewItem();
        	item.type = TableCellViewType.VIEW_TYPE_PROFILE_LISTING;
        	item.model = new HashMap<String, String>();
        	item.model.put("title", "Selling");
        	item.model.put("type", "1");	// Selling
        	item.model.put("list", "top");		
        	newTableViewModel.add(item);

        	item = new TableCellViewItem();
        	item.type = TableCellViewType.VIEW_TYPE_PROFILE_LISTING;
        	item.model = new HashMap<String, String>();
        	item.model.put("title", "Bidding On");
        	item.model.put("type", "2");	// Bidding
        	item.model.put("list", "middle");		
        	newTableViewModel.add(item);

        	item = new TableCellViewItem();
        	item.type = TableCellViewType.VIEW_TYPE_PROFILE_LISTING;
        	item.model = new HashMap<String, String>();
        	item.model.put("title", "Watching");
        	item.model.put("type", "3");	// Watching
        	item.model.put("list", "bottom");		
        	newTableViewModel.add(item);
    	} else {
    		item = new TableCellViewItem();
        	item.type = TableCellViewType.VIEW_TYPE_PROFILE_LISTING;
        	item.model = new HashMap<String, String>();
        	item.model.put("title", "Auctions");
        	item.model.put("type", "0");	// Auction
        	item.model.put("list", "single row");		
        	newTableViewModel.add(item);
    	}
    	
    	// Section: FANS
    	
    	// Section Title
    	item = new TableCellViewItem();
    	item.type = TableCellViewType.VIEW_TYPE_PROFILE_SECTION_TITLE;
    	item.model = new HashMap<String, String>();
    	item.model.put("icon", "2131230857");
    	item.model.put("title", "FANS");
    	newTableViewModel.add(item);
    	
    	item = new TableCellViewItem();
    	item.type = TableCellViewType.VIEW_TYPE_PROFILE_FAN;
    	item.model = new HashMap<String, String>();
    	// The owner sees a fixed title; a visitor sees this profile's fan count formatted before
    	// the word Fans.
    	if (this.isViewerTheProfileOwner()) {
    		item.model.put("title", "Following and Followers");
    	} else {
    		item.model.put("title", GardetraUtils.intToCommasSeparatedCurrencyString(userProfile.fansCount) + " Fans");
    	}
    	item.model.put("list", "single row");		
    	newTableViewModel.add(item);
    	
    	// Section: FEEDBACK
    	
    	// Section Title
    	item = new TableCellViewItem();
    	item.type = TableCellViewType.VIEW_TYPE_PROFILE_SECTION_TITLE;
    	item.model = new HashMap<String, String>();
    	item.model.put("icon", "2131230864");
    	item.model.put("title", "FEEDBACK");
    	newTableViewModel.add(item);

    	// The owner gets an extra type 4 listing row for feedback still to give, which turns the
    	// feedback row into the bottom of a two-row group.
    	if (this.isViewerTheProfileOwner()) {
    		item = new TableCellViewItem();
        	item.type = TableCellViewType.VIEW_TYPE_PROFILE_LISTING;
        	item.model = new HashMap<String, String>();
        	item.model.put("title", "Need to Give");
        	item.model.put("type", "4");	// Over Due Feedbacks
        	item.model.put("list", "top");		
        	newTableViewModel.add(item);
        	
        	item = new TableCellViewItem();
        	item.type = TableCellViewType.VIEW_TYPE_PROFILE_FEEDBACK;
        	item.model = new HashMap<String, String>();
        	item.model.put("title", "Received and Given");
        	item.model.put("list", "bottom");		
        	newTableViewModel.add(item);

    	} else {
    		item = new TableCellViewItem();
        	item.type = TableCellViewType.VIEW_TYPE_PROFILE_FEEDBACK;
        	item.model = new HashMap<String, String>();
        	item.model.put("title", "Received and Given");
        	item.model.put("list", "single row");		
        	newTableViewModel.add(item);
    	}

    	// Section: BADGES
    	
    	// Section title
    	item = new TableCellViewItem();
    	item.type = TableCellViewType.VIEW_TYPE_PROFILE_SECTION_TITLE;
    	item.model = new HashMap<String, String>();
    	item.model.put("icon", "2131230850");
    	item.model.put("title", "BADGES (" + userProfile.badgeCount + ")");
    	newTableViewModel.add(item);
    	
    	item = new TableCellViewItem();
    	item.type = TableCellViewType.VIEW_TYPE_PROFILE_BADGES_TOP;
    	newTableViewModel.add(item);
    	    	
    	// Each badge row holds a start index and a length into the badges. For example, 12 badges
    	// at 5 per row give starts 0, 5 and 10 with lengths 5, 5 and 2. With 0 badges, only the
    	// top and bottom rows are added.
    	for (int start = 0; start < userProfile.badgeCount; start += this.nBadgesPerRow) {
	        item = new TableCellViewItem();
	    	item.type = TableCellViewType.VIEW_TYPE_PROFILE_BADGES;
	    	item.model = new HashMap<String, String>();
	    	item.model.put("start", "" + start);
	    	int length = this.nBadgesPerRow;
	    	if (start + length > userProfile.badgeCount) {
	    		length = userProfile.badgeCount - start;
	    	}
	    	item.model.put("length", "" + length);		
	    	newTableViewModel.add(item);
    	}
    	
    	item = new TableCellViewItem();
    	item.type = TableCellViewType.VIEW_TYPE_PROFILE_BADGES_BOTTOM;
    	newTableViewModel.add(item);
    	
    	this.tableviewModel = newTableViewModel;
    	if (this.adapter != null) {
    		this.adapter.notifyDataSetChanged();
    	}
    }
    
    /**
     * Used both by downloadProfile and by the avatar upload in addProfilePhoto, so an upload's
     * reply also replaces userProfile and rebuilds the rows.
     */
    GardetraRestClient.UserProfileResultHandler profileHandler = new GardetraRestClient.UserProfileResultHandler() {
        @Override
        public void handleStart() {
        	if (progress != null) {
        		progress.setVisibility(View.VISIBLE);
        	}   	
        }
        
        @Override
        public void handleFinish() {
        	if (progress != null) {
        		progress.setVisibility(View.GONE);
        	}
        }
        
        @Override
        public void handleSuccess(UserProfileData profile, String rawResponse) {
            // A null profile is ignored and the old one is kept. Otherwise userProfile and
            // userLogin are replaced before the rows are rebuilt.
            if (profile != null) {
                userProfile = profile;
                userLogin = profile.login;
                
                updateViewOnProfile();
                
                // Save the data
                GardetraUserManager um = GardetraUserManager.getInstance();
                String myUserName = um.UserName();
                // The raw response is stored as the saved user profile only when the logged-in
                // user's own profile was fetched. isLoginGardetra is checked first, before the name
                // is compared.
                if (um.isLoginGardetra() && myUserName.equals(profile.login)) {
                    um.setUserProfile(rawResponse);
                }
            }
        }
        
    	@Override 
    	public void handleFailure(String error) {
    		GardetraUtils.showErrorMessage(UserProfileActivity.this, error);
    	}
    };

    /**
     * The time is stamped before the request, so the 30-minute window in onResume counts from the
     * attempt even if it fails. The logged-in user's own profile uses the current-user endpoint;
     * any other user is fetched by id.
     */
    private void downloadProfile() {
    	if (this.userId > 0) {
	    	lastProfileRefreshTime = GardetraClockManager.getInstance().currentTimeMillis();	           	
	        try {
	        	if (GardetraUserManager.getInstance().UserId() == this.userId) {
	        		GardetraRestClient.getCurrentUserProfile(this, profileHandler);
	        	} else {
	        		GardetraRestClient.getUserProfile(this, profileHandler, this.userId);
	        	}
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
    	}
    }

    /**
     * Stores the server's count and rebuilds, so the Inbox row shows the new number.
     */
    GardetraRestClient.UnreadMsgHandler unreadMsgHandler =  new GardetraRestClient.UnreadMsgHandler() {

		@Override
		public void handleSuccess(int unreadMsgCount) {
			unreadMessageNumber = unreadMsgCount;
			updateViewOnProfile();
		}
    	
    };

	/**
	 * Runs only for the logged-in user's own profile; other profiles never stamp
	 * lastUnreadRefreshTime.
	 */
	private void checkUnreadMessages() {
		GardetraUserManager um = GardetraUserManager.getInstance();
		if (um.isLoginGardetra() && this.userId > 0 && this.userId == um.UserId()) {
	    	lastUnreadRefreshTime = GardetraClockManager.getInstance().currentTimeMillis();	           	
	        try {
	        	GardetraRestClient.getUserUnreadMessageCount(this, unreadMsgHandler);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	}
	
    private void updateViewOnProfile() { 
    	this.createViewModel();
    }
    
    public boolean isViewerLoggedIn()
    {
        return GardetraUserManager.getInstance().isLoginGardetra();
    }
    
    /**
     * Compares against the loaded profile's userId, not this.userId, so it returns false until a
     * profile is present.
     */
    public boolean isViewerTheProfileOwner()
    {
    	GardetraUserManager um = GardetraUserManager.getInstance();
    	
    	if (um.isLoginGardetra() && (this.userProfile != null) && (this.userProfile.userId == um.UserId())) {
    		return true;
    	}
    	
    	return false;
    }
    
    
    /**
     * i indexes userProfile.badges, and an index past the end is ignored. When the blurb matches
     * the name, ignoring case, only the name is shown; otherwise the blurb goes on a second line.
     */
    public void viewBadgeInfo(int i)
    {
        if (i < this.userProfile.badges.length) {
        	BadgeData badge = this.userProfile.badges[i];
        	if (badge != null) {
        		if (badge.name.equalsIgnoreCase(badge.blurb)) {
        			GardetraUtils.showQuickStatus(this, badge.name);
        		} else {
        			GardetraUtils.showQuickStatus(this, badge.name + "\n" + badge.blurb);
        		}
        	}
        }
    }
    
    /**
     * The current count goes along, and case 501 reads the updated count back.
     */
    public void viewMessages()
    {
    	Intent i = new Intent(this, com.gardetra.android.application.MessageListActivity.class);
        i.putExtra("unreadCount", this.unreadMessageNumber);
        startActivityForResult(i, 501);
    }
    
    
    /**
     * Started without a result, so nothing here is refreshed when that screen closes.
     */
    public void viewAuctionList(int listType)
    {
    	Intent i = new Intent(this, com.gardetra.android.application.UserAuctionsActivity.class);
        i.putExtra("login", this.userLogin);
        i.putExtra("listType", listType);
        i.putExtra("userId", this.userId);
        startActivity(i);
    }
    
    public void viewFansList()
    {
        Intent i = new Intent(this, com.gardetra.android.application.FansListActivity.class);
        i.putExtra("userId", this.userId);
        startActivity(i);
    }
    
    public void viewFeedbackList()
    {
    	Intent i = new Intent(this, com.gardetra.android.application.FeedbackActivity.class);
        i.putExtra("userId", this.userId);
        startActivity(i);
    }

    /**
     * Blocks in either direction are checked first and stop before any dialog is built. The
     * message goes to the loaded profile's userId.
     */
    public void sendMessage()
    {
        if (this.userProfile != null) {
            if (this.userProfile.isBlockedByViewer) {
                GardetraUtils.showErrorMessage(this, String.format("Cannot send messages because you have blocked %s.", this.userProfile.login));
                return;
            }

            if (this.userProfile.isBlockingViewer) {
                GardetraUtils.showErrorMessage(this, String.format("Cannot send messages because %s has blocked you.", this.userProfile.login));
                return;
            }

            try {
                View dialogView = inflateSafely("DialogDirectMessage", R.layout.dialog_edit, null);
                final EditText inputMessage = (EditText) dialogView.findViewById(R.id.et_input);
                inputMessage.setHint("Write your message...");
                
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("To " + this.userProfile.login);
                builder.setView(dialogView);

                builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        hideKeyboard(inputMessage);

                        // Surrounding whitespace is trimmed, so a message of only spaces is
                        // rejected as empty.
                        String newMessage = inputMessage.getText().toString().trim();
                        if (newMessage.length() > 0) {
                            try {
                                GardetraUtils.trackEvent(UserProfileActivity.this, "ui_action", "button_press", "message", 0);
                                GardetraRestClient.sendUserMessage(UserProfileActivity.this, messageHandler, userProfile.userId, newMessage, 0, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            GardetraUtils.showErrorMessage(UserProfileActivity.this, "Please enter a message.");
                        }
                    }
                });
                builder.setNegativeButton("Cancel", null);

                final AlertDialog dialog = builder.create();
                // When the field gains focus, the dialog window's soft keyboard is forced visible,
                // so the user can type without tapping again.
                inputMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                });

                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * The fan and block handlers change the local flag only after the server reports success, then
     * rebuild the rows. Failures leave the flag as it was.
     */
    GardetraRestClient.DefaultResponseHandler fanUserHandler = new GardetraRestClient.DefaultResponseHandler() {
        @Override
        public void handleSuccess() {
            userProfile.isFannedByViewer = true;
            updateViewOnProfile();
        }
    };
    
    GardetraRestClient.DefaultResponseHandler unfanUserHandler = new GardetraRestClient.DefaultResponseHandler() {
        @Override
        public void handleSuccess() {
            userProfile.isFannedByViewer = false;
            updateViewOnProfile();
        }
    };

    GardetraRestClient.DefaultResponseHandler blockUserHandler = new GardetraRestClient.DefaultResponseHandler() {
        @Override
        public void handleSuccess() {
            userProfile.isBlockedByViewer = true;
            updateViewOnProfile();
        }
    };
    
    GardetraRestClient.DefaultResponseHandler unblockUserHandler = new GardetraRestClient.DefaultResponseHandler() {
        @Override
        public void handleSuccess() {
            userProfile.isBlockedByViewer = false;
            updateViewOnProfile();
        }
    };
    
    /**
     * Shows progress and a short status while sending, and a longer status once the server
     * confirms.
     */
    GardetraRestClient.MessageResultHandler messageHandler = new GardetraRestClient.MessageResultHandler() {
        @Override
        public void handleStart() {
            if (progress != null) {
                progress.setVisibility(View.VISIBLE);
            }

            GardetraUtils.showQuickStatus(UserProfileActivity.this, "Sending Message...");
        }
            
        @Override
        public void handleFinish() {
            if (progress != null) {
                progress.setVisibility(View.GONE);
            }
        }
        
        @Override
        public void handleFailure(String error) {
            GardetraUtils.showErrorMessage(UserProfileActivity.this, error);
        }

		@Override
		public void handleSuccess(MessageData message) {
            GardetraUtils.showLongStatus(UserProfileActivity.this, "Sent");
		}
    };

    
    /**
     * The direction comes from the current isFannedByViewer flag. The flag only changes in the
     * handler, so a second tap before the reply sends the same request again.
     */
    public void toggleFan()
    {
        try {
            if (this.userProfile != null) {
                if (this.userProfile.isFannedByViewer) {
                	GardetraUtils.trackEvent(this, "ui_action", "button_press", "unfan", 0);
                	GardetraStatsManager.getInstance().addStatUnfan();
                    GardetraRestClient.unfanUser(this, this.unfanUserHandler, this.userId);
                } else {
                	GardetraUtils.trackEvent(this, "ui_action", "button_press", "fan", 0);
                	GardetraStatsManager.getInstance().addStatFan();
                    GardetraRestClient.fanUser(this, this.fanUserHandler, this.userId);
                }
            } 
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Works the same way as toggleFan, with isBlockedByViewer and the block handlers; sendMessage
     * reads the flag this keeps.
     */
    public void toggleBlock()
    {
        try {
            if (this.userProfile != null) {
                if (this.userProfile.isBlockedByViewer) {
                	GardetraUtils.trackEvent(this, "ui_action", "button_press", "unblock", 0);
                	GardetraStatsManager.getInstance().addStatUnblock();
                    GardetraRestClient.unblockUser(this, this.unblockUserHandler, this.userId);
                } else {
                	GardetraUtils.trackEvent(this, "ui_action", "button_press", "block", 0);
                	GardetraStatsManager.getInstance().addStatBlock();
                    GardetraRestClient.blockUser(this, this.blockUserHandler, this.userId);
                }
            } 
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Without a camera feature the picker opens directly under 302. Otherwise a two-item dialog
     * offers the camera (item 0, request 301) or the picker (item 1, request 302).
     */
    public void selectPhoto()
    {
        PackageManager pm = this.getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // Use gallery app
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            this.startActivityForResult(Intent.createChooser(intent, "Select a Picture"), 302);
        } else { 
            String [] managePhotos = new String[] { "Take a Picture", "Using Existing Picture"};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select a Photo");
            builder.setItems(managePhotos, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (item == 0) {
                        Intent takePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // photoUri keeps a file URI for this app's own later reading, while the
                        // camera app gets a FileProvider content URI with write permission; newer
                        // Android versions refuse file URIs handed to other apps.
                        File file = new File(BitmapUtils.getCacheFilePath(UserProfileActivity.this));
                        photoUri = Uri.fromFile(file);
                        takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(UserProfileActivity.this, GardetraFileManager.FILE_PROVIDER_AUTHORITY, file));
                        takePhoto.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        startActivityForResult(takePhoto, 301);
                    } else if (item == 1) {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent, "Select a Picture"), 302);
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
    
    /**
     * The first decode is at 400x400 and any Throwable triggers a retry at 200x200. Only an
     * OutOfMemoryError is counted and tracked, with the max memory value. A failed retry leaves
     * bitmap null.
     */
    void addProfilePhoto(Uri uri)
    {        
        Bitmap bitmap = null;
        try {
            bitmap = BitmapUtils.loadFromUri(this, uri, 
                    SUGGESTED_PROFILE_IMAGE_WIDTH, SUGGESTED_PROFILE_IMAGE_HEIGHT, 
                    0);
        } catch(Throwable t) {
            if (t instanceof OutOfMemoryError) {
                GardetraStatsManager.getInstance().addStatLowMemory();
                GardetraUtils.trackEvent(this, "error", "out_of_memory", 
                        TAG + ".addProfilePhoto." + SUGGESTED_PROFILE_IMAGE_WIDTH, 
                        gardetraApp.getMaxMemory());
            }
            
            // Retry with a smaller size
            try {
                bitmap = BitmapUtils.loadFromUri(this, uri, 
                        SUGGESTED_PROFILE_SMALL_IMAGE_WIDTH, SUGGESTED_PROFILE_SMALL_IMAGE_HEIGHT, 
                        0);
            } catch(Throwable t1) {
                if (t1 instanceof OutOfMemoryError) {
                    GardetraStatsManager.getInstance().addStatLowMemory();
                    GardetraUtils.trackEvent(this, "error", "out_of_memory", 
                            TAG + ".addProfilePhoto." + SUGGESTED_PROFILE_SMALL_IMAGE_WIDTH, 
                            gardetraApp.getMaxMemory());
                }
            }           
        }
                    
        boolean bitmapSavedToCache = false;
        // A decoded bitmap is written to the cache file and recycled once written; the upload
        // reads the saved file, not the bitmap, and is sent as JPEG.
        if (bitmap != null) {
            // Save to the application cache
            bitmapSavedToCache = BitmapUtils.saveToCacheFile(this, bitmap);
            bitmap.recycle();

            if (bitmapSavedToCache) {
                try {
                    String savedPath = BitmapUtils.getCacheFilePath(this);
                    GardetraRestClient.setAccountAvatar(this, this.profileHandler, savedPath, "image/jpeg");
                    GardetraUtils.showQuickStatus(this, "Uploading photo...");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } 

        // This fallback runs when decoding failed or the cache write failed. It uploads from the
        // path behind the URI with no MIME type.
        if (bitmap == null || !bitmapSavedToCache) {
            try {
                // Use the uri directly
                String uriPath = BitmapUtils.getPathForContentUri(this, uri);
                GardetraRestClient.setAccountAvatar(this, this.profileHandler, uriPath, null);
                GardetraUtils.showQuickStatus(this, "Uploading photo");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
}

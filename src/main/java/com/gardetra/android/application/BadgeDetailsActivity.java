/*
 * Shows one badge as a list and runs the Facebook and Twitter account-connect flows that can start
 * from it. The badge, its key, the user id and the action arrive in intent extras or saved state,
 * and a missing badge or profile is fetched through GardetraRestClient handlers. Each fetch result
 * rebuilds tableviewModel through createViewModel, which chooses the rows the adapter shows. A
 * connect request first loads share settings, then either asks the server to show the profile or
 * runs a login. A successful connect restarts this activity so the badge is reloaded. The loading
 * spinner is shared by all async work through the pbCounter reference count.
 */
package com.gardetra.android.application;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.BadgeDetailsAdapter;
import com.gardetra.android.fix.GardetraListView;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.model.BadgeData;
import com.gardetra.api.model.SettingsShareData;
import com.gardetra.api.model.UserProfileData;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class BadgeDetailsActivity extends GardetraBaseActivity {
    private static final String TAG = "BadgeDetailsActivity";
    /**
     * Raised by showLoadingSpinner and lowered by hideLoadingSpinner, so the spinner stays visible
     * until every overlapping request has finished.
     */
    int pbCounter = 0;		// progress bar reference counter
    String key = "";
    int userId = 0;
    public BadgeData badge = null;
    public UserProfileData profile = null;
    public boolean isGranted = true;
    /**
     * Only "fb_connect" and "twitter_connect" change behaviour here; any other non-null value adds
     * no connect row and no connect path in shareHandler.
     */
    public String action = null;										// Action ID passed in the intent extras, e.g. "fb_connect", "twitter_connect"
    public SettingsShareData shareSettings = null;
    public boolean isFromListing = false;
    
    private AccessToken accessToken;
    
    /**
     * Row kinds in display order: details first, then an optional connect cell, then an optional
     * listing button.
     */
    public static enum TableCellViewType {
        VIEW_TYPE_BADGE_DETAILS,
        VIEW_TYPE_BADGE_CELL,
        VIEW_TYPE_LISTING_BUTTON,
    }
    
    public static class TableCellViewItem {
        public TableCellViewType type;
        public Map<String,String> model;
    }
    
    /**
     * Replaced as a whole by createViewModel rather than edited in place, so it always holds the
     * last full build.
     */
    public ArrayList<TableCellViewItem> tableviewModel;

    GardetraListView list;
    BadgeDetailsAdapter adapter;
    ProgressBar progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = inflateSafely(TAG, R.layout.generic_list_layout, null);
        if( contentView == null ) {
            finish();
            return;
        }

        drawer.addView(contentView, 0);

        // The model is created before the adapter so the list can be bound while still empty.
        tableviewModel = new ArrayList<TableCellViewItem>();
        adapter = new BadgeDetailsAdapter(this);
        list = (GardetraListView) findViewById(R.id.list);
        View footer = inflateSafely(TAG + ".list", R.layout.space_footer, null);
        if( footer != null ) list.addFooterView(footer, null, false);
        list.setAdapter(adapter);
        list.setSelector(R.color.transparent);
        progress = (ProgressBar) findViewById(R.id.loading);
        
        // Saved state wins over the intent, so a recreated activity keeps the badge and profile it
        // already loaded instead of reading the original extras again.
        if( savedInstanceState != null ) {
            restoreInstanceState(savedInstanceState);
        } else {
            Bundle b = getIntent().getExtras();
            if( b != null ) {
                key = b.getString("key");
                badge = (BadgeData) b.getParcelable("badge");
                isGranted = b.getBoolean("granted", true);
                action = b.getString("action");
                userId = b.getInt("userId");
                isFromListing = b.getBoolean("isFromListing", false);
            }
        }
        
        // Handle when redirected from Regular Twitter OAuth
        if( getIntent() != null && getIntent().getData() != null 
        		&& getIntent().getData().toString().startsWith(TWITTER_CALLBACK_URL) ) {
        	String verifier = getIntent().getData().getQueryParameter("oauth_verifier");
        	showLoadingSpinner();
        	new TwitterGetAccessTokenTask().execute(verifier);
        	
        } else {
	        // With no user id passed, the signed-in user's own profile supplies both the id and
	        // the profile, so the later profile fetch can be skipped.
	        if (userId == 0) {
	        	profile = GardetraUserManager.getInstance().getCurrentUserProfile();
	        	if (profile != null) {
	        		userId = profile.userId;
	        	}
	        }
	        
	        // A badge passed in the extras is shown as is; only a missing one costs a network
	        // call.
	        if (badge == null) { // get badge data from server if it does not exists
	        	getBadgeDetailsFromServer();
	        }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("badge", badge);
        outState.putString("key", key);
        outState.putInt("userId", userId);
        outState.putParcelable("profile", profile);
        outState.putString("action", action);
        outState.putBoolean("isGranted", isGranted);
    }
    
    /**
     * isGranted falls back to false when the key is absent, unlike the intent path, which uses
     * true.
     */
    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);
        badge = (BadgeData) savedInstanceState.getParcelable("badge");
        key = savedInstanceState.getString("key");
        userId = savedInstanceState.getInt("userId");
        profile = (UserProfileData) savedInstanceState.getParcelable("profile");
        action = savedInstanceState.getString("action");
        isGranted = savedInstanceState.getBoolean("isGranted");
    }
    
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // The rows are rebuilt so the adapter draws them again for the new configuration.
        createViewModel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Taken again on every resume so the Facebook helper is tied to this instance, which the
        // login listeners and onAfterActivityResult depend on.
        mSimpleFacebook = SimpleFacebook.getInstance(this);
        createViewModel();
    }
    
    @Override
    protected void onDestroy() {
        if( list != null ) list.setAdapter(null);
        super.onDestroy();
    }

    /**
     * With badge null the model is empty and the list shows nothing. With a badge, the connect
     * cell is added when access is not granted, or when the action's matching profile URL is
     * known. For example, action "fb_connect", isGranted true and a null facebookUrl give only the
     * details row.
     */
    public void createViewModel() {
        ArrayList<TableCellViewItem> model = new ArrayList<TableCellViewItem>(); 
        
        if( badge != null ) {
            TableCellViewItem cellModel = new TableCellViewItem();
            cellModel.type = TableCellViewType.VIEW_TYPE_BADGE_DETAILS;
            model.add(cellModel);
            if (action != null) {
	            if (!isGranted) {
	            	cellModel = new TableCellViewItem();
		            cellModel.type = TableCellViewType.VIEW_TYPE_BADGE_CELL;
		            model.add(cellModel);
	            } else if ((action.equals("fb_connect") && profile != null && profile.facebookUrl != null)
	        			|| (action.equals("twitter_connect") && profile != null && profile.twitterUrl != null )) {
	            	cellModel = new TableCellViewItem();
		            cellModel.type = TableCellViewType.VIEW_TYPE_BADGE_CELL;
		            model.add(cellModel);
	            }
            }
            
            if (isFromListing) {
            	cellModel = new TableCellViewItem();
            	cellModel.type = TableCellViewType.VIEW_TYPE_LISTING_BUTTON;
            	model.add(cellModel);
            }
        }
        
        // The adapter is only notified after the new list is in place, so it never sees a
        // half-built model.
        tableviewModel = model;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * For example, two requests start and the count goes to 2. The first finish brings it to 1 and
     * the spinner stays. The second brings it to 0 and hides it.
     */
    void showLoadingSpinner() {
        // if after increment it is above 0, then show the spinner
        if( ++this.pbCounter > 0 ) {
            ProgressBar pb = (ProgressBar) findViewById(R.id.loading);
            if (pb != null) pb.setVisibility(View.VISIBLE);
        }
    }

    void hideLoadingSpinner() {
        // if after decrement it is 0 or less, then hide the spinner
        if( --this.pbCounter <= 0 ) {
            // reset the counter to 0 to avoid corner cases where it becomes negative
            this.pbCounter = 0;
            ProgressBar pb = (ProgressBar) findViewById(R.id.loading);
            if (pb != null) pb.setVisibility(View.GONE);
        }
    }

    /**
     * Without a positive user id and a non-empty key nothing is requested and the spinner is never
     * shown.
     */
    void getBadgeDetailsFromServer() {
        if ((userId > 0) && (key != null)&& (key.length() > 0)) {
        	GardetraRestClient.getBadgeDetails(this, badgeHandler, userId, key);
        }
    }
    
    GardetraRestClient.BadgeDetailsResponseHandler badgeHandler = new GardetraRestClient.BadgeDetailsResponseHandler() {
        @Override
        public void handleStart() {
        	showLoadingSpinner();
        }
        
        @Override
        public void handleFinish() {
        	hideLoadingSpinner();
        }
        
        @Override
        public void handleSuccess(BadgeData data) {
            badge = data;
            createViewModel();
            
            // The profile is requested when none is loaded yet, or when the connect action is
            // granted but the matching profile URL is still missing, so the connect cell can
            // appear after the profile arrives.
            if (profile == null || (isGranted && action != null && action.equals("fb_connect") && profile.facebookUrl == null) 
    				|| (isGranted && action != null && action.equals("twitter_connect") && profile.twitterUrl == null)) {
                GardetraRestClient.getUserProfile(BadgeDetailsActivity.this, profileHandler, userId);
            }
        }
    };
    
    GardetraRestClient.UserProfileResultHandler profileHandler = new GardetraRestClient.UserProfileResultHandler() {
        @Override
        public void handleSuccess(UserProfileData data, String msg) {
            // The rows are rebuilt now that the profile URL may be present, which can add the
            // connect cell.
            profile = data;
            createViewModel();
        }
    };
    
    // Facebook and Twitter Connect
    public void handleFacebookConnect() {
    	if (isGranted && profile != null && profile.facebookUrl != null) { // Open profile url if public
        	Intent intent = new Intent(this, WebViewActivity.class);
        	intent.putExtra("url", profile.facebookUrl);
            startActivity(intent);
        } else {
        	getShareSettings();
        }
    }
    
    public void handleTwitterConnect() {
    	if (isGranted && profile != null && profile.twitterUrl != null ) { // Open profile url if public
        	Intent intent = new Intent(this, WebViewActivity.class);
        	intent.putExtra("url", profile.twitterUrl);
            startActivity(intent);
        } else {
        	getShareSettings();
        }
    }
    
    public void getShareSettings() {
        try {
        	// The request is only sent here; what happens next depends on the action and is chosen
        	// in shareHandler.handleSuccess.
        	GardetraRestClient.shareSettings(this, shareHandler);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    GardetraRestClient.SettingsShareHandler shareHandler = new GardetraRestClient.SettingsShareHandler() {
        @Override
        public void handleStart() {
            showLoadingSpinner();
        }
        
        @Override
        public void handleFinish() {
            hideLoadingSpinner();
        }
        
        // An already connected account makes the server show the profile. An unconnected one
        // starts the Facebook login or the Twitter OAuth flow. Other actions do nothing.
        @Override
        public void handleSuccess(SettingsShareData data) {
            shareSettings = data;
            
            if (action != null && action.equals("fb_connect")) {
            	if (shareSettings != null && shareSettings.fbConnected) {
                    try {
                    	GardetraRestClient.openFbShowProfile(BadgeDetailsActivity.this, resultHandler );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    handleLoginFacebook();
                }
            } else if (action != null && action.equals("twitter_connect")) {
            	if ( shareSettings != null && shareSettings.twitterConnected) {
                    try {
                    	GardetraRestClient.openTwitterShowProfile(BadgeDetailsActivity.this, resultHandler);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    loginToTwitter();
                }
            }
        }
    };
    
    /**
     * handleStart leaves the spinner untouched, so only the hide in handleFinish counts; the clamp
     * in hideLoadingSpinner keeps the counter at zero.
     */
    GardetraRestClient.DefaultResponseHandler resultHandler = new GardetraRestClient.DefaultResponseHandler() {
        @Override
        public void handleStart() {
        }
        
        @Override
        public void handleFinish() {
        	hideLoadingSpinner();
        }
        
        @Override
        public void handleSuccess() {
            callActivity();
        }

        // The activity is restarted with only key and action. The new instance therefore takes the
        // user id from the current profile and fetches badge and profile again, picking up the new
        // profile URL.
        private void callActivity() {
            Intent intent = new Intent(BadgeDetailsActivity.this, BadgeDetailsActivity.class);
            intent.putExtra("key", badge.key);
            intent.putExtra("action", action);
            // finish is called before startActivity so this instance is not left under the fresh
            // one.
            finish();
            startActivity(intent);
        }	
    };
    
    // Facebook connect
    private SimpleFacebook mSimpleFacebook;
    @Override
    protected void onAfterActivityResult(int requestCode, int resultCode, Intent data) {
    	// Forwarding the activity result is how the Facebook login dialog reports back to the
    	// OnLoginListener given in handleLoginFacebook.
    	if (mSimpleFacebook != null) {
    		mSimpleFacebook.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
    /**
     * Runs after a successful login. Once the Facebook profile loads, the session's access token
     * is sent to the server through facebookConnect, and fbConnectHandler handles the reply.
     */
    private void makeMeRequest() {
        mSimpleFacebook.getProfile(new OnProfileListener() {
            @Override
            public void onComplete(Profile profile) {
            	if (profile != null) {
	                String accessToken = BadgeDetailsActivity.this.mSimpleFacebook.getAccessToken().getToken();
	                
	                try {
	                	GardetraRestClient.facebookConnect(BadgeDetailsActivity.this, fbConnectHandler, accessToken);
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                }
            	}
            }

            @Override
            public void onException(Throwable throwable) {
            	// A failed profile load ends the flow here, so it must also release its spinner
            	// count.
            	GardetraUtils.showErrorMessage(BadgeDetailsActivity.this, "Failed to login Facebook: " + throwable.getLocalizedMessage());
                hideLoadingSpinner();
            }

            @Override
            public void onFail(String reason) {
            	GardetraUtils.showErrorMessage(BadgeDetailsActivity.this, "Failed to login Facebook: " + reason);
                hideLoadingSpinner();
            }
        } );
    }
    
    public void handleLoginFacebook() {
    	OnLoginListener listener = new OnLoginListener() {
            @Override 
            public void onFail(String reason) {
            	GardetraUtils.logv(TAG, reason);
                hideLoadingSpinner();
            }

            @Override
            public void onException(Throwable throwable) {
            	GardetraUtils.logv(TAG, "Exception: " + throwable);
                hideLoadingSpinner();
            }

            @Override
            public void onLogin(String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions) {
                // Profile is not ready yet, we need to get him
            	GardetraUtils.logv(TAG, "Logged in");
                makeMeRequest();
            }

            @Override
            public void onCancel() {
            	GardetraUtils.logv(TAG, "Cancel");
            }
        };
        
    	mSimpleFacebook.login(listener);
    }

    public void onClickList( ) {
        finish();
    }
    
    // Twitter Connect
    
    private static Twitter twitter;
    private static RequestToken requestToken;
    /**
     * The Twitter OAuth redirect goes to this URL, and onCreate matches incoming intent data
     * against it by prefix.
     */
    static final String TWITTER_CALLBACK_URL = "oauth://badgeDetails";
    
    private void loginToTwitter() {
		showLoadingSpinner();
		new TwitterAuthenticateTask().execute();
	}
    
    /**
     * Builds a Twitter client and asks for a request token bound to TWITTER_CALLBACK_URL. A
     * TwitterException leaves requestToken null, which onPostExecute reports as a failed login.
     */
    class TwitterAuthenticateTask extends AsyncTask<String, String, RequestToken> {
		@Override
		protected RequestToken doInBackground(String... args) {
			ConfigurationBuilder builder = new ConfigurationBuilder();
			builder.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
			builder.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");

			twitter4j.conf.Configuration configuration = builder.build();
			twitter = new TwitterFactory(configuration).getInstance();
			
			try {
				requestToken = twitter.getOAuthRequestToken(TWITTER_CALLBACK_URL);
			} catch (TwitterException e) {
				e.printStackTrace();
				requestToken = null;
			}
			return requestToken;
		}
		
		@Override
		protected void onPostExecute(RequestToken requestToken) {
			if (requestToken != null) {
				hideLoadingSpinner();
				
				Intent intent = new Intent(BadgeDetailsActivity.this, WebViewActivity.class);
				intent.putExtra("url", requestToken.getAuthenticationURL());
				startActivity(intent);
				// This instance ends here; the flow resumes in a new instance when the redirect to
				// TWITTER_CALLBACK_URL arrives with an oauth_verifier.
				finish();
			} else {
				hideLoadingSpinner();
				GardetraUtils.showErrorMessage(BadgeDetailsActivity.this, "Failed to login Twitter");
			}
		}
	}
    
    /**
     * Exchanges the verifier from args[0] for an access token using the stored request token, and
     * saves the token and secret on gardetraApp. Any exception, including one from a missing
     * static client or request token, yields false.
     */
    class TwitterGetAccessTokenTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... args) {
			try {
				accessToken = twitter.getOAuthAccessToken(requestToken, args[0]);
				gardetraApp.setTwitterToken(accessToken.getToken());
				gardetraApp.setTwitterSecret(accessToken.getTokenSecret());
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				// The spinner count raised in onCreate stays up here and is released by
				// twitterConnectHandler.handleFinish.
				connectTwitter();
			} else {
				hideLoadingSpinner();
				GardetraUtils.showErrorMessage(BadgeDetailsActivity.this, "Failed to login Twitter");
			}
		}
	}
    
    /**
     * The token and secret are read back from gardetraApp, where TwitterGetAccessTokenTask stored
     * them, before they are sent to the server.
     */
    private void connectTwitter() {
    	String oauthToken = gardetraApp.getTwitterToken();
    	String oauthSecret = gardetraApp.getTwitterSecret();
    	try {
    		GardetraRestClient.twitterConnect(this, twitterConnectHandler, oauthToken, oauthSecret);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    }
    
    GardetraRestClient.DefaultResponseHandler fbConnectHandler = new GardetraRestClient.DefaultResponseHandler() {
        @Override
        public void handleStart() {
        }
        
        @Override
        public void handleFinish() {
            hideLoadingSpinner();
        }
        
        @Override
        public void handleSuccess() {
            callActivity();
        }

        @Override
        public void handleFailure(String msg) {
        	GardetraUtils.showErrorMessage(BadgeDetailsActivity.this, msg);
        }

        private void callActivity() {
            Intent intent = new Intent(BadgeDetailsActivity.this, BadgeDetailsActivity.class);
            intent.putExtra("key", badge.key);
            intent.putExtra("action", action);
            finish();
            startActivity(intent);
        }	
    };
    
    GardetraRestClient.DefaultResponseHandler twitterConnectHandler = new GardetraRestClient.DefaultResponseHandler() {
        @Override
        public void handleStart() {
        }
        
        @Override
        public void handleFinish() {
            hideLoadingSpinner();
        }
        
        @Override
        public void handleSuccess() {
            callActivity();
        }

        // Badge details are not fetched on the OAuth callback path, so badge may be null. The
        // literal "twitter_connect" is therefore sent as the key instead of badge.key.
        private void callActivity() {
            Intent intent = new Intent(BadgeDetailsActivity.this, BadgeDetailsActivity.class);
            intent.putExtra("key", "twitter_connect");
            intent.putExtra("action", "twitter_connect");
            finish();
            startActivity(intent);
        }       
    };
}

/*
 * Shows auction search results for a query and refinement mode passed in through the launching
 * intent, with a search bar in place of the browsing menu. onCreate restores any saved query and
 * mode, lets intent extras override them, puts the query in the search box and starts a search at
 * once. Each search reads the query back from the box, clears the inherited auction list and calls
 * getAuctionsFromServer, which picks a basic or advanced request. Tapping the search box or the
 * refine button closes the screen; the refine button also returns a "refine" flag to the caller.
 */
package com.gardetra.android.application;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.model.AdvSearchOptionsData;

public class SearchResultActivity extends AuctionListActivity{
    private static final String TAG = "SearchResultActivity";
    
    /**
     * Chooses whether getAuctionsFromServer sends the app's stored advanced options or null; it
     * survives recreation through the saved state, but an "adv" extra replaces it.
     */
    boolean isAdvancedSearch = false;
    String searchQuery="";
    
    public SearchResultActivity() {
        displayType = 0;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Basic info
        outState.putBoolean("isAdvancedSearch", isAdvancedSearch);
        outState.putString("searchQuery", searchQuery);
    }
    
    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);

        // The current value is the default, so a bundle without the key leaves the field at false.
        isAdvancedSearch = savedInstanceState.getBoolean("isAdvancedSearch", isAdvancedSearch);
        searchQuery = savedInstanceState.getString("searchQuery");
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Restore state
        if (savedInstanceState != null) {
            // Restoring runs before the intent extras are read, so when extras exist their values
            // replace the restored ones.
            restoreInstanceState(savedInstanceState);
        }
        
        // Normal flow
        HorizontalScrollView sftMenuBar = (HorizontalScrollView)findViewById(R.id.browsing_menubar);
        RelativeLayout searchbar = (RelativeLayout)findViewById(R.id.searchbar);
        
        // Hides the browsing menu bar and shows the search bar in the inherited layout.
        sftMenuBar.setVisibility(View.GONE);
        searchbar.setVisibility(View.VISIBLE);
        
        Bundle savedBundle = getIntent().getExtras();
        
        if (savedBundle != null) {
            isAdvancedSearch = savedBundle.getBoolean("adv", false);
            // A missing query becomes an empty string, and surrounding whitespace is trimmed, so "
            // lamp " is searched as "lamp".
            searchQuery = savedBundle.getString("query") != null ? savedBundle.getString("query").trim() : "";

            GardetraUtils.logv(TAG, ((isAdvancedSearch)?"Advanced ":"") + "Search: " + searchQuery);
        }
        
        etSearchBox = (EditText) findViewById(R.id.search_box);
        etSearchBox.setOnFocusChangeListener(searchBoxFocusChangeListener);
        etSearchBox.setOnEditorActionListener(editorActionListener);
        // The box is where each search takes its query, since onClickSearch reads it back from
        // here.
        etSearchBox.setText(searchQuery);
        // Not focusable, so tapping the box closes this screen through the click listener rather
        // than editing the query here.
        etSearchBox.setFocusable(false);
        etSearchBox.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        Button advOptionsBtn = (Button)findViewById(R.id.button_adv_options);
        advOptionsBtn.setBackgroundResource(isAdvancedSearch ? R.drawable.browse_refine_button_on : R.drawable.browse_refine_button_off);
        advOptionsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.putExtra("refine", true);
                // The caller receives RESULT_OK with "refine" set to true before this screen
                // closes.
                setActivityResult(RESULT_OK, intent);
                SearchResultActivity.this.finish();
            }
        });
        
        // Runs the first search straight away with the query just placed in the box.
        onClickSearch(null);
    }
    
    View.OnFocusChangeListener searchBoxFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus == false) {
                hideKeyboard(v);
            }
        }
    };
    
    
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Search and Done IME actions and a hardware Enter key-down all start a search;
            // returning true consumes the event so no other handler sees it.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                onClickSearch(null);
                return true;
            }
            
            return false;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override 
    public boolean onPrepareOptionsMenu(Menu menu) { 
        if (super.onPrepareOptionsMenu(menu)) {
            // Hides the search item only when the base class agreed to show the menu.
            setActionBarItemVisibility(menu, R.id.menu_search, false);
            return true;
        }
        return false;
    }
    
    @Override
    void cancelAuctionsRequest() {
        GardetraRestClient.cancelRequest(this);
    }
    
    @Override
    void getAuctionsFromServer() {
        try {
            if (isAdvancedSearch) {
                GardetraUtils.trackEvent(SearchResultActivity.this, "ui_action", "search", "advanced_search", 0L, searchQuery);
                AdvSearchOptionsData advSearchOptions = gardetraApp.getAdvSearchOptions();
                // Advanced mode sends the options held by the app object; basic mode sends null in
                // their place, with the same query and inherited nextHash.
                GardetraRestClient.getAuctionsSearchGeneric(this, handler, searchQuery, advSearchOptions, nextHash);
            } else {
                GardetraUtils.trackEvent(SearchResultActivity.this, "ui_action", "search", "basic_search", 0L, searchQuery);
                GardetraRestClient.getAuctionsSearchGeneric(this, handler, searchQuery, null, nextHash);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    EditText etSearchBox;
    
    public void onClickSearch(View view) {
        hideKeyboard(etSearchBox);
        // Takes the query from the box again, so text in the box wins over the field.
        searchQuery = etSearchBox.getText().toString();
        
        // Clears the inherited list first so results of the previous query are not mixed with the
        // new ones.
        resetAuctions();
        getAuctionsFromServer();
    }
}

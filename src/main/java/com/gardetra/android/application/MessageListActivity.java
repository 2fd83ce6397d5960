/*
 * Shows the user's message inbox as a paged, pull-to-refresh list of conversations.
 * getMessagesFromServer asks the REST client for a page using the nextHash cursor. The result
 * handler stores the paging counters, and a ParseMessages task turns the JSON array into
 * ConversationData objects off the main thread, appending each one on the main thread and
 * rebuilding the row model for the adapter. While more pages remain, a scroll listener fetches the
 * next page near the end of the list, and a failed page is retried only after the user
 * touch-scrolls again. An opened conversation comes back as a result that replaces the listed item
 * and adjusts the unread count returned on Back.
 */
package com.gardetra.android.application;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.GardetraBaseAdapter;
import com.gardetra.android.adapter.MessageListAdapter;
import com.gardetra.android.fix.GardetraListView;
import com.gardetra.android.fix.GardetraSwipeRefreshLayout;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraJSONParser;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.model.ConversationData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListActivity extends GardetraBaseActivity {
    private static final String TAG = "MessageListActivity";

    /**
     * Row kinds: one row per conversation, a trailing loading row while more pages exist, or a
     * single no-results row that replaces all others.
     */
    public static enum TableCellViewType {
        VIEW_TYPE_MESSAGE,
        VIEW_TYPE_LOADING,
        VIEW_TYPE_NO_RESULTS
    }

    /**
     * One row of tableviewModel; for message rows, model holds "index", the decimal position of
     * the conversation in conversationItems, while the other row types leave model null.
     */
    static public class TableCellViewItem {
        public TableCellViewType type;
        public Map<String, String> model;
    }

    /**
     * Rebuilt as a new list by each createViewModel call; set to null only when conversationItems
     * is null.
     */
    public ArrayList<TableCellViewItem> tableviewModel;
    /**
     * Conversations in display order, appended one at a time as a page is parsed and cleared when
     * a first page (prevTotal 0) arrives.
     */
    public ArrayList<ConversationData> conversationItems = new ArrayList<ConversationData>();

    // for ListView
    GardetraListView list;
    GardetraBaseAdapter adapter;
    ParseMessages task;
    GardetraSwipeRefreshLayout mSwipeRefreshLayout;

    int unreadCount;
    int prevTotal;
    int nextTotal;
    /**
     * Paging cursor sent with each request; null asks for the first page, and handleSuccess
     * replaces it with the cursor for the following page.
     */
    JSONObject nextHash;

    /**
     * Counts outstanding showLoadingSpinner calls, so the spinner stays up until every show has
     * been matched by a hide.
     */
    int pbCounter = 0;
    /**
     * Set by a touch scroll and cleared after a page request, so a failed page is retried only
     * after a fresh user scroll.
     */
    boolean userScrolled = false;
    boolean pageFailed = false;
    /**
     * Set by handleSuccess and checked in handleFinish to tell an answered request from a failed
     * one.
     */
    boolean pageAnswered = false;

    void cancelMessagesRequest() {
        GardetraRestClient.cancelRequest(this);
    }

    void cancelMessagesParsing() {
        if (task != null) task.cancel(true);
    }

    /**
     * Stops any request and parsing in flight, detaches the paging listener and clears the cursor
     * and totals, so the next getMessagesFromServer starts again from the first page.
     */
    void resetMessages() {
        cancelMessagesRequest();
        cancelMessagesParsing();

        if (list != null) list.setOnScrollListener(null);
        nextHash = null;
        nextTotal = prevTotal = 0;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("unreadCount", unreadCount);
        outState.putInt("nextTotal", nextTotal);
        outState.putInt("prevTotal", prevTotal);
        // A null cursor is stored as an empty string; restoreInstanceState turns a string that
        // does not parse back into null.
        outState.putString("nextHash", nextHash != null ? nextHash.toString() : "");
    }

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);

        // Each default is the current field value, so a missing key leaves that field unchanged.
        unreadCount = savedInstanceState.getInt("unreadCount", unreadCount);
        prevTotal = savedInstanceState.getInt("prevTotal", prevTotal);
        nextTotal = savedInstanceState.getInt("nextTotal", nextTotal);

        try {
            nextHash = new JSONObject(savedInstanceState.getString("nextHash"));
        }
        catch (JSONException e) {
            e.printStackTrace();
            nextHash = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the inflated layout there is nothing to show, so the activity closes; the view
        // goes in at index 0 of the drawer.
        View view = inflateSafely(TAG, R.layout.list_results_with_progressbar, null);
        if (view == null) {
            finish();
            return;
        }
        drawer.addView(view ,0);

        adapter = new MessageListAdapter(this);
        list = (GardetraListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setOnItemClickListener(itemClickListener);

        mSwipeRefreshLayout = (GardetraSwipeRefreshLayout)findViewById(R.id.container);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.bright_blue),
                getResources().getColor(R.color.light_orange));
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The reset and refetch run after 500 ms; because the reset clears the
                        // cursor, the server answers with a first page and handleSuccess clears
                        // the old items before parsing.
                        mSwipeRefreshLayout.setRefreshing(true);
                        (new Handler()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                resetMessages();
                                getMessagesFromServer();
                            }
                        }, 500);
                    }
                }
        );

        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);

            View noResult = findViewById(R.id.no_result);
            if (conversationItems.size() > 0) {
                noResult.setVisibility(View.GONE);
            }

            // Fetch the first page again, since the listed conversations were not kept.
            resetMessages();
            getMessagesFromServer();
        }
        else {
            // Bundle from intent.
            Bundle bundle = getIntent().getExtras();
            // Only a launch from an intent carries the starting unread count; a restored activity
            // takes it from the saved state instead.
            if (bundle != null) {
                unreadCount = bundle.getInt("unreadCount", 0);
            }

            View noResult = findViewById(R.id.no_result);
            if (noResult != null) noResult.setVisibility(View.GONE);

            // Fetch details from server.
            getMessagesFromServer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Rebuilds the rows on every resume, so they reflect the current no-results visibility and
        // item list.
        createViewModel();
    }

    @Override
    protected void onStart() {
        super.onStart();

        View rootView = findViewById(R.id.root_view);
        if (rootView != null) {
            rootView.setBackgroundResource(0);
            rootView.setBackgroundColor(getResources().getColor(R.color.white));
        }
    }

    @Override

    protected void onDestroy() {
        // Cancels the pending request and parsing task and detaches the scroll listener before the
        // adapter is released.
        resetMessages();
        if (list != null) list.setAdapter(null);
        super.onDestroy();

    }

    @Override
    public void onBackPressed() {
        // Hands the current unread count back to the caller, including any decrements from
        // conversations read meanwhile.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("unreadCount", unreadCount);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onAfterActivityResult(int requestCode, int resultCode, Intent data) {
        // Message Item Activity.
        if (requestCode == 502) {
            // Request code 502 matches the one used when a conversation is opened from the list.
            if (resultCode == RESULT_OK && data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    ConversationData messageData = (ConversationData) bundle.getParcelable("message");
                    if (messageData != null) {
                        for (int i=0;i<conversationItems.size();i++) {
                            ConversationData candidateData = conversationItems.get(i);
                            // Conversations are matched by conversationId; only the first match is
                            // replaced.
                            if (candidateData.conversationId == messageData.conversationId) {
                                if (!candidateData.isRead && messageData.isRead) {
                                    // The count drops only when an unread item comes back read,
                                    // e.g. 3 becomes 2, and it never goes below 0.
                                    unreadCount = Math.max(unreadCount-1,0);
                                }
                                conversationItems.set(i, messageData);
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions at or beyond the item count, such as the trailing loading row at index
            // size(), open nothing.
            if (conversationItems != null && (position >= 0) && (position < conversationItems.size())) {
                Intent intent = new Intent(MessageListActivity.this, MessageItemActivity.class);
                intent.putExtra("messageId", conversationItems.get(position).conversationId);
                startActivityForResult(intent, 502);
            }
        }
    };

    public void createViewModel() {
        if (conversationItems == null) {
            tableviewModel = null;
            if (adapter != null) adapter.notifyDataSetChanged();
            return;
        }

        ArrayList<TableCellViewItem> newItems = new ArrayList<TableCellViewItem>();
        View noResult = findViewById(R.id.no_result);

        // While the no-results view is visible, the model holds only that one row, whatever
        // conversationItems contains.
        if (noResult != null && noResult.getVisibility() == View.VISIBLE) {
            TableCellViewItem item = new TableCellViewItem();
            item.type = TableCellViewType.VIEW_TYPE_NO_RESULTS;
            newItems.add(item);
        }
        else {
            for (int i = 0; i < conversationItems.size(); i++) {
                TableCellViewItem item = new TableCellViewItem();
                item.type = TableCellViewType.VIEW_TYPE_MESSAGE;
                item.model = new HashMap<String, String>();
                item.model.put("index", Integer.toString(i));
                newItems.add(item);
            }

            // A loading row is added only while a cursor exists, more items remain and at least
            // one conversation is listed.
            if (nextHash != null && nextTotal != 0 && conversationItems.size()>0) {
                TableCellViewItem curItem = new TableCellViewItem();
                curItem.type = TableCellViewType.VIEW_TYPE_LOADING;
                newItems.add(curItem);
            }
        }

        tableviewModel = newItems;

        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    void showLoadingSpinner() {
        pbCounter = pbCounter + 1;
        // Any positive count shows the spinner, so nested shows need the same number of hides.
        if (pbCounter > 0) {
            ProgressBar pb =  (ProgressBar)  findViewById(R.id.loading);
            if (pb != null) pb.setVisibility(View.VISIBLE);
        }
    }

    void hideLoadingSpinner() {
        pbCounter = pbCounter - 1;
        // The count is clamped at 0, so an extra hide cannot leave it negative and keep a later
        // show from displaying the spinner.
        if (pbCounter <= 0) {
            pbCounter = 0;
            ProgressBar pb =  (ProgressBar)  findViewById(R.id.loading);
            if (pb != null) pb.setVisibility(View.GONE);
        }
    }

    /**
     * Drops the oldest conversations from the front: with 40 or more it removes half, e.g. 50
     * leaves 25; from 11 to 39 it keeps the last 10, e.g. 25 leaves 10; with 10 or fewer nothing
     * changes. Clearing the subList removes those entries from conversationItems itself.
     */
    public void PurgeMessageItems() {
        if (conversationItems != null) {
            int count = conversationItems.size();
            if (count >= 40) {
                List<ConversationData> subItems = conversationItems.subList(0, count/2);
                subItems.clear();
                createViewModel();
            }
            else
            if (count > 10) {
                List<ConversationData> subItems = conversationItems.subList(0, count-10);
                subItems.clear();
                createViewModel();
            }
        }
    }

    private class ParseMessages extends AsyncTask<JSONArray, ConversationData, Integer> {
        @Override
        protected void onPreExecute() {
            // Shows the spinner only for a first page; later pages rely on the loading row
            // instead.
            if (0 == prevTotal) {
                showLoadingSpinner();
            }
        }

        @Override
        protected Integer doInBackground(JSONArray... params) {
            int objsProcessed = 0;
            for (JSONArray jsonMessages : params) {
                // Cancellation is checked between arrays and before each object, so a reset stops
                // parsing within one item.
                if (isCancelled()) break;
                for (int i = 0; (i < jsonMessages.length()) && (!isCancelled()); i++) {
                    JSONObject jsonData = jsonMessages.optJSONObject(i);
                    // Entries that are not JSON objects are skipped and not counted.
                    if (null == jsonData) continue;

                    ConversationData conversationData = GardetraJSONParser.getGardetraObject(jsonData, null, ConversationData.class);
                    if (isCancelled()) break;

                    // Each conversation goes to the main thread on its own, so rows appear as soon
                    // as they are parsed, in server order.
                    publishProgress(conversationData);
                    objsProcessed++;
                }
            }

            return Integer.valueOf(objsProcessed);
        }

        @Override
        protected void onProgressUpdate(ConversationData... progress) {
            // Runs on the main thread, the only place conversationItems grows, and rebuilds all
            // rows after each added item.
            conversationItems.add(progress[0]);
            createViewModel();
        }

        @Override
        protected void onPostExecute(Integer result) {
            hideLoadingSpinner();
            // Reattaches the paging listener only while the server reports more items, so the
            // final page leaves it detached.
            if (list != null) list.setOnScrollListener(nextTotal > 0 ? absListScrollListener : null);
        }

        @Override
        protected void onCancelled(Integer result) {
            // A cancelled parse still hides the spinner, keeping the spinner counter from staying
            // raised.
            hideLoadingSpinner();
        }
    }

    AbsListView.OnScrollListener absListScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

            // An empty list reports all zeros, and that callback must not count as reaching the
            // end.
            if (firstVisibleItem == 0 && visibleItemCount == 0 && totalItemCount ==0) return;
            if (firstVisibleItem + visibleItemCount >= totalItemCount - 5) {
                // Paginate when the last visible row is within five rows of the end, e.g. rows 14
                // to 19 visible out of 24 (14 + 6 = 20 >= 19). The listener is detached first so
                // repeated scroll callbacks cannot start a second request; onPostExecute
                // reattaches it once the page is parsed and more pages remain, and a failed
                // request reattaches it so that a later user scroll tries again.
                if ( nextTotal > 0 && (!pageFailed || userScrolled) ) {
                    view.setOnScrollListener(null);
                    pageFailed = false;
                    getMessagesFromServer();
                    // Clearing this after the request means a failure of that request needs a new
                    // touch scroll before it is retried.
                    userScrolled = false;
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Only a finger-driven scroll counts as a user scroll; flings and programmatic scrolls
            // do not set the flag.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                userScrolled = true;
            }
        }
    };

    /**
     * Requests the page named by nextHash, or the first page when it is null; an exception thrown
     * while starting the request is printed and no request runs.
     */
    void getMessagesFromServer() {
        try {
            GardetraRestClient.getUserMessageInbox(this, handler, nextHash);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    GardetraRestClient.MessageListResultHandler handler = new GardetraRestClient.MessageListResultHandler(){
        @Override
        public void handleStart() {
            pageAnswered = false;
            // The spinner shows only for a first request; a pull-to-refresh already shows its own
            // indicator.
            if (prevTotal == 0 && nextHash == null && !mSwipeRefreshLayout.isRefreshing()) {
                showLoadingSpinner();
            }
        }

        @Override
        public void handleFinish() {
            // Both indicators are cleared whether the request succeeded or failed.
            mSwipeRefreshLayout.setRefreshing(false);
            hideLoadingSpinner();
            // The client reports a failed page only by finishing without an answer.
            if (!pageAnswered && list != null && nextTotal > 0) {
                // A failed page marks pageFailed and restores the listener, so the scroll listener
                // waits for a touch scroll before asking again.
                pageFailed = true;
                list.setOnScrollListener(absListScrollListener);
            }
        }

        @Override
        public void handleFailure(String errorMessage) {
            // The error is shown to the user; recovery is left to handleFinish.
            GardetraUtils.showErrorMessage(MessageListActivity.this, errorMessage);
        }

        @Override
        public void handleSuccess(int totalUnreadMessages, JSONArray jsonMessages, int currentTotal, int nextTotal, int prevTotal, JSONObject nextHash) {
            // The parameters shadow the fields of the same names, so each field is set through
            // MessageListActivity.this.
            pageAnswered = true;
            MessageListActivity.this.unreadCount = totalUnreadMessages;
            MessageListActivity.this.nextTotal = nextTotal;
            MessageListActivity.this.prevTotal = prevTotal;
            MessageListActivity.this.nextHash = nextHash;

            mSwipeRefreshLayout.setRefreshing(false);

            View noResult = findViewById(R.id.no_result);
            if (jsonMessages == null ||  jsonMessages.length() == 0) {
                // An empty answer changes the list only when nothing is listed yet; an empty later
                // page keeps the existing items.
                if (conversationItems.size() == 0) {
                    if (noResult != null) noResult.setVisibility(View.VISIBLE);
                    conversationItems.clear();
                    createViewModel();
                    // Clearing the cursor and totals here keeps a loading row from appearing and
                    // stops any further paging.
                    MessageListActivity.this.nextHash = null;
                    MessageListActivity.this.prevTotal = MessageListActivity.this.nextTotal = 0;
                }
            }
            else {
                if (noResult != null) noResult.setVisibility(View.GONE);
                // A prevTotal of 0 marks a first page, e.g. after a refresh, so the old
                // conversations are dropped before the new ones are appended.
                if (MessageListActivity.this.prevTotal == 0) {
                    conversationItems.clear();
                    createViewModel();
                }
                // Each answered page gets its own task, and the field keeps the latest one for
                // cancellation.
                task = new ParseMessages();
                task.execute(jsonMessages);
            }
        }
    };
}

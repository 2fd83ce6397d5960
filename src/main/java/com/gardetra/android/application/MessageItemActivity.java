/*
 * Shows one message thread, tied either to a user conversation or to an auction, and loads it page
 * by page through GardetraRestClient. onResume starts loading through getMessagesFromServer. The
 * result handlers fill auction, conversation and messageItems, and each change calls
 * createViewModel, which rebuilds tableviewModel for the adapter. More pages load when the scroll
 * listener sees the list end, using the nextHash cursor and nextTotal count from the previous
 * page; the listener is detached while a request runs. A sent reply resets the thread and reloads
 * it from the first page, and loaded messages plus paging state survive through the saved-instance
 * bundle.
 */
package com.gardetra.android.application;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.GardetraBaseAdapter;
import com.gardetra.android.adapter.MessageItemAdapter;
import com.gardetra.android.fix.GardetraListView;
import com.gardetra.android.manager.GardetraClockManager;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.model.ActivityData;
import com.gardetra.api.model.ActivityShippingLabelPurchasedData;
import com.gardetra.api.model.AuctionSearchData;
import com.gardetra.api.model.ConversationData;
import com.gardetra.api.model.GenericMessageData;
import com.gardetra.api.model.MessageData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageItemActivity extends LabelUtilActivity {
    private static final String TAG = "MessageListActivity";
    /**
     * Rows the adapter renders, rebuilt whole by createViewModel; set to null when neither a
     * conversation nor an auction is known.
     */
    public ArrayList<MessageItemActivity.TableCellViewItem> tableviewModel;
    GardetraBaseAdapter adapter;
    public AuctionSearchData auction;
    ConversationData conversation;
    GardetraListView list;
    private Menu menu;
    /**
     * Paging cursor returned with each page and passed back to fetch the next one; null means the
     * next fetch starts from the first page.
     */
    JSONObject nextHash;
    /**
     * Messages the server reports as still available after the last page; a positive value keeps
     * paging enabled.
     */
    int nextTotal;
    public ArrayList<GenericMessageData> messageItems = null;
    /**
     * Ids of ActivityData items the user expanded; createViewModel reads it to set each row's
     * isExpanded flag.
     */
    public HashSet<Integer> expandedActivities = null;
    int otherUserId = 0;
    int messageId = 0;
    int auctionId = 0;
    /**
     * Clock time of the last full reload, compared in onResume to decide whether to fetch again.
     */
    long lastMessageRefreshTime = 0L;
    ProgressBar progress;
    /**
     * Number of outstanding spinner requests, so overlapping loads share one progress bar.
     */
    int pbCounter = 0;
    /**
     * userScrolled records a touch scroll since the last page request; pageFailed marks a page
     * request that finished without results; pageAnswered is cleared when a page request starts
     * and set when its results arrive.
     */
    boolean userScrolled = false;
    boolean pageFailed = false;
    boolean pageAnswered = false;
    /**
     * Requests the next page when the list nears its end, at most one request at a time.
     */
    AbsListView.OnScrollListener absListScrollListener = new AbsListView.OnScrollListener() {
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Skips a callback whose three counts are all zero.
            if ((firstVisibleItem != 0) || (visibleItemCount != 0) || (totalItemCount != 0)) {
                // load the next page when close to the end of the list
                if (firstVisibleItem + visibleItemCount < totalItemCount - 5) {
                    // Example: with 30 items and 8 visible, a first visible position of 16 gives
                    // 24, below 25, and returns; position 17 gives 25 and goes on to load.
                    return;
                }
                // Zero or less means the last page is already loaded.
                if (nextTotal <= 0) {
                    return;
                }
                // After a failed page, wait for the user to scroll before asking again.
                if (pageFailed && !userScrolled) {
                    return;
                }
                // The listener is detached before the request so later scroll events cannot fire
                // duplicate page requests. The results handler reattaches it while more pages
                // remain, and handleFinish reattaches it after a failed page.
                view.setOnScrollListener(null);
                // Cleared so that handleFinish can judge this new request on its own outcome.
                pageFailed = false;
                try {
                    // A known conversation is paged by conversation id; otherwise the thread is
                    // paged by auction id.
                    if (MessageItemActivity.this.conversation != null) {
                        GardetraRestClient.getUserConversationMessages(MessageItemActivity.this, MessageItemActivity.this.conversationResultsHandler, MessageItemActivity.this.conversation.conversationId, MessageItemActivity.this.nextHash);
                    } else {
                        GardetraRestClient.getAuctionConversationMessages(MessageItemActivity.this, MessageItemActivity.this.conversationResultsHandler, MessageItemActivity.this.auction.auctionId, MessageItemActivity.this.nextHash);
                    }
                    MessageItemActivity.this.userScrolled = false;
                    return;
                } catch (Exception localException) {
                    localException.printStackTrace();
                }
            }
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Value 1 is AbsListView.SCROLL_STATE_TOUCH_SCROLL, so only finger-driven scrolling
            // lets a failed page be asked for again.
            if (scrollState == 1) {
                userScrolled = true;
            }
        }
    };
    /**
     * Receives auction details; a success rebuilds the rows so the loading-text header becomes the
     * auction header.
     */
    GardetraRestClient.AuctionResultHandler auctionHandler = new GardetraRestClient.AuctionResultHandler() {
        @Override
        public void handleStart() {
            MessageItemActivity.this.showLoadingSpinner();
        }

        @Override
        public void handleFinish() {
            MessageItemActivity.this.hideLoadingSpinner();
        }

        @Override
        public void handleSuccess(AuctionSearchData value, String message) {
            if (value != null) {
                MessageItemActivity.this.auction = value;
                MessageItemActivity.this.createViewModel();
            }
        }

        @Override
        public void handleFailure(String message) {
            GardetraUtils.showErrorMessage(MessageItemActivity.this, message);
        }
    };
    /**
     * Receives each page of messages and keeps the paging fields and the scroll listener in step
     * with what the server reports.
     */
    GardetraRestClient.ConversationMessagesResultHandler conversationResultsHandler = new GardetraRestClient.ConversationMessagesResultHandler() {
        @Override
        public void handleStart() {
            pageAnswered = false;
            // The spinner shows only for the first page; later pages rely on the trailing loading
            // row. handleFinish still hides, and the zero clamp in hideLoadingSpinner absorbs the
            // unmatched hide.
            if ((prevTotal == 0) && (nextHash == null)) {
                showLoadingSpinner();
            }
        }

        @Override
        public void handleFinish() {
            hideLoadingSpinner();
            // The client reports a failed page only by finishing without an answer.
            if (!pageAnswered && list != null && nextTotal > 0) {
                pageFailed = true;
                list.setOnScrollListener(absListScrollListener);
            }
        }

        @Override
        public void handleSuccess(GenericMessageData[] messages, int total, int nextTotalParam, int prevTotalParam, JSONObject nextHashParam) {
            pageAnswered = true;
            // The cursor and counts are stored before rebuilding, so createViewModel decides the
            // trailing loading row from this page's values.
            MessageItemActivity.this.nextTotal = nextTotalParam;
            MessageItemActivity.this.prevTotal = prevTotalParam;
            MessageItemActivity.this.nextHash = nextHashParam;
            // A prevTotal of zero marks the first page, so earlier items and expansions are
            // dropped before appending and a reload does not duplicate messages.
            if (prevTotal == 0) {
                messageItems.clear();
                expandedActivities.clear();
                createViewModel();
            }
            // An empty page only rebuilds the rows and does not touch the scroll listener.
            if (messages.length == 0) {
                createViewModel();
                return;
            } else {
                messageItems.addAll(new ArrayList<GenericMessageData>(Arrays.asList(messages)));
                if (list != null) {
                    // Reattached only while more pages remain; null stops paging once the last
                    // page has arrived.
                    list.setOnScrollListener(nextTotal > 0 ? absListScrollListener : null);
                }
                createViewModel();
            }
        }
    };
    GardetraRestClient.UnreadMsgHandler unreadMessageHandler = new GardetraRestClient.UnreadMsgHandler() {
        @Override
        public void handleSuccess(int id) {
            // Updates the local copy so a later conversation load skips marking it read again.
            MessageItemActivity.this.conversation.isRead = true;
        }
    };
    GardetraRestClient.MessageResultHandler sendMessageHandler = new GardetraRestClient.MessageResultHandler() {
        @Override
        public void handleSuccess(final MessageData value) {
            if (value != null) {
                // After a send succeeds, loaded messages and paging state are dropped and the
                // thread reloads by the returned conversation id; passing auction id 0 forces the
                // conversation path, so a first message about an auction moves the screen onto its
                // new conversation.
                MessageItemActivity.this.resetMessages();
                MessageItemActivity.this.getMessagesFromServer(value.conversationId, 0);
                MessageItemActivity.this.createViewModel();
            }
        }

        @Override
        public void handleFailure(String message) {
            GardetraUtils.showErrorMessage(MessageItemActivity.this, message);
        }
    };
    /**
     * Receives the conversation header and chains the remaining loads from it.
     */
    GardetraRestClient.ConversationResultHandler conversationHandler = new GardetraRestClient.ConversationResultHandler() {
        @Override
        public void handleStart() {
            MessageItemActivity.this.showLoadingSpinner();
        }

        @Override
        public void handleFinish() {
            MessageItemActivity.this.hideLoadingSpinner();
        }

        @Override
        public void handleSuccess(ConversationData value) {
            if (value != null) {
                conversation = value;
                // Invalidated so onPrepareOptionsMenu re-evaluates the reply item against the new
                // messageable flag.
                if (menu != null)
                    invalidateOptionsMenuCompatible();
                try {
                    // The auction is fetched only when the conversation belongs to one and it is
                    // not already held.
                    if (conversation.auctionId > 0 && auction == null)
                        GardetraRestClient.getAuction(MessageItemActivity.this, MessageItemActivity.this.auctionHandler, conversation.auctionId);
                    if (!conversation.isRead)
                        GardetraRestClient.markConversationRead(MessageItemActivity.this, MessageItemActivity.this.unreadMessageHandler, conversation.conversationId);
                    // With nextHash null, as onResume and resetMessages leave it, this fetches the
                    // first page.
                    GardetraRestClient.getUserConversationMessages(MessageItemActivity.this, MessageItemActivity.this.conversationResultsHandler, conversation.conversationId, nextHash);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A null conversation result shows a status toast instead of loading anything.
                GardetraUtils.showLongStatus(MessageItemActivity.this, "Message Sent");
            }
        }
    };
    /**
     * Messages before the current page as reported by the server; zero marks the first page and
     * makes the page handler clear the list.
     */
    int prevTotal;

    public MessageItemActivity() {
        // Collections are created here so handlers and createViewModel can use them before any
        // state is restored.
        messageItems = new ArrayList<GenericMessageData>();
        expandedActivities = new HashSet<Integer>();
    }

    void cancelMessagesRequest() {
        GardetraRestClient.cancelRequest(this);
    }

    void resetMessages() {
        // Pending requests are cancelled first so a late page cannot append to the list being
        // cleared.
        cancelMessagesRequest();
        if (list != null)
            list.setOnScrollListener(null);
        if (messageItems != null)
            messageItems.clear();
        if (expandedActivities != null)
            expandedActivities.clear();
        // Clearing the cursor and prevTotal makes the next page response count as a first page.
        nextHash = null;
        prevTotal = 0;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable("auction", auction);
        savedInstanceState.putParcelableArrayList("messageItems", messageItems);
        savedInstanceState.putInt("nextTotal", nextTotal);
        savedInstanceState.putInt("prevTotal", prevTotal);
        // The cursor is stored as its JSON text, with an empty string when there is none.
        savedInstanceState.putString("nextHash", nextHash != null ? nextHash.toString() : "");
        savedInstanceState.putParcelable("conversation", conversation);
        savedInstanceState.putInt("otherUserId", otherUserId);
        savedInstanceState.putLong("lastMessageRefreshTime", lastMessageRefreshTime);
        // The set is copied into an Integer list, the form Bundle.putIntegerArrayList accepts.
        savedInstanceState.putIntegerArrayList("expandedActivities", new ArrayList<Integer>(Arrays.asList(expandedActivities.toArray(new Integer[] {}))));		
    }

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);

        prevTotal = savedInstanceState.getInt("prevTotal", prevTotal);
        nextTotal = savedInstanceState.getInt("nextTotal", nextTotal);
        try {
            // If the saved text fails to parse, the cursor is cleared and paging restarts from the
            // first page.
            nextHash = new JSONObject(savedInstanceState.getString("nextHash"));
        } catch (JSONException e) {
            e.printStackTrace();
            nextHash = null;
        }
        auction = savedInstanceState.getParcelable("auction");
        // Replaces the list built in the constructor with the restored one.
        messageItems = savedInstanceState.getParcelableArrayList("messageItems");
        conversation = savedInstanceState.getParcelable("conversation");
        otherUserId = savedInstanceState.getInt("otherUserId", otherUserId);
        lastMessageRefreshTime = savedInstanceState.getLong("lastMessageRefreshTime");
        ArrayList<Integer> activities = savedInstanceState.getIntegerArrayList("expandedActivities");
        expandedActivities = new HashSet<Integer>();
        expandedActivities.addAll(activities);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the layout cannot be inflated the activity closes instead of running without a list.
        View v = this.inflateSafely(TAG, R.layout.generic_list_layout, null);
        if (v == null) {
            this.finish();
            return;
        }

        drawer.addView(v, 0);

        tableviewModel = new ArrayList<MessageItemActivity.TableCellViewItem>();
        adapter = new MessageItemAdapter(this);
        list = (GardetraListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setDivider(null);
        progress = (ProgressBar) findViewById(R.id.loading);

        // Saved state takes priority over the launching intent's extras.
        if (savedInstanceState != null)
            restoreInstanceState(savedInstanceState);
        else {
            Bundle e = getIntent().getExtras();
            if (e != null) {
                messageId = e.getInt("messageId");
                auctionId = e.getInt("auctionId");
                otherUserId = e.getInt("otherUserId");
            }
        }

        // A restore does not set the ids directly, so they are derived from the restored auction
        // and conversation.
        if (auctionId == 0 && auction != null)
            auctionId = auction.auctionId;
        if (messageId == 0 && conversation != null)
            messageId = conversation.conversationId;
        // With neither id there is nothing to load, so the activity closes.
        if (messageId == 0 && auctionId == 0) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        // Clears any background resource on the root view and paints it white.
        super.onStart();
        View v;
        v = findViewById(R.id.root_view);

        if (v != null) {
            v.setBackgroundResource(0);
            v.setBackgroundColor(getResources().getColor(R.color.white));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.createViewModel();

        long now = GardetraClockManager.getInstance().currentTimeMillis();
        // 600000 ms is ten minutes. Since lastMessageRefreshTime starts at 0, the first resume
        // always reloads; after that a return within ten minutes keeps the loaded messages.
        if (now - lastMessageRefreshTime > 600000) {
            lastMessageRefreshTime = now;
            nextHash = null; // reload from the first page
            prevTotal = 0;
            // A nonzero messageId takes the conversation path and the auction id is ignored.
            getMessagesFromServer(messageId, auctionId);
        }
    }

    @Override
    protected void onDestroy() {
        // Requests tied to this activity are cancelled so their handlers do not touch a destroyed
        // screen.
        GardetraRestClient.cancelRequest(this);
        if (list != null)
            list.setAdapter(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Returns the current conversation, with any read flag set here, to the calling activity.
        Intent data = new Intent();
        data.putExtra("message", conversation);
        this.setResult(RESULT_OK, data);
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Reply is shown only for a conversation marked messageable; search is always hidden on
        // this screen.
        if (super.onPrepareOptionsMenu(menu)) {
            if (conversation != null)
                this.setActionBarItemVisibility(menu, R.id.menu_reply, conversation.messageable);
            else
                this.setActionBarItemVisibility(menu, R.id.menu_reply, false);
            this.setActionBarItemVisibility(menu, R.id.menu_search, false);
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Kept so conversationHandler knows a menu exists before invalidating it.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_reply)
            replyMessage();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds rows in order: for auction threads an auction header or a loading-text placeholder
     * plus a separator, then one row per message, then a loading row while pages remain.
     */
    public void createViewModel() {
        if (conversation == null && auction == null) {
            tableviewModel = null;
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }
        ArrayList<TableCellViewItem> newmodel = new ArrayList<TableCellViewItem>();

        // Header rows appear when either the conversation or the held auction carries an auction
        // id.
        if ((conversation != null && conversation.auctionId > 0) || (auction != null && auction.auctionId > 0)) {
            // auction view
            TableCellViewItem a = null;
            if (this.auction != null) {
                a = new TableCellViewItem();
                a.type = TableCellViewType.VIEW_TYPE_AUCTION;
                newmodel.add(a);
            } else {
                a = new TableCellViewItem();
                a.type = TableCellViewType.VIEW_TYPE_LOADING_TEXT;
                a.model = new HashMap<String, String>();
                a.model.put("text", "Loading auction data...");
                newmodel.add(a);
            }

            a = new TableCellViewItem();
            a.type = TableCellViewType.VIEW_TYPE_SEPARATOR;
            newmodel.add(a);
        }

        // When the user id is zero or less, every message row is typed as from another user.
        int userId = GardetraUserManager.getInstance().UserId();
        /* for messageItems */
        for (int i = 0; i < messageItems.size(); i++) {
            GenericMessageData act = messageItems.get(i);
            TableCellViewItem item = new TableCellViewItem();
            item.model = new HashMap<String, String>();
            // The row's position in messageItems is stored as text, because the model map holds
            // only strings.
            item.model.put("index", Integer.toString(i));
            if (act.object instanceof MessageData) {
                if (userId > 0 && ((MessageData) act.object).messagerId == userId)
                    item.type = TableCellViewType.VIEW_TYPE_ACTIVITY_SELF;
                else
                    item.type = TableCellViewType.VIEW_TYPE_ACTIVITY_OTHER;
                item.model.put("isExpanded", "false");
            } else if (act.object instanceof ActivityData) {
                if (userId > 0 && ((ActivityData) act.object).userId == userId)
                    item.type = TableCellViewType.VIEW_TYPE_ACTIVITY_SELF;
                else
                    item.type = TableCellViewType.VIEW_TYPE_ACTIVITY_OTHER;
                TableCellViewItem ti = item;
                if (expandedActivities.contains(((ActivityData) act.object).id))
                    ti.model.put("isExpanded", "true");
                else
                    ti.model.put("isExpanded", "false");
            } else if (act.object instanceof ActivityShippingLabelPurchasedData) {
                item.type = TableCellViewType.VIEW_TYPE_ACTIVITY_SHIPPING_LABEL;
                // A label row is expandable only when it has a confirmation number.
                if (((ActivityShippingLabelPurchasedData) act.object).mConfirmationNumber == null) {
                    item.model.put("isExpandable", "false");
                } else {
                    item.model.put("isExpandable", "true");
                }
                // The inherited label URL is overwritten for each label row, so it ends up holding
                // the last label in list order.
                mLabelPdfUrl = ((ActivityShippingLabelPurchasedData) act.object).mPdfUrl;
            }
            newmodel.add(item);
        }

        // The trailing loading row needs a cursor, remaining messages and at least one loaded
        // item.
        if (nextHash != null && nextTotal != 0 && messageItems.size() > 0) {
            TableCellViewItem a = new TableCellViewItem();
            a.type = TableCellViewType.VIEW_TYPE_LOADING;
            newmodel.add(a);
        }

        tableviewModel = newmodel;
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Adds the activity's id to the expanded set and rebuilds, so its row gets isExpanded set to
     * true.
     */
    public void toggleActivity(ActivityData a) {
        if (expandedActivities != null)
            expandedActivities.add(a.id);
        this.createViewModel();
    }

    /**
     * Drops the oldest loaded items from the front of the list to bound memory. Example: 50 items
     * lose the first 25 and 25 remain; 30 items lose 20 and 10 remain; 10 or fewer stay unchanged.
     */
    public void PurgeMessageItems() {
        if (messageItems == null) {
            return;
        }
        int n = messageItems.size();
        if (n >= 40) {
            messageItems.subList(0, n / 2).clear();
            this.createViewModel();
            return;
        }
        if (n > 10) {
            messageItems.subList(0, n - 10).clear();
            this.createViewModel();
        }
    }

    public void viewAuction() {
        // Opens the auction screen only once auction details are loaded.
        if (this.auction != null) {
            Intent e = new Intent(this, PostAuctionItemActivity.class);
            e.putExtra("auction", this.auction);
            startActivity(e);
        }
    }

    public void viewUserProfile(String userName, int userId) {
        // Profiles open only for a non-empty user name.
        if (userName == null || userName.length() <= 0) {
            return;
        }
        Intent e = new Intent(this, UserProfileActivity.class);
        e.putExtra("login", userName);
        e.putExtra("userId", userId);
        startActivity(e);
    }

    /**
     * Opens a text dialog and sends its trimmed text as a reply; does nothing unless the user is
     * logged in.
     */
    public void replyMessage() {
        if (!GardetraUserManager.getInstance().isLoginGardetra()) {
            return;
        }
        try {
            View v = this.inflateSafely("DialogReplyMessage", R.layout.dialog_edit, null);
            final EditText et = (EditText) v.findViewById(R.id.et_input);
            et.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);
            et.setHint("Write your message...");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(v);
            builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    MessageItemActivity.this.hideKeyboard(et);
                    String msg = et.getText().toString().trim();
                    if (msg.length() > 0) {
                        try {
                            // An existing conversation is answered by conversation id with
                            // recipient 0; without one, a new message about the auction goes to
                            // otherUserId with conversation 0. With neither, nothing is sent.
                            if (conversation != null) {
                                GardetraUtils.trackEvent(MessageItemActivity.this, "ui_action", "button_press", "reply_message", 0);
                                GardetraRestClient.sendUserMessage(MessageItemActivity.this, sendMessageHandler, 0, msg, conversation.auctionId,
                                        conversation.conversationId);
                            } else if (auction != null && otherUserId > 0) {
                                GardetraRestClient.sendUserMessage(MessageItemActivity.this, sendMessageHandler, otherUserId, msg, auction.auctionId, 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        GardetraUtils.showErrorMessage(MessageItemActivity.this, "Please enter a message.");
                    }
                }
            });
            builder.setNegativeButton("Cancel", null);
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts nested starts so the bar stays up until every load ends. Example: two starts give 2,
     * the first hide leaves 1 and visible, the second gives 0 and hides it.
     */
    void showLoadingSpinner() {
        pbCounter++;
        if (pbCounter > 0) {
            ProgressBar pb = (ProgressBar) this.findViewById(R.id.loading);
            if (pb != null)
                pb.setVisibility(View.VISIBLE);
        }
    }

    void hideLoadingSpinner() {
        pbCounter--;
        if (pbCounter <= 0) {
            // Clamped so an extra hide cannot push the count negative and leave a later show
            // without effect.
            pbCounter = 0;
            ProgressBar pb = (ProgressBar) this.findViewById(R.id.loading);
            if (pb != null)
                pb.setVisibility(View.GONE);
        }
    }

    /**
     * A conversation id loads the conversation first and its handler chains the auction and
     * messages; with only an auction id, the auction and its messages are requested directly.
     */
    void getMessagesFromServer(int iconversationId, int iauctionId) {
        if (iconversationId > 0) {
            try {
                GardetraRestClient.getUserConversation(this, conversationHandler, iconversationId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (iauctionId > 0) {
            try {
                GardetraRestClient.getAuction(this, auctionHandler, iauctionId);
                GardetraRestClient.getAuctionConversationMessages(this, conversationResultsHandler, iauctionId, nextHash);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Row kinds in tableviewModel; createViewModel picks one per row.
     */
    public enum TableCellViewType {
        VIEW_TYPE_AUCTION, VIEW_TYPE_SEPARATOR, VIEW_TYPE_LOADING_TEXT, VIEW_TYPE_LOADING, VIEW_TYPE_ACTIVITY_SELF, VIEW_TYPE_ACTIVITY_OTHER, VIEW_TYPE_ACTIVITY_SHIPPING_LABEL
    }

    /**
     * One list row: its kind plus string fields such as index, isExpanded, isExpandable or text,
     * depending on that kind.
     */
    public static class TableCellViewItem {
        public MessageItemActivity.TableCellViewType type;
        public Map<String, String> model;
    }
}

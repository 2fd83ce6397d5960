/*
 * Shows an auction's comment thread as a scrolling list: an auction header row, one row per
 * comment, a row for each seller reply, and a trailing loading row while more pages remain. The
 * auction, seller profile and id come from saved state or intent extras. If the auction is still
 * missing, getAuctionFromServer, getProfileFromServer and getCommentsFromServer run in that order,
 * each started by the previous one's success. Pages arrive in commentsHandler, which appends to
 * comments and calls createViewModel to rebuild tableviewModel and notify the adapter. Like, flag
 * and hide change the comment locally at once and undo the change if the server call fails.
 */
package com.gardetra.android.application;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.CommentsAdapter;
import com.gardetra.android.adapter.GardetraBaseAdapter;
import com.gardetra.android.fix.GardetraListView;
import com.gardetra.android.manager.GardetraClockManager;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.model.AuctionSearchData;
import com.gardetra.api.model.CommentData;
import com.gardetra.api.model.UserProfileData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentsActivity extends GardetraBaseActivity {

	private static final String TAG = "CommentsActivity";

	/**
	 * Kinds of rows placed in tableviewModel.
	 */
	public enum TableCellViewType {
		VIEW_TYPE_COMMENT,
		VIEW_TYPE_COMMENT_REPLIED,
		VIEW_TYPE_SEPARATOR,
		VIEW_TYPE_LOADING,
		VIEW_TYPE_AUCTION
	};

	/**
	 * One list row; model maps permission names to "1" or "0" and "index" to the position in
	 * comments, while auction and loading rows leave model null.
	 */
	public static class TableCellViewItem {
		public TableCellViewType type;
		public Map<String, String> model;
	};

	/**
	 * Replaced wholesale by createViewModel on every change, and set to null when comments is
	 * null.
	 */
	public ArrayList<TableCellViewItem> tableviewModel;

	public ArrayList<CommentData> comments = new ArrayList<CommentData>();
	GardetraBaseAdapter adapter;
	Menu menu;
	GardetraListView list;
	ProgressBar progress;
	/**
	 * Number of spinner requests still running; the spinner is hidden only when this drops back to
	 * zero.
	 */
	int pbCounter = 0;
	int auctionId;
	// Set after a next-page request fails, so the page is asked again only once the user scrolls.
	boolean pageFailed = false;
	/**
	 * Cleared in commentsHandler.handleStart and set in handleSuccess, so handleFinish can tell a
	 * page that ended without an answer.
	 */
	boolean pageAnswered = false;

	/**
	 * Decides in handleClickAuction whether to open the auction screen before closing.
	 */
	public boolean isFromPush = false;

	UserProfileData sellerProfile;
	public AuctionSearchData auction;
	/**
	 * Paging state copied from the last page response: nextHash is the cursor for the next request
	 * (null asks for the first page), and prevTotal of 0 marks a first page, which clears the
	 * list.
	 */
	int prevTotal;
	int nextTotal;
	JSONObject nextHash;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// When the layout cannot be inflated the activity ends here, before list and progress are
		// looked up.
		View contentView = inflateSafely(TAG, R.layout.generic_list_layout, null);
		if (contentView == null) {
			finish();
			return;
		}
		drawer.addView(contentView, 0);

		tableviewModel = new ArrayList<CommentsActivity.TableCellViewItem>();
		adapter = new CommentsAdapter(this);
		list = (GardetraListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setDivider(null);

		progress = (ProgressBar) findViewById(R.id.loading);

		// Saved state takes priority over intent extras.
		if (icicle != null) {
			restoreInstanceState(icicle);
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				auction = (AuctionSearchData) extras.get("auction");
				sellerProfile = (UserProfileData) extras.get("sellerProfile");
				// getInt yields 0 when the extra is absent.
				auctionId = extras.getInt("auctionId");

				isFromPush = extras.getBoolean("isFromPush", false);

			}
		}

		// Both paths can end with no auction, for example when only auctionId was passed; it is
		// then fetched by id and the fetch chain loads the profile and comments itself.
		if (auction == null)
			getAuctionFromServer();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("sellerProfile", sellerProfile);
		outState.putParcelable("auction", auction);
		outState.putInt("auctionId", auctionId);
		outState.putInt("prevTotal", prevTotal);
		outState.putInt("nextTotal", nextTotal);
		// An empty string is stored when there is no cursor; restoring it makes the JSONObject
		// constructor throw, which is caught below.
		outState.putString("nextHash", nextHash != null ? nextHash.toString() : "");
		outState.putLong("lastCommentsRefreshTime", lastCommentsRefreshTime);
	}

	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {
		super.restoreInstanceState(savedInstanceState);
		sellerProfile = savedInstanceState.getParcelable("sellerProfile");
		auction = savedInstanceState.getParcelable("auction");
		prevTotal = savedInstanceState.getInt("prevTotal");
		nextTotal = savedInstanceState.getInt("nextTotal");
		try {
			nextHash = new JSONObject(savedInstanceState.getString("nextHash"));
		} catch (JSONException e) {
			e.printStackTrace();
			nextHash = null;
		}
		auctionId = savedInstanceState.getInt("auctionId");
		// Comments are not saved, so paging and the refresh time start over and onResume loads
		// the first page again.
		nextHash = null;
		prevTotal = 0;
		lastCommentsRefreshTime = 0l;
	}

	/**
	 * Time of the last first-page load; 0 makes the next onResume reload.
	 */
	long lastCommentsRefreshTime = 0l;

	@Override
	protected void onResume() {
		super.onResume();

		// Rebuilding first lets the current comments, or only the auction row, show before the
		// network answers.
		createViewModel();

		long now = GardetraClockManager.getInstance().currentTimeMillis();
		// 10 * 60 * 1000 is 600000 ms. A resume 9 minutes after the last load keeps the list; 11
		// minutes reloads the first page. The time is stamped only when an auction is known, so an
		// early resume does not delay the first load.
		if (now - lastCommentsRefreshTime > 10 * 60 * 1000) {
			if (auction != null) {
				lastCommentsRefreshTime = now;
				nextHash = null; // reload from the first page
				prevTotal = 0;
				getCommentsFromServer();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		View rootView = findViewById(R.id.root_view);
		if (rootView != null) {
			// The background drawable is cleared before the plain white color is set.
			rootView.setBackgroundResource(0);
			rootView.setBackgroundColor(getResources().getColor(R.color.white));
		}
	}
	
	@Override
	protected void onDestroy() {
		if (list != null)
			list.setAdapter(null);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		this.menu = menu;
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (super.onPrepareOptionsMenu(menu)) {
			// Reply is shown once at least one comment is loaded; search is always hidden on this
			// screen.
			if (comments != null && comments.size() > 0) {
				setActionBarItemVisibility(menu, R.id.menu_reply, true);
			}
			setActionBarItemVisibility(menu, R.id.menu_search, false);
			return true;
		} else
			return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Reply opens the add-comment dialog, then the item still goes to the base class.
		if (item.getItemId() == R.id.menu_reply) {
			clickToAddComment();
		}
		return super.onOptionsItemSelected(item);
	}

	public void createViewModel() {
		// A null comment list yields a null row model, and the adapter is still notified.
		if (comments == null) {
			tableviewModel = null;
			if (adapter != null)
				adapter.notifyDataSetChanged();
			return;
		}

		ArrayList<TableCellViewItem> newTableviewModel = new ArrayList<CommentsActivity.TableCellViewItem>();

		// The auction header is always the first row when the auction is known.
		if (auction != null) {
			TableCellViewItem item = new TableCellViewItem();
			item.type = TableCellViewType.VIEW_TYPE_AUCTION;
			newTableviewModel.add(item);
		}

		GardetraUserManager userManager = GardetraUserManager.getInstance();
		boolean isLogin = userManager.isLoginGardetra();
		String currentLoginUser = userManager.UserName();

		// isAuctionEnded and auction.sellerLogin are read without a null check, so comments may be
		// non-empty only while auction is set. The login checks come before
		// currentLoginUser.equals, so a logged-out user never reaches that call. Example: the
		// seller, in an open auction, on a visible comment with no reply gets canReply 1, canHide
		// 1 unless the commenter is a moderator, and canFlag 0.
		for (int i = 0; i < comments.size(); i++) {
			CommentData comment = comments.get(i);

			boolean canReply = !comment.isHidden && isLogin && !isAuctionEnded() && currentLoginUser.equals(auction.sellerLogin) && comment.reply == null;
			boolean canLike = !comment.isHidden && isLogin && !isAuctionEnded();
			boolean canShowNumLikes = !comment.isHidden;
			boolean canFlag = !comment.isHidden && isLogin && !isAuctionEnded() && !currentLoginUser.equals(auction.sellerLogin) && !comment.isCommenterModerator;
			boolean canHide = !isAuctionEnded() && isLogin && currentLoginUser.equals(auction.sellerLogin) && !comment.isCommenterModerator;

			TableCellViewItem item = new TableCellViewItem();
			item.type = TableCellViewType.VIEW_TYPE_COMMENT;
			item.model = new HashMap<String, String>();
			// A reply row stores its parent comment's index; the click methods take isReply to
			// reach comment.reply.
			item.model.put("index", ""+i);
			item.model.put("canReply", canReply ? "1" : "0");
			item.model.put("canHide", canHide ? "1" : "0");
			item.model.put("canLike", canLike ? "1" : "0");
			item.model.put("canShowNumLikes", canShowNumLikes ? "1" : "0");
			item.model.put("canFlag", canFlag ? "1" : "0");
			newTableviewModel.add(item);

			if (comment.reply != null) {

				boolean canShowReplyNumLikes = !comment.reply.isHidden;
				boolean canHideReply = !isAuctionEnded() && isLogin && currentLoginUser.equals(auction.sellerLogin) && !comment.reply.isCommenterModerator;
				boolean canFlagReply = !comment.reply.isHidden && isLogin && !isAuctionEnded() && !currentLoginUser.equals(auction.sellerLogin) && !comment.reply.isCommenterModerator;
				boolean canLikeReply = !comment.reply.isHidden && isLogin && !isAuctionEnded();

				item = new TableCellViewItem();
				item.type = TableCellViewType.VIEW_TYPE_COMMENT_REPLIED;
				item.model = new HashMap<String, String>();
				item.model.put("index", ""+i);
				// Replies can never be replied to.
				item.model.put("canReply", "0");
				item.model.put("canHide", canHideReply ? "1" : "0");
				item.model.put("canLike", canLikeReply ? "1" : "0");
				item.model.put("canShowNumLikes", canShowReplyNumLikes ? "1" : "0");
				item.model.put("canFlag", canFlagReply ? "1" : "0");
				newTableviewModel.add(item);
			}
		}

		// A loading row is added only when a cursor exists, nextTotal is non-zero and at least one
		// comment has loaded.
		if (nextHash != null && nextTotal != 0 && comments.size() > 0) {
			TableCellViewItem item = new TableCellViewItem();
			item.type = TableCellViewType.VIEW_TYPE_LOADING;
			newTableviewModel.add(item);
		}

		// The new list is built fully before being swapped in, so the model never holds half-built
		// rows.
		tableviewModel = newTableviewModel;
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Cancels this activity's running requests and detaches the scroll listener so no page load
	 * can fire, then clears comments and paging so the next getCommentsFromServer asks for the
	 * first page. The view is not rebuilt here; the caller does that.
	 */
	void resetComments() {
		GardetraRestClient.cancelRequest(this);
		if (list != null)
			list.setOnScrollListener(null);
		if (comments != null)
			comments.clear();
		nextHash = null;
		prevTotal = 0;
	}

	/**
	 * On success the auction is stored and the seller profile fetch starts. Exceptions thrown
	 * while issuing the request are only printed, which leaves the screen without comments.
	 */
	void getAuctionFromServer() {
		try {
			GardetraRestClient.getAuction(this, new GardetraRestClient.AuctionResultHandler() {

				@Override
				public void handleSuccess(AuctionSearchData auction, String nextPageHash) {
					CommentsActivity.this.auction = auction;
					getProfileFromServer();
				}

				@Override
				public void handleStart() {
					showLoadingSpinner();
				}

				@Override
				public void handleFinish() {
					hideLoadingSpinner();
				}
			}, auctionId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs auction set, since auction.sellerId is read; on success the seller profile is stored
	 * before the comments are fetched.
	 */
	void getProfileFromServer() {
		GardetraRestClient.getUserProfile(this, new GardetraRestClient.UserProfileResultHandler() {
			@Override
			public void handleSuccess(UserProfileData profile, String nextPageHash) {

				sellerProfile = profile;
				getCommentsFromServer();
			}

			@Override
			public void handleStart() {
				showLoadingSpinner();
			}

			@Override
			public void handleFinish() {
				hideLoadingSpinner();
			}
		}, auction.sellerId);
	}

	/**
	 * Passes the current cursor, so a null nextHash loads the first page and any other value loads
	 * the next one.
	 */
	void getCommentsFromServer() {
		try {
			GardetraRestClient.getAuctionComments(this, commentsHandler, auction.auctionId, nextHash);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the next page when the last visible row is within five rows of the end. Example: 30
	 * rows with rows 20 to 25 visible gives 20 + 6 = 26, which is at least 25, so a page loads.
	 * The listener removes itself before each request.
	 */
	AbsListView.OnScrollListener absListScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Any change of scroll state clears the failure flag, so the next onScroll may retry.
			pageFailed = false;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// comments are empty
			if (firstVisibleItem == 0 && visibleItemCount == 0 && totalItemCount == 0)
				return;

			// After a failed request, wait for the user to scroll before asking again
			if (pageFailed)
				return;

			if (firstVisibleItem + visibleItemCount >= totalItemCount - 5) {
				// A positive nextTotal means the server reported more comments after this page.
				if (nextTotal > 0) {
					view.setOnScrollListener(null);
					getCommentsFromServer();
				}
			}
		}
	};

	/**
	 * Receives every page of comments, whether started by onResume, the fetch chain, the scroll
	 * listener or a reload after posting.
	 */
	GardetraRestClient.CommentsResultHandler commentsHandler = new GardetraRestClient.CommentsResultHandler() {

		@Override
		public void handleSuccess(CommentData[] searchData, int totalCount, int nextTotal, int prevTotal, JSONObject nextHash) {

			pageAnswered = true;
			pageFailed = false;
			// The fields are stored before the first-page check below, which reads the new
			// prevTotal.
			CommentsActivity.this.prevTotal = prevTotal;
			CommentsActivity.this.nextTotal = nextTotal;
			CommentsActivity.this.nextHash = nextHash;

			// first page: reset comments
			if (CommentsActivity.this.prevTotal == 0) {
				CommentsActivity.this.comments.clear();
				createViewModel();
			}

			// An empty page only rebuilds the rows and leaves the scroll listener as it was.
			if (searchData.length == 0) {
				createViewModel();
				return;
			}

			CommentsActivity.this.comments.addAll(new ArrayList<CommentData>(Arrays.asList(searchData)));
			// The scroll listener is removed before each page request and restored here (or in
			// handleFinish after a failure), so at most one page load is in flight and the last
			// page stops further loads.
			if (list != null)
				list.setOnScrollListener(nextTotal > 0 ? absListScrollListener : null);

			// Reply is shown as soon as a page has at least one comment.
			if (menu != null)
				setActionBarItemVisibility(menu, R.id.menu_reply, true);

			createViewModel();
		}

		@Override
		public void handleStart() {
			pageAnswered = false;
			// The spinner is shown only for a first-page load; later pages rely on the loading
			// row. hideLoadingSpinner in handleFinish clamps the counter at zero, so a hide with
			// no matching show cannot push it below zero.
			if (CommentsActivity.this.prevTotal == 0 && CommentsActivity.this.nextHash == null)
				showLoadingSpinner();
		}

		@Override
		public void handleFinish() {
			hideLoadingSpinner();
			// The client reports a failed page only by finishing without an answer.
			if (!pageAnswered && list != null && nextHash != null && nextTotal > 0) {
				// Setting the flag before restoring the listener stops onScroll from retrying at
				// once; the next scroll state change clears it.
				pageFailed = true;
				list.setOnScrollListener(absListScrollListener);
			}
		}
	};

	/**
	 * True when the auction is closed or its end time has passed by the clock manager's time;
	 * requires auction and its endTime to be set.
	 */
	public boolean isAuctionEnded() {
		return auction.isClosed || auction.endTime.getTime() < GardetraClockManager.getInstance().currentTimeMillis();
	}

	/**
	 * The progress view is looked up on every call instead of using the progress field.
	 */
	void showLoadingSpinner() {
		pbCounter++;
		if (pbCounter > 0) {
			ProgressBar progress = (ProgressBar) findViewById(R.id.loading);
			if (progress != null) {
				progress.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The counter is clamped at zero, so extra hide calls cannot make it negative.
	 */
	void hideLoadingSpinner() {
		pbCounter--;
		if (pbCounter <= 0) {
			pbCounter = 0;
			ProgressBar progress = (ProgressBar) findViewById(R.id.loading);
			if (progress != null) {
				progress.setVisibility(View.GONE);
			}
		}
	}

	// Actions
	public void viewUserProfile(String login, final int userId) {
		// A null or empty login opens nothing.
		if (login == null || login.length() <= 0)
			return;

		Intent intent = new Intent(this, UserProfileActivity.class);
		intent.putExtra("login", login);
		intent.putExtra("userId", userId);
		startActivity(intent);
	}

	/**
	 * The like is applied locally and shown before the request. Example: likeCount 3 and liked
	 * becomes 2 and not liked; if the unlike call fails it goes back to 3 and liked. The handler
	 * keeps the comment object itself, not the index.
	 */
	public void clickLikeComment(int index, boolean isReply) {
		// With isReply true, the comment at index must already have a reply.
		final CommentData comment = isReply ? comments.get(index).reply : comments.get(index);

		if (comment.isLikedByViewer) {
			comment.likeCount--;
			comment.isLikedByViewer = false;
			createViewModel();
			GardetraRestClient.unlikeComment(this, new GardetraRestClient.DefaultResponseHandler() {

				@Override
				public void handleSuccess() {}

				@Override
				public void handleFailure(String error) {
					comment.likeCount++;
					comment.isLikedByViewer = true;
					createViewModel();
				}
			}, comment.commentId);
		} else {
			comment.likeCount++;
			comment.isLikedByViewer = true;
			createViewModel();
			GardetraRestClient.likeComment(this, new GardetraRestClient.DefaultResponseHandler() {

				@Override
				public void handleSuccess() {}

				@Override
				public void handleFailure(String error) {
					comment.likeCount--;
					comment.isLikedByViewer = false;
					createViewModel();
				}
			}, comment.commentId);
		}

	}

	/**
	 * Same local-first pattern as liking: the flag is toggled and shown at once, then reverted if
	 * the request fails.
	 */
	public void clickFlagComment(int index, boolean isReply) {

		final CommentData comment = isReply ? comments.get(index).reply : comments.get(index);

		if (comment.isFlaggedByViewer) {
			comment.isFlaggedByViewer = false;
			createViewModel();
			GardetraRestClient.unflagComment(CommentsActivity.this, new GardetraRestClient.DefaultResponseHandler() {

				@Override
				public void handleSuccess() {}

				@Override
				public void handleFailure(String error) {

					comment.isFlaggedByViewer = true;
					createViewModel();
				}
			}, comment.commentId);
		} else {
			comment.isFlaggedByViewer = true;
			createViewModel();
			GardetraRestClient.flagComment(CommentsActivity.this, new GardetraRestClient.DefaultResponseHandler() {

				@Override
				public void handleSuccess() {}

				@Override
				public void handleFailure(String error) {
					comment.isFlaggedByViewer = false;
					createViewModel();
				}
			}, comment.commentId);
		}
	}

	/**
	 * Toggles hidden the same way. Because canLike, canFlag and canShowNumLikes depend on
	 * isHidden, the rebuild also changes what the row offers.
	 */
	public void clickHideComment(int index, boolean isReply) {

		final CommentData comment = isReply ? comments.get(index).reply : comments.get(index);

		if (comment.isHidden) {
			comment.isHidden = false;
			createViewModel();
			GardetraRestClient.unhideComment(CommentsActivity.this, new GardetraRestClient.DefaultResponseHandler() {

				@Override
				public void handleSuccess() {}

				@Override
				public void handleFailure(String error) {
					comment.isHidden = true;
					createViewModel();
				}
			}, comment.commentId);
		} else {
			comment.isHidden = true;
			createViewModel();
			GardetraRestClient.hideComment(CommentsActivity.this, new GardetraRestClient.DefaultResponseHandler() {

				@Override
				public void handleSuccess() {}

				@Override
				public void handleFailure(String error) {
					comment.isHidden = false;
					createViewModel();
				}
			}, comment.commentId);
		}
	}

	public void clickCommentToReply(int index) {
		try {
			View layout = inflateSafely("DialogReplyComment", R.layout.dialog_edit, null);
			final EditText input = (EditText) layout.findViewById(R.id.et_input);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			input.setHint("Write your reply...");

			// The comment object is captured now, so the reply targets it even if the list changes
			// while the dialog is open.
			final CommentData comment = comments.get(index);

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle("Reply to Comment");
			dialogBuilder.setMessage(comment.comment);
			dialogBuilder.setView(layout);
			dialogBuilder.setPositiveButton("Reply", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						hideKeyboard(input);
						String message = input.getText().toString().trim();
						// A message that is empty after trimming sends nothing, and the dialog
						// still closes.
						if (message.length() > 0) {
							GardetraUtils.trackEvent(CommentsActivity.this, "ui_action", "comment", "reply_comment", 0L);
							GardetraRestClient.postAuctionCommentReply(CommentsActivity.this, getReplyHandler(comment.commentId), comment.commentId, message);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			dialogBuilder.setNegativeButton("Cancel", null);
			final AlertDialog dialog = dialogBuilder.create();
			// Forces the soft keyboard open once the input gains focus.
			input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus)
						dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			});
			dialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Shared by replies and new comments. A non-zero id attaches the returned reply to the comment
	 * with that id without reloading; if no comment matches, only the rows are rebuilt. An id of 0
	 * marks a new top-level comment, which resets the list and reloads from the first page. The
	 * spinner is toggled directly, outside the pbCounter count.
	 */
	GardetraRestClient.CommentResultHandler getReplyHandler(final int commentIdToReply) {
		return new GardetraRestClient.CommentResultHandler() {

			@Override
			public void handleStart() {
				if (progress != null)
					progress.setVisibility(View.VISIBLE);
				GardetraUtils.showQuickStatus(CommentsActivity.this, "Posting comment...");
			}

			@Override
			public void handleSuccess(CommentData reply) {
				// A null reply leaves everything unchanged, without a status message.
				if (reply != null) {
					GardetraUtils.showQuickStatus(CommentsActivity.this, "Comment posted");
					if (commentIdToReply != 0) {
						for (int i = 0, l = comments.size(); i < l; i++) {
							CommentData comment = comments.get(i);
							if (comment.commentId == commentIdToReply) {
								comment.reply = reply;
								break;
							}

						}
					} else {
						resetComments();
						getCommentsFromServer();
					}
					createViewModel();
				}
			}

			@Override
			public void handleFailure(String error) {
				GardetraUtils.showErrorMessage(CommentsActivity.this, error);
			}

			@Override
			public void handleFinish() {
				if (progress != null)
					progress.setVisibility(View.GONE);
			}
		};
	}

	public void clickToAddComment() {
		if (!GardetraUserManager.getInstance().isLoginGardetra()) {
			loginToComment();
			return;
		}

		// A seller who blocks the viewer stops the dialog before it opens.
		if (sellerProfile != null && sellerProfile.isBlockingViewer) {
			GardetraUtils.showErrorMessage(this, String.format("Cannot comment on this auction because %s has blocked you.", sellerProfile.login));
			return;
		}

		try {
			View layout = inflateSafely("DialogAddComment", R.layout.dialog_edit, null);
			final EditText input = (EditText) layout.findViewById(R.id.et_input);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			input.setHint("Write your comment...");

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle("Question or Comment");
			dialogBuilder.setView(layout);
			dialogBuilder.setPositiveButton("Comment", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						hideKeyboard(input);
						String message = input.getText().toString().trim();
						if (message.length() > 0) {
							GardetraUtils.trackEvent(CommentsActivity.this, "ui_action", "comment", "add_comment", 0L);
							// New comments use the handler with id 0, so success triggers a full
							// reload.
							GardetraRestClient.postAuctionComment(CommentsActivity.this, getCommentHandler(), auction.auctionId, message);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			dialogBuilder.setNegativeButton("Cancel", null);
			final AlertDialog dialog = dialogBuilder.create();
			input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus)
						dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			});
			dialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Passing 0 selects the reload-from-first-page path in getReplyHandler.
	 */
	GardetraRestClient.CommentResultHandler getCommentHandler() {
		return getReplyHandler(0);
	}

	public void loginToComment() {
		Intent intent = new Intent(this, AuthActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		// Started for a result with request code 103.
		startActivityForResult(intent, 103);
	}

	public void handleClickAuction() {
		// When opened from a push, the auction screen is started before this one finishes;
		// otherwise the activity just finishes.
		if (isFromPush) {
			Intent intent = new Intent(this, AuctionItemActivity.class);
			intent.putExtra("auctionId", auction.auctionId);
			startActivity(intent);
			finish();
		} else
			finish();

	}

}

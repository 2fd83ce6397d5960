/*
 * These tests drive the auction comments screen against a stub API server, reaching it the way a
 * user does. openComments loads auction 55, taps its more-comments row and starts CommentsActivity
 * with the intent the auction screen started for a result. The helpers build rows straight from
 * the adapter, fire a footer's clickable link by its label, and fill and confirm the latest input
 * dialog. Each test sets its routes before acting, then checks the requests sent and the rows
 * drawn again. signIn, or an empty token type, picks the signed-in or the signed-out path.
 */
package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;
import com.gardetra.api.GardetraUserSessionManager;
import com.gardetra.stub.ApiServer;

/** The comments of an auction: read, post, reply, like, flag, hide, and the login gate. */
public class CommentsActivityTest extends GardetraTestCase {

	/**
	 * A single comment, id 11 by bob. openComments puts it both in the auction and in the comments
	 * list, so the screen's row 1 shows it and the action paths carry 11.
	 */
	static final String COMMENT = "{\"id\":11,\"comment\":\"Does it work?\",\"created_at\":\"2026-01-01T10:00:00-0000\","
			+ "\"commenter\":{\"id\":9,\"login\":\"bob\"}}";

	/** Opens the auction of the seller, then its comments through "more comments". */
	CommentsActivity openComments(String seller) {
		// The routes must exist before the screen starts, since it requests at once. "{id}"
		// matches any id, so the asserted paths are what prove the real id, 55.
		server.route("GET", "/auctions/{id}", 200, AuctionItemActivityTest.auction(seller,
				"\"comments_count\":3,\"comments\":[" + COMMENT + "]"));
		server.route("GET", "/auctions/{id}/related", 200, BrowseActivityTest.page());
		server.route("GET", "/auctions/{id}/comments", 200, "{\"results\":[" + COMMENT + "]}");
		// The only source of the id 55 is this extra, so the later /auctions/55/comments path
		// shows it travelled from here through the auction screen's intent.
		AuctionItemActivity auction = start(AuctionItemActivity.class, new Intent(app, AuctionItemActivity.class).putExtra("auctionId", 55));
		waitFor("the auction", () -> auction.item != null);
		// The more-comments row is found by its view type, not by a fixed position.
		AuctionItemActivityTest.row(auction, AuctionItemActivity.TableCellViewType.VIEW_TYPE_MORE_COMMENTS)
				.findViewById(R.id.button_more_comments).performClick();
		ShadowActivity.IntentForResult opened = shadowOf(auction).getNextStartedActivityForResult();
		// The request code the auction screen uses for the comments screen is pinned here.
		assertEquals(131, opened.requestCode);
		// Starting from the very intent the auction screen built means every extra the comments
		// screen reads comes from that screen.
		CommentsActivity comments = start(CommentsActivity.class, opened.intent);
		assertEquals("/auctions/55/comments", waitForRequest("GET", "/auctions/{id}/comments").path);
		waitFor("the comment", () -> comments.comments.size() == 1);
		return comments;
	}

	/**
	 * The row view is built fresh from the adapter, with no view to reuse, so it reflects the
	 * adapter's data at that moment rather than an old drawing. In these tests the comment is at
	 * row 1.
	 */
	static TextView text(CommentsActivity comments, int row, int id) {
		return (TextView) comments.adapter.getView(row, null, comments.list).findViewById(id);
	}

	static TextView footer(CommentsActivity comments, int row) {
		return text(comments, row, R.id.comment_footer);
	}

	/** Taps the footer's action with the text, as a tap on the link would. */
	static void tapAction(TextView footer, String text) {
		// The footer text must be a Spanned, or the cast fails. A span matches when the text it
		// covers, trimmed, equals the label, so " like " matches "like". onClick is called
		// directly with the footer as its view, without touch dispatch.
		Spanned spanned = (Spanned) footer.getText();
		for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
			if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().trim().equals(text)) {
				span.onClick(footer);
				return;
			}
		}
		// The failure prints the whole footer, so a missing action shows what was offered instead.
		throw new AssertionError("no action " + text + " in " + spanned);
	}

	static void write(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_input)).setText(text);
		// Idling the main looper after the positive button runs the work the click posted before
		// the test goes on.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aViewerLikesFlagsAndComments() throws Exception {
		// Signing in first makes the footer offer like and flag; the signed-out test shows no
		// like.
		signIn();
		server.route("PUT", "/comments/{id}/like", 200, "{}");
		server.route("PUT", "/comments/{id}/flag", 200, "{}");
		server.route("POST", "/auctions/{id}/comments", 201, "{\"id\":12,\"comment\":\"{{body.comment}}\"}");
		CommentsActivity comments = openComments("alice");
		assertEquals("Does it work?", text(comments, 1, R.id.comment).getText().toString());

		tapAction(footer(comments, 1), "like");
		assertEquals("/comments/11/like", waitForRequest("PUT", "/comments/{id}/like").path);
		// The footer is built again after the request, so "1 like" shows the comment's count
		// changed in the adapter's data.
		assertTrue(footer(comments, 1).getText().toString().contains("1 like"));
		// Flagging goes through its own comment_flag view, not a footer link.
		comments.adapter.getView(1, null, comments.list).findViewById(R.id.comment_flag).performClick();
		assertEquals("/comments/11/flag", waitForRequest("PUT", "/comments/{id}/flag").path);
		assertTrue(footer(comments, 1).getText().toString().startsWith("flagged"));

		shadowOf(comments).clickMenuItem(R.id.menu_reply);
		// The spaces around the text are trimmed before posting, as the next assertions check.
		write("  Yes, it works  ");
		ApiServer.Request posted = waitForRequest("POST", "/auctions/{id}/comments");
		assertEquals("/auctions/55/comments", posted.path);
		assertEquals("Yes, it works", posted.field("comment"));
		// Two GETs in all: one from opening the screen and one reload after the post.
		waitFor("the comments reloaded", () -> server.requests("GET", "/auctions/{id}/comments").size() == 2);
	}

	@Test
	public void theSellerRepliesAndHides() throws Exception {
		signIn();
		// A reply goes to POST /comments with the comment_id field, not to the auction's comments
		// path.
		server.route("POST", "/comments", 201, "{\"id\":13,\"comment\":\"{{body.comment}}\",\"commenter\":{\"id\":1,\"login\":\"tester\"}}");
		server.route("PUT", "/comments/{id}/hide", 200, "{}");
		// The seller here is the signed-in user, so the footer offers no flag action.
		CommentsActivity comments = openComments("tester");
		TextView footer = footer(comments, 1);
		assertFalse(footer.getText().toString().contains("flag"));

		tapAction(footer, "reply");
		write("It does");
		ApiServer.Request reply = waitForRequest("POST", "/comments");
		assertEquals("11", reply.field("comment_id"));
		assertEquals("It does", reply.field("comment"));
		// The model grows to three entries, and the entry at index 2, just below the comment at 1,
		// has the replied type.
		waitFor("the reply row", () -> comments.tableviewModel.size() == 3);
		assertEquals(CommentsActivity.TableCellViewType.VIEW_TYPE_COMMENT_REPLIED, comments.tableviewModel.get(2).type);

		tapAction(footer(comments, 1), "hide");
		assertEquals("/comments/11/hide", waitForRequest("PUT", "/comments/{id}/hide").path);
		assertEquals("This comment has been hidden.", text(comments, 1, R.id.comment).getText().toString());
		// an unhide the server refuses (no route: 404) is undone
		tapAction(footer(comments, 1), "unhide");
		// The comment text comes back before the DELETE is even awaited, so the unhide shows at
		// once. After the refusal, isHidden turns true again and the hidden message returns.
		assertEquals("Does it work?", text(comments, 1, R.id.comment).getText().toString());
		waitForRequest("DELETE", "/comments/{id}/hide");
		waitFor("the hide restored", () -> comments.comments.get(0).isHidden);
		assertEquals("This comment has been hidden.", text(comments, 1, R.id.comment).getText().toString());
	}

	@Test
	public void signedOutUsersAreSentToLogIn() {
		// With an empty token type the screen takes the signed-out path.
		GardetraUserSessionManager.getInstance().setTokenType("");
		CommentsActivity comments = openComments("alice");
		assertFalse(footer(comments, 1).getText().toString().contains("like"));
		shadowOf(comments).clickMenuItem(R.id.menu_reply);
		ShadowActivity.IntentForResult login = shadowOf(comments).getNextStartedActivityForResult();
		assertEquals(AuthActivity.class.getName(), login.intent.getComponent().getClassName());
		// Instead of the input dialog, reply starts AuthActivity for a result with this request
		// code.
		assertEquals(103, login.requestCode);
	}

	@Test
	public void fromAPushTheAuctionAndSellerAreLoadedFirst() {
		// The auction is answered with no embedded comments. The screen then asks for the seller,
		// whose path is asserted as /users/7, and then the comments.
		server.route("GET", "/auctions/{id}", 200, AuctionItemActivityTest.auction("alice", ""));
		server.route("GET", "/users/{id}", 200, "{\"id\":7,\"login\":\"alice\"}");
		server.route("GET", "/auctions/{id}/comments", 200, "{\"results\":[" + COMMENT + "]}");
		CommentsActivity comments = start(CommentsActivity.class, new Intent(app, CommentsActivity.class)
				.putExtra("auctionId", 55).putExtra("isFromPush", true));
		assertEquals("/users/7", waitForRequest("GET", "/users/{id}").path);
		waitFor("the comment", () -> comments.comments.size() == 1);

		// Tapping row 0's content starts the auction screen for id 55 and finishes this screen.
		comments.adapter.getView(0, null, comments.list).findViewById(R.id.content).performClick();
		Intent auction = nextStarted(comments);
		assertEquals(AuctionItemActivity.class.getName(), auction.getComponent().getClassName());
		assertEquals(55, auction.getIntExtra("auctionId", 0));
		assertTrue(comments.isFinishing());
	}

	@Test
	public void aRecreatedScreenLoadsItsCommentsAgain() {
		Intent opened = openComments("alice").getIntent();
		ActivityController<CommentsActivity> screen = Robolectric.buildActivity(CommentsActivity.class, opened).setup();
		waitFor("the comment", () -> screen.get().comments.size() == 1);
		// Clearing the server first means the next waitForRequest can only be answered by the
		// recreated instance.
		server.clear();
		screen.recreate();
		assertEquals("/auctions/55/comments", waitForRequest("GET", "/auctions/{id}/comments").path);
		waitFor("the comment again", () -> screen.get().comments.size() == 1);
	}
}

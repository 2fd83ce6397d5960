/*
 * Routes a one-conversation inbox, its detail, read marker and activities to the stub server. It
 * then checks the inbox row, the opening of the conversation, the read call and the rendered
 * message. Replies go through the reply menu dialog. A blank reply is refused before sending, a
 * real one posts to the conversation and refetches the thread, and a 422 answer shows its message.
 * The reply helper drives the menu, the dialog and the main looper for each send.
 */
package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;
import com.gardetra.stub.ApiServer;

/** The inbox, a conversation opened from it, a reply sent. */
public class MessageListActivityTest extends GardetraTestCase {

	/**
	 * The single message that both the conversation preview and its activities feed return.
	 */
	private static final String MESSAGE = "{\"id\":70,\"created_at\":\"2026-02-01T10:00:00+0000\",\"body\":\"Is it still available?\","
			+ "\"format\":\"text\",\"conversation_id\":7,\"author\":{\"id\":2,\"login\":\"seller\"}}";
	/**
	 * Conversation 7 is unread and messageable; its id flows into the opened thread and into the
	 * read path.
	 */
	private static final String CONVERSATION = "{\"id\":7,\"topic\":\"About the lamp\",\"read\":false,\"image_url\":\"\","
			+ "\"messageable\":true,\"participants\":[{\"id\":2,\"login\":\"seller\"}],\"messages\":[" + MESSAGE + "]}";

	@Test
	public void inboxOpensConversationAndReplyIsSent() throws Exception {
		signIn();
		server.route("GET", "/user/conversations", 200, "{\"results\":[" + CONVERSATION + "],"
				+ "\"metadata\":{\"unreads_count\":1,\"pagination\":{\"total\":1,\"next_total\":0,\"previous_total\":0}}}");
		// The {id} routes match any conversation id; the recorded path shows which one was used.
		server.route("GET", "/user/conversations/{id}", 200, CONVERSATION);
		server.route("PUT", "/user/conversations/{id}/read", 200, "{\"unread_count\":0}");
		server.route("GET", "/user/conversations/{id}/activities", 200, "{\"results\":[{\"type\":\"message\",\"object\":" + MESSAGE + "}],"
				+ "\"metadata\":{\"pagination\":{\"total\":1,\"next_total\":0,\"previous_total\":0}}}");

		MessageListActivity inbox = start(MessageListActivity.class, null);
		ListView list = (ListView) inbox.findViewById(R.id.list);
		// Both the adapter count and the activity's own list are awaited, since the rows appear
		// only after the asynchronous load.
		waitFor("the conversation row", () -> list.getAdapter().getCount() == 1 && inbox.conversationItems.size() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("About the lamp", ((TextView) row.findViewById(R.id.msg_subject)).getText().toString());
		assertEquals("Is it still available?", ((TextView) row.findViewById(R.id.msg_body)).getText().toString());
		// no picture of its own: the placeholder shows
		assertNotNull(((ImageView) row.findViewById(R.id.msg_image)).getDrawable());

		list.performItemClick(row, 0, 0);
		// The inbox opens the thread for a result, so the intent is taken from the for-result
		// queue.
		Intent open = shadowOf(inbox).getNextStartedActivityForResult().intent;
		assertEquals(MessageItemActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(7, open.getIntExtra("messageId", 0));

		MessageItemActivity thread = start(MessageItemActivity.class, open);
		waitFor("the message row", () -> thread.tableviewModel != null && thread.tableviewModel.size() == 1);
		assertNotNull(waitForRequest("PUT", "/user/conversations/{id}/read"));
		// The last recorded request keeps the concrete path, which shows that id 7 was used.
		assertEquals("/user/conversations/7/read", server.last("PUT", "/user/conversations/{id}/read").path);
		ListView messages = (ListView) thread.findViewById(R.id.list);
		View msg = messages.getAdapter().getView(0, null, messages);
		assertEquals("Is it still available?", ((TextView) msg.findViewById(R.id.msg_body)).getText().toString());

		// an empty reply is refused before anything is sent
		server.route("POST", "/user/conversations", 200, "{\"id\":71,\"body\":\"{{body.message}}\",\"conversation_id\":7,"
				+ "\"format\":\"text\",\"author\":{\"id\":1,\"login\":\"tester\"}}");
		// Two spaces count as empty, so the dialog error appears and no POST is recorded.
		reply(thread, "  ");
		assertEquals("Please enter a message.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(server.last("POST", "/user/conversations"));

		// Forgets the requests so far, so the waits below match only what the next send triggers.
		server.clear();
		reply(thread, "Yes, it is.");
		ApiServer.Request sent = waitForRequest("POST", "/user/conversations");
		assertEquals("Yes, it is.", sent.field("message"));
		assertEquals("7", sent.field("conversation_id"));
		// The reply goes into the existing conversation by its id, so no recipient is given.
		assertNull(sent.field("recipient_id"));
		// the thread is fetched again after the send
		waitForRequest("GET", "/user/conversations/{id}/activities");

		// a refused send is shown to the user
		server.route("POST", "/user/conversations", 422, "{\"title\":\"Error\",\"message\":\"Messaging is limited.\","
				+ "\"errors\":{\"message\":[\"Messaging is limited.\"]}}");
		// The message text in the 422 body is what the error dialog is expected to show.
		reply(thread, "Hello?");
		waitFor("the error", () -> "Messaging is limited.".equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	/**
	 * Opens the reply dialog from the menu, types the text and confirms. Idling the main looper
	 * lets the work posted by the button run before the caller checks requests or dialogs.
	 */
	private void reply(MessageItemActivity thread, String text) {
		shadowOf(thread).clickMenuItem(R.id.menu_reply);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_input)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}
}

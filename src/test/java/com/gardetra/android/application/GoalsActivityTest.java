package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;

/** The goals list, a goal's details, and its prompt button followed as a deep link. */
public class GoalsActivityTest extends GardetraTestCase {

	@Test
	public void goalDetailsAndPromptLeadOn() throws Exception {
		signIn();
		server.route("GET", "/user/goals", 200, "["
				+ "{\"id\":1,\"title\":\"Invite 3 friends\",\"short_description\":\"Share your code\",\"reward_text\":\"50 credits\","
				+ "\"requirement\":3,\"progress\":1,\"times_completable\":3,\"times_completed\":1,"
				+ "\"description\":\"<p>Invite them</p>\",\"prompt_text\":\"Invite now\",\"prompt_uri\":\"gardetra://invite\"},"
				+ "{\"id\":2,\"title\":\"Win an auction\",\"short_description\":\"Any auction\",\"requirement\":1,"
				+ "\"prompt_text\":\"Go\",\"prompt_uri\":\"gardetra://nowhere/known\"}]");
		// as drawer item 17 starts it
		GoalsActivity goals = start(GoalsActivity.class, new Intent(app, GoalsActivity.class));
		ListView list = (ListView) goals.findViewById(R.id.list);
		// Waiting for the second goal's row means the whole answer has been drawn.
		waitFor("goals", () -> row(list, R.id.cell_title, "Win an auction") != null);
		assertEquals("Share your code",
				((TextView) row(list, R.id.cell_title, "Invite 3 friends").findViewById(R.id.cell_subtitle)).getText().toString());

		row(list, R.id.cell_title, "Invite 3 friends").findViewById(R.id.content_view).performClick();
		Intent open = nextStarted(goals);
		assertEquals(GoalDetailsActivity.class.getName(), open.getComponent().getClassName());
		// setup() runs the details screen through create, start and resume, so its views are
		// filled from the intent before they are read.
		GoalDetailsActivity details = Robolectric.buildActivity(GoalDetailsActivity.class, open).setup().get();
		assertEquals("REWARD: 50 credits", text(details, R.id.txt_reward));
		// "1 of 3" takes progress 1 and requirement 3 from the first goal.
		assertEquals("Progress: 1 of 3", text(details, R.id.txt_progression));
		// The remaining count is times_completable minus times_completed: 3 - 1 = 2.
		assertEquals("You can complete this goal 2 more times!", text(details, R.id.txt_remaining));
		assertEquals("Invite now", text(details, R.id.btn_goal_action));
		details.findViewById(R.id.btn_goal_action).performClick();
		assertEquals(InviteFriendsActivity.class.getName(), nextStarted(details).getComponent().getClassName());

		// a prompt whose link the app can't open has no button; a one-step goal shows no progress
		row(list, R.id.cell_title, "Win an auction").findViewById(R.id.content_view).performClick();
		details = Robolectric.buildActivity(GoalDetailsActivity.class, nextStarted(goals)).setup().get();
		// All three views are GONE: the prompt link is unknown, the requirement is 1, and
		// reward_text is missing.
		assertEquals(View.GONE, details.findViewById(R.id.btn_goal_action).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.txt_progression).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.txt_reward).getVisibility());
	}
}

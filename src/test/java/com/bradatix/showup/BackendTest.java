/*
 * Runs one end-to-end scenario through the app's own request handlers. The first user creates an
 * event with one poll and one invitee, reads it back, edits the title, votes, and is refused when
 * the invite exceeds the people limit. A second user then writes in the chat, the event is left,
 * and a later chat message is refused. Each assertion checks the server's answer as the handler
 * parses it, so a failure points at the step that diverged.
 */
package com.bradatix.showup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import com.bradatix.showup.login.accountconnect.AccountConnectHandler;
import com.bradatix.showup.sections.event.EventDetail;
import com.bradatix.showup.sections.event.EventDetailSHandler;
import com.bradatix.showup.sections.event.Info.EventInfo;
import com.bradatix.showup.sections.event.Info.edit.LeaveEventHandler;
import com.bradatix.showup.sections.event.Info.edit.TitleEditHandler;
import com.bradatix.showup.sections.event.createevent.CreateEventHandler;
import com.bradatix.showup.sections.event.createevent.CreateEventResult;
import com.bradatix.showup.sections.event.people.People;
import com.bradatix.showup.sections.event.people.edit.PeopleInviteHandler;
import com.bradatix.showup.sections.event.poll.Option;
import com.bradatix.showup.sections.event.poll.Poll;
import com.bradatix.showup.sections.event.poll.edit.VotePollHandler;
import com.bradatix.showup.sections.event.poll.edit.VotePollResult;
import com.bradatix.showup.xmpp.ChatroomHandler;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own handlers against the running backend replacement and prosody (bash stubs/services start). */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
	Application app = RuntimeEnvironment.getApplication();

	@Test
	public void createReadEditVoteAndChatBetweenTwoUsers() throws Exception {
		TestSupport.signIn("100000000000001");

		// nanoTime keeps the title unique across runs against the same server, so the read-back
		// below matches only this event.
		String title = "Picnic " + System.nanoTime();
		Option tea = new Option(), beer = new Option();
		tea.name = "Tea";
		beer.name = "Beer";
		CreateEventHandler.Builder create = new CreateEventHandler.Builder(app);
		create.setInfo(new EventInfo(title, "bring food", "1800000000", "0", "false", "Park", "22.3", "114.1", null));
		create.setPolls(Arrays.asList(new Poll("plain_text", "Drinks?", Arrays.asList(tea, beer))));
		create.setPeoples(Arrays.asList(new People("100000000000002", "Ben Wong")));
		CreateEventResult created = create.build().prepare(app);
		String id = created.event_id;
		assertEquals(id, created.info.event_id);
		// The static map URL is expected to be centred on the latitude and longitude given in the
		// EventInfo above.
		assertTrue(created.info.static_map_url.contains("center=22.3,114.1"));

		EventDetail detail = new EventDetailSHandler.Builder(app)
				.setIDwithParts("[{\"event_id\":\"" + id + "\",\"parts\":[\"all\"],\"time\":\"0\"}]").build().prepare(app).event_details.get(0);
		assertEquals(title, detail.info.title);
		// The signed-in creator's own rsvp is going, and the invited person, second in the people
		// list, is still pending.
		assertEquals("going", detail.info.rsvp);
		assertEquals("pending", detail.people.get(1).rsvp);
		Poll poll = detail.polls.get(0);
		// Options keep their creation order, so index 1 is Beer, the option voted on below.
		assertEquals("Beer", poll.getOptions().get(1).name);

		assertEquals("Beach", new TitleEditHandler.Builder(app).setEventID(id).setTitleresult("Beach").build().prepare(app).info.title);
		VotePollResult vote = (VotePollResult) new VotePollHandler.Builder(app).setPollOptionID(poll.getOptions().get(1).poll_option_id)
				.setStance(VotePollHandler.Stance.agree).setEventID(id).setPollID(poll.getPoll_id()).build().prepare(app);
		// Counts come back as strings: there is one agree vote, and my_choice records the
		// signed-in user's stance.
		assertEquals("1", vote.poll_option.agree);
		assertEquals("agree", vote.poll_option.my_choice);

		// 19 more would make 21 people, over the limit of 20
		ArrayList<String> many = new ArrayList<String>();
		for (int i = 0; i < 19; i++) many.add("{\"facebook_id\":\"9000" + i + "\",\"display_name\":\"P" + i + "\"}");
		// The refusal arrives as control code 344 in the parsed result rather than as an
		// exception.
		assertEquals(344, new PeopleInviteHandler.Builder(app).setEventID(id).setPeople(many.toString()).build().prepare(app).control.code);

		// Ben signs in on the same client and writes; Amy's XMPP service stores his line
		assertTrue(new AccountConnectHandler(app, "en_US", "100000000000002", "Ben Wong", "token").startAccountConnection());
		ChatroomHandler.ChatroomResult sent = new ChatroomHandler.Builder(app).setAction(ChatroomHandler.Action.text)
				.setEventID(id).setBody("hi Amy").build().prepare(app);
		assertEquals("Success", sent.control.getStatus());
		Uri chat = Uri.parse("content://com.bradatix.showuptest.provider/event_chat/" + id);
		// Polls the first user's local chat table for up to 10 seconds, until its first row holds
		// the second user's text and Facebook id.
		TestSupport.waitFor("Ben's line at Amy", 10000, () -> {
			Cursor c = app.getContentResolver().query(chat, null, null, null, null);
			boolean got = c.moveToFirst() && c.getString(c.getColumnIndex("body")).equals("hi Amy")
					&& c.getString(c.getColumnIndex("fbid")).equals("100000000000002");
			c.close();
			return got;
		});

		assertTrue(new LeaveEventHandler.Builder(app).setEventID(id).build().prepare(app).isSuccess());
		// After the event is left, a chat message for the same event is refused with NOEVENT_FAIL.
		assertEquals(StatusCode.NOEVENT_FAIL, new ChatroomHandler.Builder(app).setAction(ChatroomHandler.Action.text)
				.setEventID(id).setBody("still here?").build().prepare(app).control.code);
	}
}

/*
 * Drives ViewEventFragAct and its Info, People and Poll fragments against the server. Each test
 * signs in, creates an event on the server with CreateEventHandler, and lets
 * EventProducerConsumerModel store it in the local XmppDemoProvider tables. It then opens the
 * screen on that event. Child screens are not run: answer hands each fragment a hand-made result
 * intent. Server calls run off the main thread, so the tests poll stored columns or view state
 * with TestSupport.waitFor, and later moves the looper clock so delayed work fires. A change that
 * queues an UpdateWaiting row reaches the local copy only after runProducer.
 */
package com.bradatix.showup.sections.event.viewevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bradatix.showup.BitmapMemoryStabilizer;
import com.bradatix.showup.OpenCursors;
import com.bradatix.showup.R;
import com.bradatix.showup.TestSupport;
import com.bradatix.showup.sections.event.EventProducerConsumerModel;
import com.bradatix.showup.sections.event.Info.EventInfo;
import com.bradatix.showup.sections.event.Info.edit.LeaveEventHandler;
import com.bradatix.showup.sections.event.createevent.CreateEventHandler;
import com.bradatix.showup.sections.event.people.People;
import com.bradatix.showup.sections.event.people.PeopleProvider;
import com.bradatix.showup.sections.event.poll.Poll;
import com.bradatix.showup.xmpp.XmppDemoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The view-event screen with its Info, People and Poll tabs, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ViewEventTest {
	/**
	 * Facebook ids for the signed-in user and the invitees; FRANK signs in for every test.
	 */
	static final String FRANK = "100000000000006", BEN = "100000000000002", EMMA = "100000000000005";
	/**
	 * Every local query and insert goes through this application's content resolver.
	 */
	Application app = RuntimeEnvironment.getApplication();

	/**
	 * Unlike a plain idle, idleFor moves the main looper's clock forward by ms and runs every task
	 * due by then, so delayed posts fire.
	 */
	static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Signs in and drops the refreshes the login queued for events of earlier tests (this run's store is empty). */
	void signIn(String fbId) {
		TestSupport.signIn(fbId);
		// A null selection deletes every queued refresh row.
		app.getContentResolver().delete(XmppDemoProvider.UpdateWaitingProvider.UpdateWaiting.CONTENT_URI, null, null);
	}

	/** Makes an event on the server as the signed-in user, then lets the producer service store it locally. */
	String newEvent(String title, People... invited) throws Exception {
		// A bare event: timeslot "0" and an empty venue, which the Info tab shows as TBC.
		EventInfo info = new EventInfo();
		info.title = title;
		info.description = "";
		info.timeslot = "0";
		info.all_day = "false";
		info.venue = info.latitude = info.longitude = "";
		CreateEventHandler.Builder b = new CreateEventHandler.Builder(app);
		b.setInfo(info);
		b.setPeoples(Arrays.asList(invited));
		b.setPolls(new ArrayList<Poll>());
		// prepare returns the created event, and its event_id keys every later look-up.
		String id = b.build().prepare(app).event_id;
		ContentValues v = new ContentValues();
		v.put("event_id", id);
		v.put("part", "all");
		// The queued refresh carries the current time in seconds; part "all" asks for the whole
		// event.
		v.put("time", String.valueOf(System.currentTimeMillis() / 1000));
		app.getContentResolver().insert(XmppDemoProvider.UpdateWaitingProvider.UpdateWaiting.CONTENT_URI, v);
		runProducer();
		return id;
	}

	/** Runs the queued refreshes as Android would run the started EventProducerConsumerModel. */
	void runProducer() {
		// startCommand(0, 1) is the first start with no flags, which makes the service work off
		// the queued refreshes.
		Robolectric.buildService(EventProducerConsumerModel.class, new Intent()).create().startCommand(0, 1);
		// The producer deletes each refresh row it handles, so an empty queue means the local
		// tables are up to date.
		TestSupport.waitFor("the producer", 20000, () -> count(XmppDemoProvider.UpdateWaitingProvider.UpdateWaiting.CONTENT_URI, null) == 0);
		// Lets the UI updates the service posted run before the test reads the screen.
		later(100);
	}

	/**
	 * Counts one event's rows when eventId is given, or every row at uri when it is null; the
	 * cursor is closed so the OpenCursors checks stay balanced.
	 */
	int count(android.net.Uri uri, String eventId) {
		Cursor c = app.getContentResolver().query(uri, null, eventId == null ? null : "event_id = ?",
				eventId == null ? null : new String[] { eventId }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * Returns null when the event has no local row, as after a leave.
	 */
	String column(String eventId, String col) {
		Cursor c = app.getContentResolver().query(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI, new String[] { col },
				"event_id = ?", new String[] { eventId }, null);
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	/**
	 * The optional action extra picks the starting tab; later(10) runs the work posted while the
	 * screen opened.
	 */
	ViewEventFragAct open(String eventId, String action) {
		Intent i = new Intent(app, ViewEventFragAct.class).putExtra("event_id", eventId);
		if (action != null)
			i.putExtra("action", action);
		ViewEventFragAct act = Robolectric.buildActivity(ViewEventFragAct.class, i).setup().get();
		later(10);
		return act;
	}

	static View tab(ViewEventFragAct act, String spec) {
		// Each tab's fragment is kept in mViewEventListener under its spec name, and this returns
		// the fragment's root view.
		return ((android.support.v4.app.Fragment) act.mViewEventListener.get(spec)).getView();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static int drawable(View root, int id) {
		// The shadow reports which drawable resource the image was made from, so it can be
		// compared with R.drawable ids.
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Option i of a poll row. */
	static View option(View row, int i) {
		return ((android.view.ViewGroup) row.findViewById(R.id.pollist_contnentlinearlayout)).getChildAt(i);
	}

	/** Hands a started screen's result back to the fragment that started it. */
	static void answer(ViewEventFragAct act, String startedClass, Intent data) {
		// Takes the oldest unanswered request, so each started screen must be answered in order.
		ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(startedClass, started.intent.getComponent().getClassName());
		// Always answers with RESULT_OK; the result goes through the activity to the fragment that
		// made the request.
		shadowOf(act).receiveResult(started.intent, Activity.RESULT_OK, data);
	}

	@Test
	public void opensTheLocalEventOnTheTabTheActionNames() throws Exception {
		signIn(FRANK);
		String id = newEvent("Picnic", new People(BEN, "Ben Wong"));

		// a push says "Polls", the notification list "people"; either case opens that tab
		ViewEventFragAct act = open(id, "Polls");
		assertEquals(2, ((TabHost) act.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertEquals(id, act.getEventID());
		assertEquals("Picnic", text(tab(act, "Info"), R.id.info_title));
		// A timeslot of "0" shows TBC, and an empty venue leaves act.venue at TBC.
		assertEquals(act.getString(R.string.TBC), text(tab(act, "Info"), R.id.info_time));
		assertEquals(act.getString(R.string.you_are_going), text(tab(act, "Info"), R.id.number_of_ppl_going_tv));
		assertEquals(act.getString(R.string.TBC), act.venue);
		// Lower-case "people" and "info" choose tabs 1 and 0, just as "Polls" chose 2.
		assertEquals(1, ((TabHost) open(id, "people").findViewById(android.R.id.tabhost)).getCurrentTab());
		assertEquals(0, ((TabHost) open(id, "info").findViewById(android.R.id.tabhost)).getCurrentTab());
	}

	@Test
	public void infoTabRsvpNotificationsAndTheJoinedPrompt() throws Exception {
		signIn(FRANK);
		String id = newEvent("Dinner", new People(BEN, "Ben Wong"));
		ViewEventFragAct act = open(id, null);
		View info = tab(act, "Info");

		info.findViewById(R.id.view_info_reject_viewgroup).performClick();
		// The drawables change only after the server accepts the answer, hence the polling.
		TestSupport.waitFor("rsvp rejected", 10000, () -> drawable(info, R.id.rsvp_reject) == R.drawable.selector_rsvp_reject);
		assertEquals(R.drawable.selector_rsvp_go_off, drawable(info, R.id.rsvp_going));
		// Gives the delayed work after the answer time to queue its refresh before runProducer
		// handles it.
		later(600);
		// the queued "people" refresh reloads the screen: nobody is going any more
		runProducer();
		assertEquals(act.getString(R.string.no_people_join_yet), text(info, R.id.number_of_ppl_going_tv));
		// The refreshed local copy stores the answer inside info_json.
		assertTrue(column(id, "info_json").contains("\"rsvp\":\"rejected\""));

		info.findViewById(R.id.view_info_going_viewgroup).performClick();
		TestSupport.waitFor("rsvp going", 10000, () -> drawable(info, R.id.rsvp_going) == R.drawable.selector_rsvp_go);
		later(600);
		// "going" offers the Facebook post once per event
		AlertDialog join = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(act.getString(R.string.facebook_join_msg), shadowOf(join).getMessage().toString());
		// The "joined:" preference is set for this event so the prompt is not offered again.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("joined:" + id, false));
		join.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the post goes through the Facebook stand-in
		runProducer();
		assertEquals(act.getString(R.string.you_are_going), text(info, R.id.number_of_ppl_going_tv));

		CheckBox box = (CheckBox) info.findViewById(R.id.notification_on_off);
		// Notifications start on for a new event.
		assertTrue(box.isChecked());
		box.performClick();
		assertTrue(box.isChecked()); // stays until the server agrees
		TestSupport.waitFor("notification off", 10000, () -> !box.isChecked());
		later(600);
		runProducer();
		assertFalse(box.isChecked());
		// The refresh writes the notification choice into the stored info_json.
		assertTrue(column(id, "info_json").contains("\"notification\":false"));
	}

	/** Going, not going and going again before any refresh; the venue here has no map point. */
	@Test
	public void rsvpChangesBackBeforeTheRefresh() throws Exception {
		signIn(FRANK);
		String id = newEvent("Lunch", new People(BEN, "Ben Wong"));
		// The stored info is rewritten through Gson with a venue and a null latitude, so the
		// screen opens on a venue without a map point.
		EventInfo stored = new Gson().fromJson(column(id, "info_json"), EventInfo.class);
		stored.venue = "Harbour";
		stored.latitude = null;
		ContentValues v = new ContentValues();
		v.put("info_json", new Gson().toJson(stored));
		app.getContentResolver().update(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI, v, "event_id = ?", new String[] { id });
		ViewEventFragAct act = open(id, null);
		View info = tab(act, "Info");
		assertEquals("Harbour", text(info, R.id.info_venue));

		info.findViewById(R.id.view_info_reject_viewgroup).performClick();
		TestSupport.waitFor("rsvp rejected", 10000, () -> drawable(info, R.id.rsvp_reject) == R.drawable.selector_rsvp_reject);
		later(600);
		// The going count follows each answer at once, without waiting for runProducer.
		assertEquals(act.getString(R.string.no_people_join_yet), text(info, R.id.number_of_ppl_going_tv));
		info.findViewById(R.id.view_info_going_viewgroup).performClick();
		TestSupport.waitFor("rsvp going", 10000, () -> drawable(info, R.id.rsvp_going) == R.drawable.selector_rsvp_go);
		assertEquals(act.getString(R.string.you_are_going), text(info, R.id.number_of_ppl_going_tv));
		// Lets the delayed work from the last answer run before the test ends.
		later(600);
	}

	@Test
	public void infoTabEditsTitleDescriptionTimeAndVenue() throws Exception {
		signIn(FRANK);
		String id = newEvent("Old title");
		ViewEventFragAct act = open(id, null);
		View info = tab(act, "Info");

		// an answer with no title sends nothing and leaves no "Loading" dialog up
		info.findViewById(R.id.info_title_row).performClick();
		answer(act, "com.bradatix.showup.sections.event.Info.EventTitleEditor", new Intent().putExtra("title_result", (String) null));
		// Passes if no dialog was ever shown or the last one is already closed.
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		info.findViewById(R.id.info_title_row).performClick();
		answer(act, "com.bradatix.showup.sections.event.Info.EventTitleEditor", new Intent().putExtra("title_result", "New title"));
		// The new title is written to the local title column once the server agrees.
		TestSupport.waitFor("the title", 10000, () -> "New title".equals(column(id, "title")));
		assertEquals("New title", text(info, R.id.info_title));
		later(600);

		info.findViewById(R.id.info_description_row).performClick();
		answer(act, "com.bradatix.showup.sections.event.Info.DescriptionEditor", new Intent().putExtra("des_result", "see www.example.com"));
		// A description that looks like a web address is still shown as typed.
		TestSupport.waitFor("the description", 10000, () -> text(info, R.id.info_description).equals("see www.example.com"));
		assertEquals(View.VISIBLE, info.findViewById(R.id.info_description).getVisibility());
		later(600);

		info.findViewById(R.id.info_time_row).performClick();
		answer(act, "com.bradatix.showup.sections.event.Info.DateTimePicker",
				new Intent().putExtra("isAllday", true).putExtra("time_stamp", "1900000000"));
		TestSupport.waitFor("the time", 10000, () -> "1900000000".equals(column(id, "timeslot")));
		assertFalse(text(info, R.id.info_time).equals(act.getString(R.string.TBC)));
		// all_day is stored as the string "true", not as a boolean.
		assertEquals("true", column(id, "all_day"));
		later(600);

		info.findViewById(R.id.info_venue_row).performClick();
		answer(act, "com.bradatix.showup.sections.event.Info.venue.VenuePicker", new Intent().putExtra("search_result", "Harbour")
				.putExtra("lat_result", "22.3").putExtra("lon_result", "114.1").putExtra("map_url", ""));
		TestSupport.waitFor("the venue", 10000, () -> "Harbour".equals(column(id, "venue")));
		assertEquals("Harbour", text(info, R.id.info_venue));
		assertEquals(View.VISIBLE, info.findViewById(R.id.info_map_group).getVisibility());
		assertEquals("Harbour", act.venue);
		later(600);
	}

	/** A web image (request 8) is uploaded as the event image; the shown image is kept in memory for the next open. */
	@Test
	public void infoTabChangesTheImageAndKeepsItForTheNextOpen() throws Exception {
		signIn(FRANK);
		String id = newEvent("Pictures");
		// An 800x800 JPEG is written to showup/event_image.jpg, and the search result below points
		// at this file.
		File jpg = new File(Environment.getExternalStorageDirectory(), "showup/event_image.jpg");
		jpg.getParentFile().mkdirs();
		Bitmap bm = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(jpg);
		bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		// The controller is kept so the screen can be destroyed after the upload.
		ActivityController<ViewEventFragAct> c = Robolectric.buildActivity(ViewEventFragAct.class,
				new Intent(app, ViewEventFragAct.class).putExtra("event_id", id)).setup();
		ViewEventFragAct act = c.get();
		View info = tab(act, "Info");

		info.findViewById(R.id.info_image_row).performClick();
		// Item 2 of the image dialog is the web search.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		answer(act, "com.bradatix.showup.gallery.SearchWebImageActivity",
				new Intent().putExtra("search_result", android.net.Uri.fromFile(jpg).toString()));
		// The stored info_json gains the uploaded image's address, which contains /images/.
		TestSupport.waitFor("the upload", 20000, () -> column(id, "info_json").contains("/images/"));
		String url = new Gson().fromJson(column(id, "info_json"), EventInfo.class).image_url;
		TestSupport.waitFor("the image shown", 10000, () -> ((ImageView) info.findViewById(R.id.info_image)).getDrawable() != null);
		later(600);
		// The bitmap stays in BitmapMemoryStabilizer's cache, keyed by the image address, after
		// the screen is gone.
		c.pause().stop().destroy();
		assertNotNull(BitmapMemoryStabilizer.getInstance().getBitmapFromMemCache(url));
	}

	@Test
	public void leavingAfterTheConfirmDeletesTheLocalCopy() throws Exception {
		signIn(FRANK);
		String id = newEvent("Leave me", new People(BEN, "Ben Wong"));
		ViewEventFragAct act = open(id, null);

		tab(act, "Info").findViewById(R.id.leave_event_button).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(act.getString(R.string.leave_event_msg), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Leaving finishes the screen and deletes the event's local row.
		TestSupport.waitFor("the local copy gone", 10000, () -> act.isFinishing()
				&& count(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI, id) == 0);
	}

	@Test
	public void peopleTabInvitesMoreAndAlertsOverTheLimit() throws Exception {
		signIn(FRANK);
		String id = newEvent("Party", new People(BEN, "Ben Wong"));
		ContentValues v = new ContentValues();
		// One ContentValues is reused, so EMMA's row below also gets an empty picture, appuser 0
		// and myfriend 1.
		for (int i = 0; i < 20; i++) {
			v.put("_id", String.valueOf(900000000000100L + i));
			v.put("name", "Guest " + i);
			v.put("picture", "");
			v.put("appuser", 0);
			v.put("myfriend", 1);
			app.getContentResolver().insert(PeopleProvider.CONTENT_URI, v);
		}
		v.put("_id", EMMA);
		v.put("name", "Emma Lau");
		app.getContentResolver().insert(PeopleProvider.CONTENT_URI, v);
		ViewEventFragAct act = open(id, "People");
		View people = tab(act, "People");
		ListView list = (ListView) people.findViewById(R.id.invitedList);
		assertEquals(1 + 2, list.getAdapter().getCount()); // header + Frank (going) and Ben (pending)

		// saving the picker with nobody new sends nothing and leaves no "Loading" dialog up
		people.findViewById(R.id.inviteNoPplbtn).performClick();
		// FRANK and BEN are already invited, so this answer brings nobody new.
		answer(act, "com.bradatix.showup.sections.event.people.PeoplePicker", new Intent()
				.putExtra("FriendList", new ArrayList<String>(Arrays.asList(FRANK, BEN))).putExtra("AppRequestList", new ArrayList<String>()));
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

		ArrayList<String> all = new ArrayList<String>(Arrays.asList(FRANK, BEN, EMMA));
		// The baseline is taken after install so that only the invite and the list rebuild are
		// counted.
		OpenCursors.install();
		int cursors = OpenCursors.count();
		people.findViewById(R.id.inviteNoPplbtn).performClick();
		answer(act, "com.bradatix.showup.sections.event.people.PeoplePicker",
				new Intent().putExtra("FriendList", all).putExtra("AppRequestList", new ArrayList<String>()));
		// EMMA appears in the stored people_json once the server has accepted her.
		TestSupport.waitFor("Emma invited", 10000, () -> column(id, "people_json").contains(EMMA));
		later(600);
		assertEquals(cursors, OpenCursors.count()); // the rebuilt list closed its look-ups
		assertEquals(1 + 3, list.getAdapter().getCount());
		View first = list.getAdapter().getView(1, null, list);
		// The first row's hint counts 1 going (FRANK); the second counts 2 pending (BEN and the
		// new EMMA).
		assertEquals("1 " + act.getString(R.string.Going), text(first, R.id.rsvp_hint));
		View second = list.getAdapter().getView(2, null, list);
		assertEquals("2 " + act.getString(R.string.pending), text(second, R.id.rsvp_hint));

		// 3 + 20 is over the server's limit of 20
		all = new ArrayList<String>(all); // the tab keeps the list it was handed
		for (int i = 0; i < 20; i++)
			all.add(String.valueOf(900000000000100L + i));
		people.findViewById(R.id.inviteNoPplbtn).performClick();
		answer(act, "com.bradatix.showup.sections.event.people.PeoplePicker",
				new Intent().putExtra("FriendList", all).putExtra("AppRequestList", new ArrayList<String>()));
		TestSupport.waitFor("the limit alert", 10000, () -> act.getString(R.string.invite_People_limit_exceed)
				.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
		// The refused invite leaves the list at its four rows.
		assertEquals(1 + 3, list.getAdapter().getCount());
	}

	@Test
	public void pollTabAsksAddsVotesShowsVotersAndDeletes() throws Exception {
		signIn(FRANK);
		String id = newEvent("Vote", new People(BEN, "Ben Wong"));
		ViewEventFragAct act = open(id, "Polls");
		View poll = tab(act, "Poll");
		ListView list = (ListView) poll.findViewById(R.id.poll_list);

		poll.findViewById(R.id.ask_question_btn_new).performClick();
		// A new question comes back as its text plus a string list of options.
		answer(act, "com.bradatix.showup.sections.event.poll.QuestionPicker", new Intent().putExtra("question", "Where?")
				.putStringArrayListExtra("options", new ArrayList<String>(Arrays.asList("Beach", "Park"))));
		// Two rows: the row before the questions plus the new question.
		TestSupport.waitFor("the poll", 10000, () -> list.getAdapter().getCount() == 2);
		later(600);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Where?", text(row, R.id.polllist_title));

		// add an option through the question in view mode
		row.findViewById(R.id.edit_poll_content_view_group).performClick();
		answer(act, "com.bradatix.showup.sections.event.poll.QuestionPicker",
				new Intent().putStringArrayListExtra("options", new ArrayList<String>(Arrays.asList("Hill"))));
		TestSupport.waitFor("the new option", 10000, () -> column(id, "poll_json").contains("Hill"));
		later(600);
		row = list.getAdapter().getView(1, null, list);
		// Beach, Park and Hill.
		assertEquals(3, ((android.view.ViewGroup) row.findViewById(R.id.pollist_contnentlinearlayout)).getChildCount());

		// vote for Beach: the box follows the server, the count becomes 1
		option(row, 0).findViewById(R.id.polllist_sub_item_checkbox).performClick();
		// The stored poll_json records this user's choice as "agree".
		TestSupport.waitFor("the vote", 10000, () -> column(id, "poll_json").contains("\"my_choice\":\"agree\""));
		later(600);
		// The row is fetched again because the adapter rebuilt it after the vote.
		row = list.getAdapter().getView(1, null, list);
		assertTrue(((CheckBox) option(row, 0).findViewById(R.id.polllist_sub_item_checkbox)).isChecked());
		assertEquals("1", text(option(row, 0), R.id.polllist_sub_item_count));

		// who agreed
		option(row, 0).findViewById(R.id.polllist_sub_item_view_group).performClick();
		ShadowActivity.IntentForResult voters = shadowOf(act).getNextStartedActivityForResult();
		// The voter list is built from the very intent the poll tab started.
		PollQueryViewAct q = Robolectric.buildActivity(PollQueryViewAct.class, voters.intent).setup().get();
		TestSupport.waitFor("the voters", 10000, () -> q.mListView.getAdapter().getCount() == 1);
		assertEquals("Beach", q.titleText.getText().toString());
		// Installed only now, so the count covers just the row drawing below.
		OpenCursors.install();
		assertEquals("Frank Ng", text(q.mListView.getAdapter().getView(0, null, q.mListView), R.id.name));
		assertEquals(0, OpenCursors.count()); // drawing a row leaves no cursor open

		// delete the question
		row.findViewById(R.id.edit_poll_content_view_group).performClick();
		// A del answer deletes the question on the server.
		answer(act, "com.bradatix.showup.sections.event.poll.QuestionPicker", new Intent().putExtra("del", true));
		TestSupport.waitFor("the poll gone", 10000, () -> list.getAdapter().getCount() == 1);
		later(600);
		// The local polls end up as an empty JSON array.
		TestSupport.waitFor("the stored polls", 10000, () -> "[]".equals(column(id, "poll_json")));
	}

	/** Code 300 (no longer in the event) from a tab's call or from the voter list closes the screen and drops the local copy. */
	@Test
	public void notInTheEventAnyMoreClosesAndDeletesTheLocalCopy() throws Exception {
		signIn(FRANK);
		String id = newEvent("Gone", new People(BEN, "Ben Wong"));
		// A chat message for the event, so the test can check that chat rows are dropped too.
		ContentValues chat = new ContentValues();
		chat.put("event_id", id);
		chat.put("message_id", "m-" + id);
		app.getContentResolver().insert(android.net.Uri.withAppendedPath(XmppDemoProvider.ChatMessageProvider.ChatMessage.CONTENT_URI, id), chat);
		ViewEventFragAct act = open(id, null);
		// The signed-in user leaves on the server behind the screen's back, so the screen's next
		// call for this event is answered with code 300.
		assertNotNull(new LeaveEventHandler.Builder(app).setEventID(id).build().prepare(app));

		tab(act, "Poll").findViewById(R.id.ask_question_btn_new).performClick();
		answer(act, "com.bradatix.showup.sections.event.poll.QuestionPicker", new Intent().putExtra("question", "Still here?")
				.putStringArrayListExtra("options", new ArrayList<String>(Arrays.asList("Yes"))));
		// The screen finishes, and both the event row and its chat rows are deleted.
		TestSupport.waitFor("closed", 10000, () -> act.isFinishing()
				&& count(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI, id) == 0
				&& count(XmppDemoProvider.ChatMessageProvider.ChatMessage.CONTENT_URI, id) == 0);

		// the voter list gets 300 too: it hands onQuitEvent back and the poll tab closes its screen
		ViewEventFragAct again = open(id, null);
		// The voter list is opened directly with made-up poll and option ids; the call fails on
		// membership first.
		Intent q = new Intent(app, PollQueryViewAct.class).putExtra("eventid", id).putExtra("pollid", "p").putExtra("oolloptionid", "o");
		PollQueryViewAct popup = Robolectric.buildActivity(PollQueryViewAct.class, q).setup().get();
		TestSupport.waitFor("the popup closed", 10000, popup::isFinishing);
		// The popup finishes itself and reports onQuitEvent in its result.
		assertTrue(shadowOf(popup).getResultIntent().getBooleanExtra("onQuitEvent", false));
		PollFrag pollFrag = (PollFrag) again.mViewEventListener.get("Poll");
		// The popup's result is handed to the poll fragment under POLL_DIALOG, the request code it
		// would have come back with.
		pollFrag.onActivityResult(PollFrag.POLL_DIALOG, Activity.RESULT_OK, shadowOf(popup).getResultIntent());
		assertTrue(again.isFinishing());
	}
}

/*
 * Drives XmppDemoChatroom and the XMPP messenger service end to end. Rows in the chat content
 * provider are checked as they move between the statuses "", "sent" and "fail". Most tests sign in
 * and create a fresh event, so the room starts with no rows. They then poll with
 * TestSupport.waitFor, because sending, uploading and fetching finish off the test thread.
 * ChatroomPhotoTest reuses the static helpers newEvent, open and rows. The remaining tests cover
 * paging of stored history, day and unread dividers, message routing in the service and the end of
 * its worker thread.
 */
package com.bradatix.showup.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bradatix.showup.R;
import com.bradatix.showup.ShowUpApplication;
import com.bradatix.showup.TestSupport;
import com.bradatix.showup.login.accountconnect.AccountConnectHandler;
import com.bradatix.showup.sections.event.Info.edit.LeaveEventHandler;
import com.bradatix.showup.sections.event.Info.EventInfo;
import com.bradatix.showup.sections.event.Info.venue.MapAct;
import com.bradatix.showup.sections.event.createevent.CreateEventHandler;
import com.bradatix.showup.sections.event.people.People;
import com.bradatix.showup.sections.event.poll.Poll;
import com.zensis.task.DataLoader;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** The chat room of one event against the running backend replacement and prosody (bash stubs/services start). */
@RunWith(RobolectricTestRunner.class)
public class ChatroomTest {
	/**
	 * Account ids for the signed-in user and the other event member.
	 */
	static final String AMY = "100000000000001", BEN = "100000000000002";
	/**
	 * Chat table URI; inserts go to this URI with the event id appended as a path segment.
	 */
	static final Uri CHAT = XmppDemoProvider.ChatMessageProvider.ChatMessage.CONTENT_URI;
	Application app = RuntimeEnvironment.getApplication();

	/** The signed-in user's new event with Ben, kept on the device as the app keeps a new one (chat_time "0"). */
	static String newEvent() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		CreateEventHandler.Builder create = new CreateEventHandler.Builder(app);
		create.setInfo(new EventInfo("Picnic", "", "1800000000", "0", "false", "Park", "22.3", "114.1", null));
		create.setPolls(new ArrayList<Poll>());
		create.setPeoples(Arrays.asList(new People(BEN, "Ben Wong")));
		// prepare makes the create request at once and returns the server's event id.
		String id = create.build().prepare(app).event_id;
		// The event row is also stored locally, because the room reads its title and unread state
		// from this provider. missedLinesAreFetchedOnResume checks that chat_time goes from "0" to
		// null after a fetch.
		ContentValues v = new ContentValues();
		v.put("event_id", id);
		v.put("title", "Picnic");
		v.put("unread_count", 0);
		v.put("chat_time", "0");
		app.getContentResolver().insert(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI, v);
		return id;
	}

	static XmppDemoChatroom open(String id) {
		// setup runs create, start and resume; idling afterwards runs work those steps posted to
		// the main looper.
		XmppDemoChatroom room = Robolectric.buildActivity(XmppDemoChatroom.class,
				new Intent(RuntimeEnvironment.getApplication(), XmppDemoChatroom.class).putExtra("eventid", id)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return room;
	}

	/** The chat rows as the list renders them, oldest first. */
	static List<View> rows(XmppDemoChatroom room) {
		// The list carries a header, so the adapter is unwrapped to count only chat rows.
		ListAdapter a = ((HeaderViewListAdapter) room.chat_list.getAdapter()).getWrappedAdapter();
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < a.getCount(); i++)
			rows.add(a.getView(i, null, room.chat_list));
		return rows;
	}

	/** The rendered row whose text is body. */
	static View row(XmppDemoChatroom room, String body) {
		// Rows without a chat_msg view are skipped.
		for (View row : rows(room))
			if (row.findViewById(R.id.chat_msg) != null && text(row, R.id.chat_msg).equals(body))
				return row;
		return null;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The status of this event's row with this body, or null if there is none. */
	String status(String id, String body) {
		// Only the first matching row is read, so each test keeps its bodies unique within an
		// event.
		Cursor c = app.getContentResolver().query(CHAT, new String[] {"status"}, "event_id = ? AND body = ?", new String[] {id, body}, null);
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	void send(XmppDemoChatroom room, String text) {
		room.typed_message.setText(text);
		room.sendBtn.performClick();
	}

	/** A line of Ben's as the device keeps it. */
	void line(String id, int n, long createdAt) {
		// message_id is the event id with n appended, which keeps ids unique per line. An empty
		// status marks a line received from someone else, as linesOfOthersArriveOverXmppAndShow
		// expects.
		ContentValues v = new ContentValues();
		v.put("event_id", id);
		v.put("message_id", id + n);
		v.put("created_at", String.valueOf(createdAt));
		v.put("fromppl", "Ben Wong");
		v.put("fbid", BEN);
		v.put("body", "line " + n);
		v.put("lat", "");
		v.put("lon", "");
		v.put("thumbnail", "");
		v.put("image", "");
		v.put("action", "text");
		v.put("type", "chat");
		v.put("status", "");
		app.getContentResolver().insert(CHAT.buildUpon().appendPath(id).build(), v);
	}

	@Test
	public void historyIsPagedByTwenty() {
		// The nanoTime suffix gives each run an event id that no earlier stored row has.
		String id = "history-" + System.nanoTime();
		for (int i = 0; i < 25; i++)
			line(id, i, 1700000000 + i * 60);
		TestSupport.bindXmppService();
		XmppDemoChatroom room = open(id);
		assertEquals(20, rows(room).size());
		assertEquals("line 5", text(rows(room).get(0), R.id.chat_msg));
		assertEquals(View.VISIBLE, room.showmore.getVisibility());
		room.showmore.performClick();
		assertEquals(25, rows(room).size());
		assertEquals("line 0", text(rows(room).get(0), R.id.chat_msg));
		assertEquals(View.GONE, room.showmore.getVisibility());
		// The insert notifies the provider's observers, and idling lets the room reload its list.
		line(id, 25, 1700000000 + 25 * 60); // a new line stored for this event shows at once
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(26, rows(room).size());
	}

	static long workers() {
		// Counts live threads named XmppWorker in the whole JVM; the test compares before and
		// after, because other services may still be running.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("XmppWorker") && t.isAlive()).count();
	}

	@Test
	public void updatesReachTheEventsDetailClientUnknownMessagesAreDroppedAndTheWorkerEndsWithTheService() throws Exception {
		XmppMessengerServiceImpl service = TestSupport.bindXmppService();
		int[] got = {0};
		// The registration names event "ev-1", and replies go to a main-looper handler that
		// records the last message code.
		android.os.Message register = android.os.Message.obtain(null, XmppMessengerServiceBase.REGISTER_EVENT_UPDATE_FROM_APP, "ev-1");
		register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message m) {
				got[0] = m.what;
			}
		});
		service.getMessenger().send(register);
		// Of a plain body, a typing notice and a polls update for ev-1, only the update is
		// expected to reach the registered client, carrying the poll-updated code.
		for (String body : new String[] {"hello", "{\"type\":\"typing\"}", "{\"type\":\"update\",\"event_id\":\"ev-1\",\"section\":\"polls\"}"}) {
			org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message();
			m.setBody(body);
			service.processPacket(m); // as Smack's listener thread hands it over
		}
		TestSupport.waitFor("the poll update", 10000, () -> got[0] == XmppMessengerServiceBase.RESPONSE_EVENT_POLL_UPDATED_TO_APP);

		long before = workers();
		service.onDestroy();
		// The worker stops asynchronously after onDestroy, so the count is polled rather than
		// checked once.
		TestSupport.waitFor("the worker to end", 5000, () -> workers() == before - 1);
	}

	@Test
	public void sentTextTurnsSentWithTheServersId() throws Exception {
		TestSupport.signIn(AMY);
		String id = newEvent();
		XmppDemoChatroom room = open(id);
		send(room, "hello all");
		TestSupport.waitFor("sent", 10000, () -> "sent".equals(status(id, "hello all")));
		View row = rows(room).get(0);
		assertEquals("hello all", text(row, R.id.chat_msg));
		assertEquals(View.GONE, row.findViewById(R.id.sending).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.fail).getVisibility());
		// Long.parseLong fails unless the stored id is numeric, and the bound requires at least
		// ten digits. fromppl holds the signed-in user's display name.
		Cursor c = app.getContentResolver().query(CHAT, new String[] {"message_id", "fromppl"}, "event_id = ?", new String[] {id}, null);
		c.moveToFirst();
		assertTrue(Long.parseLong(c.getString(0)) > 999999999L);
		assertEquals("Amy Lee", c.getString(1));
		c.close();
	}

	@Test
	public void linesOfOthersArriveOverXmppAndShow() throws Exception {
		TestSupport.signIn(AMY);
		String id = newEvent();
		XmppDemoChatroom room = open(id);
		// Ben writes from this client's HTTP session; Amy's XMPP connection stays hers
		assertTrue(new AccountConnectHandler(app, "en_US", BEN, "Ben Wong", "token").startAccountConnection());
		// prepare posts the line over HTTP, and the server pushes it over XMPP to the room.
		new ChatroomHandler.Builder(app).setAction(ChatroomHandler.Action.text).setEventID(id).setBody("hi Amy").build().prepare(app);
		TestSupport.waitFor("Ben's line", 10000, () -> rows(room).size() == 1);
		View row = rows(room).get(0);
		assertEquals("hi Amy", text(row, R.id.chat_msg));
		assertEquals("Ben Wong", text(row, R.id.display_name));
		// A received line is stored with an empty status, not "sent".
		assertEquals("", status(id, "hi Amy"));
	}

	@Test
	public void missedLinesAreFetchedOnResume() throws Exception {
		TestSupport.signIn(AMY);
		String id = newEvent();
		// written by Amy on another device: the server tells only the other members
		new ChatroomHandler.Builder(app).setAction(ChatroomHandler.Action.text).setEventID(id).setBody("from my tablet").build().prepare(app);
		XmppDemoChatroom room = open(id);
		TestSupport.waitFor("fetched line", 10000, () -> rows(room).size() == 1);
		assertEquals("sent", status(id, "from my tablet"));
		// The fetch clears chat_time from the "0" that newEvent stored.
		assertNull(chatTime(id));
		assertEquals("Picnic", room.getSupportActionBar().getTitle());
	}

	String chatTime(String id) {
		Cursor c = app.getContentResolver().query(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI, new String[] {"chat_time"},
				"event_id = ?", new String[] {id}, null);
		c.moveToFirst();
		String t = c.getString(0);
		c.close();
		return t;
	}

	@Test
	public void offlineSendingIsOffUntilLoginThenMissedLinesAreFetched() throws Exception {
		TestSupport.signIn(AMY);
		String id = newEvent();
		TestSupport.bindXmppService(); // Amy is offline now
		assertTrue(new AccountConnectHandler(app, "en_US", BEN, "Ben Wong", "token").startAccountConnection());
		new ChatroomHandler.Builder(app).setAction(ChatroomHandler.Action.text).setEventID(id).setBody("where are you?").build().prepare(app);

		XmppDemoChatroom room = open(id);
		// While offline, the text, image and location send controls are all disabled.
		assertFalse(room.sendBtn.isEnabled());
		assertFalse(room.mSendImageButton.isEnabled());
		assertFalse(room.mSendLocationButton.isEnabled());
		// the room's onResume started the silent login
		TestSupport.waitFor("online", 60000, () -> {
			// Services started by the silent login run only when the test runs them, so each poll
			// runs them again.
			TestSupport.runStartedServices();
			return room.sendBtn.isEnabled(); // the online broadcast came
		});
		assertTrue(room.mSendLocationButton.isEnabled());
		TestSupport.waitFor("Ben's missed line", 10000, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the room fetches 1 s after the login
			return rows(room).size() == 1;
		});
		assertEquals("where are you?", text(rows(room).get(0), R.id.chat_msg));
	}

	@Test
	public void failedLineCanBeResentOrDeleted() throws Exception {
		TestSupport.signIn(AMY);
		String id = newEvent();
		XmppDemoChatroom room = open(id);
		// The flag is set before both sends, so both lines are stored with status "fail".
		ShowUpApplication.getInstance().bLogining = true; // a login is running: lines are not sent
		send(room, "first");
		send(room, "second");
		TestSupport.waitFor("failed", 10000, () -> "fail".equals(status(id, "second")));
		ShowUpApplication.getInstance().bLogining = false;
		assertEquals("fail", status(id, "first"));

		row(room, "first").findViewById(R.id.fail).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(0); // resend
		TestSupport.waitFor("resent", 10000, () -> "sent".equals(status(id, "first")));

		View second = row(room, "second");
		assertEquals(View.VISIBLE, second.findViewById(R.id.fail).getVisibility());
		second.findViewById(R.id.fail).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // delete
		TestSupport.waitFor("deleted", 10000, () -> rows(room).size() == 1);
		assertNull(status(id, "second"));
	}

	@Test
	public void myLocationIsSharedAndItsRowOpensTheMap() throws Exception {
		TestSupport.signIn(AMY);
		String id = newEvent();
		XmppDemoChatroom room = open(id);
		assertTrue(shadowOf(room).clickMenuItem(5)); // share location
		IntentForResult map = shadowOf(room).getNextStartedActivityForResult();
		assertEquals(MapAct.class.getName(), map.intent.getComponent().getClassName());
		assertTrue(map.intent.getBooleanExtra("reportmode", false));
		// MapAct in report mode answers with the place the user reported
		shadowOf(room).receiveResult(map.intent, Activity.RESULT_OK,
				new Intent().putExtra("lat_result", "22.3193").putExtra("lon_result", "114.1694"));
		// A location row has an empty body, so status(id, "") finds it.
		TestSupport.waitFor("sent", 10000, () -> "sent".equals(status(id, "")));

		rows(room).get(0).findViewById(R.id.chat_locationbtn).performClick();
		Intent shown = shadowOf(room).getNextStartedActivity();
		assertEquals(MapAct.class.getName(), shown.getComponent().getClassName());
		assertEquals("22.3193", shown.getStringExtra("lat_result"));
		assertEquals("114.1694", shown.getStringExtra("lon_result"));
		assertEquals(AMY, shown.getStringExtra("fbid"));
		assertEquals(id, shown.getStringExtra("eventid"));

		// a room made anew (as when it was recreated behind the map) gets the place before its service is bound
		XmppDemoChatroom again = Robolectric.buildActivity(XmppDemoChatroom.class, new Intent(app, XmppDemoChatroom.class).putExtra("eventid", id)).create().start().get();
		again.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("lat_result", "22.28").putExtra("lon_result", "114.15"));
		TestSupport.waitFor("second place sent", 10000, () -> {
			Cursor c = app.getContentResolver().query(CHAT, null, "event_id = ? AND lat = ? AND status = ?", new String[] {id, "22.28", "sent"}, null);
			boolean sent = c.getCount() == 1;
			c.close();
			return sent;
		});
	}

	@Test
	public void sendFailuresMarkTheRowFailedAndALostSessionLogsInAgain() throws Exception {
		TestSupport.signIn(AMY);
		String id = newEvent();
		XmppDemoChatroom room = open(id);
		((DefaultHttpClient) DataLoader.getHttpClient()).getCookieStore().clear(); // the server forgot the session
		send(room, "still there?");
		TestSupport.waitFor("failed", 10000, () -> "fail".equals(status(id, "still there?")));
		// code 200 drops the XMPP connection, and the app logs in again
		TestSupport.waitFor("online again", 60000, () -> {
			TestSupport.runStartedServices();
			return room.sendBtn.isEnabled();
		});
		row(room, "still there?").findViewById(R.id.fail).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // resend
		TestSupport.waitFor("resent", 10000, () -> "sent".equals(status(id, "still there?")));

		// Once the user has left the event, the server refuses the next line.
		assertTrue(new LeaveEventHandler.Builder(app).setEventID(id).build().prepare(app).isSuccess());
		send(room, "bye");
		// row rebuilds the view on each call, so the fail icon's visibility reflects the stored
		// status.
		TestSupport.waitFor("refused and shown", 10000, () -> "fail".equals(status(id, "bye"))
				&& row(room, "bye") != null && row(room, "bye").findViewById(R.id.fail).getVisibility() == View.VISIBLE);
	}

	@Test
	public void dividersMarkEachNewDayAndTheFirstUnreadLine() throws Exception {
		TestSupport.signIn(AMY);
		String id = newEvent();
		// Four times in seconds: two on one day an hour apart, and two on the next day an hour
		// apart.
		long[] at = {new GregorianCalendar(2024, 0, 10, 10, 0).getTimeInMillis() / 1000, new GregorianCalendar(2024, 0, 10, 11, 0).getTimeInMillis() / 1000,
				new GregorianCalendar(2024, 0, 11, 9, 0).getTimeInMillis() / 1000, new GregorianCalendar(2024, 0, 11, 10, 0).getTimeInMillis() / 1000};
		for (int i = 0; i < at.length; i++)
			line(id, i, at[i]);
		ContentValues v = new ContentValues();
		v.put("unread_time", String.valueOf(at[1])); // last seen: line 1
		v.put("unread_count", 2);
		app.getContentResolver().update(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI, v, "event_id = ?", new String[] {id});
		List<View> rows = rows(open(id));
		// A date divider shows on the first line of each day (rows 0 and 2), and the unread
		// divider shows only on row 2.
		int[] date = {View.VISIBLE, View.GONE, View.VISIBLE, View.GONE}, unread = {View.GONE, View.GONE, View.VISIBLE, View.GONE};
		for (int i = 0; i < at.length; i++) {
			assertEquals("date divider " + i, date[i], rows.get(i).findViewById(R.id.date_divider).getVisibility());
			assertEquals("unread divider " + i, unread[i], rows.get(i).findViewById(R.id.unread_divider_layout).getVisibility());
		}
		// The date divider's text is formatted as year-month-day.
		assertEquals("2024-01-11", text(rows.get(2), R.id.date_divider));
	}
}

/*
 * Follows one event through background sync for the signed-in AMY account. An event created from
 * the home screen is filled in by EventProducerConsumerModel. A single queued part for a missing
 * event restores the whole row. A title change made as BEN raises the badge and sends an update
 * that a later producer run stores. The notification list then shows the change and opens the
 * event. runProducer plays Android's part by running the producer intents the app started, and
 * stored reads results straight from the event content provider.
 */
package com.bradatix.showup.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bradatix.showup.AppSectionsAct;
import com.bradatix.showup.OpenCursors;
import com.bradatix.showup.R;
import com.bradatix.showup.TestSupport;
import com.bradatix.showup.login.accountconnect.AccountConnectHandler;
import com.bradatix.showup.sections.event.EventProducerConsumerModel;
import com.bradatix.showup.sections.event.Info.EventInfo;
import com.bradatix.showup.sections.event.Info.edit.TitleEditHandler;
import com.bradatix.showup.sections.event.createevent.CreateEventHandler;
import com.bradatix.showup.sections.event.createevent.CreateEventResult;
import com.bradatix.showup.sections.event.people.People;
import com.bradatix.showup.sections.event.poll.Poll;
import com.bradatix.showup.sections.event.viewevent.ViewEventFragAct;
import com.bradatix.showup.xmpp.XmppDemoProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Background sync of event details, the XMPP update and badge signals, and the notification list. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/**
	 * AMY signs in and creates the event; BEN is added as a member and later connects to change
	 * it.
	 */
	static final String AMY = "100000000000001", BEN = "100000000000002";
	Application app = RuntimeEnvironment.getApplication();

	/** Runs the EventProducerConsumerModel starts the app made, as Android would; returns how many ran. */
	int runProducer() {
		TestSupport.runStartedServices();
		int n = 0;
		// Iterates over a copy because matching intents are removed from TestSupport.otherServices
		// inside the loop; intents for other services stay queued.
		for (Intent i : new ArrayList<Intent>(TestSupport.otherServices)) {
			if (i.getComponent().getClassName().equals(EventProducerConsumerModel.class.getName())) {
				TestSupport.otherServices.remove(i);
				// Each match runs synchronously through handleIntent, so its database writes and
				// broadcasts are done when the loop moves on.
				Robolectric.buildIntentService(EventProducerConsumerModel.class, i).create().handleIntent();
				n++;
			}
		}
		// Idling delivers what the runs posted to the main thread before the caller looks.
		shadowOf(Looper.getMainLooper()).idle();
		// The count lets callers retry until a run actually happened; the update-signal wait needs
		// it above zero.
		return n;
	}

	String stored(String eventId, String column) {
		Cursor c = app.getContentResolver().query(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI, null, "event_id = ?", new String[] {eventId}, null);
		// Returns the first matching row's column value, or null when no row has that event_id.
		return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
	}

	@Test
	public void eventChangedByAnotherMemberReachesTheHomeScreen() throws Exception {
		TestSupport.signIn(AMY);
		OpenCursors.install();
		AppSectionsAct host = HomeTest.startHome();
		// Moves the main looper clock on one second, so tasks the home screen posted with delays
		// up to that have run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// "Home" is the tab tag; the tab's activity is fetched from the host's
		// LocalActivityManager.
		EventSectionsChild home = (EventSectionsChild) host.getLocalActivityManager().getActivity("Home");

		// Amy creates an event with Ben: the home screen stores the result and the producer fetches the rest
		String title = "Picnic " + System.nanoTime();
		CreateEventHandler.Builder create = new CreateEventHandler.Builder(app);
		create.setInfo(new EventInfo(title, "bring food", "1800000000", "0", "false", "Park", "22.3", "114.1", null));
		create.setPolls(new ArrayList<Poll>());
		create.setPeoples(Arrays.asList(new People(BEN, "Ben Wong")));
		CreateEventResult created = create.build().prepare(app);
		// Hands the result to the home screen as if the create screen had returned with request
		// code 1 and RESULT_OK.
		home.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("CreateEventResult", created));
		String id = created.event_id;
		runProducer();
		assertTrue(stored(id, "people_json").contains("Ben Wong"));
		boolean told = false;
		// Any EventProducerUpdate broadcast carrying this event id counts; all other broadcasts
		// are ignored.
		for (Intent b : shadowOf(app).getBroadcastIntents()) {
			told |= b.getAction().equals("EventProducerUpdate") && id.equals(b.getStringExtra("event_id"));
		}
		assertTrue(told);

		// a single part queued for an event not stored here (after a sign-out, say) brings the whole event;
		// the run, with its unread counts and update times, leaves no cursor open
		app.getContentResolver().delete(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI, "event_id = ?", new String[] {id});
		ContentValues queued = new ContentValues();
		queued.put("event_id", id);
		queued.put("part", "polls");
		// The queue time is in seconds: currentTimeMillis divided by 1000.
		queued.put("time", String.valueOf(System.currentTimeMillis() / 1000));
		app.getContentResolver().insert(XmppDemoProvider.UpdateWaitingProvider.UpdateWaiting.CONTENT_URI, queued);
		HashMap<String, String> unread = new HashMap<String, String>(), updated = new HashMap<String, String>();
		unread.put(id, "1");
		// The update time for this event is the string "null", not a number.
		updated.put(id, "null");
		// Counted before the run, so only cursors the run itself leaves open would change the
		// number.
		int cursors = OpenCursors.count();
		app.startService(new Intent(app, EventProducerConsumerModel.class).putExtra("unreadCountForNewEvents", unread).putExtra("updatedAtForNewEvents", updated));
		runProducer();
		assertEquals(cursors, OpenCursors.count());
		assertEquals(title, stored(id, "title"));
		// The unread count passed in the extra map ends up in the stored row.
		assertEquals("1", stored(id, "unread_count"));

		// Ben renames it: Amy's XMPP service hears "update" and "notification_badge"
		assertTrue(new AccountConnectHandler(app, "en_US", BEN, "Ben Wong", "token").startAccountConnection());
		// Runs any producer work started by connecting as BEN.
		runProducer();
		// Forces the badge to "0" so the next wait can see it change away from that value.
		app.sendBroadcast(new Intent(EventSectionsChild.Notification_Update).putExtra("badge", "0"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0", home.notificationUnreadCountTextView.getText().toString());
		new TitleEditHandler.Builder(app).setEventID(id).setTitleresult("Beach day").build().prepare(app);
		// The badge changes once the XMPP notification_badge signal arrives; the title is stored
		// only after a producer run, so the second wait keeps calling runProducer until both hold.
		TestSupport.waitFor("badge", 20000, () -> !home.notificationUnreadCountTextView.getText().toString().equals("0"));
		TestSupport.waitFor("update signal", 20000, () -> runProducer() > 0 && "Beach day".equals(stored(id, "title")));
		ListView list = (ListView) home.findViewById(R.id.eventlist);
		assertTrue(HomeTest.texts(HomeTest.rows(list), R.id.eventtitle).contains("Beach day"));

		// Amy opens her notifications: Ben's change is listed and opens the event
		assertTrue(new AccountConnectHandler(app, "en_US", AMY, "Amy Lee", "token").startAccountConnection());
		((View) home.notificationUnreadCountView.getParent()).performClick();
		// Clicking the badge's parent opens a dialog; the latest dialog holds the notification
		// list.
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView notes = (ListView) dialog.findViewById(R.id.stance_list);
		// The list fills in the background; more than one row is awaited.
		TestSupport.waitFor("notification list", 20000, () -> notes.getAdapter().getCount() > 1);
		List<View> rows = HomeTest.rows(notes);
		// Finds the row by its exact message text; indexOf gives -1 when absent, and get then
		// throws.
		View row = rows.get(HomeTest.texts(rows, R.id.message_text).indexOf("Ben Wong renamed " + title + " to Beach day"));
		// Opening the list resets the badge to "0".
		assertEquals("0", home.notificationUnreadCountTextView.getText().toString());
		row.performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(ViewEventFragAct.class.getName(), open.getComponent().getClassName());
		assertEquals("info", open.getStringExtra("action"));
	}
}

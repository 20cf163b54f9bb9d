/*
 * Drives the home screen, AppSectionsAct hosting its section activities through a
 * LocalActivityManager, through the event list and its all, past and upcoming filters, event
 * search, the About screen and the Group section. The helpers insert events and friends straight
 * through content providers, read list rows by asking the adapter for fresh views, and take the
 * next started intent so each test can build the following activity from it. OpenCursors counts
 * are compared around refreshes and the search's destruction, so every reload has to close the
 * cursor it replaces.
 */
package com.bradatix.showup.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bradatix.showup.AppSectionsAct;
import com.bradatix.showup.OpenCursors;
import com.bradatix.showup.R;
import com.bradatix.showup.sections.event.EventSearchAct;
import com.bradatix.showup.sections.event.createevent.CreateEventFragAct;
import com.bradatix.showup.sections.event.people.PeopleProvider;
import com.bradatix.showup.sections.event.viewevent.ViewEventFragAct;
import com.bradatix.showup.sections.group.GroupCreateAct;
import com.bradatix.showup.xmpp.XmppDemoChatroom;
import com.bradatix.showup.xmpp.XmppDemoProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Home (AppSectionsAct with its sections): the event list, search, About and the Group section. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs everything queued on the main looper, so provider change notifications and list reloads
	 * land before the next assertion.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Inserts an event whose sorting column holds the same timeslot in seconds as a number, with 2
	 * unread messages, then idles so the list reloads.
	 */
	void event(String id, String title, long timeslot) {
		ContentValues v = new ContentValues();
		v.put("event_id", id);
		v.put("title", title);
		v.put("timeslot", String.valueOf(timeslot));
		v.put("sorting", timeslot);
		v.put("all_day", "false");
		v.put("venue", "Park");
		v.put("thumbnail_url", "");
		v.put("unread_count", 2);
		v.put("updated_at", String.valueOf(System.currentTimeMillis()));
		app.getContentResolver().insert(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI, v);
		idle();
	}

	static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<View>();
		// Footer views are left out, so the list holds only real rows; each getView call gets a
		// null convertView and builds a fresh row.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	static List<String> texts(List<View> rows, int id) {
		List<String> texts = new ArrayList<String>();
		for (View row : rows) {
			texts.add(((TextView) row.findViewById(id)).getText().toString());
		}
		return texts;
	}

	Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	static AppSectionsAct startHome() {
		AppSectionsAct host = Robolectric.buildActivity(AppSectionsAct.class).setup().visible().get();
		idle();
		return host;
	}

	@Test
	public void eventListFiltersShowsEmptyStatesAndOpensEvents() {
		OpenCursors.install();
		AppSectionsAct host = startHome();
		// The cursor count once Home has loaded; the refilters below must come back to it.
		int cursors = OpenCursors.count();
		Activity home = host.getLocalActivityManager().getActivity("Home");
		ListView list = (ListView) home.findViewById(R.id.eventlist);
		TextView emptyFilter = (TextView) home.findViewById(R.id.empty_past_upcoming_msg);
		assertEquals(View.VISIBLE, home.findViewById(R.id.empty_event_view).getVisibility());

		// timeslot is in seconds, so 3 * 86400 puts the events three days either side of now, and
		// 0 is an event with no date yet.
		long now = System.currentTimeMillis() / 1000;
		event("e-past", "Old picnic", now - 3 * 86400);
		event("e-tbc", "Some day", 0);
		event("e-next", "Next party", now + 3 * 86400);
		assertEquals(View.GONE, home.findViewById(R.id.empty_event_view).getVisibility());
		List<View> rows = rows(list);
		// The future event comes first, the past one last, and the undated one sits between them,
		// shown as TBC.
		assertEquals(Arrays.asList("Next party", "Some day", "Old picnic"), texts(rows, R.id.eventtitle));
		assertEquals("TBC", texts(rows, R.id.eventlist_date).get(1));
		assertEquals("2", texts(rows, R.id.unread_msg_count_textview).get(0));

		rows.get(0).performClick();
		Intent open = nextStarted();
		assertEquals(ViewEventFragAct.class.getName(), open.getComponent().getClassName());
		assertEquals("e-next", open.getStringExtra("event_id"));
		// The chat button inside a row opens that event's chatroom rather than the event itself.
		rows.get(2).findViewById(R.id.eventlist_chat).performClick();
		Intent chat = nextStarted();
		assertEquals(XmppDemoChatroom.class.getName(), chat.getComponent().getClassName());
		assertEquals("e-past", chat.getStringExtra("eventid"));
		home.findViewById(R.id.eventBtn).performClick();
		assertEquals(CreateEventFragAct.class.getName(), nextStarted().getComponent().getClassName());

		home.findViewById(R.id.pastBtn).performClick();
		assertEquals(Arrays.asList("Old picnic"), texts(rows(list), R.id.eventtitle));
		home.findViewById(R.id.upcomingBtn).performClick();
		assertEquals(Arrays.asList("Next party"), texts(rows(list), R.id.eventtitle));
		// Deleting the only upcoming event while the upcoming filter is on shows the filter's own
		// empty message, not the general empty view.
		app.getContentResolver().delete(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI, "event_id = ?", new String[] {"e-next"});
		idle();
		assertEquals(View.VISIBLE, emptyFilter.getVisibility());
		assertEquals("No upcoming events", emptyFilter.getText().toString());
		home.findViewById(R.id.allBtn).performClick();
		assertEquals(2, rows(list).size());
		// The filter switches and the delete above must leave no extra cursors open.
		assertEquals(cursors, OpenCursors.count());

		shadowOf((Activity) host).clickMenuItem(3);
		assertEquals(EventSearchAct.class.getName(), nextStarted().getComponent().getClassName());
		ActivityController<EventSearchAct> searching = Robolectric.buildActivity(EventSearchAct.class).setup();
		EventSearchAct search = searching.get();
		idle();
		// The baseline is taken after the search screen has loaded, so typing a query must swap
		// its cursor rather than add one.
		cursors = OpenCursors.count();
		((EditText) search.getWindow().getDecorView().findViewById(R.id.search_people_edit_text)).setText("picnic");
		assertEquals(Arrays.asList("Old picnic"), texts(rows((ListView) search.findViewById(R.id.eventlist)), R.id.eventtitle));
		assertEquals(cursors, OpenCursors.count());
		searching.destroy();
		// Destroying the search activity closes its one cursor, so the count drops by exactly 1.
		assertEquals(cursors - 1, OpenCursors.count());
	}

	@Test
	public void aboutOpensTermsAndFeedback() {
		AppSectionsAct host = startHome();
		shadowOf((Activity) host).clickMenuItem(7);
		Intent about = nextStarted();
		assertEquals(AboutSectionsChild.class.getName(), about.getComponent().getClassName());
		AboutSectionsChild act = Robolectric.buildActivity(AboutSectionsChild.class, about).setup().get();
		assertTrue(((TextView) act.findViewById(R.id.versionNo)).getText().toString().startsWith("Version "));
		act.findViewById(R.id.bTermOfUse).performClick();
		Intent terms = nextStarted();
		assertEquals(TermOfUseActivity.class.getName(), terms.getComponent().getClassName());
		Robolectric.buildActivity(TermOfUseActivity.class, terms).setup();
		act.findViewById(R.id.bSendFeedback).performClick();
		// Feedback starts an intent whose data is a mailto URI to the app's feedback address.
		assertTrue(nextStarted().getData().toString().startsWith("mailto:feedback@app.example"));
	}

	/**
	 * Inserts a people row with both myfriend and appuser set to 1.
	 */
	void friend(String id, String name) {
		ContentValues v = new ContentValues();
		v.put("_id", id);
		v.put("name", name);
		v.put("picture", "");
		v.put("myfriend", 1);
		v.put("appuser", 1);
		app.getContentResolver().insert(PeopleProvider.CONTENT_URI, v);
	}

	/** Picks the friends at the given rows, names the group and saves; returns GroupCreateAct's result. */
	static Intent editGroup(Intent start, String name, int... picks) {
		// Idling after setup lets the people list load before its rows are clicked.
		GroupCreateAct act = Robolectric.buildActivity(GroupCreateAct.class, start).setup().get();
		idle();
		ListView people = (ListView) act.findViewById(R.id.peopleList);
		for (int pick : picks) {
			((CheckBox) people.getAdapter().getView(pick, null, people).findViewById(R.id.people_list_select)).performClick();
		}
		((EditText) act.findViewById(R.id.groupName)).setText(name);
		// Menu.FIRST saves the group; the caller hands the result intent on to the group section's
		// onActivityResult itself.
		shadowOf(act).clickMenuItem(android.view.Menu.FIRST);
		return shadowOf(act).getResultIntent();
	}

	List<String> members(String groupId) {
		// Members are sorted by people_id, so the lists compare in a fixed order.
		Cursor c = app.getContentResolver().query(PeopleProvider.GroupMapProvider.GroupMap.CONTENT_URI, null, "group_id = ?", new String[] {groupId}, "people_id");
		List<String> ids = new ArrayList<String>();
		while (c.moveToNext()) {
			ids.add(c.getString(c.getColumnIndex("people_id")));
		}
		return ids;
	}

	@Test
	public void groupSectionFromTheMenuAddsAndEditsGroups() {
		friend("100000000000002", "Ben Wong");
		friend("100000000000003", "Carol Ho");
		AppSectionsAct host = startHome();
		// Item 6 switches the host to the Group section, which then is the LocalActivityManager's
		// current activity.
		shadowOf((Activity) host).clickMenuItem(6);
		idle();
		GroupSectionsChild group = (GroupSectionsChild) host.getLocalActivityManager().getCurrentActivity();
		shadowOf((Activity) host).clickMenuItem(1);
		Intent add = nextStarted();
		assertEquals(GroupCreateAct.class.getName(), add.getComponent().getClassName());
		// The result is fed back by hand: request code 1 for an add here, 2 for the edit below.
		group.onActivityResult(1, Activity.RESULT_OK, editGroup(add, "Climbers", 0));
		idle();

		ListView list = (ListView) group.findViewById(R.id.groupList);
		List<View> rows = rows(list);
		assertEquals(Arrays.asList("Climbers"), texts(rows, R.id.groupName));
		rows.get(0).performClick();
		Intent edit = nextStarted();
		// GroupID in the edit intent names the stored group, which is used to read its members
		// from the group map.
		String id = edit.getStringExtra("GroupID");
		assertEquals(Arrays.asList("100000000000002"), members(id));
		// The edit ticks the row at position 1 and renames the group; the first member stays and
		// the second is added.
		group.onActivityResult(2, Activity.RESULT_OK, editGroup(edit, "Hikers", 1));
		idle();
		assertEquals(Arrays.asList("Hikers"), texts(rows(list), R.id.groupName));
		assertEquals(Arrays.asList("100000000000002", "100000000000003"), members(id));

		// Item 5 switches the host back to the event section.
		shadowOf((Activity) host).clickMenuItem(5);
		assertTrue(host.getLocalActivityManager().getCurrentActivity() instanceof EventSectionsChild);
	}
}

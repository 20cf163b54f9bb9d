/*
 * Walks the XMPP debug screens in Robolectric: a signed-in user with one new event taps the setup
 * screen's logout and login buttons, first before and then after the activity is running, and the
 * test waits for an authenticated XMPP connection. It then checks that the last row of the log
 * screen reads XMPPLoginSuccess. It also checks that the event list's first row is the new event
 * and that tapping that row, or the setup screen's chat button, starts the chat room screen.
 */
package com.bradatix.showup.xmpp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.bradatix.showup.R;
import com.bradatix.showup.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The XMPP debug screens, started by explicit intent. */
@RunWith(RobolectricTestRunner.class)
public class XmppDebugScreensTest {

	@Test
	public void setupLogsInTheLogShowsItAndItsEventListOpensAChatRoom() throws Exception {
		TestSupport.signIn(ChatroomTest.AMY);
		String id = ChatroomTest.newEvent();
		TestSupport.bindXmppService(); // no XMPP connection now
		ActivityController<XmppDemoSetup> screen = Robolectric.buildActivity(XmppDemoSetup.class).create();
		XmppDemoSetup setup = screen.get();
		setup.findViewById(R.id.logoutBtn).performClick(); // taps before the service is bound
		setup.findViewById(R.id.loginBtn).performClick();
		screen.start().resume().visible();
		// Runs the tasks queued on the main looper, so callbacks posted while the activity started
		// have run before the next login tap.
		shadowOf(Looper.getMainLooper()).idle();
		setup.findViewById(R.id.loginBtn).performClick();
		// Polls for up to 15000 ms; the null test comes first so isAuthenticated is only called
		// once a connection exists.
		TestSupport.waitFor("XMPP login", 15000, () -> XmppMessengerServiceImpl.getInstance().xmppConnection != null
				&& XmppMessengerServiceImpl.getInstance().xmppConnection.isAuthenticated());

		ListView log = (ListView) Robolectric.buildActivity(XmppLogActivity.class).setup().get().findViewById(R.id.eventlist);
		// The newest entry is expected at the end, so the login result is read from index count
		// minus one.
		int last = log.getAdapter().getCount() - 1;
		assertEquals("XMPPLoginSuccess", ((TextView) log.getAdapter().getView(last, null, log).findViewById(R.id.xmppLogMsg)).getText().toString());

		setup.findViewById(R.id.eventList).performClick();
		// Built from the intent the tap recorded, so the list screen gets whatever extras setup
		// put in it.
		XmppDemoEventList events = Robolectric.buildActivity(XmppDemoEventList.class, shadowOf(setup).getNextStartedActivity()).setup().get();
		Cursor c = (Cursor) events.getListAdapter().getItem(0);
		assertEquals(id, c.getString(c.getColumnIndex("event_id")));
		// Position 0 is the row whose event_id was just checked, so the started intent must carry
		// that same id under "eventid".
		events.getListView().performItemClick(null, 0, 0);
		Intent room = shadowOf(events).getNextStartedActivity();
		assertEquals(XmppDemoChatroom.class.getName(), room.getComponent().getClassName());
		assertEquals(id, room.getStringExtra("eventid"));

		setup.findViewById(R.id.chatBtn).performClick();
		assertEquals(XmppDemoChatroom.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
	}
}

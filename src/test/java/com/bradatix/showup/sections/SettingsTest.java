/*
 * Drives the settings screen and push handling under Robolectric. A GCM receive intent is run
 * through GCMIntentService, and the notification it posts is read back from the shadow
 * NotificationManager. The settings list is opened from the home host and tapped row by row. The
 * push switches are checked through the default shared preferences they write. Sign out is checked
 * through preferences, the XMPP connection, the app state and the next started activity. Each
 * helper idles the main looper after acting, so posted work has run before anything is asserted.
 */
package com.bradatix.showup.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.bradatix.showup.AppSectionsAct;
import com.bradatix.showup.GCMIntentService;
import com.bradatix.showup.OpenCursors;
import com.bradatix.showup.ShowUpApplication;
import com.bradatix.showup.TestSupport;
import com.bradatix.showup.TutorialFragAct;
import com.bradatix.showup.login.LoginAct;
import com.bradatix.showup.sections.event.viewevent.ViewEventFragAct;
import com.bradatix.showup.xmpp.XmppDemoProvider;
import com.bradatix.showup.xmpp.XmppMessengerServiceImpl;
import com.google.android.gcm.GCMBaseIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings (the push switches, sign out) and the push notifications they govern. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * JUnit makes a new instance for each test, so these are fetched again each time; all come
	 * from the Robolectric application and see what the app code writes.
	 */
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	SettingSectionsChild openSettings(AppSectionsAct host) {
		// Relies on menu item 8 of the host starting an activity; that started intent is then
		// built and set up as SettingSectionsChild, so the screen gets exactly the intent the host
		// sent.
		shadowOf((Activity) host).clickMenuItem(8);
		SettingSectionsChild settings = Robolectric.buildActivity(SettingSectionsChild.class, shadowOf(app).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return settings;
	}

	static void tap(SettingSectionsChild settings, int row) {
		ListView list = settings.getListView();
		// The row view is made through the adapter so the click carries a real child view; the row
		// index serves as both position and id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		// Idling lets work posted by the click finish before the caller reads preferences.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What a GCM push of a title change by Ben brings; returns the notification shown, or null. */
	Notification push(String eventId) {
		// Clearing first makes element 0 the notification from this push, or leaves the list empty
		// when the push shows nothing.
		notifications.cancelAll();
		// The extras form the push payload, with loc_args as a JSON array of three strings.
		Intent push = new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("a", "i").putExtra("e", eventId)
				.putExtra("loc_key", "title_changed").putExtra("loc_args", "[\"Ben Wong\",\"Picnic\",\"Beach day\"]");
		// handleIntent runs the service's work on the test thread, so any notification already
		// exists when this returns.
		Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
		return shadowOf(notifications).getAllNotifications().isEmpty() ? null : shadowOf(notifications).getAllNotifications().get(0);
	}

	@Test
	public void pushHonoursTheSwitchesAndOpensTheEvent() {
		// A stored fbID and token stand for a signed-in user; the inserted row gives the push a
		// stored event with that id.
		prefs.edit().putString("fbID", "100000000000001").putString("fbAccessToken", "token").commit();
		OpenCursors.install();
		ContentValues v = new ContentValues();
		v.put("event_id", "e-push");
		v.put("title", "Picnic");
		v.put("thumbnail_url", "");
		app.getContentResolver().insert(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI, v);

		Notification shown = push("e-push");
		// Right after the first push, every cursor the push handling opened must be closed.
		assertEquals(0, OpenCursors.count());
		// The text comes from loc_key "title_changed" filled with the three loc_args in order:
		// sender, old title, new title.
		assertEquals("Ben Wong renamed Picnic to Beach day", shadowOf(shown).getContentText().toString());
		assertTrue((shown.defaults & Notification.DEFAULT_SOUND) != 0);

		AppSectionsAct host = HomeTest.startHome();
		SettingSectionsChild settings = openSettings(host);
		// Row 1 is the alert switch; since getBoolean defaults to true here, the assert passes
		// only if false was stored.
		tap(settings, 1);
		assertFalse(prefs.getBoolean(SettingSectionsChild.PREF_GLOBAL_NOTIFICAITONS_ALERT_ON, true));
		// With alerts off the notification is still posted, but without DEFAULT_SOUND in its
		// defaults.
		assertEquals(0, push("e-push").defaults & Notification.DEFAULT_SOUND);
		// Row 0 switches notifications off entirely, after which push posts nothing and returns
		// null.
		tap(settings, 0);
		assertFalse(prefs.getBoolean(SettingSectionsChild.PREF_GLOBAL_NOTIFICATIONS_ON, true));
		assertNull(push("e-push"));

		// the tap goes through LoginAct, which keeps the push for AppSectionsAct to open
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(LoginAct.class.getName(), tap.getComponent().getClassName());
		// Starting LoginAct with the saved intent must forward to AppSectionsAct, which in turn
		// opens the event.
		Robolectric.buildActivity(LoginAct.class, tap).setup();
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(AppSectionsAct.class.getName(), home.getComponent().getClassName());
		Robolectric.buildActivity(AppSectionsAct.class, home).setup();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(ViewEventFragAct.class.getName(), open.getComponent().getClassName());
		// The event id is the one carried in the push's e extra.
		assertEquals("e-push", open.getStringExtra("event_id"));
		assertEquals("Info", open.getStringExtra("action"));
	}

	@Test
	public void signOutLeavesTheAppSignedOut() {
		TestSupport.signIn("100000000000003");
		AppSectionsAct host = HomeTest.startHome();
		tap(openSettings(host), 2);
		// Sign out finishes the host in the background, so the test polls for up to 20 seconds
		// instead of asserting at once.
		TestSupport.waitFor("sign out", 20000, () -> host.isFinishing());
		assertNull(prefs.getString("fbID", null));
		// The default of false means isFriend must hold a stored true after sign out.
		assertTrue(prefs.getBoolean("isFriend", false));
		// The XMPP logout is also asynchronous and gets its own bounded wait.
		TestSupport.waitFor("xmpp logout", 20000, () -> !XmppMessengerServiceImpl.getInstance().xmppConnection.isConnected());
		assertEquals(ShowUpApplication.AppState.OfflineMode, ShowUpApplication.getState());
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(TutorialFragAct.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("jumpToLoginFrag", false));
	}
}

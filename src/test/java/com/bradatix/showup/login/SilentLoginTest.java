/*
 * Exercises the silent login that follows sign-in and the work that depends on it: the account
 * connection, the XMPP session, push registration, the user info upload, the friend sync, the
 * too-old-version notice with its retry budget, and the logins started again by screen-on and
 * connectivity broadcasts. Most steps are asynchronous, so the tests poll in TestSupport.waitFor,
 * calling runStartedServices and idling the main looper so that services started by earlier steps
 * get to run. State is shared through default preferences and through statics on ShowUpApplication
 * and XmppMessengerServiceImpl, and facebook.user, which picks the signed-in account, is cleared
 * after each test.
 */
package com.bradatix.showup.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import com.bradatix.showup.OldVersionDialogAct;
import com.bradatix.showup.OpenCursors;
import com.bradatix.showup.R;
import com.bradatix.showup.ShowUpApplication;
import com.bradatix.showup.TestSupport;
import com.bradatix.showup.facebook.FriendUpdateService;
import com.bradatix.showup.login.accountconnect.AccountConnectHandler;
import com.bradatix.showup.sections.event.Info.EventInfo;
import com.bradatix.showup.sections.event.createevent.CreateEventHandler;
import com.bradatix.showup.sections.event.people.People;
import com.bradatix.showup.sections.event.people.PeopleProvider;
import com.bradatix.showup.sections.event.poll.Poll;
import com.bradatix.showup.xmpp.XmppMessengerServiceImpl;
import com.google.android.gcm.GCMRegistrar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The silent login after sign-in and what hangs on it, against the backend replacement and prosody. */
@RunWith(RobolectricTestRunner.class)
public class SilentLoginTest {
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@After
	public void forgetUser() {
		System.clearProperty("facebook.user");
	}

	@Test
	public void accountXmppPushAndUserInfo() {
		// signIn runs the whole sign-in for this fbID, and both the backend login flag and the
		// XMPP session must be up once it returns.
		TestSupport.signIn("100000000000002");
		assertTrue(ShowUpApplication.bPythonServerLogined);
		assertEquals("100000000000002@xmpp.eventhub.example/showup", XmppMessengerServiceImpl.getInstance().xmppConnection.getUser());
		TestSupport.waitFor("push registration and user info upload", 20000, () -> {
			TestSupport.runStartedServices();
			// The wait ends once GCM reports the server registration and fbInfoString has left
			// prefs, the sign that the user info upload has run.
			return GCMRegistrar.isRegisteredOnServer(app) && !prefs.contains("fbInfoString");
		});
		assertTrue(GCMRegistrar.getRegistrationId(app).length() > 0);
		// FriendUpdateService must be among the services started along the way.
		assertTrue(TestSupport.otherServices.stream().anyMatch(i -> i.getComponent().getClassName().equals(FriendUpdateService.class.getName())));

		// GCM drops the registration: the next login registers again
		GCMRegistrar.unregister(app);
		TestSupport.waitFor("unregistered", 20000, () -> {
			TestSupport.runStartedServices();
			// The app records the dropped registration in prefs as has_push_registration set to
			// no.
			return "no".equals(prefs.getString("has_push_registration", ""));
		});
		TestSupport.signIn("100000000000002");
		TestSupport.waitFor("push registration again", 20000, () -> {
			TestSupport.runStartedServices();
			return GCMRegistrar.isRegisteredOnServer(app);
		});
	}

	/** A second start while the login service is up and bound blocks neither the main thread nor its login. */
	@Test(timeout = 20000)
	public void secondStartOfTheRunningLoginService() {
		// The one-element array lets the anonymous Handler raise a count that the test then reads.
		int[] xmppLogins = {0};
		Messenger xmpp = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				xmppLogins[0]++;
			}
		});
		// Binding to XmppMessengerServiceImpl returns this Messenger instead, so every message the
		// login sends to the XMPP service counts as one XMPP login.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XmppMessengerServiceImpl.class), xmpp.getBinder());
		Intent login = new Intent(app, SlienceLoginService.class).putExtra("fbID", "100000000000006").putExtra("fbName", "Frank Ng");
		// startCommand(0, 1) runs onStartCommand with flags 0 and start id 1; the second call uses
		// start id 2 while the service from the first is still running and bound.
		ServiceController<SlienceLoginService> service = Robolectric.buildService(SlienceLoginService.class, login).create().startCommand(0, 1);
		TestSupport.waitFor("the first login", 10000, () -> xmppLogins[0] == 1);
		long start = System.currentTimeMillis();
		service.startCommand(0, 2);
		// The second startCommand must return within 5 s, which fails if it waits on the first
		// login on the main thread.
		assertTrue("the main thread waited", System.currentTimeMillis() - start < 5000);
		// The second start must still produce its own XMPP login, bringing the count to 2.
		TestSupport.waitFor("the second login", 10000, () -> xmppLogins[0] == 2);
	}

	/** A login that reports an event not seen yet closes the cursors it opens. */
	@Test
	public void loginWithANewEventClosesItsCursors() throws Exception {
		// OpenCursors counts open cursors, so comparing the count before and after the second
		// connection catches any cursor that connection leaves open.
		OpenCursors.install();
		assertTrue(new AccountConnectHandler(app, "en_US", "100000000000001", "Amy Lee", "token").startAccountConnection());
		CreateEventHandler.Builder create = new CreateEventHandler.Builder(app);
		// The first account creates an event whose only invitee is the second account, so the
		// second account's connection reports an event it has not seen yet.
		create.setInfo(new EventInfo("Lunch", "", "1800000000", "0", "false", "Park", "22.3", "114.1", null));
		create.setPolls(new ArrayList<Poll>());
		create.setPeoples(Arrays.asList(new People("100000000000003", "Carol Ho")));
		create.build().prepare(app);
		int before = OpenCursors.count();
		assertTrue(new AccountConnectHandler(app, "en_US", "100000000000003", "Carol Ho", "token").startAccountConnection());
		assertEquals(before, OpenCursors.count());
	}

	/** After a login (loginsuccess) FriendUpdateService brings the Facebook friends into PeopleProvider. */
	@Test
	public void friendSyncIntoPeopleProvider() {
		System.setProperty("facebook.user", "100000000000001");
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		TestSupport.waitFor("sign-in", 10000, login::isFinishing);
		// LOGIN_SUCCESS is broadcast by hand, and idling the main looper lets its receivers run
		// and start FriendUpdateService.
		app.sendBroadcast(new Intent(ShowUpApplication.LOGIN_SUCCESS));
		shadowOf(Looper.getMainLooper()).idle();
		Intent sync;
		// The empty loop throws away the other started services until it reaches the
		// FriendUpdateService intent.
		while (!(sync = TestSupport.nextStartedService()).getComponent().getClassName().equals(FriendUpdateService.class.getName())) {
		}
		Robolectric.buildService(FriendUpdateService.class, sync).create().startCommand(0, 1);
		// The sync is done when four rows are marked myfriend=1 and the signed-in account's own
		// row is marked as an app user.
		TestSupport.waitFor("friends in PeopleProvider", 10000, () -> count("myfriend=1") == 4 && count("_id='100000000000001' AND appuser=1") == 1);
		assertEquals(1, count("_id='100000000000004' AND name='David Chan'"));
	}

	/** Reply 214 shows OldVersionDialogAct; each failure retries after 5 s until the budget of 3 attempts is spent. */
	@Test
	public void versionTooOldNoticeAndRetryBudget() {
		// An old versionName makes the backend reply 214, so each login attempt is refused.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
		TestSupport.bindXmppService();
		System.setProperty("facebook.user", "100000000000004");
		Robolectric.buildActivity(LoginAct.class).setup();
		int[] notices = {0};
		TestSupport.waitFor("three refused attempts", 40000, () -> {
			TestSupport.runStartedServices();
			// Each poll moves the main looper's clock on by 1 s, so the 5 s retry delays elapse
			// inside the 40 s budget.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Intent started;
			while ((started = shadowOf(app).getNextStartedActivity()) != null) {
				if (started.getComponent().getClassName().equals(OldVersionDialogAct.class.getName())) {
					// An activity started from the application context needs
					// FLAG_ACTIVITY_NEW_TASK, as there is no task to put it in.
					assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
					notices[0]++;
				}
			}
			// Done after three notices with no login in progress; a fourth attempt would mean the
			// budget was not kept.
			return notices[0] == 3 && !ShowUpApplication.getInstance().bLogining;
		});
		// Another 10 s of looper time must start no further login, and LoginRetryNumber must be
		// back at 0 for the next session.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(null, TestSupport.nextStartedService());
		assertEquals(0, prefs.getInt("LoginRetryNumber", -1));

		OldVersionDialogAct notice = Robolectric.buildActivity(OldVersionDialogAct.class).setup().get();
		notice.findViewById(R.id.updateButton).performClick();
		// The update button starts an ACTION_VIEW intent and closes the notice.
		assertEquals(Intent.ACTION_VIEW, shadowOf(notice).getNextStartedActivity().getAction());
		assertTrue(notice.isFinishing());
	}

	/** Screen on after more than an hour off: the presence call finds no session (code 200) and the app logs in again. */
	@Test
	public void presenceCheckAfterScreenOffOverAnHour() {
		TestSupport.bindXmppService();
		prefs.edit().putString("fbID", "100000000000006").putString("fbName", "Frank Ng").commit();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getLong("ScreenOffTimestamp", 0) > 0);
		// Moves the stored screen-off time back 3,700,000 ms, about 61.7 minutes, which passes the
		// one-hour mark the screen-on check looks for.
		prefs.edit().putLong("ScreenOffTimestamp", System.currentTimeMillis() - 3700000).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Intent[] started = {null};
		TestSupport.waitFor("a new login", 10000, () -> (started[0] = TestSupport.nextStartedService()) != null);
		assertEquals(SlienceLoginService.class.getName(), started[0].getComponent().getClassName());
		// The stored timestamp is reset to 0 once the check has run.
		assertEquals(0, prefs.getLong("ScreenOffTimestamp", -1));
	}

	/** A network coming up starts the login; losing it drops the XMPP connection, and the closed connection asks for a new login. */
	@Test
	public void connectionChangeLogsInOrDisconnects() {
		TestSupport.bindXmppService();
		prefs.edit().putString("fbID", "100000000000005").putString("fbName", "Emma Lau").commit();
		// The active network is still the default one, so this broadcast reads as a network coming
		// up and starts the login.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestSupport.waitFor("online", 60000, () -> {
			TestSupport.runStartedServices();
			return ShowUpApplication.getState() == ShowUpApplication.AppState.OnlineMode;
		});

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the next broadcast reads as the connection being lost.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(XmppMessengerServiceImpl.getInstance().xmppConnection.isConnected());
		assertEquals(ShowUpApplication.AppState.OfflineMode, ShowUpApplication.getState());
		TestSupport.waitFor("a new login", 10000, () -> { // the sync the login started may come first
			Intent next = TestSupport.nextStartedService();
			return next != null && next.getComponent().getClassName().equals(SlienceLoginService.class.getName());
		});
	}

	/**
	 * Counts PeopleProvider rows that match the raw where clause and closes the cursor, so the
	 * helper itself leaves nothing open.
	 */
	private int count(String where) {
		Cursor c = app.getContentResolver().query(PeopleProvider.CONTENT_URI, null, where, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}

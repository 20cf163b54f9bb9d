package com.bradatix.showup.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bradatix.showup.OldVersionDialogAct;
import com.bradatix.showup.R;
import com.bradatix.showup.ShowUpApplication;
import com.bradatix.showup.TestSupport;
import com.bradatix.showup.facebook.FriendUpdateService;
import com.bradatix.showup.sections.event.people.PeopleProvider;
import com.bradatix.showup.xmpp.XmppMessengerServiceImpl;
import com.google.android.gcm.GCMRegistrar;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
		TestSupport.signIn("100000000000002");
		assertTrue(ShowUpApplication.bPythonServerLogined);
		assertEquals("100000000000002@xmpp.eventhub.example/showup", XmppMessengerServiceImpl.getInstance().xmppConnection.getUser());
		TestSupport.waitFor("push registration and user info upload", 20000, () -> {
			TestSupport.runStartedServices();
			return GCMRegistrar.isRegisteredOnServer(app) && !prefs.contains("fbInfoString");
		});
		assertTrue(GCMRegistrar.getRegistrationId(app).length() > 0);
		assertTrue(TestSupport.otherServices.stream().anyMatch(i -> i.getComponent().getClassName().equals(FriendUpdateService.class.getName())));
	}

	/** After a login (loginsuccess) FriendUpdateService brings the Facebook friends into PeopleProvider. */
	@Test
	public void friendSyncIntoPeopleProvider() {
		System.setProperty("facebook.user", "100000000000001");
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		TestSupport.waitFor("sign-in", 10000, login::isFinishing);
		app.sendBroadcast(new Intent(ShowUpApplication.LOGIN_SUCCESS));
		shadowOf(Looper.getMainLooper()).idle();
		Intent sync;
		while (!(sync = TestSupport.nextStartedService()).getComponent().getClassName().equals(FriendUpdateService.class.getName())) {
		}
		Robolectric.buildService(FriendUpdateService.class, sync).create().startCommand(0, 1);
		TestSupport.waitFor("friends in PeopleProvider", 10000, () -> count("myfriend=1") == 4 && count("_id='100000000000001' AND appuser=1") == 1);
		assertEquals(1, count("_id='100000000000004' AND name='David Chan'"));
	}

	/** Reply 214 shows OldVersionDialogAct; each failure retries after 5 s until the budget of 3 attempts is spent. */
	@Test
	public void versionTooOldNoticeAndRetryBudget() {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
		TestSupport.bindXmppService();
		System.setProperty("facebook.user", "100000000000004");
		Robolectric.buildActivity(LoginAct.class).setup();
		int[] notices = {0};
		TestSupport.waitFor("three refused attempts", 40000, () -> {
			TestSupport.runStartedServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Intent started;
			while ((started = shadowOf(app).getNextStartedActivity()) != null) {
				if (started.getComponent().getClassName().equals(OldVersionDialogAct.class.getName())) {
					assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
					notices[0]++;
				}
			}
			return notices[0] == 3 && !ShowUpApplication.getInstance().bLogining;
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(null, TestSupport.nextStartedService());
		assertEquals(0, prefs.getInt("LoginRetryNumber", -1));

		OldVersionDialogAct notice = Robolectric.buildActivity(OldVersionDialogAct.class).setup().get();
		notice.findViewById(R.id.updateButton).performClick();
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
		prefs.edit().putLong("ScreenOffTimestamp", System.currentTimeMillis() - 3700000).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Intent[] started = {null};
		TestSupport.waitFor("a new login", 10000, () -> (started[0] = TestSupport.nextStartedService()) != null);
		assertEquals(SlienceLoginService.class.getName(), started[0].getComponent().getClassName());
		assertEquals(0, prefs.getLong("ScreenOffTimestamp", -1));
	}

	/** A network coming up starts the login; losing it drops the XMPP connection, and the closed connection asks for a new login. */
	@Test
	public void connectionChangeLogsInOrDisconnects() {
		TestSupport.bindXmppService();
		prefs.edit().putString("fbID", "100000000000005").putString("fbName", "Emma Lau").commit();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestSupport.waitFor("online", 60000, () -> {
			TestSupport.runStartedServices();
			return ShowUpApplication.getState() == ShowUpApplication.AppState.OnlineMode;
		});

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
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

	private int count(String where) {
		Cursor c = app.getContentResolver().query(PeopleProvider.CONTENT_URI, null, where, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}

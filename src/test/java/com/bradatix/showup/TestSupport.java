package com.bradatix.showup;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bradatix.showup.login.LoginAct;
import com.bradatix.showup.login.SlienceLoginService;
import com.bradatix.showup.xmpp.XmppMessengerServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Signed-in state for tests: the app's own sign-in and silent login, with the services Robolectric only records run. */
public final class TestSupport {
	/** Started services that runStartedServices left alone (e.g. FriendUpdateService, EventProducerConsumerModel). */
	public static final List<Intent> otherServices = new ArrayList<Intent>();

	/** Signs in the stand-in Facebook user fbId (stubs/facebook-users.json) through LoginAct and waits for OnlineMode. */
	public static void signIn(String fbId) {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isFriend", true).commit();
		bindXmppService();
		System.setProperty("facebook.user", fbId);
		Robolectric.buildActivity(LoginAct.class).setup();
		waitFor("online", 60000, () -> {
			runStartedServices();
			return ShowUpApplication.getState() == ShowUpApplication.AppState.OnlineMode;
		});
	}

	/** Drops what an earlier test left in static state (XMPP connection, HTTP session), then lets bindService hand out a fresh XmppMessengerServiceImpl. */
	public static XmppMessengerServiceImpl bindXmppService() {
		XmppMessengerServiceImpl old = XmppMessengerServiceImpl.getInstance();
		if (old != null && old.xmppConnection != null) {
			XMPPConnection c = old.xmppConnection;
			c.removeConnectionListener(old.xmppConnectionListnener);
			c.disconnect();
		}
		ShowUpApplication.getInstance().turnToOfflineState();
		otherServices.clear();
		XmppMessengerServiceImpl service = Robolectric.buildService(XmppMessengerServiceImpl.class).create().get();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XmppMessengerServiceImpl.class), service.onBind(null));
		return service;
	}

	/** Runs started SlienceLoginService and GCMIntentService intents as Android would; keeps the others in otherServices. */
	public static void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (name.equals(SlienceLoginService.class.getName())) {
				Robolectric.buildService(SlienceLoginService.class, intent).create().startCommand(0, 1);
			} else if (name.equals(GCMIntentService.class.getName())) {
				Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
			} else {
				otherServices.add(intent);
			}
		}
	}

	/** The next started service that is not a bind of XmppMessengerServiceImpl, or null. */
	public static Intent nextStartedService() {
		Intent intent;
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (intent != null && intent.getComponent().getClassName().equals(XmppMessengerServiceImpl.class.getName()));
		return intent;
	}

	/** Polls cond, idling the main looper between polls, until it holds or ms have passed. */
	public static void waitFor(String what, long ms, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}

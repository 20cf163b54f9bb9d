/*
 * Tests LoginAct's Facebook sign-in. The facebook.user system property chooses the account the
 * sign-in uses; on success the activity stores the profile, token and expiry in default
 * preferences, then starts AppSectionsAct and the SlienceLoginService background login. The second
 * test covers a push tap with a kept token, whose event and action extras are saved for
 * AppSectionsAct, and a refused sign-in that returns to the tutorial's sign-in page with nothing
 * stored. The property is cleared after each test so it cannot carry over into the next one.
 */
package com.bradatix.showup.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bradatix.showup.AppSectionsAct;
import com.bradatix.showup.TestSupport;
import com.bradatix.showup.TutorialFragAct;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActTest {
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@After
	public void forgetUser() {
		System.clearProperty("facebook.user");
	}

	@Test
	public void signsInWithFacebookWritesPrefsAndHandsOn() {
		System.setProperty("facebook.user", "100000000000003");
		LoginAct act = Robolectric.buildActivity(LoginAct.class).setup().get();
		// Sign-in completes asynchronously and the activity finishes when it is done, so the test
		// waits up to 10 s on isFinishing.
		TestSupport.waitFor("the Facebook profile", 10000, act::isFinishing);

		assertEquals("100000000000003", prefs.getString("fbID", null));
		assertEquals("Carol Ho", prefs.getString("fbName", null));
		assertTrue(prefs.getString("fbAccessToken", "").length() > 0);
		// The expiry is stored as absolute milliseconds, so a fresh token's expiry must lie after
		// the current time.
		assertTrue(prefs.getLong("fbAccessExpires", 0) > System.currentTimeMillis());
		assertTrue(prefs.getString("fbInfoString", "").contains("carol.ho@example.com"));
		assertEquals(AppSectionsAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		assertEquals(SlienceLoginService.class.getName(), TestSupport.nextStartedService().getComponent().getClassName());
	}

	/** A push tap keeps its event and action for AppSectionsAct and reuses the kept token; a refused sign-in goes back to the sign-in page. */
	@Test
	public void pushExtrasAndRefusedSignIn() {
		// With fbID, name and token already stored, LoginAct goes on without signing in again and
		// copies the push extras into prefs.
		prefs.edit().putString("fbID", "100000000000001").putString("fbName", "Amy Lee").putString("fbAccessToken", "kept").commit();
		LoginAct push = Robolectric.buildActivity(LoginAct.class,
				new Intent().putExtra("event_id", "e1").putExtra("action", "Chat")).setup().get();
		assertEquals("e1", prefs.getString("push_eventid", null));
		assertEquals("Chat", prefs.getString("push_action", null));
		Intent sections = shadowOf(push).getNextStartedActivity();
		assertEquals(AppSectionsAct.class.getName(), sections.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing AppSectionsAct to the top by closing the
		// activities above it, instead of stacking a second instance.
		assertTrue((sections.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(push.isFinishing());

		// Clearing prefs drops the kept token, so the next LoginAct has to sign in, this time as
		// an account the sign-in refuses.
		prefs.edit().clear().commit();
		System.setProperty("facebook.user", "no-such-user");
		LoginAct refused = Robolectric.buildActivity(LoginAct.class).setup().get();
		Intent back = shadowOf(refused).getNextStartedActivity();
		assertEquals(TutorialFragAct.class.getName(), back.getComponent().getClassName());
		// jumpToLoginFrag opens the tutorial on its sign-in page, and the refused sign-in leaves
		// no fbID behind.
		assertTrue(back.getBooleanExtra("jumpToLoginFrag", false));
		assertNull(prefs.getString("fbID", null));
	}
}

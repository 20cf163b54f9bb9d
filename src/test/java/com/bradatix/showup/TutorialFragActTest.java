/*
 * Drives TutorialFragAct under Robolectric with the isFriend preference set before each test. The
 * tests cover the pager and its NavigationDots, the terms dialog, the hand-off to LoginAct, the
 * jump straight to the sign-in page, the skip for a returning user, recreation after a rotation,
 * and dot sizing by screen density. Each test builds its own activity and reads results through
 * shadows: started intents, the latest dialog, and the resource ids the dot drawables were created
 * from.
 */
package com.bradatix.showup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradatix.showup.login.LoginAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TutorialFragActTest {

	@Before
	public void admitted() {
		// commit() writes synchronously, so the flag is stored before any test builds its
		// activity.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("isFriend", true).commit();
	}

	@Test
	public void pagesDotsTermsAndSignIn() {
		TutorialFragAct act = Robolectric.buildActivity(TutorialFragAct.class).setup().get();
		ViewPager pager = (ViewPager) act.findViewById(R.id.tutorialViewPager);
		NavigationDots dots = (NavigationDots) act.findViewById(R.id.navigationDots);
		// The pager and the dots must both count six; page index 5 is the last one, the sign-in
		// page that the later steps use.
		assertEquals(6, pager.getAdapter().getCount());
		assertEquals(6, dots.getNumOfDots());
		assertEquals("Get started", ((TextView) act.findViewById(R.id.tv1Tutorial)).getText().toString());
		assertEquals("Create an event", ((TextView) act.findViewById(R.id.tv2Tutorial)).getText().toString());

		// Passing false jumps without a scroll animation, and idling the main looper then delivers
		// the page change so the dots can follow it.
		pager.setCurrentItem(5, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, dots.getCurrentDot());
		// getCreatedFromResId shows which drawable each dot's ImageView holds: the current dot
		// carries tut_dot_on and the others tut_dot_off.
		assertEquals(R.drawable.tut_dot_on, shadowOf(((ImageView) dots.getChildAt(5)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.tut_dot_off, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());

		act.findViewById(R.id.infoButton).performClick();
		Dialog terms = ShadowDialog.getLatestDialog();
		assertTrue(terms.isShowing());
		// findWebView takes the first child of the dialog's content frame, and its last loaded URL
		// must be the Android terms page.
		assertEquals("http://www.app-site.example/terms_privacy/index.php?type=android", shadowOf(findWebView(terms)).getLastLoadedUrl());
		terms.dismiss();

		act.findViewById(R.id.signInView).performClick();
		// Signing in both starts LoginAct and finishes the tutorial.
		assertEquals(LoginAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		assertTrue(act.isFinishing());
	}

	/** A returning user (fbID kept) goes straight on to LoginAct; jumpToLoginFrag opens the sign-in page. */
	@Test
	public void returningUserAndJumpToSignIn() {
		TutorialFragAct jump = Robolectric.buildActivity(TutorialFragAct.class,
				new Intent().putExtra("jumpToLoginFrag", true)).setup().get();
		// With jumpToLoginFrag set, the pager opens on index 5 and the sign-in view is already
		// shown.
		assertEquals(5, ((ViewPager) jump.findViewById(R.id.tutorialViewPager)).getCurrentItem());
		assertTrue(jump.findViewById(R.id.signInView).isShown());

		// Once an fbID is stored, a freshly built tutorial starts LoginAct and finishes by itself,
		// with no click.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("fbID", "100000000000001").commit();
		TutorialFragAct back = Robolectric.buildActivity(TutorialFragAct.class).setup().get();
		assertEquals(LoginAct.class.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());
		assertTrue(back.isFinishing());
	}

	/** A rotation re-creates the saved pages: the sign-in page is back and still signs in. */
	@Test
	public void rotationOnTheSignInPage() {
		TutorialFragAct act = Robolectric.buildActivity(TutorialFragAct.class,
				new Intent().putExtra("jumpToLoginFrag", true)).setup().recreate().get();
		assertEquals(5, ((ViewPager) act.findViewById(R.id.tutorialViewPager)).getCurrentItem());
		act.findViewById(R.id.signInView).performClick();
		assertEquals(LoginAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		assertTrue(act.isFinishing());
	}

	/** Dots are sized in dp: 24 dp is 36 px at hdpi; removing the current last dot leaves another one to select. */
	@Test
	@Config(qualifiers = "hdpi")
	public void dotsScaleWithDensity() {
		TutorialFragAct act = Robolectric.buildActivity(TutorialFragAct.class).setup().get();
		NavigationDots dots = (NavigationDots) act.findViewById(R.id.navigationDots);
		assertEquals(36, ((ImageView) dots.getChildAt(0)).getMinimumWidth());
		// The last dot is made current and then removed; selecting dot 0 afterwards must still
		// mark it on.
		dots.setCurrentDot(5);
		dots.removeDot();
		dots.setCurrentDot(0);
		assertEquals(R.drawable.tut_dot_on, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
	}

	/**
	 * Expects the dialog's content frame to hold the WebView as its child at index 0; a different
	 * layout would fail the cast.
	 */
	private static WebView findWebView(Dialog d) {
		android.view.ViewGroup content = (android.view.ViewGroup) d.findViewById(android.R.id.content);
		return (WebView) content.getChildAt(0);
	}
}

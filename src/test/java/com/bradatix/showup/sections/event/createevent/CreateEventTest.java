/*
 * Drives the create-event screen under Robolectric through whole user flows. It builds
 * CreateEventFragAct, taps its rows and tabs, and plays each screen it starts: the title,
 * description, time and venue editors, the people and question pickers, the web image search and
 * the crop app. It then hands their results back the way Android would. The helpers share ctrl and
 * act, so open must run before any of them. Robolectric hands out started requests in order, so
 * each started screen has to be answered before the next tap that starts one. Posted UI work only
 * runs once idle drains the main looper, so every tap is followed by idle.
 */
package com.bradatix.showup.sections.event.createevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.bradatix.showup.AppSectionsAct;
import com.bradatix.showup.OpenCursors;
import com.bradatix.showup.R;
import com.bradatix.showup.TestSupport;
import com.bradatix.showup.gallery.Images;
import com.bradatix.showup.gallery.SearchWebImageActivity;
import com.bradatix.showup.sections.EventSectionsChild;
import com.bradatix.showup.sections.event.Info.DateTimePicker;
import com.bradatix.showup.sections.event.Info.DescriptionEditor;
import com.bradatix.showup.sections.event.Info.EventTitleEditor;
import com.bradatix.showup.sections.event.Info.venue.VenuePicker;
import com.bradatix.showup.sections.event.people.PeopleListAct;
import com.bradatix.showup.sections.event.people.PeoplePicker;
import com.bradatix.showup.sections.event.poll.QuestionPicker;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The create-event screen, its three tabs and the screens they open. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateEventTest {
	/**
	 * Controller of the create screen under test; answer pauses and resumes it around each child
	 * screen, and the rotation test replaces it with a rebuilt one.
	 */
	ActivityController<CreateEventFragAct> ctrl;
	/**
	 * Always re-read from ctrl after ctrl is rebuilt, since a recreated screen is a new instance.
	 */
	CreateEventFragAct act;

	/**
	 * Runs every task already queued on the main looper; clicks and results that post work show no
	 * effect until this is called.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * setup runs create, start, resume and makes the screen visible; the intent is null in most
	 * tests and the home list's own request in the first one.
	 */
	void open(Intent intent) {
		ctrl = Robolectric.buildActivity(CreateEventFragAct.class, intent).setup();
		act = ctrl.get();
		idle();
	}

	/** Taps the tab strip's tab at position; the pager shows that tab and only its label is orange. */
	void tab(int position) {
		TabWidget tabs = (TabWidget) act.findViewById(android.R.id.tabs);
		tabs.getChildTabViewAt(position).performClick();
		idle();
		// The pager only follows the tab after idle has run the posted page change.
		assertEquals(position, ((ViewPager) act.findViewById(R.id.pager)).getCurrentItem());
		for (int i = 0; i < tabs.getTabCount(); i++) {
			int color = ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_text)).getCurrentTextColor();
			// With three tabs and position 1, this checks false==false, true==true and
			// false==false, so exactly the tapped tab has the highlight colour.
			assertEquals(i == position, color == 0xffe55200);
		}
	}

	String text(int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	/** Taps id on the create screen, then runs the screen that tap started (see answer). */
	<T extends Activity> T through(int id, Class<T> screen, Consumer<T> work) {
		// The click must start a result request, or answer finds none and fails on the null
		// request.
		act.findViewById(id).performClick();
		idle();
		return answer(screen, work);
	}

	/**
	 * Runs the screen the create screen started last with work, presses its menu item 1 and hands its
	 * result back as Android does, with the create screen paused meanwhile.
	 */
	<T extends Activity> T answer(Class<T> screen, Consumer<T> work) {
		ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
		// Compares class names so that a tap opening the wrong screen fails here rather than
		// inside work.
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		// The caller stays paused while the child is in front, and receiveResult runs before
		// resume, matching Android's order of onActivityResult before onResume.
		ctrl.pause();
		T s = Robolectric.buildActivity(screen, started.intent).setup().get();
		idle();
		work.accept(s);
		idle();
		// Each child screen used here confirms with menu item 1; its result code and intent are
		// read only after this click.
		shadowOf(s).clickMenuItem(1);
		// receiveResult matches the original intent to its request code, so the create screen sees
		// the same request code it started with.
		shadowOf(act).receiveResult(started.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		ctrl.resume();
		idle();
		return s;
	}

	/**
	 * setText runs any text watchers on the field but sends no key events.
	 */
	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** Plays the crop app: writes bm as the crop output of the last started crop request and answers it. */
	static void crop(Activity host, Bitmap bm) throws Exception {
		ShadowActivity.IntentForResult crop = shadowOf(host).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The create flow asks the crop app for output 640 pixels wide.
		assertEquals(640, crop.intent.getIntExtra("outputX", 0));
		Uri out = crop.intent.getParcelableExtra("output");
		// A null bm means a plain crop: the source file the request names is read and scaled to
		// 640 by 640, which is what the web-image test relies on.
		if (bm == null) {
			bm = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(crop.intent.getData().getPath()), 640, 640, true);
		}
		// The cropped picture is returned through the output file the request named, not in the
		// result intent, hence the empty intent below.
		FileOutputStream os = new FileOutputStream(out.getPath());
		bm.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		shadowOf(host).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		idle();
	}

	/**
	 * Native graphics and their JNI constants must first be set up on the test thread: the native
	 * runtime sets its constants up once, with the JNI env of whichever thread asks first, and two
	 * image workers asking at once abort the JVM ("Class not found: java/nio/...").
	 */
	@Before
	public void loadNativeGraphics() {
		// A 1x1 ARGB_8888 pixel is 4 bytes, so one direct buffer of 4 is enough to make the native
		// bitmap code load its java.nio classes on this thread.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocateDirect(4));
	}

	@Test
	public void doneSendsTheEventWithItsImageAndTheHomeListShowsIt() throws Exception {
		// Done sends the event as the signed-in user, so this test signs in before building the
		// home screen.
		TestSupport.signIn("100000000000006");
		AppSectionsAct home = Robolectric.buildActivity(AppSectionsAct.class).setup().get();
		idle();
		// The home screen hosts its sections as child activities, and the current one is the event
		// list.
		EventSectionsChild list = (EventSectionsChild) home.getLocalActivityManager().getCurrentActivity();
		list.findViewById(R.id.eventBtn).performClick();
		// This request's intent is kept so the create screen's result can later be handed back to
		// the list under the same request.
		ShadowActivity.IntentForResult create = shadowOf(list).getNextStartedActivityForResult();
		open(create.intent);

		// Done starts disabled and is enabled once a title comes back from the editor.
		assertFalse(act.mMenu.findItem(1).isEnabled());
		// nanoTime keeps the title unique, so the list check below cannot match an event left by
		// an earlier run.
		String title = "Boat trip " + System.nanoTime();
		through(R.id.info_title_row, EventTitleEditor.class, t -> type(t, R.id.desDetail_edit, title));
		assertTrue(act.mMenu.findItem(1).isEnabled());

		// image from the album: pick, then crop; the crop app left black bands above and below
		act.findViewById(R.id.info_image_row).performClick();
		idle();
		// Item 1 of the image dialog is the album; item 2 is the web search.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// Black 640x640 with only rows 80 to 560 painted, which leaves 80 black rows above and 80
		// below.
		Bitmap banded = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
		banded.eraseColor(Color.BLACK);
		Canvas c = new Canvas(banded);
		c.clipRect(0, 80, 640, 560);
		c.drawColor(Color.rgb(30, 120, 200));
		crop(act, banded);
		assertEquals(View.GONE, act.findViewById(R.id.tvAddAnImage).getVisibility());
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// inJustDecodeBounds fills only outWidth and outHeight, so no pixels are decoded.
		BitmapFactory.decodeFile(act.getEventImagePath(), o);
		assertEquals(640, o.outWidth);
		// 560 - 80 = 480: the stored image keeps only the painted band and drops both black bands.
		assertEquals(480, o.outHeight);

		// Creation runs off the main thread, so waitFor polls isFinishing for up to 20 seconds
		// instead of calling idle.
		shadowOf(act).clickMenuItem(1);
		TestSupport.waitFor("the event created", 20000, act::isFinishing);
		CreateEventResult result = (CreateEventResult) shadowOf(act).getResultIntent().getSerializableExtra("CreateEventResult");
		assertEquals(title, result.info.title);
		// The local image has been uploaded by now, and the result carries the server's https
		// address instead of a file path.
		assertTrue(result.info.image_url.startsWith("https://"));

		// The list gets the create screen's own result code and intent, as Android would deliver
		// them.
		shadowOf(list).receiveResult(create.intent, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
		idle();
		ListView events = (ListView) list.findViewById(R.id.eventlist);
		boolean shown = false;
		// Every row is scanned because the new event's position is not fixed; rows without an
		// eventtitle view are skipped by the null check.
		for (int i = 0; i < events.getAdapter().getCount(); i++) {
			TextView t = (TextView) events.getAdapter().getView(i, null, events).findViewById(R.id.eventtitle);
			shown |= t != null && title.equals(t.getText().toString());
		}
		assertTrue(shown);
	}

	@Test
	public void infoTabOpensEachEditorAndShowsWhatItReturns() {
		open(null);
		through(R.id.info_title_row, EventTitleEditor.class, t -> type(t, R.id.desDetail_edit, "Picnic"));
		assertEquals("Picnic", text(R.id.info_title));
		through(R.id.info_description_row, DescriptionEditor.class, d -> type(d, R.id.desDetail_edit, "Bring food"));
		assertEquals("Bring food", text(R.id.info_description));
		assertEquals(View.VISIBLE, act.findViewById(R.id.info_description).getVisibility());
		// a new event's picker starts confirmed at the current time
		assertEquals(act.getString(R.string.date_and_time), text(R.id.info_time));
		// Nothing is changed in the picker; confirming it alone sends back the date and time it
		// shows.
		DateTimePicker p = through(R.id.info_time_row, DateTimePicker.class, x -> { });
		// The create screen joins the picker's date and time texts with one space.
		String shown = ((TextView) p.findViewById(R.id.dateText)).getText() + " " + ((TextView) p.findViewById(R.id.timeText)).getText();
		assertEquals(shown, text(R.id.info_time));
		through(R.id.info_venue_row, VenuePicker.class, v -> type(v, R.id.venue_name, "Harbour"));
		assertEquals("Harbour", text(R.id.info_venue));
		// Only a name was typed, with no map point, so the map group stays hidden.
		assertEquals(View.GONE, act.findViewById(R.id.info_map_group).getVisibility());

		// getInfo gathers what the editors returned into the EventInfo that done would send.
		assertEquals("Picnic", act.getInfo().title);
		assertEquals("Bring food", act.getInfo().description);
		assertEquals(shown, act.getInfo().timeslot_string);
		// The timeslot is kept as a decimal number string, not as the shown text.
		assertTrue(Long.parseLong(act.getInfo().timeslot) > 1700000000L);
		assertEquals("Harbour", act.getInfo().venue);
	}

	@Test
	public void blankTitleIsRefusedAndLeavingAsksFirst() {
		open(null);
		// The editor returns a title made only of spaces; done treats it as blank, shows the toast
		// and keeps the screen open.
		through(R.id.info_title_row, EventTitleEditor.class, t -> type(t, R.id.desDetail_edit, "   "));
		shadowOf(act).clickMenuItem(1);
		idle();
		assertEquals("Please enter title!!", ShadowToast.getTextOfLatestToast());
		assertFalse(act.isFinishing());

		act.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act.getString(R.string.Exit_Create_Event_Message), shadowOf(ask).getMessage().toString());
		// The negative button only closes the question; the second back press is confirmed and
		// finishes the screen.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(act.isFinishing());
		act.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(act.isFinishing());
	}

	@Test
	public void imageFromTheWebSearch() throws Exception {
		open(null);
		through(R.id.info_title_row, EventTitleEditor.class, t -> type(t, R.id.desDetail_edit, "Beach party"));
		act.findViewById(R.id.info_image_row).performClick();
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShadowActivity.IntentForResult search = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(SearchWebImageActivity.class.getName(), search.intent.getComponent().getClassName());

		// the search screen asks with the title and shows what the image search found
		ctrl.pause();
		SearchWebImageActivity s = Robolectric.buildActivity(SearchWebImageActivity.class, search.intent).setup().get();
		// Images keeps its results in static lists, which the search fills off the main thread.
		TestSupport.waitFor("search results", 20000, () -> Images.thumbnailUrls.size() > 0);
		assertTrue(Images.imageUrls.get(0).endsWith("/web_images/beach.png"));
		ListView grid = (ListView) s.findViewById(R.id.gridView);
		View row = grid.getAdapter().getView(0, null, grid);
		// Tapping a thumbnail downloads the full image and then starts the crop request; peek
		// leaves that request in the queue for crop to take.
		row.findViewById(R.id.grid_image).performClick();
		TestSupport.waitFor("the download", 20000, () -> shadowOf(s).peekNextStartedActivityForResult() != null);
		// null makes crop scale the downloaded source to 640 by 640.
		crop(s, null);
		// The search screen finishes itself once the crop comes back.
		assertTrue(s.isFinishing());
		shadowOf(act).receiveResult(search.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		ctrl.resume();
		idle();
		assertEquals(View.GONE, act.findViewById(R.id.tvAddAnImage).getVisibility());
		// Whatever the image's source, the create screen keeps it at this one fixed file under
		// external storage.
		assertEquals(new File(Environment.getExternalStorageDirectory() + "/showup", "event_image.jpg").getPath(), act.getEventImagePath());
		Bitmap shown = BitmapFactory.decodeFile(act.getEventImagePath());
		assertEquals(640, shown.getWidth());
	}

	@Test
	public void peopleTabInvitesUpToNineteenPickedFriends() {
		// Twenty-one friends named Friend A to U; appuser is i % 2, so the odd ones (10 of them)
		// are app users and the 11 even ones are not.
		for (int i = 0; i < 21; i++) {
			ContentValues v = new ContentValues();
			v.put("_id", String.valueOf(7100000000L + i));
			v.put("name", "Friend " + (char) ('A' + i));
			v.put("picture", "https://localhost:8443/web_images/beach.png");
			v.put("myfriend", 1);
			v.put("appuser", i % 2);
			// Rows go in through the app's own provider, the same one the picker reads from.
			RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://com.bradatix.showup.provider/peoples"), v);
		}
		open(null);
		tab(1);
		act.findViewById(R.id.inviteNoPplbtn).performClick();
		idle();
		answer(PeoplePicker.class, picker -> {
			// The picker hosts its list as a child activity, so its rows come from the current
			// child.
			PeopleListAct child = (PeopleListAct) picker.getLocalActivityManager().getCurrentActivity();
			ListView lv = ((PullToRefreshListView) child.findViewById(R.id.peopleList)).getRefreshableView();
			// The pull-to-refresh list wraps its adapter with a header, and the wrapped adapter
			// counts only friend rows.
			ListAdapter rows = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
			assertEquals(21, rows.getCount());
			// The search narrows the rows to the one name that matches, then searchDone brings all
			// 21 back.
			child.searchName("Friend C");
			assertEquals(1, rows.getCount());
			child.searchDone();
			// Twenty rows are tapped, one more than the 19 allowed.
			for (int i = 0; i < 20; i++) {
				rows.getView(i, null, lv).findViewById(R.id.people_list_select).performClick();
			}
			idle();
			// the 20th pick is refused
			assertEquals(act.getString(R.string.invite_People_limit_exceed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertFalse(((CheckBox) rows.getView(19, null, lv).findViewById(R.id.people_list_select)).isChecked());
		});
		ListView invited = (ListView) act.findViewById(R.id.invitedList);
		// The invited list counts one row beyond the 19 invitees.
		assertEquals(19 + 1, invited.getAdapter().getCount());
		assertEquals(View.VISIBLE, act.findViewById(R.id.invited_view).getVisibility());
		assertEquals(19, act.mInvitedFriends.size());
		// the friends who don't use the app yet get a Facebook request
		assertEquals(10, act.appRequestList.size());
	}

	/** The screen turns while the picker is up: its answer reaches the new screen before it resumes; no look-up leaves a cursor open. */
	@Test
	public void pickedFriendsReachATurnedScreenAndLeaveNoCursorOpen() {
		TestSupport.signIn("100000000000006");
		// Two friends who are not app users; the same ids are returned below both as invitees and
		// as app requests.
		ArrayList<String> ids = new ArrayList<String>();
		for (int i = 0; i < 2; i++) {
			ContentValues v = new ContentValues();
			v.put("_id", String.valueOf(7200000000L + i));
			v.put("name", "Mate " + i);
			v.put("picture", "");
			v.put("myfriend", 1);
			v.put("appuser", 0);
			RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://com.bradatix.showup.provider/peoples"), v);
			ids.add(String.valueOf(7200000000L + i));
		}
		// From here on, OpenCursors.count is compared before and after a step, so a cursor left
		// open by that step shows up as a difference.
		OpenCursors.install();
		open(null);
		tab(1);
		act.findViewById(R.id.inviteNoPplbtn).performClick();
		idle();
		// The request code is kept because the rebuilt activity never started the request; its
		// result is delivered with callOnActivityResult instead of receiveResult.
		int request = shadowOf(act).getNextStartedActivityForResult().requestCode;
		Bundle saved = new Bundle();
		// Pause, stop, save and destroy go in the same order as a configuration change tears the
		// screen down.
		ctrl.pause().stop().saveInstanceState(saved).destroy();
		// The screen is rebuilt from the saved bundle but not yet resumed, so the result arrives
		// before onResume, as Android delivers it.
		ctrl = Robolectric.buildActivity(CreateEventFragAct.class).create(saved).start().restoreInstanceState(saved).postCreate(saved);
		act = ctrl.get();
		// The baseline is taken after recreation, so only the look-ups made while handling the
		// result are counted.
		int cursors = OpenCursors.count();
		shadowOf(act).callOnActivityResult(request, Activity.RESULT_OK, new Intent().putExtra("FriendList", ids).putExtra("AppRequestList", ids));
		ctrl.resume();
		idle();
		assertEquals(cursors, OpenCursors.count());
		assertEquals(ids, act.mInvitedFriends);
		assertEquals(ids, act.appRequestList);

		through(R.id.info_title_row, EventTitleEditor.class, t -> type(t, R.id.desDetail_edit, "Picnic"));
		cursors = OpenCursors.count();
		// The cursor count is checked right after done is tapped, before waiting for the server.
		shadowOf(act).clickMenuItem(1);
		assertEquals(cursors, OpenCursors.count());
		TestSupport.waitFor("the event created", 20000, act::isFinishing);
		// Both picked friends reach the server and come back in the result's people.
		assertEquals(2, ((CreateEventResult) shadowOf(act).getResultIntent().getSerializableExtra("CreateEventResult")).people.size());
	}

	@Test
	public void pollTabAddsAndEditsQuestions() {
		open(null);
		tab(2);
		act.findViewById(R.id.ask_question_btn_new).performClick();
		idle();
		answer(QuestionPicker.class, q -> {
			// a blank question is refused and the picker stays open
			type(q, R.id.question_edit, "  ");
			shadowOf(q).clickMenuItem(1);
			// The picker refuses the blank question with a toast instead of finishing.
			assertEquals("Please enter a question.", ShadowToast.getTextOfLatestToast());
			assertFalse(q.isFinishing());
			type(q, R.id.question_edit, "Drinks?");
			// The first option row exists from the start, and each add_option click appends one
			// more.
			ViewGroup options = (ViewGroup) q.findViewById(R.id.option_linearLayout);
			((EditText) options.getChildAt(0).findViewById(R.id.option_edit_text)).setText("Tea");
			q.findViewById(R.id.add_option_btn).performClick();
			((EditText) options.getChildAt(1).findViewById(R.id.option_edit_text)).setText("Beer");
			// a third option left blank is dropped
			q.findViewById(R.id.add_option_btn).performClick();
		});
		ListView polls = (ListView) act.findViewById(R.id.poll_list);
		// Position 0 of the poll list is not a question, so the first question is at 1.
		View row = polls.getAdapter().getView(1, null, polls);
		assertEquals("Drinks?", ((TextView) row.findViewById(R.id.polllist_title)).getText().toString());
		// Tea and Beer remain; the blank third option is not kept.
		assertEquals(2, ((ViewGroup) row.findViewById(R.id.pollist_contnentlinearlayout)).getChildCount());

		// Tapping a question reopens the picker with that question loaded; only its text is
		// changed here.
		row.findViewById(R.id.edit_poll_content_view_group).performClick();
		answer(QuestionPicker.class, q -> type(q, R.id.question_edit, "What to drink?"));
		// An edit replaces the question in place, so the list still holds one, and its options are
		// kept.
		assertEquals(1, act.getQuestionList().size());
		assertEquals("What to drink?", act.getQuestionList().get(0).getQuestion_name());
		assertEquals("Beer", act.getQuestionList().get(0).getOptions().get(1).name);
	}
}

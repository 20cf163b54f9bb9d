/*
 * Exercises the Info editors in isolation. DateTimePicker, EventTitleEditor, DescriptionEditor and
 * VenuePicker are each started with the extras their callers pass. Each is driven through its
 * views, dialogs and menu item 1, and checked by the result intent it sets. The date/time test
 * feeds one result back into a new picker to cover the all-day and unconfirmed cases. The venue
 * test plays MapAct's part by handing back a result directly.
 */
package com.bradatix.showup.sections.event.Info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.bradatix.showup.sections.event.Info.venue.MapAct;
import com.bradatix.showup.sections.event.Info.venue.VenuePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** The Info editors on their own: date/time picker rules and the venue picker. */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {

	/**
	 * Runs the main looper's queued tasks so dialogs and posted UI updates exist before the next
	 * lookup.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds the activity through create, start and resume with the given intent, then idles.
	 */
	static <T extends Activity> T start(Class<T> c, Intent i) {
		T a = Robolectric.buildActivity(c, i).setup().get();
		idle();
		return a;
	}

	@Test
	public void dateTimePickerConfirmsAllDayDateAndTimeFromTheDialogs() {
		DateTimePicker p = start(DateTimePicker.class, new Intent(RuntimeEnvironment.getApplication(), DateTimePicker.class)
				.putExtra("time_stamp", "0").putExtra("isAllday", false).putExtra("shouldAutoTurnOffTBC", false));
		// "0" is TBC: unconfirmed, rows disabled
		assertFalse(p.mConfirmd_checkbox.isChecked());
		// With TBC the date row is disabled; ticking the confirm box must enable both rows.
		assertFalse(p.mDate_picker_layout.isEnabled());

		p.mConfirmd_checkbox.performClick();
		assertTrue(p.mDate_picker_layout.isEnabled() && p.mTime_picker_layout.isEnabled());
		p.mDate_picker_layout.performClick();
		idle();
		// The date row's click shows a DatePickerDialog, which is the latest dialog.
		DatePickerDialog dd = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dd.updateDate(2030, Calendar.MAY, 17);
		// The positive button hands the date to the picker as a user's OK would.
		dd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		p.mTime_picker_layout.performClick();
		idle();
		TimePickerDialog td = (TimePickerDialog) ShadowDialog.getLatestDialog();
		td.updateTime(18, 30);
		td.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The date shows as year/month/day with zero padding, and the time in 12-hour form with
		// AM/PM, so 18:30 reads 06:30 PM.
		assertEquals("2030/05/17", p.mdateText.getText().toString());
		assertEquals("06:30 PM", p.mtimeText.getText().toString());

		// Menu item 1 confirms and sets the result intent.
		shadowOf(p).clickMenuItem(1);
		Intent r = shadowOf(p).getResultIntent();
		Calendar c = Calendar.getInstance();
		// Calendar.getInstance works in the default time zone, and set leaves the current
		// milliseconds in place.
		c.set(2030, Calendar.MAY, 17, 18, 30, 0);
		// time_stamp is in seconds, so dividing it by 60 gives minutes, as dividing milliseconds
		// by 60000 does; this drops leftover seconds and milliseconds. For example, 1,000,000,020
		// s and 1,000,000,020,123 ms both give 16,666,667.
		assertEquals(c.getTimeInMillis() / 60000, Long.parseLong(r.getStringExtra("time_stamp")) / 60);
		assertEquals("2030/05/17 06:30 PM", r.getStringExtra("time_string"));
		assertFalse(r.getBooleanExtra("isAllday", true));

		// all day: the time row is off and the stamp is that day's midnight
		p = start(DateTimePicker.class, new Intent(RuntimeEnvironment.getApplication(), DateTimePicker.class)
				.putExtra("time_stamp", r.getStringExtra("time_stamp")).putExtra("isAllday", true).putExtra("shouldAutoTurnOffTBC", false));
		// A nonzero stamp opens confirmed, and isAllday true ticks the all-day box.
		assertTrue(p.mConfirmd_checkbox.isChecked() && p.mAllday_checkbox.isChecked());
		assertFalse(p.mTime_picker_layout.isEnabled());
		shadowOf(p).clickMenuItem(1);
		r = shadowOf(p).getResultIntent();
		// The same day at 00:00:00; the all-day stamp must fall in that minute.
		c.set(2030, Calendar.MAY, 17, 0, 0, 0);
		assertEquals(c.getTimeInMillis() / 60000, Long.parseLong(r.getStringExtra("time_stamp")) / 60);
		// All-day results carry the date only, without a time.
		assertEquals("2030/05/17", r.getStringExtra("time_string"));

		// unconfirming sends TBC
		p = start(DateTimePicker.class, new Intent(RuntimeEnvironment.getApplication(), DateTimePicker.class)
				.putExtra("time_stamp", "1900000000").putExtra("isAllday", false).putExtra("shouldAutoTurnOffTBC", false));
		// The stamp is nonzero, so the picker starts confirmed and this one click unconfirms it.
		p.mConfirmd_checkbox.performClick();
		shadowOf(p).clickMenuItem(1);
		// Both the stamp and the text come back as the string "0".
		assertEquals("0", shadowOf(p).getResultIntent().getStringExtra("time_stamp"));
		assertEquals("0", shadowOf(p).getResultIntent().getStringExtra("time_string"));
	}

	/** Turning the screen restores the text before the menu is built; the editor stays up and saves the next edit. */
	@Test
	public void titleAndDescriptionEditorsSurviveATurnOfTheScreen() {
		// recreate destroys and rebuilds the activity with its saved state, as a rotation does;
		// t.get() then returns the new instance.
		ActivityController<EventTitleEditor> t = Robolectric.buildActivity(EventTitleEditor.class,
				new Intent(RuntimeEnvironment.getApplication(), EventTitleEditor.class).putExtra("title_edit", "Picnic")).setup().recreate();
		idle();
		t.get().titleedit.setText("Picnic at noon");
		// After the edit, save item 1 on the rebuilt menu must be enabled.
		assertTrue(t.get().mMenu.findItem(1).isEnabled());
		shadowOf(t.get()).clickMenuItem(1);
		// The result carries the text typed after the rebuild.
		assertEquals("Picnic at noon", shadowOf(t.get()).getResultIntent().getStringExtra("title_result"));
		ActivityController<DescriptionEditor> d = Robolectric.buildActivity(DescriptionEditor.class,
				new Intent(RuntimeEnvironment.getApplication(), DescriptionEditor.class).putExtra("des_edit", "Bring food")).setup().recreate();
		idle();
		d.get().mdesedit.setText("Bring drinks");
		assertTrue(d.get().mMenu.findItem(1).isEnabled());
		shadowOf(d.get()).clickMenuItem(1);
		assertEquals("Bring drinks", shadowOf(d.get()).getResultIntent().getStringExtra("des_result"));
	}

	@Test
	public void venuePickerTakesThePointFromTheMapAndRemovesIt() {
		// Empty extras stand for an event without a venue.
		VenuePicker v = start(VenuePicker.class, new Intent(RuntimeEnvironment.getApplication(), VenuePicker.class)
				.putExtra("search_result", "").putExtra("lat_result", "").putExtra("lon_result", "").putExtra("map_url", ""));
		ShadowActivity sv = shadowOf(v);
		assertEquals(View.GONE, v.findViewById(com.bradatix.showup.R.id.remove_place_iv).getVisibility());
		((android.widget.EditText) v.findViewById(com.bradatix.showup.R.id.venue_name)).setText("Harbour");
		v.findViewById(com.bradatix.showup.R.id.static_map_image_overlay).performClick();
		// Tapping the static map starts MapAct for a result, in edit mode, with the typed venue
		// name as its search text.
		ShadowActivity.IntentForResult map = sv.getNextStartedActivityForResult();
		assertEquals(MapAct.class.getName(), map.intent.getComponent().getClassName());
		assertTrue(map.intent.getBooleanExtra("editmode", false));
		assertEquals("Harbour", map.intent.getStringExtra("search_result"));

		// Plays MapAct's part by returning a name and coordinates with RESULT_OK.
		sv.receiveResult(map.intent, Activity.RESULT_OK, new Intent()
				.putExtra("search_result", "Harbour").putExtra("lat_result", "22.3").putExtra("lon_result", "114.2"));
		// Once a point is chosen, the remove icon shows.
		assertEquals(View.VISIBLE, v.findViewById(com.bradatix.showup.R.id.remove_place_iv).getVisibility());
		sv.clickMenuItem(1);
		Intent r = sv.getResultIntent();
		assertEquals("Harbour", r.getStringExtra("search_result"));
		assertEquals("22.3", r.getStringExtra("lat_result"));
		// The saved map_url centres on the point and ends with %7C, the URL encoding of |,
		// followed by the same coordinates.
		assertTrue(r.getStringExtra("map_url").contains("center=22.3,114.2&") && r.getStringExtra("map_url").endsWith("%7C22.3,114.2"));

		// Removing the place clears the coordinates; saving then returns an empty lat_result, and
		// the empty-venue text shows.
		v.findViewById(com.bradatix.showup.R.id.remove_place_iv).performClick();
		sv.clickMenuItem(1);
		assertEquals("", sv.getResultIntent().getStringExtra("lat_result"));
		assertEquals(View.VISIBLE, v.findViewById(com.bradatix.showup.R.id.venue_picker_empty_text).getVisibility());
	}
}

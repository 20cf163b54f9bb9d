/*
 * Covers MapAct in four uses. It picks a point for VenuePicker by searching a place name, reports
 * the device location from a chat room in reportmode, shows an event's venue, and shows a friend's
 * shared position with markers for those who shared in the event. Input arrives as intent extras
 * with coordinates as decimal strings. Results return in lat_result and lon_result, which lat and
 * lon parse. OnePlaceGeocoder stands in for geocoding in the search test, location fixes are
 * simulated through the shadow LocationManager, shared positions are inserted as chat messages,
 * and photos are written to the image cache beforehand. tap sends raw touch events so the map's
 * overlays handle them as they would a finger.
 */
package com.bradatix.showup.sections.event.Info.venue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.bradatix.showup.R;
import com.bradatix.showup.sections.event.Info.DateTimePicker;
import com.bradatix.showup.xmpp.XmppDemoProvider;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static android.os.Looper.getMainLooper;

@RunWith(RobolectricTestRunner.class)
public class MapActTest {

	/** The platform geocoding service is not here: this one knows one place. */
	@Implements(Geocoder.class)
	public static class OnePlaceGeocoder {
		/**
		 * Replaces Geocoder's lookup: only the exact name "Statue Square" gives one address, at
		 * 22.2819, 114.1581, and any other name gives an empty list; maxResults is not used.
		 */
		@Implementation
		protected List<Address> getFromLocationName(String locationName, int maxResults) {
			Address address = new Address(Locale.getDefault());
			address.setLatitude(22.2819);
			address.setLongitude(114.1581);
			return "Statue Square".equals(locationName) ? Collections.singletonList(address) : Collections.<Address>emptyList();
		}
	}

	private static MapAct startMap(Bundle extras) {
		// The extras are copied into a new intent with no component, so MapAct sees only the
		// caller's values.
		MapAct map = Robolectric.buildActivity(MapAct.class, new Intent().putExtras(extras)).setup().get();
		shadowOf(getMainLooper()).idle();
		return map;
	}

	private static MapView mapView(Activity map) {
		return (MapView) map.findViewById(R.id.mapview);
	}

	private static double lat(Intent result) {
		// Double.parseDouble throws on an empty or absent extra, so a result without coordinates
		// fails the test here.
		return Double.parseDouble(result.getStringExtra("lat_result"));
	}

	private static double lon(Intent result) {
		return Double.parseDouble(result.getStringExtra("lon_result"));
	}

	@Test
	@Config(shadows = OnePlaceGeocoder.class)
	public void pickAPointFromTheVenuePickerBySearchingAPlace() {
		Bundle venue = new Bundle();
		venue.putString("search_result", "");
		venue.putString("lat_result", "");
		venue.putString("lon_result", "");
		venue.putString("map_url", "");
		// Empty extras: no venue is chosen yet.
		VenuePicker picker = Robolectric.buildActivity(VenuePicker.class, new Intent().putExtras(venue)).setup().get();
		shadowOf(getMainLooper()).idle();
		picker.findViewById(R.id.static_map_image_overlay).performClick();
		// MapAct is then started from this intent's extras, so the two screens are joined the way
		// the picker joins them.
		Intent toMap = shadowOf(picker).getNextStartedActivityForResult().intent;
		assertEquals(MapAct.class.getName(), toMap.getComponent().getClassName());

		MapAct map = startMap(toMap.getExtras());
		// In this mode the search layer shows; report mode hides it.
		assertEquals(View.VISIBLE, map.findViewById(R.id.map_view_upperlayer).getVisibility());
		AutoCompleteTextView search = (AutoCompleteTextView) map.findViewById(R.id.autoCompleteTextView);
		search.setText("Statue Square");
		// The search action runs the geocoder lookup, and its single address becomes the chosen
		// point.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Menu item 1 confirms; MapAct finishes with RESULT_OK, the place name and the
		// coordinates.
		shadowOf(map).clickMenuItem(1);
		assertTrue(map.isFinishing());
		Intent picked = shadowOf(map).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		assertEquals("Statue Square", picked.getStringExtra("search_result"));
		assertEquals(22.2819, lat(picked), 1e-5);
		assertEquals(114.1581, lon(picked), 1e-5);

		// Feeds MapAct's result back to the picker under the intent the picker started; saving
		// must pass the coordinates through unchanged.
		shadowOf(picker).receiveResult(toMap, Activity.RESULT_OK, picked);
		shadowOf(picker).clickMenuItem(1);
		Intent saved = shadowOf(picker).getResultIntent();
		assertEquals(picked.getStringExtra("lat_result"), saved.getStringExtra("lat_result"));
		assertEquals(picked.getStringExtra("lon_result"), saved.getStringExtra("lon_result"));
	}

	@Test
	public void reportMyLocationFromTheChatRoom() {
		Application app = RuntimeEnvironment.getApplication();
		// Both location permissions are granted so MapAct can request location updates.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		Bundle chat = new Bundle();
		chat.putString("search_result", "");
		chat.putString("lat_result", "");
		chat.putString("lon_result", "");
		// nanoTime makes the event id unique, so nothing stored by other tests matches it.
		chat.putString("eventid", "map-report-" + System.nanoTime());
		chat.putBoolean("reportmode", true);
		ActivityController<MapAct> screen = Robolectric.buildActivity(MapAct.class, new Intent().putExtras(chat)).setup();
		MapAct map = screen.get();
		shadowOf(getMainLooper()).idle();
		assertEquals(View.GONE, map.findViewById(R.id.map_view_upperlayer).getVisibility());

		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(22.3193);
		fix.setLongitude(114.1694);
		fix.setTime(System.currentTimeMillis());
		// Both the wall time and the elapsed realtime are set, so the fix is a complete Location.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// The fix reaches the listeners MapAct registered with LocationManager; idling lets MapAct
		// act on it.
		shadowOf((LocationManager) map.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(getMainLooper()).idle();

		View report = map.findViewById(R.id.bReportLocation);
		// bReportLocation lives in the self marker's balloon, so it exists only once that balloon
		// is open.
		assertNotNull("the self marker shows its balloon at once", report);
		assertTrue(report.isShown());
		// Clicking report sets RESULT_OK with the fix's coordinates.
		report.performClick();
		Intent result = shadowOf(map).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		assertEquals(22.3193, lat(result), 1e-5);
		assertEquals(114.1694, lon(result), 1e-5);
		// the closed screen asks for no more fixes
		screen.pause().stop().destroy();
		// After pause, stop and destroy, no location listener may remain registered.
		assertTrue(shadowOf((LocationManager) map.getSystemService(Activity.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void viewTheEventVenue() {
		Bundle info = new Bundle();
		// Venue view gets only coordinates and an event id, with no search text.
		info.putString("lat_result", "22.2783");
		info.putString("lon_result", "114.1747");
		info.putString("eventid", "map-venue-" + System.nanoTime());
		MapAct map = startMap(info);
		MapView mapView = mapView(map);
		// MapView works in microdegrees: 22.2783 × 1,000,000 = 22,278,300, with a tolerance of one
		// microdegree.
		assertEquals(22278300, mapView.getMapCenter().getLatitudeE6(), 1);
		assertEquals(114174700, mapView.getMapCenter().getLongitudeE6(), 1);
		// The venue opens at zoom 19 with a single SelfMarkerOverlay and no centre marker image.
		assertEquals(19, mapView.getZoomLevel());
		assertEquals(1, mapView.getOverlays().size());
		assertTrue(mapView.getOverlays().get(0) instanceof SelfMarkerOverlay);
		assertEquals(View.GONE, map.findViewById(R.id.centre_marker_imageView).getVisibility());
		// The venue pin takes no taps: no balloon opens.
		tap(mapView, new GeoPoint(22278300, 114174700));
		// findViewById returns null because no balloon view was ever inflated.
		assertEquals(null, map.findViewById(R.id.bReportLocation));
	}

	@Test
	public void viewAFriendsSharedPositionWithTheFriendsMarkers() throws Exception {
		String event = "map-friend-" + System.nanoTime();
		Application app = RuntimeEnvironment.getApplication();
		// 100000000000002 shares twice, the later share at 22.2850, 114.1580; 100000000000003
		// shares once with coordinates and once as text without any.
		shareLocation(app, event, "m1", "100000000000002", "Ben Wong", "1700000000.0", "22.2000", "114.1000");
		shareLocation(app, event, "m2", "100000000000002", "Ben Wong", "1700000100.0", "22.2850", "114.1580");
		shareLocation(app, event, "m3", "100000000000003", "Carol Ho", "1700000050.0", "22.2900", "114.1600");
		shareLocation(app, event, "m4", "100000000000003", "Carol Ho", "1700000060.0", "", "");
		// The friends' photos come from Facebook, which is not here: they are taken as already in the image cache.
		cachePhoto(app, "100000000000002");
		cachePhoto(app, "100000000000003");

		Bundle row = new Bundle();
		row.putString("search_result", "");
		// The row points at the older share of 100000000000002.
		row.putString("lat_result", "22.2000");
		row.putString("lon_result", "114.1000");
		row.putString("eventid", event);
		row.putString("fbid", "100000000000002");
		MapAct map = startMap(row);
		MapView mapView = mapView(map);
		// The map centres on that person's latest share, created at 1700000100.0, not on the row's
		// 22.2000, 114.1000.
		assertEquals(22285000, mapView.getMapCenter().getLatitudeE6(), 1);
		assertEquals(114158000, mapView.getMapCenter().getLongitudeE6(), 1);

		// Friend overlays are added after setup, so the main looper is idled every 20 ms for up to
		// 10 seconds until two are present.
		long deadline = System.currentTimeMillis() + 10000;
		while (mapView.getOverlays().size() < 2 && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}
		// There are two overlays for the two sharing people, both FriendsMarkerOverlay, with no
		// self or venue overlay.
		assertEquals(2, mapView.getOverlays().size());
		for (Overlay overlay : mapView.getOverlays()) {
			assertTrue(overlay instanceof FriendsMarkerOverlay);
		}

		// Taps the position of 100000000000003; a balloon opens with that person's name.
		tap(mapView, new GeoPoint(22290000, 114160000));
		TextView name = (TextView) map.findViewById(R.id.balloon_item_title);
		assertNotNull(name);
		assertEquals("Carol Ho", name.getText().toString());
		assertTrue(name.isShown());
		// The snippet shows the time of the located share, 1700000050.0, and not the later text
		// message, formatted as TimestampToString does with false.
		assertEquals(DateTimePicker.TimestampToString("1700000050.0", false, map),
				((TextView) map.findViewById(R.id.balloon_item_snippet)).getText().toString());
	}

	private static void shareLocation(Application app, String event, String id, String fbid, String name, String time, String lat, String lon) {
		ContentValues values = new ContentValues();
		values.put("event_id", event);
		values.put("message_id", event + id);
		values.put("created_at", time);
		values.put("fromppl", name);
		values.put("fbid", fbid);
		values.put("lat", lat);
		values.put("lon", lon);
		// Messages without coordinates are stored with the text action, as m4 is.
		values.put("action", lat.length() > 0 ? "location" : "text");
		values.put("status", "sent");
		values.put("type", "chat");
		// The event id is appended to the chat URI path; message_id joins event and short id, so
		// it is unique in each run.
		app.getContentResolver().insert(XmppDemoProvider.ChatMessageProvider.ChatMessage.CONTENT_URI.buildUpon().appendPath(event).build(), values);
	}

	/** Writes the file the app's image cache keeps for the map's photo URL of this person. */
	private static void cachePhoto(Application app, String fbid) throws Exception {
		// The cache key uses a square side of one fifth of the screen width: a 320-pixel-wide
		// screen gives 64 and the file name 100000000000002picturewidth64height64.
		int side = app.getResources().getDisplayMetrics().widthPixels / 5;
		File file = new File(new File(app.getCacheDir(), "images"), fbid + "picturewidth" + side + "height" + side);
		file.getParentFile().mkdirs();
		Bitmap photo = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff8d6e63);
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality value of 100 has no effect on the file.
		photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** A finger down and up a little above the point, on the marker that stands over it. */
	private static void tap(MapView mapView, GeoPoint point) {
		// toPixels maps the point to screen pixels under the current projection; with null as the
		// second argument it makes a new Point.
		Point at = mapView.getProjection().toPixels(point, null);
		long now = SystemClock.uptimeMillis();
		// Down, then up 50 ms later, 8 pixels above the point, so the overlay sees a short tap on
		// the marker drawn above it.
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y - 8, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y - 8, 0));
		// Idling lets any balloon the tap opens be laid out before the caller looks for its views.
		shadowOf(getMainLooper()).idle();
	}
}

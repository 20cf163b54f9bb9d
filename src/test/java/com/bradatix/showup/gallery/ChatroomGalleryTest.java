/*
 * Checks the chatroom photo flow end to end, plus a failed web image pick. Message rows are
 * inserted straight into the chat message provider, the chatroom's photos item fills the static
 * thumbnail and image lists in Images, and each following activity is built from the intent the
 * one before it started: the grid, then the detail pager. The second test checks that a web search
 * image the server lacks ends in a connection error toast and never reaches the activity started
 * for a result.
 */
package com.bradatix.showup.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bradatix.showup.R;
import com.bradatix.showup.TestSupport;
import com.bradatix.showup.xmpp.XmppDemoChatroom;
import com.bradatix.showup.xmpp.XmppDemoProvider;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatroomGalleryTest {

	/**
	 * Inserts one chat message for the given event; message_id joins event and id so ids differ
	 * across events, and created_at is a fixed prefix followed by id, so it grows with id. Only
	 * text rows get a body, and image rows carry a thumbnail and a full image location.
	 */
	static void row(String event, String id, String action, String thumbnail, String image) {
		ContentValues v = new ContentValues();
		v.put("event_id", event);
		v.put("message_id", event + id);
		v.put("created_at", "17000000" + id);
		v.put("fromppl", "Ben Wong");
		v.put("fbid", "100000000000002");
		v.put("body", action.equals("text") ? "look" : "");
		v.put("lat", "");
		v.put("lon", "");
		v.put("thumbnail", thumbnail);
		v.put("image", image);
		v.put("action", action);
		v.put("type", "chat");
		v.put("status", "");
		RuntimeEnvironment.getApplication().getContentResolver()
				.insert(XmppDemoProvider.ChatMessageProvider.ChatMessage.CONTENT_URI.buildUpon().appendPath(event).build(), v);
	}

	@Test
	public void roomPhotosOpenInTheGridAndACellOpensItsFullImage() {
		// nanoTime keeps the event id unique, so rows left in the provider by other tests cannot
		// join this room.
		String event = "gallery-" + System.nanoTime();
		row(event, "10", "image", "https://localhost:8443/images/a-t", "https://localhost:8443/images/a");
		row(event, "11", "text", "", "");
		row(event, "12", "image", "/sdcard/showup/event_image.jpg", "/sdcard/showup/event_image.jpg"); // not uploaded yet
		row(event, "13", "image", "https://localhost:8443/images/b-t", "https://localhost:8443/images/b");
		TestSupport.bindXmppService();
		XmppDemoChatroom room = Robolectric.buildActivity(XmppDemoChatroom.class,
				new Intent(RuntimeEnvironment.getApplication(), XmppDemoChatroom.class).putExtra("eventid", event)).setup().get();
		assertTrue(shadowOf(room).clickMenuItem(7)); // photos
		Intent grid = shadowOf(room).getNextStartedActivity();
		assertEquals(ChatroomImageGridActivity.class.getName(), grid.getComponent().getClassName());
		// Of the four rows only the two with server URLs reach the lists, in row order: the text
		// row has no image and the image still on a local path is left out.
		assertEquals(Arrays.asList("https://localhost:8443/images/a-t", "https://localhost:8443/images/b-t"), Images.thumbnailUrls);
		assertEquals(Arrays.asList("https://localhost:8443/images/a", "https://localhost:8443/images/b"), Images.imageUrls);

		ChatroomImageGridActivity gridAct = Robolectric.buildActivity(ChatroomImageGridActivity.class, grid).setup().get();
		ListView list = (ListView) gridAct.findViewById(R.id.gridView);
		assertEquals(View.GONE, gridAct.findViewById(R.id.no_result_tv).getVisibility());
		// Row 0 of the grid's list is a group of cells, and the cell at index 1 is the second
		// image, so its click must open the detail at position 1.
		ViewGroup cells = (ViewGroup) list.getAdapter().getView(0, null, list);
		cells.getChildAt(1).findViewById(R.id.grid_image).performClick();
		Intent detail = shadowOf(gridAct).getNextStartedActivity();
		assertEquals(ChatroomImageDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("extra_image", -1));

		ChatroomImageDetailActivity detailAct = Robolectric.buildActivity(ChatroomImageDetailActivity.class, detail).setup().get();
		ViewPager pager = (ViewPager) ((ViewGroup) detailAct.findViewById(android.R.id.content)).getChildAt(0);
		// The detail pager pages over the same two images and starts on the one that was clicked.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void aWebImageTheServerDoesNotHaveIsNotCropped() {
		SearchWebImageActivity s = Robolectric.buildActivity(SearchWebImageActivity.class).setup().get();
		// The search grid reads the shared static lists in Images; the URL added here is one the
		// server does not have.
		Images.thumbnailUrls.add("https://localhost:8443/images/none");
		Images.imageUrls.add("https://localhost:8443/images/none");
		ListView grid = (ListView) s.findViewById(R.id.gridView);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.grid_image).performClick();
		// The download runs off the main thread, so the test polls up to 20 s for either a toast
		// or an activity started for a result, then checks that it was the toast with the
		// connection_error text and nothing was started.
		TestSupport.waitFor("the download", 20000, () -> ShadowToast.getLatestToast() != null || shadowOf(s).peekNextStartedActivityForResult() != null);
		assertNull(shadowOf(s).getNextStartedActivityForResult());
		assertEquals(s.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
	}
}

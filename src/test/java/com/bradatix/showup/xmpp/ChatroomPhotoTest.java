/*
 * Tests the chat room's photo flow under Robolectric: a photo from the library or the camera is
 * sent, its row waits in the chat provider until the upload leaves a remote URL, and that row
 * opens a viewer that saves the file to external storage. Helpers write a real JPEG, search a view
 * tree and poll the provider for the sent row. One test checks that the viewer drops its queued
 * handler callbacks when destroyed. The last test drives TouchImageView with built multi-pointer
 * MotionEvents to check fitting, the zoom ceiling, pan clamping and tap delivery.
 */
package com.bradatix.showup.xmpp;

import static com.bradatix.showup.xmpp.ChatroomTest.AMY;
import static com.bradatix.showup.xmpp.ChatroomTest.CHAT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradatix.showup.ChatroomPreviewTouchImageViewActivity;
import com.bradatix.showup.ChatroomSaveTouchImageViewActivity;
import com.bradatix.showup.R;
import com.bradatix.showup.TestSupport;
import com.bradatix.showup.TouchImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Photos in the chat room: picked, previewed, uploaded to the backend replacement, opened and saved; the zoomable view. */
@RunWith(RobolectricTestRunner.class)
public class ChatroomPhotoTest {
	Application app = RuntimeEnvironment.getApplication();

	/**
	 * Creates the parent directories first so that any path, including a camera output path, can
	 * be written. A 400x300 bitmap at JPEG quality 90 gives a decodable file of non-zero length.
	 */
	static void writeJpeg(File f) throws Exception {
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/** The first view under root of this class whose text is text (any text if null). */
	static <T extends View> T find(View root, Class<T> cls, String text) {
		// Depth-first and preorder, so the root is checked before its children and the first match
		// in tree order wins. The TextView cast runs only when text is non-null, so a caller
		// passing a text must ask for a TextView type.
		if (cls.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString())))
			return cls.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T v = find(((ViewGroup) root).getChildAt(i), cls, text);
				if (v != null)
					return v;
			}
		return null;
	}

	/** The image column of this event's sent row, once there is one. */
	String sentImage(String id) {
		// A one-element array lets the lambda store its result, because a captured local must be
		// effectively final.
		String[] image = new String[1];
		// Polls for up to 15 s, because the row turns "sent" only after the upload ends, and only
		// then does the image column hold the remote URL.
		TestSupport.waitFor("uploaded", 15000, () -> {
			Cursor c = app.getContentResolver().query(CHAT, new String[] {"image"}, "event_id = ? AND status = ?", new String[] {id, "sent"}, null);
			image[0] = c.moveToFirst() ? c.getString(0) : null;
			c.close();
			return image[0] != null;
		});
		return image[0];
	}

	/**
	 * Menu item 4 opens a chooser dialog: item 0 starts the camera and item 1 starts a library
	 * pick, as the two tests below show.
	 */
	XmppDemoChatroom chooseImage(String id, int item) {
		XmppDemoChatroom room = ChatroomTest.open(id);
		assertTrue(shadowOf(room).clickMenuItem(4)); // share a photo
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return room;
	}

	@Test
	public void libraryPhotoIsPreviewedUploadedAndItsRowOpensAViewerThatSavesIt() throws Exception {
		TestSupport.signIn(AMY);
		String id = ChatroomTest.newEvent();
		File photo = new File(app.getCacheDir(), "beach.jpg");
		writeJpeg(photo);
		XmppDemoChatroom room = chooseImage(id, 1);
		// The pick activity is never run; the test hands its result back with a file URI to the
		// JPEG.
		IntentForResult pick = shadowOf(room).getNextStartedActivityForResult();
		shadowOf(room).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		// The room answers the pick by starting the preview for a result, with the picked path as
		// the "thumbnail" extra.
		IntentForResult preview = shadowOf(room).getNextStartedActivityForResult();
		assertEquals(photo.getPath(), preview.intent.getStringExtra("thumbnail"));
		ChatroomPreviewTouchImageViewActivity p = Robolectric.buildActivity(ChatroomPreviewTouchImageViewActivity.class, preview.intent).setup().get();
		find(p.getWindow().getDecorView(), TextView.class, "Send").performClick();
		assertTrue(p.isFinishing());
		// The preview's own result code and intent are passed on, so the room receives exactly
		// what Send produced.
		shadowOf(room).receiveResult(preview.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		String image = sentImage(id);
		assertTrue(image, image.startsWith("https://localhost:8443/images/"));

		ChatroomTest.rows(room).get(0).findViewById(R.id.chat_image).performClick();
		Intent open = shadowOf(room).getNextStartedActivity();
		assertEquals(image, open.getStringExtra("thumbnail"));
		ChatroomSaveTouchImageViewActivity viewer = Robolectric.buildActivity(ChatroomSaveTouchImageViewActivity.class, open).setup().get();
		TouchImageView img = find(viewer.getWindow().getDecorView(), TouchImageView.class, null);
		// The viewer loads the image from the remote URL in the background, so Save must wait
		// until a drawable is set.
		TestSupport.waitFor("image loaded", 10000, () -> img.getDrawable() != null);
		find(viewer.getWindow().getDecorView(), TextView.class, "Save image").performClick();
		File saved = new File(Environment.getExternalStorageDirectory() + "/showup", open.getStringExtra("msgId") + ".jpg");
		assertTrue(saved.length() > 0);
	}

	@Test
	public void cameraPhotoIsUploaded() throws Exception {
		TestSupport.signIn(AMY);
		String id = ChatroomTest.newEvent();
		XmppDemoChatroom room = chooseImage(id, 0);
		IntentForResult camera = shadowOf(room).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		writeJpeg(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())); // what the camera does
		// Result data is null because a capture with EXTRA_OUTPUT returns the picture only through
		// that file.
		shadowOf(room).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertTrue(sentImage(id).startsWith("https://localhost:8443/images/"));
	}

	@Test
	public void viewerClosedBeforeItsBarHidesLeavesNothingPosted() throws Exception {
		File photo = new File(app.getCacheDir(), "beach.jpg");
		writeJpeg(photo);
		ActivityController<ChatroomSaveTouchImageViewActivity> viewer = Robolectric.buildActivity(ChatroomSaveTouchImageViewActivity.class,
				new Intent().putExtra("thumbnail", photo.getPath()).putExtra("msgId", "1")).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the save bar is up and hides 5 s after it came
		viewer.pause().stop().destroy();
		// Reads private fields by name through reflection, so renaming them in the activity breaks
		// this test.
		Handler timer = ReflectionHelpers.getField(viewer.get(), "handlerTimer");
		for (String posted : new String[] {"showBottomViewRunnable", "hideBottomViewRunnable"})
			assertFalse(posted, timer.hasCallbacks(ReflectionHelpers.getField(viewer.get(), posted)));
	}

	/**
	 * xy holds x,y pairs, one pointer per pair with ids 0 to n-1. For example, touch(ACTION_MOVE,
	 * 70, 100, 130, 100) gives two pointers 60 px apart.
	 */
	static MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		// The arguments after the coordinates set meta state, button state, device, edge flags,
		// source and flags to 0, and the x and y precision to 1.
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Returns the 3x3 image matrix in row-major order, so MSCALE_X, MTRANS_X and MTRANS_Y index
	 * into this array.
	 */
	static float[] matrix(TouchImageView v) {
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		return m;
	}

	@Test
	public void touchImageViewFitsZoomsUpToItsMaximumPansInsideAndPassesATapOn() {
		TouchImageView v = new TouchImageView(Robolectric.buildActivity(Activity.class).setup().get());
		v.setImageBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
		v.setMaxZoom(2f);
		// Layout triggers the fit: min(200/400, 200/300) = 0.5, so the image is 200x150, and (200
		// - 150) / 2 = 25 px of space is left above and below.
		v.layout(0, 0, 200, 200);
		// fitted: 400x300 at half size, centred with 25 px above and below
		assertEquals(0.5f, matrix(v)[Matrix.MSCALE_X], 0.001f);
		assertEquals(25f, matrix(v)[Matrix.MTRANS_Y], 0.001f);

		v.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 90, 100));
		// The second pointer's index, 1, is packed into the action bits.
		v.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 90, 100, 110, 100));
		// The pointers spread from 20 px to 420 px apart, a 21x pinch, so the scale clamps at the
		// maximum of 2 times the fitted 0.5, which is 1.
		for (int i = 1; i <= 10; i++)
			v.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 90 - 20 * i, 100, 110 + 20 * i, 100));
		v.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -110, 100, 310, 100));
		v.onTouchEvent(touch(MotionEvent.ACTION_UP, -110, 100));
		assertEquals("zoom stops at twice the fitted size", 1f, matrix(v)[Matrix.MSCALE_X], 0.001f);

		// a drag far to the right stops with the image's left edge at the view's left edge
		v.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 100));
		v.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 600, 100));
		v.onTouchEvent(touch(MotionEvent.ACTION_UP, 600, 100));
		assertEquals(0f, matrix(v)[Matrix.MTRANS_X], 0.001f);

		boolean[] clicked = {false};
		v.setOnClickListener(view -> clicked[0] = true);
		v.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		v.onTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
		// Idling the main looper lets any click the view posted run before the check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(clicked[0]);
	}
}

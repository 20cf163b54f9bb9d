/*
 * Binds the event's title, description, time, venue and image rows once the view exists. A tap on
 * a row starts an editor activity and passes the current values as extras, and the result comes
 * back to the subclass under that row's request code. The image row offers the camera, the library
 * or a web search. performCrop, the black-border helpers and scaleBitMapTo640 let the subclass
 * crop the picked image, trim it and save it to mImageDestinationUri. The time and venue state
 * lives in protected fields shared with the subclass.
 */
package com.bradatix.showup.sections.event;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bradatix.showup.R;
import com.bradatix.showup.gallery.SearchWebImageActivity;
import com.bradatix.showup.sections.event.Info.DateTimePicker;
import com.bradatix.showup.sections.event.Info.DescriptionEditor;
import com.bradatix.showup.sections.event.Info.EventTitleEditor;
import com.bradatix.showup.sections.event.Info.venue.VenuePicker;
import com.loopj.android.image.SmartImageView;

import java.io.File;
import java.io.FileOutputStream;

import roboguice.fragment.RoboFragment;

/**
 * Base of the create and view Info tabs: binds the shared views and opens each editor. Request
 * codes: 1 camera, 2 album, 3 description, 4 date/time, 5 venue, 6 title, 7 crop, 8 web image.
 */
public abstract class AbstractInfoFrag extends RoboFragment {

	/**
	 * Format for a static map image URL with seven %s slots: the centre latitude and longitude,
	 * three pieces of marker text, then the marker latitude and longitude.
	 */
	protected String staticmap_api = "http://maps.google.com/maps/api/staticmap?center=%s,%s&zoom=17&size=600x380&sensor=false&markers=color:red%scolor:red%slabel:%s%s,%s";

	protected LayoutInflater mInflater;
	protected TextView mTitleEdit;
	protected TextView mDesEdit;
	protected TextView mTimeEdit;
	protected TextView mVenueEdit;
	protected SmartImageView mImageView;
	protected SmartImageView mMapImageView;
	protected ViewGroup mMapImageViewGroup;
	protected View mMapImageOverlay;

	/**
	 * Where the camera is told to save its photo; it is set only when the camera item is chosen.
	 */
	protected Uri mImageCaptureUri;
	/**
	 * Where the cropped and scaled image goes; scaleBitMapTo640 writes nothing while this is null.
	 */
	protected Uri mImageDestinationUri;

	/**
	 * Empty until a time is picked; until then the time row sends "0" to the picker.
	 */
	protected String mTime_stamp = "";
	protected String mTime_string = null;
	protected boolean mIsAllday = false;
	protected String mSearchText = "";
	protected String mLatResult = "";
	protected String mLonResult = "";
	protected String mMapUrl = "";

	/**
	 * Must not return null, because the time row unboxes the value when it is tapped.
	 */
	public abstract Boolean shouldAutoTurnOffTBC();

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs after onCreateView, so the subclass layout has to contain every id that
		// OnSetUpViewObject looks up.
		OnSetUpViewObject(view);
	}

	protected void OnSetUpViewObject(View view) {
		mTitleEdit = (TextView) view.findViewById(R.id.info_title);
		mDesEdit = (TextView) view.findViewById(R.id.info_description);
		mTimeEdit = (TextView) view.findViewById(R.id.info_time);
		mVenueEdit = (TextView) view.findViewById(R.id.info_venue);
		mImageView = (SmartImageView) view.findViewById(R.id.info_image);
		mMapImageView = (SmartImageView) view.findViewById(R.id.info_map_image);
		mMapImageViewGroup = (ViewGroup) view.findViewById(R.id.info_map_group);
		mMapImageOverlay = view.findViewById(R.id.info_map_overlay);

		view.findViewById(R.id.info_title_row).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), EventTitleEditor.class);
				intent.putExtra("title_edit", mTitleEdit.getText().toString());
				startActivityForResult(intent, 6);
			}
		});
		view.findViewById(R.id.info_description_row).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), DescriptionEditor.class);
				intent.putExtra("des_edit", mDesEdit.getText().toString());
				startActivityForResult(intent, 3);
			}
		});
		view.findViewById(R.id.info_time_row).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), DateTimePicker.class);
				// An empty or null stamp is sent as "0", so the picker gets a number string.
				intent.putExtra("time_stamp", (mTime_stamp == null || mTime_stamp.length() == 0) ? "0" : mTime_stamp);
				intent.putExtra("isAllday", mIsAllday);
				intent.putExtra("shouldAutoTurnOffTBC", shouldAutoTurnOffTBC().booleanValue());
				startActivityForResult(intent, 4);
			}
		});
		view.findViewById(R.id.info_venue_row).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), VenuePicker.class);
				// Null values are sent as empty strings, so VenuePicker receives all four extras
				// as strings.
				intent.putExtra("search_result", mSearchText == null ? "" : mSearchText);
				intent.putExtra("lat_result", mLatResult == null ? "" : mLatResult);
				intent.putExtra("lon_result", mLonResult == null ? "" : mLonResult);
				intent.putExtra("map_url", mMapUrl == null ? "" : mMapUrl);
				startActivityForResult(intent, 5);
			}
		});
		view.findViewById(R.id.info_image_row).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showImageChooser();
			}
		});
	}

	private void showImageChooser() {
		// The order matters: the click handler sends item 0 to the camera, item 1 to the library
		// and any other item to the web search.
		String[] items = { getResources().getString(R.string.take_a_photo),
				getResources().getString(R.string.choose_from_library),
				getResources().getString(R.string.search_web_image_item) };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.select_dialog_item, items);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getText(R.string.select_image));
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					File dir = new File(Environment.getExternalStorageDirectory() + "/showup");
					// mkdirs creates the showup folder on external storage if it is missing and
					// returns false when it already exists.
					dir.mkdirs();
					// Uses the same path that SearchWebImageActivity returns for a web image.
					mImageCaptureUri = Uri.fromFile(new File(dir, "event_image.jpg"));
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
					startActivityForResult(intent, 1);
				} else if (item == 1) {
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");
					startActivityForResult(intent, 2);
				} else {
					Intent intent = new Intent(getActivity(), SearchWebImageActivity.class);
					// The current title becomes the search text; SearchWebImageActivity runs it at
					// once when it is not blank.
					intent.putExtra("query", mTitleEdit.getText().toString());
					startActivityForResult(intent, 8);
				}
			}
		});
		builder.create().show();
	}

	/** Square 640x640 crop of src into dest; the result comes back with request code 7. */
	protected void performCrop(Uri src, Uri dest) {
		// The output folder is created first; dest has to be a file Uri, because its path is used
		// as a file path.
		new File(dest.getPath()).getParentFile().mkdirs();
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(src, "image/*");
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 640);
		intent.putExtra("outputY", 640);
		// The crop is written to dest instead of being returned inside the result intent.
		intent.putExtra("return-data", false);
		intent.putExtra("output", dest);
		startActivityForResult(intent, 7);
	}

	private static boolean isBlack(int c) {
		// A pixel counts as black when it is fully opaque and each colour channel is below 16 out
		// of 255, so near-black JPEG noise still counts.
		return Color.alpha(c) == 255 && Color.red(c) < 16 && Color.green(c) < 16 && Color.blue(c) < 16;
	}

	/**
	 * Checks n pixels from (x, y), stepping by (dx, dy): (1, 0) walks a row and (0, 1) walks a
	 * column.
	 */
	private static boolean isBlackLine(Bitmap bm, int x, int y, int dx, int dy, int n) {
		for (int i = 0; i < n; i++) {
			if (!isBlack(bm.getPixel(x + i * dx, y + i * dy)))
				return false;
		}
		return true;
	}

	/** True when an outer row or column of the image is all black (padding left by the crop). */
	protected boolean isThisBitmapBlackBorder(Bitmap bm) {
		int w = bm.getWidth(), h = bm.getHeight();
		// Tests the top row, the bottom row, the left column and the right column in that order,
		// and stops at the first one that is all black.
		return isBlackLine(bm, 0, 0, 1, 0, w) || isBlackLine(bm, 0, h - 1, 1, 0, w)
				|| isBlackLine(bm, 0, 0, 0, 1, h) || isBlackLine(bm, w - 1, 0, 0, 1, h);
	}

	/** Cuts away the all-black outer rows and columns. */
	protected Bitmap removeBitmapBlackBorder(Bitmap bm) {
		int w = bm.getWidth(), h = bm.getHeight();
		// Rows are trimmed first across the full width, then columns only over the rows that
		// remain. The top < bottom and left < right checks keep at least one row and one column,
		// so an all-black image shrinks to a single pixel instead of nothing.
		int top = 0, bottom = h - 1, left = 0, right = w - 1;
		while (top < bottom && isBlackLine(bm, 0, top, 1, 0, w)) top++;
		while (bottom > top && isBlackLine(bm, 0, bottom, 1, 0, w)) bottom--;
		while (left < right && isBlackLine(bm, left, top, 0, 1, bottom - top + 1)) left++;
		while (right > left && isBlackLine(bm, right, top, 0, 1, bottom - top + 1)) right--;
		// createBitmap may return bm itself when the bounds cover the whole image.
		return Bitmap.createBitmap(bm, left, top, right - left + 1, bottom - top + 1);
	}

	/**
	 * Scales to 640 px wide (keeping the aspect) and writes the JPEG to mImageDestinationUri, the
	 * file that is uploaded.
	 */
	protected Bitmap scaleBitMapTo640(Bitmap bm) {
		// The height keeps the aspect ratio using integer maths, so a 1280x960 image becomes
		// 640x480; Math.max keeps at least 1 px for very wide images.
		Bitmap scaled = Bitmap.createScaledBitmap(bm, 640, Math.max(1, bm.getHeight() * 640 / bm.getWidth()), true);
		// createScaledBitmap may return the same object when bm is already 640x640; the copy keeps
		// the returned bitmap separate from bm.
		if (scaled == bm)
			scaled = bm.copy(Bitmap.Config.ARGB_8888, false);
		if (mImageDestinationUri != null) {
			try {
				FileOutputStream out = new FileOutputStream(mImageDestinationUri.getPath());
				// Saved as JPEG at quality 90. A write error is printed and the scaled bitmap is
				// still returned.
				scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return scaled;
	}
}

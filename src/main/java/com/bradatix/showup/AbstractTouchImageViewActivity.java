/*
 * Shows one picture full-screen in a zoomable TouchImageView over a black frame with a centred
 * progress bar, plus a bottom bar that subclasses build through getBottomView. A thumbnail string
 * starting with "http" is handed to the view as a URL. Any other value is treated as a local path,
 * decoded near screen size by shrinkmethod and turned upright from its Exif orientation. The
 * bottom bar fades in once the view has a drawable and fades out after five seconds or on a tap,
 * with both timers posted on the shared handlerTimer. Subclasses that write a file set filename
 * and call startScan, which reaches the media scanner through conn and the two scanner callbacks.
 */
package com.bradatix.showup;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectExtra;

public abstract class AbstractTouchImageViewActivity extends RoboActivity implements MediaScannerConnection.MediaScannerConnectionClient {
	
	TouchImageView img;
	
	@InjectExtra("msgId") String msgId;
	@InjectExtra("thumbnail") String thumbnail;
	private static final int SAVE_IMAGE_MENU_ITEM = Menu.FIRST;
	Handler handlerTimer = new Handler();
	/**
	 * Path handed to the media scanner; reset to null in onCreate and set by a subclass before it
	 * calls startScan.
	 */
	String filename;
	View mBottomView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this runs ahead of
		// everything else here.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		filename = null;
		super.onCreate(savedInstanceState);

		img = new TouchImageView(this);
		// thumbnail is read only after super.onCreate, because RoboGuice fills the @InjectExtra
		// fields there.
		if(thumbnail.startsWith("http")){
            img.setImageUrl(thumbnail);
        }else{

			/**
			 * Grab local Exif information from the file
			 */
			int exifOrientation = 0;
			// If the Exif read fails, exifOrientation stays 0, which matches none of the rotate
			// cases below, so the bitmap is shown as decoded.
			try {
				ExifInterface exif = new ExifInterface(thumbnail);
				exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
			} catch (IOException e) {
				e.printStackTrace();
			}

			/**
			 * Create screen-sized bitmap
			 */
			Display mDisplay = getWindowManager().getDefaultDisplay();
			int dispW = mDisplay.getWidth();
			int dispH = mDisplay.getHeight();
			Bitmap photo = shrinkmethod(thumbnail,dispW ,dispH );

			/**
			 * Rotate the bitmap if necessary
			 */
			Matrix matrix = new Matrix();
			Boolean rotated=false;

			if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
				matrix.postRotate(90);
				rotated=true;
			} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
				matrix.postRotate(180);
				rotated=true;
			} else if(exifOrientation==ExifInterface.ORIENTATION_ROTATE_270) {
				// A turn of -90 degrees is the same as 270.
				matrix.postRotate(-90);
				rotated=true;
			}

			if(rotated){
				// Applies the matrix to the whole bitmap with filtering; a 90 degree turn swaps
				// the sides, so 1280x720 becomes 720x1280.
				photo = Bitmap.createBitmap(photo, 0, 0,photo.getWidth(),
						photo.getHeight(), matrix, true);
			}

			img.setImageBitmap(photo);
        }
		
		// Fully transparent, so the progress bar beneath the image shows through wherever the
		// image draws nothing.
		img.setBackgroundColor(Color.parseColor("#00000000"));
		img.setMaxZoom(4f);
		
        FrameLayout layout = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layout.setBackgroundColor(Color.parseColor("#000000"));
        layout.setLayoutParams(params);
        
        ProgressBar progressBar = new ProgressBar(this);
        FrameLayout.LayoutParams progressBarlLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        progressBar.setLayoutParams(progressBarlLayoutParams);
        // Added first so it sits below the image and the bottom bar in the frame's stacking order.
        layout.addView(progressBar);
        
        img.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mBottomView is assigned further down in onCreate, but this only runs on a tap,
				// after onCreate has finished.
				if(mBottomView.getVisibility() == View.VISIBLE){
					hideBottomView();
				}else{
					showBottomView();
				}
			}
		});
        layout.addView(img);
        
        // The params set here replace any the subclass gave its view: full width, natural height,
        // pinned to the bottom.
        mBottomView = getBottomView();
		mBottomView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		mBottomView.setVisibility(View.GONE);
        layout.addView(mBottomView);
		
		setContentView(layout);
		// Starts the polling in showBottomViewRunnable instead of showing the bar directly,
		// because a URL image may still be loading.
		handlerTimer.post(showBottomViewRunnable);
	}
	
	/**
	 * Converts density-independent pixels to pixels for this screen, e.g. 15 dp at density 2.0
	 * gives 30 px.
	 */
	protected float fromDPtoPX(float f) {
	    Resources r = getResources();
	    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, f, r.getDisplayMetrics());
	}
	
	private void showBottomView() {
		// Does nothing while the view has no drawable; otherwise fades the bar in over 500 ms and
		// schedules hideBottomViewRunnable to fade it out after 5000 ms.
		if(img.getDrawable() != null){
			mBottomView.setVisibility(View.VISIBLE);
			AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
			fadeIn.setDuration(500);
			fadeIn.setFillAfter(true);
			mBottomView.setAnimation(fadeIn);
			handlerTimer.postDelayed(hideBottomViewRunnable, 5000);
		}
	}
	
	// Polls until the image has a drawable before showing the bottom view
	Runnable showBottomViewRunnable = new Runnable() {

		@Override
		public void run() {
			if(img.getDrawable() != null){
				showBottomView();
			}else{
				handlerTimer.postDelayed(showBottomViewRunnable, 500);
			}
		}
	};
	
	Runnable hideBottomViewRunnable = new Runnable() {

		@Override
		public void run() {
			hideBottomView();
		}
	};
	
	private void hideBottomView() {
		// Hides only when the hook allows it; removing hideBottomViewRunnable stops a pending
		// timed hide once a tap has already hidden the bar.
		if(shouldismissBottomView()){
			AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
			fadeOut.setDuration(500);
			fadeOut.setFillAfter(true);
			mBottomView.setAnimation(fadeOut);
			mBottomView.setVisibility(View.GONE);
			handlerTimer.removeCallbacks(hideBottomViewRunnable);
		}
	}
	
	/**
	 * Hook for subclasses; returning false keeps the bar on screen against both taps and the
	 * timer.
	 */
	protected boolean shouldismissBottomView(){
		return true;
	}
	
	/**
	 * Called once from onCreate to build the bar shown along the bottom edge.
	 */
	abstract View getBottomView();

	@Override 
	public void onDestroy() {
	    super.onDestroy();
	    // Drops the pending show and hide runnables, which would otherwise hold this activity.
	    handlerTimer.removeCallbacksAndMessages(null);
	    System.gc();
	}
	
	
	/**
	 * Asks the media scanner to index the file named by filename.
	 */
	public void startScan() {
		// Drops any earlier scanner connection before opening a new one, so conn holds at most
		// one.
		if (conn != null) {
			conn.disconnect();
		}

		File fileCheck = new File(filename);
		if (fileCheck.isFile()) {
			// connect() returns before the connection is ready; the scan itself is requested in
			// onMediaScannerConnected.
			conn = new MediaScannerConnection(this, this);
			conn.connect();
		} else {
			Toast.makeText(this, "That file does not exist", Toast.LENGTH_SHORT).show();
		}

	}


	@Override
	public void onMediaScannerConnected() {
		conn.scanFile(filename, null);

	}


	@Override
	public void onScanCompleted(String path, Uri uri) {
		conn.disconnect();
		conn = null;
	}

	private MediaScannerConnection conn;
	
	/**
	 * Decodes a file scaled down to about width x height. The first pass with inJustDecodeBounds
	 * reads only the size and leaves bit null. Example: a 3000x4000 image for a 720x1280 screen
	 * gives w = ceil(4.17) = 5 and h = ceil(3.13) = 4, so inSampleSize is 5, which the decoder may
	 * round down to a power of two. When both ratios are 1 or less, inSampleSize keeps its default
	 * and the file is decoded at full size.
	 */
	Bitmap shrinkmethod(String file,int width,int height){
 	   
    	BitmapFactory.Options bitopt=new BitmapFactory.Options();
    	bitopt.inJustDecodeBounds=true;
    	Bitmap bit = BitmapFactory.decodeFile(file, bitopt);
    	
    	int h=(int) Math.ceil(bitopt.outHeight/(float)height);
    	int w=(int) Math.ceil(bitopt.outWidth/(float)width);
    	
    	if(h>1 || w>1){
    		if(h>w){
    			bitopt.inSampleSize=h;

    		}else{
    			bitopt.inSampleSize=w;
    		}
    	}
    	bitopt.inJustDecodeBounds=false;
    	bit=BitmapFactory.decodeFile(file, bitopt);
    	return bit;
    }
	
}

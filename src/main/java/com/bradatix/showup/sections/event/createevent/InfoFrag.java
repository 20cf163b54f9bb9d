/*
 * Edits the title, description, date and time, venue and image of an event being created, and
 * keeps them in step with the hosting CreateEventFragAct. onResume copies the parent's stored
 * EventInfo, image path and bitmap into the views. Results for request codes 1 to 8 arrive in
 * onActivityResult, which updates the matching fields and calls setUpInfo to push a fresh
 * EventInfo and the image back to the parent. onPause and onEditFinish also call setUpInfo, so the
 * parent holds the latest values whenever the tab is left or editing ends. The parent's Done menu
 * item is enabled only while the title is non-empty.
 */
package com.bradatix.showup.sections.event.createevent;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradatix.showup.R;
import com.bradatix.showup.RestrictedNavigationInterface;
import com.bradatix.showup.sections.event.AbstractInfoFrag;
import com.bradatix.showup.sections.event.Info.EventInfo;
import com.bradatix.showup.sections.event.Info.venue.VenuePicker;

import java.io.File;

public class InfoFrag extends AbstractInfoFrag implements CreateEventFragAct.IEditFinishListener, RestrictedNavigationInterface {

	private static final String TAG = "InfoAct";
	private TextView mAddAnImageTextView;
	private ImageView mEmptyImageCam;
	private CreateEventFragAct mParent = null;
	private String mPhotoPath = null;
	private Bitmap mPhoto = null;

	/**
	 * Description text that setUpInfo writes into the EventInfo. setUpInfo reads this field, not
	 * the edit view, so callers copy mDesEdit into it first.
	 */
	private String mDes_result = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		mParent = (CreateEventFragAct) getActivity();
		// Registered under the key "Info" so the parent can call onEditFinish on this tab.
		mParent.setEditFinishListener("Info", this);

		if (mParent != null) {
			EventInfo _info = mParent.getInfo();
			if (_info != null) {
				mTitleEdit.setText(_info.title);

				if (_info.description != null) {
					// An empty description hides the description view, and a non-empty one shows
					// it.
					if(_info.description.equals("")){
						mDesEdit.setVisibility(View.GONE);
					}
					else{
						mDesEdit.setVisibility(View.VISIBLE);
					}
					mDesEdit.setText(_info.description);
				}
				// Runs even when the description is null, turning any web, email, phone or map
				// text in the view into links.
				Linkify.addLinks(mDesEdit, Linkify.ALL);
				if (_info.timeslot != null) {

				    Log.v("Kwan",_info.timeslot);
				    Log.v("Kwan",mTime_stamp);
				    
					if (_info.timeslot.length() > 0) {
						
						// A timeslot of "0", like an empty one, means no date has been chosen, so
						// the placeholder text is shown instead.
						if(_info.timeslot.equals("0")){
							setDateTimeEmpty();
						}
						else{
							
							mTimeEdit.setText(_info.timeslot_string);
							mTime_stamp = _info.timeslot;
							mTime_string = _info.timeslot_string;
							// Only the exact string "true" gives all-day; "false" or any other
							// value gives false.
							mIsAllday = (_info.all_day.equals("true"))?true:false;
											
						}
					} else {
						setDateTimeEmpty();
					}

				}

				if (_info.venue != null) {
					mSearchText = _info.venue;
					mLatResult = _info.latitude;
					mLonResult = _info.longitude;
					mMapUrl = _info.google_ref ;

					// An empty venue shows the TBC text instead of a blank field.
					if (_info.venue.length() > 0) {
						mVenueEdit.setText(_info.venue);
					} else {
						mVenueEdit.setText(getResources().getText(
								R.string.TBC));
					}

					// The map preview is shown only when a latitude string is stored; otherwise
					// the whole map group is hidden.
					if(mLatResult.length() > 0){
						mMapImageView.setImageUrl(mMapUrl);
						mMapImageViewGroup.setVisibility(View.VISIBLE);
					}
					else{
						mMapImageViewGroup.setVisibility(View.GONE);
					}
				}

			}
			
			// The path and bitmap are copied only when the parent has them, so local values are
			// never cleared by a null.
			if(mParent.getEventImagePath()!=null){
				mPhotoPath = mParent.getEventImagePath();
			}
			
			if(mParent.getEventImage()!=null){
				mPhoto = mParent.getEventImage();
				
				// mImageView can be null before the view is set up; the bitmap is then kept but
				// not drawn.
				if(mImageView != null){
					mImageView.destroyDrawingCache();
					mImageView.setImageBitmap(mPhoto);
					mAddAnImageTextView.setVisibility(View.GONE);
					mEmptyImageCam.setVisibility(View.GONE);
				}				
			}

		}

		super.onResume();
	}

	/**
	 * The placeholder depends on the parent's flag: true shows the "date and time" prompt, false
	 * shows TBC. Case 4 of onActivityResult sets the flag to false once a time has been picked.
	 */
	public void setDateTimeEmpty() {
		
		if(mParent.shouldAutoTurnOffTBC){
			mTimeEdit.setText(getResources().getText(
					R.string.date_and_time));
		}
		else{
			mTimeEdit.setText(getResources().getText(
					R.string.TBC));
		}
		
	}

	@Override
	public void onPause() {

		// Captured before setUpInfo, because setUpInfo reads mDes_result rather than the view.
		mDes_result = mDesEdit.getText().toString();

		setUpInfo();

		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Cancelled or failed results are ignored for every request code.
		if (resultCode == Activity.RESULT_OK) {
			
			// Capture and crop destination both point to the same fixed event_image.jpg in a
			// showup folder on external storage, so each new image overwrites the file.
			File file = new File(Environment.getExternalStorageDirectory()+"/showup","event_image.jpg");
			mImageCaptureUri = Uri.fromFile(file);
			mImageDestinationUri = Uri.fromFile(file);
			
			Log.v(TAG,"requestCode:"+requestCode);
			switch (requestCode) {

			case 1: {

				 // Crops the captured photo from the fixed file back into that same file.
				 performCrop(mImageCaptureUri,mImageDestinationUri);

				break;
			}

			case 2:

				// The picked image's URI becomes the crop source; the output still goes to the
				// fixed file.
				mImageCaptureUri = data.getData();

				performCrop(mImageCaptureUri,mImageDestinationUri);

				break;

			case 3: {

				mDes_result = data.getExtras().getString("des_result");

				setUpInfo();

				break;
			}

			case 4: {

				mIsAllday = data.getExtras().getBoolean(
						"isAllday");
				mTime_stamp = data.getExtras().getString("time_stamp");
				mTime_string = data.getExtras().getString("time_string");
				
				// Once a time has been chosen, a later empty date shows TBC instead of the prompt.
				mParent.shouldAutoTurnOffTBC = false;
				
				setUpInfo();

				break;
			}

			case 5: {
				
				// Venue results come back from the VenuePicker that the map overlay starts with
				// request code 5.
				mSearchText = data.getExtras().getString("search_result");
				mLatResult = data.getExtras().getString("lat_result");
				mLonResult = data.getExtras().getString("lon_result");
				mMapUrl = data.getExtras().getString("map_url");
								
				Log.v(TAG,"mLatResult:" + mLatResult);
								
				setUpInfo();

				break;
			}
		case 6:
			{

				String title_result = data.getExtras().getString("title_result");
				
				if (title_result != null) {
					mTitleEdit.setText(title_result);
				}
				
				// A changed title may enable or disable the parent's Done item.
				verifyIfNeedRestrictNavifation();

				setUpInfo();

				break;
			}
		case 7:
			{
				actionAfterCrop();
				break;
			}
		case 8:
			{
				// The crop destination is replaced by the URI parsed from the "search_result"
				// string, and that file is then decoded.
				Uri result = Uri.parse(data.getStringExtra("search_result"));
				mImageDestinationUri = result;
				
				actionAfterCrop();
				break;
			}			
			}
			
		}
	}
	
	/**
	 * Decodes the image at mImageDestinationUri and strips a black border when
	 * isThisBitmapBlackBorder reports one. It scales the bitmap with scaleBitMapTo640, stores it
	 * through setUpEventImageData, and hides the empty-image placeholders.
	 */
	private void actionAfterCrop(){
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		
        options.inPurgeable = true; //相片能被清除
        options.inInputShareable = true; //相片能被共享
        
        Bitmap bm =  BitmapFactory.decodeFile(mImageDestinationUri.getPath(),options);
        
        if(isThisBitmapBlackBorder(bm)){
        	setUpEventImageData(mImageDestinationUri.getPath(), scaleBitMapTo640(removeBitmapBlackBorder(bm)));
        }
        else{
        	setUpEventImageData(mImageDestinationUri.getPath(), scaleBitMapTo640(bm)); 
        }
        
        mAddAnImageTextView.setVisibility(View.GONE);
        mEmptyImageCam.setVisibility(View.GONE);
		
	}
	
	/**
	 * Records the image, refreshes the description from the view, and pushes everything to the
	 * parent in one step.
	 */
	private void setUpEventImageData(String path,Bitmap bm){
		
		mPhotoPath = path;
		mPhoto = bm;		
		
		mDes_result = mDesEdit.getText().toString();
				
		setUpInfo();
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.info_new, container, false);

		mInflater = inflater;
		
		// Only the two empty-image placeholders are looked up here; actionAfterCrop and onResume
		// hide them once an image exists.
		mEmptyImageCam = (ImageView) v.findViewById(R.id.ivEmptyImageCam);
		mAddAnImageTextView = (TextView) v.findViewById(R.id.tvAddAnImage);

		return v;
	}

	/**
	 * Builds a new EventInfo from the title text, mDes_result, time stamp and string, all-day as
	 * "true" or "false", venue, latitude, longitude and map URL. It hands that EventInfo, the
	 * image path and the bitmap to the parent. It does nothing when the fragment has no activity,
	 * and redraws the image only when a bitmap exists.
	 */
	public void setUpInfo() {

		mParent = (CreateEventFragAct) getActivity();
		if (mParent != null) {

			EventInfo tempinfo = new EventInfo(mTitleEdit.getText().toString(),
					mDes_result,
					mTime_stamp, 
					mTime_string, 
					(mIsAllday ? "true" : "false"), 
					mSearchText,
					mLatResult,
					mLonResult,
					mMapUrl);

			Log.v(TAG, tempinfo.title);

			mParent.setInfo(tempinfo);
			
			mParent.setEventImagePath(mPhotoPath);
			mParent.setEventImage(mPhoto);
			
			if(mPhoto != null){
				mImageView.setImageBitmap(mPhoto);
			}

		}

	}
	
	@Override
	protected void OnSetUpViewObject(final View view){

		super.OnSetUpViewObject(view);	
		
		mMapImageOverlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(view.getContext(), VenuePicker.class);
				
				Bundle bundle = new Bundle();
				// Null venue, latitude and longitude are sent as empty strings; the map URL is
				// passed as it is.
				bundle.putString("search_result", (mSearchText == null) ? "" : mSearchText);
				bundle.putString("lat_result", (mLatResult == null) ? "" : mLatResult);
				bundle.putString("lon_result", (mLonResult == null) ? "" : mLonResult);
				bundle.putString("map_url", mMapUrl);
				intent.putExtras(bundle);
				
				startActivityForResult(intent , 5);
			}
			
		});
	}

	@Override
	public void onEditFinish() {
		mDes_result = mDesEdit.getText().toString();
		setUpInfo();
	}

	@Override
	public void verifyIfNeedRestrictNavifation() {
		// The Done item is enabled only while the title is non-empty.
		if(mTitleEdit.getText() != null && !mTitleEdit.getText().toString().equals("")){
			freeNavigation();
		}
		else{
			restrictNavigation();
		}
	}

	@Override
	public void restrictNavigation() {
		// Looks the Done item up in the parent's stored menu each time rather than keeping a
		// reference.
		mParent.mMenu.findItem(CreateEventFragAct.DONE_MENU_ITEM).setEnabled(false);
	}

	@Override
	public void freeNavigation() {
		mParent.mMenu.findItem(CreateEventFragAct.DONE_MENU_ITEM).setEnabled(true);
	}
	
	@Override
	public Boolean shouldAutoTurnOffTBC(){
		
		// Reports the parent's flag, the same one that setDateTimeEmpty uses to choose its
		// placeholder.
		return mParent.shouldAutoTurnOffTBC;
	}

}

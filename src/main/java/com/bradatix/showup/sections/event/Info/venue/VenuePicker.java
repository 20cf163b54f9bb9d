/*
 * The activity reads the venue name, coordinates and map URL from its extras. It shows the static
 * map with a remove icon when a latitude is present. Tapping the map opens MapAct for editing, and
 * the result replaces the coordinates and rebuilds the map URL from the template. Remove clears
 * the coordinates and shows a placeholder. The save item starts disabled and is enabled by
 * verifyIfNeedRestrictNavifation, which always frees navigation. Save returns the four values with
 * RESULT_OK.
 */
package com.bradatix.showup.sections.event.Info.venue;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;
import com.loopj.android.image.SmartImageView;
import com.bradatix.showup.R;
import com.bradatix.showup.RestrictedNavigationInterface;

import roboguice.inject.ContentView;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * This class lets the user pick a venue to use as the location for the event.
 * When the user saves, this class returns the venue name, the lat and lon coordinates
 * and the static map URL to the calling activity.
 */
@ContentView(R.layout.venue_picker)
public class VenuePicker   extends RoboSherlockActivity implements RestrictedNavigationInterface {
	private static final String TAG = "VenuePicker";
	protected static final int VENUE_EDIT = 1;
	private static final int SAVE_MENU_ITEM = Menu.FIRST;
	
	@InjectView(R.id.venue_name) EditText mVenueName;
	
	@InjectView(R.id.static_map_image_overlay) ViewGroup mStaticMapImageOverlay;
	@InjectView(R.id.static_map) SmartImageView mStaticMap;
	@InjectView(R.id.remove_place_iv) ImageView mRemovePlace;
	@InjectView(R.id.venue_picker_empty_text) TextView mEemptyText;
	
	@InjectResource(R.string.venue_picker_page_title) String venue_picker_page_title;
	
	/**
	 * There are seven arguments: the lat and lon for the center, three separators, then the lat
	 * and lon for the marker.
	 */
	private String staticmap_api = "http://maps.google.com/maps/api/staticmap?center=%s,%s&zoom=17&size=600x380&sensor=false&markers=color:red%scolor:red%slabel:%s%s,%s";
	private String mSearchText    = "";
	private String mLatResult     = "";
	private String mLonResult     = "";
	private String mMapUrl     = "";
	
	Menu    mMenu;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate, which inflates the content view. Injected views
		// and resources are only usable after that call.
		setTheme(R.style.ShowUpStyle);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(venue_picker_page_title);
		Bundle intent_msg = getIntent().getExtras();
		// Every extra must be present; a missing lat_result leaves mLatResult null and the length
		// check below throws.
		mSearchText = intent_msg.getString("search_result");
		mLatResult  = intent_msg.getString("lat_result");
		mLonResult  = intent_msg.getString("lon_result");
		mMapUrl  = intent_msg.getString("map_url");
		
		mVenueName.setText(mSearchText);
		// An empty latitude means no venue has been chosen yet.
		if(mLatResult.length() > 0) {
			setUIData();
		}
		else { //hide the removePlace if the venue picker is empty
			mRemovePlace.setVisibility(View.GONE);
		}
		mVenueName.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				verifyIfNeedRestrictNavifation();

			}
		});

		mStaticMapImageOverlay.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(VenuePicker.this, MapAct.class);
				Bundle bundle = new Bundle();
				// This sends the name as currently typed, which may differ from the name received
				// in the extras.
				bundle.putString("search_result", mVenueName.getText().toString());
				bundle.putString("lat_result", mLatResult);
				bundle.putString("lon_result", mLonResult);
				bundle.putBoolean("editmode", true);
				intent.putExtras(bundle);
				startActivityForResult(intent, VENUE_EDIT);
			}
		});
		
		mRemovePlace.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		mLatResult="";
        		mLonResult="";
        		mStaticMap.setImageResource(R.drawable.empty_placemap);
        		mRemovePlace.setVisibility(View.GONE);
        		mEemptyText.setVisibility(View.VISIBLE);
            	
            	verifyIfNeedRestrictNavifation();
            }
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu=menu;
		MenuItem bSave = menu.add(Menu.NONE, SAVE_MENU_ITEM, Menu.NONE,getResources().getText(R.string.save));
		bSave.setIcon(R.drawable.selector_ic_action_done);
		bSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// The item stays disabled until a name edit, a removal or an edit result calls
		// verifyIfNeedRestrictNavifation.
		bSave.setEnabled(false);
		return true;
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		if (id == SAVE_MENU_ITEM) {
			Intent intent = new Intent();
			Bundle returnmsg = new Bundle();
			returnmsg.putString("search_result", mVenueName.getText().toString());
			returnmsg.putString("lat_result", mLatResult);
			returnmsg.putString("lon_result", mLonResult);
			returnmsg.putString("map_url", mMapUrl);
			intent.putExtras(returnmsg);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			// Finishing here without setResult gives the caller RESULT_CANCELED.
			if (item.getItemId() == android.R.id.home) {
			    finish();
			}
			return false;
		}
		return true;
	}
	
	private void setUIData() {
		mStaticMap.setImageUrl(mMapUrl);
		mRemovePlace.setVisibility(View.VISIBLE);
		mEemptyText.setVisibility(View.GONE);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case VENUE_EDIT:
                if (resultCode == RESULT_OK) {
            		mLatResult = data.getExtras().getString("lat_result");
            		mLonResult = data.getExtras().getString("lon_result");
            		// Each "%7C" is an encoded "|". For lat "40.1" and lon "-3.2", the markers
            		// part becomes color:red%7Ccolor:red%7Clabel:%7C40.1,-3.2.
            		mMapUrl = String.format(staticmap_api, mLatResult, mLonResult, "%7C","%7C","%7C", mLatResult, mLonResult);
            		setUIData();
                	verifyIfNeedRestrictNavifation();

                }
                break;
            default:
                break;
        }
    }

	@Override
	public void verifyIfNeedRestrictNavifation() {
		// No check is made on the name or coordinates, so any change enables save.
		freeNavigation();
	}

	@Override
	public void restrictNavigation() {
		// mMenu is set only in onCreateOptionsMenu, so both toggles need the options menu to have
		// been created.
		mMenu.findItem(SAVE_MENU_ITEM).setEnabled(false);
	}


	@Override
	public void freeNavigation() {
		mMenu.findItem(SAVE_MENU_ITEM).setEnabled(true);
	}
}

/*
 * Shows a map that either picks a location (edit mode, with a fixed centre marker and a search
 * box) or displays positions, with the mode read from intent extras in onCreate. Typed text starts
 * GetPlaces, which fetches autocomplete suggestions off the main thread and swaps a new adapter
 * into the search box, while submitting the text geocodes it through changeMap and recentres the
 * map. Positions found in an event's chat rows are grouped per sender by startFindAllPosition,
 * their photos are fetched on a thread pool, and each result is posted back through the Handler h
 * to setPeopleLocationMarker. Device fixes arrive in locationListener and are cached in
 * microdegrees for the locate menu item. The Done item and the self marker's report click both
 * hand the map centre back to the caller as strings.
 */
package com.bradatix.showup.sections.event.Info.venue;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.robo.RoboSherlockMapActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.bradatix.showup.R;
import com.bradatix.showup.sections.event.Info.DateTimePicker;
import com.bradatix.showup.xmpp.XmppDemoProvider;
import com.zensis.widget.AdvancedImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;

public class MapAct extends RoboSherlockMapActivity{
	private ViewGroup mUpperLayer;
	public ArrayAdapter<String> adapter;
	public AutoCompleteTextView txtSearch;
	MapView mapView;
	public ImageView centre_marker_imageView; //centre marker
	private static final int DONE_MENU_ITEM = Menu.FIRST;	
	private static final int MYLOCATION_MENU_ITEM = Menu.FIRST + 1;
	/**
	 * Microdegrees (degrees × 1e6), as GeoPoint expects; 0 on either axis is read as "no fix yet".
	 */
	private int mMylatitude = 0;
	private int mMylongitude = 0;
	private LocationManager myLocationManager;
	/**
	 * Both are set from extras in onCreate and decide the menu items, whether a self marker is
	 * drawn and whether the centre marker and search layer show.
	 */
	private Boolean editmode = false;
	private Boolean reportmode = false;
	private String fbid = null;
	@InjectResource(R.string.share_location_page_title) String share_location_page_title;
	/**
	 * Keyed by sender id; since rows are read in created_at order, each entry ends up holding that
	 * sender's latest reported position.
	 */
	private HashMap<String, PeopleLocation> mPeopleLocationList = new HashMap<String, PeopleLocation>();
	/**
	 * The self marker most recently added by setMarkerInteger, kept so the next call can hide its
	 * balloon and remove it first.
	 */
	SelfMarkerOverlay last_itemizedoverlay = null;

	/**
	 * Created along with the activity on the main thread, so runnables posted from photo worker
	 * threads run there and may touch the map.
	 */
	Handler h = new Handler();
	
	// Location updates this screen asked for stop when it goes away.
	@Override
	public void onDestroy() {
		myLocationManager.removeUpdates(locationListener);
		super.onDestroy();
	}

	@Override
	protected boolean isRouteDisplayed() {
		  return false;
	}

	/**
	 * Takes only the first geocoder match and recentres at zoom 19; no match, or any exception
	 * from the lookup, shows a toast and leaves the map where it was. The lookup runs on the
	 * calling thread.
	 */
	public void changeMap(String area) {
		  mapView = (MapView) findViewById(R.id.mapview);
		  MapController mc = mapView.getController();
	      double lat = 0;
	      double lng = 0;

	      try {
	         Geocoder fwdGeocoder = new Geocoder(this, Locale.getDefault());
	         List<Address> result = fwdGeocoder.getFromLocationName(area, 1);
	         if(result.size()>0){
	        	 lat = result.get(0).getLatitude();
	        	 lng = result.get(0).getLongitude();
	         }else{
	        	 Toast.makeText(this,"record not found",Toast.LENGTH_SHORT).show();
	        	 return;
	         }
	      } catch (Exception io) {        
	         io.printStackTrace();
	         Toast.makeText(this,"Connection Error",Toast.LENGTH_SHORT).show();
	         return;
	      }
	  				
	      // Degrees to microdegrees, truncated by the cast: 22.3 becomes 22300000.
	      GeoPoint myLocation = new GeoPoint((int)(lat * 1e6), (int)(lng * 1e6));
	      mc.animateTo(myLocation);
	      mc.setZoom(19);
	      mapView.invalidate();
	}
	
	/**
	 * Done appears only in edit mode outside report mode.
	 */
	public boolean onCreateOptionsMenu(Menu menu){
		if(!reportmode) {
			if(editmode) {	
				MenuItem bDone =  menu.add(Menu.NONE, DONE_MENU_ITEM, 1,getResources().getText(R.string.done));		
				bDone.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				bDone.setIcon(R.drawable.selector_ic_action_done);
			}
		}
		
		// The locate item exists only in edit or report mode.
		if(editmode || reportmode)
			menu.add(0, MYLOCATION_MENU_ITEM, 0, "MyLocation").setIcon(R.drawable.ic_action_locate).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		
		// Returns the search text and the current map centre, not any marker position; the E6
		// value divided by 1E6 is a double, so 22300000 becomes "22.3".
		if (item.getItemId() == DONE_MENU_ITEM){
			Intent i = new Intent();
			Bundle returnmsg = new Bundle();
			returnmsg.putString("search_result", txtSearch.getText().toString());
			returnmsg.putString("lat_result", ""+(mapView.getMapCenter().getLatitudeE6()/1E6));	
			returnmsg.putString("lon_result", ""+(mapView.getMapCenter().getLongitudeE6()/1E6));
			i.putExtras(returnmsg);
			setResult(Activity.RESULT_OK, i);	
			finish();
			ret = true;
		}else if(item.getItemId() == MYLOCATION_MENU_ITEM){
			// With a cached fix the map jumps there at once; otherwise it waits for the next
			// network location, which then recentres the map in locationListener.
			if(mMylatitude != 0 && mMylongitude != 0){
				// using latitude and longitude cache
		  		MapController mc = mapView.getController();
		  				      
			    GeoPoint myLocation = new GeoPoint(mMylatitude, mMylongitude);
			    mc.animateTo(myLocation);			      
			    mc.setZoom(19);
			    // Outside edit mode the fix also gets a self marker; edit mode relies on the fixed
			    // centre marker instead.
			    if(!editmode) setMarkerInteger(mMylatitude,mMylongitude);
			}else{
				// Removing first keeps the listener from being registered twice; it then asks for
				// network fixes at most every 500 ms and 500 m.
				myLocationManager.removeUpdates(locationListener);
		        myLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 500, locationListener);
			}
			ret = true;
		}else{
			if (item.getItemId() == android.R.id.home) {
				finish();
			}
			// Home finishes the screen but still reports the item as unhandled.
			ret = false;
		}
		
		return ret;
	}

	public void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {	  
    	// The theme is set before super.onCreate so the views and action bar created afterwards
    	// use it.
    	setTheme(R.style.ShowUpStyle);
        super.onCreate(savedInstanceState);        
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
    	getSupportActionBar().setTitle(share_location_page_title);
        setContentView(R.layout.map_view);
        adapter = new ArrayAdapter<String>(this, R.layout.auto_complete_item);
        txtSearch = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView);
        centre_marker_imageView = (ImageView)findViewById(R.id.centre_marker_imageView);
        mUpperLayer = (ViewGroup) findViewById(R.id.map_view_upperlayer);
        // Acquire a reference to the system Location Manager
		myLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		
		// The caller must pass extras, and "lat_result" must be present, since its length is read
		// below; an empty string means no starting position.
		final Bundle intent_msg = getIntent().getExtras();
		editmode = intent_msg.getBoolean("editmode", false);
		reportmode = intent_msg.getBoolean("reportmode", false);
		fbid = intent_msg.getString("fbid");
		String eventid = intent_msg.getString("eventid");
        
        adapter.setNotifyOnChange(true);
        txtSearch.setAdapter(adapter);
        
        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			// Any editor action, not only the search key, hides the keyboard and geocodes the
			// current text.
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				hideKeyboard();
				String area=txtSearch.getText().toString();
				changeMap(area);
				return true;
			}
		});
        
		txtSearch.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// count is the number of characters just inserted, so typing one character (count
				// 1) starts a lookup, as does pasting four (4 % 3 == 1), while pasting three does
				// not.
				if(count%3 == 1) {
					adapter.clear();
					GetPlaces task = new GetPlaces();
					//now pass the argument in the textview to the task
					task.execute(txtSearch.getText().toString());
				}
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			public void afterTextChanged(Editable s) {
			}
		});

        mapView = (MapView) findViewById(R.id.mapview);
        
        // create zoom control and place it inside LinearLayout referenced by zoom
        LinearLayout zoomLayout = (LinearLayout)findViewById(R.id.zoom); 
        View zoomView = mapView.getZoomControls();

        zoomLayout.addView(zoomView, 
            new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        mapView.displayZoomControls(true);
        
        // Three starts: a given position without a sender id centres there and, outside edit mode,
        // drops a pin; a sender id centres on that sender's last reported position; no position
        // waits for the device location outside edit mode.
        if(intent_msg.getString("lat_result").length() > 0) {

        	if(fbid == null) {

        		MapController mc = mapView.getController();
        		GeoPoint myLocation = new GeoPoint((int)(Double.parseDouble(intent_msg.getString("lat_result")) * 1E6), (int)(Double.parseDouble(intent_msg.getString("lon_result")) *1E6));
        		mc.setCenter(myLocation);
        		mc.setZoom(19);
        		if(!editmode) setMarkerString(intent_msg.getString("lat_result"), intent_msg.getString("lon_result"));
        		mapView.invalidate();        	
        	} else {
        		startFindOnePosition(eventid);
        	}
        } else {

        if(!editmode) {
        	myLocationManager.removeUpdates(locationListener);
        	myLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 500, locationListener);
        }
        }
        
        // In edit mode with no given position, the previous search text is geocoded so the map
        // opens on it.
        if(!editmode) {
	        centre_marker_imageView.setVisibility(View.GONE);
	        mUpperLayer.setVisibility(View.GONE);
        }else{
        	// edit mode
            // move map if a search' area exists
	        if(intent_msg.getString("lat_result").length() == 0){
	      		//Hide soft keyboard
		      	hideKeyboard();	      		
      			String area = intent_msg.getString("search_result");
      			changeMap(area);
	        }
        }
        Log.v("Morgan","eventid:"+eventid);
		// Loads every sender's reported positions for the event regardless of mode; it returns at
		// once when there is no event id.
		startFindAllPosition(eventid);
    }
    
	/**
	 * Scans the event's chat rows in created_at order and keeps the last non-empty lat/lon sent by
	 * fbid; with no such row the strings stay "0" and the map centres on 0,0.
	 */
	private void startFindOnePosition(String eventid) {
		Cursor cursor;
		String last_lat = "0";
		String last_lon = "0";
		
		if(eventid == null) return;
		   
		cursor = this.getContentResolver().query(XmppDemoProvider.ChatMessageProvider.ChatMessage.CONTENT_URI.buildUpon().appendPath(eventid).build(), null, null, null, "created_at");

		while(cursor.moveToNext()) {
			String lat = cursor.getString(cursor.getColumnIndex("lat"));
			
			String who = cursor.getString(cursor.getColumnIndex("fbid"));
			if(!lat.equals("") && who.equals(fbid)) {
				last_lat = cursor.getString(cursor.getColumnIndex("lat"));
				last_lon = cursor.getString(cursor.getColumnIndex("lon"));
		   }
		}
		cursor.close();

        MapController mc = mapView.getController();
        GeoPoint myLocation = new GeoPoint((int)(Double.parseDouble(last_lat) * 1E6), (int)(Double.parseDouble(last_lon) *1E6));
        mc.animateTo(myLocation);
        mc.setZoom(19);
        
        mapView.invalidate(); 		
	}
	
	
	/**
	 * Rebuilds mPeopleLocationList from the event's chat rows, skipping rows with an empty lat,
	 * then starts the photo fetch that ends in one marker per sender.
	 */
	private void startFindAllPosition(String eventid) {
		Cursor cursor;

		if(eventid == null) return;
		
		mPeopleLocationList.clear();
		
		cursor = this.getContentResolver().query(XmppDemoProvider.ChatMessageProvider.ChatMessage.CONTENT_URI.buildUpon().appendPath(eventid).build(), null, null, null, "created_at");
		
		while(cursor.moveToNext()) {
			String lat = cursor.getString(cursor.getColumnIndex("lat"));
			if(!lat.equals("")) {				
				String lon = cursor.getString(cursor.getColumnIndex("lon"));
				String fbid = cursor.getString(cursor.getColumnIndex("fbid"));
				String name = cursor.getString(cursor.getColumnIndex("fromppl"));
				String time = cursor.getString(cursor.getColumnIndex("created_at"));
				// A later row from the same sender overwrites the earlier values, so two reports
				// from one id leave only the newer position.
				if(mPeopleLocationList.containsKey(fbid)) {
					mPeopleLocationList.get(fbid).lat = lat;
					mPeopleLocationList.get(fbid).lon = lon;
					mPeopleLocationList.get(fbid).name = name;
					mPeopleLocationList.get(fbid).time = time;	
				} else {
					mPeopleLocationList.put(fbid, new PeopleLocation(fbid, name, time, lat, lon));						
				}
			}
		}	
		cursor.close();
		
		// load each person's photo from facebook and generate a marker
		new AdvancedDownlaodImageTask(mPeopleLocationList).run();
		
	}
  
	/**
	 * Draws the device's own position with a 40 dp square icon and shows its balloon straight
	 * away.
	 */
	private void setMarkerInteger(int lat, int lon){
        List<Overlay> mapOverlays = mapView.getOverlays();
        // Edit mode wipes every overlay. Below, only the previous self marker is removed, so at
        // most one exists.
        if(editmode)
        mapOverlays.clear();
        
        if(last_itemizedoverlay != null) {
        	last_itemizedoverlay.hideBalloon();
        	mapOverlays.remove(last_itemizedoverlay);
        }
		Resources r = getResources();
	
		// dp to pixels by screen density: 40 dp at density 2.0 gives 80 px.
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, r.getDisplayMetrics()); 
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, r.getDisplayMetrics());
		Drawable place_bin = r.getDrawable(R.drawable.chatr_locate_gps);
		
		Bitmap bitmap = ((BitmapDrawable) place_bin).getBitmap(); 
		Drawable resized_place_bin = new BitmapDrawable(r, Bitmap.createScaledBitmap(bitmap, width, height, true));

        final SelfMarkerOverlay itemizedoverlay = new SelfMarkerOverlay(resized_place_bin, mapView, true);
        last_itemizedoverlay = itemizedoverlay;
        GeoPoint point = new GeoPoint(lat, lon);
        OverlayItem overlayitem = new OverlayItem(point, "", "");
        itemizedoverlay.addOverlay(overlayitem);
        itemizedoverlay.setBalloonBottomOffset(resized_place_bin.getIntrinsicHeight());
        // The report button returns the map centre, the same data as the Done item.
        itemizedoverlay.setOnReportLocationClickListener(new OnReportLocationClickListener() {
        	public void onReportLocationClicked() {
				Intent i=new Intent();
				Bundle returnmsg=new Bundle();
				returnmsg.putString("search_result", txtSearch.getText().toString());
				returnmsg.putString("lat_result", ""+(mapView.getMapCenter().getLatitudeE6()/1E6));	
				returnmsg.putString("lon_result", ""+(mapView.getMapCenter().getLongitudeE6()/1E6));
				i.putExtras(returnmsg);
				setResult(Activity.RESULT_OK, i);	
				finish();        		
        	}
        });
        
        // Tapping moves this overlay to the end of the list so it is drawn on top of the others.
        itemizedoverlay.addListener(new MarkerClickListener() {
        	public void markerClick(final PeopleLocation mPeopleLocation){
        		final List<Overlay> mapOverlays = mapView.getOverlays();
        		mapOverlays.remove(itemizedoverlay);
        		mapOverlays.add(itemizedoverlay);
        		mapView.invalidate();
			}        	
        	
        });
        itemizedoverlay.showBalloon();
        mapOverlays.add(itemizedoverlay);
                
        mapView.invalidate();
    }

	/**
	 * Draws a plain 25 × 40 dp pin for a given position, with no balloon or listeners; it is not
	 * stored in last_itemizedoverlay, so setMarkerInteger does not remove it.
	 */
	private void setMarkerString(String lat, String lon) {
        int _lat = (int)(Double.parseDouble(lat) * 1E6);
        int _lng = (int)(Double.parseDouble(lon) * 1E6);
        List<Overlay> mapOverlays = mapView.getOverlays();

	
		Resources r = getResources();
	
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, r.getDisplayMetrics()); 
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25f, r.getDisplayMetrics()); 
		Drawable place_bin = r.getDrawable(R.drawable.place_pin);
		
		Bitmap bitmap = ((BitmapDrawable) place_bin).getBitmap(); 
		Drawable resized_place_bin = new BitmapDrawable(r, Bitmap.createScaledBitmap(bitmap, width, height, true));

        SelfMarkerOverlay itemizedoverlay = new SelfMarkerOverlay(resized_place_bin, mapView, false);
        GeoPoint point = new GeoPoint(_lat, _lng);
        OverlayItem overlayitem = new OverlayItem(point, "", "");
        itemizedoverlay.addOverlay(overlayitem);

        mapOverlays.add(itemizedoverlay);  
        mapView.invalidate();
    }

	/**
	 * Registered from the main thread, so fixes arrive there; each fix is cached, recentres the
	 * map at zoom 19 and, outside edit mode, replaces the self marker.
	 */
	final private LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
		  MapController mc = mapView.getController();
	  				      
		  // 22.3 degrees is cached as 22300000.
		  mMylatitude = (int)(location.getLatitude() *1E6);
		  mMylongitude = (int)(location.getLongitude() *1E6);
		  GeoPoint myLocation = new GeoPoint(mMylatitude, mMylongitude);
		  mc.animateTo(myLocation);
		  mc.setZoom(19);
		  if(!editmode) setMarkerInteger(mMylatitude,mMylongitude);
		}
		
		public void onProviderDisabled(String provider) {
			Log.v("Morgan","onProviderDisabled");
		}
		
		public void onProviderEnabled(String provider) {
			Log.v("Morgan","onProviderEnabled");
		}
		
		public void onStatusChanged(String provider, int status, Bundle extras) {            	
			Log.v("Morgan","onStatusChanged");
		}
	};
	

	 @SuppressWarnings("deprecation")
	private class AdvancedDownlaodImageTask {
	    HashMap<String, PeopleLocation> mPeopleLocationList;

	    private AdvancedDownlaodImageTask(HashMap<String, PeopleLocation> mPeopleLocationList) {
	    	this.mPeopleLocationList = mPeopleLocationList;
	    }

	    private void run() {
    		int intpx;
    		final Resources r = getResources();
	    	int width = r.getDisplayMetrics().widthPixels;
	    	// Photo size in pixels: a 720 px wide screen asks for 180 px, a 480 px one for 96 px.
	    	if (width > 500){
	    		intpx = width/4;
	    	}else{
	    		intpx = width/5;
	    	}
	    	
	    	for (final String key : mPeopleLocationList.keySet()) {
	    		// This URL is both the request for the sender's profile picture and the key used
	    		// to look it up in the image cache.
	    		final String urldisplay = "https://graph.facebook.com/" + mPeopleLocationList.get(key).fbid + "/picture?width=" + intpx +"&height="+intpx+"";
		        try {
		        	AdvancedImageView.getThreadPoolExecutor().execute(new Runnable() {
			            public void run() {
			                boolean success = false;
			                boolean isCacheAvailable = AdvancedImageView.isCacheAvailable(urldisplay);
			                if (isCacheAvailable) success = true;
			                else success = AdvancedImageView.downloadBitmap(urldisplay);
			                
			                // On success the worker fills in the drawable and reformats the raw
			                // time for display; a failed download leaves that person without a
			                // marker.
			                if (success) {
			   				 	mPeopleLocationList.get(key).drawable = new BitmapDrawable(AdvancedImageView.getCachedBitmap(urldisplay));
			   				 	mPeopleLocationList.get(key).time = DateTimePicker.TimestampToString(mPeopleLocationList.get(key).time, false, MapAct.this);
			   				 	// The overlay change is posted to the main thread through h.
			   				 	h.post(new Runnable() {
			   					 	public void run() {
			   					 		setPeopleLocationMarker(mPeopleLocationList.get(key));
			   					 	}
			   				 	});
			                }
			            }
			        });        	
		        } catch (Exception e) {
		        	Log.v("Error", e.getMessage());
		        	e.printStackTrace();		            
		        }	    		
	    	}

	    }
	}
    
    /**
     * Frames the person's photo on a background bitmap and adds it as a marker whose balloon shows
     * the name and formatted time.
     */
    private void setPeopleLocationMarker(PeopleLocation peoplelocation) {
        int _lat = (int)(Double.parseDouble(peoplelocation.lat) * 1E6);
        int _lng = (int)(Double.parseDouble(peoplelocation.lon) * 1E6);
        List<Overlay> mapOverlays = mapView.getOverlays();

		Bitmap square1_ = BitmapFactory.decodeResource(getResources(), R.drawable.chatr_location_bg);
		Bitmap square2 = ((BitmapDrawable) peoplelocation.drawable).getBitmap(); 
		int top_padding;
		int paddiing;
		int width = getResources().getDisplayMetrics().widthPixels;
    	// Screens wider than 500 px get 8 dp and 9 dp of padding, others 5 dp and 6 dp.
    	if (width > 500){
    		top_padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics()); 
    		paddiing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9f, getResources().getDisplayMetrics()); 
		} else {
    		top_padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, getResources().getDisplayMetrics()); 
    		paddiing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, getResources().getDisplayMetrics()); 
		}

		// The background is scaled to the photo plus padding, with extra height at the bottom: a
		// 180 px photo with 16 px and 18 px padding gives 212 × 248.
		Bitmap square1 = Bitmap.createScaledBitmap(square1_, square2.getWidth()+top_padding*2, square2.getHeight()+paddiing*2+top_padding*2, false);
		square1_.recycle();

		Bitmap big = Bitmap.createBitmap(square1.getWidth(), square1.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(big);
		canvas.drawBitmap(square1, 0, 0, null);
		square1.recycle();
		// The photo sits top_padding in from the top-left, leaving the taller margin below it.
		canvas.drawBitmap(square2, top_padding, top_padding, null);
		square2.recycle();

		// Only the composite bitmap is kept; both source bitmaps were recycled once drawn.
		Drawable drawable = new BitmapDrawable(big);
    	
        final FriendsMarkerOverlay itemizedOverlay = new FriendsMarkerOverlay(drawable, mapView);
        GeoPoint point = new GeoPoint(_lat, _lng);
        OverlayItem overlayItem = new OverlayItem(point, peoplelocation.name, peoplelocation.time);
        itemizedOverlay.addOverlay(overlayItem);
        // The balloon is lifted by the photo height plus the lower padding so it clears the framed
        // photo.
        itemizedOverlay.setBalloonBottomOffset(peoplelocation.drawable.getIntrinsicHeight()+paddiing+top_padding/2);
        // Inserted at index 0 so friend markers are drawn first, under the overlays added later.
        mapOverlays.add(0,itemizedOverlay);

        itemizedOverlay.addPeople(peoplelocation);
        itemizedOverlay.addListener(new MarkerClickListener() {
        	public void markerClick(final PeopleLocation mPeopleLocation){
        		final List<Overlay> mapOverlays = mapView.getOverlays();
        		mapOverlays.remove(itemizedOverlay);
        		mapOverlays.add(itemizedOverlay);
        		mapView.invalidate();
			}        	
        	
        });

        
        mapView.invalidate();
	}
    
    // autocomplete asynchtask
	public class GetPlaces extends AsyncTask<String, Void, ArrayList<String>>{

		@Override
		protected ArrayList<String> doInBackground(String... args) {
			ArrayList<String> predictionsArr = new ArrayList<String>();
			
			try { 

				URL googlePlaces = new URL(
						"https://maps.googleapis.com/maps/api/place/autocomplete/"+
						"json?input="+URLEncoder.encode(args[0], "UTF-8")+"&types=geocode"
						+"&language=en&sensor=true"+
						"&key=YOUR_PLACES_API_KEY");
				URLConnection tc = googlePlaces.openConnection();
	            BufferedReader in = new BufferedReader(new InputStreamReader(
	                    tc.getInputStream()));

	            String line;
	            StringBuffer sb = new StringBuffer();

	            while ((line = in.readLine()) != null) {
	                sb.append(line);
	            }
			
	            //making result to json object
	            JSONObject predictions = new JSONObject(sb.toString());
	            
	            //getting predictions json array
	            JSONArray ja = new JSONArray(predictions.getString("predictions"));
	            for (int i = 0; i < ja.length(); i++) {
	                JSONObject jo = (JSONObject) ja.get(i);
	                predictionsArr.add(jo.getString("description"));
	            }

			}
			catch (IOException e) {
	            Log.e("TEST", "GetPlaces : doInBackground", e);
	        } catch (JSONException e) {
	            Log.e("TEST", "GetPlaces : doInBackground", e);
	        }
			return predictionsArr;
		}
		
		@SuppressLint("NewApi")
		protected void onPostExecute(ArrayList<String> result) {
			adapter = new ArrayAdapter<String>(
		        		getBaseContext(),R.layout.auto_complete_item);
		    adapter.setNotifyOnChange(true);
		    //attach the adapter to textview
		    txtSearch.setAdapter(adapter);
		    for(String string:result){
		    	adapter.add(string);
		    	adapter.notifyDataSetChanged();
		    }
			
		}
	
	}
}

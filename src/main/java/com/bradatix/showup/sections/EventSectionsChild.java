/*
 * Lists events stored in a local content provider under All, Past and Upcoming tabs, and shows an
 * action-bar badge that opens a popup list of notifications. onCreate wires the tabs and calls
 * resetEventList, which queries the provider and binds the rows through EventListCursorAdapter;
 * the cursors' notification URIs let provider changes refresh the list and its empty-state views.
 * A created event comes back through onActivityResult, which writes it to local tables and starts
 * a service. The unread badge is kept under "notify_badge" in the default SharedPreferences,
 * written by a receiver that is registered only between onResume and onPause and by the
 * notification fetch. Tapping the badge fetches notifications, stores them with a background task,
 * and shows a dialog whose cursor grows by 10 rows each time "show more" is tapped.
 */
package com.bradatix.showup.sections;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bradatix.showup.ApplicationEnvironment;
import com.bradatix.showup.LocalizedStringUtil;
import com.bradatix.showup.R;
import com.bradatix.showup.ShowUpApplication;
import com.bradatix.showup.framework.AppDataFeedHandler;
import com.bradatix.showup.notification.Notification;
import com.bradatix.showup.notification.NotificationHandler;
import com.bradatix.showup.notification.NotificationResult;
import com.bradatix.showup.sections.event.EventProducerConsumerModel;
import com.bradatix.showup.sections.event.EventSearchAct;
import com.bradatix.showup.sections.event.Info.DateTimePicker;
import com.bradatix.showup.sections.event.createevent.CreateEventFragAct;
import com.bradatix.showup.sections.event.createevent.CreateEventResult;
import com.bradatix.showup.sections.event.viewevent.SetUpdatedAtHelper;
import com.bradatix.showup.sections.event.viewevent.ViewEventFragAct;
import com.bradatix.showup.xmpp.XmppDemoChatroom;
import com.bradatix.showup.xmpp.XmppDemoProvider;
import com.zensis.Logger;
import com.zensis.widget.AdvancedImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.show_up_main)
public class EventSectionsChild extends AbstractSectionsChildAct{
	private static final String TAG = "EventSectionsChild";
	ApplicationEnvironment mEnvironment = ApplicationEnvironment.getInstance();
	/**
	 * Broadcast action that carries a new badge count in the "badge" extra; bcrIntenal acts only
	 * on this action.
	 */
	public static final String Notification_Update = "1";
  	/**
  	 * Id passed to showDialog and matched in onCreateDialog.
  	 */
  	private static final int DIALOG_POPUP_NOTIFICATION = 143464236;

	@InjectView(R.id.upcomingBtn) TextView mUpcomingBtn;
	@InjectView(R.id.pastBtn) TextView mPastBtn;
	@InjectView(R.id.allBtn) TextView mAllBtn;
	@InjectView(R.id.filter_arrowImg) ImageView mFilterarrowImg;
	@InjectView(R.id.eventlist) ListView mEventlist; 
	@InjectView(R.id.eventBtn) Button mEventBtn;
	@InjectView(R.id.empty_event_view) FrameLayout mEmptyEventView; 
	@InjectView(R.id.empty_past_upcoming_msg) TextView mEmptyPastUpcomingMsg; 
	@InjectView(R.id.MainMasterView) LinearLayout _MainMasterView;
	@InjectView(R.id.MainListView) LinearLayout _MainListView;
	@InjectView(R.id.upcomingRelativeLayout) RelativeLayout mUpcomingRelativeLayout;
	@InjectView(R.id.pastRelativeLayout) RelativeLayout mPastRelativeLayout;
	@InjectView(R.id.allRelativeLayout) RelativeLayout mAllRelativeLayout;
	
	private static final int CREATE_EVENT = 1;
	SharedPreferences mSharedPreferencesSettings = null;
	/**
	 * Cursor behind the event list; resetEventList closes it before querying a new one, and
	 * configureEmptyView reads its count.
	 */
	Cursor mCursor = null;

	MainMode mMainMode = null;
	SortMode mSortMode = null;
	
	MenuItem mNotifyitem = null;
    private String mTempBadge = null;
    
    private static final int Notify_MENU_ITEM = 2;
    private static final int Search_MENU_ITEM = 3;

    TextView emptyNotificationTV;
    
    /**
     * List position saved in onPause and restored in onResume.
     */
    int mEventListCurrentPosition = 0;
    
	/**
	 * Stores an incoming badge count in preferences and redraws the badge; intents without a
	 * "badge" extra, or arriving before preferences are loaded, are ignored, and any exception is
	 * only logged.
	 */
	private BroadcastReceiver bcrIntenal = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try{
				if(intent.getAction().equals(Notification_Update)){
					String badge = intent.getStringExtra("badge");
					if(badge != null && mSharedPreferencesSettings != null){
						mSharedPreferencesSettings.edit().putString("notify_badge", badge).commit();
						updateNotificationUnreadView();
					}
				}
			}
			catch(Exception e){
				Log.v(TAG,"Notification_Update fail");
			}
		}
	};
	
	Dialog notiDialog = null;
	@Override
	public void onBackPressed() {
		// Back presses go to the parent activity, which hosts this screen.
		getParent().onBackPressed();
	}

	@Override
	protected void onPause() {
		// Saves the first visible row plus one unless it is the top row, e.g. first visible 5 is
		// stored as 6 while 0 stays 0.
		mEventListCurrentPosition = mEventlist.getFirstVisiblePosition() == 0 ? mEventlist.getFirstVisiblePosition(): mEventlist.getFirstVisiblePosition() + 1;
		// Matches the registration in onResume, so the receiver only runs while this screen is in
		// the foreground.
		unregisterReceiver(bcrIntenal);
		super.onPause();
	}
	
	public void onResume() {
		if(ShowUpApplication.getState() == ShowUpApplication.AppState.OfflineMode){
			ShowUpApplication.getInstance().performLogin();
		}
		EasyTracker.getInstance().setContext(this);
		EasyTracker.getTracker().trackView(getResources().getString(R.string.GATracker_Pageview_ListView));
		IntentFilter intentFilter = new IntentFilter();
		// The receiver's onReceive only handles Notification_Update; the online and offline
		// actions are registered as well but are not acted on there.
		intentFilter.addAction(Notification_Update);
        
		intentFilter.addAction("com.bradatix.showup.online");
		intentFilter.addAction("com.bradatix.showup.offline");
        
        this.registerReceiver(bcrIntenal, intentFilter);
		// Rechecks the empty-state views on return, since events may have been added or removed
		// while another screen was shown.
		configureEmptyView();
        configureNotiView();
        mEventlist.setSelection(mEventListCurrentPosition);
		super.onResume();
	}

	/**
	 * The badge view is sized to the action bar height, which is cached in preferences; until that
	 * height is known it cannot be built.
	 */
	public void configureNotiView(){
        int actionbar_height = mSharedPreferencesSettings.getInt("actionbar_height", 0);
    	if(actionbar_height == 0){
    		final Handler handlerTimer = new Handler();
    		final Runnable createNotiViewRunnable = new Runnable(){
                @Override
                public void run() {
                	// The action bar reports height 0 before it has been laid out, so the runnable
                	// polls every 300 ms until a real height appears, caches it, and only then
                	// builds the badge.
                	if(mSherlockTabAct.getSupportActionBar().getHeight()!=0){
    					mSharedPreferencesSettings.edit().putInt("actionbar_height", mSherlockTabAct.getSupportActionBar().getHeight()).commit();
                		createNotificationUnreadView();
                	}
                	else{
                		handlerTimer.postDelayed(this, 300);
                	}
                }
    		};
    		handlerTimer.postDelayed(createNotiViewRunnable, 300);
    	}
    	else{
    		// With the height already cached, an existing badge only needs its count refreshed;
    		// otherwise it is built once here.
    		if(notificationUnreadCountView != null){
                updateNotificationUnreadView();
    		}
    		else{
    			createNotificationUnreadView();
    		}
    	}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Gson gson = new Gson();
		if(resultCode == RESULT_OK){
		    switch (requestCode) {
		        // Only the create-event request is handled, and only when the result is RESULT_OK;
		        // a cancelled creation changes nothing.
		        case (CREATE_EVENT) :{
		        	//Get createdEvent info, and put to localDB
					try{
						CreateEventResult createdEvent = (CreateEventResult)data.getSerializableExtra("CreateEventResult");
						Log.v(TAG,"createdEvent:" + createdEvent);
						
						ContentValues values = new ContentValues();
						values.put("event_id", createdEvent.event_id);
						values.put("created_at", createdEvent.info.created_at);
						values.put("thumbnail_url", createdEvent.info.thumbnail_url);
						values.put("all_day", createdEvent.info.all_day);
						values.put("timeslot", createdEvent.info.timeslot);
						// "sorting" gets the same value as "timeslot"; the Past and Upcoming
						// queries in resetEventList compare against this column.
						values.put("sorting", createdEvent.info.timeslot);
						values.put("venue", createdEvent.info.venue);
						values.put("title", createdEvent.info.title);
						// A new event starts with no chat history and zero unread messages, which
						// makes getView show the plain chat icon and hide the count.
						values.put("chat_time", "0");
						values.put("unread_count", 0);
						
						// The nested info, people and polls objects are stored as JSON strings in
						// single columns.
						String info_json = gson.toJson(createdEvent.info);
						String people_json = gson.toJson(createdEvent.people);
						String poll_json = gson.toJson(createdEvent.polls);				
						
						values.put("info_json", info_json);
						values.put("people_json", people_json);
						values.put("poll_json", poll_json);

						getContentResolver().insert(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI, values);
						//update updateAt
						SetUpdatedAtHelper helper = new SetUpdatedAtHelper(this);
						helper.updateUpdatedAt(createdEvent.event_id);
						
						//update updateWaiting
						String currentTimestamp = new StringBuilder(String.valueOf(System.currentTimeMillis()/1000)).toString();
						ContentValues values2 = new ContentValues();
						values2.put("event_id", createdEvent.event_id);
						// Queues the whole event ("all") in the UpdateWaiting table with the queue
						// time, then starts EventProducerConsumerModel.
						values2.put("part", "all");
						values2.put("time", currentTimestamp);
						getContentResolver().insert(XmppDemoProvider.UpdateWaitingProvider.UpdateWaiting.CONTENT_URI, values2);
				    	Intent eventproducerService = new Intent();
				    	eventproducerService.setClass(this, EventProducerConsumerModel.class);
				    	startService(eventproducerService);
					}
					catch(Exception ee){
						Log.v(TAG,"createdEvent fail");
						ee.printStackTrace();
					}
					break;
				}
			}
		}
	}	

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LayoutInflater lf = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer is added before resetEventList sets an adapter, since older ListView versions
		// accept footers only before setAdapter.
		View view = lf.inflate(R.layout.eventlistfooter, null, false);
		mEventlist.addFooterView(view);
		mEventlist.setFooterDividersEnabled(false);
		// All is the starting tab; the tab listeners skip their work when the clicked tab is
		// already the current mode.
		mSortMode = SortMode.All;
		
		mPastBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The arrow image can have only one parent, so it is removed from the other two
				// tab layouts before being added here; removing it from a layout that does not
				// hold it does nothing.
				if(mSortMode != SortMode.Pass){
					mSortMode = SortMode.Pass;
					mPastBtn.setTextColor(getResources().getColor(R.color.eventlist_tabon));
					mAllBtn.setTextColor(getResources().getColor(R.color.eventlist_tab));
					mUpcomingBtn.setTextColor(getResources().getColor(R.color.eventlist_tab));
					mPastBtn.setBackgroundColor(getResources().getColor(R.color.eventlist_tabbg_on));
					mAllBtn.setBackgroundColor(getResources().getColor(R.color.eventlist_tabbg));
					mUpcomingBtn.setBackgroundColor(getResources().getColor(R.color.eventlist_tabbg));
					mAllRelativeLayout.removeView(mFilterarrowImg);
					mUpcomingRelativeLayout.removeView(mFilterarrowImg);
					mPastRelativeLayout.addView(mFilterarrowImg);
					resetEventList();
				}					
			}
		});

		mAllBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mSortMode != SortMode.All){
					mSortMode = SortMode.All;
					mPastBtn.setTextColor(getResources().getColor(R.color.eventlist_tab));
					mAllBtn.setTextColor(getResources().getColor(R.color.eventlist_tabon));
					mUpcomingBtn.setTextColor(getResources().getColor(R.color.eventlist_tab));
					mPastBtn.setBackgroundColor(getResources().getColor(R.color.eventlist_tabbg));
					mAllBtn.setBackgroundColor(getResources().getColor(R.color.eventlist_tabbg_on));
					mUpcomingBtn.setBackgroundColor(getResources().getColor(R.color.eventlist_tabbg));
					mPastRelativeLayout.removeView(mFilterarrowImg);
					mUpcomingRelativeLayout.removeView(mFilterarrowImg);
					mAllRelativeLayout.addView(mFilterarrowImg);
					resetEventList();
				}					
			}
		});

		mUpcomingBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mSortMode != SortMode.Upcoming){
					mSortMode = SortMode.Upcoming;
					mPastBtn.setTextColor(getResources().getColor(R.color.eventlist_tab));
					mAllBtn.setTextColor(getResources().getColor(R.color.eventlist_tab));
					mUpcomingBtn.setTextColor(getResources().getColor(R.color.eventlist_tabon));
					mPastBtn.setBackgroundColor(getResources().getColor(R.color.eventlist_tabbg));
					mAllBtn.setBackgroundColor(getResources().getColor(R.color.eventlist_tabbg));
					mUpcomingBtn.setBackgroundColor(getResources().getColor(R.color.eventlist_tabbg_on));
					mAllRelativeLayout.removeView(mFilterarrowImg);
					mPastRelativeLayout.removeView(mFilterarrowImg);
					mUpcomingRelativeLayout.addView(mFilterarrowImg);
					resetEventList();
				}					
			}
		});
		
		// Preferences must be loaded before resetEventList runs and before the badge and receiver
		// code read them.
		mSharedPreferencesSettings = PreferenceManager.getDefaultSharedPreferences(this);
		mMainMode = MainMode.ListMode;
		setupMainMode();			
		resetEventList();
		
		mEventBtn.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	Intent intent = new Intent(EventSectionsChild.this, CreateEventFragAct.class);
		  		// The result comes back to onActivityResult with request code CREATE_EVENT.
		  		startActivityForResult(intent, CREATE_EVENT);
		    }
		});
		// Empty container that NotificationActionProvider hands to the action bar;
		// createNotificationUnreadView fills it later.
		notificationButtonView = new LinearLayout(this);
		notificationButtonView.setOrientation(LinearLayout.HORIZONTAL);
		Resources r = getResources();
		// Pixel sizes for the unread-count padding in EventListCursorAdapter.getView.
		six_dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, r.getDisplayMetrics());
		one_dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, r.getDisplayMetrics());
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the platform options menu from showing; the action bar items come
		// from the ActionBarSherlock onCreateOptionsMenu below.
		return false;
	}
	
	LinearLayout notificationButtonView;
	TextView notificationUnreadCountTextView;
	FrameLayout notificationUnreadCountView;
	
	float six_dp;
	float one_dp;

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// The notification item has no title and draws the custom badge view through its action
		// provider.
		mNotifyitem = menu.add(0, Notify_MENU_ITEM, Menu.NONE, null);
		mNotifyitem.setActionProvider(new NotificationActionProvider(this));
		mNotifyitem.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.add(0, Search_MENU_ITEM, 1, getResources().getText(R.string.search)).setIcon(R.drawable.ic_action_search).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean actionEvent = false;

		// The notification item is marked handled but does nothing here; its taps go to the click
		// listener set in createNotificationUnreadView.
		if (item.getItemId() == Notify_MENU_ITEM) {
			actionEvent = true;
		}
		else if (item.getItemId() == Search_MENU_ITEM) {
			Intent intent = new Intent();
			intent.setClass(this, EventSearchAct.class);
			this.startActivity(intent);

			actionEvent = false;
		}
		return actionEvent;
	}

	/**
	 * Row limit for the notification dialog's cursor; it only grows, by 10 for each getChatCursor
	 * call.
	 */
	int msglimit = 0;
	/**
	 * Total notification count, set when the dialog is built and increased by
	 * NotifyListCursorAdapter.onContentChanged.
	 */
	int allitem = 0;
	Button showmore;
	/**
	 * Each call widens the window by 10 rows, e.g. 10, then 20, then 30, newest first; the limit
	 * is passed inside the sort-order argument because query has no separate limit parameter.
	 */
	private Cursor getChatCursor(){
		msglimit += 10;
        return this.getContentResolver().query(
            XmppDemoProvider.NotificationProvider.Notification.CONTENT_URI, 
            null, 
            null, 
            null, 
            "timestamp DESC limit " + msglimit);
		
	}
	
	/**
	 * Swaps in a cursor with 10 more rows; the adapter's changeCursor closes the previous cursor.
	 */
	private  void  changeCursor(NotifyListCursorAdapter notiadapter) {
	     Cursor  newcursor = getChatCursor();
	     notiadapter.changeCursor(newcursor);
	     //Register content observer
	     newcursor.setNotificationUri(this.getContentResolver(),XmppDemoProvider.NotificationProvider.Notification.CONTENT_URI);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id){
		case DIALOG_POPUP_NOTIFICATION:
	        {
	            Cursor allnoti = this.getContentResolver().query(
	                    XmppDemoProvider.NotificationProvider.Notification.CONTENT_URI, 
	                    null, 
	                    null, 
	                    null, 
	                    null);
	            // The full count decides the empty label and whether "show more" is needed; that
	            // cursor is used only for the count and is closed right away.
	            allitem = allnoti.getCount();
	            allnoti.close();
	        	Dialog bDialog = new Dialog(EventSectionsChild.this); 
	        	bDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	            Cursor notic = getChatCursor();
	            //Register content observer
	            notic.setNotificationUri(this.getContentResolver(),XmppDemoProvider.NotificationProvider.Notification.CONTENT_URI);
	            // The from and to arrays are empty because bindView fills each row itself.
	            final NotifyListCursorAdapter notiadapter =
	            		new NotifyListCursorAdapter(this,
	            		                     R.layout.notification_item,
	            		                     notic,
	            		                     new String[]{			                     
	            		                    		 },
	            		                     new int[]{	
	            		                     });
	            bDialog.setContentView(R.layout.notification_list_popup);
	            ListView list = (ListView)bDialog.findViewById(R.id.stance_list);
	            emptyNotificationTV = (TextView)bDialog.findViewById(R.id.notification_empty_tv);
	            if(allitem == 0)
	            	emptyNotificationTV.setVisibility(View.VISIBLE);
	            else
	            	emptyNotificationTV.setVisibility(View.GONE);
	            
	            LayoutInflater lf = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            View view = lf.inflate(R.layout.notification_footer, null, false);
	            showmore = (Button)view.findViewById(R.id.showmore);
	            showmore.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {
					      changeCursor(notiadapter);
					      // Hides "show more" once the window covers everything, e.g. with 25
					      // notifications the limit goes 10, 20, then 30, and at 30 the button
					      // disappears.
					      if(msglimit >= allitem)
					    	  showmore.setVisibility(View.GONE);
					}
	            });
				// Same check at build time, so with 10 or fewer notifications the button never
				// appears.
				if(msglimit >= allitem)
					showmore.setVisibility(View.GONE);
	            list.addFooterView(view);
	            list.setAdapter(notiadapter);
	            // Kept so a notification row's click handler can dismiss the dialog.
	            notiDialog = bDialog;
		        return notiDialog;
	        }
		}
		return super.onCreateDialog(id);
	}
	
	/**
	 * Switches between the two modes and shows the view for the new one.
	 */
	public void onMainModeChanged(){
		if (mMainMode == MainMode.MasterMode){
			mMainMode = MainMode.ListMode;
		}
		else{
			mMainMode = MainMode.MasterMode;
		}
		setupMainMode();
	}
	
	private void setupMainMode(){
	    // Both views are hidden first so only the view for the current mode ends up visible.
	    _MainMasterView.setVisibility(View.GONE);
	    _MainListView.setVisibility(View.GONE);

		if (mMainMode == MainMode.MasterMode){
			_MainMasterView.setVisibility(View.VISIBLE);
		}
		if (mMainMode == MainMode.ListMode){
			_MainListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Midnight at the start of the current local day, in milliseconds.
	 */
	private long getStartTimeOfToday(){
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());

		int yr  = c.get(java.util.Calendar.YEAR);
		int m   = c.get(java.util.Calendar.MONTH);
		int d   = c.get(java.util.Calendar.DATE);

		// clear() also resets milliseconds, which set() below leaves untouched, so the result is
		// exactly midnight.
		c.clear();
		c.set(yr, m, d, 0, 0, 0);
		return c.getTimeInMillis();
	}
	/**
	 * Rebuilds the event-list cursor and adapter for the current tab; called at start and on every
	 * tab change.
	 */
	public void resetEventList(){
		ContentResolver resolver = getContentResolver();
		
		// One hour ago; timed events that started within the last hour still count as upcoming.
		long currentTimestamp = System.currentTimeMillis() - 60*60*1000; /*1000 millisecond * 60 second * 60 minute*/
		// The first 10 digits of a 13-digit millisecond value are whole seconds, e.g.
		// 1000000000000 becomes "1000000000", matching the seconds stored in "sorting".
		String timeslot = ("" + currentTimestamp).substring(0, 10);
		String allDayTimeslot = ("" + getStartTimeOfToday()).substring(0, 10);
		// The old cursor is closed before it is replaced; the new adapter below is built on the
		// new cursor.
		if(mCursor != null)
			mCursor.close();
		
		if(mSortMode == SortMode.All){
			mCursor = resolver.query(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI, null, null, null, "updated_at DESC");
		}
		
		if(mSortMode == SortMode.Pass){
			// Past means a timed event that started more than an hour ago, or an all-day event
			// dated before today's midnight; events with timeslot 0 are left out of both Past and
			// Upcoming.
			String queryString = String.format("((%1$s < %2$s AND %3$s = 'false') OR (%4$s < %5$s AND %6$s = 'true')) AND %7$s != 0", 
					"sorting", timeslot, 
					"all_day",
					"sorting", allDayTimeslot,
					"all_day",
					"timeslot");
			mCursor = resolver.query(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI, null, queryString, null, "sorting DESC");
		}
		
		else if(mSortMode == SortMode.Upcoming){
			// Upcoming is the counterpart: timed events after one hour ago, or all-day events from
			// today's midnight on. A timed event whose "sorting" equals the cutoff exactly falls
			// in neither filter.
			String queryString = String.format("((%1$s > %2$s AND %3$s = 'false') OR (%4$s >= %5$s AND %6$s = 'true')) AND %7$s != 0", 
					"sorting", timeslot, 
					"all_day",
					"sorting", allDayTimeslot,
					"all_day",
					"timeslot");
			mCursor = resolver.query(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI, null, queryString, null, "sorting DESC");
		}
		
		// Runs before the adapter is set, but only needs mCursor's count, which is already known.
		configureEmptyView();
		if(mCursor != null){
			String[] from = new String[] {"title"};
			int[] to = new int[] {R.id.eventtitle};
			EventListCursorAdapter mEventListCursorAdapter = new EventListCursorAdapter(this, R.layout.eventlist_item, mCursor, from, to);
			if(mEventlist != null)
				mEventlist.setAdapter(mEventListCursorAdapter);
			
			// Registers the cursor for provider changes so the adapter's onContentChanged fires
			// when events are inserted or updated.
			mCursor.setNotificationUri(resolver, XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI);
		}
	}

	/**
	 * Chooses one of three states: no events stored, events stored but none match the tab, or the
	 * list shown.
	 */
	private void configureEmptyView(){
		ContentResolver resolver = getContentResolver();
		// The count covers every stored event regardless of tab; the sort order does not affect
		// it.
		Cursor allEventCountCursor = resolver.query(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI, null, null, null, "created_at DESC");
		int allEventCount = allEventCountCursor.getCount();
		allEventCountCursor.close();
		if(allEventCount == 0){
			mEmptyEventView.setVisibility(View.VISIBLE);
			mEmptyPastUpcomingMsg.setVisibility(View.GONE);
			mEventlist.setVisibility(View.GONE);
		}
		else{
			// Requires mCursor, which resetEventList sets before calling here. In All mode the
			// cursor holds every event, so only Past and Upcoming reach this branch.
			if(mCursor.getCount() == 0){
				mEmptyEventView.setVisibility(View.GONE);
				mEmptyPastUpcomingMsg.setVisibility(View.VISIBLE);
				mEventlist.setVisibility(View.GONE);
				if(mSortMode == SortMode.Pass){
					mEmptyPastUpcomingMsg.setText(getResources().getString(R.string.no_past_event));
				}
				else if(mSortMode == SortMode.Upcoming){
					mEmptyPastUpcomingMsg.setText(getResources().getString(R.string.no_upcoming_event));
				}
			}
			else{
				mEmptyEventView.setVisibility(View.GONE);
				mEmptyPastUpcomingMsg.setVisibility(View.GONE);
				mEventlist.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Binds event rows by hand in getView; only the title mapping is handed to the superclass.
	 */
	public class EventListCursorAdapter extends SimpleCursorAdapter {
		/**
		 * Own reference to the cursor passed in, moved to each row's position as the row is drawn
		 * or clicked.
		 */
		Cursor c;
		Context context;
	
		public EventListCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		  super(context, layout, c, from, to);
		  this.c = c;
		  this.context = context;
		}
		
		@Override
	    protected void onContentChanged() {
			super.onContentChanged();
			configureEmptyView();
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			// Reuses the recycled row when one is given; every field below is set on every call,
			// so no old values carry over.
			View row = (convertView == null) ? View.inflate(context, R.layout.eventlist_item, null) : convertView;

		    c.moveToPosition(position);
			TextView eventtitle = (TextView)row.findViewById(R.id.eventtitle);
			eventtitle.setText(c.getString(c.getColumnIndex("title")));

		    final TextView unreadMsgCountNum = (TextView)row.findViewById(R.id.unread_msg_count_textview);
		    String numstr = new String();
		    unreadMsgCountNum.setText(String.valueOf(c.getInt(c.getColumnIndex("unread_count"))));
		    // Two or more digits get top padding and one digit gets left padding, e.g. "12" vs
		    // "5".
		    if(unreadMsgCountNum.getText().length()>1){
			    unreadMsgCountNum.setPadding(0, (int)one_dp, 0, (int)six_dp);
		    }else{
			    unreadMsgCountNum.setPadding((int)one_dp, 0, 0, (int)six_dp);
		    }

		    AdvancedImageView smartImageView = (AdvancedImageView) row.findViewById(R.id.eventlist_image);
		    String imageurl = c.getString(c.getColumnIndex("thumbnail_url"));
		    
		    try{
			    // An empty URL shows the placeholder; a null URL throws and the catch shows the
			    // same placeholder.
			    if(imageurl.equals(""))
			    	smartImageView.setImageResource(R.drawable.empty);
			    else
			    	smartImageView.setImageHttpUrl(imageurl);
		    }
		    catch(Exception e){
		    	smartImageView.setImageResource(R.drawable.empty);
		    }

		    TextView eventdate = (TextView)row.findViewById(R.id.eventlist_date);
		    String mTime_stamp = c.getString(c.getColumnIndex("timeslot"));
		    String mTime_string;
		    
		    try{
			    // Empty, "0" or null timeslots show TBC, and a null all_day falls into the catch
			    // and shows TBC too; otherwise the text is formatted as all-day when all_day is
			    // "true".
			    if((mTime_stamp.length() > 0) && (!mTime_stamp.equals("0"))){
				    String allday = c.getString(c.getColumnIndex("all_day"));
				    mTime_string = DateTimePicker.TimestampToString(mTime_stamp, allday.equals("true"), EventSectionsChild.this);
				    eventdate.setText(mTime_string);
			    }
			    else
			    	eventdate.setText(getResources().getText(R.string.TBC));
		    }
		    catch(Exception e){
		    	eventdate.setText(getResources().getText(R.string.TBC));
		    }

			TextView eventplace = (TextView)row.findViewById(R.id.eventlist_place);

			String mSearchText = c.getString(c.getColumnIndex("venue"));
			try{
				// A null or empty venue shows TBC.
				if(mSearchText.length() > 0)
					eventplace.setText(mSearchText);
				else
					eventplace.setText(getResources().getText(R.string.TBC));
			}
			catch(Exception e){
				eventplace.setText(getResources().getText(R.string.TBC));
			}
			
			final ImageView eventChat = ((ImageView)row.findViewById(R.id.eventlist_chat));
			eventChat.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	        	    // The shared cursor may have been moved by other rows since this one was
	        	    // drawn, so it is moved back before reading.
	        	    c.moveToPosition(position);
	    			String event_id = c.getString(c.getColumnIndex("event_id"));
	    			if(event_id != null){
	    				Intent intent = new Intent();
	    				intent.setClass(EventSectionsChild.this, XmppDemoChatroom.class);
	    				Bundle bundle = new Bundle();
	    				// The chat room takes the id under "eventid", while ViewEventFragAct below
	    				// takes "event_id".
	    				bundle.putString("eventid", event_id);
	    				intent.putExtras(bundle);
	    				startActivity(intent);
	    			}
	            }
	        });
			
			eventChat.setOnTouchListener(new View.OnTouchListener(){

				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					// On press, the icon and count stop mirroring the row's pressed state and only
					// the count is shown pressed; release or cancel restores the mirroring.
					if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
						eventChat.setDuplicateParentStateEnabled(false);
						unreadMsgCountNum.setDuplicateParentStateEnabled(false);
						unreadMsgCountNum.setPressed(true);
					}
					else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
						eventChat.setDuplicateParentStateEnabled(true);
						unreadMsgCountNum.setDuplicateParentStateEnabled(true);
						unreadMsgCountNum.setPressed(false);
						}
					// Returning false lets the click listener still receive the tap.
					return false;
				}
			});
			
		    // A positive unread count shows the number and the unread chat icon; zero hides the
		    // number.
		    if(c.getInt(c.getColumnIndex("unread_count"))>0)
		    {
		    	unreadMsgCountNum.setVisibility(View.VISIBLE);
		    	eventChat.setImageResource(R.drawable.selector_chat_sc_btn_unread);
		    }
		    else{
		    	unreadMsgCountNum.setVisibility(View.GONE);
		    	eventChat.setImageResource(R.drawable.selector_chat_sc_btn_none);
		    }
		    
		      row.setOnClickListener(new View.OnClickListener(){
				public void onClick(View arg0) {
					c.moveToPosition(position);
					String eventid = c.getString(c.getColumnIndex("event_id"));
					
					if(eventid != null){
			    		  Intent intent = new Intent(EventSectionsChild.this, ViewEventFragAct.class);
			    		  Bundle bundle = new Bundle();
			    		  bundle.putString("event_id", eventid);
			    		  intent.putExtras(bundle);
			    		  EventSectionsChild.this.startActivity(intent);
			              }
				}
		      });
		      
		    return row;
		}
	
	}
	
	/**
	 * Binds notification rows and keeps the dialog's "show more" button and empty label in step
	 * with new rows.
	 */
	public class NotifyListCursorAdapter extends SimpleCursorAdapter {	
		Gson gson = new Gson();
		Logger logger = Logger.getLogger(NotifyListCursorAdapter.class);

		@Override
		protected void onContentChanged() {
			// Each content change is counted as one more notification and the same limit check as
			// in onCreateDialog is applied; showmore and emptyNotificationTV are set when the
			// dialog is built.
			allitem++;
			if(msglimit >= allitem)
		  		showmore.setVisibility(View.GONE);
			else
		  		showmore.setVisibility(View.VISIBLE);
			
			if(allitem == 0)
				emptyNotificationTV.setVisibility(View.VISIBLE);
			else
				emptyNotificationTV.setVisibility(View.GONE);
			
			super.onContentChanged();
		}
		
        public NotifyListCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
          super(context, layout, c, from, to);
        }
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
        	// The from and to arrays are empty, so the superclass binds no columns; everything is
        	// filled in below.
        	super.bindView(view, context, cursor);
            
            AdvancedImageView smartImageView = (AdvancedImageView)view.findViewById(R.id.notifi_image);
            smartImageView.setImageHttpUrl(cursor.getString(cursor.getColumnIndex("thumbnail_url")));
            try{
	            TextView message_text = (TextView)view.findViewById(R.id.message_text);
	
	            // Values are captured as finals now because the cursor will have moved by the time
	            // the row is clicked.
	            final String eventid = cursor.getString(cursor.getColumnIndex("event_id"));
	            final String action = cursor.getString(cursor.getColumnIndex("action"));
	            final String id = cursor.getString(cursor.getColumnIndex("_id"));
	            
	            view.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View arg0) {
	                	Log.v(TAG,eventid);
	                	Log.v(TAG,action);
		        		ContentResolver resolver = getContentResolver();	                	
						String[] projection = new String[]{
								"title"};
						Cursor c = resolver.query(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI, 
									projection, 
									String.format("%s = ?", "event_id"), 
									new String[]{eventid},
									null);
						// The notification is acted on only if its event is stored locally;
						// otherwise the tap does nothing and the dialog stays open.
						boolean stored = c.getCount() > 0;
						c.close();
						if(stored){
							// Marks this notification read in the background before opening the
							// target screen.
							new NotifyUpdateDBTask(id).execute();
							// info, polls and people open the event screen with the action passed
							// along; chat opens the chat room; any other action opens nothing,
							// though the dialog is still dismissed.
							if(action.equals(NotificationAction.info.toString())||action.equals(NotificationAction.polls.toString())||action.equals(NotificationAction.people.toString())){
						        Intent _intent =new Intent(EventSectionsChild.this,ViewEventFragAct.class);
					    		  Bundle bundle = new Bundle();
					    		  bundle.putString("event_id", eventid);
					    		  bundle.putString("action", action);
					    		  _intent.putExtras(bundle);
						    	  startActivity(_intent);
							}
							else if(action.equals(NotificationAction.chat.toString())){
								Intent _intent =new Intent();
					    		_intent.setClass(EventSectionsChild.this, XmppDemoChatroom.class);
					    		Bundle bundle = new Bundle();
					    		bundle.putString("eventid", eventid);
					    		_intent.putExtras(bundle);
					        	startActivity(_intent);
					        }
						    notiDialog.dismiss();
						}
	                }
	            });
	            
	            // The people column holds JSON written by NotificationToDBTask; it is localized
	            // first and becomes the first format argument, followed by the title and, when
	            // present, the new title.
	            Notification.NotificationPeople people = gson.fromJson(
	            		cursor.getString(cursor.getColumnIndex("people")), Notification.NotificationPeople.class);
	            String notification_format = cursor.getString(cursor.getColumnIndex("notification_format"));
	            
	            ArrayList<String> args = new ArrayList<String>();

	        	args.add(LocalizedStringUtil.getLocalizedString(EventSectionsChild.this, people.format
						, LocalizedStringUtil.Usage.People, people.values.toArray(new String[people.values.size()])));
	        	
	        	args.add(cursor.getString(cursor.getColumnIndex("title")));
	           	String newTitle = cursor.getString(cursor.getColumnIndex("new_title"));
	        	if(newTitle != null)
	        		args.add(newTitle);
	           	
	           	
	            int read = cursor.getInt(cursor.getColumnIndex("read"));
	            LinearLayout mainView = (LinearLayout)view.findViewById(R.id.notifi_main_view);
	            // Unread rows (read == 0) get the highlighted background.
	            if(read == 0){
	            	mainView.setBackgroundResource(R.drawable.selector_noti_unread_background);
	            }
	            else{
	            	mainView.setBackgroundResource(R.drawable.selector_white_background);
	            }
	            
	            // The localized text is parsed as HTML so markup in the format string is rendered.
	            // Any failure above is only printed, and the time below is still set.
	            CharSequence message = Html.fromHtml(
	            		LocalizedStringUtil.getLocalizedString(EventSectionsChild.this, notification_format
	            				, LocalizedStringUtil.Usage.PopupNotification, args.toArray(new String[args.size()])));
		        message_text.setText(message);
            }
            catch(Exception e){
            	e.printStackTrace();
            }
            
            TextView formatted_time = (TextView)view.findViewById(R.id.formatted_time);
	        Calendar calendar = Calendar.getInstance();
	        // Parses seconds as a double and truncates before scaling, e.g. "1500.7" becomes 1500
	        // and then 1500000 ms.
	        calendar.setTimeInMillis((long) Double.parseDouble(cursor.getString(cursor.getColumnIndex("timestamp")))*1000);
	        // The day is not zero-padded, e.g. day 5 prints as "5".
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-d HH:mm:ss");
	        formatted_time.setText(sdf.format(calendar.getTime()));
           
        }
      //(NotifyListCursorAdapter end)
	}
	
	/**
	 * Stores notifications fetched from the server off the UI thread.
	 */
	private class NotificationToDBTask extends AsyncTask<Void, Void, Void> {
		ArrayList<Notification> notifications = new ArrayList<Notification>();
		
		public NotificationToDBTask(ArrayList<Notification> notifications){
			this.notifications = notifications;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if(notifications != null){
				try{
					ContentValues all1values = new ContentValues();
					// Every existing notification is marked read before the new batch is inserted
					// unread, so only the new batch is highlighted.
					all1values.put("read", "1");
					EventSectionsChild.this.getBaseContext().getContentResolver().update(XmppDemoProvider.NotificationProvider.Notification.CONTENT_URI, all1values, null, null);
					
					// serializeNulls keeps null fields of people as JSON nulls.
					Gson gson = new GsonBuilder().serializeNulls().create();
					for(Notification notification:notifications){
						//Get image from eventinfo
						Cursor c = getContentResolver().query(
								XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI, 
								new String[]{"thumbnail_url"}, 
								String.format("%s = ?", "event_id"), 
								new String[]{notification.event_id}, 
								null);
						
						// The thumbnail is taken from the stored event; an event that is not
						// stored locally gives an empty string.
						String img = "";
						if(c.getCount() > 0){
							c.moveToPosition(0);
							img = c.getString(c.getColumnIndex("thumbnail_url"));
						}
						c.close();
						
						ContentValues values = new ContentValues();
						values.put("_index", notification.index);
						values.put("notification_format", notification.notification_format);
						values.put("timestamp", notification.timestamp);
						values.put("title", notification.title);
						values.put("new_title", notification.new_title);
						values.put("thumbnail_url", img);
						values.put("event_id", notification.event_id);
						values.put("people", gson.toJson(notification.people));
						values.put("action", notification.action);
						values.put("read", 0);
						EventSectionsChild.this.getContentResolver().insert(XmppDemoProvider.NotificationProvider.Notification.CONTENT_URI, values);
						
						Log.v(TAG, "NotificationToDBTask added!");
					}
				}
				catch(Exception e){
					Log.v(TAG, "NotificationToDBTask fail!");
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			Log.v("KazafDebug","notification finish");
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Compared with the stored action column through toString(), which for an enum is its name, so
	 * stored actions must match these names exactly.
	 */
	public static enum NotificationAction
	{
		info, people, polls, chat;
	}
	
	/**
	 * Marks a single notification read by its _id; failures are ignored.
	 */
	private class NotifyUpdateDBTask extends AsyncTask<Void, Void, Void> {
		String id = null;
		
		public NotifyUpdateDBTask(String id){
			this.id = id;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try{
				ContentValues values = new ContentValues();
				values.put("read", "1");
				EventSectionsChild.this.getBaseContext().getContentResolver().update(XmppDemoProvider.NotificationProvider.Notification.CONTENT_URI, values, String.format("%s = ?", "_id"), new String[]{id});
			}
			catch(Exception e){
			}
			return null;
		}
	}
	
	/**
	 * Supplies the shared notificationButtonView as the notification item's action view, so the
	 * badge built later shows up in the action bar.
	 */
	public class NotificationActionProvider extends ActionProvider{

		private final Context mContext;

		public NotificationActionProvider(Context context){
			super(context);
			mContext = context;
		}

		@Override
		public View onCreateActionView() {
            return notificationButtonView;
		}
	}
		
	private void updateNotificationUnreadView(){
		// Does nothing until the options menu has created the item; it also needs the views from
		// createNotificationUnreadView.
		if(mNotifyitem != null){
            String unreadCount = mSharedPreferencesSettings.getString("notify_badge", "0");
            // A count of "0" uses the off background; any other string, e.g. "3", uses the on
            // background.
            if(unreadCount.equals("0")){
            	notificationUnreadCountView.setBackgroundResource(R.drawable.notification_bgoff);
            }
            else{
            	notificationUnreadCountView.setBackgroundResource(R.drawable.notification_bgon);
            }
            mNotifyitem.setTitle(unreadCount);
            notificationUnreadCountTextView.setText(unreadCount);
		}
	}

	private void createNotificationUnreadView(){
		// Clears the container first so that rebuilding the badge does not stack a second copy.
		notificationButtonView.removeAllViews();
		LinearLayout notificationUnreadView = new LinearLayout(EventSectionsChild.this);
		notificationUnreadView.setOrientation(LinearLayout.HORIZONTAL);
		notificationUnreadView.setGravity(Gravity.CENTER);
		// Uses the cached action bar height so the tap area spans the full bar.
		notificationUnreadView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, mSharedPreferencesSettings.getInt("actionbar_height", 0)));
		notificationUnreadView.setBackgroundResource(R.drawable.selector_actionbar_hightlight);
		notificationUnreadView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNotificationDialog();
			}
		});
        
        notificationUnreadCountView = new FrameLayout(EventSectionsChild.this);
        LinearLayout.LayoutParams tmp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // 10dp margin on the left and right.
        tmp.setMargins((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), 0);
        notificationUnreadCountView.setLayoutParams(tmp);
        notificationUnreadCountTextView = new TextView(EventSectionsChild.this);
        notificationUnreadCountTextView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        notificationUnreadCountTextView.setTextColor(Color.parseColor("#ffffff"));
        String unreadCount = mSharedPreferencesSettings.getString("notify_badge", "0");
        if(unreadCount.equals("0")){
        	notificationUnreadCountView.setBackgroundResource(R.drawable.notification_bgoff);
        }
        else{
        	notificationUnreadCountView.setBackgroundResource(R.drawable.notification_bgon);
        }
        notificationUnreadCountTextView.setText(unreadCount);
        notificationUnreadCountTextView.setTypeface(null, Typeface.BOLD);
        notificationUnreadCountView.addView(notificationUnreadCountTextView);
        notificationUnreadView.addView(notificationUnreadCountView);
        notificationButtonView.addView(notificationUnreadView);
	}

	/**
	 * Requests notifications from the server with timestamp "0" and opens the dialog right away
	 * without waiting for the reply.
	 */
	private void showNotificationDialog(){
        NotificationHandler.Builder builder = new NotificationHandler.Builder(EventSectionsChild.this);
        builder.setTimestamp("0");
        Log.v("KazafDebug","notification start");
    	
    	try{
            builder.build().setResponseListener(new AppDataFeedHandler.ResponseListener<NotificationResult>(){
				@Override
				public void onQueryResultSuccess(NotificationResult obj) {
					Log.v("KazafDebug","notification server return");
					int notisize = obj.notifications.size();
					// A successful reply clears the badge to "0" even when it holds no
					// notifications; rows are stored only when there are some, and they reach an
					// open dialog through its content observer.
					mSharedPreferencesSettings.edit().putString("notify_badge", "0").commit();
					updateNotificationUnreadView();
					if(notisize > 0){
						new NotificationToDBTask(obj.notifications).execute();
					}
				}

				@Override
				public void onQueryResultFailed(int resultCode, String message) {
					Log.v(TAG, "NotificationResult onQueryResultFailed");
				}

				@Override
				public void onQuitEvent() {
					
				}

				@Override
				public void onRetrieveResultFailed(Exception e) {
					Log.v(TAG, "NotificationResult onRetrieveResultFailed");
				}
            }).prepareAsync(EventSectionsChild.this);
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.v(TAG,e.toString());
        }
		// Shown whether or not the request could be started, so the stored notifications are
		// always listed.
		showDialog(DIALOG_POPUP_NOTIFICATION);
	}

    private enum MainMode {MasterMode, ListMode};
    
	/**
	 * Pass selects the past filter behind mPastBtn, All lists every event, and Upcoming selects
	 * the future filter.
	 */
	private enum SortMode {Pass, All, Upcoming};
}

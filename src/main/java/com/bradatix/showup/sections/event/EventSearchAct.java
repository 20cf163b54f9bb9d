/*
 * Shows a searchable list of events read from the event content provider, filtered by title as the
 * user types into a search field in the action bar. onCreate adds the list footer and runs the
 * first query. The search field's text watcher stores a LIKE pattern in searchPattern and calls
 * resetEventList, which re-queries, closes the old adapter's cursor and sets a new adapter. The
 * adapter binds each row's title, unread count, thumbnail, date and venue. Tapping a row opens the
 * event view and tapping the chat icon opens the chat room, each passing the row's event id, and
 * collapsing the search action ends the activity.
 */
package com.bradatix.showup.sections.event;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;
import com.bradatix.showup.R;
import com.bradatix.showup.sections.event.Info.DateTimePicker;
import com.bradatix.showup.sections.event.viewevent.ViewEventFragAct;
import com.bradatix.showup.xmpp.XmppDemoChatroom;
import com.bradatix.showup.xmpp.XmppDemoProvider.EventInfoProvider.EventInfo;
import com.zensis.widget.AdvancedImageView;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.event_search)
public class EventSearchAct extends RoboSherlockActivity {

	@InjectView(R.id.eventlist)
	ListView mEventlist;
	/**
	 * Null means no title filter; otherwise it holds the typed text wrapped in % wildcards and is
	 * the single argument to "title LIKE ?".
	 */
	String searchPattern=null;
	/**
	 * Replaced on every resetEventList call; its cursor is the one closed before each replacement
	 * and again in onDestroy.
	 */
	EventListCursorAdapter mEventListCursorAdapter;
	EditText searchView=null;
	private static final int SEARCH_MENU_ITEM=1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, which sets the layout and injects the views, so that they are
		// inflated with this theme.
		setTheme(R.style.ShowUpStyle);
		
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(false);
		// Runs after super.onCreate because it needs the injected mEventlist.
		initEvenList();
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		LayoutInflater inflater = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View searchCollapseLayout = inflater.inflate(R.layout.collapsible_edittext_new,null);
		
		searchView = (EditText) searchCollapseLayout.findViewById(R.id.search_people_edit_text);
		final ImageView searchImageView = (ImageView) searchCollapseLayout.
				findViewById(R.id.search_people_imageview);
		
		searchView.requestFocus();
		searchView.addTextChangedListener(
				new TextWatcher(){
					@Override
					public void afterTextChanged(Editable arg0) {	
						 
						// An empty field clears the filter and shows the search icon. Otherwise,
						// typing "jazz" gives "%jazz%", which matches any title containing jazz,
						// and the icon is hidden.
						if(arg0.toString().equals("")){
							searchPattern=null;
							searchImageView.setVisibility(View.VISIBLE);
						}
						else {
							searchPattern="%"+arg0.toString()+"%";
							searchImageView.setVisibility(View.INVISIBLE);
						}
						// resetEventList builds a new adapter, so the notifyDataSetChanged call on
						// the next line acts on that new adapter.
						resetEventList();
						mEventListCursorAdapter.notifyDataSetChanged();				
					}
					@Override
					public void beforeTextChanged(CharSequence arg0, int arg1,
							int arg2, int arg3) {}
					@Override
					public void onTextChanged(CharSequence arg0, int arg1,
							int arg2, int arg3) {}
			});
		
		searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		searchCollapseLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		searchCollapseLayout.setPadding(10, 0, 10, 5);
		
		/* Create the search button*/
		com.actionbarsherlock.view.MenuItem searchItem = menu.add(Menu.NONE, SEARCH_MENU_ITEM,0,getResources().getText(R.string.search));
		// Expanding is allowed. Collapsing finishes the activity, so the screen lives only while
		// the search field is open.
		searchItem.setOnActionExpandListener(new com.actionbarsherlock.view.MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(com.actionbarsherlock.view.MenuItem item) {
				return true;
			}
			@Override
			public boolean onMenuItemActionCollapse(com.actionbarsherlock.view.MenuItem item) {
				 finish();
				return false;
			}			
		});		
		searchItem.setIcon(R.drawable.ic_action_search).setActionView(searchCollapseLayout).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS|com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		// Expanded at once so the field is ready for typing as soon as the menu is built.
		searchItem.expandActionView();
		return true;

	}

	/**
	 * The footer is added before resetEventList sets the adapter; older ListView versions reject
	 * addFooterView after setAdapter.
	 */
	private void initEvenList() {
		LayoutInflater inflater = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View view= inflater.inflate(R.layout.eventlistfooter, null,false);
		mEventlist.addFooterView(view);
		mEventlist.setFooterDividersEnabled(false);
		resetEventList();
	}
	public void resetEventList() {	
		ContentResolver cr = getContentResolver();
		Cursor c;
		// The pattern is passed as a selection argument rather than joined into the SQL, so quotes
		// in typed text cannot break the query. Typed % or _ still act as LIKE wildcards.
		if(searchPattern!=null){
			c = cr.query(EventInfo.CONTENT_URI,
					null, "title LIKE ?", new String []{searchPattern}, null);	
		}
		else{
			// Without a pattern the query uses the fixed selection "title=1" and no arguments.
			c = cr.query(EventInfo.CONTENT_URI,
				null, "title=1", null,null);
			
		}	
		String[] from={"title"};
		int[] to={R.id.eventtitle};
		
		// Null only on the first call from initEvenList. After that, the previous cursor is closed
		// here so each re-query does not leak one.
		if(mEventListCursorAdapter!=null)
			mEventListCursorAdapter.getCursor().close();
		mEventListCursorAdapter = new EventListCursorAdapter(this, R.layout.eventlist_item, c, from, to);
		if(mEventlist!=null){
			mEventlist.setAdapter(mEventListCursorAdapter);
		}
		// Registers the cursor for change notifications on the event URI, so provider changes can
		// refresh the list.
		c.setNotificationUri(cr, EventInfo.CONTENT_URI);		
	}	
	protected void onDestroy(){
		super.onDestroy();		
		// Closes the cursor of the last adapter; resetEventList always runs in onCreate, so an
		// adapter exists here.
		mEventListCursorAdapter.getCursor().close();
		
	}
	
	/**
	 * getView does all binding itself by reading columns by name from the cursor it keeps in c,
	 * rather than relying on the from/to mapping.
	 */
	public class EventListCursorAdapter extends SimpleCursorAdapter {
		Cursor c;
		Context context;
		public EventListCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			this.c=c;
			this.context=context;
		}

	  	public View getView(final int position, View convertView, ViewGroup parent) {
	  		LayoutInflater inflater= getLayoutInflater(); 
	  		View row = convertView; 
	  		// check if it's recyclable 
	  	   	if (row == null) {       
	  	   		row = inflater.inflate(R.layout.eventlist_item, null);
	  	   	}
	  		// The cursor is shared by every row, so it is moved to this row before any column is
	  		// read.
	  		this.c.moveToPosition(position);   
	 	  	TextView eventtitle=(TextView) row.findViewById(R.id.eventtitle);
	 	  	eventtitle.setText(c.getString(c.getColumnIndex("title")));
	 	  	
	 	  	final TextView unreadMsgCountNum = (TextView) row.findViewById(R.id.unread_msg_count_textview);
	 	  	String mUnreadCount = String.valueOf(c.getInt(c.getColumnIndex("unread_count")));
	 	  	unreadMsgCountNum.setText(mUnreadCount);
	 	  				
	 	  	AdvancedImageView smartImageView = (AdvancedImageView) row.findViewById(R.id.eventlist_image);
	 	  	// An empty URL shows the placeholder image. A null value throws in equals and also
	 	  	// falls back to the placeholder.
	 	  	String imageurl=c.getString(c.getColumnIndex("thumbnail_url"));
	 	  	try{
		 	  	if (!imageurl.equals("")) {
		 	  		smartImageView.setImageHttpUrl(imageurl);
				}
		 	  	else{
		 	  		smartImageView.setImageResource(R.drawable.empty);
		 	  	}
	 	  	}
	 	  	catch(Exception e){
	 	  		smartImageView.setImageResource(R.drawable.empty);
	 	  	}
	 	  	
	 	  	TextView eventdate=(TextView) row.findViewById(R.id.eventlist_date);
	 	  	String mTime_stamp=c.getString(c.getColumnIndex("timeslot"));
			String mTime_string;
			 try{
			 	// An empty value or "0" shows the TBC text. Any other value is formatted by
			 	// DateTimePicker, and a failure there also shows TBC.
			 	if(mTime_stamp.length()>0&&!mTime_stamp.equals("0")){
			 		mTime_string=DateTimePicker.TimestampToString(mTime_stamp,false,EventSearchAct.this);
			 		
			 		eventdate.setText(mTime_string);
			 	}
			 	else{
			 		eventdate.setText(getResources().getText(R.string.TBC));
			 	}
		 	 }
		 	 catch(Exception e){
		 	 	eventdate.setText(getResources().getText(R.string.TBC));
		 	 }
			
	 	  	
	 	  	TextView eventplace=(TextView) row.findViewById(R.id.eventlist_place);
	 	  
	 	  	// A null venue throws on length() and ends up in the catch, which shows TBC just as an
	 	  	// empty venue does.
	 	  	String mSearchText=c.getString(c.getColumnIndex("venue"));
	 	  	try{
		 	  	if(mSearchText.length()>0){
		 	  		eventplace.setText(mSearchText);
		 	  	}
		 	  	else{
		 	  		eventplace.setText(getResources().getText(R.string.TBC));
		 	  	}
	 	  	}
	 	  	catch(Exception e){
	 	  		eventplace.setText(getResources().getText(R.string.TBC));
	 	  	}
	 	 	final ImageView eventChat=(ImageView) row.findViewById(R.id.eventlist_chat);
	 	 	
	 	 	eventChat.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Repositions the cursor at click time, because later getView calls will have
					// moved it to other rows.
					c.moveToPosition(position);
					String event_id=c.getString(c.getColumnIndex("event_id"));
					Intent intent= new Intent();
					intent.setClass(EventSearchAct.this, XmppDemoChatroom.class);	             		
					Bundle bundle=new Bundle();
					bundle.putString("eventid",event_id);
					intent.putExtras(bundle);	    		         		
		     		startActivity(intent);
				}		 	 		
	 	 	});
	 	 	
	 	 	
	 	 	/* Intercept the touch event on views over the image view */
	 	    eventChat.setOnTouchListener(new View.OnTouchListener() {	 
	 	    	@Override
	 	        public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
	 	            
	 	    		Log.v("EVTLOG","onTouch - MotionEvent: "+event.getAction());
	 	    		
	 	    		// On press, the chat icon and badge stop copying the row's pressed state, and
	 	    		// the badge alone shows as pressed. Release or cancel restores the sharing.
	 	    		if (event.getAction() == MotionEvent.ACTION_DOWN) {
	 	    			Log.v("EVTLOG","onTouch - MotionEvent: ACTION_DOWN");
	 	    			eventChat.setDuplicateParentStateEnabled(false);
	 	    			unreadMsgCountNum.setDuplicateParentStateEnabled(false);		 	            		
	 	            	unreadMsgCountNum.setPressed(true);
	 	                
	 	            } // Up
	 	            else if (event.getAction() == MotionEvent.ACTION_UP|| event.getAction() == MotionEvent.ACTION_CANCEL) {
	 	            	Log.v("EVTLOG","onTouch - MotionEvent: ACTION_UP");
	 	            	eventChat.setDuplicateParentStateEnabled(true);
	 	            	unreadMsgCountNum.setDuplicateParentStateEnabled(true);
		 	           	unreadMsgCountNum.setPressed(false); 
	 	            } 	 	       
	 	            // Returning false leaves the event unconsumed, so the click listener on the
	 	            // chat icon still fires.
	 	            return false;
	 	        }
	 	    });
	 	
			int unreadCount = c.getInt(c.getColumnIndex("unread_count"));
			// A positive count shows the badge and the unread chat icon; zero hides the badge
			// entirely (GONE).
			if (unreadCount> 0) {
				unreadMsgCountNum.setVisibility(View.VISIBLE);
				eventChat.setImageResource(R.drawable.selector_chat_sc_btn_unread);
			}
			else{
				unreadMsgCountNum.setVisibility(View.GONE);
				eventChat.setImageResource(R.drawable.selector_chat_sc_btn_none);
			}

	 	    
	 	    // Row taps open the event view under the key "event_id", while the chat icon above
	 	    // uses the key "eventid".
	 	    row.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						c.moveToPosition(position);
						String eventid=c.getString(c.getColumnIndex("event_id"));
		    		   
			    		Intent intent= new Intent(EventSearchAct.this,ViewEventFragAct.class);	
			              
			    		Bundle bundle=new Bundle();
						bundle.putString("event_id",eventid);
						intent.putExtras(bundle);
				
						startActivity(intent);		    				
					}
			      });
	 	   
	  	   return row;
	  	}	
	}
}

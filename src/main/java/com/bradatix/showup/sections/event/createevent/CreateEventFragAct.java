/*
 * Runs the three-tab create-event screen (Info, People, Poll) and submits the finished event to
 * the server. When the done action is chosen, every tab fragment is asked through its registered
 * IEditFinishListener to push its edits into this activity with the setters. The title is then
 * checked, invited friend ids are turned into People through the content provider, and everything
 * is handed to a CreateEventHandler.Builder for an asynchronous POST. The response arrives through
 * the ResponseListener callbacks: success returns a CreateEventResult to the caller, possibly
 * after a Facebook app-request dialog, and failure is shown briefly in the progress dialog.
 */
package com.bradatix.showup.sections.event.createevent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.bradatix.showup.AbstractFragAct;
import com.bradatix.showup.ApplicationEnvironment;
import com.bradatix.showup.R;
import com.bradatix.showup.facebook.FacebookManager;
import com.bradatix.showup.framework.AppDataFeedHandler;
import com.bradatix.showup.sections.event.Info.EventInfo;
import com.bradatix.showup.sections.event.people.People;
import com.bradatix.showup.sections.event.poll.Poll;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectResource;

/**
 * Roboguice inflates this layout for the activity.
 */
@ContentView(R.layout.create_event_tab)
public class CreateEventFragAct extends AbstractFragAct implements AppDataFeedHandler.ResponseListener<CreateEventResult> {
	private static final String TAG = "CreateEventTabAct";
	public final static int DONE_MENU_ITEM = Menu.FIRST;
	@InjectResource(R.string.create_event_page_title) String create_event_page_title;
	Menu mMenu;
	/**
	 * The order here must match contentClasses and the tab positions 0 to 2 used in
	 * prepareTabView.
	 */
	String[] tabspecs = { "Info", "People", "Poll" };
	ArrayList<String> appRequestList = null;
	ArrayList<String> tabstrings = new ArrayList<String>();
	Class[] contentClasses = new Class[] { InfoFrag.class, PeopleFrag.class, PollFrag.class };
	/**
	 * Created in onCreate and reused on every done press, so each submit overwrites the values set
	 * by the previous one.
	 */
	CreateEventHandler.Builder builder = null;

	EventInfo mInfo = null;
	ArrayList<String> mInvitedFriends = null;
	List<Poll> mQuestionList = null;
	List<People> peoplelist = null;
	private ProgressDialog progressDialog;
	Bitmap mEventImage = null;
	String mEventImagePath = null;
	
	/**
	 * Holds one listener per tabspec key, and each one is called before the data is read in
	 * onEditFinish.
	 */
	HashMap<String, IEditFinishListener> mEditFinishListener = new HashMap<String, IEditFinishListener>();
	/**
	 * Text colour for unselected tabs, loaded in prepareTabView and applied when the selected tab
	 * changes.
	 */
	ColorStateList cl = null;
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	}

	// This method is called when the activity is restored, which only happens when there is a saved instance to restore.
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	}
	
	boolean shouldAutoTurnOffTBC = true;
	
	/**
	 * A later call for a tabspec that is already registered is ignored, so the first listener for
	 * each tab stays in place.
	 */
	public void setEditFinishListener(String tabspec, IEditFinishListener editFinishListener){
		if(!mEditFinishListener.containsKey(tabspec))
			mEditFinishListener.put(tabspec, editFinishListener);
	}
	
	/**
	 * The steps run in this order: show progress, let the tabs write back, validate, resolve
	 * names, fill defaults, then build and send. The tabs must write back first, or mInfo and
	 * mInvitedFriends would still hold stale or null values.
	 */
	private void onEditFinish(){
		// show progressDialog
		try {
			// If showing the dialog throws, progressDialog may stay null, which is why the
			// empty-title branch checks it before dismissing.
			progressDialog = ProgressDialog.show(this, "", getResources()
					.getString(R.string.loading));
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		
		// notify every tab to apply result back
		for(String key : mEditFinishListener.keySet()){
			mEditFinishListener.get(key).onEditFinish();
		}
		
		//verify input
		if(mInfo.title.trim().length() < 1){
			if(progressDialog != null){
				progressDialog.dismiss();
			}
			Toast.makeText(this, "Please enter title!!", Toast.LENGTH_SHORT).show();
			return;
		}
		else{
			// look up the invited people's names
			Uri uri = Uri.parse("content://com.bradatix.showup.provider/peoples");// ContentProvider
			ContentResolver resolver = this.getContentResolver();
			// List<People> for JSON
			this.peoplelist = new ArrayList<People>();
			// Makes one provider query per invited id and keeps the order of mInvitedFriends; only
			// the first row of each result is read.
			for (int i = 0; i < mInvitedFriends.size(); i++) {
				Cursor cursor = resolver.query(uri, null, "_id=?", new String[] { mInvitedFriends.get(i) }, null);
				cursor.moveToPosition(0);
				String id;
				String name;
				id = cursor.getString(cursor.getColumnIndex("_id"));
				name = cursor.getString(cursor.getColumnIndex("name"));
				cursor.close();
				// create peoplelist
				this.peoplelist.add(new People(id, name));
			}
			// default values
			if(mInfo.timeslot == null){
				mInfo.timeslot = "";
			}
			if(mInfo.venue == null){
				mInfo.venue = "";
			}
			if(mInfo.latitude == null){
				mInfo.latitude = "";
			}
			if(mInfo.longitude == null){
				mInfo.longitude = "";
			}
			
			// send to server
			builder.setInfo(mInfo);
			builder.setPeoples(this.peoplelist);
			// A null poll list becomes an empty one, so the JSON gets [] and createEventReturn
			// copies a non-null list.
			if(mQuestionList == null){
				mQuestionList = new ArrayList<Poll>();
			}
			builder.setPolls(this.mQuestionList);
			builder.setImagePath(mEventImagePath);
			
			try {
				// build() copies the builder's current values into a new handler; the outcome
				// comes back through one of the three listener callbacks below.
				builder.build().setResponseListener(this).prepareAsync(this);
			} catch (Exception e) {
				e.printStackTrace();
				Log.v(TAG, e.toString());
			}
		}
	}

	@Override
	public void onQueryResultSuccess(CreateEventResult obj) {
		Log.v(TAG, "S");
		// to get result back and transfer to next class by Intent--
		this.createEventReturn(obj);
	}
	
	@Override
	public void onQueryResultFailed(int resultCode, String message) {
		Log.v(TAG, "F"+message);
		progressDialog.setMessage(getResources()
				.getString(R.string.create_event_fail));
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				progressDialog.dismiss();
			}
		}, 500);
	}
	
	@Override
	public void onRetrieveResultFailed(Exception e) {
		Log.v(TAG, "F2:"+e.toString());
		progressDialog.setMessage(getResources()
				.getString(R.string.create_event_fail));
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				progressDialog.dismiss();
			}
		}, 500);
	}

	/**
	 * Replaces the server's people and polls with the local lists and sets notification to true.
	 * The object is then returned under the extra key "CreateEventResult" with RESULT_OK. A null
	 * obj is still returned as a null extra.
	 */
	private void createEventReturn(CreateEventResult obj) {
		CreateEventResult createEventResultobj = obj;
		
		if(createEventResultobj != null) {
			// notification = true before create event
			createEventResultobj.info.notification = true;			
			// remap params back to obj
			createEventResultobj.people = peoplelist;			
			createEventResultobj.polls = mQuestionList;
		}
		Intent i = new Intent();
		// Set bundle to extra
		Bundle b = new Bundle();
		b.putSerializable("CreateEventResult", createEventResultobj);
		i.putExtras(b);
		setResult(RESULT_OK, i);
		
		// Dialog 0 from onCreateDialog only appears when Facebook app requests are enabled and
		// appRequestList has at least one entry; otherwise the screen closes at once.
		if(ApplicationEnvironment.getInstance().isFBAppRequestEnabled() 
				&& appRequestList != null && appRequestList.size() > 0){
			showDialog(0);
		}else{
			finish();
		}
	}
	
	
	public EventInfo getInfo() {
		return mInfo;
	}

	public void setInfo(EventInfo mInfo) {
		this.mInfo = mInfo;
	}

	public void setInvitedFriends(ArrayList<String> mInvitedFriends) {
		this.mInvitedFriends = mInvitedFriends;
	}

	public List<Poll> getQuestionList() {
		return mQuestionList;
	}

	public void setQuestionList(List<Poll> mQuestionList) {
		this.mQuestionList = mQuestionList;
	}
	
	public void setEventImagePath(String path){
		mEventImagePath = path;
	}
	
	public String getEventImagePath(){
		return mEventImagePath;
	}

	public Bitmap getEventImage() {
		return mEventImage;
	}

	public void setEventImage(Bitmap mEventImage) {
		this.mEventImage = mEventImage;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;

		// The done item is added disabled; when it is selected, onOptionsItemSelected starts the
		// submit.
		MenuItem bDone = menu.add(0, DONE_MENU_ITEM, 0, getResources()
				.getText(R.string.done));
		bDone.setIcon(R.drawable.selector_ic_action_done);
		bDone.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		bDone.setEnabled(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == DONE_MENU_ITEM) {
			// Records the create-event analytics event before the submit starts.
			EasyTracker.getInstance().setContext(this);
			EasyTracker.getTracker().trackEvent(
					getResources().getString(
							R.string.GATracker_Event_Categories_Event),
					getResources().getString(
							R.string.GATracker_Event_Action_Create_Event), null,
					-1L);
			
			this.onEditFinish();
		} else if (item.getItemId() == android.R.id.home) {
			showConfirmDialog();
			result = false;
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG,"onCreate");
		super.onCreate(savedInstanceState);
		// The builder needs this activity as its Context for the request URL resource.
		builder = new CreateEventHandler.Builder(this);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(create_event_page_title);
	}

	@Override
	protected String[] getTabspecs() {
		return tabspecs;
	}

	@Override
	protected ArrayList<String> getTabstrings() {
		return tabstrings;
	}

	@Override
	protected Class[] getContentClasses() {
		return contentClasses;
	}

	@Override
	protected View prepareTabView(Context context, int tabPosition) {
		try{
			XmlResourceParser xpp = getResources().getXml(R.color.selector_text_e55200);
			cl = ColorStateList.createFromXml(getResources(),xpp);
		}catch(Exception e){}
		
		
		View view = LayoutInflater.from(context).inflate(R.layout.tab_create,
				null);
		mTabViews.add(view);
		TextView tv = (TextView) view.findViewById(R.id.tab_text);
		ImageView leftborder = (ImageView)(view.findViewById(R.id.tab_divder_left));
		ImageView rightborder = (ImageView)(view.findViewById(R.id.tab_divder_right));
		if(tabPosition == 0){
			tv.setText(getResources().getText(R.string.info));
			leftborder.setVisibility(View.GONE);
		}else if(tabPosition == 1){
			tv.setText(getResources().getText(R.string.people));
		}else if(tabPosition == 2){
			tv.setText(getResources().getText(R.string.poll));
			rightborder.setVisibility(View.GONE);
		}
		
		return view;
	}
	
	@Override
	protected void whatTheFuckINeedToDoForLayoutWhenTap(int position) {
		for (int i = 0; i < mTabViews.size(); i++) {
			View v = mTabViews.get(i);
			TextView tv = (TextView) v.findViewById(R.id.tab_text);
			ViewGroup bottom_thicker = (ViewGroup)(v.findViewById(R.id.tab_bottom_thicker));
			if (position == i) {//onclick
				bottom_thicker.setBackgroundColor(0xffe55200);
				if (i == 0) {
					tv.setTextColor(0xffe55200);
				}
				if (i == 1) {
					tv.setTextColor(0xffe55200);
				}
				if (i == 2) {
					tv.setTextColor(0xffe55200);
				}
			} else {
				bottom_thicker.setBackgroundColor(0xffffffff);
				if (i == 0) {
					tv.setTextColor(cl);
				}
				if (i == 1) {
					tv.setTextColor(cl);
				}
				if (i == 2) {
					tv.setTextColor(cl);
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy");
		super.onDestroy();
		// Asks the VM to collect garbage after the activity is torn down.
		System.gc();
	}
	
	@Override
	public void onBackPressed() {
		// Back goes through the leave confirmation instead of closing right away.
		showConfirmDialog();
	}
	
	private void showConfirmDialog(){
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            // leave the create-event screen
		        	CreateEventFragAct.super.onBackPressed();
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            // keep editing
		            break;
		        }
		    }
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.Exit_Create_Event_Title)).setMessage(getResources().getString(R.string.Exit_Create_Event_Message)).setPositiveButton(getResources().getString(R.string.leave_event) , dialogClickListener)
		    .setNegativeButton(getResources().getString(R.string.keep_edit), dialogClickListener).show();
	}

	@Override
	protected Dialog onCreateDialog(int messageID) {
		String[] ss = {getResources().getString(R.string.YES),getResources().getString(R.string.NO)};
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(getResources().getString(R.string.APP_REQUEST_ALERT_TITLE));
		ab.setMessage(getResources().getString(R.string.APP_REQUEST_ALERT_MSG));
		ab.setPositiveButton(getResources().getString(R.string.YES), new android.content.DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface d, int choice) {
				  // If YES is clicked do action.
				FacebookManager facebookManager = FacebookManager.getIntance();
				facebookManager.appRequest(CreateEventFragAct.this, appRequestList, mInfo.title, new FacebookManager.IAppRequestListener() {

					@Override
					public void onAppRequestDone(boolean error) {
						finish();
					}
				});
			}
		});
		ab.setNegativeButton(getResources().getString(R.string.NO), new android.content.DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface d, int choice) {
			      // If NO is clicked do action.
				finish();
			}
		});
		return ab.create();
	}

	/**
	 * Tab fragments implement this to copy their edits into the activity through its setters when
	 * done is pressed.
	 */
	public interface IEditFinishListener{
		public void onEditFinish();
	}

	@Override
	public void onQuitEvent() {
	}
}

/*
 * Shows an event's polls as a scrolling list and sends poll changes to the server: creating a
 * poll, adding options, deleting a poll and voting on an option. The parent activity delivers the
 * event through onGetViewEventFinish, which keeps the server's poll order in mViewEventResult and
 * a reversed copy (newest first) in mQuestionList for display. Each successful request updates
 * both lists, saves the display list to the local event row through PollUpdateDBTask, and rebuilds
 * the list adapter with resetPollList. The picker screen and the voter-list screen report back
 * through onActivityResult, where mCurrentIndex (set when a row is tapped) selects the poll that
 * the picker result applies to.
 */
package com.bradatix.showup.sections.event.viewevent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.bradatix.showup.R;
import com.bradatix.showup.framework.AppDataFeedHandler;
import com.bradatix.showup.sections.event.AbstractPollFrag;
import com.bradatix.showup.sections.event.EventDetail;
import com.bradatix.showup.sections.event.EventProducerConsumerModel;
import com.bradatix.showup.sections.event.poll.Option;
import com.bradatix.showup.sections.event.poll.Poll;
import com.bradatix.showup.sections.event.poll.QuestionPicker;
import com.bradatix.showup.sections.event.poll.edit.CreatePollHandler;
import com.bradatix.showup.sections.event.poll.edit.DeletePollHandler;
import com.bradatix.showup.sections.event.poll.edit.DeletePollResult;
import com.bradatix.showup.sections.event.poll.edit.EditPollHandler;
import com.bradatix.showup.sections.event.poll.edit.VotePollHandler;
import com.bradatix.showup.sections.event.poll.edit.VotePollResult;
import com.bradatix.showup.xmpp.XmppDemoProvider;

import java.util.ArrayList;
import java.util.List;

public class PollFrag extends AbstractPollFrag implements ViewEventFragAct.IViewEventListener
{    
	/**
	 * Request code for the voter-list screen; its result can ask this fragment to close the parent
	 * activity.
	 */
	protected static final int POLL_DIALOG = 2;

	/**
	 * Set in onViewCreated; create, edit and delete read the event ID from it, and every quit
	 * callback finishes it.
	 */
	private ViewEventFragAct mParent = null;
	/**
	 * Taken from the last delivered event and used by votes and by the voter-list screen; it stays
	 * null until onGetViewEventFinish has run.
	 */
	private String mEventID = null;
	
	// for vote
	VotePollHandler.Builder builder = null;
	private Resources res;
	/**
	 * One dialog is shared by all requests; the vote listener checks isShowing on it to refuse a
	 * new vote while any request is still open.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Holds the polls in server order (oldest first); the create, delete and edit success
	 * callbacks change it, so an event must have been delivered before they run.
	 */
	private ViewEventResult mViewEventResult = null;
	
	/**
	 * Participant count of the last delivered event.
	 */
	private int mPeopleNo = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Log.v("PollFrag", "onCreate");
		super.onCreate(savedInstanceState);
	}	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
				
		res = this.getResources();		
		mParent = (ViewEventFragAct)getActivity();
		// Registering under "Poll" is how the parent activity finds this fragment to hand it event
		// data through onGetViewEventFinish.
		mParent.setViewEventListener("Poll", this);
		
		// for vote
		builder = new VotePollHandler.Builder(mInflater.getContext());
		// Every success callback below calls this helper with the event ID before it touches the
		// poll lists.
		helper = new SetUpdatedAtHelper(mParent);
	}	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{	
		// Only RESULT_OK results are handled, so a cancelled picker or voter list leaves
		// everything as it was.
		if (resultCode == Activity.RESULT_OK) 
		{
			switch (requestCode) 
			{
				case POLL_ADD:
				{
		            try
			    	{
		            	// The picker sets "del" when the user asked to delete the poll it was
		            	// showing.
		            	boolean isDel = data.getExtras().getBoolean("del", false);
		            	String question = data.getExtras().getString("question");
	                    ArrayList<String> options = data.getExtras().getStringArrayList("options");
	                    List<Option> tempList = new ArrayList<Option>();
	                    // With no "options" extra the list stays empty; each returned name becomes
	                    // an Option of type plain_text.
	                    if(options != null)
	                    {
	                    	for(String option: options)
	                    	{
	                    		Option tempOption = new Option();
	                    		tempOption.name = option;
	                    		tempOption.type = "plain_text";
	                    		tempList.add(tempOption);
	                    	}			
	                    }
	                    // mCurrentIndex of NEW_POLL means no existing poll was opened, so the picker
	                    // result is a new poll. Any other value is the display index set when a
	                    // poll row was tapped.
	                    if(mCurrentIndex == NEW_POLL)
	                    {
		                    // A delete from a new-poll picker is ignored, because nothing exists
		                    // on the server yet.
		                    if(!isDel)
		                    {
		                    	// google analytics tracker
		                		EasyTracker.getTracker().trackEvent(
		                		mInflater.getContext().getResources().getString(R.string.GATracker_Event_Categories_Event),         
		                		mInflater.getContext().getResources().getString(R.string.GATracker_Event_Action_Create_Poll),         
		                		null, 
		                		-1L);

		                		// The poll is created even when tempList is empty, for example a
		                		// question with no options.
		                		Poll poll = new Poll("plain_text", question, tempList);
		                		createPollToServer(poll);
		                    }	
	                    }
	                    else
	                    {
		                    if(!isDel)
		                    {
		                    	// No edit request is sent for an empty option list, so a plain
		                    	// close of an opened poll costs no server call.
		                    	if(tempList.size()>0)
		                    	{
		                    		// google analytics tracker
		                        	EasyTracker.getTracker().trackEvent(
		                        		mInflater.getContext().getResources().getString(R.string.GATracker_Event_Categories_Event),         
		                        		mInflater.getContext().getResources().getString(R.string.GATracker_Event_Action_Add_Poll_Options),         
		                        		null, 
		                        		-1L);		                    		
		                    		
		                    		// mCurrentIndex is a position in the reversed display list, so
		                    		// this picks the poll that was tapped.
		                    		editPollToServer(mQuestionList.get(mCurrentIndex).getPoll_id(), tempList);                    		
		                    	}
		                    }	
		                    else
		                    {
		                    	// google analytics tracker
		                    	EasyTracker.getTracker().trackEvent(
		                    		mInflater.getContext().getResources().getString(R.string.GATracker_Event_Categories_Event),         
		                    		mInflater.getContext().getResources().getString(R.string.GATracker_Event_Action_Delete_Poll),         
		                    		null, 
		                    		-1L);		                
		                    	
		                    	deletePollToServer(mQuestionList.get(mCurrentIndex).getPoll_id());
		                    }
	                    }
			    	}
	                catch(Exception ee)
	                {
	                	// Any failure here, such as missing extras, is only logged and no request
	                	// goes out.
	                	ee.printStackTrace();
	                	Log.v("PollFrag", "Poll onActivityResult fail");
	                }				
				}
				break;
				
				case POLL_DIALOG:
				{					
					// The voter-list screen sets onQuitEvent when the user is no longer part of
					// the event; the whole activity then closes.
					if(data.getExtras().getBoolean("onQuitEvent", false)) // user quit event
					{
						mParent.finish();
					}
				}
				
				default:
					break;
			}
			
		}
	}	
	
	/**
	 * Sends a delete for one poll of the parent's event and, on success, removes that poll from
	 * both lists, saves and redraws; failures only change the dialog text.
	 */
	private void deletePollToServer(String poll_id)
    { 
		try
    	{            
		    DeletePollHandler.Builder builder = new DeletePollHandler.Builder(mInflater.getContext());
		    builder.setEventID(mParent.getEventID());	    
		    builder.setPollID(poll_id);
		    // The dialog is shown before the request starts so that every callback can change its
		    // message and dismiss it.
		    progressDialog = ProgressDialog.show(mParent, "", 
			        getResources().getString(R.string.loading));
			    builder.build().setResponseListener(new AppDataFeedHandler.ResponseListener<DeletePollResult>()
		    {
		        @Override
		        public void onQueryResultSuccess(DeletePollResult obj)
		        {
		        	helper.updateUpdatedAt(mParent.getEventID());
		        	Log.v("PollFrag", "DeletePollHandler success:"+mCurrentIndex);
		        	
		        	// mQuestionList holds the polls in reverse order
		        	mViewEventResult.event_detail.polls.remove(mViewEventResult.event_detail.polls.size() - 1 - mCurrentIndex);
		        	
		        	// Removed from the display list only after the stored list, since both use the
		        	// same mCurrentIndex taken from display order.
		        	mQuestionList.remove(mCurrentIndex);
	        		// Saves the new list to the local event row off the main thread; the task puts
	        		// it back into server order first.
	        		PollUpdateDBTask updateRemark = new PollUpdateDBTask(mQuestionList);
	        		updateRemark.execute();
	        		
	        		// Rebuilding the adapter keeps the scroll position while dropping the deleted
	        		// row.
	        		resetPollList();
	        		
	        		progressDialog.setMessage(getResources().getString(R.string.update_success));
		            // hold for a while before dismissing
		        	final Handler handler = new Handler();
		        	// The success text stays up for 500 ms before the dialog is dismissed, so the
		        	// user can read it.
		        	handler.postDelayed(new Runnable() 
		        	{
	        	        @Override
	        	        public void run()
	        	        {
	        	        	progressDialog.dismiss();	        				
	        	        }        	    	           
	        	    }, 500L);		        	
		        }
	
		        @Override
		        public void onQueryResultFailed(int resultCode, String message)
		        {			            
		        	// On failure neither list is changed; only the dialog text tells the user.
		        	Log.v("PollFrag", "DeletePollHandler onQueryResultFailed");
		        	
		        	progressDialog.setMessage(getResources().getString(R.string.update_fail));
		            // hold for a while before dismissing
		        	final Handler handler = new Handler();
		        	handler.postDelayed(new Runnable() 
		        	{
	        	        @Override
	        	        public void run()
	        	        {
	        	        	progressDialog.dismiss();	        				
	        	        }        	    	           
	        	    }, 500L);
		        }
	
		        @Override
		        public void onRetrieveResultFailed(Exception e) 
		        {		        	
		        	Log.v("PollFrag", "DeletePollHandler onRetrieveResultFailed");
		        	
		        	progressDialog.setMessage(getResources().getString(R.string.update_fail));
		            // hold for a while before dismissing
		        	final Handler handler = new Handler();
		        	handler.postDelayed(new Runnable() 
		        	{
	        	        @Override
	        	        public void run()
	        	        {
	        	        	progressDialog.dismiss();	        				
	        	        }        	    	           
	        	    }, 500L);
		        }
		        
	            // Called when the server reports that the user has left the event: the local event
	            // row is deleted and the activity is closed.
	            @Override
	    		public void onQuitEvent()
	    		{  	                	        		
	            	// delete DB
	            	ViewEventFragAct.DeleteEventDBTask del_db = new ViewEventFragAct.DeleteEventDBTask(mParent.getEventID());
	            	del_db.execute();			
	    			
	    			mParent.finish();  			
	    		}
		        
		    }).prepareAsync(mInflater.getContext());
	    }
        catch(Exception ee)
        {
        	Log.v("PollFrag", "DeletePollHandler fail");
        	ee.printStackTrace();
        }
    }
	
	/**
	 * Serializes the whole Poll with Gson as the request body and, on success, adds the server's
	 * copy of the new poll to both lists.
	 */
	private void createPollToServer(Poll poll)
	{    
		try
    	{            
	    	Gson gson = new Gson();
	    	String poll_json = gson.toJson(poll);
           	
		    CreatePollHandler.Builder builder = new CreatePollHandler.Builder(mInflater.getContext());
		    builder.setEventID(mParent.getEventID());	    
		    builder.setPoll(poll_json);
		    progressDialog = ProgressDialog.show(mParent, "", 
			        getResources().getString(R.string.loading));
		    builder.build().setResponseListener(new AppDataFeedHandler.ResponseListener<EventDetail>()
		    {
		        @Override
		        public void onQueryResultSuccess(EventDetail obj)
		        {
		        	helper.updateUpdatedAt(mParent.getEventID());
		        	Log.v("PollFrag", "createPollToServer success");
		        	
		        	// The created poll is the first poll in the returned detail; it goes to the
		        	// end of the server-order list and to index 0 of the display list, so the two
		        	// lists stay mirror images.
		        	mViewEventResult.event_detail.polls.add(obj.polls.get(0));
		        	
		        	mQuestionList.add(0, obj.polls.get(0));
	        		PollUpdateDBTask updateRemark = new PollUpdateDBTask(mQuestionList);
	        		updateRemark.execute();
	        		
	        		resetPollList();
	        		
		        	progressDialog.setMessage(getResources().getString(R.string.update_success));
		            // hold for a while before dismissing
		        	final Handler handler = new Handler();
		        	handler.postDelayed(new Runnable() 
		        	{
	        	        @Override
	        	        public void run()
	        	        {
	        	        	progressDialog.dismiss();	        				
	        	        }        	    	           
	        	    }, 500L);
		        	
		        }
	
		        @Override
		        public void onQueryResultFailed(int resultCode, String message)
		        {			            
		        	Log.v("PollFrag", "createPollToServer onQueryResultFailed");
		        	
		        	progressDialog.setMessage(getResources().getString(R.string.update_fail));
		            // hold for a while before dismissing
		        	final Handler handler = new Handler();
		        	handler.postDelayed(new Runnable() 
		        	{
	        	        @Override
	        	        public void run()
	        	        {
	        	        	progressDialog.dismiss();	        				
	        	        }        	    	           
	        	    }, 500L);
		        }
	
		        @Override
		        public void onRetrieveResultFailed(Exception e)
		        {		        	
		        	Log.v("PollFrag", "createPollToServer onRetrieveResultFailed");
		        	
		        	progressDialog.setMessage(getResources().getString(R.string.update_fail));
		            // hold for a while before dismissing
		        	final Handler handler = new Handler();
		        	handler.postDelayed(new Runnable() 
		        	{
	        	        @Override
	        	        public void run()
	        	        {
	        	        	progressDialog.dismiss();	        				
	        	        }        	    	           
	        	    }, 500L);
		        }
		        
	            @Override
	    		public void onQuitEvent()
	    		{  	                	        		
	            	// delete DB
	            	ViewEventFragAct.DeleteEventDBTask del_db = new ViewEventFragAct.DeleteEventDBTask(mParent.getEventID());
	            	del_db.execute();			
	    			
	    			mParent.finish();
	    		}
		        
		    }).prepareAsync(mInflater.getContext());
	    }
        catch(Exception ee)
        {
        	Log.v("PollFrag", "createPollToServer fail");
        	ee.printStackTrace();
        }	    
    } 
	
	/**
	 * Sends the picker's option list as JSON in the add field of an edit request for one poll,
	 * then replaces all local polls with the server's reply.
	 */
	private void editPollToServer(String poll_id, List<Option> tempList)
	{ 
		try
    	{
			Log.v("PollFrag", "editPollToServer");
			
			Gson gson = new Gson();
	    	String add_json = gson.toJson(tempList);		    		    
		    
	    	EditPollHandler.Builder builder = new EditPollHandler.Builder(
	    			mInflater.getContext());
	    	builder.setEventID(mParent.getEventID());	    		  
	    	builder.setPollID(poll_id);
	    	builder.setAdd(add_json);
	        progressDialog = ProgressDialog.show(mParent, "", 
	        	        getResources().getString(R.string.loading));
	    	builder.build().setResponseListener(new AppDataFeedHandler.ResponseListener<ViewEventResult>() 
	    	{
	    		
	    	    @Override
	        	    public void onQueryResultSuccess(ViewEventResult obj) 
	    	    {
	    	    	helper.updateUpdatedAt(mParent.getEventID());
	    	    	Log.v("PollFrag", "editPollToServer success");
	    	    	
	    	    	// The reply carries the event's full poll list, which replaces the stored one
	    	    	// instead of patching a single poll.
	    	    	mViewEventResult.event_detail.polls = obj.event_detail.polls;

	    	    	// Builds the newest-first display list again from the new server order, as
	    	    	// onGetViewEventFinish does.
	    	    	List<Poll> reverseList = new ArrayList<Poll>();
	        		for(int i=obj.event_detail.polls.size()-1; i>=0; i--)
	        		{
	        			reverseList.add(obj.event_detail.polls.get(i));
	        		}
	        		mQuestionList = null;
	        		mQuestionList = reverseList;
	        		
	        		PollUpdateDBTask updateRemark = new PollUpdateDBTask(mQuestionList);
	        		updateRemark.execute();
	        		
	        		resetPollList();
	        		
		        	progressDialog.setMessage(getResources().getString(R.string.update_success));
		            // hold for a while before dismissing
		        	final Handler handler = new Handler();
		        	handler.postDelayed(new Runnable() 
		        	{
	        	        @Override
	        	        public void run()
	        	        {
	        	        	progressDialog.dismiss();	        				
	        	        }        	    	           
	        	    }, 500L);
	            }

	    	    @Override
	    	    public void onQueryResultFailed(int resultCode, String message) 
	    	    {    			      
	    	    	Log.v("PollFrag", "editPollToServer onQueryResultFailed");
	    	    	
		        	progressDialog.setMessage(getResources().getString(R.string.update_fail));
		            // hold for a while before dismissing
		        	final Handler handler = new Handler();
		        	handler.postDelayed(new Runnable() 
		        	{
	        	        @Override
	        	        public void run()
	        	        {
	        	        	progressDialog.dismiss();	        				
	        	        }        	    	           
	        	    }, 500L);
	    	    }

	    	    @Override
	    	    public void onRetrieveResultFailed(Exception e) 
	    	    {
	    	    	Log.v("PollFrag", "editPollToServer onRetrieveResultFailed");
	    	    	
		        	progressDialog.setMessage(getResources().getString(R.string.update_fail));
		            // hold for a while before dismissing
		        	final Handler handler = new Handler();
		        	handler.postDelayed(new Runnable() 
		        	{
	        	        @Override
	        	        public void run()
	        	        {
	        	        	progressDialog.dismiss();	        				
	        	        }        	    	           
	        	    }, 500L);
	    	    }
	    	    
	            @Override
	    		public void onQuitEvent()
	    		{  	                	        		
	            	// delete DB
	            	ViewEventFragAct.DeleteEventDBTask del_db = new ViewEventFragAct.DeleteEventDBTask(mParent.getEventID());
	            	del_db.execute();			
	    			
	    			mParent.finish();
	    		}
	    	}).prepareAsync(mInflater.getContext());
    	}
        catch(Exception ee)
        {
        	Log.v("PollFrag", "editPollToServer fail");
        	ee.printStackTrace();
        }
	}
	
	// update poll display
	public void onGetViewEventFinish(ViewEventResult obj)
	{
		mViewEventResult = obj;
		mEventID = obj.event_id;
		
		try
		{			
			// If the event has no poll list the size call below throws, the exception is caught,
			// and the list on screen is not rebuilt.
			mQuestionList = obj.event_detail.polls;

    		List<Poll> reverseList = new ArrayList<Poll>();
    		for(int i=mQuestionList.size()-1; i>=0; i--)
    		{
    			reverseList.add(mQuestionList.get(i));
    		}
    		mQuestionList = null;
    		mQuestionList = reverseList;
    		
    		// Throws the same way when the people list is missing, which also skips the redraw.
    		mPeopleNo = obj.event_detail.people.size();

    		resetPollList();
		}
		catch(Exception ee)
		{
			ee.printStackTrace();
		}			
	}
	
	/**
	 * Replaces the adapter with one built from the current mQuestionList while keeping the user's
	 * scroll position.
	 */
	protected void resetPollList()
	{			
    	checkPollList();
		
		// save index and top position
	    int index = mPollListView.getFirstVisiblePosition();
	    int top = 0;
		View v = mPollListView.getChildAt(0);
		if(v != null)
		{
			top = v.getTop();
		}		
		
		// ArrayAdapter takes its row count from this array, so its length sets how many polls are
		// drawn; its entries stay null and getView reads each poll from the list instead.
		String[] temp = new String[mQuestionList.size()];				
		PollCheckBoxAdapter pollAdapter = new PollCheckBoxAdapter(
    		mInflater.getContext(), R.layout.polllist_item, temp, 
    		mQuestionList);

		if(mPollListView != null)
		{
			mPollListView.setAdapter(pollAdapter);
		}

		// Restores the saved row and offset so the list does not jump back to the top after each
		// update.
		mPollListView.setSelectionFromTop(index, top);	
	}
	

    // poll checkbox
    private class PollCheckBoxAdapter extends ArrayAdapter<String> 
    {        
		/**
		 * Layout inflated for each poll row.
		 */
		private int mResourceId = 0;
		/**
		 * The same list object the fragment held when this adapter was built; vote updates made
		 * through it change the list that is then saved and redrawn.
		 */
		private List<Poll> mQuestionList = null;

        public PollCheckBoxAdapter(Context context, int ResourceId,
				String[] objects, List<Poll> _QuestionList) 
        {
            super(context, ResourceId, objects);
            mResourceId = ResourceId;
            mQuestionList = _QuestionList;
        }
       
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) 
        {
            // A fresh row is inflated on every call and convertView is never reused, so option
            // rows added below never pile up on a recycled row.
            convertView = PollFrag.this.mInflater.inflate(mResourceId, parent, false);
            
            ViewGroup editViewGroup = (ViewGroup)convertView.findViewById(R.id.edit_poll_content_view_group);
            // last border shadow
            if(position == mQuestionList.size() - 1)
            {
            	ViewGroup linearlayout_last = (ViewGroup)convertView.findViewById(R.id.poll_list_last);
            	linearlayout_last.setVisibility(View.VISIBLE);
            }
            
			// add edit question listener
            editViewGroup.setOnClickListener(new View.OnClickListener()             	
            {					
				@Override
				public void onClick(View v) 
				{
					// Stored so that onActivityResult knows which poll the picker's result belongs
					// to.
					mCurrentIndex= position;
					
					String question = mQuestionList.get(position).getQuestion_name();
                	List<Option> tempList = mQuestionList.get(position).getOptions();
                    ArrayList<String> options = new ArrayList<String>();
                    // Only option names go to the picker; IDs and vote counts stay here.
                    for(Option option: tempList)
                    {
                    	options.add(option.name);
                    }						
			        	
		            Intent intent = new Intent();
                    intent.setClass(v.getContext(), QuestionPicker.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("question", question);
                    // The picker opens an existing poll in view mode. Its result comes back
                    // through request code POLL_ADD.
                    bundle.putBoolean("viewMode", true); 
                    bundle.putStringArrayList("options", options);
                    intent.putExtras(bundle);
                    // POLL_ADD is shared with new polls; mCurrentIndex, not the request code,
                    // tells the two cases apart.
                    startActivityForResult(intent, POLL_ADD);					
				}
            				        	
            });
            
            TextView title = (TextView)convertView.findViewById(R.id.polllist_title);
            title.setText(mQuestionList.get(position).getQuestion_name()); 
            
            LinearLayout linearlayout = (LinearLayout)convertView.findViewById(R.id.pollist_contnentlinearlayout); 
            try
            {      
            	Log.v("PollFrag", "position:"+position);
            	// Adds one sub-row per option of this poll to the row's option container.
            	for(int i=0; i<mQuestionList.get(position).getOptions().size(); i++)
            	{
            		final int option_position = i;
            		final Option option = mQuestionList.get(position).getOptions().get(i);
            		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            		// Inflated without a parent; it is attached to the option container at the end
            		// of each pass of the loop.
            		LinearLayout herlinearlayout = (LinearLayout) layoutInflater.inflate(R.layout.polllist_sub_item, null);
            		final CheckBox checkbox = (CheckBox)herlinearlayout.findViewById(R.id.polllist_sub_item_checkbox);
            		
            		// last one set border line gone
            		if(i == mQuestionList.get(position).getOptions().size()-1)
            		{
            			ViewGroup linearlayout_border = (ViewGroup)herlinearlayout.findViewById(R.id.polllist_sub_item_border);
		            	linearlayout_border.setVisibility(View.GONE);
            		}

            		try{
            			// Checked only when the user's choice equals the agree stance; a null
            			// my_choice throws and falls to unchecked. The state is set before the
            			// listener is attached, so drawing the row never sends a vote.
            			checkbox.setChecked(option.my_choice.equals(VotePollHandler.Stance.agree.toString()));
            		}
            		catch(Exception e1)
            		{
            			checkbox.setChecked(false);
            		}

                	checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
                    {							
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) 
						{
							// Votes are sent only while no request dialog is showing, which also
							// blocks a second tap during an open request.
							if(progressDialog == null || !progressDialog.isShowing())
							{
								// The one shared vote builder is overwritten with this option's
								// IDs before each build.
								builder.setEventID(mEventID);
								builder.setPollID(option.poll_id);
								builder.setPollOptionID(option.poll_option_id);
								// Checking sends agree; unchecking sends pending.
								builder.setStance(isChecked? VotePollHandler.Stance.agree: VotePollHandler.Stance.pending);
								
								progressDialog = ProgressDialog.show(mParent, "", 
							            getResources().getString(R.string.loading));
								
								// keep the old state until the server answers
								checkbox.setChecked(!checkbox.isChecked());
								
			                    try
			                    {
			                    	builder.build().setResponseListener(new AppDataFeedHandler.ResponseListener<VotePollResult>()
				                    {
				    					@Override
				    					public void onQueryResultSuccess(VotePollResult obj)
				    					{
				    						helper.updateUpdatedAt(mParent.getEventID());
				    						Log.v("PollFrag", "onQueryResultSuccess:"+obj.poll_option.my_choice);
				    						// The server's option replaces the local one at the
				    						// same position, carrying the new choice and count.
				    						mQuestionList.get(position).getOptions().remove(option_position);
				    						mQuestionList.get(position).getOptions().add(option_position, obj.poll_option);
				    						
				    						PollUpdateDBTask updateRemark = new PollUpdateDBTask(mQuestionList);
					    		    		updateRemark.execute();
				    						// Redrawing sets the checkbox from the server's
				    						// my_choice, which shows the vote as done.
				    						resetPollList();
				    						
								        	progressDialog.setMessage(getResources().getString(R.string.update_success));
								            // hold for a while before dismissing
								        	final Handler handler = new Handler();
								        	handler.postDelayed(new Runnable() 
								        	{
							        	        @Override
							        	        public void run()
							        	        {
							        	        	progressDialog.dismiss();	        				
							        	        }        	    	           
							        	    }, 500L);
						    			}
	
				    					@Override
				    					public void onQueryResultFailed(int resultCode, String message)
				    					{
								        	// On failure the checkbox stays reverted to its old
								        	// state, so nothing on screen claims the vote went
								        	// through.
								        	progressDialog.setMessage(getResources().getString(R.string.update_fail));
								            // hold for a while before dismissing
								        	final Handler handler = new Handler();
								        	handler.postDelayed(new Runnable() 
								        	{
							        	        @Override
							        	        public void run()
							        	        {
							        	        	progressDialog.dismiss();	        				
							        	        }        	    	           
							        	    }, 500L);
				    					}
	
				    					@Override
				    					public void onRetrieveResultFailed(Exception e)
				    					{
								        	progressDialog.setMessage(getResources().getString(R.string.update_fail));
								            // hold for a while before dismissing
								        	final Handler handler = new Handler();
								        	handler.postDelayed(new Runnable() 
								        	{
							        	        @Override
							        	        public void run()
							        	        {
							        	        	progressDialog.dismiss();	        				
							        	        }        	    	           
							        	    }, 500L);
				    					}	
				    					
			    			            // Same as the other requests: when the server reports the
			    			            // user has left the event, the local event row is deleted
			    			            // and the activity closes.
			    			            @Override
			    			    		public void onQuitEvent()
			    			    		{  	                	        		
			    			            	// delete DB
			    			            	ViewEventFragAct.DeleteEventDBTask del_db = new ViewEventFragAct.DeleteEventDBTask(mParent.getEventID());
			    			            	del_db.execute();			
			    			    			
			    			    			mParent.finish(); 
			    			    		}
	
				    		        }).prepareAsync(PollFrag.this.mInflater.getContext());
			                    }					    		        
			                    catch(Exception ee)
			                    {
			                    	ee.printStackTrace();
			                    	Log.v("PollFrag", ee.toString());
			                    }
							}
						}                	
                	});
                	
            		TextView text = (TextView)herlinearlayout.findViewById(R.id.polllist_sub_item_option);
            		text.setText(option.name);
            		
            		TextView count = (TextView)herlinearlayout.findViewById(R.id.polllist_sub_item_count);
            		// The agree count is shown as text through %s, whatever its type.
            		count.setText(String.format("%s", option.agree));
            		
            		// open the voter list of this option
            		ViewGroup viewGroup = (ViewGroup)herlinearlayout.findViewById(R.id.polllist_sub_item_view_group);
            		// The count is stored on the tapped view so the click handler can read it.
            		viewGroup.setTag(option.agree);
            		viewGroup.setOnClickListener(new View.OnClickListener()             	
                    {					
        				@Override
        				public void onClick(View v) 
        				{    			
        					// With a count of "0" there are no voters to list, so the tap does
        					// nothing.
        					if(v.getTag().toString().equals("0"))
        					{
        						return;
        					}
        					
        					Intent intent = new Intent();
        					intent.setClass(PollFrag.this.mInflater.getContext(), PollQueryViewAct.class);
        					
		                    Bundle bundle = new Bundle();
		                    bundle.putString("eventid", mEventID);
		                    bundle.putString("pollid", option.poll_id);
		                    // The key is spelled as the voter-list screen reads it; changing it
		                    // here alone would break that lookup.
		                    bundle.putString("oolloptionid", option.poll_option_id);
		                    intent.putExtras(bundle);
		                    // Uses POLL_DIALOG so a quit reported by the voter list closes the
		                    // activity in onActivityResult.
		                    startActivityForResult(intent, POLL_DIALOG);
        				}                				        	
                    });
            		
            		linearlayout.addView(herlinearlayout);
            	}	                    	
            }
            catch(Exception ee)
            {
            	ee.printStackTrace();
            	Log.v("PollFrag", ee.toString());
            }
            
            return convertView;
        }
    } 
	
    /**
     * Writes a poll list to the poll_json column of the event row whose event_id matches the
     * parent's, on a background thread.
     */
    private class PollUpdateDBTask extends AsyncTask<Void, Void, Void>
	{
    	List<Poll> questionList;
    	
    	public PollUpdateDBTask(List<Poll> questionList)
    	{
    		this.questionList = questionList;
    	}
    	
		@Override
		protected Void doInBackground(Void... params)
		{   
    		if(questionList != null)
    		{
        		List<Poll> reverseList = new ArrayList<Poll>();
        		// Puts the display list back into server order before saving: display [C,B,A] is
        		// stored as [A,B,C], the order onGetViewEventFinish expects to reverse again.
        		for(int i=questionList.size()-1; i>=0; i--)
        		{
        			reverseList.add(questionList.get(i));
        		}
        		
    			try
    			{
	    			// modify DB
	    			Gson gson = new Gson();
	    			ContentValues values = new ContentValues();
	
	    	    	String questionList_json = gson.toJson(reverseList);
	    			values.put("poll_json", questionList_json);
	    			// Only the poll_json column of that one event row is replaced.
	    			PollFrag.this.mInflater.getContext().getContentResolver().update(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI, values,
	    					String.format("%s=?", "event_id"),
	    					new String[] { mParent.getEventID() });
	    					
	    			Log.v("PollFrag", "PollUpdateDBTask added!");
	    		}
    			catch(Exception e)
    			{
    				// A failed write is only logged; the in-memory lists and the screen still show
    				// the change.
    				Log.v("PollFrag", "PollUpdateDBTask fail!");
    			}
    		}
			
			return null;
		}
	}
	
	private void dissmissProgressDialog()
	{
	}
	
	
	// producer data
	SetUpdatedAtHelper helper;
	/**
	 * Records the current time for the "polls" part of the parent's event in the update-waiting
	 * table, then starts EventProducerConsumerModel.
	 */
	private void updateProducer()
	{		
		Cursor c = mInflater.getContext().getContentResolver().query(
				XmppDemoProvider.UpdateWaitingProvider.UpdateWaiting.CONTENT_URI,
				new String[]{ "time", },
				String.format("%s = ? and %s = ?", 
						"event_id", "part"),
				new String[] { mParent.getEventID(), "polls" },
		        null);

		// Unix time in whole seconds, kept as a string for the table's time column.
		String currentTimestamp = ((Long)( System.currentTimeMillis()/1000L)).toString();
		ContentValues values = new ContentValues();
		values.put("event_id", mParent.getEventID());
		values.put("part", "polls");
		values.put("time", currentTimestamp);
		// An existing row for this event and part is updated; otherwise a new row is inserted.
		if(c.getCount()!= 0)
		{
			String oldTimestamp = null;
			// With several matching rows, the time of the last one is the one compared.
			while(c.moveToNext())
			{
				oldTimestamp = c.getString(0);
			}
			
			int _currentTimestamp = Integer.parseInt(currentTimestamp);
			int _oldTimestamp     = Integer.parseInt(oldTimestamp);
			// The row is updated only when the new time is strictly later, so two calls in the
			// same second leave it unchanged.
			if(_currentTimestamp > _oldTimestamp)
			{
				mInflater.getContext().getContentResolver().update(
						XmppDemoProvider.UpdateWaitingProvider.UpdateWaiting.CONTENT_URI, 
						values, 
						String.format("%s = ? and %s = ?", 
								"event_id", "part"), 
						new String[]{ mParent.getEventID(), "polls" });
			}
		}
		else
		{
			// First record for this event's polls.
			mInflater.getContext().getContentResolver().insert(
					XmppDemoProvider.UpdateWaitingProvider.UpdateWaiting.CONTENT_URI, values);			
		}
		
		Intent eventproducerService = new	Intent();
		eventproducerService.setClass(mInflater.getContext(), 
		EventProducerConsumerModel.class);
		// The service is started whether the row was inserted, updated or left unchanged.
		mInflater.getContext().startService(eventproducerService);
	}
}

/*
 * Runs the poll tab of event creation, holding the event's questions in mQuestionList, a list the
 * parent also holds. onResume takes the list from the parent and redraws it, and onPause and
 * onEditFinish write it back. Tapping a question opens QuestionPicker with its text and options
 * and records its index in mCurrentIndex. The POLL_ADD result then inserts, replaces or deletes a
 * question, using that index.
 */
package com.bradatix.showup.sections.event.createevent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradatix.showup.R;
import com.bradatix.showup.sections.event.AbstractPollFrag;
import com.bradatix.showup.sections.event.poll.Option;
import com.bradatix.showup.sections.event.poll.Poll;
import com.bradatix.showup.sections.event.poll.QuestionPicker;

import java.util.ArrayList;
import java.util.List;

public class PollFrag extends AbstractPollFrag implements CreateEventFragAct.IEditFinishListener {

	private CreateEventFragAct mParent = null;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onResume() {
		
		mParent = (CreateEventFragAct) getActivity();
		// Registered under the key "Poll" so the parent can call onEditFinish on this tab.
		mParent.setEditFinishListener("Poll", this);	
		
		// Keeps the soft keyboard hidden whenever this tab resumes.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		if(mParent != null){
			if(mParent.getQuestionList()!=null){
				// Adopts the parent's list object itself, so edits here also change the parent's
				// list. Redraw errors are logged, not thrown.
				mQuestionList = mParent.getQuestionList();
				try{
					resetPollList();	
				}
				catch(Exception ee){
					ee.printStackTrace();
					Log.v("PollFrag","resetPollList fail");
				}
				
			}
		}
		
		super.onResume();
	}
	
	@Override
	public void onPause() {
		
		if(mParent != null){
			// Writes the list back so the parent has it when the tab is left.
			mParent.setQuestionList(mQuestionList);
		}
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		
		if(resultCode == Activity.RESULT_OK){
			
			switch(requestCode){
				case POLL_ADD:
				{

						// Any exception in this block is caught and ignored, leaving the list as
						// it stood when the exception occurred.
						try{
							
							// "del" defaults to false, so a missing flag counts as a save.
							boolean isDel = data.getExtras().getBoolean("del",false);
							
							String question = data.getExtras().getString("question");
						    
							ArrayList<String> options = data.getExtras().getStringArrayList("options");
							
							List <Option> tempList = new ArrayList <Option>();
							
							// With no options extra, the question is stored with an empty option
							// list.
							if(options != null){
								for(String option : options){
									
									Option tempOption = new Option();
									tempOption.name = option;
									
									tempList.add(tempOption);
								}
							}
							
							
							// An index of NEW_POLL means a new question, which goes to the front of
							// the list. With "del" set, nothing is added.
							if(mCurrentIndex == NEW_POLL){
								
								if(!isDel){
									mQuestionList.add(0, new Poll(
									"plain_text", //type
									question,
									tempList));
								}
								
							}
							else{
								
								// An edited question is removed and the new one is inserted at the
								// same index, keeping its position. For example, editing index 1
								// of three questions drops the list to two, then restores it to
								// three. With "del" set, only the removal happens.
								mQuestionList.remove(mCurrentIndex);
								
								if(!isDel){
									mQuestionList.add(mCurrentIndex, new Poll(
										"plain_text",//type
										question,
										tempList));
								}
							}
								
							if(mParent!=null){
								mParent.setQuestionList(mQuestionList);
							}
					    
						}
						catch(Exception e){
							
						}
						
						break;

				}
			}
		}		
	}
	
	@Override
	public void onEditFinish() {
		
		if(mParent!=null){
			mParent.setQuestionList(mQuestionList);
		}
	}	
	
	@Override
	protected void resetPollList(){
		
		checkPollList();

		// An array of nulls that only sizes the ArrayAdapter, so its count equals the number of
		// questions; getView reads the content from the Poll list.
		String[] temp = new String[mQuestionList.size()];
		
		PollAdapter pollAdapter = new PollAdapter(
				mInflater.getContext()
				,R.layout.polllist_item
        		  ,temp,
				mQuestionList		
				);		
		
		if(mPollListView != null){
			mPollListView.setAdapter(pollAdapter);
		}
	}
	
	private class PollAdapter extends ArrayAdapter<String> {
		
		private int mResourceId = 0;
		/**
		 * The adapter's own reference to the fragment's question list, which shadows the fragment
		 * field of the same name.
		 */
		private List<Poll> mQuestionList = null; 
		
		public PollAdapter(Context context,int ResourceId,String[] objects,List<Poll> _QuestionList){
			super(context,ResourceId,objects);
			mResourceId = ResourceId;
			mQuestionList = _QuestionList;
		}
	    @Override
		public View getView(final int position, View convertView, ViewGroup parent) {

	    	// A new row is inflated on each call, and convertView is not reused.
	    	View row = PollFrag.this.mInflater.inflate(mResourceId, parent, false);
	    	
	    	ViewGroup editViewGroup = (ViewGroup)row.findViewById(R.id.edit_poll_content_view_group);
	    	
		    // Only the last question shows the closing bottom piece.
		    if(position == mQuestionList.size()-1){
	    			    	    			    	    
			    ViewGroup pollListLast = (ViewGroup)row.findViewById(R.id.poll_list_last);
			    
			    pollListLast.setVisibility(View.VISIBLE);    

	    	}
	    	
	    	editViewGroup.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					
					// The index is kept so that the POLL_ADD result replaces this question.
					mCurrentIndex = position;
					
					String question = mQuestionList.get(position).getQuestion_name();
					List <Option> tempList = mQuestionList.get(position).getOptions();
					
					ArrayList<String> options = new ArrayList<String>();
					for(Option option : tempList){
						options.add(option.name);
					}
					
					Intent intent = new Intent();
					intent.setClass(v.getContext(), QuestionPicker.class);
					
					Bundle bundle=new Bundle();
					bundle.putString("question", question);
					bundle.putBoolean("viewMode", false);
					bundle.putStringArrayList("options", options);
					
					intent.putExtras(bundle);
					
					startActivityForResult(intent,POLL_ADD);
				}
	    		
	    	});
	    	
	        TextView  title = (TextView) row.findViewById(R.id.polllist_title);
	        title.setText(mQuestionList.get(position).getQuestion_name());
    	    LinearLayout  linearlayout = (LinearLayout) row.findViewById(R.id.pollist_contnentlinearlayout);
	        //get sub_item from beginning
	 
	    try{
    	    	 Log.v("PollFrag","position:"+position);
	        // Adds one sub-view per option, and the last option hides its border line; with three
	        // options, only the first two keep a border. Any exception is logged, and the row is
	        // returned as far as it was filled.
	        for(int i=0;i<mQuestionList.get(position).getOptions().size();i++){
	       
	            Option option = mQuestionList.get(position).getOptions().get(i);
	       
	            LayoutInflater inflater = (LayoutInflater)	getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	    
	             LinearLayout herlinearlayout =
	          (LinearLayout) inflater.inflate(R.layout.polllist_sub_item_create, null);
	       
	             TextView optionText =
	               (TextView) herlinearlayout.findViewById(R.id.polllist_sub_item_option);
	       
	           optionText.setText(option.name);
	          
	         if(i==mQuestionList.get(position).getOptions().size()-1){
	        	    ViewGroup border = (ViewGroup) herlinearlayout.findViewById(R.id.polllist_sub_item_border);
	        	    border.setVisibility(View.GONE);
	         }
	         linearlayout.addView(herlinearlayout);
	       
	      }
	   return row;
	    }
	    catch (Exception ee){
	     ee.printStackTrace();
	     Log.v("PollFrag",ee.toString());
	    }
	    
	    return row;
	    }
	}

}

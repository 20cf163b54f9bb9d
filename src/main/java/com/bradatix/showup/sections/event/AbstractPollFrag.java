/*
 * Base fragment for an event's poll tab that inflates the poll layout, shows either an empty-state
 * view or the list of asked polls, and opens QuestionPicker for a result to add a question. A
 * button in the empty state and a header button on the poll list both launch the picker with
 * request code POLL_ADD after setting mCurrentIndex to NEW_POLL. All setup happens in
 * onCreateView, which ends by calling the subclass's resetPollList; checkPollList then toggles the
 * two views from mQuestionList.
 */
package com.bradatix.showup.sections.event;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.bradatix.showup.R;
import com.bradatix.showup.sections.event.poll.Poll;
import com.bradatix.showup.sections.event.poll.QuestionPicker;

import java.util.ArrayList;
import java.util.List;

import roboguice.fragment.RoboFragment;

public abstract class AbstractPollFrag extends RoboFragment{
	/**
	 * Sentinel -1, written to mCurrentIndex whenever either add control launches the picker.
	 */
	protected final int NEW_POLL = -1;
	protected final String tabspec = "Poll";
	protected static final String TAG = "PollFrag";
	protected List<Poll> mQuestionList = new ArrayList<Poll>();
	protected final static int POLL_ADD = 1;
	protected ListView mPollListView = null;
	protected ViewGroup mInitialView = null;
	protected ViewGroup mAskedView = null;
	protected LayoutInflater mInflater = null;
	public float density;
	protected int mCurrentIndex = NEW_POLL;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.poll, container, false);
		mInflater = inflater;
		mInitialView = (ViewGroup)v.findViewById(R.id.initial_view);
		mAskedView = (ViewGroup)v.findViewById(R.id.asked_view);
		final ViewGroup askQuestionIV = (ViewGroup)mInitialView.findViewById(R.id.ask_question_btn_new);
		askQuestionIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentIndex = NEW_POLL;
				Intent intent = new Intent();
				intent.setClass(v.getContext(), QuestionPicker.class);
				startActivityForResult(intent, POLL_ADD);
			}
		});
		mPollListView = (ListView)v.findViewById(R.id.poll_list);
		// Inflated against the list so it gets list layout params, but not attached (false);
		// addHeaderView below attaches it after its label is replaced with the add-a-question
		// string.
		final View vg = mInflater.inflate(R.layout.buttonwithrightmargin14dp, mPollListView, false);
		Button inviteLbtn = (Button)vg.findViewById(R.id.inviteLbtn);
		inviteLbtn.setText(getResources().getText(R.string.add_a_question));
		inviteLbtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mCurrentIndex = NEW_POLL;
				Intent intent = new Intent();
				intent.setClass(v.getContext(), QuestionPicker.class);
				startActivityForResult(intent, POLL_ADD);
			}
		});
		density = getResources().getDisplayMetrics().density;
		mPollListView.addHeaderView(vg);
		// Runs before this method has returned the view, so getView() is still null here; an
		// implementation should work from the fields set above.
		resetPollList();
		return v;
	}
	
	/**
	 * With at least one poll the asked view shows and the empty-state view hides; with none, the
	 * reverse. The null checks cover calls made before onCreateView.
	 */
	protected void checkPollList(){
		if(mQuestionList.size()>0)
		{
			if(mInitialView!=null)
				mInitialView.setVisibility(View.GONE);
			if(mAskedView!=null)
				mAskedView.setVisibility(View.VISIBLE);
		}
		else
		{
			if(mInitialView!=null)
				mInitialView.setVisibility(View.VISIBLE);
			if(mAskedView!=null)
				mAskedView.setVisibility(View.GONE);
		}
	}
	
	protected abstract void resetPollList();
}

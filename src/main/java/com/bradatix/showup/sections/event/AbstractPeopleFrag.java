/*
 * Base fragment for an event's people tab that inflates the people layout, routes two invite
 * controls to one subclass hook, and switches between an empty-state view and an invited-list
 * view. onCreateView saves the inflater that onViewCreated later uses for the list header, so the
 * platform's order (create view, then view created) is required. Subclasses fill mFriends and call
 * checkFriendList to pick the visible view.
 */
package com.bradatix.showup.sections.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.bradatix.showup.R;

import java.util.ArrayList;

import roboguice.fragment.RoboFragment;

public abstract class AbstractPeopleFrag extends RoboFragment{
	/**
	 * Reply states for an invitation; nothing in this class reads them.
	 */
	public enum RSVP{
		going,
		pending,
		rejected
	}
	protected final String tabspec = "People";
	protected static final String TAG = "PeopleAct";
	protected final static int PEOPLE_ADD = 1;
	protected ViewGroup mInitialView = null;
	protected ViewGroup mInvitedView = null;
	protected ListView mInvitedListView = null;
	float density;
	protected LayoutInflater mInflater = null;
	/**
	 * checkFriendList shows the invited view as soon as this holds any element.
	 */
	protected ArrayList<String> mFriends = new ArrayList<String>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.people, container, false);
		mInflater = inflater;
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mInitialView = (ViewGroup)view.findViewById(R.id.initial_view);
		mInvitedView = (ViewGroup)view.findViewById(R.id.invited_view);
		mInvitedListView = (ListView)view.findViewById(R.id.invitedList);
		// Inflated with no parent because addHeaderView attaches it below; its inviteLbtn and the
		// inviteNoPplbtn group both pass the clicked view to startActivityForInvitingPeople.
		final View vg = mInflater.inflate(R.layout.button, null, false);
		Button inviteLbtn = (Button)vg.findViewById(R.id.inviteLbtn);
		inviteLbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForInvitingPeople(v);
			}
		});
		density = getResources().getDisplayMetrics().density;
		mInvitedListView.addHeaderView(vg);
		
		ViewGroup inviteSbtn = (ViewGroup) view.findViewById(R.id.inviteNoPplbtn);
		inviteSbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForInvitingPeople(v);
			}
		});
		super.onViewCreated(view, savedInstanceState);
	}
	
	/**
	 * The null checks let this run before onViewCreated has found the views; with zero friends the
	 * empty-state view shows, otherwise the invited view.
	 */
	protected void checkFriendList(){
		if(mFriends.size()>0)
		{
			if(mInitialView!=null)
				mInitialView.setVisibility(View.GONE);
			if(mInvitedView!=null)
				mInvitedView.setVisibility(View.VISIBLE);
		}
		else
		{
			if(mInitialView!=null)
				mInitialView.setVisibility(View.VISIBLE);
			if(mInvitedView!=null)
				mInvitedView.setVisibility(View.GONE);
		}
	}
	
	protected abstract void startActivityForInvitingPeople(View view);
}

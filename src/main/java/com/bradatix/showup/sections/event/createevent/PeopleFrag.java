/*
 * Runs the invited-people tab of event creation. Tapping invite starts PeoplePicker with the
 * current friend ID list, and its result brings back an updated list and an app-request list. The
 * friend list is stored in the parent and the list view is rebuilt. resetInvitedList turns each
 * friend ID into a name, picture and app-user flag through the content provider.
 * PeopeleListAdapter draws each row, with its decoration chosen by the row's position.
 * onEditFinish pushes the current list to the parent.
 */
package com.bradatix.showup.sections.event.createevent;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;
import com.bradatix.showup.R;
import com.bradatix.showup.sections.event.AbstractPeopleFrag;
import com.bradatix.showup.sections.event.people.PeoplePicker;

import java.util.ArrayList;
import java.util.HashMap;

public class PeopleFrag extends AbstractPeopleFrag implements CreateEventFragAct.IEditFinishListener {

	private CreateEventFragAct mParent = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		
		mParent = (CreateEventFragAct) getActivity();
		// Registered under the key "People" so the parent can call onEditFinish on this tab.
		mParent.setEditFinishListener("People", this);
		
		super.onResume();
	}	
	
	@Override
	protected void startActivityForInvitingPeople(View v){
		
		Intent intent = new Intent();
		// The current mFriends list is sent as "FriendList", the same key the result is read back
		// from.
		intent.putExtra("FriendList", mFriends);
		intent.setClass(v.getContext(), PeoplePicker.class);
		
		startActivityForResult(intent , PEOPLE_ADD);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		
		if(resultCode == Activity.RESULT_OK){
			
			switch(requestCode){
				case PEOPLE_ADD:
				{

					// A recreated tab gets the result before onResume has set mParent.
					mParent = (CreateEventFragAct) getActivity();
					mFriends = data.getStringArrayListExtra("FriendList");
					// Stored on the parent directly, even when the extra is missing and the value
					// is null.
					mParent.appRequestList = data.getStringArrayListExtra("AppRequestList");
					
					// A missing friend list leaves both the parent and the visible list unchanged.
					if(mFriends != null){
						if(mParent!=null){
							mParent.setInvitedFriends(mFriends);
						}
						
						resetInvitedList();
						
					}
					
					break;				
				}
			}
		}		
	}
	
	/**
	 * Runs one provider query per friend ID, with the selection "_id=" plus the ID, and reads the
	 * first row; five friends means five queries. Each row becomes a map of name, picture and
	 * appUser.
	 */
	protected void resetInvitedList(){
		
			checkFriendList();
		
			ArrayList<HashMap<String, CharSequence>> listItem = new ArrayList<HashMap<String, CharSequence>>();
	  
			Uri uri = Uri.parse("content://com.bradatix.showup.provider/peoples");
		  
			ContentResolver cr = getActivity().getContentResolver();
		
			if(cr!=null){
				
				for(int i=0;i<mFriends.size();i++){
			
					Cursor c = cr.query(uri, null, "_id=" + mFriends.get(i), null, null);		
					// Assumes each ID matches a row; the columns are read from position 0.
					c.moveToPosition(0);

					HashMap<String, CharSequence> map = new HashMap<String, CharSequence>();
					map.put("name", c.getString(c.getColumnIndex("name")));
					
					map.put("picture", c.getString(c.getColumnIndex("picture")));
					
					map.put("appUser", c.getString(c.getColumnIndex("appuser")));
					c.close();
					
					listItem.add(map);

				}
				
				// The from/to mapping is passed to SimpleAdapter, but getView below inflates its
				// own layout and binds every field itself.
				PeopeleListAdapter listItemAdapter = new PeopeleListAdapter(getActivity(), listItem,R.layout.peoplelist_item
			        		   ,new String[]{"name", "picture"}
			        		   ,new int[]{R.id.invited_name,R.id.invited_icon}
			        		   );
			
				if(mInvitedListView != null){
					mInvitedListView.setAdapter(listItemAdapter); 
				}				
			}
	}
	
	@Override
	public void onEditFinish() {
		if(mParent!=null){
			mParent.setInvitedFriends(mFriends);
		}
	}	
	
	/**
	 * Keeps its own reference to the row maps so getView can read the picture, name and appUser
	 * values by position.
	 */
	private class PeopeleListAdapter extends SimpleAdapter
	{
		   private ArrayList<HashMap<String, CharSequence>> listItem;
		   	   
		   public PeopeleListAdapter(Context context,
		     ArrayList<HashMap<String, CharSequence>> listItem, int resource,
		     String[] from, int[] to)
		   {		    
		    super(context, listItem, resource, from, to);
		    this.listItem = listItem;	    
		   }
		   
		   @Override
		   public View getView(int position, View convertView, ViewGroup parent) {
			
			  View view = null;
			  
			  // Returns null for every row while mInflater is unset. Otherwise a new row is
			  // inflated on each call, and convertView is not reused.
			  if(mInflater != null){
			  
				  view = mInflater.inflate(R.layout.invited_peoplelist_item, parent, false);
				  SmartImageView image_invited_icon = (SmartImageView) view.findViewById(R.id.invited_icon);
				  
				  image_invited_icon.setImageUrl(listItem.get(position).get("picture").toString());
				  
				  TextView rsvp_hint = (TextView) view.findViewById(R.id.rsvp_hint);
				  TextView invited_name = (TextView) view.findViewById(R.id.invited_name);
				  invited_name.setText(listItem.get(position).get("name"));
				  
				  ImageView invited_app_user_icon = (ImageView)view.findViewById(R.id.invited_app_user_icon);
				  
				  // An appUser value of "0" hides the app-user badge; any other value shows it.
				  if(listItem.get(position).get("appUser").equals("0")){
					  invited_app_user_icon.setVisibility(View.GONE);
				  }
				  else{
					  invited_app_user_icon.setVisibility(View.VISIBLE);
				  }
				  
				  ViewGroup rsvp_view_group = (ViewGroup)view.findViewById(R.id.rsvp_viewgroup);
				  
				  //border view in 1st info row
				  LinearLayout rsvp_border  = (LinearLayout)view.findViewById(R.id.rsvp_border);
				  
				  //whole border view
				  LinearLayout rsvp_list_border = (LinearLayout)view.findViewById(R.id.rsvp_list_border);
				  
				  //shadow view at top of each list item
				  ImageView rsvp_list_shadow = (ImageView)view.findViewById(R.id.rsvp_list_shadow);
				  
			   	  //shadow view bottom last list item
			   	  ViewGroup rsvp_list_last = (ViewGroup)view.findViewById(R.id.rsvp_list_last);
				  
				  // The same count is built for every row, for example "3 " followed by the
				  // pending text for three friends. Only the first row keeps the hint visible.
				  String temp = 
				   new StringBuilder(String.valueOf(listItem.size())).
				   append(" ").append(getString(R.string.pending)).toString();
				  
				  rsvp_hint.setText(temp);
				  
				  // The first row keeps the RSVP header and border and hides only the top shadow.
				  // With one friend, that row never gets the bottom piece used for the last row.
				  if(position == 0){
					  
					  rsvp_list_shadow.setVisibility(View.GONE);
					  
				  }
				  else if(
						  position == (listItem.size()-1)
						  ){
				  	  
					  // For the last of several rows, the header and borders are hidden and the
					  // closing bottom piece is shown.
					  rsvp_view_group.setVisibility(View.GONE);
					  rsvp_border.setVisibility(View.GONE);
					  
					  rsvp_list_last.setVisibility(View.VISIBLE); //last
					  
					  rsvp_list_border.setVisibility(View.GONE); //both = gone no border
					  
				  }
				  else if (
						  position != (listItem.size()-1) 
						  ){
					  // Any middle row hides the header, the first-row border and the top shadow;
					  // for example, row 1 of 3 lands here.
					  rsvp_view_group.setVisibility(View.GONE);
					  rsvp_border.setVisibility(View.GONE);
				   
					  rsvp_list_shadow.setVisibility(View.GONE); //only top is gone
					  
				  }
				  
			  }
			   
			  return view;
		   }	   
		  }

}

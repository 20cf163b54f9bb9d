/*
 * Hosts the friend-selection screen: one hidden tab runs PeopleListAct, and the action bar carries
 * an Invite button with a count plus a collapsible search field. The launching intent supplies
 * FriendList and viewMode, and a copy of the list is kept as the original so changes can be
 * measured against it. The tab registers as IFriendListListener and shares the picker's list,
 * receiving search text and handing back its selection. Saving collects the selection, works out
 * which newly added friends are not app users, and returns both lists as the activity result.
 */
package com.bradatix.showup.sections.event.people;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.robo.RoboSherlockTabActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bradatix.showup.R;

import java.util.ArrayList;

import roboguice.inject.InjectResource;

public class PeoplePicker extends RoboSherlockTabActivity {
	private static final String TAG = "PeopleInputTabAct";
	/**
	 * Menu id of the Invite button; PeopleListAct looks it up to retitle, enable or disable it.
	 */
	public static final int SAVE_MENU_ITEM = 1;
	private static final int SEARCH_MENU_ITEM = 2;
	
	ArrayList<String> mFriendList = null;
	/**
	 * A snapshot of the list passed in, only read afterwards; it is used for view-mode counts, for
	 * locking rows and for spotting new invitees.
	 */
	ArrayList<String> mOldFriendList = null;
	/**
	 * Ids of newly chosen friends who are not app users; it is cleared and rebuilt on each save.
	 */
	ArrayList<String> appRequestList=new ArrayList<String>();
	IFriendListListener mFriendListListener = null;
	boolean mViewMode = false;
	EditText searchView = null;
	MenuItem searchMenuItem = null;
	@InjectResource(R.string.people_picker_page_title) String people_picker_page_title;
	/**
	 * Set at the end of onCreateOptionsMenu; any code that touches the Save item needs it to be
	 * non-null.
	 */
	Menu mMenu;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.ShowUpStyle);
	    super.onCreate(savedInstanceState);
	   
	     getSupportActionBar().setDisplayShowHomeEnabled(false);
	     getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	     getSupportActionBar().setHomeButtonEnabled(true);
	     getSupportActionBar().setTitle(people_picker_page_title);
	    Intent intent=getIntent();
	    // The FriendList extra is required, because copying a missing extra into mOldFriendList
	    // would throw.
	    mFriendList = intent.getStringArrayListExtra("FriendList");
	    mOldFriendList = new ArrayList<String>(mFriendList);
	    mViewMode = intent.getBooleanExtra("viewMode", false);
	    TabHost mTabHost = getTabHost();
	    LayoutInflater.from(this).inflate(R.layout.people_tab,
	    		mTabHost.getTabContentView(), true);
	    mTabHost.addTab(
	    		mTabHost
	    		.newTabSpec("People")
	    		.setIndicator("People")
	    		.setContent(new Intent(this, PeopleListAct.class)));
	    // With only one tab, the tab strip is hidden so the tab's activity fills the screen.
	    mTabHost.getTabWidget().setVisibility(View.GONE);
	    

	    getSupportActionBar().setDisplayOptions(   
	         ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP, R.drawable.button); 
	   
	   
	}
	
	/** This interface defines methods that we'll need to update friend list 
	 *  when the list fragment's content change. 
	 */
	public static interface IFriendListListener {
		public ArrayList<String> updateFriendList();
		public void searchName(String searchedname);
		public void searchDone();
	}
	
	public boolean isViewMode() {
		return this.mViewMode;
	}
	
	/**
	 * Besides registering the listener, this hands back the live mFriendList so the tab edits it
	 * in place.
	 */
	public ArrayList<String> setFriendListListener(IFriendListListener listener) {
		mFriendListListener = listener;
		return this.mFriendList;
	}
	
	/**
	 * <p>
	 * In this function, we create Invite as Actionbar menu button
	 * </p>
	 */
	@Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	    // The initial count is the list size, or 0 in view mode, where only new additions count.
	    // Save starts disabled until the selection differs from the original.
	    MenuItem bSave = menu.add(0, SAVE_MENU_ITEM, Menu.FIRST,
	    		getResources().getString(R.string.invite) + "(" + 
	    				((mFriendList == null || mViewMode) ? 
	    				0 : mFriendList.size()) + ")");
        bSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        bSave.setEnabled(false);
	  
	     
	 // Create View style
	        LayoutInflater inflater = (LayoutInflater) this.getSystemService(
	        		Context.LAYOUT_INFLATER_SERVICE);
	        View result = inflater.inflate(R.layout.collapsible_edittext_new, null);
	        searchView = (EditText)result.findViewById(R.id.search_people_edit_text);
	        final ImageView searchImageView = (ImageView)result.findViewById(R.id.search_people_imageview);
	        // Every edit re-queries the tab's list; the search icon shows only while the field is
	        // empty.
	        searchView.addTextChangedListener(new TextWatcher(){

				public void afterTextChanged(Editable edit) {
					if(edit.toString().equals("")){
						searchImageView.setVisibility(View.VISIBLE);
					}else{
						searchImageView.setVisibility(View.INVISIBLE);
					}
					mFriendListListener.searchName(edit.toString());
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					
				}
	        	
	        });
	        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
	        result.setLayoutParams(new ViewGroup.LayoutParams(
	    			ViewGroup.LayoutParams.MATCH_PARENT,
	    			ViewGroup.LayoutParams.WRAP_CONTENT)); 
	        result.setPadding(10, 0, 10, 5);
	        
	        
	        // Create search menu item
	        searchMenuItem = menu.add(Menu.NONE, SEARCH_MENU_ITEM, Menu.NONE, getResources().getText(R.string.search));
	        searchMenuItem
	    		.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {  			
	    			// Expanding hides Save and applies whatever text the field still holds;
	    			// collapsing shows Save again and restores the full list.
	    			public boolean onMenuItemActionExpand(
	    					MenuItem item) {
	    				mMenu.findItem(SAVE_MENU_ITEM).setVisible(false);
	    				mFriendListListener.searchName(""+searchView.getText().toString());
	    				return true;
	    			}
	    			
	    			public boolean onMenuItemActionCollapse(
	    					MenuItem item) {
	    				mMenu.findItem(SAVE_MENU_ITEM).setVisible(true);
	    				mFriendListListener.searchDone();
	    				return true;
	    			}
	    		})
	    	    .setIcon(R.drawable.ic_action_search)
	    		.setActionView(result)
	    		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	        
	    mMenu = menu;
	     
	    return true;
	  }
	
    /**
     * Rewrites the Invite title with the given count, for example Invite(4); it relies on mMenu
     * already being built.
     */
    public void updateMenuTitles(int peopleNum){
        MenuItem bedMenuItem = mMenu.findItem(SAVE_MENU_ITEM);
        bedMenuItem.setTitle(getResources().getString(R.string.invite)+"(" + peopleNum
                    + ")");                                   
    }  
    
	/**
	 * <p>
	 * In this function, we define actions for each action item of Actionbar.
	 * They are both called when user tap on buttons of actionbar those you see
	 * below/above title of event and when user tap on menu button.
	 * </p>
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == SAVE_MENU_ITEM){
			appRequestList.clear();
			Log.v("Kazaf","aaa:"+mOldFriendList.size()+" "+mFriendList.size());
			
			// Pulls the tab's current selection, which is normally the same list object already
			// held.
			if (mFriendListListener != null)
				mFriendList = mFriendListListener.updateFriendList();
			
			Uri people = Uri.parse("content://com.bradatix.showup.provider/peoples");
			ContentResolver cr = getContentResolver();
			
			// Runs one query per id. An id joins appRequestList only if its row exists with
			// appuser 0 and myfriend 1 and the id was not in the original list. For example,
			// original [a] and selection [a,b,c], where b is a friend who is not an app user and c
			// is an app user, gives [b].
			for(String id:mFriendList){
				Cursor c = cr.query(people, null,"_id=?", new String[] { id }, null);
				if(c.getCount()>=1){
					c.moveToFirst();
					int isAppuser = c.getInt(c.getColumnIndex("appuser"));
					int isFriend = c.getInt(c.getColumnIndex("myfriend"));
					Log.v("Kazaf","tets:"+mOldFriendList.size()+" "+mFriendList.size()+" "
					+!mOldFriendList.contains(id));
					if(isAppuser==0&&isFriend==1&&!mOldFriendList.contains(id)){
						appRequestList.add(id);
					}
				}
				c.close();
			}
			
			onFinish();
			return true;		
		}else if(item.getItemId() == SEARCH_MENU_ITEM){
			// Tapping search only drops focus from the field; expanding is handled by the expand
			// listener.
			searchView.clearFocus();
			return true;
		}else if(item.getItemId() == android.R.id.home){
			// Home leaves without setting a result.
			finish();
			return false;
		}else{
			return false;
		}
	}
	
	/**
	 * Returns the final selection and the derived invite list with RESULT_OK.
	 */
	private void onFinish() {
		Intent intent = new Intent();
		intent.putExtra("FriendList", mFriendList);
		intent.putExtra("AppRequestList", appRequestList);
		
		setResult(RESULT_OK, intent);
		finish();
	}
}

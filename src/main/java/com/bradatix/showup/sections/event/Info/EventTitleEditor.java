/*
 * Runs a screen that edits an event title and shares the description screen's layout. It fills the
 * field from the "title_edit" extra and returns "title_result" with RESULT_OK on Save. Save is
 * enabled only while the field holds text, and Home closes with no result.
 */
package com.bradatix.showup.sections.event.Info;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;
import com.bradatix.showup.R;
import com.bradatix.showup.RestrictedNavigationInterface;

import roboguice.inject.ContentView;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

@ContentView(R.layout.des_input)
public class EventTitleEditor extends RoboSherlockActivity implements RestrictedNavigationInterface{

	@InjectResource(R.string.title_editor_page_title) String title_editor_page_title;
    
    @InjectView(R.id.desDetail_edit) EditText titleedit;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.ShowUpStyle);
		super.onCreate(savedInstanceState);
	    getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(title_editor_page_title);
        
	    Bundle msg = this.getIntent().getExtras();
	    
	    if(titleedit!=null)
	    {
	    	// The title is filled in before the watcher is added, so the starting title leaves
	    	// Save disabled.
	    	titleedit.setText(msg.getString("title_edit"));
	    }
	    
	    titleedit.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s){}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {} 
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A recreated screen restores the text before the menu is built.
				if(mMenu != null) verifyIfNeedRestrictNavifation();
			}
			
		});
	}
	
	@Override
	public void onResume(){
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		super.onResume();
	}

    Menu mMenu;
    private static final int SAVE_MENU_ITEM = Menu.FIRST;
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		MenuItem bSave = menu.add(Menu.NONE, SAVE_MENU_ITEM, Menu.NONE, getResources().getText(R.string.save));
		bSave.setIcon(R.drawable.selector_ic_action_done);
		bSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Disabled at first, so the starting title cannot be saved until the text is edited.
        bSave.setEnabled(false);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		switch (item.getItemId()) {
        	case SAVE_MENU_ITEM: {
				Intent result=new Intent();
				
		        Bundle returnmsg = new Bundle();
		        
		        returnmsg.putString("title_result", titleedit.getText().toString());
				
		        result.putExtras(returnmsg);
		        
		        setResult(Activity.RESULT_OK,result);
		        finish(); 
        	} break;
        	// Finishing without setResult gives the caller RESULT_CANCELED.
        	case android.R.id.home: {
				finish(); 
        	} return false;

			default: return false;
        }

        return true;
    }
	
	@Override
	public void verifyIfNeedRestrictNavifation()
	{
    	// Empty text disables Save and any other text enables it. A single space counts as text,
    	// since nothing is trimmed.
    	if(titleedit.getText() == null || titleedit.getText().toString().equals("")){
    		restrictNavigation();
    	}else{
    		freeNavigation();
    	}
	}
	
	@Override
	public void restrictNavigation()
	{
		mMenu.findItem(SAVE_MENU_ITEM).setEnabled(false);
	}
	
	@Override
	public void freeNavigation()
	{
		mMenu.findItem(SAVE_MENU_ITEM).setEnabled(true);
	}
}

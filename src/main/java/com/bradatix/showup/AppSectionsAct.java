/*
 * Hosts four section activities in a TabHost whose tab strip is hidden, so users switch sections
 * through an overflow submenu in the action bar. On creation and on each new intent it checks the
 * default SharedPreferences for a pending push action and event id. If the EventInfo provider
 * holds that event, both entries are cleared and the matching event screen or chatroom is opened.
 * Another component can install an ActionStrategy to decide the menu's return value and to handle
 * items this class does not handle itself. A receiver registered in onResume closes the activity
 * when an APP_QUIT broadcast arrives.
 */
package com.bradatix.showup;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TabHost;

import com.actionbarsherlock.app.robo.RoboSherlockTabActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.bradatix.showup.sections.AboutSectionsChild;
import com.bradatix.showup.sections.EventSectionsChild;
import com.bradatix.showup.sections.GroupSectionsChild;
import com.bradatix.showup.sections.SettingSectionsChild;
import com.bradatix.showup.sections.event.viewevent.ViewEventFragAct;
import com.bradatix.showup.xmpp.XmppDemoChatroom;
import com.bradatix.showup.xmpp.XmppDemoProvider.EventInfoProvider.EventInfo;

import roboguice.inject.ContentView;

@ContentView(R.layout.main_menu_tab)
public class AppSectionsAct extends RoboSherlockTabActivity {
	SharedPreferences	mSharedPreferencesSettings = null;
	TabHost				mTabHost = null;
	/**
	 * Filled by InitTabContent with the activity running under the "Home" tab, cast to
	 * EventSectionsChild, the class of tab 0.
	 */
	EventSectionsChild	mShowUpMainAct = null;
	ActionStrategy 		mActionStrategy = null;
	private static final int SECTION_MENU_ITEM = 0;
	/**
	 * HOME and GROUP are consecutive, so onOptionsItemSelected can subtract HOME_MENU_ITEM to get
	 * the tab index.
	 */
	private static final int HOME_MENU_ITEM = 5;
	private static final int GROUP_MENU_ITEM = 6;
	private static final int ABOUT_MENU_ITEM = 7;
	private static final int SETTING_MENU_ITEM = 8;
	private static final int LOGOUT_MENU_ITEM = 9;
	/**
	 * Broadcast action that makes bcrIntenal finish this activity; it is public so other
	 * components can send it.
	 */
	public static final String APP_QUIT = "9";
	/**
	 * Preference keys for a pending push; both must hold a value for any screen to open.
	 */
	private static final String PUSH_ACTION = "push_action";
	private static final String PUSH_EVENTID = "push_eventid";
	String action = null;
    String eventid = null;


	/**
	 * Lets another screen decide what onCreateOptionsMenu returns and handle the items
	 * onOptionsItemSelected passes on; while it is null the superclass does both.
	 */
	public interface ActionStrategy {
		public boolean onCreateOptionsMenu(Menu menu);
		public boolean onOptionsItemSelected(MenuItem item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it is in place when the content view is
		// inflated.
		super.setTheme(com.bradatix.showup.R.style.ShowUpStyle);
		super.onCreate(savedInstanceState);

		mSharedPreferencesSettings = PreferenceManager.getDefaultSharedPreferences(AppSectionsAct.this);
		action = mSharedPreferencesSettings.getString(PUSH_ACTION, null);
		eventid = mSharedPreferencesSettings.getString(PUSH_EVENTID, null);


		InitTabContent();
        
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setCustomView(R.layout.actionbar_main);
        getSupportActionBar().setDisplayShowCustomEnabled(true);


		// Open the event screen requested by a pending push notification
		if(action != null && eventid != null){
            // Counts rows whose event_id equals eventid; only the count is used, so the title
            // column serves as a minimal projection.
            ContentResolver resolver = getContentResolver();
            Cursor c = resolver.query(EventInfo.CONTENT_URI,
                    new String[] { "title" },
                    String.format("%s = ?", "event_id"),
                    new String[] { eventid }, null);

            // The event must already be in the local provider; if it is not, the push entries stay
            // saved and are tried again on the next onCreate or onNewIntent.
            if(c.getCount() != 0){

                // The entries are cleared before launching so the same push does not reopen a
                // screen on a later visit.
                SharedPreferences.Editor editor = mSharedPreferencesSettings.edit();
                editor.putString(PUSH_EVENTID, null);
                editor.putString(PUSH_ACTION, null);
                editor.commit();

                // Polls, Info and People open ViewEventFragAct with the action so it can pick its
                // section. Chat opens the chatroom with the id under the key eventid rather than
                // event_id. Any other action clears the entries and opens nothing.
                if(action.equals("Polls") || action.equals("Info") || action.equals("People")){
                    Intent _intent = new Intent(AppSectionsAct.this, ViewEventFragAct.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("event_id", eventid);
                    bundle.putString("action", action);
                    _intent.putExtras(bundle);
                    startActivity(_intent);
                }else if(action.equals("Chat")){
                    Intent _intent = new Intent();
                    _intent.setClass(AppSectionsAct.this,XmppDemoChatroom.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("eventid", eventid);
                    bundle.putString("action", action);
                    _intent.putExtras(bundle);
                    startActivity(_intent);
                }

            }
            c.close();

        }

	}

    @Override
    protected void onNewIntent(Intent intent) {
        // Repeats the push check from onCreate when the activity is brought forward; only the
        // saved preferences are read, not the incoming intent.
        mSharedPreferencesSettings = PreferenceManager.getDefaultSharedPreferences(AppSectionsAct.this);
        action = mSharedPreferencesSettings.getString(PUSH_ACTION, null);
        eventid = mSharedPreferencesSettings.getString(PUSH_EVENTID, null);

        if(action != null && eventid != null){
            ContentResolver resolver = getContentResolver();
            Cursor c = resolver.query(EventInfo.CONTENT_URI,
                    new String[] { "title" },
                    String.format("%s = ?", "event_id"),
                    new String[] { eventid }, null);

            if(c.getCount() != 0){

                SharedPreferences.Editor editor = mSharedPreferencesSettings.edit();
                editor.putString(PUSH_EVENTID, null);
                editor.putString(PUSH_ACTION, null);
                editor.commit();

                if(action.equals("Polls") || action.equals("Info") || action.equals("People")){
                    Intent _intent = new Intent(AppSectionsAct.this, ViewEventFragAct.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("event_id", eventid);
                    bundle.putString("action", action);
                    _intent.putExtras(bundle);
                    startActivity(_intent);
                }else if(action.equals("Chat")){
                    Log.e("action", "Chat");
                    // Unlike the onCreate branch, this chat intent carries only the event id, not
                    // the action.
                    Intent _intent = new Intent();
                    _intent.setClass(AppSectionsAct.this,XmppDemoChatroom.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("eventid", eventid);
                    _intent.putExtras(bundle);
                    startActivity(_intent);
                }

            }
            c.close();

        }
    }



	public void setActionStrategy(ActionStrategy strategy) {
		mActionStrategy = strategy;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Overflow submenu holding Home, Group, About and Setting, always shown in the action bar.
		SubMenu sub = menu.addSubMenu(0, SECTION_MENU_ITEM, 2,getResources().getText(R.string.Menu));
		sub.setIcon(R.drawable.ic_action_overflow);
		sub.add(0, HOME_MENU_ITEM, Menu.NONE, tabstrings[0]);
		sub.add(0, GROUP_MENU_ITEM, Menu.NONE, tabstrings[1]);
		sub.add(0, ABOUT_MENU_ITEM, Menu.NONE,getResources().getText(R.string.About));
		sub.add(0, SETTING_MENU_ITEM, Menu.NONE,getResources().getText(R.string.Setting));
		sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);


		// The submenu is added before delegating, so it is in the menu whatever the strategy does;
		// the returned value decides whether the menu is shown.
		return mActionStrategy != null ? mActionStrategy.onCreateOptionsMenu(menu) : super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each item handled in the first three branches reports true; only the last branch takes
		// its result from the strategy or superclass.
		boolean result = true;

		if(item.getItemId() == SETTING_MENU_ITEM ){
			Intent intent = new Intent(AppSectionsAct.this, SettingSectionsChild.class);
			startActivity(intent);
		}
		else if(item.getItemId() == HOME_MENU_ITEM || item.getItemId() == GROUP_MENU_ITEM){
			// Example: GROUP_MENU_ITEM 6 minus HOME_MENU_ITEM 5 gives tab 1, GroupSectionsChild.
			mTabHost.setCurrentTab(item.getItemId() - HOME_MENU_ITEM);
		}
		else if(item.getItemId() == ABOUT_MENU_ITEM){
			Intent intent = new Intent(AppSectionsAct.this, AboutSectionsChild.class);
			startActivity(intent);
		}
		else {
			// The Up button finishes this activity and is still passed on to the strategy or
			// superclass afterwards.
			if (item.getItemId() == android.R.id.home) {

				finish();

			}
			result = mActionStrategy != null ? mActionStrategy.onOptionsItemSelected(item) : super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * tabstrings gives the tab tags and menu titles, tabspecs the indicator text and
	 * contentClasses the activity for each tab, all matched by index; the loop runs over tabspecs,
	 * so the other two must be at least as long.
	 */
	String []tabstrings = {"Home","Group","About","Setting"};
	String []tabspecs = {"Home","Group","About","Setting"};
	Class []contentClasses = {EventSectionsChild.class,GroupSectionsChild.class,AboutSectionsChild.class,SettingSectionsChild.class};

	private void InitTabContent() {
		mTabHost = getTabHost();

		if (mTabHost != null) {
			for (int i = 0; i < tabspecs.length; i++) {
				mTabHost.addTab(mTabHost.newTabSpec(tabstrings[i]).setIndicator(tabspecs[i]).setContent(
						new Intent(this, contentClasses[i])));
			}
			// With the strip hidden, tabs change only through setCurrentTab from the menu.
			mTabHost.getTabWidget().setVisibility(View.GONE);

			if (mShowUpMainAct == null) {
				// The tag "Home" is tabstrings[0], the tab whose content class is
				// EventSectionsChild.
				mShowUpMainAct = (EventSectionsChild) getLocalActivityManager().getActivity("Home");
			}
		}
	}

	@Override
	protected void onResume() {
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction(APP_QUIT);
		registerReceiver(bcrIntenal, intentfilter);
		super.onResume();
	}

	private BroadcastReceiver bcrIntenal = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Lets any part of the app close this screen by sending the APP_QUIT broadcast.
			if (intent.getAction().equals(APP_QUIT)) {
				AppSectionsAct.this.finish();
			}

		}
	};

	@Override
	protected void onDestroy() {
		unregisterReceiver(bcrIntenal);
		super.onDestroy();
	}
}

/*
 * Keeps one shared ViewEventResult that loadEvent fills from the local provider row and pushes to
 * every tab listener. A tab can register before or after a load, because setViewEventListener
 * replays the current result and loadEvent notifies every listener registered so far. Producer
 * broadcasts trigger reloads until onDestroy unregisters the receiver. The share action and the
 * app-request dialog read the same result. prepareTabView and the tap handler style the three tab
 * headers, and DeleteEventDBTask clears an event's rows in doInBackground.
 */
package com.bradatix.showup.sections.event.viewevent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradatix.showup.AbstractFragAct;
import com.bradatix.showup.R;
import com.bradatix.showup.ShowUpApplication;
import com.bradatix.showup.facebook.FacebookManager;
import com.bradatix.showup.sections.event.EventDetail;
import com.bradatix.showup.sections.event.EventProducerConsumerModel;
import com.bradatix.showup.sections.event.Info.EventInfo;
import com.bradatix.showup.sections.event.people.People;
import com.bradatix.showup.sections.event.poll.Poll;
import com.bradatix.showup.xmpp.XmppDemoProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import roboguice.inject.ContentView;

/**
 * One event with Info, People and Poll tabs. The event is read from its local row and handed to
 * every tab registered through setViewEventListener; it is read again whenever the producer
 * service broadcasts an update for this event. Extras: "event_id", and "action" (Info/People/Polls
 * in any case) naming the tab to open.
 */
@ContentView(R.layout.create_event_tab)
public class ViewEventFragAct extends AbstractFragAct {
	private static final String TAG = "ViewEventFragAct";
	public final static int SHARE_MENU_ITEM = Menu.FIRST;
	/**
	 * Index i of tabspecs goes with index i of contentClasses (Info with InfoFrag, People with
	 * PeopleFrag, Poll with PollFrag) and with tab position i in prepareTabView.
	 */
	String[] tabspecs = { "Info", "People", "Poll" };
	ArrayList<String> tabstrings = new ArrayList<String>();
	Class[] contentClasses = new Class[] { InfoFrag.class, PeopleFrag.class, PollFrag.class };
	/**
	 * This is the text color for unselected tabs, parsed in prepareTabView; it stays null if
	 * parsing fails, and the tap handler then leaves that text color unchanged.
	 */
	ColorStateList cl = null;

	/**
	 * Holds the latest event loaded by loadEvent; it is null until a row has been read, so every
	 * reader checks it first.
	 */
	ViewEventResult mViewEventResult = null;
	String venue = "";
	String time = "";
	ArrayList<String> appRequestList = null;

	private String mEventID = null;
	HashMap<String, IViewEventListener> mViewEventListener = new HashMap<String, IViewEventListener>();

	private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads only when the broadcast's event_id extra equals this screen's id; updates
			// for other events are ignored.
			if (mEventID.equals(intent.getStringExtra("event_id"))) {
				loadEvent();
			}
		}
	};

	public interface IViewEventListener {
		public void onGetViewEventFinish(ViewEventResult result);
	}

	/**
	 * A tab registers under its tab spec; a later registration for the same tab replaces the
	 * earlier one. The event already loaded is handed over at once.
	 */
	public void setViewEventListener(String tabspec, IViewEventListener listener) {
		mViewEventListener.put(tabspec, listener);
		if (mViewEventResult != null) {
			listener.onGetViewEventFinish(mViewEventResult);
		}
	}

	public String getEventID() {
		return mEventID;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The id is read and the event is loaded before super.onCreate, so the title step below
		// can use the loaded event.
		mEventID = getIntent().getStringExtra("event_id");
		loadEvent();
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// info is null when the row's info_json column is null, hence the second check.
		if (mViewEventResult != null && mViewEventResult.event_detail.info != null) {
			getSupportActionBar().setTitle(mViewEventResult.event_detail.info.title);
		}

		// People selects position 1 and Polls selects position 2, ignoring case; any other value,
		// including null or Info, leaves the current tab unchanged.
		String action = getIntent().getStringExtra("action");
		if ("People".equalsIgnoreCase(action)) {
			mTabHost.setCurrentTab(1);
		} else if ("Polls".equalsIgnoreCase(action)) {
			mTabHost.setCurrentTab(2);
		}
		registerReceiver(mUpdateReceiver, new IntentFilter(EventProducerConsumerModel.EventProducerUpdate));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mUpdateReceiver);
		super.onDestroy();
	}

	/**
	 * Reads info_json, people_json and poll_json of this event's row and hands the result to every
	 * registered tab. Nothing happens when the row is gone.
	 */
	private void loadEvent() {
		Cursor c = getContentResolver().query(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI,
				new String[] { "info_json", "people_json", "poll_json" },
				String.format("%s = ?", "event_id"), new String[] { mEventID }, null);
		// With a null cursor, listeners are not called and the previous result stays.
		if (c == null)
			return;
		try {
			// Returning here still runs the finally block, so the cursor is closed when the event
			// has no row.
			if (!c.moveToFirst())
				return;
			Gson gson = new Gson();
			// Each JSON column is parsed only when present. A null info_json gives a null info,
			// while null people or poll columns become empty lists below, so tabs always get lists
			// but must handle a missing info.
			EventInfo info = c.getString(0) == null ? null : gson.fromJson(c.getString(0), EventInfo.class);
			List<People> people = c.getString(1) == null ? null
					: (List<People>) gson.fromJson(c.getString(1), new TypeToken<List<People>>() {}.getType());
			List<Poll> polls = c.getString(2) == null ? null
					: (List<Poll>) gson.fromJson(c.getString(2), new TypeToken<List<Poll>>() {}.getType());
			// EventDetail takes polls before people, the opposite of the column order.
			EventDetail detail = new EventDetail(info,
					polls == null ? new ArrayList<Poll>() : polls,
					people == null ? new ArrayList<People>() : people);
			detail.event_id = mEventID;
			ViewEventResult result = new ViewEventResult();
			result.event_id = mEventID;
			result.event_detail = detail;
			// The result is replaced only after all three columns have parsed, so a failed parse
			// leaves the earlier result in place.
			mViewEventResult = result;
		} catch (Exception e) {
			// Any parse failure is logged at verbose level, and the method returns before
			// notifying listeners.
			Log.v(TAG, "loadEvent fail " + e);
			return;
		} finally {
			c.close();
		}
		// This is reached only when the try block finished without returning; every registered tab
		// gets the new result, in HashMap order, after the cursor is closed.
		for (IViewEventListener l : mViewEventListener.values()) {
			l.onGetViewEventFinish(mViewEventResult);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result also goes to the FacebookManager singleton, after the superclass
		// has handled it.
		FacebookManager.getIntance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, SHARE_MENU_ITEM, 0, getResources().getText(R.string.share))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == SHARE_MENU_ITEM) {
			// Sharing needs the loaded info for its image URL and title; without it the tap is
			// still reported as handled, but nothing is shared.
			if (mViewEventResult != null && mViewEventResult.event_detail.info != null) {
				EventInfo info = mViewEventResult.event_detail.info;
				FacebookManager.getIntance().share(this, this, info.image_url, info.title, time, venue);
			}
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return false;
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
		try {
			// The selector is re-parsed for each tab header; a failure is swallowed, and cl keeps
			// its last value, which is null if no parse has succeeded.
			XmlResourceParser xpp = getResources().getXml(R.color.selector_text_e55200);
			cl = ColorStateList.createFromXml(getResources(), xpp);
		} catch (Exception e) {}

		View view = LayoutInflater.from(context).inflate(R.layout.tab_create, null);
		// Each call appends one header, so an index in mTabViews matches the order in which the
		// headers were prepared; the tap handler uses that order.
		mTabViews.add(view);
		TextView tv = (TextView) view.findViewById(R.id.tab_text);
		ImageView leftborder = (ImageView) (view.findViewById(R.id.tab_divder_left));
		ImageView rightborder = (ImageView) (view.findViewById(R.id.tab_divder_right));
		// The first header hides its left divider and the last hides its right one, so dividers
		// appear only between tabs; position 1 keeps both.
		if (tabPosition == 0) {
			tv.setText(getResources().getText(R.string.info));
			leftborder.setVisibility(View.GONE);
		} else if (tabPosition == 1) {
			tv.setText(getResources().getText(R.string.people));
		} else if (tabPosition == 2) {
			tv.setText(getResources().getText(R.string.poll));
			rightborder.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	protected void whatTheFuckINeedToDoForLayoutWhenTap(int position) {
		// The selected header gets the highlight color on both its underline bar and its text;
		// every other header gets a white bar and the colors from cl, if cl was parsed.
		for (int i = 0; i < mTabViews.size(); i++) {
			View v = mTabViews.get(i);
			TextView tv = (TextView) v.findViewById(R.id.tab_text);
			ViewGroup bottom_thicker = (ViewGroup) (v.findViewById(R.id.tab_bottom_thicker));
			if (position == i) {
				bottom_thicker.setBackgroundColor(0xffe55200);
				tv.setTextColor(0xffe55200);
			} else {
				bottom_thicker.setBackgroundColor(0xffffffff);
				if (cl != null)
					tv.setTextColor(cl);
			}
		}
	}

	/**
	 * The Facebook app-request prompt opened by showDialog(0) after inviting people who do not use
	 * the app yet.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// The id argument is not checked, so every requested dialog id gets this same prompt.
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(getResources().getString(R.string.APP_REQUEST_ALERT_TITLE));
		ab.setMessage(getResources().getString(R.string.APP_REQUEST_ALERT_MSG));
		ab.setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int choice) {
				// Uses an empty title when no event or info has been loaded; the request's
				// completion callback ignores its error flag.
				String title = mViewEventResult == null || mViewEventResult.event_detail.info == null ? ""
						: mViewEventResult.event_detail.info.title;
				FacebookManager.getIntance().appRequest(ViewEventFragAct.this, appRequestList, title,
						new FacebookManager.IAppRequestListener() {
							@Override
							public void onAppRequestDone(boolean error) {
							}
						});
			}
		});
		ab.setNegativeButton(getResources().getString(R.string.NO), null);
		return ab.create();
	}

	/**
	 * Deletes every local row of one event: the event itself, its chat messages, its queued
	 * refreshes and its notifications. Static, so screens other than this one can use it.
	 */
	public static class DeleteEventDBTask extends AsyncTask<Void, Void, Void> {
		String mEventId;

		public DeleteEventDBTask(String eventId) {
			mEventId = eventId;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Uses the application's resolver, so the task keeps no reference to an activity.
			ContentResolver resolver = ShowUpApplication.getInstance().getContentResolver();
			String[] args = new String[] { mEventId };
			// These are four separate deletes with the same event_id argument and no transaction,
			// so an exception in one skips the deletes after it; an id with no rows deletes
			// nothing.
			resolver.delete(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI, "event_id = ?", args);
			resolver.delete(XmppDemoProvider.ChatMessageProvider.ChatMessage.CONTENT_URI, "event_id = ?", args);
			resolver.delete(XmppDemoProvider.UpdateWaitingProvider.UpdateWaiting.CONTENT_URI, "event_id = ?", args);
			resolver.delete(XmppDemoProvider.NotificationProvider.Notification.CONTENT_URI, "event_id = ?", args);
			return null;
		}
	}
}

/*
 * Lists the rows of the XMPP log content provider, one row per entry showing its message and
 * creation time. onCreate sets the theme, turns the action bar home item into a back control that
 * finishes the activity, then builds the list through resetEventList. Each reset closes the
 * previous adapter's cursor, queries the provider again and installs a fresh adapter over the new
 * cursor. The activity owns the current cursor, and onDestroy closes it.
 */
package com.bradatix.showup.xmpp;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;
import com.bradatix.showup.R;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * The injected layout must contain the eventlist ListView that mEventlist is bound to.
 */
@ContentView(R.layout.event_search)
public class XmppLogActivity extends RoboSherlockActivity {

	/**
	 * Binds both columns itself in getView, reading straight from the cursor it was built with
	 * rather than going through the base class's column-to-view binding.
	 */
	public class EventListCursorAdapter extends SimpleCursorAdapter {

		/**
		 * The cursor handed to the constructor; getView positions it for every row it builds.
		 */
		Cursor c;
		Context context;

		public EventListCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			this.c = c;
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Uses the enclosing activity's inflater, which works because this is a non-static
			// inner class.
			LayoutInflater inflater = getLayoutInflater();

			View row;

			// A recycled row from the ListView is reused as is, so only the two text fields are
			// rewritten below.
			if (convertView == null) {
				row = inflater.inflate(R.layout.xmpplog_item, null);
			} else
				row = convertView;

			// The single shared cursor is moved to the requested row before reading, and the
			// column indexes are looked up by name on each call.
			c.moveToPosition(position);

			TextView eventtitle = (TextView) row.findViewById(R.id.xmppLogMsg);
			eventtitle.setText(c.getString(c.getColumnIndex("message")));

			TextView eventdate = (TextView) row.findViewById(R.id.xmppLogTime);
			eventdate.setText(c.getString(c.getColumnIndex("created_at")));

			return row;
		}
	}

	@InjectView(R.id.eventlist)
	ListView mEventlist;

	String searchText = null;
	EditText searchView = null;

	EventListCursorAdapter mEventListCursorAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Set before super.onCreate so the theme is in place when the content view is created
		// there.
		this.setTheme(R.style.ShowUpStyle);

		super.onCreate(savedInstanceState);

		// Hides the app icon and shows an up affordance titled "Back"; pressing it reaches the
		// android.R.id.home case in onOptionsItemSelected.
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle("Back");

		initEvenList();
	}

	/**
	 * Adds no items but returns true, so an options menu is still allowed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Only the home item is acted on, by finishing the activity; the method returns false for
	 * every item, including home.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}

		return false;
	}

	private void initEvenList() {
		resetEventList();
	}

	/**
	 * Can be called again to reload the log; each call replaces the adapter and its cursor.
	 */
	public void resetEventList() {
		
		ContentResolver cr = getContentResolver();
		// A reset replaces the adapter, so the cursor it held is closed.
		if (mEventListCursorAdapter != null) {
			mEventListCursorAdapter.getCursor().close();
		}
		
		// Null projection, selection and sort order request every column and every row in the
		// provider's default order.
		Cursor c = cr.query(XmppDemoProvider.XmppLogProvider.XmppLog.CONTENT_URI, null, null, null, null);

		// This mapping from "message" to eventtitle is only used by the base adapter; the
		// overridden getView fills the row by itself.
		String[] columns = new String[] { "message" };
		int[] to = new int[] { R.id.eventtitle };
		mEventListCursorAdapter = new EventListCursorAdapter(this, R.layout.eventlist_item, c, columns, to);

		// The adapter is attached only when the injected list view is present; otherwise it is
		// created but not shown.
		if (mEventlist != null) {
			mEventlist.setAdapter(mEventListCursorAdapter);
		}

		// Registers the cursor for change notifications on the log URI, so changes the provider
		// signals there reach this cursor.
		c.setNotificationUri(cr, XmppDemoProvider.XmppLogProvider.XmppLog.CONTENT_URI);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Relies on onCreate having created the adapter through resetEventList; closes whichever
		// cursor the latest reset left in place.
		mEventListCursorAdapter.getCursor().close();
	}
}

/*
 * Lists every event row of the local event provider by its title column and, when a row is tapped,
 * opens XmppDemoChatroom for that event.
 */
package com.bradatix.showup.xmpp;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * Test screen listing the events kept on this device; a row opens that event's chat room.
 */
public class XmppDemoEventList extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The query has no projection, selection or sort order, so it returns all columns of all
		// rows in the provider's default order; the adapter gets the cursor.
		Cursor c = getContentResolver().query(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI, null, null, null, null);
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, c,
				new String[] { "title" }, new int[] { android.R.id.text1 }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Cursor c = (Cursor) getListAdapter().getItem(position);
		Intent intent = new Intent(this, XmppDemoChatroom.class);
		// getItem returns the adapter's cursor moved to the tapped row; that row's event_id is
		// passed under the extra key eventid.
		intent.putExtra("eventid", c.getString(c.getColumnIndex("event_id")));
		startActivity(intent);
	}
}

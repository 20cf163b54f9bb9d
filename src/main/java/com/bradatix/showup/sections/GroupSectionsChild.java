/*
 * Lists saved groups from the group content provider and lets the user add or edit one through
 * GroupCreateAct. Both paths use startActivityForResult. onActivityResult then writes the group
 * name to the group table and one group-map row per friend id. The list cursor is managed by the
 * activity and watches the group URI, and the adapter's row click loads a group's member ids
 * before opening the editor.
 */
package com.bradatix.showup.sections;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bradatix.showup.R;
import com.bradatix.showup.sections.event.people.PeopleProvider;
import com.bradatix.showup.sections.group.GroupCreateAct;

import java.util.ArrayList;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.group)
public class GroupSectionsChild extends AbstractSectionsChildAct {

  /**
   * Constants
   */
  private final static int GROUP_ADD = 1;
  /**
   * GROUP_ADD and GROUP_EDIT are request codes matched in onActivityResult; ADD_MENU_ITEM is a
   * menu id, so sharing value 1 with GROUP_ADD does not clash.
   */
  private final static int GROUP_EDIT = 2;
  private final static int ADD_MENU_ITEM = 1;
  private final static String TAG = "GroupSectionsChild";

  /**
   * Injected by RoboGuice from R.layout.group before onCreate's body runs, so resetGroupList can
   * use it.
   */
  @InjectView(R.id.groupList)
  ListView mGroupList;

  /**
   * Passes the back press on to the parent tab activity
   */
  @Override
  public void onBackPressed() {
    // Back is forwarded to the hosting tab activity instead of closing only this child.
    getParent().onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs after super.onCreate so the injected list view and the parent reference already exist.
    resetGroupList();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    ArrayList<String> friends;
    String groupName;

    // Cancelled results are ignored; for RESULT_OK the returned intent is read without a null
    // check.
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
      case GROUP_ADD:
        friends = data.getStringArrayListExtra("FriendList");
        groupName = data.getStringExtra("GroupName");
        ContentValues values = new ContentValues();
        values.put("group_name", groupName);
        // The last path segment of the returned URI is used as the new group's id, e.g.
        // ".../group/7" gives "7", so the provider must return a non-null row URI.
        Uri insert = getContentResolver().insert(PeopleProvider.GroupProvider.Group.CONTENT_URI, values);
        String group_id = insert.getLastPathSegment();
        // With a null friend list, only the group row is created.
        if (friends != null) {
          for (int i = 0; i < friends.size(); i++) {
            ContentValues tempvalues = new ContentValues();
            tempvalues.put("group_id", group_id);
            tempvalues.put("people_id", friends.get(i));
            getContentResolver().insert(PeopleProvider.GroupMapProvider.GroupMap.CONTENT_URI, tempvalues);
          }
        }
        break;
      case GROUP_EDIT:
        ArrayList<String> editfriends = data.getStringArrayListExtra("FriendList");
        String editgroupName = data.getStringExtra("GroupName");
        String editgroupID = data.getStringExtra("GroupID");

        ContentValues editvalues = new ContentValues();
        editvalues.put("group_name", editgroupName);
        // The id is concatenated into the selection, so editgroupID must be the plain numeric _id
        // passed in by the adapter's click handler.
        getContentResolver().update(PeopleProvider.GroupProvider.Group.CONTENT_URI, editvalues,
            "_id = " + editgroupID, null);

        // Membership is replaced, not merged: every old map row is deleted before the current list
        // is inserted, so removed friends disappear and inserted rows are not wiped.
        getContentResolver().delete(PeopleProvider.GroupMapProvider.GroupMap.CONTENT_URI,
            "group_id = " + editgroupID, null);
        if (editfriends != null) {
          for (int i = 0; i < editfriends.size(); i++) {
            ContentValues tempvalues = new ContentValues();
            tempvalues.put("group_id", editgroupID);
            tempvalues.put("people_id", editfriends.get(i));
            getContentResolver().insert(PeopleProvider.GroupMapProvider.GroupMap.CONTENT_URI, tempvalues);
          }
        }

        break;
      }
    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(0, ADD_MENU_ITEM, 0, "Add").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean rv = true;
    // Only the Add item is handled; other ids return false so the parent or the framework can
    // process them.
    if (item.getItemId() == ADD_MENU_ITEM) {
      Intent intent = new Intent();
      intent.setClass(GroupSectionsChild.this, GroupCreateAct.class);
      startActivityForResult(intent, GROUP_ADD);
    } else {
      rv = false;
    }
    return rv;
  }

  private void resetGroupList() {

    // Set adapter for ListView
    Uri uri = PeopleProvider.GroupProvider.Group.CONTENT_URI;
    ContentResolver contentresolver = getApplicationContext().getContentResolver();
    // Queries every group row with all columns and default order.
    Cursor c = contentresolver.query(uri, null, null, null, null);
    // The managed cursor is tied to this activity's lifecycle.
    startManagingCursor(c);
    String[] from = new String[] { "group_name" };
    int[] to = new int[] { R.id.groupName };
    GroupCursorAdapter mGroupCursorAdapter = new GroupCursorAdapter(this, R.layout.grouplist_item, c, from, to);
    // Set the adapter to the ListView in the layout file
    mGroupList.setAdapter(mGroupCursorAdapter);
    // Registers the cursor for change notifications on the group URI, which the adapter observes
    // to refresh the list after inserts or updates.
    c.setNotificationUri(contentresolver, uri);
  }

  /**
   * Keeps its own reference to the cursor passed in and does the row binding itself in getView,
   * including the click handler.
   */
  public class GroupCursorAdapter extends SimpleCursorAdapter {
    Context context;
    String[] from;
    int[] to;
    Cursor c;

    public GroupCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
      super(context, layout, c, from, to);
      this.c = c;
      this.context = context;
      this.from = from;
      this.to = to;
    }

    @Override
    protected void onContentChanged() {
      super.onContentChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      // Recycled rows are reused, and the listener is replaced on every bind, so the click always
      // uses the current position.
      if (convertView == null) {
        convertView = View.inflate(context, R.layout.grouplist_item, null);
      }
      View row = convertView;
      // The cursor is shared by all rows, so it is positioned before reading this row's name.
      c.moveToPosition(position);
      TextView name = (TextView) row.findViewById(R.id.groupName);

      name.setText(c.getString(c.getColumnIndex("group_name")));
      convertView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Repositioned on click because binding other rows may have moved the shared cursor
          // since this row was drawn.
          c.moveToPosition(position);
          String groupID = c.getString(c.getColumnIndex("_id"));
          Uri uri = PeopleProvider.GroupMapProvider.GroupMap.CONTENT_URI;
          ContentResolver contentresolver = getApplicationContext().getContentResolver();
          // Collects the people_id of every map row for this group, giving the current member list
          // for the editor.
          Cursor cursor =
              contentresolver.query(uri, null, "group_id=" + groupID, null, null);
          ArrayList<String> friends = new ArrayList<String>();
          while (cursor.moveToNext()) {
            String fb_id = cursor.getString(cursor.getColumnIndex("people_id"));
            friends.add(fb_id);
          }
          cursor.close();
          Intent intent = new Intent();
          // Uses the same extra keys ("GroupID", "GroupName", "FriendList") that onActivityResult
          // reads back for GROUP_EDIT.
          intent.putExtra("GroupID", groupID);
          intent.putExtra("GroupName", c.getString(c.getColumnIndex("group_name")));
          intent.putExtra("FriendList", friends);
          intent.setClass(GroupSectionsChild.this, GroupCreateAct.class);
          startActivityForResult(intent, GROUP_EDIT);
        }
      });
      return row;
    }

  }

}

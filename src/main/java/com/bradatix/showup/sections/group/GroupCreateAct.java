/*
 * Lets the user name a group and tick friends from the people content provider, then hands the
 * name, the ticked IDs and the group ID back to the caller as the activity result. onCreate reads
 * the starting values from the launching Intent and calls resetFriendList, which queries friends
 * and attaches PeopleCursorAdapter. The adapter toggles row IDs in a selection list, and the SAVE
 * menu item reads that list back through getSelection.
 */
package com.bradatix.showup.sections.group;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;
import com.bradatix.showup.R;
import com.zensis.widget.AdvancedImageView;

import java.util.ArrayList;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.create_group)
public class GroupCreateAct extends RoboSherlockActivity {
    private static final String TAG = "GroupCreateAct";

    @InjectView(R.id.groupName)
    EditText mGroupName;
    @InjectView(R.id.peopleList)
    ListView mPeopleList;

    private static final int SAVE_MENU_ITEM = Menu.FIRST;

    /**
     * Same list object the adapter mutates in place when checkboxes are clicked.
     */
    ArrayList<String> mFriendList = null;
    PeopleCursorAdapter mPeopleCursorAdapter = null;
    /**
     * Stays empty for a new group and is returned unchanged on save, so the caller can tell a new
     * group from an edited one.
     */
    String mGroupID = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the theme applies to the layout set up there; the injected
        // views are used only after that call.
        setTheme(R.style.ShowUpStyle);

        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("");

        Intent i = getIntent();
        mFriendList = i.getStringArrayListExtra("FriendList");
        String strGroupName = i.getStringExtra("GroupName");
        if (strGroupName != null) mGroupName.setText(strGroupName);
        String strGroupID = i.getStringExtra("GroupID");
        if (strGroupID != null) mGroupID = strGroupID;

        // Starts from the caller's ID list, so friends already in the group show as checked.
        resetFriendList(mFriendList);
    }

    @Override
    public void onResume() {
        // Keeps the keyboard from opening on the name field each time the screen appears.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        super.onResume();
    }

    /*
     * Menu operation related
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, SAVE_MENU_ITEM, Menu.NONE, "SAVE").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Returns the current selection, group name and ID with RESULT_OK; the caller reads
            // the same three extra keys it passed in.
            case SAVE_MENU_ITEM:
                Intent i = new Intent();
                i.putExtra("FriendList", mPeopleCursorAdapter.getSelection());
                i.putExtra("GroupName", mGroupName.getText().toString());
                i.putExtra("GroupID", mGroupID);
                setResult(RESULT_OK, i);
                finish();
                break;
            // Up closes without setResult, so the caller gets a cancelled result and no changes.
            case android.R.id.home:
                finish();
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Only the first call builds the adapter; later calls keep the existing adapter and its
     * selection, and ignore the given list.
     */
    public void resetFriendList(ArrayList<String> _selection) {
        Uri uri = Uri.parse("content://com.bradatix.showup.provider/peoples");
        ContentResolver cr = getApplicationContext().getContentResolver();
        // Only rows with myfriend=1 are listed.
        Cursor c = cr.query(uri, null, "myfriend=1", null, null);
        // The activity requeries and closes this cursor with its own lifecycle.
        startManagingCursor(c);

        String[] from = {"name", "picture"};
        int[] to = {R.id.people_list_name, R.id.people_list_icon};

        if (mPeopleCursorAdapter == null) {
            mPeopleCursorAdapter = new PeopleCursorAdapter(this, R.layout.peoplelist_item, c, from, to, _selection);
        }

        if (mPeopleList != null)
            mPeopleList.setAdapter(mPeopleCursorAdapter);

        // Registered so changes under the peoples URI notify the cursor and refresh the list.
        c.setNotificationUri(cr, uri);
    }

    /**
     * Binds rows by hand: name text, picture loaded from a URL, and a checkbox mirroring whether
     * the row's _id is in the selection list.
     */
    public class PeopleCursorAdapter extends SimpleCursorAdapter {
        private ArrayList<String> selection = null;
        Context context;
        String from[];
        int to[];
        Cursor c;

        public PeopleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, ArrayList<String> _selection) {
            super(context, layout, c, from, to);
            this.c = c;
            this.context = context;
            this.from = from;
            this.to = to;
            selection = _selection;
        }

        /**
         * Returns null if no row was ever drawn and no list was passed in.
         */
        public ArrayList<String> getSelection() {
            return selection;
        }

        protected void onContentChanged() {
            super.onContentChanged();
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // Created lazily so clicks work when the caller passed no FriendList.
            if(selection == null) {
                selection = new ArrayList<String>();
            }

            View row = convertView;
            if (row == null) {
                row = View.inflate(context, R.layout.peoplelist_item, null);
            }

            // The shared cursor is positioned per row, since other getView calls move it.
            c.moveToPosition(position);

            TextView fid = (TextView) row.findViewById(to[0]);
            fid.setText(c.getString(c.getColumnIndex(from[0])));

            AdvancedImageView picture = (AdvancedImageView) row.findViewById(to[1]);
            picture.setImageHttpUrl(c.getString(c.getColumnIndex(from[1])));

            CheckBox cb = (CheckBox) row.findViewById(R.id.people_list_select);
            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Repositions the shared cursor at click time, because it has moved since the
                    // row was bound.
                    c.moveToPosition(position);
                    // Toggles membership: an ID already present is removed, otherwise added, so
                    // the list holds no duplicates.
                    int find = selection.indexOf(c.getString(c.getColumnIndex("_id")));
                    if(find != -1) selection.remove(find);
                    else selection.add(c.getString(c.getColumnIndex("_id")));

                }
            });

            // Set on every bind because recycled rows keep the previous row's checked state.
            if(selection.indexOf(c.getString(c.getColumnIndex("_id"))) != -1)
                cb.setChecked(true);
            else cb.setChecked(false);

            return row;
        }
    }
}

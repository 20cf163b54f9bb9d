/*
 * Lists the user's friends from the peoples content provider in a pull-to-refresh list and lets
 * the user tick up to 19 of them. It runs as the single tab inside PeoplePicker. On create it
 * reads view mode from the parent picker and registers itself as that picker's listener. The
 * friend list the picker hands back becomes the adapter's selection, so ticking a row edits the
 * picker's list directly. Search text from the picker arrives through searchName and searchDone,
 * which swap the adapter's cursor. Each toggle updates the picker's Invite count and enables Save
 * only when the selection differs from the picker's original list.
 */
package com.bradatix.showup.sections.event.people;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bradatix.showup.R;
import com.bradatix.showup.RestrictedNavigationInterface;
import com.bradatix.showup.facebook.FriendUpdateService;
import com.zensis.widget.AdvancedImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import roboguice.activity.RoboActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.peoplelist)
public class PeopleListAct extends RoboActivity implements
		PeoplePicker.IFriendListListener, RestrictedNavigationInterface {

	/**
	 * Binds each provider row to a name, a picture URL, an app-user icon and a selection checkbox,
	 * and keeps the ids of ticked rows in selection; c is kept in step with the adapter's cursor
	 * through setCursor.
	 */
	public class PeopleCursorAdapter extends SimpleCursorAdapter {
		Cursor c;
		Context context;
		int[] to;
		String[] from;
		/**
		 * Holds the _id values of ticked rows. It may start null, in which case getView creates
		 * it, and the click handler caps its size at PEOPLE_LIMIT.
		 */
		private ArrayList<String> selection = null;

		public PeopleCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, ArrayList<String> initialSelection) {
			super(context, layout, c, from, to);
			this.c = c;
			this.context = context;
			this.from = from;
			this.to = to;
			this.selection = initialSelection;
		}

		/**
		 * Swaps the cursor through changeCursor, which also closes the previous cursor, and points
		 * c at the new one because getView reads from c.
		 */
		public void setCursor(Cursor c) {
			super.changeCursor(c);
			this.c = c;
		}

		public ArrayList<String> getSelection() {
			return selection;
		}

		@Override
		protected void onContentChanged() {

			super.onContentChanged();
		}

		/**
		 * Reuses convertView when one is given, then moves the shared cursor to this row before
		 * reading any column; an appuser value of "0" hides the app-user icon.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			if (selection == null)
				selection = new ArrayList<String>();
			View row = convertView;

			if (row == null) {
				row = View.inflate(context, R.layout.peoplelist_item, null);
			}

			c.moveToPosition(position);
			TextView name = (TextView) row.findViewById(to[0]);
			name.setText(c.getString(c.getColumnIndex(from[0])));

			AdvancedImageView image = (AdvancedImageView) row
					.findViewById(to[1]);
			image.setImageHttpUrl(c.getString(c.getColumnIndex(from[1])));

			ImageView appUserIcon = (ImageView) row
					.findViewById(R.id.people_app_user_icon);

			if (c.getString(c.getColumnIndex("appuser")).equals("0")) {
				appUserIcon.setVisibility(View.GONE);
			} else {
				appUserIcon.setVisibility(View.VISIBLE);
			}

			final CheckBox select = (CheckBox) row
					.findViewById(R.id.people_list_select);
			// The listener moves the cursor back to this row on click, because binding other rows
			// moves the shared cursor after this view was bound. For example, with 19 ids already
			// selected, ticking a new row shows the limit dialog and unchecks the box, and the
			// selection stays unchanged.
			select.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					c.moveToPosition(position);
					String fbid = c.getString(c.getColumnIndex("_id"));
					int index = selection.indexOf(fbid);

					if (index != -1) {
						selection.remove(index);
					} else {
						if (selection.size() < PEOPLE_LIMIT) {
							selection.add(fbid);
						} else {
							showDialog(PEOPLE_LIMIT_EXCEED_DIALOG);
							select.setChecked(false);
						}
					}
					// In view mode the title counts only newly added people: with 3 original
					// friends and 5 selected, it shows Invite(2).
					if (mViewMode)
						mPicker.updateMenuTitles(selection.size()
								- mPicker.mOldFriendList.size());
					else
						mPicker.updateMenuTitles(selection.size());
					verifyIfNeedRestrictNavifation();
				}
			});

			// A row tap is passed to the checkbox only when the checkbox is enabled, so rows
			// locked in view mode stay locked.
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (select.isEnabled()) {
						select.performClick();
					}
				}
			});

			// The checkbox state is rebuilt from selection on every bind, because recycled rows
			// carry the previous row's state. In view mode, people already in the original list
			// appear ticked and disabled, so they cannot be removed.
			String fbid = c.getString(c.getColumnIndex("_id"));
			if (selection.indexOf(fbid) != -1) {
				if (mViewMode && mPicker.mOldFriendList.indexOf(fbid) != -1) {
					select.setEnabled(false);
				} else {
					select.setEnabled(true);
				}
				select.setChecked(true);
			} else {
				if (mViewMode)
					select.setEnabled(true);
				select.setChecked(false);
			}
			return row;
		}
	}

	PeopleCursorAdapter mPeopleCursorAdapter = null;
	private static final String TAG = "PeopleListAct";
	@InjectView(R.id.peopleList)
	PullToRefreshListView mPeopleList;
	boolean mViewMode = false;
	PeoplePicker mPicker;
	/**
	 * Caps the selection: a new id is added only while the size is below 19.
	 */
	private static final int PEOPLE_LIMIT = 19;
	private static final int PEOPLE_LIMIT_EXCEED_DIALOG = 1;

	/**
	 * Waits about two seconds off the main thread, then ends the pull-to-refresh indicator on the
	 * main thread; the result is always null and is ignored.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			// Simulates a background job.
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {

			mPeopleList.onRefreshComplete();

			super.onPostExecute(result);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getParent must be a PeoplePicker, which holds when this activity runs as its tab. The
		// list returned here is the same object the adapter will edit.
		mViewMode = ((PeoplePicker) getParent()).isViewMode();
		mPicker = ((PeoplePicker) getParent());
		ArrayList<String> tmp = ((PeoplePicker) getParent())
				.setFriendListListener(this);
		resetFriendList(tmp, null);

		mPeopleList.setReleaseLabel(getResources().getString(
				R.string.release_to_refresh));
		mPeopleList.setPullLabel(getResources().getString(
				R.string.pull_down_to_refresh));
		mPeopleList.setRefreshingLabel(getResources().getString(
				R.string.loading));

		mPeopleList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {

						// A refresh schedules the indicator to close and starts
						// FriendUpdateService. The cursors are registered on the peoples URI, so
						// change notifications from the provider can reach them.
						new GetDataTask().execute();
						Intent updatefriendintend = new Intent();
						updatefriendintend.setClass(PeopleListAct.this,
								FriendUpdateService.class);
						startService(updatefriendintend);
					}
				});

	}

	/**
	 * Returns the adapter's live selection list, which PeoplePicker stores as its friend list on
	 * save.
	 */
	public ArrayList<String> updateFriendList() {
		return mPeopleCursorAdapter.getSelection();
	}

	/**
	 * Queries friends (myfriend = 1) whose name contains filter, sorted by name. An empty filter
	 * becomes the pattern %%, which matches any non-null name, and a null filter drops the name
	 * condition.
	 */
	public void searchName(String filter) {
		Log.v("KazafPeople", "searchName");
		Cursor c;
		Uri people = Uri.parse("content://com.bradatix.showup.provider/peoples");
		ContentResolver cr = getApplicationContext().getContentResolver();

		if (filter != null) {
			c = cr.query(people, null, String.format("%s=? and %s like ?",
					"myfriend", "name"),
					new String[] { "1", "%" + filter + "%" },
					"name");
		} else {
			c = cr.query(people, null, String.format("%s=?",
					"myfriend"), new String[] { "1" },
					"name");
		}
		if (mPeopleCursorAdapter != null)
			mPeopleCursorAdapter.setCursor(c);
		// Registering the notification URI lets later changes to peoples reach this cursor.
		c.setNotificationUri(cr, people);
	}

	/**
	 * Restores the unfiltered, name-sorted friend query when search collapses.
	 */
	public void searchDone() {
		Log.v("KazafPeople", "searchDone");
		Uri people = Uri.parse("content://com.bradatix.showup.provider/peoples");
		ContentResolver cr = getApplicationContext().getContentResolver();
		Cursor c = cr.query(people, null,
				String.format("%s=?", "myfriend"),
				new String[] { "1" }, "name");

		if (mPeopleCursorAdapter != null)
			mPeopleCursorAdapter.setCursor(c);
		c.setNotificationUri(cr, people);
	}

	/**
	 * Builds the adapter on the first call only, with friendlist as its initial selection, and
	 * attaches it to the list. It also registers a provider listener that removes a deleted
	 * person's id from the selection, so removed people drop out of the result.
	 */
	public void resetFriendList(ArrayList<String> friendlist, String filter) {
		ContentResolver cr = getApplicationContext().getContentResolver();

		Uri people = Uri.parse("content://com.bradatix.showup.provider/peoples");
		Cursor c = cr.query(people, null, String.format("%s=?",
				"myfriend"), new String[] { "1" },
				"name");
		String[] from = { "name",
				"picture" };
		int[] to = { R.id.people_list_name, R.id.people_list_icon };

		// On later calls the existing adapter and its selection are kept.
		if (mPeopleCursorAdapter == null)
			mPeopleCursorAdapter = new PeopleCursorAdapter(this,
					R.layout.peoplelist_item, c, from, to, friendlist);
		if (mPeopleList != null)
			mPeopleList.setAdapter(mPeopleCursorAdapter);
		c.setNotificationUri(cr, people);

		PeopleProvider peopleProvider = PeopleProvider.getInstance();
		if (peopleProvider != null) {
			peopleProvider
					.setDeletePeopleListener(new DeletePeopleListener() {

						public void onPoepleDelete(String fbid) {
							Log.v(TAG, fbid);
							ArrayList<String> selection = mPeopleCursorAdapter
									.getSelection();
							int index = selection.indexOf(fbid);
							if (index != -1) {
								Log.v(TAG, "delete:" + fbid);
								selection.remove(index);
							}

						}
					});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the provider's listener so it no longer points at this destroyed activity's
		// adapter.
		PeopleProvider peopleProvider = PeopleProvider.getInstance();
		if (peopleProvider != null) {
			peopleProvider.setDeletePeopleListener(null);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Shown when adding one more person would pass PEOPLE_LIMIT; its single button only
		// dismisses it.
		case PEOPLE_LIMIT_EXCEED_DIALOG:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder.setMessage(
					getResources().getString(R.string.invite_People_limit_exceed))
					.setPositiveButton(
							getResources().getString(R.string.cancel), null)
					.show();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Returning false keeps this tab activity from showing its own options menu; the action bar
	 * items come from PeoplePicker.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * Compares the original list and the current selection as sets, so order and duplicates are
	 * ignored. For example, [a,b] against [b,a] disables Save, while adding c enables it.
	 */
	public void verifyIfNeedRestrictNavifation() {
		Set<String> sourceSet = new HashSet<String>(mPicker.mOldFriendList);
		Set<String> targetSet = new HashSet<String>(
				mPeopleCursorAdapter.getSelection());

		if (sourceSet.equals(targetSet)) {
			restrictNavigation();
		} else {
			freeNavigation();
		}
	}

	/**
	 * Needs mPicker.mMenu, which exists only after the picker has built its options menu.
	 */
	public void restrictNavigation() {
		mPicker.mMenu.findItem(PeoplePicker.SAVE_MENU_ITEM).setEnabled(false);
	}

	public void freeNavigation() {
		mPicker.mMenu.findItem(PeoplePicker.SAVE_MENU_ITEM).setEnabled(true);
	}

	public static interface DeletePeopleListener {
		void onPoepleDelete(String fbid);
	}

}

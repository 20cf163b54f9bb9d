/*
 * Shows who is invited to an event, grouped by RSVP state, and lets the user invite more people.
 * The host ViewEventFragAct pushes loaded event data in through onGetViewEventFinish, which
 * rebuilds the invited id list and the RSVP map. resetInvitedList then joins these with the local
 * people table to build the rows. Inviting opens PeoplePicker, and onActivityResult sends only the
 * newly picked people to the server. On success it stores the new list, refreshes the view, stamps
 * the event's updated_at and writes the server's people list into the event row in the background.
 */
package com.bradatix.showup.sections.event.viewevent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.image.SmartImageView;
import com.bradatix.showup.ApplicationEnvironment;
import com.bradatix.showup.R;
import com.bradatix.showup.framework.AppDataFeedHandler;
import com.bradatix.showup.sections.event.AbstractPeopleFrag;
import com.bradatix.showup.sections.event.EventDetail;
import com.bradatix.showup.sections.event.people.People;
import com.bradatix.showup.sections.event.people.PeoplePicker;
import com.bradatix.showup.sections.event.people.edit.PeopleInviteHandler;
import com.bradatix.showup.xmpp.XmppDemoProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class PeopleFrag extends AbstractPeopleFrag implements ViewEventFragAct.IViewEventListener

{
    /**
     * Host activity, set in onViewCreated; the invite flow reads its event ID and appRequestList.
     */
    private ViewEventFragAct mParent = null;
    /**
     * Shown when an invite request starts and dismissed by whichever response callback runs.
     */
    private ProgressDialog progressDialog;
    /**
     * Maps a person's id to the RSVP string from the last event load; ids absent here are shown as
     * "pending".
     */
    private HashMap<String,String> mRsvpHash = new HashMap<String,String>();
    /**
     * Created in onViewCreated; used after a successful invite to stamp the event's updated_at.
     */
    SetUpdatedAtHelper helper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v("PeopleAct", "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Throws ClassCastException if the fragment is hosted by any other activity.
        mParent = (ViewEventFragAct) this.getActivity();
        // Registering under "People" is what makes the host call onGetViewEventFinish when event
        // data arrives.
        mParent.setViewEventListener("People", this);
        helper = new SetUpdatedAtHelper(mParent);
    }

    /**
     * Request code PEOPLE_ADD must match the case in onActivityResult. The returned "FriendList"
     * is treated there as the complete new list, not only the additions.
     */
    @Override
    protected void startActivityForInvitingPeople(View v) {
        Intent intent = new Intent();
        intent.putExtra("viewMode", true);
        intent.putExtra("FriendList",mFriends);
        intent.setClass(v.getContext(), PeoplePicker.class);
        startActivityForResult(intent, PEOPLE_ADD);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode==Activity.RESULT_OK) {
            switch (requestCode) {

                case PEOPLE_ADD: //People View
                    // Compared against mFriends below to find the ids that were not yet invited.
                    final ArrayList<String> addedFriendList = data.getStringArrayListExtra("FriendList");
                    // Kept on the host so the success callback can decide whether to open its
                    // app-request dialog.
                    mParent.appRequestList = data.getStringArrayListExtra("AppRequestList");

                    ArrayList<String> diffFriendList = new ArrayList<String>();
                     //  only additions are handled
                   if(addedFriendList.size()>mFriends.size()) {
                        // The dialog stays up until one of the response callbacks below dismisses
                        // it.
                        progressDialog = ProgressDialog.show(mParent, "", getResources().getString(R.string.loading));
                        // Worked example: mFriends [a, b] and a returned list [a, b, c, d] give
                        // diffFriendList [c, d], because ids already present are skipped by
                        // indexOf.
                        for (int i = 0; i < addedFriendList.size(); i++) {
                            if (mFriends.indexOf(addedFriendList.get(i)) < 0)
                                diffFriendList.add(addedFriendList.get(i));
                        }
                        final Uri peopleURI = Uri.parse("content://com.bradatix.showup.provider/peoples");
                        final ContentResolver Peoplecr = mInflater.getContext().getContentResolver();
                        Cursor cur;
                        List<People> peoplelist = new ArrayList<People>();
                        // Each new id is looked up by _id in the local people table to build the
                        // id and name pair that is serialized to JSON and sent; only the first
                        // matching row is read.
                        for (int i = 0; i < diffFriendList.size(); i++) {
                            cur = Peoplecr.query(peopleURI, null, "_id=?", new String[] { diffFriendList.get(i) }, null);
                            cur.moveToPosition(0);
                            String id = cur.getString(cur.getColumnIndex("_id"));
                            String name = cur.getString(cur.getColumnIndex("name"));
                            cur.close();
                            peoplelist.add(new People(id, name));
                        }
                        try {
                            Gson gson = new Gson();
                            String diffFriendListGson = gson.toJson(peoplelist);
                            Log.v("PeopleAct","diffFriend:"+diffFriendListGson);

                            PeopleInviteHandler.Builder builder = new PeopleInviteHandler.Builder(
                                    mInflater.getContext());
                            // The request carries only the newly added people, not the whole list.
                            builder.setEventID(mParent.getEventID()).setPeople(diffFriendListGson);
                            AppDataFeedHandler<EventDetail> handler = builder.build();

                            handler.setResponseListener(new AppDataFeedHandler.ResponseListener<EventDetail>() {

                                @Override
                                public void onQueryResultSuccess(EventDetail obj) {
                                    // Marks the local event as changed, using the current time.
                                    helper.updateUpdatedAt(mParent.getEventID());
                                    // Replaces mFriends wholesale while mRsvpHash is left as it
                                    // was, so the new people show as "pending" until the next
                                    // event load.
                                    mFriends = addedFriendList;
                                    if (mFriends != null) {
                                        resetInvitedList();
                                    }
                                    // Persists the people list from the server response, not the
                                    // local pick, into the event row off the main thread.
                                    new PeopleUpdateDBTask(obj.people).execute();
                                    progressDialog.setMessage(getResources().getString(R.string.update_success));
                                    Handler progHandler = new Handler();
                                    // The success message stays visible for 500 ms before the
                                    // dialog closes; only then, if app requests are enabled and
                                    // the picker returned any, the host's dialog 0 is shown.
                                    progHandler.postDelayed(new Runnable() {
                                        public void run() {
                                            progressDialog.dismiss();
                                            if ( ApplicationEnvironment.getInstance().isFBAppRequestEnabled() && mParent.appRequestList != null && mParent.appRequestList.size() > 0 ) {
                                                mParent.showDialog(0);
                                            }
                                        }
                                    }, 500);

                                }

                                @Override
                                public void onQueryResultFailed(int resultCode, String message) {
                                    Log.v("PeopleAct", "PeopleInviteHandler onQueryResultFailed!");
                                    // Result code 344 is handled apart from other failures: the
                                    // progress dialog closes at once and the
                                    // invite_People_limit_exceed message is shown.
                                    if(resultCode==344){
                                        progressDialog.dismiss();
                                        AlertDialog.Builder limitDlg = new AlertDialog.Builder(mParent);
                                        limitDlg.setMessage(getResources().getString(R.string.invite_People_limit_exceed))
                                                .setPositiveButton(getResources().getString(R.string.cancel), null)
                                                .show();
                                    }
                                    else
                                    {
                                        // Any other failure shows the failure text for 500 ms, the
                                        // same timing as the success path.
                                        progressDialog.setMessage(getResources().getString(R.string.update_fail));
                                        Handler progHandler = new Handler();
                                        progHandler.postDelayed(new Runnable() {
                                            public void run() {
                                                progressDialog.dismiss();
                                            }
                                        }, 500);
                                    }

                                }

                                @Override
                                public void onRetrieveResultFailed(Exception e) {
                                    Log.v("PeopleAct", "PeopleInviteHandler onRetrieveResultFailed!");
                                    progressDialog.setMessage(getResources().getString(R.string.update_fail));
                                    Handler progHandler = new Handler();
                                    progHandler.postDelayed(new Runnable() {
                                        public void run() {
                                            progressDialog.dismiss();
                                        }
                                    }, 500);

                                }

                                // Removes the event from the local database on a background task
                                // and closes the host activity.
                                @Override
                                public void onQuitEvent(){
                                    new ViewEventFragAct.DeleteEventDBTask(mParent.getEventID()).execute();
                                    mParent.finish();
                                }
                            })
                                    .prepareAsync(mInflater.getContext());

                        }
                        catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    }
                // The PEOPLE_ADD case falls through to here; no other request code is handled.
                default:
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        // Rebuilds the rows each time the fragment returns to the foreground, so changes to the
        // local people table show up.
        super.onResume();
        resetInvitedList();
    }
    /**
     * Builds one row per invited id that has a local people row; ids with no row are skipped, so
     * the list can be shorter than mFriends. A new adapter is made on each call, which also starts
     * a fresh per-RSVP count cache.
     */
    protected void resetInvitedList() {
        if (mFriends != null) {
            checkFriendList();
            ArrayList<HashMap<String,CharSequence>> listItem = new ArrayList<HashMap<String,CharSequence>>();
            final Uri peopleURI = Uri.parse("content://com.bradatix.showup.provider/peoples");
            ContentResolver PeopleCr = getActivity().getContentResolver();
            if (PeopleCr != null)
            {

                Cursor cur;
                for (int i = 0; i < mFriends.size(); i++) {
                    cur = PeopleCr.query(peopleURI, null, "_id=?", new String[] { mFriends.get(i) }, null);
                    if(cur.getCount()>0) {
                        cur.moveToPosition(0);
                        HashMap<String,CharSequence> map = new HashMap<String,CharSequence>();
                        // Defaults to "pending" for ids missing from mRsvpHash, such as people
                        // just added through the picker.
                        String rsvp = "pending";
                        if( mRsvpHash.containsKey( mFriends.get(i) ) )
                            rsvp = mRsvpHash.get( mFriends.get(i) );
                        map.put("name", cur.getString(cur.getColumnIndex("name")));
                        map.put("picture", cur.getString(cur.getColumnIndex("picture")));
                        map.put("rsvp", rsvp);
                        // Stored as the raw column string; the adapter hides the app-user icon
                        // only when it equals "0".
                        map.put("appUser", cur.getString(cur.getColumnIndex("appuser")) );
                        listItem.add(map);
                    }
                    cur.close();
                }

                PeopeleListAdapter listItemAdapter = new PeopeleListAdapter(getActivity(),
                        listItem,
                        R.layout.peoplelist_item,
                        new String[] { "name", "picture", "rsvp" },// 与下面数组元素要一一对应
                        new int[] { R.id.invited_name, R.id.invited_icon, R.id.rsvp_hint});

                // The list view comes from AbstractPeopleFrag; when it is null the rows are built
                // but not shown.
                if(mInvitedListView!=null)
                    mInvitedListView.setAdapter(listItemAdapter);}}
    }

    /**
     * Called by the host once event data has loaded; a null result leaves the current list
     * unchanged.
     */
    @Override
    public void onGetViewEventFinish(ViewEventResult obj) {
        if (obj != null) {
            startFindPosition(obj.event_detail.people);
        }
    }

    /**
     * Rebuilds mFriends and mRsvpHash from the server's people, keyed by facebook_id, then
     * redraws; clearing first drops people no longer in the event. Example: people (x, going) and
     * (y, null rsvp) give mFriends [x, y] and mRsvpHash {x: going, y: pending}.
     */
    private void startFindPosition(List<People> obj) {
        mFriends.clear();
        mRsvpHash.clear();

        // An exception part way through is logged, the lists keep the entries added so far, and
        // the view is still refreshed.
        try {
            for(int i=0;i<obj.size();i++){
                mRsvpHash.put( obj.get(i).facebook_id, obj.get(i).rsvp==null?"pending":obj.get(i).rsvp );
                mFriends.add(obj.get(i).facebook_id);
            }
        }
        catch(Exception e){
            Log.v("PeopleAct", ""+e);
        }

        resetInvitedList();
    }


    /**
     * Draws the invited list as RSVP groups: rows are sorted by RSVP then name, the first row of
     * each group shows a header with the group size, and borders or a shadow mark where a group
     * continues or ends.
     */
    private class PeopeleListAdapter extends SimpleAdapter{
        /**
         * Group size per RSVP value, filled lazily by getView the first time that group's header
         * is drawn.
         */
        private HashMap<RSVP,Integer> mCounts = new HashMap<RSVP, Integer>();
        private ArrayList<HashMap<String,CharSequence>> listItem;

        public PeopeleListAdapter(Context context, ArrayList<HashMap<String,CharSequence>> data,
                                  int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            listItem = data;
            // Sorting before any row is drawn makes each RSVP group contiguous, which the header
            // and count logic in getView depends on; the caller's list is sorted in place.
            Collections.sort(listItem, new RsvpComparable());
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            View v = null;

            if( mInflater != null ) {
                // A new view is inflated for every row; convertView is not reused.
                v = mInflater.inflate(R.layout.invited_peoplelist_item, parent, false);
                HashMap<String, CharSequence> currentItem = listItem.get(i);
                SmartImageView image =(SmartImageView) v.findViewById(R.id.invited_icon);
                image.setImageUrl(currentItem.get("picture").toString());

                TextView name = (TextView) v.findViewById(R.id.invited_name);
                name.setText( currentItem.get("name") );

                ImageView appUserIcon = (ImageView) v.findViewById(R.id.invited_app_user_icon);
                if(currentItem.get("appUser").equals("0"))
                    appUserIcon.setVisibility(View.GONE);
                else
                    appUserIcon.setVisibility(View.VISIBLE);

                ImageView rsvp_image = (ImageView) v.findViewById(R.id.rsvp_image);
                TextView rsvp_hint = (TextView) v.findViewById(R.id.rsvp_hint);
                ViewGroup rsvp_view_group = (ViewGroup) v.findViewById(R.id.rsvp_viewgroup);
                LinearLayout rsvp_border = (LinearLayout)  v.findViewById(R.id.rsvp_border);
                LinearLayout rsvp_list_border = (LinearLayout)  v.findViewById(R.id.rsvp_list_border);
                ImageView rsvp_list_shadow = (ImageView)  v.findViewById(R.id.rsvp_list_shadow);
                if( rsvp_hint != null && currentItem.containsKey("rsvp") ) {
                    // Neighbouring rows decide the layout: the same RSVP as the previous row hides
                    // the header, and the same RSVP as the next row keeps the border and hides the
                    // shadow.
                    HashMap<String, CharSequence> previousItem = (i == 0) ? null : listItem.get(i - 1);
                    HashMap<String, CharSequence> nextItem = (i == listItem.size() - 1) ? null : listItem.get(i + 1);
                    // Only the last row of the whole list shows the closing rsvp_list_last
                    // section.
                    if (i == listItem.size() - 1) {
                        ViewGroup rsvp_list_last = (ViewGroup) v.findViewById(R.id.rsvp_list_last);
                        rsvp_list_last.setVisibility(View.VISIBLE);
                    }

                    if (previousItem != null && previousItem.get("rsvp").equals(currentItem.get("rsvp"))) {
                        rsvp_view_group.setVisibility(View.GONE);
                        rsvp_border.setVisibility(View.GONE);
                    } else {
                        String rsvp_hint_text = currentItem.get("rsvp").toString();

                        // valueOf throws IllegalArgumentException for an RSVP string with no
                        // matching RSVP constant.
                        RSVP rsvpIndex = RSVP.valueOf(currentItem.get("rsvp").toString());
                        if (!mCounts.containsKey(rsvpIndex)) {
                            int count = 0;
                            // Counts rows forward from the group's first row while the RSVP
                            // matches. Example: sorted rsvps [going, going, pending] give going 2
                            // at row 0 and pending 1 at row 2, so the headers read "2" with the
                            // Going label and "1" with the pending label.
                            for (int j = i; j < listItem.size() && listItem.get(j).get("rsvp").equals(currentItem.get("rsvp")); j++) {
                                count++;
                            }
                            mCounts.put(rsvpIndex, count);
                        }

                        String resutlt = "";
                        if (rsvp_hint_text.equals("going")) {
                            resutlt = getString(R.string.Going);
                            rsvp_image.setImageResource(R.drawable.people_going);
                        } else if (rsvp_hint_text.equals("pending")) {
                            resutlt = getString(R.string.pending);
                            rsvp_image.setImageResource(R.drawable.people_pending);
                        } else if (rsvp_hint_text.equals("rejected")) {
                            resutlt = getString(R.string.rejected);
                            rsvp_image.setImageResource(R.drawable.people_reject);
                        }
                        // Header text is the group count, a space and the localized label; an RSVP
                        // other than going, pending or rejected gets an empty label and keeps the
                        // layout's default image.
                        rsvp_hint.setText(mCounts.get(rsvpIndex) + " " + resutlt);
                        rsvp_view_group.setVisibility(View.VISIBLE);
                        rsvp_border.setVisibility(View.VISIBLE);
                    }

                    if (nextItem != null && nextItem.get("rsvp").equals(currentItem.get("rsvp"))) {
                        rsvp_list_border.setVisibility(View.VISIBLE);
                        rsvp_list_shadow.setVisibility(View.GONE);
                    } else {
                        rsvp_list_border.setVisibility(View.GONE);
                        rsvp_list_shadow.setVisibility(View.VISIBLE);
                    }
                } else {
                    v = null;
                }
            }
            return v;
        }

        /**
         * Orders by RSVP constant order first, then by the upper-cased first letter of the name
         * only. Names sharing a first letter compare equal and, since Collections.sort is stable,
         * keep their incoming order; "bob" and "Ben" stay as given while both sort before "Carl".
         */
        private class RsvpComparable implements Comparator {
            @Override
            public int compare(Object object1, Object object2) {
                int rvspComp = 0;
                HashMap<String,CharSequence> hash1 = (HashMap<String,CharSequence>) object1;
                HashMap<String,CharSequence> hash2 = (HashMap<String,CharSequence>) object2;
                if ( hash1.containsKey("rsvp") && hash2.containsKey("rsvp") )
                    rvspComp = RSVP.valueOf(hash1.get("rsvp").toString()).ordinal() - RSVP.valueOf(hash2.get("rsvp").toString()).ordinal();
                if ( rvspComp == 0 )
                    rvspComp = hash1.get("name").toString().toUpperCase().charAt(0) - hash2.get("name").toString().toUpperCase().charAt(0);
                return rvspComp;
            }
        }
    }

    /**
     * Writes the server's people list, as JSON in people_json, into the local event info row for
     * the host's event ID on a background thread.
     */
    private class PeopleUpdateDBTask extends AsyncTask<Void, Void, Void>{
        List<People> people;

        public PeopleUpdateDBTask(List<People> people){this.people = people;}
        @Override
        protected Void doInBackground(Void... arg0) {
            try{
                // A null list writes nothing; any exception from the update is logged and dropped,
                // so the caller never learns of a failure.
                if(people != null)
                {
                    Gson gson = new Gson();
                    ContentValues values = new ContentValues();
                    String people_json = gson.toJson(people);
                    values.put("people_json", people_json);
                    mInflater.getContext().getContentResolver()
                            .update(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI, values,
                                    String.format("%s=?", "event_id"),
                                    new String[] { mParent.getEventID()  });
                    Log.v("PeopleAct", "PeopleUpdateDBTask added!");
                }
            }catch(Exception e){
                Log.v("PeopleAct", "PeopleUpdateDBTask fail!");
            }
            return null;
        }
    }


}

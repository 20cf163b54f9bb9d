/*
 * Popup screen showing one poll option: its title, its agree text and the list of users who took a
 * stance on it. onCreate shows a progress bar and starts an asynchronous VotePollQueryHandler
 * request built from the injected event, poll and option IDs. The success callback fills the
 * header views and swaps in the returned stance list, which the adapter reads straight from the
 * activity field. The onQuitEvent callback deletes the local event and finishes with an
 * "onQuitEvent" result flag.
 */
package com.bradatix.showup.sections.event.viewevent;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.image.SmartImageView;
import com.bradatix.showup.R;
import com.bradatix.showup.framework.AppDataFeedHandler;
import com.bradatix.showup.sections.event.poll.QueryOption;
import com.bradatix.showup.sections.event.poll.edit.VotePollQueryHandler;
import com.bradatix.showup.sections.event.poll.edit.VotePollQueryResult;

import java.util.ArrayList;

import roboguice.activity.RoboActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

@ContentView(R.layout.poll_query_popup)
public class PollQueryViewAct extends RoboActivity {

    @InjectView(R.id.option_title) TextView titleText;
    @InjectView(R.id.stance_num) TextView stanceText;
    @InjectView(R.id.stance_list) ListView mListView;
    @InjectView(R.id.progressBar) ProgressBar progressBar;
    ArrayList<QueryOption.stance> stance;
    VotePollQueryHandler.Builder builder = null;
    PollStanceAdapter mPollStanceAdapter = null;
    @InjectExtra("pollid") String poll_id;
    @InjectExtra("eventid") String event_id;
    @InjectExtra("oolloptionid") String poll_option_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate, where RoboGuice sets the content view from the
        // ContentView annotation, because window features cannot be requested after content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Stays visible until one of the response callbacks hides it.
        progressBar.setVisibility(View.VISIBLE);
        builder = new VotePollQueryHandler.Builder(this);
        VoteQueryPoll(this);

        stance = new ArrayList<QueryOption.stance>();
        mPollStanceAdapter = new PollStanceAdapter(this, R.layout.poll_stance_cell, stance);
        mListView.setAdapter(mPollStanceAdapter);
    }

    private void VoteQueryPoll(Context mContext)
    {
        try {

            VotePollQueryHandler.Builder builder = new VotePollQueryHandler.Builder(
                    mContext);
            builder.setEventID(event_id);
            builder.setPollID(poll_id);
            builder.setPollOptionID(poll_option_id);
            AppDataFeedHandler<VotePollQueryResult> handler = builder.build();

            handler.setResponseListener(new AppDataFeedHandler.ResponseListener<VotePollQueryResult>() {

                @Override
                public void onQueryResultSuccess(VotePollQueryResult obj) {
                    Log.v("VoteQueryPoll", "sucess" + obj.poll_option.name);

                    // Replaces the field rather than the list handed to the adapter; this works
                    // because getCount and getView read the activity's stance field.
                    stance = obj.poll_option.getStance();
                    titleText.setText(obj.poll_option.name);
                    stanceText.setText(obj.poll_option.agree);
                    progressBar.setVisibility(View.GONE);

                    // With an empty result the adapter is not notified and the list stays empty.
                    if(stance.size() > 0) {
                        Log.v("VoteQueryPoll", "stance: " + stance.get(0).user_id );
                        mPollStanceAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onQueryResultFailed(int resultCode, String message) {
                    Log.v("VoteQueryPoll", "Failed");
                    progressBar.setVisibility(View.GONE);
                    // Both failure callbacks hide the progress bar and show the same connection
                    // error toast.
                    Toast.makeText(PollQueryViewAct.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onRetrieveResultFailed(Exception e) {
                    Log.v("VoteQueryPoll", "Failed");
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(PollQueryViewAct.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onQuitEvent(){
                    // Deletes the event locally and returns RESULT_OK with onQuitEvent set to
                    // true, so the calling screen can react to this outcome.
                    new ViewEventFragAct.DeleteEventDBTask(event_id).execute();
                    Intent i = new Intent();
                    Bundle returnmsg = new Bundle();
                    returnmsg.putBoolean("onQuitEvent", true);
                    i.putExtras(returnmsg);
                    setResult(RESULT_OK, i);
                    finish();
                }
            }).prepareAsync(mContext);

        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rows come from the activity's stance field, not the list given to the superclass, so the
     * field may be replaced after construction.
     */
    private class PollStanceAdapter extends ArrayAdapter<QueryOption.stance> {
        public PollStanceAdapter(Context context, int cell,
                                 ArrayList<QueryOption.stance> stance) {
            super(context, cell, stance);
        }

        @Override
        public int getCount() {
            return stance.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;

            // Recycled rows are reused; only a missing convertView is inflated.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.poll_stance_cell, null);
            }

            TextView nameTextView = (TextView) v.findViewById(R.id.name);
            // Shows the user_id first, as the fallback label when the local people table has no
            // matching row.
            nameTextView.setText(PollQueryViewAct.this.stance.get(position).user_id);

            Cursor cursor;
            final Uri mPeopleURI = Uri
                    .parse("content://com.bradatix.showup.provider/peoples");
            final ContentResolver Peoplecr = getContext()
                    .getContentResolver();
            SmartImageView img = (SmartImageView) v.findViewById(R.id.image);

            // Looks up the local person by userid so the stored name and picture can replace the
            // shown id.
            cursor = Peoplecr.query(mPeopleURI, null, "userid=?",
                    new String[] { PollQueryViewAct.this.stance.get(position).user_id },
                    null);

            // the local people table may not know this user
            if( cursor != null && cursor.moveToFirst() ) {
                String name = cursor.getString(cursor
                        .getColumnIndex("name"));
                String pic = cursor.getString(cursor
                        .getColumnIndex("picture"));

                nameTextView.setText(name);
                img.setImageUrl(pic);
            }
            if (cursor != null) cursor.close();
            return v;
        }
    }
}

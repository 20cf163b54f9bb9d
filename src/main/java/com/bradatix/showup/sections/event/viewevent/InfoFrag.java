/*
 * Shows one event's details inside a ViewEventFragAct and lets the user change its title,
 * description, time, venue, image, notification setting and RSVP, or leave the event. The parent
 * pushes a ViewEventResult through onGetViewEventFinish, and resetViewData copies it into the
 * inherited views and sets mAllDataSet, which gates the RSVP and notification clicks. Edits come
 * back through onActivityResult by request code or start from a click, and each is sent with its
 * own handler builder. On success a callback writes the server's values into the held result, the
 * views and the local event provider, while the shared progressDialog shows loading and then a
 * result message for 500 ms. Notification and RSVP changes also stamp the update-waiting table and
 * start the producer service.
 */
package com.bradatix.showup.sections.event.viewevent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.bradatix.showup.BitmapMemoryStabilizer;
import com.bradatix.showup.R;
import com.bradatix.showup.framework.AppDataFeedHandler;
import com.bradatix.showup.sections.event.AbstractInfoFrag;
import com.bradatix.showup.sections.event.EventDetail;
import com.bradatix.showup.sections.event.EventProducerConsumerModel;
import com.bradatix.showup.sections.event.Info.DateTimePicker;
import com.bradatix.showup.sections.event.Info.EventInfo;
import com.bradatix.showup.sections.event.Info.edit.DesEditHandler;
import com.bradatix.showup.sections.event.Info.edit.ImageEditHandler;
import com.bradatix.showup.sections.event.Info.edit.LeaveEventHandler;
import com.bradatix.showup.sections.event.Info.edit.NotificationEditHandler;
import com.bradatix.showup.sections.event.Info.edit.RSVPHandler;
import com.bradatix.showup.sections.event.Info.edit.TimeslotEditHandler;
import com.bradatix.showup.sections.event.Info.edit.TitleEditHandler;
import com.bradatix.showup.sections.event.Info.edit.VenueEditHandler;
import com.bradatix.showup.sections.event.Info.venue.MapAct;
import com.bradatix.showup.sections.event.people.People;
import com.bradatix.showup.xmpp.XmppDemoProvider;

import java.io.File;
import java.util.List;

/**
 * Fills view fields declared in AbstractInfoFrag, such as mTitleEdit, mDesEdit, mVenueEdit,
 * mTimeEdit and mImageView. It expects its host activity to be a ViewEventFragAct, since
 * getActivity() is cast to that type in several places.
 */
public class InfoFrag extends AbstractInfoFrag implements
        ViewEventFragAct.IViewEventListener{
    
    /**
     * Log tag for this fragment's messages.
     */
    private final static String TAG = "InfoAct";
    
    /**
     * Host activity, cast and stored in onViewCreated. It supplies the event id for every request,
     * owns the progress dialogs and is finished when the user leaves or quits the event.
     */
    private ViewEventFragAct mParent = null;

    /**
     * Latest event data from the parent, null until onGetViewEventFinish runs. Success callbacks
     * copy server values into it, so the RSVP click guards and the image cache key in onDestroy
     * see current values.
     */
    private ViewEventResult mViewEventResult = null;
    
    /**
     * Created in onViewCreated. Every successful edit except leaving calls updateUpdatedAt with
     * the event id.
     */
    SetUpdatedAtHelper helper;

    /**
     * These groups act as the RSVP buttons. Both are disabled while an RSVP request runs and are
     * enabled again after the 500 ms result message.
     */
    private ViewGroup mRSVPGoingViewGroup;
    private ViewGroup mRSVPRejectViewGroup;
    
    /**
     * Stays false until resetViewData reaches its last step without an exception. While it is
     * false, taps on the RSVP groups and the notification box send nothing. Nothing in this class
     * sets it back to false.
     */
    private boolean mAllDataSet = false; 
    
    /**
     * One field is shared by every request. Each request stores a newly shown dialog here, and its
     * callbacks set the message on and dismiss whichever dialog the field holds at that moment.
     * The RSVP and notification guards check isShowing so that a second request cannot start while
     * one is running.
     */
    private ProgressDialog progressDialog;    
    
    /**
     * Text showing how many people are going, written only by setRsvpCount.
     */
    private TextView mPeopleGoingText;
    
    /**
     * Each icon switches between an on and an off selector drawable to mirror the rsvp value:
     * going, rejected, or neither.
     */
    private ImageView mRsvpGoing;
    private ImageView mRsvpReject;
    
    /**
     * Shows the state the server last accepted, not the state from the user's last tap.
     */
    private CheckBox mNotificationCheckBox;

    private Button mLeaveEventButton;
    
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The steps run in order: super first, then mParent is stored and the fragment registers
        // as the "Info" listener. After that, resetViewData applies any result that arrived before
        // the view existed.
        super.onViewCreated(view, savedInstanceState);
        mParent = (ViewEventFragAct) this.getActivity();
        // Registering lets the parent call onGetViewEventFinish on this fragment. A result
        // delivered earlier is already held in mViewEventResult and is shown by the next call.
        mParent.setViewEventListener("Info", this);
        resetViewData();
        
        // The helper is built here, so any edit callback that fires before this point would find
        // it null.
        helper = new SetUpdatedAtHelper(mParent);
        
        ((ViewEventFragAct) this.getActivity()).venue = mVenueEdit.getText().toString();
        ((ViewEventFragAct) this.getActivity()).time = mTimeEdit.getText().toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only delegates to the base class.
        super.onCreate(savedInstanceState);
    }

    /**
     * Acts only on RESULT_OK; cancelled results are dropped. Codes 1 and 2 start a crop from the
     * camera file or a picked image. Code 7 follows a crop and code 8 receives a URI in
     * search_result. Codes 3, 6, 5 and 4 submit the description, title, venue and timeslot. Each
     * editing case logs an analytics event first.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {        
        if (resultCode == Activity.RESULT_OK) {
            // One file under showup on external storage is both the capture target and the crop
            // destination. Both URIs are reset to it before the switch, and later cases replace
            // only mImageCaptureUri.
            File file = new File(Environment.getExternalStorageDirectory() + "/showup", "event_image.jpg");
            mImageCaptureUri = Uri.fromFile(file);
            mImageDestinationUri = Uri.fromFile(file);
            // The tracker is given a context here, before any case calls getTracker.
            EasyTracker.getInstance().setContext(this.mInflater.getContext());
            switch (requestCode) {                
                // The camera has written into the same file that is the crop destination, so
                // performCrop receives that file URI as both source and destination.
                case 1:
                    EasyTracker.getTracker().trackEvent(
                            this.mInflater.getContext().getResources().getString(R.string.GATracker_Event_Categories_Event),
                            this.mInflater.getContext().getResources().getString(R.string.GATracker_Event_Action_Edit_Event_Image_Camera), 
                            null,
                            -1L);
                    // Camera
                    performCrop(mImageCaptureUri,mImageDestinationUri);
                    break;
                case 2:                    
                    EasyTracker.getTracker().trackEvent(
                            this.mInflater.getContext().getResources().getString(R.string.GATracker_Event_Categories_Event),
                            this.mInflater.getContext().getResources().getString(R.string.GATracker_Event_Action_Edit_Event_Image_Albumn), 
                            null,
                            -1L);
                    
                    // Albumn
                    mImageCaptureUri = data.getData();
                    Log.v("KazafDebug", mImageCaptureUri + " " +mImageDestinationUri);
                    // The picked image's content URI from data.getData() becomes the crop source.
                    // The destination stays the local file.
                    performCrop(mImageCaptureUri,mImageDestinationUri);
                    break;
                case 7:      
                    // Handles a crop that has finished; actionAfterCrop reads the result back from
                    // the destination file.
                    actionAfterCrop();
                    break;
                case 3:
                    // The loading dialog opens before the request. The callbacks in
                    // submitDesToServer replace its message and dismiss it.
                    progressDialog = ProgressDialog.show(mParent, "", getResources().getString(R.string.loading));
                    EasyTracker.getTracker().trackEvent(
                            this.mInflater.getContext().getResources().getString(R.string.GATracker_Event_Categories_Event),
                            this.mInflater.getContext().getResources().getString(R.string.GATracker_Event_Action_Edit_Description), null, -1L);
                    String des_result = data.getExtras().getString("des_result");
                    submitDesToServer(des_result);
                    break;
                case 6:
                    EasyTracker.getTracker().trackEvent(
                            this.mInflater.getContext().getResources().getString(R.string.GATracker_Event_Categories_Event),
                            this.mInflater.getContext().getResources().getString(R.string.GATracker_Event_Action_Edit_Title), null, -1L);
                    String title_result = data.getExtras().getString("title_result");
                    // A null title extra sends nothing and opens no dialog, so no dialog is left
                    // waiting for a callback.
                    if(title_result != null){
                        progressDialog = ProgressDialog.show(mParent, "", getResources().getString(R.string.loading));
                        submitTitleToServer(title_result);
                    }
                    break;
                case 5:
                    progressDialog = ProgressDialog.show(mParent, "", getResources().getString(R.string.loading));

                    EasyTracker.getTracker().trackEvent(
                            this.mInflater.getContext().getResources().getString(R.string.GATracker_Event_Categories_Event),
                            this.mInflater.getContext().getResources().getString(R.string.GATracker_Event_Action_Edit_Venue), null, -1L);
                    
                    // The venue text, latitude and longitude are passed on as the strings the
                    // picker returned.
                    submitVenueToServer(
                            data.getExtras().getString("search_result"),
                            data.getExtras().getString("lat_result"),
                            data.getExtras().getString("lon_result")
                            );
                    break;
                case 4:
                    progressDialog = ProgressDialog.show(mParent, "", getResources().getString(R.string.loading));
                    EasyTracker.getTracker().trackEvent(
                            this.mInflater.getContext().getResources().getString(R.string.GATracker_Event_Categories_Event),
                            this.mInflater.getContext().getResources().getString(R.string.GATracker_Event_Action_Edit_Time), null, -1L);
                    
                    submitTimeslotToServer(
                            data.getExtras().getBoolean("isAllday")?"true":"false",
                            data.getExtras().getString("time_stamp")
                            );
                    break;    
                case 8:
                    // The search_result extra is parsed as a URI and kept as the capture URI.
                    // actionAfterCrop still decodes and uploads from mImageDestinationUri's path.
                    Uri result = Uri.parse(data.getStringExtra("search_result"));
                    
                    mImageCaptureUri = result;
                    actionAfterCrop();
                    break;
            }
        }
    }
    
    /**
     * Opens the loading dialog, which the submitImageToServer callbacks dismiss later. It decodes
     * the destination file, passes either a border-trimmed copy or the bitmap itself to
     * scaleBitMapTo640, and recycles the decoded bitmap in both branches. Last, it uploads by file
     * path, so whatever is in the file at that point is sent.
     */
    private void actionAfterCrop(){
        progressDialog = ProgressDialog.show(mParent, "", getResources().getString(R.string.loading));            
        BitmapFactory.Options options = new BitmapFactory.Options();
        // These options ask BitmapFactory for purgeable pixel memory that may share the input
        // data, which lowers the cost of holding a large decoded image.
        options.inPurgeable = true;
        options.inInputShareable = true;
        Bitmap bm = BitmapFactory.decodeFile(mImageDestinationUri.getPath(),options);
        if(isThisBitmapBlackBorder(bm)){
            scaleBitMapTo640(removeBitmapBlackBorder(bm));
            // Recycling happens only after scaleBitMapTo640 has returned, and bm must not be
            // touched afterwards. System.gc is only a hint to the runtime.
            bm.recycle(); bm = null;System.gc();
        }else{
            scaleBitMapTo640(bm);
            bm.recycle(); bm = null;System.gc();
        }
        submitImageToServer(mImageDestinationUri.getPath());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.view_info_new, container, false);
        
        // Stored because its context serves as this fragment's context for analytics, preferences,
        // the content resolver, dialogs and every request.
        mInflater = inflater;
        
        // RSVP
        mRSVPGoingViewGroup = (ViewGroup)v.findViewById(R.id.view_info_going_viewgroup);
        mRSVPRejectViewGroup = (ViewGroup)v.findViewById(R.id.view_info_reject_viewgroup);
        mPeopleGoingText = (TextView)v.findViewById(R.id.number_of_ppl_going_tv);
        
        // One builder per edit kind, created fresh with each view. Each submit method reuses its
        // builder: it sets the event id and values, calls build(), attaches a listener, then calls
        // prepareAsync.
        builder = new RSVPHandler.Builder(this.mInflater.getContext());
        mDesEditbuilder = new DesEditHandler.Builder(this.mInflater.getContext());
        mTitleEditbuilder = new TitleEditHandler.Builder(this.mInflater.getContext());
        mVenueEditHandler = new VenueEditHandler.Builder(this.mInflater.getContext());
        mTimeslotEditHandler = new TimeslotEditHandler.Builder(this.mInflater.getContext());
        mImageEditHandler = new ImageEditHandler.Builder(this.mInflater.getContext());
        mNotificationEditHandler = new NotificationEditHandler.Builder(this.mInflater.getContext());
        mLeaveEventHandler = new LeaveEventHandler.Builder(this.mInflater.getContext());
        
        return v;
    }
    
    @Override
    protected void OnSetUpViewObject(final View view){
        super.OnSetUpViewObject(view);
        // Opens MapAct with the latitude, longitude and event id. A null coordinate is sent as an
        // empty string so the extras are always present. startActivity is used, so no result
        // returns here.
        mMapImageOverlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vv) {
                Intent intent = new Intent();
                intent.setClass(view.getContext(), MapAct.class);
                Bundle bundle = new Bundle();                    
                bundle.putString("lat_result", mLatResult == null ? "":mLatResult);
                bundle.putString("lon_result", mLonResult == null ? "":mLonResult);
                bundle.putString("eventid", mParent.getEventID());
                intent.putExtras(bundle);     
                
                InfoFrag.this.startActivity(intent);
            }
        });
        
        mRsvpGoing = (ImageView)view.findViewById(R.id.rsvp_going);
        mRsvpReject = (ImageView)view.findViewById(R.id.rsvp_reject);
        
        mNotificationCheckBox = (CheckBox)view.findViewById(R.id.notification_on_off);
        
        mLeaveEventButton = (Button)view.findViewById(R.id.leave_event_button);
        // Asks for confirmation first. Only the positive button sends the leave request; the
        // negative button only closes the dialog.
        mLeaveEventButton.setOnClickListener(
                new  View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Shows loading and logs the analytics event before the
                                    // request starts. The failure callbacks dismiss this dialog,
                                    // and a successful leave finishes the whole activity.
                                    progressDialog = ProgressDialog.show(mParent, "", getResources().getString(R.string.loading));
                                    EasyTracker.getInstance().setContext(InfoFrag.this.mInflater.getContext());
                                    EasyTracker.getTracker().trackEvent(
                                            InfoFrag.this.mInflater.getContext().getResources().getString(R.string.GATracker_Event_Categories_Event),
                                            InfoFrag.this.mInflater.getContext().getResources().getString(R.string.GATracker_Event_Action_Delete_Event),
                                            null, 
                                            -1L);
                                    submitLeaveEventToServer();
                                    
                                    break;
            
                                case DialogInterface.BUTTON_NEGATIVE:
                                    //No button clicked
                                    break;
                                }
                            }
                        };
                        
                        AlertDialog.Builder builder = new AlertDialog.Builder(InfoFrag.this.mInflater.getContext());
                        builder.setMessage(InfoFrag.this.getResources().getString(R.string.leave_event_msg))
                            .setPositiveButton(InfoFrag.this.getResources().getString(R.string.YES), dialogClickListener)
                            .setNegativeButton(InfoFrag.this.getResources().getString(R.string.NO), dialogClickListener).show();
                    }
                }
                );
        
        // Sends "going" only when three things hold: the data has been shown, no progress dialog
        // is up, and the held rsvp is not already "going". A repeat tap therefore sends nothing.
        mRSVPGoingViewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mAllDataSet && (progressDialog == null || !progressDialog.isShowing()) 
                        && !mViewEventResult.event_detail.info.rsvp.equals("going")
                        ){
                    submitRSVPtoServer(RSVPHandler.RSVP.going);        
                }               
            }
        });  
        
        // Same guards as the going group, with "rejected" as both the target and the value that
        // blocks a repeat.
        mRSVPRejectViewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mAllDataSet && (progressDialog == null || !progressDialog.isShowing()) 
                        && !mViewEventResult.event_detail.info.rsvp.equals("rejected")
                        ){
                    submitRSVPtoServer(RSVPHandler.RSVP.rejected);
                }
            }
        });
        
        mNotificationCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Once the click arrives, isChecked already holds the toggled state, which is the
                // state being requested. A tap that checks the box asks for on, and the box is put
                // back to unchecked until the server answers.
                NotificationEditHandler.Notification notification = NotificationEditHandler.Notification.on;
                // Undo the automatic toggle; the state is applied once the server confirms it
                if(((CheckBox) v).isChecked()){
                    notification = NotificationEditHandler.Notification.on;
                    ((CheckBox) v).setChecked(false);
                }else{
                    notification = NotificationEditHandler.Notification.off;
                    ((CheckBox) v).setChecked(true);
                }
                // If the guard fails, the box keeps its pre-tap state and no request is sent.
                // While the request runs, the box is disabled so the user cannot tap again.
                if(mAllDataSet && (progressDialog == null || !progressDialog.isShowing())){
                    mNotificationCheckBox.setEnabled(false);
                    progressDialog = ProgressDialog.show(mParent, "", getResources().getString(R.string.loading));
                    try{
                        mNotificationEditHandler
                        .setEventID(mParent.getEventID())
                        .setNotification(notification)
                        .build()
                        .setResponseListener(new AppDataFeedHandler.ResponseListener<EventDetail>() {
                            public void onQueryResultSuccess(EventDetail obj) {
                                // On success, the box is flipped from its reverted state to the
                                // state the server accepted. The "info" part is then stamped for
                                // the producer service.
                                helper.updateUpdatedAt(mParent.getEventID());
                                ((CheckBox) v).setChecked(!((CheckBox) v).isChecked());
                                // send to producer
                                InfoFrag.this.updateProducer("info");
                                
                                
                                // The success message stays for 500 ms before the dialog closes
                                // and the box is enabled again.
                                progressDialog.setMessage(getResources().getString(R.string.update_success));
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        progressDialog.dismiss();                                    
                                        mNotificationCheckBox.setEnabled(true);
                                    }
                                }, 500L);
                                
                            } 
    
                            @Override
                            public void onQueryResultFailed(int resultCode, String message) {
                                // On failure the box keeps its pre-tap state. Only the dialog and
                                // the enabled flag change.
                                Log.v(TAG, "edit notification fail");
                                
                                progressDialog.setMessage(getResources().getString(R.string.update_fail));
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        progressDialog.dismiss();
                                        mNotificationCheckBox.setEnabled(true);
                                    }
                                }, 500L);
                                
                            }
                            
                            @Override
                            public void onRetrieveResultFailed(Exception e) {
                                Log.v(TAG, "edit notification fail2");
                                progressDialog.setMessage(getResources().getString(R.string.update_fail));
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        progressDialog.dismiss();
                                        mNotificationCheckBox.setEnabled(true);
                                    }
                                }, 500L);
                                
                            }
        
                            @Override
                            public void onQuitEvent() {
                                // The server reports that the user is no longer in this event: the
                                // local event row is deleted and the activity closes. Every
                                // request listener in this class handles this the same way.
                                new ViewEventFragAct.DeleteEventDBTask(mParent.getEventID()).execute();
                                mParent.finish();
                            }
                            
                        })
                        .prepareAsync(InfoFrag.this.mInflater.getContext());
                    }catch(Exception e){
                        // Any exception while building or starting the request is only logged, and
                        // no callback runs for that request.
                        e.printStackTrace();
                        Log.v(TAG, e.toString());
                        
                    }
                }
            }
        });
    }

    /**
     * These builders are created in onCreateView and stay null before it runs. Each one is reused
     * for every request of its kind.
     */
    RSVPHandler.Builder builder = null;
    DesEditHandler.Builder mDesEditbuilder = null;
    VenueEditHandler.Builder mVenueEditHandler = null;
    TimeslotEditHandler.Builder mTimeslotEditHandler = null;
    TitleEditHandler.Builder mTitleEditbuilder = null;
    ImageEditHandler.Builder mImageEditHandler = null;
    NotificationEditHandler.Builder mNotificationEditHandler = null;
    LeaveEventHandler.Builder mLeaveEventHandler = null;
    
    

    /**
     * The result is always stored. The views refresh only once mTitleEdit and mDesEdit exist;
     * otherwise resetViewData in onViewCreated shows the stored result later.
     */
    public void onGetViewEventFinish(ViewEventResult result) {
        mViewEventResult = result;
        if(mTitleEdit != null && mDesEdit != null){
            Log.v("KazafDebug","view update");
            resetViewData();
        }
    }



    Handler h = new Handler();

 
 
    /**
     * Disables both RSVP groups and shows loading, then sends the choice. On success the held rsvp
     * and people list, the count text, the icons, the local provider and the "people" producer
     * stamp are all updated.
     */
    private void submitRSVPtoServer(final RSVPHandler.RSVP rsvp){
        Log.v(TAG, rsvp.toString());
        Log.v(TAG, mParent.getEventID());
        
        // Both groups are disabled, not just the one tapped, so the opposite choice cannot be sent
        // while this request runs.
        mRSVPGoingViewGroup.setEnabled(false);
        mRSVPRejectViewGroup.setEnabled(false);
        
        progressDialog = ProgressDialog.show(mParent, "", getResources().getString(R.string.loading));
        try{
            builder.setEventID(mParent.getEventID())
            .setRSVP(rsvp)
            .build()
            .setResponseListener(new AppDataFeedHandler.ResponseListener<EventDetail>() {
                @Override
                public void onQueryResultSuccess(final EventDetail obj) {
                    // The held result follows the server too, so the click guards and the people
                    // count see the new rsvp.
                    mViewEventResult.event_detail.info.rsvp = obj.info.rsvp;
                    // The people list is replaced only when the response carries one. Otherwise
                    // the held list stays and setRsvpCount counts from it.
                    if(obj.people != null){
                        mViewEventResult.event_detail.people = obj.people;
                    }
                    // Runs after the people list has been updated, so the text counts from the
                    // server's answer.
                    setRsvpCount();
                    helper.updateUpdatedAt(mParent.getEventID());
                    // The icons follow the rsvp the server returned, not the one requested. Any
                    // value other than going or rejected shows both icons off.
                    if(obj.info.rsvp.equals("going")){                        
                        mRsvpGoing.setImageResource(R.drawable.selector_rsvp_go);
                        mRsvpReject.setImageResource(R.drawable.selector_rsvp_reject_off);
                    }else if(obj.info.rsvp.equals("rejected")){
                        mRsvpGoing.setImageResource(R.drawable.selector_rsvp_go_off);
                        mRsvpReject.setImageResource(R.drawable.selector_rsvp_reject);
                    } else{
                        mRsvpGoing.setImageResource(R.drawable.selector_rsvp_go_off);
                        mRsvpReject.setImageResource(R.drawable.selector_rsvp_reject_off);
                    }

                    
                    //Update DB
                    new InfoUpdateDBTask(obj.info).execute();
                    
                    // send to producer
                    InfoFrag.this.updateProducer("people");
                    
                    progressDialog.setMessage(getResources().getString(R.string.update_success));
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                            mRSVPGoingViewGroup.setEnabled(true);
                            mRSVPRejectViewGroup.setEnabled(true);
                            
                            // After the delay, a "going" answer also calls JoinedHelper.join with
                            // the event id from the activity's own mViewEventResult. getActivity()
                            // is read when the delayed code runs.
                            if(obj.info.rsvp.equals("going")){
                                    JoinedHelper j = new JoinedHelper(getActivity());
                                    j.join(
                                    ((ViewEventFragAct)getActivity()).mViewEventResult.event_id,getActivity());
                            }
                            
                        }
                    }, 500L);
                    
                }

                @Override
                public void onQueryResultFailed(int resultCode, String message) {
                    // On failure the held data and icons are left as they were. Only the dialog
                    // and the enabled groups change.
                    progressDialog.setMessage(getResources().getString(R.string.update_fail));
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                            mRSVPGoingViewGroup.setEnabled(true);
                            mRSVPRejectViewGroup.setEnabled(true);
                        }
                    }, 500L);
                    
                }
                
                @Override
                public void onRetrieveResultFailed(Exception e) {
                    progressDialog.setMessage(getResources().getString(R.string.update_fail));
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                            mRSVPGoingViewGroup.setEnabled(true);
                            mRSVPRejectViewGroup.setEnabled(true);
                        }
                    }, 500L);
                    
                }

                @Override
                public void onQuitEvent() {
                    new ViewEventFragAct.DeleteEventDBTask(mParent.getEventID()).execute();
                    mParent.finish();
                }
            })
            .prepareAsync(mInflater.getContext());
        }catch(Exception e){
            e.printStackTrace();
            Log.v(TAG, e.toString());
        }
        
    }
    
    /**
     * Copies the held result into the views and the base-class mirror fields. It then runs
     * setRsvpCount, setTimeslot and setVenue, and sets mAllDataSet last. With no result held it
     * does nothing.
     */
    private void resetViewData(){
        // An exception anywhere in the block is printed and skips every later step, including
        // mAllDataSet, so the RSVP and notification clicks stay inactive.
        try{
            if(mViewEventResult != null){
                mTitleEdit.setText(mViewEventResult.event_detail.info.title);                
                
                // A null description leaves the view as it was. An empty one hides the view, and
                // any other text shows it.
                if(mViewEventResult.event_detail.info.description != null){
                    if(mViewEventResult.event_detail.info.description.equals("")){
                        mDesEdit.setVisibility(ViewGroup.GONE);                    
                    }else{
                        mDesEdit.setVisibility(ViewGroup.VISIBLE);
                    }
                    
                    mDesEdit.setText(mViewEventResult.event_detail.info.description);
                }
                
                
                // Only the exact string "true" counts as all-day; any other value is false.
                mIsAllday = mViewEventResult.event_detail.info.all_day.equals("true") ? true : false;
                mTime_stamp = mViewEventResult.event_detail.info.timeslot;
                
                // When TimestampToString returns null, mTime_stamp becomes "", so setTimeslot
                // shows TBC. Otherwise the raw timestamp is kept for setTimeslot's "0" check.
                mTime_string = DateTimePicker.TimestampToString(mTime_stamp, mIsAllday, InfoFrag.this.getActivity());
                mTime_stamp = mTime_string == null ? "" : mTime_stamp;
                
                
                // These base fields mirror the venue data, because setVenue and the map click read
                // the mirrors rather than the held result.
                mSearchText = mViewEventResult.event_detail.info.venue;
                mLatResult = mViewEventResult.event_detail.info.latitude;
                mLonResult= mViewEventResult.event_detail.info.longitude;
                mMapUrl= mViewEventResult.event_detail.info.static_map_url;
                
                    // The memory cache is checked first, keyed by image_url. onDestroy adds the
                    // shown bitmap under that same key, so coming back to the event skips a
                    // reload.
                    if(BitmapMemoryStabilizer.getInstance().getBitmapFromMemCache(mViewEventResult.event_detail.info.image_url) != null){
                        mImageView.setImageBitmap(BitmapMemoryStabilizer.getInstance().getBitmapFromMemCache(mViewEventResult.event_detail.info.image_url));
                    } else{                    
                        mImageView.setImageUrl(mViewEventResult.event_detail.info.image_url);
                    }                
    
                // The rsvp string is compared with the enum constant names going and rejected.
                if(mViewEventResult.event_detail.info.rsvp.equals(RSVPHandler.RSVP.going.toString())){
                    mRsvpReject.setImageResource(R.drawable.selector_rsvp_reject_off);
                    mRsvpGoing.setImageResource(R.drawable.selector_rsvp_go);    
                }else if(mViewEventResult.event_detail.info.rsvp.equals(RSVPHandler.RSVP.rejected.toString())){
                    mRsvpReject.setImageResource(R.drawable.selector_rsvp_reject);
                    mRsvpGoing.setImageResource(R.drawable.selector_rsvp_go_off);    
                }else{
                    mRsvpReject.setImageResource(R.drawable.selector_rsvp_reject_off);
                    mRsvpGoing.setImageResource(R.drawable.selector_rsvp_go_off);    
                }
                
                mNotificationCheckBox.setChecked(mViewEventResult.event_detail.info.notification);
                
                setRsvpCount();
                setTimeslot();
                setVenue();
                
                mAllDataSet = true;
            }
        }catch(Exception ee){ee.printStackTrace();}
        
    }
    
    /**
     * Counts entries whose rsvp contains "going" and separates out the user's own entry, matched
     * by the fbID preference. It then picks a message. Example: three going entries, one of them
     * the user's, gives goingcount 2 and isGoing true, so people_and_you_are_going is formatted
     * with 2.
     */
    private void setRsvpCount(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.mInflater.getContext());
        // If the preference is absent, fbID is null, no entry matches it and isGoing stays false.
        String fbID = prefs.getString("fbID", null);
        
        int goingcount = 0;
        String goingText = "";
        boolean isGoing = false;
        List<People> peoplelist = mViewEventResult.event_detail.people;
        for(People people : peoplelist){
                // A substring test, so any rsvp value that contains "going" is counted.
                if(people.rsvp.contains("going")){
                    goingcount ++;
                    // The user's own entry is added and then taken back off, so goingcount counts
                    // other people only.
                    if(people.facebook_id.equals(fbID)){
                        isGoing = true;
                        goingcount --;
                    }
                }
        }
        
        // Floors the count at zero before a message is chosen.
        if(goingcount < 0){
            goingcount = 0;
        }
        
        
        // Zero others and not going gives no_people_join_yet. Not going picks the plural form at 2
        // or more and the singular form otherwise. Going picks people_and_you at 2 or more,
        // person_and_you at 1, and you_are_going, formatted with 0, at zero.
        if(goingcount == 0 && isGoing == false){
                goingText = getResources().getText(R.string.no_people_join_yet).toString();
        } else if(isGoing == false ){
            if(goingcount >= 2){
                goingText = String.format(getResources().getText(R.string.people_are_going).toString(),goingcount);
            }else{
                goingText = String.format(getResources().getText(R.string.person_is_going).toString(),goingcount);
            }
        }else if(isGoing == true){
            if(goingcount >= 2){
                goingText = String.format(getResources().getText(R.string.people_and_you_are_going).toString(),goingcount);            
                
            }else if(goingcount >= 1){
                goingText = String.format(getResources().getText(R.string.person_and_you_are_going).toString(),goingcount);
                
            }else{
                goingText = String.format(getResources().getText(R.string.you_are_going).toString(),goingcount);
                
            }
        }
        
        
        mPeopleGoingText.setText(goingText);
        
    }
    
    /**
     * Does nothing when mSearchText is null, apart from republishing the current venue text. An
     * empty venue shows TBC. In every case the venue text is copied to the activity's venue field
     * afterwards.
     */
    private void setVenue(){
        if(mSearchText != null){
            if(mSearchText.length() > 0){
                mVenueEdit.setText(mSearchText);
            }else{
                mVenueEdit.setText(getResources().getText(R.string.TBC));
            }
            
            String url = String.format(staticmap_api,mLatResult,mLonResult,"%7C","%7C","%7C",mLatResult,mLonResult);
            // The map picture comes from the held static_map_url, so that value must be updated
            // before this runs.
            mMapImageView.setImageUrl(mViewEventResult.event_detail.info.static_map_url);
            
            
            // The map group is shown only when the latitude is non-empty; the longitude is not
            // checked.
            if(mLatResult != null && mLatResult.length() > 0 ){
                mMapImageViewGroup.setVisibility(ViewGroup.VISIBLE);
            }else{
                mMapImageViewGroup.setVisibility(ViewGroup.GONE);
            }
        }
        
        ((ViewEventFragAct) this.getActivity()).venue = mVenueEdit.getText().toString();
        
        Log.v(TAG, "" + mViewEventResult.event_detail.info.image_url);
    }
    
    /**
     * An empty stamp or "0" shows TBC, and a null stamp leaves the text unchanged. In every case
     * the current text is copied to the activity's time field.
     */
    private void setTimeslot(){
        if(mTime_stamp != null){
            if(mTime_stamp.length() > 0 && !mTime_stamp.equals("0")){            
                mTimeEdit.setText(mTime_string);
            }else{
                mTimeEdit.setText(getResources().getText(R.string.TBC));
            }
        }
        
        ((ViewEventFragAct) this.getActivity()).time = mTimeEdit.getText().toString();
    }
    
    
    /**
     * Uploads the image file by its path. The loading dialog was opened in actionAfterCrop, and
     * these callbacks set its message and dismiss it.
     */
    private void submitImageToServer(String imagepath){
        try{   
            mImageEditHandler      
            .setEventID(mParent.getEventID())
            .setImagePath(imagepath)
            .build()
            .setResponseListener(new AppDataFeedHandler.ResponseListener<EventDetail>() {
                public void onQueryResultSuccess(EventDetail obj) {
                    Log.v(TAG, "edit image sucess");
                    helper.updateUpdatedAt(mParent.getEventID());
                    
                    //Update DB
                    new InfoUpdateDBTask(obj.info).execute();
                    
                    // Updating the held URL means onDestroy caches the new image under its new
                    // key.
                    mViewEventResult.event_detail.info.image_url = obj.info.image_url;
                    mImageView.setImageUrl(obj.info.image_url);
                    progressDialog.setMessage(getResources().getString(R.string.update_success));
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();                                    
                                
                        }
                    }, 500L);
                    
                }
                
                @Override
                public void onQueryResultFailed(int resultCode, String message) {
                    Log.v(TAG, "edit image onQueryResultFailed");
                    
                    progressDialog.setMessage(getResources().getString(R.string.update_fail));
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();                                    
                                
                        }
                    }, 500L);
                    
                }

                @Override
                public void onRetrieveResultFailed(Exception e) {
                    Log.v(TAG, "edit image onRetrieveResultFailed");
                    progressDialog.setMessage(getResources().getString(R.string.update_fail));
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();                                    
                                
                        }
                    }, 500L);
                    
                }
                
                @Override
                public void onQuitEvent() {
                    new ViewEventFragAct.DeleteEventDBTask(mParent.getEventID()).execute();
                    mParent.finish();
                }
            })
            .prepareAsync(mInflater.getContext());
        }catch(Exception e){
            e.printStackTrace();
            Log.v(TAG, e.toString());
            
        }   
    }
    
    /**
     * On success the held result and the mirror fields both take the server's venue, latitude,
     * longitude and map URL. setVenue then runs, reading the mirrors and the held map URL.
     */
    private void submitVenueToServer(String venue,String lat,String lon){
        try{    
                mVenueEditHandler
                .setEventID(mParent.getEventID())
                .setVenueresult(venue,lat,lon)
                .build()
                .setResponseListener(new AppDataFeedHandler.ResponseListener<EventDetail>() {
                    public void onQueryResultSuccess(EventDetail obj) {
                        Log.v(TAG, "edit venue sucess");
                        helper.updateUpdatedAt(mParent.getEventID());
                        
                        // The held result is written before setVenue, because setVenue loads the
                        // map picture from the held static_map_url.
                        mViewEventResult.event_detail.info.venue = obj.info.venue;
                        mViewEventResult.event_detail.info.latitude = obj.info.latitude;
                        mViewEventResult.event_detail.info.longitude = obj.info.longitude;
                        mViewEventResult.event_detail.info.static_map_url = obj.info.static_map_url;
                        mSearchText = obj.info.venue;
                        mLatResult = obj.info.latitude;
                        mLonResult = obj.info.longitude;
                        mMapUrl = obj.info.static_map_url;
                        
                        setVenue();
                        
                        //Update DB
                        new InfoUpdateDBTask(obj.info).execute();
                        
                        progressDialog.setMessage(getResources().getString(R.string.update_success));
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                progressDialog.dismiss();                                    
                                    
                            }
                        }, 500L);
                        
                    }
        
                    @Override
                    public void onQueryResultFailed(int resultCode, String message) {
                        Log.v(TAG, "edit venue onQueryResultFailed");
                        progressDialog.setMessage(getResources().getString(R.string.update_fail));
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                progressDialog.dismiss();                                    
                                    
                            }
                        }, 500L);
                        
                    }
                    
                    @Override
                    public void onRetrieveResultFailed(Exception e) {
                        Log.v(TAG, "edit venue onRetrieveResultFailed");
                        progressDialog.setMessage(getResources().getString(R.string.update_fail));
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                progressDialog.dismiss();
                                    
                            }
                        }, 500L);
                        
                    }

                    @Override
                    public void onQuitEvent() {
                        new ViewEventFragAct.DeleteEventDBTask(mParent.getEventID()).execute();
                        mParent.finish();
                    }
                })
                .prepareAsync(mInflater.getContext());
        }catch(Exception e){
            e.printStackTrace();
            Log.v(TAG, e.toString());
        } 
    }
    
    /**
     * On success the held description takes the server's value even when it is null, while the
     * view changes only for a non-null value: hidden when empty, shown otherwise.
     */
    private void submitDesToServer(String des_result){        
        try{    
                mDesEditbuilder.setEventID(mParent.getEventID())
                .setDesresult(des_result)
                .build()
                .setResponseListener(new AppDataFeedHandler.ResponseListener<EventDetail>() {
                    public void onQueryResultSuccess(EventDetail obj) {
                        Log.v(TAG, "edit des sucess");
                        helper.updateUpdatedAt(mParent.getEventID());
                        
                        mViewEventResult.event_detail.info.description = obj.info.description;
                        if(obj.info.description != null){
                            if(obj.info.description.equals("")){
                                mDesEdit.setVisibility(ViewGroup.GONE);                    
                            }else{
                                mDesEdit.setVisibility(ViewGroup.VISIBLE);
                            }
                            
                            mDesEdit.setText(obj.info.description);
                        }
                        
                        // Makes web addresses, emails, phone numbers and map addresses in the text
                        // clickable. This runs even when the returned description was null and the
                        // view text was left unchanged.
                        Linkify.addLinks(mDesEdit, Linkify.ALL);
                        
                        //Update DB
                        new InfoUpdateDBTask(obj.info).execute();
                        
                        progressDialog.setMessage(getResources().getString(R.string.update_success));
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                progressDialog.dismiss();                                    
                                    
                            }
                        }, 500L);
                        
                    }
        
                    @Override
                    public void onQueryResultFailed(int resultCode, String message) {
                        Log.v(TAG, "edit des onQueryResultFailed");
                        progressDialog.setMessage(getResources().getString(R.string.update_fail));
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                progressDialog.dismiss();                                    
                                    
                            }
                        }, 500L);
                        
                    }
                    
                    @Override
                    public void onRetrieveResultFailed(Exception e) {
                        Log.v(TAG, "edit des onRetrieveResultFailed");
                        progressDialog.setMessage(getResources().getString(R.string.update_fail));
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                progressDialog.dismiss();                                    
                                    
                            }
                        }, 500L);
                        
                    }

                    @Override
                    public void onQuitEvent() {
                        new ViewEventFragAct.DeleteEventDBTask(mParent.getEventID()).execute();
                        mParent.finish();
                    }
                })
                .prepareAsync(mInflater.getContext());
        }catch(Exception e){
            e.printStackTrace();
            Log.v(TAG, e.toString());
        } 
    }
    
    /**
     * Sends the all-day flag and timestamp as strings. On success the held result and the mirror
     * fields are updated, the display string is recomputed, and setTimeslot refreshes the time
     * text.
     */
    private void submitTimeslotToServer(String isAllday,String timestamp){
        try{    
                
                mTimeslotEditHandler.setEventID(mParent.getEventID())
                .setTimeslotresult(isAllday,timestamp)
                .build()
                .setResponseListener(new AppDataFeedHandler.ResponseListener<EventDetail>() {
                    public void onQueryResultSuccess(EventDetail obj) {
                        Log.v(TAG, "edit Timeslot sucess");
                        helper.updateUpdatedAt(mParent.getEventID());
                        
                        mViewEventResult.event_detail.info.timeslot = obj.info.timeslot;
                        mViewEventResult.event_detail.info.all_day = obj.info.all_day;
                        
                        mIsAllday = obj.info.all_day.equals("true") ? true : false;
                        mTime_stamp = obj.info.timeslot;
                        
                        // mIsAllday and mTime_stamp are set just above so the display string is
                        // built from the server's values before setTimeslot reads it.
                        mTime_string = DateTimePicker.TimestampToString(mTime_stamp, mIsAllday, InfoFrag.this.getActivity());
                        
                        setTimeslot();
                        
                        //Update DB
                        new InfoUpdateDBTask(obj.info).execute();
                        
                        progressDialog.setMessage(getResources().getString(R.string.update_success));
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                progressDialog.dismiss();                                    
                                    
                            }
                        }, 500L);
                        
                    }
        
                    @Override
                    public void onQueryResultFailed(int resultCode, String message) {
                        Log.v(TAG, "edit Timeslot onQueryResultFailed");
                        progressDialog.setMessage(getResources().getString(R.string.update_fail));
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                progressDialog.dismiss();                                    
                                    
                            }
                        }, 500L);
                        
                    }
                    
                    @Override
                    public void onRetrieveResultFailed(Exception e) {
                        Log.v(TAG, "edit Timeslot onRetrieveResultFailed");
                        progressDialog.setMessage(getResources().getString(R.string.update_fail));
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                progressDialog.dismiss();                                    
                                    
                            }
                        }, 500L);
                        
                    }

                    @Override
                    public void onQuitEvent() {
                        new ViewEventFragAct.DeleteEventDBTask(mParent.getEventID()).execute();
                        mParent.finish();
                    }
                })
                .prepareAsync(mInflater.getContext());
        }catch(Exception e){
            e.printStackTrace();
            Log.v(TAG, e.toString());
        } 
    }
    
    
    /**
     * On success, the held result and the view take the title that was sent, not obj.info.title.
     * The provider row is still written from obj.info.
     */
    private void submitTitleToServer(final String title_result){
        try{    
                mTitleEditbuilder
                .setEventID(mParent.getEventID())
                .setTitleresult(title_result)
                .build()
                .setResponseListener(new AppDataFeedHandler.ResponseListener<EventDetail>() {
                    public void onQueryResultSuccess(EventDetail obj) {
                        Log.v(TAG, "edit des sucess");
                        helper.updateUpdatedAt(mParent.getEventID());
                        
                        // title_result is final so this callback can read it.
                        mViewEventResult.event_detail.info.title = title_result;
                        mTitleEdit.setText(title_result);
                        
                        //Update DB
                        new InfoUpdateDBTask(obj.info).execute();
                        
                        progressDialog.setMessage(getResources().getString(R.string.update_success));
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                progressDialog.dismiss();                                    
                                    
                            }
                        }, 500L);
                        
                    }
        
                    @Override
                    public void onQueryResultFailed(int resultCode, String message) {
                        Log.v(TAG, "edit des onQueryResultFailed");
                        progressDialog.setMessage(getResources().getString(R.string.update_fail));
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                progressDialog.dismiss();                                    
                                    
                            }
                        }, 500L);
                        
                    }
                    
                    @Override
                    public void onRetrieveResultFailed(Exception e) {
                        Log.v(TAG, "edit des onRetrieveResultFailed");
                        progressDialog.setMessage(getResources().getString(R.string.update_fail));
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                progressDialog.dismiss();                                    
                                    
                            }
                        }, 500L);
                        
                    }

                    @Override
                    public void onQuitEvent() {
                        new ViewEventFragAct.DeleteEventDBTask(mParent.getEventID()).execute();
                        mParent.finish();
                    }
                })
                .prepareAsync(mInflater.getContext());
        }catch(Exception e){
            e.printStackTrace();
            Log.v(TAG, e.toString());
        } 
    }

    /**
     * Success deletes the local event row and finishes the activity without changing the dialog
     * message. Failure shows leave_event_fail for 500 ms.
     */
    private void submitLeaveEventToServer(){
        try{    
            mLeaveEventHandler    
            .setEventID(mParent.getEventID())
            .build()
            .setResponseListener(new AppDataFeedHandler.ResponseListener<EventDetail>() {
                public void onQueryResultSuccess(EventDetail obj) {
                    Log.v(TAG, "leave event sucess");
                    new ViewEventFragAct.DeleteEventDBTask(mParent.getEventID()).execute();
                    mParent.finish();
                }
    
                @Override
                public void onQueryResultFailed(int resultCode, String message) {
                    Log.v(TAG, "leave event onQueryResultFailed");
                    progressDialog.setMessage(getResources().getString(R.string.leave_event_fail));
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();                                    
                                
                        }
                    }, 500L);
                    
                }
                
                @Override
                public void onRetrieveResultFailed(Exception e) {
                    Log.v(TAG, "leave event onRetrieveResultFailed");
                    progressDialog.setMessage(getResources().getString(R.string.leave_event_fail));
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();                                    
                                
                        }
                    }, 500L);
                    
                }

                @Override
                public void onQuitEvent() {
                    new ViewEventFragAct.DeleteEventDBTask(mParent.getEventID()).execute();
                    mParent.finish();
                }
            })
            .prepareAsync(mInflater.getContext());
        }catch(Exception e){
            e.printStackTrace();
            Log.v(TAG, e.toString());
            
        }   
    }
    
    /**
     * Stamps the current time in seconds against this event and part in the update-waiting
     * provider, then starts EventProducerConsumerModel. Example: a stored time of 100 and a
     * current time of 105 updates the row; a current time of 100 leaves it as it was.
     */
    private void updateProducer(String part){
        Cursor c = this.mInflater.getContext().getContentResolver().query(
                XmppDemoProvider.UpdateWaitingProvider.UpdateWaiting.CONTENT_URI,                 
                new String[]{"time"},
                String.format("%s = ? and %s = ?", "event_id", "part"), 
                new String[]{mParent.getEventID(),part}, 
                null);
        
        // Whole seconds written as decimal text; this is the form stored in the time column and
        // parsed back below.
        String currentTimestamp = (System.currentTimeMillis()/1000L)+"";
        
        ContentValues values = new ContentValues();
        values.put("event_id", mParent.getEventID());
        values.put("part", part);
        values.put("time", currentTimestamp);
          
        // When rows exist, the loop keeps the time from the last row. That value is parsed and
        // compared as an int, and the row is updated only when the new time is strictly later, so
        // two calls in the same second write once.
        if(c.getCount() != 0){        
            String oldTimestamp = null;
            while (c.moveToNext()) {          
                oldTimestamp = c.getString(0);
            }
            int _currentTimestamp = Integer.parseInt(currentTimestamp);
            int _oldTimestamp = Integer.parseInt(oldTimestamp);
            
            
            if(_currentTimestamp > _oldTimestamp){
                this.mInflater.getContext().getContentResolver().update(
                        XmppDemoProvider.UpdateWaitingProvider.UpdateWaiting.CONTENT_URI, values, 
                        String.format("%s = ? and %s = ?", "event_id", "part"), 
                        new String[]{mParent.getEventID(),part});
            }            
        }else{
            // With no matching row, a new one is inserted holding the event id, part and time.
            this.mInflater.getContext().getContentResolver().insert(
                    XmppDemoProvider.UpdateWaitingProvider.UpdateWaiting.CONTENT_URI, values);
        }
        // The cursor is closed after it has been read, and before the service starts.
        c.close();
        
        Intent eventproducerService = new Intent();
        eventproducerService.setClass(
                this.mInflater.getContext() , 
                EventProducerConsumerModel.class);
        // The service is started on every call, whether or not a row was written.
        this.mInflater.getContext().startService(eventproducerService);
    }
    
    @Override
    public void onDestroy(){
        try{
            
            // If nothing is cached under the current image URL, the bitmap shown now is stored
            // there. The cast assumes the drawable is a BitmapDrawable; any exception here is
            // printed and super.onDestroy still runs.
            if(BitmapMemoryStabilizer.getInstance().getBitmapFromMemCache(mViewEventResult.event_detail.info.image_url) == null){
                Log.v(TAG, "addBitmapToMemoryCache");
                if(mImageView.getDrawable() != null){
                    if(((BitmapDrawable)mImageView.getDrawable()).getBitmap() != null){                        
                        BitmapMemoryStabilizer.getInstance().addBitmapToMemoryCache(mViewEventResult.event_detail.info.image_url, ((BitmapDrawable)mImageView.getDrawable()).getBitmap());
                    }
                }
            }    
            
        }catch(Exception ee){ee.printStackTrace();}
        super.onDestroy();
    }

    @Override
    public Boolean shouldAutoTurnOffTBC() {
        // This fragment answers false.
        return false;
    }
    
    public String getTimeText(){
        // Reads the view directly, so it needs the views to have been created.
        return mTimeEdit.getText().toString();
    }
    
    public String getVenueText(){
        // Reads the view directly, so it needs the views to have been created.
        return mVenueEdit.getText().toString();
    }
    
    /**
     * Writes an EventInfo from a server response into the event-info provider on a background
     * thread, using the fragment's inflater context.
     */
    private class InfoUpdateDBTask extends AsyncTask<Void, Void, Void>{
        EventInfo info;
        
        public InfoUpdateDBTask(EventInfo info) {
            this.info = info;
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            // A null info writes nothing.
            if(info != null){
                try{
                    Gson gson = new Gson();
                    ContentValues values = new ContentValues();
                    values.put("title", info.title);
                    values.put("thumbnail_url", info.thumbnail_url);
                    values.put("all_day", info.all_day);
                    values.put("timeslot", info.timeslot);
                    // The sorting column is given the same timeslot value as the timeslot column.
                    values.put("sorting", info.timeslot);
                    values.put("venue", info.venue);
                    
                    // The whole info object is also stored as Gson JSON next to the separate
                    // columns.
                    String info_json = gson.toJson(info);                                    
                    values.put("info_json", info_json);

                    // This is an update only, matched on info.event_id. If no row has that id,
                    // nothing is written.
                    mInflater.getContext().getContentResolver().update(
                            XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI,values,
                            String.format("%s=?","event_id"), 
                            new String[]{info.event_id});
                    
                    Log.v(TAG, "InfoUpdateDBTask added!");
                }catch(Exception e){
                    // Any failure is logged and swallowed. The task returns null in every case.
                    Log.v(TAG, "InfoUpdateDBTask fail!");}
            }
            
            return null;
        }
    }
    

}

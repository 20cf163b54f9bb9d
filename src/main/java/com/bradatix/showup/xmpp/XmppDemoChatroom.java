/*
 * Runs one event's chat room screen. It binds to the XMPP messenger service and sends it text,
 * image, location, resend and delete requests as Messages carrying a PeopleMessageJson, while the
 * message list is drawn from the chat-message content provider through a cursor adapter. On resume
 * it either starts a login or reads the event's stored chat_time and unread marks and fetches
 * messages missed while offline, which a background task writes into the provider; a login-success
 * broadcast repeats that fetch. On pause it stores the newest message time as unread_time and
 * unregisters from the service; on destroy it unbinds, zeroes unread_count and broadcasts that
 * change.
 */
package com.bradatix.showup.xmpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.inject.Inject;
import com.google.gson.Gson;
import com.bradatix.showup.ChatroomPreviewTouchImageViewActivity;
import com.bradatix.showup.R;
import com.bradatix.showup.ShowUpApplication;
import com.bradatix.showup.StatusCode;
import com.bradatix.showup.framework.AppDataFeedHandler;
import com.bradatix.showup.gallery.ChatroomImageGridActivity;
import com.bradatix.showup.gallery.Images;
import com.bradatix.showup.login.accountconnect.EventOfflineMessageHandler;
import com.bradatix.showup.sections.event.Info.DateTimePicker;
import com.bradatix.showup.sections.event.Info.venue.MapAct;
import com.bradatix.showup.sections.event.people.People;
import com.bradatix.showup.sections.event.viewevent.SetUpdatedAtHelper;
import com.zensis.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

@ContentView(R.layout.xmpp_test_chat)
public class XmppDemoChatroom extends XmppChatItemBuilder {
	Logger logger = Logger.getLogger(XmppDemoChatroom.class);
	
	@InjectView(R.id.typed_message)
	EditText typed_message;
	
	/**
	 * Sender identity put into every outgoing message; onCreate overwrites these empty defaults
	 * with the fbID and fbName preferences, which come back null if those preferences were never
	 * saved.
	 */
	String mfbID = "";
	String mfbName = "";
	
	
	/**
	 * Seconds timestamp of the newest message seen on the previous visit; bindView places the
	 * unread divider against it, and null means no divider. startGettingOfflineMsg sets it from
	 * unread_time, and every send path resets it to null so the divider disappears once the user
	 * posts.
	 */
	Long mUnreadtime = null;
	
	@InjectView(R.id.getOfflineMsgPB)
	ProgressBar getOfflineMsgPB;
	
	@InjectView(R.id.chat_list)
	ListView chat_list;
	
	@InjectView(R.id.sendBtn)
	ImageButton sendBtn;
	
	@InjectView(R.id.imageBtn)
	Button imageBtn;
	
	@Inject LayoutInflater inflater;
	/**
	 * Request codes for startActivityForResult and item ids for the options menu share this number
	 * space; onActivityResult and onOptionsItemSelected switch on them, so each must stay
	 * distinct.
	 */
	private static final int PICK_FROM_CAMERA = 2;
	private static final int PICK_FROM_FILE = 3;
	
	private static final int VENUE_EDIT = 1;
	private static final int ADD_ATTACHMENT = 4;
	private static final int SHARE_LOCATION = 5;
	private static final int PREVIEW = 6;
	private static final int GALLERY = 7;

    
	/**
	 * Target of the camera capture or the URI returned by the picker; onActivityResult resets it
	 * to the fixed camera file on every OK result before its switch, and PICK_FROM_FILE then
	 * replaces it.
	 */
	private Uri mImageCaptureUri;
	/**
	 * Local path of the image waiting to be posted, kept across the preview activity round trip so
	 * the PREVIEW result can post it.
	 */
	String imagePath = "";
	/**
	 * Set when an image is ready but the service is not yet bound; onServiceConnected posts
	 * imagePath and clears it.
	 */
	boolean mPostImageWaiting = false;
	Message mLocationWaiting = null;
	/**
	 * Set to true when the offline fetch fails with UNLOGIN_FAIL and back to false when a fetch
	 * succeeds.
	 */
	boolean mIsWaitingLogin = false;
	
	/**
	 * Kept so connectivity broadcasts can enable or disable them; both stay null until
	 * onCreateOptionsMenu runs, which is why every use is null-checked.
	 */
	MenuItem mSendImageButton = null;
	MenuItem mSendLocationButton = null;
	
	SharedPreferences mSharedPreferencesSettings = null;
	/**
	 * Injected from the launching intent's extras; every query, update and outgoing message in
	 * this screen is scoped by it.
	 */
	@InjectExtra("eventid") String eventid;
	private static final String TAG = "Chatroom";
	
	
	/**
	 * Created on the first fetch and reused, with its event id and timestamp set again before each
	 * build.
	 */
	EventOfflineMessageHandler.Builder mBuilder = null;
	
	
	
	
	/**
	 * Messenger to the bound service; null from creation until onServiceConnected and again after
	 * onServiceDisconnected.
	 */
	Messenger mService = null;
	/**
	 * Reply channel handed to the service on register and unregister; the two chat room responses
	 * are accepted and ignored, and any other message goes to the default Handler behaviour.
	 */
	final Messenger mMessenger = new Messenger(new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case XmppMessengerServiceBase.RESPONSE_CHATROOM_LOG_UPDATED_TO_APP:
				break;
			case XmppMessengerServiceBase.RESPONSE_CHATROOM_RUNTIME_EXCEPTION:
				break;
			default:
				super.handleMessage(msg);
			}
		}
	});
	/**
	 * Registered in onResume and unregistered in onPause, so it only reacts while the screen is in
	 * the foreground. Any exception, including a null action failing the equals calls, is logged
	 * and swallowed.
	 */
	private BroadcastReceiver bcrIntenal = new BroadcastReceiver() {
		public void onReceive(Context context, final Intent intent) {
			try{
				String action = intent.getAction();
				Log.v("Chatroom","action = "+action);
				if(action.equals("com.bradatix.showup.loginsuccess"))
				{
					Log.v("KazafDebug","after login, getofflinemsg");
					// A Handler made here uses the looper of the thread running onReceive, which
					// for a receiver registered without a scheduler is the main thread, so the
					// fetch one second later runs on the UI thread.
					Handler h = new Handler();
					h.postDelayed(new Runnable() {
						public void run() {
							startGettingOfflineMsg();
						}
					}, 1000);
				}
				if(action.equals("com.bradatix.showup.online") || action.equals("com.bradatix.showup.offline"))
				{
					updateRequestButtonState();
				}
			}catch(Exception ee){
				ee.printStackTrace();
				Log.v("Chatroom","chatroom msg fail");
				
			}
		}
	};

	/**
	 * Enables the image, location and text send controls only in OnlineMode and disables them in
	 * every other state; the null checks cover calls that arrive before the menu or views exist.
	 */
	private void updateRequestButtonState()
	{
		if(ShowUpApplication.getState() == ShowUpApplication.AppState.OnlineMode){
			if(mSendImageButton!=null)
				mSendImageButton.setEnabled(true);
			if(mSendLocationButton!=null)
				mSendLocationButton.setEnabled(true);
			
			if(sendBtn!=null)
					sendBtn.setEnabled(true);
		}else{	
			if(mSendImageButton!=null)
				mSendImageButton.setEnabled(false);
			if(mSendLocationButton!=null)
				mSendLocationButton.setEnabled(false);
			if(sendBtn!=null)
				sendBtn.setEnabled(false);
		}
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
			Log.v("KazafDebug","Chatroom onServiceConnected");
			try {
				// Registering with mMessenger as replyTo lets the service address responses to
				// this screen; onPause sends the matching unregister with the same replyTo.
				Message msg = Message.obtain(null,
						XmppMessengerServiceBase.REGISTER_CHATROOM_FROM_APP);
				msg.replyTo = mMessenger;
				mService.send(msg);
				// Flushes an image post deferred by onActivityResult, then clears the flag so a
				// later reconnect does not post the same image again.
				if(mPostImageWaiting == true){
					if(imagePath!=null)
						onPostImage(imagePath);
					mPostImageWaiting = false;
				}
				if(mLocationWaiting != null){
					mService.send(mLocationWaiting);
					mLocationWaiting = null;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.v("KazafDebug2","chatroom service deisconnected");
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mService = null;
			
		}
	};
	
	
	
	/**
	 * PREVIEW is handled before the switch: OK posts the image or defers it, and any other result
	 * reopens the file picker. The switch then runs for every OK result; PREVIEW has no case there
	 * and falls to default.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Log.v("KazafDebug2","chatroom onActivityResult");
		 if (requestCode == PREVIEW) {
			 if (resultCode == Activity.RESULT_OK) { // when user click done in preview activity
				 if(mService != null){
						if(imagePath!=null)
							onPostImage(imagePath);
						
				 }else{
						mPostImageWaiting = true;
				 }
			 }else{
				 // Cancel or back from the preview relaunches the picker, whose result returns
				 // through PICK_FROM_FILE and leads to another preview.
				 pickImageFromFile();
			 }
			
			 
		 }
		 
		
		
		
		if (resultCode == Activity.RESULT_OK)
		{
			// Same fixed file the capture intent was given as EXTRA_OUTPUT; only PICK_FROM_CAMERA
			// reads this value, and PICK_FROM_FILE overwrites it.
			File file = new File(Environment.getExternalStorageDirectory()
					+ "/showup", "event_image.jpg");
			mImageCaptureUri = Uri.fromFile(file);
			switch (requestCode) {
			case VENUE_EDIT:

				// MapAct returns the chosen coordinates as string extras under the same keys this
				// screen passed in.
				String latResult = data.getExtras().getString("lat_result");
				String lonResult = data.getExtras().getString("lon_result");
				
				try{
					mUnreadtime = null;
					
					EasyTracker.getInstance().setContext(this);
					EasyTracker.getTracker().trackEvent(getResources().getString(R.string.GATracker_Event_Categories_ChatRoom),
							getResources().getString(R.string.GATracker_Event_Action_Send_Location),
							null, (long) -1);
					// The message id is random: nextInt(1000000000 - 0) + 0 yields 0 to 999999999
					// inclusive, so it always fits in an int for the parseInt done when a failed
					// message is tapped.
					int min = 0;
					int i1;
					
					int max = 1000000000;
					Random r = new Random();
					i1 = r.nextInt(max - min) + min;
					// Payload fields in order: event id, type "chat", sender, current time in
					// whole seconds, action location, the random id, an empty body, then latitude
					// and longitude.
					Message msg = Message.obtain(null, XmppMessengerServiceBase.REQUEST_CHATROOM_MESSAGE_SEND_FROM_APP, new XmppMessageJson.PeopleMessageJson(eventid,"chat",new People(mfbID,mfbName),System.currentTimeMillis()/1000,ChatroomHandler.Action.location, i1+"", "",latResult,lonResult));				
					msg.replyTo = null;
					// Like an image, a location that comes before the service is bound is sent from
					// onServiceConnected.
					if(mService != null)
						mService.send(msg);
					else
						mLocationWaiting = msg;
					
				}catch(RemoteException e){
					e.printStackTrace();
				}
				
				// The adapter seen by the list includes the header and footer views, so count
				// minus one is the footer, which scrolls the list to its end.
				chat_list.setSelection(chat_list.getAdapter().getCount() - 1);
				
				break;
			case PICK_FROM_CAMERA:
				// The camera wrote straight to the fixed file, so its path is posted without the
				// preview step that picked files go through.
				imagePath = mImageCaptureUri.getPath();
				if(mService != null){
					if(imagePath!=null)
						onPostImage(imagePath);
				}else{
					mPostImageWaiting = true;
				}
				
				break;
			case PICK_FROM_FILE:
				// The picker returns a content URI; getRealPathFromURI maps it to a file path, and
				// when that yields null the URI's own path is used instead.
				mImageCaptureUri = data.getData();
				
				imagePath = ShowUpApplication.getRealPathFromURI(
						mImageCaptureUri, this);
				if (imagePath == null) {
					imagePath = mImageCaptureUri.getPath();
					
				}
				// The preview is started with a placeholder msgId; its result comes back as
				// PREVIEW, which posts imagePath.
				Intent i = new Intent(this,ChatroomPreviewTouchImageViewActivity.class);
		        i.putExtra("thumbnail",imagePath);
		        i.putExtra("msgId", "dummy");
		        startActivityForResult(i, PREVIEW);
		        
				
		        break;
	
			default:
				break;
			}
		} 
		
		
	}
	
	/**
	 * Sends an image-action message whose body slot carries the local file path and whose
	 * coordinates are empty. Callers reach it only when mService is non-null: onActivityResult
	 * checks first, and onServiceConnected has just set it.
	 */
	private void onPostImage(String imagepath){
		try{
			mUnreadtime = null;
			
			EasyTracker.getInstance().setContext(this);
			EasyTracker.getTracker().trackEvent(getResources().getString(R.string.GATracker_Event_Categories_ChatRoom),
					getResources().getString(R.string.GATracker_Event_Action_Send_Image),
					null, (long) -1);
			int min = 0;
			int i1;
			
			int max = 1000000000;
			Random r = new Random();
			i1 = r.nextInt(max - min) + min;
			Message msg = Message.obtain(null, XmppMessengerServiceBase.REQUEST_CHATROOM_MESSAGE_SEND_FROM_APP, new XmppMessageJson.PeopleMessageJson(eventid,"chat",new People(mfbID,mfbName),System.currentTimeMillis()/1000,ChatroomHandler.Action.image, i1+"", imagepath,"",""));				
			msg.replyTo = null;
			if(mService == null)
				Log.v("KazafDebug2","service is null");
			mService.send(msg);
		}catch(RemoteException e){
			e.printStackTrace();
		}
		
		chat_list.setSelection(chat_list.getAdapter().getCount() - 1);
	}
	
	@Override
	public View onCreateView(View parent, String name, Context context,
			AttributeSet attrs) {

		return super.onCreateView(parent, name, context, attrs);
	}
	
	/**
	 * initmsgcount is the event's total row count taken once in onCreate; msglimit is how many of
	 * the newest rows the cursor window currently covers.
	 */
	Button showmore;
	int initmsgcount = 0;
	int msglimit = 0;
	// each call extends the window of most recent messages by 20 rows
	private Cursor getChatCursor()
	{
		msglimit += 20;
		// The sort-order string carries the window as a limit and offset of total minus window,
		// where limit -1 asks for no row cap. With 45 rows, the first call skips 25 and shows the
		// newest 20, and the second skips 5 and shows 40.
		return getContentResolver()
			.query(XmppDemoProvider.ChatMessageProvider.ChatMessage.CONTENT_URI
					.buildUpon().appendPath(eventid)
					.build(), null, null, null,
					"created_at limit -1 offset "+ (initmsgcount - msglimit));
	}
	
	/**
	 * Swaps in the widened cursor; CursorAdapter.changeCursor closes the old one. The notification
	 * URI is the base chat URI, so changes notified on an event-specific child URI, such as the
	 * one UpdateOfflineMsgToDB notifies, refresh this cursor. Returns the new row count.
	 */
	private int changeCursor(ChatCursorAdapter chatadapter)
	{
		Cursor newcursor = getChatCursor();
		
		chatadapter.changeCursor(newcursor);
		newcursor.setNotificationUri(getContentResolver(),
				XmppDemoProvider.ChatMessageProvider.ChatMessage.CONTENT_URI);
		return newcursor.getCount();
	}
	
	/**
	 * Only ever hides the show-more button, once the window covers every row counted at startup;
	 * for example, with 15 rows the first window of 20 already covers them, so it is hidden at
	 * once.
	 */
	private void checkMoreBtn()
	{
		Log.v("KazafDebug","show more gone initmsgcount:"+initmsgcount+" limit"+msglimit);
		if(initmsgcount <= msglimit)
		{
			showmore.setVisibility(View.GONE);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.ShowUpStyle);
		// The theme has to be set before super.onCreate, where the injected content view is
		// inflated.
		super.onCreate(savedInstanceState);
		
		// Binding is asynchronous, and mService stays null until onServiceConnected. Only the
		// image and location posts have a deferral for that gap.
		boolean canbind = bindService(new Intent(this,XmppMessengerServiceImpl.class),mConnection,Context.BIND_AUTO_CREATE);
		Log.v("KazafDebug","Chatroom bindService: " + canbind);
		
		
		// In normal transcript mode the list follows new rows only when it is already scrolled to
		// the bottom.
		chat_list.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
		
		
		// Counts every row of this event once; this count is the base of the offset arithmetic in
		// getChatCursor.
		Cursor rowcount = getContentResolver().query(
				XmppDemoProvider.ChatMessageProvider.ChatMessage.CONTENT_URI.buildUpon()
						.appendPath(eventid).build(), null, null, null,
						null);
		
		initmsgcount = rowcount.getCount();
		rowcount.close();
		
		
		
		//headview
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The header holds the show-more button; the footer follows the last message.
		View headView = inflater.inflate(R.layout.chat_item_header, null, false);
		
		//footview
		LayoutInflater footinflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View footView = footinflater.inflate(R.layout.chat_item_footer, null, false);
		
		showmore = (Button) headView.findViewById(R.id.showmore);
		
		Cursor cursor = getChatCursor();
		final ChatCursorAdapter chatadapter = new ChatCursorAdapter(XmppDemoChatroom.this,
				R.layout.chat_item_container_new, cursor,
				new String[] {}, new int[] {});
		showmore.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Both counts are read around the swap to keep the user's place. The list count
				// includes the header and footer, so growing from 20 rows (list count 22) to 40
				// rows selects list position 40 - 22 + 1 = 19.
				int oldcount = chat_list.getCount();
				int newcount = changeCursor(chatadapter);
				chat_list.setSelection((newcount - oldcount)+1);
				checkMoreBtn();
			}
			
		});
		
		// Header and footer are added before setAdapter, which older platform versions require for
		// addHeaderView.
		chat_list.addHeaderView(headView);
		
		chat_list.addFooterView(footView);
		chat_list.setFooterDividersEnabled(false);
		
		chat_list.setAdapter(chatadapter);
		
		checkMoreBtn();
		
		// The first cursor gets the same notification URI that changeCursor gives later ones.
		cursor.setNotificationUri(getContentResolver(),
				XmppDemoProvider.ChatMessageProvider.ChatMessage.CONTENT_URI);
		
		mSharedPreferencesSettings = PreferenceManager
				.getDefaultSharedPreferences(this);

		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		mfbID = mSharedPreferencesSettings.getString("fbID", null);
		mfbName = mSharedPreferencesSettings.getString("fbName", null);
		
		
		
		logger.v("start onFocusChange");
		
		// Tapping the text field scrolls to the newest message.
		typed_message.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				logger.v("start onFocusChange");
				chat_list.setSelection(chat_list.getAdapter().getCount() - 1);
			}
			
		});
		
		// Sends the field's text as a text-action message with a random id. Input that trims to
		// empty is ignored, and the field is cleared and the list scrolled even when the send
		// throws.
		sendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String typedMsg = typed_message.getText().toString();
				
				if (typedMsg.trim().length() >= 1) {
					try{
						mUnreadtime = null;
						
						EasyTracker.getInstance().setContext(XmppDemoChatroom.this);
						EasyTracker.getTracker().trackEvent(getResources().getString(R.string.GATracker_Event_Categories_ChatRoom),
								getResources().getString(R.string.GATracker_Event_Action_Send_Text),
								null, (long) -1);
						
						int min = 0;
						int i1;
						
						int max = 1000000000;
						Random r = new Random();
						i1 = r.nextInt(max - min) + min;
						Message msg = Message.obtain(null, XmppMessengerServiceBase.REQUEST_CHATROOM_MESSAGE_SEND_FROM_APP, new XmppMessageJson.PeopleMessageJson(eventid,"chat",new People(mfbID,mfbName),System.currentTimeMillis()/1000,ChatroomHandler.Action.text, i1+"", typedMsg,"",""));				
						msg.replyTo = null;
						mService.send(msg);
						
						// Runs only after send returns normally; a RemoteException skips it.
						SetUpdatedAtHelper helper = new SetUpdatedAtHelper(XmppDemoChatroom.this);
						helper.updateUpdatedAt(eventid);
					}catch(RemoteException e){
						e.printStackTrace();
					}
					typed_message.setText(null);
					chat_list.setSelection(chat_list.getAdapter().getCount() - 1);
				}
			}
		});
		
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	
		chat_list.setSelection(chat_list.getAdapter().getCount() - 1);
	}
	
	/**
	 * Moves the provider inserts for fetched offline messages off the UI thread; doInBackground
	 * logs any exception, and the pre and post hooks add nothing.
	 */
	private class OfflineMsgTask extends AsyncTask<Void, Integer, Void> {
        private ProgressDialog progressDialog;
        private ArrayList<EventOfflineMessageHandler.EventOfflineMessage.OfflineMessage> msgList = null;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
        public OfflineMsgTask(ArrayList<EventOfflineMessageHandler.EventOfflineMessage.OfflineMessage> msglist)
        {
        	msgList = msglist;
        }
        @Override
        protected Void doInBackground(Void... params) {
        	try{
        		UpdateOfflineMsgToDB(msgList);
        	}catch(Exception ee){
        		ee.printStackTrace();
        		logger.v("UpdateOfflineMsgToDB Fail");
        		
        	}
            return null;
        }

		/**
		 * Inserts each message under its own event's URI. Null optional fields become empty
		 * strings, and status is "sent" only when the sender's facebook_id matches the stored
		 * fbID, otherwise empty, which bindView reads as a message from others. It ends with one
		 * change notification and clears chat_time, so startGettingOfflineMsg skips the fetch
		 * until chat_time is set again.
		 */
		public void UpdateOfflineMsgToDB(ArrayList<EventOfflineMessageHandler.EventOfflineMessage.OfflineMessage> msgList)
		{
			for(EventOfflineMessageHandler.EventOfflineMessage.OfflineMessage _offlinemsg : msgList)
			{
				// The whole message is also stored as JSON; bindView shows that raw text when a
				// row cannot be rendered.
				Gson gson = new Gson();
				String offlinemsgJSON = gson.toJson(_offlinemsg);
				
	        	ContentValues values = new ContentValues();
				values.put("event_id", _offlinemsg.event_id);
				values.put("created_at", _offlinemsg.created_at);
				values.put("message_id", _offlinemsg.message_id);
				values.put("fromppl", _offlinemsg.from.display_name);
				
				values.put("fbid", _offlinemsg.from.facebook_id);
				
				values.put("json", offlinemsgJSON);
				values.put("body", (_offlinemsg.body==null)?"":_offlinemsg.body);
				values.put("lat", (_offlinemsg.latitude==null)?"":_offlinemsg.latitude);
				values.put("lon", (_offlinemsg.longitude==null)?"":_offlinemsg.longitude);
				values.put("thumbnail", (_offlinemsg.thumbnail_url==null)?"":_offlinemsg.thumbnail_url);
				values.put("image", (_offlinemsg.image_url==null)?"":_offlinemsg.image_url);
				values.put("action", _offlinemsg.action.toString());
				values.put("type", _offlinemsg.type.toString());
				String fbID = mSharedPreferencesSettings.getString("fbID", null);
				// A null facebook_id throws here; doInBackground catches it, which leaves the
				// earlier rows inserted and skips the notification and the chat_time reset.
				values.put("status",(_offlinemsg.from.facebook_id.equals(fbID))?ChatStatus.sent.toString():"");
				
				getContentResolver().insert(XmppDemoProvider.ChatMessageProvider.ChatMessage.CONTENT_URI
						.buildUpon().appendPath(_offlinemsg.event_id).build(), values);
	        }
	        getContentResolver().notifyChange(XmppDemoProvider.ChatMessageProvider.ChatMessage.CONTENT_URI
					.buildUpon().appendPath(eventid).build(), null);
	        
	        ContentValues values = new ContentValues();
	        values.putNull("chat_time");
	        Log.v("KazafDebug","set chattime to null");
			getContentResolver().update(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI,
					values, String.format("%s=?", "event_id"), new String[] { eventid});
	        
		}
	}
	
	/**
	 * Kept as a field, so an event query that matches no row leaves the value from an earlier call
	 * in place.
	 */
	String chattime = null;
	/**
	 * Reads the event's chat_time, unread_time, unread_count and title, sets the title, and
	 * derives mUnreadtime. It is null when unread_count is below 1, otherwise it is the truncated
	 * unread_time (for example 12.7 becomes 12); a null unread_time leaves the previous value. It
	 * then fetches offline messages only when chat_time is present.
	 */
	private void startGettingOfflineMsg()
	{
		try{
			Cursor c = getContentResolver().query(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI, 
                      new String[] {"chat_time","unread_time","unread_count","title"}, 
                      String.format("%s = ?", "event_id"), 
                      new String[] {eventid}, null);
			while(c.moveToNext()){
    			chattime = c.getString(0);
    			String unread = c.getString(1);
    			int unreadcount = c.getInt(2);
    			String eventtitle = c.getString(3);
    			getSupportActionBar().setTitle(eventtitle);
    			Log.v("Kwan","unreadcount:"+unreadcount);
        		if(unreadcount<1){
        			mUnreadtime = null;
        		}else if(unread!=null){
        			mUnreadtime = (long)Double.parseDouble(unread);
        		}
    		}
			c.close();
		}catch(Exception ee){
			ee.printStackTrace();	
		}
		if(chattime!= null)
		{
			if (mBuilder == null)
				mBuilder = new EventOfflineMessageHandler.Builder(this);
			Log.v("KazafDebug", "offlinemsg time:"+DateTimePicker.TimestampToString(chattime,false, XmppDemoChatroom.this));
			// The progress bar is hidden again by every one of the four listener callbacks,
			// whatever the outcome.
			getOfflineMsgPB.setVisibility(View.VISIBLE);
			mBuilder.setEventID(eventid).setTimeStamp(chattime);
			try {
				mBuilder.build().setResponseListener(new AppDataFeedHandler.ResponseListener<EventOfflineMessageHandler.EventOfflineMessage>(){
	
					@Override
					public void onQueryResultSuccess(EventOfflineMessageHandler.EventOfflineMessage obj) {
						try{
							Log.v("KazafDebug","set pb gone");
							getOfflineMsgPB.setVisibility(View.GONE);
						}catch(Exception e){
							Log.v("KazafDebug","catch error"+e.getMessage());
						}
						try{
							mIsWaitingLogin = false;
							logger.v("obj.offline_messages.size() :"+obj.offline_messages.size());
		    				if(obj.offline_messages.size()>=0){ 
		    					// An empty list still starts the task, which then notifies the
		    					// list and clears chat_time.
		    					new OfflineMsgTask(obj.offline_messages).execute(); 
		    				} 
		    			}catch(Exception e){ 
		    				logger.v("obj.offline_messages ERROR"); 
		    			}
					}
	
					@Override
					public void onQueryResultFailed(int resultCode, String message) {
						logger.v("offline_messages ERROR:"+resultCode);
						// Only a not-logged-in failure marks the screen as waiting for login;
						// other failures just hide the progress bar.
						if(resultCode == StatusCode.UNLOGIN_FAIL)
							mIsWaitingLogin = true;
						try{
							Log.v("KazafDebug","set pb gone");
							getOfflineMsgPB.setVisibility(View.GONE);
						}catch(Exception e){
							Log.v("KazafDebug","catch error"+e.getMessage());
						}
					}
	
					@Override
					public void onRetrieveResultFailed(Exception e) {
						logger.v("offline_messages ERROR onRetrieveResultFailed");
						try{
							Log.v("KazafDebug","set pb gone");
							getOfflineMsgPB.setVisibility(View.GONE);
						}catch(Exception ee){
							Log.v("KazafDebug","catch error"+ee.getMessage());
						}
	
					}
	
					@Override
					public void onQuitEvent() {
						logger.v("offline_messages ERROR onQuitEvent");
						try{
							Log.v("KazafDebug","set pb gone");
							getOfflineMsgPB.setVisibility(View.GONE);
						}catch(Exception e){
							Log.v("KazafDebug","catch error"+e.getMessage());
						}
					}
					
	            }).prepareAsync(this);
				} catch (Exception e1) {
					logger.v("Chat Msg update error");
				}
		}
	}

	/**
	 * Offers an image picker through a chooser; the result returns as PICK_FROM_FILE.
	 */
	private void pickImageFromFile() {
		Intent intent = new Intent();

		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		startActivityForResult(Intent.createChooser(intent,
				getResources().getString(R.string.complete_action_using)),
				PICK_FROM_FILE);
	}
	/**
	 * Attach and locate are always shown as actions, and the gallery item gets no show-as-action
	 * flag. The two send items start enabled only in OnlineMode, matching
	 * updateRequestButtonState.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		mSendImageButton = menu.add(Menu.NONE, ADD_ATTACHMENT, Menu.NONE,
			getResources().getString(R.string.share_image));
			mSendImageButton.setIcon(R.drawable.selector_ic_action_attach).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mSendLocationButton = menu.add(Menu.NONE, SHARE_LOCATION, 1,
			getResources().getString(R.string.share_location));
			mSendLocationButton.setIcon(R.drawable.selector_ic_action_locate).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(Menu.NONE, GALLERY, 2, getResources().getString(R.string.gallery));
		
		if(ShowUpApplication.getState() == ShowUpApplication.AppState.OnlineMode){
			mSendImageButton.setEnabled(true);
			mSendLocationButton.setEnabled(true);
		}else{
			mSendImageButton.setEnabled(false);
			mSendLocationButton.setEnabled(false);
		}
		return true;
	}

	/**
	 * Returns false for ids this screen does not own, including home after finishing, so the
	 * framework can still process them.
	 */
	@Override
	public boolean onOptionsItemSelected(final com.actionbarsherlock.view.MenuItem item) {

		boolean result = true;
		
		if (item.getItemId() == ADD_ATTACHMENT) {

			String[] items = { 
					getResources().getString(R.string.take_a_photo),
					getResources().getString(R.string.choose_from_library)
					};

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.select_dialog_item, items);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(getResources().getText(R.string.select_image));

			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

				public void onClick(

				DialogInterface dialog, int item) {
					// Choice 0 captures a photo into the fixed file, creating its directory first;
					// any other choice opens the picker.
					if (item == 0) {

						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
					
						File file = new File(Environment
								.getExternalStorageDirectory() + "/showup",
								"event_image.jpg");
						file.getParentFile().mkdirs();

						mImageCaptureUri = Uri.fromFile(file);

						try {
							intent.putExtra(MediaStore.EXTRA_OUTPUT,
									mImageCaptureUri);
							intent.putExtra("return-data", true);
							startActivityForResult(intent, PICK_FROM_CAMERA);

						} catch (Exception e) {

							e.printStackTrace();
						}

						dialog.cancel();
					} else {

						pickImageFromFile();
					}
				}
			});

			AlertDialog dialog = builder.create();

			dialog.show();

		} else if (item.getItemId() == SHARE_LOCATION) {
			
			
			// Opens MapAct in report mode with empty search and coordinates; its result returns as
			// VENUE_EDIT.
			Intent intent = new Intent();
			
			intent.setClass(this, MapAct.class);
			Bundle bundle = new Bundle();
			bundle.putString("search_result", "");
			bundle.putString("lat_result", "");
			bundle.putString("lon_result", "");
			bundle.putString("eventid", eventid);
			bundle.putBoolean("reportmode", true);
			intent.putExtras(bundle);
			
			startActivityForResult(intent, VENUE_EDIT);
			

		} else if (item.getItemId() == GALLERY) {
			// The gallery shows the images uploaded to this room; thumbnail and full image share a position.
			Images.thumbnailUrls.clear();
			Images.imageUrls.clear();
			Cursor c = getContentResolver().query(XmppDemoProvider.ChatMessageProvider.ChatMessage.CONTENT_URI,
					new String[] {"thumbnail", "image"}, "event_id = ? AND action = ? AND thumbnail LIKE ?",
					new String[] {eventid, ChatroomHandler.Action.image.toString(), "http%"}, "created_at");
			while (c.moveToNext()) {
				Images.thumbnailUrls.add(c.getString(0));
				Images.imageUrls.add(c.getString(1));
			}
			c.close();
			startActivity(new Intent(this, ChatroomImageGridActivity.class));
		}else{
			// Home finishes the screen but still returns false.
			if(item.getItemId() == android.R.id.home)
				finish();
			result = false;
		}


		return result;
	}
	/**
	 * The dialog id is the failed message's id, passed through showDialog by the row's fail
	 * listener; since dialogs are created once per id, each message keeps its own dialog with its
	 * id captured. Resend is sent only in OnlineMode, delete always; both carry a null sender and
	 * time 0.
	 */
	protected Dialog onCreateDialog(final int messageID) {
		String[] items = { 
				getResources().getString(R.string.resend),
				getResources().getString(R.string.delete)
				};
		
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
	    ab.setTitle(getResources().getString(R.string.send_fail_msg));
		ab.setItems(items, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface d, int choice) {
		        switch(choice)
		        {
		        case 0:
		        	if(ShowUpApplication.getState() == ShowUpApplication.AppState.OnlineMode){
			        	try{
							Message msg = Message.obtain(null, XmppMessengerServiceBase.REQUEST_CHATROOM_MESSAGE_SEND_FROM_APP, new XmppMessageJson.PeopleMessageJson(eventid,"chat",null,0,ChatroomHandler.Action.resend,messageID+"","","",""));
							msg.replyTo = null;
							mService.send(msg);
							
						}catch(RemoteException e){
							e.printStackTrace();
						}
		        	}
		            break;
		        case 1:
		        	try{
						Message msg = Message.obtain(null, XmppMessengerServiceBase.REQUEST_CHATROOM_MESSAGE_SEND_FROM_APP, new XmppMessageJson.PeopleMessageJson(eventid,"chat",null,0,ChatroomHandler.Action.delete,messageID+"","","",""));
						msg.replyTo = null;
						mService.send(msg);
					}catch(RemoteException e){
						e.printStackTrace();
					}
		            break;
		        }
	        
			}
   
	    });
		return ab.create();
	}
	
	/**
	 * The from and to arrays are empty, so super.bindView binds nothing and every row is drawn by
	 * the ChatItem builder.
	 */
	public class ChatCursorAdapter extends SimpleCursorAdapter {

		public ChatCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

		@Override
		protected void onContentChanged() {
			super.onContentChanged();
		}
		
		/**
		 * Formats the date shown in the date divider.
		 */
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd");

		
		
		@Override
		public void bindView(View v, Context context, Cursor c) {

			
			
			super.bindView(v, context, c);

			

			
			XmppChatItemBuilder.ChatItem.Builder builder = new XmppChatItemBuilder.ChatItem.Builder(
					XmppDemoChatroom.this,eventid);
			String msg_status = c.getString(c.getColumnIndex("status"));
			builder.setStatus(msg_status);
			
			ChatItem.Role role;

			// System rows are SYSTEM; any other row with a non-empty status was written as sent by
			// this user and is ME; the rest are OTHERS.
			if (c.getString(c.getColumnIndex("type")).equals("system"))
				role = ChatItem.Role.SYSTEM;
			else if(! msg_status.equals("") )
				role = ChatItem.Role.ME;	
			else
				role = ChatItem.Role.OTHERS;

			builder.setRole(role);
			
			String action = c.getString(c.getColumnIndex("action"));
			builder.setAction(action);

			String display_name = c.getString(c.getColumnIndex("fromppl"));
			builder.setDisplayName(display_name);

			String fbid = c.getString(c.getColumnIndex("fbid"));
			builder.setFbID(fbid);
			
			String msgID = c.getString(c.getColumnIndex("message_id"));
			builder.setMessageID(msgID);
			

			final String time_string = c.getString(c.getColumnIndex("created_at"));
			// created_at is stored as decimal seconds text and truncated to whole seconds.
			Long timestamp = (long) Double.parseDouble(time_string);
			
			// the unread divider goes above the first message newer than mUnreadtime
			boolean isunread = false;
			
			// With mUnreadtime 100 and rows at 90, 105 and 110, the row at 105 gets the divider
			// because its predecessor is not newer than 100, and 110 does not because its
			// predecessor is. The first row of the window never gets one.
			if(mUnreadtime!=null){
				if(timestamp>mUnreadtime){
					
					if(!c.isFirst()){
			    		if(c.moveToPrevious()){
			    			String pretime_string = c.getString(c.getColumnIndex("created_at"));
							Long pretimestamp = (long) Double.parseDouble(pretime_string);
							if(pretimestamp>mUnreadtime){
								if(timestamp<pretimestamp)
									isunread = true;
								else
									isunread = false;
							}else{
								isunread = true;
							}
							// Moving back to the current row is required because the reads below
							// use the cursor's position.
							c.moveToNext();
			    		}
		    		}	
					
					
					
				}
				else
					isunread = false;
			}
				
			builder.setUnreadDivider(isunread);
			
			
			builder.setTime(DateTimePicker.TimestampToTimeOnly(timestamp
					.toString()));
			
			Calendar current = Calendar.getInstance();
			current.setTimeInMillis(timestamp*1000L);
			// A date divider goes on the first row of the window and on any row whose predecessor
			// has an earlier year or an earlier day of the year, for example day 40 followed by
			// day 41.
			if(!c.isFirst()){
				if(c.moveToPrevious()){
					Calendar previous = Calendar.getInstance();
					String prev_time_string = c.getString(c.getColumnIndex("created_at"));
					Long prev_timestamp = (long) Double.parseDouble(prev_time_string);
					previous.setTimeInMillis(prev_timestamp*1000L);
					Log.v("KazafDebug",display_name+" "+previous.get(Calendar.DAY_OF_MONTH)+" "+current.get(Calendar.DAY_OF_MONTH));
					if(previous.get(Calendar.YEAR)<current.get(Calendar.YEAR) || previous.get(Calendar.DAY_OF_YEAR)<current.get(Calendar.DAY_OF_YEAR) ){
						builder.setDateDivider(sdf.format(current.getTime()));
					}
					// Restores the cursor to this row before the remaining column reads.
					c.moveToNext();
				}
				
			}else{
				builder.setDateDivider(sdf.format(current.getTime()));
			}
			
			
			
			String message = c.getString(c.getColumnIndex("body"));
 
			builder.setTextMessage(message);
			
			
			String lat = c.getString(c.getColumnIndex("lat"));
			String lng = c.getString(c.getColumnIndex("lon"));
			
			builder.setLocation(lat, lng);
			
			String facebookID = c.getString(c.getColumnIndex("fbid"));
			// The profile picture address is built from the sender's fbid.
			builder.setProfile_pic("https://graph.facebook.com/"+facebookID+"/picture");
			
			
			String thumbnail_url = c.getString(c.getColumnIndex("thumbnail"));
			String thumbnail_HD = c.getString(c.getColumnIndex("image"));
			builder.setThumbnail(thumbnail_url, thumbnail_HD);
			
			final String messageID = c.getString(c.getColumnIndex("message_id"));
			
			// Tapping a failed message opens the resend and delete dialog keyed by its message id.
			builder.setFailListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showDialog(Integer.parseInt(messageID));
				}
			});
			// If rendering fails, the row is emptied and shows the stored raw JSON instead; this
			// cast requires the row's root view to be a LinearLayout.
			try{
				builder.build(inflater).renderView(v);
			}catch(Exception e){
				e.printStackTrace();
				((LinearLayout)v).removeAllViews();
				String json = c.getString(c.getColumnIndex("json"));
				TextView tv = new TextView(XmppDemoChatroom.this);
				tv.setText(json);
				((LinearLayout)v).addView(tv);
			}
			
		}

	}

	
	@Override
	protected void onResume() {
		
		
		super.onResume();
		// In OfflineMode a login is started and the fetch is left to the login-success broadcast;
		// otherwise the fetch runs now.
		if(ShowUpApplication.getState() == ShowUpApplication.AppState.OfflineMode)
		{
			ShowUpApplication.getInstance().performLogin();
		}
		else
		{
				startGettingOfflineMsg();
		}
		
		
		
		EasyTracker.getInstance().setContext(this);
		EasyTracker.getTracker().trackView(getResources().getString(R.string.GATracker_Pageview_ChatRoomView));
		
		// Listens for login success and connectivity changes until onPause; the button state is
		// refreshed at once because a change may have been missed while paused.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bradatix.showup.loginsuccess");
		intentFilter.addAction("com.bradatix.showup.online");
		intentFilter.addAction("com.bradatix.showup.offline");
		registerReceiver(bcrIntenal, intentFilter);
		updateRequestButtonState();
	}

	/**
	 * Sends 200 text messages whose bodies are "0" to "199", each with its own random id, through
	 * mService.
	 */
	private void sendManyMsg()
	{
		for(int i=0;i<200;i++)
		{
			String typedMsg = i+"";
			
			try{
				mUnreadtime = null;
				int min = 0;
				int i1;
				
				int max = 1000000000;
				Random r = new Random();
				i1 = r.nextInt(max - min) + min;
				Message msg = Message.obtain(null, XmppMessengerServiceBase.REQUEST_CHATROOM_MESSAGE_SEND_FROM_APP, new XmppMessageJson.PeopleMessageJson(eventid,"chat",new People(mfbID,mfbName),System.currentTimeMillis()/1000,ChatroomHandler.Action.text, i1+"", typedMsg,"",""));				
				msg.replyTo = null;
				mService.send(msg);

			}catch(RemoteException e){
				e.printStackTrace();
			}
			
		}
	}
	/**
	 * Stores the newest created_at of this event as unread_time, or "0" when it has none, so the
	 * next visit's divider marks only messages arriving after this point. Then it unregisters from
	 * the service if bound, leaving the binding itself to onDestroy.
	 */
	@Override 
	  protected void onPause() { 
	      super.onPause(); 
		  unregisterReceiver(bcrIntenal); 
		  try
	      {
			  	String skey = String.format("MAX(%s)","created_at");
		        String scolumns[] = new String[]{skey};
		        String sselection = String.format("%s = ?", "event_id");
	  
		        ContentResolver resolver = getContentResolver();
		        String lasttimestamp = "0";
		        Cursor c = resolver.query(XmppDemoProvider.ChatMessageProvider.ChatMessage.CONTENT_URI, scolumns, sselection, new String[] {eventid}, null);
		        while(c.moveToNext()){
		    		if(c.getString(0)!=null)
		    			lasttimestamp = c.getString(0);
		    	}
		        c.close();

		        ContentValues unread_value = new ContentValues();
				unread_value.put("unread_time", lasttimestamp);
				resolver.update(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI,
						unread_value, String.format("%s = ?", "event_id"), new String[] { eventid});
			  
	      }catch(Exception ee){
	    	  ee.printStackTrace();
	      }
		  
		  
		  	if (mService != null) {
		  	try {
		  	Message msg = Message.obtain(null,
		  			XmppMessengerServiceBase.UNREGISTER_CHATROOM_FROM_APP);
		  	msg.replyTo = mMessenger;
		  	mService.send(msg);
		  	} catch (RemoteException e) {
		  	e.printStackTrace();
		  	}
		  	} 
	  } 
	
	/**
	 * Unbinds from the service, resets the event's unread_count to 0, and broadcasts
	 * "UnreadCountUpdated" with the event id so other screens can refresh their counts.
	 */
	@Override 
	protected void onDestroy() {
		unbindService(mConnection);
	      try
	      {
	    	  ContentValues unread_value = new ContentValues();
	    	  
			  unread_value.put("unread_count", 0);
			  getContentResolver().update(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI,
					  					  unread_value, 
					  					  String.format("%s=?", "event_id"), 
					  					  new String[] { eventid });
	      }catch(Exception ee){
	    	  ee.printStackTrace();
	      }
		Intent callbackintent = new Intent("UnreadCountUpdated");
		Bundle bundle = new Bundle();
		bundle.putString("event_id", eventid);
		callbackintent.putExtras(bundle);
		sendBroadcast(callbackintent);
	   
	    super.onDestroy();
	    System.gc();
	  }
	

}

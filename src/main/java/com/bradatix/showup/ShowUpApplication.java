/*
 * Holds process-wide login and connectivity state and the helpers built around it. onCreate
 * publishes the instance through getInstance, configures the image cache, registers a receiver for
 * login, version, XMPP and screen broadcasts, and binds the XMPP messenger service. getState
 * derives online status from the static bPythonServerLogined flag plus the XMPP connection being
 * connected and authenticated, and turnToOnlineState and turnToOfflineState broadcast the result.
 * performLogin refills a retry counter kept in default shared preferences, login spends one
 * attempt by starting the silent login service, and a LOGIN_FAIL broadcast schedules another
 * attempt while the counter stays above zero.
 */
package com.bradatix.showup;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bradatix.showup.facebook.FriendUpdateService;
import com.bradatix.showup.framework.AppDataFeedHandler;
import com.bradatix.showup.login.SlienceLoginService;
import com.bradatix.showup.sections.event.people.PeopleProvider;
import com.bradatix.showup.xmpp.XmppDemoProvider;
import com.bradatix.showup.xmpp.XmppMessengerServiceImpl;
import com.nullwire.trace.ExceptionHandler;
import com.zensis.task.DataLoader;
import com.zensis.widget.AdvancedImageView;

import java.io.File;

import org.apache.http.impl.client.DefaultHttpClient;

public class ShowUpApplication extends Application {
	/**
	 * Set in onCreate, so getInstance returns null until the system has created the application.
	 */
	private static ShowUpApplication _self = null;
	/**
	 * Set to true during onCreate, and nothing here sets it back.
	 */
	private boolean isApplicationOnCreate = false;
	public boolean isApplicationOnCreate() {
		return isApplicationOnCreate;
	}
	public void setApplicationOnCreate(boolean isApplicationOnCreate) {
		this.isApplicationOnCreate = isApplicationOnCreate;
	}
	/**
	 * login sets it and then returns early on every later call until commitLogin clears it, so
	 * even a scheduled retry does nothing while it is still true.
	 */
	public boolean bLogining = false;	//use in performLogin function, to avoid too many request
	/**
	 * Budget refilled by performLogin. With the decrement in login and the greater-than-zero check
	 * on LOGIN_FAIL, a value of 3 allows at most three starts of the login service per
	 * performLogin call, as long as commitLogin clears bLogining between attempts.
	 */
	public static final int LOGIN_RETRY_NUMBER = 3;
	
	//login status control
	public static boolean bPythonServerLogined = false;
	/**
	 * Cleared by turnToOfflineState but not read by getState, which asks the XMPP connection
	 * directly instead.
	 */
	public static boolean bXMPPServerLogined = false;
	/**
	 * Sent by turnToOnlineState only after getState confirms OnlineMode.
	 */
	public static final String ONLINE_BOARDCAST_MSG = "com.bradatix.showup.online";  //for application online,
	public static final String OFFLINE_BOARDCAST_MSG = "com.bradatix.showup.offline";  //for application offline,
	/**
	 * The receiver registered in onCreate listens for this same action string, which is spelled
	 * out as a literal in the filter.
	 */
	public static final String LOGIN_SUCCESS="com.bradatix.showup.loginsuccess";
	/**
	 * On this action the receiver schedules another login five seconds later if the stored retry
	 * counter is still above zero.
	 */
	public static final String LOGIN_FAIL="com.bradatix.showup.loginfail";
	  public static ShowUpApplication getInstance()
	    {
	        return ShowUpApplication._self;
	    }    
	  /**
	   * Used only to bind the XMPP service. Both callbacks are empty, so the binder handed back is
	   * never kept.
	   */
	  private ServiceConnection mConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder service) {
				
			}
			public void onServiceDisconnected(ComponentName className) {
			
			}
		};
	    
	/**
	 * Reports OnlineMode only when the XMPP service instance and its connection exist,
	 * bPythonServerLogined is true, and the connection is both connected and authenticated. A
	 * missing instance or connection gives OfflineMode instead of a null dereference.
	 */
	public static AppState getState(){
		if (XmppMessengerServiceImpl.getInstance() != null && XmppMessengerServiceImpl.getInstance().xmppConnection!=null)
			if (bPythonServerLogined &&
				XmppMessengerServiceImpl.getInstance().xmppConnection.isConnected() &&
				XmppMessengerServiceImpl.getInstance().xmppConnection.isAuthenticated() )
				return AppState.OnlineMode;
			else 
				return AppState.OfflineMode;
		else
			return AppState.OfflineMode;
	}
	
    /**
     * Clears the cookie store of the shared DataLoader HTTP client so its later requests carry no
     * old cookies, resets both login flags, then broadcasts OFFLINE_BOARDCAST_MSG.
     */
    public void turnToOfflineState(){
    	// If the cast or the cookie clearing throws, the flags below keep their values and no
    	// broadcast is sent.
    	try{
    		DefaultHttpClient httpClient = (DefaultHttpClient) DataLoader.getHttpClient();
    		httpClient.getCookieStore().clear();
    		
			bPythonServerLogined = false;
			bXMPPServerLogined = false;
			Intent callbackintent = new Intent(OFFLINE_BOARDCAST_MSG);
			sendBroadcast(callbackintent);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Checks the state before announcing it. A call made while getState still reports OfflineMode
     * takes the offline path instead, which also wipes the HTTP cookies.
     */
    public void turnToOnlineState(){
    	if(ShowUpApplication.getState().equals(ShowUpApplication.AppState.OnlineMode)){
    		Intent callbackintent = new Intent(ONLINE_BOARDCAST_MSG);
			sendBroadcast(callbackintent);
    	}else{
    		turnToOfflineState();
    	}
    }
    /**
     * Closes the in-progress window opened by login, so the next login call or retry can proceed.
     */
    public void commitLogin(){
    	Log.v("AppDebug", "commit login");
    	bLogining=false;
    }
    /**
     * Stores the full counter before the first attempt, so each call starts with a fresh budget;
     * login then spends one attempt.
     */
    public void performLogin(){
    	SharedPreferences sharedPreferencesSettings = PreferenceManager.getDefaultSharedPreferences(ShowUpApplication.this);
    	sharedPreferencesSettings.edit().putInt("LoginRetryNumber", LOGIN_RETRY_NUMBER).commit();
    	login();
    }
    /**
     * Synchronized so that the bLogining test and set cannot interleave between callers on
     * different threads.
     */
    private synchronized void login(){
    	
    	if(XmppMessengerServiceImpl.getInstance() !=null && XmppMessengerServiceImpl.getInstance().xmppConnection!=null)
    		Log.v("AppDebug", "perform login check python:"+bPythonServerLogined+" xmpp:"+ XmppMessengerServiceImpl.getInstance().xmppConnection.isConnected()+" "+XmppMessengerServiceImpl.getInstance().xmppConnection.isAuthenticated()+" isLogining:"+bLogining);
    	else
    		Log.v("AppDebug", "perform login check python:"+bPythonServerLogined+" xmpp:"+ "false"+" "+"false"+" isLogining:"+bLogining);
    	// A login already in flight wins, and this call is dropped rather than queued.
    	if(bLogining==true)
    		return;
    	// Does nothing when already online; bLogining is raised only when a service start follows.
    	if(ShowUpApplication.getState().equals(ShowUpApplication.AppState.OfflineMode)){
    		bLogining =true;
    		SharedPreferences sharedPreferencesSettings = PreferenceManager.getDefaultSharedPreferences(ShowUpApplication.this);
    		// A value of -1 means no counter was ever stored, which is treated as a full budget,
    		// storing 3 - 1 = 2. Otherwise the stored value drops by one, for example from 3 to 2
    		// on the first attempt.
    		int retryNumber = sharedPreferencesSettings.getInt("LoginRetryNumber", -1);
    		if(retryNumber ==-1){
    			sharedPreferencesSettings.edit().putInt("LoginRetryNumber", LOGIN_RETRY_NUMBER-1).commit();
    		}else{
    			sharedPreferencesSettings.edit().putInt("LoginRetryNumber", retryNumber-1).commit();
    		}
    		// Credentials saved in default preferences are passed on as extras. Any of them is
    		// null if it was never stored.
    		String fbID= sharedPreferencesSettings.getString("fbID", null);
			String fbName = sharedPreferencesSettings.getString("fbName", null);
			String fbToken = sharedPreferencesSettings.getString("fbAccessToken", null);
			Intent loginintend = new Intent();
			loginintend.putExtra("fbID", fbID);
			loginintend.putExtra("fbName",fbName);
			loginintend.putExtra("fbToken", fbToken);
			loginintend.setClass(ShowUpApplication.this, SlienceLoginService.class);
			// Starting the service is asynchronous, so login returns with bLogining still true.
			ShowUpApplication.this.startService(loginintend);
    	}
    	
    }
    
    public enum AppState
    {
        OnlineMode,
        OfflineMode
    }
	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.v("AppDebug", "application on create");
		ExceptionHandler.register(this, "http://crash-reports.example/showup-android/rst/trace.php");
		// Published only after the crash handler is registered, so any code that reaches
		// getInstance before this line gets null.
		ShowUpApplication._self = this;
		ApplicationEnvironment.newInstance(this);
		setApplicationOnCreate(true);
		AdvancedImageView.Configuration configuration = new AdvancedImageView.Configuration()
		.setClearImageCacheStrategy(AdvancedImageView.ClearImageCacheStrategy.ClearToOptimalLevel)
		.setCacheSize(99, 10)
		.setTimeout(10000, 10000)
		.setCacheFileNamer(new AdvancedImageView.CacheFileNamer() {
		        // Builds the cache file name from the URL path and query with every
		        // non-alphanumeric character removed. For example, /img/a.png?size=2 gives imgapng
		        // plus size2, which is imgapngsize2. A URL without a query contributes only its
		        // path.
		        public String getFileNameByUrl(String url) {
		                Uri uri = Uri.parse(url);
		                return uri.getPath().replaceAll("[^a-zA-Z0-9]", "") + 
		                (uri.getQuery() != null ? uri.getQuery().replaceAll("[^a-zA-Z0-9]", ""): "");
		        }
		})
		.setProgressDrawableId(R.drawable.facebook_preload);
		AdvancedImageView.initialize(this, configuration);
		
		// The filter lists raw action strings, while the receiver compares against LOGIN_SUCCESS
		// and LOGIN_FAIL, which hold the same values.
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.bradatix.showup.xmppdisconnect");
		filter.addAction("com.bradatix.showup.version_too_old");
		filter.addAction("com.bradatix.showup.loginsuccess");
		filter.addAction(LOGIN_FAIL);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(receiver,filter);
		// Apps targeting API 24+ get CONNECTIVITY_ACTION only through a receiver registered at run time.
		registerReceiver(new ConnectionChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		//bind to service
		Intent bindintent= new Intent(ShowUpApplication.this, XmppMessengerServiceImpl.class);
		// BIND_AUTO_CREATE creates the XMPP service if needed and keeps it alive for as long as
		// the binding lasts.
		bindService(bindintent, mConnection, Context.BIND_AUTO_CREATE);
	}
	@Override
	public void onTrimMemory (int level){
		super.onTrimMemory(level);
	}
	 
	 private BroadcastReceiver receiver=new BroadcastReceiver(){
		 
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            // Dispatches on the action string. The disconnect action is received but has no
	            // handling.
	            if(intent.getAction().equals("com.bradatix.showup.xmppdisconnect")){
	            }else if(intent.getAction().equals("com.bradatix.showup.version_too_old")){
	            	Intent i = new Intent();
	    		 	i.setClass(getApplicationContext(), OldVersionDialogAct.class);
	    		 	// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
	    		 	// application context rather than from an Activity.
	    		 	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		 	startActivity(i);
	            }else if(intent.getAction().equals(LOGIN_SUCCESS)){
	            	Log.v("AppDebug", "after login, update fbfriendlist & appuser");
	      		  	// Runs after each successful login and starts FriendUpdateService to refresh
	      		  	// the friend data.
	      		  	Intent updatefriendintend = new Intent();
					updatefriendintend.setClass(ShowUpApplication.this, FriendUpdateService.class);
					ShowUpApplication.this.startService(updatefriendintend);
	            }else if(intent.getAction().equals(LOGIN_FAIL)){
	            	SharedPreferences sharedPreferencesSettings = PreferenceManager.getDefaultSharedPreferences(context);
	        		// Reads the counter that login has already decremented. With a fresh budget of
	        		// 3, the failures seen at counters 2 and 1 retry, and the failure at 0 stops.
	        		int retryNumber = sharedPreferencesSettings.getInt("LoginRetryNumber", -1);
	        		if(retryNumber>0){
	        			//retry the login after 5 seconds while retries are left
		            	mHandler.postDelayed(new Runnable() {
							public void run() {
								login();
							}
		            	}, 5000);
	        		}
	            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            		Log.v("AppDebug", "screen off");
            		SharedPreferences sharedPreferencesSettings = PreferenceManager.getDefaultSharedPreferences(ShowUpApplication.this);
            		// Stamped with wall-clock time so that the next screen-on can measure how long
            		// the screen stayed off.
            		sharedPreferencesSettings.edit().putLong("ScreenOffTimestamp", System.currentTimeMillis()).commit();
            	} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            		Log.v("AppDebug", "screen on");
            		SharedPreferences sharedPreferencesSettings = PreferenceManager.getDefaultSharedPreferences(ShowUpApplication.this);
            		long screenOffTime = sharedPreferencesSettings.getLong("ScreenOffTimestamp", 0);
            		long screenOnTime = System.currentTimeMillis();
            		// A presence check goes out only after more than one hour off. A
            		// zero timestamp means no screen-off was seen, so it is skipped.
            		if (screenOffTime!=0 && screenOnTime - screenOffTime > DateUtils.HOUR_IN_MILLIS) {
            			Log.v("AppDebug", "login checking:" + (screenOnTime - screenOffTime));
            			// The presence request runs asynchronously, and every listener callback is
            			// empty, so its result is not acted on here.
            			AccountPresenceHandler.Builder tmp  = new AccountPresenceHandler.Builder(ShowUpApplication.this);
            	        AccountPresenceHandler Uhandler = tmp.build();
            	        Uhandler.setResponseListener(new AppDataFeedHandler.ResponseListener<ResponsePayload>() {
            	        public void onQueryResultSuccess(ResponsePayload obj){
            	        }
            	        public void onQueryResultFailed(int resultCode, String message){
            	        }
            	        public void onRetrieveResultFailed(Exception e){
            	        }
            	        public void onQuitEvent(){
            	        }
            	        }).prepareAsync(ShowUpApplication.this);
            		}
            		// Reset to 0 after every screen-on, whether or not a check ran, so a second
            		// screen-on without a screen-off in between is skipped.
            		sharedPreferencesSettings.edit().putLong("ScreenOffTimestamp", 0).commit();
            	}
	        }
	};    
	/**
	 * Created while the Application object is built on the main thread, so it posts to the main
	 * looper, and delayed login retries run there.
	 */
	Handler mHandler = new Handler(); 
	/**
	 * Scales by density relative to the 160 dpi baseline. At 320 dpi, 10 dp gives 10 × 2 = 20 px.
	 */
	public static float convertDpToPixel(float dp,Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    return dp * (metrics.densityDpi / 160f);
	}
		
	/**
	 * Queries the media DATA column for a content URI through the activity's managed query and
	 * returns the first row's value, or null when no cursor comes back.
	 */
	public static String getRealPathFromURI(Uri contentUri, Activity context) {
		   String res = null;
		   String[] proj = { MediaStore.Images.Media.DATA };
		   Cursor cursor = context.managedQuery(contentUri, proj, null, null, null);
		   if(cursor != null){
		      int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		      cursor.moveToFirst();
		      res = cursor.getString(column_index);
		   }
		   return res;
		}
	
	/**
	 * Wipes all default preferences except isFriend, which is read first and written back, so a
	 * device that passed the IMEI check in TutorialFragAct keeps skipping it. It then deletes
	 * every row from the people, event info, chat message, update waiting and notification
	 * providers.
	 */
	public void clearApplicationData(){
		SharedPreferences sharedPreferencesSettings = PreferenceManager.getDefaultSharedPreferences(ShowUpApplication.this);
		boolean isFriend = sharedPreferencesSettings.getBoolean("isFriend", false);
		sharedPreferencesSettings.edit().clear().commit();
		sharedPreferencesSettings.edit().putBoolean("isFriend", isFriend).commit();
		ContentResolver resolver = getContentResolver();
		resolver.delete(PeopleProvider.CONTENT_URI, null, null);
		resolver.delete(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI, null, null);
		resolver.delete(XmppDemoProvider.ChatMessageProvider.ChatMessage.CONTENT_URI, null, null);
		resolver.delete(XmppDemoProvider.UpdateWaitingProvider.UpdateWaiting.CONTENT_URI, null, null);
		resolver.delete(XmppDemoProvider.NotificationProvider.Notification.CONTENT_URI, null, null);
	}
	
	/**
	 * Deletes depth-first, so each directory is empty by the time its own delete runs. The first
	 * child that fails to delete stops the walk and returns false, leaving the rest in place. A
	 * plain file skips the loop and is deleted directly.
	 */
	public boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }
}

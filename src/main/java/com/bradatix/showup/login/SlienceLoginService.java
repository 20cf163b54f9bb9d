/*
 * Runs a background login for a Facebook identity in two stages. Each start request binds to
 * XmppMessengerServiceImpl, and the queued intent is then handled on the worker thread.
 * AccountConnectHandler logs in to the API server, and only if it succeeds does the worker prepare
 * GCM, wait on a semaphore until the binding callback has delivered the XMPP Messenger, and send
 * an XMPP login request whose replies come back to mMessenger. Progress is reported through
 * broadcasts, any stored Facebook profile JSON is uploaded afterwards, and the binding is released
 * in onDestroy.
 */
package com.bradatix.showup.login;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.inject.Inject;
import com.bradatix.showup.ApplicationEnvironment;
import com.bradatix.showup.R;
import com.bradatix.showup.ShowUpApplication;
import com.bradatix.showup.framework.AppDataFeedHandler;
import com.bradatix.showup.login.accountconnect.AccountConnectHandler;
import com.bradatix.showup.xmpp.XmppLoginConfig;
import com.bradatix.showup.xmpp.XmppMessengerServiceBase;
import com.bradatix.showup.xmpp.XmppMessengerServiceImpl;
import com.zensis.Logger;

import java.util.concurrent.Semaphore;

import roboguice.inject.InjectResource;
import roboguice.service.RoboIntentService;

public class SlienceLoginService extends RoboIntentService{

	Logger logger = Logger.getLogger(SlienceLoginService.class);
	
	private static final String TAG = "SlienceLoginService";
	/**
	 * Key in the default SharedPreferences; an empty or absent value counts as a fresh install in
	 * onPythonLoginSuccess.
	 */
	private static final String HAS_PUSH_REGISTRATION = "has_push_registration";
	
	ApplicationEnvironment mEnvironment = ApplicationEnvironment.getInstance();
	
	@Inject
	SharedPreferences mSharedPreferences;
	
	@InjectResource(R.string.suapi_account_login)
	String suapi_account_login;
	
	// Closed until the XMPP service is bound; the connection callback opens it for the worker.
	Semaphore xmppServiceBindingMutex = new Semaphore(0);
	
	/**
	 * Recomputed on every successful API login; when true, the GCM device and manifest are checked
	 * and registration is started if no id is held yet.
	 */
	boolean freshInstall = true;
	
	/**
	 * Intent actions for the login broadcasts, so receivers register for these exact strings.
	 */
	public final static String XMPP_SUCCESS = "3";
	public final static String XMPP_FAIL = "4";
	
	public final static String PYTHON_SUCCESS = "4564572";
	public final static String PYTHON_FAIL = "2";
	
	/**
	 * Set by onServiceConnected and cleared by onServiceDisconnected; the worker reads it only
	 * after acquiring xmppServiceBindingMutex.
	 */
	private Messenger mService = null; //XmppService Bind
	/**
	 * The Handler is built without a Looper argument, so it attaches to the thread that creates
	 * the service, which for Android services is the main thread; XMPP replies are handled there,
	 * not on the worker.
	 */
	private final Messenger mMessenger = new Messenger(new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case XmppMessengerServiceBase.RESPONSE_XMPP_LOGIN_SUCCESS:
				Intent callbackintent = new Intent(XMPP_SUCCESS);
				sendBroadcast(callbackintent);
				
				// Success and failure both call commitLogin, so the application's login step is
				// closed whichever reply arrives.
				ShowUpApplication.getInstance().commitLogin();
				
				break;
			case XmppMessengerServiceBase.RESPONSE_XMPP_RUNTIME_EXCEPTION:
				Intent callbackintent1 = new Intent(XMPP_FAIL);
				sendBroadcast(callbackintent1);
				
				ShowUpApplication.getInstance().commitLogin();
				
				Intent loginFailIntent = new Intent("com.bradatix.showup.loginfail");
				sendBroadcast(loginFailIntent);
				
				// For this reply code msg.obj is cast to an Exception, and only its stack trace is
				// printed.
				Exception e = (Exception)msg.obj;
				e.printStackTrace();
				
				break;
			default:
				super.handleMessage(msg);
			}
		}
	});
	
    public SlienceLoginService() { 
        super("SlienceLoginService");
    }
    
    /**
     * Binds on every start request before super queues the intent, so the connection is already
     * requested when onHandleIntent reaches the semaphore; BIND_AUTO_CREATE starts the XMPP
     * service if it isn't running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	//BindXmppService
		boolean bindSuccess = bindService(new Intent(this, XmppMessengerServiceImpl.class), mConnection, BIND_AUTO_CREATE);
		Log.v(TAG,"milo bindService:"+bindSuccess);
    	
    	return super.onStartCommand(intent,flags,startId);
    }

    /**
     * Runs on the IntentService worker thread with a fixed en_US locale; startAccountConnection
     * runs synchronously and broadcasts its own failure, so only the success case continues here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        final String locale = "en_US";
        final String fbID = intent.getExtras().getString("fbID");
        final String fbName = intent.getExtras().getString("fbName");
        final String fbToken = intent.getExtras().getString("fbToken");
        
        Log.v(TAG,"SlienceLoginService onHandleIntent start");
        
        ShowUpApplication.getInstance().setApplicationOnCreate(false);
        AccountConnectHandler accountConnectHandler = new AccountConnectHandler(SlienceLoginService.this, locale, fbID, fbName, fbToken);
        
        boolean startAccountConnectionResult = accountConnectHandler.startAccountConnection();
        
        if(startAccountConnectionResult){
        	onPythonLoginSuccess(fbID);
        }
    }
    
    /**
     * The profile upload after the try block runs even when the XMPP request threw, because both
     * exceptions are caught and printed.
     */
    private void onPythonLoginSuccess(String mfbID){
    	//Login Xmpp
    	
		try {
			Intent callbackintent = new Intent(PYTHON_SUCCESS);
			sendBroadcast(callbackintent);
					
			String push_registration = PreferenceManager.getDefaultSharedPreferences(this).getString(HAS_PUSH_REGISTRATION, "");
			// Fresh install if the push-registration flag is empty or GCM holds no registration
			// id; for example, a set flag with an id of "" still gives true.
			if (push_registration.equals(""))
				freshInstall = true;			
			else
			if(GCMRegistrar.getRegistrationId(this).equals(""))
				freshInstall = true;
			else freshInstall = false;
					
			// GCM
			if (freshInstall) {
				GCMRegistrar.checkDevice(getApplicationContext());		
				GCMRegistrar.checkManifest(getApplicationContext());	
				
				final String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
				logger.v("regId: " + regId);
				
				if (regId.equals("")) {
					GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID");
				}
			}

			// Blocks until onServiceConnected or onServiceDisconnected releases a permit.
			xmppServiceBindingMutex.acquire();
			// Left open for the next intents: the service stays bound until onDestroy.
			xmppServiceBindingMutex.release();
			
			ShowUpApplication.bPythonServerLogined = true;
			
			String savedFbID = mSharedPreferences.getString("fbID", null);
				
			// The fbID comes from mSharedPreferences, and replyTo routes the service's answers to
			// mMessenger's handleMessage.
			Message message = Message.obtain(null, XmppMessengerServiceBase.REQUEST_XMPP_LOGIN_FROM_APP,
						new XmppLoginConfig(
								mEnvironment.getHttpXmppDomain(), 
								mEnvironment.getHttpXmppService(), 
								mEnvironment.getHttpXmppPort(), 
								savedFbID,
								"XMPP_PASSWORD_PLACEHOLDER"
							));
			
			message.replyTo = mMessenger;
			mService.send(message);
			Log.v(TAG,"milo LoginXmppHandler Start!");
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			Log.v(TAG,"milo LoginXmppHandler ERROR!");
			e.printStackTrace();
		}
		
		//Upload Facebook Info
		
		String infoStr = mSharedPreferences.getString("fbInfoString", null);
		
		// The JSON stays in preferences until an upload succeeds, so a failed upload is tried
		// again on the next successful login.
		if(infoStr!=null){
			final UploadUserInfoHandler.Builder tmp = new UploadUserInfoHandler.Builder(this);
			try {
				tmp.setInfoJSON(infoStr)
				.build().setResponseListener(new AppDataFeedHandler.ResponseListener<UploadUserInfoResponse>() {
					@Override
					public void onQuitEvent() {		
					}
					
					@Override
					public void onRetrieveResultFailed(Exception e) {
						Log.v(TAG,"upload info onRetrieveResultFailed");
						
					}
					
					@Override
					public void onQueryResultSuccess(UploadUserInfoResponse obj) {
						Log.v(TAG,"upload info success");
						
						//clear sharedPreference
						
						mSharedPreferences.edit().remove("fbInfoString").commit();
						
					}
					
					@Override
					public void onQueryResultFailed(int code, String message) {
						Log.v(TAG,"upload info onQueryResultFailed");
						
						
					}
				}).prepareAsync(this);
				
			} catch (Exception e) {
				e.printStackTrace();
				Log.v(TAG,e.toString());
				
			}
		}
    }
    
    /**
     * IntentService reaches onDestroy once its queue is empty; an exception from either call is
     * caught and printed.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
        try {
        	unbindService(mConnection);
        	GCMRegistrar.onDestroy(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    //BindXMPP
    private ServiceConnection mConnection = new ServiceConnection() {
    	@Override
    	public void onServiceConnected(ComponentName className, IBinder service) {
    		Log.v(TAG,"milo onServiceConnected");
    		mService = new Messenger(service);
    		xmppServiceBindingMutex.release();
    	}

    	@Override
    	public void onServiceDisconnected(ComponentName className) {
    		Log.v(TAG,"milo onServiceDisconnected");
    		mService = null;
    		// Also releases a permit, so a worker waiting in acquire isn't left blocked once the
    		// connection is lost.
    		xmppServiceBindingMutex.release();
    	}
    };
    
};

/*
 * Base for JSON data-feed handlers whose payloads carry a status code. It registers itself as its
 * own feed listener and turns each parsed payload into one call on an optional ResponseListener:
 * success, failure with code and message, or quit-event. A not-logged-in status also resets the
 * login state and starts a new login, either directly or by dropping a live XMPP connection.
 * Connection-level exceptions also start a new login.
 */
package com.bradatix.showup.framework;

import android.content.Context;
import android.util.Log;

import com.bradatix.showup.ResponsePayload;
import com.bradatix.showup.ShowUpApplication;
import com.bradatix.showup.StatusCode;
import com.bradatix.showup.xmpp.XmppMessengerServiceImpl;
import com.zensis.task.datafeed.DataFeedHandler;
import com.zensis.task.datafeed.JsonDataFeedHandler;

import java.net.ConnectException;
import java.net.SocketException;

public abstract class AppDataFeedHandler<Payload extends ResponsePayload> extends JsonDataFeedHandler<Payload> implements
        DataFeedHandler.DataFeedListener<Payload> {

	/**
	 * Only connect and socket exceptions start a new login; any other exception is ignored here.
	 */
	public void onExceptionFound(Exception e){
		if(e instanceof ConnectException || e instanceof SocketException){
			ShowUpApplication.getInstance().performLogin();
		}
	}
	
	protected void trylogin(final Context context){
        ShowUpApplication.getInstance().performLogin();
	}
	
    public AppDataFeedHandler() {
        // With itself as listener, the base feed handler's results come back to onEntityReady and
        // onRetrieveDataFailed below.
        setDataFeedListener(this);
    }

    public interface ResponseListener<Payload extends ResponsePayload> {

        void onQueryResultFailed(int code, String msg);

        void onQueryResultSuccess(Payload resPayload);

        void onRetrieveResultFailed(Exception e);

        void onQuitEvent();
    }

    /**
     * Holds one listener at a time; each set replaces the last, and null silences every callback.
     */
    private ResponseListener<Payload> mListener = null;

    public AppDataFeedHandler<Payload> setResponseListener(ResponseListener<Payload> listener) {
        mListener = listener;
        return this;
    }

    @Override
    public void onEntityReady(Payload resPayload) throws Exception {
        
    	Log.v("KazafDebug", "response code: "+resPayload.control.code);
        if (resPayload.isSuccess()) {
        	
            // Every branch below needs a listener, so with none set, even a not-logged-in reply
            // starts no new login.
            if (mListener != null) {
                mListener.onQueryResultSuccess(resPayload);
            }
            
        } else {
            if (mListener != null) {
            	if(resPayload.control.code == StatusCode.UNLOGIN_FAIL){
            		Log.v("KazafDebug", "unlogin fail");
            		// Skipped while a login is already running, so repeated failures don't start
            		// overlapping logins.
            		if (!ShowUpApplication.getInstance().bLogining) {
            			ShowUpApplication.bPythonServerLogined = false;
            			if (XmppMessengerServiceImpl.getInstance() != null
            					&& XmppMessengerServiceImpl.getInstance().xmppConnection != null
            					&& XmppMessengerServiceImpl.getInstance().xmppConnection.isConnected()) {
            					
            			
            				// While XMPP is connected, it is only disconnected here and
            				// performLogin is not called; performLogin runs only when there is no
            				// live connection.
            				XmppMessengerServiceImpl.getInstance().xmppConnection.disconnect();
            				
            			} else {
            				ShowUpApplication.getInstance().performLogin();
            			}
            		}
                    // The caller still gets the failure after the login steps, with the server's
                    // code and message.
                    mListener.onQueryResultFailed(resPayload.control.code, resPayload.control.getMessage());
            	}else if(resPayload.control.code == StatusCode.NOEVENT_FAIL){
            		mListener.onQuitEvent();
            	}else{
            		
                    mListener.onQueryResultFailed(resPayload.control.code, resPayload.control.getMessage());
            	}
            }
        }
        
    }

    /**
     * Runs the same login reset as onEntityReady for callers that hold only a status code, and
     * notifies no listener; any other code does nothing.
     */
    public void handleResponseStatus(int code){
    	if(code == StatusCode.UNLOGIN_FAIL){
    		Log.v("KazafDebug", "unlogin fail");
    		if (!ShowUpApplication.getInstance().bLogining) {
    			ShowUpApplication.bPythonServerLogined = false;
    			if (XmppMessengerServiceImpl.getInstance() != null
    					&& XmppMessengerServiceImpl.getInstance().xmppConnection != null
    					&& XmppMessengerServiceImpl.getInstance().xmppConnection.isConnected()) {
    					
    			
    				XmppMessengerServiceImpl.getInstance().xmppConnection.disconnect();
    				
    			} else {
    				ShowUpApplication.getInstance().performLogin();
    			}
    		}
        
    	}
    }
    
    
    @Override
    public void onRetrieveDataFailed(Exception e) {
        // Feed-level failures such as timeouts go to onRetrieveResultFailed and never through the
        // status-code handling.
        e.printStackTrace();
        
        Log.v("KazafDebug", "retrieve data fail:"+e.getMessage());
        if (mListener != null) {
            mListener.onRetrieveResultFailed(e);
        }
    }
    
    @Override
    protected int getQueryTimeoutInSeconds() {
    	// Each query may take up to 30 seconds before it fails.
    	return 30;
    }
    
    

}

/*
 * Wraps the legacy Facebook SDK object behind one shared instance that handles login, token
 * storage and refresh, Graph requests and dialogs. Friend data flows from a background me/friends
 * request, through Gson into a FriendList, into the peoples content provider. A second background
 * call then flags which stored friends use the app. Login and profile results go to a single
 * replaceable listener, so whoever set it last receives them. Several paths read and write the
 * preference keys fbID, fbName, fbAccessToken and fbAccessExpires through the context given to
 * setContext.
 */
package com.bradatix.showup.facebook;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.facebook.widget.WebDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradatix.showup.AppSectionsAct;
import com.bradatix.showup.R;
import com.bradatix.showup.ShowUpApplication;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class FacebookManager {
	/**
	 * Built with app_id along with the manager; reNewFacebook swaps in a new one, which drops any
	 * token or expiry held by the old one.
	 */
	private Facebook mfacebook = new Facebook(FacebookManager.app_id);
	
	private String TAG = "Facebook";
	
	public static String app_id = "YOUR_FACEBOOK_APP_ID";
	/**
	 * The single instance handed out by getIntance, created on the first call.
	 */
	private static FacebookManager mFacebookManager = null;
	/**
	 * One listener at a time: setting a new one replaces the old. Profile results are delivered to
	 * it without a null check.
	 */
	private IFacebookManagerListener mFacebookManagerListener = null;
	/**
	 * Filled by FacebookFriendListTask and read by updateFriendList.
	 */
	private FriendList mFriendList = null;
	private Context mContext = null;

	public static FacebookManager getIntance() {
		if(mFacebookManager == null)
			mFacebookManager = new FacebookManager();
		
		return mFacebookManager;
	}
	
	public void setContext(Context _context) {
		mContext = _context;
		
	}
	
	public void setFacebookManagerListener(IFacebookManagerListener _fbListener) {
		mFacebookManagerListener = _fbListener;
	}
	
	public boolean shouldExtendAccessToken() {
		return getMfacebook().shouldExtendAccessToken();
	}
	
	/**
	 * Starts the SDK login asking for email and publish_actions. Success reports
	 * onLoginSuccess(false); an SDK error, a dialog error or a cancel each report
	 * onLoginSuccess(true), so listeners can't tell a cancel from a failure.
	 */
	public void LoginFB(final Activity _Activity) {
		if (getMfacebook() != null) {
		 	Log.v(TAG, "LoginFB Start:"+getMfacebook().getAppId());
			  getMfacebook().authorize(_Activity, new String[] { "email" , "publish_actions" }, 
			  new Facebook.DialogListener(){

			@Override
			public void onComplete(Bundle values) {
				onLoginSuccess(false);
				Log.v(TAG, "onComplete"); 
			}

			@Override
			public void onFacebookError(FacebookError e) {
				onLoginSuccess(true);
				Log.v(TAG, "onFacebookError:"+e.toString());	
			}

			@Override
			public void onError(DialogError e) {
				onLoginSuccess(true);	
				Log.v(TAG, "onError:"+e.toString()); 
			}

			@Override
			public void onCancel() {
				onLoginSuccess(true);
				Log.v(TAG, "onCancel"); 		
			}				
		  });
		}
	}
	
	/**
	 * Forwards the login result to the current listener, or drops it if none is set.
	 */
	public void onLoginSuccess(boolean error) {
		if(mFacebookManagerListener != null)
			mFacebookManagerListener.onLoginSuccess(error);
	}
	
	/**
	 * Hands activity results to the SDK so a login started by LoginFB can complete; the hosting
	 * activity has to call this from its own onActivityResult.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		getMfacebook().authorizeCallback(requestCode, resultCode, data);
	}
	
	public String getAccessToken() { 
		return getMfacebook().getAccessToken();
	}
	
	/**
	 * Builds a fresh Facebook object before setting the token, so any expiry set earlier is lost;
	 * call setAccessExpires afterwards.
	 */
	public void setAccessToken (String token)
	{
		reNewFacebook();
		getMfacebook().setAccessToken(token);
	}
	
	public long getAccessExpires() {
		return getMfacebook().getAccessExpires();
	}
	
	public void setAccessExpires(long expires) {
		getMfacebook().setAccessExpires(expires);
	}
	
	/**
	 * Sets the given token and asks the SDK to extend it. On success the new token is stored in
	 * preferences, the app login runs and AppSectionsAct opens from context. An error callback, or
	 * a false return from the SDK call, falls back to LoginFB, which casts context to Activity, so
	 * context must be an Activity.
	 */
	public void extendAccessToken(final Context context, String accesstoken)throws Exception{
		getMfacebook().setAccessToken(accesstoken);
		Log.v(TAG, "extendAccessToken start");
		// The SDK call uses the manager's own mContext, while the callbacks use the context
		// argument.
		boolean response = getMfacebook().extendAccessToken(mContext, new Facebook.ServiceListener(){

			@Override
			public void onComplete(Bundle values) {
				Log.v(TAG, "extendAccessToken end");	
				PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("fbAccessToken", getMfacebook().getAccessToken()).commit();
				
				ShowUpApplication.getInstance().performLogin();
				Intent _intent = new Intent(context, AppSectionsAct.class);
				context.startActivity(_intent);
			}

			@Override
			public void onFacebookError(FacebookError e) {
				Log.v(TAG, "extendAccessTokenIfNeeded onFacebookError");
				LoginFB((Activity)context);
			}

			@Override
			public void onError(Error e) {
				Log.v(TAG, "extendAccessTokenIfNeeded onError"); 
				LoginFB((Activity)context);
			}
			
		});
		Log.v(TAG, "response:"+response);  
		if(response == false) {
			LoginFB((Activity)context);
		}
	}

	/**
	 * Fetches the user's profile in the background; the parsed result, or null on failure, goes to
	 * the listener's onGetProfileFinish.
	 */
	public void getUserProfile() {
		FacebookProfileTask task = new FacebookProfileTask();
		task.execute();	
	}
	
	public void getAppUserList() {
		Log.v(TAG, "getAppUserList");   
		FacebookAppUserListTask task = new FacebookAppUserListTask();
		task.execute();	
	}
	
	/**
	 * Starts the friend sync: fetch friends, store them, then flag app users.
	 */
	public void getFriendList() {
		Log.v(TAG, "getFriendList");  
		FacebookFriendListTask task = new FacebookFriendListTask();
		task.execute();	
	}
	
	/**
	 * Counts provider rows whose myfriend column is 1; returns 0 while no context is set.
	 */
	public int getFbFriendCount() {
		int fbfriendcount=0;
		
		if(mContext != null) {
			Uri uri = Uri.parse( "content://com.bradatix.showup.provider/peoples" );
			ContentResolver resolver = mContext.getContentResolver();
			Cursor c = resolver.query(uri, null, String.format("%s=?","myfriend"), new String[]{"1"}, null);
			fbfriendcount = c.getCount();
			c.close();
		}
		
		return fbfriendcount;
	}

	/**
	 * Makes the stored friend rows match mFriendList. Example: fetched friends A, B, C and stored
	 * friends B, D give D deleted, B left as is, and A and C inserted with appuser 0. Runs on
	 * FacebookFriendListTask's background thread, and the task only calls it once mFriendList
	 * holds a list.
	 */
	public void updateFriendList() {
		HashMap<String, Integer> friendIDHash = new HashMap<String, Integer>();
		
		if(mContext != null) {
			//Update database data
			Uri uri = Uri.parse( "content://com.bradatix.showup.provider/peoples" );
			ContentResolver resolver = mContext.getContentResolver();
			if(resolver != null) {
				// delete friend who is no longer a friend
				// add friend who is not included in db friends
				int tempindex =0;
				// Maps each friend id to its index in the list; if an id appears twice, the later
				// index wins and only one row is written.
				for(FriendList.Friend _friend:mFriendList.getFriendList()) {
					friendIDHash.put(_friend.getId(), tempindex);
					tempindex++;
				}
				Cursor cursor = resolver.query(uri, null, "myfriend=1", null, null);
				
				if(cursor != null) {
					while (cursor.moveToNext()) { 
						String cursorID = cursor.getString(cursor.getColumnIndex("_id"));
						// Ids already stored are removed from the map, so after the loop the map
						// holds only new friends.
						if (friendIDHash.containsKey(cursorID)  == true) {
							friendIDHash.remove(cursorID);
						}
						else {
							//delete this id friend
							resolver.delete(uri,"_id=?", new String[]{cursorID});
						}
					}
					cursor.close();
					
					Iterator<String> iterator = friendIDHash.keySet().iterator();
					while (iterator.hasNext()) {
						String key = iterator.next();
						FriendList.Friend _friend = mFriendList.getFriendList().get(friendIDHash.get(key));
						
						ContentValues values = new ContentValues();
						values.put("_id", _friend.getId());
						values.put("name", _friend.getName());
						values.put("picture", _friend.getPicture().data.url);
						values.put("myfriend", 1);
						values.put("appuser", 0);
						
						// An insert that throws is retried as an update of the row with that _id;
						// a failed update is ignored.
						try {
							resolver.insert(uri, values);
						} catch(Exception e) {
							try {
								resolver.update(uri, values, "_id=?", new String[]{_friend.getId()});
								Log.v(TAG, "Exception update fd");  
							} catch (Exception ie) {
							}
						}
					}
					
					//Insert facebook self data
			        SharedPreferences sharedPreferencesSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
			        // The user's own row comes from preferences and is stored with myfriend 0, so
			        // getFbFriendCount never counts it and the cleanup above never deletes it.
			        String fbID =  sharedPreferencesSettings.getString("fbID", null);
			        String fbName = sharedPreferencesSettings.getString("fbName", null);
			        String fbPic = "https://graph.facebook.com/"+fbID+"/picture";

			        ContentValues values = new ContentValues();
		            values.put("_id", fbID);
		            values.put("name", fbName);
		            values.put("picture", fbPic);
		            values.put("myfriend", 0);
		            values.put("appuser", 1);
		            
                    try {
				        resolver.insert(uri, values);
                    } catch(Exception e) {
            	        resolver.update(uri, values, "_id=?", new String[]{String.valueOf(fbID)});
                    }
	                    
					// App-user flags are set only after the friend rows exist, since that task
					// only updates rows already stored.
					getAppUserList();
				}
				
			}
			
		} 
	}
	
	/**
	 * Returns true on failure; the result is only logged.
	 */
	private class FacebookFriendListTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... urls){
			Bundle params = new Bundle();
			params.putString("fields", "name, picture");
			try { 
				// Asks only for name and picture; Gson maps the response's data array onto
				// FriendList by field name.
				String jsonstring = getMfacebook().request("me/friends",params);
				JSONObject jsonFriends = Util.parseJson(jsonstring);	
				Gson gson = new Gson();
				if(jsonFriends != null) {
					mFriendList = gson.fromJson(jsonFriends.toString(), FriendList.class);
				}
				
				// A missing list skips the database update.
				if((mFriendList != null)&&(mFriendList.getFriendList() != null)) {
					updateFriendList();
				}
			} catch(Exception e) {
				e.printStackTrace();
				return true;
			}
			return false;
		}
		
		protected void onPostExecute(Boolean error) {
			Log.v(TAG, "GET FacebookFriendList Error:"+error); 
		}
	}
	
	/**
	 * Gets the ids of friends who use the app and sets appuser to 1 on each matching stored row;
	 * ids with no stored row are skipped. Any failure returns true, which is only logged.
	 */
	private class FacebookAppUserListTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... urls){
			try {					
					HttpClient client = new DefaultHttpClient();
					// The current access token goes in the query string, and the response body is
					// read as a JSON array of id strings.
					HttpGet request = new HttpGet("https://api.facebook.com/method/friends.getAppUsers?format=json&access_token="+getMfacebook().getAccessToken());
					HttpResponse response = client.execute(request);
					HttpEntity entity = response.getEntity();
					String retSrc = EntityUtils.toString(entity);
	                ArrayList<String> appuserList = null;
					
					Gson gson = new Gson();
					Type listOfTestObject = new TypeToken<List<String>>(){}.getType();

					if(retSrc != null) {
	                    appuserList = gson.fromJson(retSrc, listOfTestObject);
					}
					
	                
	                //Add appuser and update to db
					if(appuserList != null) {
		                Log.v(TAG, "appuserList:"+appuserList.size());   
						Uri uri = Uri.parse( "content://com.bradatix.showup.provider/peoples" );
						   ContentResolver resolver = mContext.getContentResolver();
						   Iterator iterator = appuserList.iterator(); 
						   while (iterator.hasNext()) {  
						      String value = (String)iterator.next(); 
						      
						      Cursor c = resolver.query(uri, null, "_id=?", new String[]{value}, null);
						      if(c.getCount() >= 1) {
						           //appuser = 1
						           ContentValues values = new ContentValues();
					      		   values.put("appuser", 1);
					      		   
					      		   resolver.update(uri, values, "_id=?", new String[]{value});
						      }
						      c.close();
						   }
					}	
							
				} catch(Exception e) {
					Log.v(TAG, "getAppUserList Fail");   
					e.printStackTrace();
					return true;
				}
				return false;
			}
			
			protected void onPostExecute(Boolean error) {
				Log.v(TAG, "GET AppUserList Error:"+error);  
			}
		}
	
	/**
	 * Sends app invites to friendList through the SDK apprequests dialog. Ids are joined with
	 * commas, so ["1","2","3"] gives "1,2,3". The message resource is a format string filled with
	 * eventName. Completion and cancel both report false, errors report true, and the listener
	 * must not be null.
	 */
	public void appRequest(Context context, ArrayList<String> friendList, String eventName, final IAppRequestListener _fbListener) {
		String friendString = "";
	      for (int i = 0; i < friendList.size(); i++) {
	    	  if (i > 0) {
	    		  friendString += ",";
	    	  }
	          friendString += friendList.get(i);
	      }
		
		Bundle params = new Bundle();
		params.putString("title", context.getResources().getString(R.string.app_request_title));
		params.putString("message", String.format(context.getResources().getString(R.string.app_request_msg), eventName));
	    params.putString("to", friendString);
	    
	    getMfacebook().dialog(context, "apprequests", params,
	            new Facebook.DialogListener() {
	          
	          @Override
	          public void onComplete(Bundle values) {
	            Log.v(TAG, "appRequest Complete");
	          	_fbListener.onAppRequestDone(false);
	          }
	          
	          @Override
	          public void onFacebookError(FacebookError error) {
	        	Log.v(TAG, "appRequest FbError");
	        	_fbListener.onAppRequestDone(true);
	          }
	          
	          @Override
	          public void onError(DialogError e) {
	        	  Log.v(TAG, "appRequest Error");
	        	_fbListener.onAppRequestDone(true);
	          }
	 
	          @Override
	          public void onCancel() {
	        	  Log.v(TAG, "appRequest Cancel");
	              _fbListener.onAppRequestDone(false);
	        }
	    });
	    
	}
	
    //Inner Interface
    public interface IFacebookManagerListener {
    	public void onLoginSuccess(boolean error);  	
    	public void onGetProfileFinish(JSONObject json);  
    }
    
    public interface IAppRequestListener {
    	public void onAppRequestDone(boolean error);   
    }
    
    public static int requestPublishPermissionsCode = 57;
    
    /**
     * Opens a feed dialog with the event's time and place as caption and description.
     * makeSessionActive runs first because the dialog builder reads Session.getActiveSession().
     * The dialog's result is ignored.
     */
    public void showShareDialog(Context windowContext, String image, String title, String time, String place) {
    	
    	Bundle params = new Bundle();
    	params.putString("link", "http://www.eventapp.example/");
    	params.putString("picture", image);
    	params.putString("name", title);
    	params.putString("caption", windowContext.getResources().getString(R.string.date_and_time)+": "+time);
    	params.putString("description", windowContext.getResources().getString(R.string.place)+": "+place);

    	makeSessionActive();
    	WebDialog feedDialog = (
    	    new WebDialog.FeedDialogBuilder(windowContext,
    	        Session.getActiveSession(),
    	        params))
    	    .setOnCompleteListener(new WebDialog.OnCompleteListener() {

    	        @Override
    	        public void onComplete(Bundle values,
    	            FacebookException error) {

    	        }

    	    })
    	    .build();
    	feedDialog.show();
    	
    }
    
    public void share(Context windowContext, Activity act, String image, String title, String time, String place) {
    	ShareAPICaller caller = new ShareAPICaller(windowContext, act, image, title, time, place);
    	caller.call();
    }
    
    /**
     * Unlike share, this passes the manager's stored context, which the caller's constructor sets
     * back onto this manager, so setContext must have been called before.
     */
    public void join (String eventId, Activity act) {
    	JoinAPICaller caller = new JoinAPICaller(mContext, act, eventId);
    	caller.call();
    }
    
    /**
     * Checks for publish_actions, then opens LoginAct.
     */
    public void checkAndGetPermission (Activity act) {
    	GetPermessionAPICaller caller = new GetPermessionAPICaller(mContext, act);
    	caller.call();
    }


    /**
     * Reuses any active session unchanged. Otherwise it opens a new one from the Facebook object's
     * token, or from the token saved in preferences when the object has none, and makes it the
     * active session.
     */
    private Session makeSessionActive() {
    	Session session = Session.getActiveSession();
        if (session == null) {
            session = new Session(mContext);
            AccessToken accessToken = null;
            if(getMfacebook().getAccessToken() != null) {
            	accessToken = AccessToken.createFromExistingAccessToken(getMfacebook().getAccessToken(), null, null, null, null);
            } else {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                String fb_access_token = sharedPreferences.getString("fbAccessToken", null);
            	accessToken = AccessToken.createFromExistingAccessToken(fb_access_token, null, null, null, null);
            }
            session.open(accessToken, null);
            Session.setActiveSession(session);
        }
        return session;
    }
    
	public Facebook getMfacebook() {
		return mfacebook;
	}

	public void setMfacebook(Facebook mfacebook) {
		this.mfacebook = mfacebook;
	}

	/**
	 * Exceptions leave the result null, and onPostExecute passes it on as is, so a listener has to
	 * be set before getUserProfile and must handle null.
	 */
	private class FacebookProfileTask extends AsyncTask<String, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... urls){
			Bundle params = new Bundle();
			JSONObject object=null;
			try {
				object = Util.parseJson(getMfacebook().request("me",params));
			} catch (Exception e) {
			}
			
			return object;
		}
		
		protected void onPostExecute(JSONObject jsonObject) {
			mFacebookManagerListener.onGetProfileFinish(jsonObject);  
		}	
	}
	
	/**
	 * Used by setAccessToken, so each token set starts on a new SDK object.
	 */
	private void reNewFacebook ()
	{
		mfacebook = new Facebook(FacebookManager.app_id);
	}
}

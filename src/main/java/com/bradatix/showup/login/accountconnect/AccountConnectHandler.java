/*
 * Performs the API account login and brings local event and chat data in line with the server's
 * reply. The constructor settles the timestamp sent as the starting point: a stored
 * AccountConnectTime if present, otherwise the later of the newest delivered chat message and the
 * stored latest message time. startAccountConnection then fetches the result through the inner
 * AccountConnectHelper, whose URL carries that timestamp and an AES-encrypted token from
 * generateShowupToken. On success it updates preferences, the update-waiting and event-info tables
 * and broadcasts, then starts EventProducerConsumerModel with data for events not yet stored
 * locally; any failure ends in a login-fail broadcast and a false return.
 */
package com.bradatix.showup.login.accountconnect;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.bradatix.showup.ApplicationEnvironment;
import com.bradatix.showup.R;
import com.bradatix.showup.ShowUpApplication;
import com.bradatix.showup.sections.EventSectionsChild;
import com.bradatix.showup.sections.event.EventProducerConsumerModel;
import com.bradatix.showup.sections.event.viewevent.SetUpdatedAtHelper;
import com.bradatix.showup.xmpp.XmppChatItemBuilder;
import com.bradatix.showup.xmpp.XmppDemoProvider;
import com.zensis.task.datafeed.JsonDataFeedHandler;

import java.net.URLEncoder;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AccountConnectHandler {
	ApplicationEnvironment mEnvironment = ApplicationEnvironment.getInstance();

	private static final String TAG = "AccountConnectHandler";
	private static final String PUSH_REGISTRATION_ID = "push_registrationId";

	/**
	 * Sent as the timestamp query parameter; null until the constructor resolves it.
	 */
	String mTimestamp = null;
	Context mContext = null;

	String locale = "en_US";
	String fbID = null;
	String fbName = null;
	String fbToken = null;

	/**
	 * Broadcast action, sent with an event_id extra whenever an existing event's unread count is
	 * raised.
	 */
	public static final String UnreadCountUpdated = "UnreadCountUpdated";
	
	SharedPreferences mSharedPreferencesSettings = null;
	
	/**
	 * Broadcast action sent when the server answers with control code 214.
	 */
	public static final String VERSION_TOO_OLD = "com.bradatix.showup.version_too_old";

	public AccountConnectHandler(Context _context , String locale, String fbID, String fbName, String fbToken) {
		mContext = _context;
		this.locale = locale;
		this.fbID = fbID;
		this.fbName = fbName;
		this.fbToken = fbToken;
		
		mSharedPreferencesSettings = PreferenceManager.getDefaultSharedPreferences(_context);
		// A stored AccountConnectTime is kept until a successful login clears it, so a retried
		// login reuses the same starting point.
		mTimestamp = mSharedPreferencesSettings.getString(
				"AccountConnectTime", null);
		if (mTimestamp == null) {
			// Aggregate over delivered messages only (status neither sending nor fail); it yields
			// a single row, so the loop below runs once.
			String[] projection = new String[] { String.format(
					"MAX(%s)", "created_at") };
			String selection = String.format("%s != ? AND %s != ?",
					"status", "status");
			String[] selectionArgs = new String[] {
					XmppChatItemBuilder.ChatStatus.sending.toString(),
					XmppChatItemBuilder.ChatStatus.fail.toString() };
			String sortOrder = null;
			Cursor c = _context
					.getContentResolver()
					.query(XmppDemoProvider.ChatMessageProvider.ChatMessage.CONTENT_URI, projection, selection,
							selectionArgs, sortOrder);
			while (c.moveToNext()) {
				mTimestamp = c.getString(0);
				// MAX over no rows gives null, which becomes "0" so parseDouble below never sees
				// null.
				if (mTimestamp == null)
					mTimestamp = "0";
				String lastest_message_created_time = mSharedPreferencesSettings
						.getString(
								"lastest_message_created_time",
								null);
				if (lastest_message_created_time != null) {
					// Keeps the later of the two as doubles; for example, newest message "120" and
					// stored "150" gives "150".
					if (Double.parseDouble(mTimestamp) < Double
							.parseDouble(lastest_message_created_time)) {
						mTimestamp = lastest_message_created_time;
					}
				}
				mSharedPreferencesSettings
						.edit()
						.putString("AccountConnectTime",
								mTimestamp).commit();
			}
			c.close();
		}
		Log.v("BrandtDebug", "accoubntlogin timestamp: " + mTimestamp);
	}

	/**
	 * prepare returns the parsed result directly, so this call waits for the request;
	 * SlienceLoginService calls it from its worker thread. It returns true only when the reply
	 * reports success and every local update completes, and any exception, including the one
	 * thrown for a failed reply, ends in the catch block.
	 */
	public boolean startAccountConnection() {
		Gson gson = new Gson();
		AccountConnectHelper mAccountConnectHelper = new AccountConnectHelper();
		try {
			AccountConnectResult obj = mAccountConnectHelper.prepare(mContext);
			if (obj.isSuccess()) {
				Log.v(TAG, "login Success");
				String lastest_message_created_time = mSharedPreferencesSettings
						.getString(
								"lastest_message_created_time",
								null);
				Log.v("debug", "local: " + lastest_message_created_time);
				Log.v("debug",
						"server: " + obj.lastest_message_created_time);
				// Only moves lastest_message_created_time forward: with local "100", a server
				// value of "250" stores "250", while "80" keeps "100".
				if (lastest_message_created_time == null) {
					mSharedPreferencesSettings
							.edit()
							.putString(
									"lastest_message_created_time",
									obj.lastest_message_created_time + "")
							.commit();
				} else {
					if (Double
							.parseDouble(obj.lastest_message_created_time) > Double
							.parseDouble(lastest_message_created_time)) {
						mSharedPreferencesSettings
								.edit()
								.putString(
										"lastest_message_created_time",
										obj.lastest_message_created_time + "")
								.commit();
					}
				}

				mSharedPreferencesSettings
						.edit()
						.putString("notify_badge",
								obj.notification_badge + "").commit();
				Log.v(TAG, "notification_badge: " + obj.notification_badge);
				Intent callbackintent = new Intent(
						EventSectionsChild.Notification_Update);
				Bundle bundle = new Bundle();
				bundle.putString("badge",
						obj.notification_badge + "");
				callbackintent.putExtras(bundle);
				mContext.sendBroadcast(callbackintent);

				// Collect data for events that have no local EventInfo row; these are passed to
				// EventProducerConsumerModel instead of being written here.
				HashMap<String, String> unreadCountForNewEvents = new HashMap<String, String>();
				HashMap<String, String> updatedAtForNewEvents = new HashMap<String, String>();

				for (AccountConnectResult.NonUpdatedPart obj_non_updated_part : obj.events_non_updated_part) {
					for (String part_part : obj_non_updated_part.parts) {
						// One UpdateWaiting row per event_id and part holds the time, in seconds,
						// when that part was last recorded.
						Cursor c = mContext
								.getContentResolver()
								.query(XmppDemoProvider.UpdateWaitingProvider.UpdateWaiting.CONTENT_URI,
										new String[] { "time" },
										String.format("%s = ? and %s = ?",
												"event_id",
												"part"),
										new String[] {
												obj_non_updated_part.event_id,
												part_part }, null);
						Log.v(TAG, "updateProducer getCount: "
								+ c.getCount());
						String currentTimestamp = System
								.currentTimeMillis() / 1000 + "";
						Log.v(TAG, "current timestamp: "
								+ currentTimestamp);
						ContentValues values = new ContentValues();
						values.put("event_id",
								obj_non_updated_part.event_id);
						values.put("part", part_part);
						values.put("time", currentTimestamp);
						// No row yet means an insert with the current time; otherwise the time
						// from the last row read is replaced only if the current second is later.
						if (c.getCount() == 0) {
							mContext.getContentResolver().insert(
									XmppDemoProvider.UpdateWaitingProvider.UpdateWaiting.CONTENT_URI,
									values);
							Log.v(TAG, "updateProducer insert!");
						} else {
							String oldTimestamp = null;
							while (c.moveToNext()) {
								oldTimestamp = c.getString(0);
							}

							// Epoch seconds fit an int, and parseInt needs the stored time to be a
							// whole-number string like the one written here.
							int _currentTimestamp = Integer
									.parseInt(currentTimestamp);
							int _oldTimestamp = Integer
									.parseInt(oldTimestamp);
							Log.v(TAG,
									"updateProducer _currentTimestamp:"
											+ _currentTimestamp);
							Log.v(TAG, "updateProducer _oldTimestamp:"
									+ _oldTimestamp);
							if (_currentTimestamp > _oldTimestamp) {
								mContext.getContentResolver().update(
										XmppDemoProvider.UpdateWaitingProvider.UpdateWaiting.CONTENT_URI,
										values,
										String.format("%s = ? and %s = ?",
												"event_id",
												"part"),
										new String[] {
												obj_non_updated_part.event_id,
												part_part });
								Log.v(TAG, "updateProducer update!");
							} else {
								Log.v(TAG, "updateProducer noneed update!");
							}
						}
						c.close();
					}

					Cursor tmp = mContext.getContentResolver().query(
							XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI, null,
							"event_id = ?",
							new String[] { obj_non_updated_part.event_id },
							null);
					if (tmp.getCount() > 0) {
						tmp.moveToFirst();
						Log.v("brandttmp",
								obj_non_updated_part.event_id + ": "
										+ obj_non_updated_part.no_of_offline_messages);
						// Adds the offline count to the stored unread_count (3 stored plus 2
						// offline gives 5) and broadcasts UnreadCountUpdated; a zero count changes
						// nothing.
						if (obj_non_updated_part.no_of_offline_messages > 0) {
							String chat_time = tmp
									.getString(tmp
											.getColumnIndex("chat_time"));
							// With no chat_time yet, it is seeded in the same update from this
							// event's newest delivered message, or "0" when there is none.
							if (chat_time == null) {
								String mTimestamp = null;
								String[] projection = new String[] { String
										.format("MAX(%s)",
												"created_at") };
								String selection = String
										.format("%s = ? AND %s != ? AND %s != ?",
												"event_id",
												"status",
												"status");
								String[] selectionArgs = new String[] {
										obj_non_updated_part.event_id,
										XmppChatItemBuilder.ChatStatus.sending
												.toString(),
										XmppChatItemBuilder.ChatStatus.fail
												.toString() };
								String sortOrder = null;
								Cursor c = mContext.getContentResolver()
										.query(XmppDemoProvider.ChatMessageProvider.ChatMessage.CONTENT_URI,
												projection, selection,
												selectionArgs, sortOrder);
								while (c.moveToNext()) {
									mTimestamp = c.getString(0);
									Log.v(TAG, "max mTimestamp:"
											+ mTimestamp);
								}
								c.close();
								ContentValues _values = new ContentValues();
								if (mTimestamp == null)
									mTimestamp = "0";
								_values.put("chat_time", mTimestamp);
								_values.put(
										"unread_count",
										obj_non_updated_part.no_of_offline_messages
												+ tmp.getInt(tmp
														.getColumnIndex("unread_count")));

								mContext
										.getContentResolver()
										.update(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI,
												_values,
												String.format("%s = ?",
														"event_id"),
												new String[] { obj_non_updated_part.event_id });

							} else {
								ContentValues _values = new ContentValues();
								_values.put(
										"unread_count",
										obj_non_updated_part.no_of_offline_messages
												+ tmp.getInt(tmp
														.getColumnIndex("unread_count")));
								mContext.getContentResolver().update(
										XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI,
										_values,
										String.format("%s = ?",
												"event_id"),
										new String[] {obj_non_updated_part.event_id });
							}
							Intent intent_tmp = new Intent(UnreadCountUpdated);
							Bundle bundle_tmp = new Bundle();
							bundle_tmp.putString("event_id",
									obj_non_updated_part.event_id);
							intent_tmp.putExtras(bundle_tmp);
							mContext.sendBroadcast(intent_tmp);
						}

					} else {
						// Events missing locally carry their offline count, as a string, in the
						// map sent to EventProducerConsumerModel.
						unreadCountForNewEvents.put(
								obj_non_updated_part.event_id,
								obj_non_updated_part.no_of_offline_messages
										+ "");

					}

					// Existing events get updated_at written through SetUpdatedAtHelper; the
					// others are held in updatedAtForNewEvents.
					if (tmp.getCount() > 0) {
						tmp.moveToFirst();
						SetUpdatedAtHelper mSetUpdatedAtHelper = new SetUpdatedAtHelper(
								mContext);
						mSetUpdatedAtHelper.updateUpdatedAt(
								obj_non_updated_part.event_id,
								obj_non_updated_part.updated_at);
					} else {
						updatedAtForNewEvents.put(
								obj_non_updated_part.event_id,
								obj_non_updated_part.updated_at + "");
					}
					tmp.close();

				}
				// Passing null to putString removes the key, so the next AccountConnectHandler
				// recomputes the timestamp from the chat table.
				mSharedPreferencesSettings.edit()
						.putString("AccountConnectTime", null)
						.commit();

				Intent eventproducerService = new Intent();
				// Each map is attached only when it is non-empty, so the started service finds the
				// extra absent rather than empty.
				if (unreadCountForNewEvents.size() > 0) {
					eventproducerService.putExtra(
							"unreadCountForNewEvents",
							unreadCountForNewEvents);
				}
				if (updatedAtForNewEvents.size() > 0) {
					eventproducerService.putExtra(
							"updatedAtForNewEvents",
							updatedAtForNewEvents);
				}
				eventproducerService.setClass(mContext,
						EventProducerConsumerModel.class);
				mContext.startService(eventproducerService);

				return true;
			} else {
				// Code 213 is only logged, and 214 also broadcasts VERSION_TOO_OLD; both, like any
				// other failed reply, reach the catch block through the thrown exception.
				if(obj.control.code==213){
					Log.v("BrandtDebug","account login 213");
					
				}else if(obj.control.code==214){
					Log.v("BrandtDebug","account login 214");
					
					Intent intent = new Intent();
					intent.setAction(VERSION_TOO_OLD);
					mContext.sendBroadcast(intent);
				}
				throw new Exception("Cato return login failed");
			}
		} catch (Exception e) {
			Log.v(TAG, "AccountConnectResult fail");
			Log.v("BrandtDebug", "pythonLogin fail");
			// Clears bPythonServerLogined, closes the login through commitLogin and broadcasts the
			// same loginfail action that SlienceLoginService sends on XMPP failure.
			ShowUpApplication.bPythonServerLogined = false;
			
			ShowUpApplication.getInstance().commitLogin();

			Intent callbackintent = new Intent("com.bradatix.showup.loginfail");
			mContext.sendBroadcast(callbackintent);
			
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Non-static inner class, so getDataFeedUrl reads the outer handler's fbID, locale, fbName,
	 * mTimestamp and mContext.
	 */
	public class AccountConnectHelper extends
			JsonDataFeedHandler<AccountConnectResult> {

		@Override
		protected String getDataFeedUrl() {
			String reg_id = null;
			String version = "";
			// With no registration, GCM gives "", which is sent as an empty device_token.
			reg_id = GCMRegistrar.getRegistrationId(mContext);
			try {
				PackageInfo pInfo = mContext.getPackageManager()
						.getPackageInfo(mContext.getPackageName(), 0);
				version = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			String url = String
					.format(mContext
							.getString(R.string.suapi_account_login),
							mEnvironment.getHttpApiHost());
			url = url
					+ "?facebook_id=%s&locale=%s&display_name=%s&timestamp=%s&device=android&version=%s&device_token=%s&showup_token=%s";
			// fbID, mTimestamp and reg_id go in unencoded, while locale, name, version and token
			// are URL-encoded.
			url = String.format(url, fbID, URLEncoder.encode(locale), URLEncoder.encode(fbName),
					mTimestamp, URLEncoder.encode(version), reg_id, URLEncoder.encode(generateShowupToken()));
			// the query carries the login token, so only the endpoint is logged
			Log.v(TAG, url.substring(0, url.indexOf('?')));
			return url;
		}

		@Override
		protected Class getTargetClass() {
			return AccountConnectResult.class;
		}

		@Override
		public boolean shouldEnableOfflineMode() {
			return false;
		}
	}

	// show up token
	public static final String AES_KEY = "AES_KEY_16_BYTES";
	public static final String IV = "IV_PLACEHOLDER16";

	/**
	 * The plaintext is fbID, "-", the current epoch seconds, "-" and fourteen zeros, cut to a
	 * multiple of 16 characters because the cipher adds no padding. For a 9-character fbID and
	 * 10-digit seconds the length is 9+1+10+1+14 = 35, cut to 32; even an empty fbID gives 26
	 * characters, so at least one block remains.
	 */
	private String generateShowupToken() {
		final String day = System.currentTimeMillis() / 1000L + "";
		String origin = fbID + "-" + day + "-00000000000000";

		origin = origin.substring(0, (origin.length() / 16) * 16);
		Log.v("BrandtDebug", "string before: " + origin);
		String showupToken = "";
		try {
			showupToken = encrypt(origin.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return showupToken;
	}

	/**
	 * AES in CBC mode with a fixed IV, keyed by the bytes of AES_KEY; doFinal throws unless clear
	 * is a multiple of 16 bytes. Base64.DEFAULT ends the output with a newline, which URLEncoder
	 * later turns into %0A.
	 */
	private static String encrypt(byte[] clear) throws Exception {

		SecretKeySpec skeySpec = new SecretKeySpec(AES_KEY.getBytes(), "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(
				IV.getBytes()));
		byte[] encrypted = cipher.doFinal(clear);

		return Base64.encodeToString(encrypted, Base64.DEFAULT);
	}
}

/*
 * Background service that drains the queue of pending event updates in batches of up to 20 oldest
 * rows. Each batch is grouped by event into request entries naming the parts to fetch, then sent
 * as JSON through startUpdateEventDetailS, which writes the results into the event and peoples
 * tables. The handled queue rows are then deleted and announced by broadcast. Batches repeat until
 * the queue is empty or a step fails, after which unread counts and update times passed in the
 * starting intent are applied to stored events.
 */
package com.bradatix.showup.sections.event;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.bradatix.showup.sections.event.people.People;
import com.bradatix.showup.sections.event.viewevent.SetUpdatedAtHelper;
import com.bradatix.showup.xmpp.XmppDemoProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import roboguice.service.RoboIntentService;

public class EventProducerConsumerModel extends RoboIntentService {
	private static final String TAG = "EventProducerService";
	public final static String EventProducerUpdate = "EventProducerUpdate";
	
	/**
	 * One queued row exactly as read, with a single part string, kept so that this row alone can
	 * be deleted after the fetch.
	 */
	public static class UpdateWaiting{
		public String event_id = null;
		public String parts = null;
		public String time = null;
		public UpdateWaiting(String event_id,String parts,String time){
			this.event_id = event_id;
			this.parts = parts;
			this.time = time;
		}
	}

	/**
	 * One entry of the request JSON: Gson writes event_id, the list of parts and the time of the
	 * first queued row seen for the event.
	 */
	public static class EventProducer{
		public String event_id = null;
		public List<String> parts = null;
		public String time = null;
		public EventProducer(String event_id,List<String> parts,String time){
			this.event_id = event_id;
			this.parts = parts;
			this.time = time;
		}
	}
	
	public enum Part{
		polls,
		people,
		info
	}
	
	public EventProducerConsumerModel(String name) {
		super(name);
	}
	
	public EventProducerConsumerModel(){
		super(TAG);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		final Gson gson = new Gson();
		// Never set to false: the loop ends only through a break, when the queue query returns no
		// rows or any step throws.
		boolean resume = true;
		do{
			Log.v(TAG,"EventProducer start");
			try{
				List<UpdateWaiting> updatewaitingList = new ArrayList<UpdateWaiting>();
				HashMap<String,EventProducer> eventProducerHash = new HashMap<String,EventProducer>();
				List<EventProducer> eventProducerList = new ArrayList<EventProducer>();
				// LIMIT is appended to the sort order so each pass reads at most the 20 oldest
				// rows; later rows wait for the next pass.
				Cursor c = getContentResolver().query(XmppDemoProvider.UpdateWaitingProvider.UpdateWaiting.CONTENT_URI,
						new String[]{
						"event_id",
						"part",
						"time"},
						null,
						null,
						"time ASC LIMIT 20");
				
				if(c.getCount()>=1){
					Log.v(TAG,"EventProducer need update");
					while(c.moveToNext()){
						String eventid = c.getString(0);
						String part = c.getString(1);
						String time = c.getString(2);
						
						updatewaitingList.add(new UpdateWaiting(eventid,part,time));
						
						// Later rows for the same event append their part as it is, so duplicates
						// and a literal "all" can appear. Example: stored event e1 with rows
						// people then polls gives [people, polls]; unstored e2 with one row people
						// gives [info, people, polls].
						if(eventProducerHash.containsKey(eventid)){
							eventProducerHash.get(eventid).parts.add(part);
						}else{
							List<String> parts = new ArrayList<String>();
							// "all" expands to the three Part names only for the first row seen
							// for an event; an event not stored yet needs all of them too.
							Cursor local = getContentResolver().query(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI,
									new String[]{"event_id"}, "event_id = ?", new String[]{eventid}, null);
							boolean stored = local.getCount() > 0;
							local.close();
							if(part.equals("all") || !stored){
								parts.add(Part.info.toString());
								parts.add(Part.people.toString());
								parts.add(Part.polls.toString());
							}else
								parts.add(part);
							eventProducerHash.put(eventid, new EventProducer(eventid,parts,time));
						}
					}
					c.close();
					
					// The order of events in the request follows HashMap iteration and is not
					// defined.
					for(String key : eventProducerHash.keySet())
						eventProducerList.add(eventProducerHash.get(key));
					
					String eventdetailsRequestJson = gson.toJson(eventProducerList);
					Log.v(TAG,eventdetailsRequestJson);
					
					// If this throws, the catch below ends the loop before any queue row is
					// deleted, so the whole batch stays queued.
					startUpdateEventDetailS(eventdetailsRequestJson);
					
					// Deleting on all three columns removes only the rows read in this batch.
					// EventProducerUpdate is broadcast once per row, so an event with several rows
					// is announced several times.
					for(UpdateWaiting udpatewaiting : updatewaitingList){
						getContentResolver().delete(XmppDemoProvider.UpdateWaitingProvider.UpdateWaiting.CONTENT_URI,
							    String.format("%s = ? and %s = ? and %s =?",
							    		"event_id",
							    		"part",
							    		"time"),
							    new String[]{udpatewaiting.event_id,udpatewaiting.parts,udpatewaiting.time});
						
						Intent callbackintent = new Intent(EventProducerUpdate);
						Bundle bundle = new Bundle();
						bundle.putString("event_id", udpatewaiting.event_id);
						callbackintent.putExtras(bundle);
						sendBroadcast(callbackintent);
					}
					
					Log.v(TAG,"EventProducer end");
				}else{
					c.close();
					break;
				}
			}catch(Exception ee){
				ee.printStackTrace();
				Log.v(TAG,"EventProducer Fail");
				break;
			}
		}while(resume);
		
		// Applied after the queue is drained or a failure ends the loop; both maps are keyed by
		// event_id, and either may be absent.
		final HashMap<String, String> unreadCountForNewEvents_hashmap = (HashMap<String, String>)intent.getSerializableExtra("unreadCountForNewEvents");
		final HashMap<String, String> updatedAtForNewEvents_hashmap = (HashMap<String, String>)intent.getSerializableExtra("updatedAtForNewEvents");
		
		if(unreadCountForNewEvents_hashmap != null){
			updateUnreadCountForNewEvent(unreadCountForNewEvents_hashmap);
		}
		if(updatedAtForNewEvents_hashmap != null){
			updateUpdatedAtForNewEvent(updatedAtForNewEvents_hashmap);
		}
	}
	
	/**
	 * Adds each incoming count to the stored unread_count (stored 3 and value "2" give 5), then
	 * broadcasts UnreadCountUpdated for that event. Events not in the table are skipped, and
	 * Integer.parseInt throws on a non-numeric value.
	 */
	public void updateUnreadCountForNewEvent(HashMap<String, String> hashmap){
		for(String eventid : hashmap.keySet()){
			Cursor tmp = getContentResolver().query(
					XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI,
					null, "event_id = ?",
					new String[]
					{eventid},
					null);
			ContentValues unread_value = new ContentValues();
			if(tmp.getCount()>0){
				tmp.moveToFirst();
				Log.v("DevDebugHAHA",new StringBuilder(String.valueOf(eventid)).append(": ").append(hashmap.get(eventid)).toString());
				unread_value.put("unread_count",
						Integer.parseInt(hashmap.get(eventid))
						+ tmp.getInt(tmp.getColumnIndex("unread_count")));
				getContentResolver().update(
						XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI, unread_value,
						String.format("%s = ?",
								"event_id"),
								new String[]{eventid});
				Intent intent_tmp = new Intent("UnreadCountUpdated");
				Bundle bundle_tmp = new Bundle();
				bundle_tmp.putString("event_id", eventid);
				intent_tmp.putExtras(bundle_tmp);
				sendBroadcast(intent_tmp);
			}
			tmp.close();
		}
	}
	
	/**
	 * Only stored events are touched: the string "null" calls the one-argument updateUpdatedAt,
	 * and any other value is passed on as its second argument.
	 */
	public void updateUpdatedAtForNewEvent(HashMap<String, String> hashmap){
		SetUpdatedAtHelper helper = new SetUpdatedAtHelper(this);
		for(String eventid : hashmap.keySet()){
			Cursor tmp = getContentResolver().query(
					XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI,
					null, "event_id = ?",
					new String[]
					{eventid},
					null);
			if(tmp.getCount()>0){
				tmp.moveToFirst();
				if(hashmap.get(eventid).equals("null"))
					helper.updateUpdatedAt(eventid);
				else
					helper.updateUpdatedAt(eventid,hashmap.get(eventid));
			}
			tmp.close();
		}
	}
	
	/**
	 * Upserts each person into the peoples table, keyed by facebook_id, with name, user id and a
	 * Graph API picture address. New rows get appuser and myfriend 0; existing rows keep their own
	 * values, copied from the cursor into the update. Insert and update failures are only logged.
	 */
	public void insertNonFDToDb(List<People> peoplelist){
		if(peoplelist!=null){
			Uri uri = Uri.parse("content://com.bradatix.showup.provider/peoples");
			ContentResolver resolver = getContentResolver();
			for(People people : peoplelist){
				Cursor c = resolver.query(uri, null, "_id=?", new String[]{String.valueOf(people.facebook_id)}, null);
				String fbPic = "https://graph.facebook.com/"+people.facebook_id+"/picture";
				ContentValues values = new ContentValues();
				values.put("_id", people.facebook_id);
				values.put("name", people.display_name);
				values.put("userid", people.user_id);
				values.put("picture", fbPic);
				if(c.getCount()<1){
					try{
						values.put("appuser", 0);
						values.put("myfriend", 0);
						resolver.insert(uri, values);
					}catch(Exception e){
						Log.v(TAG,"insertNonFDToDb : Insert people Fail");
					}
				}
				else{
					try{
						c.moveToPosition(0);
						values.put("appuser", c.getString(c.getColumnIndex("appuser")));
						values.put("myfriend", c.getString(c.getColumnIndex("myfriend")));
						resolver.update(uri, values, "_id=?", new String[]{String.valueOf(people.facebook_id)});
					}catch(Exception e){
						Log.v(TAG,"insertNonFDToDb : Update people Fail");
					}
				}
				c.close();
			}
		}
	}
	
	/**
	 * Sends the JSON to the event details feed and writes each returned event into the event table
	 * after upserting its people. An unknown event_id gets a full row with unread_count 0,
	 * chat_time "0" and JSON copies of info, people and polls. A known one gets only the parts
	 * that came back non-null, and nothing is written when all three are null. Exceptions
	 * propagate to onHandleIntent.
	 */
	public void startUpdateEventDetailS(String json)throws Exception{
		Gson gson = new Gson();
		EventDetailSHandler.Builder builder = new EventDetailSHandler.Builder(this);
		EventDetailsResult result = builder
				.setIDwithParts(json).build().prepare(this);
		
		ContentResolver resolver = getContentResolver();
		
		for(int i = 0 ; i < result.event_details.size() ; i++){
			EventDetail eventdetail = result.event_details.get(i);
			insertNonFDToDb(eventdetail.people);
			Cursor c = resolver.query(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI,
				    new  String[]{"title"},
				    String.format("%s = ?", "event_id"),
				    new String[]{eventdetail.event_id},
				    null);
			boolean stored = c.getCount() > 0;
			c.close();
			if(!stored){
				Log.v(TAG,"Insert new event :"+eventdetail.info.title);
				ContentValues values = new ContentValues();
				
				values.put("event_id",eventdetail.event_id);
				
				values.put("created_at",eventdetail.info.created_at);

				values.put("thumbnail_url",eventdetail.info.thumbnail_url);
				values.put("all_day",eventdetail.info.all_day);
				values.put("timeslot",eventdetail.info.timeslot);
				// sorting takes the timeslot value, here and in the update branch.
				values.put("sorting",eventdetail.info.timeslot);
				values.put("venue",eventdetail.info.venue);
				values.put("title",eventdetail.info.title);
				
				values.put("unread_count",0);
				values.put("chat_time","0");
				
				String info_json = gson.toJson(eventdetail.info);
				String people_json = gson.toJson(eventdetail.people);
				String poll_json = gson.toJson(eventdetail.polls);
				
				values.put("info_json",info_json);
				values.put("people_json",people_json);
				values.put("poll_json",poll_json);
				
				resolver.insert(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI, values);
			}else{
				Log.v(TAG,"Update event...");
				ContentValues values = new ContentValues();
				if(eventdetail.info!=null){
					Log.v(TAG,"Update event info");
					values.put("title",eventdetail.info.title);
					values.put("thumbnail_url",eventdetail.info.thumbnail_url);
					values.put("all_day",eventdetail.info.all_day);
					values.put("timeslot",eventdetail.info.timeslot);
					values.put("sorting",eventdetail.info.timeslot);
					values.put("venue",eventdetail.info.venue);
					String info_json = gson.toJson(eventdetail.info);
					values.put("info_json",info_json);
				}
				if(eventdetail.people!=null){
					Log.v(TAG,"Update event people");
					String people_json = gson.toJson(eventdetail.people);
					values.put("people_json",people_json);
				}
				if(eventdetail.polls!=null){
					Log.v(TAG,"Update event polls");
					String poll_json = gson.toJson(eventdetail.polls);
					values.put("poll_json",poll_json);
				}
				if(eventdetail.info!=null || eventdetail.people!=null || eventdetail.polls!=null){
					resolver.update(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI, values,
							String.format("%s=?", "event_id"),
							new String[]{eventdetail.event_id});
				}
			}
		}
	}
	
	
}

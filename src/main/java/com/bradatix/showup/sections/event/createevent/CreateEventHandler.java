/*
 * Builds the HTTP request that creates an event on the server. The Builder collects the info,
 * polls, people and image path, and build() wraps the first three in a Request passed to the
 * private constructor. onPrepareHttpUriRequest turns that into a multipart POST with Request as
 * JSON in the "event" part and an optional "image" file part. The base AppDataFeedHandler parses
 * the reply into CreateEventResult, named by getTargetClass.
 */
package com.bradatix.showup.sections.event.createevent;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.bradatix.showup.ApplicationEnvironment;
import com.bradatix.showup.R;
import com.bradatix.showup.framework.AppDataFeedHandler;
import com.bradatix.showup.sections.event.Info.EventInfo;
import com.bradatix.showup.sections.event.people.People;
import com.bradatix.showup.sections.event.poll.Poll;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class CreateEventHandler extends AppDataFeedHandler<CreateEventResult> {
	private static final String TAG = "CreateEventHandler";
	
	String mImagePath;
	Request mRequest;
	ApplicationEnvironment mEnvironment = ApplicationEnvironment.getInstance();
	Context mContext;
	Gson gson = new Gson();
	
	/**
	 * Gson serializes this object, so the field names info, polls and people become the JSON keys
	 * sent to the server.
	 */
	public static class Request {
		EventInfo info;
		List<Poll> polls;
		List<People> people;

		public Request(EventInfo info, List<Poll> polls, List<People> people) {
			this.info = info;
			this.polls = polls;
			this.people = people;
		}
	
	}

	/**
	 * Each setter overwrites its field, and any field never set stays null in the built handler.
	 */
	public static class Builder {
		private EventInfo mInfo;
		private List<Poll> mPoll;
		private List<People> mPeople;
		private String mImagePath;
		private Context mContext;
		
		public Builder(Context context){
			mContext = context;
		}
		
		public void setInfo(EventInfo info) {
			this.mInfo = info;
		}

		public void setPolls(List<Poll> poll) {
			this.mPoll = poll;
		}

		public void setPeoples(List<People> people) {
			this.mPeople = people;
		}
		
		public void setImagePath(String imageFile){
			this.mImagePath = imageFile;
		}

		public CreateEventHandler build() {
			// The image path is kept outside Request so it goes as a file part and never appears
			// in the JSON.
			return new CreateEventHandler(new Request(mInfo, mPoll, mPeople), mImagePath, mContext);
		}
	};

	private CreateEventHandler(Request request, String imagePath, Context context) {
		this.mRequest = request;
		this.mImagePath = imagePath;
		mContext = context;
	}

	@Override
	public int getConnectionTimeoutInSeconds() {
		return 60;
	}
	
	@Override
	protected Class getTargetClass() {
		return CreateEventResult.class;
	}

	@Override
	protected String getDataFeedUrl() {
		// The string resource is a format template that takes the API host as its one argument.
		String url = String.format(mContext.getString(R.string.suapi_event_create), mEnvironment.getHttpApiHost());
		Log.v(TAG, url);
		return url;
	}
	
	@Override
	public HttpUriRequest onPrepareHttpUriRequest(String strUrl) throws IllegalArgumentException{
		// by httpPost
		HttpPost post = new HttpPost(strUrl);		
		
		// BROWSER_COMPATIBLE mode builds the multipart body the way a browser form upload does.
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);		
		try {
			//sent JSON
			String json = gson.toJson(this.mRequest);
			Log.v(TAG, json);
			StringBody json_event = new StringBody(json, Charset.forName("UTF-8"));
			entity.addPart("event", json_event);
		} catch (UnsupportedEncodingException e) {
			Log.v(TAG, "event to json FAIL!!!");
		}
		try{		
			// The "image" part is added only when an image path was set.
			if(this.mImagePath != null){
				File file = new File(this.mImagePath);
				if(file != null){				
					FileBody image = new FileBody(file);
			 		entity.addPart("image", image);
				}
			}
		}catch(Exception e){
			Log.v(TAG, "create event add file fail!!!");
			e.printStackTrace();
		}
		
		post.setEntity(entity);
		
		
		return post;
	}
	
}

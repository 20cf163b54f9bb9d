/*
 * Builds the renderers for the rows of a chat list. A ChatItem.Builder collects one message's
 * fields. Each content setter that gets a non-empty value picks a content layout, and build() maps
 * that layout to one of four ChatItem subclasses. Each subclass's renderView first calls the base
 * renderView, which fills the shared row frame, inflates the role bubble and then inflates the
 * content layout inside it. The subclass then binds its own content views. setRole must run before
 * rendering, and status must be set whenever the role layout holds a sending or fail view.
 */
package com.bradatix.showup.xmpp;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;
import com.bradatix.showup.ChatroomSaveTouchImageViewActivity;
import com.bradatix.showup.LocalizedStringUtil;
import com.bradatix.showup.R;
import com.bradatix.showup.sections.event.Info.venue.MapAct;
import com.zensis.Logger;
import com.zensis.widget.AdvancedImageView;

import java.io.IOException;

public class XmppChatItemBuilder extends RoboSherlockActivity{
	/**
	 * Status is compared as a string against these constant names. Only "sending" and "fail" show
	 * an indicator, and any other string hides both.
	 */
	public static enum ChatStatus{
		sending, sent, fail
	}
	private static class ThumbnailCI extends ChatItem{
		private ThumbnailCI(Builder mBuilder, LayoutInflater inflater){
			super(mBuilder, inflater);
		}
		@Override
		public void renderView(View view) {
			super.renderView(view);
			AdvancedImageView chat_image = (AdvancedImageView) view.findViewById(R.id.chat_image);
			// A value starting with "http" is loaded remotely. Anything else is treated as a local
			// file path and decoded here with EXIF rotation.
			if (mBuilder.thumbnail_url.startsWith("http")) {
				chat_image.setImageHttpUrl(mBuilder.thumbnail_url);
			} else {
				// If the EXIF read fails, orientation stays 0, which matches none of the rotate
				// cases, so the bitmap is shown unrotated.
				int orientation = 0;
				try {
					orientation = new ExifInterface(mBuilder.thumbnail_url).getAttributeInt(
							ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				} catch (IOException e) {
					e.printStackTrace();
				}

				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes at 1/32 of each dimension to keep the thumbnail small. For example, a
				// 4096x3072 photo becomes 128x96.
				options.inSampleSize = 32;
				Bitmap photo = BitmapFactory.decodeFile(mBuilder.thumbnail_url, options);

				// Rotate the local image according to its EXIF orientation
				Matrix matrix = new Matrix();
				Boolean needRotate = false;
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					matrix.postRotate(90);
					needRotate = true;
				}
				else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					matrix.postRotate(180);
					needRotate = true;
				}
				else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					// A rotation of -90 degrees is the same as 270 degrees clockwise.
					matrix.postRotate(-90);
					needRotate = true;
				}

				// Only a rotated image is copied into a new bitmap through the matrix. The final
				// true turns on filtering so the rotated pixels are smoothed.
				if (needRotate)
					photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix,
							true);

				chat_image.setImageBitmap(photo);
			}
			chat_image.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(mBuilder.context, ChatroomSaveTouchImageViewActivity.class);
					// The viewer gets the HD address rather than the thumbnail, plus the message
					// id.
					intent.putExtra("thumbnail", mBuilder.thumbnail_HD);
					intent.putExtra("msgId", mBuilder.msgID);
					mBuilder.context.startActivity(intent);
				}});
		}
	}
	
	private static class MessageCI extends ChatItem{
		private MessageCI(Builder mBuilder, LayoutInflater inflater){
			super(mBuilder, inflater);
		}
		@Override
		public void renderView(View view) {
			super.renderView(view);
			TextView msg = (TextView) view.findViewById(R.id.chat_msg);
			msg.setText(mBuilder.message);
			msg.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					// Before Honeycomb only android.text.ClipboardManager with setText exists.
					// Newer levels use ClipData on the android.content clipboard.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						ClipboardManager clipboard = (ClipboardManager) mBuilder.context
								.getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setText(mBuilder.message);
					}
					else {
						android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mBuilder.context
								.getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("Copied Text", mBuilder.message);
						clipboard.setPrimaryClip(clip);
					}
					Toast.makeText(mBuilder.context, "Copy Text", Toast.LENGTH_SHORT).show();
					// Returning false leaves the long click unconsumed, so other long-click
					// handling can still run after the copy.
					return false;
				}
			});
			// Runs after setText and turns web addresses, email addresses, phone numbers and map
			// addresses in the message into clickable links.
			Linkify.addLinks(msg, Linkify.ALL);
		}
	}
	
	private static class SystemCI extends ChatItem{
		private SystemCI(Builder mBuilder, LayoutInflater inflater){
			super(mBuilder, inflater);
		}
		@Override
		public void renderView(View view) {
			super.renderView(view);
			TextView msg = (TextView) view.findViewById(R.id.chat_msg);
			// The text is the localized string for the action key, with display_name filled in. If
			// the lookup throws, the trace is printed and the text from the layout stays.
			try {
				msg.setText(LocalizedStringUtil.getLocalizedString(view.getContext(), mBuilder.action,
						LocalizedStringUtil.Usage.Chatroom, mBuilder.display_name));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private static class LocationCI extends ChatItem{
		private LocationCI(Builder mBuilder, LayoutInflater inflater){
			super(mBuilder, inflater);
		}
		@Override
		public void renderView(View view) {
			super.renderView(view);
			Button locationBtn = (Button) view.findViewById(R.id.chat_locationbtn);
			locationBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					Intent intent = new Intent();
					intent.setClass(mBuilder.context, MapAct.class);
					Bundle bundle = new Bundle();
					// MapAct receives an empty search_result together with the coordinates as
					// strings, the event id and the fbid.
					bundle.putString("search_result", "");

					bundle.putString("lat_result", mBuilder.lat);
					bundle.putString("lon_result", mBuilder.lng);

					bundle.putString("eventid", mBuilder.event_id);
					bundle.putString("fbid",mBuilder.fbid);
					intent.putExtras(bundle);
					mBuilder.context.startActivity(intent);
				}
			});
			
		}
	}
	
	/**
	 * Holds a Builder and an inflater. renderView fills the parts every row shares, and each
	 * subclass extends it to bind its content.
	 */
	public static class ChatItem {
		Builder mBuilder = null;
		LayoutInflater inflater = null;
		Logger logger = Logger.getLogger(ChatItem.class);
		
		
		protected ChatItem(Builder aBuilder, LayoutInflater aInflater) {
			mBuilder = aBuilder;
			inflater = aInflater;
		}

		public void renderView(View view) {
			TextView date_divider = (TextView) view.findViewById(R.id.date_divider);
			if (mBuilder.divider_text != null)
				date_divider.setText(mBuilder.divider_text);
			// A null divider_text hides the date divider. Any non-null text, even an empty one,
			// shows it.
			date_divider.setVisibility(mBuilder.divider_text == null ? View.GONE : View.VISIBLE);

			LinearLayout unread_divider_layout = (LinearLayout) view
					.findViewById(R.id.unread_divider_layout);
			unread_divider_layout.setVisibility(mBuilder.bUnread ? View.VISIBLE : View.GONE);

			LinearLayout bubble_holder = (LinearLayout) view.findViewById(R.id.bubble_holder);
			// The holder is cleared first so that rendering the same row view again does not stack
			// a second bubble.
			bubble_holder.removeAllViews();
			// Because attachToRoot is true, inflate returns bubble_holder itself. The lookups
			// below therefore search the whole holder.
			ViewGroup v = (ViewGroup) inflater.inflate(mBuilder.roleLayout, bubble_holder, true);

			// Role layouts differ in which views they contain, so each optional view is
			// null-checked before use.
			TextView recv_time = (TextView) v.findViewById(R.id.recv_time);
			if (recv_time != null)
				recv_time.setText(mBuilder.time);

			TextView display_name = (TextView) v.findViewById(R.id.display_name);
			if (display_name != null)
				display_name.setText(mBuilder.display_name);

			ProgressBar sending = (ProgressBar) v.findViewById(R.id.sending);
			AdvancedImageView chat_people_icon = (AdvancedImageView) v
					.findViewById(R.id.chat_people_icon);
			if (chat_people_icon != null) {
				chat_people_icon.setImageHttpUrl(mBuilder.profile_pic);
			}

			if (sending != null) {
				sending.setVisibility(mBuilder.status.equals(ChatStatus.sending.toString()) ? View.VISIBLE : View.GONE);
			}

			Button fail = (Button) v.findViewById(R.id.fail);
			if (fail != null) {
				fail.setVisibility(mBuilder.status.equals(ChatStatus.fail.toString()) ? View.VISIBLE : View.GONE);
				// The fail listener is attached even while the button is hidden. It only takes
				// effect once status is "fail".
				fail.setOnClickListener(mBuilder.failListener);
			}

			LinearLayout content_holder = (LinearLayout) v.findViewById(R.id.content_holder);
			// The content is inflated last, inside the role bubble. This lets a subclass find
			// views such as chat_msg after calling super.
			inflater.inflate(mBuilder.contentLayout, content_holder, true);
		}

		public static class Builder {
			/**
			 * A value of -1 means unset. build() rejects a contentLayout still at -1, and
			 * renderView cannot inflate a roleLayout of -1.
			 */
			int roleLayout = -1;
			int contentLayout = -1;

			String divider_text = null;
			String message = null;
			String action = null;
			String thumbnail_url = null;
			String thumbnail_HD = null;
			String lat = null;
			String lng = null;
			String event_id = null;
			String display_name = null;
			String time = null;
			String status = null;
			String profile_pic = null;
			String fbid = null;
			String msgID = null;
			Context context = null;

			boolean bUnread = false;

			Role type = null;
			View.OnClickListener failListener = null;

			public Builder(Context context, String event_id) {
				this.event_id = event_id;
				this.context = context;
			}

			public Builder setDateDivider(String divider_text) {
				this.divider_text = divider_text;
				return this;
			}

			public Builder setFbID(String aFbId) {
				this.fbid = aFbId;
				return this;
			}

			public Builder setUnreadDivider(boolean needDivider) {
				this.bUnread = needDivider;
				return this;
			}

			public Builder setMessageID(String aMsgID) {
				this.msgID = aMsgID;
				return this;
			}

			public Builder setFailListener(View.OnClickListener listener) {
				failListener = listener;
				return this;
			}

			public Builder setProfile_pic(String profile_pic) {
				this.profile_pic = profile_pic;
				return this;
			}

			public Builder setRole(Role type) {
				this.type = type;
				// Each role picks its bubble layout. The type is kept as well, but only roleLayout
				// is read when rendering.
				switch (type) {
				case ME:
					this.roleLayout = R.layout.chat_item_merge_role_me_new;
					break;
				case OTHERS:
					this.roleLayout = R.layout.chat_item_merge_role_others_new;
					break;
				case SYSTEM:
					this.roleLayout = R.layout.chat_item_merge_role_system;
					break;
				}
				return this;
			}

			public Builder setStatus(String status) {
				this.status = status;
				return this;
			}

			public Builder setDisplayName(String displayName) {
				this.display_name = displayName;
				return this;
			}

			public Builder setTime(String time) {
				this.time = time;
				return this;
			}

			public Builder setTextMessage(String message) {
				this.message = message;
				// Calling equals on a null message throws NullPointerException. An empty message
				// stores the text but leaves contentLayout unchanged.
				if (!this.message.equals(""))
					this.contentLayout = R.layout.chat_item_merge_content_text_message;
				return this;
			}

			public Builder setAction(String action) {
				this.action = action;
				if (!this.action.equals(""))
					this.contentLayout = R.layout.chat_item_merge_content_system_message;
				return this;
			}

			public Builder setThumbnail(String image_thumbnail_url, String image_thumbnail_HD) {
				this.thumbnail_url = image_thumbnail_url;
				this.thumbnail_HD = image_thumbnail_HD;

				// Only a non-empty thumbnail address selects the thumbnail layout. The HD address
				// is stored either way, for the full-screen viewer.
				if (!this.thumbnail_url.equals(""))
					this.contentLayout = R.layout.chat_item_merge_content_thumbnail;

				return this;
			}

			public Builder setLocation(String lat, String lng) {
				this.lat = lat;
				this.lng = lng;

				// Both coordinates must be non-empty. For example, lat "25.0" with lng "" leaves
				// contentLayout as it was.
				if ((!this.lat.equals("")) && (!this.lng.equals("")))
					this.contentLayout = R.layout.chat_item_merge_content_location;

				return this;
			}

			public ChatItem build(LayoutInflater inflater) throws Exception {
				ChatItem item = null;
				// The last content setter given a non-empty value decides the item type. For
				// example, setTextMessage("hi") followed by setAction("join") builds a SystemCI.
				switch (this.contentLayout) {
				case R.layout.chat_item_merge_content_text_message:
					item = new MessageCI(this, inflater);
					break;
				case R.layout.chat_item_merge_content_system_message:
					item = new SystemCI(this, inflater);
					break;
				case R.layout.chat_item_merge_content_location:
					item = new LocationCI(this, inflater);
					break;
				case R.layout.chat_item_merge_content_thumbnail:
					item = new ThumbnailCI(this, inflater);
					break;
				default:
					// This is reached when no content setter got a non-empty value, so
					// contentLayout is still -1.
					throw new Exception("Typing is not set or invalid");
				}
				return item;
			}
		}

		/**
		 * Selects the bubble layout through setRole: ME, OTHERS or SYSTEM.
		 */
		public enum Role {
			ME, OTHERS, SYSTEM
		}
	}
}

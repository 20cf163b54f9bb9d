/*
 * Sends one chat action for an event to the HTTP API as a data-feed handler whose result is parsed
 * into ChatroomResult. Callers fill a Builder and call build; getDataFeedUrl and
 * onPrepareHttpUriRequest both branch on the builder's action. Text and location go as GET query
 * parameters. An image is shrunk, turned upright by its EXIF orientation, saved to a temporary
 * JPEG and posted as multipart.
 */
package com.bradatix.showup.xmpp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.bradatix.showup.ApplicationEnvironment;
import com.bradatix.showup.R;
import com.bradatix.showup.ResponsePayload;
import com.bradatix.showup.framework.AppDataFeedHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class ChatroomHandler extends AppDataFeedHandler<ChatroomHandler.ChatroomResult> {
	private static final String TAG = "ChatroomHandler";

    public static enum Action{
        text, image, location, resend, delete,
    }

    ApplicationEnvironment mEnvironment = ApplicationEnvironment.getInstance();

    Context mContext;
    /**
     * Holds the request fields; the handler reads them directly rather than copying them.
     */
    Builder mBuilder;

    private ChatroomHandler(Context context, Builder builder) {
        mContext = context;
        mBuilder = builder;
    }

    public static class Builder{
        private String mEventID;
        /**
         * Message text for text, but a local image file path for image.
         */
        private String mBody;
        private Action mAction;
        private String mLat;
        private String mLon;
        private Context mContext;
        
        public Builder(Context _context) {
            mContext = _context;
        }

        public Builder setEventID(String eventID) {
            mEventID = eventID;
            return this;
        }

        public Builder setBody(String body) {
            mBody = body;
            return this;
        }

        public Builder setAction(Action action) {
            mAction = action;
            return this;
        }
        
        public Builder setLat(String lat) {
            mLat = lat;
            return this;
        }
        
        public Builder setLong(String lon) {
            mLon = lon;
            return this;
        }
        
        /**
         * The handler gets the builder itself, so changes made to the builder after build still
         * show in later requests.
         */
        public ChatroomHandler build() {
            return new ChatroomHandler(mContext, this);
        }
    }

    @Override
    protected ChatroomResult doDeserializeObject(Class targetClass, InputStream input) throws Exception {
        
        return super.doDeserializeObject(targetClass, input);
    }

    @Override
    protected Class getTargetClass() {
        return ChatroomResult.class;
    }

    /**
     * The API host is formatted into each string resource; for resend, delete or no action the URL
     * stays empty.
     */
    @Override
    protected String getDataFeedUrl() {
        String url = "";
        if (mBuilder.mAction == Action.text){
            url = Uri.parse(String.format(mContext.getString(R.string.suapi_event_chat), mEnvironment.getHttpApiHost()))
                    .buildUpon()
                    .appendQueryParameter("event_id", mBuilder.mEventID)
                    .appendQueryParameter("message", mBuilder.mBody).toString();
        } else if (mBuilder.mAction == Action.location) {
            url = Uri.parse(String.format(mContext.getString(R.string.suapi_event_chat_location_report), mEnvironment.getHttpApiHost()))
                .buildUpon()
                .appendQueryParameter("event_id", mBuilder.mEventID)
                .appendQueryParameter("latitude", mBuilder.mLat)
                .appendQueryParameter("longitude", mBuilder.mLon).toString();  
        } else if (mBuilder.mAction == Action.image) {
            // Carries no query; the event ID and image go in the multipart body instead.
            url = String.format(mContext.getString(R.string.suapi_event_chat_image_upload), mEnvironment.getHttpApiHost());
        }
        Log.v(TAG, url);
        return url;
    }

    @Override
    public HttpUriRequest onPrepareHttpUriRequest(String strUrl) throws IllegalArgumentException{
        HttpUriRequest req = null;

        // For any action other than text, location or image, null is returned and no request is
        // built.
        if(mBuilder.mAction == Action.text || mBuilder.mAction == Action.location) {
            req = new HttpGet(strUrl);
        }
        else if(mBuilder.mAction == Action.image) {
            HttpPost post = new HttpPost(strUrl);
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            try{
                entity.addPart("event_id", new StringBody(mBuilder.mEventID));
                
                // Get the orientation of the photo
                ExifInterface exif = new ExifInterface(mBuilder.mBody);
                // Defaults to normal, so photos without EXIF orientation are not rotated.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                // Open the file considering sizes
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // This pass reads only the dimensions into outWidth and outHeight, without
                // decoding pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(mBuilder.mBody, options);

                // Record the picture size, and usually use sub-samplings to reduce the size
                int photowidth = options.outWidth;
                int photoheight = options.outHeight;
                // Fresh options so the real decode is not bounds-only.
                options = new BitmapFactory.Options();
                options.inSampleSize = 1;

                // Determine the scaling size
                double origarea = (double) (photowidth * photoheight);
                double tarea = (double) 480000;
                double sratio = origarea / tarea;
                if (sratio > 1) {
                    double sfactor = Math.sqrt(sratio);
                    // Ratios at or under 1 keep a sample size of 1, so small photos decode at full
                    // size.
                    options.inSampleSize = (int) sfactor;
                }

                Bitmap b = BitmapFactory.decodeFile(mBuilder.mBody, options);
                Matrix matrix = new Matrix();
                Boolean rotate = false;

                // Check the orientation of the photo and decide if we need to rotate it
                if(orientation == ExifInterface.ORIENTATION_ROTATE_90){
                    matrix.postRotate(90);
                    rotate = true;
                } else if(orientation == ExifInterface.ORIENTATION_ROTATE_180){
                    matrix.postRotate(180);
                    rotate = true;
                } else if(orientation == ExifInterface.ORIENTATION_ROTATE_270){
                    // Rotating by -90 equals the 270 degrees the tag asks for.
                    matrix.postRotate(-90);
                    rotate = true;
                }
                // Builds a new bitmap with the matrix applied; filtering is on for smoother
                // rotated pixels.
                if(rotate) b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);

                // Store the image into temporary file to be uploaded
                String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
                // A fixed name, so each upload overwrites the previous temporary image.
                File img = new File(extStorageDirectory, "showuptempImage.jpg");
                OutputStream fOut = new FileOutputStream(img);
                try {
                    b.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    fOut.flush();
                } finally {
                    fOut.close();
                }
                // The compressed file is closed in the finally above before it is attached, so its
                // data is complete when read.
                if(img != null) { // Upload the photo to the server through multipart-post method
                    entity.addPart("image", new FileBody(img));
                }
            } catch(Exception ex){
                // Nothing is sent without the image: prepare throws, and the message is marked
                // fail.
                throw new IllegalArgumentException(ex);
            }
            post.setEntity(entity);
            req = post;
        }

        // Null for actions outside text, location and image.
        return req;
    }

    /**
     * Response shape parsed from the API reply; getTargetClass points the base handler at it.
     */
    public static class ChatroomResult extends ResponsePayload {
        public XmppMessageJson.ChatroomMessageJson message;
    }


}

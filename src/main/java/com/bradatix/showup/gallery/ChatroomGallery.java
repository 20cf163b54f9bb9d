package com.bradatix.showup.gallery;

import com.example.android.bitmapfun.util.ImageWorker;

import java.util.ArrayList;

/**
 * The Class ChatroomGallery.
 */
public class ChatroomGallery {
	
	/** The thumbnail urls. */
	ArrayList<String> thumbnailUrls = new ArrayList<String>();
	
	/** The image urls. */
	ArrayList<String> imageUrls = new ArrayList<String>();

	/** The image worker urls adapter. */
	public ImageWorker.ImageWorkerAdapter imageWorkerUrlsAdapter = new ImageWorker.ImageWorkerAdapter() {
        @Override
        public Object getItem(int num) {
            // num must be within imageUrls, or get throws IndexOutOfBoundsException.
            return imageUrls.get(num);
        }

        @Override
        public int getSize() {
            return imageUrls.size();
        }
    };

	/** The image thumb worker urls adapter. */
	public ImageWorker.ImageWorkerAdapter imageThumbWorkerUrlsAdapter = new ImageWorker.ImageWorkerAdapter() {
        @Override
        public Object getItem(int num) {
            return thumbnailUrls.get(num);
        }

        @Override
        public int getSize() {
            return thumbnailUrls.size();
        }
    };

    /**
     * Instantiates a new chatroom gallery.
     *
     * @param thumbnails the thumbnails
     * @param images the images
     */
    public ChatroomGallery(ArrayList<String> thumbnails, ArrayList<String> images) {
        // The adapters read these fields on every call, so they see the caller's lists, including
        // later changes to them. Passing null makes getSize throw.
        thumbnailUrls = thumbnails;
        imageUrls = images;
    }
}

/*
 * Holds the full-image and thumbnail URL lists shared as static state by the gallery screens. Two
 * adapters expose these lists by index to the image worker.
 */
package com.bradatix.showup.gallery;

import com.example.android.bitmapfun.util.ImageWorker;

import java.util.ArrayList;

public class Images {

    public static ArrayList<String> thumbnailUrls = new ArrayList<String>();
    public static ArrayList<String> imageUrls = new ArrayList<String>();

    /**
     * Each call reads the static field again, so a list assigned later is picked up; an index
     * outside the list throws IndexOutOfBoundsException.
     */
    public static final ImageWorker.ImageWorkerAdapter imageWorkerUrlsAdapter = new ImageWorker.ImageWorkerAdapter() {
        @Override
        public Object getItem(int num) {
            return imageUrls.get(num);
        }

        @Override
        public int getSize() {
            return imageUrls.size();
        }
    };

    public static final ImageWorker.ImageWorkerAdapter imageThumbWorkerUrlsAdapter = new ImageWorker.ImageWorkerAdapter() {
        @Override
        public Object getItem(int num) {
            return thumbnailUrls.get(num);
        }

        @Override
        public int getSize() {
            return thumbnailUrls.size();
        }
    };
}

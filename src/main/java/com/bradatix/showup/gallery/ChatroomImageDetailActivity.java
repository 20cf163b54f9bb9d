/*
 * Pages through images in a ViewPager built in code. Each page is an ImageView that an
 * ImageFetcher fills in the background, taking its data from Images.imageWorkerUrlsAdapter and a
 * disk-backed cache named "images". The fetcher's tasks are told to stop early while the activity
 * is paused and run normally again on resume.
 */
package com.bradatix.showup.gallery;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.example.android.bitmapfun.util.ImageCache;
import com.example.android.bitmapfun.util.ImageFetcher;
import com.bradatix.showup.R;

/**
 * Shows the full images of Images.imageUrls one per page, starting at the position in the extra
 * "extra_image".
 */
public class ChatroomImageDetailActivity extends FragmentActivity {
	public static final String EXTRA_IMAGE = "extra_image";

	private ImageFetcher mImageWorker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.ShowUpStyle);
		super.onCreate(savedInstanceState);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The longer side of the screen is the target size, so a decoded image fits in either
		// orientation.
		mImageWorker = new ImageFetcher(this, Math.max(dm.widthPixels, dm.heightPixels));
		mImageWorker.setAdapter(Images.imageWorkerUrlsAdapter);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(this, new ImageCache.ImageCacheParams("images")));

		ViewPager pager = new ViewPager(this);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				// The page count is read from the shared adapter each time the pager asks for it.
				return Images.imageWorkerUrlsAdapter.getSize();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView imageView = new ImageView(ChatroomImageDetailActivity.this);
				// Returns at once; the image appears in the view when the fetch finishes.
				mImageWorker.loadImage(position, imageView);
				container.addView(imageView);
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// Without the extra, the pager starts at the first image.
		pager.setCurrentItem(getIntent().getIntExtra(EXTRA_IMAGE, 0));
		setContentView(pager);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mImageWorker.setExitTasksEarly(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While the activity is paused, pending loads stop early instead of decoding into views
		// that are no longer shown.
		mImageWorker.setExitTasksEarly(true);
	}
}

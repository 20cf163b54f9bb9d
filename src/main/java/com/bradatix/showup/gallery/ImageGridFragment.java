/*
 * Shows the shared thumbnail list in rows of three square cells, loaded through a cached image
 * fetcher. A tap in the chatroom screen opens the detail screen at that index. In the web-search
 * screen, a tap downloads the full image to external storage and sends it to the system crop
 * action. The custom notifyDataSetChanged keeps the scroll position, footer and empty-text state
 * in step with the list size. The shouldGoToTop, isResume, footerIsRemoved and lastItemSize fields
 * carry state between calls.
 */
package com.bradatix.showup.gallery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.bitmapfun.util.ImageCache;
import com.example.android.bitmapfun.util.ImageFetcher;
import com.example.android.bitmapfun.util.ImageResizer;
import com.example.android.bitmapfun.util.Utils;
import com.bradatix.showup.R;
import com.scythe.bucket.BucketListAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;

public class ImageGridFragment extends Fragment implements AdapterView.OnItemClickListener

{
	private static final String TAG = "ImageGridFragment";

	private static final String IMAGE_CACHE_DIR = "thumbs";

	private int mImageThumbSize;

	private int mImageThumbSpacing;

	public ImageAdapter mAdapter;

	public ImageResizer mImageWorker;

	private ListView mListView;
	
	private TextView mEmptyTextView;
	
	private int deviceWidth;
	
	private View footer;
	
	/**
	 * Reset to true after every refresh; only the footer click and onResume clear it, so only
	 * their refreshes keep the scroll position.
	 */
	private boolean shouldGoToTop = true;

	private boolean isResume = false;
	
	private boolean footerIsRemoved = false;
	
	/**
	 * The list size at the previous refresh; an unchanged size outside a resume means the last
	 * request added nothing.
	 */
	private int lastItemSize = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		mImageThumbSize = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_size);
		mImageThumbSpacing = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_spacing);

		// The bucket size of 3 sets the number of thumbnails per row, matching the deviceWidth/3
		// cell size.
		mAdapter = new ImageAdapter(getActivity(), Images.thumbnailUrls, 3);

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(IMAGE_CACHE_DIR);
		// The memory cache gets a sixteenth of the memory class, in bytes: a class of 64 gives
		// 1024*1024*64/16 = 4194304.
		cacheParams.memCacheSize = 1024 * 1024 * Utils
				.getMemoryClass(getActivity()) / 16; // 1/16
		mImageWorker = new ImageFetcher(getActivity(), mImageThumbSize);
		mImageWorker.setAdapter(Images.imageThumbWorkerUrlsAdapter);
		mImageWorker.setLoadingImage(R.drawable.empty_photo);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(getActivity(),
				cacheParams));
		
		
		Display display = getActivity().getWindowManager().getDefaultDisplay(); 
		deviceWidth = display.getWidth(); 

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.image_grid_fragment,
				container, false);
		mListView = (ListView) v.findViewById(R.id.gridView);
		mEmptyTextView = (TextView) v.findViewById(R.id.no_result_tv);

		// The footer holds the more-results button and is added and removed by
		// notifyDataSetChanged as pages arrive.
		footer = View.inflate(getActivity(), R.layout.image_gird_view_footer, null);
		
		footer.findViewById(R.id.more_result_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Cleared so the refresh that follows the new page keeps the current scroll
				// position instead of jumping to the top.
				shouldGoToTop = false;
				mImageWorker.cancelAllWorks();
				((SearchWebImageActivity)getActivity()).loadMoreImages();

			}
		});
		// The footer is added before setAdapter, because older ListView versions reject footers
		// added after an adapter is set.
		mListView.addFooterView(footer);
		mListView.setAdapter(mAdapter);
		
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		isResume = true;
		// The refresh on resume keeps the scroll position, and isResume stops the footer from
		// being dropped just because the size has not changed.
		shouldGoToTop = false;
		mImageWorker.setExitTasksEarly(false);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Tells the worker to drop pending loads while hidden; onResume turns normal loading back
		// on.
		mImageWorker.setExitTasksEarly(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	}

	public class ImageAdapter extends BucketListAdapter<String> {

		Context mContext;

		public ImageAdapter(Activity ctx, List<String> elements,
				Integer bucketSize) {
			super(ctx, elements, bucketSize);
			mContext = ctx;
		}

		@Override
		protected View getBucketElement(final int position, String currentElement) {

			final View bucketElement = View.inflate(ctx,
					R.layout.image_grid_view_item, null);
			
			final ImageView imageView = (ImageView) bucketElement
					.findViewById(R.id.grid_image);
			// Each cell is a square a third of the screen wide: on a 1080-pixel display, 360 by
			// 360.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(deviceWidth/3, deviceWidth/3);
			imageView.setLayoutParams(lp);

			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (getActivity() instanceof ChatroomImageGridActivity) {
						Intent i = new Intent(getActivity(),
								ChatroomImageDetailActivity.class);
						i.putExtra("extra_image",
								position);
						getActivity().startActivity(i);
					} else if (getActivity() instanceof SearchWebImageActivity) {
						// Only the search screen crops. The crop output is always written to this
						// one file, so each new pick overwrites the last.
						File filetemp = new File(
								Environment.getExternalStorageDirectory()
										+ "/showup",
								"event_image.jpg");
						performCrop(Uri.parse(Images.imageWorkerUrlsAdapter
								.getItem(position).toString()), Uri
								.fromFile(filetemp), position);
					}

				}
			});

			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Loads by position through the thumbnail adapter, so the position must also index
			// Images.thumbnailUrls.
			mImageWorker.loadImage(position, imageView);
			return bucketElement;
		}
		
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			
			if(shouldGoToTop){
				lastItemSize = 0;
				
				// The 500 ms delay lets the list lay out the new rows before it jumps back to the
				// first one.
				mListView.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						mListView.requestFocusFromTouch();
						mListView.setSelection(0);
					}
				}, 500);
			}
			
			shouldGoToTop = true;
			
			// The "more results" footer is shown only while full pages of 48 keep arriving, up to 96 items
			if((!isResume && lastItemSize==Images.thumbnailUrls.size())
					|| Images.thumbnailUrls.size()%SearchWebImageActivity.PAGE_SIZE != 0
					|| Images.thumbnailUrls.size() == 0
					|| Images.thumbnailUrls.size() > 96
					){
				// For example, an empty list, a short last page, a repeated load that added
				// nothing, or more than 96 items all hide the button.
				mListView.removeFooterView(footer);
				footerIsRemoved = true;
			}else{
				// The footer comes back only for a fresh first page, so an earlier search that
				// ended with no more results does not hide it for the next one.
				if(footerIsRemoved && Images.thumbnailUrls.size() == SearchWebImageActivity.PAGE_SIZE){
					mListView.addFooterView(footer);
					footerIsRemoved = false;
				}
				
			}
			
			lastItemSize = Images.thumbnailUrls.size();
			isResume = false;
			
			// The empty text is shown only when the shared list has no thumbnails.
			if(Images.thumbnailUrls.size() == 0){
				mEmptyTextView.setVisibility(View.VISIBLE);
			}else{
				mEmptyTextView.setVisibility(View.GONE);
			}
			
		}

	}

	protected void performCrop(Uri scr, Uri destination, int position) {

		// The dialog stays up until onPostExecute dismisses it; a back-press cancel stops the task
		// instead, and onPostExecute then never runs.
		progressDialog = ProgressDialog
				.show(getActivity(),
						"",
						getResources().getString(R.string.loading));

		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				if (mDownloadAndCropImageTask != null)
					mDownloadAndCropImageTask.cancel(true);
			}
		});

		// Pending thumbnail loads are dropped so the full-size download is not competing with
		// them.
		mImageWorker.cancelAllWorks();
		mDownloadAndCropImageTask = new DownloadAndCropImageTask();
		mDownloadAndCropImageTask.execute(position);

	}
	ProgressDialog progressDialog ;

	DownloadAndCropImageTask mDownloadAndCropImageTask;

	class DownloadAndCropImageTask extends AsyncTask<Object, Void, String> {
		File fileSrc;
		File fileDest;

		@Override
		protected String doInBackground(Object... params) {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			int position = (Integer) params[0];
			File directory = new File(Environment.getExternalStorageDirectory(),
					"/showup");

			if (!directory.exists()) {
				directory.mkdir();
			}
			fileDest = new File(Environment.getExternalStorageDirectory()
					+ "/showup", "event_image.jpg");
			// The time in seconds is only a fallback name for when URL encoding fails; normally
			// the encoded URL names the file, so each image is downloaded once.
			String tmp = "" + System.currentTimeMillis() / 1000;
			try {
				tmp = URLEncoder
						.encode((String) Images.imageWorkerUrlsAdapter
								.getItem(position), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			fileSrc = new File(Environment.getExternalStorageDirectory()
					+ "/showup", "search_result_" + tmp);

			Boolean throwedException = false;

			// An existing file skips the network entirely and goes straight to the crop step as a
			// success.
			if (!fileSrc.exists()) {
				Bitmap bmp;
				HttpURLConnection httpConnection = null;
				try {
					URL myUrl = new java.net.URL(
							(String) Images.imageWorkerUrlsAdapter
									.getItem(position));
					URLConnection connection = myUrl.openConnection();
					httpConnection = (HttpURLConnection) connection;
					httpConnection.setConnectTimeout(15000);
					httpConnection.setReadTimeout(15000);
					int responseCode = httpConnection.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						InputStream in = httpConnection.getInputStream();
						// A stream that cannot be decoded leaves bmp null, so compress throws and
						// the catch-all below reports a failure.
						bmp = BitmapFactory.decodeStream(in);
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						bmp.compress(Bitmap.CompressFormat.PNG, 70, bos);
						

						fileSrc.createNewFile();
						FileOutputStream fos = new FileOutputStream(fileSrc);
						try {
							fos.write(bos.toByteArray());
							fos.flush();
						} finally {
							fos.close();
						}
					} else {
						// Any other answer, such as not found, is a failure.
						throwedException = true;
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					throwedException = true;
				} catch (IOException e) {
					e.printStackTrace();
					throwedException = true;
				} catch(Exception e){
					e.printStackTrace();
					throwedException = true;
				} finally {
					if (httpConnection != null)
						httpConnection.disconnect();
				}
				// A file left part-written would be taken as downloaded on the next tap.
				if (throwedException)
					fileSrc.delete();
			}
			// onPostExecute matches these two exact strings, and any exception or other answer than
			// OK gives "failed".
			return !throwedException ? "successed" : "failed";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// A failure shows a connection-error toast and does not open the crop screen.
			if (result.equals("failed")) {
				Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.connection_error), Toast.LENGTH_LONG).show();
			} else if (result.equals("successed")) {
				// The crop action asks for a 1:1 crop written to fileDest rather than returned in
				// the intent; the host activity gets the result with request code 7.
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(Uri.fromFile(fileSrc), "image/*");
				intent.putExtra("scale", true);
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				// outputX outputY 是裁剪图片宽高
				intent.putExtra("outputX", 640);
				intent.putExtra("outputY", 640);
				intent.putExtra("return-data", false);
				intent.putExtra("output", Uri.fromFile(fileDest));
				getActivity().startActivityForResult(intent, 7);
			}
		}

	}


}

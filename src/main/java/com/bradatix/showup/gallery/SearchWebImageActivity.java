/*
 * Runs a web image search through a JSON data feed and fills the shared lists Images.thumbnailUrls
 * and Images.imageUrls, which the grid fragment shows. search empties both lists and asks for the
 * first page. loadMoreImages uses the current list size as the offset for the next page.
 * showResult adds the results only while the query is still current. Thumbnails and full images
 * are added in pairs, so an index in one list matches the same index in the other.
 */
package com.bradatix.showup.gallery;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bradatix.showup.ApplicationEnvironment;
import com.bradatix.showup.R;
import com.bradatix.showup.SearchWebResult;
import com.zensis.task.datafeed.DataFeedHandler;
import com.zensis.task.datafeed.JsonDataFeedHandler;

import java.io.File;

/**
 * Searches web images a page at a time and shows them in ImageGridFragment. A tapped image is
 * downloaded and cropped into showup/event_image.jpg, whose file Uri is returned as "search_result".
 */
public class SearchWebImageActivity extends FragmentActivity {
	private static final String TAG = "SearchWebImageFragment";
	/**
	 * Number of results per request; the skip offset also grows by this amount, because skip is
	 * the number already loaded.
	 */
	static final int PAGE_SIZE = 48;

	private ImageGridFragment mFragment;
	private EditText mSearchEdit;
	/**
	 * Stays empty until the first search, so loadMoreImages does nothing before then.
	 */
	private String mQuery = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.ShowUpStyle);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_web_image);
		mSearchEdit = (EditText) findViewById(R.id.search_web_image_edit);

		// After a configuration change the fragment manager has already re-added the grid under
		// TAG, and the lists it shows are kept.
		mFragment = (ImageGridFragment) getSupportFragmentManager().findFragmentByTag(TAG);
		if (mFragment == null) {
			// a new screen starts from an empty grid
			Images.thumbnailUrls.clear();
			Images.imageUrls.clear();
			mFragment = new ImageGridFragment();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.search_web_image_grid, mFragment, TAG);
			ft.commit();
		}

		mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action, including the enter key, starts a new search from the first
				// page.
				search(v.getText().toString());
				return true;
			}
		});

		String query = getIntent().getStringExtra("query");
		// Runs only on first creation, so a rotation does not wipe results the restored grid
		// already shows.
		if (savedInstanceState == null && query != null && query.trim().length() > 0) {
			mSearchEdit.setText(query);
			search(query);
		}
	}

	private void search(String query) {
		// Trimmed so that a query of only spaces counts as empty, and so that the comparison in
		// showResult sees the same text.
		mQuery = query.trim();
		Images.thumbnailUrls.clear();
		Images.imageUrls.clear();
		// The adapter stays null until the grid fragment has built it.
		if (mFragment.mAdapter != null)
			mFragment.mAdapter.notifyDataSetChanged();
		loadMoreImages();
	}

	/** Asks for the next page (the results after those already shown) and appends it. */
	public void loadMoreImages() {
		if (mQuery.length() == 0)
			return;
		// With 48 thumbnails already loaded, skip is 48 and top is 48, which asks for results 49
		// to 96.
		String url = Uri.parse(String.format(getString(R.string.search_web_image),
						ApplicationEnvironment.getInstance().getHttpApiHost())).buildUpon()
				.appendQueryParameter("query", mQuery)
				.appendQueryParameter("top", String.valueOf(PAGE_SIZE))
				.appendQueryParameter("skip", String.valueOf(Images.thumbnailUrls.size()))
				.build().toString();
		// The query is kept at send time so that a late reply can be matched against mQuery.
		final String query = mQuery;
		final String feedUrl = url;
		JsonDataFeedHandler<SearchWebResult> handler = new JsonDataFeedHandler<SearchWebResult>() {
			@Override
			protected String getDataFeedUrl() {
				return feedUrl;
			}

			@Override
			protected Class getTargetClass() {
				return SearchWebResult.class;
			}

			@Override
			public boolean shouldEnableOfflineMode() {
				return false;
			}
		};
		handler.setDataFeedListener(new DataFeedHandler.DataFeedListener<SearchWebResult>() {
			public void onEntityReady(SearchWebResult result) {
				showResult(query, result);
			}

			public void onRetrieveDataFailed(Exception e) {
				// A failure takes the same path with a null result, which shows the connection
				// error toast.
				showResult(query, null);
			}
		});
		handler.prepareAsync(this);
	}

	private void showResult(String query, SearchWebResult result) {
		// a newer search has replaced this one
		if (!query.equals(mQuery))
			return;
		// A reply without a result list is treated as a connection error; a list whose results are
		// null adds nothing.
		if (result == null || result.searchWebResultList == null) {
			Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show();
		} else if (result.searchWebResultList.results != null) {
			for (SearchWebResult.SearchWebResultList.SearchWebResultItem item : result.searchWebResultList.results) {
				Images.imageUrls.add(item.mediaUrl);
				Images.thumbnailUrls.add(item.thumbnail.thumbnailMediaUrl);
			}
		}
		// The grid is refreshed on errors too, so a search that failed on its first page shows an
		// empty grid.
		if (mFragment.mAdapter != null)
			mFragment.mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request code, or a crop that was cancelled, leaves the search screen open.
		if (requestCode == 7 && resultCode == RESULT_OK) {
			File file = new File(Environment.getExternalStorageDirectory() + "/showup", "event_image.jpg");
			Intent result = new Intent();
			result.putExtra("search_result", Uri.fromFile(file).toString());
			setResult(RESULT_OK, result);
			finish();
		}
	}
}

/*
 * Shows a fixed web page in a WebView that fills the screen, under an action bar whose home button
 * closes the activity.
 */
package com.bradatix.showup.sections;

import android.os.Bundle;
import android.webkit.WebView;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;
import com.bradatix.showup.R;

/**
 * Shows the terms of use page.
 */
public class TermOfUseActivity extends RoboSherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.ShowUpStyle);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(R.string.term_of_use);
		WebView web = new WebView(this);
		// No WebViewClient is set, so tapping a link on the page may open it outside this view.
		web.loadUrl("http://www.app-site.example/terms_privacy/index.php?type=android");
		setContentView(web);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Returns false even after handling home, so the item is not reported as consumed.
		return false;
	}
}

/*
 * Hosts an ImageGridFragment that fills the whole content area, drawn with the ShowUpStyle theme.
 */
package com.bradatix.showup.gallery;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.bradatix.showup.R;

public class ChatroomImageGridActivity extends FragmentActivity {
	private static final String TAG = "ChatroomImageGridFragment";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.ShowUpStyle);
		super.onCreate(savedInstanceState);
		// The tag lookup keeps a fragment restored after recreation, such as a rotation, from
		// being added a second time.
		if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {
			FragmentTransaction ft1 = getSupportFragmentManager()
					.beginTransaction();
			ft1.add(android.R.id.content, new ImageGridFragment(), TAG);
			ft1.commit();
		}
	}
}

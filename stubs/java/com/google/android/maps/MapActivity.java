// Stand-in for the Google Maps v1 MapActivity (no map service here): the base of a screen that shows a MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}

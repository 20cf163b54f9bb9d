/*
 * Marker overlay whose balloon is a report location view. The stored listener is only handed to a
 * balloon at the moment it is built. A listener set after that never reaches the balloon already
 * built.
 */
package com.bradatix.showup.sections.event.Info.venue;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;

public class SelfMarkerOverlay extends AbstractMarkerOverlay {
	OnReportLocationClickListener mListener;
	
	public SelfMarkerOverlay(Drawable defaultMarker, MapView mapView, boolean clickable) {
		super(boundCenter(defaultMarker), mapView, clickable);
	}

	@Override
	public	AbstractBallnoonView constructBallnoonVew(Context context, int	mBottomOffsete) {
		ReportLocationBallnoonView reportLocationView = new ReportLocationBallnoonView(mapView.getContext(), mBottomOffsete);
		// With no listener set yet, the balloon is built without one.
		if(mListener != null) reportLocationView.setOnReportLocationClickListener(mListener);
		return reportLocationView;		
	}
	
	public void setOnReportLocationClickListener(OnReportLocationClickListener listener) {
		mListener = listener;
	}
	
}

/*
 * Clickable marker overlay whose balloon, created the first time a balloon is shown, is a
 * FriendDetailBallnoonView.
 */
package com.bradatix.showup.sections.event.Info.venue;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;

public class FriendsMarkerOverlay extends AbstractMarkerOverlay {

	public FriendsMarkerOverlay(Drawable defaultMarker, MapView mapView) {
		// Passing true makes taps show the balloon and notify the listener.
		super(boundCenter(defaultMarker), mapView, true);
	}
	
	@Override
	public AbstractBallnoonView constructBallnoonVew(Context context, int bottomOffset) {
		// The map's context is the same one the base class passes as context.
		return new FriendDetailBallnoonView(mapView.getContext(), bottomOffset);
	}

}

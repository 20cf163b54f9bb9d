/*
 * Keeps a list of map markers and shows a balloon for the tapped one, calling populate after each
 * add so the base overlay re-reads the items through size and createItem. Touch handling decides
 * when to close the balloon. A press records where it started and marks the balloon for hiding. A
 * move of more than 10 pixels clears that mark, and a release hides the balloon only if the mark
 * is still set. So a tap closes the balloon while a drag across the map leaves it open. A marker
 * click passes the location stored by addPeople to the listener, so addListener must be called
 * first.
 */
package com.bradatix.showup.sections.event.Info.venue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class MyItemizedOverlay extends
		BalloonItemizedOverlay<OverlayItem> {
	private ArrayList<OverlayItem> m_overlays = new ArrayList<OverlayItem>();
	private float	mLastTouchX;
    private float	mLastTouchY;
    private boolean hidden=true;
	private Context	context;
	private PeopleLocation mPeopleLocation;
	private MarkerClickListener mListener;

	public MyItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(boundCenter(defaultMarker), mapView);
		context = mapView.getContext();
	}

	public void addOverlay(OverlayItem overlay) {
		m_overlays.add(overlay);
		// Without populate the base overlay would keep the old item count and never draw the new
		// marker.
		populate();
	}
	
	public void addPeople(PeopleLocation _mPeopleLocation) {
		mPeopleLocation = _mPeopleLocation;
	}

	@Override
	protected OverlayItem createItem(int i) {
		return m_overlays.get(i);
	}

	@Override
	public int size() {
		return m_overlays.size();
	}

	@Override
	protected boolean onBalloonTap(int index) {
		return true;
	}
	
	public boolean	setOnGenericMotionListener(MotionEvent e, MapView mapView) {
		return false;
	}

	public boolean	onTouchEvent(MotionEvent ev, MapView  mapView) {
		final int action = ev.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN: {
			    final float x = ev.getX();
			    final float y = ev.getY();
			    mLastTouchX = x;
			    mLastTouchY = y;
			    // Each new press starts by assuming a tap, so a drag from an earlier gesture can't
			    // keep the balloon open.
			    hidden = true;
			    break;
			}
			case MotionEvent.ACTION_UP:
				if(hidden) {
					hideBalloon();
				}
				break;
			case MotionEvent.ACTION_MOVE: {
			    final float x = ev.getX();
			    final float y = ev.getY();
			    // Calculate the distance moved
			    final float dx = Math.abs(mLastTouchX - x);
			    final float dy = Math.abs(mLastTouchY- y);

			    // Pressing at (100, 100) and moving to (105, 112) gives dx 5 and dy 12, so this
			    // counts as a drag and the balloon stays open.
			    if (dx > 10 || dy > 10)
			    	hidden = false;
			    break;
			}
		}
		// Returning false never consumes the event, so the map still pans and zooms.
		return false;
	}

	@Override
	public void	draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Passing false ignores the shadow pass, so marker shadows are never drawn.
		super.draw(canvas, mapView, false);
	}
	
	public void addListener(MarkerClickListener _mListener) {
    	mListener = _mListener;
    }

	@Override
	public void markerClick(PeopleLocation peopleLocation) {		
		mListener.markerClick(mPeopleLocation);
	}
}

package com.bradatix.showup.sections.event.Info.venue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.bradatix.showup.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * An abstract extension of item overlay. Offers balloon view management by locating a
 * new view to taped item and sets it's data.
 */
abstract public class AbstractMarkerOverlay extends ItemizedOverlay<OverlayItem> implements MarkerClickListener {

    /** last touch-down position, used to detect whether the map was dragged */
	private float mLastTouchX;
    private float mLastTouchY;
    /**
     * True while a touch may still hide the balloon on release; a drag clears it.
     */
    private boolean hidden = true;
	private boolean clickable;

	/**
     * The balloon view of this overlay, created on first use and reused afterwards.
     */
    private AbstractBallnoonView balloonView;
    /**
     * The inner region of the balloon view.
     */
    private View clickRegion;
    /**
     * The logical offset used to align marker items to balloon.
     */
	private int viewOffset;
	/**
	 * The map this overlay belongs to.
	 */
	protected MapView mapView;
	/**
	 * A controller for programmatic map manipulations. 
	 */
	final MapController mc;
	/**
     * This is a handle to map's ctx. Passed to new balloons.
     */
    private Context mContext;
    
    /**
     * Item order here defines the indices ItemizedOverlay passes to createItem.
     */
    private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
    private PeopleLocation mPeopleLocation;
    private MarkerClickListener mListener;
	
    public AbstractMarkerOverlay(Drawable defaultMarker, MapView mapView, boolean clickable) {
        // center the drawable, which assumes that the pin is at the bottom of the image
        super(boundCenterBottom(defaultMarker));
        this.mapView = mapView;
        viewOffset = 0;
        mc = mapView.getController();
        this.mContext = mapView.getContext();
        this.clickable = clickable;
    }
    
    /**
     * Only takes effect before the first showBalloon, since the balloon view is built once with
     * this offset.
     */
    public void setBalloonBottomOffset(int offset) {
        viewOffset = offset;
    }
    
    public void addOverlay(OverlayItem overlay) {
        mOverlays.add(overlay);
        // Must follow every add so ItemizedOverlay rereads size() and createItem; otherwise the
        // new item is not drawn or tappable.
        populate();
    }
    
    public void addPeople(PeopleLocation peopleLocation) {
        mPeopleLocation = peopleLocation;
    }
    
    public void addListener(MarkerClickListener listener) {
        mListener = listener;
    }

	@Override
	public void markerClick(PeopleLocation peopleLocation) {
	    // Forwards the location stored by addPeople, not the argument, so addListener must be
	    // called before a clickable overlay is tapped.
	    mListener.markerClick(mPeopleLocation);
	}

    @Override
    protected OverlayItem createItem(int index) {
        return mOverlays.get(index);
    }
    
    /*
     * number of items in this overlay
     */
    public int size() {
    	return mOverlays.size();
    }
    
    /**
     * Override this method for custom handling of taps on the balloon.
     * @param index index of the item for which the ballon was displayed.
     * @return if the tap was handled
     */
    protected boolean onBalloonTap(int index) {
    	return true;
    }
    
    /**
     * This method is final for this class. It is called when the user taps on a marker.
     * If the overlay is clickable, it shows the balloon and notifies the listener.
     */
    @Override
    protected final boolean onTap(int index) {
        // only if clickable
        if (clickable) {
            // The tapped index is not used; the balloon always shows the first item.
            showBalloon();
            markerClick(null);
        }
        // Reports the tap as handled even when the overlay is not clickable.
        return true;
    }
    
    /**
     * Causes the balloon to be displayed at the first item of this overlay.
     * This method uses constructBallnoonVew() to provide the view.
     */
    public void showBalloon() {
        // Requires at least one added item; on an empty list createItem(0) throws
        // IndexOutOfBoundsException.
        OverlayItem item = createItem(0); 
        final GeoPoint point = item.getPoint();
    	
    	boolean create = false;
    	
    	if (balloonView == null) {
    		// first time, create the view and look up its inner region
            balloonView = constructBallnoonVew(mContext, viewOffset);
            clickRegion = balloonView.findViewById(R.id.balloon_inner_layout);
            create = true;
    	}
    	
    	// hide the balloon while its contents change
        balloonView.setVisibility(View.GONE);

        List<Overlay> mapOverlays = mapView.getOverlays();
        // With only this overlay on the map there are no other balloons to hide.
        if (mapOverlays.size() > 1) {
            hideOtherBalloons(mapOverlays);
        }

        // attach the data for the balloon to use
        balloonView.setData(createItem(0));

        // setup our MapView's layout params with this geopoint so the overlay manager will
        // know where to anchor it.
        MapView.LayoutParams params = new MapView.LayoutParams(
        				MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, 
        				point, MapView.LayoutParams.BOTTOM_CENTER);
        // MODE_MAP keeps the balloon anchored to the geopoint while the map pans.
        params.mode = MapView.LayoutParams.MODE_MAP;

        // now make the view visible
        balloonView.setVisibility(View.VISIBLE);
        
        // The view is added once; adding it again while it already has a parent would throw.
        if (create) {
        	// add the balloon to the map. if we add it, we don't have to future add/remove calls
            mapView.addView(balloonView, params);
        } else {
        	// updating paramas and forcing layout seems enough to update balloon position
            balloonView.setLayoutParams(params);
        }

        // Pans the map so the marker and its balloon are centred.
        mc.animateTo(point);
    }
    
    /**
     * Causes the balloon to be free to hide
     */
    public void hideBalloon() {
        if(balloonView != null) {
            balloonView.setVisibility(View.GONE);
        }
    }
    
    /**
     * This method is used internally to hide other balloons associated
     * with an AbstractMarkerOverlay if multiple overlays are added to the map.
     * @param overlays is a list of the overlays that belong to the map.
     */
    private void hideOtherBalloons(List<Overlay> overlays) {
        // loop through overlays and hide all other Balloons except for this one.
        for (Overlay overlay : overlays) {
            // The identity check keeps this overlay's own balloon visible.
            if (overlay instanceof AbstractMarkerOverlay && overlay != this) {
            	((AbstractMarkerOverlay) overlay).hideBalloon();
            }
        }        
    }
    
    /**
     * Abstract method to allow subclasses to use their own subclass of AbstractBallnoonView.
     */
    public abstract AbstractBallnoonView constructBallnoonVew(Context context, int viewOffset);

    
	/**
     * Does nothing; always returns false.
     */
    public boolean setOnGenericMotionListener(MotionEvent targetView, final MapView mapView) {

        return false;
    }
	
    @Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// draw all markers on canvas, without shadows
    	super.draw(canvas, mapView, false);
	}
	
	/**
	 * Separates a tap from a drag. Down at (100,100) then a move to (108,112) exceeds 10 px on y,
	 * so the balloon stays on release; a touch that stays within 10 px on both axes hides it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		final int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                final float x = event.getX();
                final float y = event.getY();
                mLastTouchX = x;
                mLastTouchY = y;
                hidden = true;
                break;
            case MotionEvent.ACTION_UP:
            	// hide the balloon unless the map was dragged since ACTION_DOWN
            	if (hidden) {
            		hideBalloon();
            	}
                break;
            case MotionEvent.ACTION_MOVE:
            	final float x2 = event.getX();
                final float y2 = event.getY();

                if ((Math.abs(mLastTouchX - x2) > 10) || (Math.abs(mLastTouchY - y2) > 10)) {
                	hidden = false;
                }
                break;
        }

        // Never consumes the event, so the map still pans and marker taps still arrive.
        return false;
    }
}

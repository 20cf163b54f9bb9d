package com.bradatix.showup.sections.event.Info.venue;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.maps.OverlayItem;

/**
 * Base for the balloon shown over a tapped marker; subclasses fill their content from the item in
 * setData.
 */
public abstract class AbstractBallnoonView extends FrameLayout {
	
	public AbstractBallnoonView(Context context) {
		super(context);
	}
	
	/**
	 * Bind view to some OverlayItem. Data may differ depending on the type of the item
	 * @param item the view is bound to
	 */
	public abstract void setData(OverlayItem item);

}

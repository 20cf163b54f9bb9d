/*
 * Builds a map balloon that holds the report location button, taken from an inflated layout. A
 * click on the button goes to the listener set through setOnReportLocationClickListener. That
 * listener must be set before the button is pressed, since the click handler calls it without
 * checking. The balloon shows nothing from the tapped item, so it looks the same for every marker.
 */
package com.bradatix.showup.sections.event.Info.venue;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.maps.OverlayItem;
import com.bradatix.showup.R;

public class ReportLocationBallnoonView extends AbstractBallnoonView {
	private LinearLayout 				layout;
	private Button  					bReportLocation;
	OnReportLocationClickListener mListener;
	
	public ReportLocationBallnoonView(Context context, int balloonBottomOffset) {
		super(context);
		// The bottom padding equals the given offset, which raises the balloon's content above the
		// marker by that many pixels.
		setPadding(10, 0, 10, balloonBottomOffset);
		layout = new LinearLayout(context);
		layout.setVisibility(VISIBLE);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with layout as the root attaches the content to it and returns layout, so the
		// button lookup searches the inflated views.
		View v = inflater.inflate(R.layout.report_location_map_overlay, layout);
		
		bReportLocation = (Button)v.findViewById(R.id.bReportLocation);
		bReportLocation.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
		    	mListener.onReportLocationClicked();
		    }
		});

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;
		addView(layout, params);
	}

	/**
	 * The empty body leaves the balloon content unchanged for whatever item is tapped.
	 */
	@Override
	public void setData(OverlayItem item) {
	}
	
	public void setOnReportLocationClickListener(OnReportLocationClickListener listener) {
		mListener = listener;
	}

}

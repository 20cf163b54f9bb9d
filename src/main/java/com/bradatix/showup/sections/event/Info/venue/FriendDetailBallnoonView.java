/*
 * Builds the balloon view that the map overlay shows over a tapped marker: the constructor
 * inflates friend_detail_map_overlay into an inner LinearLayout and keeps its title and snippet
 * TextViews, and setData refills them from one OverlayItem on each tap, so a single view serves
 * every marker.
 */
package com.bradatix.showup.sections.event.Info.venue;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;
import com.bradatix.showup.R;

/**
 * Balloon over a friend's marker: the friend's name (item title) and when the position was shared
 * (item snippet).
 */
public class FriendDetailBallnoonView extends AbstractBallnoonView {
	private LinearLayout 				layout;
	private TextView					title;
	private TextView					snippet;
	
	public FriendDetailBallnoonView(Context context, int balloonBottomOffset) {
		super(context);
		// The sides get 10 pixels; the bottom padding is the caller's offset, which
		// BalloonItemizedOverlay passes as 0.
		setPadding(10, 0, 10, balloonBottomOffset);
		layout = new LinearLayout(context);
		layout.setVisibility(VISIBLE);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with layout as the root attaches the inflated views to it and returns layout
		// itself, so the lookups below search the inflated content.
		View v = inflater.inflate(R.layout.friend_detail_map_overlay, layout);
		
		title = (TextView)v.findViewById(R.id.balloon_item_title);
		snippet = (TextView)v.findViewById(R.id.balloon_item_snippet);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;
		addView(layout, params);
	}

	@Override
	public void setData(OverlayItem item) {
		title.setText(item.getTitle());
		// The time may be missing; its line is then hidden.
		if (item.getSnippet() != null) {
			snippet.setVisibility(VISIBLE);
			snippet.setText(item.getSnippet());
		} else {
			snippet.setVisibility(GONE);
		}
	}

}

// Replacement for com.scythe.bucket.BucketListAdapter: only the members this app calls.
package com.scythe.bucket;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.List;

/** Lays a list out in rows of bucketSize equal cells; the last row keeps empty cells. */
public abstract class BucketListAdapter<T> extends BaseAdapter {
	protected Activity ctx;
	protected List<T> elements;
	protected Integer bucketSize;

	public BucketListAdapter(Activity ctx, List<T> elements, Integer bucketSize) {
		this.ctx = ctx;
		this.elements = elements;
		this.bucketSize = bucketSize;
	}

	@Override
	public int getCount() {
		return (elements.size() + bucketSize - 1) / bucketSize;
	}

	@Override
	public Object getItem(int position) {
		int start = position * bucketSize;
		return elements.subList(start, Math.min(start + bucketSize, elements.size()));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row = new LinearLayout(ctx);
		row.setOrientation(LinearLayout.HORIZONTAL);
		for (int i = position * bucketSize; i < (position + 1) * bucketSize; i++) {
			View cell = i < elements.size() ? getBucketElement(i, elements.get(i)) : new View(ctx);
			row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
		return row;
	}

	/** The view of one cell; position is the element's index in the whole list. */
	protected abstract View getBucketElement(int position, T currentElement);
}

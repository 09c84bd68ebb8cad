/*
 * Backs a grid of smiley images with two parallel arrays in Constants. Each cell draws the image
 * resource at its index, and getItem returns the shortcut text at the same index, so both arrays
 * must keep the same order.
 */
package com.cyvanix.android.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import mci.cnectd.constants.Constants;

/**
 * The smiley grid: item i shows Constants._intSmileyEmoticons[i] and stands for
 * Constants._strShortcuts[i].
 */
public class SmileyMenuAdaptor extends BaseAdapter {
	private Context context;

	public SmileyMenuAdaptor(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		// The count comes from the image array, so _strShortcuts needs at least as many entries
		// for getItem to work at every position.
		return Constants._intSmileyEmoticons.length;
	}

	@Override
	public Object getItem(int position) {
		return Constants._strShortcuts[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as it is; the cast holds because getView only ever returns
		// ImageViews.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			// 40dp converted to pixels for this screen and rounded, e.g. 80px at density 2.0; it
			// is computed only when a new view is built.
			int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics()));
			imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		imageView.setImageResource(Constants._intSmileyEmoticons[position]);
		return imageView;
	}
}

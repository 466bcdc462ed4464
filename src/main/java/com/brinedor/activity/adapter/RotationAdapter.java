/*
 * Pages over a fixed list of prebuilt views. Each page's key object is the view itself; it is
 * added to the container when shown and removed when the pager drops it.
 */
package com.brinedor.activity.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 广告轮播页
 */
public class RotationAdapter extends PagerAdapter {
	private List<View> views;

	public RotationAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		// Adding a view that already has a parent would throw, so an attached view is left in
		// place.
		if (view.getParent() == null)
			container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}

/*
 * Feeds a grid of text cells from a string array. A cell gets the pressed background when its
 * position has an entry in the public map, and the normal one otherwise. Callers select cells by
 * editing that map, and while isFirst is true row 0 is added to it on each draw.
 */
package com.brinedor.activity.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinedor.R;

import java.util.HashMap;

public class VipGridViewAdapter extends BaseAdapter {
	/**
	 * Per-instance selection keyed by position, with the cell's text as the value; only whether a
	 * key is present affects drawing.
	 */
	public HashMap<Integer, String> map = new HashMap<Integer, String>();
	public String[] strs;
	private Context mContext;

	public VipGridViewAdapter(Context context,String[] strs) {
		this.strs = strs;
		mContext = context;
	}

	public boolean isFirst = true;

	@Override
	public int getCount() {
		return strs.length;
	}

	@Override
	public Object getItem(int position) {
		return strs[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({ "ResourceAsColor", "ViewHolder" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		String str = strs[position];
		// A new cell is inflated each call, so its background always comes from the map and never
		// from an earlier cell.
		convertView = LayoutInflater.from(mContext).inflate(R.layout.vip_gridview_item, null);
		TextView tv_str = ((TextView) convertView.findViewById(R.id.str));
		tv_str.setText(str);

		if (map.get(position) == null) {
			tv_str.setBackgroundResource(R.drawable.vip_car_classify);
		} else {
			tv_str.setBackgroundResource(R.drawable.vip_car_classify_press);
		}

		// isFirst is never cleared here, so row 0 is re-marked (and drawn pressed) on every draw
		// until it is set to false.
		if (position == 0 && isFirst) {
			map.put(position, str);
			tv_str.setBackgroundResource(R.drawable.vip_car_classify_press);
		}

		return convertView;
	}

}

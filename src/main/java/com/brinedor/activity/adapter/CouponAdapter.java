/*
 * Lists coupons, one row per CouponBean.Data, each row a checkbox and an HTML-styled line. A row's
 * checked state comes from a static map from position to coupon id, shared by every instance of
 * the adapter. While isFirst is true, row 0 is put into that map with its coupon id whenever it is
 * drawn.
 */
package com.brinedor.activity.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brinedor.R;
import com.brinedor.bean.CouponBean;

import java.util.HashMap;
import java.util.List;

public class CouponAdapter extends BaseAdapter {
	/**
	 * Static, so the map outlives any one adapter; a row shows checked when its position has a
	 * non-null entry, whatever the stored id.
	 */
	@SuppressLint("UseSparseArrays")
	public static HashMap<Integer, String> map = new HashMap<Integer, String>();
	private List<CouponBean.Data> datas;
	private Context mContext;
	public static String coupon_id;

	public CouponAdapter(Context context,List<CouponBean.Data> datas) {
		this.datas = datas;
		mContext = context;
	}

	public boolean isFirst = true;

	@Override
	public int getCount() {
		return this.datas.size();
	}

	@Override
	public Object getItem(int position) {
		return this.datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({ "ResourceAsColor", "ViewHolder" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CouponBean.Data data = datas.get(position);
		// A new row is inflated on every call and convertView is ignored, so nothing carries over
		// from an earlier row.
		convertView = LayoutInflater.from(mContext).inflate(R.layout.coupon_item, null);
		TextView tvCoupon =(TextView) convertView.findViewById(R.id.tvCoupon);
		CheckBox ivChecked =(CheckBox) convertView.findViewById(R.id.ivChecked);
		ivChecked.setChecked(map.get(position)!=null);
		// While isFirst stays true, row 0 is recorded on every draw and drawn checked.
		if(position==0&&isFirst){
			map.put(0, data.coupon_id);
			ivChecked.setChecked(true);
		}
		// The coupon name is wrapped in a coloured font tag and rendered through Html.fromHtml.
		tvCoupon.setText(Html.fromHtml("您有<font color=#4BC2D6>"+data.coupon_name+"</font>,每次限用一张"));
		

		return convertView;
	}

}

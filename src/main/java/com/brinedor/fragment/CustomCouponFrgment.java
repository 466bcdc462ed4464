/*
 * Shows the user's coupons as a list of images, filtered by one of three tabs, and lets the user
 * bind a new coupon by typing its code. onCreate loads type "0"; MyCheckChangeListener reloads
 * with type "0", "1" or "2" when another radio button is checked, and the bind button posts the
 * trimmed code to bind_coupon. Every request shows the shared ProgressDialog pd first, and every
 * response path dismisses it. Both requests fill the same params object, and each successful list
 * response installs a new MyCouponAdapter.
 */
package com.brinedor.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.ImageUtil;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.List;

public class CustomCouponFrgment extends Activity{

	private RadioGroup rg ;

	private RadioButton radiobutton1;
	private RadioButton radiobutton2;
	private RadioButton radiobutton3;
	private MyCheckChangeListener changeListener;
	
	private View view;
	private Context mContext;
	
	private Button btn_code_bind;
	
	private EditText et_coupon_code;
	
	
	private ListView lvCoupon;
	private MyCouponAdapter cAdapter;
	
	private ProgressDialog pd;

	AsyncHttpClient mClient = new AsyncHttpClient();
	/**
	 * Shared by bindCouponCode and getCouponList and never cleared, so keys put by one request
	 * stay in the object and go out with the other (for example, coupon_sn after a bind).
	 */
	RequestParams params = new RequestParams();
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_mycoupon);	
		
		mContext = getApplicationContext();
		fillView();
		initListener();
		// pd is created lazily with the same message wherever it is shown; whichever path runs
		// first creates it, and later calls reuse it.
		if (pd == null) {
			pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.loading));
		}
		pd.show();
		// This is page 1 of type "0", the same request the first radio button makes.
		getCouponList(1, "0");
	}
	
	private void fillView() {
		
		rg = (RadioGroup) findViewById(R.id.rg);
	    radiobutton1 = (RadioButton) findViewById(R.id.radiobutton1);
		radiobutton2 = (RadioButton) findViewById(R.id.radiobutton2);
		radiobutton3 = (RadioButton) findViewById(R.id.radiobutton3);
		
		et_coupon_code = (EditText) findViewById(R.id.et_coupon_code);
		btn_code_bind = (Button) findViewById(R.id.btn_code_bind);
		
		
		lvCoupon = (ListView) findViewById(R.id.lvCoupon);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i("TAG", "onResume");
	}

	
	private void initListener() {
		
		changeListener = new MyCheckChangeListener();
		rg.setOnCheckedChangeListener(changeListener);
		btn_code_bind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Surrounding spaces are trimmed, so a code made only of spaces counts as blank
				// and no request is sent.
				String coupon_sn = et_coupon_code.getText().toString().trim();
				if (StringUtil.isBlank(coupon_sn)) {
					Tools.toast(mContext, "请输入要绑定的优惠券密码！");
				} else {
					if (pd == null) {
						pd = new ProgressDialog(mContext);
						pd.setMessage(getString(R.string.loading));
					}
					pd.show();
					bindCouponCode(coupon_sn);
				}				
			}
		});
	}
	
	
	private void initCoupon(List<CouponInfo.Data> data) {
		
		cAdapter = new MyCouponAdapter(mContext, data);
		lvCoupon.setAdapter(cAdapter);
	}
	
	private void bindCouponCode(String coupon_sn) {
		params.put("user_id", SharedPrefUtil.getLoginBean().user_id);
		params.put("coupon_sn", coupon_sn);
		YueDriverHelper.post("Coupon/Api/bind_coupon", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (pd != null) pd.dismiss();
				CouponInfo r = JSON.parseObject(response, CouponInfo.class);
				if (r.ok()) {
					// The input is cleared only on success, so a rejected code stays in place for
					// the user to correct; both branches show the server's msg.
					et_coupon_code.setText(null);
					Tools.toast(mContext, r.msg);
				} else {
					Tools.toast(mContext, r.msg);
				}
			}
			@Override
			public void onFailure(Throwable e, String response) {
				if (pd != null) pd.dismiss();
				Tools.toastFailure(mContext);
			}
		});
	}
	
	
	/**
	 * Every caller here passes page 1, and pagesize is fixed at 10.
	 */
	private void getCouponList(int page, String type) {
		
		params.put("user_id", SharedPrefUtil.getLoginBean().user_id);
		params.put("type", type);
		params.put("page", String.valueOf(page));
		params.put("pagesize", "10");
		YueDriverHelper.post("Coupon/Api/coupon_list", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				CouponInfo r = JSON.parseObject(response, CouponInfo.class);
				if (r.ok()) {
					Tools.toast(mContext, r.msg);
					lvCoupon.setVisibility(View.VISIBLE);
					// A new adapter is built around r.data each time, so the list shows exactly
					// the latest response instead of adding it to the earlier one.
					initCoupon(r.data);
					cAdapter.notifyDataSetChanged();			
					if (pd != null) pd.dismiss();
				} else {
					Tools.toast(mContext, r.msg);
					// On a non-success status the list is hidden rather than left showing the
					// previous tab's coupons.
					lvCoupon.setVisibility(View.GONE);
					if (pd != null) pd.dismiss();
				}
			}
			@Override
			public void onFailure(Throwable e, String response) {
				if (pd != null) pd.dismiss();
				Tools.toastFailure(mContext);
			}
		});
	}

	private class MyCheckChangeListener implements RadioGroup.OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			
			switch(checkedId)
			{
			case R.id.radiobutton1:
				// The checked tab's text turns white and the other two take rgb(72, 201, 220);
				// each branch repeats this with the roles moved.
				radiobutton1.setTextColor(Color.WHITE);	
				radiobutton2.setTextColor(Color.rgb(72, 201, 220));	
				radiobutton3.setTextColor(Color.rgb(72, 201, 220));	
				
				if (pd == null) {
					pd = new ProgressDialog(CustomCouponFrgment.this);
					pd.setMessage(getString(R.string.loading));
				}
				pd.show();
				getCouponList(1, "0");
				break;
			case R.id.radiobutton2:
				radiobutton1.setTextColor(Color.rgb(72, 201, 220));	
				radiobutton2.setTextColor(Color.WHITE);	
				radiobutton3.setTextColor(Color.rgb(72, 201, 220));
				
				if (pd == null) {
					pd = new ProgressDialog(CustomCouponFrgment.this);
					pd.setMessage(getString(R.string.loading));
				}
				pd.show();
				// radiobutton2 asks for type "1" and radiobutton3 for type "2"; each switch
				// reloads from page 1.
				getCouponList(1, "1");
				break;
			case R.id.radiobutton3:
			
				radiobutton1.setTextColor(Color.rgb(72, 201, 220));	
				radiobutton2.setTextColor(Color.rgb(72, 201, 220));	
				radiobutton3.setTextColor(Color.WHITE);	
				
				if (pd == null) {
					pd = new ProgressDialog(CustomCouponFrgment.this);
					pd.setMessage(getString(R.string.loading));
				}
				pd.show();
				getCouponList(1, "2");
				break;
			}
			
		}
		
	}
	
	/*********************************************优惠卷适配器*************************************************************/
	private class MyCouponAdapter extends BaseAdapter {
		private Context mContext;
		private List<CouponInfo.Data> coupons;

		public MyCouponAdapter(Context mContext, List<CouponInfo.Data> coupons) {			
			this.mContext = mContext;
			this.coupons = coupons;
		}
		
		@Override
		public int getCount() {
			return coupons.size();
		}

		@Override
		public Object getItem(int position) {
			return coupons.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CouponInfo.Data coupon = coupons.get(position);
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.account_coupon_item, null);
				viewHolder.ivCoupon = (ImageView) convertView.findViewById(R.id.ivCoupon);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Only non-blank image URLs are loaded; each row's layout holds just this one image.
			if (!StringUtil.isBlank(coupon.image)) {
				ImageUtil.loadNetImg(coupon.image, viewHolder.ivCoupon);
			}
			return convertView;
		}
		
		class ViewHolder {
			private ImageView ivCoupon;		
		}
		
	}
	
	/***********************************************优惠卷信息******************************************************************/
	
    public static class CouponInfo {	
		public String status;
		public String msg;
		public boolean ok() {
			// Success means exactly status "1", as in the account screen's response.
			return status.equals("1");
		}

		/**
		 * The rows of the list; MyCouponAdapter holds this list directly, without copying it.
		 */
		public List<Data> data;
		public static class Data implements Serializable {
			public String user_coupon_id;
			public String coupon_sn;
			public String coupon_name;
			public String price;
			public String image;
			public String receive_time;
			public String end_time;
			public String use_time;
		}
	}
	
}

package com.brinedor.activity.leftmenu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.activity.MainTabActivity;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.DialogUtil;
import com.brinedor.util.ProDialog;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;

/**
 * 历史订单详情
 */
public class HistoryOrderDitailActivity extends Activity implements
		View.OnClickListener {

	private Button   btnRight,sumbit;
	private View     progress;
	private TextView driver_name, end_time, native_place, destination, mileage,
			total_price, is_coupon, actMoney, rebeteOrMoney;
	private LinearLayout llComment;
	private EditText   etComment;
	private int        type;
	private RatingBar  ratingBar;
	private float      rating    = 0;
	private String     order_id;
	private Res.data   hisOrder;
	private Dialog     proDialog;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				try {
					proDialog.show();
				} catch (Exception e) {
				}
			} else if (msg.what == 2) {
				try {
					proDialog.dismiss();
				} catch (Exception e) {
				}
			}else if(msg.what==4){
				SureDialog();
			}

		};
	};

	RequestParams params = new RequestParams();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_order_detail);
		findView();

		type = getIntent().getIntExtra("type", 0);
		order_id = getIntent().getStringExtra("order_id");
		LoadData(order_id);

		proDialog = ProDialog.getLoadingDialog(this);

	}

	private void SureDialog() {
		final Dialog dialog = DialogUtil.evaluationSure(this);
		Button btn = (Button) dialog.findViewById(R.id.evaluation_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				finish();
			}
		});
	}

	private void findView() {
		progress = findViewById(R.id.progress);

		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setBackgroundResource(R.drawable.order_com_sub);
		btnRight.setOnClickListener(this);
		btnRight.setVisibility(android.view.View.GONE);
		
		sumbit=(Button) findViewById(R.id.his_orde_sumbit);
		sumbit.setOnClickListener(this);
		
		
		Button btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("订单详情");

		driver_name = (TextView) findViewById(R.id.driver_name);
		end_time = (TextView) findViewById(R.id.end_time);
		native_place = (TextView) findViewById(R.id.native_place);
		destination = (TextView) findViewById(R.id.destination);
		mileage = (TextView) findViewById(R.id.mileage);
		total_price = (TextView) findViewById(R.id.total_price);
		is_coupon = (TextView) findViewById(R.id.is_coupon);
		actMoney = (TextView) findViewById(R.id.actMoney);
		rebeteOrMoney = (TextView) findViewById(R.id.rebeteOrMoney);// 返利金额
		etComment = (EditText) findViewById(R.id.etComment);

		ratingBar = (RatingBar) findViewById(R.id.driver_detai_ratingbar);
		ratingBar
				.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

					@Override
					public void onRatingChanged(RatingBar arg0, float arg1,
							boolean arg2) {
						rating = ratingBar.getRating();
					}
				});

		llComment = (LinearLayout) findViewById(R.id.llComment);
	}

	// 获取订单详情
	protected void LoadData(String order_id) {
		String url = "User/Api/order_info";
		params.put("order_id", order_id);
		YueDriverHelper.post(url, params,
				new AsyncHttpResponseHandler() {
					public void onSuccess(String response) {
						Res r = JSON.parseObject(response, Res.class);
						if (r.ok()) {
							hisOrder = r.data;
							fillData(hisOrder);
						} else {
							Tools.toast(getApplicationContext(), r.msg);
						}
					};

					public void onFailure(Throwable e, String response) {
						progress.setVisibility(View.GONE);
						Tools.toastFailure(getApplicationContext());
					};
				});
	}

	public static class Res {

		public String msg;
		public String status;
		public data   data;

		public boolean ok() {
			return status.equals("1");
		}

		public static class data implements Serializable {
			public String comment_id;
			public String order_id;
			public String driver_id;
			public String content;
			public String star;
			public String driver_name;
			public String end_time;
			public String departure;
			public String destination;
			public String mileage;
			public String total_price;
			public String reality_price;
			public String rebete_money;
			public String coupon_price;
			public String is_comment;// 1已评论
		}
	}

	private void fillData(Res.data data) {
		if (data != null) {
			progress.setVisibility(View.GONE);
			driver_name.setText(data.driver_name);
			end_time.setText("订单时间：" + data.end_time);
			native_place.setText("起始地点："
					+ (StringUtil.isBlank(data.departure) ? "" : data.departure));
			destination.setText("最终地点："
					+ (StringUtil.isBlank(data.destination) ? "" : data.destination));
			mileage.setText("行驶里程："
					+ (StringUtil.isBlank(data.mileage) ? "" : data.mileage));
			total_price.setText("订单金额：" + data.total_price);
			// 优惠券金额
			is_coupon.setText("优惠券：  " + data.coupon_price);
			actMoney
					.setText("实际付费："
							+ (StringUtil.isBlank(data.reality_price) ? ""
									: data.reality_price));
			rebeteOrMoney.setText("返利金额："
					+ (StringUtil.isBlank(data.rebete_money) ? "" : data.rebete_money));
			if (type == 0) {// 历史订单情况
				if (data.is_comment.equals("1")) {
					llComment.setVisibility(View.GONE);
				}
			}

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			if (type == 0) {
				finish();
			} else {
				startActivity(new Intent(getApplicationContext(),
						MainTabActivity.class));
				finish();
			}
			break;
		case R.id.his_orde_sumbit:
			String content = etComment.getText().toString().trim();
			if (StringUtil.isBlank(String.valueOf(rating)) || String.valueOf(rating).equals("0.0") ) {
				Tools.toast(this, "请评分");
				return;
			}
			// The order must have loaded, since the comment names its driver.
			if (hisOrder == null) {
				Tools.toastFailure(this);
				return;
			}
			submitComment(content, String.valueOf(rating));
			break;
		default:
			break;
		}
	}

	// 提交评论
	private void submitComment(String content, String star) {
		String url1 = "Driver/Api/comment_driver";
		params.put("user_id", SharedPrefUtil.getLoginBean().user_id);
		params.put("order_id", hisOrder.order_id);
		params.put("driver_id", hisOrder.driver_id);
		params.put("content", StringUtil.isBlank(content) ? "" : content);
		params.put("star", star);
		handler.sendMessage(handler.obtainMessage(1));
		YueDriverHelper.post(url1, params,
				new AsyncHttpResponseHandler() {
					public void onSuccess(String response) {
						handler.sendMessage(handler.obtainMessage(2));
						Common r = JSON.parseObject(response, Common.class);
						if (r.ok()) {
							ratingBar.setIsIndicator(true);
							ratingBar.setFocusable(false);
							etComment.setEnabled(false);
							etComment.setFocusable(false);
							btnRight.setVisibility(View.GONE);
							handler.sendMessage(handler.obtainMessage(4));
						} else {
							Tools.toast(getApplicationContext(), r.msg);
						}

					};

					public void onFailure(Throwable e, String response) {
						handler.sendMessage(handler.obtainMessage(2));
						Tools.toastFailure(getApplicationContext());
					};
				});
	}

	public static class Common {
		public String msg;
		public String status;

		public boolean ok() {
			return status.equals("1");
		}

		public String getMsg() {
			return msg;
		}
	}

}

/*
 * Shows that an order is finished, with its number and the rebate amount passed in the starting
 * intent. Both the comment button and the close icon stop the media player and vibrator held as
 * static fields on MessageReceiver, then finish the screen. The comment button first opens
 * HistoryOrderDitailActivity for the same order id. The activity also registers itself with the
 * application object through addActivity.
 */
package com.brinedor.activity.custom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinedor.Constants;
import com.brinedor.R;
import com.brinedor.YueDriverApplication;
import com.brinedor.activity.leftmenu.HistoryOrderDitailActivity;
import com.brinedor.receiver.MessageReceiver;
import com.loopj.android.http.RequestParams;

public class RebeteMoneyActivity extends Activity{
	RequestParams params = new RequestParams();
	//订单Id
	private String order_id;
	private String order_sn;
	private String rebete_money;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.come_rebete_money);
		order_id = getIntent().getStringExtra("order_id");
		// The displayed order number comes from the extra named "order_detail", not from a key
		// matching the field name.
		order_sn = getIntent().getStringExtra("order_detail");
		rebete_money = getIntent().getStringExtra(Constants.BACK_MONEY);
		fillView();
		//将页面添加到集合中
		((YueDriverApplication) getApplicationContext()).addActivity(this);
	}
	private void fillView(){
		TextView tv_order_sn = (TextView)findViewById(R.id.order_sn);
		// Html.fromHtml renders the font tag, so only the order number appears coloured; a null
		// order_sn is shown as the text "null".
		tv_order_sn.setText(Html.fromHtml("您的订单<font color=#4BC2D6>"+order_sn+"</font>已完成"));
		TextView tv_rebete_money = (TextView)findViewById(R.id.rebete_money);
		tv_rebete_money.setText(rebete_money);
		ImageView iv_cancel = (ImageView)findViewById(R.id.iv_cancel);
		LinearLayout btnComment = (LinearLayout)findViewById(R.id.btnComment);
		btnComment.setOnClickListener(new View.OnClickListener()  {
			
			@Override
			public void onClick(View v) {
				// Both static fields must already be set by MessageReceiver before a tap, since
				// either one being null would throw here.
				MessageReceiver.mp.stop();
				MessageReceiver.mVibrator.cancel();
				// Only order_id is forwarded; the detail screen gets neither the order number nor
				// the rebate amount.
				Intent intent = new Intent(getApplicationContext(),HistoryOrderDitailActivity.class);
				intent.putExtra("order_id", order_id);
				startActivity(intent);
				finish();
			}
		});
		iv_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MessageReceiver.mp.stop();
				MessageReceiver.mVibrator.cancel();
				finish();
			}
		});
	}
}

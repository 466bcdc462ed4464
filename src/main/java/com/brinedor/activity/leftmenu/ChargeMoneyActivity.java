/*
 * Top-up screen. Back finishes. Any other click takes the trimmed amount, rejects it when blank,
 * and passes it to Billing.pay, which shows a success dialog on true and a toast otherwise.
 */
package com.brinedor.activity.leftmenu;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import billing.Billing;

import com.brinedor.R;
import com.brinedor.util.DialogUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;

/**
 * 充值：输入金额，交给支付服务
 */
public class ChargeMoneyActivity extends Activity implements View.OnClickListener {
	private EditText etMoney;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge_money);
		((TextView) findViewById(R.id.tvTitle)).setText("充值");
		((Button) findViewById(R.id.btnLeft)).setOnClickListener(this);
		((Button) findViewById(R.id.btnSubmit)).setOnClickListener(this);
		etMoney = (EditText) findViewById(R.id.etMoney);
	}

	@Override
	public void onClick(View v) {
		// Every view other than btnLeft takes the payment path, including any click the success
		// dialog passes back to this listener.
		if (v.getId() == R.id.btnLeft) {
			finish();
			return;
		}
		String money = etMoney.getText().toString().trim();
		if (StringUtil.isBlank(money)) {
			Tools.toast(getApplicationContext(), "请输入充值金额");
		} else if (Billing.pay(this, money)) {
			DialogUtil.chargeSuccesse(this, R.drawable.add_order_sure_bg, R.drawable.appeal_cancel, "充值成功", this);
		} else {
			Tools.toast(getApplicationContext(), "支付未完成");
		}
	}
}

/*
 * Driver "learn more" menu: fillView looks up each entry and routes every click to onClick, which
 * opens the matching screen. The three agreement entries share ServiceAgreementActivity and differ
 * only in the "type" extra. The phone entry dials directly.
 */
package com.brinedor.activity.driver;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brinedor.R;
import com.brinedor.activity.leftmenu.CheckVersionActivity;
import com.brinedor.activity.leftmenu.FeedBackActivity;
import com.brinedor.activity.leftmenu.ServiceAgreementActivity;

public class MoreAboutDriverActivity extends Activity implements View.OnClickListener {

	private TextView about_company, about_deal, about_user_deal, about_yuedriver, about_feedback,set_music, about_check_new,phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_about_driver);
		fillView();
	}

	private void fillView() {
		Button btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("了解更多");

		about_company = (TextView) findViewById(R.id.about_company);
		about_deal = (TextView) findViewById(R.id.about_deal);
		about_user_deal = (TextView) findViewById(R.id.about_user_deal);
		about_yuedriver = (TextView) findViewById(R.id.about_yuedriver);
		about_feedback = (TextView) findViewById(R.id.about_feedback);
		set_music = (TextView) findViewById(R.id.set_music);
		about_check_new = (TextView) findViewById(R.id.about_check_new);
		phone = (TextView)findViewById(R.id.phone);
		about_company.setOnClickListener(this);
		about_deal.setOnClickListener(this);
		about_user_deal.setOnClickListener(this);
		about_yuedriver.setOnClickListener(this);
		about_feedback.setOnClickListener(this);
		set_music.setOnClickListener(this);
		about_check_new.setOnClickListener(this);
		phone.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// One Intent is made up front, and each branch either sets its class or replaces it. Every
		// click builds a fresh one, so extras from one branch never carry into another.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		case R.id.about_company:
			intent = new Intent(getApplicationContext(), InformActivity.class);
			startActivity(intent);
			break;
		case R.id.about_deal:
			// "type" selects which document ServiceAgreementActivity shows: "2" here, "1" for
			// about_yuedriver and "4" for about_user_deal.
			intent.setClass(getApplicationContext(), ServiceAgreementActivity.class);
			intent.putExtra("type", "2");
			startActivity(intent);
			break;
		case R.id.about_yuedriver:
			intent.setClass(getApplicationContext(), ServiceAgreementActivity.class);
			intent.putExtra("type", "1");
			startActivity(intent);
			break;
		case R.id.about_feedback:
			intent.setClass(getApplicationContext(), FeedBackActivity.class);
			startActivity(intent);
			break;
		case R.id.about_check_new:
			intent.setClass(getApplicationContext(), CheckVersionActivity.class);
			startActivity(intent);
			break;
		case R.id.phone:
			// ACTION_CALL with a "tel:" URI built from the call_phone string places the call
			// without a dialer step, and it needs the CALL_PHONE permission to be granted.
			Intent intentp=new Intent("android.intent.action.CALL",Uri.parse("tel:"+getResources().getString(R.string.call_phone)));
			startActivity(intentp);
			break;
		case R.id.about_user_deal:
			intent.setClass(getApplicationContext(), ServiceAgreementActivity.class);
			intent.putExtra("type", "4");
			startActivity(intent);
			break;
		case R.id.set_music:
			// Uses the activity as context, where the other branches use the application context.
			intent=new Intent(this,VoiceSetActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}

	}
}

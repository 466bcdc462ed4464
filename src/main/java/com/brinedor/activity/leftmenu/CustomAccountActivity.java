/*
 * Shows two account pages as tabs of a TabActivity and switches between them with a radio group
 * instead of the tab indicators. fillView binds the header, the radio buttons and the two intents
 * that launch each tab's content. setupIntent then registers those intents as tabs "A_TAB" and
 * "B_TAB", which onCheckedChanged selects by tag.
 */
package com.brinedor.activity.leftmenu;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.brinedor.R;
import com.brinedor.fragment.CustomAccountFrgment;
import com.brinedor.fragment.CustomCouponFrgment;

public class CustomAccountActivity extends TabActivity implements RadioGroup.OnCheckedChangeListener {
	private final static int PAGE_COUNT = 2;
	private FragmentPagerAdapter adapter;
	private RadioGroup mTabs,rd_group;
	private ViewPager mVPager;
	private TabHost mTabHost;
	private RadioButton rb_account,rb_coupon;
	private Intent mAIntent,mBIntent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_account);
		fillView();
		// Must run after fillView, because the tab specs use mAIntent and mBIntent, which fillView
		// creates.
		setupIntent();
	}
	
	private void fillView() {
		Button btnLeft = (Button)findViewById(R.id.btnLeft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				finish();
			}
		});
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText("我的账户");
		rd_group=(RadioGroup) findViewById(R.id.rd_group);
		rd_group.setOnCheckedChangeListener(this);
		rb_account=(RadioButton) findViewById(R.id.rb_account);
		rb_coupon=(RadioButton) findViewById(R.id.rb_coupon);
		mAIntent=new Intent(getApplicationContext(), CustomAccountFrgment.class);
		mBIntent=new Intent(getApplicationContext(), CustomCouponFrgment.class);
		
	}
	
	private void setupIntent() {     
		mTabHost = this.getTabHost();
		// Both tabs share the same label and icon; the pages are told apart by their tags, which
		// must match the ones used in onCheckedChanged.
		mTabHost.addTab(buildTabSpec("A_TAB", "代驾", R.drawable.main_driver_icon,mAIntent));
		mTabHost.addTab(buildTabSpec("B_TAB", "代驾", R.drawable.main_driver_icon, mBIntent));
	}
	
	private TabHost.TabSpec buildTabSpec(String tag, String resLabel, int resIcon, Intent content) {
		return mTabHost.newTabSpec(tag).setIndicator(resLabel, getResources().getDrawable(resIcon)).setContent(content);
	}
	
	protected void onResume() {
		super.onResume();
		
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The checked button turns blue and the other gray before its tab is shown, so exactly one
		// label is highlighted; an id not matched here changes nothing.
		switch(checkedId){
			case R.id.rb_account:
				 rb_account.setTextColor(this.getResources().getColor(R.color.text_blue));
				 rb_coupon.setTextColor(this.getResources().getColor(android.R.color.darker_gray));
				 mTabHost.setCurrentTabByTag("A_TAB");
				 break;
			case R.id.rb_coupon:
				 rb_coupon.setTextColor(this.getResources().getColor(R.color.text_blue));
				 rb_account.setTextColor(this.getResources().getColor(android.R.color.darker_gray));
				 mTabHost.setCurrentTabByTag("B_TAB");
				 break;
		}
	}
	
}

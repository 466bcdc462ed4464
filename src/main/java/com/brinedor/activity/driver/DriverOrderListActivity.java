/*
 * Shows a driver's orders in two tabs, my orders and appointment orders, each running a separate
 * Activity class through a TabHost. A RadioGroup does the switching by tab tag (tb1 to "A_TAB",
 * tb2 to "B_TAB"), and the right title button opens DriverSupplyActivity. The tab content Intents
 * are built in fillView, so onCreate must call it before setupIntent.
 */
package com.brinedor.activity.driver;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.brinedor.R;
import com.brinedor.YueDriverApplication;

/**司机历史订单列表
 *
 */
public class DriverOrderListActivity extends TabActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	private static final String TAG = "DriverOrderActivity";
	private Button btnLeft,btnRight;
	private TextView tvTitle;
	
	private static final int PAGE_COUNT = 2;
	private Intent mAIntent;//fragment
	private Intent mBIntent;//fragment
	
	private ViewPager mVPager;
	private FragmentPagerAdapter adapter;
	private TabHost mTabHost;
	private RadioGroup mTabs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_order);
		fillView();
		// Must follow fillView, because the tabs take mAIntent and mBIntent as their content.
		setupIntent(); 
		((YueDriverApplication)getApplicationContext()).addActivity(this);
	}

	private void fillView() {
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setOnClickListener(this);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setBackgroundResource(R.drawable.budan);//DriverSupplyActivity.java
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("订单中心");
		RadioGroup rd_group = (RadioGroup) findViewById(R.id.rd_group);
		rd_group.setOnCheckedChangeListener(this);
		//Fragment
		mAIntent = new Intent(getApplicationContext(),MyOrderListFragment.class);
		mBIntent = new Intent(getApplicationContext(),AppointmentOrderListFragment.class);
	}
	
	private void setupIntent(){
		mTabHost = this.getTabHost();  
        // These tags are the keys onCheckedChanged uses to switch tabs.
        mTabHost.addTab(buildTabSpec("A_TAB", "代驾", R.drawable.main_driver_icon,mAIntent));
        mTabHost.addTab(buildTabSpec("B_TAB", "代驾", R.drawable.main_driver_icon,mBIntent));
        // "A_TAB" is shown first, matching the my-orders case in onCheckedChanged.
        mTabHost.setCurrentTabByTag("A_TAB"); 
	}
	
	private TabHost.TabSpec buildTabSpec(String tag, String resLabel, int resIcon,Intent content) {
		// Content given as an Intent makes the TabHost start that class as an activity inside the
		// tab.
		return mTabHost.newTabSpec(tag).setIndicator(resLabel, getResources().getDrawable(resIcon)).setContent(content);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		case R.id.btnRight:
			//补单
			Intent intent = new Intent(DriverOrderListActivity.this,DriverSupplyActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		group.indexOfChild(group.findViewById(checkedId));
		// Switching goes by button id, and any other id leaves the current tab showing.
		switch (checkedId) {
		case R.id.tb1:
			// 我的订单
			mTabHost.setCurrentTabByTag("A_TAB");
			break;
		case R.id.tb2:
			// 预约订单
			mTabHost.setCurrentTabByTag("B_TAB");
			break;
		default:
			break;
		}
	}
}

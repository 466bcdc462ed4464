/*
 * Hosts two order-list fragments, current and history, in a ViewPager that is driven by a
 * RadioGroup of tabs. Listeners keep the two in step: checking a tab moves the pager without
 * animation. Selecting a page checks its tab and posts a message to the handler, which colours the
 * active tab's text blue and the other gray. The title bar's left button closes the screen, and
 * its right button opens AskForBillActivity.
 */
package com.brinedor.activity.leftmenu;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brinedor.R;
import com.brinedor.fragment.CurrentOrderListFrgment;
import com.brinedor.fragment.HistoryOrderListFrgment;

import java.util.ArrayList;

public class MyOrderActivity extends FragmentActivity implements View.OnClickListener{

	RadioGroup mTabs;
	ViewPager mVPager;
	/**
	 * PAGE_COUNT bounds the loops in setTabs and in the adapter, so mTabs needs at least two
	 * children, and the name and fragment arrays need at least two entries.
	 */
	private static final int PAGE_COUNT = 2;
	private RadioButton rbCurrentOrder;
	private RadioButton rbHistoryOrder;
	private ImageView img;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_my_order);
		img = (ImageView) findViewById(R.id.keyorder_right_code);
		img.setVisibility(View.GONE);
		mTabs = (RadioGroup) findViewById(R.id.rd_group);
		mVPager = (ViewPager) findViewById(R.id.vpager);
		rbCurrentOrder = (RadioButton) findViewById(R.id.key_order_rad1);
		rbHistoryOrder = (RadioButton) findViewById(R.id.key_order_rad2);
		// With only two pages, a limit of 2 keeps both fragments attached whichever page is shown.
		mVPager.setOffscreenPageLimit(2);
		setTitleBar();
		// setTabs runs before the checked-change listener is attached, so checking the first tab
		// there does not move the pager, which starts on page 0 anyway.
		setTabs();
		FragmentPagerAdapter adapter = new MyFragmentPagerAdapter(
				getSupportFragmentManager());
		mVPager.setAdapter(adapter);
		mTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The checked id is turned into the button's child index, which is taken as the
				// page index.
				int index = group.indexOfChild(group.findViewById(checkedId));
				mVPager.setCurrentItem(index, false);
			}
		});
		mVPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Checking the tab fires onCheckedChanged, which sets the pager to the page it
				// already shows.
				mTabs.check(mTabs.getChildAt(position).getId());
				_onViewPagerScrolled(position);
				// Page 0 maps to message 1 and page 1 to message 2; the handler recolours the tab
				// text from that.
				if(position==0){
					handler.sendMessage(handler.obtainMessage(1));
				}else if(position==1){
					handler.sendMessage(handler.obtainMessage(2));
				}
				_onViewPagerScrolled(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});	
	}

	private void setTitleBar() {
		Button btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		btnLeft.setBackgroundResource(R.drawable.ic_back);
		((TextView) findViewById(R.id.tvTitle)).setText("我的订单");
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setOnClickListener(this);
		btnRight.setText("申请发票");
		btnRight.setTextColor(Color.WHITE);
	}

	/**
	 * This is an empty hook that onPageSelected calls with the new page index, and a subclass can
	 * override it.
	 */
	protected void _onViewPagerScrolled(int index) {
	}

	/**
	 * Checking a tab also moves the pager through the checked-change listener; index must be 0 or
	 * 1.
	 */
	public void checkTab(int index) {
		mTabs.check(mTabs.getChildAt(index).getId());
	}

	/**
	 * A subclass can supply other labels, and the first PAGE_COUNT entries are used in RadioGroup
	 * child order.
	 */
	protected String[] $getTabNames() {
		return new String[] { "当前订单", "历史订单" };
	}

	private void setTabs() {
		String[] names=$getTabNames();
		for (int i = 0; i < PAGE_COUNT; i++) {
			RadioButton btn=(RadioButton) mTabs.getChildAt(i);
			btn.setText(names[i]);
		}
		//设置默认的选择选项卡
		RadioButton first=(RadioButton) mTabs.getChildAt(0);
		first.setChecked(true);
		// The message is handled after onCreate returns, and both tab buttons are already assigned by
		// then.
		handler.sendMessage(handler.obtainMessage(1));
	}
	
	
	/**
	 * The handler is created while the activity is built, so it uses the main thread's looper.
	 * Message 1 highlights the current-orders tab, message 2 highlights the history tab, and any
	 * other value is ignored.
	 */
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==1){
				rbCurrentOrder.setTextColor(getResources().getColor(R.color.text_blue));
				rbHistoryOrder.setTextColor(getResources().getColor(android.R.color.darker_gray));
			}else if(msg.what==2){
				rbHistoryOrder.setTextColor(getResources().getColor(R.color.text_blue));
				rbCurrentOrder.setTextColor(getResources().getColor(android.R.color.darker_gray));
			}
		};
	};
	
	protected Fragment[] $get4ChildFragment() {
		return new Fragment[]{new CurrentOrderListFrgment(),new HistoryOrderListFrgment()};
	}

	private class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		/**
		 * The fragments are created once in the constructor, and getItem returns those same
		 * instances by position.
		 */
		ArrayList<Fragment> frags = new ArrayList<Fragment>();

		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
			Fragment[] children=$get4ChildFragment();
			for(int i=0;i<PAGE_COUNT;i++){
				frags.add(children[i]);
			}
		}

		@Override
		public Fragment getItem(int position) {
			return frags.get(position);
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		case R.id.btnRight:
			Intent intent = new Intent(getApplicationContext(),
					AskForBillActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

}

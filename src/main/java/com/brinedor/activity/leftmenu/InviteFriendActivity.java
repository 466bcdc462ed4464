package com.brinedor.activity.leftmenu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;

import com.brinedor.R;
import com.brinedor.util.ImageUtil;
import com.brinedor.util.ShareUtil;
import com.brinedor.view.XListView.PageRecorder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

/**
 * 侧边栏 -- 邀请好友
 */
public class InviteFriendActivity extends Activity implements View.OnClickListener {
	
	private int          screen_width;
	private int          screen_height;
	private int          width;
	private int          height;
	private ImageView    invate_img0, invate_img1;
	
	AsyncHttpClient  mClient       = new AsyncHttpClient();
	PageRecorder     mPageRecorder = new PageRecorder();
	RequestParams params=new RequestParams();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_friend);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screen_width = dm.widthPixels;
		screen_height = dm.heightPixels;

		width = ImageUtil.getImageWidthHeight(this, R.drawable.invite_coupon_bg1)[0];
		height = ImageUtil.getImageWidthHeight(this, R.drawable.invite_coupon_bg1)[1];
		 fillView();
		
		//分享 
		ShareSDK.initSDK(this);
		final Handler handler = new Handler();
		new Thread() {
			public void run() {
				ShareUtil.initImagePath(getApplication(),getResources());
				handler.sendEmptyMessageDelayed(1, 100);
			};
		}.start();
		
	}

	/** 界面填充 */
	private void fillView() {
		invate_img0 = (ImageView) findViewById(R.id.invate_coupon_0);
		invate_img1 = (ImageView) findViewById(R.id.invate_coupon_1);
		ImageUtil.setImageViewParams(invate_img0, screen_width - 20, width, height);
		ImageUtil.setImageViewParams(invate_img1, screen_width - 20, width, height);
 
		
		Button btnLeft=(Button) findViewById(R.id.btnLeft);// 返回
		btnLeft.setOnClickListener(this);
		TextView tvTitle=(TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("邀请好友");
		TextView shareWeibo=(TextView) findViewById(R.id.shareWeibo);
		TextView shareWeixin=(TextView) findViewById(R.id.shareWeixin);
		TextView shareMsg=(TextView) findViewById(R.id.shareMsg);
		shareWeibo.setOnClickListener(this);
		shareWeixin.setOnClickListener(this);
		shareMsg.setOnClickListener(this);
	}

	/** 监听事件  */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnLeft:
				finish();
				break;
			case R.id.shareWeibo://分享到微博
				Platform.ShareParams sp1= ShareUtil.shareSinaWeibo();
				Platform weibo =ShareSDK.getPlatform(getApplicationContext(), SinaWeibo.NAME);
				weibo.share(sp1);
			break;
			case R.id.shareWeixin://分享到微信
				Platform.ShareParams sp=ShareUtil.shareWX(getResources());
				Platform weixin =ShareSDK.getPlatform(getApplicationContext(), Wechat.NAME);
				weixin.share(sp);
			break;
			case R.id.shareMsg://分享到短信
				Intent intent=ShareUtil.shareMessage();
				startActivity(intent);
			break;
		}
	}
	
	
}

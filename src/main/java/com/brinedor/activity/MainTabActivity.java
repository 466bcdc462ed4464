/*
 * Runs the app's home screen: one TabHost tab whose content activity depends on login state and
 * user type, a left sliding menu whose labels and targets switch between customer type "0" and
 * driver type "1", and a bottom radio row that launches feature screens. onCreate reads the stored
 * type, queues JPush tag registration, builds the exit dialog, the views and the menu, and starts
 * BgService. Each onResume re-reads login state and type, then refreshes the menu, chooses the tab
 * intent and adds the tab if none exists. Logout and type switching post to the server, and their
 * success handlers change the stored prefs and then exit the app or restart this activity. A
 * back-key press opens the exit dialog instead of reaching the default handling.
 */
package com.brinedor.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.alibaba.fastjson.JSON;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.brinedor.Constants;
import com.brinedor.R;
import com.brinedor.YueDriverApplication;
import com.brinedor.activity.custom.CarShareActivity;
import com.brinedor.activity.custom.DriverListActivity;
import com.brinedor.activity.custom.OneKeyOrderActivity;
import com.brinedor.activity.custom.ParkActivity;
import com.brinedor.activity.custom.ParkDetailActivity;
import com.brinedor.activity.custom.RentCarActivity;
import com.brinedor.activity.custom.RepairCarActivity;
import com.brinedor.activity.driver.DriverCommentsActivity;
import com.brinedor.activity.driver.IntegralActivity;
import com.brinedor.activity.driver.LoginActivity;
import com.brinedor.activity.driver.MoreAboutDriverActivity;
import com.brinedor.activity.driver.MoreActivity;
import com.brinedor.activity.driver.MyAccountDetailActivity;
import com.brinedor.activity.driver.RecommendDriverActivity;
import com.brinedor.activity.driver.WaitOrderActivity;
import com.brinedor.activity.leftmenu.CustomAccountActivity;
import com.brinedor.activity.leftmenu.CustomCompleteInfoActivity;
import com.brinedor.activity.leftmenu.CustomLoginActivity;
import com.brinedor.activity.leftmenu.InviteFriendActivity;
import com.brinedor.activity.leftmenu.MoreAboutActivity;
import com.brinedor.activity.leftmenu.MyCarportActivity;
import com.brinedor.activity.leftmenu.MyOrderActivity;
import com.brinedor.activity.leftmenu.MyRepairCarActivity;
import com.brinedor.activity.leftmenu.PriceActivity;
import com.brinedor.bean.UserBean;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.service.BgService;
import com.brinedor.service.LocationService;
import com.brinedor.util.AndroidUtil;
import com.brinedor.util.ExampleUtil;
import com.brinedor.util.ImageUtil;
import com.brinedor.util.NetUtil;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.Tools;
import com.brinedor.view.RoundImageView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.update.UmengUpdateAgent;

import java.util.Set;

/**
 * Side-menu items use this class's onClick; the title-bar buttons and bottom radios use the
 * separate onClickListener field.
 */
public class MainTabActivity extends TabActivity implements OnClickListener {
	protected static final String TAG = "MainTabActivity";

	/**
	 * Public and static, so it outlives one instance and points to the host taken by the latest
	 * setupIntent call.
	 */
	public static TabHost mTabHost;
	private TabHost localTabHost;// 声明一个tabhost
	private Intent mAIntent;
	private RadioGroup main_radio;// 底部tab按钮组
	/**
	 * Assigned in fillView and reachable statically from other classes; each one only launches an
	 * activity and never switches tabs.
	 */
	public static RadioButton radio_button0;
	public static RadioButton radio_button1;
	public static RadioButton radio_button2;
	public static RadioButton radio_button3;
	public static RadioButton radio_button4;
	// 客户app的一些功能的View
	private LinearLayout llCustom;
	private TextView tvCustomMoney;
	private RoundImageView ivPersonInfo;
	/**
	 * Shown for customers and logged-out users, hidden for drivers by initMenuData.
	 */
	private FrameLayout rlayout;
	/**
	 * Looked up in onResume rather than fillView, which must happen before initMenuData sets its
	 * background.
	 */
	private RelativeLayout llTitle;
	private Button btn_loginout;

	// 以下是RightFragment的一些控件
	private Button btnLeft;// 顶部标题栏左侧按钮
	private Button btnRight;// 顶部标题栏右侧按钮
	private TextView tvDriver;// 我是司机/我是用户
	private TextView userTel;//用户手机
	private TextView tvTitle;// 标题
	private TextView tvMoney;// 账户余额
	private TextView tvMyOrder;// 我的订单
	private TextView tvInvit;// 邀请好友/推荐司机
	private TextView tvPrice;// 价格体系/积分等级
	private TextView tvMore;// 设置
	private TextView customLogin;// 客户端登录按钮
	private TextView tvVip;// 客户端显示的星级司机/显示的VIP级
	private TextView tvMyAccount;// 我的账户
	private TextView tvRentCar;// 租车
	private TextView tvMyCar;// 我的车库
	private TextView tvMyReply;// 我的回复
	private TextView tvRepairCar;// 汽车服务
	private TextView tvMyRepairCar;// 汽车服务中的我的提交
	private TextView tvMyCarReply;// 汽车服务中的我的回复
	private ImageView ivRentCar;//向下的按钮
	private ImageView ivRepairCar;//向下的按钮
	private LinearLayout llRentCar;//租车布局
	private LinearLayout llRepairCar;//维修布局
	/**
	 * Handles the two title-bar buttons and the five bottom radio buttons; every case builds an
	 * explicit intent and starts it, with no result expected back.
	 */
	OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {

			// btnLeft is the only way to open the menu, because initMenu turns off touch opening
			// above the content.
			case R.id.btnLeft:
				if (slidingMenu != null) {
					if (slidingMenu.isMenuShowing()) {
						slidingMenu.closeMenu();
					} else {
						slidingMenu.openMenu();
					}
				}
				break;

			case R.id.btnRight:
				// Reads the type field as last refreshed in onResume, so the target follows a
				// login or type change made in another screen.
				if (type.equals("0")) {
					// 客户app跳转到选择司机页面
					intent.setClass(getApplicationContext(),
							DriverListActivity.class);
					startActivity(intent);
				} else {
					// 司机app跳转到地图页面
					intent.setClass(getApplicationContext(),
							DriverMapActivity.class);
					startActivity(intent);
				}
				break;

			case R.id.radio_button0:
				// 跳转到停车
				intent.setClass(MainTabActivity.this, ParkActivity.class);
				startActivity(intent);
				break;

			case R.id.radio_button1:
				// 跳转到汽车保养
				intent.setClass(MainTabActivity.this, RepairCarActivity.class);
				startActivity(intent);
				break;

			case R.id.radio_button2:
				// 跳转到一键下单
				intent.setClass(MainTabActivity.this, OneKeyOrderActivity.class);
				startActivity(intent);
				break;
			case R.id.radio_button3:
				// 跳转到租车
				intent.setClass(MainTabActivity.this, RentCarActivity.class);
				startActivity(intent);
				break;
			case R.id.radio_button4:
				// 跳转到分享
				intent.setClass(MainTabActivity.this, CarShareActivity.class);
				startActivity(intent);
				break;

			}
		}
	};

	// 以下是滑动菜单的一些属性
	private SlidingMenu slidingMenu = null;// 滑动侧边栏控制器
	private Context context = null;
	private View menuView = null;// 滑动侧边栏的视图

	// 以下为一些辅助属性值
	private RequestParams params;// 网络请求参数对象
	/**
	 * Starts true but is overwritten from SharedPrefUtil in onResume before initMenuData or
	 * initActivity reads it.
	 */
	private boolean checklogin = true;// 是否登录
	/**
	 * Overwritten from prefs in onCreate, before the exit dialog and views are built, and again on
	 * each onResume.
	 */
	private String type = "0";// 登录类型，0为客户，1为司机
	/**
	 * Flipped on each tvRentCar tap; false means the sub-list llRentCar is collapsed.
	 */
	private boolean isRentCar = false;//租车下拉菜单的展开标志
	/**
	 * Flipped on each tvRepairCar tap; false means llRepairCar is collapsed.
	 */
	private boolean isRepairCar = false;//汽车服务下拉菜单的展开标志
	private Dialog customExitDialog;// 退出Dialog

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.maintabs);
		// 初始化变量
		context = getApplicationContext();
		// Read this early because initCustomExitDialog and fillView both branch on it.
		type = SharedPrefUtil.getType();
		// The one object is shared by loginout and userChangeType; each put adds a key to it, so a
		// later request also carries keys an earlier one set.
		params = new RequestParams();

		// 设置Tag
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_TAGS, ExampleUtil.setTag()));
		// 初始化对话框
		initCustomExitDialog();
		// 初始化Activity布局界面
		fillView();
		// 友盟自动更新
		UmengUpdateAgent.update(context);
		// Lets the update check run over mobile data as well as Wi-Fi.
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		// The cast only succeeds when the manifest's application class is YueDriverApplication;
		// otherwise it throws ClassCastException.
		YueDriverApplication application = (YueDriverApplication) context;
		application.addActivity(this);
		// 后台服务定时重启定位服务
		startService(new Intent(context, BgService.class));

	}

	/**
	 * 初始化退出对话框
	 */

	private void initCustomExitDialog() {
		// Built once in onCreate, so its text reflects the type at creation; a type switch
		// restarts this activity, which rebuilds it.
		customExitDialog = new Dialog(this, R.style.Dialog);
		View view = LayoutInflater.from(this).inflate(R.layout.customer_exit,
				null);
		TextView custom_exit_text = (TextView) view
				.findViewById(R.id.custom_exit_text);
		if (type.equals("0")) {
			custom_exit_text.setText("确定要退出应用吗？");
		} else {
			custom_exit_text.setText("确定要退出离线吗？");
		}
		Button exit = (Button) view.findViewById(R.id.sure_exit);
		Button cancel = (Button) view.findViewById(R.id.cancel_exit);
		ImageView cancelimg = (ImageView) view
				.findViewById(R.id.custom_exit_cancel);
		cancelimg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				customExitDialog.dismiss();
			}
		});
		exit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				customExitDialog.dismiss();
				// A driver with a network connection is logged out on the server first, and the
				// app exits only if that request succeeds; everyone else exits at once.
				if (NetUtil.checkNet(MainTabActivity.this)
						&& type.equals("1")) {
					loginout();
				} else {
					AndroidUtil.exitApp(getApplicationContext());
				}
				// Runs right after the logout request is sent, not after it returns, so
				// LocationService is stopped even when the logout fails and the app stays open.
				stopService(new Intent(getApplicationContext(),
						LocationService.class));
			}
		});
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				customExitDialog.dismiss();
			}
		});
		customExitDialog.setContentView(view);
	}

	/**
	 * 主界面要跳转的Activity设置
	 */
	private void initActivity() {
		Log.i("TAG", checklogin + "是否登录");
		// Logged-in drivers get WaitOrderActivity; logged-in customers and all logged-out users
		// get DriverMapActivity.
		if (checklogin) {
			// 已经登录，如果是司机进入等待抢单界面，否则进入等待用户下单界面
			if (type.equals("1")) {
				mAIntent = new Intent(getApplicationContext(),
						WaitOrderActivity.class);
			} else {
				mAIntent = new Intent(getApplicationContext(),
						DriverMapActivity.class);
			}

		} else {
			// 未登录，默认进入等待用户下单界面
			mAIntent = new Intent(getApplicationContext(),
					DriverMapActivity.class);
		}
	}

	/**
	 * 初始化Tab
	 */
	@SuppressWarnings("deprecation")
	private void setupIntent() {
		// mTabHost must be set here before buildTabSpec, which reads the static field instead of a
		// parameter.
		mTabHost = this.getTabHost();
		// Because the tab is added only when the count is zero, later changes to mAIntent on
		// resume do not replace the content of the tab already shown.
		localTabHost = mTabHost;
		// Only the first resume adds the tab; later ones would pile up tabs behind it.
		if (localTabHost.getTabWidget().getTabCount() == 0)
			localTabHost.addTab(buildTabSpec("A_TAB", "代驾",
					R.drawable.main_driver_icon, mAIntent));
	}

	/**
	 * 绑定tabhost组件
	 * 
	 * @param tag
	 *            标记
	 * @param resLabel
	 *            显示文字
	 * @param resIcon
	 *            显示图标
	 * @param content
	 *            Tab内容对应的Intent
	 * @return TabSpec与之绑定的组件
	 */
	private TabHost.TabSpec buildTabSpec(String tag, String resLabel, int resIcon,
			final Intent content) {
		// The label and icon go to the indicator; the intent's activity becomes the tab body.
		return mTabHost
				.newTabSpec(tag)
				.setIndicator(resLabel, getResources().getDrawable(resIcon))
				.setContent(content);
	}

	/**
	 * 填充Activity布局界面
	 */
	private void fillView() {
		// Called once from onCreate after setContentView, so every findViewById here searches the
		// maintabs layout.
		radio_button0 = (RadioButton) findViewById(R.id.radio_button0);
		radio_button1 = (RadioButton) findViewById(R.id.radio_button1);
		radio_button2 = (RadioButton) findViewById(R.id.radio_button2);
		radio_button3 = (RadioButton) findViewById(R.id.radio_button3);
		radio_button4 = (RadioButton) findViewById(R.id.radio_button4);

		radio_button0.setOnClickListener(onClickListener);
		radio_button1.setOnClickListener(onClickListener);
		radio_button2.setOnClickListener(onClickListener);
		radio_button3.setOnClickListener(onClickListener);
		radio_button4.setOnClickListener(onClickListener);
		

		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(onClickListener);
		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setOnClickListener(onClickListener);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setBackgroundResource(R.drawable.home_list_icon);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		// The layout must give this group a sixth child that is a RadioButton; getChildAt(5)
		// returns null otherwise and the toggle throws. Toggling an unchecked radio checks it.
		main_radio = (RadioGroup) findViewById(R.id.main_radio);
		((RadioButton) main_radio.getChildAt(5)).toggle();
		rlayout = (FrameLayout) findViewById(R.id.rlayout);
		// 初始化侧边栏菜单
		initMenu();
		// 初始化菜单项
		initMenuItem();
		// For drivers the stored balance is parsed as a double; "85.5" shows the low-balance
		// dialog and "100" does not. The && stops customers' values from being parsed, while a
		// driver's non-numeric or empty value throws NumberFormatException.
		String money = SharedPrefUtil.getDriverAccount();
		if (type.equals("1") && Double.valueOf(money) < 100) {
			showMoneyDialog().show();
		}
	}

	/**
	 * 拦截返回键按下事件
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of BACK is intercepted; returning false without calling super keeps it
		// from the default back handling, and every other event goes to super.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// 按下的如果是BACK键
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				customExitDialog.show();
				return false;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * meau初始化
	 */
	private void initMenu() {
		// 设置右菜单
		menuView = LayoutInflater.from(context).inflate(
				R.layout.menu_right_fragment, null);
		// 实例化
		slidingMenu = new SlidingMenu(context);
		// 设置是左滑还是右滑
		slidingMenu.setMode(SlidingMenu.LEFT);
		// 设置触摸屏幕的模式
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		// 设置滑动阴影的宽度
		slidingMenu.setShadowWidthRes(R.dimen.size_of_15);
		// The shadow width is set but with a null drawable nothing is drawn. Because touch mode
		// above is none, a swipe does not open the menu.
		slidingMenu.setShadowDrawable(null);
		// 设置滑动菜单视图的宽度
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		// 设置渐入渐出效果的值
		slidingMenu.setFadeEnabled(true);
		slidingMenu.setFadeDegree(0.4f);
		// 设置下方视图的在滚动时的缩放比例
		slidingMenu.setBehindScrollScale(0.1f);
		// Runs after setContentView, so the maintabs content is the view that slides aside when
		// the menu opens.
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		slidingMenu.setMenu(menuView);
	}

	/**
	 * 初始化 侧边栏菜单项
	 */
	private void initMenuItem() {
		// Depends on menuView from initMenu, which fillView calls first; each clickable item
		// routes to this activity's onClick.
		tvDriver = (TextView) menuView.findViewById(R.id.tvDriver);
		tvDriver.setOnClickListener(this);
		tvMyOrder = (TextView) menuView.findViewById(R.id.tvMyOrder);
		userTel = (TextView) menuView.findViewById(R.id.userTel);
		tvMyOrder.setOnClickListener(this);
		tvPrice = (TextView) menuView.findViewById(R.id.tvPrice);
		// 点击事件，价格体系
		tvPrice.setOnClickListener(this);
		tvInvit = (TextView) menuView.findViewById(R.id.tvInvit);
		tvInvit.setOnClickListener(this);
		tvMore = (TextView) menuView.findViewById(R.id.tvMore);

		tvMore.setOnClickListener(this);
		customLogin = (TextView) menuView.findViewById(R.id.customLogin);
		// 登录
		customLogin.setOnClickListener(this);
		tvVip = (TextView) menuView.findViewById(R.id.tvVip);
		tvMoney = (TextView) menuView.findViewById(R.id.tvMoney);
		tvMyAccount = (TextView) menuView.findViewById(R.id.tvMyAccount);
		// 点击事件，我的账户
		tvMyAccount.setOnClickListener(this);
		tvRentCar = (TextView) menuView.findViewById(R.id.tvRentCar);
		// 点击事件，租车
		tvRentCar.setOnClickListener(this);
		tvRepairCar = (TextView) menuView.findViewById(R.id.tvRepairCar);
		// 点击事件，汽车服务
		tvRepairCar.setOnClickListener(this);
		tvMyCar = (TextView) menuView.findViewById(R.id.tvMyCar);
		// 点击事件，我的车库
		tvMyCar.setOnClickListener(this);
		tvMyReply = (TextView) menuView.findViewById(R.id.tvMyReply);
		// 点击事件，我的回复
		tvMyReply.setOnClickListener(this);
		tvMyRepairCar = (TextView) menuView.findViewById(R.id.tvMyRepairCar);
		//我的提交
		tvMyRepairCar.setOnClickListener(this);
		tvMyCarReply = (TextView) menuView.findViewById(R.id.tvMyCarReply);
		//我的回复
		tvMyCarReply.setOnClickListener(this);
		//租车布局，用于控制下拉菜单
		llRentCar = (LinearLayout) menuView.findViewById(R.id.llRentCar);
		// These two containers are shown or hidden by the tvRentCar and tvRepairCar toggles in
		// onClick.
		llRepairCar = (LinearLayout) menuView.findViewById(R.id.llRepairCar);
		//租车下的向下按钮
		ivRentCar = (ImageView) menuView.findViewById(R.id.ivRentCar);
		//汽车服务向下按钮
		ivRepairCar = (ImageView) menuView.findViewById(R.id.ivRepairCar);
		ivPersonInfo = (RoundImageView) menuView
				.findViewById(R.id.ivPersonInfo);
		llCustom = (LinearLayout) menuView.findViewById(R.id.llCustom);
		tvCustomMoney = (TextView) menuView.findViewById(R.id.tvCustomMoney);
		// 跳转到个人信息界面
		ivPersonInfo.setOnClickListener(this);
		btn_loginout = (Button) menuView.findViewById(R.id.btn_loginout);
		btn_loginout.setOnClickListener(this);
	}

	/**
	 * 初始化菜单数据
	 */
	private void initMenuData() {
		// Three layouts are applied: logged-in customer, logged-in driver, and logged out; every
		// one hides the rent and repair entries and their arrows.
		if (checklogin) {
			if (type.equals("0")) {
				// 客户端
				btnLeft.setBackgroundResource(R.drawable.home_head_icon);
				btnRight.setVisibility(View.VISIBLE);
				customLogin.setVisibility(View.GONE);
				llCustom.setVisibility(View.VISIBLE);
				// Customers see the stored account value in tvCustomMoney inside llCustom, while
				// drivers get it in tvMoney.
				tvCustomMoney.setText("："
						+ SharedPrefUtil.getDriverAccount());
				tvMyOrder.setText("我的订单");
				tvDriver.setText("我是司机");
				tvInvit.setText("邀请好友");
				tvPrice.setText("价格体系");
				tvRentCar.setVisibility(View.GONE);
				tvRepairCar.setVisibility(View.GONE);
				ivRentCar.setVisibility(View.GONE);
				ivRepairCar.setVisibility(View.GONE);
				rlayout.setVisibility(View.VISIBLE);
				llTitle.setBackgroundResource(R.drawable.custom_titlebar);
				tvTitle.setText("悦  驾");

				btn_loginout.setVisibility(View.GONE);
			} else {
				// 司机端
				btnLeft.setBackgroundResource(R.drawable.home_driver_icon);
				btnRight.setBackgroundResource(R.drawable.driver_map);
				customLogin.setVisibility(View.GONE);
				tvVip.setVisibility(View.VISIBLE);
				// The star level comes from the saved login bean, so "3" renders as "3星司机".
				tvVip.setText(SharedPrefUtil.getLoginBean().star + "星司机");
				tvMyOrder.setText("我的评价");
				tvInvit.setText("推荐司机");
				tvPrice.setText("积分等级");
				tvMoney.setText("账户余额：" + SharedPrefUtil.getDriverAccount());
				tvDriver.setText("我是客户");
				tvRentCar.setVisibility(View.GONE);
				tvRepairCar.setVisibility(View.GONE);
				ivRentCar.setVisibility(View.GONE);
				ivRepairCar.setVisibility(View.GONE);
				// Drivers lose the customer content frame and get the driver title bar; llTitle
				// must already be set by onResume.
				rlayout.setVisibility(View.GONE);
				llTitle.setBackgroundResource(R.drawable.title_driver);
				tvTitle.setText("订单中心");
				// The logout button appears only for drivers, which is the only way the
				// btn_loginout case in onClick is reached.
				btn_loginout.setVisibility(View.VISIBLE);
			}
			// Made visible for both logged-in types, though only the driver branch gives tvMoney
			// new text.
			tvMoney.setVisibility(View.VISIBLE);
			userTel.setText(SharedPrefUtil.getLoginBean().tel);
			// An empty or missing head-image URL leaves the current avatar in place.
			if (!TextUtils
					.isEmpty(SharedPrefUtil.getLoginBean().HeadImg)) {
				// Any exception from loading is swallowed, so a bad URL leaves the previous image
				// rather than crashing the menu.
				try {
					ImageUtil.loadNetImg(
							SharedPrefUtil.getLoginBean().HeadImg,
							ivPersonInfo);
				} catch (Exception e) {
				}
			}
		} else {
			// 未登录
			btnLeft.setBackgroundResource(R.drawable.home_head_icon);
			// Restores the customer-style title bar and the login entry, and hides the VIP and
			// balance rows.
			btnRight.setVisibility(View.VISIBLE);
			rlayout.setVisibility(View.VISIBLE);
			llCustom.setVisibility(View.GONE);
			llTitle.setBackgroundResource(R.drawable.custom_titlebar);
			tvTitle.setText("悦  驾");
			customLogin.setVisibility(View.VISIBLE);
			tvVip.setVisibility(View.GONE);
			tvMoney.setVisibility(View.GONE);
			// The stored phone number is still shown while logged out, using whatever the saved
			// login bean holds.
			userTel.setText(SharedPrefUtil.getLoginBean().tel);
			// The bundled default avatar is rounded before display to match the round image view.
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_default);
			bitmap = ImageUtil.getRoundedCornerBitmap(bitmap);
			ivPersonInfo.setImageBitmap(bitmap);
			tvRentCar.setVisibility(View.GONE);
			tvRepairCar.setVisibility(View.GONE);
			ivRentCar.setVisibility(View.GONE);
			ivRepairCar.setVisibility(View.GONE);
			btn_loginout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Looked up before initMenuData because that method sets llTitle's background.
		llTitle = (RelativeLayout) findViewById(R.id.titleBar);
		// Both values are re-read on every resume so a login, logout or type change made in
		// another screen shows here.
		checklogin = SharedPrefUtil.checkLogin();
		// The login state and type are re-read on every resume, so the menu reflects a login or
		// type switch made in another screen.
		type = SharedPrefUtil.getType();
		// Order matters: initMenuData needs llTitle, and initActivity must set mAIntent before
		// setupIntent can build the tab from it.
		initMenuData();
		initActivity();
		setupIntent();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 账户余额不足100的提示对话框
	 */

	public Dialog showMoneyDialog() {
		// A new dialog is built on each call; its single button only dismisses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("您的账户余额不足100元，为了不影响您接单请尽快充值.");
		builder.setNegativeButton("知道了",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		return builder.create();
	}

	/**
	 * 点击事件的监听方法
	 */
	@Override
	public void onClick(View v) {
		// Most cases follow one pattern: logged out opens a login screen, while logged in opens a
		// customer screen for type "0" and a driver screen otherwise.
		switch (v.getId()) {
		/**
		 * 设置
		 */
		case R.id.tvMore:
			if (checklogin) {
				if (type.equals("0")) {
					Intent intent = new Intent(MainTabActivity.this,
							MoreAboutActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(MainTabActivity.this,
							MoreAboutDriverActivity.class);
					startActivity(intent);
				}

			} else {
				// Logged-out taps here pass LOGINTYP "0" so the login screen opens in customer
				// mode.
				Intent intent = new Intent(this, CustomLoginActivity.class);
				intent.putExtra(Constants.LOGINTYP, "0");
				startActivity(intent);
			}

			break;
		case R.id.ivPersonInfo:
			/**
			 * 个人信息界面跳转
			 */
			if (checklogin) {
				if (type.equals("0")) {
					Intent intent = new Intent(MainTabActivity.this,
							CustomCompleteInfoActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(MainTabActivity.this,
							MoreActivity.class);
					startActivity(intent);
				}
			} else {
				Intent intent = new Intent(MainTabActivity.this,
						CustomLoginActivity.class);
				intent.putExtra(Constants.LOGINTYP, "0");
				startActivity(intent);
			}
			break;
		case R.id.customLogin:
			Intent intent = new Intent(this, CustomLoginActivity.class);
			intent.putExtra(Constants.LOGINTYP, "0");
			startActivity(intent);
			break;
		case R.id.tvMyOrder:
			/**
			 * 我的订单
			 */
			if (checklogin) {
				if (type.equals("0")) {
					Intent intent3 = new Intent(this, MyOrderActivity.class);
					startActivity(intent3);
				} else {
					Intent intent3 = new Intent(this,
							DriverCommentsActivity.class);
					startActivity(intent3);
				}

			} else {
				Intent intent3 = new Intent(this, CustomLoginActivity.class);
				intent3.putExtra(Constants.LOGINTYP, "0");
				startActivity(intent3);
			}

			break;
		case R.id.tvMyAccount:
			/**
			 * 我的账户
			 */
			if (checklogin) {
				if (type.equals("0")) {
					Intent intent6 = new Intent(this,
							CustomAccountActivity.class);
					startActivity(intent6);
				} else {
					Intent intent6 = new Intent(this,
							MyAccountDetailActivity.class);
					startActivity(intent6);
				}
			} else {
				// This logged-out path, like those for tvPrice, tvMyCar, tvMyReply and
				// tvMyRepairCar, opens CustomLoginActivity without the LOGINTYP extra.
				Intent intent6 = new Intent(this, CustomLoginActivity.class);
				startActivity(intent6);
			}

			break;
		case R.id.tvInvit:
			/**
			 * 邀请好友
			 */
			if (checklogin) {
				if (type.equals("0")) {
					Intent intent7 = new Intent(this,
							InviteFriendActivity.class);
					startActivity(intent7);
				} else {
					Intent intent7 = new Intent(this,
							RecommendDriverActivity.class);
					startActivity(intent7);
				}

			} else {
				Intent intent7 = new Intent(this, CustomLoginActivity.class);
				intent7.putExtra(Constants.LOGINTYP, "0");
				startActivity(intent7);
			}

			break;
		case R.id.tvPrice:
			/**
			 * 价格体系
			 */
			if (checklogin) {
				if (type.equals("0")) {
					Intent intent8 = new Intent(this, PriceActivity.class);
					startActivity(intent8);
				} else {
					Intent intent8 = new Intent(this, IntegralActivity.class);
					startActivity(intent8);
				}

			} else {
				Intent intent8 = new Intent(this, CustomLoginActivity.class);
				startActivity(intent8);
			}
			break;
		case R.id.tvRentCar:
			/**
			 * 租车
			 */
			isRentCar = !isRentCar;
			// The first tap sets the flag true, turns the text white and expands the sub-list; the
			// next tap sets it false, restores grey 0xb0b5b7 and collapses it.
			if (isRentCar) {
				tvRentCar.setTextColor(Color.WHITE);
				llRentCar.setVisibility(View.VISIBLE);
			} else {
				tvRentCar.setTextColor(Color.rgb(0xb0, 0xb5, 0xb7));
				llRentCar.setVisibility(View.GONE);
			}
			break;
		case R.id.tvMyCar:
			/**
			 * 我的车库
			 */
			if (checklogin) {
				Intent intent9 = new Intent(this, MyCarportActivity.class);
				startActivity(intent9);
			} else {
				Intent intent9 = new Intent(this, CustomLoginActivity.class);
				startActivity(intent9);
			}
			break;
		case R.id.tvMyReply:
			/**
			 * 我的回复
			 */
			if (checklogin) {
				Intent i = new Intent(this, ParkDetailActivity.class);
				startActivity(i);
			}else{
				Intent i = new Intent(this, CustomLoginActivity.class);
				startActivity(i);
			}
			break;
		case R.id.tvRepairCar:
			/**
			 * 汽车维修
			 */
			isRepairCar = !isRepairCar;
			// Same two-state toggle as tvRentCar, applied to the repair sub-list.
			if (isRepairCar) {
				tvRepairCar.setTextColor(Color.WHITE);
				llRepairCar.setVisibility(View.VISIBLE);
			} else {
				tvRepairCar.setTextColor(Color.rgb(0xb0, 0xb5, 0xb7));
				llRepairCar.setVisibility(View.GONE);
			}
			break;
		case R.id.tvMyRepairCar:
			/**
			 * 汽车维修中的我的提交
			 */
			if (checklogin) {
				// Both types open MyRepairCarActivity, so the type check does not change the
				// result.
				if (type.equals("0")) {
					Intent intent3 = new Intent(this, MyRepairCarActivity.class);
					startActivity(intent3);
				} else {
					Intent intent3 = new Intent(this, MyRepairCarActivity.class);
					startActivity(intent3);
				}

			} else {
				Intent intent3 = new Intent(this, CustomLoginActivity.class);
				startActivity(intent3);
			}
			break;
		case R.id.tvDriver:
			/**
			 * 我是司机
			 */
			if (checklogin) {
				// A logged-in customer goes to the driver login screen with LOGINTYP "1"; a
				// logged-in driver switches back to customer on the server without a new login.
				if (type.equals("0")) {
					Intent intent3 = new Intent(this, LoginActivity.class);
					intent3.putExtra(Constants.LOGINTYP, "1");
					startActivity(intent3);
				} else {
					userChangeType(SharedPrefUtil.getLoginBean().tel, "0");
				}
			} else {
				Intent intent3 = new Intent(this, LoginActivity.class);
				intent3.putExtra(Constants.LOGINTYP, "1");
				startActivity(intent3);
			}
			break;
		// Reachable only from the logout button, which initMenuData shows just for logged-in
		// drivers.
		case R.id.btn_loginout:
			/**
			 * 退出当前登录状态
			 */
			loginout();
			break;
		}
	}

	/**
	 * 司机端注销请求
	 */
	private void loginout() {
		// Sends the saved user_id as driver_id; only a successful server reply clears the stored
		// user, resets type to "0" and exits the app.
		params.put("driver_id", SharedPrefUtil.getLoginBean().user_id);
		YueDriverHelper.post("Driver/Api/logout", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String result) {
						UserBean userBean = JSON.parseObject(result, UserBean.class);
						if (userBean.ok()) {
							Tools.toast(getApplicationContext(), userBean.msg);
							// 退出登录后清空数据并退出应用
							SharedPrefUtil.clearUserBean();
							// 设置为客户型
							SharedPrefUtil.setType("0");
							AndroidUtil.exitApp(getApplicationContext());
						} else {
							// A refusal leaves all stored state unchanged and shows the server's
							// message.
							Tools.toast(getApplicationContext(), userBean.msg);
						}
						super.onSuccess(result);
					}

					@Override
					public void onFailure(Throwable error, String content) {
						// Network or HTTP failures only show a generic toast; the user stays
						// logged in.
						Tools.toastFailure(getApplicationContext());
					}
				});
	}

	/**
	 * 客户与司机身份的切换请求
	 */
	private void userChangeType(String tel, final String type) {
		// The type parameter hides the field, so the value stored on success is the requested
		// type, not the current one.
		params.put("tel", tel);
		YueDriverHelper.post("User/Api/change_type", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String result) {
						UserBean userBean = JSON.parseObject(result, UserBean.class);
						if (userBean.ok()) {
							Tools.toast(getApplicationContext(), userBean.msg);
							// On success the new type is stored before this activity is restarted,
							// so the new instance's onCreate reads it; this one then finishes.
							Intent intent = new Intent(MainTabActivity.this,
									MainTabActivity.class);
							SharedPrefUtil.setType(type);
							startActivity(intent);
							// Tag registration is queued again after the type is stored, so it
							// runs with the new stored state.
							mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_TAGS,
									ExampleUtil.setTag()));
							finish();
						} else {
							Tools.toast(getApplicationContext(), userBean.msg);
						}
						super.onSuccess(result);
					}

					@Override
					public void onFailure(Throwable error, String content) {
						Tools.toastFailure(getApplicationContext());
					}
				});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// JPush：设置Tag的消息
	private static final int MSG_SET_TAGS = 1;

	/**
	 * Created during field initialization on the main thread, so the no-argument constructor binds
	 * it to the main looper and tag work runs there.
	 */
	private final Handler mHandler = new Handler() {
		@SuppressWarnings({ "unchecked" })
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SET_TAGS:
				Log.d(TAG, "Set tags in handler." + (Set<String>) msg.obj);
				// A null alias is passed with the tag set carried in msg.obj, so callers must put
				// a Set of strings in obj.
				JPushInterface.setAliasAndTags(getApplicationContext(), null,
						(Set<String>) msg.obj, mTagsCallback);
				break;
			default:
				Log.i(TAG, "Unhandled msg - " + msg.what);
			}
		}

	};
	/**
	 * Receives JPush's result for each tag request: 0 is logged as success, 6002 may schedule a
	 * retry, and any other code is only logged.
	 */
	private final TagAliasCallback mTagsCallback = new TagAliasCallback() {
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
			case 0:
				logs = "Set tag and alias success";
				Log.i(TAG, logs);
				break;

			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				Log.i(TAG, logs);
				// 有网络时60秒后重新设置Tag
				if (ExampleUtil.isConnected(getApplicationContext())) {
					// 1000 * 60 = 60000 ms; the retry goes back through the handler, so repeated
					// 6002 results keep retrying every minute while a network is present.
					mHandler.sendMessageDelayed(
							mHandler.obtainMessage(MSG_SET_TAGS, tags), 1000 * 60);
				} else {
					// Without a network no retry is queued; tags are only sent again on a later
					// onCreate or type switch.
					Log.i(TAG, "No network");
				}
				break;
			default:
				logs = "Failed with errorCode = " + code;
				Log.e(TAG, logs);
			}
		}
	};

}

/*
 * Builds the app's popup dialogs, each static method following the same steps: create a Dialog
 * with the MyDialog style, set a layout, look up views and attach the caller's listeners or its
 * own, show it, and set how it may be cancelled before returning it to the caller. Many methods
 * stretch the shown window to the screen through setDialogSize, which is always called after
 * show(). addOrderDialog also stores its views in static fields so other code can update them
 * while that dialog is open. collapseSoftInputMethod hides the soft keyboard instead of building a
 * dialog.
 */
package com.brinedor.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brinedor.R;

/**
 * 所有对话框的管理,为简化代码到此
 */
public class DialogUtil {
	
	/**
	 * Sets the window to the full display width and to the display height minus heightOffset
	 * pixels. For a 1080x1920 display and an offset of 80 this gives 1080x1840. context must be an
	 * Activity, since the cast fails otherwise.
	 */
	private static void setDialogSize(Context context, Dialog dialog, int heightOffset) {
		WindowManager wm = ((Activity) context).getWindowManager();
		LayoutParams params = dialog.getWindow().getAttributes();
		DisplayMetrics dm = new DisplayMetrics();  
		wm.getDefaultDisplay().getMetrics(dm);  
      
		params.width = dm.widthPixels;  
      	params.height = dm.heightPixels-heightOffset;
		// Changes to params take effect only once they are written back to the window.
		dialog.getWindow().setAttributes(params);
	}
	/**
	 * 添加订单的加载dialog
	 * 
	 * */
	public static TextView tvTime;
	/**
	 * These view fields are assigned only by addOrderDialog and stay null until it first runs.
	 * Each later call points them at the newest dialog's views, so updates through them reach only
	 * the most recent dialog.
	 */
	public static TextView tvOrderStatus;
	public static ImageView rotationImg;
	
	public static TextView tvAddOrderTime;
	public static TextView tvAddOrderAddr;
	public static TextView tvAddOrderDes;
	
	/**
	 * The cancel image gets the click listener and the dialog gets the key listener, both passed
	 * through unchanged.
	 */
	public static Dialog addOrderDialog(Context context ,OnClickListener listener 
			,OnKeyListener keyListener){
		final Dialog dialog = new Dialog(context , R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_add_order);
		tvTime = (TextView) dialog.findViewById(R.id.tvTime);
		rotationImg = (ImageView) dialog.findViewById(R.id.rotation_img);
		tvAddOrderTime = (TextView) dialog.findViewById(R.id.tvAddOrderTime);
		tvAddOrderAddr = (TextView) dialog.findViewById(R.id.tvAddOrderAddr);
		tvOrderStatus = (TextView) dialog.findViewById(R.id.tvOrderStatus);
		tvAddOrderDes = (TextView) dialog.findViewById(R.id.tvAddOrderDes);
		
		ImageView iv_cancel = (ImageView) dialog.findViewById(R.id.iv_cancel);
		iv_cancel.setOnClickListener(listener);
		// keyListener sees key events before the dialog's default handling; if it returns true for
		// the back key, the dialog stays open even though it is cancelable.
		dialog.setOnKeyListener(keyListener);
		
		dialog.show();
		setDialogSize(context, dialog, 0);
		// Both an outside touch and the back key close it.
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		return dialog;
	}
	/**
	 * One listener serves both buttons, so it must tell them apart by the clicked view and dismiss
	 * the dialog itself. The coupon list shows adapter's rows and reports taps to item.
	 */
	public static Dialog addOrderSure(Context context ,OnClickListener listener
			,ListAdapter adapter ,OnItemClickListener item){
		final Dialog dialog = new Dialog(context , R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_add_order_sure);
		Button btnOk = (Button) dialog.findViewById(R.id.btnOrderOk);
		btnOk.setOnClickListener(listener);
		Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(listener);
		
		ListView lvCoupon = (ListView) dialog.findViewById(R.id.lvCoupon);
		lvCoupon.setAdapter(adapter);
		lvCoupon.setOnItemClickListener(item);
		
		dialog.show();
		setDialogSize(context, dialog, 0);
		// Outside touches are ignored, but cancelable keeps the Dialog default of true, so the
		// back key still closes it.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
	
	/**
	 * 评价的加载dialog
	 * 
	 * */
	public static Dialog evaluationSure(Context context ){
		// This dialog is not resized, so its size comes from the style and layout.
		Dialog dialog = new Dialog(context , R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_evaluation);
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
	
	/**
	 * 没有网络
	 * */
	public static Dialog noNetWork(Context context ,OnClickListener listener){
		final Dialog dialog = new Dialog(context , R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_no_network);
		// btnRelink and iv_cancel share listener, which must distinguish them and close the dialog
		// when needed.
		Button btnRelink = (Button) dialog.findViewById(R.id.btnRelink);
		btnRelink.setOnClickListener(listener);
		
		ImageView iv_cancel = (ImageView) dialog.findViewById(R.id.iv_cancel);
		iv_cancel.setOnClickListener(listener);
		
		dialog.show();
		setDialogSize(context, dialog, 0);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
	
	/**
	 * 添加订单成功
	 * */
	public static Dialog addorderSuccess(Context context){
		final Dialog dialog = new Dialog(context , R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_add_order_success);
		dialog.show();
		setDialogSize(context, dialog, 0);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		return dialog;
	}
	
	/**
	 * 抢单失败
	 * */
	public static Dialog onFailureDialog(final Context context){
		final Dialog dialog = new Dialog(context , R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_no_driver_respond);
		Button btnCall = (Button) dialog.findViewById(R.id.btnCall);
		// Tapping btnCall closes the dialog first and then dials the number in
		// R.string.call_phone. ACTION_CALL places the call directly, which Android allows only
		// with the CALL_PHONE permission.
		btnCall.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_CALL,
						Uri.parse("tel:"
								+ context.getResources()
										.getString(R.string.call_phone)));
				context.startActivity(intent);
			}
		});
		ImageView iv_cancel = (ImageView) dialog.findViewById(R.id.iv_cancel);
		// The close image dismisses the dialog by itself and needs no listener from the caller.
		iv_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
		setDialogSize(context, dialog, 0);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
	
	/**
	 * 订单数量列表
	 * */
	public static Dialog getOrderNumList(Context context){
		Dialog dialog = new Dialog(context , R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_order_num_list);
		dialog.show();
		setDialogSize(context, dialog, 0);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		return dialog;
	}
	
	/**
	 * 兑换商品成功
	 * */
	public static Dialog exchangeGoodsSuccess(final Context context){
		final Dialog dialog = new Dialog(context,R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_exchange_goods_success);
		dialog.show();
		setDialogSize(context, dialog, 0);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
	
	/**
	 * 充值成功
	 * */
	public static Dialog chargeSuccesse(Context context , int bgId, int iconId , String message,final Activity activity){
		// bgId is the background of the ll layout, and iconId the close image. Only tapping that
		// image finishes activity. An outside touch or the back key closes the dialog and leaves
		// activity running.
		final Dialog dialog = new Dialog(context,R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_charge_money_success);
		// message is shown as plain text in tv_text1.
		TextView tv_text1 = (TextView) dialog.findViewById(R.id.tv_text1);
		tv_text1.setText(message);
		View layout = dialog.findViewById(R.id.ll);
		layout.setBackgroundResource(bgId);
		
		ImageView iv_cancel = (ImageView) dialog.findViewById(R.id.iv_cancel);
		iv_cancel.setImageResource(iconId);
		iv_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// activity is finished right after the dismiss. It may be a different Activity
				// from context, which owns the dialog.
				activity.finish();
			}
		});
		dialog.show();
		setDialogSize(context, dialog, 0);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
	
	/**
	 * 资料修改
	 * */
	public static Dialog DriverInfoSuccess(Context context){
		Dialog dialog = new Dialog(context,R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_driverinfo_success);
		dialog.show();
		setDialogSize(context, dialog, 0);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
	
	/**
	 * 车位标注
	 * */
	public static Dialog getParkLabel(Context context){
		Dialog dialog = new Dialog(context,R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_park_labels);
		dialog.show();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
	
	
	/**
	 * 客户退出
	 * */
	public static Dialog customExit(Context context){
		Dialog dialog = new Dialog(context,R.style.MyDialog);
		dialog.setContentView(R.layout.customer_exit);
		dialog.show();
		setDialogSize(context, dialog, 0);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
	
	/**
	 * 取消订单输入dialog
	 * */
	public static Dialog cancelOrderInput(Context context ){
		// No views are wired here, so the caller must find and set up the controls in
		// dialog_cancel_order through the returned dialog.
		Dialog dialog = new Dialog(context,R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_cancel_order);
		dialog.show();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		return dialog;
	}
	
	/**
	 * 确认结算账单
	 * */
	public static Dialog billSureDaialog(Context context ){
		Dialog dialog = new Dialog(context,R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_suer_bill);
		dialog.show();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		return dialog;
	}
	
	/**
	 * 周围暂无司机
	 * */
	public static Dialog noDriverDialog(Context context ){
		Dialog dialog = new Dialog(context,R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_no_driver);
		dialog.show();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		return dialog;
	}
	
	
	/**
	 * 选择订单类型
	 * */
	public static Dialog orderTypeDialig(Context context ,OnClickListener l ){
		Dialog dialog = new Dialog(context,R.style.MyDialog);
		dialog.setContentView(R.layout.apporder_choice_type);
		 LinearLayout item1 = (LinearLayout) dialog.findViewById(R.id.order_item_layout_1);
	     LinearLayout item2 = (LinearLayout) dialog.findViewById(R.id.order_item_layout_2);
	     // item2 is hidden with GONE, so although it gets the listener it cannot be tapped. Clicks
	     // arrive only from items 1, 3 and 4.
	     item2.setVisibility(View.GONE);
	     LinearLayout item3 = (LinearLayout) dialog.findViewById(R.id.order_item_layout_3);
	     LinearLayout item4 = (LinearLayout) dialog.findViewById(R.id.order_item_layout_4);
	     item1.setOnClickListener(l);
	     item2.setOnClickListener(l);
	     item3.setOnClickListener(l);
	     item4.setOnClickListener(l);
		dialog.show();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		return dialog;
	}
	
	/**
	 * 取消订单
	 * */
	public static Dialog cancelOrder(Context context ){
		Dialog dialog = new Dialog(context , R.style.MyDialog);
		dialog.setContentView(R.layout.order_dialog);
		dialog.show();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
		
	}
	
	/**
	 * 司机装备信息
	 * */
	public static Dialog DriverReportDialog(Context context ){
		Dialog dialog = new Dialog(context , R.style.MyDialog);
		dialog.setContentView(R.layout.driver_report_dialog);
		dialog.show();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
		
	}
	/**
	 * 申诉
	 * */
	public static Dialog commentAppeal(Context context ){
		Dialog dialog = new Dialog(context,R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_comment_appeal);
		dialog.show();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
	
	/**
	 * 忽略订单确认
	 * */
	public static Dialog IgnoreSureDialog(final Context context ,OnClickListener onClickListener , int count){
		final Dialog dialog = new Dialog(context,R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_ignore);
		TextView text1 = (TextView) dialog.findViewById(R.id.text1);
		// count is placed inside a red font tag and rendered by Html.fromHtml. For example, count
		// 2 puts 2 between the tags.
		text1.setText(Html.fromHtml("您目前为止已忽略<font color='#FF0000' size='30'>"+count+"</font>次"));
		TextView text2 = (TextView) dialog.findViewById(R.id.text2);
		// text2 is fixed markup and does not depend on count.
		text2.setText(Html.fromHtml("超过<font color=red>3</font>次系统将停止派给您订单<font color=red>2</font>天！"));
		
		Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
		Button btnOK = (Button) dialog.findViewById(R.id.btnOK);
		Button btnIgnore = (Button) dialog.findViewById(R.id.btnIgnore);
		// All three buttons share onClickListener, which must branch on the clicked view and
		// dismiss the dialog itself.
		btnCancel.setOnClickListener(onClickListener);
		btnOK.setOnClickListener(onClickListener);
		btnIgnore.setOnClickListener(onClickListener);
		dialog.show();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		return dialog;
	}
	
	/**
	 * 推荐司机
	 * */
	public static Dialog RecommendDriverDialog(Context context ){
		Dialog dialog = new Dialog(context,R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_recommend_drivers);
		dialog.show();
		setDialogSize(context, dialog, 0);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
	
	/**
	 * 扫描顶单
	 * */
	public static Dialog orderChaeck(Context context ){
		Dialog dialog = new Dialog(context,R.style.MyDialog);
		dialog.setContentView(R.layout.dialog);
		dialog.show();
		// An offset of 80 leaves the window 80 pixels shorter than the screen. With both cancel
		// paths off, only code holding the returned dialog can close it.
		setDialogSize(context, dialog, 80);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		return dialog;
	}
	
	/**
	 * 支付成功
	 * */
	public static Dialog paySuccess(Context context ){
		Dialog dialog = new Dialog(context,R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_pay_success);
		dialog.show();
		// This uses the same 80-pixel offset and non-cancelable setup as orderChaeck.
		setDialogSize(context, dialog, 80);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		return dialog;
	}
	
	/**
	 * vip提交
	 * */
	public static Dialog vipSubmit(Context context){
		final Dialog dialog = new Dialog(context,R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_vip_submit);
		dialog.show();
		// This uses the same 80-pixel offset and non-cancelable setup as orderChaeck.
		setDialogSize(context, dialog, 80);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		return dialog;
	}
	
	/**
	 * vip支付
	 * */
	public static Dialog payByVipCard(Context context){
		final Dialog dialog = new Dialog(context,R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_vip_card);
		dialog.show();
		// This uses the same 80-pixel offset and non-cancelable setup as orderChaeck.
		setDialogSize(context, dialog, 80);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		return dialog;
	}
	/**
	 * 隐藏软键盘
	 * */
	public static void collapseSoftInputMethod(Activity mActivity){
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// getSystemService can return null, and then nothing is done.
		if (imm != null) {
			// The decor view's token belongs to the activity's window, so the keyboard hides
			// whichever view has focus. Flags 0 adds no extra conditions.
			imm.hideSoftInputFromWindow(mActivity.getWindow().getDecorView().getWindowToken(), 0);
		}
	}
	
	/**
	 * 车位评价
	 * */
	public static Dialog evaluationPark(Context context ){
		Dialog dialog = new Dialog(context , R.style.MyDialog);
		dialog.setContentView(R.layout.evaluation_park);
		dialog.show();
		// Outside touches are ignored, but the back key still closes it.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}

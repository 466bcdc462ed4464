/*
 * Turns push custom messages into screens for the user. onReceive maps a JPush message broadcast
 * onto this receiver's own action, then reads the JSON extras. order_id, order_sn and rebete_money
 * together open the rebate page with a looping sound and vibration, while order_id alone opens the
 * new-order page. The latest broadcast's context is kept in a static field that startMPAndVibrator
 * and both launchers read, so onReceive must run before any of them.
 */
package com.brinedor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.brinedor.Constants;
import com.brinedor.activity.custom.RebeteMoneyActivity;
import com.brinedor.activity.driver.ComeOrderActivity;
import com.brinedor.util.DateUtil;
import com.brinedor.util.ExampleUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the custom-message broadcast, also as the push service sends it. The JSON in "extras"
 * decides whether the rebate dialog or the new-order page opens.
 */
public class MessageReceiver extends BroadcastReceiver {

	public static final String MESSAGE_RECEIVED_ACTION = "com.brinedor.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";

	private static final String TAG = "JPush";
	/**
	 * Static so the static startMPAndVibrator can reach it; it holds the context passed to the
	 * most recent onReceive call.
	 */
	private static Context context;
	public static Vibrator mVibrator;
	public static MediaPlayer mp;
	public static Uri uri;
	/**
	 * Reused by comeOrder and comeRebeteMoney for the activity they launch; it is not the
	 * broadcast intent.
	 */
	private Intent intent;
	private JSONObject extraJson;

	@Override
	public void onReceive(Context context, Intent intent) {
		MessageReceiver.context = context;
		// The SDK's message and extras are copied into a fresh intent under KEY_MESSAGE and
		// KEY_EXTRAS, so the check below handles both broadcast kinds alike.
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction()))
			intent = new Intent(MESSAGE_RECEIVED_ACTION).putExtra(KEY_MESSAGE, intent.getStringExtra(JPushInterface.EXTRA_MESSAGE))
					.putExtra(KEY_EXTRAS, intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
		if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
			String messge = intent.getStringExtra(KEY_MESSAGE);
			String extras = intent.getStringExtra(KEY_EXTRAS);
			// 判断消息的类型，如果order_id返利（但是ordersn还是要传的，不然可能报错），如果只有order_id就是来单
			try {
				// Extras that are not valid JSON throw JSONException here, and missing extras read as
				// empty JSON. No page opens, and only the text summary below is built.
				JSONObject extraJson = new JSONObject(extras != null ? extras : "{}");
				// 先判断order_id是否是空的
				if(!extraJson.isNull("order_id") && !extraJson.isNull("order_sn") && !extraJson.isNull("rebete_money")){
					String order_id = extraJson.getString("order_id");
					String order_sn = extraJson.getString("order_sn");
					String rebete_money = extraJson.getString("rebete_money");
					comeRebeteMoney(order_id,order_sn,rebete_money);
				}else if(!extraJson.isNull("order_id")){
					String order_id = extraJson.getString("order_id");
					comeOrder(order_id);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			StringBuilder showMsg = new StringBuilder();
			showMsg.append(KEY_MESSAGE + " : " + messge + "\n");
			if (!ExampleUtil.isEmpty(extras)) {
				showMsg.append(KEY_EXTRAS + " : " + extras + "\n");
			}
			setCostomMsg(showMsg.toString());
		}
	}

	private void setCostomMsg(String msg) {

	}

	// 当收到通知的时候开启声音和震动
	public static void startMPAndVibrator() {
		mVibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		// A ringtone still looping from an earlier message is released before mp is replaced.
		if (mp != null)
			mp.release();
		mp = new MediaPlayer();
		uri = RingtoneManager.getActualDefaultRingtoneUri(context,
				RingtoneManager.TYPE_NOTIFICATION);
		try {
			if (uri != null) {
				mp.setDataSource(context, uri);
				mp.prepare();
				// With looping on, the notification sound plays until mp is stopped or released;
				// within this class only the release at the top of the next call ends it.
				mp.setLooping(true);
				mp.start();
				Log.i("JPush", "声音"+ DateUtil.getTime("HH:mm:ss"));
			}
			if (mVibrator != null) {
				// Repeat index 0 loops the whole pattern (wait 100 ms, vibrate 10 ms, pause 100
				// ms, vibrate 1000 ms, then start over) until the vibrator is cancelled.
				long[] pattern = { 100, 10, 100, 1000 };
				mVibrator.vibrate(pattern, 0);
				Log.i("JPush", "震动"+ DateUtil.getTime("HH:mm:ss"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	// 来单的时候跳转到订单详情页面
	private void comeOrder(String order_id){
		intent = new Intent(context, ComeOrderActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("order_id", order_id);
		context.startActivity(intent);
		Log.i("JPush", "订单页面"+ DateUtil.getTime("HH:mm:ss"));
	}
	// 返利的时候弹出提示框
	private void comeRebeteMoney(String order_id,String order_sn,String rebete_money){
		startMPAndVibrator();
		intent = new Intent(context, RebeteMoneyActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("order_id", order_id);
		// order_sn travels under the key "order_detail" and the amount under Constants.BACK_MONEY,
		// so the rebate activity must read those keys.
		intent.putExtra(Constants.BACK_MONEY, rebete_money);
		intent.putExtra("order_detail", order_sn);
		context.startActivity(intent);
		Log.i("JPush", "返利页面"+ DateUtil.getTime("HH:mm:ss"));
	}
}

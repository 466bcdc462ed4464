/*
 * Lets the logged-in user pick gifts against a spending limit sent by the server, then submit an
 * exchange order with contact name, phone and address. onCreate builds the views and, when online,
 * calls getGoods. Its response sets exchangeLimit, writes the balance text, and bindData inflates
 * one row per gift. Each row's minus and plus buttons keep one entry per gift in the shared list,
 * which the submit button totals, checks against exchangeLimit and sends as JSON through
 * submitOrder. The contact and address pickers come back through onActivityResult to fill the
 * phone and address fields.
 */
package com.brinedor.activity.leftmenu;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.activity.custom.AddressActivity;
import com.brinedor.bean.Bean;
import com.brinedor.bean.LocInfo;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.DialogUtil;
import com.brinedor.util.FileUtil;
import com.brinedor.util.ImageUtil;
import com.brinedor.util.NetUtil;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 兑换界面
 */
@SuppressWarnings("deprecation")
public class ExchangeActivity extends Activity implements View.OnClickListener {

	private TextView tv_Exchange;
	private LinearLayout lvGoods;
	private ImageView ivContact;
	private ImageView ivPickAddr;
	private TextView tvAddr;
	private EditText tvUserName;
	private EditText tvPhone;
	/**
	 * Shared by both pickers: the address case only sets its target class on whatever intent is
	 * held at that moment.
	 */
	private Intent intent = new Intent();

	private String tel;
	private String contact;
	private String address;

	private LocInfo mLocInfo;

	private View progress;

	private static final int REQUEST_CONTACT = 101;
	private static final int MAP = 100;// 地图

	/**
	 * One params object is used by both getGoods and submitOrder, so the keys written by the first
	 * request are still present for the second unless they are put again.
	 */
	RequestParams params = new RequestParams();

	/**
	 * Holds the last parsed goods-list response.
	 */
	private GoodsInfo r;//原始

	/**
	 * Holds at most one entry per goods_id, built by the row buttons; an entry's number can be
	 * "0". The submit button sums these entries and serializes them.
	 */
	List<GoodsInfo.Data> list = new ArrayList<GoodsInfo.Data>();//打包
	/**
	 * Shared by every row; each click first reloads it from its own row's EditText, so no value
	 * carries over between rows.
	 */
	private int num;//购买的礼品数量相关

	private Dialog noNetWork;//无网对话框

	/**
	 * Set only by a successful goods response, so submitting is refused until that response
	 * arrives.
	 */
	private double exchangeLimit = 0;//限制兑换金额的上限

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exchange);

		// Must be read before fillView, which uses its addr to prefill the address field.
		mLocInfo = SharedPrefUtil.getLocInfo();

		fillView();

		// With no network only the dialog is shown and the goods list is never requested, so
		// exchangeLimit stays 0.
		if (!NetUtil.checkNet(getApplicationContext())) {
			noNetWork = DialogUtil.noNetWork(this, onclick_listener);
		} else {
			getGoods();//请求网络数据
		}
	}

	private void fillView() {

		progress = findViewById(R.id.progress);//小菊花

		Button btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);

		((TextView) findViewById(R.id.tvTitle)).setText("兑  换");

		tv_Exchange = (TextView) findViewById(R.id.tv_Exchange);

		lvGoods = (LinearLayout) findViewById(R.id.lvGoods);

		ivContact = (ImageView) findViewById(R.id.ivContact);
		ivContact.setOnClickListener(this);

		ivPickAddr = (ImageView) findViewById(R.id.ivPickAddr);
		ivPickAddr.setOnClickListener(this);

		tvUserName = (EditText) findViewById(R.id.tvUserName);

		tvAddr = (TextView) findViewById(R.id.tvAddr);
		if (!StringUtil.isBlank(mLocInfo.addr)) {
			tvAddr.setText(mLocInfo.addr);
		}

		tvPhone = (EditText) findViewById(R.id.tvPhone);
		if (SharedPrefUtil.checkLogin()) {
			// Prefills the phone field with the logged-in user's own number; the contact picker
			// can overwrite it.
			tvPhone.setText(SharedPrefUtil.getLoginBean().tel);
		}

		Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivContact:// 联系人
			// A new intent, since an address pick leaves its screen named in the old one.
			intent = new Intent(Intent.ACTION_PICK);
			intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
			startActivityForResult(intent, REQUEST_CONTACT);
			break;

		case R.id.ivPickAddr:// 选择地址

			intent.setClass(getApplicationContext(), AddressActivity.class);
			startActivityForResult(intent, MAP);

			break;
		case R.id.btnSubmit:// 提交订单
			tel = tvPhone.getText().toString().trim();
			contact = tvUserName.getText().toString().trim();
			address = tvAddr.getText().toString().trim();

			// Each entry adds number times price: entries ("2", "10.5") and ("1", "3") give 2*10.5
			// + 1*3 = 24.0.
			double totalPrice = 0;
			if (list != null && list.size() > 0) {
				for (GoodsInfo.Data info : list) {
					totalPrice += Integer.parseInt(info.number)
							* Double.parseDouble(info.price);
				}
			}

			// Checks run in order: no limit, nothing chosen, over the limit. With a limit of 20
			// and a total of 24.0, the third check rejects the order.
			if (exchangeLimit <= 0) {
				Tools.toast(this, "您还没有可兑换的礼品卡!");
				return;
			}

			if (totalPrice <= 0) {
				Tools.toast(this, "请选择兑换商品!");
				return;
			}

			if (totalPrice > exchangeLimit) {
				Tools.toast(this, "兑换商品不能超过" + exchangeLimit + "元");
				return;
			}

			// Contains only goods_id, number and price for each entry, because bindData fills just
			// those fields.
			String goods = JSON.toJSON(list).toString();

			if (StringUtil.isBlank(tel)) {
				Tools.toast(getApplicationContext(), "请输入联系电话！");
				return;
			}

			// Network is checked again at submit time, because it may have dropped since onCreate.
			if (!NetUtil.checkNet(getApplicationContext())) {
				noNetWork = DialogUtil.noNetWork(this, onclick_listener);
			} else {
				submitOrder(goods);
			}

			break;
		case R.id.btnLeft://返回按钮
			finish();
			break;
		default:
			break;
		}

	}

	/**
	 * Posts user_id and city_id. The progress view is hidden only inside bindData, so it stays
	 * visible after a failed request or a response that is not ok.
	 */
	private void getGoods() {
		String url = "Goods/Api/goods_list";

		params.put("user_id", SharedPrefUtil.getLoginBean().user_id);
		params.put("city_id", SharedPrefUtil.getCityId());
		YueDriverHelper.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String s) {
				r = JSON.parseObject(s, GoodsInfo.class);
				if (r.ok()) {

					// A blank price becomes "0", so parseDouble does not throw and the limit stays
					// 0.
					if (StringUtil.isBlank(r.price)) {
						r.price = "0";
					}

					exchangeLimit = Double.parseDouble(r.price);

					// Highlights the balance (money) and the exchangeable limit (price) in the
					// same colour.
					tv_Exchange.setText(Html
							.fromHtml("您有<font color=#4BC2D6>"
									+ r.money
									+ "</font>元，可兑换最多<font color=#4BC2D6>"
									+ r.price + "</font>元的礼品卡"));

					bindData(r.data);

				} else {
					Tools.toast(ExchangeActivity.this, r.msg);
				}

			}

			@Override
			public void onFailure(Throwable throwable, String error) {
				Tools.toastFailure(ExchangeActivity.this);
			}
		});
	}

	/**
	 * On an ok reply, shows a success dialog whose cancel icon only dismisses it; the activity
	 * stays open and the list is kept.
	 */
	private void submitOrder(String goods) {
		String url = "Goods/Api/exchange_goods";

		params.put("user_id", SharedPrefUtil.getLoginBean().user_id);
		params.put("contact", contact);
		params.put("tel", tel);
		params.put("address", address);
		params.put("goods", goods);
		params.put("city_id", SharedPrefUtil.getCityId());

		YueDriverHelper.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String s) {
				final Bean.Common r = JSON
						.parseObject(s, Bean.Common.class);
				if (r.ok()) {
					final Dialog dialog = DialogUtil.exchangeGoodsSuccess(ExchangeActivity.this);

					ImageView iv_cancel = (ImageView) dialog.findViewById(R.id.iv_cancel);
					iv_cancel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
						}
					});

				} else {
					Tools.toast(ExchangeActivity.this, r.msg);
				}

			}

			@Override
			public void onFailure(Throwable throwable, String error) {
				Tools.toastFailure(ExchangeActivity.this);
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled pickers and results without data are ignored.
		if (RESULT_OK == resultCode && data != null) {

			Cursor cursor;
			ContentResolver contentResolver;

			switch (requestCode) {
			case REQUEST_CONTACT:// 联系人

				try {
					// FileUtil.getContactInfo reads the picked contact's number through this
					// cursor. Any exception is printed and leaves the phone field unchanged.
					cursor = this.managedQuery(data.getData(), null, null, null,
							null);
					contentResolver = getContentResolver();

					String contactNumber = FileUtil.getContactInfo(data, cursor,
							contentResolver);

					tvPhone.setText(contactNumber);

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case MAP:// 位置

				Bundle bundle = data.getExtras();

				// AddressActivity returns the city and the address separately; the field shows
				// them joined with no separator.
				String city = bundle.getString("city");
				String address = bundle.getString("addr");

				// The picker sends coordinates as integer microdegrees, so 39916527 / 1E6 gives
				// 39.916527.
				double lat = bundle.getInt("latE6") / 1E6;
				double lon = bundle.getInt("lonE6") / 1E6;

				tvAddr.setText(city + address);

				break;
			default:
				break;
			}
		}
	}

	/**
	 * Mapped by fastjson from the goods-list response; ok() is true only when status is exactly
	 * "1".
	 */
	public static class GoodsInfo {

		public List<Data> data;

		public String status;
		public String money;
		public String msg;
		public String price;

		public boolean ok() {
			return status.equals("1");
		}

		/**
		 * Used two ways: as a gift from the server, where number is the remaining stock, and as an
		 * order entry, where number is the chosen count.
		 */
		public static class Data implements Serializable{
			public String goods_id;
			public String goods_name;
			public String number;
			public String price;
			public String goods_image;
		}

	}

	/**
	 * 绑定礼品数据
	 */
	private void bindData(final List<GoodsInfo.Data> data) {

		// Each row gets its own info object, which every click on that row reuses. The old entry
		// for the same goods_id is removed before info is added again, so the list never holds
		// duplicates.
		for (int i = 0; i < data.size(); i++) {
			final GoodsInfo.Data good = data.get(i);

			final GoodsInfo.Data info = new GoodsInfo.Data();
			// 添加布局view
			View convertView = LayoutInflater.from(this).inflate(
					R.layout.goods_item, null);

			TextView goods_name = (TextView) convertView
					.findViewById(R.id.goods_name);

			final EditText tvGoodsNum = (EditText) convertView
					.findViewById(R.id.tvGoodsNum);

			ImageView goods_image = (ImageView) convertView
					.findViewById(R.id.goods_image);

			ImageButton ivCut = (ImageButton) convertView
					.findViewById(R.id.ivCut);

			ImageButton ivAdd = (ImageButton) convertView
					.findViewById(R.id.ivAdd);

			ivCut.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// 获取EditText的值，清空时为0
					num = Integer.parseInt("0" + tvGoodsNum.getText().toString()
							.trim());
					if (num > 0) {
						num--;
						tvGoodsNum.setText(String.valueOf(num));
					} else {
						Tools.toast(getApplicationContext(),
								"不能少于0");
					}

					// The entry is replaced even when the count did not change, for example when
					// minus is pressed at 0.
					if (list != null) {
						for (int i = 0; i < list.size(); i++) {
							if (list.get(i).goods_id.equals(good.goods_id)) {
								list.remove(i);
								break;
							}
						}

						info.goods_id = good.goods_id;
						info.number = String.valueOf(num);
						info.price = good.price;
						list.add(info);
					}
				}
			});
			ivAdd.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// 获取EditText的值，清空时为0
					num = Integer.parseInt("0" + tvGoodsNum.getText().toString()
							.trim());
					// The upper bound is the gift's remaining stock: with stock "3" and a count of
					// 3, plus shows the toast and the count stays 3.
					if (num < Integer.parseInt(good.number)) {
						num++;
						tvGoodsNum.setText(String.valueOf(num));
					} else {
						Tools.toast(getApplicationContext(),
								"不能超过礼品剩余的最大数量！");
					}

					if (list != null) {
						for (int i = 0; i < list.size(); i++) {
							if (list.get(i).goods_id.equals(good.goods_id)) {
								list.remove(i);
								break;
							}
						}

						info.goods_id = good.goods_id;
						info.number = String.valueOf(num);
						info.price = good.price;
						list.add(info);
					}

				}
			});

			if (!StringUtil.isBlank(good.goods_image)) {
				ImageUtil.loadNetImg(good.goods_image, goods_image);
			}

			goods_name.setText(good.goods_name);

			// 添加到父View
			lvGoods.addView(convertView);

		}
		// Hides the loading indicator once all rows are in place; an empty data list hides it
		// straight away.
		progress.setVisibility(View.GONE);
	}

	protected static final int SCAN_LODING = 0;

	/**
	 * Listener for the no-network dialog: both the close and reconnect buttons only dismiss it.
	 */
	private View.OnClickListener onclick_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_cancel:// 关闭

				noNetWork.dismiss();
				break;
			case R.id.btnRelink:// 重新连接
				noNetWork.dismiss();

				break;

			default:
				break;
			}
		}
	};
}

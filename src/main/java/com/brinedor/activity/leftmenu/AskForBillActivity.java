/*
 * Lets a logged-in user pick finished orders and ask for an invoice on them. Tapping the
 * order-number field fetches the user's orders. The reply opens a dialog whose rows and select-all
 * box fill selectedOrders, which maps each order number to its price. The handler turns those
 * changes into totalMoney and the total label. Submit needs at least one order and a total of 500
 * or more before it shows a confirmation dialog. Confirming sends the order numbers as a JSON
 * array with the form fields, and a successful reply closes the screen.
 */
package com.brinedor.activity.leftmenu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.bean.Bean;
import com.brinedor.bean.UserBean;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.DialogUtil;
import com.brinedor.util.ProDialog;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.brinedor.view.LimitHeightListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AskForBillActivity extends Activity implements OnClickListener {
	private TextView know;
	private EditText etTitle, etName, etTel, etAddr;
	/**
	 * Both requests put their keys into this one shared params object, so a key put for one
	 * request is still there when the next request is sent.
	 */
	RequestParams params = new RequestParams();
	private Dialog proDialog, dialog,sure_dialog;
	/**
	 * Holds the last total the handler worked out, rounded to cents; onClick compares it with 500
	 * before submit.
	 */
	private double totalMoney = 0;
	private SimpleDateFormat formatter;
	private String datestr;
	private UserBean.data loginBean;
	private List<String> orderList = new ArrayList<String>();
	private boolean isSub = true;
	/**
	 * Gates the select-all listener; message 6 clears it so its own untick of the box is ignored.
	 */
	private boolean isSelectAble = true;
	/**
	 * While true, each row that binds shows as ticked and resets the total to r.price.
	 */
	private boolean isSelectAll = false;
	/**
	 * Keyed by order_sn, so putting the same order twice still counts it once; values are the
	 * price strings from the server.
	 */
	private Map<String, String> selectedOrders = new HashMap<String, String>();
	private CheckBox ckOrderNum = null;
	private TextView tvTotalMomey;
	private OrderNumAdapter adapter;

	/**
	 * The handler is created on the main thread, so network callbacks and list binding reach the
	 * views through these codes. Code 1 sums selectedOrders, 2 means all selected, 3 means none selected, 4
	 * and 5 show and hide the loading dialog, and 6 unticks select-all.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			if (msg.what == 1) {
				isSelectAble = true;
				int len = selectedOrders.size();
				totalMoney = 0;
				Iterator iter = selectedOrders.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					String key = (String) entry.getKey();
					String val = (String) entry.getValue();
					// A price that is not a number makes parseDouble throw here.
					totalMoney += Double.parseDouble(val);
				}
				// Rounding to cents hides float noise: "0.1" plus "0.2" sums to
				// 0.30000000000000004, times 100 rounds to 30, giving 0.3; "120.5" plus "380.25"
				// gives 500.75, which passes the 500 check.
				totalMoney = Math.round(totalMoney * 100) / 100.0;
				if (totalMoney >= 500) {
					tvTotalMomey.setText("总计：" + totalMoney + "元");
				} else {
					tvTotalMomey.setText("总计：" + totalMoney + "元，未达到开票要求");
				}
			}if (msg.what == 2) {//全部选中
				
				isSelectAble = true;
				// The select-all total comes from the server's price field.
				totalMoney = Double.parseDouble(r.price);
				if (totalMoney >= 500) {
					tvTotalMomey.setText("总计：" + totalMoney + "元");
				} else {
					tvTotalMomey.setText("总计：" + totalMoney + "元，未达到开票要求");
				}
			}else if(msg.what==3){//全部不选中
				isSelectAble = true;
				totalMoney = 0;
				tvTotalMomey.setText("总计：" + totalMoney + "元，未达到开票要求");
				
			}else if (msg.what == 4) {
				// Exceptions from showing or dismissing the loading dialog are caught and dropped,
				// so a dialog call never ends message handling.
				try {
					proDialog.show();
				} catch (Exception e) {
				}
			} else if (msg.what == 5) {
				try {
					proDialog.dismiss();
				} catch (Exception e) {
				}
			}else if(msg.what==6){
				// The flag goes false before unticking so the select-all listener ignores this
				// change. The other rows stay ticked, and the next message 1 or a tap on the box
				// sets it true again. Select-all itself ends, so rebound rows keep their own state.
				isSelectAble=false;
				isSelectAll=false;
				if(ckOrderNum.isChecked()){
					ckOrderNum.setChecked(false);
				}
					
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ask_for_bill);

		formatter = new SimpleDateFormat("yyyy年MM月dd日");
		Date curDate = new Date(System.currentTimeMillis());
		// The date is worked out once when the screen is created and is reused as the invoice date
		// in every confirmation dialog.
		datestr = formatter.format(curDate);
		proDialog = ProDialog.getLoadingDialog(this);
		loginBean = SharedPrefUtil.getLoginBean();

		findView();
	}

	private void findView() {
		Button btnLeft = (Button) findViewById(R.id.btnLeft);
		know = (TextView) findViewById(R.id.bill_need_know);
		know.setText("1.发票总金额需超过500元才可申请。\n2.有车代驾因采用元支付暂不提供发票。\n3.返利部分不提供发票");
		btnLeft.setOnClickListener(this);

		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("申请发票");

		etTitle = (EditText) findViewById(R.id.etTitle);
		TextView tvOrderNum = (TextView) findViewById(R.id.tvOrderNum);
		etName = (EditText) findViewById(R.id.etName);
		etTel = (EditText) findViewById(R.id.etTel);
		etAddr = (EditText) findViewById(R.id.etAddr);
		Button btnSubmit = (Button) findViewById(R.id.btnSubmit);

		tvOrderNum.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The dialog's OK button also has the btnSubmit id and uses this listener, so both submit
		// buttons run the same case.
		switch (v.getId()) {
		case R.id.btnSubmit:
			// rebuild the selected order list from the current selection
			orderList.clear();
			// The keys of selectedOrders are the selected order numbers, and their order follows HashMap
			// iteration, not the list.
			Iterator<Map.Entry<String, String>> iter = selectedOrders.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				String key = entry.getKey();
				orderList.add(key);				
			}
			// Fields are only trimmed; this case checks nothing but the selection and the total.
			final String title = etTitle.getText().toString().trim();
			final String name = etName.getText().toString().trim();
			final String tel = etTel.getText().toString().trim();
			final String addr = etAddr.getText().toString().trim();
			if(orderList.size() == 0) {
				Tools.toast(getApplicationContext(), "您没有选择任何订单");
				break;
			}
			// The total checked is whatever the handler last stored, so a selection worth 499.99
			// shows the toast and no confirmation dialog opens.
			if (totalMoney < 500) {
				Tools.toast(this, "总计：" + totalMoney + "元，未达到开票要求");
				isSub = false;
			} else {
				isSub = true;
			}
			if (isSub) {
				sureDialog(title, name, tel, addr);
			}
			break;
		case R.id.tvOrderNum:
			getOrderNum();
			break;
		case R.id.btnLeft:
			finish();
			break;
		case R.id.ivCancel:
			// ivCancel only exists inside the order dialog, so dialog has been assigned by
			// getOrderList before this case can run.
			dialog.dismiss();
			break;

		default:
			break;
		}
	}
	private void sureDialog(final String title, final String name, final String tel, final String addr) {
		sure_dialog = DialogUtil.billSureDaialog(AskForBillActivity.this);
		TextView bill_title = (TextView) sure_dialog.findViewById(R.id.bill_title);
		TextView bill_num = (TextView) sure_dialog.findViewById(R.id.bill_num);
		TextView bill_content = (TextView) sure_dialog.findViewById(R.id.bill_content);
		TextView bill_date = (TextView) sure_dialog.findViewById(R.id.bill_date);
		ImageView bill_dialog_cancel = (ImageView) sure_dialog.findViewById(R.id.bill_dialog_cancel);
		
		bill_title.setText("抬头  : "+title);
		String num=String.valueOf(totalMoney);
		// String.valueOf of a double is never blank, so the amount always reads as the number
		// followed by 元.
		bill_num.setText("金额  : "+((!StringUtil.isBlank(num))?num+"元":"0 元"));
		bill_content.setText("发票内容  : " );
		bill_date.setText("开票日期  : "+datestr );
		Button bill_sure_exit = (Button) sure_dialog.findViewById(R.id.bill_sure_exit);
		Button bill_cancel_exit = (Button) sure_dialog.findViewById(R.id.bill_cancel_exit);
		bill_sure_exit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// fastjson turns the list of order numbers into a JSON array string, such as
				// ["sn1","sn2"], which is sent as the order parameter.
				String order = JSON.toJSON(orderList).toString();
				applyInvoice(title, name, tel, addr, order);
				// The confirmation closes right after the request starts, and the loading dialog
				// takes over until the reply comes.
				sure_dialog.dismiss();
			}
		});
		bill_cancel_exit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				sure_dialog.dismiss();
			}
		});	
		bill_dialog_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				sure_dialog.dismiss();
			}
		});	
		
		
	}

	/**
	 * 获取已完成的订单号
	 */
	private OrderNum r;

	/**
	 * Shows the loading dialog, posts the user id, and on a reply hides the dialog before parsing
	 * it.
	 */
	private void getOrderNum() {
		params.put("user_id", SharedPrefUtil.getLoginBean().user_id);

		handler.sendMessage(handler.obtainMessage(4));
		YueDriverHelper.post("User/Api/get_order_sn", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String json) {
						handler.sendMessage(handler.obtainMessage(5));
						
						// The parsed reply is kept in r, because select-all reads r.data and
						// message 2 reads r.price later.
						r = JSON.parseObject(json, OrderNum.class);
						if (r.ok()) {
							getOrderList(r.data);// 显示列表
							// getOrderList has just set tvTotalMomey and reset totalMoney to 0, so
							// this line runs safely after it and shows 0.0 as below the limit.
							tvTotalMomey.setText("总计：" + totalMoney + "元，未达到开票要求");
						} else {
							// Any status other than "1" is shown as having no finished orders.
							Tools.toast(AskForBillActivity.this, "暂无已完成订单!");
						}
					}

					@Override
					public void onFailure(Throwable arg0, String arg1) {
						handler.sendMessage(handler.obtainMessage(5));
						Tools.toastFailure(AskForBillActivity.this);
					}
				});
	}

	/**
	 * 申请发票
	 */
	
	private void applyInvoice(String title, String name, String tel,
			String addr, String order) {
		
		params.put("user_id", SharedPrefUtil.getLoginBean().user_id);
		params.put("title", title);
		params.put("name", name);
		params.put("tel", tel);
		params.put("address", addr);
		params.put("order", order);
		params.put("city_id",SharedPrefUtil.getCityId());
		// Success and failure both send message 5, so the loading dialog is hidden on every reply.
		handler.sendMessage(handler.obtainMessage(4));
		YueDriverHelper.post("User/Api/apply_invoice", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String json) {
						handler.sendMessage(handler.obtainMessage(5));
						Bean.Common r = JSON.parseObject(json, Bean.Common.class);
						// On success the server's message is shown and the screen closes;
						// otherwise the message is shown and the form stays open for another try.
						if (r.ok()) {
							Tools.toast(AskForBillActivity.this, r.msg);
							finish();
						} else {							
							Tools.toast(AskForBillActivity.this, r.msg);
						}
					}

					@Override
					public void onFailure(Throwable arg0, String arg1) {
						handler.sendMessage(handler.obtainMessage(5));
						Tools.toastFailure(AskForBillActivity.this);
					}
				});
	}

	
	/**
	 * Each call builds a new dialog, adapter and total label and reassigns the fields, so the
	 * handler and listeners always work on the newest list.
	 */
	public void getOrderList(List<OrderNum.Data> data) {

		dialog = DialogUtil.getOrderNumList(this);
		ckOrderNum = (CheckBox) dialog.findViewById(R.id.ckOrderId);
		// The box is reset before its listener is attached, so this call triggers no callback.
		// The selection of an earlier list is dropped with it.
		ckOrderNum.setChecked(false);
		isSelectAll = false;
		selectedOrders.clear();
		totalMoney = 0;
		ckOrderNum
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						// Changes made while isSelectAble is false come from message 6 and must
						// not change the select-all state of the rows.
						// Every order of the list goes into or out of selectedOrders, not only the rows bound so
						// far, since the rows show selectedOrders when they bind.
						if(isSelectAble){
						if (!isChecked) {
							isSelectAll = false;
							selectedOrders.clear();
							adapter.notifyDataSetChanged();
						} else {
							isSelectAll = true;
							// r.data is the same list that was passed in as data from getOrderNum,
							// so select-all covers exactly the rows in this adapter.
							for (OrderNum.Data order : r.data) {
								selectedOrders.put(order.order_sn, order.total_price);
							}
							adapter.notifyDataSetChanged();
						}
					}
					}
				});
		// A tap by the user turns the select-all listener back on after message 6 has turned it
		// off.
		ckOrderNum.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(!isSelectAble){
					isSelectAble=true;
				}
				
			}
		});
		Button btnOk = (Button) dialog.findViewById(R.id.btnSubmit);
		btnOk.setOnClickListener(this);
		ImageView ivCancel = (ImageView) dialog.findViewById(R.id.ivCancel);
		ivCancel.setOnClickListener(this);
		LimitHeightListView lvOrderNum = (LimitHeightListView) dialog
				.findViewById(R.id.lvOrderNum);
		lvOrderNum.setListViewHeight(300);
		adapter = new OrderNumAdapter(getApplicationContext(), data);
		lvOrderNum.setAdapter(adapter);
		// Handler codes 1 to 3 write to this label, and because they are queued messages they run
		// only after this assignment, even when rows bind early.
		tvTotalMomey = (TextView) dialog.findViewById(R.id.tvTotalMomey);
	}

	public static class OrderNum {

		public boolean ok() {
			// A reply without a status field makes this throw instead of returning false.
			return status.equals("1");
		}

		public String msg;
		public String status;
		public String price;
		public List<Data> data;

		public static class Data implements Serializable {
			public String order_sn;
			public String total_price;
			public boolean isSelected = false;
		}

	}

	/**
	 * Shows one row per order, each with a check box, the order number and its price; the boxes
	 * read and write selectedOrders.
	 */
	private class OrderNumAdapter extends BaseAdapter {

		private Context mContext;
		private List<OrderNum.Data> orderNums;

		public OrderNumAdapter(Context mContext, List<OrderNum.Data> orderNums) {
			super();
			this.mContext = mContext;
			this.orderNums = orderNums;
		}

		@Override
		public int getCount() {
			return orderNums.size();
		}

		@Override
		public Object getItem(int position) {
			return orderNums.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// The row's order is captured as final so its check listener updates this exact order.
			final OrderNum.Data order = orderNums.get(position);
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.order_num_item, null);
				viewHolder.checkbox = (CheckBox) convertView
						.findViewById(R.id.checkbox);
				viewHolder.tvNum = (TextView) convertView
						.findViewById(R.id.tvNum);
				viewHolder.tvTotalMoney = (TextView) convertView
						.findViewById(R.id.tvTotalMoney);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// The listener is replaced before the setChecked calls below, so any state change they
			// cause updates selectedOrders for this row's order rather than the row the recycled view last
			// showed. Keys are order_sn, so the same order never counts twice.
			viewHolder.checkbox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton arg0,
								boolean isChecked) {
							// Removing first and putting again only when ticked keeps one entry
							// per order_sn, whichever way the box changes.
							if (selectedOrders.containsKey(order.order_sn)) {
								selectedOrders.remove(order.order_sn);
							}
							if (isChecked) {
								selectedOrders.put(order.order_sn, order.total_price);
								
							}else{
								// Unticking one row ends select-all. For example, with three
								// orders all selected, unticking one removes it, then message 6
								// clears the header box and message 1 sums the other two. The two
								// messages are handled in the order they are sent.
								handler.sendMessage(handler
										.obtainMessage(6));
							}
							
							handler.sendMessage(handler.obtainMessage(1));
						}
					});
			
			// With select-all every order is in selectedOrders and the total is r.price. Otherwise the box
			// shows whether this row's order is in selectedOrders, and a change it makes sums selectedOrders again.
			if (isSelectAll) {
				viewHolder.checkbox.setChecked(true);
				// When setChecked changes the box, its listener has already queued message 1.
				// Message 2 is queued after it, so r.price is the total that remains.
				handler.sendMessage(handler.obtainMessage(2));
			} else {
				// If a recycled ticked box is set to false here, its listener sends messages 6 and
				// 1, which only clear select-all and add up the totals again.
				viewHolder.checkbox.setChecked(selectedOrders.containsKey(order.order_sn));
			}
			
			
			viewHolder.tvNum.setText(order.order_sn);
			viewHolder.tvTotalMoney.setText(order.total_price);
			return convertView;
		}

		class ViewHolder {
			private CheckBox checkbox;
			private TextView tvNum;
			private TextView tvTotalMoney;
		}
	}
}

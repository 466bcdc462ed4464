/*
 * Lets a driver close an order by entering mileage, amount paid, contact and remarks, then posts
 * them to the server. onCreate reads the order fields from the launching Intent and stops the
 * location service. It then binds views in fillView, and fillData adapts the two start/end fields
 * to the order type. The finish button checks the input and calls submit. A successful reply shows
 * a completion dialog and sends a rebate request, and either dialog button restarts the location
 * service and opens the order detail page. is_invoice is shared state that the radio group sets
 * and submit sends.
 */
package com.brinedor.activity.driver;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.YueDriverApplication;
import com.brinedor.bean.Bean.Common;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.service.LocationService;
import com.brinedor.util.DateUtil;
import com.brinedor.util.DialogUtil;
import com.brinedor.util.NetUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.brinedor.view.AlwaysMarqueeEditText;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class ChargeActivity2 extends Activity implements OnClickListener, OnCheckedChangeListener {

  protected static final String TAG = "ChargeActivity2";

  private TextView tvMemberType, tvMemberMoney, tvShopMoney, order_num, tvStart, tvEnd, tvOverText;
  private EditText etUserName, etMileage, etRealPay, etRemark;
  private AlwaysMarqueeEditText etStart, etEnd;
  private Button btnOver;
  private LinearLayout ll_order_sn, ll_user_name;
  private LinearLayout llbill;
  /**
   * Copied from Intent extras in onCreate, so any of them is null when its extra is absent;
   * order_type is dereferenced with equals in fillData and onClick, so it must always be supplied.
   */
  private String order_sn, order_id, order_type, contacts, departure, destination, user_type, money, coupon_price,
      emileage, etotal_price;
  /**
   * Stays "0" unless the rbYes radio button is checked, and is sent unchanged with every
   * submission.
   */
  private String is_invoice = "0";// 0否，1是
  /**
   * Created on the first submission that passes validation and reused afterwards; both HTTP
   * callbacks dismiss it.
   */
  private ProgressDialog pd;
  private TextView tv_carshare_text;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.charge2);

    order_sn = getIntent().getStringExtra("order_sn");
    order_id = getIntent().getStringExtra("order_id");
    order_type = getIntent().getStringExtra("order_type");
    contacts = getIntent().getStringExtra("contacts");
    departure = getIntent().getStringExtra("departure");
    destination = getIntent().getStringExtra("destination");
    user_type = getIntent().getStringExtra("user_type");
    money = getIntent().getStringExtra("money");
    coupon_price = getIntent().getStringExtra("coupon_price");
    emileage = getIntent().getStringExtra("emileage");
    etotal_price = getIntent().getStringExtra("etotal_price");

    // 听单服务位置上报停止推送
    stopService(new Intent(getApplicationContext(), LocationService.class));

    // fillView must run first because fillData writes into the views that fillView looks up.
    fillView();
    fillData();

    ((YueDriverApplication) this.getApplicationContext()).addActivity(this);

  }

  private void fillView() {
    tvMemberType = (TextView) this.findViewById(R.id.tvMemberType);
    tvMemberMoney = (TextView) this.findViewById(R.id.tvMemberMoney);
    tvShopMoney = (TextView) this.findViewById(R.id.tvShopMoney);
    order_num = (TextView) this.findViewById(R.id.order_num);
    tvStart = (TextView) this.findViewById(R.id.tvStart);
    tvEnd = (TextView) this.findViewById(R.id.tvEnd);
    tvOverText = (TextView) this.findViewById(R.id.tvOverText);
    etUserName = (EditText) this.findViewById(R.id.etUserName);
    etStart = (AlwaysMarqueeEditText) this.findViewById(R.id.etStart);
    etEnd = (AlwaysMarqueeEditText) this.findViewById(R.id.etEnd);
    etRealPay = (EditText) this.findViewById(R.id.etRealPay);
    etMileage = (EditText) this.findViewById(R.id.etMileage);
    etRemark = (EditText) this.findViewById(R.id.etRemark);
    btnOver = (Button) this.findViewById(R.id.btnOver);
    btnOver.setOnClickListener(this);
    ll_order_sn = (LinearLayout) findViewById(R.id.ll_order_sn);
    ll_user_name = (LinearLayout) findViewById(R.id.ll_user_name);
    llbill = (LinearLayout) this.findViewById(R.id.llbill);
    tv_carshare_text = (TextView) this.findViewById(R.id.tv_carshare_text);

    RadioGroup rg = (RadioGroup) this.findViewById(R.id.rg);
    rg.setOnCheckedChangeListener(this);
  }

  private void fillData() {
    if (!StringUtil.isBlank(user_type)) {
      // Any non-blank value other than "1" is shown as VIP.
      tvMemberType.setText(user_type.equals("1") ? "用户类型：普通用户" : "用户类型：VIP用户");
    }
    // A null or blank balance is displayed as 0 rather than left empty.
    tvMemberMoney.setText(StringUtil.isBlank(money) ? "账户余额：0元" : "账户余额：" + money + "元");
    tvShopMoney.setText(StringUtil.isBlank(coupon_price) ? "优惠券余额：0元" : "优惠券余额：" + coupon_price + "元");
    order_num.setText(order_sn);
    etUserName.setText(contacts);

    // The order type decides what the two start/end fields hold: "3" addresses, "2" times chosen
    // with a picker, "4" read-only estimates. Any other type leaves the layout's defaults.
    if (order_type.equals("3")) {
      tvStart.setText("起始地址：");
      tvEnd.setText("最终地址：");
      etStart.setText(departure);
      etEnd.setText(destination);
    } else if (order_type.equals("2")) {
      tvStart.setText("开始时间：");
      tvEnd.setText("结束时间：");
      // For time-based orders the start defaults to now, while the end stays empty until the
      // driver picks it.
      String current_time = DateUtil.getTime("MM-dd HH:mm");
      etStart.setText(current_time);

      // 选择开始时间
      etStart.setOnTouchListener(new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
          switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
              View view = getLayoutInflater().inflate(R.layout.time_layout, null);
              DateUtil.showDateTimePicker(ChargeActivity2.this, view, etStart, 2, "", true);
              break;
            }
          }
          // Returning true consumes every touch, so the field's normal editing never runs. Each
          // ACTION_DOWN opens a fresh picker that writes its result back into etStart.
          return true;
        }
      });

      DateUtil.converDate("MM-dd HH:mm", 240);


      // 选择结束时间
      etEnd.setOnTouchListener(new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
          switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
              View view = getLayoutInflater().inflate(R.layout.time_layout, null);
              DateUtil.showDateTimePicker(ChargeActivity2.this, view, etEnd, 2, "", true);
              break;
            }
          }
          // Same pattern as the start field; the picker writes into etEnd.
          return true;
        }
      });
    } else if (order_type.equals("4")) {
      // 拼车
      tvStart.setText("预估悦点：");
      tvEnd.setText("预估公里：");
      etStart.setText(etotal_price);
      etEnd.setText(emileage);

      // After these calls the order number, user name and bill rows are hidden and the car-share
      // text ends up visible.
      ll_order_sn.setVisibility(View.GONE);
      ll_user_name.setVisibility(View.GONE);
      tv_carshare_text.setVisibility(View.GONE);
      llbill.setVisibility(View.GONE);
      tv_carshare_text.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Sends the finished order to the server; start_time and end_time are empty strings for orders
   * that are not time based.
   */
  private void submit(String contacts, String departure, String destination, String mileage, String total_price,
      String fail_remark, String start_time, String end_time) {
    RequestParams params = new RequestParams();
    params.put("order_id", order_id);
    params.put("contacts", contacts);
    params.put("departure", departure);
    params.put("destination", destination);
    params.put("mileage", mileage);
    params.put("total_price", total_price);
    params.put("fail_remark", fail_remark);
    params.put("is_invoice", is_invoice);
    params.put("start_time", start_time);
    params.put("end_time", end_time);

    YueDriverHelper.post("Driver_order/Api/other_order_check", params, new AsyncHttpResponseHandler() {
      @Override
      public void onSuccess(String res) {
        // Logs the raw reply after converting unicode escapes, before it is parsed.
        Log.e("TAG", "广告:= " + StringUtil.unicodeToUtf8(res));
        if (pd != null) {
          pd.dismiss();
        }
        // Assumes the reply is JSON in the Common shape; the server's msg is toasted on both the
        // ok and the error branch.
        Common data = JSON.parseObject(res, Common.class);
        if (data.ok()) {
          Tools.toast(getApplicationContext(), data.msg);
          showPaySuccess("本次代驾已经结束");
          // The rebate call goes out only after a successful submission, and its outcome does not
          // affect the dialog.
          rebate(order_id);
        } else {
          Tools.toast(getApplicationContext(), data.msg);
        }
      }

      @Override
      public void onFailure(Throwable error, String content) {
        if (pd != null) {
          pd.dismiss();
        }
        // A network or HTTP failure shows only the generic failure toast, so the driver can press
        // the button again.
        Tools.toastFailure(getApplicationContext());
      }
    });
  }

  /**
   * Posts the order id to the rebate endpoint; the success body is ignored and a failure is only
   * logged.
   */
  private void rebate(String orderId) {
    RequestParams params = new RequestParams();
    params.put("order_id", orderId);
    YueDriverHelper.post("Driver_order/Api/rebate", params, new AsyncHttpResponseHandler() {
      @Override
      public void onSuccess(String result) {
        super.onSuccess(result);
      }

      @Override
      public void onFailure(Throwable error, String content) {
        Log.d(TAG, "onFailure()" + content);
      }
    });
  }

  /**
   * Both dialog buttons lead to the same startPage, so the driver cannot stay on this screen after
   * a successful submission.
   */
  private void showPaySuccess(String msg) {
    Dialog alipayCode = DialogUtil.paySuccess(this);
    Button btnSubmit = (Button) alipayCode.findViewById(R.id.btnSubmit);
    Button btnCancel = (Button) alipayCode.findViewById(R.id.btnCancel);
    TextView tvtext = (TextView) alipayCode.findViewById(R.id.tvtext);
    tvtext.setText(msg);
    btnSubmit.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        startPage();
      }
    });
    btnCancel.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        startPage();
      }
    });

  }

  private void startPage() {
    // Restarts the location service that onCreate stopped, so position reporting resumes once the
    // order is closed.
    startService(new Intent(getApplicationContext(), LocationService.class));
    Intent intent = new Intent(this, OrderDetailActivity.class);
    // The detail screen receives the order id under the key "order_detail", not "order_id".
    intent.putExtra("order_detail", order_id);
    startActivity(intent);
    // Finishing removes this screen from the back stack, so the same order cannot be submitted
    // again by going back.
    finish();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btnOver: {
        String contacts = etUserName.getText().toString().trim();
        String departure = etStart.getText().toString().trim();
        String destination = etEnd.getText().toString().trim();
        String mileage = etMileage.getText().toString().trim();
        String total_price = etRealPay.getText().toString().trim();
        String fail_remark = etRemark.getText().toString().trim();

        // Only mileage and amount paid are required; contact and remark may be empty.
        if (!StringUtil.isBlank(mileage) && !StringUtil.isBlank(total_price)) {
          // Without a network connection no request is made and the progress dialog is never
          // shown.
          if (NetUtil.checkNet(getApplicationContext())) {
            if (pd == null) {
              pd = new ProgressDialog(this);
              pd.setMessage(getString(R.string.loading));
            }
            pd.show();
            // Type "3" fields hold the addresses, type "2" fields the picked times.
            boolean addr = order_type.equals("3"), time = order_type.equals("2");
            // For type "3" the edited fields replace the Intent addresses and both times are "".
            // For type "2" the Intent addresses are kept and the two picked times are sent. For
            // type "4" the fields only show estimates, so the Intent addresses are sent with empty
            // times.
            submit(contacts, addr ? departure : this.departure, addr ? destination : this.destination, mileage, total_price, fail_remark, time ? departure : "", time ? destination : "");
          } else {
            Tools.toastFailure(getApplicationContext());
          }
        } else {
          Tools.toast(getApplicationContext(), "请完善必填项!");
        }
      }
        break;

    }
  }

  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    // Any other checked id leaves is_invoice as it was.
    switch (checkedId) {
      case R.id.rbYes:
        is_invoice = "1";
        break;

      case R.id.rbNo:
        is_invoice = "0";
        break;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

}

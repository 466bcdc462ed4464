/*
 * Shows the driver's order in progress and lets the driver navigate, phone the customer, play a
 * voice note, cancel, or report arrival. onCreate reads the order id and addresses from the
 * launching intent, binds the views and posts a request for the order. A successful reply fills
 * the shared bean field, sets up the appointment and voice views, starts the map and location
 * client, and begins a one-second countdown run by the handler. Location fixes update the
 * own-position marker and the distance label, then post message 2 so the handler recentres the
 * map. The arrival task picks a charge screen by order type, and a receiver registered between
 * onStart and onStop reacts to cancellation broadcasts.
 */
package com.brinedor.activity.driver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.alibaba.fastjson.JSON;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfigeration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.gauss.recorder.SpeexPlayer;
import com.brinedor.R;
import com.brinedor.SystemException;
import com.brinedor.YueDriverApplication;
import com.brinedor.bean.ChargeBean;
import com.brinedor.bean.LocInfo;
import com.brinedor.bean.OrderBean;
import com.brinedor.db.DataBaseAdapter;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.DialogUtil;
import com.brinedor.util.FileUtil;
import com.brinedor.util.MapUtil;
import com.brinedor.util.NetUtil;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * 当前订单页面
 * 点击到达进入收费页面 ChargeActivity
 */
@SuppressLint("HandlerLeak")
public class OrderRunningActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private static final String TAG = "OrderRunningActivity";

    private YueDriverApplication application;
    private DataBaseAdapter dataBaseAdapter;
    private MapView mMapView;
    /**
     * Created in startBaiduMap and reused by the location listener for every fix; the listener
     * only touches it once mMapView, assigned in the same method, is non-null.
     */
    private MyLocationData.Builder builder;
    private LocationClient mLocClient;
    /**
     * Latest own position, written by the location listener just before it posts message 2, and
     * read by the handler to recentre the map.
     */
    private LatLng ll;
    private BaiduMap mBaiduMap;
    private BitmapDescriptor bdA_customer;

    private TextView tvTitle, tvAppointment, tvDelayMoney, tvTime, tvRemind, tv_distance;
    private Button btnArrive, btnNavigationStart, btnPhone, btnCancel, btnVoice;
    private LinearLayout llAppointTime;
    /**
     * Saved position read once in onCreate; its lat and lon strings are the origin for the
     * external navigation intents.
     */
    private LocInfo locInfo;
    /**
     * order_id, start, end and tip come from the launching intent's extras; surplus_time comes
     * from the order reply and seeds the countdown.
     */
    private String order_id, surplus_time, start, end, tip;
    /**
     * Parsed order reply; it stays null until LoadCurrentOrder succeeds, so the dial, voice,
     * arrival and distance code all depend on that request having completed.
     */
    private OrderBean bean;
    private TextView tvStart, tvEnd;
    private Dialog cancel_dialog;//取消dialog
    /**
     * Created lazily on the first cancel submit or arrival tap and then reused; each response
     * handler dismisses it if present.
     */
    private ProgressDialog pd;
    // 取消订单UI
    private TextView cancelReason;//取消订单 原因 下拉框
    private EditText etContent;
    private ArrayAdapter<String> adapter;//取消订单下拉列表
    private PopupWindow popupWindow;//取消订单弹出框
    /**
     * Fixed path on external storage where the voice remark is written before playback; every tap
     * on the voice button overwrites the same file.
     */
    String filePath;
    private Calendar mCalendar;
    File voiceFile;

    long startTime = 0;
    long pauseTime = 0;

    /**
     * Set by LoadArriveTask to whichever charge screen the order type selects.
     */
    public Intent intent;
    private Handler mHandler;

    // 播放录音
    private MediaPlayer mPlayer = null;
    SpeexPlayer splayer = null;
    String driver_delay_money = "0";
    /**
     * Cancel reasons shown in the dropdown; the chosen one is copied into cancelReason and becomes
     * the first part of the submitted cancel remark.
     */
    private String[] type = new String[]{"客户误打电话", "客户取消订单",
            "我有特殊情况，请派他人"};
    /**
     * Registered with the location client in startBaiduMap; it receives the fixes that drive the
     * marker, the distance text and the map centre.
     */
    public MyLocationListenner myListener = new MyLocationListenner();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before fillView, because findViewById only finds views in the
        // current content view.
        setContentView(R.layout.order_running);
        // 保持屏幕常亮
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Any exception during setup is printed and swallowed, leaving the activity with whatever
        // views were bound by then.
        try {
            order_id = getIntent().getStringExtra("order_id");
            application = YueDriverApplication.getInstance();
            dataBaseAdapter = application.getDbAdapter();
            // departure and destination must be read before fillView, which puts them in the
            // address labels; a missing extra shows as the text "null" through string
            // concatenation.
            tip = getIntent().getStringExtra("tip");
            start = getIntent().getStringExtra("departure");
            end = getIntent().getStringExtra("destination");
            locInfo = SharedPrefUtil.getLocInfo();
            fillView();
            // Only sends the request; the map, location client and countdown start later in its
            // success callback.
            LoadCurrentOrder(order_id);
            ((YueDriverApplication) getApplicationContext())
                    .addActivity(OrderRunningActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Binds the title, action buttons, countdown and distance labels and the address labels,
     * routing all button clicks to this activity's onClick.
     */
    private void fillView() {

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText("订单执行中");
        Button btnLeft = (Button) findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(this);

        btnArrive = (Button) findViewById(R.id.btnArrives);
        btnNavigationStart = (Button) findViewById(R.id.btnNavigationStart);
        btnPhone = (Button) findViewById(R.id.btnPhone);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnVoice = (Button) findViewById(R.id.btnVoice);
        btnVoice.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnArrive.setOnClickListener(this);
        btnNavigationStart.setOnClickListener(this);
        btnPhone.setOnClickListener(this);

        tvTime = (TextView) findViewById(R.id.tvTime);
        tvAppointment = (TextView) findViewById(R.id.tvAppointment);
        tvDelayMoney = (TextView) findViewById(R.id.tvDelayMoney);
        tvRemind = (TextView) findViewById(R.id.tvRemind);
        tv_distance = (TextView) findViewById(R.id.tv_distance);
        llAppointTime = (LinearLayout) findViewById(R.id.llAppointTime);

        tvStart = (TextView) findViewById(R.id.tvStart);
        tvEnd = (TextView) findViewById(R.id.tvEnd);
        tvStart.setText("客户起点：" + start);
        tvEnd.setText("客户终点：" + end);
    }

    /**
     * 百度地图展示
     */
    private void startBaiduMap() {
        // Called only from the order reply's success path, so location fixes arrive only after
        // bean is set, which the listener reads.
        mMapView = (MapView) findViewById(R.id.driver_map);
        mLocClient = new LocationClient(getApplicationContext());
        mBaiduMap = mMapView.getMap();
        // 显示我的位置
        MyLocationConfigeration.LocationMode mCurrentMode = MyLocationConfigeration.LocationMode.NORMAL;
        // Zoom level 17 keeps the view close around the driver's position.
        MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(17.0f);
        mBaiduMap.setMapStatus(msu);
        mBaiduMap.setMyLocationEnabled(true);
        bdA_customer = BitmapDescriptorFactory
                .fromResource(R.drawable.driver_location);

        BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory
                .fromResource(R.drawable.my_location);

        // NORMAL mode shows the own-position marker without moving the map; recentring is done
        // separately by handler message 2.
        mBaiduMap
                .setMyLocationConfigeration(new MyLocationConfigeration(
                        mCurrentMode, true, mCurrentMarker));
        mLocClient.registerLocationListener(myListener);

        // 隐藏缩放控件
        ZoomControls zoomControls = (ZoomControls) mMapView.getChildAt(2);
        zoomControls.hide();
        // 去掉logo
        mMapView.removeViewAt(1);
        mMapView.removeViewAt(2);

        builder = new MyLocationData.Builder();

        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        // A scan span of 0 asks the location client for a single fix rather than periodic updates.
        option.setScanSpan(0);
        mLocClient.setLocOption(option);
        // The guard keeps the client from being started a second time if it is already running.
        if (!mLocClient.isStarted()) {
            mLocClient.start();
        }

    }

    // 加载现在订单
    private void LoadCurrentOrder(String order_id) {

        params.put("order_id", order_id);
        // The callbacks run on the main thread, so they can touch views and the handler directly.
        YueDriverHelper.post("Driver_order/Api/driver_now_order", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String result) {

                        Log.i(TAG, "现在时间：result " + result);
                        if (pd != null) {
                            pd.dismiss();
                        }
                        // A status of "1" is the only success case; any other status shows the
                        // server's msg and leaves the map and countdown unstarted.
                        bean = JSON.parseObject(result, OrderBean.class);
                        if (bean.status.equals("1")) {
                            // Order matters: initData sets diff before the first countdown message
                            // is queued one second later, and startBaiduMap runs only once bean
                            // holds data.
                            initData(bean.data);
                            startBaiduMap();
                            Message message = handler.obtainMessage(1);
                            handler.sendMessageDelayed(message, 1000);
                        } else {
                            Tools.toast(getApplicationContext(), bean.msg);
                        }

                        super.onSuccess(result);
                    }

                    @Override
                    public void onFailure(Throwable throwable, String errorMsg) {
                        super.onFailure(throwable, errorMsg);
                        Tools.toastFailure(getApplicationContext());
                    }
                });
    }

    /**
     * Inside this method, bean is the OrderBean.Data parameter, which shadows the OrderBean field
     * of the same name.
     */
    private void initData(OrderBean.Data bean) {
        surplus_time = bean.surplus_time;
        // surplus_time is a whole number of seconds; a blank or non-numeric value throws here,
        // before the map is started or the countdown is queued.
        diff = Long.parseLong(surplus_time);

        if (!StringUtil.isBlank(bean.departur_x)
                && !StringUtil.isBlank(bean.departur_y)) {
            // departur_y is the latitude and departur_x the longitude, the same pairing the
            // location listener uses for the distance.
            LatLng geoPoint = new LatLng(Double.parseDouble(bean.departur_y),
                    Double.parseDouble(bean.departur_x));
        }

        // 订单类型为1或4时隐藏预约时间和提醒
        if (bean.order_type.equals("1") || bean.order_type.equals("4")) {
            llAppointTime.setVisibility(View.GONE);
            tvRemind.setVisibility(View.GONE);
        } else {
            llAppointTime.setVisibility(View.VISIBLE);
            tvRemind.setVisibility(View.VISIBLE);
            tvAppointment.setText("客户预约时间：" + bean.subscribe_time);
            tvRemind.setText("在客户没有特殊要求的情况下，" + bean.subscribe_time
                    + "才能选择开始执行，进入客户等候时间。");
        }

        // With no voice remark, the button stops responding to taps and keeps its pressed
        // background as a disabled look.
        if (StringUtil.isBlank(bean.remark)) {
            btnVoice.setClickable(false);
            btnVoice.setBackgroundResource(R.drawable.run_btn_press);
        }

    }

    // 剩余时间倒计时
    private long diff = 1;
    /**
     * Message 1 is the countdown tick and message 2 recentres the map on ll; both run on the main
     * thread.
     */
    final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Each tick decrements and then displays the value, then requeues itself. With
                    // diff 2, the ticks show 0分1秒, then 0分0秒, and the third tick finds 0, shows
                    // "0" and stops the chain.
                    if (diff > 0) {
                        diff--;
                        getTime();
                        Message message = handler.obtainMessage(1);
                        handler.sendMessageDelayed(message, 1000);
                    } else {
                        tvTime.setText("0");
                    }
                    break;
                case 2:
                    // ll is always assigned before message 2 is sent, so it is non-null here.
                    MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
                    if (mMapView != null) {
                        mBaiduMap.animateMapStatus(u);
                    }

                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    };

    private long minutes, seconds;

    private void getTime() {
        try {
            // seconds is the remainder after whole minutes: diff 125 gives 2 minutes and 5
            // seconds.
            minutes = diff / 60;
            seconds = diff - minutes * 60;
            tvTime.setText(minutes + "分" + seconds + "秒");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 判断是否存在某个应用
    private boolean isInstallByread(String packageName) {
        // Treats an app as installed when a directory named after its package exists under
        // /data/data.
        return new File("/data/data/" + packageName).exists();
    }

    /**
     * Request parameters shared by LoadCurrentOrder and LoadCancelOrder.
     */
    RequestParams params = new RequestParams();

    @Override
    public void onClick(View v) {

        // Handles clicks from the activity's buttons and also from the cancel dialog's submit,
        // close and reason views, which showOrderDialog routes to this listener.
        switch (v.getId()) {
            case R.id.btnSubmit:// 提交取消订单原因
                // The remark is the chosen reason, a space and the typed text, trimmed. A reason
                // with no typed text gives just the reason, and empty inputs give an empty string.
                String content = (cancelReason.getText() + " " + etContent.getText())
                        .trim();
                // 取消订单数据提交
                if (NetUtil.checkNet(this)) {
                    if (pd == null) {
                        pd = new ProgressDialog(this);
                        pd.setMessage(getString(R.string.loading));
                    }
                    pd.show();
                    // The driver id comes from the stored login bean, so this path needs a
                    // logged-in session.
                    LoadCancelOrder(order_id, SharedPrefUtil.getLoginBean().user_id, content);
                } else {
                    Toast.makeText(getApplicationContext(),
                            R.string.NoSignalException, Toast.LENGTH_LONG).show();

                }
                break;
            case R.id.btnCancel:
                showOrderDialog();
                break;
            case R.id.iv_cancel:
                // iv_cancel exists only inside the cancel dialog, so cancel_dialog is already
                // assigned when this runs.
                cancel_dialog.dismiss();
                break;
            case R.id.btnLeft:
                finish();
                break;
            case R.id.cancelReason:
                showSelectNumberDialog(type, cancelReason);
                break;
            case R.id.btnPhone: {
                // Reads the phone number null-safely, so a tap before the order loads does
                // nothing; ACTION_DIAL only opens the dialer with the number filled in.
                String phone = bean == null || bean.data == null ? null : bean.data.tel;
                if (!StringUtil.isBlank(phone)) {
                    Intent intentphone = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                    startActivity(intentphone);
                }
                break;
            }
            case R.id.btnVoice:
                try {
                    filePath = Environment
                            .getExternalStorageDirectory()
                            .getPath() + "/yue_driver.spx";
                    voiceFile = new File(filePath);
                    if (voiceFile != null) {
                        // FileUtil.encodedString2File writes the remark string into the file, and
                        // SpeexPlayer then plays it from that path.
                        FileUtil.encodedString2File(bean.data.remark, voiceFile);
                        System.out.println("filename===="
                                + filePath);
                        splayer = new SpeexPlayer(filePath);
                        // 播放录音
                        splayer.startPlay();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.btnArrives://到达按钮
                if (NetUtil.checkNet(this)) {
                    if (pd == null) {
                        pd = new ProgressDialog(this);
                        pd.setMessage(getString(R.string.loading));
                    }
                    pd.show();
                    // The arrival request runs on a background thread; its result decides which
                    // charge screen opens.
                    new LoadArriveTask().execute();//到达异步任务
                } else {
                    Toast.makeText(OrderRunningActivity.this,
                            R.string.NoSignalException,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.btnNavigationStart:
                //选择 百度地图 高德地图
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("选择本机地图");
                final String[] maps = new String[]{
                        "百度地图导航", "高德地图导航"};

                builder.setItems(maps, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // The origin comes from the saved locInfo, so non-numeric lat or lon
                        // strings throw here inside the dialog callback.
                        double loc1lat = Double.valueOf(locInfo.lat);
                        double loc1lon = Double.valueOf(locInfo.lon);

                        // The first entry is compared by reference with the same interned literal,
                        // so choosing index 0 takes this branch.
                        if (maps[which] == "百度地图导航") {
                            try {
                                // 判断百度客户端是否存在
                                if (isInstallByread("com.baidu.BaiduMap")) {
                                    Intent intent;
                                    // With a destination present, the route starts at the driver's
                                    // saved position, and the destination parameter carries the
                                    // customer's departure address, start.
                                    if (null != end) {
                                        // Intent.getIntent parses the intent: URI string; a
                                        // malformed string throws URISyntaxException, which is
                                        // caught below.
                                        intent = Intent.getIntent("intent://map/direction?origin=latlng:"
                                                + loc1lat
                                                + ","
                                                + loc1lon
                                                + "|name:" + "起点"
                                                + "&destination="
                                                + start
                                                + "&mode=driving&" +
                                                "coord_type=bd09ll&src=thirdapp.navi.joydrive.Joymoto#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
                                    } else {
                                        // Without a destination, the map app only places a marker
                                        // at the driver's position, and a toast says the customer
                                        // set no destination.
                                        intent = Intent.getIntent("intent://map/marker?location=" +
                                                loc1lat +
                                                "," +
                                                loc1lon +
                                                "&title=我的位置&content=出发点&src=thirdapp" +
                                                ".marker.joydrive.Joymoto#Intent;scheme" +
                                                "=bdapp;package" +
                                                "=com.baidu.BaiduMap;end");
                                        Toast.makeText(getApplicationContext(), "客户未设置目的地", Toast.LENGTH_SHORT).show();
                                    }
                                    startActivity(intent); // 启动调用
                                    Log.e("GasStation", "百度地图客户端已经安装");
                                } else {
                                    Toast.makeText(getApplicationContext(), "未安装百度地图客户端", Toast.LENGTH_SHORT).show();
                                    Log.e("GasStation", "没有安装百度地图客户端");
                                }
                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                            }
                        } else {

                            // Keyword navigation to the departure address; setPackage limits the
                            // intent to the app whose package is checked next.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("androidamap" + "://keywordNavi?sourceApplication=Joymoto&keyword=" + start + "&style=" + 0));
                            intent.setPackage("com.autonavi.minimap");
                            // 判断高德客户端是否存在
                            if (isInstallByread("com.autonavi.minimap")) {
                                startActivity(intent);
                                Log.e("GasStation", "高德地图客户端已经安装");
                            } else {
                                Toast.makeText(getApplicationContext(), "未安装高德地图客户端", Toast.LENGTH_SHORT).show();
                                Log.e("GasStation", "没有安装高德地图客户端");
                            }
                        }

                    }
                });

                builder.show();
                break;

            default:
                break;
        }

    }

    // 选择取消原因
    private void showSelectNumberDialog(String[] type, View view) {
        // Builds a dropdown list of the given reasons in a PopupWindow under the anchor view; this
        // activity's onItemClick handles the selection.
        ListView lv = new ListView(this);
        lv.setBackgroundResource(R.drawable.icon_spinner_listview_background);
        lv.setVerticalScrollBarEnabled(true);
        lv.setFadingEdgeLength(0);
        lv.setCacheColorHint(0);
        lv.setDividerHeight(0);
        lv.setDivider(null);
        lv.setOnItemClickListener(this);
        adapter = new ArrayAdapter<String>(this, R.layout.appoorder_item,
                type);
        lv.setAdapter(adapter);
        popupWindow = new PopupWindow(lv,
                view.getWidth() - 4, adapter.getCount() * 70 + 10);// 高度随选项个数变化
        // 设置点外在其它地方消失
        popupWindow.setOutsideTouchable(true);
        // The empty background drawable lets the popup close on outside touches.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.showAsDropDown(view, 2, -5);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // adapter and popupWindow are those created by the most recent showSelectNumberDialog,
        // whose ListView is the only one using this listener.
        String type = adapter.getItem(position);
        cancelReason.setText(type);
        popupWindow.dismiss();
    }

    //取消订单弹出框
    private void showOrderDialog() {

        // Every tap on the cancel button makes a new dialog and rebinds cancelReason, etContent
        // and cancel_dialog to it, so onClick always works on the latest dialog.
        cancel_dialog = DialogUtil.cancelOrder(this);
        cancelReason = (TextView) cancel_dialog.findViewById(R.id.cancelReason);
        etContent = (EditText) cancel_dialog.findViewById(R.id.etContent);
        cancelReason.setOnClickListener(this);
        Button btnSubmit = (Button) cancel_dialog.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(this);
        ImageView iv_cancel = (ImageView) cancel_dialog.findViewById(R.id.iv_cancel);
        iv_cancel.setOnClickListener(this);

    }


    /**
     * Only a reply whose ok() is true shows its message, closes the dialog and finishes the
     * activity; any other reply leaves the dialog open for another try.
     */
    private void LoadCancelOrder(String order_id, String driver_id, final String content) {
        params.put("order_id", order_id);
        params.put("driver_id", driver_id);
        params.put("cancel_remark", content);
        YueDriverHelper.post("Driver_order/Api/order_cancel", params, new
                AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String result) {
                        if (pd != null) {
                            pd.dismiss();
                        }
                        ChargeBean r = JSON.parseObject(result, ChargeBean.class);
                        if (r.ok()) {
                            Tools.toast(getApplicationContext(), r.msg);
                            cancel_dialog.dismiss();
                            finish();
                        }
                        super.onSuccess(result);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // 退出时销毁定位
        if (mLocClient != null)
            mLocClient.stop();
        super.onDestroy();
    }

    /**
     * 
     * @param time
     *            到达预约地点的时间
     */
    private void LoadDelayMoney(String time) {
        // Sends the arrival time as a GET request and only logs the reply; pd is dismissed on both
        // success and failure.
        RequestParams params = new RequestParams();
        params.put("time", time);
        YueDriverHelper.get("Driver/driverDelay", params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(String result) {
                        if (pd != null) {
                            pd.dismiss();
                        }
                        System.out.println("延迟扣费：" + result);

                        super.onSuccess(result);
                    }

                    @Override
                    public void onFailure(Throwable throwable, String errorMsg) {
                        if (pd != null) {
                            pd.dismiss();
                        }
                        Log.d("OrderRunningActivity", "onFailure()" + errorMsg);
                    }

                });
    }

    /**
     * 注册广播接收器
     */
    @Override
    protected void onStart() {
        // A new receiver is registered on every start and unregistered in onStop, so cancellation
        // broadcasts are handled only while the activity is visible.
        dataReceiver = new DataReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.leshifu.driver.activity.OrderRunningActivity");
        registerReceiver(dataReceiver, filter);//注册广播接收器
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 注销广播接收器
     */
    @Override
    protected void onStop() {
        unregisterReceiver(dataReceiver);// 注销广播接收器
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    DataReceiver dataReceiver;

    /**
     * 订单状态广播接收者，订单被取消时跳转到等待订单页面
     */
    public class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The status is read from the extra whose key is "0"; a value of "0" means the order
            // was cancelled. This activity then opens the waiting screen and is not finished.
            String data = intent.getStringExtra("0");
            Log.i("活动数据  ：data", data);
            if (data.equals("0")) {
                Toast.makeText(OrderRunningActivity.this, "您的订单已被取消", Toast.LENGTH_SHORT).show();
                Intent intent2 = new Intent(OrderRunningActivity.this,
                        WaitOrderActivity.class);
                startActivity(intent2);
            }
        }
    }

    /**
     * Background Async Task 到达按钮事件
     */
    class LoadArriveTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            // getDriverArrive runs off the main thread; a SystemException is swallowed and leaves
            // the result null, which onPostExecute reports with an empty toast.
            JSONObject object = null;
            try {
                object = new YueDriverHelper()
                        .getDriverArrive(order_id);
            } catch (SystemException e) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Runs on the main thread, so it can dismiss pd, show toasts and start the next
            // activity.
            super.onPostExecute(result);
            Log.i("OrderRunningActivity", "到达：" + result);
            if (pd != null) {
                pd.dismiss();
            }
            if (result != null) {
                String result_code;
                try {
                    // A status of "1" means arrival was accepted; any other status, "0" included,
                    // only shows the server's msg.
                    result_code = result.getString("status");
                    String msg = result.getString("msg");
                    if (result_code.equals("1")) {
                        Toast.makeText(OrderRunningActivity.this, msg,
                                Toast.LENGTH_LONG).show();
                        // A missing bean or type becomes an empty string, which falls through to
                        // the default ChargeActivity branch.
                        String order_type = bean == null || bean.data == null || bean.data.order_type == null ? "" : bean.data.order_type;
                        // 根据订单类型跳转到不同的计费页面
                        if (order_type.equals("4") || order_type.equals("5") || order_type
                                .equals("6") || order_type.equals("7") || order_type.equals("8")
                                || order_type.equals("9")) {
                            intent = new Intent(OrderRunningActivity.this,
                                    ChargeActivity3.class);
                            intent.putExtra("order_sn", bean.data.order_sn)
                                    .putExtra("order_id", bean.data.order_id)
                                    .putExtra("order_type", bean.data.order_type)
                                    .putExtra("contacts", bean.data.contacts)
                                    .putExtra("departure", bean.data.departure)
                                    .putExtra("destination",
                                            bean.data.destination)
                                    .putExtra("subscribe_time",
                                            bean.data.subscribe_time)
                                    .putExtra("end_time", bean.data.end_time)
                                    .putExtra("user_type", bean.data.user_type)
                                    .putExtra("money", bean.data.money)
                                    .putExtra("coupon_price",
                                            bean.data.coupon_price)
                                    .putExtra("emileage", bean.data.emileage)
                                    .putExtra("etotal_price",
                                            bean.data.etotal_price)
                                    .putExtra("tip", tip);
                        } else if (order_type.equals("2")
                                || order_type.equals("3")) {
                            intent = new Intent(OrderRunningActivity.this,
                                    ChargeActivity2.class);
                            intent.putExtra("order_sn", bean.data.order_sn)
                                    .putExtra("order_id", bean.data.order_id)
                                    .putExtra("order_type", bean.data.order_type)
                                    .putExtra("contacts", bean.data.contacts)
                                    .putExtra("departure", bean.data.departure)
                                    .putExtra("destination",
                                            bean.data.destination)
                                    .putExtra("subscribe_time",
                                            bean.data.subscribe_time)
                                    .putExtra("end_time", bean.data.end_time)
                                    .putExtra("user_type", bean.data.user_type)
                                    .putExtra("money", bean.data.money)
                                    .putExtra("coupon_price",
                                            bean.data.coupon_price)
                                    .putExtra("emileage", bean.data.emileage)
                                    .putExtra("etotal_price",
                                            bean.data.etotal_price);
                        } else {
                            // 其余订单类型跳到同一页面
                            intent = new Intent(OrderRunningActivity.this,
                                    ChargeActivity.class);
                            // The default screen gets its addresses from the launching intent, not
                            // from bean.
                            intent.putExtra("departure", getIntent().getStringExtra("departure"));
                            intent.putExtra("destination",
                                    getIntent().getStringExtra("destination"));
                            intent.putExtra("order_id", order_id);
                            intent.putExtra("charging", "1");// 到达设置是打开状态
                            // The stored driver time and first flag are reset, so the charge
                            // screen starts from zero.
                            SharedPrefUtil.setDriverTime("00:00:00");
                            SharedPrefUtil.setIsFirst(true);
                        }
                        startActivity(intent);
                        // Finishing after starting the charge screen keeps Back from returning to
                        // this order.
                        OrderRunningActivity.this.finish();
                    } else if (result_code.equals("0")) {
                        Toast.makeText(OrderRunningActivity.this, msg,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(OrderRunningActivity.this, msg,
                                Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                }
            } else {
                // A null result, from a SystemException or no reply, shows an empty toast.
                Toast.makeText(OrderRunningActivity.this, "",
                        Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Turns each location fix into the own-position marker, a distance to the customer's departure
     * point and a recentre request.
     */
    public class MyLocationListenner implements BDLocationListener {
        private MyLocationData locData;

        @Override
        public void onReceiveLocation(BDLocation location) {
            try {
                // A latitude or longitude equal to Double.MIN_VALUE marks an invalid fix, which is
                // dropped before any view is touched.
                if (location == null
                        || location.getLatitude() == Double.MIN_VALUE
                        || location.getLongitude() == Double.MIN_VALUE) {
                    return;
                }

                if (location != null && mMapView != null) {

                    // Reuses the shared builder; direction is fixed at 0, so the marker does not
                    // rotate.
                    locData = builder.accuracy(location.getRadius()) // 设置精度
                            .direction(0)// 设置方向
                            .latitude(location.getLatitude()) // 设置纬度
                            .longitude(location.getLongitude()).build(); // 设置经度

                    mBaiduMap.setMyLocationData(locData);
                    // A blank departur_x, or the all-zero text "0.00000000", means the customer's
                    // position is unknown, so a prompt to phone the customer replaces the
                    // distance.
                    if (!StringUtil.isBlank(bean.data.departur_x)) {
                        if (!bean.data.departur_x.equals("0.00000000")) {
                            Log.i("TAG", bean.data.departur_x + "~~~~" + bean.data.departur_y);
                            // gps2m takes the customer's latitude and longitude first, then the
                            // driver's, and returns the distance already formatted as a string.
                            String distance = MapUtil.gps2m(Double.parseDouble(bean.data.departur_y),
                                    Double.parseDouble(bean.data.departur_x),
                                    location.getLatitude(), location.getLongitude());
                            tv_distance.setText("行进距离：" + distance);
                        } else {
                            tv_distance.setText("客户位置不明确，请电话联系客户。");
                        }
                    } else {
                        tv_distance.setText("客户位置不明确，请电话联系客户。");
                    }
                    // ll is updated before message 2 is posted, so the handler recentres on this
                    // fix.
                    ll = new LatLng(location.getLatitude(),
                            location.getLongitude());
                    handler.sendMessage(handler.obtainMessage(2));

                }

            } catch (Exception e2) {
                e2.printStackTrace();

            }
        }

        /**
         * Left empty; POI results are not used here.
         */
        @Override
        public void onReceivePoi(BDLocation poiLocation) {

        }
    }
}

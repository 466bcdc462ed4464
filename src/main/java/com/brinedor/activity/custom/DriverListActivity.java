/*
 * Shows a paged, pull-to-refresh list of drivers near the location stored in shared preferences,
 * fetched from the driver_list endpoint. onPullDown resets the page recorder and loads the first
 * page; it runs on every onResume as well as on pull-down, while onPullUp asks for the next page.
 * Each response is parsed with fastjson into DriverInfo and passed to bindData, which clears the
 * adapter on the first page and appends otherwise. Showing the loading dialog and the empty or end
 * messages goes through the handler as message codes 1 to 4. Tapping a row opens
 * DriverDetailActivity with that row's Data.
 */
package com.brinedor.activity.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.bean.LocInfo;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.DialogUtil;
import com.brinedor.util.ImageUtil;
import com.brinedor.util.NetUtil;
import com.brinedor.util.ProDialog;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.brinedor.view.XListView.IXListViewListener;
import com.brinedor.view.XListView.PageRecorder;
import com.brinedor.view.XListView.XListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 司机列表activity
 */
public class DriverListActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "DriverListActivity";
    private Context mContext;
    private LocInfo mLocInfo;
    private DriverListAdapter mAdapter;
    private XListView xlv_driver;

    /**
     * 用来标识请求的content内容是否是第一次请求
     */
    private boolean isFirst = true;
    /**
     * Tracks paging: reset before a first-page load, and advanced by the number of rows bound.
     */
    PageRecorder mPageRecorder;
    /**
     * Reused across fetches; each fetch overwrites the same four keys.
     */
    RequestParams params;
    /**
     * Created once in onCreate, then shown or dismissed only through handler messages 3 and 4.
     */
    private Dialog proDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.driver_list);
        proDialog = ProDialog.getLoadingDialog(this);
        mContext = this.getApplicationContext();
        mLocInfo = SharedPrefUtil.getLocInfo();
        params = new RequestParams();
        mPageRecorder =new PageRecorder();
        findView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to this screen always reloads from the first page.
        onPullDown();
    }

    private void findView() {
        Button btnLeft = (Button) findViewById(R.id.btnLeft);
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setOnClickListener(this);
        Button btn_right = (Button) findViewById(R.id.btnRight);
        btn_right.setOnClickListener(this);
        btn_right.setVisibility(View.VISIBLE);
        btn_right.setBackgroundResource(R.drawable.driver_map);
        ((TextView) findViewById(R.id.tvTitle)).setText("司机列表");
        xlv_driver = ((XListView) findViewById(R.id.xlv_driver));
        initData();
        initListener();
    }

    private void initListener() {
        xlv_driver.setXListViewListener(new IXListViewListener() {
            @Override
            public void onScroll() {

            }

            @Override
            public void onRefresh() {
                onPullDown();
            }

            @Override
            public void onLoadMore() {
                onPullUp();
            }
        });
        xlv_driver.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Rows are DriverInfo.Data, which is Serializable, so it can travel as the
                // "DriverInfo" extra.
                DriverInfo.Data bean = (DriverInfo.Data) parent.getItemAtPosition(position);
                Intent intent = new Intent(getApplicationContext(), DriverDetailActivity.class);
                intent.putExtra("DriverInfo", bean);
                startActivity(intent);
            }
        });
    }
    private void cancelOldRequest(){
        // Cancels requests still running on the shared client for this context, so an older page
        // cannot arrive after the one about to be fetched.
        YueDriverHelper.asyncHttpClient.cancelRequests(mContext, true);
    }

    private void onPullDown() {
        cancelOldRequest();
        // The reset comes before nextPage, so a pull-down always requests the first page.
        mPageRecorder.reset();
        if (NetUtil.checkNet(getApplicationContext())) {
            // The loading dialog appears only until a response succeeds; onFailure leaves isFirst
            // true, so the dialog shows again on the next pull-down.
            if(isFirst){
                handler.sendMessage(handler.obtainMessage(3));
            }
            fetchData(mPageRecorder.nextPage() ,0);
        } else {
            Tools.toast(getApplicationContext(), getResources().getString(R.string.NoSignalException));
        }
    }

    private void onPullUp() {
        cancelOldRequest();
        // No reset here: nextPage continues from what bindData counted through inc.
        if (NetUtil.checkNet(getApplicationContext())) {
            fetchData(mPageRecorder.nextPage() ,1);
        } else {
            Tools.toast(getApplicationContext(), getResources().getString(R.string.NoSignalException));
        }
    }

    private void fetchData(int start, final int type) {
        // Longitude goes in as x_point and latitude as y_point.
        params.put("x_point", mLocInfo.lon);
        params.put("y_point", mLocInfo.lat);
        params.put("page", String.valueOf(start));
        // Ten drivers per page.
        params.put("pagesize", "10");
        YueDriverHelper.post("Driver/Api/driver_list", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                isFirst = false;
                // type 0 came from onPullDown and stops the refresh header; 1 came from onPullUp
                // and stops the load-more footer.
                if (type == 0) {
                    xlv_driver.stopRefresh();
                } else {
                    xlv_driver.stopLoadMore();
                }
                if(proDialog!=null){
                    handler.sendMessage(handler.obtainMessage(4));
                }
                // A blank body ends handling here and leaves the list as it was.
                if(!StringUtil.isBlank(response)){
                    DriverInfo r=JSON.parseObject(response, DriverInfo.class);
                    if(r.ok()){
                        xlv_driver.setVisibility(View.VISIBLE);
                        // mAdapter is null after onDestroy, so a response that arrives late binds
                        // nothing.
                        if (mAdapter!=null) {
                            bindData(r.getData());
                        }
                    }else {
                        // A non-ok status on the first page means no drivers (list hidden, message
                        // 2); on a later page it means the end of the list (message 1).
                        if (mPageRecorder.isFirstPage()) {
                            handler.sendMessage(handler.obtainMessage(2));
                        }else{
                            handler.sendMessage(handler.obtainMessage(1));
                        }
                    }
                }
            }
            @Override
            public void onFailure(Throwable e, String response) {
                // Both indicators are stopped, whichever kind of fetch failed.
                if (xlv_driver != null) {
                    xlv_driver.stopLoadMore();
                    xlv_driver.stopRefresh();
                }
                handler.sendMessage(handler.obtainMessage(4));
                // A failed first page hides the list just as an empty one does; a failed later
                // page only shows a toast.
                if (mPageRecorder.isFirstPage()) {
                    handler.sendMessage(handler.obtainMessage(2));
                }else {
                    Tools.toastFailure(mContext);
                }
            }
        });
    }

    /**
     * Builds the no-driver dialog and wires its close icon and its call button.
     */
    private void noDriverDialog() {
        final Dialog dialog = DialogUtil.noDriverDialog(this);
        ImageView cancel = (ImageView) dialog.findViewById(R.id.no_driver_dialog_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button cal = (Button) dialog.findViewById(R.id.no_driver_call);
        cal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL dials the number in R.string.call_phone directly, which needs the
                // CALL_PHONE permission.
                Intent intent = new Intent("android.intent.action.CALL",Uri.parse("tel:" + getResources().getString(R.string.call_phone)));
                startActivity(intent);
                dialog.dismiss();
            }
        });
    }

    private void bindData(List<DriverInfo.Data> data) {
        // A null or empty page changes nothing, so the recorder advances only by rows that were
        // actually added.
        if (data != null && data.size() > 0) {
            // On the first page the old rows are dropped, so a refresh replaces the list instead
            // of appending to it.
            if (mPageRecorder.isFirstPage()) {
                mAdapter.clear();
            }
            // Advances by the row count, e.g. a first page of 10 rows moves the recorder on by 10
            // before those rows are added.
            mPageRecorder.inc(data.size());
            mAdapter.add(data);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void initData() {
        mPageRecorder.reset();
        if (mAdapter == null) {
            // Made once with the application context and kept across reloads; only its contents
            // change.
            mAdapter = new DriverListAdapter(mContext);
        }
        xlv_driver.setPullLoadEnable(true, false);
        xlv_driver.setPullRefreshEnable(true);
        xlv_driver.setAdapter(mAdapter);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLeft:
            finish();
                break;
            // The map button also just closes this screen.
            case R.id.btnRight:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the adapter and the listeners stops late network callbacks from binding rows
        // and detaches the list from this activity.
        mAdapter = null;
        xlv_driver.setXListViewListener(null);
        xlv_driver.setOnItemClickListener(null);
        xlv_driver.setAdapter(null);
        super.onDestroy();
    }

    /**
     * 司机列表适配器
     */
    private class DriverListAdapter extends BaseAdapter {
        /**
         * Backing list owned by the adapter; clear and add only change the data, so the caller
         * must call notifyDataSetChanged afterwards.
         */
        private List<DriverInfo.Data> driverListBeans;
        private Context mContext;
        public DriverListAdapter(Context context) {
            mContext = context;
            driverListBeans = new ArrayList<DriverInfo.Data>();
        }
        public void clear() {
            driverListBeans.clear();
        }
        public void add(List<DriverInfo.Data> newData) {
            driverListBeans.addAll(newData);
        }
        @Override
        public int getCount() {
            return driverListBeans.size();
        }
        @Override
        public Object getItem(int position) {
            return driverListBeans.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DriverInfo.Data bean = driverListBeans.get(position);
            ViewHolder viewHolder = null;
            // Rows are recycled: a view is inflated and its children cached in a ViewHolder only
            // when no view is passed in.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.driver_list_item,null);
                viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_driverName);
                viewHolder.tvDistance = (TextView) convertView.findViewById(R.id.driver_list_item_tv_distance);
                viewHolder.tvDriverAge = (TextView) convertView.findViewById(R.id.driver_list_item_tv_driverAge);
                viewHolder.tvDriverNum = (TextView) convertView.findViewById(R.id.driver_list_item_tv_driverNum);
                viewHolder.ivPicture = (ImageView) convertView.findViewById(R.id.drive_list_item_iv_picture);
                viewHolder.ratingbar = (RatingBar) convertView.findViewById(R.id.driver_list_item_ratingbar);
                viewHolder.tv_car_number = (TextView) convertView.findViewById(R.id.tv_car_number);
                viewHolder.tv_car_style = (TextView) convertView.findViewById(R.id.tv_car_style);
                viewHolder.tv_car_info = (TextView) convertView.findViewById(R.id.tv_car_info);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.tvName.setText(bean.user_name);
            viewHolder.tvDistance.setText(bean.distance + "公里");
            viewHolder.tvDriverAge.setText(bean.driver_year + "年");
            viewHolder.tvDriverNum.setText(bean.driver_count + "次");
            // Blank car fields hide their view, so a recycled row shows no other driver's car.
            if(!StringUtil.isBlank(bean.car_number)){
                viewHolder.tv_car_number.setText(bean.car_number);
                viewHolder.tv_car_number.setVisibility(View.VISIBLE);
            }else {
                viewHolder.tv_car_number.setVisibility(View.GONE);
            }
            if(!StringUtil.isBlank(bean.car_style)){
                viewHolder.tv_car_style.setText(bean.car_style);
                viewHolder.tv_car_style.setVisibility(View.VISIBLE);
            }else {
                viewHolder.tv_car_style.setVisibility(View.GONE);
            }
            if(!StringUtil.isBlank(bean.car_info)){
                viewHolder.tv_car_info.setText(bean.car_info);
                viewHolder.tv_car_info.setVisibility(View.VISIBLE);
            }else {
                viewHolder.tv_car_info.setVisibility(View.GONE);
            }
            String star= bean.star;
            float rank;
            // A blank star means 0; otherwise it must parse as a float, e.g. "4.5" gives four and
            // a half stars, while non-numeric text throws NumberFormatException.
            if(StringUtil.isBlank(star)){
                rank=Float.parseFloat("0");
                viewHolder.ratingbar.setRating(rank);
            }else {
                rank=Float.parseFloat(star);
                viewHolder.ratingbar.setRating(rank);
            }
            // Unfocusable and indicator-only, so the bar does not take touches meant for the row.
            viewHolder.ratingbar.setFocusable(false);
            viewHolder.ratingbar.setIsIndicator(true);
            String imgUrl;
            if(!StringUtil.isBlank(bean.image)){
                imgUrl=YueDriverHelper.IMAGE_URL+bean.image;
            }else {
                imgUrl= "drawable://" + R.drawable.default_driver_head;
            }
            // The view is tagged with the URL it should show before the loader runs.
            viewHolder.ivPicture.setTag(imgUrl);
            ImageUtil.imageLoader(imgUrl, viewHolder.ivPicture, null);
            return convertView;
        }

    }
    /**
     * Caches a row's child views and is stored as that row's tag.
     */
    class ViewHolder {
        public TextView tvDistance;
        public TextView tvName;
        public TextView tvDriverAge;
        public TextView tvDriverNum;
        public ImageView ivPicture;
        public RatingBar ratingbar;
        public ImageView ivHaseCar;
        public TextView tvHaseCar;
        public TextView tv_car_number;//汽车号码牌
        public TextView tv_car_style;//汽车款式
        public TextView tv_car_info; //汽车信息
    }
    /**
     * Created on the main thread, so network callbacks post their UI work here: 1 all loaded, 2 no
     * drivers (list hidden), 3 show the loading dialog, 4 dismiss it. Errors from showing or
     * dismissing are swallowed, for example when the window is already gone.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                Tools.toast(DriverListActivity.this, "已全部加载");
            } else if(msg.what==2){
                xlv_driver.setVisibility(View.GONE);
                Tools.toast(DriverListActivity.this,"暂无司机");
            }else if(msg.what==3) {//加载等待框
                try {
                    proDialog.show();
                } catch (Exception e) {
                }
            } else if(msg.what==4) {//结束加载等待框
                try {
                    proDialog.dismiss();
                } catch (Exception e) {
                }
            }
        };
    };

    /**
     * Server reply parsed by fastjson through its public fields; Serializable, so its Data rows
     * can be put into an Intent.
     */
    public static class DriverInfo implements Serializable{
        private static final long serialVersionUID = 1L;
        public String status;
        public String msg;
        public List<Data> data;
        public boolean ok(){
            // Success means a status of exactly "1"; any other value is handled as no drivers or
            // as the end of the list.
            return status.equals("1");
        }

        public List<Data> getData(){
            return data;
        }

        /**
         * One driver, with every field kept as the server's string, e.g. distance in kilometres
         * and star as numeric text.
         */
        public static class Data  implements Serializable{
            private static final long serialVersionUID = 1L;
            public String driver_sn;//司机sn
            public String driver_id;//司机id
            public String is_car;
            public String driver_count;//司导代驾成功次数
            public String user_name;//# 司机姓名
            public String star;//  * 司机星级
            public String distance;    //*用户和司机的直线距离（公里）
            public String car_number; // * 车牌号
            public String car_style; //  *车辆款式
            public String car_info; // *车辆简介
            public String image;    //* 司机头像
            public String driver_year;  //*司机代驾年限
            public String order_type;
            public String driver_x_point;
            public String driver_y_point;

        }
    }
}

/*
 * Builds and publishes a parking-space listing from one form. The form holds a name, a number and
 * an address, which defaults to the stored location and can be replaced from AddressActivity. It
 * also holds a fee, a phone number, which starts as the login number and can be replaced from a
 * contact, up to three cropped photos and feature labels fetched from the server. Results from the
 * address, contact, camera, gallery and crop screens all return through onActivityResult, keyed by
 * request code. Some fields are set before a flow starts and read when its result returns:
 * photoSlot, the camera target file, and checkedLabels, which the label dialog fills. On submit,
 * the form values, the coordinates and the labels as JSON are put into the shared params and
 * posted to add_park, and a success closes the screen.
 */
package com.brinedor.activity.leftmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.activity.custom.AddressActivity;
import com.brinedor.bean.LocInfo;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.DialogUtil;
import com.brinedor.util.FileUtil;
import com.brinedor.util.ImageUtil;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 车位详情并发布
 */
public class CarportDetailActivity extends Activity implements View.OnClickListener {
    /**
     * Replaced by a new adapter each time the label dialog opens, so it always matches the most
     * recent label list from the server.
     */
    private LabelsAdapter adapter;

    /**
     * Request codes that onActivityResult switches on. They must stay distinct from each other and
     * from MAP (100) and REQUEST_CONTACT (101).
     */
    private static final int  CODE_PICK_IMG        = 1;
    private static final int  CODE_TAKE_PHOTO      = 2;
    private static final int  CODE_CROP            = 3;
    private EditText          tvName;
    private TextView          tvAddr, tvFee, tvTime, tvPhone, tvLabel;
    private ImageView         ivFeeCut, ivFeeAdd, ivAddr, ivPhone;
    private Bitmap            bmp1, bmp2, bmp3;
    private ImageView         parkImg1, parkImg2, parkImg3;
    private File file;
    /**
     * Which image view, "1", "2" or "3", the next cropped photo goes to. onClick sets it before
     * popOption starts the pick flow, and the CODE_CROP branch reads it.
     */
    private String            photoSlot            = null;
    private String            image1               = null;
    private String            image2               = null;
    private String            image3               = null;
    private String            imgPath              = null;
    /**
     * Directory for camera photos, created on demand in doTakePhoto.
     */
    private File PHOTO_DIR;
    private EditText          parkNum;
    private EditText          etRemark;
    private int              typeIndex      = 0;
    /**
     * Start as the stored location's coordinates. They are replaced by a map pick and sent as
     * x_point (lon) and y_point (lat).
     */
    private String            lon, lat;
    private String            city           = "";
    private String            address        = "";
    private static final int  MAP            = 100;
    private LocInfo     mLocInfo;
    private int              timeIndex      = 0;
    /**
     * Fee shown in tvFee and sent as price. It starts at 100 and moves in steps of 10.
     */
    private int              fee            = 100;
    /**
     * The same object is posted by both getParkLabel and submit, so fields put by one submit stay
     * in it for later requests.
     */
    RequestParams params = new RequestParams();
    private static final int REQUEST_CONTACT =101;
    /**
     * JSON array text of the checked label names, set in onClick just before submit.
     */
    private String label;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.carport_detail);
        // The stored location supplies both the initial coordinates and the default address text.
        mLocInfo = SharedPrefUtil.getLocInfo();
        lon = mLocInfo.lon;
        lat = mLocInfo.lat;
        findView();
    }


    private void findView() {
        ((TextView) findViewById(R.id.tvTitle)).setText("车位详情");
        Button btnLeft = (Button) findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(this);

        Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(this);

        parkImg1 = (ImageView) findViewById(R.id.park_img1);
        parkImg1.setOnClickListener(this);
        parkImg2 = (ImageView) findViewById(R.id.park_img2);
        parkImg2.setOnClickListener(this);
        parkImg3 = (ImageView) findViewById(R.id.park_img3);
        parkImg3.setOnClickListener(this);
        tvLabel=(TextView) findViewById(R.id.park_label);
        tvLabel.setOnClickListener(this);
        handler.sendMessage(handler.obtainMessage(1));


        parkNum = (EditText) findViewById(R.id.park_etNum);
        tvAddr = (TextView) findViewById(R.id.park_tvAddr);
        // A blank stored address leaves the layout's own text in the address field.
        if (!StringUtil.isBlank(mLocInfo.addr)) {
            tvAddr.setText(mLocInfo.addr);
        }
        ivAddr = (ImageView) findViewById(R.id.park_ivPickAddr);
        ivAddr.setOnClickListener(this);

        tvPhone= (TextView) findViewById(R.id.park_tvPhone);
        // The phone field starts as the logged-in user's number. The contact picker can overwrite
        // it.
        tvPhone.setText(SharedPrefUtil.getLoginBean().tel);

        ivPhone = (ImageView) findViewById(R.id.park_phone_num);
        ivPhone.setOnClickListener(this);
        tvTime = (TextView) findViewById(R.id.park_tvTime);

        tvFee = (TextView) findViewById(R.id.park_tvMoney);

        // Queues the first fee display (fee 100). The handler runs it on the main looper after
        // onCreate returns.
        handler.sendMessage(handler.obtainMessage(3));

        ivFeeCut = (ImageView) findViewById(R.id.park_ivCutMoney);
        ivFeeCut.setOnClickListener(this);
        ivFeeAdd = (ImageView) findViewById(R.id.park_ivAddMoney);
        ivFeeAdd.setOnClickListener(this);
        tvName = (EditText) findViewById(R.id.park_name_tvAddr);
        etRemark = (EditText) findViewById(R.id.etRemark);

    }




    @Override
    public void onClick(View view) {
        Intent intent=new Intent();
        switch (view.getId()) {
            case R.id.btnSubmit:// 提交车位发布
                // Every value is read as trimmed text. price comes from tvFee, so it is the fee as
                // a string, for example "90" after one decrease.
                String  park_number=parkNum.getText().toString().trim();
                String  park_name=tvName.getText().toString().trim();
                String  park_address=tvAddr.getText().toString().trim();
                String  price=tvFee.getText().toString().trim();
                String remark = etRemark.getText().toString().trim();
                String tel=tvPhone.getText().toString().trim();
                // Turns the names checked in the label dialog into JSON, for example two checked
                // labels become a two-element array of their names. If the dialog was never
                // opened, the result is an empty array.
                label=JSON.toJSON(checkedLabels).toString();
                submit(park_number,park_name,park_address,price,remark,tel);
                break;
            case R.id.park_img1:
                photoSlot = "1";
                popOption();
                break;
            case R.id.park_img2:
                photoSlot = "2";
                popOption();
                break;
            case R.id.park_img3:
                photoSlot = "3";
                popOption();
                break;
            case R.id.park_label:
                //选择特色标签
                getParkLabel();
                break;
            case R.id.park_ivPickAddr:// 选择地址
                intent.setClass(getApplicationContext(), AddressActivity.class);
                startActivityForResult(intent, MAP);
                break;
            case R.id.park_ivCutMoney:
                // The fee starts at 100 and moves only in steps of 10. Nine decreases reach 10,
                // the tenth reaches 0, and after that this guard stops it going negative.
                if (fee > 0) {
                    fee -= 10;
                }
                handler.sendMessage(handler.obtainMessage(3));
                break;
            case R.id.park_ivAddMoney:
                // No upper bound. Each tap adds 10.
                fee += 10;
                handler.sendMessage(handler.obtainMessage(3));
                break;
            case R.id.park_phone_num:
                // Opens the contact picker. The chosen contact's number comes back in the
                // REQUEST_CONTACT branch.
                intent.setAction("android.intent.action.PICK");
                intent.setType("vnd.android.cursor.dir/contact");
                startActivityForResult(intent, REQUEST_CONTACT);
                break;
            case R.id.btnLeft:
                finish();
                break;

            default:
                break;
        }
    }

    private void getParkLabel() {
        // Fetches the label list every time the label field is tapped. Only an ok() response opens
        // the dialog. Otherwise the server message or a failure toast is shown.
        YueDriverHelper.post("Park/Api/park_label", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                LabelInfo r = JSON.parseObject(response, LabelInfo.class);
                if (r.ok()) {
                    getParkLabel(CarportDetailActivity.this, r.data);
                } else {
                    Tools.toast(CarportDetailActivity.this, r.msg);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Tools.toastFailure(CarportDetailActivity.this);
            }
        });
    }

    /**
     * Puts every value into the shared params as a string. The coordinates are the latest lon/lat,
     * either stored or picked on the map.
     */
    private void submit(String park_number, String park_name, String park_address, String price, String remark,String tel) {


        params.put("user_id",SharedPrefUtil.getLoginBean().user_id);
        params.put("x_point", lon);
        params.put("y_point", lat);
        params.put("park_number",park_number);
        params.put("park_name", park_name);
        params.put("park_address", park_address);
        params.put("price", price);
        params.put("remark", remark);
        params.put("tel",tel);
        params.put("label", label);


        YueDriverHelper.post("Park/Api/add_park", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                LabelInfo r = JSON.parseObject(response, LabelInfo.class);
                // The add_park response is read with the same LabelInfo shape as the label list.
                // On success, its message confirms the publish and the screen closes.
                if (r.ok()) {
                    Tools.toast(CarportDetailActivity.this, r.msg);
                    finish();
                } else {
                    Tools.toast(CarportDetailActivity.this, r.msg);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Tools.toastFailure(CarportDetailActivity.this);
            }
        });
    }

    //显示车位特色标签选择框
    public void getParkLabel(Context context, List<LabelInfo.Data> labels) {
        // A new adapter is built each time the dialog opens with every label unchecked, so the
        // shared list is cleared to match.
        checkedLabels.clear();
        // The dialog supplies btnAddOk, gvLabels and iv_cancel. Both buttons only dismiss it.
        // Checkbox changes update checkedLabels immediately, so closing with either button keeps
        // the same selection.
        final Dialog dialog = DialogUtil.getParkLabel(context);
        Button btnAddOk = (Button) dialog.findViewById(R.id.btnAddOk);
        GridView gvLabels = (GridView) dialog.findViewById(R.id.gvLabels);
        // The adapter inflates its items with the application context.
        adapter = new LabelsAdapter(getApplicationContext(), labels);
        gvLabels.setAdapter(adapter);
        btnAddOk.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dialog.dismiss(); } });

        ImageView iv_cancel = (ImageView) dialog.findViewById(R.id.iv_cancel);
        iv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void popOption() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The option order must match the switch below: index 0 takes a photo, index 1 picks from
        // the gallery.
        CharSequence[] OPTIONS = new CharSequence[] { "拍照", "相册" };
        builder.setItems(OPTIONS, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        takePhoto();
                        break;
                    case 1:
                        pickAPicture();
                        break;
                    default:
                        break;
                }
            }

        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void pickAPicture() {
        ImageUtil.pickAPicture(this, CODE_PICK_IMG);
    }

    private void takePhoto() {
        // The camera writes into external storage, so the capture is started only when that
        // storage is mounted.
        if (Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED)) {
            doTakePhoto();// 用户点击了从照相机获取
        } else {
            Toast.makeText(this, "请检查SD卡是否正常", Toast.LENGTH_SHORT).show();
        }
    }

    protected void doTakePhoto() {
        try {
            // The target file is kept in a field because the camera result carries no image. The
            // CODE_TAKE_PHOTO branch crops this file instead. takePhoto has checked the storage.
            PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/joymoto/");
            PHOTO_DIR.mkdirs();
            file = new File(PHOTO_DIR, FileUtil.getPhotoFileName());
            Intent intent = getTakePickIntent(file);
            startActivityForResult(intent, CODE_TAKE_PHOTO);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "拍照出错", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * EXTRA_OUTPUT tells the camera app to write the full image to f.
     */
    public static Intent getTakePickIntent(File f) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, including the user backing out, shows the failure toast
        // and changes nothing.
        if (RESULT_OK != resultCode) {
            Tools.toastFailure(getApplicationContext());
        } else {
            switch (requestCode) {
                case CODE_PICK_IMG:
                    Uri selectedImageUri = data.getData();
                    // A null Uri or an unresolved path leaves imgPath null, so no crop starts.
                    imgPath = selectedImageUri == null ? null : ImageUtil.getPath(this, selectedImageUri);
                    // The gallery image is resolved to a file path so the same crop helper as the
                    // camera path can be used. Without a path there is nothing to crop.
                    if (imgPath != null) {
                        // Both gallery and camera images are cropped to 200 by 200 before being
                        // shown.
                        ImageUtil.doCropPhoto(this, new File(imgPath), 200, 200,
                                CODE_CROP);
                    }
                    break;

                case CODE_TAKE_PHOTO:
                    // 裁剪照片
                    ImageUtil.doCropPhoto(this, file, 200, 200, CODE_CROP);
                    break;

                case CODE_CROP:
                    // The cropped bitmap arrives in the "data" extra. It is shown and kept in the
                    // slot chosen by photoSlot.
                    Bitmap bmp = data.getParcelableExtra("data");
                    if (photoSlot.equals("1")) {
                        parkImg1.setImageBitmap(bmp);
                        bmp1 = bmp;
                    } else if (photoSlot.equals("2")) {
                        parkImg2.setImageBitmap(bmp);
                        bmp2 = bmp;
                    } else if (photoSlot.equals("3")) {
                        parkImg3.setImageBitmap(bmp);
                        bmp3 = bmp;
                    }
                    break;
                case MAP: // 获取地图选择的经纬度
                    // The address screen returns the city, the address text and the coordinates as
                    // extras.
                    Bundle bundle = data.getExtras();
                    city = bundle.getString("city");
                    address = bundle.getString("addr");
                    double locx = bundle.getDouble("loc_x");
                    double locy = bundle.getDouble("loc_y");
                    // loc_x is the longitude and loc_y the latitude.
                    lon = String.valueOf(locx);
                    lat = String.valueOf(locy);
                    // A blank returned address keeps the previous text, while the coordinates are
                    // still replaced.
                    if (!StringUtil.isBlank(address)) {
                        tvAddr.setText(address);
                    }
                    break;

                case REQUEST_CONTACT:
                    String phoneNumber = null;
                    try {
                        // The picked contact's Uri is queried and handed to
                        // FileUtil.getContactInfo, which extracts the number. Any exception is
                        // printed, and tvPhone keeps its old value.
                        Cursor cursor = managedQuery(data.getData(), null, null, null,
                                null);
                        ContentResolver contentResolver = getContentResolver();

                        phoneNumber = FileUtil.getContactInfo(data, cursor, contentResolver);
                        tvPhone.setText(phoneNumber);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Response shape parsed by fastjson for both the label list and add_park. ok() is true only
     * when status is the string "1". data holds name/id pairs, and only label_name is used here.
     */
    public static class LabelInfo {
        public String status;
        public String msg;
        public boolean ok() {
            return status.equals("1");
        }
        public List<Data> data;
        public static class Data implements Serializable{
            public String label_name;
            public String label_id;
        }

    }

    /**
     * Runs on the main looper. onCreate and the fee buttons queue message 3 through it to refresh
     * the fee text.
     */
    private Handler           handler              = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message 3 has an effect: it redraws tvFee from fee. Other message codes
            // are ignored.
            if (msg.what == 3) {
                tvFee.setText(String.valueOf(fee));
            }

        }
    };
    /**
     * Names of the currently checked labels, in the order they were checked. It is cleared each
     * time the dialog opens and serialized into label on submit.
     */
    List<String> checkedLabels = new ArrayList<>();

    /**
     * Shows one checkbox per label in the dialog's grid and keeps checkedLabels in step with the
     * checkboxes. Item ids are the positions.
     */
    class LabelsAdapter extends BaseAdapter {

        private Context mContext;
        private List<LabelInfo.Data> labels;

        public LabelsAdapter(Context mContext, List<LabelInfo.Data> labels) {
            this.mContext = mContext;
            this.labels = labels;
        }

        @Override
        public int getCount() {
            return labels.size();
        }

        @Override
        public Object getItem(int position) {
            return labels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final LabelInfo.Data data = (LabelInfo.Data) getItem(position);
            ViewHolder viewHolder;
            // Recycled views reuse their holder, so inflating and findViewById run only for new
            // rows.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.park_label_item, null);
                viewHolder.cb_label = (CheckBox) convertView.findViewById(R.id.cb_label);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final CheckBox cb = viewHolder.cb_label;
            // The listener is set again on every getView because the view may be recycled. It must
            // refer to this position's label, not the one the view showed before.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {//选中标签时加入集合，取消选中时从集合中移除
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        cb.setTextColor(Color.WHITE);
                        checkedLabels.add(data.label_name);
                    } else {
                        // Unchecking restores the unchecked text colour and deletes entries equal
                        // to this label's name.
                        cb.setTextColor(Color.rgb(72, 201, 220));
                        if (checkedLabels.size() > 0) {
                            for (int i = 0; i < checkedLabels.size(); i++) {
                                if (checkedLabels.get(i).equals(data.label_name)) {
                                    checkedLabels.remove(checkedLabels.get(i));
                                }
                            }
                        }
                    }
                }
            });

            viewHolder.cb_label.setText(data.label_name);
            return convertView;
        }
    }

    class ViewHolder {
        public CheckBox cb_label;
    }
}

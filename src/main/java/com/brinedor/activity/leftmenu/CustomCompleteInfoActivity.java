/*
 * Shows and edits the logged-in user's profile: name, contact phone, address, sex and avatar. On
 * create it loads the profile from the server and fills the views. The right title button gathers
 * the fields and posts them back, and the bottom button logs out. An avatar is taken by camera or
 * picked from the gallery, cropped to 100x100 and kept as a Bitmap until save, when it is encoded
 * into a string. An address screen, opened for a result, returns an address that fills the address
 * field. One RequestParams field serves all three server requests, and the sex field follows
 * whichever radio button is checked.
 */
package com.brinedor.activity.leftmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.YueDriverApplication;
import com.brinedor.activity.custom.AddressActivity;
import com.brinedor.bean.UserBean;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.service.LocationService;
import com.brinedor.util.AndroidUtil;
import com.brinedor.util.FileUtil;
import com.brinedor.util.ImageUtil;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.brinedor.view.MyAutoCompleteTextView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as its own click and checked-change listener, so onClick and onCheckedChanged dispatch on
 * view ids.
 */
public class CustomCompleteInfoActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Folder on external storage for camera output; set only by createPhotoDir when storage is
     * mounted, otherwise it stays null.
     */
    private File PHOTO_DIR;
    private ImageView ivAddIcon;
    private String driver_address;
    private MyAutoCompleteTextView etAddr;// 自动定位
    private EditText etTel;
    private EditText etName;
    private EditText tvAccount;
    private RadioButton rbMan;
    private RadioButton rbWomem;
    /**
     * Sex code sent on save, "0" for man and "1" for woman; it starts as man and onCheckedChanged
     * keeps it in step with the radio buttons.
     */
    private String sex = "0";
    /**
     * One parameter set shared by getUserInfo, setUserInfo and loginOut; each puts its keys into
     * it before posting.
     */
    RequestParams params = new RequestParams();
    /**
     * Stored login data; its user_id is put into every request this screen makes.
     */
    private UserBean.data loginBean;
    private ArrayList<String> mOriginalValues = new ArrayList<String>();

    /**
     * Request codes, each routing one branch in onActivityResult.
     */
    private static final int CODE_PICK_IMG = 1;
    private static final int CODE_TAKE_PHOTO = 2;
    private static final int CODE_CROP = 3;
    private static final int MAP = 10;
    String imgPath;
    /**
     * Target file for the camera shot, set by doTakePhoto and read back when CODE_TAKE_PHOTO
     * returns.
     */
    private File file;
    /**
     * Cropped avatar held until save; null means no new avatar was chosen on this screen.
     */
    private Bitmap bmp;// 用户头像图片
    /**
     * Encoded form of bmp built at save time, or an empty string when bmp is null.
     */
    private String image;// 用户头像postString
    private String user_name;
    private String tel;
    private int count = 0;
    private String link_tel;
    private ImageView behalf_detiation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: loginBean must be set before getUserInfo reads user_id, and findView must
        // run first so the response has views and radio listeners to bind to.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_complete_info);
        loginBean = SharedPrefUtil.getLoginBean();
        findView();
        getUserInfo();
        createPhotoDir();
        YueDriverApplication application = (YueDriverApplication) getApplicationContext();
        application.addActivity(this);
    }

    private void findView() {
        behalf_detiation = (ImageView) findViewById(R.id.behalf_detiation);
        behalf_detiation.setOnClickListener(this);
        Button btnLeft = (Button) findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(this);
        Button btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setBackgroundResource(R.drawable.custom_save_info);
        btnRight.setOnClickListener(this);
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText("个人资料");
        tvAccount = (EditText) findViewById(R.id.tvAccount);
        // Account and balance come from the stored login bean, not from the get_user response.
        tvAccount.setText(SharedPrefUtil.getLoginBean().tel);
        TextView tvBalance = (TextView) findViewById(R.id.tvBalance);
        tvBalance.setText(SharedPrefUtil.getLoginBean().money);
        ivAddIcon = (ImageView) findViewById(R.id.ivAddIcon);
        etName = (EditText) findViewById(R.id.etName);
        etTel = (EditText) findViewById(R.id.etTel);
        etAddr = (MyAutoCompleteTextView) findViewById(R.id.etAddr);
        // Despite its name this button logs the user out, as routed in onClick.
        Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
        rbMan = (RadioButton) findViewById(R.id.rbMan);
        rbMan.setOnCheckedChangeListener(this);
        rbWomem = (RadioButton) findViewById(R.id.rbWomem);
        rbWomem.setOnCheckedChangeListener(this);
        ivAddIcon.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
    }

    /**
     * Fills the form from the server profile. Any sex value other than "0", including "1", checks
     * the woman button. Checking a radio button fires onCheckedChanged when its state changes,
     * which sets sex, so a later save sends the loaded sex unless the user changes it.
     */
    private void bindData(UserBean.data data) {
        etName.setText(data.user_name);
        etTel.setText(data.link_tel);
        etAddr.setText(data.driver_address);
        if (data.sex.equals("0")) {
            rbMan.setChecked(true);
        } else {
            rbWomem.setChecked(true);
        }
        // The avatar is loaded from its network address only when one is present; otherwise the
        // layout's image stays.
        if (!StringUtil.isBlank(data.image)) {
            ImageUtil.loadNetImg(data.image, ivAddIcon);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSubmit:// 退出登录
                loginOut();
                break;
            case R.id.btnLeft:
                finish();
                break;
            case R.id.btnRight:
                // Save: read all fields trimmed, turn any new cropped avatar into a string, then
                // post them.
                tel = tvAccount.getText().toString().trim();
                user_name = etName.getText().toString().trim();
                link_tel = etTel.getText().toString().trim();
                driver_address = etAddr.getText().toString().trim();
                if (bmp != null) {
                    image = ImageUtil.bmp2EncodedString(bmp);
                } else {
                    image = "";
                }
                setUserInfo();
                break;
            case R.id.ivAddIcon:// 照相添加头像
                popOption();
                break;
            // Opens the address picker; its result comes back in onActivityResult under MAP.
            case R.id.behalf_detiation:
                Intent intent = new Intent();
                intent.setClass(this, AddressActivity.class);
                startActivityForResult(intent, MAP);
                break;
            default:
                break;
        }
    }

    /**
     * Posts user_id to get_user. When the parsed bean reports ok() the profile fills the views;
     * otherwise the server message is shown as a toast, and a network failure shows a generic
     * failure toast.
     */
    private void getUserInfo() {
        params.put("user_id", loginBean.user_id);
        YueDriverHelper.post("User/Api/get_user", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String response) {
                Log.i("TAG", response);
                UserBean bean = JSON.parseObject(response, UserBean.class);
                if (bean.ok()) {
                    bindData(bean.data);
                } else {
                    Tools.toast(getApplicationContext(), bean.msg);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Tools.toastFailure(getApplicationContext());
            }
        });
    }

    /**
     * Sends the edited profile to edit_user, with the coordinate fields sent empty. On success the
     * returned data replaces the stored login bean, so later screens read the edited profile, and
     * the screen closes; otherwise it stays open showing the server message.
     */
    private void setUserInfo() {
        params.put("user_id", loginBean.user_id);
        params.put("tel", tel);
        params.put("image", image);
        params.put("sex", sex);// 性别0男1女
        params.put("user_name", user_name);
        params.put("link_tel", link_tel);
        params.put("user_name", user_name);
        params.put("driver_address", driver_address);
        params.put("driver_x_point", "");
        params.put("driver_y_point", "");

        YueDriverHelper.post("User/Api/edit_user", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                UserBean bean = JSON.parseObject(response, UserBean.class);
                if (bean.ok()) {
                    SharedPrefUtil.setLoginBean(bean.data);
                    Tools.toast(getApplicationContext(), bean.msg);
                    finish();
                } else {
                    Tools.toast(getApplicationContext(), bean.msg);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Tools.toastFailure(getApplicationContext());
            }
        });
    }

    /**
     * On a confirmed logout the stored user is cleared, LocationService is stopped and the app
     * exits; a refusal or network failure only shows a toast and leaves the user logged in.
     */
    private void loginOut() {
        params.put("user_id", loginBean.user_id);
        YueDriverHelper.post("User/Api/logout", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                UserBean bean = JSON.parseObject(response, UserBean.class);
                if (bean.ok()) {
                    Tools.toast(getApplicationContext(), bean.msg);
                    SharedPrefUtil.clearUserBean();
                    stopService(new Intent(getApplicationContext(), LocationService.class));
                    AndroidUtil.exitApp(getApplicationContext());
                } else {
                    Tools.toast(getApplicationContext(), bean.msg);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Tools.toastFailure(getApplicationContext());
            }
        });
    }

    /**
     * 弹出对话框，让用户选择拍照或者相册获取照片
     */
    private void popOption() {
        // The tapped item's index picks the source: 0 opens the camera, 1 the gallery.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final CharSequence[] OPTIONS = { "拍照", "相册" };
        builder.setItems(OPTIONS, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:// 用相机拍照
                        takePhoto();
                        break;
                    case 1:// 选择照片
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

    /**
     * 从相册获取图片
     */
    private void pickAPicture() {
        ImageUtil.pickAPicture(this, CODE_PICK_IMG);
    }

    /**
     * 第一步，创建存储照片的目录
     */
    private void createPhotoDir() {
        // The directory is made only on mounted storage; if storage is not mounted, PHOTO_DIR
        // stays null and a toast asks the user to check the SD card.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/joymoto/");
            if (!PHOTO_DIR.exists()) {
                PHOTO_DIR.mkdirs();
            }
        } else {
            Toast.makeText(this, "请检查SD卡是否正常", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 第二步，给照相设置路径
     */
    private void takePhoto() {
        // Storage state is checked at each shot as well as in onCreate.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            doTakePhoto();
        } else {
            Toast.makeText(this, "请检查SD卡是否正常", Toast.LENGTH_SHORT).show();
        }
    }

    protected void doTakePhoto() {
        try {
            // Each shot gets a fresh file name from FileUtil, and the file is kept in the field so
            // the crop step can find it; if no camera app handles the intent, a toast is shown
            // instead.
            file = new File(PHOTO_DIR, FileUtil.getPhotoFileName());
            Intent intent = getTakePickIntent(file);
            startActivityForResult(intent, CODE_TAKE_PHOTO);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "拍照出错", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 调用系统相机的代码
     */
    public static Intent getTakePickIntent(File f) {
        // EXTRA_OUTPUT asks the camera app to write the full image to f rather than return a
        // thumbnail.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
        return intent;
    }

    /**
     * 处理拍照、选图、裁剪及选择地址后返回的数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled or failed result, whatever the request code, shows a failure toast and
        // skips processing.
        if (Activity.RESULT_OK != resultCode) {
            Tools.toastFailure(getApplicationContext());
            return;
        }
        switch (requestCode) {
            case CODE_PICK_IMG:
                Uri selectedImageUri = data.getData();
                imgPath = selectedImageUri == null ? null : ImageUtil.getPath(this, selectedImageUri);
                // Both the picked and the captured image go through the same 100x100 crop, and
                // that crop returns to CODE_CROP.
                // Without a path (no URI, or none found for it) there is nothing to crop.
                if (imgPath != null)
                    ImageUtil.doCropPhoto(this, new File(imgPath), 100, 100, CODE_CROP);
                break;
            // The camera wrote to file, so that file is cropped directly.
            case CODE_TAKE_PHOTO:
                ImageUtil.doCropPhoto(this, file, 100, 100, CODE_CROP);
                break;
            case CODE_CROP:
                // The crop returns the small bitmap in the "data" extra; it is shown at once and
                // kept for encoding on save.
                Bitmap bmp = data.getParcelableExtra("data");
                ivAddIcon.setImageBitmap(bmp);
                this.bmp = bmp;
                break;

            // 自动定位相关处理
            case MAP:
                // Of the returned extras, only the address text reaches the form.
                Bundle bundle = data.getExtras();
                String driver_city = bundle.getString("city");// 城市
                String behalfGetAddr = bundle.getString("addr");// 地址
                double driver_x_point = bundle.getDouble("loc_x");
                double driver_y_point = bundle.getDouble("loc_y");
                etAddr.setText(behalfGetAddr);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Acting only when isChecked is true ignores the uncheck event of the other button, so sex
        // follows the button just turned on.
        if (isChecked) switch (buttonView.getId()) {
            case R.id.rbMan:
                sex = "0";
                break;
            case R.id.rbWomem:
                sex = "1";
                break;

            default:
                break;
        }
    }
}

/*
 * Collects a driver's name, licence number, licence class, years of driving, city, car ownership
 * and up to three cropped photos, then posts them together with the phone, password and referrer
 * phone taken from the launching Intent's extras. Photo capture is a chain of calls: tapping an
 * image sets type, popOption picks camera or gallery, onActivityResult sends either result into a
 * 100×100 crop, and the crop result is stored in bmp[type] and shown on the matching ImageView. On
 * submit, name and licence number must be non-blank, and each stored bitmap is encoded to a
 * string, with an empty string for any photo never taken. When the server answers ok, a dialog
 * leads on to MainTabActivity and closes this screen.
 */
package com.brinedor.activity.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.YueDriverApplication;
import com.brinedor.activity.MainTabActivity;
import com.brinedor.activity.custom.ProvinceAndCityActivity;
import com.brinedor.bean.ChargeBean;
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

import java.io.File;

/**司机完善信息
 * 
 *
 */
public class DriverCompleteInfoActivity extends Activity implements View.OnClickListener,RadioGroup.OnCheckedChangeListener{
	
	private static final String TAG = "DriverCompleteInfoActivity";
	private Bundle bundle;
	private Button btnLeft;
	private TextView tvTitle;
	private String username;
	private EditText etUsername;//姓名
	
	private String imgPro;//证件照
	private String imgIdCard;//身份证照
	private String imgDriver;//驾驶证照
	
	private ImageView ivImgPro;
	private ImageView ivImgIdCard;
	private ImageView ivImgDriver;
	
	private ProgressDialog pd;
	private Button btnSubmit;
	private String pwd;
	private String recommendTel;
	
	private static final int CODE_PICK_IMG = 1;//相册
    private static final int CODE_TAKE_PHOTO = 2;//拍照
    private static final int CODE_CROP = 3;//裁剪
    /**
     * Set only in createPhotoDir, and only when external storage is mounted during onCreate;
     * otherwise it stays null.
     */
    private File PHOTO_DIR;//拍照图片存储地址
	
    private String imgPath;
	private String code;
	
	private CharSequence[] driverAgeType = {"1年","2年","3年","4年","5年","10年"};
	private CharSequence[] driverLienceType = {"A1","A2","B1","B2","C1","C2"};
	private TextView tvDriverAge;
	private TextView tvLicenceType;
	private LinearLayout llDriverAge;
	private LinearLayout llLicenceType;
	/**
	 * Defaults equal the first entry of each selection dialog, so a driver who never opens a
	 * dialog submits "1" and "A1".
	 */
	private String driverAge = "1";
	private String licenceType = "A1";
	
	private EditText etLicence;//驾驶证号
	/**
	 * Indexed by type (1 to 3); onActivityResult writes the slot and submit reads slots 1, 2 and 3
	 * for image, code and icences.
	 */
	private Bitmap[] bmp = new Bitmap[4];//按type存放三张照片
	private LinearLayout llCity;
	private TextView tvCity;
	/**
	 * Request code for the city picker, kept apart from the three photo request codes so
	 * onActivityResult can tell the results apart.
	 */
	private static final int PROVINCE = 5;
	
	private String city_id;
	/**
	 * Camera output target, kept as a field because the CODE_TAKE_PHOTO result is cropped from
	 * this file and not from the returned Intent.
	 */
	private File file;
	/**
	 * Shared between the click handler and onActivityResult: the crop that arrives is assigned to
	 * whichever image was tapped last.
	 */
	private int type = 1;//截取证件照
	/**
	 * Sent as cardri and changed only by onCheckedChanged.
	 */
	private String isHasCar = "0";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.complete_info);
		// The launching Intent must carry extras; username, code, recommendTel and pwd are read
		// from them here and reused on submit.
		bundle = getIntent().getExtras();
		username = bundle.getString("username");
		code = bundle.getString("code");
		recommendTel = bundle.getString("recommendTel");
		pwd = bundle.getString("pwd");
		fillView();
		createPhotoDir();
		
		((YueDriverApplication)getApplicationContext()).addActivity(this);
	}
	
	private void fillView() {
		etUsername = (EditText) findViewById(R.id.etUsername);
		etLicence = (EditText) findViewById(R.id.etLicence);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("完善信息");
		
		ivImgPro = (ImageView) findViewById(R.id.ivImgPro);
		ivImgPro.setOnClickListener(this);
		ivImgIdCard = (ImageView) findViewById(R.id.ivImgIdCard);
		ivImgIdCard.setOnClickListener(this);
		ivImgDriver = (ImageView) findViewById(R.id.ivImgDriver);
		ivImgDriver.setOnClickListener(this);
		
		llDriverAge = (LinearLayout) findViewById(R.id.llDriverAge);
		llDriverAge.setOnClickListener(this);
		tvDriverAge = (TextView) findViewById(R.id.tvDriverAge);
		llLicenceType = (LinearLayout) findViewById(R.id.llLicenceType);
		llLicenceType.setOnClickListener(this);
		tvLicenceType = (TextView) findViewById(R.id.tvLicenceType);
		
		llCity = (LinearLayout) findViewById(R.id.llCity);
		llCity.setOnClickListener(this);
		tvCity = (TextView) findViewById(R.id.tvCity);
		// city_id stays null unless a city id is saved in preferences or the city picker returns
		// one.
		if (!StringUtil.isBlank(SharedPrefUtil.getCityId())) {
			city_id = SharedPrefUtil.getCityId();
		}
		if (!StringUtil.isBlank(SharedPrefUtil.getCityName())) {
			tvCity.setText(SharedPrefUtil.getCityName());
		}else{
			tvCity.setText("");
		}
		RadioGroup rgroup = (RadioGroup) findViewById(R.id.rgroup);
		rgroup.setOnCheckedChangeListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSubmit:
			String name = etUsername.getText().toString().trim();
			String driver_code= etLicence.getText().toString().trim();
			// Name is checked before licence number, so only the first missing field is reported;
			// photos and city are optional.
			if (StringUtil.isBlank(name)) {
				Tools.toast(getApplicationContext(), "您的姓名不能为空！");
				return;
			}else if (StringUtil.isBlank(driver_code)) {
				Tools.toast(getApplicationContext(), "您的驾驶证号不能为空！");
				return;
			}
			//编码
			if (bmp[1] != null) {
				// A photo that was never cropped is sent as an empty string, not left out of the
				// request.
				imgPro = ImageUtil.bmp2EncodedString(bmp[1]);
			}else{
				imgPro = "";
			}
			if (bmp[2] != null) {
				imgIdCard = ImageUtil.bmp2EncodedString(bmp[2]);
			}else{
				imgIdCard = "";
			}
			if (bmp[3] != null) {
				imgDriver = ImageUtil.bmp2EncodedString(bmp[3]);
			}else{
				imgDriver = "";
			}
			if (NetUtil.checkNet(this)) {
				// The progress dialog is built once and reused on later submits; both response
				// callbacks dismiss it.
				if (pd == null) {
					pd = new ProgressDialog(this);
					pd.setMessage(getString(R.string.loading));
				}
				pd.show();
				// Arguments are positional: username goes out as "tel", imgPro as "image", imgIdCard
				// as "code" and imgDriver as "icences", so any reordering of LoadData's parameters
				// must be mirrored here.
				LoadData(username,pwd,recommendTel,imgPro,imgIdCard,imgDriver,name,driver_code,driverAge,city_id,licenceType,isHasCar);
			}else {
				Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.btnLeft:
			finish();
			break;
		case R.id.llDriverAge:
			//选择驾驶年限
			alertDialog(true,driverAgeType);
			break;
		case R.id.llCity:
			//选择城市
			Intent intent = new Intent();
			intent.setClass(DriverCompleteInfoActivity.this, ProvinceAndCityActivity.class);
			intent.putExtra("role_type", 1);
			// The picker's answer comes back under PROVINCE and is handled in onActivityResult.
			startActivityForResult(intent, PROVINCE);
			break;
		case R.id.llLicenceType:
			//选择驾照类型
			alertDialog(false,driverLienceType);
			break;
		case R.id.ivImgPro:
			//拍摄证件照
			type = 1;
			popOption();
			break;
		case R.id.ivImgIdCard:
			//拍摄身份证照
			type = 2;
			popOption();
			break;
		case R.id.ivImgDriver:
			//拍摄驾驶证照
			type = 3;
			popOption();
			break;
		default:
			break;
		}
	}

	/**
	 * 	
		//驾驶年限 isDriverAge == true
		--1年=1
		--2年=2
		--3年=3
		--4年=4
		--5年=5
		--10年=10
	
		//驾驶证类型 isDriverAge == false
		--A1=A1
		--A2=A2
		--B1=B1
		--B2=B2
		--C1=C1
		--C2=C2
	 */
	private void alertDialog(final boolean isDriverAge,final CharSequence[] OPTIONS) {
		// Maps the tapped index to a code by position, so the order of OPTIONS must match the
		// cases below. For ages the code is the number of years, which makes index 5 give "10";
		// for licence classes it equals the label, e.g. which = 4 gives "C1".
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(OPTIONS, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					if(isDriverAge){
						driverAge = "1";
						tvDriverAge.setText(OPTIONS[0]);
					}else{
						licenceType = "A1";
						tvLicenceType.setText(OPTIONS[0]);
					}
					break;
				case 1:
					if (isDriverAge) {
						driverAge = "2";
						tvDriverAge.setText(OPTIONS[1]);
					}else{
						licenceType = "A2";
						tvLicenceType.setText(OPTIONS[1]);
					}
					break;
				case 2:
					if (isDriverAge) {
						driverAge = "3";
						tvDriverAge.setText(OPTIONS[2]);
					}else{
						licenceType = "B1";
						tvLicenceType.setText(OPTIONS[2]);
					}
					break;
				case 3:
					if(isDriverAge){
						driverAge = "4";
						tvDriverAge.setText(OPTIONS[3]);
					}else{
						licenceType = "B2";
						tvLicenceType.setText(OPTIONS[3]);
					}
					break;
				case 4:
					if (isDriverAge) {
						driverAge = "5";
						tvDriverAge.setText(OPTIONS[4]);
					}else{
						licenceType = "C1";
						tvLicenceType.setText(OPTIONS[4]);
					}
					break;
				case 5:
					if (isDriverAge) {
						driverAge = "10";
						tvDriverAge.setText(OPTIONS[5]);
					}else{
						licenceType = "C2";
						tvLicenceType.setText(OPTIONS[5]);
					}
					break;

				default:
					break;
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**提交信息
	 * @param tel 手机号
	 * @param password 登录密码
	 * @param invite_tel 推荐人手机号
	 * @param image 证件照
	 * @param code 身份证照
	 * @param icences 驾驶证照
	 * @param name 姓名
	 * @param driver_code 驾驶证号
	 * @param driver_year 驾驶证年限
	 * @param city_id 城市ID
	 * @param driver_type 驾驶证类型
	 * @param cardri 1有车，0无车
	 */
	private void LoadData(String tel,String password,String invite_tel,String image,String code,String icences,
			String name,String driver_code,String driver_year,String city_id,String driver_type,String cardri) {
		
		// Every field is put, including empty photo strings and a city_id that may still be null.
		RequestParams params = new RequestParams();
		params.put("tel", tel);
		params.put("password", password);
		params.put("invite_tel", invite_tel);
		params.put("image", image);
		params.put("code", code);
		params.put("icences", icences);
		params.put("name", name);
		params.put("driver_code", driver_code);
		params.put("driver_year", driver_year);
		params.put("city_id", city_id);
		params.put("driver_type", driver_type);
		params.put("cardri", cardri);
		YueDriverHelper.post("Driver/Api/apply_driver", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String result) {
				
				Log.i(TAG, "司机完善信息："+result);
				if (pd != null) {
					pd.dismiss();
				}
				// If ok() is false, the only visible effect is the progress dialog closing.
				ChargeBean commonBean = JSON.parseObject(result, ChargeBean.class);
				if (commonBean.ok()) {
					final Dialog dialog = DialogUtil.DriverInfoSuccess(DriverCompleteInfoActivity.this);
					ImageView iv_cancel = (ImageView) dialog.findViewById(R.id.iv_cancel);
					// With the cancel icon hidden, the confirm button is the only way out of the
					// dialog, and it always continues to the main screen.
					iv_cancel.setVisibility(View.GONE);
					Button btnOk = (Button) dialog.findViewById(R.id.btnReport);
					btnOk.setVisibility(View.VISIBLE);
					btnOk.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
							//跳转主界面
							Intent intent = new Intent(getApplicationContext(), MainTabActivity.class);
							startActivity(intent);
							// Finishing here keeps Back on the main screen from returning to this
							// form.
							finish();
						}
					});
				}
				super.onSuccess(result);
			}
			@Override
			public void onFailure(Throwable arg0, String errorMsg) {
				Log.d(TAG, "onFailure()"+errorMsg);
				if (pd != null) {
					pd.dismiss();
				}
				// A network failure leaves all entered data and photos in place, so the driver can
				// submit again.
				Tools.toastFailure(getApplicationContext());
			}
			
		});
	}
	
	private void popOption() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Index 0 starts the camera and index 1 the gallery; both end in the same crop step.
		final CharSequence[] OPTIONS = { "拍照", "相册" };
		builder.setItems(OPTIONS, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// 拍照
					takePhoto();
					break;
				case 1:
					// 相册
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
	
	/**
	 * 创建存储图片的文件夹
	 */
	private void createPhotoDir() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Each photo taken goes into this directory on external storage under a name from
			// FileUtil.getPhotoFileName.
			PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/joymoto/");
			if (!PHOTO_DIR.exists()) {
				PHOTO_DIR.mkdirs();// 创建照片的存储目录
			}
		} else {
			Toast.makeText(this, "请检查SD卡是否正常", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void takePhoto() {
		// Checked again at capture time, since storage may have been unmounted after onCreate.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			doTakePhoto();
		} else {
			Toast.makeText(this, "请检查SD卡是否正常", Toast.LENGTH_SHORT).show();
		}
	}
	
	protected void doTakePhoto() {
		try {
			// A new file is made for each capture; the file field holds it until the
			// CODE_TAKE_PHOTO result arrives.
			file = new File(PHOTO_DIR, FileUtil.getPhotoFileName());
			Intent intent = getTakePickIntent(file);
			startActivityForResult(intent, CODE_TAKE_PHOTO);
		} catch (ActivityNotFoundException e) {
			// Thrown by startActivityForResult when no app can handle the capture Intent.
			Toast.makeText(this, "拍照出错", Toast.LENGTH_LONG).show();
		}
	}
	
	public static Intent getTakePickIntent(File f) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		// With EXTRA_OUTPUT set, the camera writes the image to f, which is why the capture result
		// is read from the file and not from the returned data.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		return intent;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any cancelled or failed result, including a cancelled crop or city pick, shows the
		// failure toast and leaves earlier photos and the chosen city unchanged.
		if (Activity.RESULT_OK != resultCode) {
			Tools.toastFailure(getApplicationContext());
			return;
		}
		switch (requestCode) {
		case CODE_PICK_IMG://相册
			Uri selectedImageUri = data.getData();
			imgPath = selectedImageUri == null ? null : ImageUtil.getPath(this, selectedImageUri);
			// Both sources lead into the same 100×100 crop, whose result arrives as CODE_CROP.
			// Without a path (no URI, or none found for it) there is nothing to crop.
			if (imgPath != null)
				ImageUtil.doCropPhoto(this, new File(imgPath), 100, 100, CODE_CROP);
			break;
		case CODE_TAKE_PHOTO://拍照
			ImageUtil.doCropPhoto(this, file, 100, 100, CODE_CROP);
			break;
		case CODE_CROP://裁剪
			// The crop step returns its bitmap in the "data" extra.
			Bitmap bmp = data.getParcelableExtra("data");
			// Types 1 and 2 have their own views; any other value goes to the licence photo view.
			if (type == 1) {
				ivImgPro.setImageBitmap(bmp);
			}else if (type == 2) {
				ivImgIdCard.setImageBitmap(bmp);
			}else{
				ivImgDriver.setImageBitmap(bmp);
			}
			// Each type keeps its own crop, which submit encodes for its own image field.
			this.bmp[type] = bmp;
			break;
		case PROVINCE:
			// city_id takes whatever the picker returns, while the label changes only for a
			// non-blank name.
			city_id = data.getStringExtra("cityid");
			String cityname = data.getStringExtra("cityname");
			if (!StringUtil.isBlank(cityname)) {
				tvCity.setText(cityname);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * RadioGroup 是否有车
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Only the two known buttons change isHasCar; any other id leaves the previous value.
		switch (checkedId) {
		case R.id.rbHasCar:
			//有车
			isHasCar = "1";
			break;
		case R.id.rbNoCar:
			//无车
			isHasCar = "0";
			break;
		}
	}

}

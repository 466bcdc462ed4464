/*
 * Form for a repair service point that gathers three cropped photos, an address with coordinates
 * and a contact phone. It starts from the stored location and the login phone, and each picker is
 * launched with startActivityForResult and answered in onActivityResult by request code. A photo
 * takes two round trips: an image-view click records the slot in photoSlot, and the dialog starts
 * the camera or gallery. That result goes to a 200x200 crop, and the crop result fills the
 * recorded slot. The address and contact pickers update the address text and coordinates, or the
 * phone text.
 */
package com.brinedor.activity.leftmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinedor.R;
import com.brinedor.activity.custom.AddressActivity;
import com.brinedor.bean.LocInfo;
import com.brinedor.util.FileUtil;
import com.brinedor.util.ImageUtil;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;

import java.io.File;

public class MyRepairCarActivity extends Activity implements View.OnClickListener {

	private TextView tvPhone;
	private ImageView ivPhone;
	private TextView tvAddr;
	private ImageView ivAddr;
	private ImageView repairImg1;
	private ImageView repairImg2;
	private ImageView repairImg3;
	
	/**
	 * These start from the stored location and are replaced by the map picker's coordinates.
	 */
	private String lon;
	private String lat;

	/**
	 * MAP and REQUEST_CONTACT must stay distinct from the three photo codes below, because
	 * onActivityResult dispatches on all five.
	 */
	private static final int MAP = 100;
	private static final int REQUEST_CONTACT = 101;

	/**
	 * This is the file the camera is told to write into. It is kept as a field because the crop
	 * step after CODE_TAKE_PHOTO reads the same file.
	 */
	private File file;

	/**
	 * Holds "1", "2" or "3" and is set before the photo dialog opens; the crop result is routed by
	 * this value.
	 */
	private String photoSlot = null;
	private String image1 = null;
	private String image2 = null;
	private String image3 = null;
	private Bitmap bmp1;
	private Bitmap bmp2;
	private Bitmap bmp3;

	private static final int CODE_PICK_IMG = 1;
	private static final int CODE_TAKE_PHOTO = 2;
	private static final int CODE_CROP = 3;

	private File PHOTO_DIR;

	private String imgPath = null;
	private LocInfo mLocInfo;

	private String city = "";

	private String address = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_repair_car);
		mLocInfo = SharedPrefUtil.getLocInfo();
		lon = mLocInfo.lon;
		lat = mLocInfo.lat;
		
		findView();

	}

	private void findView() {
		TextView title = (TextView) findViewById(R.id.tvTitle);
		title.setText("服务点详情");

		Button btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);

		repairImg1 = (ImageView) findViewById(R.id.iv_repairImage1);
		repairImg1.setOnClickListener(this);
		repairImg2 = (ImageView) findViewById(R.id.iv_repairImage2);
		repairImg2.setOnClickListener(this);
		repairImg3 = (ImageView) findViewById(R.id.iv_repairImage3);
		repairImg3.setOnClickListener(this);

		tvAddr = (TextView) findViewById(R.id.repair_tvAddr);
		if (!StringUtil.isBlank(mLocInfo.addr)) {
			tvAddr.setText(mLocInfo.addr);
		}
		ivAddr = (ImageView) findViewById(R.id.repair_ivPickAddr);
		ivAddr.setOnClickListener(this);

		tvPhone = (TextView) findViewById(R.id.repair_tvPhone);
		tvPhone.setText(SharedPrefUtil.getLoginBean().tel);
		ivPhone = (ImageView) findViewById(R.id.repair_ivContact);
		ivPhone.setOnClickListener(this);

	}

	private void fillData() {

	}

	@Override
	public void onClick(View v) {
		// One intent serves every branch, but only the address and contact cases fill it in and
		// launch it.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btnLeft:
			this.finish();
			break;
		case R.id.iv_repairImage1: {
			photoSlot = "1";
			popOption();
			break;
		}
		case R.id.iv_repairImage2: {
			photoSlot = "2";
			popOption();
			break;
		}
		case R.id.iv_repairImage3: {
			photoSlot = "3";
			popOption();
			break;
		}
		case R.id.repair_ivPickAddr: {
			intent.setClass(getApplicationContext(), AddressActivity.class);
			startActivityForResult(intent, MAP);
			break;
		}
		case R.id.repair_ivContact: {
			// This is a pick action on the contacts directory type, and the chosen contact's URI
			// comes back under REQUEST_CONTACT.
			intent.setAction("android.intent.action.PICK");
			intent.setType("vnd.android.cursor.dir/contact");
			startActivityForResult(intent, REQUEST_CONTACT);
			break;
		}
		default:
			break;
		}
	}

	private void popOption() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog's index 0 starts the camera and index 1 starts the gallery.
		final CharSequence[] OPTIONS = { "拍照", "相册" };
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
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			doTakePhoto();// 用户点击了从照相机获取 拍照
		} else {
			Toast.makeText(this, "请检查SD卡是否正常", Toast.LENGTH_SHORT).show();
		}
	}

	protected void doTakePhoto() {
		try {
			// takePhoto has checked that external storage is mounted.
			PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/joymoto/");
			PHOTO_DIR.mkdirs();
			// The photo goes into the joymoto folder on external storage, under a name produced by
			// FileUtil.
			file = new File(PHOTO_DIR, FileUtil.getPhotoFileName());
			Intent intent = getTakePickIntent(file);
			startActivityForResult(intent, CODE_TAKE_PHOTO);// 启动照相
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "拍照出错", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * EXTRA_OUTPUT makes the camera app write the picture to f, so the result intent's data is not
	 * read for CODE_TAKE_PHOTO.
	 */
	public static Intent getTakePickIntent(File f) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		return intent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than OK, including a user cancel, shows the failure toast and skips all
		// handling below.
		if (Activity.RESULT_OK != resultCode) {
			Tools.toastFailure(getApplicationContext());
		} else {
			switch (requestCode) {// requestCode识别哪个Activity

			case CODE_PICK_IMG:// 选择图片
				Uri selectedImageUri = data.getData();// 获取图片的URI
				// A null URI leaves imgPath null, and the crop is then skipped.
				imgPath = null == selectedImageUri ? null : ImageUtil.getPath(this, selectedImageUri);
				// Both the picked and the captured image go through a 200x200 crop, and the crop
				// result comes back as CODE_CROP. Without a path there is nothing to crop.
				if (imgPath != null) {
					ImageUtil.doCropPhoto(this, new File(imgPath), 200, 200,
							CODE_CROP);
				}
				break;

			case CODE_TAKE_PHOTO: {// 拍照
				ImageUtil.doCropPhoto(this, file, 200, 200, CODE_CROP);
				break;
			}

			case CODE_CROP: {
				// The crop returns its bitmap in the "data" extra. A null bitmap still goes to the
				// chosen slot, which clears that image view.
				Bitmap bmp = data.getParcelableExtra("data");
				if (bmp == null) {
					Log.e("TAG", "null");
				} else {
					Log.e("TAG", "22222222 null");
				}
				// photoSlot is non-null here only because each crop flow starts from an image-view
				// click.
				if (photoSlot.equals("1")) {
					repairImg1.setImageBitmap(bmp);
					bmp1 = bmp;
				} else if (photoSlot.equals("2")) {
					repairImg2.setImageBitmap(bmp);
					bmp2 = bmp;
				} else if (photoSlot.equals("3")) {
					repairImg3.setImageBitmap(bmp);
					bmp3 = bmp;
				}
				break;
			}
			case MAP: {
				// loc_x is stored as lat and loc_y as lon, e.g. loc_x 31.2 gives lat "31.2". The
				// address text changes only when addr is not blank.
				Bundle bundle = data.getExtras();
				city = bundle.getString("city");
				address = bundle.getString("addr");
				double locx = bundle.getDouble("loc_x");
				double locy = bundle.getDouble("loc_y");
				lat = String.valueOf(locx);
				lon = String.valueOf(locy);
				if (!StringUtil.isBlank(address)) {
					tvAddr.setText(address);
				}
				break;
			}
			case REQUEST_CONTACT: {
				try {
					// managedQuery ties the cursor to the activity's lifecycle, and
					// FileUtil.getContactInfo reads the number from it. Any exception is printed,
					// and the phone text is left as it was.
					Cursor cursor = managedQuery(data.getData(), null, null,
							null, null);
					ContentResolver contentResolver = getContentResolver();
					String phoneNumber = FileUtil.getContactInfo(data, cursor, contentResolver);
					tvPhone.setText(phoneNumber);
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			}
			}
		}
	}
}

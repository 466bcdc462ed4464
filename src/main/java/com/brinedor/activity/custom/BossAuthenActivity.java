/*
 * Lets the user fill two image slots by taking a photo or picking one from the gallery, cropping
 * it to 200x200 and showing the result in the tapped slot. Tapping a slot records the slot in type
 * and opens a two-choice dialog. The chosen source returns to onActivityResult, which routes the
 * image through a crop request, and the crop result is stored as bmp1 or bmp2. type and the camera
 * output file are saved in the instance state, so they survive the activity being recreated while
 * another app is in front. Submit turns each held bitmap into an encoded string through ImageUtil.
 */
package com.brinedor.activity.custom;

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
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinedor.R;
import com.brinedor.activity.leftmenu.CustomCompleteInfoActivity;
import com.brinedor.util.FileUtil;
import com.brinedor.util.ImageUtil;
import com.brinedor.util.Tools;

import java.io.File;

/**
 * BOSS认证activity
 */
public class BossAuthenActivity extends Activity implements View.OnClickListener {
	private RelativeLayout leftlayout;// 返回按钮
	private ImageView ivUpload1;// 上传图片1
	private ImageView ivUpload2;// 上传图片2

	/**
	 * Each stays null until a crop result arrives for its slot; submit skips null ones.
	 */
	private Bitmap bmp1, bmp2, bmp3;// 上传的图片通过bitmap形式存储

	private static final int CODE_PICK_IMG = 1;// 从相册选取图片
	private static final int CODE_TAKE_PHOTO = 2;// 拍照
	private static final int CODE_CROP = 3;// 裁剪图片

	/**
	 * Stays null when external storage is not mounted at creation.
	 */
	private File PHOTO_DIR;
	/**
	 * Camera output target: set just before the camera starts, and read back when the camera
	 * returns.
	 */
	private File file;
	String imgPath;

	/**
	 * "1" sends the next crop result to ivUpload1; any other value sends it to ivUpload2.
	 */
	String type = "1";// ivUpload1的上传的标志

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.boss_authentication);
		leftlayout = (RelativeLayout) findViewById(R.id.btn_left_layout);
		leftlayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findView();
		createPhotoDir();
		// A screen recreated while the camera or the crop was open gets back its photo file and slot.
		if (savedInstanceState != null) {
			type = savedInstanceState.getString("type");
			file = (File) savedInstanceState.getSerializable("file");
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("type", type);
		outState.putSerializable("file", file);
	}

	private void findView() {
		((TextView) findViewById(R.id.tvTitle)).setText("BOSS认证");

		Button btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		ImageView ivImage = (ImageView) findViewById(R.id.ivImage);
		ivUpload1 = (ImageView) findViewById(R.id.ivUpload1);
		ivUpload2 = (ImageView) findViewById(R.id.ivUpload2);
		TextView tvTel = (TextView) findViewById(R.id.tvTel);
		TextView tvSex = (TextView) findViewById(R.id.tvSex);
		TextView tvInfo = (TextView) findViewById(R.id.tvInfo);
		Button btnSubmit = (Button) findViewById(R.id.btnSubmit);

		tvInfo.setOnClickListener(this);
		ivUpload1.setOnClickListener(this);
		ivUpload2.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);
	}

	private void fillData() {

	}

	private String image1 = "";
	private String image2 = "";
	private String image3 = "";

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		case R.id.tvInfo: {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), CustomCompleteInfoActivity.class);
			startActivity(intent);
		}
			break;
		case R.id.ivUpload1:
			type = "1";
			popOption();
			break;
		case R.id.ivUpload2:
			type = "2";
			popOption();
			break;
		case R.id.btnSubmit:
			// Only slots that have received a cropped bitmap are encoded; the others keep their
			// empty string.
			if (bmp1 != null) {
				image1 = ImageUtil.bmp2EncodedString(bmp1);
			}
			if (bmp2 != null) {
				image2 = ImageUtil.bmp2EncodedString(bmp2);
			}
			if (bmp3 != null) {
				image3 = ImageUtil.bmp2EncodedString(bmp3);
			}
			break;
		}
	}

	private void popOption() {
		AlertDialog.Builder builder = new AlertDialog.Builder(BossAuthenActivity.this);
		// Index 0 takes a photo and index 1 opens the gallery, matched by position in the switch
		// below.
		final CharSequence[] OPTIONS = { "拍照", "相册" };
		builder.setItems(OPTIONS, new DialogInterface.OnClickListener() {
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

	/**
	 * @Description 创建保存照片的目录
	 */
	private void createPhotoDir() {
		// The folder is created only if it is missing; with storage unavailable the user is told,
		// and PHOTO_DIR stays null.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String dirpath = Environment.getExternalStorageDirectory() + "/joymoto/";
			PHOTO_DIR = new File(dirpath);
			if (!PHOTO_DIR.exists())
				PHOTO_DIR.mkdirs();
		} else {
			Toast.makeText(this, "请检查SD卡是否正常", Toast.LENGTH_SHORT).show();
		}
	}

	private void takePhoto() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			doTakePhoto();
		else
			Toast.makeText(this, "请检查SD卡是否正常", Toast.LENGTH_SHORT).show();
	}

	protected void doTakePhoto() {
		try {
			// Each shot gets a new file name. EXTRA_OUTPUT makes the camera write the image to
			// this file, so the CODE_TAKE_PHOTO branch crops this field's file rather than reading
			// the result intent.
			file = new File(PHOTO_DIR, FileUtil.getPhotoFileName());
			Intent intent = getTakePickIntent(file);
			startActivityForResult(intent, CODE_TAKE_PHOTO);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "拍照出错", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 拍照跳转
	 */
	public static Intent getTakePickIntent(File f) {

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		return intent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed step, including the crop, shows a failure toast and stops, so data
		// is read only after success.
		if (Activity.RESULT_OK != resultCode) {
			Tools.toastFailure(getApplicationContext());
			return;
		}
		Bitmap bmp;
		switch (requestCode) {
		case CODE_PICK_IMG:
			Uri selectedImageUri = data.getData();
			imgPath = selectedImageUri == null ? null : ImageUtil.getPath(this, selectedImageUri);
			// Both sources are cropped to 200x200, and the crop returns as CODE_CROP.
			// Without a path (no URI, or none found for it) there is nothing to crop.
			if (imgPath != null)
				ImageUtil.doCropPhoto(this, new File(imgPath), 200, 200, CODE_CROP);
			break;
		case CODE_TAKE_PHOTO:
			ImageUtil.doCropPhoto(this, file, 200, 200, CODE_CROP);
			break;
		case CODE_CROP:
			// The cropped bitmap is read from the result extras under "data", not from a file.
			bmp = data.getParcelableExtra("data");
			if (type.equals("1")) {
				ivUpload1.setImageBitmap(bmp);
				bmp1 = bmp;
			} else {
				ivUpload2.setImageBitmap(bmp);
				bmp2 = bmp;
			}

			break;
		}
	}
}

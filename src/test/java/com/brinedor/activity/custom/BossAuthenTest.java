/*
 * Runs the boss verification screen under Robolectric. The first test checks that picked photos
 * fill the two upload slots and that the info link opens the profile screen. The second test
 * follows the chain the screen starts itself: choosing the first dialog item launches the camera
 * with an output Uri, result code 2 passes that Uri on to a crop request, and result code 3
 * delivers the cropped bitmap. The activity is recreated between the capture and its result, so
 * the screen must keep the Uri and the target slot across recreation.
 */
package com.brinedor.activity.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.AppCase;
import com.brinedor.R;
import com.brinedor.activity.leftmenu.CarportTest;
import com.brinedor.activity.leftmenu.CustomCompleteInfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class BossAuthenTest extends AppCase {

	@Test
	public void photoSlotsFillFromPickedPicturesAndTheLinkOpensTheProfile() {
		BossAuthenActivity a = Robolectric.buildActivity(BossAuthenActivity.class).setup().get();
		assertEquals("BOSS认证", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
		CarportTest.pickPhoto(a, R.id.ivUpload1);
		CarportTest.pickPhoto(a, R.id.ivUpload2);
		a.findViewById(R.id.tvInfo).performClick();
		assertEquals(CustomCompleteInfoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPhotoTakenWhileTheScreenWasRecreatedFillsItsSlot() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<BossAuthenActivity> c = Robolectric.buildActivity(BossAuthenActivity.class).setup();
		c.get().findViewById(R.id.ivUpload2).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 拍照
		// The output Uri is read before recreation so it can be compared with the one the new
		// instance sends to the crop step.
		Uri photo = shadowOf(c.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		c.recreate(); // the system needed the memory while the camera was open
		BossAuthenActivity a = c.get();
		shadowOf(a).callOnActivityResult(2, Activity.RESULT_OK, new Intent()); // the photo taken
		// This only passes if the recreated screen still knows the Uri it asked the camera to
		// write to.
		assertEquals(photo, shadowOf(a).getNextStartedActivityForResult().intent.getData());
		Bitmap bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		shadowOf(a).callOnActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("data", bmp)); // the crop
		// assertSame checks that the slot shows the very bitmap from the crop result's data extra,
		// and that it landed in slot 2, the slot clicked before recreation.
		assertSame(bmp, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.ivUpload2)).getDrawable()).getBitmap());
	}
}

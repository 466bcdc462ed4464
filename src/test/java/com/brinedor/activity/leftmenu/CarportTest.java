/*
 * Covers the side menu's spot screens (listing a user's spots and publishing a new one) and the
 * service-point form. Every test runs logged in, with a stored location that the forms copy into
 * their address fields. Photos are filled without a camera or gallery: a slot's click opens a
 * chooser dialog, and the test answers the started-for-result intents through the activity's
 * shadow. Results are read back from the Backend parks table and from the rebuilt list.
 */
package com.brinedor.activity.leftmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinedor.AppCase;
import com.brinedor.R;
import com.brinedor.activity.custom.AddressActivity;
import com.brinedor.bean.LocInfo;
import com.brinedor.util.SharedPrefUtil;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import backend.Backend;

/** The side menu's "我的车位" (my spots, publishing one) and "我的提交" (the service point form). */
public class CarportTest extends AppCase {

	@Before
	public void loggedInAtPeoplesSquare() throws Exception {
		// The location is stored before login so that the forms opened later can prefill this
		// address.
		LocInfo l = new LocInfo();
		l.lon = "121.4737";
		l.lat = "31.2304";
		l.addr = "上海市黄浦区人民广场";
		SharedPrefUtil.setLocInfo(l);
		login(CUSTOMER, "0");
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Fills a photo slot as a user does: the slot, "相册", a picture from the gallery, then the crop. */
	public static void pickPhoto(Activity a, int slot) {
		a.findViewById(slot).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity sa = shadowOf(a);
		Intent pick = sa.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Returns a file URI from the gallery, after which the screen must ask for a crop of that
		// same file.
		sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/sdcard/DCIM/car.jpg"))));
		Intent crop = sa.getNextStartedActivityForResult().intent;
		assertEquals("/sdcard/DCIM/car.jpg", crop.getData().getPath());
		Bitmap bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// The crop answers with a bitmap in the "data" extra, and the slot must show that very
		// instance.
		sa.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", bmp));
		assertSame(bmp, ((BitmapDrawable) ((ImageView) a.findViewById(slot)).getDrawable()).getBitmap());
	}

	/** A photo slot whose gallery answers without a picture, then the camera: where the camera is to write. */
	static String noPictureThenCamera(Activity a, int slot) {
		// External storage must be mounted for the camera choice to get a file to write to.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowActivity sa = shadowOf(a);
		// Drains earlier started-for-result intents so that the next one read belongs to this
		// click.
		while (sa.getNextStartedActivityForResult() != null)
			;
		a.findViewById(slot).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// A gallery result without data must not go on to start a crop.
		sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		assertNull(sa.getNextStartedActivityForResult());
		a.findViewById(slot).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The camera intent carries its output file in EXTRA_OUTPUT; that path is returned.
		return ((Uri) sa.getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
	}

	ListView mySpots() {
		MyCarportActivity a = Robolectric.buildActivity(MyCarportActivity.class).setup().get();
		// The list loads asynchronously, and the progress view going away marks the end of the
		// load.
		await(() -> a.findViewById(R.id.progress).getVisibility() == View.GONE);
		return a.findViewById(R.id.lvCarport);
	}

	@Test
	public void publishASpotThenItIsListed() {
		// Gives park 2 to user 1 so that the list starts with exactly one spot.
		Backend.row("parks", "park_id", "2").put("user_id", "1");
		ListView before = mySpots();
		assertEquals(1, before.getAdapter().getCount());
		assertEquals("有条件免费", text(before.getAdapter().getView(0, null, before), R.id.tv_parkPrice));
		((View) before.getParent()).findViewById(R.id.llAdd).performClick();
		Intent add = shadowOf((Activity) before.getContext()).getNextStartedActivity();
		assertEquals(CarportDetailActivity.class.getName(), add.getComponent().getClassName());

		CarportDetailActivity a = Robolectric.buildActivity(CarportDetailActivity.class, add).setup().get();
		assertEquals(CUSTOMER, text(a.getWindow().getDecorView(), R.id.park_tvPhone));
		assertEquals("上海市黄浦区人民广场", text(a.getWindow().getDecorView(), R.id.park_tvAddr));
		a.findViewById(R.id.park_label).performClick();
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.gvLabels) != null);
		// Idles the main looper 50 ms so that the grid has laid out its children before
		// getChildAt.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gvLabels)).getChildAt(1).findViewById(R.id.cb_label).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAddOk).performClick();
		// Clears the dialog record so that the next wait can only find the reopened label dialog.
		ShadowDialog.reset();
		a.findViewById(R.id.park_label).performClick();
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.gvLabels) != null);
		Dialog labels = ShadowDialog.getLatestDialog();
		GridView gv = labels.findViewById(R.id.gvLabels);
		// The label dialog offers five labels.
		assertEquals(5, gv.getAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		for (int i : new int[] { 3, 1 })
			gv.getChildAt(i).findViewById(R.id.cb_label).performClick();
		labels.findViewById(R.id.btnAddOk).performClick();
		assertFalse(labels.isShowing());

		// The camera writes under the external storage directory.
		assertTrue(noPictureThenCamera(a, R.id.park_img2).startsWith(Environment.getExternalStorageDirectory().getPath() + "/joymoto/"));
		pickPhoto(a, R.id.park_img1);
		a.findViewById(R.id.park_ivPickAddr).performClick();
		Intent map = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(AddressActivity.class.getName(), map.getComponent().getClassName());
		// The map screen answers with an address and coordinates; the coordinates are stored as
		// x_point and y_point.
		shadowOf(a).receiveResult(map, Activity.RESULT_OK,
				new Intent().putExtra("city", "上海").putExtra("addr", "上海市黄浦区福州路100号").putExtra("loc_x", 121.48).putExtra("loc_y", 31.235));
		assertEquals("上海市黄浦区福州路100号", text(a.getWindow().getDecorView(), R.id.park_tvAddr));
		// Two raises and one cut leave the price at 110.
		a.findViewById(R.id.park_ivAddMoney).performClick();
		a.findViewById(R.id.park_ivAddMoney).performClick();
		a.findViewById(R.id.park_ivCutMoney).performClick();
		await(() -> text(a.getWindow().getDecorView(), R.id.park_tvMoney).equals("110"));
		type(a, R.id.park_etNum, "A-018");
		type(a, R.id.park_name_tvAddr, "福州路车位");
		type(a, R.id.etRemark, "夜间可停");
		// Name, number, address and price are all set, so the spot is published and the screen
		// closes.
		a.findViewById(R.id.btnSubmit).performClick();
		assertEquals("车位发布成功", awaitToast());
		assertTrue(a.isFinishing());
		Map<String, Object> p = Backend.row("parks", "park_name", "福州路车位");
		assertEquals("1|A-018|上海市黄浦区福州路100号|110|夜间可停|" + CUSTOMER + "|有顶棚 地下|121.48|31.235", String.join("|", (String) p.get("user_id"),
				(String) p.get("park_number"), (String) p.get("park_address"), (String) p.get("price"), (String) p.get("remark"),
				(String) p.get("tel"), (String) p.get("label"), (String) p.get("x_point"), (String) p.get("y_point")));

		ListView after = mySpots();
		assertEquals(2, after.getAdapter().getCount());
		View row = after.getAdapter().getView(0, null, after);
		assertEquals("福州路车位", text(row, R.id.tv_park));
		// The row shows only the first of the two stored labels.
		assertEquals("有顶棚", text(row, R.id.tv_parkType));
		assertEquals("110", text(row, R.id.tv_parkPrice));
		assertEquals("上海市黄浦区福州路100号", text(row, R.id.tv_parkAddr));
		View withPicture = after.getAdapter().getView(1, null, after);
		// Pictures load asynchronously, so the test waits for the row that has one.
		await(() -> ((ImageView) withPicture.findViewById(R.id.iv_picture)).getDrawable() != null);
		// Reusing that row's view for the new spot must clear the old picture.
		assertNull(((ImageView) after.getAdapter().getView(0, withPicture, after).findViewById(R.id.iv_picture)).getDrawable());
	}

	@Test
	public void aSpotWithoutANameIsRefused() {
		CarportDetailActivity a = Robolectric.buildActivity(CarportDetailActivity.class).setup().get();
		a.findViewById(R.id.btnSubmit).performClick();
		assertEquals("请填写车位名称和地址", awaitToast());
		// A refused spot adds nothing, so the table still has its three seeded parks.
		assertEquals(3, Backend.table("parks").size());
	}

	@Test
	public void serviceFormShowsTheUsersPlaceAndPhoto() {
		// The service form prefills the stored address and the customer's phone, and its photo
		// slots work like the spot form's.
		MyRepairCarActivity a = Robolectric.buildActivity(MyRepairCarActivity.class).setup().get();
		assertEquals("服务点详情", text(a.getWindow().getDecorView(), R.id.tvTitle));
		assertEquals("上海市黄浦区人民广场", text(a.getWindow().getDecorView(), R.id.repair_tvAddr));
		assertEquals(CUSTOMER, text(a.getWindow().getDecorView(), R.id.repair_tvPhone));
		assertTrue(noPictureThenCamera(a, R.id.iv_repairImage1).startsWith(Environment.getExternalStorageDirectory().getPath() + "/joymoto/"));
		pickPhoto(a, R.id.iv_repairImage2);
	}
}

/*
 * Drives the driver's account screens under Robolectric against the in-process backend. Sign-up
 * goes from the register screen into the complete-info screen. Password reset and password change
 * each run a table of bad inputs before one valid submit. All three tests end in logsIn with the
 * new credentials. Assertions read both the screen text and the rows the screens wrote through
 * Backend.row. Each click is expected to raise exactly one toast, in the order the screen runs its
 * checks.
 */
package com.brinedor.activity.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.brinedor.AppCase;
import com.brinedor.Constants;
import com.brinedor.R;
import com.brinedor.activity.MainTabActivity;
import com.brinedor.activity.custom.ProvinceAndCityActivity;
import com.brinedor.util.ImageUtil;
import com.brinedor.util.SharedPrefUtil;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/** Driver accounts: sign-up, password reset and password change, each ending with a login on the driver login screen. */
public class DriverAccountTest extends AppCase {
	/**
	 * Phone number for the new sign-up. It is the tel key for the captchas, applications and users
	 * lookups, and the rejected self-recommendation.
	 */
	static final String NEW = "13900000009";

	/** Logs in on the driver login screen. */
	static void logsIn(String tel, String pwd) {
		// Set before the login screen is built, so the city id is already stored during setup and
		// the login request.
		SharedPrefUtil.setCityId("101");
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.etUsername, tel);
		type(a, R.id.etPwd, pwd);
		a.findViewById(R.id.btnLogin).performClick();
		// Waiting for the next screen alone would not prove a login. The stored login bean's tel
		// shows the account really signed in.
		awaitStarted(a);
		assertEquals(tel, SharedPrefUtil.getLoginBean().tel);
	}

	/**
	 * Current text of a TextView as a String. It is static so PersonalCentreTest can import it.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Picks a picture from the gallery for one photo view; the crop hands back bmp. */
	private void photo(DriverCompleteInfoActivity a, int view, Bitmap bmp) {
		a.findViewById(view).performClick();
		// Item 1 of the chooser is the entry that leads to ACTION_PICK, as the next assertion
		// checks.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The returned Uri is what the screen then asks to crop; the crop result below is the
		// picture it keeps.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/sdcard/p.jpg"))));
		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", bmp));
	}

	@Test
	public void driverSignsUpAndLogsIn() {
		DriverRegisterActivity reg = Robolectric.buildActivity(DriverRegisterActivity.class).setup().get();
		// The empty phone field is rejected before any code is requested.
		reg.findViewById(R.id.btnGetCode).performClick();
		assertEquals("手机号码不能为空！", awaitToast());
		type(reg, R.id.etUsername, NEW);
		reg.findViewById(R.id.btnGetCode).performClick();
		assertEquals("验证码已发送，请注意查收！", awaitToast());
		// The code is read from the captchas row the backend stored for NEW, not from any message
		// on the device.
		String code = (String) Backend.row("captchas", "tel", NEW).get("code");
		assertTrue(text(reg, R.id.btnGetCode).endsWith("s后获取"));
		// While the countdown runs, the button label ends in a seconds suffix. Idling the main
		// looper 61 seconds lets it finish, and the label returns to its idle text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("获取验证码", text(reg, R.id.btnGetCode));
		// Putting the new number itself as recommender is refused before the code is checked.
		type(reg, R.id.etRecommendTel, NEW);
		reg.findViewById(R.id.btnNext).performClick();
		assertEquals("邀请人号码不能是自己哦！", awaitToast());
		type(reg, R.id.etRecommendTel, DRIVER);
		type(reg, R.id.etPwd, PWD);
		// No code has been typed yet, so this submit fails on the code.
		reg.findViewById(R.id.btnNext).performClick();
		assertEquals("验证码不正确，请重新输入！", awaitToast()); // the code typed is what proves the phone
		type(reg, R.id.etCode, code);
		reg.findViewById(R.id.btnNext).performClick();
		// Next does not create the account. It hands the verified code and the password on as
		// extras to the complete-info screen.
		Intent next = shadowOf(reg).getNextStartedActivity();
		assertEquals(DriverCompleteInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(code, next.getStringExtra("code"));
		assertEquals(PWD, next.getStringExtra("pwd"));

		// Built from the captured intent so the code and pwd extras arrive as in the app.
		DriverCompleteInfoActivity a = Robolectric.buildActivity(DriverCompleteInfoActivity.class, next).setup().get();
		a.findViewById(R.id.btnSubmit).performClick();
		assertEquals("您的姓名不能为空！", awaitToast());
		type(a, R.id.etUsername, "钱师傅");
		a.findViewById(R.id.btnSubmit).performClick();
		assertEquals("您的驾驶证号不能为空！", awaitToast());
		type(a, R.id.etLicence, "310101198001010011");
		// Dialog item 5 of driver age shows "10年" and item 3 of licence type shows "B2". The users
		// row later stores these as 10 and B2.
		a.findViewById(R.id.llDriverAge).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		a.findViewById(R.id.llLicenceType).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals("10年", text(a, R.id.tvDriverAge));
		assertEquals("B2", text(a, R.id.tvLicenceType));
		a.findViewById(R.id.llCity).performClick();
		// The city picker is opened for a result. The test builds that activity from the same
		// intent, picks province position 1, lets queued work run so the city list fills, then
		// picks city 0. It feeds the picker's result intent back to the form, which shows 杭州 and
		// later stores city_id 111.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		ProvinceAndCityActivity city = Robolectric.buildActivity(ProvinceAndCityActivity.class, pick).setup().get();
		((ListView) city.findViewById(R.id.provice_list)).performItemClick(null, 1, 1);
		await(() -> true);
		((ListView) city.findViewById(R.id.city_list)).performItemClick(null, 0, 0);
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(city).getResultIntent());
		assertEquals("杭州", text(a, R.id.tvCity));
		a.findViewById(R.id.rbHasCar).performClick();
		// b[0] is null so the indices 1 to 3 match the order of the three photo calls. Each bitmap
		// has a different size so their encoded strings differ.
		Bitmap[] b = { null, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888),
				Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888) };
		photo(a, R.id.ivImgPro, b[1]);
		photo(a, R.id.ivImgIdCard, b[2]);
		photo(a, R.id.ivImgDriver, b[3]);
		a.findViewById(R.id.btnSubmit).performClick();
		// Submit succeeds once the dialog holding btnReport appears; waiting for it keeps the
		// backend reads below from racing the upload.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btnReport) != null);

		Map<String, Object> app = Backend.row("applications", "tel", NEW);
		// For each stored field in turn, the digit of the bitmap whose encoding equals it is
		// appended. "123" means image holds the ivImgPro photo, code the ivImgIdCard one and
		// icences the ivImgDriver one, each matched exactly once.
		StringBuilder which = new StringBuilder(); // the photo each image field holds
		for (String f : new String[] { "image", "code", "icences" })
			for (int i = 1; i <= 3; i++) if (ImageUtil.bmp2EncodedString(b[i]).equals(app.get(f))) which.append(i);
		assertEquals("123", which.toString());
		Map<String, Object> u = Backend.row("users", "tel", NEW);
		// One joined string checks name, driver age 10, licence B2, city 111, is_car 1 from
		// rbHasCar, and invite_tel as the recommender typed.
		assertEquals("钱师傅|10|B2|111|1|" + DRIVER, u.get("user_name") + "|" + u.get("driver_year") + "|" + u.get("driver_type") + "|"
				+ u.get("city_id") + "|" + u.get("is_car") + "|" + u.get("invite_tel"));
		// Confirming the dialog opens the main tabs and finishes the form. Logging in with PWD
		// then proves the password passed through the extras was saved.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnReport).performClick();
		assertEquals(MainTabActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
		logsIn(NEW, PWD);
		assertEquals("钱师傅", SharedPrefUtil.getLoginBean().user_name);
	}

	@Test
	public void forgottenPasswordIsResetWithTheSmsCode() {
		ForgetPwdActivity a = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
		a.findViewById(R.id.btn_checkcode).performClick();
		assertEquals("手机号码不能为空！", awaitToast());
		type(a, R.id.tel, DRIVER);
		a.findViewById(R.id.btn_checkcode).performClick();
		assertEquals("验证码已发送，请注意查收", awaitToast());
		// After sending, the button label ends with a validity-in-seconds suffix instead of the
		// plain button text.
		assertTrue(text(a, R.id.btn_checkcode).endsWith("秒内有效"));
		String code = (String) Backend.row("captchas", "tel", DRIVER).get("code");
		// Rows are code, password, repeat and the expected toast, in the order the screen checks
		// them. The order is empty code, empty password, wrong code, under 6 characters (5), over
		// 12 characters (13), then mismatch. A wrong code is reported even with valid passwords.
		String[][] cases = { { "", "", "", "验证码不能为空！" }, { code, "", "", "密码不能为空！" }, { code + "1", "654321", "654321", "验证码不正确，请重新输入！" },
				{ code, "65432", "65432", "密码不能少于6位，请重新输入！" }, { code, "6543210987654", "6543210987654", "密码不能大于12位，请重新输入！" },
				{ code, "654321", "654320", "两次密码不一致！" } };
		for (String[] c : cases) {
			type(a, R.id.et_checkcode, c[0]);
			type(a, R.id.pwd, c[1]);
			type(a, R.id.pwd2, c[2]);
			a.findViewById(R.id.btn_ok).performClick();
			assertEquals(c[3], awaitToast());
		}
		// The loop leaves the last row's values in place: a right code and 654321 against 654320.
		// Only the repeat needs retyping.
		type(a, R.id.pwd2, "654321");
		type(a, R.id.tel, "13900000003"); // the code was sent to another number
		a.findViewById(R.id.btn_ok).performClick();
		// The code is checked against the number in the tel field, not only against any code sent.
		assertEquals("验证码不正确，请重新输入！", awaitToast());
		type(a, R.id.tel, DRIVER);
		a.findViewById(R.id.btn_ok).performClick();
		assertEquals("密码修改成功，请重新登录", awaitToast());
		// Success finishes the screen, and logging in with 654321 proves the backend took the new
		// password.
		assertTrue(a.isFinishing());
		logsIn(DRIVER, "654321");
	}

	@Test
	public void passwordChangeChecksTheOldOneAndReturnsToLogin() throws Exception {
		login(DRIVER, "1");
		PwdChangeActivity a = Robolectric.buildActivity(PwdChangeActivity.class).setup().get();
		// The username field is filled from the logged-in account, not typed.
		assertEquals(DRIVER, text(a, R.id.etUsername));
		// Rows are old, new, repeat and the expected toast. Empty old, empty new, a 5-character
		// new, an empty repeat and a mismatched repeat are all rejected. Only then is a wrong old
		// password reported, after the request reaches the backend.
		String[][] cases = { { "", "", "", "原始密码不能为空" }, { PWD, "", "", "新密码不能为空" }, { PWD, "65432", "", "新密码不能小于6位" },
				{ PWD, "654321", "", "重复密码不一致" }, { PWD, "654321", "654320", "2次密码不一致" }, { "wrong1", "654321", "654321", "原密码错误" } };
		for (String[] c : cases) {
			type(a, R.id.etOriginalPwd, c[0]);
			type(a, R.id.etNewPwd, c[1]);
			type(a, R.id.etRepeatPwd, c[2]);
			a.findViewById(R.id.btnSubmit).performClick();
			assertEquals(c[3], awaitToast());
		}
		// New and repeat still hold 654321 from the last row, so only the old password needs
		// correcting.
		type(a, R.id.etOriginalPwd, PWD);
		a.findViewById(R.id.btnSubmit).performClick();
		assertEquals("密码修改成功，请重新登录", awaitToast());
		// A successful change sends the driver back to the login screen with the LOGINTYP extra
		// "1", and finishes this screen.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra(Constants.LOGINTYP));
		assertTrue(a.isFinishing());
		// The users row holds the new password exactly as typed, and logsIn confirms it works.
		assertEquals("654321", Backend.row("users", "tel", DRIVER).get("password"));
		logsIn(DRIVER, "654321");
	}
}

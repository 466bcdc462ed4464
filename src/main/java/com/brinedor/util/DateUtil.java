/*
 * SimpleDateFormat here uses the device's default locale and time zone. stringToString fills in
 * the year missing from the display form, choosing the one that puts the time within about half a
 * year of now. showDateTimePicker seeds three WheelViews from the initial text through
 * stringToString and shares one change listener to keep the dialog title current. Confirming
 * writes the selection back to the TextView.
 */
package com.brinedor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinedor.datetime.ArrayWheelAdapter;
import com.brinedor.datetime.OnWheelChangedListener;
import com.brinedor.datetime.WheelView;

/**
 * 日期时间工具。界面上的时间格式为 "MM-dd HH:mm"，提交给服务器的为 "yyyy-MM-dd HH:mm"。
 */
public class DateUtil {

	private static final String SHOW = "MM-dd HH:mm";
	private static final String SERVER = "yyyy-MM-dd HH:mm";

	/** 当前时间，按 pattern 格式化 */
	public static String getTime(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/** minutes 分钟之后的时间，按 pattern 格式化 */
	public static String converDate(String pattern, int minutes) {
		Calendar c = Calendar.getInstance();
		// Negative minutes give an earlier time.
		c.add(Calendar.MINUTE, minutes);
		return new SimpleDateFormat(pattern).format(c.getTime());
	}

	/**
	 * "MM-dd HH:mm" 转为 "yyyy-MM-dd HH:mm"，年份取离现在最近的一年（12月底选的 01-02 属于明年）。
	 * 空串返回空串，无法解析的原样返回。
	 */
	public static String stringToString(String time) {
		if (time == null || time.trim().length() == 0) {
			return "";
		}
		SimpleDateFormat format = new SimpleDateFormat(SERVER);
		Calendar now = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		try {
			// Parses with the current year first; a value without the expected "MM-dd HH:mm" shape
			// fails and is returned unchanged.
			c.setTime(format.parse(now.get(Calendar.YEAR) + "-" + time.trim()));
		} catch (ParseException e) {
			return time;
		}
		// half is 183 days in milliseconds. On 28 Dec, 01-02 first lands about 360 days behind, so
		// it moves to next year. In early January, 12-30 lands about 360 days ahead and moves to
		// last year.
		long half = 183L * 24 * 3600 * 1000, diff = c.getTimeInMillis() - now.getTimeInMillis();
		if (diff > half) {
			c.add(Calendar.YEAR, -1);
		} else if (diff < -half) {
			c.add(Calendar.YEAR, 1);
		}
		return format.format(c.getTime());
	}

	/**
	 * 选择日期时间：对话框里有日、时、分三个滚轮，点“确定”把 "MM-dd HH:mm" 写入 tv。
	 *
	 * @param layout 放滚轮的布局（time_layout），不是ViewGroup时另建
	 * @param days   可选的天数（含今天）
	 * @param init   初始时间 "MM-dd HH:mm"，为空时取 tv 的内容，再不行取现在
	 * @param past   true：可选今天及之前的 days 天；false：今天及之后的 days 天
	 */
	public static void showDateTimePicker(Context context, View layout, final TextView tv, int days, String init,
			boolean past) {
		// At least one day, so the day wheel is never empty.
		days = Math.max(1, days);
		Calendar sel = Calendar.getInstance();
		// Falls back to the TextView's text; if neither parses, sel stays at the current time.
		String start = init != null && init.trim().length() > 0 ? init : tv.getText().toString();
		try {
			sel.setTime(new SimpleDateFormat(SERVER).parse(stringToString(start)));
		} catch (ParseException e) {
		}

		final String[] dayItems = new String[days];
		// Default day is today: the last row when looking back, the first when looking ahead. It
		// is used when sel falls outside the range.
		int dayIndex = past ? days - 1 : 0;
		SimpleDateFormat dayFormat = new SimpleDateFormat("MM-dd");
		Calendar day = Calendar.getInstance();
		// The first row is days-1 days ago when past, else today. With days=3 and past, the rows
		// are the day before yesterday, yesterday and today.
		day.add(Calendar.DAY_OF_MONTH, past ? 1 - days : 0);
		for (int i = 0; i < days; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
			dayItems[i] = dayFormat.format(day.getTime());
			// Compares year and day-of-year, so the same MM-dd in another year is not matched.
			if (day.get(Calendar.YEAR) == sel.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == sel.get(Calendar.DAY_OF_YEAR)) {
				dayIndex = i;
			}
		}
		final String[] hours = numbers(24), minutes = numbers(60);
		final WheelView wvDay = wheel(context, dayItems, dayIndex);
		// Index equals value, since the items run 00..23 and 00..59.
		final WheelView wvHour = wheel(context, hours, sel.get(Calendar.HOUR_OF_DAY));
		final WheelView wvMinute = wheel(context, minutes, sel.get(Calendar.MINUTE));

		LinearLayout wheels = new LinearLayout(context);
		// The day wheel gets twice the width weight of each time wheel.
		wheels.addView(wvDay, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
		wheels.addView(wvHour, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		wheels.addView(wvMinute, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		// A ViewGroup passed in receives the wheels as a child; otherwise a new LinearLayout holds
		// them.
		ViewGroup root = layout instanceof ViewGroup ? (ViewGroup) layout : new LinearLayout(context);
		root.addView(wheels, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// The title starts with the initial selection, in the same form later written to tv.
		final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(dayItems[dayIndex] + " " + hours[wvHour.getCurrentItem()] + ":" + minutes[wvMinute.getCurrentItem()])
				.setView(root).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						tv.setText(dayItems[wvDay.getCurrentItem()] + " " + hours[wvHour.getCurrentItem()] + ":" + minutes[wvMinute.getCurrentItem()]);
					}
				}).setNegativeButton("取消", null).create();
		OnWheelChangedListener changed = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				dialog.setTitle(dayItems[wvDay.getCurrentItem()] + " " + hours[wvHour.getCurrentItem()] + ":" + minutes[wvMinute.getCurrentItem()]);
			}
		};
		wvDay.addChangingListener(changed);
		wvHour.addChangingListener(changed);
		wvMinute.addChangingListener(changed);
		dialog.show();
	}

	private static String[] numbers(int count) {
		String[] items = new String[count];
		for (int i = 0; i < count; i++) {
			// Zero-padded to two digits, so 5 becomes 05.
			items[i] = String.format("%02d", i);
		}
		return items;
	}

	private static WheelView wheel(Context context, String[] items, int current) {
		WheelView wheel = new WheelView(context, null);
		wheel.setAdapter(new ArrayWheelAdapter(items));
		// Set after the adapter, because setAdapter resets to 0; out-of-range values are clamped.
		// No listeners are attached yet, so the dialog title is not touched.
		wheel.setCurrentItem(current);
		return wheel;
	}
}

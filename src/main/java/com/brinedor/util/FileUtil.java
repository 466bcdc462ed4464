/*
 * Holds file and contact helpers. It makes a photo name from a timestamp, reads a picked contact's
 * first phone number through two content-provider queries, and writes Base64 text to a file as raw
 * bytes.
 */
package com.brinedor.util;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtil {

	/** 以时间命名的照片文件名 */
	public static String getPhotoFileName() {
		// The name uses year-month-day_hour-minute-second, so two photos named in the same second
		// get the same name. Locale.US keeps the digits ASCII.
		return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
	}

	/** 从通讯录选择结果中取联系人的电话号码，没有时返回"" */
	public static String getContactInfo(Intent data, Cursor cursor, ContentResolver resolver) {
		// A cursor passed in by the caller is used as is. Only when none is given is the picked
		// contact Uri queried.
		if (cursor == null && data != null && data.getData() != null)
			cursor = resolver.query(data.getData(), null, null, null, null);
		if (cursor == null || !cursor.moveToFirst())
			return "";
		String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
		int hasPhone = cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
		// A missing HAS_PHONE_NUMBER column (index -1) does not stop the lookup. Only an explicit
		// zero or less returns "".
		if (hasPhone >= 0 && cursor.getInt(hasPhone) <= 0)
			return "";
		String number = "";
		// Phone rows are matched by contact id, and only the first row is read, so a contact with
		// several numbers yields just one.
		Cursor phones = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);
		if (phones != null) {
			if (phones.moveToFirst())
				number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			phones.close();
		}
		// Spaces and hyphens are stripped, e.g. "138 1234-5678" becomes "13812345678".
		return number == null ? "" : number.replace(" ", "").replace("-", "");
	}

	/** Base64字符串解码写入文件 */
	public static void encodedString2File(String encoded, File file) throws IOException {
		// Base64.DEFAULT accepts line breaks in the input. Malformed input makes decode throw
		// IllegalArgumentException before the file is opened.
		byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
		FileOutputStream out = new FileOutputStream(file);
		// The finally block closes the stream even when write fails, and the IOException then
		// propagates to the caller.
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}
}

// Stand-in for the JPush SDK's JPushInterface: no push service; a stable registration id, tag callbacks with 0, and the custom-message broadcast's action and keys.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.UUID;

public class JPushInterface {
	/** The broadcast that carries a custom message to the app, with its text and its JSON extras. */
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	public static void init(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void resumePush(Context context) {
	}

	/** An id made once per install and kept in prefs. */
	public static String getRegistrationID(Context context) {
		SharedPreferences p = context.getSharedPreferences("jpush_standin", Context.MODE_PRIVATE);
		String id = p.getString("registration_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
			p.edit().putString("registration_id", id).commit();
		}
		return id;
	}

	/** Accepts the alias and tags and answers 0 (success) on the main looper. */
	public static void setAliasAndTags(Context context, final String alias, final Set<String> tags, final TagAliasCallback callback) {
		// Always answers code 0 without any network; JPush sends the alias and tags to its server
		// and reports that server's result code, such as a timeout.
		if (callback != null) new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() { callback.gotResult(0, alias, tags); }
		});
	}
}

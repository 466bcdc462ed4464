/*
 * Screen with no layout of its own. It opens the system picker for notification sounds with the
 * current default preselected. On return it saves the pick as the system default notification
 * sound, then finishes.
 */
package com.brinedor.activity.driver;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

/**
 * 来单提示音设置：来单时播放的是系统默认通知音，用系统铃声选择器选择并设置它
 */
public class VoiceSetActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "来单提示音");
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
				RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION));
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null) {
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, uri);
		}
		// Finishes on cancel too, since there is nothing else to show.
		finish();
	}
}

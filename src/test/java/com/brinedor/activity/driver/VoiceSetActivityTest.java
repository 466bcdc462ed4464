package com.brinedor.activity.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import com.brinedor.AppCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class VoiceSetActivityTest extends AppCase {

	@Test
	public void pickedSoundBecomesTheOrderAlert() {
		VoiceSetActivity a = Robolectric.buildActivity(VoiceSetActivity.class).setup().get();
		Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
		Uri sound = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
		assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
		assertTrue(a.isFinishing());
	}
}

/*
 * Keeps one shared MediaPlayer that plays an app resource, and turns a file into Base64 text.
 */
package com.brinedor.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;

public class MediaUtil {
	/**
	 * The player is created lazily and reused across calls, so only one sound plays at a time.
	 */
	private static MediaPlayer player;

	/**
	 * 播放铃声
	 * 
	 * @param context
	 */
	public static void playVoice(Context context, int resId) {
		try {
			if (player == null) {
				player = new MediaPlayer();
			}
			// reset() returns the player to idle so a new source can load, and it stops any sound
			// still playing.
			player.reset();
			player.setDataSource(context, Uri.parse("android.resource://com.brinedor/" + resId));
			player.prepare();
			player.start();
			float left = 1f;
			float right = 0f;
			// With left volume 1 and right volume 0, only the left channel is heard.
			player.setVolume(left, right);
		} catch (IOException e) {
		}
	}
	
	public static String file2EncodedString(File origFile) {
		byte[] origBytes;
		try {
			origBytes = FileUtils.readFileToByteArray(origFile);
		} catch (IOException e) {
			throw new RuntimeException( e );
		}
		byte[] encodedBytes = Base64.encodeBase64(origBytes);
		return new String(encodedBytes);
	}
}

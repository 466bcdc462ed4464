// Stand-in for the Speex player: no speaker; reads the named file through.
package com.gauss.recorder;

import android.util.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SpeexPlayer {
	private final String fileName;

	public SpeexPlayer(String fileName) { this.fileName = fileName; }

	public void startPlay() {
		try {
			Log.i("SpeexPlayer", "played " + Files.readAllBytes(Paths.get(fileName)).length + " bytes of " + fileName);
		} catch (IOException e) {
			Log.w("SpeexPlayer", "cannot read " + fileName, e);
		}
	}
}

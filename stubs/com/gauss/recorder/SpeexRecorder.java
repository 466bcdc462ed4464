// Stand-in for the Speex recorder: no microphone; writes the named file (a header, then the length of the take).
package com.gauss.recorder;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SpeexRecorder implements Runnable {
	private final String fileName;
	private boolean recording;
	private long startedAt;

	public SpeexRecorder(String fileName) { this.fileName = fileName; }

	/** The stand-in records in setRecording, so the thread has nothing to do. */
	public void run() {
	}

	public synchronized void setRecording(boolean on) {
		if (on == recording) return;
		recording = on;
		File f = new File(fileName);
		if (f.getParentFile() != null) f.getParentFile().mkdirs();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f, !on))) {
			if (on) {
				startedAt = System.currentTimeMillis();
				out.writeBytes("SPXSTAND");
			} else {
				out.writeLong(System.currentTimeMillis() - startedAt);
			}
		} catch (IOException e) {
			Log.w("SpeexRecorder", "cannot write " + fileName, e);
		}
	}
}

/*
 * Boots the app the way a launcher tap would, without AppCase and without a reset: it starts the
 * backend, builds the activity named by the package manager's launch intent, and runs the main
 * looper for about two seconds so that the first replies can arrive. It then prints every visible
 * text and draws the decor view into a bitmap saved as PNG. When the launcher screen is a
 * TabActivity, the current tab's activity is built on its own, printed and drawn inside the tab
 * frame on the same canvas, so the screenshot shows both.
 */
package com.brinedor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import backend.Backend;

/**
 * The start: runs the backend stand-in, opens the manifest's launcher screen as a phone would, prints the texts it
 * shows and writes a screenshot to target/start.png. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Backend.start();
		Context app = RuntimeEnvironment.getApplication();
		// getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
		// and the next line then throws.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		// Twenty rounds of idle plus a 100 ms sleep allow about two seconds; unlike await there is
		// no condition, so a slower reply simply isn't shown.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("Started " + main.getName() + ", showing:");
		print(root);
		// The bitmap takes the decor view's laid-out size; createBitmap throws if the width or
		// height is zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		if (activity instanceof TabActivity) {
			// Robolectric keeps a tab's intent instead of embedding its activity, so the tab's screen is run here and
			// drawn into the tab's frame, as the phone shows it.
			Intent tab = shadowOf(shadowOf(((TabActivity) activity).getTabHost()).getCurrentTabSpec()).getContentAsIntent();
			@SuppressWarnings("unchecked")
			Activity content = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(tab.getComponent().getClassName()), tab).setup().get();
			View frame = activity.findViewById(android.R.id.tabcontent), inner = content.findViewById(android.R.id.content);
			System.out.println("Its tab, " + content.getClass().getName() + ", showing:");
			print(inner);
			// The canvas is moved to the frame's position in the window and clipped to its size,
			// so the tab's view lands where the phone shows it and draws nothing outside the
			// frame.
			int[] at = new int[2];
			frame.getLocationInWindow(at);
			canvas.translate(at[0], at[1]);
			canvas.clipRect(0, 0, frame.getWidth(), frame.getHeight());
			inner.draw(canvas);
		}
		// The path is relative to the working directory, and opening fails if target does not
		// exist.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}

	/**
	 * Walks depth first in child order and prints non-empty text of TextViews, which includes
	 * buttons and edit fields; a view that is not shown is skipped together with all of its
	 * children.
	 */
	private static void print(View v) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}

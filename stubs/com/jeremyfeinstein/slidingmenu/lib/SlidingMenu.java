// Stand-in for the SlidingMenu library: a layer over the activity's content that shows or hides the menu view.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_NONE = 2;
	public static final int SLIDING_CONTENT = 1;

	private int behindOffset;
	private View menu;

	public SlidingMenu(Context context) {
		super(context);
		setVisibility(GONE);
		setClickable(true);
		// A tap beside the open menu closes it.
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) { closeMenu(); }
		});
	}

	/** Only LEFT is used: the menu lies along the left edge. */
	public void setMode(int mode) {
	}

	/** No swipe gestures in this stand-in. */
	public void setTouchModeAbove(int mode) {
	}

	/**
	 * Shadow, fade and behind-scroll settings have empty bodies here, while the SlidingMenu
	 * library draws the shadow and fades and scrolls the menu as it slides.
	 */
	public void setShadowWidthRes(int resId) {
	}

	public void setShadowDrawable(Drawable d) {
	}

	/** The width of content left visible beside the open menu. */
	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		if (menu != null) ((LayoutParams) menu.getLayoutParams()).rightMargin = behindOffset;
	}

	public void setFadeEnabled(boolean b) {
	}

	public void setFadeDegree(float f) {
	}

	public void setBehindScrollScale(float f) {
	}

	/** Puts this layer (hidden) over the activity's content, so the activity finds the menu's views. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View v) {
		if (menu != null) removeView(menu);
		menu = v;
		v.setClickable(true);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT);
		lp.rightMargin = behindOffset;
		addView(v, lp);
	}

	public boolean isMenuShowing() { return getVisibility() == VISIBLE; }

	/**
	 * Shows the menu at once, without the library's slide animation.
	 */
	public void openMenu() {
		setVisibility(VISIBLE);
		bringToFront();
	}

	public void closeMenu() { setVisibility(GONE); }
}

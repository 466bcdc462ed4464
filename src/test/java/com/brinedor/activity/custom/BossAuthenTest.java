package com.brinedor.activity.custom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.brinedor.AppCase;
import com.brinedor.R;
import com.brinedor.activity.leftmenu.CarportTest;
import com.brinedor.activity.leftmenu.CustomCompleteInfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BossAuthenTest extends AppCase {

	@Test
	public void photoSlotsFillFromPickedPicturesAndTheLinkOpensTheProfile() {
		BossAuthenActivity a = Robolectric.buildActivity(BossAuthenActivity.class).setup().get();
		assertEquals("BOSS认证", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
		CarportTest.pickPhoto(a, R.id.ivUpload1);
		CarportTest.pickPhoto(a, R.id.ivUpload2);
		a.findViewById(R.id.tvInfo).performClick();
		assertEquals(CustomCompleteInfoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}

package com.lorvirix.mtu_abookn;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class twopass_mainTest {
	@Test
	public void startShowsTitle() {
		Robolectric.buildActivity(twopass_main.class, new Intent(RuntimeEnvironment.getApplication(), twopass_main.class)).setup();
		assertEquals("2차 인증", twopass_main.maintext.getText().toString());
	}
}

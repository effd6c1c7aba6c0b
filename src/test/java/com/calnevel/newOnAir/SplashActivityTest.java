package com.calnevel.newOnAir;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashActivityTest extends AppTestBase {
	@Test
	public void startOpensHome() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = nextStarted(splash);
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		HomeActivity home = launch(next);
		assertEquals(3, next.getStringArrayListExtra("urlImage").size());
	}
}

/*
 * Exercises the Special Promo flow: the promo list reached from Home, the detail of one promo, its
 * redeem form and its call button. promos() gives each run a new ANDROID_ID, so the server sees a
 * device that has not redeemed yet. open() taps a row and polls until the detail intent is
 * started. Images count as loaded once their bitmap is no longer the stub's bitmap. redeem()
 * clears earlier toasts, so each call returns the toast produced by that click alone.
 */
package com.calnevel.newOnAir;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;


import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calnevel.newOnAir.object.UserObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PromoActivityTest extends AppTestBase {
	/** Splash, then Home's Special Promo button, on a device the server has not seen. */
	private static PromoActivity promos() throws Exception {
		// nanoTime makes the id differ between tests and runs, so no earlier redemption changes
		// the answers.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "device-" + System.nanoTime());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		HomeActivity home = launch(nextStarted(splash));
		home.findViewById(R.id.buttonSpecialPromo).performClick();
		return launch(nextStarted(home));
	}

	/** Taps a row of the promo list and opens the detail screen it starts. */
	private static PromoDetailActivity open(PromoActivity promos, int row) throws Exception {
		ListView list = promos.findViewById(R.id.listMenuType);
		until(() -> list.getCount() == 2);
		list.performItemClick(null, row, row);
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda hand out the intent it found, because a local
		// variable assigned inside a lambda would have to be effectively final.
		until(() -> (next[0] = shadowOf(promos).getNextStartedActivity()) != null);
		return launch(next[0]);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The image came from the server: it is no longer the stub the screen shows while loading. */
	private static boolean loaded(ImageView view) {
		Drawable stub = view.getResources().getDrawable(R.drawable.iconlist);
		// The bitmaps are compared by reference, so any bitmap other than the stub's counts as
		// downloaded.
		return ((BitmapDrawable) view.getDrawable()).getBitmap() != ((BitmapDrawable) stub).getBitmap();
	}

	private static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	private static String redeem(PromoDetailActivity detail) throws Exception {
		// Without the reset, an earlier toast would end the wait below and its text would be
		// returned.
		ShadowToast.reset();
		detail.findViewById(R.id.btn_reedemed).performClick();
		until(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void listOpensPromoDetail() throws Exception {
		PromoActivity promos = promos();
		ListView list = promos.findViewById(R.id.listMenuType);
		until(() -> list.getCount() == 2);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Weekend Movie Marathon", ((TextView) row.findViewById(R.id.label)).getText().toString());
		ImageView icon = row.findViewById(R.id.icon);
		until(() -> loaded(icon));

		PromoDetailActivity detail = open(promos, 1);
		assertEquals("Weekend Movie Marathon", text(detail, R.id.tv_title));
		assertTrue(text(detail, R.id.tv_desc).startsWith("Twelve films in a row"));
		ImageView image = detail.findViewById(R.id.iv_iu);
		until(() -> loaded(image));
		// redeem 0: no form; no phone: no call button
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.LL).getVisibility());
		// INVISIBLE keeps the space of the form and the redeem button in the layout, while the
		// call button's GONE drops its space as well.
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.btn_reedemed).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.btn_ctc).getVisibility());
	}

	@Test
	public void redeemChecksFormThenPostsOncePerDevice() throws Exception {
		// The registered data fills the form: name, email, phone and gender come from it, and the
		// identity number field stays empty.
		UserSingleton.getInstance().saveRegisterData(RuntimeEnvironment.getApplication(),
				new UserObject("demo", "Demo Viewer", "demo@tvguide.example", "0812345678", "female", "3171000000000001", ""),
				"demo123");
		PromoActivity promos = promos();
		PromoDetailActivity detail = open(promos, 0);
		assertEquals("Win a Smart TV", text(detail, R.id.tv_title));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.LL).getVisibility());
		assertEquals("Demo Viewer", text(detail, R.id.et_name));
		assertEquals("demo@tvguide.example", text(detail, R.id.et_email));
		assertEquals("0812345678", text(detail, R.id.et_hp));
		assertEquals(R.id.radio_F, ((RadioGroup) detail.findViewById(R.id.radioGroup_gender)).getCheckedRadioButtonId());
		assertEquals("", text(detail, R.id.et_indno));

		assertEquals("Please complete the form before you redeem the promo.", redeem(detail));
		type(detail, R.id.et_indno, "12345");
		type(detail, R.id.et_email, "demo@tvguide");
		assertEquals("Please fill the email corectly", redeem(detail));
		type(detail, R.id.et_email, "demo@tvguide.example");
		assertEquals("Thank you for participating on Special Promo. Please check your email for the Special Promo details.",
				redeem(detail));
		// A successful redeem goes back to the promo list. A second redeem from the same device
		// gets the already-processing answer instead.
		assertEquals(PromoActivity.class.getName(), nextStarted(detail).getComponent().getClassName());
		assertEquals("Your information is being processed. Please check your email for the Special Promo info",
				redeem(detail));
	}

	@Test
	public void callButtonCallsThePromoPhone() throws Exception {
		PromoDetailActivity detail = open(promos(), 0);
		detail.findViewById(R.id.btn_ctc).performClick();
		Intent call = nextStarted(detail);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The promo's phone number goes out as a tel URI with ACTION_CALL, not ACTION_DIAL.
		assertEquals("tel:02150001234", call.getDataString());
	}
}

/*
 * Checks Home, the screen that Splash opens. Each button starts its own screen with the extras
 * that screen needs, Group Discussion only shows an alert, the options menu stops or starts
 * TrailerNotificationService after a confirm dialog, and Back asks before handing over to the
 * launcher. The last tests cover the image gallery: a recycled cell drops its old image, and the
 * slideshow moves one image every five seconds and stops once the screen is destroyed. Dialog
 * buttons are pressed through click, which lets 100 ms pass because the click is delivered on a
 * later frame.
 */
package com.calnevel.newOnAir;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

public class HomeActivityTest extends AppTestBase {
	private static HomeActivity home() throws Exception {
		// Splash's started intent carries what Home needs, so Home is launched from that intent
		// rather than built empty.
		return launch(nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get()));
	}

	/** Clicks a button of the latest alert dialog; its click arrives once a frame has passed. */
	private static void click(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static Intent press(HomeActivity home, int button) throws Exception {
		home.findViewById(button).performClick();
		// nextStarted takes each intent off Home's queue, so every press sees only the intent of
		// its own screen.
		return nextStarted(home);
	}

	@Test
	public void buttonsOpenTheirScreensWithExtras() throws Exception {
		HomeActivity home = home();
		Intent now = press(home, R.id.buttonWatchingNow);
		assertEquals(NowRevisionActivity.class.getName(), now.getComponent().getClassName());
		assertEquals("Watching Now", ShadowToast.getTextOfLatestToast());
		// title, id and genre are parallel lists, and index 0 of each describes the same channel.
		assertEquals("Cinema One", now.getStringArrayListExtra("title").get(0));
		assertEquals("1", now.getStringArrayListExtra("id").get(0));
		assertEquals("Movies", now.getStringArrayListExtra("genre").get(0));

		Intent highlight = press(home, R.id.buttonHighlight);
		assertEquals(HighlightActivity.class.getName(), highlight.getComponent().getClassName());
		// title, urlImage and nextUrl are aligned by index: item 1 is Live Football with its slide
		// image, and item 2 has its own detail address.
		assertEquals(Arrays.asList("Prime Time Premiere", "Live Football", "Non-Stop Hits"),
				highlight.getStringArrayListExtra("title"));
		assertEquals("http://tvguide.example/timthumb.php?src=slide403.jpg", highlight.getStringArrayListExtra("urlImage").get(1));
		assertEquals("http://tvguide.example/c/highlight.php?sid=601", highlight.getStringArrayListExtra("nextUrl").get(2));

		Intent schedule = press(home, R.id.buttonSchedule);
		assertEquals(ScheduleActivity.class.getName(), schedule.getComponent().getClassName());
		assertEquals("Cinema One", schedule.getStringArrayListExtra("title").get(0));
		assertEquals("1", schedule.getStringArrayListExtra("idChannel").get(0));

		assertEquals(WatchActivity.class.getName(), press(home, R.id.buttonWatchWin).getComponent().getClassName());
		assertEquals(PromoActivity.class.getName(), press(home, R.id.buttonSpecialPromo).getComponent().getClassName());
		assertEquals("Special Promo", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void groupDiscussionShowsNoConversationAlert() throws Exception {
		HomeActivity home = home();
		home.findViewById(R.id.buttonGroupDiscussion).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Alert", shadowOf(alert).getTitle().toString());
		assertEquals("No Conversation Available", message());
		click(AlertDialog.BUTTON_POSITIVE);
		assertFalse(alert.isShowing());
		// Dismissing the alert starts nothing, so the queue of started activities stays empty.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void menuTurnsNotificationServiceOffAndOn() throws Exception {
		HomeActivity home = home();
		ShadowApplication app = shadowOf(home.getApplication());
		ComponentName service = new ComponentName(home, TrailerNotificationService.class);
		// Opening Home already stops the service and then starts it, so both events are taken off
		// the queue here before the menu is used.
		assertEquals(service, app.getNextStoppedService().getComponent());
		assertEquals(service, app.getNextStartedService().getComponent());
		// The menu's question depends on whether the service is reported as running, so the test
		// puts the service into the running-services list.
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = service;
		ActivityManager am = (ActivityManager) home.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setServices(Collections.singletonList(info)); // as the system reports it after startService

		shadowOf(home).clickMenuItem(R.id.menuNotifOption);
		assertEquals("Notification is running. Are you sure want to disable notification ?", message());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(service, app.getNextStoppedService().getComponent());
		assertEquals("Notification is disable", ShadowToast.getTextOfLatestToast());
		// With the list empty, the menu treats the service as stopped and offers to enable it.
		shadowOf(am).setServices(Collections.emptyList());

		shadowOf(home).clickMenuItem(R.id.menuNotifOption);
		assertEquals("Are you sure want to enable notification?", message());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(service, app.getNextStartedService().getComponent());
		assertEquals("Notification is enable", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backAsksBeforeLeavingToTheHomeScreen() throws Exception {
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class,
				nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get())).setup();
		HomeActivity home = c.get();
		home.onBackPressed();
		assertEquals("Are you sure want to exit this apps?", message());
		click(AlertDialog.BUTTON_POSITIVE);
		Intent next = nextStarted(home);
		// Leaving starts the launcher intent, ACTION_MAIN with CATEGORY_HOME, and finishes Home.
		assertEquals(Intent.ACTION_MAIN, next.getAction());
		assertTrue(next.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(home.isFinishing());

		c.pause().stop().destroy(); // the slideshow ends with the screen
		Gallery gallery = (Gallery) home.findViewById(R.id.gallery);
		int at = gallery.getSelectedItemPosition();
		// Ten seconds spans two five-second steps, so an unchanged selection shows that no step
		// runs after the screen is destroyed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		assertEquals(at, gallery.getSelectedItemPosition());
	}

	/** A recycled gallery cell drops the previous image while the next one loads. */
	@Test
	public void recycledGalleryCellDropsThePreviousImage() throws Exception {
		Gallery gallery = (Gallery) home().findViewById(R.id.gallery);
		View cell = gallery.getAdapter().getView(0, null, gallery);
		ImageView image = cell.findViewById(R.id.iv);
		// The drawable counts only when its bitmap is exactly as wide as the cell's layout width,
		// so a drawable of any other size does not end the wait.
		until(() -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == image.getLayoutParams().width);
		Drawable first = image.getDrawable();
		ImageLoader.getInstance().clearMemoryCache(); // the next image is not at hand
		// With cell passed as the recycled view, the adapter must hand back that same view, now
		// bound to position 1.
		assertSame(cell, gallery.getAdapter().getView(1, cell, gallery));
		// The memory cache is empty, so the next image cannot be set at once; the first drawable
		// must already be gone while position 1 loads.
		assertNotSame(first, image.getDrawable());
	}

	@Test
	public void galleryAdvancesEveryFiveSecondsThroughTheLastImage() throws Exception {
		Gallery gallery = (Gallery) home().findViewById(R.id.gallery);
		int[] seen = new int[4];
		// The cumulative times are 100, 4900, 5100 and 10100 ms. The first frame moves the gallery
		// to 1, nothing changes by 4900, the step at 5000 moves it to 2, and the step at 10000
		// wraps from the last image back to 0.
		long[] steps = { 100, 4800, 200, 5000 }; // the first step runs with the first frame
		for (int i = 0; i < steps.length; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(steps[i]));
			seen[i] = gallery.getSelectedItemPosition();
		}
		assertArrayEquals(new int[] { 1, 1, 2, 0 }, seen);
	}
}

/*
 * Checks TrailerNotificationService: HomeActivity starts it, and a poll fetches a new trailer,
 * logs its expiry and notifies only in the allowed hours. The tests also check that the
 * notification opens the player, that old trailers are deleted, and that a bad reply or an
 * unsavable file ends a poll while the Timer keeps running. poll() starts the service and returns
 * once its Timer thread waits for the next run, so every assert after it sees the first poll
 * finished. localTime shifts the default time zone to fake the local hour, and stopService undoes
 * both the service and the zone after each test.
 */
package com.calnevel.newOnAir;

import static com.calnevel.newOnAir.TrailerTest.HOURS_48;
import static com.calnevel.newOnAir.TrailerTest.serveOnce;
import static com.calnevel.newOnAir.TrailerTest.video;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import com.calnevel.newOnAir.util.TrailerTimeStamp;

/**
 * TrailerNotificationService polls on a java.util.Timer thread and reads the hour through
 * Calendar (not through Android), so the local hour is set here by the default time zone.
 */
public class TrailerServiceTest extends AppTestBase {
	/**
	 * Saved when JUnit creates the instance for a test, so stopService can restore the zone that
	 * the test changes.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private ServiceController<TrailerNotificationService> service;

	@After
	public void stopService() {
		if (service != null) service.destroy();
		TimeZone.setDefault(zone);
	}

	/** Sets the default zone so that local time is now hour:minute. */
	private static void localTime(int hour, int minute) {
		// offset is the shift from the current UTC time of day to hour:minute. Java's % keeps the
		// dividend's sign, so offset lies strictly between minus one day and plus one day.
		long day = 24 * 3600000L, offset = ((hour * 60 + minute) * 60000L - System.currentTimeMillis()) % day;
		// Adding a day and a half, taking % day and subtracting half a day moves the offset into
		// the span from -12 h to +12 h. Example: for 11:30 with UTC at 02:00, offset comes out at
		// -14.5 h, which becomes +9.5 h, and 02:00 plus 9:30 is 11:30 exactly to the minute.
		TimeZone.setDefault(new SimpleTimeZone((int) ((offset + day + day / 2) % day - day / 2), "test"));
	}

	/**
	 * Starts the service as the app does and waits until its first poll has run to its end: its
	 * Timer thread then waits for the next hour.
	 */
	private void poll(Intent intent) throws Exception {
		poll(intent, null);
	}

	/** The same, polling the given address in place of the backend's when one is given. */
	private void poll(Intent intent, String url) throws Exception {
		// Threads alive before the start are set aside, so only a thread the service creates can
		// satisfy the wait.
		Set<Thread> others = Thread.getAllStackTraces().keySet();
		service = Robolectric.buildService(TrailerNotificationService.class, intent).create();
		if (url != null) {
			// The field is set after create() and before startCommand, so the first poll already
			// uses the given address.
			Field f = TrailerNotificationService.class.getDeclaredField("urlNotification");
			f.setAccessible(true);
			f.set(service.get(), url);
		}
		service.startCommand(0, 1);
		// A Timer thread waiting for its next task is TIMED_WAITING in Object.wait, with mainLoop
		// one frame below. Finding that in a new thread means the poll ran through.
		until(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> !others.contains(t.getKey())
				&& t.getKey().getState() == Thread.State.TIMED_WAITING && t.getValue().length > 1
				&& t.getValue()[1].getMethodName().equals("mainLoop")));
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void homeStartsTheServiceWhichFetchesANewTrailerAndAnnouncesItInItsHours() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 11:30 falls within the 10 to 12 hours, so the new trailer is announced at once.
		localTime(11, 30);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Intent started = shadowOf(home).getNextStartedService();
		assertEquals(TrailerNotificationService.class.getName(), started.getComponent().getClassName());
		long before = System.currentTimeMillis();
		poll(started);
		assertEquals(3072, video("t2").length()); // the server's xs 2 is new: its trailer is fetched whole
		TrailerTimeStamp log = new TrailerTimeStamp(home);
		log.checkVideoLog();
		long expiry = log.getVideoLog().get("t2.mp4");
		// The bounds are the time before the poll and the time after it, each plus 48 hours, so
		// the entry must have been written during this poll with a 48-hour lifetime.
		assertTrue(expiry >= before + HOURS_48 && expiry <= System.currentTimeMillis() + HOURS_48);
		assertEquals(1, notifications().getAllNotifications().size());
		Notification n = notifications().getAllNotifications().get(0);
		assertEquals("New Trailer Video from On Air", n.tickerText.toString());
		assertEquals("Info Trailer ON AIR", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("You have a new trailer video today!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Tapped from outside the app: from API 21 only the app's own task is listed.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		ActivityManager.RunningTaskInfo own = new ActivityManager.RunningTaskInfo();
		own.topActivity = open.getComponent();
		shadowOf((ActivityManager) home.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(own));
		VideoNotificationActivity player = launch(open);
		// Opening the player starts the service again.
		assertEquals(TrailerNotificationService.class.getName(), shadowOf(player).getNextStartedService().getComponent().getClassName());
		ShadowVideoView view = shadowOf((VideoView) player.findViewById(R.id.video));
		assertEquals(video("t2"), new File(view.getVideoURIString()));
		view.getOnCompletionListener().onCompletion(null);
		assertEquals("Trailer t2.mp4 has finished", ShadowToast.getTextOfLatestToast());
		// After the completion message, the player moves on to SplashActivity.
		assertEquals(SplashActivity.class.getName(), nextStarted(player).getComponent().getClassName());
	}

	@Test
	public void theNotificationHoursAre10To12And17To19() throws Exception {
		// No startCommand is sent here; checkTime is only called by reflection.
		service = Robolectric.buildService(TrailerNotificationService.class).create();
		Method checkTime = TrailerNotificationService.class.getDeclaredMethod("checkTime");
		checkTime.setAccessible(true);
		for (int h = 0; h < 24; h++) {
			// Even hours are set to their first minute and odd hours to their last, so both ends
			// of an hour are tried across the loop: for example, 10:00 and 19:59 fall inside and
			// 9:59 and 20:00 fall outside.
			localTime(h, h % 2 == 0 ? 0 : 59);
			assertEquals("hour " + h, h >= 10 && h <= 12 || h >= 17 && h <= 19, checkTime.invoke(service.get()));
		}
	}

	@Test
	public void eachPollDeletesTheTrailersLoggedOver48HoursAgo() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 3:00 is outside the notification hours, so this poll can only delete.
		localTime(3, 0);
		video("t0").getParentFile().mkdirs();
		assertTrue(video("t0").createNewFile() && video("t1").createNewFile());
		TrailerTimeStamp log = new TrailerTimeStamp(RuntimeEnvironment.getApplication());
		log.checkVideoLog();
		long now = System.currentTimeMillis();
		// t0's time is one minute further back than 48 hours and t1's is one minute short of it,
		// so the cutoff falls between them.
		log.addVideoLog("t0.mp4", now - HOURS_48 - 60000);
		log.addVideoLog("t1.mp4", now - HOURS_48 + 60000);
		poll(null);
		assertFalse(video("t0").exists());
		assertTrue(video("t1").exists());
		assertEquals(0, notifications().getAllNotifications().size()); // 3 o'clock: held for the hours
	}

	@Test
	public void aReplyWithoutTheSizeEndsThePollAndPollingGoesOn() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		localTime(11, 30);
		// a reply that names a new trailer but not its size
		String reply = serveOnce("HTTP/1.0 200 OK\r\n\r\n{\"xs\":\"3\",\"url\":\"http://tvguide.example/c/video.php?id=t2\",\"id\":\"t2\"}");
		// poll returns only when the Timer waits again, so reaching the asserts at all shows that
		// the thread outlived the reply.
		poll(null, reply + "/c/trailer_notification.php"); // before the mend: the Timer thread died
		// Without a size, nothing is saved and nothing is announced.
		assertFalse(video("t2").exists());
		assertEquals(0, notifications().getAllNotifications().size());
	}

	@Test
	public void aTrailerThatCannotBeSavedEndsThePollUnannounced() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		localTime(11, 30);
		File folder = video("t2").getParentFile();
		// Only the folder's parent is made, so the folder's own path is free for the plain file
		// below.
		folder.getParentFile().mkdirs();
		assertTrue(folder.createNewFile()); // a file where the video folder belongs: nothing can be saved
		poll(null); // before the mend: fetched again and again until StackOverflowError ended the Timer
		assertEquals(0, notifications().getAllNotifications().size());
	}
}

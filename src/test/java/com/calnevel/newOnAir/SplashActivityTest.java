/*
 * Drives SplashActivity under Robolectric against the stub backend and checks what it hands on.
 * One test follows a fresh start into HomeActivity's gallery. One rewrites the XML the first start
 * saved in the activity's preferences and expects a second start to read it back. One stops the
 * stub server to reach the network dialog, and its finally block restarts the server so that later
 * tests still find it.
 */
package com.calnevel.newOnAir;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.Gallery;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SplashActivityTest extends AppTestBase {
	@Test
	public void startOpensHome() throws Exception {
		// setup() runs create, start and resume, so the splash has already begun its work when
		// nextStarted looks for the activity it launched.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = nextStarted(splash);
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// The three counts must agree: numOfImages, the three highlight titles and the gallery
		// adapter below all come to 3.
		assertEquals(3, next.getIntExtra("numOfImages", 0));
		assertEquals(Arrays.asList("Prime Time Premiere", "Live Football", "Non-Stop Hits"),
				next.getStringArrayListExtra("highlighttitle"));
		assertEquals("http://tvguide.example/c/highlight.php?sid=104", next.getStringArrayListExtra("nextUrl").get(0));
		assertEquals("http://tvguide.example/timthumb.php?src=slide104.jpg", next.getStringArrayListExtra("urlImage").get(0));
		assertEquals("Cinema One", next.getStringArrayListExtra("title").get(0));
		assertEquals("1", next.getStringArrayListExtra("idChannel").get(0));
		assertEquals("Movies", next.getStringArrayListExtra("genre").get(0));

		HomeActivity home = launch(next);
		Gallery gallery = (Gallery) home.findViewById(R.id.gallery);
		assertEquals(3, gallery.getAdapter().getCount());
		// Position 2 is the last of the three slides, and its view is built with no recycled view.
		ImageView image = (ImageView) gallery.getAdapter().getView(2, null, gallery).findViewById(R.id.iv);
		until(() -> { // the image comes from the backend at the size the adapter asks for
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Each check advances the main looper by 100 ms. The wait ends only once a bitmap is
			// set whose width equals the ImageView's layout width, so a placeholder drawable does
			// not count.
			return image.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == image.getLayoutParams().width;
		});
		assertEquals(image.getLayoutParams().height, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
	}

	@Test
	public void laterStartWithSameEpochParsesCachedXml() throws Exception {
		SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
		nextStarted(first);
		// getPreferences is the activity's own preferences file, so the second SplashActivity sees
		// what the first one stored under key_xml.
		SharedPreferences prefs = first.getPreferences(SplashActivity.MODE_PRIVATE);
		String xml = prefs.getString("key_xml", null);
		assertTrue(xml.contains("<t>Prime Time Premiere</t>"));
		// commit() writes at once, before the second activity reads. Only the first title changes,
		// so the count of 3 shows that the rest of the cached XML still parses.
		prefs.edit().putString("key_xml", xml.replace("<t>Prime Time Premiere</t>", "<t>Cached Hour</t>")).commit();

		SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = nextStarted(second);
		assertEquals("Cached Hour", next.getStringArrayListExtra("highlighttitle").get(0));
		assertEquals(3, next.getIntExtra("numOfImages", 0));
	}

	@Test
	public void backendDownShowsNetworkDialogThatFinishes() throws Exception {
		long pid = Long.parseLong(new String(Files.readAllBytes(Paths.get("target/stub-server.pid"))).trim());
		// The filter keeps the process only if its command line runs stubs/server.py, so a reused
		// pid that belongs to another process is never killed. In that case get() throws and the
		// test fails.
		ProcessHandle server = ProcessHandle.of(pid)
				.filter(p -> p.info().commandLine().orElse("").contains("stubs/server.py")).get();
		try {
			server.destroy();
			// Waiting for the exit ensures the server has closed its port before the splash tries
			// the backend.
			server.onExit().get();
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			until(() -> { // the dialog is posted to the main thread, which passes it once a frame has run
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			});
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Warning", shadowOf(dialog).getTitle().toString());
			assertEquals("Network problem.\nPlease check connection.", shadowOf(dialog).getMessage().toString());
			// Because the dialog cannot be cancelled, the positive button is the only way out of
			// it.
			assertFalse(shadowOf(dialog).isCancelable());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			assertTrue(splash.isFinishing());
			// The click only finishes the splash; no HomeActivity is started.
			assertNull(shadowOf(splash).getNextStartedActivity());
		} finally {
			// The server is restarted whatever the outcome. Input from /dev/null keeps the script
			// off the test's stdin, and waitFor holds the next test until the script has returned.
			new ProcessBuilder("bash", "stubs/start.sh").redirectInput(Redirect.from(new File("/dev/null")))
					.redirectOutput(Redirect.INHERIT).redirectError(Redirect.INHERIT).start().waitFor();
		}
	}
}

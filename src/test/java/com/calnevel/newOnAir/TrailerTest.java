/*
 * Walks the trailer screens. The Now menu's trailers row leads to TrailerGalleryActivity, which
 * asks before downloading a trailer that is missing from the card, and TrailerActivity downloads,
 * logs and plays that trailer. The static helpers video, serveOnce and HOURS_48 are shared with
 * TrailerServiceTest, and serveOnce stands up a one-shot loopback server for replies built in a
 * test. Tests read dialogs through alert() and answer them with yes(), and the @Before hook
 * unpauses frames so that main-looper results get through.
 */
package com.calnevel.newOnAir;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import com.calnevel.newOnAir.util.TrailerTimeStamp;

public class TrailerTest extends AppTestBase {
	static final String T1 = "Prime Time Premiere: The Lighthouse Keeper", T1_URL = "http://tvguide.example/c/video.php?id=t1";
	/**
	 * 48 hours in milliseconds: 48 × 3,600,000 = 172,800,000.
	 */
	static final long HOURS_48 = 48 * 3600000L;

	/** Where the app keeps a trailer's video, on the card. */
	static File video(String nlid) {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.calnevel.newOnAir/video/" + nlid + ".mp4");
	}

	/** A server on this machine that gives one request the given reply; returns its address. */
	static String serveOnce(String reply) throws IOException {
		// Port 0 lets the system choose a free port, and a backlog of 1 is enough for the single
		// client. Binding to loopback keeps the server off other interfaces.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// try-with-resources closes the client and the server after the one exchange. With
			// HTTP/1.0 and no Content-Length in a reply, that close marks the end of the body.
			try (ServerSocket s = server; Socket c = s.accept()) {
				// The request is read once into a buffer and is never parsed; I/O errors end the
				// thread silently.
				c.getInputStream().read(new byte[8192]);
				c.getOutputStream().write(reply.getBytes());
			} catch (IOException e) {
			}
		}).start();
		// The address has no path, so callers append the one the app expects.
		return "http://127.0.0.1:" + server.getLocalPort();
	}

	/** TrailerActivity with what the gallery sends for trailer t1, its video at url. */
	private static TrailerActivity trailer(String url) throws Exception {
		return launch(new Intent(RuntimeEnvironment.getApplication(), TrailerActivity.class)
				.putExtra("url", url).putExtra("nlid", "t1").putExtra("title", T1));
	}

	private static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// null means no alert dialog has been shown since the last reset. A dialog with no message
		// gives the text "null" through String.valueOf rather than failing.
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/**
	 * No Home gallery runs here, so frames run: with them paused, a window's pending layout holds
	 * back the main looper's messages (AsyncTask results) and the menu's screen change never ends.
	 */
	@Before
	public void runFrames() {
		ShadowChoreographer.setPaused(false);
	}

	/** Taps the latest dialog's positive button. */
	private static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work that the click posted to the main looper before the caller asserts
		// on its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void watchingNowTrailersRowOpensTheGalleryWhichAsksBeforeDownloading() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The menu gets empty genre, title and id lists, and its rows load after setup, which is
		// why the test waits for three.
		ArrayList<String> none = new ArrayList<String>();
		NowRevisionActivity menu = Robolectric.buildActivity(NowRevisionActivity.class, new Intent()
				.putStringArrayListExtra("genre", none).putStringArrayListExtra("title", none)
				.putStringArrayListExtra("id", none)).setup().get();
		ListView rows = (ListView) menu.findViewById(R.id.listWatchWin);
		until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
		// Position 1 is the trailers row. The 400 ms that follow let the menu's screen change run
		// out before nextStarted is read.
		rows.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		TrailerGalleryActivity gallery = launch(nextStarted(menu));
		Gallery thumbs = (Gallery) gallery.findViewById(R.id.gallery);
		until(() -> thumbs.getAdapter() != null && thumbs.getAdapter().getCount() == 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // layout selects the first
		assertEquals("Trailers", ((TextView) gallery.findViewById(R.id.textHeaderHighlightGallery)).getText().toString());
		assertEquals(T1, ((TextView) gallery.findViewById(R.id.imageTitle)).getText().toString());
		assertEquals(T1, ((TextView) gallery.findViewById(R.id.title_thumbnail)).getText().toString());

		View play = gallery.findViewById(R.id.image_thumbnail);
		play.performClick();
		// The tap first toasts the title and then, because t1 is not on the card, asks before
		// downloading.
		assertEquals(T1, ShadowToast.getTextOfLatestToast());
		assertEquals("File is not exist, are you sure want to download it?", alert());
		yes();
		Intent next = nextStarted(gallery);
		assertEquals(TrailerActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(T1_URL, next.getStringExtra("url"));
		assertEquals("t1", next.getStringExtra("nlid"));
		assertEquals(T1, next.getStringExtra("title"));

		// reset clears the earlier dialog, so a null from alert() below shows that no new dialog
		// appeared.
		ShadowAlertDialog.reset();
		video("t1").getParentFile().mkdirs();
		// An empty file is enough for the gallery to treat t1 as being on the card.
		assertTrue(video("t1").createNewFile());
		play.performClick(); // on the card: played without asking
		assertEquals(TrailerActivity.class.getName(), nextStarted(gallery).getComponent().getClassName());
		assertNull(alert());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// The file still exists, yet the no-card message appears, so the card state is checked
		// before the file.
		play.performClick();
		assertEquals("No media card detected, unable to play video", alert());
	}

	/** A cached gallery is shown at once; the fresh one replaces it on the main thread, never under the shown gallery. */
	@Test
	public void cachedGalleryRefreshesOnTheMainThread() throws Exception {
		String url = "http://tvguide.example/c/trailers.php";
		// The cached list holds one row, t0 "Old", unlike the two rows the backend gives in the
		// test above.
		refreshes(new Intent(RuntimeEnvironment.getApplication(), TrailerGalleryActivity.class).putExtra("url", url).putExtra("path", "Trailers"),
				R.id.gallery, url, "<l><r><iu>http://tvguide.example/timthumb.php?src=old.jpg</iu><t>Old</t><nlu>u</nlu><nlp>p</nlp><nlid>t0</nlid></r></l>", 2);
	}

	@Test
	public void aTrailerListWithNoRowsShowsAnEmptyGallery() throws Exception {
		// The reply has an l element with no r rows, so the parse yields an empty list.
		TrailerGalleryActivity gallery = launch(new Intent(RuntimeEnvironment.getApplication(), TrailerGalleryActivity.class)
				.putExtra("url", serveOnce("HTTP/1.0 200 OK\r\n\r\n<l><xs>1</xs><nr>0</nr></l>") + "/c/trailers.php")
				.putExtra("path", "Trailers"));
		until(() -> gallery.findViewById(R.id.progress).getVisibility() == View.INVISIBLE); // before the mend: the task threw
		// The gallery ends up empty, with no error dialog.
		assertEquals(0, ((Gallery) gallery.findViewById(R.id.gallery)).getAdapter().getCount());
		assertNull(alert());
	}

	@Test
	public void trailerDownloadsWithProgressLogsItsExpiryAndPlays() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		long before = System.currentTimeMillis();
		TrailerActivity trailer = trailer(T1_URL);
		// The progress dialog is the latest dialog right after launch, so it is captured before
		// the download ends.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Downloading trailer...", shadowOf(progress).getMessage().toString());
		until(() -> !progress.isShowing());
		// A value of 100 shows that the bar reached the end, not only that the dialog closed.
		assertEquals(100, progress.getProgress());
		assertEquals(2048, video("t1").length()); // the server's whole file
		TrailerTimeStamp log = new TrailerTimeStamp(trailer);
		log.checkVideoLog();
		long expiry = log.getVideoLog().get("t1.mp4");
		// The same before-and-after bounds as in the service test show a 48-hour lifetime logged
		// by this download.
		assertTrue(expiry >= before + HOURS_48 && expiry <= System.currentTimeMillis() + HOURS_48);

		ShadowVideoView view = shadowOf((VideoView) trailer.findViewById(R.id.video));
		assertEquals(video("t1"), new File(view.getVideoURIString()));
		// The saved file starts playing without any further tap.
		assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
		view.getOnCompletionListener().onCompletion(null);
		assertEquals("Trailer t1.mp4 has finished", ShadowToast.getTextOfLatestToast());
		assertTrue(trailer.isFinishing());
	}

	@Test
	public void trailerWithoutCardOrWithTheTransferBrokenOffSaysSo() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		TrailerActivity noCard = trailer(T1_URL);
		assertEquals("You don't have any SD card, please insert it first to save the video", alert());
		yes();
		// Answering the no-card dialog closes the activity without any download.
		assertTrue(noCard.isFinishing());

		// A server on this machine that promises the whole file and closes after 1000 bytes.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (ServerSocket s = server; Socket c = s.accept()) {
				c.getInputStream().read(new byte[8192]);
				// The header promises 2048 bytes, but only 1000 are sent before the socket closes,
				// so the reader ends short of the promised length.
				c.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 2048\r\n\r\n".getBytes());
				c.getOutputStream().write(new byte[1000]);
			} catch (IOException e) {
			}
		}).start();
		// The card is mounted again so that the second launch gets past the card check and reaches
		// the transfer.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TrailerActivity broken = trailer("http://127.0.0.1:" + server.getLocalPort() + "/c/video.php?id=t1");
		// The broken transfer surfaces as the same network message that a dead backend gives.
		until(() -> "Network problem.\nPlease check connection.".equals(alert()));
		assertFalse(video("t1").exists()); // no part left for the gallery to play as whole
		yes();
		assertTrue(broken.isFinishing());
	}
}

/*
 * Drives the Watching Now screens end to end under Robolectric. Each test builds an intent,
 * launches the activity, reads list rows the way a user sees them and taps rows or buttons. It
 * then follows each intent the app starts into the next activity through nextStarted and launch,
 * inherited from AppTestBase along with until and refreshes. The tests cover the menu, genre and
 * programme lists, channel filtering with saved choices across a rotation, cached lists shown
 * while a download is held back, and posting comments after a login.
 */
package com.calnevel.newOnAir;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WatchingNowTest extends AppTestBase {
	/**
	 * Runs after every test. The new Channel is discarded, so whatever this hook achieves comes
	 * from Channel's constructor.
	 */
	@After
	public void clearChannelChoice() {
		new Channel();
	}

	/** The channel lists Home sends (the backend's channel list). */
	private static Intent fromHome(Class<?> to) {
		// The three lists run in parallel: index i of genre, title and id describes one channel.
		// The six channels fall into four distinct genres, with Movies and Sports holding two
		// channels each.
		Intent i = new Intent().setClassName("com.calnevel.newOnAir", to.getName());
		i.putStringArrayListExtra("genre", list("Movies", "Movies", "Sports", "Sports", "News", "Music"));
		i.putStringArrayListExtra("title", list("Cinema One", "Film Max", "Sport Arena", "Goal TV", "News 24", "Music Live"));
		i.putStringArrayListExtra("id", list("1", "2", "3", "4", "5", "6"));
		return i;
	}

	private static ArrayList<String> list(String... s) {
		// Returns a mutable ArrayList because putStringArrayListExtra takes one, and because List
		// equality lets assertEquals compare it with rows().
		return new ArrayList<String>(Arrays.asList(s));
	}

	/** The texts of a list's rows as the user sees them, once it has some. */
	private static List<String> rows(Activity a, int listId) throws Exception {
		ListView list = (ListView) a.findViewById(listId);
		// Waits until the adapter holds rows, because the screens fill their lists after the
		// activity is up.
		until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// A row is either a bare TextView or a layout whose text sits in R.id.label.
			rows.add(row instanceof TextView ? ((TextView) row).getText().toString()
					: ((TextView) row.findViewById(R.id.label)).getText().toString());
		}
		return rows;
	}

	private static void tap(Activity a, int listId, int position) {
		ListView list = (ListView) a.findViewById(listId);
		// Builds a fresh row view and passes position as both the position and the id, so an item
		// click listener sees id equal to position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/**
	 * Like until, but lets frames run as well: a screen that asks for a new layout holds back the
	 * main looper's other messages (AsyncTask results too) until a frame comes.
	 */
	private static String toast() {
		// Reads the text from the latest toast's own view under R.id.text. If no toast has been
		// shown yet, getLatestToast gives null and this throws.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void menuOpensGenresAndSaysAvailableSoon() throws Exception {
		NowRevisionActivity menu = launch(fromHome(NowRevisionActivity.class));
		assertEquals(list("Watching Now", "Trailers", "Coming Soon"), rows(menu, R.id.listWatchWin));
		// Position 2 is Coming Soon, which only shows an alert and starts nothing.
		tap(menu, R.id.listWatchWin, 2);
		assertEquals("Available soon", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		tap(menu, R.id.listWatchWin, 0);
		NowActivity genres = launch(nextStarted(menu));
		// Six channels collapse to four genres in first-seen order, with each duplicate genre
		// dropped.
		assertEquals(list("Movies", "Sports", "News", "Music"), rows(genres, R.id.listWatchingNowGenre));
	}

	@Test
	public void genreListsWhatIsOnAirOnItsChannels() throws Exception {
		NowActivity genres = launch(fromHome(NowActivity.class));
		// In the genre order Movies, Sports, News, Music, position 3 is Music, whose only channel
		// is Music Live (id 6).
		tap(genres, R.id.listWatchingNowGenre, 3);
		NowGenreActivity music = launch(nextStarted(genres));
		assertEquals(list("Non-Stop Hits"), rows(music, R.id.listWatchingNowGenre));
		tap(genres, R.id.listWatchingNowGenre, 1);
		NowGenreActivity sports = launch(nextStarted(genres));
		// Position 1 is Sports, which covers Sport Arena and Goal TV, so two programmes are on
		// air.
		assertEquals(2, rows(sports, R.id.listWatchingNowGenre).size());
	}

	@Test
	public void savedChannelsFilterTheGenreScreens() throws Exception {
		NowRevisionActivity menu = launch(fromHome(NowRevisionActivity.class));
		rows(menu, R.id.listWatchWin);
		tap(menu, R.id.listWatchWin, 0);
		NowActivity genres = launch(nextStarted(menu));
		genres.findViewById(R.id.buttonManageChannel).performClick();
		ChannelActivity channels = launch(nextStarted(genres));
		ListView list = (ListView) channels.findViewById(R.id.listChannel);
		// With nothing saved, every one of the six channels starts ticked.
		assertEquals(6, list.getCheckedItemCount());
		channels.findViewById(R.id.btn_uncheck_all).performClick();
		list.setItemChecked(3, true); // Goal TV
		channels.findViewById(R.id.buttonSave).performClick();
		assertEquals("Channel Saved!", ShadowToast.getTextOfLatestToast());
		// back to the menu screen already open, which holds the channel lists
		Intent back = nextStarted(channels);
		assertEquals(NowRevisionActivity.class.getName(), back.getComponent().getClassName());
		// Masks out the other flags so that only CLEAR_TOP and SINGLE_TOP are checked, and both
		// must be set.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
				back.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		tap(menu, R.id.listWatchWin, 0);
		genres = launch(nextStarted(menu));
		tap(genres, R.id.listWatchingNowGenre, 1);
		// Built through a controller rather than launch, so that configurationChange can be
		// applied to it further down.
		ActivityController<NowGenreActivity> sports = Robolectric.buildActivity(NowGenreActivity.class, nextStarted(genres)).setup();
		List<String> onAir = rows(sports.get(), R.id.listWatchingNowGenre);
		assertEquals(1, onAir.size());
		// Only Goal TV is left in Sports, so exactly one row shows and it must be one of that
		// channel's titles.
		assertTrue(onAir.get(0), Arrays.asList("Goal Replay", "Football Talk", "Live Football").contains(onAir.get(0)));

		// after a rotation its Manage Channel lists each channel once, Goal TV still ticked
		Configuration land = new Configuration(sports.get().getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The activity gets the landscape configuration here, before Manage Channel is pressed
		// again.
		sports.configurationChange(land);
		sports.get().findViewById(R.id.buttonManageChannel).performClick();
		channels = launch(nextStarted(sports.get()));
		list = (ListView) channels.findViewById(R.id.listChannel);
		// Six rows, not twelve: the rotated screen must not append a second copy of the channel
		// list.
		assertEquals(6, list.getCount());
		assertEquals(1, list.getCheckedItemCount());
		assertTrue(list.isItemChecked(3));
		channels.findViewById(R.id.buttonSave).performClick();
		back = nextStarted(channels);
		assertEquals(NowActivity.class.getName(), back.getComponent().getClassName());
		// This time the save returns to the genre screen that opened Manage Channel, and only
		// CLEAR_TOP is required.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void programmesSharingAnImageKeepTheirOwnRows() throws Exception {
		// an earlier answer, cached, in which two programmes have no image of their own
		RuntimeEnvironment.getApplication().getSharedPreferences("NowGenreActivity", 0).edit()
				.putString("http://tvguide.7langit.com/new_nowplaying.php?c=1,2", "{\"d\":["
						+ "{\"sid\":\"104\",\"t\":\"Prime Time Premiere\",\"img\":\"\",\"url\":\"http://tvguide.example/c/programme.php?sid=104\"},"
						+ "{\"sid\":\"204\",\"t\":\"Blockbuster Night\",\"img\":\"\",\"url\":\"http://tvguide.example/c/programme.php?sid=204\"}]}")
				.commit();
		CountDownLatch hold = new CountDownLatch(1); // holds the new download back
		// Tasks started with AsyncTask.execute run one at a time on this executor. The app's fresh
		// download therefore queues behind this blocked task, and only the cached answer can be
		// shown.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
			}
		});
		try {
			NowActivity genres = launch(fromHome(NowActivity.class));
			tap(genres, R.id.listWatchingNowGenre, 0);
			NowGenreActivity movies = launch(nextStarted(genres));
			// Cached rows appear in the order of the JSON array, one row per programme even though
			// both share the same empty image.
			assertEquals(list("Prime Time Premiere", "Blockbuster Night"), rows(movies, R.id.listWatchingNowGenre));
			tap(movies, R.id.listWatchingNowGenre, 1);
			// Tapping the second row must start the intent for its own url, sid 204, rather than
			// the first programme's.
			assertTrue(nextStarted(movies).getStringExtra("url").endsWith("sid=204"));
		} finally {
			// Releases the executor even if an assertion fails, so later AsyncTasks in the run are
			// not stuck behind the latch.
			hold.countDown();
		}
	}

	/** Cached lists are shown at once; the fresh ones replace them on the main thread, never under the shown list. */
	@Test
	public void cachedListsRefreshOnTheMainThread() throws Exception {
		// The cached XML holds one row and the cached JSON holds two. The last argument matches
		// the counts the other tests see once data is fresh: three menu rows and one Music
		// programme. A replaced list can therefore be told apart from the cached one.
		refreshes(fromHome(NowRevisionActivity.class), R.id.listWatchWin, "http://tvguide.7langit.com/c/l_1_n.php",
				"<l><r><t>Old</t><nlu>u</nlu><nlp>p</nlp></r></l>", 3);
		// Opens the Music screen directly. Here genre is a single String extra and id and title
		// are one-element lists, not Home's full parallel lists.
		Intent music = new Intent(RuntimeEnvironment.getApplication(), NowGenreActivity.class).putExtra("genre", "Music")
				.putStringArrayListExtra("id", list("6")).putStringArrayListExtra("title", list("Music Live"));
		refreshes(music, R.id.listWatchingNowGenre, "http://tvguide.7langit.com/new_nowplaying.php?c=6", "{\"d\":["
				+ "{\"sid\":\"1\",\"t\":\"Old\",\"img\":\"\",\"url\":\"u\"},{\"sid\":\"2\",\"t\":\"Older\",\"img\":\"\",\"url\":\"u\"}]}", 1);
	}

	@Test
	public void saveWithNothingTickedAsksForAChannel() throws Exception {
		NowActivity genres = launch(fromHome(NowActivity.class));
		genres.findViewById(R.id.buttonManageChannel).performClick();
		ChannelActivity channels = launch(nextStarted(genres));
		channels.findViewById(R.id.btn_uncheck_all).performClick();
		channels.findViewById(R.id.buttonSave).performClick();
		assertEquals("Please select a channel", toast());
		// A failed save must start no activity, so the user stays on the channel screen.
		assertNull(shadowOf(channels).peekNextStartedActivity());
	}

	@Test
	public void programmeDetailOpensItsComments() throws Exception {
		NowActivity genres = launch(fromHome(NowActivity.class));
		tap(genres, R.id.listWatchingNowGenre, 3);
		NowGenreActivity music = launch(nextStarted(genres));
		rows(music, R.id.listWatchingNowGenre);
		tap(music, R.id.listWatchingNowGenre, 0);
		NowDetailActivity detail = launch(nextStarted(music));
		// The detail fills its fields after launch, so this waits for the title before reading
		// anything.
		until(() -> text(detail, R.id.titleProgramme).length() > 0);
		assertEquals("Non-Stop Hits", text(detail, R.id.titleProgramme));
		assertEquals("Music Live", text(detail, R.id.titleChannel));
		assertEquals("00:00-00:00", text(detail, R.id.scheduleTime).substring(0, 11));
		detail.findViewById(R.id.buttonAddComment).performClick();
		Intent comments = nextStarted(detail);
		assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
		// The comment intent carries the programme's sid and its channel id, title and channel
		// name taken from the detail screen, plus a non-null st.
		assertEquals("601", comments.getStringExtra("sid"));
		assertEquals("6", comments.getStringExtra("chid"));
		assertEquals("Non-Stop Hits", comments.getStringExtra("t"));
		assertEquals("Music Live", comments.getStringExtra("ch"));
		assertNotNull(comments.getStringExtra("st"));
	}

	@Test
	public void commentsNeedLoginThenPostToTheProgramme() throws Exception {
		// Builds the same extras that the detail screen sends, so the comment screen can start
		// without going through the earlier screens.
		Intent fromDetail = new Intent().setClassName("com.calnevel.newOnAir", CommentActivity.class.getName())
				.putExtra("sid", "601").putExtra("chid", "6").putExtra("t", "Non-Stop Hits")
				.putExtra("ch", "Music Live").putExtra("st", "1765756800000");
		// A fresh ANDROID_ID on each run makes the backend see an unknown device, so a badge
		// earned in an earlier run cannot satisfy the check below.
		String px = "px" + System.nanoTime(); // this device, new to the backend
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, px);
		CommentActivity comments = launch(fromDetail);
		ListView list = (ListView) comments.findViewById(R.id.listComment);
		until(() -> list.getAdapter() != null);
		// Counts the comments already on the programme, so new rows are expected at index before
		// and after it.
		int before = list.getAdapter().getCount();
		comments.findViewById(R.id.buttonGiveComment).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		// The first tap, made with no one logged in, must open the login dialog rather than the
		// comment dialog.
		assertTrue(login instanceof LoginDialog);
		((EditText) login.findViewById(R.id.username)).setText("demo");
		((EditText) login.findViewById(R.id.password)).setText("demo123");
		login.findViewById(R.id.button_login).performClick();
		// A successful login replaces the login dialog with a comment dialog without a second tap.
		until(() -> ShadowDialog.getLatestDialog() instanceof CommentDialog);
		assertEquals("Login successful", toast());
		Dialog comment = ShadowDialog.getLatestDialog();
		((EditText) comment.findViewById(R.id.txtComment)).setText("Great tunes");
		comment.findViewById(R.id.button_comment).performClick();
		until(() -> list.getAdapter().getCount() == before + 1);
		assertEquals("Comment submitted succesfuly", toast());
		// The new comment is appended as the last row and holds the user name and the comment
		// text.
		View row = list.getAdapter().getView(before, null, list);
		assertEquals("demo", ((TextView) row.findViewById(R.id.string1)).getText().toString());
		assertEquals("Great tunes", ((TextView) row.findViewById(R.id.string2)).getText().toString());
		// the post's share track reached the backend: this device now holds the sharing badge
		until(() -> EntityUtils.toString(new DefaultHttpClient().execute(
				new HttpGet("http://tvguide.example/c/badge_collected.php?px=" + px)).getEntity()).contains("Sharer"));

		comments.findViewById(R.id.buttonGiveComment).performClick(); // now logged in
		comment = ShadowDialog.getLatestDialog();
		assertTrue(comment instanceof CommentDialog);
		((EditText) comment.findViewById(R.id.txtComment)).setText("Still great");
		comment.findViewById(R.id.button_comment).performClick();
		// The second comment needs no login and adds one more row, for before + 2 in all.
		until(() -> list.getAdapter().getCount() == before + 2);
	}
}

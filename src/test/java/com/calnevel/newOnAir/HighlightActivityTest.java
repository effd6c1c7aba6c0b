/*
 * Drives the Highlight screens the way a user reaches them: Splash, then Home's Highlight button,
 * then a genre or a gallery item, then the detail screen. Each test moves forward with nextStarted
 * and launch, and polls with until wherever a screen fills itself from a download. The frames and
 * select helpers let the main looper run for 400 ms, so a gallery selection reaches the title view
 * before the test reads it. The last two tests cover cached lists being replaced on the main
 * thread, and a detail that is turned before its first download finishes.
 */
package com.calnevel.newOnAir;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class HighlightActivityTest extends AppTestBase {
	/** Splash, then Home's Highlight button. */
	private static HighlightActivity highlights() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		HomeActivity home = launch(nextStarted(splash));
		// Home carries the highlight lists in the intent it starts, so this click has to come
		// after Home is launched; nextStarted then takes the new intent off Home's queue.
		home.findViewById(R.id.buttonHighlight).performClick();
		return launch(nextStarted(home));
	}

	/** Lets frames run: layout, gallery selection, the screen-change animation. */
	private static void frames() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void select(Gallery gallery, int position) {
		// The false turns the selection animation off, but the title view still updates only after
		// the following frames run, which is why frames() is called next.
		gallery.setSelection(position, false);
		frames();
	}

	@Test
	public void landingImageOpensItsDetail() throws Exception {
		HighlightActivity highlights = highlights();
		ListView genres = highlights.findViewById(R.id.listGenre);
		// The genre list fills from a download, so its count is polled instead of read at once.
		until(() -> genres.getCount() == 3);
		assertEquals("Movies of the Week", genres.getItemAtPosition(0));
		assertEquals("Music", genres.getItemAtPosition(2));
		Gallery gallery = highlights.findViewById(R.id.gallery);
		assertEquals(3, gallery.getCount());
		select(gallery, 1);
		assertEquals("Live Football", text(highlights, R.id.imageTitle));

		// Position 1 is passed as both the position and the id, matching the item just selected,
		// so the detail that opens is Live Football's.
		gallery.performItemClick(gallery.getSelectedView(), 1, 1);
		Intent next = nextStarted(highlights);
		assertEquals(HighlightDetailActivity.class.getName(), next.getComponent().getClassName());
		HighlightDetailActivity detail = launch(next);
		until(() -> text(detail, R.id.titleProgramme).length() > 0);
		assertEquals("Highlight Detail", text(detail, R.id.textHeaderDetailHighlight));
		assertEquals("Live Football", text(detail, R.id.titleProgramme));
		assertEquals("Goal TV", text(detail, R.id.titleChannel));
		// Only the ending is fixed, two-digit hours and minutes, because the date part depends on
		// the day the test runs.
		assertTrue(text(detail, R.id.startDate).matches(".*\\d\\d:\\d\\d"));
		assertEquals("The match of the day, live.", text(detail, R.id.description));
		ImageView image = detail.findViewById(R.id.frame);
		until(() -> image.getDrawable() != null);
	}

	@Test
	public void categoryShowsItemsWithTitles() throws Exception {
		HighlightActivity highlights = highlights();
		ListView genres = highlights.findViewById(R.id.listGenre);
		until(() -> genres.getCount() == 3);
		genres.performItemClick(null, 1, 1);
		Intent next = nextStarted(highlights);
		assertEquals(HighlightGenreActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Live Sports", next.getStringExtra("path"));

		HighlightGenreActivity genre = launch(next);
		Gallery gallery = genre.findViewById(R.id.gallery);
		// The hidden progress view marks the end of loading, so the count alone cannot pass on
		// rows that show before the download ends.
		until(() -> gallery.getCount() == 3 && !genre.findViewById(R.id.progress).isShown());
		select(gallery, 0);
		assertEquals("Live Badminton", text(genre, R.id.imageTitle));
		select(gallery, 2);
		assertEquals("Morning Workout", text(genre, R.id.imageTitle));

		gallery.performItemClick(gallery.getSelectedView(), 2, 2);
		HighlightDetailActivity detail = launch(nextStarted(genre));
		until(() -> text(detail, R.id.titleProgramme).length() > 0);
		// Opened from a genre gallery, the detail header carries the programme title, where from
		// the landing screen it read Highlight Detail.
		assertEquals("Morning Workout", text(detail, R.id.textHeaderDetailHighlight));
		assertEquals("Sport Arena", text(detail, R.id.titleChannel));
		assertEquals("*no description*", text(detail, R.id.description));
	}

	/** Cached rows show at once; the fresh ones replace them on the main thread, never under the shown list or gallery. */
	@Test
	public void cachedListsRefreshOnTheMainThread() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Each call names the screen, the list it fills, the address whose cached answer is a
		// single Old row, and the row count the fresh answer must reach.
		refreshes(new Intent(app, HighlightActivity.class), R.id.listGenre, "http://tvguide.example/c/l_3_n.php",
				"<l><r><t>Old</t><nlu>u</nlu><nlp>p</nlp></r></l>", 3);
		String url = "http://tvguide.example/c/highlight_list.php?id=2";
		refreshes(new Intent(app, HighlightGenreActivity.class).putExtra("url", url).putExtra("path", "Live Sports"), R.id.gallery, url,
				"<l><r><iu>http://tvguide.example/timthumb.php?src=hl303.jpg</iu><title>Old</title><nlu>u</nlu><nlp>p</nlp></r></l>", 3);
	}

	/** Turned while its first download runs, with nothing cached: the detail stays open and then shows the item. */
	@Test
	public void detailTurnedBeforeItsFirstDownload() throws Exception {
		// Downloads are held, so the turn below happens while the first one is still pending;
		// runHeldTasks then lets it finish.
		holdTasks();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), HighlightDetailActivity.class)
				.putExtra("url", "http://tvguide.example/c/highlight.php?sid=403").putExtra("path", "Highlight Detail");
		ActivityController<HighlightDetailActivity> c = Robolectric.buildActivity(HighlightDetailActivity.class, i).setup();
		Configuration land = new Configuration(c.get().getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		c.configurationChange(land);
		runHeldTasks();
		// Read after the turn, so this is the instance the controller holds now and not the one
		// built before the turn.
		HighlightDetailActivity detail = c.get();
		until(() -> text(detail, R.id.titleProgramme).length() > 0);
		assertEquals("Live Football", text(detail, R.id.titleProgramme));
		assertEquals("The match of the day, live.", text(detail, R.id.description));
	}
}

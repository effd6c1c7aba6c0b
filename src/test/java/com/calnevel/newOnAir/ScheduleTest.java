/*
 * Tests the Schedule section against the test backend: browsing by genre, searching by channel and
 * day or by title, programme details, ratings, reminders and comments. The helpers walk the app as
 * a user would: schedule() arrives from Home, tap() clicks a row and returns the intent it starts,
 * searchByDay() drives the channel spinner and the date picker, and detail() searches a title and
 * opens its first result. texts() reads a row as its texts joined by " | ". toast() and alert()
 * give an empty string when nothing is showing, so they can be polled inside until. A programme's
 * start travels in the detail url's st parameter, which day() formats for comparison.
 */
package com.calnevel.newOnAir;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.calnevel.standin.CalendarProviderStandIn;

public class ScheduleTest extends AppTestBase {
	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Like until, but lets the paused frames run too: a view change holds later messages (such as an
	 * AsyncTask's result) behind a layout barrier until the next frame.
	 */
	/** Splash, Home, then Home's Schedule button, as the app goes. */
	private static ScheduleActivity schedule() throws Exception {
		HomeActivity home = launch(nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get()));
		home.findViewById(R.id.buttonSchedule).performClick();
		return launch(nextStarted(home));
	}

	private static ListView list(Activity a, int id, int atLeast) throws Exception {
		ListView l = a.findViewById(id);
		// Waiting for at least atLeast rows lets callers tap a row that is known to exist.
		until(() -> l.getAdapter() != null && l.getAdapter().getCount() >= atLeast);
		return l;
	}

	/** Taps a row of the list once it has it, and gives what that starts. */
	private static Intent tap(Activity a, int listId, int pos) throws Exception {
		ListView l = list(a, listId, pos + 1);
		// The row is built through the adapter and passed as the clicked view, with pos used as
		// both the position and the id.
		l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
		until(() -> shadowOf(a).peekNextStartedActivity() != null); // menu screens animate out first
		// The wait only peeks and leaves the intent queued; this call takes it off, so the next
		// tap sees only its own intent.
		return shadowOf(a).getNextStartedActivity();
	}

	/** The texts a row shows, joined by " | ". */
	private static String row(ListView l, int pos) {
		return texts(l.getAdapter().getView(pos, null, l));
	}

	private static String texts(View v) {
		// Buttons and EditTexts extend TextView, so they count as leaves too; any other view that
		// is not a group gives the empty string.
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String t = texts(((ViewGroup) v).getChildAt(i));
			// Empty texts add neither text nor a separator, so children "00:00-12:00", "" and
			// "Goal Replay" give "00:00-12:00 | Goal Replay".
			s += s.isEmpty() || t.isEmpty() ? t : " | " + t;
		}
		return s;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The latest toast's text, plain or in the app's toast layout. */
	private static String toast() {
		Toast t = ShadowToast.getLatestToast();
		String s = ShadowToast.getTextOfLatestToast();
		// A toast built with its own view has a null text, so its R.id.text view is read instead.
		// With no toast at all, the empty string keeps equals inside until from throwing.
		return t == null ? "" : s != null ? s : ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
	}

	private static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed dialog counts as none, so an alert left over from an earlier step cannot
		// satisfy a wait.
		return d == null || !d.isShowing() ? "" : shadowOf(d).getMessage().toString();
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Searches a title as the title screen opened from ScheduleActivity (Go), and opens the first row. */
	private static ScheduleMovieActivity detail(String title) throws Exception {
		ScheduleSearchTitleActivity s = launch(new Intent(app(), ScheduleSearchTitleActivity.class).putExtra("path", "Schedule by Title"));
		((EditText) s.findViewById(R.id.editText)).setText(title);
		s.findViewById(R.id.goButton).performClick();
		// shown() waits until the rate button is visible, which the tests use as the sign that the
		// programme has loaded.
		return shown(launch(tap(s, R.id.listProgramme, 0)));
	}

	private static ScheduleMovieActivity shown(ScheduleMovieActivity m) throws Exception {
		until(() -> m.findViewById(R.id.buttonRate).getVisibility() == View.VISIBLE);
		return m;
	}

	/** Picks the channel (unless null) and, when days > 0, the day that many days ahead; then Search. */
	private static ScheduleSearchActivity searchByDay(ScheduleSearchActivity s, String channel, int days) throws Exception {
		Spinner sp = s.findViewById(R.id.spinner);
		// The channel is selected by its label. The app answers the selection with a toast of that
		// label, and the next line waits for it before the date changes.
		for (int i = 0; channel != null && i < sp.getCount(); i++) if (sp.getItemAtPosition(i).equals(channel)) sp.setSelection(i);
		if (channel != null) until(() -> toast().equals(channel));
		if (days > 0) {
			s.findViewById(R.id.pickDate).performClick();
			DatePickerDialog d = (DatePickerDialog) dialog();
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DATE, days);
			// Calendar months are zero-based both here and in updateDate, so they pass through
			// unchanged.
			d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
			// The date button shows the picked day in the same pattern that day() uses, so
			// matching it confirms the pick was taken.
			until(() -> text(s, R.id.pickDate).equals(day(c.getTimeInMillis())));
		}
		s.findViewById(R.id.searchButton).performClick();
		return s;
	}

	private static ScheduleSearchActivity byDay() throws Exception {
		// Row 1 of the schedule menu opens the search by channel and day.
		return launch(tap(schedule(), R.id.listScheduleType, 1));
	}

	private static void login(Dialog d) throws Exception {
		assertTrue(d instanceof LoginDialog);
		((EditText) d.findViewById(R.id.username)).setText("demo");
		((EditText) d.findViewById(R.id.password)).setText("demo123");
		d.findViewById(R.id.button_login).performClick();
		until(() -> toast().equals("Login successful"));
	}

	private static String day(long ms) {
		// Uses the default locale and time zone, so two times format equally exactly when they
		// fall on the same local day.
		return new SimpleDateFormat("EEEE, MMMM dd, yyyy").format(new Date(ms));
	}

	private static long st(Intent detail) {
		// st is read as the programme's start in milliseconds, both by day() and by the reminder's
		// dtstart comparison.
		return Long.parseLong(Uri.parse(detail.getStringExtra("url")).getQueryParameter("st"));
	}

	private static String sid(Intent detail) {
		return Uri.parse(detail.getStringExtra("url")).getQueryParameter("sid");
	}

	/** The backend's average for the programme, 3.0 with no votes. */
	private static float average(String chid, String sid) throws Exception {
		HttpPost p = new HttpPost("http://tvguide.example/c/getrate.php");
		p.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("chid", chid), new BasicNameValuePair("sid", sid))));
		// The regex keeps the srate and crate contents, joined by a space; an answer with srate 12
		// and crate 4 gives "12 4", and the average is 12 / 4 = 3.0.
		String[] x = EntityUtils.toString(new DefaultHttpClient().execute(p).getEntity()).replaceAll("(?s).*<srate>(.*)</srate>.*<crate>(.*)</crate>.*", "$1 $2").split(" ");
		int n = Integer.parseInt(x[1]);
		// A crate of 0 means no votes, and 3.0 is returned instead of dividing by zero.
		return n == 0 ? 3f : Float.parseFloat(x[0]) / n;
	}

	@Test
	public void byGenre() throws Exception {
		ScheduleActivity s = schedule();
		assertEquals("Schedule by Genre", row(list(s, R.id.listScheduleType, 3), 0));
		ScheduleGenreActivity g = launch(tap(s, R.id.listScheduleType, 0));
		assertEquals("Sports", row(list(g, R.id.listScheduleType, 4), 1));
		ScheduleGenreMovieActivity c = launch(tap(g, R.id.listScheduleType, 1));
		assertEquals("Goal TV", row(list(c, R.id.listScheduleType, 2), 1));
		ScheduleGenreMovieTodayActivity t = launch(tap(c, R.id.listScheduleType, 1));
		ListView today = list(t, R.id.listScheduleType, 3);
		assertEquals(3, today.getCount());
		// Rows of the today list read start-end time, then title; the first starts at midnight and
		// the last ends at midnight.
		assertEquals("00:00-12:00 | Goal Replay", row(today, 0));
		assertEquals("18:00-00:00 | Live Football", row(today, 2));
		Intent d = tap(t, R.id.listScheduleType, 2);
		assertEquals(ScheduleMovieActivity.class.getName(), d.getComponent().getClassName());
		assertEquals("403", sid(d));
		// The programme opened from the today list must start on the current local day.
		assertEquals(day(System.currentTimeMillis()), day(st(d)));
	}

	/** Cached lists show at once; the fresh ones, and a new search's results, replace them on the main thread. */
	@Test
	public void listsRefreshOnTheMainThread() throws Exception {
		// Tasks stay held for the whole test, and the title searches below release theirs with
		// runHeldTasks.
		holdTasks();
		String old = "<l><r><t>Old</t><iu></iu><nlu>u</nlu><nlp>p</nlp></r></l>";
		refreshes(new Intent(app(), ScheduleActivity.class), R.id.listScheduleType, "http://tvguide.onair.example/c/l_2_n.php", old, 3);
		String genres = "http://tvguide.example/c/genres.php", sports = "http://tvguide.example/c/genre.php?g=Sports";
		refreshes(new Intent(app(), ScheduleGenreActivity.class).putExtra("url", genres).putExtra("path", "Schedule by Genre"), R.id.listScheduleType, genres, old, 4);
		refreshes(new Intent(app(), ScheduleGenreMovieActivity.class).putExtra("url", sports).putExtra("path", "Sports"), R.id.listScheduleType, sports, old, 2);
		String today = "http://tvguide.example/c/today.php?c=4";
		// This list's cached answer is JSON rather than XML: one Old entry with start, end, title
		// and url.
		refreshes(new Intent(app(), ScheduleGenreMovieTodayActivity.class).putExtra("url", today).putExtra("path", "Goal TV Today"),
				R.id.listScheduleType, today, "{\"d\":[{\"st\":\"0\",\"en\":\"0\",\"t\":\"Old\",\"url\":\"u\"}]}", 3);

		ScheduleSearchTitleActivity s = launch(new Intent(app(), ScheduleSearchTitleActivity.class).putExtra("path", "Schedule by Title"));
		for (String title : new String[] {"news", "live"}) {
			((EditText) s.findViewById(R.id.editText)).setText(title);
			s.findViewById(R.id.goButton).performClick();
			runHeldTasks();
			ListView l = s.findViewById(R.id.listProgramme);
			// When an adapter is set, the ListView's own count must equal the adapter's, which
			// fails if the data changed under the shown list without the view being told.
			if (l.getAdapter() != null) assertEquals(l.getCount(), l.getAdapter().getCount());
			// "news" and then "live": the second search's first row must contain Live, so the
			// first search's rows were replaced.
			until(() -> l.getAdapter() != null && row(l, 0).contains(title.equals("news") ? "News" : "Live"));
		}
	}

	@Test
	public void byChannelAndDay() throws Exception {
		ScheduleSearchActivity s = searchByDay(byDay(), "Goal TV", 2);
		ListView l = list(s, R.id.listProgramme, 3);
		assertEquals(3, l.getCount());
		// On the channel-and-day list the title comes before the time, the reverse of the today
		// list.
		assertEquals("Football Talk | 12:00-18:00", row(l, 1));
		Intent d = tap(s, R.id.listProgramme, 1);
		assertEquals("402", sid(d));
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 2);
		assertEquals(day(c.getTimeInMillis()), day(st(d)));
	}

	@Test
	public void pickedDayOutlivesATurn() throws Exception {
		ActivityController<ScheduleSearchActivity> c = Robolectric.buildActivity(ScheduleSearchActivity.class,
				tap(schedule(), R.id.listScheduleType, 1)).setup();
		ScheduleSearchActivity s = searchByDay(c.get(), "Goal TV", 2);
		list(s, R.id.listProgramme, 3);
		// The turn comes after the results are shown; searching again must still use the day
		// picked before it.
		c.configurationChange(turned(s));
		Object shown = ((ListView) s.findViewById(R.id.listProgramme)).getAdapter();
		s.findViewById(R.id.searchButton).performClick();
		// Comparing against the adapter from before the search makes the wait end only on the new
		// results.
		until(() -> ((ListView) s.findViewById(R.id.listProgramme)).getAdapter() != shown);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 2);
		// Row 1 must still start two days ahead, so the turn did not reset the picked day to
		// today.
		assertEquals(day(day.getTimeInMillis()), day(st(tap(s, R.id.listProgramme, 1))));
	}

	private static Configuration turned(Activity a) {
		Configuration c = new Configuration(a.getResources().getConfiguration());
		c.orientation = Configuration.ORIENTATION_LANDSCAPE;
		return c;
	}

	@Test
	public void byTitle() throws Exception {
		ScheduleSearchTitleActivity s = launch(tap(schedule(), R.id.listScheduleType, 2));
		EditText e = s.findViewById(R.id.editText);
		e.setText("news");
		// Pressing Enter in the field starts the search, just as the Go button does in the other
		// tests.
		e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		ListView l = list(s, R.id.listProgramme, 4);
		assertEquals(4, l.getCount());
		String r = row(l, 1);
		// Each row reads title, channel and a two-digit time, and the title must contain News.
		assertTrue(r, r.matches(".*News.* \\| News 24 \\| \\d\\d:\\d\\d"));
		Intent d = tap(s, R.id.listProgramme, 1);
		String t = r.split(" \\| ")[0];
		// The test does not rely on result order: the title and the sid are matched by their index
		// in two aligned lists, so Morning News at index 1 must open sid 502.
		assertEquals(Arrays.asList("World News Overnight", "Morning News", "Evening News", "News Night").indexOf(t),
				Arrays.asList("501", "502", "504", "505").indexOf(sid(d)));
	}

	@Test
	public void emptyAndNotFound() throws Exception {
		ScheduleSearchTitleActivity s = launch(new Intent(app(), ScheduleSearchTitleActivity.class).putExtra("path", "Schedule by Title"));
		s.findViewById(R.id.goButton).performClick();
		// An empty title is refused with an alert before any search runs.
		assertEquals("Please type the title of programme", alert());
		((EditText) s.findViewById(R.id.editText)).setText("no such show");
		s.findViewById(R.id.goButton).performClick();
		until(() -> text(s, R.id.noResult).equals("No schedule was found."));

		// The intent gives the screen a one-channel list, Off Air with id 99, for which the
		// backend has no schedule.
		ScheduleSearchActivity d = launch(new Intent(app(), ScheduleSearchActivity.class).putExtra("path", "Schedule by Date")
				.putExtra("title", new ArrayList<>(Arrays.asList("Off Air"))).putExtra("id", new ArrayList<>(Arrays.asList("99"))));
		// A days value of 0 keeps today's date, so only the channel is picked.
		searchByDay(d, "Off Air", 0);
		until(() -> text(d, R.id.noResult).equals("Schedule not available"));

		ScheduleGenreMovieTodayActivity t = launch(new Intent(app(), ScheduleGenreMovieTodayActivity.class)
				.putExtra("url", "http://tvguide.example/c/today.php?c=99").putExtra("path", "Off Air Today"));
		until(() -> text(t, R.id.noSchedule).equals("No data found."));
	}

	@Test
	public void programmeDetail() throws Exception {
		ScheduleMovieActivity m = detail("Live Badminton");
		assertEquals("Live Badminton", text(m, R.id.titleProgramme));
		assertEquals("Sport Arena", text(m, R.id.titleChannel));
		assertEquals(day(st(m.getIntent())), text(m, R.id.startDate));
		assertTrue(text(m, R.id.scheduleTime), text(m, R.id.scheduleTime).matches("09:00-17:00 \\(GMT[+-]\\d\\d:\\d\\d\\)"));
		assertEquals("The open championship, live.", text(m, R.id.description));
		ImageView frame = m.findViewById(R.id.frame);
		// On a 480 px wide screen this is 150; at 1080 px it is 162000 / 480 = 337 after integer
		// division.
		int w = m.getResources().getDisplayMetrics().widthPixels * 150 / 480; // the size the poster is asked in
		until(() -> frame.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) frame.getDrawable()).getBitmap().getWidth() == w);
		assertEquals(average("3", "303"), ((RatingBar) m.findViewById(R.id.ratingbar)).getRating(), 0.06);
	}

	/** The detail shows its programme once loaded: not on a turn before that, nor from an unreadable cache. */
	@Test
	public void detailWaitsForItsProgramme() throws Exception {
		String url = "http://tvguide.example/c/programme.php?sid=303";
		// An answer that is not programme XML is stored under the detail's url, in preferences
		// named after the screen.
		app().getSharedPreferences("ScheduleMovieActivity", 0).edit().putString(url, "<html>").commit();
		holdTasks();
		ActivityController<ScheduleMovieActivity> c = Robolectric.buildActivity(ScheduleMovieActivity.class,
				new Intent(app(), ScheduleMovieActivity.class).putExtra("url", url)).setup();
		c.configurationChange(turned(c.get()));
		runHeldTasks();
		// The title must come from the held download, released after the turn, and not from the
		// cache or from the screen as it was before the turn.
		assertEquals("Live Badminton", text(shown(c.get()), R.id.titleProgramme));
	}

	@Test
	public void detailOfUnknownProgrammeWarns() throws Exception {
		ScheduleMovieActivity m = launch(new Intent(app(), ScheduleMovieActivity.class)
				.putExtra("url", "http://tvguide.example/c/programme.php?sid=999"));
		// A sid with no programme ends in the network-problem alert.
		until(() -> alert().startsWith("Network problem."));
	}

	@Test
	public void rating() throws Exception {
		// READ_PHONE_STATE is granted so that the device id set below can be read.
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ScheduleMovieActivity m = detail("Prime Time Premiere");
		// A new device id on each run makes this the first vote from the device, so the server
		// accepts it.
		shadowOf(m.getSystemService(TelephonyManager.class)).setDeviceId("35" + System.nanoTime());
		m.findViewById(R.id.buttonRate).performClick();
		Dialog rate = dialog();
		// Reads the shown average and voter count, so "Rate: 3.5/5.0, from 2 people(s)." becomes
		// "3.5 2".
		String[] was = ((TextView) rate.findViewById(R.id.voteResult)).getText().toString()
				.replaceAll("Rate: ([0-9.]+)/5.0, from (\\d+) people\\(s\\).", "$1 $2").split(" ");
		float avg = Float.parseFloat(was[0]);
		int n = Integer.parseInt(was[1]);
		((RatingBar) rate.findViewById(R.id.ratingBarUser)).setRating(4);
		rate.findViewById(R.id.submitRate).performClick();
		login(dialog()); // logged out: the login dialog, then the vote goes through
		rate.findViewById(R.id.submitRate).performClick();
		until(() -> toast().equals("Sent!"));
		float now = (avg * n + 4) / (n + 1); // with no votes 3.0 shows, from a sum of 0
		RatingBar bar = m.findViewById(R.id.ratingbar);
		until(() -> m.findViewById(R.id.progress).getVisibility() == View.INVISIBLE); // the rating reloaded
		// With an average of 3.5 from 2 voters, the expected value is (7 + 4) / 3 = 3.67.
		assertEquals(now, bar.getRating(), 0.06);
		m.findViewById(R.id.buttonRate).performClick();
		Dialog again = dialog();
		// The voter count has gone up by one, and a second submit from the same device is refused.
		assertTrue(((TextView) again.findViewById(R.id.voteResult)).getText().toString().endsWith("from " + (n + 1) + " people(s)."));
		again.findViewById(R.id.submitRate).performClick();
		until(() -> alert().equals("Sorry, you already rate this show."));
	}

	@Test
	public void ratingWithoutTelephony() throws Exception {
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// No telephony device id is set here; a fresh ANDROID_ID is given instead, and the vote
		// still goes through.
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "tablet" + System.nanoTime());
		ScheduleMovieActivity m = detail("Morning News");
		m.findViewById(R.id.buttonRate).performClick();
		Dialog rate = dialog();
		rate.findViewById(R.id.submitRate).performClick();
		login(dialog());
		rate.findViewById(R.id.submitRate).performClick();
		until(() -> toast().equals("Sent!"));
	}

	@Test
	public void reminder() throws Exception {
		// Registers a calendar content provider under CalendarContract.AUTHORITY, so the
		// reminder's event and reminder rows can be queried back below.
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
		ScheduleSearchActivity s = searchByDay(byDay(), "News 24", 0);
		ScheduleMovieActivity begun = shown(launch(tap(s, R.id.listProgramme, 0)));
		// Today's first News 24 programme has already begun, and its reminder button is disabled.
		assertFalse(begun.findViewById(R.id.buttonReminder).isEnabled());

		ListView l = s.findViewById(R.id.listProgramme);
		Object today = l.getAdapter();
		searchByDay(s, null, 1);
		until(() -> l.getAdapter() != today);
		// On the next day's list, row 4 is News Night, the programme whose reminder the rest of
		// the test checks.
		Intent i = tap(s, R.id.listProgramme, 4);
		ScheduleMovieActivity m = shown(launch(i));
		assertTrue(m.findViewById(R.id.buttonReminder).isEnabled());
		m.findViewById(R.id.buttonReminder).performClick();
		// choice2 sets the reminder 15 minutes before the show, as the toast and the minutes
		// column confirm.
		dialog().findViewById(R.id.choice2).performClick();
		until(() -> toast().equals("Reminder for News Night on channel News 24, set 15 minutes before show begin"));

		try (Cursor e = app().getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null);
				Cursor r = app().getContentResolver().query(CalendarContract.Reminders.CONTENT_URI, null, null, null, null)) {
			assertTrue(e.getCount() == 1 && e.moveToFirst());
			assertEquals("News Night", e.getString(e.getColumnIndex("title")));
			assertEquals("News 24", e.getString(e.getColumnIndex("eventLocation")));
			assertEquals(TimeZone.getDefault().getID(), e.getString(e.getColumnIndex("eventTimezone")));
			long start = e.getLong(e.getColumnIndex("dtstart")), end = e.getLong(e.getColumnIndex("dtend"));
			// The start is compared in whole minutes, so seconds and milliseconds in either value
			// do not matter.
			assertEquals(st(i) / 60000, start / 60000);
			// dtend minus dtstart is 300 minutes, a five-hour event.
			assertEquals(5 * 60, (end - start) / 60000);
			assertTrue(r.getCount() == 1 && r.moveToFirst());
			// The reminder row refers to the event row through its _id.
			assertEquals(e.getLong(e.getColumnIndex("_id")), r.getLong(r.getColumnIndex("event_id")));
			assertEquals(15, r.getInt(r.getColumnIndex("minutes")));
		}
	}

	@Test
	public void comments() throws Exception {
		ScheduleMovieActivity m = detail("Evening News");
		m.findViewById(R.id.buttonComment).performClick();
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals(CommentNotraceActivity.class.getName(), i.getComponent().getClassName());
		CommentNotraceActivity c = launch(i);
		ListView l = c.findViewById(R.id.listComment);
		until(() -> l.getAdapter() != null);
		// Counted before commenting, so the new comment is expected at exactly this index.
		int before = l.getAdapter().getCount();
		c.findViewById(R.id.buttonGiveComment).performClick();
		login(dialog()); // logged out: the login dialog, then the comment dialog for this programme
		Dialog d = dialog();
		assertTrue(d instanceof CommentDialog);
		d.findViewById(R.id.button_comment).performClick();
		// An empty comment is refused with this toast, and the same dialog is used again for the
		// retry.
		assertEquals("Comment is required", toast());
		// nanoTime makes the text unique, so the row that is found is the one this run added.
		String words = "Great news " + System.nanoTime();
		((EditText) d.findViewById(R.id.txtComment)).setText(words);
		d.findViewById(R.id.button_comment).performClick();
		until(() -> toast().equals("Comment submitted succesfuly") && l.getAdapter().getCount() == before + 1);
		// The new row shows the user name, then the comment text, then further fields.
		assertTrue(row(l, before), row(l, before).startsWith("demo | " + words + " | "));
	}
}

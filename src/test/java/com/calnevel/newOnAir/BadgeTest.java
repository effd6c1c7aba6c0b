/*
 * Exercises the badge screens against the backend under BASE. The tests cover where the menu's
 * rows lead, my badges and the badge detail popup, winners and rules, badges collected under this
 * device's id, an unreadable answer, cached lists when a url no longer answers, cached lists
 * refreshed on the main thread, and lists kept across a turn of the device. start builds intents
 * from key/value extra pairs, shown waits for a screen's progress bar before reading its rows, and
 * fanOfPremiere registers a unique user with a badge and saves the login.
 */
package com.calnevel.newOnAir;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.calnevel.newOnAir.object.UserObject;
import com.calnevel.newOnAir.util.OnairApi;

/** Watch & Win's "Badges" row (url and path as WatchActivity computes them) and the screens behind it. */
public class BadgeTest extends AppTestBase {
	private static final String BASE = "http://tvguide.example/c/";

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Extras are read in key, value pairs, so an odd count throws ArrayIndexOutOfBoundsException
	 * at the last key.
	 */
	private static <T extends Activity> T start(Class<T> screen, String... extras) throws Exception {
		Intent i = new Intent(app(), screen);
		for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
		return launch(i);
	}

	/** The rows a list screen shows once it has loaded. */
	private static String shown(Activity screen) throws Exception {
		View bar = screen.findViewById(R.id.progress);
		// Rows are read only once the progress bar is no longer VISIBLE, gone or invisible, which
		// these screens show while loading.
		until(() -> bar.getVisibility() != View.VISIBLE);
		AdapterView<?> list = (AdapterView<?>) screen.findViewById(R.id.listWatchWin);
		String rows = "";
		// Each row view is built fresh and taken as a TextView; rows join with "|", e.g. "My
		// Badges|Collect and Win", and a null adapter gives "".
		for (int k = 0; list.getAdapter() != null && k < list.getAdapter().getCount(); k++)
			rows += (rows.isEmpty() ? "" : "|") + ((TextView) list.getAdapter().getView(k, null, list)).getText();
		return rows;
	}

	private static Intent click(Activity screen, int row) throws Exception {
		AdapterView<?> list = (AdapterView<?>) screen.findViewById(R.id.listWatchWin);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		// When the latest dialog is a LoginDialog no screen is awaited and null is returned;
		// otherwise it waits for the intent the tap started.
		return ShadowDialog.getLatestDialog() instanceof LoginDialog ? null : nextStarted(screen);
	}

	/** A new logged-in user who commented on Prime Time Premiere (sid 104, channel 1), which earns a badge. */
	private static String fanOfPremiere() {
		// nanoTime makes each name new, so repeated runs register fresh users rather than
		// colliding on the backend.
		String name = "fan" + System.nanoTime();
		UserObject fan = new UserObject(name, "Fan", name + "@example.org", "0812", "male", "3171", "");
		UserSingleton user = UserSingleton.getInstance();
		assertNotNull(user.postRegister(app(), fan, "pw"));
		// The comment is what earns the badge; assertNotNull only checks that each call returned
		// something.
		assertNotNull(user.postComment(app(), name, "Great film", "104", "1"));
		// Saving the register data makes screens started afterwards treat this user as logged in.
		user.saveRegisterData(app(), fan, "pw");
		return name;
	}

	@Test
	public void menuOpensScreens() throws Exception {
		BadgeActivity menu = start(BadgeActivity.class, "url", BASE + "badges.php", "path", "Badges");
		assertEquals("My Badges|Collect and Win|Winners|How To Play", shown(menu));
		assertEquals("Badges", ((TextView) menu.findViewById(R.id.textHeaderWatchWin)).getText().toString());

		assertNull(click(menu, 1)); // logged out: LoginDialog first
		LoginDialog login = (LoginDialog) ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.username)).setText("demo");
		((EditText) login.findViewById(R.id.password)).setText("demo123");
		login.findViewById(R.id.button_login).performClick();
		// After login the screen goes on to the row that was tapped, row 1, so the intent carries
		// Collect and Win with my false.
		Intent next = nextStarted(menu);
		assertEquals(BadgeMyActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(BASE + "badge_titles.php", next.getStringExtra("nlu"));
		assertEquals("Collect and Win", next.getStringExtra("nlp"));
		assertFalse(next.getBooleanExtra("my", true));

		// With the login saved, row 0 now starts its screen directly: BadgeMyActivity again, this
		// time with my true.
		next = click(menu, 0); // logged in now
		assertEquals(BadgeMyActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("My Badges", next.getStringExtra("nlp"));
		assertTrue(next.getBooleanExtra("my", false));

		next = click(menu, 2);
		assertEquals(BadgeCollectActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(BASE + "winners.php", next.getStringExtra("nlu"));
		assertEquals("Winner", next.getStringExtra("nlp"));

		// Row 3's intent is launched, and its WebView must have loaded the how-to-play page under
		// BASE.
		HowtoplayActivity howto = launch(click(menu, 3));
		assertEquals("How To Play", ((TextView) howto.findViewById(R.id.textHeaderWatchWin)).getText().toString());
		assertEquals(BASE + "howtoplay.php", shadowOf((WebView) howto.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void myBadgesOpenBadgeDetail() throws Exception {
		fanOfPremiere();
		String titles = BASE + "badge_titles.php";
		// Without my, every title is listed; with my true, the next screen lists only the title
		// this user earned.
		assertEquals("Prime Time Premiere|Live Football", shown(start(BadgeMyActivity.class,
				"nlu", titles, "nlp", "Collect and Win")));
		Intent i = new Intent(app(), BadgeMyActivity.class).putExtra("nlu", titles).putExtra("nlp", "My Badges").putExtra("my", true);
		BadgeMyActivity mine = launch(i);
		assertEquals("Prime Time Premiere", shown(mine));

		Intent next = click(mine, 0);
		assertEquals(BadgeDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("104", next.getStringExtra("tid"));
		BadgeDetailActivity detail = launch(next);
		assertEquals("Prime Time Premiere", ((TextView) detail.findViewById(R.id.textHeaderWatchWin)).getText().toString());
		AdapterView<?> grid = (AdapterView<?>) detail.findViewById(R.id.gridviewstickers);
		// The sticker grid loads in the background, so it waits for its single badge.
		until(() -> grid.getAdapter().getCount() == 1);
		View badge = grid.getAdapter().getView(0, null, grid);
		grid.performItemClick(badge, 0, 0);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals("Comment on Prime Time Premiere.",
				((TextView) popup.getContentView().findViewById(R.id.textView2)).getText().toString());
		// The same tap again closes the popup the first tap opened.
		grid.performItemClick(badge, 0, 0);
		assertFalse(popup.isShowing());
	}

	@Test
	public void winnersAndRules() throws Exception {
		String name = fanOfPremiere();
		BadgeCollectActivity winners = start(BadgeCollectActivity.class, "nlu", BASE + "winners.php", "nlp", "Winner");
		// A winner row reads the name, a line break, then the count, e.g. "fan123\n1 badge(s)".
		assertTrue(shown(winners).contains(name + "\n1 badge(s)"));

		BadgeRuleActivity rules = start(BadgeRuleActivity.class, "url", BASE + "badge_rules.php", "path", "Rules");
		TextView rule = (TextView) rules.findViewById(R.id.textRule);
		// Waits until the rule text is set and holds no literal backslash-n, so escaped line
		// breaks have become real ones.
		until(() -> !rule.getText().toString().equals("") && !rule.getText().toString().contains("\\n"));
		assertEquals("Rules", ((TextView) rules.findViewById(R.id.textHeaderWatchWin)).getText().toString());
		assertTrue(rule.getText().toString(), rule.getText().toString().startsWith("Premiere Critic\nRate Prime Time Premiere.\n"));
		assertTrue(rule.getText().toString().endsWith("\nSharer\nShare a programme."));
	}

	@Test
	public void badgesCollectedByThisDevice() throws Exception {
		// A unique device id set as ANDROID_ID, so only the share posted below counts for this
		// device.
		String px = "dev" + System.nanoTime();
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, px);
		// The share is posted straight to the backend, tracked under px for sid 104.
		new OnairApi().postData("http://tvguide.example/insert_track_share.php", Arrays.asList(
				new BasicNameValuePair("px", px), new BasicNameValuePair("sid", "104")));
		BadgeCollectedActivity collected = start(BadgeCollectedActivity.class,
				"url", BASE + "badge_collected.php", "path", "Collected Badges");
		AdapterView<?> grid = (AdapterView<?>) collected.findViewById(R.id.gridviewstickers);
		until(() -> grid.getAdapter() != null);
		// Exactly the one badge earned by that share.
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("Collected Badges", ((TextView) collected.findViewById(R.id.textHeaderWatchWin)).getText().toString());
	}

	@Test
	public void unreadableAnswerSaysNoData() throws Exception {
		// a page that is not the list XML
		start(BadgeActivity.class, "url", BASE + "howtoplay.php", "path", "Badges");
		// The toast is shown only after the background load fails to parse, so it is polled for.
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Sorry, no data can be retrieved.", ShadowToast.getTextOfLatestToast());
		// reset clears the latest toast, so the next wait needs a new one from the second screen.
		ShadowToast.reset();
		start(BadgeCollectActivity.class, "nlu", BASE + "howtoplay.php", "nlp", "Winner");
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Sorry, no data can be retrieved.", ShadowToast.getTextOfLatestToast());
	}

	/** Starts the screen, lets it draw its cached list, then lets its download run (to a url that no longer answers). */
	private static String cachedWhenGone(Class<? extends Activity> screen, String... extras) throws Exception {
		// A PausedExecutorService holds the download until runAll, so the screen first draws from
		// its cache alone.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		Activity shown = start(screen, extras);
		// Waits until no layout is pending, so the cached rows are in the list before the download
		// runs.
		until(() -> !shown.getWindow().getDecorView().isLayoutRequested());
		// runAll runs the download against gone.php; shown then reads what the failed load left.
		background.runAll();
		return shown(shown);
	}

	@Test
	public void serverDownShowsCachedList() throws Exception {
		// Loading the live urls first fills each screen's cache.
		String menu = shown(start(BadgeActivity.class, "url", BASE + "badges.php", "path", "Badges"));
		String name = fanOfPremiere();
		String winners = shown(start(BadgeCollectActivity.class, "nlu", BASE + "winners.php", "nlp", "Winner"));
		String titles = shown(start(BadgeMyActivity.class, "nlu", BASE + "badge_titles.php", "nlp", "Collect and Win"));
		// the titles screen caches per url: as if the gone url had answered the same before
		SharedPreferences cache = app().getSharedPreferences("BadgeMyActivity", 0);
		// Titles are cached under url + "_" + user name, so copying the live key's value under
		// gone.php's key gives it a cache.
		cache.edit().putString(BASE + "gone.php_" + name, cache.getString(BASE + "badge_titles.php_" + name, "")).commit();

		// Each screen must show exactly what its live url showed before.
		assertEquals(menu, cachedWhenGone(BadgeActivity.class, "url", BASE + "gone.php", "path", "Badges"));
		assertEquals(winners, cachedWhenGone(BadgeCollectActivity.class, "nlu", BASE + "gone.php", "nlp", "Winner"));
		assertEquals(titles, cachedWhenGone(BadgeMyActivity.class, "nlu", BASE + "gone.php", "nlp", "Collect and Win"));
	}

	/** Cached lists show at once; the fresh ones replace them on the main thread, never under the shown list. */
	@Test
	public void cachedListsRefreshOnTheMainThread() throws Exception {
		fanOfPremiere();
		// Two fans with badges make the fresh winners list longer than the one cached row.
		String name = fanOfPremiere(); // logged in, with a badge; two winners or more
		holdTasks();
		// Each screen's preferences get one old row, under the key that screen reads its cache
		// from.
		app().getSharedPreferences("BadgeCollectActivity", 0).edit().putString("Badges_Winner",
				"<winners><l><val>Old</val></l></winners>").commit();
		app().getSharedPreferences("BadgeActivity", 0).edit().putString("badges_activity",
				"<l><r><t>Old</t><nlu>old.php</nlu><nlp>Winner</nlp></r></l>").commit();
		app().getSharedPreferences("BadgeMyActivity", 0).edit().putString(BASE + "badge_titles.php_" + name,
				"<l><r><t>Old</t><tid>1</tid><nlu>old.php</nlu><nlp>Old</nlp></r></l>").commit();
		Activity winners = start(BadgeCollectActivity.class, "nlu", BASE + "winners.php", "nlp", "Winner");
		Activity menu = start(BadgeActivity.class, "url", BASE + "badges.php", "path", "Badges");
		Activity titles = start(BadgeMyActivity.class, "nlu", BASE + "badge_titles.php", "nlp", "Collect and Win");
		Activity detail = start(BadgeDetailActivity.class, "nlu", BASE + "badge_detail.php", "nlp", "Prime Time Premiere", "tid", "104");
		AdapterView<?> list = winners.findViewById(R.id.listWatchWin), grid = detail.findViewById(R.id.gridviewstickers);
		// The cached winners show one row; the detail grid has no cache and shows none.
		assertEquals(1, list.getCount());
		assertEquals(0, grid.getCount());
		runHeldTasks();
		// Downloads have run off the main thread, yet each view's count still equals its
		// adapter's.
		assertEquals(list.getCount(), list.getAdapter().getCount());
		assertEquals(grid.getCount(), grid.getAdapter().getCount());
		// a tap on a row still shown opens that row's screen
		((AdapterView<?>) menu.findViewById(R.id.listWatchWin)).performItemClick(null, 0, 0);
		((AdapterView<?>) titles.findViewById(R.id.listWatchWin)).performItemClick(null, 0, 0);
		// The rows still shown are the cached ones, so each tap opens old.php.
		assertEquals("old.php", shadowOf(menu).getNextStartedActivity().getStringExtra("nlu"));
		assertEquals("old.php", shadowOf(titles).getNextStartedActivity().getStringExtra("nlu"));
		// Only now, with the main looper running, do the fresh rows replace the cached ones.
		until(() -> list.getAdapter().getCount() > 1 && grid.getAdapter().getCount() == 1);
		assertEquals("My Badges|Collect and Win|Winners|How To Play", shown(menu));
	}

	/** Turns the device once the screen has loaded; its list (or grid) keeps the rows it showed. */
	private static Activity turned(Class<? extends Activity> screen, int list, String... extras) throws Exception {
		Intent i = new Intent(app(), screen);
		for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
		// The controller is kept because configurationChange recreates the activity; c.get()
		// afterwards returns the new instance.
		ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, i).setup();
		View bar = c.get().findViewById(R.id.progress);
		until(() -> bar.getVisibility() != View.VISIBLE);
		int rows = ((AdapterView<?>) c.get().findViewById(list)).getAdapter().getCount();
		assertTrue(rows > 0);
		Configuration landscape = new Configuration(c.get().getResources().getConfiguration());
		// A copy of the current configuration with only the orientation changed.
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		c.configurationChange(landscape);
		// Checked straight after the change, with no wait: the new instance must already hold the
		// same count of rows.
		assertEquals(rows, ((AdapterView<?>) c.get().findViewById(list)).getAdapter().getCount());
		return c.get();
	}

	@Test
	public void turningKeepsLoadedLists() throws Exception {
		fanOfPremiere();
		assertEquals("My Badges|Collect and Win|Winners|How To Play",
				shown(turned(BadgeActivity.class, R.id.listWatchWin, "url", BASE + "badges.php", "path", "Badges")));
		assertTrue(shown(turned(BadgeCollectActivity.class, R.id.listWatchWin, "nlu", BASE + "winners.php", "nlp", "Winner"))
				.contains("1 badge(s)"));
		assertEquals("Prime Time Premiere|Live Football", shown(turned(BadgeMyActivity.class, R.id.listWatchWin,
				"nlu", BASE + "badge_titles.php", "nlp", "Collect and Win")));
		// The detail grid is checked only by turned's own asserts.
		turned(BadgeDetailActivity.class, R.id.gridviewstickers, "nlu", BASE + "badge_detail.php", "nlp", "Prime Time Premiere", "tid", "104");
	}
}

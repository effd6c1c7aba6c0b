/*
 * Drives the account flows of the Watch & Win menu under Robolectric. Each test opens the menu
 * from Home, clicks rows and dialog buttons, then checks dialogs, toasts, started intents and the
 * user that UserSingleton reloads from preferences. Login, register, forgot and update replies
 * come from the server the app posts to, so new accounts get a System.nanoTime name to avoid
 * clashes between runs. Results that arrive later are awaited with until, polling either for a
 * toast text or for a list count.
 */
package com.calnevel.newOnAir;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Xml;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calnevel.newOnAir.object.UserObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class AccountTest extends AppTestBase {
	/**
	 * The one app-wide singleton; isLoggedIn(context) on it reloads from preferences, so asserts
	 * see what the screens stored.
	 */
	private final UserSingleton user = UserSingleton.getInstance();

	/**
	 * until(...) with the clock moved a frame on each poll: Home's endless animation keeps a
	 * traversal barrier on the main looper that only a frame lifts.
	 */
	/** Home, its Watch & Win button, then the menu once it is listed. */
	private WatchActivity openWatchWin() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.buttonWatchWin).performClick();
		final WatchActivity watch = launch(nextStarted(home));
		// The three menu rows are waited for rather than expected at once after the activity is
		// built.
		until(() -> list(watch).getCount() == 3);
		return watch;
	}

	private static ListView list(WatchActivity watch) {
		return (ListView) watch.findViewById(R.id.listWatchWin);
	}

	private static void clickRow(WatchActivity watch, int position) {
		// The row view is null, so only the position and id reach the click listener; idling the
		// main looper then runs what the click posted, such as showing a dialog.
		list(watch).performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The login dialog row 0 opens for a logged-out user. */
	private static LoginDialog openLogin(WatchActivity watch) {
		// Row 0 gives a LoginDialog only while logged out; when logged in it starts
		// ProfileActivity instead, which profileShowsUserUpdatesAndLogsOut relies on.
		clickRow(watch, 0);
		return (LoginDialog) ShadowDialog.getLatestDialog();
	}

	private static void fill(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	/** Texts of the custom toasts (toast_layout) shown so far. */
	private static List<String> toasts() {
		List<String> texts = new ArrayList<String>();
		for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			View v = t.getView();
			// Toasts without a custom view are skipped; each one kept must contain a TextView with
			// id text.
			if (v != null) texts.add(((TextView) v.findViewById(R.id.text)).getText().toString());
		}
		return texts;
	}

	private static void waitToast(final String text) throws Exception {
		until(() -> toasts().contains(text));
	}

	@Test
	public void menuListsRowsAndDispatchesByPosition() throws Exception {
		WatchActivity watch = openWatchWin();
		assertEquals("My Profile", list(watch).getItemAtPosition(0));
		// Rows 1 and 2 answer with alert dialogs; row 0 is clicked last because it opens the login
		// dialog.
		clickRow(watch, 1);
		assertEquals("No Quiz", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickRow(watch, 2);
		assertEquals("No Badges", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(openLogin(watch).isShowing());
	}

	@Test
	public void loginRefusesWrongPasswordThenOpensProfile() throws Exception {
		WatchActivity watch = openWatchWin();
		LoginDialog login = openLogin(watch);
		fill(login, R.id.username, "demo");
		fill(login, R.id.password, "wrong");
		login.findViewById(R.id.button_login).performClick();
		// The refusal is awaited as a toast; afterwards the dialog stays open and no user is
		// stored.
		waitToast("Wrong username or password");
		assertFalse(user.isLoggedIn(watch));
		assertTrue(login.isShowing());

		fill(login, R.id.password, "demo123");
		login.findViewById(R.id.button_login).performClick();
		Intent next = nextStarted(watch);
		assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(toasts().contains("Login successful"));
		assertFalse(login.isShowing());
		assertTrue(user.isLoggedIn(watch));
		assertTrue(user.getLoggedIn());
		// The full name comes from the login reply, stored and then reloaded through the
		// preferences.
		assertEquals("Demo Viewer", user.getFullname());
	}

	@Test
	public void registerChecksFieldsRefusesTakenNameThenRegisters() throws Exception {
		WatchActivity watch = openWatchWin();
		LoginDialog login = openLogin(watch);
		login.findViewById(R.id.button_register).performClick();
		RegisterDialog reg = (RegisterDialog) ShadowDialog.getLatestDialog();
		assertFalse(login.isShowing());
		assertTrue(reg.isShowing());

		reg.findViewById(R.id.button_register).performClick();
		// An empty form gives two toasts at once: the missing fields first, then the unchosen
		// gender.
		assertEquals(List.of("All required", "Invalid Gender"), toasts());

		fill(reg, R.id.username, "demo");
		fill(reg, R.id.password, "pw1");
		fill(reg, R.id.fullname, "New Viewer");
		fill(reg, R.id.email, "new.viewer");
		fill(reg, R.id.phone, "08x");
		fill(reg, R.id.idcard, "12a");
		fill(reg, R.id.indovision, "9b");
		reg.findViewById(R.id.sex_male).performClick();
		reg.findViewById(R.id.button_register).performClick();
		// toasts() keeps every toast shown so far, so the first two are skipped; each badly formed
		// field yields its own toast, in this order.
		assertEquals(List.of("Invalid Email format", "Invalid Phone number", "Invalid Id Card number",
				"Invalid Indovision number"), toasts().subList(2, 6));

		fill(reg, R.id.email, "new@viewer.example");
		fill(reg, R.id.phone, "0811");
		fill(reg, R.id.idcard, "1234");
		fill(reg, R.id.indovision, "");
		reg.findViewById(R.id.button_register).performClick();
		// The username demo already exists on the server, so this well-formed form is refused and
		// no user is stored.
		waitToast("Username is already taken");
		assertFalse(user.isLoggedIn(watch));

		// A fresh name per run, so this registration cannot collide with one from an earlier run.
		String name = "viewer" + System.nanoTime();
		fill(reg, R.id.username, name);
		reg.findViewById(R.id.button_register).performClick();
		Intent next = nextStarted(watch);
		assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(toasts().contains("Register successful"));
		assertTrue(user.isLoggedIn(watch));
		assertEquals(name, user.getUsername());
		// The radio choice reaches storage as "male".
		assertEquals("male", user.getGender());
	}

	@Test
	public void forgotShowsServerMessage() throws Exception {
		WatchActivity watch = openWatchWin();
		LoginDialog login = openLogin(watch);
		login.findViewById(R.id.button_forgot).performClick();
		ForgotDialog forgot = (ForgotDialog) ShadowDialog.getLatestDialog();
		fill(forgot, R.id.username, "demo");
		fill(forgot, R.id.email, "other@tvguide.example");
		forgot.findViewById(R.id.button_forgot).performClick();
		waitToast("Username and email do not match");
		// A mismatch keeps the dialog open; a match closes it after showing the server's message.
		assertTrue(forgot.isShowing());

		fill(forgot, R.id.email, "demo@tvguide.example");
		forgot.findViewById(R.id.button_forgot).performClick();
		waitToast("Your password has been sent to demo@tvguide.example");
		assertFalse(forgot.isShowing());
	}

	@Test
	public void profileShowsUserUpdatesAndLogsOut() throws Exception {
		// a user registered and logged in earlier
		String name = "viewer" + System.nanoTime();
		UserObject registered = new UserObject(name, "Old Name", "old@viewer.example", "0811", "female", "1234", "");
		Context app = RuntimeEnvironment.getApplication();
		// Registers through UserSingleton directly, with "1" taken as the success status;
		// saveRegisterData then logs the user in without any dialog.
		assertEquals("1", user.parsingRegisterResponse(Xml.newPullParser(), user.postRegister(app, registered, "pw1")).getStatus());
		user.saveRegisterData(app, registered, "pw1");

		WatchActivity watch = openWatchWin();
		clickRow(watch, 0);
		ProfileActivity profile = launch(nextStarted(watch));
		EditText username = (EditText) profile.findViewById(R.id.username);
		assertEquals(name, username.getText().toString());
		// The username is shown but cannot take focus, so it cannot be edited.
		assertFalse(username.isFocusable());
		assertEquals("Old Name", ((EditText) profile.findViewById(R.id.fullname)).getText().toString());
		assertEquals("pw1", ((EditText) profile.findViewById(R.id.password)).getText().toString());
		assertEquals(R.id.sex_female, ((RadioGroup) profile.findViewById(R.id.sex)).getCheckedRadioButtonId());

		((EditText) profile.findViewById(R.id.fullname)).setText("New Name");
		profile.findViewById(R.id.button_update).performClick();
		waitToast("Profile updated");
		// The update refreshes the singleton as well as the server.
		assertEquals("New Name", user.getFullname());

		profile.findViewById(R.id.button_logout).performClick();
		// Logout finishes the profile screen and clears the stored user.
		assertTrue(profile.isFinishing());
		assertFalse(user.isLoggedIn(app));
		assertFalse(user.getLoggedIn());

		// logged out, row 0 asks for a login again; the server kept the update
		LoginDialog login = openLogin(watch);
		fill(login, R.id.username, name);
		fill(login, R.id.password, "pw1");
		login.findViewById(R.id.button_login).performClick();
		assertEquals(ProfileActivity.class.getName(), nextStarted(watch).getComponent().getClassName());
		// This full name comes back from the server at login, which shows the earlier update was
		// saved there.
		assertEquals("New Name", user.getFullname());
	}

	/** The menu kept from an earlier visit shows at once; the fresh one replaces it on the main thread. */
	@Test
	public void cachedMenuRefreshesOnTheMainThread() throws Exception {
		// The string passed is an XML menu with a single row titled Old.
		refreshes(new Intent(RuntimeEnvironment.getApplication(), WatchActivity.class), R.id.listWatchWin, "http://guide.example/c/l_4_n.php",
				"<l><r><t>Old</t><nlu>u</nlu><nlp>p</nlp></r></l>", 3);
	}
}

/*
 * Tests the Watch & Win quiz screens, started directly with the url and path extras: the quiz
 * list, one quiz with its questions, image and participant form, and the upload of the answers.
 * Each test runs as a new device (newDevice) because answers are kept per device. Failures are
 * checked the way the user sees them: alert messages through dialogMessage, and toasts through
 * ShadowToast. The last two tests cover a cached list replaced on the main thread and a quiz
 * turned while its first download is pending.
 */
package com.calnevel.newOnAir;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;


import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.calnevel.newOnAir.object.UserObject;

/** Watch & Win's "Quiz" row (url and path as WatchActivity computes them), then one quiz. */
public class QuizTest extends AppTestBase {
	/**
	 * The test backend's base address; each test appends the page it needs.
	 */
	private static final String BASE = "http://tvguide.example/c/";

	@Before
	public void newDevice() {
		// answers are kept per device, so each test is a device that has not answered yet
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "quiz" + System.nanoTime());
	}

	private static <T extends android.app.Activity> T start(Class<T> screen, String url, String path) throws Exception {
		// The path extra becomes the screen's header text, as listOpensQuiz checks.
		return launch(new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("url", url).putExtra("path", path));
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void listOpensQuiz() throws Exception {
		QuizActivity list = start(QuizActivity.class, BASE + "quiz_list.php", "Quiz");
		ListView rows = (ListView) list.findViewById(R.id.listWatchWin);
		// The adapter is polled because it only appears once the list has loaded.
		until(() -> rows.getAdapter() != null);
		assertEquals("Quiz", ((TextView) list.findViewById(R.id.textHeaderWatchWin)).getText().toString());
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("Movie Quiz", rows.getAdapter().getItem(0));
		rows.performItemClick(null, 1, 1);
		Intent next = nextStarted(list);
		assertEquals(QuizDetailActivity.class.getName(), next.getComponent().getClassName());
		// Row 1 leads to quiz id 2, and the row's text becomes the next screen's path.
		assertEquals(BASE + "quiz.php?qi=2", next.getStringExtra("url"));
		assertEquals("Sports Quiz", next.getStringExtra("path"));
	}

	@Test
	public void emptyListSaysNoQuiz() throws Exception {
		// a list answer without rows: no channel has this genre
		QuizActivity list = start(QuizActivity.class, BASE + "genre.php?g=none", "Quiz");
		TextView none = (TextView) list.findViewById(R.id.textNoContent);
		// Polling for any text avoids reading the view before the empty answer has been handled.
		until(() -> none.getText().length() > 0);
		assertEquals("No Quiz available for this period", none.getText().toString());
	}

	@Test
	public void typedParticipantSendsQuiz() throws Exception {
		QuizDetailActivity quiz = start(QuizDetailActivity.class, BASE + "quiz.php?qi=1", "Movie Quiz");
		TextView q1 = (TextView) quiz.findViewById(R.id.question01);
		ImageView image = (ImageView) quiz.findViewById(R.id.frame);
		// Waits for both the questions and the image, whose bitmap must reach width 280, so a
		// drawable of any other width does not end the wait.
		until(() -> q1.getText().length() > 0 && image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 280);
		assertEquals("Which programme shows a new film every night?", q1.getText().toString());
		RadioGroup c1 = (RadioGroup) quiz.findViewById(R.id.choices01), c2 = (RadioGroup) quiz.findViewById(R.id.choices02);
		assertEquals(3, c1.getChildCount());
		assertEquals("23:00", ((TextView) c2.getChildAt(1)).getText().toString());
		assertEquals("Cinema One", ((TextView) quiz.findViewById(R.id.titleChannel)).getText().toString());
		// With nobody registered, the form asks for the participant's details to be typed in.
		assertEquals("Please fill your information", ((TextView) quiz.findViewById(R.id.information)).getText().toString());

		View submit = quiz.findViewById(R.id.submitButton);
		c1.getChildAt(1).performClick();
		// Only one question is answered and the fields are empty, so the send is refused with an
		// alert.
		submit.performClick();
		assertEquals("Please fill all forms", dialogMessage());
		c2.getChildAt(0).performClick();
		((EditText) quiz.findViewById(R.id.inputEmail)).setText("ana@example.org");
		((EditText) quiz.findViewById(R.id.inputName)).setText("Ana");
		((EditText) quiz.findViewById(R.id.inputId)).setText("3171");
		submit.performClick();
		// A successful send closes the quiz and shows the Quiz Sent toast.
		until(quiz::isFinishing);
		assertEquals("Quiz Sent!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedSendIsNotSent() throws Exception {
		// A registered user: the form shows the stored email as text, so only the answers remain
		// to fill in.
		UserSingleton.getInstance().saveRegisterData(RuntimeEnvironment.getApplication(), new UserObject("demo",
				"Demo Viewer", "demo@tvguide.example", "0812345678", "female", "3171000000000001", ""), "demo123");
		QuizDetailActivity quiz = start(QuizDetailActivity.class, BASE + "quiz.php?qi=2", "Sports Quiz");
		RadioGroup c1 = (RadioGroup) quiz.findViewById(R.id.choices01);
		until(() -> c1.getChildCount() == 3);
		assertEquals("Your personal details", ((TextView) quiz.findViewById(R.id.information)).getText().toString());
		assertEquals("demo@tvguide.example", ((TextView) quiz.findViewById(R.id.textEmail)).getText().toString());
		View submit = quiz.findViewById(R.id.submitButton);
		submit.performClick();
		assertEquals("Please fill all forms", dialogMessage());

		c1.getChildAt(1).performClick();
		// the answer server cannot be reached
		ReflectionHelpers.setField(quiz, "qpost", "http://127.0.0.1:9/c/quiz_answer.php");
		// qpost now points at an address that cannot be reached, while the quiz itself was already
		// read from the normal backend.
		submit.performClick();
		// Waits for either outcome, so a wrong finish fails the asserts below instead of timing
		// out.
		until(() -> quiz.isFinishing() || dialogMessage().startsWith("You have network problem"));
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(dialogMessage().startsWith("You have network problem"));
		// No ProgressDialog may still be showing once the failure alert is up.
		for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof ProgressDialog && d.isShowing());
	}

	@Test
	public void unreadableQuizSaysNetworkProblem() throws Exception {
		// a page that is not quiz XML
		QuizDetailActivity quiz = start(QuizDetailActivity.class, BASE + "howtoplay.php", "Quiz");
		// A page that cannot be read as a quiz ends in the same alert as a failed download.
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(dialogMessage().startsWith("You have network problem"));
	}

	/** A cached list is shown at once; the fresh one replaces it on the main thread, never under the shown list. */
	@Test
	public void cachedListRefreshesOnTheMainThread() throws Exception {
		// The single cached Old row must give way to the two rows of the fresh list.
		refreshes(new Intent(RuntimeEnvironment.getApplication(), QuizActivity.class).putExtra("url", BASE + "quiz_list.php").putExtra("path", "Quiz"),
				R.id.listWatchWin, BASE + "quiz_list.php", "<l><r><t>Old</t><nlu>u</nlu><nlp>p</nlp></r></l>", 2);
	}

	@Test
	public void turnedWhileLoadingShowsQuiz() throws Exception {
		// Holding tasks before setup keeps the first download pending across the configuration
		// change, and runHeldTasks then completes it.
		holdTasks();
		Configuration landscape = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// get() after configurationChange returns the activity the controller now holds, and that
		// activity must show the quiz once the held download completes.
		QuizDetailActivity quiz = Robolectric.buildActivity(QuizDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				QuizDetailActivity.class).putExtra("url", BASE + "quiz.php?qi=2").putExtra("path", "Sports Quiz")).setup()
				.configurationChange(landscape).get();
		runHeldTasks();
		RadioGroup c1 = (RadioGroup) quiz.findViewById(R.id.choices01);
		until(() -> c1.getChildCount() == 3);
		// Quiz 2 belongs to Sport Arena, so the channel title confirms that the downloaded quiz
		// reached the turned screen.
		assertEquals("Sport Arena", ((TextView) quiz.findViewById(R.id.titleChannel)).getText().toString());
	}
}

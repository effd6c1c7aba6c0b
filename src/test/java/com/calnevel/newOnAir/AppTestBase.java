/*
 * Shared helpers for the screen tests: a paused Choreographer before each test, a polling wait
 * that advances the main looper's clock, and a way to hold AsyncTask background work and release
 * it on one separate thread. refreshes chains these: it caches rows, launches with tasks held,
 * checks the cached rows show, runs the download off the main thread and waits for the fresh
 * count. nextStarted and launch chain one screen to the next screen it starts.
 */
package com.calnevel.newOnAir;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Base of the screen tests. The app's screens load on background threads (threads, AsyncTasks)
 * against the stand-in backend (stubs/start.sh), so the tests let the main looper run until
 * what the user would see is there.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	@Before
	public void pauseFrames() {
		// Home restarts its gallery animation without end; frames then run only as the clock moves,
		// so the waits below move it.
		ShadowChoreographer.setPaused(true);
	}

	/** Runs the main looper, 20 ms of clock a step, until the condition holds; fails after 20 s. */
	public static void until(Callable<Boolean> condition) throws Exception {
		// 400 steps of 20 ms of looper clock give the 20 s limit; the 50 ms real sleep between
		// steps lets background threads progress, so wall time runs longer.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// The condition is checked only after idling, so even one already true costs a 20 ms
			// step.
			if (condition.call()) return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Static, so it outlives a test; holdTasks clears it so runnables left from an earlier test
	 * are dropped.
	 */
	private static final List<Runnable> held = new ArrayList<>();

	/** From here to the test's end, AsyncTasks' background work waits for runHeldTasks. */
	public static void holdTasks() {
		held.clear();
		// Executing a task now only appends its runnable here, so no background work runs until
		// runHeldTasks.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
	}

	/**
	 * Does the held background work on another thread and returns when it has ended, with the main
	 * looper still held: what a task posts to the main thread waits for the next until.
	 */
	public static void runHeldTasks() throws Exception {
		// Copied and cleared first: runnables queued while these run land in held for a later call
		// instead of altering the list being iterated.
		List<Runnable> now = new ArrayList<>(held);
		held.clear();
		Thread t = new Thread(() -> now.forEach(Runnable::run));
		t.start();
		// join means all held work has ended on return, while anything it posted to the main
		// looper is still queued.
		t.join();
	}

	/**
	 * Starts a screen with other rows cached under its url (in its preferences, named after it), which
	 * it shows at once; then lets its download run with the main looper held. The shown list (or
	 * gallery) must keep the rows it was told of until the main thread takes the fresh ones, which come.
	 */
	public static Activity refreshes(Intent screen, int list, String url, String cached, int fresh) throws Exception {
		holdTasks();
		// The preferences file is named by the activity's simple class name, e.g. BadgeActivity,
		// with url as the key.
		String prefs = Class.forName(screen.getComponent().getClassName()).getSimpleName();
		RuntimeEnvironment.getApplication().getSharedPreferences(prefs, 0).edit().putString(url, cached).commit();
		Activity a = launch(screen);
		AdapterView<?> l = a.findViewById(list);
		// Cached rows must already show and differ in count from fresh, or the final wait could
		// pass with no refresh.
		assertTrue(prefs, l.getCount() > 0 && l.getCount() != fresh);
		runHeldTasks();
		// After background work the AdapterView's count must still equal its adapter's, which
		// holds only if the adapter was not changed off the main thread.
		assertEquals(prefs, l.getCount(), l.getAdapter().getCount());
		until(() -> l.getAdapter().getCount() == fresh);
		return a;
	}

	/** The next activity the given one starts, once it has started one. */
	public static Intent nextStarted(final Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep the intent it polled; getNextStartedActivity
		// removes what it returns, so it is read just once.
		until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Starts the activity an intent names, as the app would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) throws Exception {
		// Unchecked: the caller's T must match the class the intent names, or the assignment at
		// the call site throws ClassCastException.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}

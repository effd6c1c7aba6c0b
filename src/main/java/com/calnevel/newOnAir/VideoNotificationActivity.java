/*
 * Plays a downloaded trailer when the trailer notification is opened, then sends the user either
 * back to where they were in the app or to the splash screen. onCreate records which activity was
 * in front before this one, reads the trailer id from the extras, restarts the notification
 * service and starts playback. Both the end of playback and the back key lead into jumpActivity,
 * which uses that recorded class name to choose the exit.
 */
package com.calnevel.newOnAir;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.List;

public class VideoNotificationActivity extends Activity {
	private String nlid;
	/**
	 * Class name of the activity that was on top before this one, or empty when none is known;
	 * jumpActivity compares it with the package name.
	 */
	private String className;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.trailer_layout);

		ActivityManager am = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		// The first running task is this one; the second is the task that was
		// in front before it. From API 21 only the app's own task is listed: with no second task
		// the user counts as coming from outside the app.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(2);
		className = tasks.size() > 1 ? tasks.get(1).topActivity.getClassName() : "";
		Log.i("TOP CLASS", "class name: " + className);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			nlid = b.getString("nlid");
		}

		final String RootDir = Environment.getExternalStorageDirectory()
				+ "/Android/data/com.calnevel.newOnAir/video/";
		final String fileName = nlid + ".mp4";

		// Stopping runs the service's onDestroy, which cancels the notification and its timer;
		// starting it again schedules a fresh timer whose first poll runs at once.
		stopService(new Intent(getApplicationContext(),
				TrailerNotificationService.class));
		startService(new Intent(getApplicationContext(),
				TrailerNotificationService.class));

		playTrailer(RootDir, fileName, true);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	/** Plays the trailer file, starting it right away when autoplay is set */
	private void playTrailer(String path, final String fileName, boolean autoplay) {
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		VideoView videoHolder = (VideoView) findViewById(R.id.video);
		MediaController mc = new MediaController(this);
		videoHolder.setMediaController(mc);

		videoHolder.setVideoURI(Uri.parse(path + "/" + fileName));
		videoHolder.requestFocus();
		if (autoplay) {
			videoHolder.start();
			videoHolder.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					Toast.makeText(getApplicationContext(),
							"Trailer " + fileName + " has finished",
							Toast.LENGTH_LONG).show();
					jumpActivity();
				}
			});
		}
	}

	private void jumpActivity() {
		// An empty className never starts with the package name, so a launch with no earlier task
		// ends here: this screen finishes and SplashActivity opens with a fade.
		if (!className.startsWith(this.getPackageName())) {
			finish();
			Intent i = new Intent(getApplicationContext(), SplashActivity.class);
			startActivity(i);
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		jumpActivity();
	}

}

/*
 * Shows one programme's title, channel, start date, time span, poster and description, fetched as
 * JSON from the url extra. onCreate lays out the views with the comment button and poster hidden,
 * then starts DownloadData. DownloadData shows any cached copy for that url at once, fetches a
 * fresh one on a worker thread through populateJson, and back on the main thread either renders it
 * or warns of a network problem. processJson fills the fields that showResult renders, and a
 * rotation rebuilds the layout and renders those fields again without refetching.
 */
package com.calnevel.newOnAir;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the detail of a programme on air, loaded as JSON from the "url" extra as
 * ScheduleMovieActivity does and cached in this activity's preferences under that url. The comment
 * button opens CommentActivity for the programme.
 */
public class NowDetailActivity extends Activity {
	private ProgressBar bar;
	private String url, sid, t, st, en, desc, img, chid, ch;
	private ImageView frame;
	private ImageButton buttonAddComment;
	/**
	 * Written on the worker thread by populateJson and read in onPostExecute after it; true only
	 * when the latest fetch was answered with 200 and parsed.
	 */
	private boolean flag = false;
	private DisplayImageOptions nostraOptions;
	private ImageLoader nostraLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			nostraOptions = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.frame)
					.showImageForEmptyUri(R.drawable.frame).cacheInMemory()
					.cacheOnDisc().resetViewBeforeLoading().build();
			nostraLoader = ImageLoader.getInstance();
			nostraLoader.init(new ImageLoaderConfiguration.Builder(this).build());

			Bundle b = getIntent().getExtras();
			if (b != null) {
				url = b.getString("url");
			}
			// The layout must exist before DownloadData starts, since onPreExecute may render
			// cached data into it.
			showView();
			new DownloadData().execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so the tracker sees when the screen is visible.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	private void showView() {
		setContentView(R.layout.detailwatchingnow_layout);
		TextView textHeader = (TextView) findViewById(R.id.textHeaderDetailWatchingNow);
		textHeader.setText("Detail");

		buttonAddComment = (ImageButton) findViewById(R.id.buttonAddComment);
		buttonAddComment.setVisibility(View.INVISIBLE);
		frame = (ImageView) findViewById(R.id.frame);
		frame.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// setContentView inflates new views, so the view fields are looked up again; bar is
		// reassigned too, so a download still running hides the current bar when it ends.
		showView();
		bar = (ProgressBar) findViewById(R.id.progress);
		bar.setVisibility(View.INVISIBLE);
		// st is null only until the first successful parse, so this re-renders only when there is
		// data to show.
		if (st != null) {
			showResult();
		}
	}

	class DownloadData extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			bar = (ProgressBar) findViewById(R.id.progress);
			bar.setVisibility(View.VISIBLE);

			// show cached data for this url while downloading
			SharedPreferences jsonPref = getPreferences(Context.MODE_PRIVATE);
			// The preferences belong to this activity and are keyed by the url, so each programme
			// has its own cached body.
			if (jsonPref.contains(url)) {
				try {
					processJson(jsonPref.getString(url, ""));
					showResult();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			populateJson();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			bar.setVisibility(View.INVISIBLE);
			// A failed fetch warns even when cached data is already on screen; the cached view
			// stays as it is.
			if (!flag) {
				messageDialog("Network problem.\nPlease check connection.");
			} else {
				showResult();
			}
		}
	}

	/**
	 * Runs on the worker thread. flag ends true only when the server answered 200 and the body
	 * parsed; the body is cached under the url.
	 */
	private void populateJson() {
		try {
			HttpResponse httpResponse = new DefaultHttpClient().execute(new HttpGet(url));
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				// Parsing comes before the cache write, so a body that does not parse is never
				// cached and flag stays false.
				processJson(result);
				SharedPreferences.Editor jsonPrefEditor = getPreferences(Context.MODE_PRIVATE).edit();
				jsonPrefEditor.putString(url, result);
				// commit writes synchronously; this runs on the worker thread, not the main one.
				jsonPrefEditor.commit();
				flag = true;
			} else {
				flag = false;
			}
		} catch (ParseException e) {
			e.printStackTrace();
			flag = false;
		} catch (IOException e) {
			e.printStackTrace();
			flag = false;
		} catch (JSONException e) {
			e.printStackTrace();
			flag = false;
		}
	}

	private void processJson(String json) throws JSONException {
		JSONObject jsonObj = new JSONObject(json);
		// optString gives "" for a missing key, so every field is non-null after a parse.
		sid = jsonObj.optString("sid");
		t = jsonObj.optString("t");
		ch = jsonObj.optString("ch");
		st = jsonObj.optString("st");
		en = jsonObj.optString("en");
		desc = jsonObj.optString("desc");
		img = jsonObj.optString("img");
		chid = jsonObj.optString("chid");
	}

	/**
	 * st and en must be epoch milliseconds written in decimal digits; Long.parseLong in the date
	 * helpers throws NumberFormatException otherwise, "" included.
	 */
	private void showResult() {
		buttonAddComment.setVisibility(View.VISIBLE);
		frame.setVisibility(View.VISIBLE);

		((TextView) findViewById(R.id.titleProgramme)).setText(t);
		((TextView) findViewById(R.id.titleChannel)).setText(ch);
		((TextView) findViewById(R.id.startDate)).setText(setStartDate(st));
		((TextView) findViewById(R.id.scheduleTime)).setText(setScheduleTime(st, en));
		setImage(img);
		TextView description = (TextView) findViewById(R.id.description);
		if (desc.equals("")) {
			description.setText("*no description*");
		} else {
			description.setText(desc);
		}

		// The listener reads sid, chid, t, ch and st only when clicked, so it passes the latest
		// parsed values; each render sets it again.
		buttonAddComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(NowDetailActivity.this, "View Comments", Toast.LENGTH_SHORT).show();
				Intent i = new Intent(NowDetailActivity.this, CommentActivity.class);
				Bundle b = new Bundle();
				b.putString("sid", sid);
				b.putString("chid", chid);
				b.putString("t", t);
				b.putString("ch", ch);
				b.putString("st", st);
				i.putExtras(b);
				startActivity(i);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
	}

	/**
	 * Same poster size as ScheduleMovieActivity's, scaled from a 480 px reference width.
	 */
	private void setImage(String urlImage) {
		// An empty img makes no image request, and the frame keeps what it already shows.
		if (!urlImage.equals("")) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// On a 720 px wide display, w = floor(720 × 150 / 480) = 225 and h = floor(720 × 210 /
			// 480) = 315. Both are appended to the image url as w and h parameters.
			int w = (int) Math.floor(dm.widthPixels * 150.0f / 480);
			int h = (int) Math.floor(dm.widthPixels * 210.0f / 480);
			nostraLoader.displayImage(urlImage + "&w=" + w + "&h=" + h, frame, nostraOptions);
		}
	}

	private String setStartDate(String st) {
		// Formats with the default locale and time zone: full weekday, full month name, two-digit
		// day and four-digit year.
		SimpleDateFormat formatterDate = new SimpleDateFormat("EEEE, MMMM dd, yyyy");
		return formatterDate.format(new Date(Long.parseLong(st)));
	}

	/**
	 * "HH:mm Z" gives e.g. "19:30 +0700", rebuilt as "19:30-21:00 (GMT+07:00)".
	 */
	private String setScheduleTime(String st, String en) {
		SimpleDateFormat formatterTime = new SimpleDateFormat("HH:mm Z");
		String startTime = formatterTime.format(new Date(Long.parseLong(st)));
		String endTime = formatterTime.format(new Date(Long.parseLong(en)));
		// With startTime "19:30 +0700", substring(0, 5) is "19:30", substring(6, 9) is "+07" and
		// substring(9) is "00"; only the start time's offset is shown.
		return startTime.substring(0, 5) + "-" + endTime.substring(0, 5) + " (GMT"
				+ startTime.substring(6, 9) + ":" + startTime.substring(9) + ")";
	}

	private void messageDialog(String str) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Warning");
		builder.setMessage(str);
		// Not cancelable, so back does not close it; the button is the only way out, and it still
		// dismisses the dialog even though its handler is empty.
		builder.setCancelable(false);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}
}

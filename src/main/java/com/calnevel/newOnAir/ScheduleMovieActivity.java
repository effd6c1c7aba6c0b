/*
 * Shows the details of one scheduled programme whose JSON address arrives in the intent extra
 * "url", and offers rating, comments and calendar reminders for it. onCreate builds a hidden
 * layout and starts DownloadData. Its onPreExecute first draws any JSON and rating cached in this
 * activity's preferences under that address; the background step then fetches the JSON into the
 * programme fields and fetches the rating sum and count. onPostExecute reveals everything through
 * showResult or shows a warning. The programme fields, flag and rating numbers are written on
 * background threads and read on the main thread. A rating goes through SubmitRate and VoteRate,
 * and a success starts NewRating to refresh the shown average.
 */
package com.calnevel.newOnAir;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.calnevel.newOnAir.util.OnairApi;
import com.calnevel.newOnAir.util.SaveEventCalendar;
import com.calnevel.newOnAir.util.XmlParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScheduleMovieActivity extends Activity {
	/**
	 * Suffix added to the programme address to make a second preference key, so each address keeps
	 * its raw JSON under the address itself and its average rating under the address plus this
	 * suffix.
	 */
	private static final String KEY_RATING = "KEY_RATING";
	private ProgressBar bar;
	private String sid;
	private String t;
	private String st;
	private String en;
	private String desc;
	private String img;
	private String chid;
	private String ch;
	private ImageView frame;
	/**
	 * Last "value" read from the setrate reply; SubmitRate treats "0" as already rated, and the
	 * field keeps its old value when the reply has no rows.
	 */
	private String response;
	/**
	 * Set true on a successful detail or rating fetch and false on failure; DownloadData and
	 * NewRating read it in onPostExecute, and messageDialog sets it back to true.
	 */
	private boolean flag = false;
	/**
	 * Status that XmlParser reports for the vote request in VoteRate; SubmitRate shows the network
	 * warning when it is false.
	 */
	private boolean flagSend = false;
	private String url;
	private float rating;
	/**
	 * count and sum come straight from the getrate reply; countRate and total are copies taken
	 * once parsing ends, used by the rate dialog and showResult.
	 */
	private int count;
	private float sum;
	private Dialog dialog;
	private Dialog dialogReminder;
	private float total;
	/**
	 * Last value the user picked in the rate dialog; VoteRate sends whatever it holds, 0 if the
	 * bar was never moved.
	 */
	private float vote;
	private RatingBar ratingbar;
	private int countRate;
	private ImageButton buttonRemindMe;
	private ImageButton buttonAddComment;
	private ImageButton buttonSubmitRate;
	private DisplayImageOptions nostraOptions;
	private ImageLoader nostraLoader;
	private UserSingleton user;
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any failure during setup is only printed, leaving a blank screen rather than closing the
		// activity.
		try {
			user = UserSingleton.getInstance();
			context = this;

			nostraOptions = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.frame)
					.showImageForEmptyUri(R.drawable.frame).cacheInMemory()
					.cacheOnDisc().resetViewBeforeLoading().build();
			nostraLoader = ImageLoader.getInstance();
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					context).build();
			// Runs with a default configuration on every onCreate.
			nostraLoader.init(config);

			Bundle b = getIntent().getExtras();
			if (b != null) {
				// This address is both the download target and the preference key for the cached
				// JSON and rating.
				this.url = b.getString("url");
			}

			// The layout must exist before DownloadData starts, because its onPreExecute looks up
			// the progress bar and the rating bar.
			showView();

			new DownloadData().execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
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

	/**
	 * Inflates the layout and hides the buttons, poster and rating bar until showResult reveals
	 * them. Called again on configuration change, which replaces every view, so showResult must
	 * re-attach the listeners afterwards.
	 */
	private void showView() {
		setContentView(R.layout.detailprogramme_layout);
		TextView textHeader = (TextView) findViewById(R.id.textHeaderDetailProgramme);
		textHeader.setText("Detail");

		ratingbar = (RatingBar) findViewById(R.id.ratingbar);

		this.buttonAddComment = (ImageButton) findViewById(R.id.buttonComment);
		this.buttonSubmitRate = (ImageButton) findViewById(R.id.buttonRate);
		this.buttonRemindMe = (ImageButton) findViewById(R.id.buttonReminder);

		this.buttonAddComment.setVisibility(View.INVISIBLE);
		this.buttonSubmitRate.setVisibility(View.INVISIBLE);
		this.buttonRemindMe.setVisibility(View.INVISIBLE);

		frame = (ImageView) findViewById(R.id.frame);
		frame.setVisibility(View.INVISIBLE);

		ratingbar = (RatingBar) findViewById(R.id.ratingbar);
		ratingbar.setVisibility(View.INVISIBLE);

	}

	/**
	 * Rebuilds the layout from the fields already held, with no network request, and hides the
	 * progress bar because the new layout's bar starts visible.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		showView();
		bar = (ProgressBar) findViewById(R.id.progress);
		bar.setVisibility(View.INVISIBLE);
		showResult();
	}

	/**
	 * Runs the activity post off the main thread, since postData does network work.
	 */
	class taskTrackActivity extends AsyncTask<Integer, Void, Void> {
		@Override
		protected Void doInBackground(Integer... params) {
			performtrackActivity(params[0]);
			return null;
		}
	}

	private void trackActivity(int activity) {
		new taskTrackActivity().execute(activity);
	}

	/**
	 * Sends nothing unless a username is stored; the numeric activity code goes with chid, sid, st
	 * and en, and the server reply is only logged.
	 */
	private void performtrackActivity(Integer activity) {
		String username = user.getUsername();
		if (username != null && !username.equalsIgnoreCase("")) {
			OnairApi mApi = new OnairApi();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
			nameValuePairs.add(new BasicNameValuePair("username", username));
			nameValuePairs.add(new BasicNameValuePair("activity", "" + activity));
			nameValuePairs.add(new BasicNameValuePair("chid", chid));
			nameValuePairs.add(new BasicNameValuePair("sid", sid));
			nameValuePairs.add(new BasicNameValuePair("st", st));
			nameValuePairs.add(new BasicNameValuePair("en", en));
			HttpResponse response = mApi.postData(
					"http://tvguide.example/insert_track_activity.php",
					nameValuePairs);
			String o = mApi.getOutput(response);
			Log.v("API", "activity: " + activity + " response: " + o);
		}
	}

	/**
	 * Loads the programme: cached data in onPreExecute, then the network fetch, then a redraw or a
	 * warning.
	 */
	class DownloadData extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			bar = (ProgressBar) findViewById(R.id.progress);
			bar.setVisibility(View.VISIBLE);

			// Draws the cached copy at once so the screen is filled before the network answers.
			SharedPreferences xmlPref = getPreferences(Context.MODE_PRIVATE);
			if (xmlPref.contains(url)) {
				String tempJson = xmlPref.getString(url, "");
				populateOldData(tempJson);
				showResult();
			}

			// Applied after showResult, so it replaces the 3.0 that showResult sets while count is
			// still 0 on a first load.
			if (xmlPref.contains(url + KEY_RATING)) {
				float numberRating = xmlPref.getFloat(url + KEY_RATING, 0);
				ratingbar.setRating(numberRating);
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Order matters: populateData fills chid and sid, which ratingProgramme sends, so the
			// rating is fetched only once the detail came.
			populateData();
			if (flag) ratingProgramme();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			bar.setVisibility(View.INVISIBLE);
			// flag is false when either the detail fetch or the rating parse failed.
			if (!flag) {
				messageDialog("Network problem.\nPlease check connection.");
			} else {
				showResult();
			}
		}
	}

	/**
	 * Same cached draw as DownloadData, but the background step only re-fetches the rating,
	 * reusing the chid and sid already held. A success records activity code 6 and redraws.
	 */
	class NewRating extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			bar = (ProgressBar) findViewById(R.id.progress);
			bar.setVisibility(View.VISIBLE);

			SharedPreferences xmlPref = getPreferences(Context.MODE_PRIVATE);
			if (xmlPref.contains(url)) {
				String tempJson = xmlPref.getString(url, "");
				populateOldData(tempJson);
				showResult();
			}

			if (xmlPref.contains(url + KEY_RATING)) {
				float numberRating = xmlPref.getFloat(url + KEY_RATING, 0);
				ratingbar.setRating(numberRating);
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			ratingProgramme();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			bar.setVisibility(View.INVISIBLE);
			if (!flag) {
				messageDialog("Network problem.\nPlease check connection.");
			} else {
                trackActivity(6);
				showResult();
			}
		}
	}

	/**
	 * Requests the sum and count of votes for the current chid and sid, takes the raw reply text
	 * from XmlParser and re-parses it with a pull parser in processParsing. A null reply marks the
	 * fetch as failed.
	 */
	private void ratingProgramme() {
		// This local address shadows the field, so saveRatingToPreference still keys on the
		// programme address held in this.url.
		String url = "http://tvguide.example/c/getrate.php";
		Hashtable<String, String> hash = new Hashtable<String, String>();
		hash.put("chid", chid);
		hash.put("sid", sid);

		String rowTag1 = "l";
		String[] nodeTag1 = { "l", "srate", "crate" };
		XmlParser xp = new XmlParser(url, nodeTag1, rowTag1);
		xp.RatingProgramme(url, nodeTag1, hash);

		String xml = xp.getOriginalXml();
		if (xml != null) {
			InputStream is = new ByteArrayInputStream(xml.getBytes());
			XmlPullParser parser = Xml.newPullParser();
			processParsing(parser, is);
			setFlag(true);
		} else {
			setFlag(false);
		}
	}

	/**
	 * Walks the reply events; after a "srate" or "crate" start tag the next text event is read
	 * into sum or count. A reply missing one of these tags leaves the earlier value in place. The
	 * average is then worked out and cached: srate 14 with crate 4 gives 14 / 4 = 3.5, while crate
	 * 0 gives the default 3.0.
	 */
	private void processParsing(XmlPullParser parser, InputStream is) {
		try {
			String name;
			parser.setInput(new InputStreamReader(is));
			int eventType = parser.getEventType();

			while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					name = parser.getName();
					// This branch only moves the parser past the event after an "l" tag; nothing
					// is stored.
					if ("l".equals(name)) if (parser.next() == XmlPullParser.TEXT) ;
					if ("srate".equals(name)) if (parser.next() == XmlPullParser.TEXT)
						sum = Float.parseFloat(parser.getText());
					if ("crate".equals(name)) if (parser.next() == XmlPullParser.TEXT)
						count = Integer.parseInt(parser.getText());
				}
			}

			// no votes yet, show default rate=3.0
			if (count == 0) {
				rating = 3.0f;
				saveRatingToPreference(rating);
			} else {
				rating = sum / count;
				saveRatingToPreference(rating);
			}
			countRate = count;
			total = sum;
		} catch (XmlPullParserException e) {
			setFlag(false);
			e.printStackTrace();
		} catch (IOException e) {
			setFlag(false);
			e.printStackTrace();
		}
	}

	/**
	 * Stores the average under the programme address plus KEY_RATING; commit writes synchronously,
	 * which here happens on the background thread.
	 */
	private void saveRatingToPreference(float num) {
		SharedPreferences ratingPref = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor ratingPrefEditor = ratingPref.edit();
		ratingPrefEditor.putFloat(this.url + KEY_RATING, num);
		ratingPrefEditor.commit();
	}

	/**
	 * If the cached text is not valid JSON, v stays empty, processRowData changes nothing, and the
	 * fields keep their earlier values.
	 */
	private void populateOldData(String json) {
		System.out.println("populate from preference......");
		Vector<Hashtable<String, String>> v = new Vector<Hashtable<String, String>>();
		v.clear();
		try {
			v = parseJson(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		processRowData(v);
	}

	/**
	 * populateJson returns null on any failure, and that marks the whole load as failed.
	 */
	private void populateData() {
		System.out.println("populate from server......");
		Vector<Hashtable<String, String>> rowData = new Vector<Hashtable<String, String>>();
		rowData.clear();
		rowData = populateJson(this.url);
		if (rowData != null) {
			processRowData(rowData);
		} else {
			setFlag(false);
		}
	}

	/**
	 * Copies each expected key of every row into the fields, so the last row wins. Rows from
	 * parseJson always hold all eight keys, because optString gives an empty string for a missing
	 * name.
	 */
	private void processRowData(Vector v) {
		Hashtable hash = new Hashtable();
		hash.clear();
		for (int i = 0; i < v.size(); i++) {
			Hashtable hash1 = (Hashtable) v.elementAt(i);
			sid = hash1.get("sid").toString();
			t = hash1.get("t").toString();
			ch = hash1.get("ch").toString();
			st = hash1.get("st").toString();
			en = hash1.get("en").toString();
			desc = hash1.get("desc").toString();
			img = hash1.get("img").toString();
			chid = hash1.get("chid").toString();
		}
	}

	/**
	 * An empty address loads nothing. Otherwise a 150 by 210 box sized for a 480 px wide screen is
	 * scaled to the real width; 720 px gives w = floor(720 * 150 / 480) = 225 and h = floor(720 *
	 * 210 / 480) = 315. These are appended as "&w=" and "&h=" parameters.
	 */
	@SuppressLint("FloatMath")
	private void setImage(String urlImage) {
		if (!urlImage.equals("")) {
			Log.v("DEBUG", "setImage: " + urlImage);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			final float width = 480;
			int widthScreen = dm.widthPixels;

			int w = (int) Math.floor(widthScreen * 150.0f / width);
			int h = (int) Math.floor(widthScreen * 210.0f / width);

			String s = urlImage + "&w=" + w + "&h=" + h;
            nostraLoader.displayImage(s, frame, nostraOptions);
		}
	}

	/**
	 * Reads st as milliseconds since the epoch and formats it as weekday, month name, day and year
	 * in the device's default time zone and locale.
	 */
	private String setStartDate(String st) {
		long unixTime = Long.parseLong(st);
		String formatDate = "EEEE, MMMM dd, yyyy";
		SimpleDateFormat formatterDate = new SimpleDateFormat(formatDate);
		String startDate = formatterDate.format(new Date(unixTime));
		return startDate;
	}

	/**
	 * "HH:mm Z" yields text such as "19:30 +0700"; characters 0 to 5 give the time, 6 to 9 give
	 * "+07", and the rest gives "00", so start 19:30 and end 21:00 become "19:30-21:00
	 * (GMT+07:00)".
	 */
	private String setScheduleTime(String st, String en) {
		long unixTime = Long.parseLong(st);
		long unixTime2 = Long.parseLong(en);
		String formatTime = "HH:mm Z";
		SimpleDateFormat formatterTime = new SimpleDateFormat(formatTime);
		String startTime = formatterTime.format(new Date(unixTime));
		String endTime = formatterTime.format(new Date(unixTime2));
		String scheduleTime = startTime.substring(0, 5) + "-"
				+ endTime.substring(0, 5) + " (GMT" + startTime.substring(6, 9)
				+ ":"
				+ startTime.substring(9, startTime.length()) + ")";
		return scheduleTime;
	}

	private void setFlag(boolean boo) {
		this.flag = boo;
	}

	/**
	 * Date and time strings in the forms SaveEventCalendar is given, both taken from millisecond
	 * timestamps.
	 */
	private String setDateForReminder(String st) {
		long unixTime = Long.parseLong(st);
		String formatDate = "yyyy-MM-dd";
		SimpleDateFormat formatterDate = new SimpleDateFormat(formatDate);
		String startDate = formatterDate.format(new Date(unixTime));
		return startDate;
	}

	private String setTimeForReminder(String time) {
		long unixTime = Long.parseLong(time);
		String formatTime = "HH:mm";
		SimpleDateFormat formatterTime = new SimpleDateFormat(formatTime);
		String str = formatterTime.format(new Date(unixTime));
		return str;
	}

	/**
	 * Sends the vote behind a progress dialog. On network failure the rate dialog stays open so
	 * the user can retry; on reply "0" it closes with an already-rated message; any other reply
	 * closes it and starts NewRating to refresh the average.
	 */
	class SubmitRate extends AsyncTask<Void, Void, Void> {
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = ProgressDialog.show(ScheduleMovieActivity.this, "",
					"Sending...", true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			VoteRate();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!flagSend) {
				messageDialog("Network problem.\nPlease check connection.");
				pd.dismiss();
			} else if (response.equals("0")) {
				messageDialog("Sorry, you already rate this show.");
				pd.dismiss();
				dialog.dismiss();
			} else {
				Toast.makeText(ScheduleMovieActivity.this, "Sent!",
						Toast.LENGTH_SHORT).show();
				pd.dismiss();
				dialog.dismiss();
				new NewRating().execute();
			}
		}
	}

	/**
	 * Reached from the rate dialog's submit button, and only when the user is logged in.
	 */
	public void submitRateCallback() {
		try {
			new SubmitRate().execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows nothing until processRowData has set st, en and desc. Click listeners are re-attached
	 * on every call and replace the earlier ones.
	 */
	private void showResult() {
		if (st == null) return;
		buttonAddComment.setVisibility(View.VISIBLE);
		buttonSubmitRate.setVisibility(View.VISIBLE);
		buttonRemindMe.setVisibility(View.VISIBLE);
		frame.setVisibility(View.VISIBLE);
		ratingbar.setVisibility(View.VISIBLE);

		// total is the same sum that processParsing read, so total 14 with count 4 shows 3.5.
		if (count == 0) {
			rating = 3f;
		} else {
			rating = total / count;
		}
		ratingbar.setRating(rating);
		TextView titleProgramme = (TextView) findViewById(R.id.titleProgramme);
		titleProgramme.setText(t);

		TextView channel = (TextView) findViewById(R.id.titleChannel);
		channel.setText(ch);

		TextView date = (TextView) findViewById(R.id.startDate);
		date.setText(setStartDate(st));

		TextView time = (TextView) findViewById(R.id.scheduleTime);
		time.setText(setScheduleTime(st, en));

		setImage(img);

		TextView description = (TextView) findViewById(R.id.description);
		// An empty description shows a placeholder text instead.
		if (desc.equals("")) {
			description.setText("*no description*");
		} else {
			description.setText(desc);
		}

		// Opens the comments screen for this programme, passing sid and chid as extras.
		this.buttonAddComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "View Comments",
						Toast.LENGTH_SHORT).show();
				Intent i = new Intent(getApplicationContext(),
						CommentNotraceActivity.class);

				Bundle b = new Bundle();
				b.putString("sid", sid);
				b.putString("chid", chid);
				i.putExtras(b);

				startActivity(i);
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}

		});

		// Each click builds a new rate dialog and keeps it in the dialog field, so SubmitRate can
		// dismiss it later.
		this.buttonSubmitRate.setOnClickListener(new View.OnClickListener() {
			private RatingBar ratingBarUser;

			@Override
			public void onClick(View v) {

				dialog = new Dialog(ScheduleMovieActivity.this);
				dialog.setContentView(R.layout.customdialograte);
				dialog.setTitle("Rates");

				TextView voteResult = (TextView) dialog
						.findViewById(R.id.voteResult);
				// Shows the current average and voter count, e.g. "Rate: 3.5/5.0, from 4
				// people(s).".
				String str = "Rate: " + rating + "/5.0, from " + countRate
						+ " people(s).";
				voteResult.setText(str);

				TextView yourVote = (TextView) dialog
						.findViewById(R.id.yourVote);
				yourVote.setText("Your rate: ");
				ratingBarUser = (RatingBar) dialog
						.findViewById(R.id.ratingBarUser);
				ratingBarUser
						.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
							@Override
							public void onRatingChanged(RatingBar ratingBar,
									float rating, boolean fromUser) {
								// The vote field updates on every change, so the submit sends the
								// last value picked.
								vote = rating;
							}
						});

				Button submit = (Button) dialog.findViewById(R.id.submitRate);
				submit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// When the user is not logged in, only the login dialog opens; this
							// listener submits nothing in that branch.
							if (user.isLoggedIn(context)) {
								submitRateCallback();
							} else {
								LoginDialog loginDialog = new LoginDialog(
										context);
								loginDialog.show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				dialog.show();
			}

		});

		// The current time is read once per showResult call, so the reminder button is only greyed
		// out when the screen is drawn after the start time.
		long startShow = Long.parseLong(st);
		Calendar c = Calendar.getInstance();
		long timeNow = c.getTimeInMillis();

		this.buttonRemindMe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(ScheduleMovieActivity.this, "Remind me",
						Toast.LENGTH_SHORT).show();

				// Each click builds a new reminder dialog whose four choices pass 5, 15, 30 or 60
				// minutes to saveEvent.
				dialogReminder = new Dialog(ScheduleMovieActivity.this);
				dialogReminder.setContentView(R.layout.dialogchoosereminder);
				dialogReminder.setTitle("Set Reminder");

				Button choice_1 = (Button) dialogReminder
						.findViewById(R.id.choice1);
				choice_1.setText("5 minutes before");
				choice_1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						saveEvent(5);
					}
				});

				Button choice_2 = (Button) dialogReminder
						.findViewById(R.id.choice2);
				choice_2.setText("15 minutes before");
				choice_2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						saveEvent(15);
					}
				});

				Button choice_3 = (Button) dialogReminder
						.findViewById(R.id.choice3);
				choice_3.setText("30 minutes before");
				choice_3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						saveEvent(30);
					}
				});

				Button choice_4 = (Button) dialogReminder
						.findViewById(R.id.choice4);
				choice_4.setText("60 minutes before");
				choice_4.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						saveEvent(60);
					}
				});
				dialogReminder.show();
			}
		});

		// shows that already started can no longer get a reminder
		if (timeNow > startShow) {
			buttonRemindMe.setImageResource(R.drawable.icon_calendar_grayscale);
			buttonRemindMe.setEnabled(false);
		}
	}

	/**
	 * Posts to a Handler created on the calling thread, here the main thread from a click, so the
	 * calendar entry is made after the click handler returns. The date, channel, start and end
	 * times, title and lead time go to SaveEventCalendar, then the reminder dialog closes.
	 */
	private void saveEvent(final int minutesBefore) {
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				SaveEventCalendar event = new SaveEventCalendar(
						setDateForReminder(st), ch, setTimeForReminder(st),
						setTimeForReminder(en), t, minutesBefore);
				event.initiateCalendar(ScheduleMovieActivity.this);

				Toast.makeText(
						ScheduleMovieActivity.this,
						"Reminder for " + t + " on channel " + ch + ", set "
								+ minutesBefore + " minutes before show begin",
						Toast.LENGTH_LONG).show();
				dialogReminder.dismiss();
			}
		});
	}

	/**
	 * Runs on SubmitRate's background thread and sends the device id, chid, sid and vote. flagSend
	 * takes the parser's status, and response takes the "value" of the last reply row.
	 */
	private void VoteRate() {
		float f = vote;
		Log.e("vote send", "Vote=" + f);

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String pin = tm.getDeviceId();
		if (pin == null) {
			// no telephony: the device id the other screens send (DeviceID, an Activity, needs the main thread)
			pin = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		// Float.toString sends a whole star count with a decimal, e.g. 4 becomes "4.0".
		String rate = Float.toString(f);
		String url = "http://tvguide.example/c/setrate.php";

		String rowTag1 = "l";
		String nodeTag1[] = { "l", "value" };
		Hashtable<String, String> hash = new Hashtable<String, String>();
		hash.put("pin", pin);
		hash.put("chid", chid);
		hash.put("sid", sid);
		hash.put("rate", rate);

		XmlParser xp = new XmlParser(url, nodeTag1, rowTag1);
		xp.RatingProgramme(url, nodeTag1, hash);
		setFlagSend(xp.getStatus());

		Vector<Hashtable<String, String>> v = new Vector<Hashtable<String, String>>();
		v = xp.getAllData();

		Hashtable hash1 = new Hashtable();
		hash.clear();

		String value;
		for (int i = 0; v != null && i < v.size(); i++) {
			hash1 = (Hashtable) v.elementAt(i);
			value = (String) hash1.get("value");
			response = value;
		}
	}

	private void setFlagSend(boolean boo) {
		flagSend = boo;
	}

	/**
	 * Turns one JSON object into a one-row vector carrying all eight keys; any key the object
	 * lacks becomes an empty string.
	 */
	private Vector<Hashtable<String, String>> parseJson(String json)
			throws JSONException {
		Vector<Hashtable<String, String>> vector = new Vector<Hashtable<String, String>>();
		JSONObject jsonObj = new JSONObject(json);
		Hashtable<String, String> hash = new Hashtable<String, String>();
		hash.put("sid", jsonObj.optString("sid"));
		hash.put("t", jsonObj.optString("t"));
		hash.put("ch", jsonObj.optString("ch"));
		hash.put("st", jsonObj.optString("st"));
		hash.put("en", jsonObj.optString("en"));
		hash.put("desc", jsonObj.optString("desc"));
		hash.put("img", jsonObj.optString("img"));
		hash.put("chid", jsonObj.optString("chid"));
		vector.add(hash);

		return vector;
	}

	/**
	 * Fetches the programme JSON with a GET. On status 200 the body is saved to preferences under
	 * the address before it is parsed, and the parsed row is returned with flag true. Any other
	 * status, or a parse, I/O or JSON error, returns null with flag false.
	 */
	private Vector<Hashtable<String, String>> populateJson(String finalUrl) {
		HttpClient httpClient = new DefaultHttpClient();
		Vector<Hashtable<String, String>> vector = new Vector<Hashtable<String, String>>();
		vector.clear();
		HttpGet httpGet = new HttpGet(finalUrl);
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				System.out.println("ok, hitted url: " + finalUrl);
				String result = EntityUtils.toString(httpResponse.getEntity());
				saveJsonToPreference(finalUrl, result);
				vector = parseJson(result);
				setFlag(true);
			} else {
				setFlag(false);
				vector = null;
				System.out.println(">>>>>>>>connection status: "
						+ httpResponse.getStatusLine().getStatusCode());
			}

		} catch (ParseException e) {
			e.printStackTrace();
			setFlag(false);
			vector = null;
		} catch (IOException e) {
			e.printStackTrace();
			setFlag(false);
			vector = null;
		} catch (JSONException e) {
			e.printStackTrace();
			setFlag(false);
			vector = null;
		}

		return vector;
	}

	/**
	 * The key is the full programme address, which is the same key that both onPreExecute methods
	 * look up.
	 */
	private void saveJsonToPreference(String key, String text) {
		SharedPreferences xmlPref = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor xmlPrefEditor = xmlPref.edit();
		xmlPrefEditor.putString(key, text);
		xmlPrefEditor.commit();
	}

	/**
	 * Shows a warning that cannot be cancelled, with one button that only closes it; flag is set
	 * back to true before it appears.
	 */
	private void messageDialog(String str) {
		this.flag = true;
		String titleDialog = "Warning";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleDialog);
		builder.setMessage(str);
		builder.setCancelable(false);
		builder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}
}

/*
 * Lets the user pick a channel from a spinner and a date from a picker, then fetches that
 * channel's schedule for the day over HTTP and lists the programmes; tapping a row opens
 * ScheduleMovieActivity with that row's url. The spinner and date listeners write channelId and
 * dayMillis, and the search button starts DownloadData, which reads them off the main thread.
 * populateJson turns the JSON reply into a Vector of Hashtables and sets flag, which onPostExecute
 * reads to choose between the warning dialog and showData. One result feeds three structures:
 * rowData for redisplay, nextV for click urls, and the two string lists for row text. showView
 * must run before updateDate, because it assigns datePickerButton.
 */
package com.calnevel.newOnAir;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleSearchActivity extends Activity {

	/**
	 * Channel titles shown in the spinner; index i matches listIDChannel at index i, and both are
	 * replaced by the intent extras in onCreate.
	 */
	private ArrayList<String> listChannel = new ArrayList<String>();
	private ArrayList<String> listIDChannel = new ArrayList<String>();
	private String path;

	private Spinner spinner;
	private Button datePickerButton;

	/**
	 * Rows for the list adapter in the form "start-end#title", rebuilt by processRowData;
	 * dataListChoosed holds the same rows joined by a tab and is used only for the click toast.
	 */
	private ArrayList<String> dataListProgramme = new ArrayList<String>();
	private ArrayList<String> dataListChoosed = new ArrayList<String>();
	/**
	 * Set false by populateJson on any failure and by doInBackground on a null result;
	 * onPostExecute reads it to choose between the dialog and the results.
	 */
	private boolean flag = true;

	/**
	 * Result of the latest search: null before any search and after a failed one, so
	 * onConfigurationChanged redraws results only when it is non-null.
	 */
	private Vector rowData = null;
	private ArrayAdapter listAdapter;
	private ListView list;

	/**
	 * channelId and dayMillis are the two query parameters DownloadData sends; both are
	 * overwritten by the spinner, the picker and showView.
	 */
	private String channelId;
	private long dayMillis;

	private TextView noResult;

	/**
	 * Stays empty until a date is picked, so onConfigurationChanged falls back to defaultDate.
	 */
	private String selectedDate = "";
	private String defaultDate;
	private int selectedIndex;

	/**
	 * Copy of the last non-null result, indexed by list position to find the clicked row's url.
	 */
	private Vector<?> nextV;

	/** CALLBACK IS CALLED WHEN USER SELECTS THE DATE ACCORDING TO PICKER */

	private DatePickerDialog.OnDateSetListener myDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			String text = "";
			String formatDate = "EEEE, MMMM dd, yyyy";
			try {
				// monthOfYear is zero-based, hence the +1; day 5 with month index 2 gives the
				// prefix "5-3-", which "dd-MM-yyyy" still parses because parsing accepts single
				// digits.
				String str_date = (String.valueOf(dayOfMonth) + "-" + String
						.valueOf(monthOfYear + 1)) + "-" + String.valueOf(year);
				System.out.println(str_date);

				SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
				Date date = formatter.parse(str_date);

				Calendar cal = Calendar.getInstance();
				cal.setTime(date);

				// The parsed date has no time part, so dayMillis becomes local midnight of the chosen
				// day in epoch milliseconds.
				dayMillis = cal.getTimeInMillis();
				setParamEpoch(dayMillis);

				SimpleDateFormat formatter1 = new SimpleDateFormat(formatDate);
				text = formatter1.format(date);

			} catch (ParseException e) {
				e.printStackTrace();
			}
			// If parsing fails, text stays empty, so the toast and the button show no date and
			// dayMillis keeps its old value.
			Toast.makeText(ScheduleSearchActivity.this, text, Toast.LENGTH_LONG)
					.show();

			setSelectedDate(text);
			updateDate(text);
		}
	};

	/** CALLED WHEN ACTIVITY IS TO BE SHOWN ON THE SCREEN */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without extras the lists stay empty and the spinner has no channels; with extras they
		// become the intent's own lists.
		listChannel.clear();
		listIDChannel.clear();

		// Extras carry parallel "title" and "id" lists plus a "path" string.
		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			listChannel = b.getStringArrayList("title");
			listIDChannel = b.getStringArrayList("id");
			path = b.getString("path");
		}

		showView();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so analytics records this screen's visible span.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	/** WHEN THE CONFIGURATION IS CHANGED, REBUILDS THE VIEWS AND RESTORES STATE */

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// showView rebuilds every view and resets the button and the search's day to today, so the
		// remembered index, date and day are reapplied afterwards.
		long day = dayMillis;
		showView();
		setParamEpoch(day);
		spinner.setSelection(selectedIndex);
		if (selectedDate.equals("")) {
			updateDate(defaultDate);
		} else
			updateDate(selectedDate);

		// A non-null rowData means a search succeeded, so showData rebuilds the adapter on the
		// freshly inflated ListView.
		if (rowData != null)
			showData();
	}

	/** SHOWS NECESSARY VIEWS */

	private void showView() {

		// Inflating again replaces every view, which is why each view reference below is looked up
		// afresh.
		this.setContentView(R.layout.searchschedulebydate_layout);

		this.list = (ListView) this.findViewById(R.id.listProgramme);
		noResult = (TextView) this.findViewById(R.id.noResult);

		TextView screenName = (TextView) this
				.findViewById(R.id.textHeaderSearchScheduleByDate);
		if (path.length() > 0) {
		}
		screenName.setText("Schedule");

		// Maps each title to its id; a duplicate title keeps the id listed last, and listIDChannel
		// must be at least as long as listChannel.
		final Hashtable<String, String> hash = new Hashtable<String, String>();
		hash.clear();
		for (int i = 0; i < listChannel.size(); i++) {
			hash.put(listChannel.get(i).toString(), listIDChannel.get(i)
					.toString());
		}

		TextView channelHeader = (TextView) this.findViewById(R.id.textChannel);
		channelHeader.setText("Choose Channel:\t");

		spinner = (Spinner) this.findViewById(R.id.spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, listChannel);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				Toast.makeText(ScheduleSearchActivity.this,
						listChannel.get(position), Toast.LENGTH_SHORT).show();
				processData(listChannel.get(position));
				setSelectedIndex(spinner.getSelectedItemPosition());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				processData(spinner.getSelectedItem());
				setSelectedIndex(spinner.getSelectedItemPosition());
			}

			// Looks the id up by title; a title missing from the map leaves channelId null, which
			// then appears as "null" in the query.
			private void processData(Object object) {

				channelId = hash.get(object);
				setParamID(channelId);
				System.out.println("channelId: " + channelId);
			}
		});

		TextView dateHeader = (TextView) this.findViewById(R.id.textDate);
		dateHeader.setText("Choose Date:\t");

		datePickerButton = (Button) this.findViewById(R.id.pickDate);
		datePickerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker's start date is today, not the last chosen day; showDialog calls
				// onCreateDialog only the first time for an id, so these values take effect once.
				Calendar c = Calendar.getInstance();
				myYear = c.get(Calendar.YEAR);
				myMonth = c.get(Calendar.MONTH);
				myDay = c.get(Calendar.DAY_OF_MONTH);
				showDialog(ScheduleSearchActivity.ID_DATEPICKER);

			}
		});

		// Unlike a picked day, this default keeps the current time of day rather than midnight.
		Calendar c = Calendar.getInstance();
		dayMillis = c.getTimeInMillis();
		setParamEpoch(dayMillis);

		// Full weekday name, full month name, two-digit day and four-digit year, the same pattern
		// onDateSet uses.
		String formatDate = "EEEE, MMMM dd, yyyy";
		SimpleDateFormat formatterDate = new SimpleDateFormat(formatDate);
		String startDate = formatterDate.format(new Date(dayMillis));
		setDefaultDate(startDate);
		updateDate(startDate);

		ImageButton buttonSearch = (ImageButton) this
				.findViewById(R.id.searchButton);
		buttonSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap starts a new task that reads channelId and dayMillis as they are at
				// that moment.
				new DownloadData().execute();
			}
		});
	}

	private void setDefaultDate(String text) {
		defaultDate = text;
	}

	private void setSelectedDate(String text) {
		selectedDate = text;
	}

	private void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	/**
	 * Needs showView to have assigned datePickerButton first.
	 */
	private void updateDate(String text) {
		datePickerButton.setText(text);
	}

	/** DECLARING ID_DATEPICKER */

	private static final int ID_DATEPICKER = 0;

	/** IMPLEMENTING ONCREATEDIALOG() */

	protected Dialog onCreateDialog(int id) {
		// Any id other than ID_DATEPICKER yields no dialog.
		switch (id) {
		case ID_DATEPICKER:
			return new DatePickerDialog(this, myDateSetListener, myYear,
					myMonth, myDay);
		default:
			return null;
		}
	}

	/** DATE VARIABLES FOR THE PICKER */

	private int myYear;

	private int myMonth;

	private int myDay;

	private void setParamID(String param) {
		channelId = param;
	}

	private void setParamEpoch(long param) {
		dayMillis = param;
	}

	private void showData() {

		// Requires rowData non-null; an empty result shows the "not available" message instead of
		// rows.
		if (rowData.size() == 0) {
			noDataResult();
		} else
			showResult();
	}

	private void noDataResult() {
		// Clears rows from an earlier search; before any results have been shown there is no
		// adapter and only the message changes.
		if (listAdapter != null)
			listAdapter.clear();

		noResult.setText("Schedule not available");
	}

	private void showResult() {

		noResult.setText("");
		
		// The adapter wraps dataListProgramme itself, so later changes to that list change what
		// the adapter reports.
		listAdapter = new ListAdapterCostumize(this, dataListProgramme);
		list.setAdapter(listAdapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Filled by processData just before the Intent is built from it.
			String nextUrl;

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Toast.makeText(ScheduleSearchActivity.this,
						dataListChoosed.get(position), Toast.LENGTH_SHORT)
						.show();

				processData(position);

				Intent i = new Intent(ScheduleSearchActivity.this,
						ScheduleMovieActivity.class);
				Bundle b = new Bundle();
				b.putString("url", nextUrl);
				i.putExtras(b);
				startActivity(i);
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}

			private void processData(int selectedIndex) {

				// Positions line up because nextV and dataListProgramme come from the same result
				// in the same order; optString stored "" when a row had no url.
				nextUrl = ((Hashtable) nextV.elementAt(selectedIndex)).get(
						"url").toString();
			}
		});
	}

	private void processRowData(Vector v) {

		Hashtable hash = new Hashtable<String, String>();
		hash.clear();
		dataListProgramme.clear();
		dataListChoosed.clear();

		// Each entry's start and end strings become an "HH:mm-HH:mm" range joined to its title.
		for (int i = 0; i < v.size(); i++) {
			Hashtable hash1 = (Hashtable) v.elementAt(i);
			String st = hash1.get("st").toString();
			String en = hash1.get("en").toString();
			String t = hash1.get("t").toString();

			String str = setTime(st, en) + "#" + t;

			String value = setTime(st, en) + "\t" + t;
			dataListProgramme.add(str);
			dataListChoosed.add(value);
		}
	}

	private String setTime(String st, String en) {

		// The values are parsed as epoch milliseconds, since Date(long) takes milliseconds.
		long unixTime = Long.parseLong(st);
		long unixTime2 = Long.parseLong(en);

		String formatTime = "HH:mm Z"; // Z for time zone offset
		SimpleDateFormat formatterTime = new SimpleDateFormat(formatTime);
		String startTime = formatterTime.format(new Date(unixTime));
		String endTime = formatterTime.format(new Date(unixTime2));

		// The first five characters keep "HH:mm" and drop the zone offset, so "21:30 +0700"
		// becomes "21:30"; in UTC, st "0" and en "3600000" give "00:00-01:00".
		return startTime.substring(0, 5) + "-"
				+ endTime.substring(0, 5);
	}

	private void makeDialog() {

		// Resets flag to true so the next search starts from the success state.
		flag = true;
		final String titleDialog = "Warning";
		String messageDialog = "Network problem.\nPlease check connection.";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleDialog);
		builder.setMessage(messageDialog);
		// Not cancelable, so only the button closes the warning; the button does nothing else.
		builder.setCancelable(false);
		builder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void setFlag(boolean boo) {
		flag = boo;
	}

	private Vector<Hashtable<String, String>> populateJson(String channelId,
			long dayMillis) {

		// Runs on DownloadData's background thread; the request blocks until the server answers or
		// fails.
		HttpClient httpClient = new DefaultHttpClient();
		Vector<Hashtable<String, String>> vector = new Vector<Hashtable<String, String>>();

		// c is the channel id from the spinner and t is the epoch-millisecond value in dayMillis.
		String url = "http://schedule.example/new_search.php?c=" + channelId
				+ "&t=" + dayMillis;
		HttpGet httpGet = new HttpGet(url);

		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);

			// checking connection status
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				System.out.println("ok, hitted url: " + url);
				String result = EntityUtils.toString(httpResponse.getEntity());

				JSONObject jObj = new JSONObject(result);
				// Entries sit in the array "d"; an empty array gives an empty vector with flag
				// true, which shows the "not available" message.
				JSONArray jsonArr = jObj.getJSONArray("d");

				Hashtable<String, String> hash = null;

				for (int i = 0; i < jsonArr.length(); i++) {

					JSONObject jsonObj = jsonArr.getJSONObject(i);

					// Each entry keeps six keys; optString stores "" for a missing key, so later
					// get calls never return null.
					hash = new Hashtable<String, String>();
					hash.put("sid", jsonObj.optString("sid"));
					hash.put("ch", jsonObj.optString("ch"));
					hash.put("st", jsonObj.optString("st"));
					hash.put("en", jsonObj.optString("en"));
					hash.put("t", jsonObj.optString("t"));
					hash.put("url", jsonObj.optString("url"));

					vector.add(hash);
				}

				setFlag(true);

			} else {
				System.out.println(">>>>>>>>connection status: "
						+ httpResponse.getStatusLine().getStatusCode());
				// A status other than 200, an IO error or bad JSON all return null with flag
				// false.
				setFlag(false);

				return null;
			}

		} catch (android.net.ParseException e) {
			e.printStackTrace();
			setFlag(false);

			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setFlag(false);

			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			setFlag(false);
			return null;
		}

		return vector;
	}

	class DownloadData extends AsyncTask<Void, Void, Void> {

		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			// Indeterminate progress shown on the main thread until onPostExecute dismisses it.
			progress = ProgressDialog.show(ScheduleSearchActivity.this, "",
					"Searching schedule in progress...", true);
		}

		@Override
		protected Void doInBackground(Void... p) {

			rowData = new Vector();
			rowData.clear();
			// rowData now holds the fetched Vector, or null on failure.
			rowData = populateJson(channelId, dayMillis);
			if (rowData != null) {
				final Vector fresh = rowData;
				// the shown list's data and the rows its clicks read change on the main thread only
				runOnUiThread(new Runnable() {
					public void run() {
						// An empty result skips processRowData, leaving dataListProgramme as it
						// was; showData then shows the message instead.
						if (fresh.size() > 0) {
							processRowData(fresh);
						}

						nextV = new Vector();
						nextV.clear();
						nextV.addAll(fresh);
					}
				});

			} else {
				// populateJson has already set flag false on this path; setting it again keeps
				// onPostExecute on the dialog branch.
				setFlag(false);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			System.out.println("parsing status: " + flag);
			if (!flag) {
				// On failure the progress dialog closes before the warning; on success it closes
				// after the rows are shown.
				progress.dismiss();
				makeDialog();
			} else {
				showData();
				progress.dismiss();
			}
		}
	}

	/**
	 * Adapter over "time#title" strings that inflates a new row view for every position and does
	 * not reuse convertView.
	 */
	class ListAdapterCostumize extends ArrayAdapter {

		private Context context;
		private ArrayList list;
		String st, t;

		public ListAdapterCostumize(Context context, ArrayList list) {
			super(context, R.layout.searchresult_layout, list);
			this.context = context;
			this.list = list;
		}

		/**
		 * Return number of rows in list
		 * 
		 * return list size
		 */

		@Override
		public int getCount() {
			// Counts the live list passed in, so the size follows changes to dataListProgramme.
			return list.size();
		}

		/**
		 * No item object is exposed; rows are built from the backing list
		 * 
		 * return null
		 */

		@Override
		public Object getItem(int position) {
			// Returns no item object; row text comes from the list itself.
			return null;
		}

		/**
		 * Return list index
		 * 
		 * return position
		 */

		@Override
		public long getItemId(int position) {
			return position;
		}

		/** Create a row for list */

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View rowView = inflater.inflate(R.layout.searchresult_layout,
					parent, false);
			String delimiter = "#";
			String value = list.get(position).toString();
			// "21:30-22:00#News" splits into st "21:30-22:00" and t "News".
			String[] temp = value.split(delimiter);
			st = temp[0];
			t = temp[1];

			// text1 shows the title and text3 shows the time range.
			TextView str1 = (TextView) rowView.findViewById(R.id.text1);
			str1.setText(t);

			TextView str3 = (TextView) rowView.findViewById(R.id.text3);
			str3.setText(st);

			return rowView;
		}
	}
}

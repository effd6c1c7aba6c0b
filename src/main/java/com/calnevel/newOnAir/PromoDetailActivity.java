/*
 * Shows a promo described by the launching Intent's extras and, when the redeem extra is "1", lets
 * the user send a redemption form. onCreate sets up the image loader and analytics tracker, then
 * runs init, setViewData and action in that order, because the later two look up views in the
 * layout that init chooses. A valid redeem click stores the form values in shared String fields
 * and starts UploadSpecialPromo, whose background step posts those fields to the nlu address and
 * parses the reply into listArray. The background step reports back only through the status field
 * and listArray, which onPostExecute turns into a toast or a move to PromoActivity.
 */
package com.calnevel.newOnAir;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Log;
import com.google.analytics.tracking.android.Tracker;
import com.calnevel.newOnAir.object.Response_Object;
import com.calnevel.newOnAir.parse.ParsingSpecialPromoResponse;
import com.calnevel.newOnAir.util.ConnectionDetector;
import com.calnevel.newOnAir.util.GetInputStream;
import com.calnevel.newOnAir.util.GetStringFromInputStream;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PromoDetailActivity extends Activity {
	/**
	 * Replaced as a whole by parsing; onPostExecute reads only the status of its first element.
	 */
	ArrayList<Response_Object> listArray;

	// Flag for Internet connection status
	private Boolean isInternetPresent = false;

	// Connection detector class
	ConnectionDetector connection;

	/**
	 * Filled from the Intent extras in init; t, desc and iu feed the views, and uid, pid and tid
	 * are posted with the form.
	 */
	String iu, desc, nlu, nlid, nms, phone, t, lid, tid, pid, uid, redeem;
	/**
	 * Written by the redeem click handler on the main thread and read later by getData on the
	 * background thread, so the post carries the values from the last valid click.
	 */
	String str_email, str_hp, str_name, gender, str_indno, member;

	final PromoDetailActivity this_class = this;

	// Define status
	private int status;
	/**
	 * Result codes the background step leaves in status for onPostExecute to act on.
	 */
	private static final int IS_EXCEPTION = 100;
	private static final int CONNECTION_ERROR = 200;
	private static final int SET_VIEW = 300;

	private ImageLoader nostraLoader;
	private DisplayImageOptions options;

	private UserSingleton user;
	private Tracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If any setup step throws, the error is only printed and the remaining steps are skipped.
		try {
			user = UserSingleton.getInstance();
			if (user.isLoggedIn(this)) {

			}

			// Images show the iconlist drawable while loading and for an empty address, and are
			// cached in memory and on disc.
			options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.iconlist)
					.showImageForEmptyUri(R.drawable.iconlist).cacheInMemory()
					.cacheOnDisc().build();
			nostraLoader = ImageLoader.getInstance();
			nostraLoader.init(new ImageLoaderConfiguration.Builder(
					getApplicationContext()).build());

			tracker = GoogleAnalytics.getInstance(getApplicationContext())
					.getDefaultTracker();

			init();

			setViewData();

			action();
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

	private void init() {
		listArray = new ArrayList<Response_Object>();
		connection = new ConnectionDetector(this.getApplicationContext());
		lid = this.getIntent().getExtras().getString("lid");
		tid = this.getIntent().getExtras().getString("tid");
		pid = this.getIntent().getExtras().getString("pid");
		t = this.getIntent().getExtras().getString("t");
		iu = this.getIntent().getExtras().getString("iu");
		desc = this.getIntent().getExtras().getString("desc");
		nlu = this.getIntent().getExtras().getString("nlu");
		nlid = this.getIntent().getExtras().getString("nlid");
		nms = this.getIntent().getExtras().getString("nms");
		phone = this.getIntent().getExtras().getString("phone");
		uid = this.getIntent().getExtras().getString("uid");
		redeem = this.getIntent().getExtras().getString("redeem");
		// A tid of "1" picks the layout that holds the et_indno field the redeem handler reads;
		// any other value gets the other layout.
		if (tid.equals("1")) {
			setContentView(R.layout.specialpromo_layout);
		} else {
			setContentView(R.layout.specialpromonon_layout);
		}

		// Any redeem value other than "1" (ignoring case) hides the form and redeem button;
		// INVISIBLE keeps their space in the layout.
		if (!redeem.equalsIgnoreCase("1")) {
			hideForm();
		}
	}

	private void hideForm() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.LL);
		ll.setVisibility(View.INVISIBLE);

		View line = findViewById(R.id.line);
		line.setVisibility(View.INVISIBLE);

		View line2 = findViewById(R.id.line2);
		line2.setVisibility(View.INVISIBLE);

		Button btn_reedemed = (Button) findViewById(R.id.btn_reedemed);
		btn_reedemed.setVisibility(View.INVISIBLE);

	}

	private void setViewData() {
		TextView title = (TextView) findViewById(R.id.tv_title);
		title.setText(t);
		Log.e("title= " + t);

		TextView tvdesc = (TextView) findViewById(R.id.tv_desc);
		tvdesc.setText(desc);

		ImageView iv = (ImageView) findViewById(R.id.iv_iu);

		String url = iu;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Image request size from the screen width, e.g. 720 px gives w = 680 and h = floor(680 *
		// 0.66) = 448.
		int w = dm.widthPixels - 40;
		int h = (int) Math.floor(w * 0.66);
		// Only a url containing "timthumb" gets the size appended, as "&w=680&h=448", so it joins
		// a query string that is already there.
		Pattern p = Pattern.compile("(.*)(timthumb)(.*)");
		Matcher m = p.matcher(url);
		boolean b = m.find();
		if (b) {
			url = url + "&w=" + w + "&h=" + h + "";
		}
		nostraLoader.displayImage(url, iv, options);

		TextView screenName = (TextView) findViewById(R.id.textHeaderQuizDetail);
		screenName.setText("Special Promo");

		// When logged in, the form is prefilled; any gender other than "female" checks the male
		// button.
		if (user.getLoggedIn()) {
			EditText et_email = (EditText) findViewById(R.id.et_email);
			EditText et_hp = (EditText) findViewById(R.id.et_hp);
			EditText et_name = (EditText) findViewById(R.id.et_name);

			et_email.setText(user.getEmail());
			et_hp.setText(user.getPhone());
			et_name.setText(user.getFullname());

			RadioGroup radioGroup_gender = (RadioGroup) findViewById(R.id.radioGroup_gender);

			if (user.getGender().equalsIgnoreCase("female")) {
				radioGroup_gender.check(R.id.radio_F);
			} else {
				radioGroup_gender.check(R.id.radio_M);
			}

		}
	}

	private void action() {

		Button redeemed = (Button) findViewById(R.id.btn_reedemed);
		redeemed.setOnClickListener(new View.OnClickListener() {

			// Listener fields, looked up again on every click.
			private RadioGroup radioGroup_gender;
			private RadioButton rb_male, rb_female;
			private boolean emailcheck;

			@Override
			public void onClick(View v) {
				EditText et_email = (EditText) findViewById(R.id.et_email);
				EditText et_hp = (EditText) findViewById(R.id.et_hp);
				EditText et_name = (EditText) findViewById(R.id.et_name);

				// tid "1" reads the membership field; "0" uses a single space so the empty check
				// below passes; other tid values leave str_indno as it was.
				if (tid.equals("1")) {
					EditText et_indno = (EditText) findViewById(R.id.et_indno);
					str_indno = et_indno.getText().toString();
				} else if (tid.equals("0")) {
					str_indno = " ";
				}

				radioGroup_gender = (RadioGroup) findViewById(R.id.radioGroup_gender);
				rb_male = (RadioButton) findViewById(R.id.radio_M);
				rb_female = (RadioButton) findViewById(R.id.radio_F);

				str_email = et_email.getText().toString();
				str_hp = et_hp.getText().toString();
				str_name = et_name.getText().toString();

				// Sets gender from the checked button; with none checked gender is left unchanged,
				// and the check below rejects the form anyway.
				getGender();

				// Needs a gender chosen and non-empty email, phone, name and indno; nothing is
				// trimmed, so spaces alone count as filled.
				if ((rb_male.isChecked() || rb_female.isChecked())
						&& !(str_email.equalsIgnoreCase("") || str_hp
								.equalsIgnoreCase(""))
						&& !(str_name.equalsIgnoreCase(""))
						&& !(str_indno.equalsIgnoreCase(""))) {
					// checkemail writes emailcheck, which is read right after; the upload starts
					// only when the address matches.
					checkemail(str_email);
					if (emailcheck) {
						new UploadSpecialPromo().execute();
					} else
						Toast.makeText(getApplicationContext(),
								"Please fill the email corectly",
								Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(
							getApplicationContext(),
							"Please complete the form before you redeem the promo.",
							Toast.LENGTH_LONG).show();
				}

			}

			private void getGender() {
				switch (radioGroup_gender.getCheckedRadioButtonId()) {
				case R.id.radio_M:
					gender = "male";
					break;
				case R.id.radio_F:
					gender = "female";
					break;
				}
			}

			private void checkemail(String str_email) {
				String expression = ".+@.+\\.[a-z]+";

				Pattern pattern = Pattern.compile(expression);
				Matcher matcher = pattern.matcher(str_email);
				emailcheck = matcher.matches();
			}
		});

		Button btnClickToCall = (Button) findViewById(R.id.btn_ctc);
		// A blank or spaces-only phone removes the call button (GONE frees its space); otherwise a
		// click dials the number.
		if (phone.trim().length() < 1) {
			btnClickToCall.setVisibility(View.GONE);
		} else {

			btnClickToCall.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The event is sent in both branches, so it counts every tap, not only calls
					// placed.
					if (hasPhoneAbility()) {
						tracker.sendEvent("Android - Special Promo",
								"Click To Call", t, 0L);
						// ACTION_CALL starts the call directly rather than opening the dialer.
						Intent intentCall = new Intent(Intent.ACTION_CALL);
						intentCall.setData(Uri.parse("tel:" + phone));
						startActivity(intentCall);
					} else {
						tracker.sendEvent("Android - Special Promo",
								"Click To Call", t, 0L);
						makeToast("Your device cannot make the phone call.");
						return;
					}
				}

			});
		}
	}

	/**
	 * True for any phone type other than PHONE_TYPE_NONE, e.g. GSM or CDMA.
	 */
	private boolean hasPhoneAbility() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Runs the network post off the main thread; results come back only through status and
	 * listArray, read in onPostExecute.
	 */
	class UploadSpecialPromo extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			detectNetwork();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (status == IS_EXCEPTION) {
				Toast.makeText(getApplicationContext(),
						"Sorry, no data can be retrieved.", Toast.LENGTH_LONG)
						.show();
			} else if (status == CONNECTION_ERROR) {
				Toast.makeText(getApplicationContext(), "error connection",
						Toast.LENGTH_LONG).show();
			} else if (status == SET_VIEW) {

				// Server status "1" confirms and opens PromoActivity, "0" reports processing, and
				// any other value shows nothing.
				if (listArray.get(0).getStatus().equals("1")) {

					Toast.makeText(
							getApplicationContext(),
							"Thank you for participating on Special Promo. Please check your email for the Special Promo details.",
							Toast.LENGTH_LONG).show();
					// This activity is not finished, so back returns to the filled form.
					Intent i = new Intent(getApplicationContext(),
							PromoActivity.class);
					startActivity(i);
					overridePendingTransition(android.R.anim.fade_in,
							android.R.anim.fade_out);
				} else if (listArray.get(0).getStatus().equals("0")) {
					Toast.makeText(
							getApplicationContext(),
							"Your information is being processed. Please check your email for the Special Promo info",
							Toast.LENGTH_LONG).show();
				}
			}

		}

	}

	/**
	 * A null stream, a parse failure and an IllegalStateException all give IS_EXCEPTION.
	 */
	public void fetchDataFromInternet() {
		try {

			// The parser is created before the request and passed to parsing.
			XmlPullParser parser = Xml.newPullParser();
			InputStream is = getData(nlu);

			if (is == null) {
				status = IS_EXCEPTION;
			} else {
				try {
					parsing(parser, is);
					status = SET_VIEW;
				} catch (Exception e) {
					status = IS_EXCEPTION;
				}

			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			status = IS_EXCEPTION;
		}

	}

	private void detectNetwork() {
		// With no connection nothing is sent and status becomes CONNECTION_ERROR.
		isInternetPresent = connection.isConnectingToInternet();
		if (isInternetPresent) {
			// if connection exist read data from internet
			fetchDataFromInternet();
		} else {
			status = CONNECTION_ERROR;
		}
	}

	private InputStream getData(String url) {

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		// Intent ids and form fields are posted together; uid goes under "px" and str_indno under
		// "member". A null stream from GetInputStream leads to IS_EXCEPTION.
		nameValuePairs.add(new BasicNameValuePair("px", uid));
		nameValuePairs.add(new BasicNameValuePair("pid", pid));
		nameValuePairs.add(new BasicNameValuePair("tid", tid));
		nameValuePairs.add(new BasicNameValuePair("name", str_name));
		nameValuePairs.add(new BasicNameValuePair("email", str_email));
		nameValuePairs.add(new BasicNameValuePair("hp", str_hp));
		nameValuePairs.add(new BasicNameValuePair("gender", gender));
		nameValuePairs.add(new BasicNameValuePair("member", str_indno));

		GetInputStream getIS = new GetInputStream(this);
		return getIS.postInputStream(url,
				nameValuePairs);
	}

	private void parsing(XmlPullParser parser, InputStream is)
			throws XmlPullParserException, IOException {
		// The whole reply is read into a String and wrapped again as a byte stream, using the
		// platform default charset, before being parsed.
		String insStr = GetStringFromInputStream
				.parsingInputStreamToString(is);
		ParsingSpecialPromoResponse parsingObject = new ParsingSpecialPromoResponse();
		listArray = parsingObject.getArrayListObject(parser,
				new ByteArrayInputStream(insStr.getBytes()));

	}

	private void makeToast(String s) {

		// Inflates the custom toast_layout and shows it centred for the long duration.
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout,
				(ViewGroup) findViewById(R.id.toast_layout_root));

		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(s);

		Toast toast = new Toast(this);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();

	}
}

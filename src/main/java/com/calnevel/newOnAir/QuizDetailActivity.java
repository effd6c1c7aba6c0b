/*
 * Downloads a quiz as XML from the "url" intent extra, parses it into fields and lists, and shows
 * an image, up to three multiple-choice questions and a participant form. It then posts the chosen
 * answers and participant details as form fields to the address read from the qpost tag. The flow
 * runs onCreate, showView, DownloadData (fetchDataQuiz, processParsing, setImage), then
 * showResult; on submit it runs SendingQuizAnswer (submitQuiz, postData, parseCallback). The flag
 * and flagSend fields carry success from the background work to each task's onPostExecute. The
 * answer fields are filled by the radio-button click listeners and read back at submit time.
 */
package com.calnevel.newOnAir;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.calnevel.newOnAir.util.DeviceID;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The UseValueOf suppression covers the new Character(...) calls in the radio-button listeners,
 * which turn a choice offset into a letter.
 */
@SuppressLint("UseValueOf")
public class QuizDetailActivity extends Activity {

	private String url;
	private String xs;
	private String nq;
	/**
	 * Text of the cs tag; it stays null until parsing sets it. showResult hides the VC input when
	 * it is "0", and submitQuiz sends vc only when it is "1".
	 */
	private String cs;
	private String cn;
	private String iu;
	private String qpost;
	private ImageView frame;
	/**
	 * Set true only inside setImage's UI-thread runnable, after a full parse; set false when the
	 * download returns nothing or parsing throws. DownloadData.onPostExecute reads it to choose
	 * between the quiz and the network dialog.
	 */
	private boolean flag = false;
	/**
	 * Set by parseCallback from the server reply; it stays false if the POST fails or returns a
	 * non-200 status.
	 */
	private boolean flagSend = false;
	private ArrayList<String> qi = new ArrayList<String>();
	private ArrayList<String> indexList = new ArrayList<String>();
	private ArrayList<String> questionList = new ArrayList<String>();
	/**
	 * One flat list holding the choices of all questions in document order; the counts in qc slice
	 * it per question.
	 */
	private ArrayList<String> choicesList = new ArrayList<String>();
	private ArrayList<String> dateList = new ArrayList<String>();
	private ArrayList<String> postList = new ArrayList<String>();
	private RadioGroup radioGroup;
	private RadioButton radioButton;
	private ProgressBar bar;
	private Bitmap bitmap;
	private TextView quest;
	/**
	 * Per-question choice counts as strings, parsed with Integer.parseInt in showResult. Unlike qi
	 * and the other lists, processParsing does not clear it.
	 */
	private ArrayList<String> qc = new ArrayList<String>();
	private String bpost;
	private static final String KEY_XS_QUIZ = "KEY_XS_QUIZ";
	/**
	 * The letter chosen for each question, or "" for a question that is absent. The submit button
	 * requires all three to be non-null.
	 */
	private String answer01 = null;
	private String answer02 = null;
	private String answer03 = null;
	private String emailParticipant;
	private String nameParticipant;
	private String idNumberParticipant;	
	private String vcNumberParticipant;
	private UserSingleton user;
	private Context context;
	private DeviceID deviceID;
	private String ID_DEVICE;
	
	
	private ImageLoader nostraLoader;
	private DisplayImageOptions options;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// For a logged-in user the participant fields come from UserSingleton. Otherwise they stay
		// null until the form fills them through setInput.
		try {
			//cek user
			context = this;
			user = UserSingleton.getInstance();		
			if (user.isLoggedIn(context)) {
				
				emailParticipant = user.getEmail();
				nameParticipant = user.getFullname();
				idNumberParticipant = user.getIdcard();
				vcNumberParticipant = user.getIndovision();
				
			}
			
			//get Device ID
			deviceID = new DeviceID(this);
			//show view
			options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.iconlist)
					.showImageForEmptyUri(R.drawable.iconlist).cacheInMemory()
					.cacheOnDisc().build();

			// The shared ImageLoader must be initialised before setImage calls displayImage.
			nostraLoader = ImageLoader.getInstance();
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					getApplicationContext()).build();
			nostraLoader.init(config);

			// showView must run before DownloadData, because its onPreExecute looks up the
			// progress bar in this layout and processParsing hands frame to setImage.
			showView();
			new DownloadData().execute();
			
		} catch (Exception e) {
			e.printStackTrace();
		}


	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The start and stop calls are paired so the analytics tracker sees each visible period of
		// this screen.
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this); 
	}

	
	/**
	 * Reads the download URL and header text from the intent extras; without extras, url stays at
	 * its previous value and the header text is null.
	 */
	private void showView() {
		setContentView(R.layout.quizdetail_layout);
		String path = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			url = extras.getString("url");
			path = extras.getString("path");
		}

		TextView screenName = (TextView) findViewById(R.id.textHeaderQuizDetail);
		screenName.setText(path);
		frame = (ImageView) findViewById(R.id.frame);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Rebuilds the layout from scratch and fills it from the already parsed fields, once there
		// are any (while loading, DownloadData fills it); nothing is downloaded again.
		showView();

		// The layout was just rebuilt, so the old bar reference points at a detached view and must
		// be looked up again.
		bar = (ProgressBar) findViewById(R.id.progress);
		bar.setVisibility(View.INVISIBLE);
		if (cs != null) showResult();
	}

	

	/**
	 * Runs on DownloadData's background thread. The raw XML is stored in this activity's
	 * preferences under the URL as key, and a byte copy of the same text is parsed. A null stream
	 * means a failed or empty response, so flag is cleared.
	 */
	private void fetchDataQuiz() throws IOException {
		System.out.println("populate from server .....");

		InputStream is = getDataFromUrl();

		if (is != null) {
			String xml = readInputStreamAsString(is);
			saveXMLToPreference(url, xml);
			InputStream stream = new ByteArrayInputStream(xml.getBytes());
			XmlPullParser parser = Xml.newPullParser();
			processParsing(parser, stream);
		} else {
			setFlag(false);
		}

	}

	private void saveXMLToPreference(String key, String text) {
		// Retrieve SharedPreferences for this activity
		SharedPreferences xmlPref = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor xmlPrefEditor = xmlPref.edit();
		xmlPrefEditor.putString(key, text);
		xmlPrefEditor.commit();
	}

	/**
	 * Returns the response body only for status 200. It returns null for 204, for any other
	 * status, or when the request throws, and fetchDataQuiz treats null as failure.
	 */
	public InputStream getDataFromUrl() {

		HttpClient httpClient;
		HttpGet httpGet;
		InputStream is = null;

		httpClient = new DefaultHttpClient();
		httpGet = new HttpGet(url);
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				System.out.println("ok, hitted url: " + url + " status: "
						+ httpResponse.getStatusLine().getStatusCode());
				is = httpResponse.getEntity().getContent();

			} else if (httpResponse.getStatusLine().getStatusCode() == 204) {
				is = null;
			} else {
				System.out.println("error connection: "
						+ httpResponse.getStatusLine().getStatusCode());
				is = null;

			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return is;
	}

	/**
	 * Posts to the UI thread, because processParsing runs in the background and views may only be
	 * touched on the main thread.
	 */
	private void setImage(final String imageUrl, final ImageView imageView) {

		runOnUiThread(new Runnable() {
			private String url = imageUrl;
			private ImageView view = imageView;

			public void run() {
				
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				// Sizes the requested image to the screen: for widthPixels 720, w = 680 and h =
				// floor(680 × 0.66) = floor(448.8) = 448.
				int w = dm.widthPixels-40;
				int h = (int) Math.floor(w*0.66);
				
				//timthumb
				Pattern p = Pattern.compile("(.*)(timthumb)(.*)");
				Matcher m = p.matcher(url);
				boolean b = m.find();
				if (b==true){
					url = url+"&w="+w+"&h="+h;
				}
				Log.v("LOG", "URL"+url);
				
				try{
				nostraLoader.displayImage(url, view, options);
				} catch (Exception e){
					e.printStackTrace();
				}
				// Runs even if displayImage threw, since the exception is caught above. This flag
				// is what lets DownloadData show the quiz.
				setFlag(true);
			}
		});

	}
	
	/**
	 * Copies the stream one byte at a time into memory. toString() decodes the bytes with the
	 * platform default charset.
	 */
	private String readInputStreamAsString(InputStream in)
			throws IOException {

		BufferedInputStream bis = new BufferedInputStream(in);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int result = bis.read();
		while (result != -1) {
			byte b = (byte) result;
			buf.write(b);
			result = bis.read();
		}

		return buf.toString();
	}

	

	private void setXMLSerial(String serial) {
		xs = serial;
	}

	/**
	 * Walks the document once. For each recognised start tag it calls next() and takes the
	 * following TEXT event as the value. An empty element yields a non-TEXT event, so a fallback
	 * is used instead: "" for most tags.
	 */
	private void processParsing(XmlPullParser parser, InputStream is) {
		// Only these four lists are reset; qc and indexList keep values from any earlier parse.
		qi.clear();
		questionList.clear();
		choicesList.clear();
		dateList.clear();

		try {
			parser.setInput(new InputStreamReader(is));

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {

				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if ("xs".equals(name)) {
						// When xs has text, the text is written both to preferences and to the xs
						// field.
						if (parser.next() == XmlPullParser.TEXT) {
							saveXsToPreference(parser.getText());
							setXMLSerial(parser.getText());
							
						} else {
							// Without text, "1" is written to preferences and the xs field keeps
							// its previous value.
							saveXsToPreference("1");
						}
					}
					
					if ("nq".equals(name)) {
						if (parser.next() == XmlPullParser.TEXT) {
							nq = parser.getText();
						} else {
							nq = "";
						}
					}
					
					if ("cs".equals(name)) {
						if (parser.next() == XmlPullParser.TEXT) {
							cs = parser.getText();
						} else {
							cs = "";
						}
					}
					
					if ("cn".equals(name)) {
						if (parser.next() == XmlPullParser.TEXT) {
							cn = parser.getText();
						} else {
							cn = "";
						}
					}

					if ("iu".equals(name)) {
						if (parser.next() == XmlPullParser.TEXT) {
							iu = parser.getText();
						} else {
							iu = "";
						}
					}
					
					if ("qpost".equals(name)) {
						if (parser.next() == XmlPullParser.TEXT) {
							qpost = parser.getText();
						} else {
							qpost = "";
						}
					}
					
					if ("bpost".equals(name)) {
						if (parser.next() == XmlPullParser.TEXT) {
							bpost = parser.getText();
						} else {
							bpost = "";
						}
					}
					if ("qr".equals(name)) {
						if (parser.next() == XmlPullParser.TEXT) {
							indexList.add(parser.getText());
						} else {
							indexList.add("");
						}
					}
					// Every qi value is collected, but submitQuiz sends only the first one.
					if ("qi".equals(name)) {
						if (parser.next() == XmlPullParser.TEXT) {
							qi.add(parser.getText());
						} else {
							qi.add("");
						}
					}
					
					if ("qc".equals(name)) {
						if (parser.next() == XmlPullParser.TEXT) {
							qc.add(parser.getText());
						} else {
							qc.add("");
						}
					}

					if ("question".equals(name)) {
						if (parser.next() == XmlPullParser.TEXT) {
							questionList.add(parser.getText());
						} else {
							questionList.add("");
						}
					}

					if ("choice".equals(name)) {
						if (parser.next() == XmlPullParser.TEXT) {
							choicesList.add(parser.getText());
						} else {
							choicesList.add("");
						}
					}

					if ("date".equals(name)) {
						if (parser.next() == XmlPullParser.TEXT) {
							dateList.add(parser.getText());
						} else {
							dateList.add("");
						}
					}

					break;

				case XmlPullParser.END_TAG:

					break;

				case XmlPullParser.TEXT:
					
					break;
				}

				eventType = parser.next();
			}
			// Reached only when the whole document parsed without an exception; the image at the
			// iu address is then shown in frame.
			setImage(iu, frame);

		} catch (XmlPullParserException e) {
			// Both parse failures clear flag, so DownloadData shows the network dialog instead of
			// the quiz.
			setFlag(false);
			e.printStackTrace();

		} catch (IOException e) {
			setFlag(false);
			e.printStackTrace();
		}
	}

	
	private void setFlag(boolean value) {
		flag = value;
	}
	private void setFlagSend(boolean value) {
		flagSend = value;
	}

	/**
	 * Builds the quiz screen from the parsed fields. Called from DownloadData after a successful
	 * load, and again after a configuration change.
	 */
	private void showResult() {
		EditText textEmail = (EditText) findViewById(R.id.inputEmail);
		EditText textName = (EditText) findViewById(R.id.inputName);
		EditText textIdNumber = (EditText) findViewById(R.id.inputId);
		final EditText textVC = (EditText) findViewById(R.id.inputCode);
		
		RelativeLayout ly1 = (RelativeLayout) findViewById(R.id.ly1);
		RelativeLayout ly2 = (RelativeLayout) findViewById(R.id.ly2);
		
		TextView txtEmail = (TextView) findViewById(R.id.textEmail);
		TextView txtName = (TextView) findViewById(R.id.textName);
		TextView txtIdNumber = (TextView) findViewById(R.id.textId);
		TextView txtVC = (TextView) findViewById(R.id.textCode);
		
		txtEmail.setText(emailParticipant);
		txtName.setText(nameParticipant);
		txtIdNumber.setText(idNumberParticipant);
		txtVC.setText(vcNumberParticipant);
		
		TextView information = (TextView) findViewById(R.id.information);
		
		// A logged-in user sees the stored details as plain text (ly1). Anyone else gets the input
		// fields (ly2).
		if (user.isLoggedIn(context)) {
			ly1.setVisibility(View.VISIBLE);
			ly2.setVisibility(View.GONE);
			
			information.setText("Your personal details");
			
		} else {
			ly1.setVisibility(View.GONE);
			ly2.setVisibility(View.VISIBLE);
			
			information.setText("Please fill your information");
			
		}
		
		// Jika CS sama dengan 0
		if (cs.equals("0")){
			textVC.setVisibility(View.GONE);
		}
		TextView channel = (TextView) findViewById(R.id.titleChannel);
		channel.setText(cn);
		TextView period = (TextView) findViewById(R.id.period);
		// Needs at least one date element in the XML; an empty dateList throws here.
		period.setText(dateList.get(0));

		TextView question01 = (TextView) findViewById(R.id.question01);
		RadioGroup choices01 = (RadioGroup) findViewById(R.id.choices01);
		TextView question02 = (TextView) findViewById(R.id.question02);
		RadioGroup choices02 = (RadioGroup) findViewById(R.id.choices02);
		TextView question03 = (TextView) findViewById(R.id.question03);
		RadioGroup choices03 = (RadioGroup) findViewById(R.id.choices03);
		Log.e("size", "size="+questionList.size());
		
		// A question count outside 1 to 3 builds no buttons and leaves numOfQuiz at 0, so
		// submitQuiz would send an empty answer.
		if (questionList.size() == 1) {// jumlah pertanyaan 1
			numOfQuiz = 1;
			question01.setText(questionList.get(0));

			// Throws NumberFormatException if the qc text is empty or not a number.
			int numChoice01 = Integer.parseInt(qc.get(0).toString());
			for (int i = 0; i < numChoice01; i++) {

				radioButton = new RadioButton(this);
				// Button ids equal the index into choicesList, starting at 0 for the first
				// question.
				radioButton.setId(i);
				radioButton.setText(choicesList.get(i));
				LinearLayout.LayoutParams layoutParams = new RadioGroup.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				choices01.addView(radioButton, i, layoutParams);
				// membuat action untuk jawabannya
				radioButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int option = view.getId();
						// Adds the offset to 65, the code of 'A': id 0 gives "A" and id 2 gives
						// "C".
						Character qa = new Character((char) (option + 65));
						String answer = qa.toString();
						setAnswer(answer);
						// With a single question, blanking answers two and three lets the submit
						// check, which requires all three non-null, pass.
						setAnswer2("");
						setAnswer3("");

					}
				});

			}
		} else if (questionList.size() == 2) {
			
			numOfQuiz = 2;
			// pertanyaan 01
			question01.setText(questionList.get(0));

			final int numChoice01 = Integer.parseInt(qc.get(0).toString());
			for (int i = 0; i < numChoice01; i++) {
				radioButton = new RadioButton(this);
				radioButton.setId(i);
				radioButton.setText(choicesList.get(i));
				Log.e("" + i, choicesList.get(i));
				LinearLayout.LayoutParams layoutParams = new RadioGroup.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				choices01.addView(radioButton, i, layoutParams);
				radioButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int option = view.getId();
						Character qa = new Character((char) (option + 65));
						String answer = qa.toString();
						Log.e("", answer);
						setAnswer(answer);
					}
				});

			}
			// pertanyaan 02
			question02.setText(questionList.get(1));
			final int numChoice02 = Integer.parseInt(qc.get(1).toString());

			// Ids continue after the first group. With numChoice01 = 3 and numChoice02 = 4, this
			// group's ids are 3 to 6.
			for (int i = numChoice01; i < numChoice01 + numChoice02; i++) {
				radioButton = new RadioButton(this);
				radioButton.setId(i);
				radioButton.setText(choicesList.get(i));
				LinearLayout.LayoutParams layoutParams = new RadioGroup.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				choices02.addView(radioButton, layoutParams);

				// membuat action untuk jawabannya
				radioButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// Subtracting the first group's size makes the letters restart at "A": id
						// 5 gives 5 − 3 = 2, which is "C".
						int option = view.getId() - numChoice01;
						Character qa = new Character((char) (option + 65));
						String answer = qa.toString();
						setAnswer2(answer);
						Log.e("", answer);
						// With two questions, the absent third answer is set to "" so the submit
						// check passes.
						setAnswer3("");
					}
				});

			}
		} else if (questionList.size() == 3) {
			
			numOfQuiz = 3;
			// pertanyaan 01
			question01.setText(questionList.get(0));

			final int numChoice01 = Integer.parseInt(qc.get(0).toString());
			for (int i = 0; i < numChoice01; i++) {
				radioButton = new RadioButton(this);
				radioButton.setId(i);
				radioButton.setText(choicesList.get(i));
				Log.e("" + i, choicesList.get(i));

				LinearLayout.LayoutParams layoutParams = new RadioGroup.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				choices01.addView(radioButton, i, layoutParams);
				radioButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int option = view.getId();
						Character qa = new Character((char) (option + 65));
						String answer = qa.toString();
						setAnswer(answer);
						Log.e("", answer);
					}
				});

			}
			// pertanyaan 02
			question02.setText(questionList.get(1));
			final int numChoice02 = Integer.parseInt(qc.get(1).toString());

			for (int i = numChoice01; i < numChoice01 + numChoice02; i++) {
				radioButton = new RadioButton(this);
				radioButton.setId(i);
				radioButton.setText(choicesList.get(i));
				LinearLayout.LayoutParams layoutParams = new RadioGroup.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				choices02.addView(radioButton, layoutParams);

				// membuat action untuk jawabannya
				radioButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						int option = view.getId() - numChoice01;
						Character qa = new Character((char) (option + 65));
						String answer = qa.toString();
						setAnswer2(answer);
						Log.e("", answer);
					}
				});

			}
			// pertanyaan 03
			Log.e("questionList", "questionList="+questionList.get(2));
			question03.setText(questionList.get(2));

			final int numChoice03 = Integer.parseInt(qc.get(2).toString());
			// Third-group ids start after both earlier groups. With counts 3, 4 and 2, they are 7
			// and 8.
			for (int k = numChoice01 + numChoice02; k < numChoice01
					+ numChoice02 + numChoice03; k++) {
				radioButton = new RadioButton(this);
				radioButton.setId(k);
				radioButton.setText(choicesList.get(k));
				Log.e("choicesList.get(k)", "choicesList.get(k)="+choicesList.get(k));

				LinearLayout.LayoutParams layoutParams = new RadioGroup.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				choices03.addView(radioButton, layoutParams);

				// membuat action untuk jawabannya
				radioButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// The combined size of the earlier groups is subtracted: id 8 with counts
						// 3 and 4 gives 8 − 7 = 1, which is "B".
						int option = view.getId() - (numChoice02 + numChoice01);
						Character qa = new Character((char) (option + 65));
						String answer = qa.toString();
						setAnswer3(answer);
						Log.e("question03", "question03="+answer);
					}
				});

			}
		}

		// the submit button
		final ImageButton button = (ImageButton) findViewById(R.id.submitButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				
				// Logged-in users only need to have answered; their details already came from
				// UserSingleton.
				if (user.isLoggedIn(context)) {
					if(isInputValid(getAnswer()) && answer01!=null && answer02!=null && answer03!=null)
					{					
						new SendingQuizAnswer().execute();
					} else {
						needInputDialog();
					}
					
				} else {
					
					// Anonymous users must also fill email, name and ID. The VC field is not
					// checked and is read as typed.
					if (isInputValid(textEmail.getText())
							&& isInputValid(textName.getText())
							&& isInputValid(textIdNumber.getText())
							&& isInputValid(getAnswer())
							&& answer01!=null
							&& answer02!=null
							&& answer03!=null) {
						
						// The typed details are stored before the task starts, because submitQuiz
						// reads them from these fields on the background thread.
						setInput(textEmail.getText().toString(), textName.getText().toString(), textIdNumber.getText().toString());
						
						vcNumberParticipant = textVC.getText().toString();
						
						new SendingQuizAnswer().execute();
						
					} else {
						needInputDialog();
					}					
				}
            }
        }); 
	}

	private String getAnswer() {
		return answer01;
	}
	private String getAnswer2() {
		return answer02;
	}
	private String getAnswer3() {
		return answer03;
	}
	
	private int numOfQuiz;
	
	private void setAnswer(String answer) {
		answer01 = answer;
	}
	protected void setAnswer2(String answer) {
		answer02 = answer;
	}
	protected void setAnswer3(String answer) {
		answer03 = answer;
	}
	
	private void setInput(String email, String name, String id) {
	
		emailParticipant = email;
		nameParticipant = name;
		idNumberParticipant = id;	
	}
	
	private String getEmail() {
		return emailParticipant;
	}
	private String getName(){
		return nameParticipant;
	}
	private String getId(){
		return idNumberParticipant;
	}
	
	
	
	
	
	
	/**
	 * True only for a non-null input with at least one character. The length check rejects an
	 * empty EditText.
	 */
	private boolean isInputValid(CharSequence input){
		boolean valid = false;
		if (input != null) {
			if (!input.equals("") && input.length() != 0) {
				valid = true;
			}
		}
		return valid;
	}

	/**
	 * Runs on SendingQuizAnswer's background thread. It gathers the device ID, quiz id,
	 * participant details and answers.
	 */
	private void submitQuiz(){
			String px = deviceID.getDeviceID();
			String av = "0.1.2";
			String qid = qi.get(0);
			String qe = getEmail();
			String answer = "";
			
			// Answers are joined with commas in question order: answers B, A and C with three
			// questions give "B,A,C".
			if (numOfQuiz==1) {
				answer = answer01;
			} else if (numOfQuiz==2) {
				answer = answer01 + "," +  answer02;
			} else if (numOfQuiz==3) {
				answer = answer01 + "," +  answer02 + "," + answer03;
			}
			String cn = getName();
			String ci = getId();
			String vc = "";
			if (cs.equals("1")) {
				vc = vcNumberParticipant;
			}
			
			// Hashtable rejects null values with NullPointerException, so every value put here
			// must be non-null. The iteration order, and so the order of the posted fields, is not
			// fixed.
			Hashtable<String,String> hash = new Hashtable<String,String>();
			hash.put("px", px);
			hash.put("av", av);
			hash.put("qi", qid);
			hash.put("qe", qe);
			hash.put("qa", answer);
			hash.put("cn", cn);
			hash.put("ci", ci);
			hash.put("vc", vc);
			
			postData(hash);
			
	}

	/**
	 * Sends each map entry as a URL-encoded form field to the address from the qpost tag.
	 */
	public void postData(Hashtable<String,String> hash) {
		String url = qpost;
		// Create a new HttpClient and Post Header
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);

		try {
			// Add your data

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
			Set<?> set = hash.entrySet();
			Iterator<?> i = set.iterator();
			while(i.hasNext()){
				Map.Entry<?,?> entry=(Map.Entry<?,?>)i.next();
				nameValuePairs.add(new BasicNameValuePair(entry.getKey().toString(),entry.getValue().toString()));
			}
			// Execute HTTP Post Request
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);

			// Only a 200 reply is parsed; any other status leaves flagSend as it was.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream is = response.getEntity().getContent();

				// parse input stream
				parseCallback(is);
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scans the reply for a "val" element and records whether its text is exactly "OK".
	 */
	private void parseCallback(InputStream is) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		String value = null;
		
		parser.setInput(new InputStreamReader(is));

		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {

			switch (eventType) {

			case XmlPullParser.START_DOCUMENT:
				break;

			case XmlPullParser.START_TAG:
				String name = parser.getName();
				if ("val".equals(name)) {
					if (parser.next() == XmlPullParser.TEXT) {
						value = parser.getText();						
						
					} else {
						// An empty val element writes "1" to the stored xs preference and leaves
						// value null.
						saveXsToPreference("1");
					}
				}
				
				
				break;

			case XmlPullParser.END_TAG:

				break;

			case XmlPullParser.TEXT:
				
				break;
			}

			eventType = parser.next();
		}

			
			// A missing or empty val, or any text other than "OK", counts as a failed send.
			if ("OK".equals(value)){
				setFlagSend(true);
			} else {
				setFlagSend(false);
			}
		
	}
		
	/**
	 * Shows a modal progress dialog while submitQuiz posts the answers, then either confirms and
	 * closes the screen or shows the network dialog.
	 */
	class SendingQuizAnswer extends AsyncTask<Void, Void, Void> {

		ProgressDialog pd;
		

		@Override
		protected void onPreExecute() {

			pd = ProgressDialog.show(QuizDetailActivity.this, "",
					"SendingQuiz...", true);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			
				submitQuiz();
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
			pd.dismiss();
			// flagSend is written on the background thread and read here after doInBackground has
			// returned.
			if (flagSend==false) {
				makeDialog();
			} else {
				Toast.makeText(QuizDetailActivity.this, "Quiz Sent!", Toast.LENGTH_SHORT).show();
				QuizDetailActivity.this.finish();
			}
			

		}

	}

	

	/**
	 * Shows the progress bar, downloads and parses the quiz off the UI thread, then builds the
	 * quiz screen or reports a network problem.
	 */
	class DownloadData extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			bar = (ProgressBar) findViewById(R.id.progress);
			bar.setVisibility(View.VISIBLE);

		}

		@Override
		protected Void doInBackground(Void... arg0) {

			try {

				fetchDataQuiz();

			} catch (IOException e) {
				e.printStackTrace();

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			bar.setVisibility(View.INVISIBLE);
			
			// flag is true only if setImage's UI-thread runnable ran; that runnable is queued on
			// the main thread before this result is delivered.
			if (flag == false) {
				makeDialog();
			} else {

				showResult();

			}

		}

	}

	/**
	 * Tells the user that a required field or answer is missing. The empty listener only lets the
	 * button close the dialog.
	 */
	private void needInputDialog() {
		String titleDialog = "Warning";
		String messageDialog = "Please fill all forms";

		AlertDialog.Builder builder = new AlertDialog.Builder(QuizDetailActivity.this);
		builder.setTitle(titleDialog);
		builder.setMessage(messageDialog);
		builder.setCancelable(false);
		builder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
		AlertDialog alert = builder.create();
		alert.show();

	}
	
	/**
	 * Tapping "Yes" closes the activity, so a failed load or send leaves the screen.
	 */
	private void makeDialog() {
		flag = true;
		
		String titleDialog = "Warning";
		String messageDialog = "You have network problem.\nCheck Your network setting";

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleDialog);
		builder.setMessage(messageDialog);
		builder.setCancelable(false);
		builder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						QuizDetailActivity.this.finish();
					}
				});
		AlertDialog alert = builder.create();
		if (!isFinishing()) alert.show(); // not once the user has left the screen

	}

	/**
	 * Uses the same per-activity preference file as saveXMLToPreference, with the fixed key
	 * KEY_XS_QUIZ.
	 */
	private void saveXsToPreference(String text) {
		SharedPreferences xsPref = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor xsPrefEditor = xsPref.edit();
		xsPrefEditor.putString(KEY_XS_QUIZ, text);
		xsPrefEditor.commit();
	}
	
	/**
	 * Stores a string under the given key in the same per-activity preference file.
	 */
	private void saveDataToPreference(String key, String value) {
		SharedPreferences dataPref = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor dataPrefEditor = dataPref.edit();
		dataPrefEditor.putString(key, value);
		dataPrefEditor.commit();
	}

}

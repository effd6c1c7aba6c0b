/*
 * Holds the logged-in user's account fields in memory, backed by the app preferences through
 * OnData, and posts the account and comment forms to the server. isLoggedIn reloads every field
 * from the preferences and derives the logged-in flag. saveRegisterData and logout write the
 * preferences and then call it, so after them memory matches storage. The post methods return the
 * response body stream or null, and the matching parsing method turns an XML reply into its first
 * object.
 */
package com.calnevel.newOnAir;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.content.Context;

import com.calnevel.newOnAir.object.ResponseObject;
import com.calnevel.newOnAir.object.Response_Object;
import com.calnevel.newOnAir.object.UserObject;
import com.calnevel.newOnAir.parse.ParsingRegisterResponse;
import com.calnevel.newOnAir.parse.ResponseParse;
import com.calnevel.newOnAir.parse.UserParse;
import com.calnevel.newOnAir.util.GetInputStream;
import com.calnevel.newOnAir.util.OnData;

/**
 * The logged-in user. It is kept in the app's preferences (OnData) so that it outlives the
 * process; isLoggedIn(Context) loads it into this singleton, whose getters need no Context.
 * Logged out, every getter returns "".
 */
public class UserSingleton {
	private static final String URL_LOGIN = "http://tvguide.example/c/login.php";
	private static final String URL_REGISTER = "http://tvguide.example/c/register.php";
	private static final String URL_UPDATE = "http://tvguide.example/c/update.php";
	private static final String URL_FORGOT = "http://tvguide.example/c/forgot.php";
	private static final String URL_COMMENT = "http://tvguide.example/c/insert_comment.php";
	/**
	 * Preference keys, in the same order as the values array in saveRegisterData; logout clears
	 * exactly these keys.
	 */
	private static final String[] FIELDS = { "username", "password", "fullname", "email", "phone",
			"gender", "idcard", "indovision" };

	private static UserSingleton INSTANCE = null;

	private boolean loggedIn = false;
	private String username = "", password = "", fullname = "", email = "", phone = "", gender = "",
			idcard = "", indovision = "";

	private synchronized static void createInstance() {
		if (INSTANCE == null) {
			INSTANCE = new UserSingleton();
		}
	}

	public static UserSingleton getInstance() {
		if (INSTANCE == null) {
			createInstance();
		}
		return INSTANCE;
	}

	/** Loads the stored user; true when one is stored. */
	public boolean isLoggedIn(Context context) {
		OnData data = new OnData(context);
		username = data.getStringPref("username");
		password = data.getStringPref("password");
		fullname = data.getStringPref("fullname");
		email = data.getStringPref("email");
		phone = data.getStringPref("phone");
		gender = data.getStringPref("gender");
		idcard = data.getStringPref("idcard");
		indovision = data.getStringPref("indovision");
		// Only the username decides: a stored user with an empty username counts as logged out.
		loggedIn = !username.equals("");
		return loggedIn;
	}

	public boolean getLoggedIn() {
		return loggedIn;
	}

	/**
	 * The password comes separately because UserObject has no password field.
	 */
	public void saveRegisterData(Context context, UserObject user, String password) {
		OnData data = new OnData(context);
		String[] values = { user.getUsername(), password, user.getFullname(), user.getEmail(),
				user.getPhone(), user.getGender(), user.getIdcard(), user.getIndovision() };
		for (int i = 0; i < FIELDS.length; i++) {
			data.updateStringPref(FIELDS[i], values[i]);
		}
		// Reloads the singleton from what was just written, which also sets loggedIn true for a
		// non-empty username.
		isLoggedIn(context);
	}

	public void logout(Context context) {
		OnData data = new OnData(context);
		for (String field : FIELDS) {
			data.updateStringPref(field, "");
		}
		// Every key is now "", so the reload leaves all getters returning "" and loggedIn false.
		isLoggedIn(context);
	}

	public InputStream postLogin(Context context, String username, String password) {
		// Posts username and password as form pairs; the stream is null when the request fails or
		// the status is not 200.
		return post(context, URL_LOGIN, "username", username, "password", password);
	}

	public InputStream postRegister(Context context, UserObject user, String password) {
		// Sends all eight account fields with the given password; postUpdate sends the same set to
		// the update address.
		return post(context, URL_REGISTER, userFields(user, password));
	}

	public InputStream postUpdate(Context context, UserObject user, String password) {
		return post(context, URL_UPDATE, userFields(user, password));
	}

	public InputStream postForgot(Context context, String username, String email) {
		return post(context, URL_FORGOT, "username", username, "email", email);
	}

	public InputStream postComment(Context context, String username, String comment, String sid, String chid) {
		return post(context, URL_COMMENT, "username", username, "comment", comment, "sid", sid, "chid", chid);
	}

	public UserObject parsingLoginResponse(XmlPullParser parser, InputStream in)
			throws XmlPullParserException, IOException {
		ArrayList<UserObject> list = new UserParse().getArrayListObject(parser, in);
		// An empty reply list gives null, so callers must check for it before reading fields.
		return list.isEmpty() ? null : list.get(0);
	}

	public ResponseObject parsingRegisterResponse(XmlPullParser parser, InputStream in)
			throws XmlPullParserException, IOException {
		ArrayList<ResponseObject> list = new ResponseParse().getArrayListObject(parser, in);
		return list.isEmpty() ? null : list.get(0);
	}

	public Response_Object parsingCommentResponse(XmlPullParser parser, InputStream in)
			throws XmlPullParserException, IOException {
		ArrayList<Response_Object> list = new ParsingRegisterResponse().getArrayListObject(parser, in);
		return list.isEmpty() ? null : list.get(0);
	}

	public boolean notEmpty(String s) {
		return s != null && s.length() > 0;
	}

	public boolean validEmail(String s) {
		return s.matches(".+@.+\\.[a-z]+");
	}

	public boolean validNumber(String s) {
		// Needs digits only, at least one: "0811" passes, while "08x" and "" fail.
		return s.matches("[0-9]+");
	}

	private String[] userFields(UserObject user, String password) {
		return new String[] { "username", user.getUsername(), "password", password,
				"fullname", user.getFullname(), "email", user.getEmail(), "phone", user.getPhone(),
				"gender", user.getGender(), "idcard", user.getIdcard(), "indovision", user.getIndovision() };
	}

	private InputStream post(Context context, String url, String... nameValues) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// nameValues alternates name and value; an odd count makes the last nameValues[i + 1]
		// throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < nameValues.length; i += 2) {
			pairs.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
		}
		return new GetInputStream(context).postInputStream(url, pairs);
	}

	public String getUsername() {
		return username;
	}
	public String getPassword() {
		return password;
	}
	public String getFullname() {
		return fullname;
	}
	public String getEmail() {
		return email;
	}
	public String getPhone() {
		return phone;
	}
	public String getGender() {
		return gender;
	}
	public String getIdcard() {
		return idcard;
	}
	public String getIndovision() {
		return indovision;
	}
}

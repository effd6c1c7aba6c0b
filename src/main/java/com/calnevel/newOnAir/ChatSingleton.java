/*
 * Holds the app's single XMPP connection and the multi-user chat room it joined last, so every
 * chat screen works on one session. setConnection builds the connection, and login connects and
 * authenticates it and records the user name. joinRoom needs that logged-in connection, and it
 * leaves the previous room before entering a new one, so at most one room is joined at a time.
 */
package com.calnevel.newOnAir;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * The one XMPP connection of the app and the group-chat room joined last. Chat users are the
 * app's users: user@chat.example with the app password, and the user name as room nickname.
 */
public class ChatSingleton {
	private static final String DOMAIN = "chat.example";
	private static final String CONFERENCE = "conference." + DOMAIN;

	private static ChatSingleton INSTANCE = null;

	private XMPPConnection connection;
	private MultiUserChat muc;
	private String currentUserName = "";

	/**
	 * Synchronized so that two first calls racing past the null check in getInstance still create
	 * a single instance.
	 */
	private synchronized static void createInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ChatSingleton();
		}
	}

	public static ChatSingleton getInstance() {
		if (INSTANCE == null) {
			createInstance();
		}
		return INSTANCE;
	}

	/** Creates the connection unless there is one; it is not connected here. */
	public void setConnection() {
		if (connection == null) {
			connection = new XMPPConnection(new ConnectionConfiguration(DOMAIN, 5222));
		}
	}

	public XMPPConnection getConnection() {
		return connection;
	}

	/**
	 * Uses the password UserSingleton holds, so UserSingleton.isLoggedIn must have loaded the
	 * stored user first, or the password is "".
	 */
	public boolean login(String username) throws XMPPException {
		return login(username, UserSingleton.getInstance().getPassword());
	}

	/** Logs in with a password of its own, as the chat login dialog asks for. */
	public boolean login(String username, String password) throws XMPPException {
		setConnection();
		// Connects only when needed, so a second login on the same connection skips the connect
		// step and only authenticates.
		if (!connection.isConnected()) {
			connection.connect();
		}
		connection.login(username, password);
		currentUserName = username;
		return connection.isAuthenticated();
	}

	/** Joins the room (a bare room name is taken on the conference service), leaving the last one. */
	public String joinRoom(String username, String roomId, String roomName) {
		// A bare id gets the conference service appended, so "news" becomes "news" + "@" +
		// CONFERENCE; an id that already has "@" is used as it is.
		String room = roomId.contains("@") ? roomId : roomId + "@" + CONFERENCE;
		try {
			if (muc != null && muc.isJoined()) {
				if (muc.getRoom().equalsIgnoreCase(room)) {
					return "success";
				}
				muc.leave();
			}
			muc = new MultiUserChat(connection, room);
			muc.join(username);
			return "success";
		} catch (XMPPException e) {
			return e.getMessage() == null ? "Cannot join room" : e.getMessage();
		}
	}

	public String getCurrentUserName() {
		return currentUserName;
	}

	public MultiUserChat getMuc() {
		return muc;
	}
}

/*
 * A plain mutable row of the chat table. ChatDataSource fills it from a cursor or reads it to
 * build insert values, and it sets id only after a successful insert.
 */
package com.calnevel.newOnAir.sql;

/**
 * One chat message of the local history: whose history (user), which room, the message's hash
 * (to keep a message once), its sender, its text and the sender's avatar (Base64, or "").
 */
public class ChatData {
	private long id;
	private String user, roomName, userName, messageBody, avatar;
	/**
	 * A stored value chosen by the caller, not this object's own hashCode(); together with user
	 * and room it must be unique in the table.
	 */
	private int hashCode;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getRoomName() {
		return roomName;
	}
	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}
	public int getHashCode() {
		return hashCode;
	}
	public void setHashCode(int hashCode) {
		this.hashCode = hashCode;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getMessageBody() {
		return messageBody;
	}
	public void setMessageBody(String messageBody) {
		this.messageBody = messageBody;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
}

/*
 * Carries one record of id, list id, title and notification link title, URL, id, parameter and
 * message as mutable strings, each set by the constructor and exposed through paired getters and
 * setters; unlike ObjectMyBadges there is no titleId.
 */
package com.calnevel.newOnAir.object;

public class ObjectWatchWin {
	String recordId, listId, title, 
			notifLinkTitle, notifLinkUrl, notifLinkId, notifLinkParam, notifMessage;
	
	/**
	 * All eight parameters are Strings, so the order must be kept by hand; notifLinkTitle follows
	 * title directly.
	 */
	public ObjectWatchWin(String recordId, String listId, String title, String notifLinkTitle,
			String notifLinkUrl, String notifLinkId, String notifLinkParam, String notifMessage) {
		this.recordId = recordId;
		this.listId = listId;
		this.title = title;
		this.notifLinkTitle = notifLinkTitle;
		this.notifLinkUrl = notifLinkUrl;
		this.notifLinkId = notifLinkId;
		this.notifLinkParam = notifLinkParam;
		this.notifMessage = notifMessage;
	}
	
	public String getRi() {
		return recordId;
	}
	public void setRi(String recordId) {
		this.recordId = recordId;
	}
	
	public String getLid() {
		return listId;
	}
	public void setLid(String listId) {
		this.listId = listId;
	}
	public String getT() {
		return title;
	}
	public void setT(String title) {
		this.title = title;
	}
	
	/**
	 * Nlt, Nlu, Nlid, Nlp and Nms map to notifLinkTitle, notifLinkUrl, notifLinkId, notifLinkParam
	 * and notifMessage.
	 */
	public String getNlt() {
		return notifLinkTitle;
	}
	public void setNlt(String notifLinkTitle) {
		this.notifLinkTitle = notifLinkTitle;
	}
	public String getNlu() {
		return notifLinkUrl;
	}
	public void setNlu(String notifLinkUrl) {
		this.notifLinkUrl = notifLinkUrl;
	}
	public String getNlid() {
		return notifLinkId;
	}
	public void setNlid(String notifLinkId) {
		this.notifLinkId = notifLinkId;
	}
	public String getNlp() {
		return notifLinkParam;
	}
	public void setNlp(String notifLinkParam) {
		this.notifLinkParam = notifLinkParam;
	}
	public String getNms() {
		return notifMessage;
	}
	public void setNms(String notifMessage) {
		this.notifMessage = notifMessage;
	}
	
}

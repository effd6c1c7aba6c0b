/*
 * Holds one badge record as mutable strings: ids, title, and notification link title, URL, id,
 * parameter and message. The constructor sets all of them and paired accessors read or replace
 * each, with nulls accepted. The fields are package-private, so classes in the same package can
 * also touch them directly.
 */
package com.calnevel.newOnAir.object;

public class ObjectMyBadges {
	String recordId, listId, title, titleId,
			notifLinkTitle, notifLinkUrl, notifLinkId, notifLinkParam, notifMessage;

	/**
	 * All nine parameters are Strings, so swapping two arguments still compiles; callers must keep
	 * this exact order.
	 */
	public ObjectMyBadges(String recordId, String listId, String title, String titleId, String notifLinkTitle,
			String notifLinkUrl, String notifLinkId, String notifLinkParam, String notifMessage) {
		this.recordId = recordId;
		this.listId = listId;
		this.title = title;
		this.titleId = titleId;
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
	
	/**
	 * Lid is listId, Tid titleId, Nlt notifLinkTitle, Nlu notifLinkUrl, Nlid notifLinkId, Nlp
	 * notifLinkParam and Nms notifMessage.
	 */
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
	public String getTid() {
		return titleId;
	}
	public void setTid(String titleId) {
		this.titleId = titleId;
	}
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

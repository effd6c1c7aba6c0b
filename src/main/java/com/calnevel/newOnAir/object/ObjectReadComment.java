/*
 * Holds one read comment whose fields are all set once in the constructor; getT returns the title
 * field, which carries the commenter, beside the text and time getters.
 */
package com.calnevel.newOnAir.object;

/**
 * One comment of a programme as ParsingReadComment reads it: record id, commenter, text, time.
 */
public class ObjectReadComment {
	String recordId, title, comment, datetime;

	public ObjectReadComment(String recordId, String title, String comment, String datetime) {
		this.recordId = recordId;
		this.title = title;
		this.comment = comment;
		this.datetime = datetime;
	}

	public String getT() {
		return title;
	}
	public String getComment() {
		return comment;
	}
	public String getDatetime() {
		return datetime;
	}
}

/*
 * Holds the status and message of one account reply; both are set once in the constructor and only
 * read after.
 */
package com.calnevel.newOnAir.object;

/**
 * Status and message of a register, update or forgot reply, as ResponseParse reads them.
 */
public class ResponseObject {
	String status, message;

	public ResponseObject(String status, String message) {
		this.status = status;
		this.message = message;
	}

	public String getStatus() {
		return status;
	}
	public String getMessage() {
		return message;
	}
}

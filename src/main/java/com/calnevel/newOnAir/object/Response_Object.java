/*
 * Holds one reply value, set once; getStatus returns it unchanged.
 */
package com.calnevel.newOnAir.object;

/**
 * The val of a comment or promo reply; callers read it as the status.
 */
public class Response_Object {
	String val;

	public Response_Object(String val) {
		this.val = val;
	}

	public String getStatus() {
		return val;
	}
}

/*
 * Holds one text value from a collect-and-win or winner reply; it is set once and read through
 * getVal.
 */
package com.calnevel.newOnAir.object;

/**
 * One text of the collect-and-win or winner list, as ParsingCollectWin reads it.
 */
public class ObjectCollectWin {
	String val;

	public ObjectCollectWin(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}

package com.calnevel.newOnAir.xmlrpc;

public class XMLRPCArgs {
	
	/**
	 * @param args the args to set
	 */
	public static void setArgs(String[] args) {
		// Stores the caller's array reference; no copy is made.
		XMLRPCArgs.args = args;
	}

	/**
	 * Public lock object for callers; the accessors here do no locking themselves.
	 */
	public static final Object syncObj = new Object();
	
	private static String methodName;
	private static String[] args;
	
	/**
	 * @param methodName the methodName to set
	 */
	public static void setMethodName(String methodName) {
		XMLRPCArgs.methodName = methodName;
	}
	
	/**
	 * @return the methodName
	 */
	public static String getMethodName() {
		return methodName;
	}

	/**
	 * @return the args
	 */
	public static String[] getArgs() {
		return args;
	}

}

/*
 * Holds the request parameters that the tracker's init sets and that every HTTP post sends.
 */
package com.quatenex.core.analytics;

public class Const {

	public static String LOT_NUMBER;
	public static String CLIENT_VERSION;
	public static String IMEI;
	public static String BU;
	public static String APP_ID;

}

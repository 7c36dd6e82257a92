/*
 * Holds the string keys for the current latitude, longitude and accuracy and for the last latitude
 * and longitude.
 */
package com.galmevex.ping4alerts;

public class MyLocation {
	public static final String CUR_LAT = "CurrentLatitude";
	public static final String CUR_LNG = "CurrentLongitude";
	public static final String CUR_ACY = "CurrentAccuracy";
	public static final String LAST_LAT = "LastLatitude";
	public static final String LAST_LNG = "LastLongitude";
}

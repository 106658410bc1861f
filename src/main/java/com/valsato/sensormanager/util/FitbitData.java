/*
 * Static holders for the Fitbit OAuth 1.0a signpost objects: a consumer built from the two
 * constants, and a provider pointed at Fitbit's request-token, access-token and authorize
 * endpoints. Because they are static, every screen shares one consumer and the token set on it.
 * prefs is never assigned here, so it stays null until some caller sets it.
 */
package com.valsato.sensormanager.util;

import android.content.SharedPreferences;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

/**
 * The OAuth 1.0a consumer and provider shared by the Fitbit screens, and the preferences that keep
 * the access token and the last sync day.
 */
public class FitbitData {
	/**
	 * The app's registration with Fitbit. The real values are not part of these sources.
	 */
	public static final String CONSUMER_KEY = "fitbit-consumer-key";
	public static final String CONSUMER_SECRET = "fitbit-consumer-secret";

	public static SharedPreferences prefs;

	public static CommonsHttpOAuthConsumer mConsumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);

	public static CommonsHttpOAuthProvider mProvider = new CommonsHttpOAuthProvider(
			"https://api.fitbit.com/oauth/request_token",
			"https://api.fitbit.com/oauth/access_token",
			"https://www.fitbit.com/oauth/authorize");
}

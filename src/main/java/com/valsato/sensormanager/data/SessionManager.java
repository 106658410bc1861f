/*
 * Records a sign-in in the private SensorManagerSession preferences file. The constructor opens
 * the file, and createLoginSession writes the logged-in flag, the name and the e-mail in one
 * synchronous commit.
 */
package com.valsato.sensormanager.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the signed-in session in the app's shared preferences.
 */
public class SessionManager {
    private static final String PREF_NAME = "SensorManagerSession";

    private SharedPreferences pref;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void createLoginSession(String name, String email) {
        pref.edit().putBoolean("isLoggedIn", true).putString("name", name).putString("email", email).commit();
    }
}

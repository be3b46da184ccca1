/*
 * Static helpers over one private SharedPreferences file named by SHARED_PREFERENCE_NAME, plus the
 * key constants the app's screens share. Each put writes one typed value, commits it synchronously
 * and logs it. Each get returns a fixed default when the key is absent. A key must be read with
 * the same type it was written with, because SharedPreferences throws ClassCastException when the
 * types differ.
 */
package com.belvemex.gagathingsmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class GThingsSharedPerference {
	
	/**
	 * Holds the firmware version text shown by the About screen; an empty value means the version
	 * is unknown.
	 */
	public static final String PREF_CONNECTED_SMART_THINGS_FW_VER = "PREF_CONNECTED_SMART_THINGS_FW_VER";
	public static final String PREF_GAGA_THINGS_DISCONNECTED_NOTIFY = "PREF_GAGA_THINGS_DISCONNECTED_NOTIFY";
	/**
	 * This key and PREF_FIND_PHONE_SOUND_URI hold sound URIs as strings, written by the ringtone
	 * picker screen.
	 */
	public static final String PREF_GAGA_THINGS_DISCONNECTED_NOTIFY_SOUND_URI = "PREF_GAGA_THINGS_DISCONNECTED_NOTIFY_SOUND_URI";
	public static final String PREF_TAKE_PICTURE = "PREF_TAKE_PICTURE";
	public static final String PREF_FIND_PHONE = "PREF_FIND_PHONE";
	public static final String PREF_FIND_PHONE_SOUND_URI = "PREF_FIND_PHONE_SOUND_URI";
	public static final String SHARED_PREFERENCE_NAME = "GThingsSetting";
			   
    /**
     * commit blocks until the value is written, so a get made right after this call returns the
     * new value.
     */
    public static void putSharedPreference(Context context, String strKey, boolean bValue) {
           SharedPreferences mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
           SharedPreferences.Editor editor = mSharedPreferences.edit();
           editor.putBoolean(strKey, bValue);
           editor.commit();

           Log.i("GThings", "putSharedPreference - " +  strKey + " : " + String.valueOf(bValue));
    }
   
    public static void putSharedPreference(Context context, String strKey, int nValue) {
           SharedPreferences mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
           SharedPreferences.Editor editor = mSharedPreferences.edit();
           editor.putInt(strKey, nValue);
           editor.commit();

           Log.i("GThings", "putSharedPreference - " +  strKey + " : " + String.valueOf(nValue));
    }

    public static void putSharedPreference(Context context, String strKey, String strValue) {
           SharedPreferences mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
           SharedPreferences.Editor editor = mSharedPreferences.edit();
           editor.putString(strKey, strValue);
           editor.commit();

           Log.i("GThings", "putSharedPreference - " +  strKey + " : " + strValue);
    }
    
	public static void putSharedPreference(Context context, String strKey, float floatValue) {
		SharedPreferences mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putFloat(strKey, floatValue);
		editor.commit();

		Log.i("GThings", "putSharedPreference - " +  strKey + " : " + floatValue);
	}
   
    /**
     * A missing key returns false, so a setting that was never changed reads as off.
     */
    public static boolean getBooleanFromSharedPreference(Context context, String strKey) {
           SharedPreferences mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
           boolean bValue = mSharedPreferences.getBoolean(strKey, false);

           Log.i("GThings", "getBooleanFromSharedPreference - " +  strKey + " : " + String.valueOf(bValue));
           return bValue;
    }
   
    /**
     * A missing key returns -1, which callers can tell apart from a stored 0.
     */
    public static int getIntFromSharedPreference(Context context, String strKey) {
           SharedPreferences mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
           int nValue = mSharedPreferences.getInt(strKey, -1);

           Log.i("GThings", "getIntFromSharedPreference - " +  strKey + " : " + String.valueOf(nValue));
           return nValue;
    }

    /**
     * A missing key returns "" rather than null, which is why callers test isEmpty; the About
     * screen, for example, turns "" into "0.0".
     */
    public static String getStringFromSharedPreference(Context context, String strKey) {
           SharedPreferences mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
           String strValue = mSharedPreferences.getString(strKey, "");

           Log.i("GThings", "getStringFromSharedPreference - " +  strKey + " : " + String.valueOf(strValue));
           return strValue;
    }
    
	public static float getFloatFromSharedPreference(Context context, String strKey) {
		SharedPreferences mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		// An unset float reads as 1.0 rather than 0, so a missing key gives a neutral multiplier
		// if used as a scale.
		float floatDefValue = 1.0f;
		float floatValue = mSharedPreferences.getFloat(strKey, floatDefValue);

		Log.i("GThings", "getStringFromSharedPreference - " +  strKey + " : " + floatValue);
		return floatValue;
	 }
}

/*
 * Reads a SharedPreferences value whose stored type is unknown by calling the typed getters in a
 * fixed order. It logs each ClassCastException and returns the first read that succeeds, or null
 * when none does.
 */
package net.ralsatia.android.calldirection.utils;

import android.content.SharedPreferences;

import net.ralsatia.android.calldirection.logging.Logging;

public class Preferences {
	public static final String TAG = "CD2.Utils.Prefs";
	
	public static Object getObject(SharedPreferences prefs, String key) {
		// try each stored type in turn until one matches
		try {
			// String is tried first, so a key that is absent returns the empty-string default
			// instead of falling through; only a present non-String value throws and moves on.
			return prefs.getString(key, "");
		} catch (ClassCastException e) {
			Logging.e(TAG, "Exception when reading pref " + key + "as String", e);
			try {
				return prefs.getBoolean(key, false);
			} catch (ClassCastException e1) {
				Logging.e(TAG, "Exception when reading pref " + key + "as boolean", e1);
				try {
					return prefs.getInt(key, Integer.MIN_VALUE);
				} catch (ClassCastException e2) {
					Logging.e(TAG, "Exception when reading pref " + key + "as int", e2);
					try {
						return prefs.getLong(key, Long.MIN_VALUE);
					} catch (ClassCastException e3) {
						Logging.e(TAG, "Exception when reading pref " + key + "as long", e3);
						try {
							return prefs.getFloat(key, Float.MIN_VALUE);
						} catch (ClassCastException e4) {
							Logging.e(TAG, "Exception when reading pref " + key + "as float", e4);
							return null;
						}
					}
				}
			}
		}
	}
}

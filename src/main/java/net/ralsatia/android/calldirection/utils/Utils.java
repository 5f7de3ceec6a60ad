/*
 * Static helpers for a date difference in milliseconds, stack traces as text, debug logging of all
 * default preferences, and ARGB ints whose top alpha byte is replaced.
 */
package net.ralsatia.android.calldirection.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Map;

public class Utils {
	public static final String TAG = "CallDir.Utils";
	public static long timeInterval(Date first,Date second){
        //calculates interval using Date.getTime() and returns time difference in milliseconds
        long firstMS;
        long secondMS;
        
       	firstMS = first.getTime();
        secondMS = second.getTime();
        
        // Negative when second is earlier than first.
        return (secondMS - firstMS);
    }
	
	public static String stackTraceToString(Throwable e) {
	    StringWriter sw = new StringWriter();
	    e.printStackTrace(new PrintWriter(sw));
	    return sw.toString();
	}
	
	public static void displayPrefs(Context context) {
		for (Map.Entry<String, ?> entry : PreferenceManager.getDefaultSharedPreferences(context).getAll().entrySet()) {
			Log.d(TAG, "Shared Prefs " + entry.getKey() + ": " + entry.getValue().toString());
		}
	}
	
	public static int changeAlpha(int color, int alpha) {
		// clear the alpha bits
		color = (color << 8) >>> 8;
		// Only alpha's low 8 bits survive the shift; changeAlpha(0xFF112233, 0x80) gives
		// 0x80112233.
		return color | (alpha << 24);
	}
	
	public static int enlight(int color, int offset) {
		// keep the low 24 bits, clearing the alpha bits
		color = (color << 8) >>> 8;
		
		// Because + binds tighter than <<, the color term is shifted left by 24 twice and
		// vanishes, so this equals (offset << 24) | color; enlight(0xFF112233, 0x40) gives
		// 0x40112233.
		return ((color << 24) + offset << 24) | color;
	}
}

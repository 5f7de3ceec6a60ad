/*
 * Static text helpers that read a whole stream into a string, reduce a raw phone number to digits
 * and keep it only if it has a nine-digit or 48-prefixed form, and add dashes in groups of three
 * from the right.
 */
package net.ralsatia.android.calldirection.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	public static final String TAG = "CallDir";

	/**
	 * Each line gets a trailing newline, so any non-empty input ends with one and an empty stream
	 * yields an empty string.
	 */
	public static String inputStreamToString(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder builder = new StringBuilder();
		String line;
		
		while ((line = reader.readLine()) != null) {
			Log.d(TAG, "StringUtils.inputStreamToString; line = " + line);
			builder.append(line + "\n");
		}		
		
		reader.close();
		return builder.toString();
	}
	
	public static String formatPhoneNumber(final String number) {
		String res;
		String original = number;
		
		Log.d(TAG, "StringUtils.formatPhoneNumber; number before replacement: " + original);
		
		if (original == null) {
			Log.d(TAG, "StringUtils.formatPhoneNumber; number is null, returning null");
			return null;
		}
		
		// The #dd# removal must run before non-digits are stripped, or its two digits would
		// survive; "#12#123456789" becomes "123456789".
		original = original.replaceAll("#\\d{2}#", "");
		original = original.replaceAll("[^0-9]", "");
		Log.d(TAG, "StringUtils.formatPhoneNumber; number after replacement: " + original);
		
		// With + already stripped, this accepts 9 digits, 48 plus 9, or 0048 plus 9; "+48
		// 123-456-789" becomes "48123456789" and matches.
		final Pattern phoneNumberPattern = Pattern.compile("^((\\+|00)?48)?\\d{9}$");
		final Matcher matcher = phoneNumberPattern.matcher(original);
		
		if (matcher.find())	{
			res = original;
			Log.d(TAG, "StringUtils.formatPhoneNumber; number matches, returning " + res);
		} else {
			res = null;
			Log.d(TAG, "StringUtils.formatPhoneNumber; number does not match, returning null");
		}
		
		return res;
	}
	
	/**
	 * This is for dashes in phone number.
	 */
	public static String formatDashes(String number) {
		char[] digits = number.toCharArray();
		ArrayList<Character> list = new ArrayList<Character>();
		char[] ret;
		
		for (int i = 0; i < digits.length; i++) {
			list.add(Character.valueOf(digits[i]));
		}
		
		int size = list.size();
		int dashesCount = 0;
		
		// Adds at most three dashes, none at index 0, and each goes before all earlier dashes so
		// indexes still count original characters; "123456789" inserts at 6 then 3, giving
		// "123-456-789", and "12345" gives "12-345".
		while (size > 0 && dashesCount < 3) {
			size -= 3;
			if (size > 0) {
				list.add(size, Character.valueOf('-'));
				dashesCount++;
			}
		}
		
		Object[] chars = list.toArray();
		ret = new char[chars.length];
		
		for (int i = 0; i < chars.length; i++) {
			ret[i] = (Character) chars[i];
		}
		
		return new String(ret);
	}
}

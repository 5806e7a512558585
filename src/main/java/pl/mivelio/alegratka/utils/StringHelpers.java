/*
 * String utilities: UTF-8 bytes, an e-mail format check, and reduction of text to a lowercase
 * ASCII slug.
 */
package pl.mivelio.alegratka.utils;

import android.util.Patterns;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang3.StringUtils;

public class StringHelpers {

	public static byte[] convertEncoding(String text) {
		byte[] result = null;
		try {
			result = text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public final static boolean isValidEmail(CharSequence target) {
		// The whole sequence must match Android's EMAIL_ADDRESS pattern.
		if (target == null)
			return false;
		else
			return Patterns.EMAIL_ADDRESS.matcher(target)
					.matches();
	}
	
	public static String convertToGFKStyle(String inputFull) {
		// Input must not be null. Polish letters are mapped after lowercasing and stripAccents
		// drops other marks, so "Zażółć gęś!" becomes "zazolc_ges".
		String input = StringUtils.stripAccents(inputFull.toLowerCase().replaceAll("\u0105", "a")
				 .replaceAll("\u0119", "e") // ę
				 .replaceAll("\u0107", "c") // ć
				 .replaceAll("\u0142", "l") 
				 .replaceAll("\u0144", "n")
				 .replaceAll("\u00f3", "o")
				 .replaceAll("\u015b", "s")
				 .replaceAll("\u017c", "z")
				 .replaceAll("\u017a", "z"));
		
		// keep only digits and lowercase letters, at most 50 characters
		String output = "";
		for(int i=0;i<input.length() && i<50;i++) {
			// Only 0-9 and a-z survive, and anything else, underscore included, becomes '_'. The
			// 50-character limit applies before runs collapse, and a leading '_' is kept.
			if(input.charAt(i)<48 || input.charAt(i)>122 || (input.charAt(i)>57 && input.charAt(i)<97)) {
				output+="_";
			} else {
				output+=input.charAt(i);
			}
		}
		output = output.replaceAll("_+","_");
		output = output.replaceAll("_$", "");
		return output;
	}
	
	public static String removeSpecialSigns(String str) {
		str = convertToGFKStyle(str);
		// Drops every underscore, so "zazolc_ges" becomes "zazolcges".
		str = str.replaceAll("_+", "");
	    return str;
	}
}

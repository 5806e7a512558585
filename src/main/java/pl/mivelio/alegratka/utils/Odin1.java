/*
 * Hashes the device's Android ID with SHA-1 and returns it as lowercase hex, or null when the ID
 * is missing or hashing throws.
 */
package pl.mivelio.alegratka.utils;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;

/**
 * ODIN-1 device id: SHA-1 of the Android ID, in hex
 */
public class Odin1 {

	public static String getHash(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId == null) {
			return null;
		}
		try {
			StringBuilder hash = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(androidId.getBytes("ISO-8859-1"))) {
				// %02x prints each byte as two hex digits, negative bytes as unsigned (-1 becomes
				// ff), so the 20-byte digest gives 40 characters.
				hash.append(String.format("%02x", b));
			}
			return hash.toString();
		} catch (Exception e) {
			return null;
		}
	}
}

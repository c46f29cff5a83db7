/*
 * Hashing helper used for ADM device tokens.
 */
package com.obvotra.components.license;

import java.security.MessageDigest;

import com.obvotra.components.utils.Utils;

public class Security {

	/**
	 * SHA-1 of the UTF-8 bytes as lower-case hex; "" if the digest fails.
	 */
	public static String sha1Hash(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			// "%02x" prints a negative byte as two unsigned hex digits, e.g. -1 as "ff", so 20
			// digest bytes always give 40 characters.
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8")))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			Utils.log_printStackTrace(e);
			return "";
		}
	}
}

/* Stand-in for the webhandle framework. */
package com.emergentideas.utils;

import java.security.SecureRandom;

public class CryptoUtils {

	protected static final String CHARACTERS = "abcdefghjkmnpqrstuvwxyz23456789";
	protected static final SecureRandom random = new SecureRandom();

	/** A random password of the given length. */
	public static String genNewPassword(int length) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < length; i++) {
			sb.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
		}
		return sb.toString();
	}
}

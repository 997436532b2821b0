/* Stand-in for the host platform's short id generator. */
package kd.bos.dataentity.utils;

import java.security.SecureRandom;

public class Uuid8 {
	private static final char[] CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A random id of 12 base-62 characters. */
	public static String generateShortUuid() {
		char[] id = new char[12];
		for (int i = 0; i < id.length; i++) {
			id[i] = CHARS[RANDOM.nextInt(CHARS.length)];
		}
		return new String(id);
	}
}

/*
 * Turns a string into the SHA-256 digest of its UTF-8 bytes, written as 64 lowercase hex
 * characters.
 */
package kd.bos.kingscript.openapi.development.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文本的SHA-256摘要（小写十六进制）
 */
public class SHA256Hasher {

	public static String hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Each byte gives two hex digits, high nibble first; masking with 0xF drops sign
				// bits, so byte -1 yields "ff".
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this checked exception is wrapped
			// rather than declared.
			throw new IllegalStateException(e);
		}
	}
}

/* Stand-in for the script SDK's text encryption: AES with a named key from setting "kingscript.crypto.key.<name>" (a default when unset), Base64 text. */
package kd.sdk.kingscript.lib.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String encrypt(String keyName, String text) {
		byte[] secret = secret(keyName);
		return Base64.getEncoder().encodeToString(encrypt(secret, text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decrypt(String keyName, String cipherText) {
		return new String(decrypt(secret(keyName), Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
	}

	private static byte[] secret(String keyName) {
		return System.getProperty("kingscript.crypto.key." + keyName, "kingscript-" + keyName + "-key").getBytes(StandardCharsets.UTF_8);
	}

	/** AES/CBC with a random IV written before the cipher bytes; the key is the first 16 bytes of SHA-256 of the secret. */
	public static byte[] encrypt(byte[] secret, byte[] plain) {
		try {
			byte[] iv = new byte[16];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key(secret), new IvParameterSpec(iv));
			byte[] body = cipher.doFinal(plain);
			byte[] out = Arrays.copyOf(iv, iv.length + body.length);
			System.arraycopy(body, 0, out, iv.length, body.length);
			return out;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] decrypt(byte[] secret, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key(secret), new IvParameterSpec(data, 0, 16));
			return cipher.doFinal(data, 16, data.length - 16);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("decrypt failed", e);
		}
	}

	private static SecretKeySpec key(byte[] secret) throws GeneralSecurityException {
		return new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secret), 16), "AES");
	}
}

/* Stand-in for the script SDK's metadata file encryption: AES with the key from setting "kingscript.meta.crypto.key" (a default when unset). */
package kd.sdk.kingscript.lib.crypto.meta;

import java.nio.charset.StandardCharsets;

import kd.sdk.kingscript.lib.crypto.CryptoUtil;

public class MetaCryptoUtil {

	public static byte[] encrypt(byte[] plain) {
		return CryptoUtil.encrypt(secret(), plain);
	}

	public static byte[] decrypt(byte[] data) {
		return CryptoUtil.decrypt(secret(), data);
	}

	private static byte[] secret() {
		return System.getProperty("kingscript.meta.crypto.key", "kingscript-meta-key").getBytes(StandardCharsets.UTF_8);
	}
}

/* Stand-in for the host platform's URL session signer: appends the current session id, AES-encrypted, to a URL. */
package kd.bos.session;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.bos.context.RequestContext;
import kd.sdk.kingscript.lib.crypto.CryptoUtil;

public class EncreptSessionUtils {

	/** The URL with "kdsession=<encrypted session id>" added; a blank URL or no session leaves it as it is. */
	public static String encryptSession(String url) {
		RequestContext ctx = RequestContext.get();
		if (url == null || url.isEmpty() || ctx == null || ctx.getGlobalSessionId() == null) {
			return url;
		}
		String token = URLEncoder.encode(CryptoUtil.encrypt("session", ctx.getGlobalSessionId()), StandardCharsets.UTF_8);
		return url + (url.contains("?") ? "&" : "?") + "kdsession=" + token;
	}
}

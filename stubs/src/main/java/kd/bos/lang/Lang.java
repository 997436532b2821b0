/* Stand-in for the host platform's language enum: the user's language, from the bound request context. */
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
	zh_CN, zh_TW, en_US;

	/** The language named by the setting "host.lang" (default zh_CN). */
	public static Lang defaultLang() {
		return valueOf(System.getProperty("host.lang", "zh_CN"));
	}

	/** The language of the bound request context, else the default one. */
	public static Lang get() {
		RequestContext ctx = RequestContext.get();
		return ctx != null && ctx.getLang() != null ? ctx.getLang() : defaultLang();
	}
}

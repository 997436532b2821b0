/* Stand-in for the host platform's multi-language text: values by locale id, read in the current language. */
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> {
	public LocaleString() {
	}

	public LocaleString(String value) {
		setLocaleValue(value);
	}

	private static String lang() {
		Lang lang = Lang.get();
		return lang == null ? "zh_CN" : lang.toString();
	}

	public String getLocaleValue() {
		String v = get(lang());
		if (v == null && !isEmpty()) {
			v = values().iterator().next();
		}
		return v;
	}

	public void setLocaleValue(String value) {
		put(lang(), value);
	}

	@Override
	public String toString() {
		String v = getLocaleValue();
		return v == null ? "" : v;
	}
}

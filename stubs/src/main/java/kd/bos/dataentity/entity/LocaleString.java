// Stand-in for the platform's multi-language text: a map from language code (e.g. zh_CN) to text.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

	private static final long serialVersionUID = 1L;

	public LocaleString() {
	}

	/** The text for the current language. */
	public LocaleString(String value) {
		put(Lang.get().toString(), value);
	}

	public static LocaleString fromMap(Map<String, String> map) {
		if (map == null) {
			return null;
		}
		LocaleString result = new LocaleString();
		for (Map.Entry<?, ?> e : ((Map<?, ?>) map).entrySet()) {
			result.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
		}
		return result;
	}

	/** The text of the current language, else zh_CN, else the first one present; null when there is none. */
	@Override
	public String getLocaleValue() {
		String value = get(Lang.get().toString());
		if (value == null) {
			value = get("zh_CN");
		}
		if (value == null) {
			for (String v : values()) {
				if (v != null) {
					return v;
				}
			}
		}
		return value;
	}

	@Override
	public String toString() {
		String value = getLocaleValue();
		return value == null ? "" : value;
	}
}

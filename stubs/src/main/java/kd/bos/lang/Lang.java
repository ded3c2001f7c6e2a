// Stand-in for the platform's language enum: language codes; the current language is always zh_CN here.
package kd.bos.lang;

public enum Lang {
	zh_CN, en_US, zh_TW;

	public static Lang get() {
		return zh_CN;
	}
}

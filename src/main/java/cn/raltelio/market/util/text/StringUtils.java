/*
 * String helpers for testing emptiness and for extracting text between two markers.
 */
package cn.raltelio.market.util.text;

public class StringUtils {
	
	private static String regexPrefix = ".*([";
	private static String regexSuffix = "])";
	private static String regexAny = ".*";
	
	/**
	 * A null open starts at index 0 and a null close runs to the end; a missing marker returns
	 * null, and close is searched only after open, so "a[b]c" with "[" and "]" yields "b".
	 */
	public static String substringBetween(String str, String open, String close) {
		int strLen = str.length();
		int start = 0;
		if (!(open == null)) {
			start = str.indexOf(open);
			if (!(start != -1)) {
				return null;
			}
			start += open.length();
		}
		int end = strLen;
		if (!(close == null)) {
			end = str.indexOf(close, start);
			if (!(end != -1)) {
				return null;
			}
		}
		return str.substring(start, end);
	}
	
	public static boolean isEmpty(String str) {
		if (str == null || str.length() <= 0) {
			return true;
		}
		return false;
	}

}

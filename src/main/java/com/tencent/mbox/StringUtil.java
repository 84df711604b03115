package com.tencent.mbox;

import java.util.Vector;

public final class StringUtil {

	// 按分隔符拆分字符串, 空段不计 ("" 得到空数组)
	public static String[] splitByChar(String s, char separator) {
		Vector parts = new Vector();
		int start = 0;
		while (start <= s.length()) {
			int end = s.indexOf(separator, start);
			if (end < 0) {
				end = s.length();
			}
			if (end > start) {
				parts.addElement(s.substring(start, end));
			}
			start = end + 1;
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}

package com.tencent.mbox;

import java.io.ByteArrayOutputStream;

// Base64 解码 (页面中的图片); 字母表以外的字符 (换行等) 被跳过, '=' 结束数据
public final class Base64Decoder {

	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public static byte[] decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() * 3 / 4);
		int bits = 0;
		int count = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '=') {
				break;
			}
			int v = ALPHABET.indexOf(c);
			if (v < 0) {
				continue;
			}
			bits = (bits << 6) | v;
			count += 6;
			if (count >= 8) {
				count -= 8;
				out.write((bits >> count) & 0xff);
			}
		}
		return out.toByteArray();
	}
}

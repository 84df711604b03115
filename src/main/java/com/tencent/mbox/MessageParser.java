package com.tencent.mbox;

import java.util.Vector;

// 服务器应答 (UTF-8 文本) 的解析器:
// 每行一个条目 ('\n' 分行, 行尾的 '\r' 去掉, 空行忽略);
// 一行 = 类型名, 然后是若干字段, 每个字段前有一个 TAB: type<TAB>key=value<TAB>key=value
// 字段在第一个 '=' 处分为键和值; 键和值中用反斜杠转义: \\ = 反斜杠, \t = TAB, \n = 换行, \r = 回车,
// 其他被转义的字符代表其本身. 没有 '=' 的字段值为空串. 解析从不抛出异常.
public final class MessageParser {

	private Vector entries = new Vector();

	public final void parse(String text) {
		entries.removeAllElements();
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			int last = end;
			if (last > start && text.charAt(last - 1) == '\r') {
				last--;
			}
			if (last > start) {
				parseLine(text.substring(start, last));
			}
			start = end + 1;
		}
	}

	private void parseLine(String line) {
		ResponseEntry entry = null;
		StringBuffer buffer = new StringBuffer();
		String key = null;
		int fieldStart = 0;
		for (int i = 0; i <= line.length(); i++) {
			char c = i < line.length() ? line.charAt(i) : '\t';
			if (c == '\\') {
				// 行末单独的反斜杠被丢弃
				if (i + 1 < line.length()) {
					c = line.charAt(++i);
					buffer.append(c == 't' ? '\t' : c == 'n' ? '\n' : c == 'r' ? '\r' : c);
				}
			} else if (c == '\t') {
				// 一段结束: 第一段是类型名, 其余是字段 (空段跳过)
				if (entry == null) {
					entry = new ResponseEntry(buffer.toString());
				} else if (i > fieldStart) {
					if (key == null) {
						entry.fields.addElement(new KeyValuePair(buffer.toString(), ""));
					} else {
						entry.fields.addElement(new KeyValuePair(key, buffer.toString()));
					}
				}
				buffer.setLength(0);
				key = null;
				fieldStart = i + 1;
			} else if (c == '=' && key == null && entry != null) {
				key = buffer.toString();
				buffer.setLength(0);
			} else {
				buffer.append(c);
			}
		}
		entries.addElement(entry);
	}

	public final int size() {
		return entries.size();
	}

	public final ResponseEntry getEntry(int index) {
		return (ResponseEntry) entries.elementAt(index);
	}
}

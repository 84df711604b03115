package com.tencent.mbox;

import java.util.Vector;

// 应答中的一个条目: 类型名 (Commands.names 之一) 和字段 (KeyValuePair)
public final class ResponseEntry {

	public String type;
	public Vector fields = new Vector();

	public ResponseEntry(String type) {
		this.type = type;
	}
}

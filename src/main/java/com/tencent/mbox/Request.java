package com.tencent.mbox;

import java.util.Hashtable;

// 发送给服务器的请求，与服务器之间的请求都将按照此格式
//帧头 (1 字节)
//数据包总长度 (4 字节)
//类型(2字节)(必为100)
//(4 字节)(为4)
//Max Count (4 字节)
//Page Index(4 字节)
//Page Size (4 字节)
//地址 (2字节长度+地址字符串, 最多32字节)
//UUID (2字节长度+UUID串)
//(4 字节)(为0)
//Request Type  (2 Bytes)
//Parameters Count (2 Bytes)
//Parameter Name Length  (1 Byte)
//Parameter Name  (n Bytes)
//Parameter Value Length (2 字节)
//Parameter Value  (n 字节)
//帧尾 (1 字节)

public final class Request {
	// 请求类型
	public short type = 1;
	// 向服务器传递的参数
	public Hashtable parameters = null;
	// 用户指定的URL
	public String url = "";
	public boolean enabled;
	public String action;
	public String[] params;

	// 设置参数列表
	public final void setParams(String string) {
		// 新建或覆盖参数列表
		this.params = StringUtil.splitByChar(string, '&');
	}
}

package com.tencent.mbox;

// 请求结果的接收者 (RequestManager 的工作线程回调)
public interface RequestHandler {

	// 服务器返回了应答, 应答字节见 data.getResponseBytes()
	public void handleResponse(Config data);

	// 联网失败, 原因见 data.getErrorMessage()
	public void handleFailure(Config data);
}

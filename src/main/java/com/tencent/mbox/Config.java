package com.tencent.mbox;

// 一次 HTTP 请求: 地址, 请求体, 方法, 以及应答或失败原因 (由 RequestManager 填写)
public final class Config {

	// 游戏中心服务器地址: 启动时为 JAD 属性 MBox-Server (MBoxClient 设置),
	// 已保存的设置 _server 覆盖它 (AppController.loadSettings)
	public static String serverHost;
	// 服务器下发的设置 _server (ServerMessageHandler), 非空时优先
	public static String serverUrl;

	// 请求地址的前缀: RequestDispatcher 拼接页面路径时取值 (String.valueOf),
	// 得到的是拼接那一刻生效的服务器地址
	public static final Object urlDefault = new Object() {
		public String toString() {
			return serverUrl != null && serverUrl.length() > 0 ? serverUrl : serverHost;
		}
	};

	final String url;
	final byte[] body;
	final RequestHandler handler;
	String method = "POST";
	// 0: 普通请求 (本 SDK 只发这一种); 1 类请求只由高优先级的工作线程执行 (TaskWorker)
	private int kind;
	// 入队时 RequestManager 的轮次; RequestManager.resume() 之后旧轮次的请求作废
	int round;
	byte[] response;
	String error;

	public Config(String url, byte[] body, RequestHandler handler) {
		this.url = url;
		this.body = body;
		this.handler = handler;
	}

	public final void setMethod(String method) {
		this.method = method;
	}

	public final int getKind() {
		return kind;
	}

	public final byte[] getResponseBytes() {
		return response;
	}

	public final String getErrorMessage() {
		return error;
	}
}

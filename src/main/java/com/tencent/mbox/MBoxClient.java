package com.tencent.mbox;

import com.tencent.mbox.cp.InfoListener;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

// 游戏调用平台 (游戏中心, 排行, 上传成绩, Q点支付) 的入口
public final class MBoxClient {

	private AppController controller;

	public MBoxClient(MIDlet midlet, Display display, Displayable game, InfoListener listener, int width, int height,
			int leftSoftKey, int rightSoftKey, int pageSize, int pageIndex, String address) {
		// 游戏中心服务器地址来自 JAD; 已保存的设置 _server 在 AppController 中覆盖它
		Config.serverHost = midlet.getAppProperty("MBox-Server");
		controller = new AppController(midlet, display, game, listener, width, height, leftSoftKey, rightSoftKey,
				pageSize, pageIndex, 0, address, false);
	}

	// 打开平台页面 (如 openPage(1, 10) 游戏中心首页)
	public final void openPage(int i, int j) {
		controller.handleCommand(i, j);
	}

	// 在后台请求数据 (如 requestData(2005) 排行)
	public final void requestData(int i) {
		controller.updateView(i);
	}

	// 上传成绩
	public final void uploadScore(int score, String oppUin, int oppScore, int winner, String dataKey, String dataValue,
			String extInfo) {
		controller.submitRequest(score, oppUin, oppScore, winner, dataKey, dataValue, extInfo);
	}

	// Q点支付
	public final void pay(int opera, int amount, String goodsId, String goodsName, String extInfo) {
		controller.connect(opera, amount, goodsId, goodsName, extInfo);
	}
}

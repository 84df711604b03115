import com.tencent.mbox.MBoxClient;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Gateway extends MIDlet {
	static Gateway instance;
	public static MBoxClient mboxClient;
	static Display display;
	public static String appDescription;
	public static String gameCenterUrl;
	MainCanvas canvas;

	public Gateway() {
		instance = this;
            SmsSender.initSms();
		this.canvas = new MainCanvas(); //创建应用的画布
		display = Display.getDisplay(this); //获取应用的Display
		display.setCurrent(this.canvas); //把画布传给应用
		try {
			String description = instance.getAppProperty("MIDlet-Description"); //获取应用描述符
			description = description.substring(description.indexOf(",") + 1, description.length()); //获取描述符中第一个","之后的部分
			appDescription = description;
		} catch (Exception e) {
			e.printStackTrace();
		}
			gameCenterUrl = instance.getAppProperty("GameCenterUrl"); //获取应用中GameCenterUrl定义
        mboxClient = new MBoxClient(this, display, this.canvas, this.canvas, MainCanvas.screenWidth, MainCanvas.screenHeight,  -6, -7, MainCanvas.blockSize, MainCanvas.blockSizeAlt, "");
	}

	protected void startApp() {}

	protected void pauseApp() {
		this.canvas.hideNotify();
	}

	protected void destroyApp( boolean unconditional) {}

	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public void openUrl(String url) {
		MainCanvas.sleepWhenIdle = false;
		try {
			platformRequest(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

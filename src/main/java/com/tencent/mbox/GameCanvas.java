package com.tencent.mbox;

import com.tencent.mbox.cp.InfoListener;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

// 平台界面: 在游戏之上显示服务器的页面, 用完交还给游戏
public abstract class GameCanvas extends Canvas implements Runnable
{

    public GameCanvas(AppController host)
    {
        this.host = host;
        setFullScreenMode(true);
    }

    // 界面线程: 重画, 计算联网超时与进度, 驱动输入法
    public final void run()
    {
        Thread self = Thread.currentThread();
        while(started && thread == self)
        {
            long start = System.currentTimeMillis();
            loader.tick();
            tick();
            repaint();
            serviceRepaints();
            long wait = 50L - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(wait > 10L ? wait : 10L);
            }
            catch(InterruptedException e) { }
        }
    }

    protected abstract void tick();

    // 清除上次显示的页面
    public abstract void deactivate();

    // 切换到某个视图 (0 页面, 1 加载, 2 登录, 其它为消息)
    public abstract void setView(int view);

    // 在该视图中显示消息
    public abstract void setView(int view, String message);

    public final void changeState(int view)
    {
        active = true;
        setView(view, null);
        setView(view);
    }

    // 交还给游戏
    public final void refresh()
    {
        if(host.displayable != null)
            host.display.setCurrent(host.displayable);
        started = false;
        loader.disconnect();
        AppController.screenSwitching = false;
    }

    // 界面正在显示时交还给游戏
    public final void resume()
    {
        if(AppController.screenSwitching)
            refresh();
    }

    public final void setListener(InfoListener listener)
    {
        loader.listener = listener;
    }

    public static Vector loadedImages = new Vector();
    public static int canvasWidth;
    public boolean active;
    public boolean started;
    public Thread thread;
    public int screenState;
    public ServerMessageHandler loader;
    protected AppController host;
}

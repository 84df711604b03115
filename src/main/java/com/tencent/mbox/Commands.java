package com.tencent.mbox;

import javax.microedition.lcdui.Graphics;

// 页面控件的基类 (文字、按钮、图片、输入框)
public abstract class Commands
{

    public Commands(byte kind, int posX, int posY, boolean hasBorder, int linkId)
    {
        this.kind = kind;
        this.posX = posX;
        this.posY = posY;
        this.hasBorder = hasBorder;
        this.linkId = linkId;
    }

    public abstract void paint(Graphics g);

    // 服务器应答的条目类型, 下标即 ServerMessageHandler.handleResponses 的分支
    public static final String[] names = {
        "text", "input", "button", "setting", "br", "img", "none", "result", "tip", "pixel", 
        "go", "user"
    };
    // 普通文字颜色
    public static int normalColor = 0x202020;
    // 焦点颜色
    public static int focusColor = 0xc04000;
    // 链接、边框颜色
    public static int borderColor = 0x1060c0;
    // 页面滚动后的纵向偏移
    public static int topOffset;
    // 条目类型 (names 的下标)
    public byte kind;
    // 在页面中的位置
    public int posX;
    public int posY;
    // 实际绘制的位置
    public int drawX;
    public int drawY;
    public int width;
    public int height;
    // 控件编号, 与 GameScreen.focusedLink 相同时为焦点
    public int linkId;
    // 是否可选中 (链接)
    public boolean hasBorder;
    // 所在行 (GameScreen.frameData 的下标)
    public int frameIndex;
}

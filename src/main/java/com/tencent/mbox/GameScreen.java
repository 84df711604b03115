package com.tencent.mbox;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 平台界面: 加载视图、页面视图 (文字、链接、按钮、图片、输入框)、登录视图、消息视图
public final class GameScreen extends GameCanvas
{

    public GameScreen(AppController appcontroller)
    {
        super(appcontroller);
        loader = new ServerMessageHandler(appcontroller);
        canvasWidth = appcontroller.screenWidth;
        if(placeholderImage == null)
        {
            placeholderImage = Image.createImage(16, 16);
            Graphics g = placeholderImage.getGraphics();
            g.setColor(0xc0c0c0);
            g.fillRect(0, 0, 16, 16);
            g.setColor(0x808080);
            g.drawRect(0, 0, 15, 15);
        }
        message = CONNECTING;
        screenState = 1;
        hideLoading();
    }

    // 请求该命令的页面 (10 为游戏中心首页 index.m)
    public final void applyCode(int i)
    {
        showMessage(CONNECTING);
        loader.request(i);
    }

    // 加载视图中显示的文字
    public final void showMessage(String s)
    {
        message = s;
    }

    // 开始由应答建立新页面
    public final void hideLoading()
    {
        itemList = new Vector();
        links = new Vector();
        inputs = new Vector();
        frameData = new FrameData();
        frameData.add(0);
        rowTop = 0;
        rowHeight = 0;
        pixelCount = 0;
        pixelLimit = canvasWidth - MARGIN * 2;
        focusType = 0;
        scrollY = 0;
    }

    // 页面建立完毕: 结束最后一行, 焦点在第一个可选控件
    public final void showLoading()
    {
        if(pixelCount > 0 || rowHeight > 0)
            completeProgress();
        focusType = links.size() > 0 ? 1 : 0;
        scrollY = 0;
    }

    // 图片 (img)
    public final void setInfo(Hashtable hashtable)
    {
        int i = 0;
        if(ServerMessageHandler.getString(hashtable, "value").length() > 0)
            i = loadedImages.size();
        Image image = i > 0 ? (Image)loadedImages.elementAt(i - 1) : placeholderImage;
        boolean flag = ServerMessageHandler.getString(hashtable, "href").length() > 0;
        int j = flag ? addLink(hashtable) : -1;
        ImageCell imagecell = new ImageCell(place(image.getWidth()), rowTop, flag, j);
        imagecell.setCell(i, ServerMessageHandler.getInt(hashtable, "align", 1), 2);
        imagecell.width = image.getWidth();
        imagecell.height = image.getHeight();
        add(imagecell);
        pixelCount += GAP;
    }

    // 文字, 有 href 时为链接 (text)
    public final void addScore(Hashtable hashtable)
    {
        boolean flag = ServerMessageHandler.getString(hashtable, "href").length() > 0;
        int i = flag ? addLink(hashtable) : -1;
        addText(ServerMessageHandler.getString(hashtable, "text"), ServerMessageHandler.getInt(hashtable, "color", 0xff000000), flag, i);
    }

    // 输入框 (input)
    public final void addNotice(Hashtable hashtable)
    {
        addInput(ServerMessageHandler.getString(hashtable, "name"), ServerMessageHandler.getString(hashtable, "label"), ServerMessageHandler.getInt(hashtable, "mode", 0), ServerMessageHandler.getInt(hashtable, "max", 16), ServerMessageHandler.getString(hashtable, "value"));
    }

    // 按钮 (button)
    public final void addTopic(Hashtable hashtable)
    {
        String s = ServerMessageHandler.getString(hashtable, "text");
        int i = font.stringWidth(s) + 8;
        int j = addLink(hashtable);
        LabelBox labelbox = new LabelBox(place(i), rowTop, j);
        labelbox.setLabel(ServerMessageHandler.getString(hashtable, "href"), s, 0);
        labelbox.width = i;
        labelbox.height = font.getHeight() + 2;
        add(labelbox);
        pixelCount += GAP;
    }

    // 提示文字, 另起一行 (tip)
    public final void addTip(Hashtable hashtable)
    {
        if(pixelCount > 0 || rowHeight > 0)
            completeProgress();
        addText(ServerMessageHandler.getString(hashtable, "text"), TIP_COLOR, false, -1);
    }

    // 结束当前行 (br), 空行为一行文字高
    public final void completeProgress()
    {
        int i = rowHeight;
        if(i == 0)
            i = font.getHeight();
        rowTop += i + ROW_GAP;
        frameData.add(rowTop);
        rowHeight = 0;
        pixelCount = 0;
    }

    // "name=value&name2=value2" -> 表单项
    public final FormField[] parseFields(String s)
    {
        String as[] = StringUtil.splitByChar(s, '&');
        FormField aformfield[] = new FormField[as.length];
        for(int i = 0; i < as.length; i++)
        {
            int j = as[i].indexOf('=');
            if(j < 0)
                aformfield[i] = new FormField(as[i], "");
            else
                aformfield[i] = new FormField(as[i].substring(0, j), as[i].substring(j + 1));
        }

        return aformfield;
    }

    // 应答处理完毕: 带回了设置 (如登录的 _uid, _sid) 时存入记录
    public final void setData(Hashtable ahashtable[])
    {
        if(ahashtable == null)
            return;
        for(int i = 0; i < ahashtable.length; i++)
            if(Commands.names[3].equals(ServerMessageHandler.getString(ahashtable[i], "type")))
            {
                saveSettings();
                return;
            }

    }

    // 与 AppController.loadSettings 读取的格式相同: s16 个数; 每项 u8 键长 + 键, s16 值长 + 值 (UTF-8)
    private void saveSettings()
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            Hashtable hashtable = host.settings;
            dataoutputstream.writeShort(hashtable.size());
            for(Enumeration enumeration = hashtable.keys(); enumeration.hasMoreElements();)
            {
                Object obj = enumeration.nextElement();
                byte abyte0[] = obj.toString().getBytes("UTF-8");
                byte abyte1[] = hashtable.get(obj).toString().getBytes("UTF-8");
                dataoutputstream.writeByte(abyte0.length);
                dataoutputstream.write(abyte0);
                dataoutputstream.writeShort(abyte1.length);
                dataoutputstream.write(abyte1);
            }

            dataoutputstream.flush();
            host.saveRecord(bytearrayoutputstream.toByteArray());
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }

    public final void deactivate()
    {
        active = false;
        viewMessage = null;
        hideLoading();
    }

    public final void setView(int i)
    {
        screenState = i;
        if(i == 2)
            buildLogin();
    }

    public final void setView(int i, String s)
    {
        screenState = i;
        viewMessage = s;
    }

    // 登录页: QQ号码、密码和提交 login.m
    private void buildLogin()
    {
        hideLoading();
        addInput("qq", "QQ\u53F7\u7801", 1, 12, "");
        completeProgress();
        addInput("pwd", "\u5BC6\u7801", 2, 16, "");
        completeProgress();
        Hashtable hashtable = new Hashtable();
        hashtable.put("text", "\u767B\u5F55");
        hashtable.put("href", "login.m");
        addTopic(hashtable);
        showLoading();
    }

    protected final void tick()
    {
        InputField inputfield = focusedInput();
        if(inputfield != null)
            inputfield.im.tick();
        synchronized(this)
        {
            // 加载完毕且有页面时显示页面
            if(screenState == 1 && loader.state != 1 && viewMessage == null && itemList.size() > 0)
                screenState = 0;
        }
    }

    protected final void keyPressed(int i)
    {
        if(i == host.itemHeight)
        {
            refresh();
            return;
        }
        if(loader.state == 1 || screenState != 0 && screenState != 2)
            return;
        int j = 0;
        try
        {
            j = getGameAction(i);
        }
        catch(Exception exception) { }
        InputField inputfield = focusedInput();
        if(inputfield != null && inputfield.im.handleKey(i, j))
            return;
        if(j == UP)
            moveFocus(-1);
        else
        if(j == DOWN)
            moveFocus(1);
        else
        if(i == host.itemWidth || j == FIRE)
            activate();
    }

    // 发送焦点所在链接或按钮的请求, 附带页面上各输入框的内容
    private void activate()
    {
        if(focusType <= 0 || focusType > links.size() || !(links.elementAt(focusType - 1) instanceof Hashtable))
            return;
        Hashtable hashtable = (Hashtable)links.elementAt(focusType - 1);
        Request request = new Request();
        request.enabled = true;
        request.url = ServerMessageHandler.getString(hashtable, "href");
        request.setParams(ServerMessageHandler.getString(hashtable, "cache"));
        FormField aformfield[] = parseFields(ServerMessageHandler.getString(hashtable, "addField"));
        Vector vector = inputs;
        FormField aformfield1[] = new FormField[aformfield.length + vector.size()];
        System.arraycopy(aformfield, 0, aformfield1, 0, aformfield.length);
        for(int i = 0; i < vector.size(); i++)
        {
            InputField inputfield = (InputField)vector.elementAt(i);
            aformfield1[aformfield.length + i] = new FormField(inputfield.name, inputfield.im.getText());
        }

        synchronized(this)
        {
            showMessage(CONNECTING);
            changeState(1);
            loader.send(request, aformfield1);
        }
    }

    private void moveFocus(int i)
    {
        int j = viewHeight();
        int k = font.getHeight() * 2;
        int l = focusType + i;
        if(l >= 1 && l <= links.size())
        {
            int top = elementTop(l);
            int bottom = elementBottom(l) + ROW_GAP;
            if(i > 0 ? top < scrollY + j + k : bottom > scrollY - k)
            {
                focusType = l;
                if(top < scrollY)
                    scrollY = top;
                else
                if(bottom > scrollY + j)
                    scrollY = Math.min(top, bottom - j);
                return;
            }
        }
        scrollY += i * k;
        int i1 = (rowTop + rowHeight) - j;
        if(scrollY > i1)
            scrollY = i1;
        if(scrollY < 0)
            scrollY = 0;
    }

    private int elementTop(int i)
    {
        int j = 0x7fffffff;
        Vector vector = itemList;
        for(int k = 0; k < vector.size(); k++)
        {
            Commands commands = (Commands)vector.elementAt(k);
            if(commands.type == i && commands.posY < j)
                j = commands.posY;
        }

        return j;
    }

    private int elementBottom(int i)
    {
        int j = 0;
        Vector vector = itemList;
        for(int k = 0; k < vector.size(); k++)
        {
            Commands commands = (Commands)vector.elementAt(k);
            if(commands.type == i && commands.posY + commands.height > j)
                j = commands.posY + commands.height;
        }

        return j;
    }

    private int viewHeight()
    {
        return host.screenHeight - barHeight() - pageTop;
    }

    private int barHeight()
    {
        return font.getHeight() + 4;
    }

    private InputField focusedInput()
    {
        Vector vector = links;
        if(focusType > 0 && focusType <= vector.size() && (vector.elementAt(focusType - 1) instanceof InputField))
            return (InputField)vector.elementAt(focusType - 1);
        else
            return null;
    }

    private int addLink(Object obj)
    {
        links.addElement(obj);
        return links.size();
    }

    // 一个宽 i 的控件在当前行放不下时换行, 返回它的横坐标
    private int place(int i)
    {
        if(pixelCount > 0 && pixelCount + i > pixelLimit)
            completeProgress();
        return MARGIN + pixelCount;
    }

    private void add(Commands commands)
    {
        commands.frameIndex = frameData.count() - 1;
        itemList.addElement(commands);
        pixelCount += commands.width;
        if(commands.height > rowHeight)
            rowHeight = commands.height;
    }

    // 文字按行宽折行, 每段一个 TextLabel; 链接的各段共用一个编号
    private void addText(String s, int i, boolean flag, int j)
    {
        int k = 0;
        int l = s.length();
        while(k < l)
        {
            if(s.charAt(k) == '\n')
            {
                completeProgress();
                k++;
                continue;
            }
            int i1 = pixelLimit - pixelCount;
            int j1 = k;
            int k1 = 0;
            for(; j1 < l && s.charAt(j1) != '\n'; j1++)
            {
                int l1 = font.charWidth(s.charAt(j1));
                if(k1 + l1 > i1)
                    break;
                k1 += l1;
            }

            if(j1 == k)
            {
                if(pixelCount > 0)
                {
                    completeProgress();
                    continue;
                }
                j1 = k + 1;
            }
            TextLabel textlabel = new TextLabel(s.substring(k, j1), MARGIN + pixelCount, rowTop, flag, j);
            textlabel.configure(i, 0, 8);
            add(textlabel);
            k = j1;
            if(k < l && s.charAt(k) != '\n')
                completeProgress();
        }
    }

    private void addInput(String s, String s1, int i, int j, String s2)
    {
        if(s1.length() > 0)
        {
            addText(s1, 0xff000000, false, -1);
            pixelCount += GAP;
        }
        // 0 任意文字, 1 数字 (TextField.NUMERIC), 2 密码 (TextField.PASSWORD, 按任意文字输入)
        InputMethod inputmethod = new InputMethod(i == 1 ? 2 : i == 2 ? 0x10000 : 0, j, host);
        inputmethod.setText(s2);
        int k = pixelLimit - pixelCount;
        if(k < 80 && pixelCount > 0)
        {
            completeProgress();
            k = pixelLimit;
        }
        InputField inputfield = new InputField(s, i == 2, inputmethod, MARGIN + pixelCount, rowTop, links.size() + 1);
        addLink(inputfield);
        inputs.addElement(inputfield);
        inputfield.width = k;
        inputfield.height = font.getHeight() + 4;
        add(inputfield);
    }

    public final void paint(Graphics g)
    {
        int i = canvasWidth;
        int j = host.screenHeight;
        int k = barHeight();
        g.setFont(font);
        g.setColor(BG_COLOR);
        g.fillRect(0, 0, i, j);
        boolean flag = false;
        if(loader.state == 1)
        {
            int l = drawLines(g, message, j / 2 - font.getHeight() * 2, 0x202020);
            int i1 = (i * 2) / 3;
            int j1 = (i - i1) / 2;
            g.setColor(0x305070);
            g.drawRect(j1, l + 4, i1, 8);
            g.fillRect(j1 + 2, l + 6, ((i1 - 3) * loader.progress) / 100, 5);
        } else
        if(screenState == 0 || screenState == 2)
        {
            int k1 = 2;
            if(viewMessage != null)
                k1 = drawLines(g, viewMessage, k1, TIP_COLOR) + 2;
            pageTop = k1;
            g.setClip(0, k1, i, j - k - k1);
            Commands.topOffset = k1 - scrollY;
            Vector vector = itemList;
            for(int l1 = 0; l1 < vector.size(); l1++)
            {
                Commands commands = (Commands)vector.elementAt(l1);
                int i2 = commands.posY + Commands.topOffset;
                if(i2 < j - k && i2 + commands.height > k1)
                {
                    g.setFont(font);
                    commands.paint(g);
                }
            }

            InputField inputfield = focusedInput();
            if(inputfield != null)
            {
                g.setFont(font);
                inputfield.im.paintField(g, inputfield.drawX + 2 + font.stringWidth(inputfield.shown()), inputfield.drawY + 2, inputfield.drawX + inputfield.width);
            }
            g.setClip(0, 0, i, j);
            if(inputfield != null && inputfield.im.isSymbolMode())
            {
                g.setFont(font);
                inputfield.im.paintSymbolPicker(g);
            }
            flag = focusType > 0;
        } else
        {
            drawLines(g, viewMessage != null ? viewMessage : message, j / 2 - font.getHeight() * 2, 0x202020);
        }
        g.setFont(font);
        g.setColor(0x305070);
        g.fillRect(0, j - k, i, k);
        g.setColor(0xffffff);
        if(flag)
            g.drawString("\u786E\u5B9A", 3, j - 2, 36);
        g.drawString("\u8FD4\u56DE", i - 3, j - 2, 40);
    }

    // 居中逐行写出文字, 返回下一行的纵坐标
    private int drawLines(Graphics g, String s, int i, int j)
    {
        if(s == null)
            return i;
        g.setColor(j);
        int k = canvasWidth - MARGIN * 2;
        int l = 0;
        while(l < s.length())
        {
            int i1 = l;
            int j1 = 0;
            for(; i1 < s.length() && s.charAt(i1) != '\n'; i1++)
            {
                int k1 = font.charWidth(s.charAt(i1));
                if(j1 + k1 > k && i1 > l)
                    break;
                j1 += k1;
            }

            g.drawString(s.substring(l, i1), canvasWidth / 2, i, 17);
            i += font.getHeight();
            l = i1 < s.length() && s.charAt(i1) == '\n' ? i1 + 1 : i1;
        }

        return i;
    }

    // 输入框
    static final class InputField extends Commands
    {

        InputField(String s, boolean flag, InputMethod inputmethod, int i, int j, int k)
        {
            super((byte)1, i, j, true, k);
            name = s;
            masked = flag;
            im = inputmethod;
        }

        final String shown()
        {
            String s = im.getText();
            if(!masked)
                return s;
            StringBuffer stringbuffer = new StringBuffer();
            for(int i = 0; i < s.length(); i++)
                stringbuffer.append('*');

            return stringbuffer.toString();
        }

        public final void paint(Graphics g)
        {
            drawX = posX;
            drawY = posY + Commands.topOffset;
            g.setColor(0xffffff);
            g.fillRect(drawX, drawY, width, height);
            g.setColor(type == GameScreen.focusType ? Commands.focusColor : Commands.borderColor);
            g.drawRect(drawX, drawY, width - 1, height - 1);
            g.setColor(Commands.normalColor);
            g.drawString(shown(), drawX + 2, drawY + 2, 20);
        }

        final String name;
        final boolean masked;
        final InputMethod im;
    }

    private static final String CONNECTING = "\u6B63\u5728\u8FDE\u63A5\u4E2D...\u8BF7\u7A0D\u540E!";
    private static final int MARGIN = 4;
    private static final int GAP = 4;
    private static final int ROW_GAP = 2;
    private static final int BG_COLOR = 0xf4f2ea;
    private static final int TIP_COLOR = 0x808080;
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Image placeholderImage;
    // 焦点所在控件的编号 (0 为无)
    public static int focusType;
    // 各行的起始纵坐标
    public static FrameData frameData;
    public int pixelCount;
    public int pixelLimit;
    public Vector itemList;
    public Request pendingRequest;
    private Vector links;
    private Vector inputs;
    private String message;
    private String viewMessage;
    private int rowTop;
    private int rowHeight;
    private int scrollY;
    private int pageTop = 2;
}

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
        startPage();
    }

    // 请求该命令的页面 (10 为游戏中心首页 index.m)
    public final void requestPage(int command)
    {
        showMessage(CONNECTING);
        loader.request(command);
    }

    // 加载视图中显示的文字
    public final void showMessage(String s)
    {
        message = s;
    }

    // 开始由应答建立新页面
    public final void startPage()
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
        focusedLink = 0;
        scrollY = 0;
    }

    // 页面建立完毕: 结束最后一行, 焦点在第一个可选控件
    public final void finishPage()
    {
        if(pixelCount > 0 || rowHeight > 0)
            endRow();
        focusedLink = links.size() > 0 ? 1 : 0;
        scrollY = 0;
    }

    // 图片 (img)
    public final void addImage(Hashtable hashtable)
    {
        int imageNumber = 0;
        if(ServerMessageHandler.getString(hashtable, "value").length() > 0)
            imageNumber = loadedImages.size();
        Image image = imageNumber > 0 ? (Image)loadedImages.elementAt(imageNumber - 1) : placeholderImage;
        boolean isLink = ServerMessageHandler.getString(hashtable, "href").length() > 0;
        int linkId = isLink ? addLink(hashtable) : -1;
        ImageCell imagecell = new ImageCell(place(image.getWidth()), rowTop, isLink, linkId);
        imagecell.setCell(imageNumber, ServerMessageHandler.getInt(hashtable, "align", 1), 2);
        imagecell.width = image.getWidth();
        imagecell.height = image.getHeight();
        add(imagecell);
        pixelCount += GAP;
    }

    // 文字, 有 href 时为链接 (text)
    public final void addTextItem(Hashtable hashtable)
    {
        boolean isLink = ServerMessageHandler.getString(hashtable, "href").length() > 0;
        int linkId = isLink ? addLink(hashtable) : -1;
        addText(ServerMessageHandler.getString(hashtable, "text"), ServerMessageHandler.getInt(hashtable, "color", 0xff000000), isLink, linkId);
    }

    // 输入框 (input)
    public final void addInputItem(Hashtable hashtable)
    {
        addInput(ServerMessageHandler.getString(hashtable, "name"), ServerMessageHandler.getString(hashtable, "label"), ServerMessageHandler.getInt(hashtable, "mode", 0), ServerMessageHandler.getInt(hashtable, "max", 16), ServerMessageHandler.getString(hashtable, "value"));
    }

    // 按钮 (button)
    public final void addButton(Hashtable hashtable)
    {
        String label = ServerMessageHandler.getString(hashtable, "text");
        int width = font.stringWidth(label) + 8;
        int linkId = addLink(hashtable);
        LabelBox labelbox = new LabelBox(place(width), rowTop, linkId);
        labelbox.setLabel(ServerMessageHandler.getString(hashtable, "href"), label, 0);
        labelbox.width = width;
        labelbox.height = font.getHeight() + 2;
        add(labelbox);
        pixelCount += GAP;
    }

    // 提示文字, 另起一行 (tip)
    public final void addTip(Hashtable hashtable)
    {
        if(pixelCount > 0 || rowHeight > 0)
            endRow();
        addText(ServerMessageHandler.getString(hashtable, "text"), TIP_COLOR, false, -1);
    }

    // 结束当前行 (br), 空行为一行文字高
    public final void endRow()
    {
        int height = rowHeight;
        if(height == 0)
            height = font.getHeight();
        rowTop += height + ROW_GAP;
        frameData.add(rowTop);
        rowHeight = 0;
        pixelCount = 0;
    }

    // "name=value&name2=value2" -> 表单项
    public final FormField[] parseFields(String query)
    {
        String pairs[] = StringUtil.splitByChar(query, '&');
        FormField fields[] = new FormField[pairs.length];
        for(int i = 0; i < pairs.length; i++)
        {
            int eq = pairs[i].indexOf('=');
            if(eq < 0)
                fields[i] = new FormField(pairs[i], "");
            else
                fields[i] = new FormField(pairs[i].substring(0, eq), pairs[i].substring(eq + 1));
        }

        return fields;
    }

    // 应答处理完毕: 带回了设置 (如登录的 _uid, _sid) 时存入记录
    public final void saveSettingsIfSent(Hashtable entries[])
    {
        if(entries == null)
            return;
        for(int i = 0; i < entries.length; i++)
            if(Commands.names[3].equals(ServerMessageHandler.getString(entries[i], "type")))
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
                Object key = enumeration.nextElement();
                byte keyBytes[] = key.toString().getBytes("UTF-8");
                byte valueBytes[] = hashtable.get(key).toString().getBytes("UTF-8");
                dataoutputstream.writeByte(keyBytes.length);
                dataoutputstream.write(keyBytes);
                dataoutputstream.writeShort(valueBytes.length);
                dataoutputstream.write(valueBytes);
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
        startPage();
    }

    public final void setView(int view)
    {
        screenState = view;
        if(view == 2)
            buildLogin();
    }

    public final void setView(int view, String text)
    {
        screenState = view;
        viewMessage = text;
    }

    // 登录页: QQ号码、密码和提交 login.m
    private void buildLogin()
    {
        startPage();
        addInput("qq", "QQ\u53F7\u7801", 1, 12, "");
        endRow();
        addInput("pwd", "\u5BC6\u7801", 2, 16, "");
        endRow();
        Hashtable hashtable = new Hashtable();
        hashtable.put("text", "\u767B\u5F55");
        hashtable.put("href", "login.m");
        addButton(hashtable);
        finishPage();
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

    protected final void keyPressed(int keyCode)
    {
        if(keyCode == host.rightSoftKey)
        {
            refresh();
            return;
        }
        if(loader.state == 1 || screenState != 0 && screenState != 2)
            return;
        int action = 0;
        try
        {
            action = getGameAction(keyCode);
        }
        catch(Exception exception) { }
        InputField inputfield = focusedInput();
        if(inputfield != null && inputfield.im.handleKey(keyCode, action))
            return;
        if(action == UP)
            moveFocus(-1);
        else
        if(action == DOWN)
            moveFocus(1);
        else
        if(keyCode == host.leftSoftKey || action == FIRE)
            activate();
    }

    // 发送焦点所在链接或按钮的请求, 附带页面上各输入框的内容
    private void activate()
    {
        if(focusedLink <= 0 || focusedLink > links.size() || !(links.elementAt(focusedLink - 1) instanceof Hashtable))
            return;
        Hashtable hashtable = (Hashtable)links.elementAt(focusedLink - 1);
        Request request = new Request();
        request.enabled = true;
        request.url = ServerMessageHandler.getString(hashtable, "href");
        request.setParams(ServerMessageHandler.getString(hashtable, "cache"));
        FormField linkFields[] = parseFields(ServerMessageHandler.getString(hashtable, "addField"));
        Vector vector = inputs;
        FormField allFields[] = new FormField[linkFields.length + vector.size()];
        System.arraycopy(linkFields, 0, allFields, 0, linkFields.length);
        for(int i = 0; i < vector.size(); i++)
        {
            InputField inputfield = (InputField)vector.elementAt(i);
            allFields[linkFields.length + i] = new FormField(inputfield.name, inputfield.im.getText());
        }

        synchronized(this)
        {
            showMessage(CONNECTING);
            changeState(1);
            loader.send(request, allFields);
        }
    }

    private void moveFocus(int step)
    {
        int visibleHeight = viewHeight();
        int scrollStep = font.getHeight() * 2;
        int target = focusedLink + step;
        if(target >= 1 && target <= links.size())
        {
            int top = elementTop(target);
            int bottom = elementBottom(target) + ROW_GAP;
            if(step > 0 ? top < scrollY + visibleHeight + scrollStep : bottom > scrollY - scrollStep)
            {
                focusedLink = target;
                if(top < scrollY)
                    scrollY = top;
                else
                if(bottom > scrollY + visibleHeight)
                    scrollY = Math.min(top, bottom - visibleHeight);
                return;
            }
        }
        scrollY += step * scrollStep;
        int maxScroll = (rowTop + rowHeight) - visibleHeight;
        if(scrollY > maxScroll)
            scrollY = maxScroll;
        if(scrollY < 0)
            scrollY = 0;
    }

    private int elementTop(int linkId)
    {
        int top = 0x7fffffff;
        Vector vector = itemList;
        for(int k = 0; k < vector.size(); k++)
        {
            Commands commands = (Commands)vector.elementAt(k);
            if(commands.linkId == linkId && commands.posY < top)
                top = commands.posY;
        }

        return top;
    }

    private int elementBottom(int linkId)
    {
        int bottom = 0;
        Vector vector = itemList;
        for(int k = 0; k < vector.size(); k++)
        {
            Commands commands = (Commands)vector.elementAt(k);
            if(commands.linkId == linkId && commands.posY + commands.height > bottom)
                bottom = commands.posY + commands.height;
        }

        return bottom;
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
        if(focusedLink > 0 && focusedLink <= vector.size() && (vector.elementAt(focusedLink - 1) instanceof InputField))
            return (InputField)vector.elementAt(focusedLink - 1);
        else
            return null;
    }

    private int addLink(Object link)
    {
        links.addElement(link);
        return links.size();
    }

    // 一个宽 i 的控件在当前行放不下时换行, 返回它的横坐标
    private int place(int width)
    {
        if(pixelCount > 0 && pixelCount + width > pixelLimit)
            endRow();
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
    private void addText(String text, int color, boolean isLink, int linkId)
    {
        int start = 0;
        int length = text.length();
        while(start < length)
        {
            if(text.charAt(start) == '\n')
            {
                endRow();
                start++;
                continue;
            }
            int room = pixelLimit - pixelCount;
            int end = start;
            int width = 0;
            for(; end < length && text.charAt(end) != '\n'; end++)
            {
                int charWidth = font.charWidth(text.charAt(end));
                if(width + charWidth > room)
                    break;
                width += charWidth;
            }

            if(end == start)
            {
                if(pixelCount > 0)
                {
                    endRow();
                    continue;
                }
                end = start + 1;
            }
            TextLabel textlabel = new TextLabel(text.substring(start, end), MARGIN + pixelCount, rowTop, isLink, linkId);
            textlabel.configure(color, 0, 8);
            add(textlabel);
            start = end;
            if(start < length && text.charAt(start) != '\n')
                endRow();
        }
    }

    private void addInput(String name, String label, int mode, int maxLength, String value)
    {
        if(label.length() > 0)
        {
            addText(label, 0xff000000, false, -1);
            pixelCount += GAP;
        }
        // 0 任意文字, 1 数字 (TextField.NUMERIC), 2 密码 (TextField.PASSWORD, 按任意文字输入)
        InputMethod inputmethod = new InputMethod(mode == 1 ? 2 : mode == 2 ? 0x10000 : 0, maxLength, host);
        inputmethod.setText(value);
        int width = pixelLimit - pixelCount;
        if(width < 80 && pixelCount > 0)
        {
            endRow();
            width = pixelLimit;
        }
        InputField inputfield = new InputField(name, mode == 2, inputmethod, MARGIN + pixelCount, rowTop, links.size() + 1);
        addLink(inputfield);
        inputs.addElement(inputfield);
        inputfield.width = width;
        inputfield.height = font.getHeight() + 4;
        add(inputfield);
    }

    public final void paint(Graphics g)
    {
        int width = canvasWidth;
        int height = host.screenHeight;
        int barHeight = barHeight();
        g.setFont(font);
        g.setColor(BG_COLOR);
        g.fillRect(0, 0, width, height);
        boolean showOk = false;
        if(loader.state == 1)
        {
            int barY = drawLines(g, message, height / 2 - font.getHeight() * 2, 0x202020);
            int barWidth = (width * 2) / 3;
            int barX = (width - barWidth) / 2;
            g.setColor(0x305070);
            g.drawRect(barX, barY + 4, barWidth, 8);
            g.fillRect(barX + 2, barY + 6, ((barWidth - 3) * loader.progress) / 100, 5);
        } else
        if(screenState == 0 || screenState == 2)
        {
            int top = 2;
            if(viewMessage != null)
                top = drawLines(g, viewMessage, top, TIP_COLOR) + 2;
            pageTop = top;
            g.setClip(0, top, width, height - barHeight - top);
            Commands.topOffset = top - scrollY;
            Vector items = itemList;
            for(int n = 0; n < items.size(); n++)
            {
                Commands item = (Commands)items.elementAt(n);
                int itemY = item.posY + Commands.topOffset;
                if(itemY < height - barHeight && itemY + item.height > top)
                {
                    g.setFont(font);
                    item.paint(g);
                }
            }

            InputField inputfield = focusedInput();
            if(inputfield != null)
            {
                g.setFont(font);
                inputfield.im.paintField(g, inputfield.drawX + 2 + font.stringWidth(inputfield.shown()), inputfield.drawY + 2, inputfield.drawX + inputfield.width);
            }
            g.setClip(0, 0, width, height);
            if(inputfield != null && inputfield.im.isSymbolMode())
            {
                g.setFont(font);
                inputfield.im.paintSymbolPicker(g);
            }
            showOk = focusedLink > 0;
        } else
        {
            drawLines(g, viewMessage != null ? viewMessage : message, height / 2 - font.getHeight() * 2, 0x202020);
        }
        g.setFont(font);
        g.setColor(0x305070);
        g.fillRect(0, height - barHeight, width, barHeight);
        g.setColor(0xffffff);
        if(showOk)
            g.drawString("\u786E\u5B9A", 3, height - 2, 36);
        g.drawString("\u8FD4\u56DE", width - 3, height - 2, 40);
    }

    // 居中逐行写出文字, 返回下一行的纵坐标
    private int drawLines(Graphics g, String text, int y, int color)
    {
        if(text == null)
            return y;
        g.setColor(color);
        int maxWidth = canvasWidth - MARGIN * 2;
        int start = 0;
        while(start < text.length())
        {
            int end = start;
            int lineWidth = 0;
            for(; end < text.length() && text.charAt(end) != '\n'; end++)
            {
                int charWidth = font.charWidth(text.charAt(end));
                if(lineWidth + charWidth > maxWidth && end > start)
                    break;
                lineWidth += charWidth;
            }

            g.drawString(text.substring(start, end), canvasWidth / 2, y, 17);
            y += font.getHeight();
            start = end < text.length() && text.charAt(end) == '\n' ? end + 1 : end;
        }

        return y;
    }

    // 输入框
    static final class InputField extends Commands
    {

        InputField(String name, boolean masked, InputMethod inputmethod, int posX, int posY, int linkId)
        {
            super((byte)1, posX, posY, true, linkId);
            this.name = name;
            this.masked = masked;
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
            g.setColor(linkId == GameScreen.focusedLink ? Commands.focusColor : Commands.borderColor);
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
    public static int focusedLink;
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

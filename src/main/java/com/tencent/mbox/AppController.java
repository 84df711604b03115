/*
 * Holds the device, display and screen setup that the game UI needs, and routes host commands to a
 * single GameScreen. The constructor loads persisted key/value settings from the "mboxclient"
 * record store, derives a user-agent string plus screen and font size keys, then creates the
 * screen. handleCommand, submitRequest and connect each bring that screen to the front through
 * switchToScreen before changing its state or starting a loader request. The settings table is
 * shared with callers through a public field.
 */
package com.tencent.mbox;

import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.ResponseInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class AppController
{

    public AppController(MIDlet midlet, Display display, Displayable displayable, InfoListener notifyListener, int width, int height, int leftSoftKey, int rightSoftKey, int pageSize, 
                         int pageIndex, int maxCount, String address, boolean flag)
    {
        // loadSettings must run first because it can overwrite Config.serverHost from a stored
        // "_server" entry; it returns defaults when nothing is stored, and the null check below is
        // a further guard.
        settings = loadSettings();
        currentScreen = null;
        if(settings == null)
            settings = new Hashtable();
        String platform = System.getProperty("microedition.platform");
        int slash;
        // Only the part before the first slash is kept, and a slash at index 0 leaves the whole
        // string. For a platform value "ABC/1.0" the agent becomes "SN2010-ABC/4".
        if((slash = platform.indexOf('/')) > 0)
            platform = platform.substring(0, slash);
        userAgent = (new StringBuffer("SN2010-")).append(platform).append("/").append(4).toString();
        this.display = display;
        this.displayable = displayable;
        this.midlet = midlet;
        screenWidth = width;
        screenHeight = height;
        this.leftSoftKey = leftSoftKey;
        this.rightSoftKey = rightSoftKey;
        this.pageSize = pageSize;
        this.pageIndex = pageIndex;
        this.maxCount = maxCount;
        serverAddress = address;
        // Width and height are joined with "X", so a 240 by 320 screen gives "240X320".
        screenSizeKey = (new StringBuffer(String.valueOf(screenWidth))).append("X").append(screenHeight).toString();
        // A single fixed sample character, measured in each font size below.
        String sample = "\u56FD";
        // Face 0 is the system face and style 0 is plain; size 16 is large, 0 is medium and 8 is
        // small. Each key is the sample's width, "X", then the font height, such as "16X18".
        Font largeFont = Font.getFont(0, 0, 16);
        largeFontKey = (new StringBuffer(String.valueOf(largeFont.stringWidth(sample)))).append("X").append(largeFont.getHeight()).toString();
        Font mediumFont = Font.getFont(0, 0, 0);
        mediumFontKey = (new StringBuffer(String.valueOf(mediumFont.stringWidth(sample)))).append("X").append(mediumFont.getHeight()).toString();
        Font smallFont = Font.getFont(0, 0, 8);
        smallFontKey = (new StringBuffer(String.valueOf(smallFont.stringWidth(sample)))).append("X").append(smallFont.getHeight()).toString();
        listener = notifyListener;
        // The screen is created last because it receives this controller, whose size and font
        // fields are set by this point.
        currentScreen = new GameScreen(this);
        currentScreen.setListener(listener);
    }

    public final String getUserAgent()
    {
        return userAgent;
    }

    public final String getScreenSizeKey()
    {
        return screenSizeKey;
    }

    public final String getLargeFontKey()
    {
        return largeFontKey;
    }

    public final String getMediumFontKey()
    {
        return mediumFontKey;
    }

    public final String getSmallFontKey()
    {
        return smallFontKey;
    }

    public final boolean isLoggedIn()
    {
        // A user counts as logged in when "_uid" exists and has at least one character; "_sid" is
        // not checked here.
        if(settings.get("_uid") != null && settings.get("_uid").toString().length() > 0)
            return true;
        else
            return false;
    }

    public final int showLoginScreen()
    {
        // Puts the screen in state 2 and returns 1 in every case.
        currentScreen.changeState(2);
        return 1;
    }

    private void switchToScreen()
    {
        // Does nothing when the screen is already current, so repeated calls do not start a second
        // thread.
        if(display.getCurrent() != currentScreen)
        {
            // A static flag set on each switch and never cleared in this class.
            screenSwitching = true;
            // An active screen is deactivated before it is shown again and given a new thread.
            if(currentScreen.active)
                currentScreen.deactivate();
            display.setCurrent(currentScreen);
            // A fresh Thread is created on each switch because a Thread object can be started only
            // once.
            currentScreen.thread = new Thread(currentScreen);
            currentScreen.started = true;
            currentScreen.thread.start();
            currentScreen.loader.connect();
        }
    }

    public final void saveRecord(byte data[])
    {
        try
        {
            // Record 1 exists once getRecordStore has run, so setRecord replaces the whole stored
            // settings blob. A failure is printed, and the data is not stored.
            getRecordStore().setRecord(1, data, 0, data.length);
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private static RecordStore getRecordStore()
        throws RecordStoreException
    {
        // The store is opened once and cached in a static field. An empty record is added to a new
        // store so that record id 1 is there for getRecord and setRecord.
        if(recordStore == null)
        {
            recordStore = RecordStore.openRecordStore("mboxclient", true);
            byte abyte0[] = new byte[0];
            if(recordStore.getNumRecords() == 0)
                recordStore.addRecord(abyte0, 0, 0);
        }
        return recordStore;
    }

    private Hashtable loadSettings()
    {
        Hashtable hashtable = new Hashtable();
        byte data[] = readRecord();
        // Missing data or an empty record yields these default counters and intervals, which
        // checkPrecondition reads for command 18.
        if(data == null)
        {
            hashtable.put("_vCInterval", "5");
            hashtable.put("_vTInterval", "3");
            hashtable.put("_vertifyValue", "0");
            hashtable.put("_lastvTime", "0");
            return hashtable;
        }
        ByteArrayInputStream bytearrayinputstream;
        DataInputStream datainputstream;
        try
        {
            // entries: byte-length key, short-length value, both UTF-8
            bytearrayinputstream = new ByteArrayInputStream(data);
            datainputstream = new DataInputStream(bytearrayinputstream);
            // The layout is a short entry count, then for each entry a one-byte key length, the
            // key bytes, a two-byte value length and the value bytes. Any read error ends the
            // loop, and entries already parsed are kept.
            int count = datainputstream.readShort();
            for(int j = 0; j < count; j++)
            {
                int length = datainputstream.readByte();
                byte keyBytes[] = readBytes(length, datainputstream);
                String key = readUtfString(keyBytes, 0, length);
                length = datainputstream.readShort();
                byte valueBytes[] = readBytes(length, datainputstream);
                String value = readUtfString(valueBytes, 0, length);
                hashtable.put(key, value);
            }

        }
        catch(Exception exception) { }
        // A non-empty stored "_server" replaces the global server host.
        String server = (String)hashtable.get("_server");
        if(server != null && server.length() > 0)
            Config.serverHost = server;
        return hashtable;
    }

    private byte[] readRecord()
    {
        byte data[] = null;
        try
        {
            data = getRecordStore().getRecord(1);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        // An empty record, as written by getRecordStore for a new store, is treated the same as a
        // missing one.
        if(data == null || data.length == 0)
            return null;
        else
            return data;
    }

    private static String readUtfString(byte bytes[], int offset, int length)
    {
        java.io.ByteArrayInputStream bytearrayinputstream = null;
        DataInputStream datainputstream = null;
        String text = "";
        try
        {
            // prefix the raw bytes with their length so readUTF can decode them
            byte prefixed[] = new byte[length + 2];
            prefixed[0] = (byte)(length >> 8);
            prefixed[1] = (byte)length;
            System.arraycopy(bytes, 0, prefixed, 2, length);
            bytearrayinputstream = new ByteArrayInputStream(prefixed);
            datainputstream = new DataInputStream(bytearrayinputstream);
            text = datainputstream.readUTF();
        }
        catch(IOException ioexception) { }
        catch(Exception exception) { }
        finally
        {
            try
            {
                if(datainputstream != null)
                {
                    datainputstream.close();
                    datainputstream = null;
                }
            }
            catch(IOException e) { }
            try
            {
                if(bytearrayinputstream != null)
                {
                    bytearrayinputstream.close();
                    bytearrayinputstream = null;
                }
            }
            catch(IOException e) { }
        }
        return text;
    }

    private static byte[] readBytes(int count, DataInputStream datainputstream)
    {
        byte bytes[] = null;
        // Returns null for a non-positive count; if the stream runs short, the remaining bytes
        // stay zero.
        if(count <= 0 || datainputstream == null)
            return null;
        try
        {
            bytes = new byte[count];
            for(int j = 0; j < count; j++)
                bytes[j] = datainputstream.readByte();

        }
        catch(IOException ioexception) { }
        return bytes;
    }

    protected final void handleCommand(int mode, int command)
    {
        // Commands 17 and 18 may be answered straight to the listener with an empty ResponseInfo;
        // every other command goes on to show the screen.
        switch(command)
        {
        case 17: // '\021'
            // checkPrecondition returns either -1 or the command itself, so on the path that
            // continues, command keeps its value.
            if((command = checkPrecondition(command)) == -1)
            {
                listener.onResponse(1, new ResponseInfo(0, 0, null));
                return;
            }
            break;

        case 18: // '\022'
            if((command = checkPrecondition(command)) == -1)
            {
                // The screen is resumed before the listener receives response 2.
                currentScreen.resume();
                listener.onResponse(2, new ResponseInfo(0, 0, null));
                return;
            }
            break;
        }
        switchToScreen();
        // The command is stored in resultCode before the state change. Mode 2 puts the screen in
        // state 0 without requesting a page; any other mode requests the page for the command and
        // enters state 1.
        resultCode = command;
        if(mode == 2)
        {
            currentScreen.changeState(0);
            return;
        }
        ((GameScreen)currentScreen).requestPage(command);
        currentScreen.changeState(1);
        return;
    }

    // returns -1 when the command can be answered without showing the screen
    private int checkPrecondition(int i)
    {
        int j = -1;
        switch(i)
        {
        case 17: // '\021'
            // Command 17 needs the screen only when "_uid" or "_sid" is missing or empty.
            String s = (String)settings.get("_uid");
            String s2 = (String)settings.get("_sid");
            if(s == null || s.length() == 0 || s2 == null || s2.length() == 0)
                j = i;
            break;

        case 18: // '\022'
            String s3 = (String)settings.get("_vertifyUser");
            String s4 = (String)settings.get("_vertifyValue");
            String s5 = (String)settings.get("_lastvTime");
            String s6 = (String)settings.get("_vCInterval");
            String s7 = (String)settings.get("_vTInterval");
            // When "_vertifyUser" is absent or 0, the screen is always shown. Otherwise it is
            // shown once the counter "_vertifyValue" reaches "_vCInterval" or enough days have
            // passed; if neither holds, the counter is incremented in memory and -1 is returned.
            if(s3 != null && Integer.parseInt(s3) != 0)
            {
                int k;
                if((k = Integer.parseInt(s4)) >= Integer.parseInt(s6))
                    j = i;
                else
                {
                    Calendar calendar = Calendar.getInstance();
                    int l;
                    // Today is built as a yyyymmdd number, where Calendar field 1 is the year, 2
                    // the zero-based month and 5 the day. With "_lastvTime" at its default of 0,
                    // the difference is the whole number, so the screen is shown. If the
                    // difference is 1, the counter is 2, "_vTInterval" is 3 and "_vCInterval" is
                    // 5, then "3" is stored instead. A negative difference also shows the screen.
                    int i1 = calendar.get(1) * 10000 + (calendar.get(2) + 1) * 100 + calendar.get(5);
                    if((l = i1 - Integer.parseInt(s5)) >= Integer.parseInt(s7) || l < 0)
                        j = i;
                    else
                        settings.put("_vertifyValue", String.valueOf(k + 1));
                }
            } else
            {
                j = i;
            }
            break;
        }
        return j;
    }

    protected final void updateView(int command)
    {
        // The loader is connected before the request is queued.
        currentScreen.loader.connect();
        currentScreen.loader.request(command);
    }

    protected final void submitRequest(int score, String oppUin, int oppScore, int winner, String dataKey, String dataValue, 
            String extInfo)
    {
        switchToScreen();
        ((GameScreen)currentScreen).showMessage("\u6B63\u5728\u8FDE\u63A5\u4E2D...\u8BF7\u7A0D\u540E!");
        currentScreen.changeState(1);
        // The score submission starts only after the screen is current and in state 1.
        currentScreen.loader.submitScore(score, oppUin, oppScore, winner, dataKey, dataValue, extInfo);
    }

    protected final void connect(int i, int j, String s, String s1, String s2)
    {
        switchToScreen();
        ((GameScreen)currentScreen).showMessage("\u6B63\u5728\u8FDE\u63A5\u4E2D...\u8BF7\u7A0D\u540E!");
        currentScreen.changeState(1);
        // Follows the same order as submitRequest, ending with a pay request.
        currentScreen.loader.pay(i, j, s, s1, s2);
    }

    public final GameScreen getMainScreen()
    {
        return (GameScreen)currentScreen;
    }

    public final GameCanvas getCurrentScreen()
    {
        return currentScreen;
    }

    private String userAgent;
    private String screenSizeKey;
    private String largeFontKey;
    private String mediumFontKey;
    private String smallFontKey;
    /**
     * Key/value pairs read from the store at construction; this class writes the store only
     * through saveRecord, which takes raw bytes.
     */
    public Hashtable settings;
    /**
     * Shared by all instances and opened lazily by getRecordStore.
     */
    private static RecordStore recordStore = null;
    /**
     * The last command routed by handleCommand.
     */
    public int resultCode;
    public boolean pendingFlag;
    private GameCanvas currentScreen;
    public Display display;
    public Displayable displayable;
    public MIDlet midlet;
    private InfoListener listener;
    public int screenWidth;
    public int screenHeight;
    public final int leftSoftKey;
    public final int rightSoftKey;
    public int pageSize;
    public int pageIndex;
    public int maxCount;
    public String serverAddress;
    /**
     * Set by switchToScreen whenever the screen is brought to the front.
     */
    public static boolean screenSwitching = false;

}

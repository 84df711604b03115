package com.tencent.mbox;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class InputMethod
{

    public InputMethod(int mode, int max, AppController appcontroller)
    {
        symbolPos = 0;
        maxLength = 12;
        symbolMode = false;
        keyTable = (new char[][] {
            {
                '0', '0', '+', '-', '=', '_', '*', '/', '\\', '|', 
                ',', '.', '?', ':', ';', '\'', '"', '<', '>', '[', 
                ']', '{', '}', '`'
            }, {
                '1', '1', ' ', '#', '~', '!', '@', '#', '$', '%', 
                '^', '&', '*', '(', ')'
            }, {
                '2', '2', 'a', 'b', 'c'
            }, {
                '3', '3', 'd', 'e', 'f'
            }, {
                '4', '4', 'g', 'h', 'i'
            }, {
                '5', '5', 'j', 'k', 'l'
            }, {
                '6', '6', 'm', 'n', 'o'
            }, {
                '7', '7', 'p', 'q', 'r', 's'
            }, {
                '8', '8', 't', 'u', 'v'
            }, {
                '9', '9', 'w', 'x', 'y', 'z'
            }
        });
        symbolTable = (new char[] {
            ' ', '#', '~', '!', '@', '#', '$', '%', '^', '&', 
            '*', '(', ')', '+', '-', '=', '_', '*', '/', '\\', 
            '|', ',', '.', '?', ':', ';', '\'', '"', '<', '>', 
            '[', ']', '{', '}', '`'
        });
        text = "";
        selectLabel = "\u9009\u62E9";
        cancelLabel = "\u53D6\u6D88";
        canvas = appcontroller;
        enabled = false;
        inputMode = mode;
        maxLength = max;
        if(inputMode == 0x10000)
            inputMode = 0;
        if(inputMode == 0)
            caseMode = 1;
    }

    public final String getText()
    {
        return text;
    }

    public final void setText(String s)
    {
        text = s;
    }

    public final boolean isSymbolMode()
    {
        return symbolMode;
    }

    public final boolean handleKey(int keycode, int action)
    {
        boolean flag = inputMode == 2;
        boolean flag1 = inputMode == 0;
        if(flag)
        {
            if(handleCharKey(keycode, action))
                return true;
        } else
        if(flag1)
        {
            if(keycode == 42)
            {
                if(!symbolMode)
                {
                    commitPending();
                    pending = 0;
                    if(text.length() >= maxLength)
                        return true;
                }
                symbolMode = !symbolMode;
                return true;
            }
            if(symbolMode)
            {
                switch(action)
                {
                default:
                    return false;

                case 2: // '\002'
                    symbolPos--;
                    if(symbolPos < 0)
                        symbolPos = symbolTable.length - 1;
                    return true;

                case 5: // '\005'
                    symbolPos++;
                    if(symbolPos >= symbolTable.length)
                        symbolPos = 0;
                    return true;

                case 6: // '\006'
                    symbolPos += symbolCols;
                    if(symbolPos >= symbolTable.length)
                        symbolPos %= symbolCols;
                    return true;

                case 1: // '\001'
                    symbolPos -= symbolCols;
                    if(symbolPos < 0)
                    {
                        int i;
                        for(i = (symbolPos + symbolCols) % symbolCols; i < symbolTable.length % symbolCols; i--)
                        {
                            symbolPos = i + symbolTable.length / symbolCols * symbolCols;
                            return true;
                        }

                        symbolPos = i + (symbolTable.length / symbolCols - 1) * symbolCols;
                    }
                    return true;

                case 8: // '\b'
                    if(symbolMode)
                        if(selectLabel == selectLabel)
                        {
                            symbolMode = false;
                            text = (new StringBuffer(String.valueOf(text))).append(symbolTable[symbolPos]).toString();
                        } else
                        if(selectLabel == cancelLabel)
                            symbolMode = false;
                    break;
                }
                return true;
            }
            if(handleCharKey(keycode, action))
                return true;
        }
        return false;
    }

    private boolean handleCharKey(int keycode, int action)
    {
        if(keycode == 35 && inputMode == 0)
        {
            caseMode++;
            if(caseMode > 2)
                caseMode = 0;
            return true;
        }
        if(action == 2 && keycode != 52 || keycode == -8 || keycode == -12 || keycode == -12345)
        {
            if(text.length() > 0)
                text = text.substring(0, text.length() - 1);
            return true;
        }
        int i = -1;
        int j = 0;
        do
        {
            if(j >= keyTable.length)
                break;
            if(keyTable[j][0] == keycode)
            {
                i = j;
                break;
            }
            j++;
        } while(true);
        if(i >= 0)
        {
            if(text.length() >= maxLength)
                return true;
            switch(caseMode)
            {
            case 0: // '\0'
                char c1 = keyChar(i, 0);
                if(c1 < '0' || c1 > '9');
                else
                    text = (new StringBuffer(String.valueOf(text))).append(c1).toString();
                break;

            case 1: // '\001'
            case 2: // '\002'
                if(pending > 0)
                    if(keyRow == i)
                    {
                        charPos = (charPos + 1) % (keyTable[keyRow].length - 1);
                        pending = 14;
                    } else
                    {
                        commitPending();
                        pending = 0;
                        if(text.length() >= maxLength)
                            return true;
                        pending = 16;
                        keyRow = i;
                        charPos = 1;
                    }
                else
                {
                    pending = 16;
                    keyRow = i;
                    charPos = 1;
                }
                break;
            }
            return true;
        } else
        {
            commitPending();
            pending = 0;
            return false;
        }
    }

    public final void tick()
    {
        if(pending > 0)
        {
            pending--;
            if(pending == 1)
                commitPending();
        }
    }

    private void commitPending()
    {
        if(pending > 0)
            text = (new StringBuffer(String.valueOf(text))).append(currentChar()).toString();
    }

    private char currentChar()
    {
        char c = keyChar(keyRow, charPos);
        if(caseMode == 2 && c >= 'a' && c <= 'z')
            c = (char)((c - 97) + 65);
        return c;
    }

    private char keyChar(int i, int j)
    {
        return keyTable[i][j + 1];
    }

    public final void paintField(Graphics g, int x, int y, int j1)
    {
        if(System.currentTimeMillis() % 1500L < 1000L)
        {
            g.setColor(0x155183);
            g.drawLine(x, y, x, y + g.getFont().getHeight() - 3);
        }
        if(pending > 0)
        {
            char c = currentChar();
            Font font = g.getFont();
            int j = font.charWidth(c);
            int k = font.getHeight() + 1;
            g.setColor(0xff);
            g.fillRect(x, y, j, k);
            g.setColor(0xffffff);
            g.drawChar(c, x, y + k - 2, 36);
        }
        if(inputMode == 0)
        {
            String s = "abc";
            if(caseMode == 0)
                s = "123";
            else
            if(caseMode == 1)
                s = "abc";
            else
            if(caseMode == 2)
                s = "ABC";
            g.setColor(0xffffff);
            int l = g.getFont().stringWidth(s);
            int k1 = (j1 - l) - 2;
            int l1 = y + g.getFont().getHeight() - 1;
            int i2 = l + 4;
            int j2 = g.getFont().getHeight() + 2;
            g.fillRoundRect(k1, l1, i2, j2, 4, 4);
            g.setColor(0);
            g.drawRoundRect(k1, l1, i2, j2, 4, 4);
            g.drawString(s, k1 + 2, l1 + 1, 20);
        }
    }

    public final void paintSymbolPicker(Graphics g)
    {
        if(!symbolMode)
            return;
        int i = Math.max(g.getFont().getHeight() + 2, g.getFont().charWidth('\u56FD') + 2);
        symbolCols = canvas.screenWidth / i - 1;
        symbolRows = (symbolTable.length + symbolCols) - 1;
        symbolRows /= symbolCols;
        int j = (symbolRows + 1) * i;
        int k = (canvas.screenWidth - symbolCols * i) / 2;
        int l = (canvas.screenHeight - j) - i * 2;
        g.setColor(0x444444);
        g.fillRect(k, l, symbolCols * i, j);
        g.setColor(0x888888);
        g.drawRect(k, l, symbolCols * i, j);
        g.setColor(0xaaaaaa);
        g.fillRect(k + symbolPos % symbolCols * i, Math.max(l, 0) + i + symbolPos / symbolCols * i, i, i);
        if(l < 0)
            l = 0;
        g.setColor(0xffffff);
        g.drawString("\u9009\u62E9\u7B26\u53F7\uFF1A", k + 5, l + 1, 20);
        int i1 = l = l + i;
        g.setColor(0x888888);
        for(int j1 = 0; j1 <= symbolRows; j1++)
            g.drawLine(k, l + j1 * i, k + i * symbolCols, l + j1 * i);

        for(int k1 = 0; k1 <= symbolCols; k1++)
            g.drawLine(k + k1 * i, i1, k + k1 * i, i1 + i * symbolRows);

        int l1 = (i - g.getFont().getHeight()) + 1;
        l1 /= 2;
        g.setColor(0xffffff);
        for(int i2 = 0; i2 < symbolRows; i2++)
        {
            for(int j2 = 0; j2 < symbolCols; j2++)
                if(i2 * symbolCols + j2 < symbolTable.length)
                    g.drawChar(symbolTable[i2 * symbolCols + j2], k + j2 * i + i / 2, i1 + i2 * i + l1, 17);

        }

    }

    public final int getPending()
    {
        return pending;
    }

    private int inputMode;
    private int caseMode;
    private char keyTable[][];
    private char symbolTable[];
    private int symbolPos;
    private int symbolCols;
    private int symbolRows;
    private int maxLength;
    private int keyRow;
    private int pending;
    private int charPos;
    private boolean symbolMode;
    private String text;
    private String selectLabel;
    private String cancelLabel;
    private AppController canvas;
    private boolean enabled;
}

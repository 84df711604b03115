/*
 * Builds a short text from keypad presses using multi-tap letters, direct digits or a grid of
 * symbols. The host passes key events to handleKey and calls tick regularly so that a tapped
 * letter is committed after a pause. The host also calls paintField and paintSymbolPicker to draw
 * the caret, the letter being cycled, the case label and the symbol grid. These share the pending
 * countdown, the key row and position being cycled, and the symbol cursor. symbolCols is set only
 * when the picker is painted, and up and down navigation depend on it.
 */
package com.tencent.mbox;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class InputMethod
{

    /**
     * Mode 0x10000 is treated as mode 0, and mode 0 starts in lowercase (caseMode 1); mode 2 keeps
     * caseMode 0, so its keys give digits only. maxLength starts at 12, but the argument always
     * replaces it.
     */
    public InputMethod(int mode, int max, AppController host)
    {
        symbolPos = 0;
        maxLength = 12;
        symbolMode = false;
        // Each row begins with the key's own character, which is matched against the key code ('2'
        // is 50), followed by the digit and then the row's letters or symbols; keyChar skips the
        // first column.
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
        // The symbols shown in the '*' picker, laid out row by row.
        symbolTable = (new char[] {
            ' ', '#', '~', '!', '@', '#', '$', '%', '^', '&', 
            '*', '(', ')', '+', '-', '=', '_', '*', '/', '\\', 
            '|', ',', '.', '?', ':', ';', '\'', '"', '<', '>', 
            '[', ']', '{', '}', '`'
        });
        text = "";
        selectLabel = "\u9009\u62E9";
        cancelLabel = "\u53D6\u6D88";
        this.host = host;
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
        // Mode 2 sends every key to handleCharKey; only mode 0 also has the '*' picker and '#'
        // case switching. Other modes handle no keys.
        if(inputMode == 2)
        {
            if(handleCharKey(keycode, action))
                return true;
        } else
        if(inputMode == 0)
        {
            // Key code 42 is '*'. Opening the picker first commits any pending letter, and when
            // the text is already full the picker stays closed; closing the picker with '*' adds
            // nothing.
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

                // The game actions are 2 left, 5 right, 1 up, 6 down and 8 fire. Left and right
                // wrap across the whole table.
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
                    // Down moves one row and wraps to the same column of the first row: with 35
                    // symbols and 8 columns, position 30 becomes 38, then 38 % 8 = 6.
                    symbolPos += symbolCols;
                    if(symbolPos >= symbolTable.length)
                        symbolPos %= symbolCols;
                    return true;

                case 1: // '\001'
                    // Up from the first row goes to the same column in the last row that has that
                    // column. With 35 symbols and 8 columns, the last row holds 3, so column 1
                    // goes to 33 and column 5 goes to 29 in the row above.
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

                // Fire appends the highlighted symbol and closes the picker.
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
                // In symbol mode the handled keys are consumed, so they never reach letter entry.
                return true;
            }
            if(handleCharKey(keycode, action))
                return true;
        }
        return false;
    }

    private boolean handleCharKey(int keycode, int action)
    {
        // Key code 35 is '#', which cycles through digits, lowercase and uppercase in mode 0.
        if(keycode == 35 && inputMode == 0)
        {
            caseMode++;
            if(caseMode > 2)
                caseMode = 0;
            return true;
        }
        // Left (unless it came from the '4' key, code 52) and a few special key codes delete the
        // last character; a letter still being cycled stays pending.
        if(action == 2 && keycode != 52 || keycode == -8 || keycode == -12 || keycode == -12345)
        {
            if(text.length() > 0)
                text = text.substring(0, text.length() - 1);
            return true;
        }
        int row = -1;
        int j = 0;
        // A linear search for the row whose first character equals the key code.
        do
        {
            if(j >= keyTable.length)
                break;
            if(keyTable[j][0] == keycode)
            {
                row = j;
                break;
            }
            j++;
        } while(true);
        if(row >= 0)
        {
            // When the text is full, the key is swallowed with no change.
            if(text.length() >= maxLength)
                return true;
            switch(caseMode)
            {
            case 0: // '\0'
                // Digit mode appends the row's digit at once, with no pending step.
                char c = keyChar(row, 0);
                if(c < '0' || c > '9');
                else
                    text = (new StringBuffer(String.valueOf(text))).append(c).toString();
                break;

            case 1: // '\001'
            case 2: // '\002'
                // Pressing the same key again while a letter is pending advances the position and
                // restarts the countdown at 14. Positions cycle over the letters and the digit, so
                // on '2' they go a, b, c, 2, a. A different key commits the old letter first, then
                // starts the new row at its first letter with a countdown of 16.
                if(pending > 0)
                    if(keyRow == row)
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
                        keyRow = row;
                        charPos = 1;
                    }
                else
                {
                    pending = 16;
                    keyRow = row;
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

    /**
     * Called on each host tick. The letter is committed when the countdown falls to 1, which is 15
     * ticks after a new key, and pending reaches 0 one tick later.
     */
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
        // Uppercase is applied only when a letter is shown or committed, so keyTable holds
        // lowercase letters only.
        if(caseMode == 2 && c >= 'a' && c <= 'z')
            c = (char)((c - 97) + 65);
        return c;
    }

    private char keyChar(int row, int pos)
    {
        return keyTable[row][pos + 1];
    }

    public final void paintField(Graphics g, int x, int y, int right)
    {
        // The caret is visible for 1000 ms of every 1500 ms.
        if(System.currentTimeMillis() % 1500L < 1000L)
        {
            g.setColor(0x155183);
            g.drawLine(x, y, x, y + g.getFont().getHeight() - 3);
        }
        // The pending letter is drawn white on a blue box at the caret; anchor 36 is bottom-left.
        if(pending > 0)
        {
            char c = currentChar();
            Font font = g.getFont();
            int width = font.charWidth(c);
            int height = font.getHeight() + 1;
            g.setColor(0xff);
            g.fillRect(x, y, width, height);
            g.setColor(0xffffff);
            g.drawChar(c, x, y + height - 2, 36);
        }
        // Mode 0 draws the current case label in a rounded box, right-aligned at right and one
        // line below y.
        if(inputMode == 0)
        {
            String label = "abc";
            if(caseMode == 0)
                label = "123";
            else
            if(caseMode == 1)
                label = "abc";
            else
            if(caseMode == 2)
                label = "ABC";
            g.setColor(0xffffff);
            int labelWidth = g.getFont().stringWidth(label);
            int boxX = (right - labelWidth) - 2;
            int boxY = y + g.getFont().getHeight() - 1;
            int boxWidth = labelWidth + 4;
            int boxHeight = g.getFont().getHeight() + 2;
            g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 4, 4);
            g.setColor(0);
            g.drawRoundRect(boxX, boxY, boxWidth, boxHeight, 4, 4);
            g.drawString(label, boxX + 2, boxY + 1, 20);
        }
    }

    public final void paintSymbolPicker(Graphics g)
    {
        if(!symbolMode)
            return;
        // Cells are square and large enough for either a line of text or the sample character.
        int cellSize = Math.max(g.getFont().getHeight() + 2, g.getFont().charWidth('\u56FD') + 2);
        // One cell width is left spare, and the row count is the ceiling of symbols divided by
        // columns. For a 240 pixel screen and 18 pixel cells this gives 12 columns, (35 + 11) / 12
        // = 3 rows, a 72 pixel box that includes the title row, and a left margin of 12.
        symbolCols = host.screenWidth / cellSize - 1;
        symbolRows = (symbolTable.length + symbolCols) - 1;
        symbolRows /= symbolCols;
        int height = (symbolRows + 1) * cellSize;
        int left = (host.screenWidth - symbolCols * cellSize) / 2;
        // The box is placed two cells above the bottom of the screen. A negative top is clamped to
        // 0 after the highlight is drawn; the highlight uses the clamped value itself.
        int top = (host.screenHeight - height) - cellSize * 2;
        g.setColor(0x444444);
        g.fillRect(left, top, symbolCols * cellSize, height);
        g.setColor(0x888888);
        g.drawRect(left, top, symbolCols * cellSize, height);
        g.setColor(0xaaaaaa);
        g.fillRect(left + symbolPos % symbolCols * cellSize, Math.max(top, 0) + cellSize + symbolPos / symbolCols * cellSize, cellSize, cellSize);
        if(top < 0)
            top = 0;
        g.setColor(0xffffff);
        g.drawString("\u9009\u62E9\u7B26\u53F7\uFF1A", left + 5, top + 1, 20);
        int gridTop = top = top + cellSize;
        g.setColor(0x888888);
        for(int row = 0; row <= symbolRows; row++)
            g.drawLine(left, top + row * cellSize, left + cellSize * symbolCols, top + row * cellSize);

        for(int col = 0; col <= symbolCols; col++)
            g.drawLine(left + col * cellSize, gridTop, left + col * cellSize, gridTop + cellSize * symbolRows);

        // Vertical padding that centres each glyph in its cell; anchor 17 is top and horizontal
        // centre.
        int padY = (cellSize - g.getFont().getHeight()) + 1;
        padY /= 2;
        g.setColor(0xffffff);
        for(int row = 0; row < symbolRows; row++)
        {
            for(int col = 0; col < symbolCols; col++)
                if(row * symbolCols + col < symbolTable.length)
                    g.drawChar(symbolTable[row * symbolCols + col], left + col * cellSize + cellSize / 2, gridTop + row * cellSize + padY, 17);

        }

    }

    public final int getPending()
    {
        return pending;
    }

    private int inputMode;
    /**
     * 0 is digits, 1 is lowercase and 2 is uppercase.
     */
    private int caseMode;
    private char keyTable[][];
    private char symbolTable[];
    private int symbolPos;
    private int symbolCols;
    private int symbolRows;
    private int maxLength;
    private int keyRow;
    /**
     * A countdown until the cycled letter is committed; 0 means nothing is pending.
     */
    private int pending;
    /**
     * The offset into the key row as used by keyChar: 0 is the digit and 1 is the first letter.
     */
    private int charPos;
    private boolean symbolMode;
    private String text;
    private String selectLabel;
    private String cancelLabel;
    private AppController host;
    private boolean enabled;
}

/*
 * Static drawing helpers for MIDP Graphics: a stepped screen transition, clipped drawing of one
 * region of an image, outlined and word-wrapped text, string replacement, and small layout
 * formulas. drawTransition keeps its progress in the static transitionStep, so only one transition
 * runs at a time. It advances by being called once per frame until it returns false. The
 * transitions draw through drawImageClipped, which changes the clip, and drawWrappedText relies on
 * splitLines to break its text.
 */
package rpg.game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GfxUtil {
    
    /**
     * Step count of the running transition, shared by all types and reset to 0 when a transition
     * ends.
     */
    static int transitionStep = 0;
    
    /**
     * Draws one step. Each piece of the area either reveals the matching region of img in the same
     * place or, when img is null, is filled black. It returns true while running and false on the
     * step that finishes, which also resets transitionStep; a type outside 0 to 5 draws nothing
     * and returns true.
     */
    public static boolean drawTransition(Graphics g, Image img, int xpos, int ypos, int swidth, int sheight, byte type) {
        int i, j, len, z;
        int diagonalLine = 8;
        switch (type) {
            case 0:
                // Type 0: eight vertical stripes, each widening from its left edge by 2 pixels per
                // step, with stripe i starting i steps later. Each width is capped at swidth/8,
                // plus 2 when swidth is not a multiple of 8, to cover the remainder.
                for (i = 0; i < diagonalLine; ++i) {
                    len = (transitionStep - i) * 2;
                    if (len < 0) {
                        len = 0;
                    }
                    if (len > swidth / diagonalLine) {
                        len = swidth / diagonalLine;
                        if (len * diagonalLine < swidth) {
                            len += 2;
                        }
                    }
                    if (img == null) {
                        g.setColor(0);
                        g.fillRect(xpos + i * swidth / diagonalLine, ypos, len, sheight);
                        continue;
                    }
                    drawImageClipped(g, img, i * swidth / diagonalLine, 0, xpos + i * swidth / diagonalLine, ypos, len, sheight);
                }
                // Example: swidth 176 gives stripes of 22; (19-8)*16 = 176 is not greater, but
                // (20-8)*16 = 192 is, so the call at step 20 draws and then returns false.
                if ((transitionStep - diagonalLine) * 2 * diagonalLine > swidth) {
                    transitionStep = 0;
                    return false;
                }
                break;
            case 1:
                // Type 1: all stripes grow together leftward from their right edges by 2 pixels
                // per step, with no cap, ending once step*16 exceeds swidth.
                for (i = 1; i <= diagonalLine; ++i) {
                    if (img == null) {
                        g.setColor(0);
                        g.fillRect(xpos + i * swidth / diagonalLine - transitionStep * 2, ypos, transitionStep * 2, sheight);
                        continue;
                    }
                    drawImageClipped(g, img, i * swidth / diagonalLine - transitionStep * 2, 0, xpos + i * swidth / diagonalLine - transitionStep * 2, ypos, transitionStep * 2, sheight);
                }
                if (transitionStep * 2 * diagonalLine > swidth) {
                    transitionStep = 0;
                    return false;
                }
                break;
            case 2:
                // Type 2: like type 0 but with eight horizontal bands over sheight, each band also
                // trimmed so it never passes the bottom.
                for (i = 0; i < diagonalLine; ++i) {
                    len = (transitionStep - i) * 2;
                    if (len < 0) {
                        len = 0;
                    }
                    if (len > sheight / diagonalLine) {
                        len = sheight / diagonalLine;
                        if (len * diagonalLine < sheight) {
                            len += 2;
                        }
                    }
                    if (i * sheight / diagonalLine + len > sheight) {
                        len = sheight - i * sheight / diagonalLine;
                    }
                    if (img == null) {
                        g.setColor(0);
                        g.fillRect(xpos, ypos + i * sheight / diagonalLine, swidth, len);
                        continue;
                    }
                    drawImageClipped(g, img, 0, i * sheight / diagonalLine, xpos, ypos + i * sheight / diagonalLine, swidth, len);
                }
                if ((transitionStep - diagonalLine) * 2 * diagonalLine > sheight) {
                    transitionStep = 0;
                    return false;
                }
                break;
            case 3:
                diagonalLine = 10;
                // Type 3: ten columns, each a stack of squares spaced swidth/10 apart vertically;
                // a square grows by len in both directions and is cut at the bottom edge, while
                // the end test uses sheight.
                for (i = 0; i < diagonalLine; ++i) {
                    len = (transitionStep - i) * 2;
                    if (len < 0) {
                        len = 0;
                    }
                    if (len > swidth / diagonalLine) {
                        len = swidth / diagonalLine;
                        if (len * diagonalLine < swidth) {
                            len += 2;
                        }
                    }
                    for (j = 0; j <= sheight; j += swidth / diagonalLine) {
                        if (j + len > sheight) {
                            z = sheight - j;
                        } else {
                            z = len;
                        }
                        if (img == null) {
                            g.setColor(0);
                            g.fillRect(xpos + i * swidth / diagonalLine, ypos + j, len, z);
                            continue;
                        }
                        drawImageClipped(g, img, i * swidth / diagonalLine, j, xpos + i * swidth / diagonalLine, ypos + j, len, z);
                    }
                }
                if ((transitionStep - diagonalLine) * 2 * diagonalLine > sheight) {
                    transitionStep = 0;
                    return false;
                }
                break;
            case 4:
                // Type 4: a brick pattern of 17 columns, with rows sheight/8 high; odd rows shift
                // left by swidth/32, half a column, and cells widen with type 0's stagger, 16
                // columns to the width.
                int tmp = 16;
                int h = sheight / 8;
                for (i = 0; i < tmp + 1; ++i) {
                    len = (transitionStep - i) * 2;
                    if (len < 0) {
                        len = 0;
                    }
                    if (len > swidth / tmp) {
                        len = swidth / tmp;
                        if (len * tmp < swidth) {
                            len += 2;
                        }
                    }
                    for (j = 0; j * h <= sheight; ++j) {
                        z = 0;
                        if ((j + 1) * h > sheight) {
                            z = sheight - j * h;
                        } else {
                            z = h;
                        }
                        if (img == null) {
                            g.setColor(0);
                            g.fillRect(xpos + (2 * i - j % 2) * swidth / (tmp * 2), ypos + j * h, len, z);
                            continue;
                        }
                        drawImageClipped(g, img, (2 * i - j % 2) * swidth / (tmp * 2), j * h, xpos + (2 * i - j % 2) * swidth / (tmp * 2), ypos + j * h, len, z);
                    }
                }
                if ((transitionStep - tmp) * 2 * tmp > sheight) {
                    transitionStep = 0;
                    return false;
                }
                break;
            case 5:
                // Type 5: columns swidth/16 wide and nine rows, with odd columns shifted up by
                // sheight/16; all cells grow downward together by 2 pixels per step, capped at
                // sheight/8 (plus 2 on a remainder) and at the bottom edge.
                tmp = 8;
                int w = swidth / 16;
                for (i = 0; i < tmp + 1; ++i) {
                    len = transitionStep * 2;
                    if (len < 0) {
                        len = 0;
                    }
                    if (len > sheight / tmp) {
                        len = sheight / tmp;
                        if (len * tmp < sheight) {
                            len += 2;
                        }
                    }
                    for (j = 0; j * w <= swidth; ++j) {
                        z = 0;
                        if ((2 * i - j % 2) * sheight / (tmp * 2) + len > sheight) {
                            z = sheight - (2 * i - j % 2) * sheight / (tmp * 2);
                        } else {
                            z = len;
                        }
                        if (img == null) {
                            g.setColor(0);
                            g.fillRect(xpos + j * w, ypos + (2 * i - j % 2) * sheight / (tmp * 2), w, z);
                            continue;
                        }
                        drawImageClipped(g, img, j * w, (2 * i - j % 2) * sheight / (tmp * 2), xpos + j * w, ypos + (2 * i - j % 2) * sheight / (tmp * 2), w, z);
                    }
                }
                if ((transitionStep - tmp) * 2 * tmp > sheight) {
                    transitionStep = 0;
                    return false;
                }
                break;
        }
        // The step counter advances only while the transition continues.
        ++transitionStep;
        return true;
    }
    
    /**
     * Copies the w by h region at (xpos, ypos) of tmpImg to (xpos2, ypos2): the clip is set to the
     * destination and the whole image is drawn top-left (20), offset by the difference. Example:
     * region (50, 0) to (40, 30) draws the image at (-10, 30). A null image only prints a message.
     */
    static void drawImageClipped(Graphics g, Image tmpImg, int xpos, int ypos, int xpos2, int ypos2, int w, int h) {
        if (tmpImg != null) {
            g.setClip(xpos2, ypos2, w, h);
            g.drawImage(tmpImg, xpos2 - xpos, ypos2 - ypos, 20);
            // The clip is reset to GameConfig.screenWidth x GameConfig.screenHeight, not to the
            // caller's clip.
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        } else {
            System.out.println("Image Null");
        }
    }
    
    /**
     * Each pass rebuilds the string around the first remaining occurrence of str2 until none is
     * left. Example: ("a-b-c", "-", "+") takes two passes to give "a+b+c". Any exception, such as
     * one from a null str, returns str as it stood.
     */
    public static String replaceAll(String str, String str2, String str3) {
        try {
            while (str.indexOf(str2) >= 0) {
                StringBuffer s = new StringBuffer();
                str = s.append(str.substring(0, str.indexOf(str2))).append(str3).append(str.substring(str.indexOf(str2) + str2.length())).toString();
            }
            return str;
        } catch (Exception e) {
            return str;
        }
    }
    
    /**
     * Four copies offset by one pixel in the outline colour form the border; the text colour is
     * drawn last so it sits on top and stays set on g.
     */
    public static void drawOutlinedText(Graphics g, int textCol, int outlineCol, String text, int xpos, int ypos, int anchor) {
        g.setColor(outlineCol);
        g.drawString(text, xpos + 1, ypos, anchor);
        g.drawString(text, xpos - 1, ypos, anchor);
        g.drawString(text, xpos, ypos + 1, anchor);
        g.drawString(text, xpos, ypos - 1, anchor);
        g.setColor(textCol);
        g.drawString(text, xpos, ypos, anchor);
    }

    /**
     * Breaks lines at spaces, commas, question marks and exclamation marks, stepping each line
     * down by the current font height.
     */
    public static void drawWrappedText(Graphics g, String message, int xpos, int ypos, int width, int anchor, int col) {
        g.setColor(col);
        Vector vecString = splitLines(message, g.getFont(), width, " ,?!");

        for (int i = 0; i < vecString.size(); i++) {
            g.drawString((String) vecString.elementAt(i), xpos, ypos + (g.getFont().getHeight()) * i, anchor);
        }
        vecString = null;
    }
    
    /**
     * 1 maps to 9 and any other i to 5*i; for example 0 gives 0 and 3 gives 15.
     */
    public static int spacingFor(int i) {
        if (i == 1) {
            return 9;
        }
        return 5 * i;
    }
    
    /**
     * For example 0 gives 15 and 2 gives 31.
     */
    public static int gridOffsetFor(int i) {
        return 8 * i + 15;
    }
    
    /**
     * For example 1 gives 9 and 3 gives 45.
     */
    public static int gridSizeFor(int i) {
        return 18 * i - 9;
    }
    
    /**
     * Breaks s into lines no wider than width, preferring to end a line just after a character in
     * endChars, which stays at the end of its line. Each pass takes one line off the front of
     * tmpStr, and pos carries the previous line's length as the first guess for the next. An
     * exception is printed and the lines found so far are returned.
     */
    public static Vector splitLines(String s, Font font, int width, String endChars) {
        Vector vLines = new Vector();
        String tmpStr = s;
        int pos = 1;

        try {
            while (!tmpStr.equals("")) {
                // search if there is end of line eol or eof 
                int eol = tmpStr.indexOf("\n");
                // ignore the line break if the text before it is too wide
                if ((eol > 0) && (font.stringWidth(tmpStr.substring(0, eol - 1)) >= width)) {
                    eol = -1;
                }
                if (eol == -1) {
                    // If the previous line was longer than everything left, the rest is taken
                    // whole.
                    if (pos > tmpStr.length()) {
                        eol = tmpStr.length();
                    } else {
                        eol = pos;
                        // eol moves one character at a time, down when the guess is too wide and
                        // up otherwise, until eol characters fit and eol+1 do not, or the end is
                        // reached. Example with 6-pixel characters and width 40: 6 characters (36)
                        // fit and 7 (42) do not, so eol stops at 6.
                        int step = (font.stringWidth(tmpStr.substring(0, eol)) > width) ? -1 : 1;
                        if (eol < tmpStr.length()) {
                            while (true) {
                                if ((font.stringWidth(tmpStr.substring(0, eol)) <= width) && (font.stringWidth(tmpStr.substring(0, eol + 1)) > width)) {
                                    break;
                                }
                                eol += step;
                                if (eol == tmpStr.length()) {
                                    break;
                                }
                            }
                        }
                    }
                    // The cut moves back until the character just before it is a break character;
                    // if none is found before the start, the width cut is kept. Example: "hello
                    // world" cut at 6 already ends in a space, giving "hello " and then "world".
                    if (!endChars.equals("")) {
                        int old = eol;
                        if (eol < tmpStr.length()) {
                            while (endChars.indexOf(tmpStr.substring(eol - 1, eol)) == -1) {
                                if (--eol == 0) {
                                    eol = old;
                                    break;
                                }
                            }
                        }
                    }
                }
                pos = eol;
                // we have eol or eof try to get substring 
                vLines.addElement(tmpStr.substring(0, eol));
                // check if we are at end of the string 
                if (eol == tmpStr.length()) {
                    tmpStr = "";
                } else {
                    tmpStr = tmpStr.substring(eol);
                    // A newline right after the cut is consumed so the next line does not start
                    // with it; a text that starts with a newline gives an empty first line.
                    if (tmpStr.substring(0, 1).equals("\n")) {
                        tmpStr = tmpStr.substring(1);
                    }
                }
            }
            return vLines;
        } catch (Exception ex) {
            System.out.println("getSubsection:" + ex);
        }
        return vLines;
    }
    
    /**
     * For example 0 gives 20 and 3 gives 65.
     */
    public static int rowOffsetFor(int i) {
        
        return 20 + i * 15;
        
    }
}

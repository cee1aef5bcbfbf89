/*
 * Runs the game as a full-screen MIDP canvas: run() ticks about every 50 ms, calls update or tick
 * on the screen object that matches currentState, and stores the byte it returns in nextState. A
 * requested change first covers the screen through drawTransition, or slides strips away after
 * changeBattle, and only then does changeState release the old screen and build or re-enter the
 * new one. Screens draw into backBuffer through backGraphics, and paint only copies that buffer or
 * slides strips of it. Key events set bits in keyFlags, which screens read and clear through
 * consumeKeyFlag and isSoftKeyPressed.
 */
package rpg.game;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends Canvas implements Runnable {
/**
 * Each KEY_ constant is one bit of keyFlags: digits 0 to 9 use bits 0 to 9, up, left, fire, right
 * and down use bits 10 to 14, star and pound use bits 15 and 16, and the three soft keys use bits
 * 17 to 19, so several held keys fit in one int.
 */
public static final int KEY_SOFT_3 = 524288;
public static final int KEY_DOWN = 16384;
public static final int KEY_LEFT = 2048;
public static final int KEY_FIRE = 4096;
public static final int KEY_RIGHT = 8192;
public static final int KEY_0 = 1;
public static final int KEY_1 = 2;
public static final int KEY_2 = 4;
public static final int KEY_3 = 8;
public static final int KEY_4 = 16;
public static final int KEY_5 = 32;
public static final int KEY_6 = 64;
public static final int KEY_7 = 128;
public static final int KEY_8 = 256;
public static final int KEY_9 = 512;
public static final int KEY_UP = 1024;
public static final int KEY_POUND = 65536;
public static final int KEY_STAR = 32768;
static final byte DIR_NONE = 5;
static final byte DIR_DOWN = 1;
static final byte DIR_UP = 0;
static final byte DIR_CENTER = 4;
static final byte DIR_RIGHT = 3;
static final byte DIR_LEFT = 2;
/**
 * Raw key codes that keyCodeToFlag maps straight to the KEY_SOFT_ bits, before any game action
 * lookup.
 */
public static final int KEYCODE_SOFT_3 = -8;
public static final int KEYCODE_SOFT_1 = -6;
public static final int KEYCODE_SOFT_2 = -7;
public static final int KEY_SOFT_1 = 131072;
public static final int KEY_SOFT_2 = 262144;
/**
 * changeState and run switch on the literal values: 1 means no change requested, 2 MainMenu, 3
 * DialogScreen, 4 and 9 MenuHandler, 5 ends the loop, 6 CharacterSelect, 8 BattleScreen held in
 * mapScreen, 10 BattleScene.
 */
public static final byte STATE_BATTLE_SCENE = 10;
public static final byte STATE_TITLE = 3;
public static final byte STATE_EXIT = 5;
public static final byte STATE_START = 0;
public static final byte STATE_HELP = 6;
public static final byte STATE_MAIN_MENU = 2;
public static final byte STATE_NONE = 1;
public static final byte STATE_SUB_MENU = 9;
public static final byte STATE_MENU = 4;
public static final byte STATE_MAP = 8;
SoundManager soundManager;
Image backBuffer;
/**
 * 0 when idle, 1 while drawTransition covers the screen, 2 while it uncovers it; run switches
 * state on the first tick it sees 2.
 */
byte transitionPhase;
/**
 * State to enter once the cover completes; run sets it back to 1 right after calling changeState.
 */
byte transitionTarget;
int auxValue;
int auxIndex;
/**
 * Pixels left in the strip slide started by changeBattle; while above zero, run skips screen
 * updates and paint draws strips instead of the whole buffer.
 */
int slideOffset;
/**
 * Static counter that drawTransition moves by one per call and resets at each phase change.
 */
static int transitionStep = 0;
/**
 * Random strip heights built by changeBattle; their sum reaches at least the screen height.
 */
int[] stripHeights;
/**
 * When set, run draws promptText in a centred box on every tick that has no transition running.
 */
boolean promptPending;
String promptText;
byte currentState;
DialogScreen dialogScreen;
int battleEnemyType;
// Mode for the next DialogScreen (5 plays chapter dialogStart from row 0); 0 when none is set.
int dialogMode;
int dialogStart;
int modeTimer;
// 1-based stage the next BattleScreen starts on; 0 keeps the current one.
int pendingStage;
long tickCount;
MenuHandler menuScreen;
byte auxByte;
BattleScene battleScene;
SaveData hud;
CharacterSelect characterSelect;
BattleScreen mapScreen;
Graphics backGraphics;
public static int nowBattleNo;
Image bgImage;
Image frameImage;
Image handImage;
Image numsImage;
Image auxImage;
boolean bRunning;
public int keyFlags;
public boolean auxFlag;
public String leftSoftLabel = "";
public String rightSoftLabel = "";
MainMenu mainMenu;
int auxCounter;
public int auxInt;
/**
 * Byte returned by the active screen each tick; 1 means stay, any other value starts a transition
 * on the next idle tick.
 */
byte nextState;
public int auxX;
public int auxY;
nurturanceMID midlet;
/**
 * lastKey and lastKeyTick let keyPressed drop a repeat of the same key within one tick.
 */
public int lastKey;
public long lastKeyTick;
byte previousState;
Random random;
public int auxParam;
public int auxOffset;
public int auxTotal = 0;
byte[] auxBytes;
Thread gameThread;
boolean auxReady;

public BattleCanvas(nurturanceMID nurturancemid) {
bRunning = true;
auxCounter = 0;
promptPending = false;
promptText = "";
slideOffset = 0;
random = new Random(System.currentTimeMillis());
setFullScreenMode(true);
midlet = nurturancemid;
// The screen size must be set before the back buffer is created from it.
GameConfig.screenWidth = 176;
GameConfig.screenHeight = 220;
backBuffer = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
backGraphics = backBuffer.getGraphics();
// A failing load prints the trace and leaves that image and the ones after it null.
try {
    frameImage = Image.createImage("/res/frame1.png");
    handImage = Image.createImage("/res/hand.png");
    bgImage = Image.createImage("/res/imgbg.png");
    numsImage = Image.createImage("/res/nums.png");
}
catch(Exception exception) {
    exception.printStackTrace();
}
hud = new SaveData(this);
soundManager = new SoundManager(this);
// currentState is still 0 here, so changeState tears nothing down and creates the MainMenu.
changeState((byte)2);
backGraphics.setFont(GameConfig.font);
}

/**
 * Reports a soft key only while its label is set, so a soft key with no label showing reads as not
 * pressed; flag goes on to consumeKeyFlag to decide whether the bit is cleared. Any other key bit
 * gives false.
 */
public boolean isSoftKeyPressed(int i, boolean flag) {
if((i == KEY_SOFT_2 && rightSoftLabel != "" || i == KEY_SOFT_1 && leftSoftLabel != "") && consumeKeyFlag(i, flag))
    return true;
return false;
}

/**
 * Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, putting the labels in the two bottom corners.
 */
public void drawSoftKeyLabels() {
if(leftSoftLabel != "")
    GfxUtil.drawOutlinedText(backGraphics, 0, 0xffffcc, leftSoftLabel, 1, GameConfig.screenHeight - 1, 36);
if(rightSoftLabel != "")
    GfxUtil.drawOutlinedText(backGraphics, 0, 0xffffcc, rightSoftLabel, GameConfig.screenWidth - 1, GameConfig.screenHeight - 1, 40);
}
public void setSoftKeyLabels(String s, String s1) {
leftSoftLabel = s;
rightSoftLabel = s1;
}
/**
 * Starts the strip slide: slideOffset becomes the screen width, and run counts it down and calls
 * changeState(nextState) when it reaches zero. Sounds are stopped before the slide starts.
 */
public void changeBattle(int enemyType, int enemyIndex) {
nowBattleNo = enemyIndex;
System.out.println("the current changeBattleId= " + enemyIndex);
soundManager.stopAll();
soundManager.stopTrack((byte)7);
slideOffset = GameConfig.screenWidth;
battleEnemyType = enemyType;
// split the screen into horizontal strips of random height for the slide effect
int heights[] = new int[GameConfig.screenHeight / 2];
int count = 0;
for(int total = 0; total < GameConfig.screenHeight;) {
    // Each strip is 1 to 20 px and the loop stops once the total reaches screenHeight, so the last
    // strip can reach past the bottom. Example: strips of 20 px each give 11 strips for 220 px.
    heights[count] = Math.abs(random.nextInt()) % 20 + 1;
    total += heights[count];
    count++;
}

// Copied to an exact-length array because paint walks stripHeights.length.
stripHeights = new int[count];
for(int n = 0; n < count; n++)
    stripHeights[n] = heights[n];
}
/**
 * Works in two steps: release the current screen, then create or re-enter the one for newState; it
 * then records previousState and resets nextState to 1 so the new screen is not left at once.
 */
private void changeState(byte newState){
switch (currentState){
    case 3:
        dialogScreen.releaseImages();
        dialogScreen = null;
        break;
    case 8:
        mapScreen.releaseAll();
        // Going from the map to a battle keeps mapScreen with its images released, so state 8 can
        // later reset it, reload images and call enter instead of building a new one.
        if(newState != 10){
            mapScreen = null;
        }
        break;
    case 4:
    case 9:
        menuScreen.onEnter();
        menuScreen = null;
        break;
    case 6:
        characterSelect.onEnter();
        characterSelect = null;
        break;
    case 10:
        battleScene.releaseImages();
        battleScene = null;
        break;
    // MainMenu is reset but kept, so re-entering state 2 calls enterState(5) on the same object.
    case 2:
        mainMenu.resetState(true, -1);
        break;
}
switch (newState){
    case 3:
        if(dialogScreen == null)
            dialogScreen = new DialogScreen(this);
        break;
    case 8:
        if(mapScreen == null)
            mapScreen = new BattleScreen(this);
        else{
            mapScreen.reset();
            mapScreen.loadImages();
            mapScreen.enter();
        }
        break;
    case 4:
    case 9:
        break;
    case 6:
        characterSelect = new CharacterSelect(this);
        break;
    // Clearing bRunning makes run leave its loop after this tick and call midlet.exitGame.
    case 5:
        bRunning = false;
        break;
    case 10:
        if(battleScene == null)
            battleScene = new BattleScene(this);
        break;
    case 2:
        if(mainMenu == null)
            mainMenu = new MainMenu(this);
        else
            mainMenu.enterState((byte)5);
        break;
}
previousState = currentState;
currentState = newState;
nextState = 1;
}
/**
 * True only when every bit in i is set; with flag the bits are also cleared so one press is
 * handled once. Example: keyFlags 4098 (fire plus key 1) and i 4096 give true and leave 2.
 */
public boolean consumeKeyFlag(int i, boolean flag) {
if((keyFlags & i) == i) {
    if(flag)
        keyFlags &= ~i;
    return true;
}
return false;
}

/**
 * Tiles bgImage over the k by l rectangle at (i, j), clipping the last column and row to what
 * remains. Example: a 16 px tile and k 40 draw at x offsets 0, 16 and 32 with widths 16, 16 and 8.
 */
public void fillTiledBackground(Graphics g, int i, int j, int k, int l) {
int width = bgImage.getWidth();
int height = bgImage.getHeight();
for(int x = 0; x <= k; x += width)
    for(int y = 0; y <= l; y += height) {
        GfxUtil.drawImageClipped(g, bgImage, 0, 0, i + x, j + y, width > k - x ? k - x : width, height > l - y ? l - y : height);
    }

}

// maps a key code to its bit in keyFlags; falls back to the game action for other keys
private int keyCodeToFlag(int i) {
int j = 0;
boolean flag = true;
switch(i) {
default:
    flag = false;
    break;
case 35: // '#'
    j = 65536;
    break;
case 42: // '*'
    j = 32768;
    break;
case 48: // '0'
    j = 1;
    break;
case 49: // '1'
    j = 2;
    break;
case 50: // '2'
    j = 4;
    break;
case 51: // '3'
    j = 8;
    break;
case 52: // '4'
    j = 16;
    break;
case 53: // '5'
    j = 32;
    break;
case 54: // '6'
    j = 64;
    break;
case 55: // '7'
    j = 128;
    break;
case 56: // '8'
    j = 256;
    break;
case 57: // '9'
    j = 512;
    break;
// Soft keys use the negative codes also listed as KEYCODE_SOFT_1 to KEYCODE_SOFT_3.
case -6:
    j = 131072;
    break;
case -7:
    j = 262144;
    break;
case -8:
    j = 524288;
    break;
}
// Other keys go through MIDP game actions, where 1, 2, 5, 6 and 8 are UP, LEFT, RIGHT, DOWN and
// FIRE; a key with none of these returns 0 and sets no bit.
if(!flag) {
    switch(getGameAction(i)) {
    case 1: // '\001'
        j = 1024;
        break;
    case 2: // '\002'
        j = 2048;
        break;
    case 8: // '\b'
        j = 4096;
        break;
    case 5: // '\005'
        j = 8192;
        break;
    case 6: // '\006'
        j = 16384;
        break;
    }

}
return j;
}

/**
 * Setting midlet.exiting makes run skip its body until showNotify clears it; keys are cleared so
 * nothing stays held, and the active dialog, menu or map is told to open its menu or pause.
 */
public void hideNotify() {
midlet.exiting = true;
clearKeys();
soundManager.stopAll();
if(currentState == 3)
    dialogScreen.toggleMenu(true);
else
if(currentState == 4 && menuScreen != null)
    menuScreen.setActive(true);
else
if(currentState == 8 && mapScreen != null)
    mapScreen.setPaused(true);
}

/**
 * The bit is set unless the same key was already recorded in this tick. Example: fire pressed
 * twice at tick 40 is recorded once, while a different key at tick 40 is still recorded. The bit
 * stays until keyReleased or consumeKeyFlag clears it.
 */
public void keyPressed(int i) {
int j = keyCodeToFlag(i);
if(tickCount - lastKeyTick >= 1L || j != lastKey) {
    keyFlags |= j;
    lastKey = j;
    lastKeyTick = tickCount;
}
}

public void keyReleased(int i) {
keyFlags &= ~keyCodeToFlag(i);
}
public String getText(int state) {
return null;
}


/**
 * Anchor 20 is TOP|LEFT. During a slide the screen is cleared to black and strips of the back
 * buffer are drawn shifted sideways; in the last 10 px only a centred white message is shown.
 */
public void paint(Graphics g) {
int dy=0;
if(slideOffset > 0) {
    g.setColor(0);
    g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    if(slideOffset - 10 > 0) {
        // alternate strips slide in from the left and from the right
        for(int k = 0; k < stripHeights.length; k++) {
            // Even strips go to x = slideOffset - 4 - width and odd strips to width - slideOffset
            // + 4. Example with width 176: at slideOffset 176 they sit at -4 and 4, at 100 at -80
            // and 80.
            GfxUtil.drawImageClipped(g, backBuffer, 0, dy, k % 2 == 0 ? slideOffset - 4 - GameConfig.screenWidth : GameConfig.screenWidth - slideOffset + 4, dy, GameConfig.screenWidth, stripHeights[k]);
            dy += stripHeights[k];
        }

        return;
    } else {
        g.setColor(0xffffff);
        g.drawString("\u6b63\u5728\u52a0\u8f7d......", GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 17);
    }
} 
else {
    g.drawImage(backBuffer, 0, 0, 20);
}
}

/**
 * Overlays the back buffer with black and moves transitionStep once per call. Phase 1 grows the
 * cover and, once it is complete, sets phase 2, which run takes as the moment to change state;
 * phase 2 shrinks the cover and returns to phase 0. Unless the target is 5, a centred white
 * message is drawn when the cover completes.
 */
public void drawTransition(byte type) {
int x0 = 0;
int y0 = 0;
int dy = 8;
int k = GameConfig.screenWidth;
int l = 6;
backGraphics.setColor(0);
if(transitionPhase == 1) {
    switch(type) {
    default:
        break;

    // Type 0 uses 8 vertical bars; bar i starts i steps late and grows 2 px per step up to k / 8,
    // which is 22 px on a 176 px screen.
    case 0: // '\0'
        int columns = 8;
        for(int i = 0; i < columns; i++) {
            int w = (transitionStep - i) * 2;
            if(w < 0)
                w = 0;
            if(w > k / columns) {
                w = k / columns;
                if(w * columns < k)
                    w += 2;
            }
            backGraphics.fillRect((i * k) / columns + x0, y0, w, GameConfig.screenHeight);
        }
        // With 176 px, (step - 8) * 16 first exceeds 176 at step 20; phase 2 then restarts the
        // count at 176 / 16 = 11 and counts down.
        if((transitionStep - columns) * 2 * columns > k) {
            transitionStep = k / (2 * columns);
            transitionPhase = 2;
            if(transitionTarget != 5) {
                backGraphics.setColor(0xffffff);
                backGraphics.drawString("\u6b63\u5728\u52a0\u8f7d......", GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 17);
            }
        }
        break;

    // Type 1 splits the screen into 16 px cells (176 / 11); the squares in column i start i steps
    // late and grow 2 px per step, and rowHeight clips the last row at the bottom, where row 208
    // leaves 12 px.
    case 1: // '\001'
        int height = GameConfig.screenHeight;
        int cells = 11;
        backGraphics.setColor(0);
        for(int i = 0; i < cells; i++) {
            int w = (transitionStep - i) * 2;
            if(w < 0)
                w = 0;
            if(w > k / cells) {
                w = k / cells;
                if(w * cells < k)
                    w += 2;
            }
            for(int row = 0; row <= height; row += k / cells) {
                int rowHeight;
                if(row + w > height)
                    rowHeight = height - row;
                else
                    rowHeight = w;
                backGraphics.fillRect((i * k) / cells, row, w, rowHeight);
            }

        }

        // (step - 11) * 22 first exceeds 220 at step 22, when every square has reached 16 px.
        if((transitionStep - cells) * 2 * cells > height) {
            transitionStep = 0;
            transitionPhase = 2;
            if(transitionTarget != 5) {
                backGraphics.setColor(0xffffff);
                backGraphics.drawString("\u6b63\u5728\u52a0\u8f7d......", GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 17);
            }
        }
        break;
    }
    transitionStep++;
} else
if(transitionPhase == 2)
    switch(type) {
    default:
        break;

    case 0: // '\0'
        int columns = 8;
        for(int i = 0; i < columns; i++) {
            int w = (transitionStep + i) * 2;
            if(w < 0)
                w = 0;
            if(w > k / columns) {
                w = k / columns;
                if(w * columns < k)
                    w += 2;
            }
            // Each bar is anchored to its right edge and shrinks as transitionStep counts down;
            // the phase ends once step + 8 drops below zero.
            backGraphics.fillRect(((i + 1) * k) / columns - w, y0, w, GameConfig.screenHeight);
        }

        if(transitionStep + columns < 0) {
            transitionStep = 0;
            transitionPhase = 0;
        }
        transitionStep--;
        break;

    case 1: // '\001'
        int height = GameConfig.screenHeight;
        int cells = 11;
        backGraphics.setColor(0);
        for(int i = 0; i < cells; i++) {
            int w = (transitionStep - i) * 2;
            if(w < 0)
                w = 0;
            if(w > k / cells) {
                w = k / cells;
                if(w * cells < k)
                    w += 2;
            }
            for(int row = 0; row <= height; row += k / cells) {
                int rowHeight;
                if(row + w > height)
                    rowHeight = height - row;
                else
                    rowHeight = w;
                // These two rectangles fill the part of each cell to the right of and below a
                // growing w by w square, so the black area shrinks as w rises from 0 to 16.
                backGraphics.fillRect((i * k) / cells + w, row, k / cells - w, k / cells);
                backGraphics.fillRect((i * k) / cells, row + rowHeight, k / cells, k / cells - rowHeight);
            }

        }

        if((transitionStep - cells) * 2 * cells > height) {
            transitionStep = 0;
            transitionPhase = 0;
        }
        transitionStep++;
        break;
    }

}

/**
 * Fills the inside black, places four 34 by 22 corner pieces taken from frameImage at x 0, 34, 68
 * and 102, and joins them with edge lines; the bottom corners sit 24 px above y + cy.
 */
public void drawFrame(Graphics g, int x, int y, int cx, int cy) {
g.setColor(0);
g.fillRect(x + 1, y + 1, cx - 3, cy - 3);
int topLeft[] = {
    x, y
};
int topRight[] = {
    x + cx, y
};
int bottomLeft[] = {
    x, y + cy
};
int bottomRight[] = {
    x + cx, y + cy
};
GfxUtil.drawImageClipped(g, frameImage, 0, 0, topLeft[0], topLeft[1], 34, 22);
GfxUtil.drawImageClipped(g, frameImage, 34, 0, topRight[0] - 34, topRight[1], 34, 22);
GfxUtil.drawImageClipped(g, frameImage, 68, 0, bottomLeft[0], bottomLeft[1] - 24, 34, 22);
GfxUtil.drawImageClipped(g, frameImage, 102, 0, bottomRight[0] - 34, bottomRight[1] - 24, 34, 22);
g.setColor(51199);
g.drawLine(x + 34, y + 2, topRight[0] - 34, y + 2);
g.drawLine(bottomLeft[0] + 34, bottomLeft[1] - 5, bottomRight[0] - 34, y + cy - 5);
g.drawLine(x, y + 22, x, bottomLeft[1] - 24);
g.drawLine((x + cx) - 1, y + 22, bottomRight[0] - 1, bottomRight[1] - 24);
}

public void drawFilledFrame(Graphics g, int x, int y, int cx, int cy, int color) {
g.setColor(color);
g.fillRect(x + 1, y + 1, cx - 3, cy - 3);
drawFrame(g, x, y, cx, cy);
}

/**
 * Draws a 3 px two-tone border, then copies the four 16 by 14 quadrants of the top-left 32 by 28
 * area of frameImage onto the corners.
 */
public void drawBorder(Graphics g, int x, int y, int cx, int cy) {
g.setColor(2566202);
g.drawLine(x + 1, y + 1, (x + cx) - 3, y + 1);
g.setColor(5390848);
g.fillRect(x + 1, y + 2, cx - 2, 2);
g.fillRect(x + 2, (y + cy) - 3, cx - 4, 3);
g.fillRect(x, y + 2, 3, cy - 4);
g.fillRect((x + cx) - 3, y + 2, 3, cy - 4);
g.setColor(13542400);
g.drawLine(x + 1, y + 2, x + cx - 1, y + 2);
g.drawLine(x + 1, (y + cy) - 2, (x + cx) - 2, (y + cy) - 2);
g.drawLine(x + 1, y + 1, x + 1, (y + cy) - 2);
g.drawLine((x + cx) - 2, y + 1, (x + cx) - 2, (y + cy) - 2 - 1);
GfxUtil.drawImageClipped(g, frameImage, 0, 0, x, y, 16, 14);
GfxUtil.drawImageClipped(g, frameImage, 16, 0, (x + cx) - 16, y, 16, 14);
GfxUtil.drawImageClipped(g, frameImage, 0, 14, x, (y + cy) - 14, 16, 14);
GfxUtil.drawImageClipped(g, frameImage, 16, 14, (x + cx) - 16, (y + cy) - 14, 16, 14);
}
public void drawColoredPanel(Graphics g, int x, int y, int w, int h, int bgColor){
g.setColor(bgColor);
g.fillRect(x+1, y+1, w-3, h-3);
drawBorder(g, x, y, w, h);
}

/**
 * The tiled inside starts 1 px in and is 3 px smaller each way, the same area drawColoredPanel
 * fills.
 */
public void drawTiledPanel(Graphics g, int x, int y, int w, int h,
        byte unused) {
    fillTiledBackground(g, x + 1, y + 1, w - 3, h - 3);
    drawBorder(g, x, y, w, h);
}

/**
 * Height is the wrapped line count times fontHeight plus moveSpeeds[0] and [1]; text width is
 * maxWidth less moveSpeeds[2] and [3]. Shift binds looser than minus, so x is (screenWidth -
 * maxWidth) / 2. Example: maxWidth 132 from run puts the box at x 22.
 */
public void drawMessageBox(String s, int maxWidth) {
int textWidth = maxWidth - GameConfig.moveSpeeds[2] - GameConfig.moveSpeeds[3];
int h = GameConfig.fontHeight * GfxUtil.splitLines(s, GameConfig.font, textWidth, ",!. ").size() + GameConfig.moveSpeeds[0] + GameConfig.moveSpeeds[1];
backGraphics.setColor(0xffffff);
drawFilledFrame(backGraphics, GameConfig.screenWidth - maxWidth >> 1, GameConfig.screenHeight - h >> 1, maxWidth, h, GameConfig.tintColors[0]);
GfxUtil.drawWrappedText(backGraphics, s, GameConfig.screenWidth / 2, (GameConfig.screenHeight - h) / 2 + GameConfig.moveSpeeds[0], textWidth, 17, 0xffffff);
}

public void clearSlot(int tileX, int tileY, int fillValue) {
}
/**
 * Right-aligns value in digits slots of 8 px, writing the ones digit first and moving left.
 * Example: value 305 with digits 4 draws 5 at x + 24, 0 at x + 16 and 3 at x + 8, leaving x empty;
 * value 0 draws a single digit.
 */
public void drawNumber(int x, int y, int value, int digits) {
int pos = digits - 1;
int v = value;
drawDigit(x + pos * 8, y, v % 10);
while(v / 10 > 0) {
    pos--;
    v /= 10;
    drawDigit(x + pos * 8, y, v % 10);
}
}
/**
 * Digit glyphs are 8 by 8 and sit side by side in numsImage, so digit d starts at x 8 * d.
 */
public void drawDigit(int x, int y, int digit) {
GfxUtil.drawImageClipped(backGraphics, numsImage, 8 * digit, 0, x, y, 8, 8);
}

/**
 * Draws a 90 px framed panel at the top with two-tone dividers and a 50 by 15 white box at (3,
 * 46), in which hud.playerName is centred at x 28 with anchor 17 (TOP|HCENTER).
 */
public void drawNameBox() {
drawFilledFrame(backGraphics, 0, 0, GameConfig.screenWidth, 90, 0);
backGraphics.setColor(5390848);
backGraphics.fillRect(53, 2, 3, 61);
backGraphics.fillRect(3, 61, 170, 3);
backGraphics.setColor(13542400);
backGraphics.drawLine(54, 2, 54, 61);
backGraphics.drawLine(2, 62, 173, 62);
backGraphics.setColor(0); 
backGraphics.drawLine(3, 45, 52, 45);
backGraphics.setColor(0xffffff);
backGraphics.fillRect(3, 45 + 1, 50, 15);
backGraphics.setColor(0);
backGraphics.drawString(hud.playerName, 28,  54 - GameConfig.fontHeight / 2, 17);
}

/**
 * Resetting lastKeyTick as well means the next keyPressed is never dropped as a same-tick repeat.
 */
public void clearKeys() {
keyFlags = 0;
lastKey = 0;
lastKeyTick = 0L;
}

/**
 * Each pass advances tickCount, moves the slide or transition on, updates the active screen, draws
 * overlays, repaints and waits out the rest of a 50 ms frame. Each pass catches its own
 * exceptions, so one failure does not end the loop.
 */
public void run() {
long millis = System.currentTimeMillis();
while(bRunning)
{
	try {
		if(midlet.exiting)
			continue;
		tickCount++;
		// The slide step is (width - slideOffset) / 6 + 2, capped at 10. Example with width 176:
		// it starts at 2 px per tick and reaches the cap once 48 px have slid.
		if(slideOffset > 0) {
			int j;
			if((j = (GameConfig.screenWidth - slideOffset) / 6 + 2) > 10)
				j = 10;
			slideOffset -= j;
			if(slideOffset <= 0) {
				slideOffset = 0;
				changeState(nextState);
				nextState = 1;
				// The tick that ends the slide skips the repaint and the frame wait.
				continue;
			} 
		}
		else{
			// start a transition when a new state is requested and switch once the screen is covered
			if(transitionPhase == 2 && transitionTarget != 1){
				changeState(transitionTarget);
				transitionTarget = 1;
			}
			else if(transitionPhase == 0 && nextState != 1){
				transitionTarget = nextState;
				transitionPhase = 1;
			}
			try {
				if(currentState == 2){
					// The main menu is not updated while a transition into state 2 is pending.
					if(mainMenu != null && transitionTarget != 2)
						nextState = mainMenu.update();
				}
				else if(currentState == 3){
					if(dialogScreen != null)
						nextState = dialogScreen.update();
				}
				else if(currentState == 6){
					if(characterSelect != null)
						nextState = characterSelect.update();
				}
				else if(currentState == 4 || currentState == 9){
					if(menuScreen != null)
						nextState = menuScreen.update();
				}
				else if(currentState == 8){
					if(mapScreen != null)
						nextState = mapScreen.tick();
				}
				else if(currentState == 10){
					if(battleScene != null)
						nextState = battleScene.tick();
				}
			}
			catch(Exception exception) {
				exception.printStackTrace();
			}
		
			// The prompt is drawn after the screen's own drawing so it stays on top.
			if(promptPending && transitionPhase == 0)
				drawMessageBox(promptText, GameConfig.screenWidth * 3 / 4);
			drawSoftKeyLabels();
			// Transitions here always use type 1, the cell pattern.
			if(transitionPhase > 0)
				drawTransition((byte)1);
		}
		repaint();
		serviceRepaints();
		long millis2 = System.currentTimeMillis();
		try {
			// Example: a 30 ms tick sleeps 20 ms; a tick of 50 ms or more only yields.
			if(millis2 - millis < 50L)
				Thread.sleep(50L - (millis2 - millis));
			else
				Thread.yield();
		}
		catch(Exception exception2) {
			exception2.printStackTrace();
		}
		millis = System.currentTimeMillis();
	}
	catch(Exception exception1) {
		exception1.printStackTrace();
	}
}
// Reached once state 5 or stopThread (the host destroying the MIDlet) clears bRunning.
midlet.exitGame();
}

/**
 * Clears the flag set by hideNotify so run resumes ticking.
 */
public void showNotify() {
midlet.exiting = false;
}

/**
 * Runs run on a new thread held in gameThread.
 */
public void startThread() {
gameThread = new Thread(this);
gameThread.start();
}

public void stopThread() {
// Ends the loop and drops the reference. exitGame then sees the thread gone and does not notify again.
bRunning = false;
gameThread = null;
}

public void vibrate(int duration) {
// Vibrates only while hud.hasSaved is true. Any error from vibrate is ignored.
if(hud.hasSaved)
    try {
        Display.getDisplay(midlet).vibrate(duration);
    }
    catch(Exception exception) { }
}
}

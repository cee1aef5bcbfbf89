/*
 * Drives the game's front-end screens as a byte-coded state machine: a chain of timed splash
 * logos, a start screen, then a main menu that branches into about, help and settings pages. The
 * caller invokes update() once per tick. It applies any pending nextState through enterState and
 * runs initState once on entry to load images and text. render() then paints the back buffer and
 * returns handleInput()'s verdict. When a screen reports STATE_DONE, update picks the successor
 * and calls resetState to stop music and free images; the static menu images are shared with
 * paintLogo as the sub-pages' backdrop.
 */
package rpg.game;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenu {
    public static final byte STATE_ABOUT = 6;
    public static final byte STATE_HELP = 8;
    public static final byte STATE_BOOT = 0;
    public static final byte STATE_LOGO_MET = 4;
    public static final byte STATE_LOGO_MONTER = 2;
    public static final byte STATE_LOGO_SPLASH = 3;
    public static final byte STATE_MAIN_MENU = 5;
    /**
     * Doubles as the "no pending change" value of nextState and as handleInput's "stay on this
     * screen" result.
     */
    public static final byte STATE_IDLE = 1;
    /**
     * Only a result code: render returns it to tell update that the current screen has finished,
     * and update then replaces it with the successor state.
     */
    public static final byte STATE_DONE = 100;
    public static final byte STATE_SETTINGS = 9;
    public static final byte STATE_START = 7;
    int bgColor;
    public byte state;
    /**
     * Static, so every caller of paintLogo shares one animation: logoPhase picks which start-menu
     * frame is drawn and logoTimer counts calls down from 10 before the frames swap.
     */
    public static int logoPhase = 0;
    int scrollOffset;
    public static int logoTimer = 10;
    int ticks = 0;
    Image arrowImage;
    /**
     * Loaded when state 5 is entered and kept while about, help and settings are open, because
     * paintLogo draws them as the backdrop there; releaseImages drops them.
     */
    public static Image startMenuFrameB = null;
    public static Image mainMenuImage = null;
    Image splashImage;
    public static Image menuFlagImage = null;
    public static Image startMenuFrameA = null;
    /**
     * Per-screen countdown in handleInput calls: the logos finish when it runs out, and the start
     * screen shows its prompt only once it has reached zero.
     */
    int delayTicks;
    /**
     * True from enterState until initState finishes, so each screen's init block runs exactly once
     * per entry.
     */
    private boolean entering;
    public boolean changed;
    /**
     * Main-menu intro countdown from 20: menu keys are ignored until it reaches zero, and render
     * reveals entries as it falls.
     */
    int introProgress;
    /**
     * Six (x, y) pairs, one per menu entry, read at selection*2 and selection*2+1 as the top-left
     * of the flag drawn beside the chosen entry.
     */
    int[] sparkleCoords = {77, 53, 26, 179, 52, 113, 76, 179, 101, 113, 126, 179};
    final String[] menuLabels = {"开始游戏", "继续游戏", "关于", "帮助", "设置", "退出"};
    byte pendingState;
    /**
     * Pending screen change applied at the start of the next update; 1 means none. Starting at 2
     * makes the first update enter the first logo.
     */
    public byte nextState;
    BattleCanvas game;
    public byte prevState;
    /**
     * Main-menu cursor; the shown code only gives it values 0 to 5.
     */
    int selection;
    int lineCount;
    /**
     * Text of the about or help page, shown lineCount rows at a time starting at scrollOffset.
     */
    Vector lines;

    public MainMenu(BattleCanvas game) {
        this.selection = 0;
        this.game = game;
        this.nextState = 2;
    }

    /**
     * Records the old state in prevState so the main menu can tell whether it is returning from a
     * sub-page. Setting nextState back to 1 stops update from re-entering on the next tick, and
     * entering makes the new state's init block run once. Ends by asking the canvas to repaint.
     */
    public void enterState(byte newState) {
        this.entering = true;
        this.prevState = this.state;
        this.state = newState;
        this.nextState = 1;
        this.changed = true;
        this.game.repaint();
    }

    /**
     * Drops the splash image and the four static menu images and requests garbage collection;
     * arrowImage and lines are left as they are. The static images are reloaded only by initState
     * for state 5.
     */
    public void releaseImages() {
        this.splashImage = null;
        startMenuFrameA = null;
        startMenuFrameB = null;
        mainMenuImage = null;
        menuFlagImage = null;
        System.gc();
    }

    /**
     * Reads the key flags that matter on the current screen and returns STATE_DONE when the screen
     * is finished, otherwise 1. Because of short-circuit ||, later keys in a chain are not checked
     * once an earlier one matches.
     */
    private byte handleInput() {
        // A pending overwrite prompt takes over main-menu input. Soft key 1 resets the hud
        // defaults, clears hasSaved and returns STATE_DONE. update, still on selection 0 but now
        // with hasSaved false, then starts a fresh game and returns 3. Soft key 2 only dismisses
        // the prompt.
        if (this.state == STATE_MAIN_MENU && this.game.promptPending) {
            if (this.game.consumeKeyFlag(BattleCanvas.KEY_SOFT_1, true)) {
                this.game.hud.resetDefaults();
                this.game.hud.hasSaved = false;
                this.game.promptPending = false;
                this.game.setSoftKeyLabels("", "");
                return STATE_DONE;
            }
            if (this.game.consumeKeyFlag(BattleCanvas.KEY_SOFT_2, true)) {
                this.game.promptPending = false;
                this.game.setSoftKeyLabels("", "");
            }
            return 1;
        }
        switch (this.state) {
            case 2:
            case 3:
            case 4:
                // The counter is checked before it is decremented, so with delayTicks 35 the logo
                // ends on the 36th call; fire or 5 skips it at once.
                if (this.delayTicks <= 0) {
                    return 100;
                }
                this.delayTicks--;
                if (this.game.consumeKeyFlag(BattleCanvas.KEY_FIRE, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_5, true)) {
                    return 100;
                }
                break;
            case 5:
                // While the intro runs, this branch counts down one per tick and ignores every
                // key.
                if (this.introProgress > 0) {
                    this.introProgress--;
                    if (this.introProgress < 0) {
                        this.introProgress = 0;
                    }
                    break;
                }
                // Confirm keys end the menu; update then acts on the current selection.
                if (this.game.consumeKeyFlag(BattleCanvas.KEY_SOFT_1, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_FIRE, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_5, true)) {
                    return 100;
                }
                if (this.game.consumeKeyFlag(BattleCanvas.KEY_DOWN, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_8, true)) {
                    // Up and down both toggle the cursor between entry 0 and entry 3, so either
                    // key reaches the same two spots.
                    this.selection = this.selection == 0 ? 3 : 0;
                } else if (this.game.consumeKeyFlag(BattleCanvas.KEY_UP, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_2, true)) {
                    this.selection = this.selection == 0 ? 3 : 0;
                } else if (this.game.consumeKeyFlag(BattleCanvas.KEY_RIGHT, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_6, true)) {
                    // Left and right cycle only through entries 1 to 5 and do nothing while entry
                    // 0 is selected. From 5, right gives 6, which wraps to 1; from 1, left gives
                    // 0, which wraps to 5.
                    if (this.selection != 0) {
                        this.selection++;
                        if (this.selection == 6) {
                            this.selection = 1;
                        }
                    }
                } else if (this.game.consumeKeyFlag(BattleCanvas.KEY_LEFT, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_4, true)) {
                    if (this.selection != 0) {
                        this.selection--;
                        if (this.selection == 0) {
                            this.selection = 5;
                        }
                    }
                }
                break;
            case 6:
            case 8:
                // About and help scrolling. Down advances only while scrollOffset + lineCount <
                // lines.size(), so the window never runs past the last line: with 10 rows visible
                // and 12 lines of text, scrollOffset stops at 2.
                if (this.game.consumeKeyFlag(BattleCanvas.KEY_UP, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_2, true)) {
                    if (this.scrollOffset > 0) {
                        this.scrollOffset--;
                    }
                } else if (this.game.consumeKeyFlag(BattleCanvas.KEY_DOWN, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_8, true)) {
                    if (this.scrollOffset + this.lineCount < this.lines.size()) {
                        this.scrollOffset++;
                    }
                } else if (this.game.consumeKeyFlag(BattleCanvas.KEY_SOFT_1, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_FIRE, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_5, true)) {
                    return STATE_DONE;
                }
                break;
            case 7:
                // Start screen: the countdown only gates the prompt that render draws; confirm
                // keys finish the screen at any time.
                if (this.delayTicks > 0) {
                    this.delayTicks--;
                }
                if (this.game.consumeKeyFlag(BattleCanvas.KEY_SOFT_1, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_FIRE, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_5, true)) {
                    return STATE_DONE;
                }
                break;
            case 9:
                if (this.game.consumeKeyFlag(BattleCanvas.KEY_UP, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_2, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_DOWN, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_8, true)) {
                    // vertical keys have no effect on the settings screen
                } else if (this.game.consumeKeyFlag(BattleCanvas.KEY_LEFT, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_RIGHT, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_4, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_6, true)) {
                    // Left or right flips the sound flag and applies it at once, starting track 0
                    // or stopping all playback; confirm saves the hud before finishing.
                    this.game.hud.soundOn = !this.game.hud.soundOn;
                    if (this.game.hud.soundOn) {
                        this.game.soundManager.playTrack((byte) 0);
                    } else {
                        this.game.soundManager.stopAll();
                    }
                } else if (this.game.consumeKeyFlag(BattleCanvas.KEY_SOFT_1, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_FIRE, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_5, true)) {
                    this.game.hud.save();
                    return STATE_DONE;
                }
                break;
        }
        return 1;
    }

    /**
     * Loads the resources of a newly entered screen and sets its timers. A failed image load is
     * caught and ignored, leaving the field at its previous value; for splashImage that is null
     * after releaseImages, so render skips it. entering is cleared at the end.
     */
    private void initState(byte stateId) {
        switch (stateId) {
            case 2:
                // bgColor is the RGB int passed to setColor when render fills the screen behind
                // the splash.
                this.bgColor = 16777215;
                this.delayTicks = 35;
                try {
                    this.splashImage = Image.createImage("/res/monternet.png");
                    break;
                } catch (IOException ex) {
                    break;
                }
            case 3:
                this.bgColor = 16777215;
                this.delayTicks = 40;
                try {
                    this.splashImage = Image.createImage("/res/splogo.png");
                    break;
                } catch (IOException ex2) {
                    break;
                }
            case 4:
                this.bgColor = 16777215;
                this.delayTicks = 35;
                try {
                    this.splashImage = Image.createImage("/res/logoMET.png");
                    break;
                } catch (IOException ex3) {
                    break;
                }
            case 5:
                // The four images load in order, so a failure stops the later ones from loading.
                this.introProgress = 20;
                try {
                    startMenuFrameA = Image.createImage("/res/startMenu.png");
                    startMenuFrameB = Image.createImage("/res/startMenu_2.png");
                    mainMenuImage = Image.createImage("/res/imgMainMenu.png");
                    menuFlagImage = Image.createImage("/res/menuflag.png");
                    break;
                } catch (IOException ex4) {
                    break;
                }
            case 6:
                // The about text is built line by line; the empty entry gives a blank row between
                // the two blocks.
                this.lines = new Vector();
                this.lines.addElement("示例代理发行");
                this.lines.addElement("客服联系人:张明");
                this.lines.addElement("客服电话：");
                this.lines.addElement("4000000000");
                this.lines.addElement("客服E-mail：");
                this.lines.addElement("support@publisher.example");
                this.lines.addElement("");
                this.lines.addElement("游戏开发商:");
                this.lines.addElement("示例游戏科技");
                this.lines.addElement("www.developer.example");
                // Rows that fit below the 24-pixel text start: for example, a 208-pixel screen
                // with a 16-pixel font gives (208 - 36) / 16 = 10 rows.
                this.lineCount = (GameConfig.screenHeight - 36) / GameConfig.fontHeight;
                this.scrollOffset = 0;
                try {
                    this.arrowImage = Image.createImage("/res/arrow.png");
                    break;
                } catch (IOException ex5) {
                    break;
                }
            case 7:
                this.bgColor = 16777215;
                this.delayTicks = 35;
                try {
                    this.splashImage = Image.createImage("/res/start.png");
                    break;
                } catch (IOException ex6) {
                    break;
                }
            case 8:
                // The help text is wrapped by GfxUtil.splitLines to screenWidth - 10, matching the
                // 5-pixel left margin render uses for each row.
                this.lines = GfxUtil.splitLines("游戏简介：\n战火不断的宇宙间，双方势力都为了战胜对方不断的强化自己地军队和实力。科尔是联邦军队中最有潜质的见习战士了。不过他常常擅自行事，这次他又和几个伙伴一同潜入教练机，想训练自己的驾驶技术，不想这是已经设定了命令的任务飞船，他们不得不根据命令开始了漫长的任务旅程。\n游戏说明：\n完成每关的任务后即可进入下一关。进入战斗后，先选择攻击位置，再选择武器开始战斗。不同武器攻击效果和攻击威力不同。选择寻宝可以进行探索获得道具。\n操作说明： \n一般数字键2、4、6、8或方向键控制光标上下左右移动，操作数字键5或确定键是确定选择。行走时2、4、6、8或方向键控制人物移动，左软键调出菜单。对话时左软键调出菜单，确认键、向下键、右软键继续下一个对话。", GameConfig.font, GameConfig.screenWidth - 10, " ");
                this.lineCount = (GameConfig.screenHeight - 36) / GameConfig.fontHeight;
                this.scrollOffset = 0;
                try {
                    this.arrowImage = Image.createImage("/res/arrow.png");
                    break;
                } catch (IOException ex7) {
                    break;
                }
        }
        this.entering = false;
    }

    /**
     * update calls this when a screen finishes, after nextState is set. Music keeps playing only
     * when the next screen is 5, 6, 8 or 9. reset frees the images. A non-negative index becomes
     * the cursor, which is how leaving about, help and settings restores entries 2, 3 and 4. The
     * fill colour goes back to 0.
     */
    public void resetState(boolean reset, int index) {
        if (this.nextState != 6 && this.nextState != 8 && this.nextState != 9 && this.nextState != 5) {
            this.game.soundManager.stopAll();
        }
        if (reset) {
            releaseImages();
        }
        if (index >= 0) {
            this.selection = index;
        }
        this.bgColor = 0;
    }

    /**
     * Paints the current screen into game.backGraphics and then returns handleInput's result.
     * While game.transitionPhase is positive, input is not processed and 1 is returned, so no
     * screen can finish mid-transition.
     */
    private byte render() {
        this.game.backGraphics.setColor(this.bgColor);
        this.game.backGraphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if (this.splashImage != null) {
            // Anchor 3 is HCENTER | VCENTER, so the splash is centred on the screen.
            this.game.backGraphics.drawImage(this.splashImage, GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, 3);
        }
        switch (this.state) {
            case 5:
                this.game.backGraphics.drawImage(mainMenuImage, GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, 3);
                if (this.game.transitionPhase == 0) {
                    // Entries revealed so far are (20 - introProgress) / 3: 20 gives 0, 14 gives 2
                    // and 0 gives 6. Once the intro is over, the selected one gets the highlight
                    // colour.
                    int count = (20 - this.introProgress) / 3;
                    if (count > 0) {
                        int textWidth = GameConfig.font.stringWidth("开始游戏") + 6 + GameConfig.moveSpeeds[2] + GameConfig.moveSpeeds[3];
                        int itemX = (GameConfig.fontHeight * count) + GameConfig.moveSpeeds[0] + GameConfig.moveSpeeds[1];
                        int itemY = 24 + GameConfig.moveSpeeds[0];
                        for (int index = 0; index < count; index++) {
                            if (this.introProgress == 0 && this.selection == index) {
                                this.game.backGraphics.setColor(15494416);
                            } else {
                                this.game.backGraphics.setColor(255, 255, 255);
                            }
                        }
                        // After the intro, the flag is drawn beside the selected entry on even
                        // ticks only, so it blinks; it uses a 23x6 region from the top-left of
                        // menuFlagImage.
                        if (this.game.transitionPhase == 0 && this.introProgress <= 0) {
                            for (int index2 = 0; index2 < 6; index2++) {
                                if (index2 == this.selection && this.game.tickCount % 2 == 0) {
                                    GfxUtil.drawImageClipped(this.game.backGraphics, menuFlagImage, 0, 0, this.sparkleCoords[index2 * 2], this.sparkleCoords[(index2 * 2) + 1], 23, 6);
                                }
                            }
                            break;
                        }
                    }
                }
                break;
            case 6:
                paintLogo(this.game.backGraphics);
                GfxUtil.drawOutlinedText(this.game.backGraphics, 15455109, 9724201, "关 于", GameConfig.screenWidth >> 1, 10, 17);
                this.game.backGraphics.setColor(16777215);
                int lineY = 24;
                // Rows drawn are capped at lines.size(), so a text shorter than the window is not
                // read past its end.
                int shownLines = this.lineCount > this.lines.size() ? this.lines.size() : this.lineCount;
                for (int lineIndex = 0; lineIndex < shownLines; lineIndex++) {
                    this.game.backGraphics.drawString((String) this.lines.elementAt(lineIndex + this.scrollOffset), 5, lineY + (lineIndex * GameConfig.fontHeight), 20);
                }
                // The up arrow (top 5 rows of arrowImage) appears when lines are hidden above. The
                // down arrow (the next 5 rows) appears when lines remain below. Both are centred
                // near the bottom edge.
                if (this.scrollOffset > 0) {
                    GfxUtil.drawImageClipped(this.game.backGraphics, this.arrowImage, 0, 0, (GameConfig.screenWidth / 2) - 5, GameConfig.screenHeight - 12, 10, 5);
                }
                if (this.lineCount + this.scrollOffset < this.lines.size()) {
                    GfxUtil.drawImageClipped(this.game.backGraphics, this.arrowImage, 0, 5, (GameConfig.screenWidth / 2) - 5, GameConfig.screenHeight - 6, 10, 5);
                    break;
                }
                break;
            case 7:
                if (this.delayTicks <= 0) {
                    // The prompt shows only after the start screen's countdown has reached zero;
                    // anchor 33 is BOTTOM | HCENTER.
                    GfxUtil.drawOutlinedText(this.game.backGraphics, 15455109, 9724201, "按确定键继续...", GameConfig.screenWidth >> 1, GameConfig.screenHeight - 4, 33);
                    break;
                }
                break;
            case 8:
                paintLogo(this.game.backGraphics);
                GfxUtil.drawOutlinedText(this.game.backGraphics, 15455109, 9724201, "帮 助", GameConfig.screenWidth >> 1, 10, 17);
                this.game.backGraphics.setColor(16777215);
                int lineY2 = 24;
                int shownLines2 = this.lineCount > this.lines.size() ? this.lines.size() : this.lineCount;
                for (int lineIndex2 = 0; lineIndex2 < shownLines2; lineIndex2++) {
                    this.game.backGraphics.drawString((String) this.lines.elementAt(lineIndex2 + this.scrollOffset), 5, lineY2 + (lineIndex2 * GameConfig.fontHeight), 20);
                }
                if (this.scrollOffset > 0) {
                    GfxUtil.drawImageClipped(this.game.backGraphics, this.arrowImage, 0, 0, (GameConfig.screenWidth / 2) - 5, GameConfig.screenHeight - 12, 10, 5);
                }
                if (this.lineCount + this.scrollOffset < this.lines.size()) {
                    GfxUtil.drawImageClipped(this.game.backGraphics, this.arrowImage, 0, 5, (GameConfig.screenWidth / 2) - 5, GameConfig.screenHeight - 6, 10, 5);
                    break;
                }
                break;
            case 9:
                paintLogo(this.game.backGraphics);
                GfxUtil.drawOutlinedText(this.game.backGraphics, 15455109, 9724201, "设 置", GameConfig.screenWidth >> 1, 10, 17);
                this.game.backGraphics.setColor(16777215);
                // Shows the current sound flag, which handleInput toggles with left or right.
                this.game.backGraphics.drawString("声音设置: [ " + (this.game.hud.soundOn ? "开" : "关") + " ] ", GameConfig.screenWidth >> 1, 80, 33);
                break;
        }
        if (this.game.transitionPhase > 0) {
            return 1;
        }
        return handleInput();
    }

    /**
     * Draws a 176x208 region of one of the two start-menu frames at the origin and swaps frames
     * every 10 calls, so the backdrop animates at the caller's paint rate.
     */
    public static void paintLogo(Graphics g) {
        if (logoPhase == 0) {
            GfxUtil.drawImageClipped(g, startMenuFrameB, 0, 0, 0, 0, 176, 208);
            logoTimer--;
            if (logoTimer == 0) {
                logoPhase = 1;
                logoTimer = 10;
            }
        } else if (logoPhase == 1) {
            GfxUtil.drawImageClipped(g, startMenuFrameA, 0, 0, 0, 0, 176, 208);
            logoTimer--;
            if (logoTimer == 0) {
                logoPhase = 0;
                logoTimer = 10;
            }
        } else {
            System.out.println("error");
        }
    }

    /**
     * Called once per tick. Returns 1 while the menu continues, 3 after a new game is set up, 5
     * when entry 5 is confirmed, and 2 when the start screen finishes.
     */
    public byte update() {
        // Keeps track 0 playing on every screen except 0 and the three logos, restarting it
        // whenever it has stopped.
        if (this.game.hud.soundOn && this.state != 0 && this.state != 2 && this.state != 4 && this.state != 3 && !this.game.soundManager.isPlaying((byte) 0)) {
            this.game.soundManager.playTrack((byte) 0);
        }
        if (this.nextState != 1) {
            enterState(this.nextState);
        }
        switch (this.state) {
            // Logo chain: 2 leads to 3, 3 to 4, and 4 to the start screen 7, each freeing its
            // splash image through resetState.
            case 2:
                if (this.entering) {
                    initState(this.state);
                    this.game.setSoftKeyLabels("", "");
                }
                this.nextState = render();
                if (this.nextState == STATE_DONE) {
                    this.nextState = 3;
                    resetState(true, -1);
                    break;
                }
                break;
            case 3:
                if (this.entering) {
                    initState(this.state);
                    this.game.setSoftKeyLabels("", "");
                }
                this.nextState = render();
                if (this.nextState == STATE_DONE) {
                    this.nextState = 4;
                    resetState(true, -1);
                    break;
                }
                break;
            case 4:
                if (this.entering) {
                    initState(this.state);
                    this.game.setSoftKeyLabels("", "");
                }
                this.nextState = render();
                if (this.nextState == STATE_DONE) {
                    this.nextState = 7;
                    resetState(true, -1);
                    break;
                }
                break;
            case 5:
                if (this.entering) {
                    initState(this.state);
                    this.game.setSoftKeyLabels("", "");
                    // The cursor is reset only when arriving from somewhere other than about,
                    // settings or help: to 3 if a save exists, else 0. From those pages,
                    // resetState has already restored it.
                    if (this.prevState != 6 && this.prevState != 9 && this.prevState != 8) {
                        if (this.game.hud.hasSaved) {
                            this.selection = 3;
                        } else {
                            this.selection = 0;
                        }
                    }
                }
                this.nextState = render();
                if (this.nextState == STATE_DONE) {
                    // Maps the confirmed entry to what follows: 1 opens settings (9), 2 about (6)
                    // and 4 help (8). 0 starts a game or raises the prompt, and 5 returns 5 to the
                    // caller. 3 matches no case, so the menu stays where it is.
                    this.nextState = 1;
                    switch (this.selection) {
                        case 0:
                            this.nextState = 1;
                            // With an existing save, the prompt is raised and resolved later in
                            // handleInput. Otherwise the hud is reset, marked saved and stored,
                            // and 3 is returned.
                            if (this.game.hud.hasSaved) {
                                this.game.promptPending = true;
                                this.game.promptText = "已经有游戏记录了，如果开始新游原来数据将被清除，您确认要重新开始吗？";
                                this.game.setSoftKeyLabels("是", "否");
                                return 1;
                            }
                            this.game.hud.resetDefaults();
                            this.game.hud.hasSaved = true;
                            this.game.hud.save();
                            return (byte) 3;
                        case 1:
                            // Going to a sub-page skips resetState, so the menu images stay loaded
                            // for paintLogo and the music continues.
                            this.nextState = 9;
                            break;
                        case 2:
                            this.nextState = 6;
                            break;
                        case 4:
                            this.nextState = 8;
                            break;
                        case 5:
                            this.nextState = 1;
                            return (byte) 5;
                        default:
                            break;
                    }
                }
                break;
            case 6:
                if (this.entering) {
                    initState(this.state);
                    this.game.setSoftKeyLabels("确认", "");
                }
                this.nextState = render();
                if (this.nextState == STATE_DONE) {
                    this.nextState = 5;
                    resetState(true, 2);
                    break;
                }
                break;
            case 7:
                if (this.entering) {
                    initState(this.state);
                    this.game.setSoftKeyLabels("", "");
                }
                this.nextState = render();
                if (this.nextState == STATE_DONE) {
                    // Start screen done: the next update enters the main menu, and 2 is returned
                    // to the caller.
                    this.nextState = 5;
                    resetState(true, -1);
                    return (byte) 2;
                }
                break;
            case 8:
                if (this.entering) {
                    initState(this.state);
                    this.game.setSoftKeyLabels("确认", "");
                }
                this.nextState = render();
                if (this.nextState == STATE_DONE) {
                    this.nextState = 5;
                    resetState(true, 3);
                    break;
                }
                break;
            case 9:
                if (this.entering) {
                    initState(this.state);
                    this.game.setSoftKeyLabels("确认", "");
                    // Settings moves the cursor to 0; leaving through resetState restores it to 4.
                    this.selection = 0;
                }
                this.nextState = render();
                if (this.nextState == STATE_DONE) {
                    this.nextState = 5;
                    resetState(true, 4);
                    break;
                }
                break;
        }
        return 1;
    }
}

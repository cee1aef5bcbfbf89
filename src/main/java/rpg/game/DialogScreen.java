/*
 * Runs a scripted dialog scene. It loads a chapter's strings and script rows, then shows each
 * row's text in a bottom bar with a typewriter reveal of up to three lines per page. It reloads
 * the background and portrait images only when a row changes them, and it offers choice boxes and
 * a pause menu that slides in from the right. The owning canvas calls update once per frame. That
 * call first applies any queued row, then either plays a scene transition or renders and reads
 * input, and it returns a status code. Script rows are read by column: 0 is the row type, 1 the
 * scene, 2 the portrait, 3 the text id, and 4 either the next row or an option set. State is
 * shared with the canvas through its hud, dialogMode, promptPending, transitionPhase and
 * back-buffer graphics.
 */
package rpg.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor reads game.dialogMode and game.dialogStart to choose where to begin, so the
 * canvas must set both before creating this screen.
 */
public class DialogScreen {
    static final byte SPACING_SMALL = 18;
    static final byte SPACING_LARGE = 22;
    boolean showSoundMenu;
    /**
     * Rows read from the numbered .chap resource, five ints each; loadChapter also installs this
     * array as BattleConstants.scriptRows.
     */
    int[][] chapterData;
    boolean hideCharacter;
    /**
     * Index of the last revealed character on the line being typed; render shows charIndex + 1
     * characters of that line.
     */
    byte charIndex;
    /**
     * Index into wrappedLines of the first line on the current page; it grows in steps of 3.
     */
    byte pageStart;
    /**
     * Pixels subtracted from menuX each frame: positive slides the menu in, negative slides it
     * out, and 0 means it is at rest.
     */
    int menuScrollSpeed;
    /**
     * Left edge of the pause menu; it starts at screenWidth, fully off the right edge.
     */
    int menuX;
    Image buttonImage;
    boolean exitConfirmed;
    int optionsWidth;
    int optionsHeight;
    /**
     * Shared selection index for both the pause menu and the choice box.
     */
    byte menuCursor;
    Vector wrappedLines;
    String[] menuItems;
    byte pendingScene;
    /**
     * The row being displayed; advanceScript compares its columns with currentScript to decide
     * what to reload.
     */
    int[] currentLine;
    String currentText = "";
    /**
     * True once the current page is fully revealed; the next confirm press then turns the page or
     * moves on to the next row.
     */
    boolean lineDone;
    static final byte STATE_IDLE = 1;
    /**
     * Row index that update shows on the next frame; 0 means no row is queued.
     */
    int nextScript;
    /**
     * Before advanceScript runs, this still holds the previous row, so its scene and portrait
     * columns show whether they change; afterwards it is the same row as currentLine, and input
     * and render read its type and column 4.
     */
    int[] currentScript;
    /**
     * Chapter strings from the numbered txt config, indexed by column 3 when the chapter is above
     * 0.
     */
    Vector textLines;
    /**
     * Holds a screenWidth by 160 snapshot of the new scene, which drawTransition draws from.
     */
    Image backBuffer;
    int[] scriptFlags;
    int menuWidth;
    boolean menuOpen;
    boolean transitionRunning;
    /**
     * Height of the bottom text bar, never below 63.
     */
    int barHeight;
    int menuHeight;
    static final int FOCUS_CONFIRM = 2;
    int scriptId;
    int spareCounter;
    static final int FOCUS_BACK = 2;
    byte variant;
    /**
     * Set by buildOptions; while it is true and the pause menu is closed, render draws the choice
     * box instead of the continue button.
     */
    boolean hasOptions;
    int lastState;
    Image overlayImage;
    Image cachedImage;
    Image extraImage;
    Image spareImage;
    String[] optionLabels;
    Image characterImage;
    BattleCanvas game;
    /**
     * Line within the current page (0 to 2) that is being typed.
     */
    byte lineInPage;

    public DialogScreen(BattleCanvas game) {
        this.hasOptions = false;
        this.showSoundMenu = false;
        this.menuOpen = false;
        this.menuItems = new String[] { "\u7ee7\u7eed", "\u8bbe\u7f6e", "\u9000\u51fa" };
        this.hideCharacter = false;
        this.exitConfirmed = false;
        this.spareCounter = 0;
        this.lastState = -1;
        this.game = game;
        // Three font lines plus top and bottom padding; for example, a font height of 16 with
        // padding of 4 and 4 gives 56, which the next line raises to 63.
        this.barHeight = 3 * GameConfig.fontHeight + GameConfig.frameSpeeds[0] + GameConfig.frameSpeeds[1];
        this.barHeight = ((this.barHeight < 63) ? 63 : this.barHeight);
        // Menu width is a fixed sample string's width plus left and right padding, and its height
        // is one font line per item plus top and bottom padding.
        this.menuWidth = GameConfig.font.stringWidth("\u72b6\u6001") + GameConfig.moveSpeeds[2] + GameConfig.moveSpeeds[3];
        this.menuHeight = this.menuItems.length * GameConfig.fontHeight + GameConfig.moveSpeeds[0] + GameConfig.moveSpeeds[1];
        this.menuX = GameConfig.screenWidth;
        // If an image fails to load, its field stays null.
        try {
            this.buttonImage = Image.createImage("/res/button.png");
            this.backBuffer = Image.createImage(GameConfig.screenWidth, 160);
        } catch (Exception ex) {
        }
        // Clears the shared option table that buildOptions indexes by column 4 of a row.
        BattleConstants.optionSets = BattleConstants.noOptions;
        boolean b = false;
        // Mode 5 starts chapter game.dialogStart at row 0 and shows row 1 next. Mode 4 restarts
        // chapter 0 in scene game.dialogStart. Mode 3 and any other mode resume from save data.
        // Each handled mode is reset to 0.
        if (this.game.dialogMode == 3) {
            this.game.dialogMode = 0;
        } else if (this.game.dialogMode == 5) {
            this.loadChapter(this.game.dialogStart);
            b = true;
            this.game.dialogMode = 0;
        } else if (this.game.dialogMode == 4) {
            this.game.hud.chapter = 0;
            this.game.hud.scene = this.game.dialogStart;
            this.game.dialogMode = 0;
        }
        if (b) {
            this.currentScript = BattleConstants.scriptRows[0];
            this.nextScript = 1;
        }
        else {
            // Without mode 5, the chapter stored in hud is reloaded. Chapter 0 replays its scene
            // through switchScene, which queues row 5 or 14 for scenes 1 and 2, while other
            // chapters resume at the saved hud.scriptRow.
            this.loadChapter(this.game.hud.chapter);
            this.currentScript = BattleConstants.scriptRows[0];
            if (this.game.hud.chapter == 0) {
                this.switchScene(this.game.hud.scene, true);
            } else {
                this.nextScript = this.game.hud.scriptRow;
            }
        }
    }
    /**
     * Scene 0 clears the background overlay; any other number loads the matching numbered scene
     * image, and a failed load keeps the previous image.
     */
    private void loadScene(final int n) {
        if (n == 0) {
            this.overlayImage = null;
        }
        else {
            try {
                this.overlayImage = Image.createImage("/res/scene" + n + ".png");
            }
            catch (Exception ex) {}
        }
    }
    /**
     * Same pattern for the portrait: 0 clears it and a failed load keeps the previous one.
     */
    private void loadCharacter(final int n) {
        if (n == 0) {
            this.characterImage = null;
        }
        else {
            try {
                this.characterImage = Image.createImage("/res/char" + n + ".png");
            }
            catch (Exception ex) {}
        }
    }
    /**
     * Option sets are stored flat with BattleConstants.optionStride ints per option, and the label's
     * text id comes first. For example, a stride of 3 and 9 ints gives 3 options. The box width is
     * the widest label plus side padding.
     */
    private void buildOptions() {
        // Column 4 of a type-2 row selects which option set to show.
        this.scriptId = this.currentScript[4];
        final int n = BattleConstants.optionSets[this.scriptId].length / BattleConstants.optionStride;
        this.optionLabels = new String[n];
        for (int i = 0; i < n; ++i) {
            this.optionLabels[i] = this.game.getText(BattleConstants.optionSets[this.scriptId][i * BattleConstants.optionStride]);
        }
        this.hasOptions = true;
        // The cursor restarts on the first option each time a box is built.
        this.menuCursor = 0;
        this.optionsWidth = 0;
        for (int i = 0; i < n; ++i) {
            if (this.optionsWidth < GameConfig.font.stringWidth(this.optionLabels[i])) {
                this.optionsWidth = GameConfig.font.stringWidth(this.optionLabels[i]);
            }
        }
        this.optionsWidth = this.optionsWidth + GameConfig.moveSpeeds[2] + GameConfig.moveSpeeds[3];
        // For example, 3 options with a font height of 16 and padding of 4 and 4 give a height of
        // 56.
        this.optionsHeight = n * GameConfig.fontHeight + GameConfig.moveSpeeds[0] + GameConfig.moveSpeeds[1];
    }
    /**
     * Acts only in chapter 1. It records the chapter in lastState, switches to chapter 0 and scene
     * 1, and since loadChapter(0) has set the chapter to 0, switchScene then queues row 5.
     */
    private void initState() {
        this.lastState = this.game.hud.chapter;
        if (this.game.hud.chapter == 1) {
            this.loadChapter(0);
            this.game.hud.scene = 1;
            this.switchScene(this.game.hud.scene, true);
        }
    }
    /**
     * Expects currentLine to hold the row to show and nextScript its index, which update sets up;
     * the images are reloaded only when the scene or portrait column differs from the previous
     * row.
     */
    public void advanceScript() {
        if (this.currentScript[1] != this.currentLine[1]) {
            this.switchScene(this.currentLine[1], false);
        }
        if (this.currentScript[2] != this.currentLine[2]) {
            this.loadCharacter(this.currentLine[2]);
        }
        if (this.game.hud.chapter > 0) {
            // Text ids index the chapter's own string list above chapter 0, and the canvas's
            // shared text below it.
            this.currentText = (String)this.textLines.elementAt(this.currentLine[3]);
        }
        else {
            this.currentText = this.game.getText(this.currentLine[3]);
        }
        // The player-name token is substituted, then ASCII commas become full-width commas before
        // wrapping.
        this.currentText = GfxUtil.replaceAll(this.currentText, "%char%", this.game.hud.playerName);
        this.currentText = GfxUtil.replaceAll(this.currentText, ",", "\uff0c");
        if (this.game.dialogMode == 2) {
            this.game.dialogMode = 0;
            this.game.modeTimer = 0;
        }
        // Wrap width leaves the side frame padding plus the same 9 + 50 pixels that the continue
        // button occupies at the right of the bar, and lines may break at spaces, commas or
        // colons.
        this.wrappedLines = GfxUtil.splitLines(this.currentText, GameConfig.font, GameConfig.screenWidth - GameConfig.frameSpeeds[2] - GameConfig.frameSpeeds[3] - 9 - 50, " ,:");
        this.charIndex = 0;
        this.lineInPage = 0;
        this.pageStart = 0;
        this.lineDone = false;
        // Storing the row in hud.scriptRow lets a save resume here, because the constructor reads
        // it for chapters above 0.
        this.game.hud.scriptRow = this.nextScript;
        this.currentScript = BattleConstants.scriptRows[this.game.hud.scriptRow];
        // Clearing the queue stops update from applying the same row again next frame.
        this.nextScript = 0;
    }
    private void render() {
        this.drawBackground();
        if (!this.hideCharacter && this.characterImage != null) {
            // The portrait is centred 25 pixels left of the right frame edge, and its vertical
            // centre sits on the middle of the bar.
            final int centerX = GameConfig.screenWidth - GameConfig.frameSpeeds[3] - 25;
            this.game.backGraphics.drawImage(this.characterImage, centerX - this.characterImage.getWidth() / 2, GameConfig.screenHeight - (this.barHeight + this.characterImage.getHeight()) / 2, 20);
        }
        if (!this.hideCharacter) {
            this.game.backGraphics.setColor(255, 255, 255);
            String s = "";
            // Draws page lines pageStart to pageStart + lineInPage; the line still being typed is
            // cut to charIndex + 1 characters, and if the cut fails the whole line is drawn.
            for (int i = 0; i < this.lineInPage + 1; ++i) {
                s = (String)this.wrappedLines.elementAt(this.pageStart + i);
                if (!this.lineDone && i == this.lineInPage) {
                    try {
                        s = s.substring(0, this.charIndex + 1);
                    }
                    catch (Exception ex) {}
                }
                // Anchor 20 is the MIDP TOP|LEFT value, and each line is one font height below the
                // previous one, starting frameSpeeds[0] under the bar's top.
                this.game.backGraphics.drawString(s, GameConfig.frameSpeeds[2], GameConfig.screenHeight - this.barHeight + GameConfig.frameSpeeds[0] + i * GameConfig.fontHeight, 20);
            }
            // typewriter effect: reveal the current line character by character
            if (!this.lineDone) {
                // A modulus of 1 lets every frame reveal one more character.
                if (this.game.tickCount % 1L == 0L) {
                    ++this.charIndex;
                }
                if (this.charIndex == ((String)this.wrappedLines.elementAt(this.pageStart + this.lineInPage)).length()) {
                    if (this.lineInPage != 2 && this.lineInPage != this.wrappedLines.size() - 1 - this.pageStart) {
                        ++this.lineInPage;
                        this.charIndex = 0;
                    }
                    else {
                        this.lineDone = true;
                        // A choice box appears only when the final page of a type-2 row completes.
                        if (this.lineInPage == this.wrappedLines.size() - 1 - this.pageStart && this.currentScript[0] == 2) {
                            this.buildOptions();
                        }
                    }
                }
            }
            if (this.hasOptions && !this.menuOpen) {
                // The box shifts 25 pixels right when STEP_OFFSETS for the row's portrait column
                // is -1, and 25 left otherwise; vertically it is centred in the area above the
                // bar.
                int offset = (BattleConstants.STEP_OFFSETS[this.currentScript[2]] == -1) ? 25 : -25;
                int boxX = (GameConfig.screenWidth - this.optionsWidth) / 2 + offset;
                int boxY = (GameConfig.screenHeight - this.barHeight - this.optionsHeight) / 2;
                this.game.drawFilledFrame(this.game.backGraphics, boxX, boxY, this.optionsWidth, this.optionsHeight, GameConfig.tintColors[0]);
                for (int j = 0; j < this.optionLabels.length; ++j) {
                    if (j == this.menuCursor) {
                        // The selected label gets its own colour and every other label shares a
                        // second colour.
                        this.game.backGraphics.setColor(15494416);
                    }
                    else {
                        this.game.backGraphics.setColor(1118481);
                    }
                    this.game.backGraphics.drawString(this.optionLabels[j], GameConfig.screenWidth / 2 + offset, boxY + GameConfig.moveSpeeds[0] + GameConfig.fontHeight * j, 17);
                }
                // The pointer sits left of the selected option; (tickCount / 3) % 2 * 2 is 0 or 2,
                // so it bobs 2 pixels every 3 ticks.
                this.game.backGraphics.drawImage(this.game.handImage, boxX - this.game.handImage.getWidth() - (int)(this.game.tickCount / 3L) % 2 * 2, boxY + GameConfig.moveSpeeds[0] + GameConfig.fontHeight * this.menuCursor, 20);
            }
            else if (this.lineDone && !this.menuOpen) {
                // Shown once a page is complete; the continue button bobs 2 pixels, flipping every
                // 6 ticks.
                this.game.backGraphics.drawImage(this.buttonImage, GameConfig.screenWidth - GameConfig.frameSpeeds[3] - 9 - 50, GameConfig.screenHeight - GameConfig.frameSpeeds[1] - 10 - 2 * (int)(this.game.tickCount / 2L / 3L % 2L), 20);
            }
            if (this.menuOpen) {
                // At rest, the menu is pinned 2 pixels from the right edge.
                if (this.menuScrollSpeed == 0) {
                    this.menuX = GameConfig.screenWidth - 2 - this.menuWidth;
                }
                else {
                    // Sliding in stops once it passes the rest position. With a screen 240 wide
                    // and a menu 60 wide, the rest is 178, and steps of 10 from 240 reach 170,
                    // which is set to 177. Sliding out closes the menu once it passes the right
                    // edge.
                    this.menuX -= this.menuScrollSpeed;
                    if (this.menuX < GameConfig.screenWidth - 2 - this.menuWidth) {
                        this.menuX = GameConfig.screenWidth - 2 - this.menuWidth - 1;
                        this.menuScrollSpeed = 0;
                    }
                    else if (this.menuX > GameConfig.screenWidth) {
                        this.menuScrollSpeed = 0;
                        this.menuCursor = 0;
                        this.menuOpen = false;
                        this.game.setSoftKeyLabels("", "");
                    }
                }
                this.game.drawFilledFrame(this.game.backGraphics, this.menuX, 2, this.menuWidth, this.menuHeight, GameConfig.tintColors[0]);
                this.game.backGraphics.setColor(1118481);
                for (int k = 0; k < this.menuItems.length; ++k) {
                    if (this.menuCursor == k) {
                        GfxUtil.drawOutlinedText(this.game.backGraphics, 15494416, 0, this.menuItems[k], this.menuX + this.menuWidth / 2, 2 + GameConfig.moveSpeeds[0] + GameConfig.fontHeight * k, 17);
                    }
                    else {
                        GfxUtil.drawOutlinedText(this.game.backGraphics, 16777215, 0, this.menuItems[k], this.menuX + this.menuWidth / 2, 2 + GameConfig.moveSpeeds[0] + GameConfig.fontHeight * k, 17);
                    }
                }
                // The pointer is drawn only while the menu is settled.
                if (this.menuScrollSpeed == 0 && this.menuOpen) {
                    this.game.backGraphics.drawImage(this.game.handImage, this.menuX - this.game.handImage.getWidth() - (int)(this.game.tickCount / 3L) % 2 * 2, 2 + GameConfig.moveSpeeds[0] + GameConfig.fontHeight * this.menuCursor, 20);
                }
                if (this.showSoundMenu) {
                    this.game.backGraphics.setColor(16777215);
                    final int boxWidth = GameConfig.font.stringWidth("\u58f0\u97f3\u8bbe\u7f6e: < \u5173 > ") + GameConfig.moveSpeeds[2] + GameConfig.moveSpeeds[3];
                    final int boxHeight = GameConfig.fontHeight + GameConfig.moveSpeeds[0] + GameConfig.moveSpeeds[1];
                    // Subtraction binds before >>, so each position is (screen size - box size) /
                    // 2, centring the sound box; the label reflects hud.soundOn.
                    this.game.drawFilledFrame(this.game.backGraphics, GameConfig.screenWidth - boxWidth >> 1, GameConfig.screenHeight - boxHeight >> 1, boxWidth, boxHeight, GameConfig.tintColors[0]);
                    this.game.backGraphics.setColor(16777215);
                    this.game.backGraphics.drawString("\u58f0\u97f3\u8bbe\u7f6e: < " + (this.game.hud.soundOn ? "\u5f00" : "\u5173") + " > ", GameConfig.screenWidth >> 1, GameConfig.screenHeight - GameConfig.fontHeight >> 1, 17);
                }
            }
        }
        else {
            // With the character hidden, the frame draws no text and advances to the next row
            // instead.
            this.advanceScript();
        }
    }
    public byte update() {
        // Checked every frame, so music restarts whenever sound is on and track 1 has stopped.
        if (this.game.hud.soundOn && !this.game.soundManager.isPlaying((byte)1)) {
            this.game.soundManager.playTrack((byte)1);
        }
        // A queued row is applied before drawing, so it appears on the same frame.
        if (this.nextScript != 0) {
            this.currentLine = BattleConstants.scriptRows[this.nextScript];
            this.advanceScript();
        }
        // While a scene transition runs, update draws only the transition, with no dialog input,
        // until drawTransition returns false.
        if (!this.transitionRunning) {
            // When the canvas's transitionPhase is nonzero, the dialog gets no input; it only
            // picks a new variant and redraws the background, returning 1.
            if (this.game.transitionPhase == 0) {
                this.render();
                return this.handleInput();
            }
            this.pickRandomVariant();
            return 1;
        }
        else {
            // Draws from the scene snapshot over the area above the bar; the returned flag keeps
            // the transition going.
            this.transitionRunning = GfxUtil.drawTransition(this.game.backGraphics, this.backBuffer, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight - this.barHeight, this.variant);
            return 1;
        }
    }
    /**
     * Chapter 0 uses BattleConstants.emptyRow and the canvas's shared text. Other chapters read a
     * big-endian short count of UTF strings, then a short row count followed by five ints per row;
     * textLines is reused and emptied rather than replaced.
     */
    public void loadChapter(final int n) {
        this.game.hud.chapter = n;
        // The chapter is recorded before loading. If an IOException occurs, BattleConstants.scriptRows keeps
        // its previous table.
        if (n == 0) {
            BattleConstants.scriptRows = BattleConstants.emptyRow;
        }
        else {
            try {
                DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/res/txt" + n + ".config"));
                final short short1 = dataInputStream.readShort();
                if (this.textLines == null) {
                    this.textLines = new Vector();
                }
                else {
                    this.textLines.removeAllElements();
                }
                for (int i = 0; i < short1; ++i) {
                    this.textLines.addElement(dataInputStream.readUTF());
                }
                dataInputStream.close();
                dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/res/" + n + ".chap"));
                final short short2 = dataInputStream.readShort();
                this.chapterData = new int[short2][5];
                for (int j = 0; j < short2; ++j) {
                    for (int k = 0; k < 5; ++k) {
                        this.chapterData[j][k] = dataInputStream.readInt();
                    }
                }
                BattleConstants.scriptRows = this.chapterData;
                dataInputStream.close();
            }
            catch (IOException ex) {}
        }
    }
    /**
     * Clears to black and draws the overlay. If no overlay is set, scene 1 is loaded and first
     * drawn on the next frame; the bar frame is always drawn on top.
     */
    private void drawBackground() {
        this.game.backGraphics.setColor(0);
        this.game.backGraphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if (this.overlayImage == null) {
            try {
                this.overlayImage = Image.createImage("/res/scene1.png");
            }
            catch (Exception ex) {}
        }
        else {
            this.game.backGraphics.drawImage(this.overlayImage, 0, 0, 20);
        }
        this.game.drawFrame(this.game.backGraphics, 0, GameConfig.screenHeight - this.barHeight, GameConfig.screenWidth, this.barHeight);
    }
    /**
     * Fills the snapshot with black first, so a scene without an overlay transitions to black.
     */
    private void renderBackBuffer() {
        final Graphics graphics = this.backBuffer.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight());
        if (this.overlayImage != null) {
            graphics.drawImage(this.overlayImage, 0, 0, 20);
        }
        if (this.lastState != -1) {
            this.lastState = -1;
        }
    }
    private void pickRandomVariant() {
        // A fresh time-seeded Random gives the style, reduced mod 6, and the background is redrawn
        // at once.
        this.variant = (byte)(Math.abs(new Random(System.currentTimeMillis()).nextInt()) % 6);
        this.drawBackground();
    }
    /**
     * A transition starts only when none is running and the canvas phase is 0. With b true in
     * chapter 0, scenes 1 and 2 queue start rows 5 and 14, and other scenes leave the queue
     * unchanged. loadScene must run before renderBackBuffer so the snapshot holds the new scene.
     */
    public void switchScene(final int n, final boolean b) {
        if (this.game.transitionPhase == 0 && !this.transitionRunning) {
            this.transitionRunning = true;
            this.pickRandomVariant();
        }
        if (this.game.hud.chapter == 0 && b) {
            switch (n) {
                case 1: {
                    this.nextScript = 5;
                    break;
                }
                case 2: {
                    this.nextScript = 14;
                    break;
                }
            }
        }
        this.loadScene(n);
        if (this.transitionRunning) {
            this.renderBackBuffer();
        }
        this.game.hud.scene = n;
    }
    /**
     * Drops every image reference held here and asks the VM to collect them.
     */
    public void releaseImages() {
        this.spareImage = null;
        this.extraImage = null;
        this.backBuffer = null;
        this.buttonImage = null;
        this.cachedImage = null;
        this.characterImage = null;
        this.overlayImage = null;
        System.gc();
    }
    /**
     * Returns 1 to keep the dialog running, 2 after a confirmed exit that saves, or 6, 8 or 9 when
     * a chapter ends.
     */
    public byte handleInput() {
        // While a prompt is pending, all other input is ignored. Only the three confirm keys or
        // the right soft key are acted on.
        if (this.game.promptPending) {
            // Confirming the prompt on the last menu item saves and returns 2. The right soft key cancels it.
            if (this.menuOpen && this.menuCursor == this.menuItems.length - 1) {
                // The hud is saved before the prompt is cleared and 2 is returned.
                if (this.game.consumeKeyFlag(BattleCanvas.KEY_SOFT_1, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_FIRE, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_5, true)) {
                    this.game.hud.save();
                    this.game.promptPending = false;
                    this.game.setSoftKeyLabels("", "");
                    return 2;
                }
                else if (this.game.consumeKeyFlag(BattleCanvas.KEY_SOFT_2, true)) {
                    this.game.promptPending = false;
                    this.game.setSoftKeyLabels("", "");
                    return 1;
                }
            }
            else if (this.game.consumeKeyFlag(BattleCanvas.KEY_SOFT_1, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_FIRE, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_5, true)) {
                // For any other prompt, confirming just clears it and restores the menu's soft-key
                // labels or blank labels.
                if (this.menuOpen && !this.exitConfirmed) {
                    this.game.setSoftKeyLabels("\u786e\u8ba4", "\u8fd4\u56de");
                }
                else {
                    this.game.setSoftKeyLabels("", "");
                }
                this.game.promptPending = false;
            }
            return 1;
        }
        // With the menu closed, toggleMenu(false) starts the slide-in.
        if (!this.menuOpen && this.game.consumeKeyFlag(BattleCanvas.KEY_SOFT_1, true)) {
            this.toggleMenu(false);
        }
        if (this.menuOpen) {
            // In the sound box, the right soft key closes it and any left or right key flips
            // sound, starting or stopping music at once.
            if (this.showSoundMenu) {
                if (this.game.consumeKeyFlag(BattleCanvas.KEY_SOFT_2, true)) {
                    this.showSoundMenu = false;
                }
                else if (this.game.consumeKeyFlag(BattleCanvas.KEY_LEFT, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_4, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_RIGHT, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_6, true)) {
                    this.game.hud.soundOn = !this.game.hud.soundOn;
                    if (this.game.hud.soundOn) {
                        this.game.soundManager.playTrack((byte)1);
                    }
                    else {
                        this.game.soundManager.stopAll();
                    }
                }
            }
            if (this.game.consumeKeyFlag(BattleCanvas.KEY_SOFT_1, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_FIRE, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_5, true)) {
                if (this.game.promptPending) {
                    this.game.promptPending = false;
                    if (this.exitConfirmed) {
                        this.game.setSoftKeyLabels("", "");
                    }
                    else {
                        this.game.setSoftKeyLabels("\u786e\u8ba4", "\u8fd4\u56de");
                    }
                }
                else if (this.showSoundMenu) {
                    this.showSoundMenu = false;
                }
                else {
                    // Item 0 resumes by sliding the menu out, item 1 opens the sound box, and item
                    // 2 raises an exit prompt that the top of this method handles next frame.
                    switch (this.menuCursor) {
                        case 0: {
                            this.toggleMenu(false);
                            break;
                        }
                        case 1: {
                            this.showSoundMenu = true;
                            break;
                        }
                        case 2: {
                            this.game.promptPending = true;
                            this.game.promptText = "\u786e\u8ba4\u9000\u51fa\uff1f";
                            this.game.setSoftKeyLabels("\u662f", "\u5426");
                            break;
                        }
                    }
                }
            }
            else if (this.game.consumeKeyFlag(BattleCanvas.KEY_DOWN, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_8, true)) {
                // The cursor wraps: with 3 items, down from 2 gives 0, and up from 0 gives (3 + 0
                // - 1) % 3 = 2. Leaving item 1 hides the sound box.
                this.menuCursor = (byte)(++this.menuCursor % this.menuItems.length);
                if (this.menuCursor != 1) {
                    this.showSoundMenu = false;
                }
            }
            else if (this.game.consumeKeyFlag(BattleCanvas.KEY_UP, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_2, true)) {
                this.menuCursor = (byte)((this.menuItems.length + this.menuCursor - 1) % this.menuItems.length);
                if (this.menuCursor != 1) {
                    this.showSoundMenu = false;
                }
            }
            else if (this.game.consumeKeyFlag(BattleCanvas.KEY_SOFT_2, true)) {
                this.toggleMenu(false);
            }
        }
        else if (this.game.consumeKeyFlag(BattleCanvas.KEY_SOFT_2, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_FIRE, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_5, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_DOWN, true) || this.game.consumeKeyFlag(BattleCanvas.KEY_8, true)) {
            if (this.lineDone) {
                this.lineDone = false;
                // More lines remain after this page, so the next page of up to three begins.
                if (this.pageStart + this.lineInPage + 1 < this.wrappedLines.size()) {
                    this.pageStart += 3;
                    this.lineInPage = 0;
                    this.charIndex = 0;
                }
                else if (this.currentScript[0] == 1) {
                    // A next row of 0 ends the chapter. The return code depends on the chapter.
                    // Chapters outside 1 to 6 fall through and return 1.
                    this.nextScript = this.currentScript[4];
                    if (this.nextScript == 0) {
                        if (this.game.hud.chapter == 1) {
                            return 6;
                        }
                        if (this.game.hud.chapter == 2) {
                            SaveData.stage = 0;
                            this.game.pendingStage = 1;
                            return 8;
                        }
                        if (this.game.hud.chapter == 3) {
                            return 8;
                        }
                        if (this.game.hud.chapter == 4) {
                            return 9;
                        }
                        if (this.game.hud.chapter == 5) {
                            System.out.println("gameDialog 1025 lines errors..........");
                            return 8;
                        }
                        if (this.game.hud.chapter == 6) {
                            return 8;
                        }
                    }
                }
                else if (this.currentScript[0] == 5) {
                    // Type 5 jumps to scene 1, which in chapter 0 queues row 5.
                    this.switchScene(1, true);
                }
                else if (this.currentScript[0] == 2) {
                    this.buildOptions();
                    this.lineDone = true;
                }
            }
            else {
                // skip the typing effect and show the whole page at once
                this.lineInPage = 2;
                // Clamps to the text's last line; for example, 5 lines with pageStart 3 give
                // lineInPage 1.
                this.lineInPage = ((this.lineInPage > this.wrappedLines.size() - this.pageStart - 1) ? ((byte)(this.wrappedLines.size() - this.pageStart - 1)) : this.lineInPage);
                this.charIndex = 0;
                this.lineDone = true;
                if (this.lineInPage == this.wrappedLines.size() - 1 - this.pageStart && this.currentScript[0] == 2) {
                    this.buildOptions();
                }
            }
        }
        return 1;
    }
    /**
     * true opens the menu instantly at rest. false starts a slide-out of 10 pixels a frame if the
     * menu is open and settled, or a slide-in of 10 pixels a frame from the current menuX if it is
     * closed.
     */
    public void toggleMenu(final boolean menuOpen) {
        if (menuOpen) {
            this.menuOpen = true;
            this.game.setSoftKeyLabels("\u786e\u8ba4", "\u8fd4\u56de");
            this.menuX = GameConfig.screenWidth - 2 - this.menuWidth;
            this.menuScrollSpeed = 0;
            this.menuCursor = 0;
        }
        else if (this.menuOpen) {
            if (this.menuScrollSpeed == 0) {
                this.menuScrollSpeed = -10;
            }
        }
        else {
            this.menuOpen = true;
            this.game.setSoftKeyLabels("\u786e\u8ba4", "\u8fd4\u56de");
            this.menuCursor = 0;
            this.menuScrollSpeed = 10;
        }
    }
}

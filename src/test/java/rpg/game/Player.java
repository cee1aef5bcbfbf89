package rpg.game;

import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: runs the real MIDlet in MicroEmulator headless, in this JVM, and presses keys
 * through its canvas as a player would.
 */
public class Player {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static nurturanceMID midlet;
    static BattleCanvas canvas;
    /** The enemies' rows as a fresh program has them: a new MIDlet run starts from these. */
    static final int[][][] ENCOUNTERS = copy(MapData.encounterTables);

    /** Starts the MIDlet the first time, as Headless does, and a fresh one on later calls. */
    static void start() {
        nurturanceMID old = midlet;
        // A phone loads the classes anew for each run, so their static state starts over.
        MapData.encounterTables = copy(ENCOUNTERS);
        BattleScreen.firstRun = true;
        CharacterSelect.selectedIndex = 0;
        if (old == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "rpg.game.nurturanceMID"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitFor("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() instanceof nurturanceMID
                && MIDletBridge.getCurrentMIDlet() != old);
        midlet = (nurturanceMID) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
    }

    /** Starts a fresh MIDlet and skips the logo and start pages up to the ready main menu. */
    static MainMenu toMainMenu() {
        start();
        MainMenu menu = canvas.mainMenu;
        pressUntil(FIRE, () -> menu.state == 5);
        waitFor("the menu items appear", () -> menu.introProgress == 0);
        return menu;
    }

    /** Deletes the save, as on a phone the game never ran on. */
    static void deleteSave() {
        try {
            RecordStore.deleteRecordStore("MET_NURT_RMS");
        } catch (Exception e) {
            // there was none
        }
    }

    /** With no save, a new game's story from the main menu up to the map's player phase. */
    static BattleScreen toMap() {
        deleteSave();
        toMainMenu();
        return newGameToMap(0);
    }

    /** From the ready main menu with no save: chapter 1, the character, chapter 2, the map. */
    static BattleScreen newGameToMap(int character) {
        press(FIRE);
        waitFor("chapter 1 starts", () -> canvas.currentState == 3);
        pressUntil(FIRE, () -> canvas.currentState == 6);
        toCharacter(character);
        press(SOFT_LEFT);
        waitFor("chapter 2 starts", () -> canvas.currentState == 3);
        pressUntil(FIRE, () -> canvas.currentState == 8);
        BattleScreen map = canvas.mapScreen;
        waitFor("the round prompt closes and the cursor reaches the unit", () -> !canvas.promptPending
                && map.cursor.tileX == map.playerUnits[0].gridX && map.cursor.tileY == map.playerUnits[0].gridY);
        return map;
    }

    /** On the character select screen, moves down to the character's index. */
    static void toCharacter(int character) {
        pressUntil(DOWN, () -> CharacterSelect.selectedIndex == character);
    }

    /** Opens the unit or field menu on the cursor's cell and confirms the entry for action. */
    static void choose(BattleScreen map, int action) {
        if (!map.menuOpen) {
            press(FIRE);
        }
        assertTrue("a menu opens", map.menuOpen);
        int index = -1;
        for (int i = 0; i < map.menuEntries.size(); i++) {
            if (((byte[]) map.menuEntries.elementAt(i))[1] == action) {
                index = i;
            }
        }
        assertTrue("the menu offers action " + action, index >= 0);
        while (map.menuCursor != index) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Ends round 1 from the field menu and reads chapter 3 through; the enemy phase follows. */
    static void endFirstRound(BattleScreen map) {
        step(DOWN);
        choose(map, BattleScreen.ACTION_END_TURN);
        waitFor("chapter 3 plays", () -> map.dialogActive && map.chapterId == 3);
        pressUntil(FIRE, () -> !map.dialogActive);
    }

    /** The colour the game drew at a screen pixel, once it shows the expected one (or not). */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        canvas.backBuffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static boolean shows(int x, int y, IntPredicate colour) {
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            if (colour.test(pixel(x, y))) {
                return true;
            }
            sleep(5);
        }
        return false;
    }

    static int[][][] copy(int[][][] table) {
        int[][][] c = new int[table.length][][];
        for (int i = 0; i < table.length; i++) {
            c[i] = new int[table[i].length][];
            for (int j = 0; j < table[i].length; j++) {
                c[i][j] = table[i][j].clone();
            }
        }
        return c;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            sleep(5);
        }
    }

    static void ticks(int n) {
        long target = canvas.tickCount + n;
        waitFor(n + " ticks pass", () -> canvas.tickCount >= target);
    }

    /** Waits a tick and then until no change of screen is asked for or running. */
    static void settle() {
        ticks(1);
        waitFor("the change of screen ends", () -> canvas.transitionPhase == 0
                && canvas.nextState == 1 && canvas.slideOffset == 0);
    }

    /** Presses a key, each time on a settled screen, until done. */
    static void pressUntil(int keyCode, BooleanSupplier done) {
        for (settle(); !done.getAsBoolean(); settle()) {
            press(keyCode);
        }
    }

    /** Presses a key until the game takes it (or for a few ticks when it does not), then lets go. */
    static void press(int keyCode) {
        settle();
        int flag = flag(keyCode);
        canvas.keyPressed(keyCode);
        long end = canvas.tickCount + 4;
        waitFor("the key is taken", () -> (canvas.keyFlags & flag) == 0 || canvas.tickCount >= end);
        canvas.keyReleased(keyCode);
        long next = canvas.tickCount + 1;
        waitFor("the frame that took the key ends", () -> canvas.tickCount >= next || midlet.exiting);
    }

    /** Moves the map cursor one cell: holds the key only until the step starts. */
    static void step(int keyCode) {
        ticks(1);
        MovingSprite cursor = canvas.mapScreen.cursor;
        canvas.keyPressed(keyCode);
        waitFor("the cursor moves", () -> cursor.targetX != -1);
        canvas.keyReleased(keyCode);
        waitFor("the cursor arrives", () -> cursor.targetX == -1);
    }

    static int flag(int keyCode) {
        switch (canvas.getGameAction(keyCode)) {
            case Canvas.UP: return BattleCanvas.KEY_UP;
            case Canvas.DOWN: return BattleCanvas.KEY_DOWN;
            case Canvas.LEFT: return BattleCanvas.KEY_LEFT;
            case Canvas.RIGHT: return BattleCanvas.KEY_RIGHT;
            case Canvas.FIRE: return BattleCanvas.KEY_FIRE;
            default: break;
        }
        if (keyCode == SOFT_LEFT) {
            return BattleCanvas.KEY_SOFT_1;
        }
        if (keyCode == SOFT_RIGHT) {
            return BattleCanvas.KEY_SOFT_2;
        }
        return 1 << (keyCode - '0');
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}

package rpg.game;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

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

    /** Starts the MIDlet the first time, as Headless does, and a fresh one on later calls. */
    static void start() {
        nurturanceMID old = midlet;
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
        MainMenu menu = canvas.dialogScreen;
        while (!(canvas.currentState == 2 && menu.state == 5 && menu.introProgress == 0 && canvas.transitionPhase == 0)) {
            if (menu.state != 5) {
                press(FIRE);
            } else {
                ticks(1);
            }
        }
        return menu;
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

    /** Presses a key until the game takes it (or for a few ticks when it does not), then lets go. */
    static void press(int keyCode) {
        ticks(1);
        int flag = flag(keyCode);
        canvas.keyPressed(keyCode);
        long end = canvas.tickCount + 4;
        waitFor("the key is taken", () -> (canvas.keyFlags & flag) == 0 || canvas.tickCount >= end);
        canvas.keyReleased(keyCode);
        ticks(1);
    }

    /** Moves the map cursor one cell: holds the key only until the step starts. */
    static void step(int keyCode) {
        ticks(1);
        MovingSprite cursor = canvas.mios.cursor;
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

/*
 * Runs the midlet from a fresh start through its logo pages to the main menu and checks the menu's
 * key handling while its items appear. It also checks that starting again stops the earlier
 * canvas's frame loop.
 */
package rpg.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static rpg.game.Player.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void logoPagesThenTheStartPageLeadToTheMainMenu() {
        start();
        MainMenu menu = canvas.mainMenu;
        assertEquals(2, canvas.currentState);
        waitFor("the first logo page", () -> menu.state == MainMenu.STATE_LOGO_MONTER);
        waitFor("the first logo page closes by itself", () -> menu.state == MainMenu.STATE_LOGO_SPLASH);
        press(FIRE);
        assertEquals(MainMenu.STATE_LOGO_MET, menu.state);
        press('5');
        assertEquals(MainMenu.STATE_START, menu.state);
        press(FIRE);
        settle();
        assertEquals(MainMenu.STATE_MAIN_MENU, menu.state);
        assertTrue("the items still appear one by one", menu.introProgress > 0);
        press(DOWN);
        // While introProgress is above 0, DOWN is ignored and selection stays at 0.
        assertEquals("keys wait for the items", 0, menu.selection);
        waitFor("all six items are shown", () -> menu.introProgress == 0);
        press(DOWN);
        assertEquals(3, menu.selection);
    }

    @Test
    public void hostDestroyingTheMidletEndsItsLoop() {
        start();
        BattleCanvas old = canvas;
        ticks(2);
        // A second start replaces the running midlet; one extra frame is allowed, as a frame may
        // already be in progress when the loop is told to stop.
        start();
        assertFalse(old.bRunning);
        long frames = old.tickCount;
        ticks(5);
        assertTrue("the old loop runs no more frames", old.tickCount <= frames + 1);
    }
}

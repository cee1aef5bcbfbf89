/*
 * Tests the main menu and its pages: a new game with and without a save, key moves across the
 * items, the about, help and settings pages, exit, reading the record store at start, and the
 * music of each screen. Each test starts a fresh MIDlet through toMainMenu, and most delete the
 * save first, because the save decides which item starts highlighted and whether a new game asks
 * before overwriting.
 */
package rpg.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static rpg.game.Player.*;

import org.junit.Test;

public class MenuTest {
    @Test
    public void newGameWritesASaveAndAsksBeforeOverwritingIt() {
        deleteSave();
        MainMenu menu = toMainMenu();
        // With no save the selection starts at 0; once a save exists it starts at 3.
        assertEquals("no save highlights 开始游戏", 0, menu.selection);
        press(FIRE);
        waitFor("chapter 1 starts", () -> canvas.currentState == 3);
        // Starting a new game writes the save at once.
        assertTrue(canvas.hud.hasSaved);

        menu = toMainMenu();
        assertTrue("the save was kept", canvas.hud.hasSaved);
        assertEquals(3, menu.selection);
        // UP from item 3 reaches item 0, which now asks before overwriting the save.
        press(UP);
        press(FIRE);
        assertTrue(canvas.promptPending);
        assertTrue(canvas.promptText.startsWith("已经有游戏记录了"));
        // Right soft answers no and leaves the menu as it was; the later left soft answers yes.
        press(SOFT_RIGHT);
        assertFalse("no keeps the menu", canvas.promptPending);
        assertEquals(MainMenu.STATE_MAIN_MENU, menu.state);
        press(FIRE);
        assertTrue(canvas.promptPending);
        press(SOFT_LEFT);
        waitFor("yes starts chapter 1", () -> canvas.currentState == 3);
        assertEquals(1, canvas.hud.chapter);
    }

    @Test
    public void arrowsAndDigitsMoveTheSelectionAsTheMenuLaysItOut() {
        deleteSave();
        MainMenu menu = toMainMenu();
        // Each pair is a key code and the selection expected after it, traced from item 0 in
        // order; digit keys are mixed with arrows to show they move the selection too.
        int[][] moves = {{RIGHT, 0}, {LEFT, 0}, {DOWN, 3}, {'8', 0}, {'2', 3}, {RIGHT, 4}, {'6', 5}, {RIGHT, 1},
            {LEFT, 5}, {'4', 4}, {LEFT, 3}, {UP, 0}};
        for (int[] move : moves) {
            press(move[0]);
            assertEquals("after key " + move[0], move[1], menu.selection);
        }
        press(DOWN);
        // DOWN from 0 highlights item 3; confirming it without a save leaves the menu where it
        // was.
        press(FIRE);
        assertEquals("item 3 stays", MainMenu.STATE_MAIN_MENU, menu.state);
        assertEquals(2, canvas.currentState);
    }

    @Test
    public void aboutPageShowsItsLinesAndReturnsToItsItem() {
        deleteSave();
        MainMenu menu = toMainMenu();
        press(DOWN);
        press(LEFT);
        press(FIRE);
        settle();
        assertEquals(MainMenu.STATE_ABOUT, menu.state);
        // The about page has ten lines and all fit on the screen, so DOWN leaves the scroll offset
        // at 0.
        assertEquals(10, menu.lines.size());
        press(DOWN);
        assertEquals("all lines fit, so nothing scrolls", 0, menu.scrollOffset);
        press(FIRE);
        settle();
        assertEquals(MainMenu.STATE_MAIN_MENU, menu.state);
        assertEquals(2, menu.selection);
    }

    @Test
    public void helpPageScrollsTheWrappedIntroduction() {
        deleteSave();
        MainMenu menu = toMainMenu();
        press(DOWN);
        press(RIGHT);
        press(FIRE);
        settle();
        assertEquals(MainMenu.STATE_HELP, menu.state);
        assertTrue(((String) menu.lines.elementAt(0)).startsWith("游戏简介"));
        assertTrue("a line break starts the next line", ((String) menu.lines.elementAt(1)).startsWith("战火"));
        for (int i = 0; i < menu.lines.size(); i++) {
            // Every wrapped line must fit within the screen width less 10 pixels.
            assertTrue("line " + i + " fits", GameConfig.font.stringWidth((String) menu.lines.elementAt(i)) <= GameConfig.screenWidth - 10);
        }
        // last is the highest scroll offset: all lines less those shown at once, e.g. 12 lines
        // with 8 visible give 4.
        int last = menu.lines.size() - menu.lineCount;
        assertTrue(last > 1);
        press(UP);
        assertEquals(0, menu.scrollOffset);
        // Two extra DOWN presses check that the offset stops at last.
        for (int i = 0; i < last + 2; i++) {
            press(DOWN);
        }
        assertEquals("stops at the last page", last, menu.scrollOffset);
        // Key '2' scrolls back one line.
        press('2');
        assertEquals(last - 1, menu.scrollOffset);
        press(FIRE);
        settle();
        assertEquals(MainMenu.STATE_MAIN_MENU, menu.state);
        assertEquals(3, menu.selection);
    }

    @Test
    public void settingsTurnSoundOffAndOnAndKeepIt() {
        deleteSave();
        MainMenu menu = toMainMenu();
        assertTrue(canvas.soundManager.isPlaying((byte) 0));
        press(DOWN);
        press(LEFT);
        press(LEFT);
        press(FIRE);
        settle();
        assertEquals(MainMenu.STATE_SETTINGS, menu.state);
        // RIGHT switches sound off and stops the music, LEFT switches it on and restarts track 0,
        // UP changes nothing, and '6' switches it off again, as the later checks show.
        press(RIGHT);
        assertFalse(canvas.hud.soundOn);
        assertEquals("the music stops", -1, canvas.soundManager.currentTrack);
        press(LEFT);
        assertTrue(canvas.hud.soundOn);
        assertTrue(canvas.soundManager.isPlaying((byte) 0));
        press(UP);
        assertTrue(canvas.hud.soundOn);
        press('6');
        press(FIRE);
        settle();
        assertEquals(MainMenu.STATE_MAIN_MENU, menu.state);
        assertEquals(4, menu.selection);
        // A few ticks give the menu time to start music it must not play.
        ticks(5);
        assertFalse("the menu keeps quiet", canvas.soundManager.isPlaying((byte) 0));

        // A fresh MIDlet reads the save, which keeps sound off; the save is then deleted so other
        // tests start with sound on.
        toMainMenu();
        assertFalse("the setting was saved", canvas.hud.soundOn);
        deleteSave();
    }

    @Test
    public void exitItemEndsTheLoopAndDestroysTheMidlet() {
        MainMenu menu = toMainMenu();
        // The MIDlet and its thread are kept here, because after exit Player's fields may point to
        // another run.
        nurturanceMID game = midlet;
        Thread loop = canvas.gameThread;
        pressUntil(DOWN, () -> menu.selection == 3);
        // From item 3 two RIGHT presses go to item 4, then 5, the exit item.
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        waitFor("the loop ends", () -> !loop.isAlive());
        assertFalse(canvas.bRunning);
        // MicroEmulator's current MIDlet changing shows the host has destroyed this one.
        waitFor("the host takes the MIDlet down", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != game);
    }

    @Test
    public void progressIsReadFromTheRecordStoreAtStart() {
        StoryTest.toCharacterSelect();
        // Left soft confirms the chosen character, which is written to the save.
        press(SOFT_LEFT);
        waitFor("the choice is saved and chapter 2 starts", () -> canvas.currentState == 3);

        MainMenu menu = toMainMenu();
        assertTrue(canvas.hud.hasSaved);
        assertTrue("the chosen party was kept", canvas.hud.hasParty);
        assertEquals("a save highlights item 3", 3, menu.selection);
    }

    @Test
    public void eachScreenPlaysItsTrack() {
        deleteSave();
        toMainMenu();
        assertTrue(canvas.soundManager.isPlaying((byte) 0));
        press(FIRE);
        waitFor("the dialog plays 2.mid", () -> canvas.currentState == 3 && canvas.soundManager.isPlaying((byte) 1));
        // State 6 is character select and state 8 the map.
        pressUntil(FIRE, () -> canvas.currentState == 6);
        press(SOFT_LEFT);
        pressUntil(FIRE, () -> canvas.currentState == 8);
        waitFor("the map plays 7.mid", () -> canvas.soundManager.isPlaying((byte) 6));
    }
}

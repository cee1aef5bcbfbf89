/*
 * Exercises the story screens of a new game: chapter 1's typed dialogue and its menu, the
 * character select keys, and the name box. toCharacterSelect deletes the save so that FIRE on the
 * main menu starts a new game, then reads chapter 1 until canvas state 6 is reached. The tests
 * then read the chosen stats from SaveData, the name from the HUD and the text from the dialog
 * screen.
 */
package rpg.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static rpg.game.Player.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StoryTest {
    /** New game, then chapter 1 read through to the character select screen. */
    static CharacterSelect toCharacterSelect() {
        deleteSave();
        toMainMenu();
        press(FIRE);
        pressUntil(FIRE, () -> canvas.currentState == 6);
        return canvas.characterSelect;
    }

    @Test
    public void characterSelectKeysChooseAndTheShownStatsAreApplied() {
        toCharacterSelect();
        // Each pair is a key and the index it should select; from index 2, '6' wraps to 0 and '4'
        // wraps from 0 back to 2, so the three choices form a loop.
        int[][] moves = {{DOWN, 1}, {RIGHT, 2}, {'6', 0}, {'4', 2}, {UP, 1}, {'2', 0}, {'8', 1}, {LEFT, 0}, {'4', 2}};
        for (int[] move : moves) {
            press(move[0]);
            assertEquals("after key " + move[0], move[1], CharacterSelect.selectedIndex);
        }
        press(SOFT_LEFT);
        waitFor("chapter 2 starts", () -> canvas.currentState == 3);
        assertEquals(2, canvas.hud.chapter);
        assertEquals(CharacterSelect.hpValues[2], SaveData.maxHp[0]);
        assertEquals(CharacterSelect.attackValues[2], SaveData.attacks[0]);
        assertEquals(CharacterSelect.defenseValues[2], SaveData.defenses[0]);
        // Building SaveData again and reading the same static field checks that the stats come
        // back from the stored save, not only from memory.
        new SaveData(canvas);
        assertEquals("the save holds the chosen stats", CharacterSelect.hpValues[2], SaveData.maxHp[0]);
    }

    @Test
    public void nameBoxStoresTheNameOnOkAndKeepsItOnCancel() {
        CharacterSelect select = toCharacterSelect();
        Display display = Display.getDisplay(midlet);
        press(FIRE);
        waitFor("the name box opens", () -> display.getCurrent() instanceof NameBox);
        NameBox box = select.panel;
        box.setString("阿杰");
        sleep(2000);
        // Calls the box's command handler directly, as the host would when OK is chosen.
        box.commandAction(box.okCommand, box);
        waitFor("the game is back", () -> display.getCurrent() == canvas);
        assertEquals("阿杰", canvas.hud.playerName);
        press(DOWN);
        assertEquals("the screen still takes keys", 1, CharacterSelect.selectedIndex);

        // '5' reopens the very same NameBox instance, so its earlier text can be checked after a
        // cancel.
        press('5');
        waitFor("the same box opens again", () -> display.getCurrent() == box);
        box.setString("别名");
        // Cancel leaves the HUD name unchanged and puts the stored name back into the box.
        box.commandAction(box.cancelCommand, box);
        assertEquals("阿杰", canvas.hud.playerName);
        assertEquals("阿杰", box.getString());
        waitFor("the game is back", () -> display.getCurrent() == canvas);

        press(SOFT_LEFT);
        waitFor("chapter 2 shows its first text", () -> canvas.currentState == 3 && canvas.dialogScreen != null
                && canvas.dialogScreen.currentText.length() > 0);
        // Chapter 2's first text begins with the name that was entered.
        assertTrue(canvas.dialogScreen.currentText, canvas.dialogScreen.currentText.startsWith("阿杰"));
        assertSame(canvas, display.getCurrent());
    }

    @Test
    public void chapterOneTypesItsTextPageByPageAndItsMenuExitsToTheMainMenu() {
        deleteSave();
        toMainMenu();
        press(FIRE);
        // Waits until the text is wrapped and the opening transition is over, so typing has begun
        // on a settled page.
        waitFor("chapter 1's first text", () -> canvas.currentState == 3 && canvas.dialogScreen != null
                && canvas.dialogScreen.wrappedLines != null && !canvas.dialogScreen.transitionRunning);
        DialogScreen dialog = canvas.dialogScreen;
        String first = (String) dialog.textLines.elementAt(0);
        StringBuffer shown = new StringBuffer();
        // Joining the wrapped lines must give the first text exactly, so wrapping splits the text
        // without dropping or adding characters.
        for (int i = 0; i < dialog.wrappedLines.size(); i++) {
            shown.append(dialog.wrappedLines.elementAt(i));
        }
        assertEquals("txt1.config's first text, wrapped", first, shown.toString());
        assertTrue("more than one page", dialog.wrappedLines.size() > 3);
        assertTrue(dialog.characterImage != null);
        assertFalse("typed character by character", dialog.lineDone);
        press(FIRE);
        assertTrue("a key shows the whole page", dialog.lineDone);
        // A page holds 3 lines: index 2 is its last line, and turning the page moves pageStart
        // from 0 to 3.
        assertEquals(2, dialog.lineInPage);
        press(FIRE);
        assertEquals("the next key turns the page", 3, dialog.pageStart);
        pressUntil(FIRE, () -> canvas.hud.scriptRow == 2);
        // Once scriptRow reaches 2, the dialog shows the script's second text.
        assertEquals("the next row's text", dialog.textLines.elementAt(1), dialog.currentText);

        press(SOFT_LEFT);
        // The menu only takes keys reliably once it is open and its slide speed has dropped to 0.
        waitFor("the menu slides in", () -> dialog.menuOpen && dialog.menuScrollSpeed == 0);
        press(DOWN);
        // The second menu item opens the sound setting, where RIGHT turns sound off and LEFT turns
        // it back on.
        press(FIRE);
        assertTrue(dialog.showSoundMenu);
        press(RIGHT);
        assertFalse("设置 turns sound off", canvas.hud.soundOn);
        press(LEFT);
        assertTrue(canvas.hud.soundOn);
        // FIRE closes the sound setting; the item below it asks for confirmation, and SOFT_LEFT
        // confirms the exit.
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals("确认退出？", canvas.promptText);
        assertTrue(canvas.promptPending);
        press(SOFT_LEFT);
        waitFor("back on the main menu", () -> canvas.currentState == 2);
        assertEquals(MainMenu.STATE_MAIN_MENU, canvas.mainMenu.state);
    }
}

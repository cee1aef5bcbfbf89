/*
 * Checks the tactical map of a fresh game: what is drawn to the back buffer, the unit and field
 * menus, move and attack ranges, search, the enemy phase with chapter 3's text, and pausing. Pixel
 * checks compare what the game drew with the top-left colour of the map's own images or of a flat
 * image built here. screenX and screenY turn a cell into its screen centre for those checks.
 * labels reads menu texts through menuEntries, whose byte 0 indexes menuLabels and byte 1 is the
 * action that Player.choose looks for.
 */
package rpg.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static rpg.game.Player.*;

import org.junit.Test;

public class MapTest {
    /** The colour a flat image was drawn in. */
    static int colourOf(javax.microedition.lcdui.Image image) {
        // Reads only the top-left pixel and drops the alpha byte, so it suits images filled with
        // one colour.
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Centre of a map cell on the screen. */
    static int screenX(BattleScreen map, int col) {
        // Cells are 32 pixels square; subtracting the camera offset and adding half a cell gives
        // the centre, e.g. column 2 with cameraX 0 gives 80. screenY does the same for rows.
        return col * 32 - map.cameraX + 16;
    }

    static int screenY(BattleScreen map, int row) {
        return row * 32 - map.cameraY + 16;
    }

    @Test
    public void unitPanelShowsTheUnitUnderTheCursorAndUnitsAnimate() {
        BattleScreen map = toMap();
        int unit = colourOf(map.charFrames[0]);
        // Samples x 30, 40 pixels above the bottom edge, waiting up to two seconds for the colour
        // of the unit's frame image.
        assertTrue("the player's frame is drawn in the panel", shows(18 + 12, GameConfig.screenHeight - 40, c -> c == unit));

        // Builds a 128 by 128 sheet of four 32-pixel columns, one colour each, so the colour at
        // the enemy's cell centre shows which column the game drew from.
        java.util.List<Integer> columns = java.util.Arrays.asList(0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00);
        javax.microedition.lcdui.Image frames = javax.microedition.lcdui.Image.createImage(128, 128);
        javax.microedition.lcdui.Graphics g = frames.getGraphics();
        for (int i = 0; i < 4; i++) {
            g.setColor(columns.get(i));
            g.fillRect(i * 32, 0, 32, 128);
        }
        Unit enemy = map.enemies[1];
        // Replaces the frame image for the enemy's type, so every enemy of that type draws from
        // this sheet.
        map.charFrames[enemy.type] = frames;
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        // Over 40 ticks at least two of the column colours must appear at the enemy's centre,
        // which shows the drawn frame changes.
        for (int i = 0; i < 40; i++) {
            ticks(1);
            int colour = pixel(screenX(map, enemy.gridX), screenY(map, enemy.gridY));
            if (columns.contains(colour)) {
                seen.add(colour);
            }
        }
        assertTrue("the enemy's frames change: " + seen, seen.size() > 1);
    }

    @Test
    public void attackGridIsShadedLikeTheMoveRange() {
        BattleScreen map = toMap();
        choose(map, BattleScreen.ACTION_MOVE);
        assertEquals(11, map.mode);
        // The cell below the unit is in move range; its colour must differ from the background's,
        // and it is kept to compare with the attack marking.
        int shade = pixel(screenX(map, 0), screenY(map, 1));
        assertTrue(shade != colourOf(map.mapBackground));
        step(DOWN);
        press(FIRE);
        waitFor("the unit walks next to the enemy at 1,2", () -> map.menuOpen);
        choose(map, BattleScreen.ACTION_ATTACK);
        // Mode 11 shows the move range and mode 13 the attack marking.
        assertEquals(13, map.mode);
        // Cell 2,1 lies beside the unit now at 1,1 and must carry the same shade as the move
        // range.
        assertTrue("a marked cell is shaded", shows(screenX(map, 2), screenY(map, 1), c -> c == shade));
    }

    @Test
    public void beatenEnemiesStayGoneOnANewMap() {
        deleteSave();
        toMainMenu();
        // Set after toMainMenu, because starting the MIDlet restores the encounter tables; a 0
        // here must leave enemy 1 off the new map and enemy 0 on it.
        MapData.encounterTables[0][1][4] = 0;
        BattleScreen map = newGameToMap(0);
        assertFalse(map.enemies[1].active);
        assertTrue(map.enemies[0].active);
    }

    static String[] labels(BattleScreen map) {
        String[] labels = new String[map.menuEntries.size()];
        for (int i = 0; i < labels.length; i++) {
            // Byte 0 of each entry is an index into menuLabels.
            labels[i] = map.menuLabels[((byte[]) map.menuEntries.elementAt(i))[0]];
        }
        return labels;
    }

    @Test
    public void playerPhaseMenusMoveTheUnitAndTakeItBack() {
        BattleScreen map = toMap();
        assertEquals("第1回合，己方行动", canvas.promptText);
        Unit unit = map.playerUnits[0];
        assertEquals(1, unit.gridX);
        assertEquals(0, unit.gridY);
        press(FIRE);
        // Before moving, the unit menu has four entries; after a move its first and last entries
        // change, as checked below.
        assertArrayEquals(new String[] {"飞  行", "寻  宝", "等  待", "取  消"}, labels(map));
        choose(map, BattleScreen.ACTION_MOVE);
        assertEquals(11, map.mode);
        // moveRange is indexed row first, so [2][1] is two rows below the unit's column.
        assertTrue(map.moveRange[2][1] > 0);
        assertEquals("three cells away is out of reach", 0, map.moveRange[3][1]);
        press(SOFT_RIGHT);
        assertEquals("right soft backs out of the range", 10, map.mode);
        assertTrue(map.menuOpen);
        choose(map, BattleScreen.ACTION_MOVE);
        step(DOWN);
        press(FIRE);
        waitFor("the unit walks to 1,1 and the after-move menu opens", () -> map.menuOpen);
        assertEquals(1, unit.gridY);
        assertArrayEquals(new String[] {"战  斗", "寻  宝", "等  待", "撤  消"}, labels(map));
        choose(map, BattleScreen.ACTION_ATTACK);
        press(SOFT_RIGHT);
        assertTrue("right soft backs out of the target marking", map.menuOpen);
        choose(map, BattleScreen.ACTION_UNDO);
        // Undo puts the unit back on row 0 and the map back in mode 10.
        assertEquals("撤消 puts it back", 0, unit.gridY);
        assertEquals(10, map.mode);

        // The cell right of the unit holds no unit, so FIRE opens the field menu instead.
        step(RIGHT);
        press(FIRE);
        assertArrayEquals(new String[] {"结束当前回合", "设置", "取  消", "返回主菜单"}, labels(map));
        // Right soft closes the menu; choose reopens it with FIRE before picking the entry.
        press(SOFT_RIGHT);
        assertFalse(map.menuOpen);
        choose(map, BattleScreen.ACTION_MAIN_MENU);
        assertEquals("确认退出吗？", canvas.promptText);
        // Left soft answers yes to the exit prompt.
        press(SOFT_LEFT);
        waitFor("yes saves and returns to the main menu", () -> canvas.currentState == 2);
    }

    @Test
    public void searchOnStageOneFindsLosesOrFindsNothingAndCounts() {
        BattleScreen map = toMap();
        choose(map, BattleScreen.ACTION_SEARCH);
        assertTrue(canvas.promptPending);
        // Any of the three prompt texts passes, so the test does not depend on which outcome the
        // search gives.
        assertTrue(canvas.promptText, canvas.promptText.startsWith("发现遗落宇宙的补给物资") || canvas.promptText.startsWith("撞上了敌人布置的拦截网")
                || canvas.promptText.equals("附近没有可利用资源，继续努力吧。"));
        assertEquals(1, canvas.hud.searches);
        assertFalse("the search spends the unit's turn", map.playerUnits[0].visible);
        press(FIRE);
        assertFalse(canvas.promptPending);
    }

    @Test
    public void enemyPhaseFollowsChapterThreeAndEndsInTheNextRound() {
        BattleScreen map = toMap();
        // Moves the cursor to the empty cell below the unit, where FIRE opens the field menu.
        step(DOWN);
        choose(map, BattleScreen.ACTION_END_TURN);
        waitFor("chapter 3's first text", () -> map.dialogActive && map.chapterId == 3 && map.wrappedLines != null);
        StringBuffer shown = new StringBuffer();
        for (int i = 0; i < map.wrappedLines.size(); i++) {
            shown.append(map.wrappedLines.elementAt(i));
        }
        // Joining the wrapped lines must rebuild the first text exactly, so wrapping loses no
        // characters.
        assertEquals("txt3.config's first text", map.texts.elementAt(0), shown.toString());
        assertTrue("more than one page", map.wrappedLines.size() > 3);
        press(FIRE);
        press(FIRE);
        assertEquals(3, map.pageStart);
        pressUntil(FIRE, () -> !map.dialogActive);
        assertTrue(map.inBattle);
        assertEquals("转入敌方行动", canvas.promptText);

        waitFor("an enemy in reach attacks", () -> canvas.currentState == 10);
        // gridX is the column and gridY the row.
        assertEquals("the first enemy took the free cell nearest the unit, first in row order", 5, map.enemies[0].gridX);
        assertEquals(0, map.enemies[0].gridY);
        // nowBattleNo 1 is the second enemy, the one that moved to row 1 beside the unit.
        assertEquals("the second walked next to the unit and attacks it", 1, BattleCanvas.nowBattleNo);
        assertEquals(1, map.enemies[1].gridY);
        assertEquals(map.enemies[1].type, canvas.battleEnemyType);
        // Plays the enemy-started battle to its end and returns to the map, where the enemy phase
        // goes on.
        BattleTest.win();
        waitFor("the round ends", () -> !map.inBattle);
        assertEquals("第2回合，我方行动", canvas.promptText);
        assertEquals(2, canvas.hud.round);
        // The unit can act again in the new round.
        assertTrue(map.playerUnits[0].visible);
    }

    @Test
    public void pauseStopsSoundAndTheMapWaitsForConfirm() {
        BattleScreen map = toMap();
        // Pausing stops the music, leaving currentTrack at -1, and marks the map paused.
        midlet.pauseApp();
        assertEquals(-1, canvas.soundManager.currentTrack);
        assertTrue(map.paused);
        // After two seconds the app resumes; the map stays paused until FIRE is pressed.
        sleep(2000);
        midlet.startApp();
        ticks(2);
        assertTrue("暂停中 stays up", map.paused);
        press(FIRE);
        assertFalse(map.paused);
        // Track 6 is the map music, as MenuTest.eachScreenPlaysItsTrack also checks.
        waitFor("the music goes on", () -> canvas.soundManager.isPlaying((byte) 6));
    }
}

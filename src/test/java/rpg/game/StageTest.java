/*
 * Drives the battle map from the end of stage 1 through stages 2 and 3, using the Player helpers
 * that press keys and wait on the shared canvas. toStageTwo is the common setup. standOn places
 * the unit and cursor on a cell directly. solve searches a cell and follows its notice and chapter
 * to the clear page (mode 9). The tests check the search marks, a wrong search, healing on a
 * clear, and the chain of stages that ends on the main menu.
 */
package rpg.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static rpg.game.Player.*;

import org.junit.Test;

public class StageTest {
    /** Plays stage 1 to its end with every enemy beaten, then confirms the clear page. */
    static BattleScreen toStageTwo() {
        BattleScreen map = toMap();
        // The encounter table is a static array changed for the rest of the run; setting column 4
        // of each stage-1 row to 0 is what this setup relies on to end the stage with every enemy
        // beaten.
        for (int[] row : MapData.encounterTables[0]) {
            row[4] = 0;
        }
        waitFor("chapter 4 plays", () -> map.dialogActive && map.chapterId == 4);
        // Mode 9 is the clear page; one more FIRE leaves it for the next stage.
        pressUntil(FIRE, () -> map.mode == 9);
        press(FIRE);
        // SaveData.stage counts from 0, so 1 is stage 2; targetX of -1 with the tile matching the
        // unit means the cursor has finished travelling to it.
        waitFor("stage 2 starts and the cursor reaches the unit", () -> SaveData.stage == 1 && map.mode == 10
                && map.cursor.targetX == -1 && map.cursor.tileX == map.playerUnits[0].gridX && map.cursor.tileY == map.playerUnits[0].gridY);
        return map;
    }

    /** Puts the player's unit and the cursor on a cell, as walking there over several rounds would. */
    static void standOn(BattleScreen map, int col, int row) {
        // Waiting until autoMoveIndex reaches the end of autoMoves means no automatic step is left
        // to move the cursor after it is placed.
        waitFor("the cursor rests", () -> map.cursor.targetX == -1 && map.autoMoveIndex == map.autoMoves.length);
        Unit unit = map.playerUnits[0];
        unit.gridX = map.cursor.tileX = col;
        unit.gridY = map.cursor.tileY = row;
        // Pixel positions are the tile times 32, so column 6 gives pixel 192.
        unit.pixelX = map.cursor.pixelX = col * 32;
        unit.pixelY = map.cursor.pixelY = row * 32;
    }

    /** Searches the stage's right spot; the notice, then the stage's end chapter, lead to its clear page. */
    static void solve(BattleScreen map, int col, int row, String notice, int chapter) {
        standOn(map, col, row);
        choose(map, BattleScreen.ACTION_SEARCH);
        // The notice must be on screen before FIRE; only after it is dismissed does the stage's
        // end chapter run.
        assertEquals(notice, canvas.promptText);
        press(FIRE);
        assertEquals(chapter, map.chapterId);
        pressUntil(FIRE, () -> map.mode == 9);
    }

    @Test
    public void questionMarksShowTheSpotsAndAWrongOneSaysSo() {
        BattleScreen map = toStageTwo();
        int tile = MapTest.colourOf(map.mapBackground);
        int[] spot = MapData.searchSpots[0][1];
        // The cell counts as marked when some pixel there differs from the plain background
        // colour.
        assertTrue("the mark on cell 6,5 is drawn", shows(MapTest.screenX(map, spot[0]), MapTest.screenY(map, spot[1]), c -> c != tile));
        standOn(map, spot[0], spot[1]);
        choose(map, BattleScreen.ACTION_SEARCH);
        assertEquals("此地方没有敌人的间谍卫星，请重新寻找哦！", canvas.promptText);
        // A search on a wrong spot still counts toward the HUD's total.
        assertEquals(1, canvas.hud.searches);
        press(FIRE);
        assertFalse(map.dialogActive);
    }

    @Test
    public void stageClearHealsTenWhenBelowTheMaximum() {
        BattleScreen map = toStageTwo();
        // Starting 15 below the maximum, a clear adds 10, so hp ends 5 below it.
        SaveData.hp[0] = SaveData.maxHp[0] - 15;
        solve(map, 11, 11, "恭喜成功，发现敌人的卫星", 23);
        assertEquals(SaveData.maxHp[0] - 5, SaveData.hp[0]);
    }

    @Test
    public void clearedStagesLeadThroughTheirChaptersToTheNextStageAndFinallyTheMenu() {
        BattleScreen map = toStageTwo();
        assertEquals(MapData.exitPoints[1][0], map.playerUnits[0].gridX);
        assertEquals(MapData.exitPoints[1][1], map.playerUnits[0].gridY);
        // Stage 2 places its unit on that stage's exit point and fields 7 enemies.
        assertEquals(7, map.enemies.length);

        solve(map, 11, 11, "恭喜成功，发现敌人的卫星", 23);
        assertEquals(1, canvas.hud.searches);
        press(FIRE);
        waitFor("stage 3 starts", () -> SaveData.stage == 2 && map.mode == 10);
        // The search count resets to 0 when a new stage begins.
        assertEquals(0, canvas.hud.searches);

        solve(map, 6, 5, "已经正确的安放了炸弹", 33);
        press(FIRE);
        // State 2 is the main menu, so clearing stage 3 ends the chain there.
        waitFor("after stage 3 the main menu", () -> canvas.currentState == 2);
    }
}

/*
 * Checks game rules below the screens: move costs, range fill and path finding on the map, writing
 * and reading the save record, line wrapping, and how key codes become flag bits. Each test starts
 * the MIDlet through Player and then calls the game's methods directly. moveRangeCostsAndPaths
 * swaps the map's tile and range arrays and puts them back in finally, so later steps and tests
 * see the real map.
 */
package rpg.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static rpg.game.Player.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RulesTest {
    @Test
    public void moveRangeCostsAndPaths() {
        BattleScreen map = toMap();
        int[][] tiles = map.mapTiles;
        byte[][] range = map.moveRange;
        try {
            // tileCost takes row then column; cells off the map cost 100 and plain tile 5,6 costs
            // 1.
            assertEquals("off the map", 100, map.tileCost(-1, 0));
            assertEquals(100, map.tileCost(0, map.mapCols));
            assertEquals(1, map.tileCost(5, 6));
            byte[][] open = new byte[map.mapRows][map.mapCols];
            // spreadRange writes the points left in each reached cell: the start 5,5 keeps 4 and
            // each cost-1 step takes one, so 5,8, three steps away, holds 1, and 5,9 stays 0; 3,6
            // is also three steps away.
            map.spreadRange(open, 5, 5, 4, -1);
            assertEquals(4, open[5][5]);
            assertEquals(1, open[5][8]);
            assertEquals("four steps away is out of reach", 0, open[5][9]);
            assertEquals(1, open[3][6]);

            // Each row is copied so changing a tile leaves the map's own array as it was.
            map.mapTiles = new int[map.mapRows][];
            for (int row = 0; row < map.mapRows; row++) {
                map.mapTiles[row] = tiles[row].clone();
            }
            // With 5 points the 6 needed for 5,6 cannot be paid, so 5,7 is reached round it in
            // four steps, leaving 5-4 = 1.
            map.mapTiles[5][6] = 10;
            assertEquals("tile 10 is dear", 6, map.tileCost(5, 6));
            map.moveRange = new byte[map.mapRows][map.mapCols];
            map.spreadRange(map.moveRange, 5, 5, 5, -1);
            assertEquals("the dear tile is not entered", 0, map.moveRange[5][6]);
            assertEquals("the cell behind it is reached around it", 1, map.moveRange[5][7]);
            // findPath returns {row, col} short pairs from start to goal inclusive; five entries
            // are the start plus four one-cell steps.
            Vector path = map.findPath(5, 5, 5, 7);
            assertEquals(5, path.size());
            short[] previous = (short[]) path.elementAt(0);
            assertArrayEquals(new short[] {5, 5}, previous);
            for (int i = 1; i < path.size(); i++) {
                short[] node = (short[]) path.elementAt(i);
                assertEquals("one cell a step", 1, Math.abs(node[0] - previous[0]) + Math.abs(node[1] - previous[1]));
                assertTrue("inside the range", map.moveRange[node[0]][node[1]] > 0);
                assertFalse("around the dear tile", node[0] == 5 && node[1] == 6);
                previous = node;
            }
            assertArrayEquals(new short[] {5, 7}, previous);

            byte[][] corner = new byte[map.mapRows][map.mapCols];
            map.spreadRange(corner, 0, 0, 3, -1);
            // From the corner with 3 points, 0,2 two steps away holds 1; cells off the map cost
            // 100, so the fill stays on it.
            assertEquals("the fill stays on the map", 1, corner[0][2]);
        } finally {
            map.mapTiles = tiles;
            map.moveRange = range;
        }
    }

    @Test
    public void saveRecordIsReadBackFieldForFieldAndACorruptOneIsDropped() throws Exception {
        toMainMenu();
        SaveData save = canvas.hud;
        // Each saved field gets a value that is not its default, including a negative experience,
        // so a field that is not read back fails the checks.
        save.soundOn = false;
        save.hasSaved = true;
        save.hasParty = true;
        save.scene = 2;
        save.playerName = "科尔七";
        save.experience = -5;
        save.partyFlags = 3;
        save.chapter = 22;
        save.scriptRow = 4;
        save.difficulty = 2;
        save.maxLevel = 77;
        save.leader = 1;
        SaveData.hp[0] = 12;
        SaveData.maxHp[0] = 300;
        SaveData.magic[0] = 5;
        SaveData.luck[0] = 6;
        SaveData.attacks[0] = 70;
        SaveData.defenses[0] = 33;
        SaveData.stage = 2;
        save.round = 3;
        save.encounterCount = 4;
        save.playTime = 70000;
        save.battles = 9;
        save.saveSlot = 1;
        save.searches = 8;
        save.save();
        // stats and fields hold the values written above in the order of the checks below.
        int[] stats = {12, 300, 5, 6, 70, 33, 2};
        int[] fields = {2, -5, 3, 22, 4, 2, 77, 1, 3, 4, 70000, 9, 1, 8};

        // resetDefaults and the two flags set by hand make sure load really restores them.
        save.resetDefaults();
        save.soundOn = true;
        save.hasSaved = false;
        save.load();
        assertFalse(save.soundOn);
        assertTrue(save.hasSaved);
        assertTrue(save.hasParty);
        assertEquals("科尔七", save.playerName);
        assertArrayEquals(fields, new int[] {save.scene, save.experience, save.partyFlags, save.chapter, save.scriptRow, save.difficulty,
            save.maxLevel, save.leader, save.round, save.encounterCount, save.playTime, save.battles, save.saveSlot, save.searches});
        assertArrayEquals(stats, new int[] {SaveData.hp[0], SaveData.maxHp[0], SaveData.magic[0], SaveData.luck[0],
            SaveData.attacks[0], SaveData.defenses[0], SaveData.stage});

        deleteSave();
        RecordStore store = RecordStore.openRecordStore("MET_NURT_RMS", true);
        // A 3-byte record is too short to be a save, so constructing SaveData must delete the
        // store.
        store.addRecord(new byte[] {1, 1, 0}, 0, 3);
        store.closeRecordStore();
        SaveData defaults = new SaveData(canvas);
        String[] stores = RecordStore.listRecordStores();
        assertFalse("a short record is deleted", stores != null && Arrays.asList(stores).contains("MET_NURT_RMS"));
        defaults.save();
        store = RecordStore.openRecordStore("MET_NURT_RMS", false);
        // A full save record is 4096 bytes.
        assertEquals("a full record is written again", 4096, store.getRecordSize(1));
        store.closeRecordStore();
    }

    @Test
    public void splitLinesBreaksAfterEndCharactersAtWidthAndAtLineBreaks() {
        start();
        Font font = GameConfig.font;
        // Empty text gives no lines.
        assertEquals(0, GfxUtil.splitLines("", font, 50, " ").size());
        // One pixel short of 'aaaa bbbb c' forces a break, which falls after the last space, the
        // given end character, so the space stays on the first line.
        assertEquals(Arrays.asList("aaaa bbbb ", "cccc"),
                GfxUtil.splitLines("aaaa bbbb cccc", font, font.stringWidth("aaaa bbbb c") - 1, " "));
        // Without a space the width alone cuts: ten a's at a width of four give 4, 4 and 2.
        assertEquals("no end character: the width decides", Arrays.asList("aaaa", "aaaa", "aa"),
                GfxUtil.splitLines("aaaaaaaaaa", font, font.stringWidth("aaaa"), " "));
        assertEquals("a break starts a new line", Arrays.asList("ab", "cd"),
                GfxUtil.splitLines("ab\ncd", font, 100, " "));
        // The six a's are cut into two lines of three before the newline starts the line holding
        // b.
        assertEquals("a break behind a too wide text waits", Arrays.asList("aaa", "aaa", "b"),
                GfxUtil.splitLines("aaaaaa\nb", font, font.stringWidth("aaa"), " "));
    }

    @Test
    public void keyCodesBecomeFlagsThatAreTakenOnce() {
        toMainMenu();
        midlet.pauseApp();
        // Digits map to 1 shifted by the digit ('5' gives 32); star and hash give 32768 and 65536,
        // the soft keys and -8 give 131072, 262144 and 524288, and the arrows and fire use bits
        // 1024 to 16384.
        int[][] keys = {{'0', 1}, {'5', 32}, {'9', 512}, {'*', 32768}, {'#', 65536}, {SOFT_LEFT, 131072}, {SOFT_RIGHT, 262144},
            {-8, 524288}, {UP, 1024}, {DOWN, 16384}, {LEFT, 2048}, {RIGHT, 8192}, {FIRE, 4096}};
        for (int[] key : keys) {
            canvas.keyPressed(key[0]);
            // A press sets exactly that key's bit, and its release clears it.
            assertEquals("key " + key[0], key[1], canvas.keyFlags);
            canvas.keyReleased(key[0]);
            assertEquals(0, canvas.keyFlags);
        }
        canvas.keyPressed('a');
        assertEquals("an unmapped key", 0, canvas.keyFlags);

        canvas.keyPressed('2');
        canvas.keyPressed('4');
        // '2' and '4' set bits 4 and 16; a mask only holds when all its bits are set, so 4|8
        // fails. The second argument true takes the bits and false only checks them.
        assertFalse("every bit must be set", canvas.consumeKeyFlag(4 | 8, true));
        assertTrue(canvas.consumeKeyFlag(4, false));
        assertTrue("peeking keeps the flag", canvas.consumeKeyFlag(4, true));
        assertFalse("taking clears it", canvas.consumeKeyFlag(4, true));
        assertTrue(canvas.consumeKeyFlag(16, true));
        canvas.keyPressed('4');
        // A second press within the same tick is ignored; once tickCount advances, the press sets
        // the flag again.
        assertFalse("the same key twice in one tick counts once", canvas.consumeKeyFlag(16, true));
        canvas.tickCount++;
        canvas.keyPressed('4');
        assertTrue(canvas.consumeKeyFlag(16, true));

        canvas.setSoftKeyLabels("", "");
        canvas.keyPressed(SOFT_LEFT);
        // isSoftKeyPressed reports a soft key only while its side has a label, so an empty left
        // label hides the press.
        assertFalse("a soft key without a label", canvas.isSoftKeyPressed(131072, true));
        canvas.setSoftKeyLabels("确定", "");
        assertTrue(canvas.isSoftKeyPressed(131072, true));
    }
}

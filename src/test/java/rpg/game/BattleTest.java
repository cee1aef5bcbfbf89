/*
 * Drives the game through Player's key helpers into a map battle and checks its outcomes: victory,
 * defeat and how damage is reckoned. toBattle goes from a fresh save to an open battle scene.
 * engage picks the attack row and a tactic, then waits until control comes back to the player. win
 * plays an already open battle to its end, and MapTest reuses it for a battle the enemy phase
 * starts. All three tests begin through toBattle, so each runs on a freshly started MIDlet reached
 * through Player's shared midlet and canvas fields.
 */
package rpg.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static rpg.game.Player.*;

import org.junit.Test;

public class BattleTest {
    /** On the map, flies the unit next to the enemy at 1,2 and attacks it; the battle opens. */
    static BattleScene toBattle(int character) {
        // Without a save the main menu opens on the new-game item, so the first FIRE in
        // newGameToMap starts a new game without an overwrite prompt.
        deleteSave();
        toMainMenu();
        BattleScreen map = newGameToMap(character);
        // The unit starts at column 1, row 0; one step down and FIRE walk it to 1,1, beside the
        // enemy at 1,2.
        choose(map, BattleScreen.ACTION_MOVE);
        step(DOWN);
        press(FIRE);
        waitFor("the unit walks next to the enemy", () -> map.menuOpen);
        choose(map, BattleScreen.ACTION_ATTACK);
        // A targetX of -1 means the cursor's move has finished, the same test Player.step uses.
        waitFor("the cursor rests on the enemy", () -> map.cursor.targetX == -1);
        press(FIRE);
        // State 10 is the battle; battleScene is checked too, so the returned scene is never null.
        waitFor("the battle opens", () -> canvas.currentState == 10 && canvas.battleScene != null);
        return canvas.battleScene;
    }

    /** Takes the enemy's row as the attack position and the given tactic; the enemy moves first. */
    static void engage(BattleScene scene, int tactic) {
        // DOWN is pressed enemyPosition times, moving the selection from the first row to the
        // enemy's row before FIRE confirms it.
        for (int i = 0; i < BattleScene.enemyPosition; i++) {
            press(DOWN);
        }
        press(FIRE);
        // The scene must now be choosing a tactic, or the DOWN presses below would move through
        // the wrong list.
        assertEquals(BattleScene.modeSelectTactic, scene.mode);
        for (int i = 0; i < tactic; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitForPlayersTurn(scene);
    }

    static void waitForPlayersTurn(BattleScene scene) {
        // Returns when mode 1 shows the first player unit's commands, or when mode 9 (which win
        // waits for as the end of the battle) or mode 8 is reached, so a fight that ends on the
        // enemy's move does not time out.
        waitFor("the player's command menu", () -> scene.mode == 1 && scene.currentUnit == scene.playerUnits[0]
                || scene.mode == 8 || scene.mode == 9);
    }

    /** Plays the open battle: the enemy strikes, the unit attacks, the log is confirmed. */
    static void win() {
        waitFor("the battle opens", () -> canvas.currentState == 10 && canvas.battleScene != null);
        BattleScene scene = canvas.battleScene;
        engage(scene, 0);
        // The first FIRE picks the attack command and the second confirms the preselected enemy,
        // as the first test checks step by step.
        press(FIRE);
        press(FIRE);
        waitFor("the battle ends", () -> scene.mode == 9);
        // State 8 is the map; FIRE is pressed through the end-of-battle screens until the map is
        // back.
        pressUntil(FIRE, () -> canvas.currentState == 8);
    }

    @Test
    public void attackWinsTheBattleAndTheMapGoesOnWithoutTheBeatenEnemy() {
        BattleScene scene = toBattle(0);
        BattleScreen map = canvas.mapScreen;
        waitFor("the battle plays 8.mid", () -> canvas.soundManager.isPlaying((byte) 7));
        // Tactic 1 is the second entry of the tactic list.
        engage(scene, 1);
        BattleUnit player = scene.playerUnits[0];
        // lastDamage is stored as a negative number, so full hp plus lastDamage is the hp after
        // the enemy's strike: max 100 and lastDamage -12 give 88. A miss leaves lastDamage 0 and
        // full hp.
        assertEquals("the enemy struck first", SaveData.maxHp[0] + player.lastDamage, player.hp);
        press(FIRE);
        // Mode 3 is target choice, with the first enemy already selected.
        assertEquals(3, scene.mode);
        assertTrue(scene.currentTarget == scene.enemies[0]);
        press(FIRE);
        waitFor("the battle ends", () -> scene.mode == 9);
        assertTrue(scene.battleLog.contains("战 斗 结 束"));
        waitFor("the victory plays 5.mid", () -> canvas.soundManager.isPlaying((byte) 4));
        // The enemy's hp is read before leaving the battle so it can be compared with the stored
        // encounter row afterwards.
        int hp = scene.enemies[0].hp;
        assertTrue("the hit shows its damage", scene.enemies[0].lastDamage <= 0);
        pressUntil(FIRE, () -> canvas.currentState == 8);
        assertEquals(1, canvas.hud.battles);
        // Entry 4 of row 1 of stage 0's encounter table keeps this enemy's remaining hp;
        // MapTest.beatenEnemiesStayGoneOnANewMap sets it to 0 to build a map without the enemy.
        assertEquals(hp, MapData.encounterTables[0][1][4]);
        // The map enemy stays active exactly when it has hp left.
        assertEquals(hp > 0, map.enemies[1].active);
        assertEquals("the player's turn goes on", 10, map.mode);
        // visible turns false once a unit has used its action for the round.
        assertFalse("the unit has acted", map.playerUnits[0].visible);
        assertFalse(map.inBattle);
        assertTrue("the map's images are back", map.charFrames[0] != null && map.mapBackground != null);
    }

    @Test
    public void defeatShowsGameOverAndReturnsToTheMainMenu() {
        BattleScene scene = toBattle(0);
        // With 1 hp left, the first enemy hit that lands defeats the unit.
        SaveData.hp[0] = 1;
        engage(scene, 0);
        // Each player turn picks the entry one below the first, the defending command in the last
        // test, until an enemy hit ends the fight and the mode leaves 1.
        while (scene.mode == 1) {
            press(DOWN);
            press(FIRE);
            waitForPlayersTurn(scene);
        }
        assertEquals(BattleScene.modeDefeat, scene.mode);
        waitFor("the defeat plays 6.mid", () -> canvas.soundManager.isPlaying((byte) 5));
        press(FIRE);
        // State 2 is the main menu, and the map screen has been dropped.
        waitFor("the main menu", () -> canvas.currentState == 2);
        assertTrue(canvas.mapScreen == null);
    }

    @Test
    public void hitsTakeHalfTheLevelDefendingTheFullLevelAndMissesNothing() {
        // Character 1 is used here; the other tests play character 0.
        BattleScene scene = toBattle(1);
        engage(scene, 0);
        BattleUnit player = scene.playerUnits[0];
        int attack = scene.enemies[0].attack;
        int first = player.lastDamage;
        // Before defending, a hit costs the enemy's attack minus half the defense, at least 1:
        // attack 20 and defense 10 give -15, attack 5 and defense 30 give -1. A miss gives 0.
        assertTrue("first hit " + first, first == 0 || first == -Math.max(1, attack - player.defense / 2));
        boolean defended = false;
        // Misses give 0, so up to 12 defending turns give the enemy chances to land one hit.
        for (int turn = 0; turn < 12 && !defended; turn++) {
            press(DOWN);
            press(FIRE);
            waitForPlayersTurn(scene);
            int hit = player.lastDamage;
            // While defending, the full defense is subtracted: attack 20 and defense 10 give -10.
            assertTrue("hit while defending " + hit, hit == 0 || hit == -Math.max(1, attack - player.defense));
            defended = hit != 0;
        }
        assertTrue("an attack landed on the defending unit", defended);
    }
}

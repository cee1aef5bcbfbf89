package rpg.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen {
    /**
     * Every switch resets menuCursor to 0, so a menu opened later starts on its top entry.
     * Entering mode 9 (stage clear) drops the map images and the active and target units, loads
     * the clear-screen background and applies the stage reward. subState then names the reward: 1
     * on stage 0, where hp is refilled to maxHp, or 2 on a later stage when the leader was hurt.
     * Otherwise it keeps its earlier value. Values 1 and 2 match the two filled rows of
     * rewardLines.
     */
    public void changeState(byte newMode) {
        menuCursor = 0;
        mode = newMode;
        if(mode == 9) {
            releaseImages();
            targetEnemy = null;
            activeUnit = null;
            try {
                // The empty catch keeps going on a missing image; releaseImages does not touch
                // startMenuImage, so any image loaded earlier stays in place.
                startMenuImage = Image.createImage("/res/startMenu.png");
            } catch (Exception e) {
            }

            if(SaveData.stage == 0) {
                // The loop bound of 1 matches the single slot of playerUnits, so only hp[0] is
                // refilled.
                for(int i = 0; i < 1; ++i) {
                    SaveData.hp[i] = SaveData.maxHp[i];
                }

                subState = 1;
            } else if(SaveData.hp[canvas.hud.leader - 1] < SaveData.maxHp[canvas.hud.leader - 1]) {
                for(int i = 0; i < 1; ++i) {
                    SaveData.hp[i] += 10;
                    if(SaveData.hp[i] > SaveData.maxHp[i]) {
                        SaveData.hp[i] = SaveData.maxHp[i];
                    }
                }

                subState = 2;
            }
        }

    }

    /**
     * Player units are searched before enemies, so a player unit wins if both stand on one cell.
     * Inactive units are skipped. null means the cell is empty, and drawUnitInfo then shows the
     * tile itself.
     */
    private Unit findUnitAt(int gridX, int gridY) {
        int i;
        for(i = 0; i < playerUnits.length; ++i) {
            if(playerUnits[i].active && playerUnits[i].gridX == gridX && playerUnits[i].gridY == gridY) {
                return playerUnits[i];
            }
        }

        for(i = 0; i < enemies.length; ++i) {
            if(enemies[i].active && enemies[i].gridX == gridX && enemies[i].gridY == gridY) {
                return enemies[i];
            }
        }

        return null;
    }

    /**
     * activeUnit must be set. Its own cell counts as free, so a unit may pick the cell it already
     * stands on as its destination. The check runs before the unit moves, while gridX and gridY
     * still hold its start cell. Any other active unit of either side blocks the cell.
     */
    private boolean isOccupied(int gridX, int gridY) {
        if(activeUnit.gridX == gridX && activeUnit.gridY == gridY) {
            return false;
        } else {
            int i;
            for(i = 0; i < playerUnits.length; ++i) {
                if(playerUnits[i].active && playerUnits[i].gridX == gridX && playerUnits[i].gridY == gridY) {
                    return true;
                }
            }

            for(i = 0; i < enemies.length; ++i) {
                if(enemies[i].active && enemies[i].gridX == gridX && enemies[i].gridY == gridY) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * spreadRange writes a cell only when it arrives with more points than the cell holds, so old
     * values left here would cut the new range short or leak old cells into it; each new spread or
     * attack area therefore starts from a cleared grid.
     */
    private void clearRange() {
        for(int col = 0; col < mapCols; ++col) {
            for(int row = 0; row < mapRows; ++row) {
                this.moveRange[row][col] = 0;
            }
        }

    }

    /**
     * Only images are dropped; the map, units and moveRange stay, so reset can carry on with the
     * same map afterwards.
     */
    public void releaseAll() {
        this.releaseImages();
    }

    /**
     * Back on the kept map after a battle: reloads the player's frames that releaseAll dropped,
     * and takes each enemy's state from its encounter row.
     */
    public void reset() {
        this.initPlayerUnit();
        this.refreshEnemyStates();
    }

    /**
     * The unit that fought has acted, so the turn goes on from it.
     */
    public void enter() {
        this.advanceTurn();
    }

    /**
     * Each of the first three spots of the table is drawn at tile * 32 minus the camera offset;
     * anchor 20 is TOP | LEFT, so the image's corner sits on the tile's corner. For example, spot
     * (5, 2) with cameraX 64 and cameraY -30 lands at (96, 94).
     */
    public void drawQuestionMarks(Graphics g, int chapter) {
        for(int i = 0; i < 3; ++i) {
            g.drawImage(questionImage, MapData.searchSpots[chapter][i][0] * 32 - cameraX, MapData.searchSpots[chapter][i][1] * 32 - cameraY, 20);
        }

    }


    /**
     * Index into enemies of the enemy acting in the enemy phase. advanceTurn sets it, and
     * updateBattle passes it to changeBattle when that enemy attacks. Being static, it keeps its
     * value across BattleScreen instances.
     */
    public static int currentEnemyIndex = 0;
    /**
     * Static, so it outlives this screen; processInput sets it false only after loading a stage's
     * closing chapter, and nothing here sets it back.
     */
    public static boolean firstRun = true;
    /**
     * Row 0 is empty; rows 1 and 2 hold three lines each, matching the subState values 1 and 2
     * that changeState sets on stage clear.
     */
    String[][] rewardLines = new String[][]{new String[0], {"新人鼓励奖", "迷宫探索第一人", "全员恢复生命"}, {"坚定领袖奖", "优秀的领队人物", "全员恢复生命10"}};

    /**
     * Draws only the tiles that touch the view and stops a column or row loop as soon as it passes
     * the right or bottom edge. The vertical tests add margin because the map sits below a band of
     * that height. In modes 11 and 13, every cell with moveRange above 0 gets maskImage drawn over
     * it, 2 px in from the tile corner.
     */
    private void drawTiles() {
        for(int col = 0; col < mapCols; ++col) {
            // The tile's right edge must be on screen: with cameraX 100, column 2 ends at 96 - 100
            // = -4 and is skipped, while column 3 ends at 28 and is drawn.
            if((col + 1) * 32 - cameraX >= 0) {
                if(col * 32 > cameraX + GameConfig.screenWidth) {
                    break;
                }

                for(int row = 0; row < mapRows; ++row) {
                    if((row + 1) * 32 - cameraY - margin >= 0) {
                        if(row * 32 > cameraY + margin + viewHeight) {
                            break;
                        }

                        Graphics g = canvas.backGraphics;
                        Image mapbg = mapBackground;
                        // Tile ids are 1-based indices into mapBackground, which holds
                        // tileCounts[stage] tiles per row of 32 px. For id 7 with 5 per row, the
                        // source is ((6 % 5) * 32, (6 / 5) * 32) = (32, 32).
                        int SpriteX = ((mapTiles[row][col] - 1) % (MapData.tileCounts[SaveData.stage])) * 32;
                        int SpriteY = ((mapTiles[row][col] - 1) / (MapData.tileCounts[SaveData.stage])) * 32;
                        GfxUtil.drawImageClipped(g, mapbg, SpriteX, SpriteY, col * 32 - cameraX, row * 32 - cameraY, 32, 32);

                        if(mode == 11) {
                            if(moveRange[row][col] > 0) {
                                canvas.backGraphics.drawImage(this.maskImage, col * 32 - cameraX + 2, row * 32 - cameraY + 2, 20);
                            }
                        } else if(mode == 13 && moveRange[row][col] > 0) {
                            canvas.backGraphics.drawImage(this.maskImage, col * 32 - cameraX + 2, row * 32 - cameraY + 2, 20);
                        }
                    }
                }
            }
        }

    }

    /**
     * Performs one step of the acting enemy's turn per frame and waits whenever the cursor or unit
     * is still moving (a target of -1, -1 means it has arrived). Mode 10 brings the cursor to the
     * enemy and chooses a destination. Mode 11 plans the path, and mode 12 walks it and then
     * either marks an attack area (13) or ends the enemy's turn. Mode 13 starts the fight once the
     * cursor reaches the player target. The result is 10 only after changeBattle was called,
     * otherwise 1.
     */
    private byte updateBattle() {
        switch(this.mode) {
            case 10:
                if(this.cursor.targetX == -1 && this.cursor.targetY == -1) {
                    // Once the cursor sits on the enemy, its move range is spread with stepSize
                    // points and a destination is chosen; until then the cursor is first sent
                    // there, row first.
                    if(this.cursor.tileX == this.activeUnit.gridX && this.cursor.tileY == this.activeUnit.gridY) {
                        this.clearRange();
                        this.spreadRange(this.moveRange, this.activeUnit.gridY, this.activeUnit.gridX, this.activeUnit.stepSize, -1);
                        this.changeState((byte)11);
                        // pick the reachable free cell that lies closest to a player unit
                        int bestDistance = 100;
                        int bestRow = 0;
                        int bestCol = 0;

                        // Among reachable, unoccupied cells, the one with the smallest Manhattan
                        // distance to any active player unit wins, and ties go to the first cell
                        // in row order. When a cell lies within the enemy's speed of a player,
                        // bestDistance is forced to 0, which stops both outer loops at once. With
                        // speed 2, a cell at distance 3 is kept until one at distance 2 turns up,
                        // and the search ends there. With no active player unit, the target stays
                        // at row 0, column 0.
                        for(int row = 0; row < this.moveRange.length && bestDistance != 0; ++row) {
                            for(int col = 0; col < this.moveRange[0].length && bestDistance != 0; ++col) {
                                for(int unit = 0; unit < this.playerUnits.length; ++unit) {
                                    if(this.moveRange[row][col] > 0 && this.playerUnits[unit].active && !this.isOccupied(col, row) && Math.abs(this.playerUnits[unit].gridY - row) + Math.abs(this.playerUnits[unit].gridX - col) < bestDistance) {
                                        bestDistance = Math.abs(this.playerUnits[unit].gridY - row) + Math.abs(this.playerUnits[unit].gridX - col);
                                        bestRow = row;
                                        bestCol = col;
                                        if(bestDistance <= this.activeUnit.speed) {
                                            bestDistance = 0;
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // setTarget takes the row first; mode 11 reacts only once the cursor has
                        // reached this cell.
                        this.cursor.setTarget(bestRow, bestCol);
                    } else {
                        this.cursor.setTarget(this.activeUnit.gridY, this.activeUnit.gridX);
                    }
                }
                break;
            case 11:
                // selectedCell and pathTarget store x then y, while findPath takes rows before
                // columns, hence the swapped indices. selectedCell keeps the start cell, which the
                // undo action also reads.
                if(this.cursor.targetX == -1 && this.cursor.targetY == -1) {
                    this.selectedCell[0] = this.activeUnit.gridX;
                    this.selectedCell[1] = this.activeUnit.gridY;
                    this.pathTarget[0] = this.cursor.tileX;
                    this.pathTarget[1] = this.cursor.tileY;
                    this.pathNodes = this.findPath(this.selectedCell[1], this.selectedCell[0], this.pathTarget[1], this.pathTarget[0]);
                    this.pathStep = 0;
                    this.changeState((byte)12);
                }
                break;
            case 12:
                // On arrival, the first active player unit within speed (Manhattan distance)
                // becomes the target. The cursor is sent to it, and every cell at distance 1 to
                // speed is marked with 1 for mode 13. With nobody in reach, the enemy is hidden to
                // mark it as having acted, and advanceTurn picks the next one. Here speed is the
                // attack reach, while stepSize set the move range.
                if(this.activeUnit.gridX == this.pathTarget[0] && this.activeUnit.gridY == this.pathTarget[1]) {
                    boolean targetInRange = false;

                    for(int i = 0; i < this.playerUnits.length; ++i) {
                        if(this.playerUnits[i].active && Math.abs(this.activeUnit.gridX - this.playerUnits[i].gridX) + Math.abs(this.activeUnit.gridY - this.playerUnits[i].gridY) <= this.activeUnit.speed) {
                            targetInRange = true;
                            this.cursor.setTarget(this.playerUnits[i].gridY, this.playerUnits[i].gridX);
                            break;
                        }
                    }

                    if(targetInRange) {
                        this.clearRange();

                        for(int col = 0; col < this.mapCols; ++col) {
                            for(int row = 0; row < this.mapRows; ++row) {
                                if(Math.abs(this.activeUnit.gridX - col) + Math.abs(this.activeUnit.gridY - row) <= this.activeUnit.speed && Math.abs(this.activeUnit.gridX - col) + Math.abs(this.activeUnit.gridY - row) != 0) {
                                    this.moveRange[row][col] = 1;
                                }
                            }
                        }

                        this.changeState((byte)13);
                    } else {
                        this.activeUnit.visible = false;
                        this.advanceTurn();
                        this.changeState((byte)10);
                    }
                } else if(this.activeUnit.targetX == -1 && this.activeUnit.targetY == -1) {
                    // A new step is issued only when the unit has reached the previous one.
                    // pathStep is 1-based and clamped to the path length, so later frames keep
                    // re-issuing the last node. Node 0 is the start cell: a 3-node path issues
                    // nodes 0, 1 and 2, then 2 again.
                    ++this.pathStep;
                    if(this.pathStep > this.pathNodes.size()) {
                        this.pathStep = this.pathNodes.size();
                    }

                    short[] step = (short[])this.pathNodes.elementAt(this.pathStep - 1);
                    this.activeUnit.setTarget(step[0], step[1]);
                }
                break;
            case 13:
                // The enemy strikes only a player unit under the cursor that lies inside the
                // marked area. changeBattle receives the enemy's type and currentEnemyIndex, and
                // hiding the attacker counts it as having acted.
                if(this.cursor.targetX == -1 && this.cursor.targetY == -1) {
                    for(int i = 0; i < this.playerUnits.length; ++i) {
                        if(this.playerUnits[i].active && this.cursor.tileX == this.playerUnits[i].gridX && this.cursor.tileY == this.playerUnits[i].gridY && this.moveRange[this.playerUnits[i].gridY][this.playerUnits[i].gridX] > 0) {
                            this.targetEnemy = this.playerUnits[i];
                            this.canvas.changeBattle(this.activeUnit.type, currentEnemyIndex);
                            this.activeUnit.visible = false;
                            return 10;
                        }
                    }
                }
                break;
            default:
                break;
        }

        return 1;
    }

    /**
     * Column 4 of each encounter row is the same value refreshEnemyStates reads for active; the
     * stage is clear when every row holds 0 or less, and an empty table counts as clear.
     */
    public boolean isStageClear() {
        for(int i = 0; i < MapData.encounterTables[SaveData.stage].length; ++i) {
            if(MapData.encounterTables[SaveData.stage][i][4] > 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Names for the values stored in mode; the code itself compares mode against the bare numbers.
     */
    static final byte MODE_HIDDEN = 14;
    static final byte MODE_END = 15;
    static final byte MODE_BATTLE = 7;
    static final byte MODE_DIALOG = 6;
    static final byte MODE_GAME_OVER = 8;
    static final byte MODE_MOVING = 12;
    static final byte MODE_SELECT = 10;
    static final byte MODE_TARGET = 13;
    static final byte MODE_MOVE_RANGE = 11;
    static final byte MODE_START = 0;
    static final byte MODE_INTRO = 1;
    static final byte MODE_STAGE_CLEAR = 9;

    /**
     * Sets the stage, takes the spawn cell from exitPoints (indexed by hud.stage), zeroes subState
     * and reloads the map, which rebuilds the player unit and the enemies for the new stage.
     */
    public void setStage(int level) {
        SaveData.stage = level;
        this.canvas.hud.unitX = MapData.exitPoints[this.canvas.hud.stage][0];
        this.canvas.hud.unitY = MapData.exitPoints[this.canvas.hud.stage][1];
        subState = 0;
        this.loadMap();
    }

    public byte processInput() {
        // While firstRun is set, a cleared stage 0 or any stage 1 or 2 loads chapter 4, 23 or 33,
        // whose end the dialog layer turns into mode 9. A cleared stage above 2 goes straight to
        // mode 9. Otherwise input falls through to the layers below.
        if(firstRun) {
            if(isStageClear() || SaveData.stage == 1 || SaveData.stage == 2) {
                if(SaveData.stage != 0 && SaveData.stage != 1 && SaveData.stage != 2) {
                    changeState((byte) 9);
                    return 1;
                }

                if(SaveData.stage == 0) {
                    loadChapter(4);
                } else if(SaveData.stage == 1) {
                    loadChapter(23);
                } else if(SaveData.stage == 2) {
                    loadChapter(33);
                }

                firstRun = false;
                menuOpen = false;
                return 1;
            }
        }

        // On any of the three keys, stage 2 ends with 2. Otherwise the per-stage counters are
        // zeroed, round restarts at 1 and the next stage loads.
        if(mode == 9) {
            if(this.canvas.consumeKeyFlag(BattleCanvas.KEY_SOFT_1, true) || this.canvas.consumeKeyFlag(BattleCanvas.KEY_FIRE, true) || this.canvas.consumeKeyFlag(BattleCanvas.KEY_5, true)) {
                if(SaveData.stage == 2) {
                    return 2;
                }
                // The counters are zeroed before setStage so the next stage starts fresh.
                // loadImages runs after setStage because entering mode 9 released the map images,
                // and mode 10 then resumes normal play.
                this.canvas.hud.battles = 0;
                this.canvas.hud.saveSlot = 0;
                this.canvas.hud.round = 1;
                this.canvas.hud.encounterCount = 0;
                this.canvas.hud.playTime = 0;
                this.canvas.hud.searches = 0;
                setStage(SaveData.stage + 1);
                loadImages();
                changeState((byte) 10);
            }

            return 1;
        } else if(paused) {
            // tick draws the paused screen and skips paintScene meanwhile; any confirm key
            // resumes.
            if(this.canvas.consumeKeyFlag(BattleCanvas.KEY_SOFT_1, true) || this.canvas.consumeKeyFlag(BattleCanvas.KEY_FIRE, true) || this.canvas.consumeKeyFlag(BattleCanvas.KEY_5, true)) {
                setPaused(false);
            }

            return 1;
        } else if(this.canvas.promptPending) {
            // The quit prompt is recognised only by the cursor sitting on the last menu entry,
            // where {9, 5} is placed in the field menu, so that entry must stay last. Confirming
            // saves and returns 2; the right soft key just closes the prompt.
            if(this.menuCursor == this.menuEntries.size() - 1) {
                if(this.canvas.consumeKeyFlag(BattleCanvas.KEY_SOFT_1, true) || this.canvas.consumeKeyFlag(BattleCanvas.KEY_FIRE, true) || this.canvas.consumeKeyFlag(BattleCanvas.KEY_5, true)) {
                    this.canvas.hud.save();
                    this.canvas.promptPending = false;
                    this.canvas.setSoftKeyLabels("", "");
                    return 2;
                }

                if(this.canvas.consumeKeyFlag(BattleCanvas.KEY_SOFT_2, true)) {
                    this.canvas.promptPending = false;
                    this.canvas.setSoftKeyLabels("", "");
                    return 1;
                }
            } else if(this.canvas.consumeKeyFlag(BattleCanvas.KEY_SOFT_1, true) || this.canvas.consumeKeyFlag(BattleCanvas.KEY_FIRE, true) || this.canvas.consumeKeyFlag(BattleCanvas.KEY_5, true)) {
                this.canvas.promptPending = false;
                if(puzzleSolved) {
                    puzzleSolved = false;

                    if(SaveData.stage == 1) {
                        loadChapter(23);
                    } else {
                        loadChapter(33);
                    }

                    this.menuOpen = false;
                }

                this.canvas.setSoftKeyLabels("", "");
            }

            return 1;
        } else if(this.dialogActive) {
            // Right soft, fire, 5, down and 8 all advance the text. A fully shown page moves on to
            // the next page of three lines. At the end of the text, a row whose column 0 is 1
            // follows its column 4, and a nonzero value is loaded by tick on the next frame. A
            // value of 0 ends the chapter: 3, 22 and 32 start the enemy phase, and 4, 23 and 33 go
            // to stage clear. A page still typing is completed at once.
            if(this.canvas.consumeKeyFlag(BattleCanvas.KEY_SOFT_2, true) || this.canvas.consumeKeyFlag(BattleCanvas.KEY_FIRE, true) || this.canvas.consumeKeyFlag(BattleCanvas.KEY_5, true) || this.canvas.consumeKeyFlag(BattleCanvas.KEY_DOWN, true) || this.canvas.consumeKeyFlag(BattleCanvas.KEY_8, true)) {
                if(this.textRevealed) {
                    this.textRevealed = false;
                    if(this.pageStart + this.pageLine + 1 < this.wrappedLines.size()) {
                        this.pageStart += 3;
                        this.pageLine = 0;
                        this.revealCount = 0;
                    } else {
                        if(this.curRow[0] == 1) {
                            this.nextRow = this.curRow[4];
                            if(this.nextRow == 0) {
                                if(this.chapterId != 3 && this.chapterId != 22 && this.chapterId != 32) {
                                    if(this.chapterId == 4 || this.chapterId == 23 || this.chapterId == 33) {
                                        this.clearChapter();
                                        this.changeState((byte)9);
                                    }
                                } else {
                                    this.clearChapter();
                                    // Starts the enemy phase just like the end-turn menu entry. A
                                    // prompt shows for 20 ticks, advanceTurn picks the first
                                    // visible enemy, and showAllUnits then makes every unit
                                    // visible again for the new phase.
                                    this.inBattle = true;
                                    this.canvas.promptPending = true;
                                    this.promptTimer = 20;
                                    this.canvas.promptText = "转入敌方行动";
                                    this.advanceTurn();
                                    this.showAllUnits();
                                    this.changeState((byte)10);
                                    this.menuOpen = false;
                                }
                            }
                        }

                    }
                } else {
                    // show the rest of the current page at once
                    this.pageLine = 2;
                    // Clamps to the last line of the text so drawMessageBox never indexes past
                    // wrappedLines: with 4 lines and pageStart 3, the limit is 4 - 3 - 1 = 0.
                    this.pageLine = this.pageLine > this.wrappedLines.size() - this.pageStart - 1 ? (byte)(this.wrappedLines.size() - this.pageStart - 1) : this.pageLine;
                    this.revealCount = 0;
                    this.textRevealed = true;
                }
            }

            return 1;
        } else if(this.menuOpen) {
            // The right soft key closes the sound box and the other listed keys toggle sound. The checks
            // below still run in the same frame.
            if(this.confirmPending) {
                if(this.canvas.consumeKeyFlag(BattleCanvas.KEY_SOFT_2, true)) {
                    this.confirmPending = false;
                    this.canvas.setSoftKeyLabels("", "");
                } else if(this.canvas.consumeKeyFlag(BattleCanvas.KEY_LEFT, true) || this.canvas.consumeKeyFlag(BattleCanvas.KEY_4, true) || this.canvas.consumeKeyFlag(BattleCanvas.KEY_RIGHT, true) || this.canvas.consumeKeyFlag(BattleCanvas.KEY_6, true)) {
                    this.canvas.hud.soundOn = !this.canvas.hud.soundOn;
                    if(this.canvas.hud.soundOn) {
                        this.canvas.soundManager.playTrack((byte)1);
                    } else {
                        this.canvas.soundManager.stopAll();
                    }
                }
            }

            // Only one key group acts per frame, in order: confirm keys, then down, then up, then
            // the right soft key. Moving the cursor wraps around the menu: down from entry 3 of 4
            // gives (3 + 1) % 4 = 0, and up from 0 gives (4 + 0 - 1) % 4 = 3.
            if(!this.canvas.consumeKeyFlag(BattleCanvas.KEY_SOFT_1, true) && !this.canvas.consumeKeyFlag(BattleCanvas.KEY_FIRE, true) && !this.canvas.consumeKeyFlag(BattleCanvas.KEY_5, true)) {
                if(!this.canvas.consumeKeyFlag(BattleCanvas.KEY_DOWN, true) && !this.canvas.consumeKeyFlag(BattleCanvas.KEY_8, true)) {
                    if(!this.canvas.consumeKeyFlag(BattleCanvas.KEY_UP, true) && !this.canvas.consumeKeyFlag(BattleCanvas.KEY_2, true)) {
                        if(this.canvas.consumeKeyFlag(BattleCanvas.KEY_SOFT_2, true)) {
                            // When the last entry is action 8 (the menu shown after moving), the
                            // right soft key also puts the unit and cursor back on selectedCell before
                            // closing the menu.
                            byte lastAction = ((byte[])this.menuEntries.elementAt(this.menuEntries.size() - 1))[1];
                            if(lastAction == 8) {
                                this.changeState((byte)10);
                                this.cursor.tileX = this.activeUnit.gridX = this.selectedCell[0];
                                this.cursor.tileY = this.activeUnit.gridY = this.selectedCell[1];
                                this.cursor.pixelX = this.activeUnit.pixelX = this.selectedCell[0] * 32;
                                this.cursor.pixelY = this.activeUnit.pixelY = this.selectedCell[1] * 32;
                                this.centerCamera(this.activeUnit.pixelX, this.activeUnit.pixelY);
                            } else {
                                this.changeState((byte)10);
                            }

                            this.menuOpen = false;
                        }
                    } else {
                        this.menuCursor = (byte)((this.menuEntries.size() + this.menuCursor - 1) % this.menuEntries.size());
                    }
                } else {
                    this.menuCursor = (byte)((this.menuCursor + 1) % this.menuEntries.size());
                }
            } else if(this.canvas.promptPending) {
                this.canvas.promptPending = false;
            } else if(this.confirmPending) {
                this.confirmPending = false;
                this.canvas.setSoftKeyLabels("", "");
            } else {
                // Column 1 of each entry is the action id (the ACTION_ constants), and column 0
                // indexes menuLabels.
                switch(((byte[])this.menuEntries.elementAt(this.menuCursor))[1]) {
                    case 0:
                        // Move: the range is spread from the unit's cell with stepSize points, and
                        // cameFrom -1 lets the first step go in all four directions.
                        this.clearRange();
                        this.spreadRange(this.moveRange, this.activeUnit.gridY, this.activeUnit.gridX, this.activeUnit.stepSize, -1);
                        this.changeState((byte)11);
                        this.menuOpen = false;
                        break;
                    case 1: {
                        // Attack uses the same reach test as the menu builder: the cursor is sent
                        // to the first enemy within speed, and cells at distance 1 to speed are
                        // marked for mode 13. With nobody in reach, the unit is hidden without
                        // calling advanceTurn.
                        boolean enemyInReach = false;

                        for(int i = 0; i < this.enemies.length; ++i) {
                            if(this.enemies[i].active && Math.abs(this.activeUnit.gridX - this.enemies[i].gridX) + Math.abs(this.activeUnit.gridY - this.enemies[i].gridY) <= this.activeUnit.speed) {
                                enemyInReach = true;
                                this.cursor.setTarget(this.enemies[i].gridY, this.enemies[i].gridX);
                                break;
                            }
                        }

                        if(enemyInReach) {
                            this.clearRange();

                            for(int col = 0; col < this.mapCols; ++col) {
                                for(int row = 0; row < this.mapRows; ++row) {
                                    if(Math.abs(this.activeUnit.gridX - col) + Math.abs(this.activeUnit.gridY - row) <= this.activeUnit.speed && Math.abs(this.activeUnit.gridX - col) + Math.abs(this.activeUnit.gridY - row) != 0) {
                                        this.moveRange[row][col] = 1;
                                    }
                                }
                            }

                            this.changeState((byte)13);
                        } else {
                            this.activeUnit.visible = false;
                            this.changeState((byte)10);
                        }

                        this.menuOpen = false;
                        break;
                    }
                    case 2:
                        // Wait: advanceTurn hides the unit and returns to mode 10 with the cursor
                        // on it.
                        this.activeUnit.visible = false;
                        this.advanceTurn();
                        this.menuOpen = false;
                        break;
                    case 3:
                        this.menuOpen = false;
                        break;
                    case 4:
                        // In round 1 of stages 0 to 3, this entry does not end the
                        // turn. Stages 0 to 2 play chapter 3, 22 or 32 instead, and the end of
                        // that chapter starts the enemy phase.
                        if(SaveData.stage != 0 || this.canvas.hud.round != 1) {
                            if(SaveData.stage != 1 || this.canvas.hud.round != 1) {
                                if(SaveData.stage != 2 || this.canvas.hud.round != 1) {
                                    if(SaveData.stage != 3 || this.canvas.hud.round != 1) {
                                        // Outside round 1 of stages 0 to 3, ending the turn starts
                                        // the enemy phase here: inBattle is set, the prompt shows
                                        // for 20 ticks, and updateBattle takes over the next
                                        // frame.
                                        this.inBattle = true;
                                        this.canvas.promptPending = true;
                                        this.promptTimer = 20;
                                        this.canvas.promptText = "转入敌方行动";
                                        this.advanceTurn();
                                        this.showAllUnits();
                                        this.changeState((byte)10);
                                        this.menuOpen = false;
                                        break;
                                    }
                                }
                            }
                        }

                        if(SaveData.stage == 0) {
                            this.loadChapter(3);
                        } else if(SaveData.stage == 1) {
                            this.loadChapter(22);
                        } else if(SaveData.stage == 2) {
                            this.loadChapter(32);
                        }

                        this.menuOpen = false;
                        break;
                    case 5:
                        // Opens the quit prompt. The prompt layer tells it apart from other
                        // prompts only by menuCursor sitting on the last entry, which holds for
                        // the field menu where this entry is last.
                        this.canvas.promptPending = true;
                        this.canvas.promptText = "确认退出吗？";
                        this.canvas.setSoftKeyLabels("是", "否");
                        break;
                    case 6:
                        // Opens the sound box; while it is open, the first block of the menu layer
                        // toggles sound or closes it.
                        this.confirmPending = true;
                        this.canvas.setSoftKeyLabels("确定", "");
                        break;
                    case 7:
                        // Saves through hud and shows a notice that the prompt layer closes on a
                        // confirm key.
                        this.canvas.hud.save();
                        this.canvas.promptText = "存档完毕";
                        this.canvas.promptPending = true;
                        this.canvas.setSoftKeyLabels("确定", "");
                        break;
                    case 8:
                        // Undo acts only in mode 12 (the menu shown after a move). It puts unit
                        // and cursor back on selectedCell, the cell the move began from, with
                        // pixel positions of tile * 32, and recentres the camera.
                        if(this.mode == 12) {
                            this.changeState((byte)10);
                            this.activeUnit.gridX = this.cursor.tileX = this.selectedCell[0];
                            this.activeUnit.gridY = this.cursor.tileY = this.selectedCell[1];
                            this.activeUnit.pixelX = this.cursor.pixelX = this.selectedCell[0] * 32;
                            this.activeUnit.pixelY = this.cursor.pixelY = this.selectedCell[1] * 32;
                            this.centerCamera(this.activeUnit.pixelX, this.activeUnit.pixelY);
                        }

                        this.menuOpen = false;
                        break;
                    case 10:
                        if(SaveData.stage != 0 && isPlayerOn(0)) {
                            System.out.println("Lood it for successful^^^^");
                        }

                        this.activeUnit.visible = false;
                        this.advanceTurn();
                        this.menuOpen = false;
                        // On stages 1 and 2 the player must stand on one of the three spots of
                        // searchSpots[0] (those drawQuestionMarks shows), and only entry [3] of
                        // searchSpots[stage - 1] counts as success. The turn is spent before the
                        // result prompt appears.
                        if(SaveData.stage != 0 && isPlayerOn(0)) {
                            if(playerUnits[0].active && playerUnits[0].gridX == MapData.searchSpots[SaveData.stage - 1][3][0] && playerUnits[0].gridY == MapData.searchSpots[SaveData.stage - 1][3][1]) {
                                if(SaveData.stage == 1) {
                                    this.canvas.promptText = "恭喜成功，发现敌人的卫星";
                                } else {
                                    this.canvas.promptText = "已经正确的安放了炸弹";
                                }

                                this.puzzleSolved = true;
                            } else {
                                if(SaveData.stage == 1) {
                                    this.canvas.promptText = "此地方没有敌人的间谍卫星，请重新寻找哦！";
                                } else {
                                    this.canvas.promptText = "此地方不能安放定时炸弹，请重新寻找哦！";
                                }
                            }
                        } else {
                            // Math.abs of the remainder gives 0 to 99. Below 5 (5 %) hp is set
                            // from maxHp; 5 to 14 (10 %) halves hp rounding up, so 7 becomes 4.
                            int roll = Math.abs(this.canvas.random.nextInt() % 100);
                            if(roll < 5) {
                                this.canvas.promptText = "发现遗落宇宙的补给物资，飞船能量增加1/5";
                                this.canvas.hud.hp[this.canvas.hud.leader - 1] = this.canvas.hud.maxHp[this.canvas.hud.leader - 1];
                            } else if(roll < 15) {
                                this.canvas.promptText = "撞上了敌人布置的拦截网，飞船能量减少1/5";
                                this.canvas.hud.hp[this.canvas.hud.leader - 1] = (this.canvas.hud.hp[this.canvas.hud.leader - 1] + 1) / 2;
                            } else {
                                this.canvas.promptText = "附近没有可利用资源，继续努力吧。";
                            }
                        }

                        this.canvas.setSoftKeyLabels("确定", "");
                        this.canvas.promptPending = true;
                        // Every search adds 1 to hud.searches, which the stage-clear screen shows.
                        this.canvas.hud.searches += 1;
                        break;
                    default:
                        break;
                }
            }

            return 1;
        } else {
            // scripted cursor moves at the start of the stage
            if(autoMoveIndex < autoMoves.length && cursor.targetX == -1 && cursor.targetY == -1) {
                // autoMoves holds row, column pairs. One is issued each time the cursor is idle,
                // so they play out in order, and initPlayerUnit replaces the list with the spawn
                // cell.
                cursor.setTarget(autoMoves[autoMoveIndex][0], autoMoves[autoMoveIndex][1]);
                ++autoMoveIndex;
            }
            cursor.advance();

            for(int i = 0; i < playerUnits.length; ++i) {
                if(playerUnits[i].active) {
                    playerUnits[i].update();
                }
            }

            for(int i = 0; i < this.enemies.length; ++i) {
                if(this.enemies[i].active) {
                    this.enemies[i].update();
                }
            }

            // During the enemy phase, player keys are ignored apart from a confirm key in mode 8,
            // which returns 2.
            if(this.inBattle) {
                if(this.updateBattle() == 10) {
                    return 10;
                }

                if(this.mode == 8 && (this.canvas.consumeKeyFlag(BattleCanvas.KEY_SOFT_1, true) || this.canvas.consumeKeyFlag(BattleCanvas.KEY_FIRE, true) || this.canvas.consumeKeyFlag(BattleCanvas.KEY_5, true))) {
                    return 2;
                }
            } else if(this.canvas.consumeKeyFlag(BattleCanvas.KEY_SOFT_2, true)) {
                if(this.mode == 11) {
                    this.changeState((byte)10);
                    this.cursor.tileX = this.activeUnit.gridX;
                    this.cursor.tileY = this.activeUnit.gridY;
                    this.cursor.pixelX = this.activeUnit.pixelX;
                    this.cursor.pixelY = this.activeUnit.pixelY;
                    this.centerCamera(this.cursor.pixelX, this.cursor.pixelY);
                    this.menuOpen = true;
                } else if(this.mode == 13) {
                    byte lastAction = ((byte[])this.menuEntries.elementAt(this.menuEntries.size() - 1))[1];
                    if(lastAction == 8) {
                        this.changeState((byte)12);
                    } else {
                        this.changeState((byte)10);
                    }

                    this.cursor.tileX = this.activeUnit.gridX;
                    this.cursor.tileY = this.activeUnit.gridY;
                    this.cursor.pixelX = this.activeUnit.pixelX;
                    this.cursor.pixelY = this.activeUnit.pixelY;
                    this.centerCamera(this.cursor.pixelX, this.cursor.pixelY);
                    this.menuOpen = true;
                }
            } else {
                switch(this.mode) {
                    case 10:
                    case 11:
                    case 13:
                        // Direction keys map to cursor.chooseStep codes: up 2, down 3, left 0,
                        // right 1. Confirm keys act only when the cursor has stopped.
                        if(!this.canvas.consumeKeyFlag(BattleCanvas.KEY_UP, false) && !this.canvas.consumeKeyFlag(BattleCanvas.KEY_2, false)) {
                            if(!this.canvas.consumeKeyFlag(BattleCanvas.KEY_DOWN, false) && !this.canvas.consumeKeyFlag(BattleCanvas.KEY_8, false)) {
                                if(!this.canvas.consumeKeyFlag(BattleCanvas.KEY_LEFT, false) && !this.canvas.consumeKeyFlag(BattleCanvas.KEY_4, false)) {
                                    if(!this.canvas.consumeKeyFlag(BattleCanvas.KEY_RIGHT, false) && !this.canvas.consumeKeyFlag(BattleCanvas.KEY_6, false)) {
                                        if((this.canvas.consumeKeyFlag(BattleCanvas.KEY_SOFT_1, true) || this.canvas.consumeKeyFlag(BattleCanvas.KEY_FIRE, true) || this.canvas.consumeKeyFlag(BattleCanvas.KEY_5, true)) && this.cursor.targetX == -1 && this.cursor.targetY == -1) {
                                            if(this.mode == 10) {
                                                // A visible player unit under the cursor opens the
                                                // unit menu. Attack comes first and appears only if
                                                // an enemy is within speed, followed by move,
                                                // search, wait and cancel. An empty cell opens the
                                                // field menu: end turn, settings, close and main
                                                // menu, with main menu last as the quit prompt
                                                // requires.
                                                boolean emptyCell = true;

                                                for(int unit = 0; unit < this.playerUnits.length; ++unit) {
                                                    if(this.cursor.tileX == this.playerUnits[unit].gridX && this.cursor.tileY == this.playerUnits[unit].gridY && this.playerUnits[unit].visible) {
                                                        this.activeUnit = this.playerUnits[unit];
                                                        this.menuEntries.removeAllElements();
                                                        boolean enemyInRange = false;

                                                        for(int i = 0; i < this.enemies.length; ++i) {
                                                            if(this.enemies[i].active && Math.abs(this.activeUnit.gridX - this.enemies[i].gridX) + Math.abs(this.activeUnit.gridY - this.enemies[i].gridY) <= this.activeUnit.speed) {
                                                                enemyInRange = true;
                                                                this.menuEntries.addElement(new byte[]{0, 1});
                                                                break;
                                                            }
                                                        }

                                                        this.menuEntries.addElement(new byte[]{2, 0});
                                                        this.menuEntries.addElement(new byte[]{11, 10});
                                                        this.menuEntries.addElement(new byte[]{4, 2});
                                                        this.menuEntries.addElement(new byte[]{3, 3});
                                                        // The sample string sets the menu width to four
                                                        // characters of the current font plus the frame
                                                        // padding from moveSpeeds[2] and [3]; the field menu
                                                        // uses six characters.
                                                        this.menuWidth = GameConfig.font.stringWidth("要四个字") + GameConfig.moveSpeeds[2] + GameConfig.moveSpeeds[3];
                                                        this.menuOpen = true;
                                                        this.menuCursor = 0;
                                                        emptyCell = false;
                                                        break;
                                                    }
                                                }

                                                if(emptyCell) {
                                                    this.menuEntries.removeAllElements();
                                                    this.menuEntries.addElement(new byte[]{6, 4});
                                                    this.menuEntries.addElement(new byte[]{7, 6});
                                                    this.menuEntries.addElement(new byte[]{3, 3});
                                                    this.menuEntries.addElement(new byte[]{9, 5});
                                                    this.menuWidth = GameConfig.font.stringWidth("这有六个字宽") + GameConfig.moveSpeeds[2] + GameConfig.moveSpeeds[3];
                                                    this.menuOpen = true;
                                                    this.menuCursor = 0;
                                                }
                                            } else if(this.mode == 11) {
                                                // Only a marked cell that is unoccupied, or the
                                                // unit's own cell, starts a move. The start goes
                                                // into selectedCell for undo, and the path is
                                                // planned before switching to mode 12.
                                                if(this.moveRange[this.cursor.tileY][this.cursor.tileX] > 0 && !this.isOccupied(this.cursor.tileX, this.cursor.tileY)) {
                                                    this.selectedCell[0] = this.activeUnit.gridX;
                                                    this.selectedCell[1] = this.activeUnit.gridY;
                                                    this.pathTarget[0] = this.cursor.tileX;
                                                    this.pathTarget[1] = this.cursor.tileY;
                                                    this.pathNodes = this.findPath(this.selectedCell[1], this.selectedCell[0], this.pathTarget[1], this.pathTarget[0]);
                                                    this.pathStep = 0;
                                                    this.changeState((byte)12);
                                                }
                                            } else if(this.mode == 13) {
                                                // The attack starts only on an active enemy inside
                                                // the marked area. changeBattle receives that
                                                // enemy's type and its index in enemies, and the
                                                // attacker is hidden so it counts as having acted.
                                                for(int i = 0; i < this.enemies.length; ++i) {
                                                    if(this.enemies[i].active && this.cursor.tileX == this.enemies[i].gridX && this.cursor.tileY == this.enemies[i].gridY && this.moveRange[this.enemies[i].gridY][this.enemies[i].gridX] > 0) {
                                                        this.targetEnemy = this.enemies[i];
                                                        this.canvas.changeBattle(this.targetEnemy.type, i);
                                                        this.activeUnit.visible = false;
                                                        return 10;
                                                    }
                                                }
                                            }
                                        } else if(this.canvas.consumeKeyFlag(BattleCanvas.KEY_SOFT_2, true) && (this.mode == 11 || this.mode == 13)) {
                                            this.cursor.tileX = this.activeUnit.gridX;
                                            this.cursor.tileY = this.activeUnit.gridY;
                                            this.cursor.pixelX = this.activeUnit.pixelX;
                                            this.cursor.pixelY = this.activeUnit.pixelY;
                                            this.menuOpen = true;
                                            this.menuCursor = 0;
                                        }
                                    } else {
                                        this.cursor.chooseStep((byte)1);
                                    }
                                } else {
                                    this.cursor.chooseStep((byte)0);
                                }
                            } else {
                                this.cursor.chooseStep((byte)3);
                            }
                        } else {
                            this.cursor.chooseStep((byte)2);
                        }
                        break;
                    case 12:
                        // After the move, attack is offered only with an enemy within speed. {5,
                        // 8} stays last so that the right soft key can restore the old cell.
                        if(this.activeUnit.gridX == this.pathTarget[0] && this.activeUnit.gridY == this.pathTarget[1]) {
                            boolean enemyInReach = false;

                            for(int i = 0; i < this.enemies.length; ++i) {
                                if(this.enemies[i].active && Math.abs(this.activeUnit.gridX - this.enemies[i].gridX) + Math.abs(this.activeUnit.gridY - this.enemies[i].gridY) <= this.activeUnit.speed) {
                                    enemyInReach = true;
                                    break;
                                }
                            }

                            if(enemyInReach) {
                                this.menuEntries.removeAllElements();
                                this.menuEntries.addElement(new byte[]{0, 1});
                                this.menuEntries.addElement(new byte[]{11, 10});
                                this.menuEntries.addElement(new byte[]{4, 2});
                                this.menuEntries.addElement(new byte[]{5, 8});
                                this.menuWidth = GameConfig.font.stringWidth("有四个字") + GameConfig.moveSpeeds[2] + GameConfig.moveSpeeds[3];
                                this.menuOpen = true;
                                this.menuCursor = 0;
                            } else {
                                this.menuEntries.removeAllElements();
                                this.menuEntries.addElement(new byte[]{11, 10});
                                this.menuEntries.addElement(new byte[]{4, 2});
                                this.menuEntries.addElement(new byte[]{5, 8});
                                this.menuWidth = GameConfig.font.stringWidth("有四个字") + GameConfig.moveSpeeds[2] + GameConfig.moveSpeeds[3];
                                this.menuOpen = true;
                                this.menuCursor = 0;
                            }
                        } else if(this.activeUnit.targetX == -1 && this.activeUnit.targetY == -1) {
                            ++this.pathStep;
                            if(this.pathStep > this.pathNodes.size()) {
                                this.pathStep = this.pathNodes.size();
                            }

                            short[] step = (short[])this.pathNodes.elementAt(this.pathStep - 1);
                            this.activeUnit.setTarget(step[0], step[1]);
                        }
                        break;
                    default:
                        break;
                }
            }

            return 1;
        }
    }

    /**
     * Only spots 0 to 2 of searchSpots[table] are checked; any active player unit on one of
     * them counts.
     */
    public boolean isPlayerOn(int table) {
        for(int unit = 0; unit < this.playerUnits.length; ++unit) {
            for(int spot = 0; spot < 3; ++spot) {
                if(this.playerUnits[unit].active && this.playerUnits[unit].gridX == MapData.searchSpots[table][spot][0] && this.playerUnits[unit].gridY == MapData.searchSpots[table][spot][1]) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Set when a search lands on the success spot; the prompt layer clears it on the next confirm
     * and starts the closing chapter.
     */
    private boolean puzzleSolved = false;

    public void initPlayerUnit() {
        // leader - 1 is both the player's frame slot and unit type; slots 3 and 4 hold enemy
        // frames from loadImages.
        if(this.charFrames[this.canvas.hud.leader - 1] == null) {
            try {
                // Slots 0, 1 and 2 all receive the same image, so any player type index finds the
                // leader's frames.
                this.charFrames[0] = this.charFrames[this.canvas.hud.leader - 1] = Image.createImage("/res/charmov" + this.canvas.hud.leader + ".png");
                this.charFrames[1] = this.charFrames[0];
                this.charFrames[2] = this.charFrames[0];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The unit is rebuilt only when none exists or on the stage-clear screen, so returning
        // from a battle keeps the unit's position and state.
        if(this.playerUnits[0] == null || this.mode == 9) {
            this.playerUnits[0] = new Unit(this, this.canvas.hud.leader - 1, GameConfig.nameTable[this.canvas.hud.leader], GameConfig.levelTable[this.canvas.hud.leader - 1][3], this.canvas.hud.unitX, this.canvas.hud.unitY);
            // Every setTarget here takes the row first, so unitY is the spawn row and unitX
            // the column.
            this.autoMoves = new int[][]{{this.canvas.hud.unitY, this.canvas.hud.unitX}};
            this.autoMoveIndex = 0;
        }
    }

    /**
     * txt<id>.config holds a short count, then that many UTF strings. <id>.chap holds a short row
     * count, then 5 ints per row: column 2 picks the portrait, 3 the text and 4 the next row. Row
     * 0 only seeds curRow, and nextRow = 1 makes tick show row 1 first. On IOException the
     * previous table in BattleConstants.scriptRows stays in use.
     */
    private void loadChapter(int chapter) {
        this.chapterId = chapter;
        this.dialogActive = true;

        try {
            DataInputStream textStream = new DataInputStream(this.getClass().getResourceAsStream("/res/txt" + chapter + ".config"));
            short count = textStream.readShort();
            if(this.texts == null) {
                this.texts = new Vector();
            } else {
                this.texts.removeAllElements();
            }
            for(int i = 0; i < count; ++i) {
                this.texts.addElement(textStream.readUTF());
            }
            textStream.close();

            DataInputStream chapterStream = new DataInputStream(this.getClass().getResourceAsStream("/res/" + chapter + ".chap"));
            short rows = chapterStream.readShort();
            this.chapterTable = new int[rows][5];
            for(int row = 0; row < rows; ++row) {
                for(int col = 0; col < 5; ++col) {
                    this.chapterTable[row][col] = chapterStream.readInt();
                }
            }
            // chapterTable and scriptRows refer to the same array; tick and loadChapterText read
            // rows only through scriptRows.
            BattleConstants.scriptRows = this.chapterTable;
            chapterStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        this.curRow = BattleConstants.scriptRows[0];
        this.nextRow = 1;

        try {
            this.buttonImage = Image.createImage("/res/button.png");
        } catch (Exception e) {
        }
    }

    public void createEnemies() {
        // Old units are nulled before the array is replaced by one sized to the new stage's
        // encounter table.
        if(this.enemies != null) {
            for(int i = 0; i < this.enemies.length; ++i) {
                this.enemies[i] = null;
            }
        }

        // There is one enemy per encounter row of the current stage. Column 0 minus 1 is the unit
        // type and column 0 minus 4 indexes enemyNames, so column 0 must be at least 4, which
        // keeps enemy types at 3 or above. A column 4 above 0 keeps the enemy active.
        this.enemies = new Unit[MapData.encounterTables[SaveData.stage].length];

        for(int i = 0; i < this.enemies.length; ++i) {
            this.enemies[i] = new Unit(this, MapData.encounterTables[SaveData.stage][i][0] - 1, MapData.enemyNames[MapData.encounterTables[SaveData.stage][i][0] - 4], MapData.encounterTables[SaveData.stage][i][1], MapData.encounterTables[SaveData.stage][i][2], MapData.encounterTables[SaveData.stage][i][3]);
        }
        // The active flags come from column 4 of each encounter row, so defeated encounters stay
        // inactive.
        this.refreshEnemyStates();

    }

    /**
     * mapTiles refers to the MapData layout itself. Rows and columns come from its first dimension
     * and first row, and moveRange is sized to match before the units are built.
     */
    public void loadMap() {
        this.mapTiles = MapData.mapLayouts[SaveData.stage];
        this.mapRows = this.mapTiles.length;
        this.mapCols = this.mapTiles[0].length;
        this.moveRange = new byte[this.mapRows][this.mapCols];
        this.initPlayerUnit();
        this.createEnemies();
    }


    /**
     * All images share one try, so the first failure skips the images after it. Slots 3 and 4 of
     * charFrames hold the two enemy frame sets.
     */
    public void loadImages() {
        try {
            this.directionImage = Image.createImage("/res/direct.png");
            this.mapBackground = Image.createImage("/res/mapbg1.png");
            this.maskImage = Image.createImage("/res/mask1.png");
            this.charFrames[3] = Image.createImage("/res/enmmov1.png");
            this.charFrames[4] = Image.createImage("/res/enmmov2.png");
            this.questionImage = Image.createImage("/res/wenhao.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Tile id 10 costs 6 points and every other id costs 1. A cell off the map costs 100, so
     * spreadRange cannot step outside unless a unit holds 100 or more points.
     */
    public int tileCost(int row, int col) {
        if(row >= 0 && col >= 0 && row < this.mapRows && col < this.mapCols) {
            byte cost;
            switch(this.mapTiles[row][col]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 11:
                case 12:
                case 13:
                case 14:
                default:
                    cost = 1;
                    break;
                case 10:
                    cost = 6;
            }

            return cost;
        } else {
            return 100;
        }
    }

    /**
     * Mode 9 shows the clear summary: the stage number (stage + 1), then rounds, searches and
     * battles, one font height apart. Each value starts at labelX plus the width of a label one
     * character longer, leaving a gap. Other modes draw map, units, cursor (hidden in modes 14, 12
     * and 7), unit info, the stage banner, any open menu and, on stage 1, the search marks, in
     * that order, so later items cover earlier ones.
     */
    public void paintScene() {
        if(this.mode == 9) {
            this.canvas.backGraphics.drawImage(this.startMenuImage, 0, 0, 20);
            this.canvas.backGraphics.setColor(16777215);
            this.canvas.backGraphics.drawString("恭喜您通过第 " + (SaveData.stage + 1) + " 关", GameConfig.screenWidth >> 1, 20 - GameConfig.fontHeight / 2, 17);
            int labelX = 24;
            int lineY = 46;
            int valueX = labelX + GameConfig.font.stringWidth("回合总数空");
            GfxUtil.drawOutlinedText(this.canvas.backGraphics, 16777215, 1118481, "回合总数", labelX, lineY, 20);
            this.canvas.backGraphics.setColor(16777215);
            this.canvas.backGraphics.drawString("" + this.canvas.hud.round, valueX, lineY, 20);
            lineY += GameConfig.fontHeight;
            GfxUtil.drawOutlinedText(this.canvas.backGraphics, 16777215, 1118481, "探索次数", labelX, lineY, 20);
            this.canvas.backGraphics.setColor(16777215);
            this.canvas.backGraphics.drawString("" + this.canvas.hud.searches, valueX, lineY, 20);
            lineY += GameConfig.fontHeight;
            GfxUtil.drawOutlinedText(this.canvas.backGraphics, 16777215, 1118481, "战斗次数", labelX, lineY, 20);
            this.canvas.backGraphics.setColor(16777215);
            this.canvas.backGraphics.drawString("" + this.canvas.hud.battles, valueX, lineY, 20);
        } else {
            this.drawTiles();

            for(int i = 0; i < this.playerUnits.length; ++i) {
                if(this.playerUnits[i] == null) {
                    System.out.println("myarmy[i]= null &&&&&&&&&&&&&&");
                }

                this.playerUnits[i].draw();
            }

            for(int i = 0; i < this.enemies.length; ++i) {
                if(this.enemies[i] == null) {
                    System.out.println("myarmy[i]= null &&&&&&&&&&&&&&");
                }

                this.enemies[i].draw();
            }

            if(this.mode != 14 && this.mode != 12 && this.mode != 7) {
                this.cursor.draw();
            }

            this.drawUnitInfo();

            switch(this.mode) {
                case 8:
                    this.canvas.backGraphics.setColor(0);
                    this.canvas.backGraphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    this.canvas.backGraphics.setColor(16777215);
                    this.canvas.backGraphics.drawString("游 戏 失 败", GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 17);
                    break;
                default:
                    break;
            }

            // The banner is drawn after the map and units, so it covers the top margin band. The
            // text y is (30 - fontHeight) >> 1 because subtraction binds tighter than shift: a 16
            // px font gives 7, centred in 30 px.
            this.canvas.drawFrame(this.canvas.backGraphics, 0, 0, GameConfig.screenWidth, 33);
            this.canvas.backGraphics.setColor(255, 255, 255);
            if(SaveData.stage == 0) {
                this.canvas.backGraphics.drawString("第" + (SaveData.stage + 1) + "关，消灭所有敌人！", 6, 30 - GameConfig.fontHeight >> 1, 20);
            } else if(SaveData.stage == 1) {
                this.canvas.backGraphics.drawString("第" + (SaveData.stage + 1) + "关，寻找间谍卫星！", 6, 30 - GameConfig.fontHeight >> 1, 20);
            } else {
                this.canvas.backGraphics.drawString("第" + (SaveData.stage + 1) + "关,安放炸药！", 6, 30 - GameConfig.fontHeight >> 1, 20);
            }

            if(this.menuOpen) {
                // Height is one font height per entry plus the padding from moveSpeeds[0] and [1].
                int menuHeight = this.menuEntries.size() * GameConfig.fontHeight + GameConfig.moveSpeeds[0] + GameConfig.moveSpeeds[1];
                // The menu opens right of the cursor tile. If it would overflow the screen, it
                // flips to the left and is clamped so the hand pointer still fits: screen 240,
                // menu 100 and cursor x 150 give 182 + 100 > 240, so x becomes 150 - 32 - 100 =
                // 18. Vertically, an overflowing menu is moved up to end at the tile's bottom,
                // clamped at 0.
                int menuX = this.cursor.pixelX + 32 - this.cameraX;
                if(menuX + this.menuWidth > GameConfig.screenWidth) {
                    menuX = this.cursor.pixelX - 32 - this.menuWidth - this.cameraX;
                    if(menuX - this.canvas.handImage.getWidth() < 0) {
                        menuX = this.canvas.handImage.getWidth();
                    }
                }

                int menuY = this.cursor.pixelY - this.cameraY;
                if(menuY + menuHeight > this.viewHeight) {
                    menuY = this.cursor.pixelY + 32 - menuHeight - 1 - this.cameraY;
                    if(menuY < 0) {
                        menuY = 0;
                    }
                }

                this.canvas.drawFrame(this.canvas.backGraphics, menuX, menuY, this.menuWidth, menuHeight);

                for(int i = 0; i < this.menuEntries.size(); ++i) {
                    if(i == this.menuCursor) {
                        this.canvas.backGraphics.setColor(15494416);
                    } else {
                        this.canvas.backGraphics.setColor(255, 255, 255);
                    }

                    this.canvas.backGraphics.drawString(this.menuLabels[((byte[])this.menuEntries.elementAt(i))[0]], menuX + this.menuWidth / 2, menuY + GameConfig.moveSpeeds[0] + i * GameConfig.fontHeight, 17);
                }

                if(this.confirmPending) {
                    // The sound box is centred on screen and sized to its label with padding;
                    // while it is open, it replaces the hand pointer.
                    int boxWidth = GameConfig.font.stringWidth("声音设置: [ 关 ] ") + GameConfig.moveSpeeds[2] + GameConfig.moveSpeeds[3];
                    int boxHeight = GameConfig.fontHeight + GameConfig.moveSpeeds[0] + GameConfig.moveSpeeds[1];
                    this.canvas.drawFilledFrame(this.canvas.backGraphics, GameConfig.screenWidth - boxWidth >> 1, GameConfig.screenHeight - boxHeight >> 1, boxWidth, boxHeight, GameConfig.tintColors[0]);
                    this.canvas.backGraphics.setColor(16777215);
                    this.canvas.backGraphics.drawString("声音设置: [ " + (this.canvas.hud.soundOn ? "开" : "关") + " ] ", GameConfig.screenWidth >> 1, GameConfig.screenHeight - GameConfig.fontHeight >> 1, 17);
                } else {
                    // The hand shifts left by 0 or 2 px, alternating every 3 ticks, and sits half
                    // its own height below the top of the selected row, since subtracting (0 -
                    // height) / 2 adds height / 2.
                    this.canvas.backGraphics.drawImage(this.canvas.handImage, menuX - this.canvas.handImage.getWidth() - (int)(this.canvas.tickCount / 3L) % 2 * 2, menuY + GameConfig.moveSpeeds[0] + this.menuCursor * GameConfig.fontHeight - (0 - this.canvas.handImage.getHeight()) / 2, 20);
                }
            }

            if(SaveData.stage == 1) {
                this.drawQuestionMarks(this.canvas.backGraphics, 0);
            }

        }
    }

    /**
     * Draws the dialog panel along the bottom. The portrait is centred horizontally on screenWidth
     * - frameSpeeds[3] - 25 and vertically on the panel, since its top is screenHeight -
     * (panelHeight + height) / 2.
     */
    private void drawMessageBox() {
        this.canvas.drawFrame(this.canvas.backGraphics, 0, GameConfig.screenHeight - this.panelHeight, GameConfig.screenWidth, this.panelHeight);
        if(this.portrait != null) {
            int portraitX = GameConfig.screenWidth - GameConfig.frameSpeeds[3] - 25;
            this.canvas.backGraphics.drawImage(this.portrait, portraitX - this.portrait.getWidth() / 2, GameConfig.screenHeight - (this.panelHeight + this.portrait.getHeight()) / 2, 20);
        }

        this.canvas.backGraphics.setColor(255, 255, 255);
        String text = "";

        for(int i = 0; i < this.pageLine + 1; ++i) {
            String line = (String)this.wrappedLines.elementAt(this.pageStart + i);
            if(!this.textRevealed && i == this.pageLine) {
                try {
                    line = line.substring(0, this.revealCount + 1);
                } catch (Exception e) {
                }
            }
            canvas.backGraphics.drawString(line, GameConfig.frameSpeeds[2], GameConfig.screenHeight - this.panelHeight + GameConfig.frameSpeeds[0] + i * GameConfig.fontHeight, Graphics.TOP | Graphics.LEFT);
        }

        // typewriter effect: reveal one more character every other tick
        if(!this.textRevealed) {
            if(this.canvas.tickCount % 2L == 0L) {
                ++this.revealCount;
            }

            // A finished line either completes the page, if it is the third line or the last line
            // of the text, or moves typing to the next line. With 2 lines and pageStart 0,
            // pageLine 1 equals 2 - 1 - 0, so the page is done.
            if(this.revealCount == ((String)this.wrappedLines.elementAt(this.pageStart + this.pageLine)).length()) {
                if(this.pageLine == 2 || this.pageLine == this.wrappedLines.size() - 1 - this.pageStart) {
                    this.textRevealed = true;
                }

                if(this.pageLine != 2 && this.pageLine != this.wrappedLines.size() - 1 - this.pageStart) {
                    ++this.pageLine;
                    this.revealCount = 0;
                }
            }
        }

        if(this.textRevealed && !this.paused) {
            // The continue marker appears once the page is shown and bobs 2 px, switching every 6
            // ticks.
            this.canvas.backGraphics.drawImage(this.buttonImage, GameConfig.screenWidth - GameConfig.frameSpeeds[3] - 9 - 50, GameConfig.screenHeight - GameConfig.frameSpeeds[1] - 10 - 2 * (int)(this.canvas.tickCount / 2L / 3L % 2L), 20);
        }

    }

    private void drawUnitInfo() {
        // Outside the listed modes, the active unit's label is shown; otherwise the unit under the
        // cursor is shown or, on an empty cell, the cell's tile picture and its name from
        // tileNames.
        if(this.mode != 10 && this.mode != 11 && this.mode != 13 && this.mode != 15 && this.mode != 14 && this.mode != 7) {
            this.activeUnit.drawLabel();
            // Only types below 3 (player units) show the value from hud.hp; enemy types start
            // at 3.
            this.canvas.backGraphics.drawString(CharacterSelect.names[CharacterSelect.selectedIndex] + (this.activeUnit.type < 3 ? "生命" + this.canvas.hud.hp[this.activeUnit.type] : ""), 60, GameConfig.screenHeight - 35 - GameConfig.fontHeight / 2, 20);
        } else {
            Unit unit = this.findUnitAt(this.cursor.tileX, this.cursor.tileY);
            if(unit != null) {
                unit.drawLabel();
                Graphics g = this.canvas.backGraphics;
                StringBuffer label = new StringBuffer().append(CharacterSelect.names[CharacterSelect.selectedIndex]);
                String hpText;
                if(unit.type < 3) {
                    hpText = " 生命" + this.canvas.hud.hp[unit.type];
                } else {
                    hpText = "";
                }
                g.drawString(label.append(hpText).toString(), 60, GameConfig.screenHeight - 35 - GameConfig.fontHeight / 2, 20);
            } else {
                Graphics g = this.canvas.backGraphics;
                Image mapbg = this.mapBackground;
                int spriteX = ((this.mapTiles[this.cursor.tileY][this.cursor.tileX] - 1) % (MapData.tileCounts[SaveData.stage])) * 32;
                int spriteY = ((this.mapTiles[this.cursor.tileY][this.cursor.tileX] - 1) / (MapData.tileCounts[SaveData.stage])) * 32;
                GfxUtil.drawImageClipped(g, mapbg, spriteX, spriteY, 16, GameConfig.screenHeight - 50, 32, 32);
                this.canvas.backGraphics.setColor(16777215);
                this.canvas.backGraphics.drawString(MapData.tileNames[SaveData.stage][this.mapTiles[this.cursor.tileY][this.cursor.tileX]], 60, GameConfig.screenHeight - 35 - GameConfig.fontHeight / 2, 20);
            }
        }

    }

    public void setPaused(boolean value) {
        if(value) {
            this.paused = true;
        } else {
            this.paused = false;
        }

    }

    /**
     * Track 6 is restarted whenever it has stopped, except in game over, pause and stage clear. A
     * nonzero nextRow means a script row is waiting; loadChapterText zeroes it, so each row loads
     * once. Input is skipped while a transition runs or a timed prompt counts down: 20 ticks close
     * such a prompt by themselves, while prompts set without a timer wait for a key in
     * processInput.
     */
    public byte tick() {
        if(this.canvas.hud.soundOn && this.mode != 8 && !this.paused && this.mode != 9) {
            if(!this.canvas.soundManager.isPlaying((byte)6)) {
                this.canvas.soundManager.playTrack((byte)6);
            }
        }

        if(this.dialogActive && this.nextRow != 0) {
            this.pendingRow = BattleConstants.scriptRows[this.nextRow];
            this.loadChapterText();
        }

        if(this.paused) {
            this.canvas.backGraphics.setColor(0);
            this.canvas.backGraphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            this.canvas.backGraphics.setColor(16777215);
            this.canvas.backGraphics.drawString("暂停中,按确认键继续", GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, 17);
        } else if(this.mode == 8) {
            this.canvas.backGraphics.setColor(0);
            this.canvas.backGraphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            this.canvas.backGraphics.setColor(16777215);
            this.canvas.backGraphics.drawString("游 戏 失 败", GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 17);
        } else {
            this.paintScene();
            if(this.dialogActive) {
                this.drawMessageBox();
            }
        }

        if(this.canvas.transitionPhase > 0) {
            return 1;
        } else if(this.promptTimer > 0) {
            --this.promptTimer;
            if(this.promptTimer == 0) {
                this.canvas.promptPending = false;
            }

            return 1;
        } else {
            return this.processInput();
        }
    }

    // flood-fills remaining move points outward, never stepping back the way it came
    public void spreadRange(byte[][] range, int row, int col, int points, int cameFrom) {
        if(points > range[row][col]) {
            range[row][col] = (byte)points;
            int left;
            if(cameFrom != 2) {
                left = points - this.tileCost(row, col - 1);
                if(left >= 0) {
                    this.spreadRange(range, row, col - 1, left, 3);
                }
            }

            if(cameFrom != 3) {
                left = points - this.tileCost(row, col + 1);
                if(left >= 0) {
                    this.spreadRange(range, row, col + 1, left, 2);
                }
            }

            if(cameFrom != 0) {
                left = points - this.tileCost(row - 1, col);
                if(left >= 0) {
                    this.spreadRange(range, row - 1, col, left, 1);
                }
            }

            if(cameFrom != 1) {
                left = points - this.tileCost(row + 1, col);
                if(left >= 0) {
                    this.spreadRange(range, row + 1, col, left, 0);
                }
            }

        }
    }

    // walks back from the target along the highest neighbouring move points
    public Vector findPath(int startRow, int startCol, int row, int col) {
        Vector path = null;
        short[] node = new short[]{(short)row, (short)col};
        if(startRow == row && startCol == col) {
            Vector first = new Vector();
            first.addElement(node);
            return first;
        } else {
            byte left = 0;
            byte right = 0;
            byte up = 0;
            byte down = 0;
            if(col > 0) {
                left = this.moveRange[row][col - 1];
            }

            if(col < this.mapCols - 1) {
                right = this.moveRange[row][col + 1];
            }

            if(row > 0) {
                up = this.moveRange[row - 1][col];
            }

            if(row < this.mapRows - 1) {
                down = this.moveRange[row + 1][col];
            }

            byte best = (byte)Math.max(Math.max(left, right), Math.max(up, down));
            if(best == left) {
                path = this.findPath(startRow, startCol, row, col - 1);
            } else if(best == right) {
                path = this.findPath(startRow, startCol, row, col + 1);
            } else if(best == up) {
                path = this.findPath(startRow, startCol, row - 1, col);
            } else if(best == down) {
                path = this.findPath(startRow, startCol, row + 1, col);
            }

            path.addElement(node);
            return path;
        }
    }

    public void centerCamera(int pixelX, int pixelY) {
        // This centres the 32 px tile on a screen of screenWidth: pixelX 320 with width 240
        // gives cameraX 216, putting the tile centre at screen x 120. The right-edge clamp runs
        // last, so on a map narrower than the screen cameraX ends up negative.
        this.cameraX = pixelX - (GameConfig.screenWidth - 32) / 2;
        if(this.cameraX < 0) {
            this.cameraX = 0;
        }

        if(this.cameraX + GameConfig.screenWidth > this.mapCols * 32) {
            this.cameraX = this.mapCols * 32 - GameConfig.screenWidth;
        }

        // The vertical axis works the same way over viewHeight and margin. cameraY may fall to
        // -margin, which puts row 0 margin pixels below the top of the screen, under the stage
        // banner.
        this.cameraY = pixelY - (this.viewHeight - 32) / 2 - this.margin;
        if(this.cameraY < -this.margin) {
            this.cameraY = -this.margin;
        }

        if(this.cameraY + this.viewHeight > this.mapRows * 32 - this.margin) {
            this.cameraY = this.mapRows * 32 - this.viewHeight - this.margin;
        }

    }
    /**
     * Action ids held in column 1 of each menu entry and switched on in processInput; CANCEL and
     * CLOSE share the value 3.
     */
    static final byte ACTION_CANCEL = 3;
    static final byte ACTION_ATTACK = 1;
    static final byte ACTION_CLOSE = 3;
    /**
     * The script row last shown, with columns as loadChapter describes; its column 0 and 4 decide
     * what the dialog does when its text ends.
     */
    int[] curRow;
    static final byte ACTION_SWITCH_LEADER = 9;
    static final byte ACTION_END_TURN = 4;
    static final byte ACTION_MAIN_MENU = 5;
    static final byte ACTION_MOVE = 0;
    static final byte ACTION_UNDO = 8;
    static final byte ACTION_SAVE = 7;
    static final byte ACTION_SEARCH = 10;
    static final byte ACTION_SETTINGS = 6;
    static final byte ACTION_WAIT = 2;

    /**
     * visible is cleared once a unit has acted and is tested when selecting units and picking
     * enemies. In the enemy phase, the next active enemy that is still visible acts, in array
     * order. When none remain, all units are shown again, the round goes up
     * by 1, and the cursor jumps to the first active player unit.
     */
    public void advanceTurn() {
        if(this.activeUnit != null) {
            // The unit that just acted is hidden and the cursor is moved onto it, so the next
            // selection starts from there.
            this.activeUnit.visible = false;
            this.cursor.pixelX = this.activeUnit.pixelX;
            this.cursor.pixelY = this.activeUnit.pixelY;
            this.cursor.tileX = this.activeUnit.gridX;
            this.cursor.tileY = this.activeUnit.gridY;
        }

        if(this.inBattle) {
            boolean allActed = true;

            for(int i = 0; i < this.enemies.length; ++i) {
                if(this.enemies[i].active && this.enemies[i].visible) {
                    this.activeUnit = this.enemies[i];
                    currentEnemyIndex = i;
                    allActed = false;
                    break;
                }
            }

            if(allActed) {
                this.showAllUnits();
                this.inBattle = false;
                // The round goes up only when the enemy phase ends, and the new-round prompt
                // closes itself after 20 ticks.
                this.canvas.hud.round += 1;

                for(int i = 0; i < this.playerUnits.length; ++i) {
                    if(this.playerUnits[i].active) {
                        this.cursor.tileX = this.playerUnits[i].gridX;
                        this.cursor.tileY = this.playerUnits[i].gridY;
                        this.cursor.pixelX = this.playerUnits[i].pixelX;
                        this.cursor.pixelY = this.playerUnits[i].pixelY;
                        this.centerCamera(this.cursor.pixelX, this.cursor.pixelY);
                        break;
                    }
                }

                this.canvas.promptPending = true;
                this.promptTimer = 20;
                this.canvas.promptText = "第" + this.canvas.hud.round + "回合，我方行动";
            }

            // Both branches return to mode 10, which resets menuCursor; during the enemy phase,
            // updateBattle picks up from there with the new activeUnit.
            this.changeState((byte)10);
        } else {
            this.changeState((byte)10);
        }

    }

    /**
     * Resets visible on every unit of both sides, so all can act again in the next phase.
     */
    private void showAllUnits() {
        for(int i = 0; i < this.enemies.length; ++i) {
            this.enemies[i].visible = true;
        }

        for(int i = 0; i < this.playerUnits.length; ++i) {
            this.playerUnits[i].visible = true;
        }

    }

    /**
     * enemies must already match the encounter table in length, as createEnemies ensures; column 4
     * above 0 means active.
     */
    public void refreshEnemyStates() {
        for(int i = 0; i < MapData.encounterTables[SaveData.stage].length; ++i) {
            if(MapData.encounterTables[SaveData.stage][i][4] <= 0) {
                this.enemies[i].active = false;
            } else {
                this.enemies[i].active = true;
            }
        }

    }

    /**
     * wrappedLines must exist, which holds once loadChapterText has shown at least one row. The
     * button, portrait and chapter table are dropped before System.gc is asked to reclaim them.
     */
    private void clearChapter() {
        this.dialogActive = false;
        this.wrappedLines.removeAllElements();
        this.buttonImage = null;
        this.portrait = null;
        this.chapterTable = null;
        this.texts.removeAllElements();
        System.gc();
    }

    /**
     * startMenuImage, buttonImage and portrait are left as they are; every charFrames slot is
     * cleared, so initPlayerUnit and loadImages must run again before the map is drawn.
     */
    private void releaseImages() {
        this.frameImage = null;
        this.spareImageA = null;
        this.spareImageB = null;
        this.auxImage = null;
        this.maskImage = null;
        this.mapBackground = null;
        this.directionImage = null;
        int i;
        if(this.charFrames != null) {
            for(i = 0; i < this.charFrames.length; ++i) {
                this.charFrames[i] = null;
            }
        }

        if(this.menuImages != null) {
            for(i = 0; i < this.menuImages.length; ++i) {
                this.menuImages[i] = null;
            }
        }

        this.questionImage = null;
        System.gc();
    }


    /**
     * Reward case for the stage-clear screen: 0 from setStage, 1 or 2 from changeState.
     */
    byte subState = 0;
    BattleCanvas canvas;
    /**
     * A single player unit; the loops over this array and the hp loops in changeState assume that
     * one slot.
     */
    public Unit[] playerUnits = new Unit[1];
    public Unit[] enemies;
    public Unit activeUnit;
    MovingSprite cursor;
    Unit[] reserveUnits;

    /**
     * Indexed by column 0 of each menu entry.
     */
    String[] menuLabels = new String[]{"战  斗", "治  疗", "飞  行", "取  消", "等  待", "撤  消", "结束当前回合", "设置", "保存当前进度", "返回主菜单", "切换领队", "寻  宝"};
    /**
     * byte[2] entries of {label index, action id}, rebuilt each time a menu opens; the last entry
     * is what the undo and quit checks read.
     */
    Vector menuEntries = new Vector();

    /**
     * loadImages runs before the map is built. A pendingStage above 0 asks for stage pendingStage
     * - 1 and is then cleared. Otherwise the current SaveData stage loads. The cursor starts at
     * tile (6, 6), and the round prompt shows for 20 ticks.
     */
    public BattleScreen(BattleCanvas canvas) {
        this.canvas = canvas;
        panelHeight = 3 * GameConfig.fontHeight + GameConfig.frameSpeeds[0] + GameConfig.frameSpeeds[1];
        // The panel fits three lines plus padding but is never below 63 px: a 16 px font with 5 px
        // padding on each side gives 58, which is raised to 63.
        panelHeight = panelHeight < 63 ? 63 : panelHeight;
        this.viewHeight = GameConfig.screenHeight - this.margin;
        this.loadImages();
        if(this.canvas.pendingStage > 0) {
            this.setStage(this.canvas.pendingStage - 1);
            this.canvas.pendingStage = 0;
        } else {
            this.loadMap();
        }

        this.cursor = new MovingSprite(this, 6, 6);
        this.changeState((byte)10);
        this.canvas.promptPending = true;
        this.promptTimer = 20;
        this.canvas.promptText = "第" + this.canvas.hud.round + "回合，己方行动";
    }

    Image[] charFrames = new Image[5];
    public Image questionImage = null;
    Image startMenuImage;
    Image portrait;
    /**
     * Height of the band above the map; viewHeight is the screen height minus this.
     */
    int margin = 30;
    int panelHeight;
    /**
     * Index within the page (0 to 2) of the line being typed; pageStart is the first line of the
     * page.
     */
    byte pageLine;
    int cameraX;
    int cameraY;
    int chapterId;
    boolean dialogActive = false;
    int viewHeight;
    /**
     * Characters shown on the typing line, minus one; drawMessageBox raises it every other tick.
     */
    byte revealCount;
    boolean textRevealed;
    byte promptTimer = 0;
    /**
     * Script row to load next; 0 means none is waiting.
     */
    int nextRow;
    int rowIndex;
    int[][] chapterTable;
    String messageText = "";
    String statusText = "";
    Vector wrappedLines;
    byte pageStart;
    Vector texts;
    Image buttonImage;
    /**
     * Replaced by initPlayerUnit with the spawn cell; autoMoveIndex counts the entries already
     * issued.
     */
    int[][] autoMoves = new int[][]{{9, 4}};
    int autoMoveIndex = 0;
    int menuCursor;
    boolean menuOpen = false;//cursor in map menu
    Image[] menuImages = new Image[4];
    int menuWidth;
    /**
     * short[]{row, col} nodes from start to target, built by findPath; pathStep counts the nodes
     * issued so far, from 1.
     */
    Vector pathNodes;
    int pathStep;
    /**
     * Both store x then y: selectedCell is where the move began, which undo restores, and
     * pathTarget is where it ends.
     */
    int[] selectedCell = new int[2];
    int[] pathTarget = new int[2];
    Image directionImage;
    Image frameImage;
    Image spareImageA;
    Image spareImageB;
    int[] spareInts;
    Image mapBackground;
    Image maskImage;
    Image auxImage;
    int mode;
    int[][] mapTiles;
    int mapRows;
    int mapCols;
    /**
     * Per cell [row][col]: remaining move points from spreadRange, or 1 for attack cells; 0 means
     * not reachable.
     */
    byte[][] moveRange;

    /**
     * leader cycles 1, 2, 3, 1 through leader % 3 + 1 (3 % 3 + 1 = 1). The old frames are dropped
     * before the next set loads, and the single unit takes the new type, step size and name.
     */
    private void nextCharacter() {
        charFrames[canvas.hud.leader - 1] = null;
        System.gc();
        canvas.hud.leader = (byte)(canvas.hud.leader % 3 + 1);//this.canvas.hud.leader is in only range of 1-3
        playerUnits[0].type = canvas.hud.leader - 1;
        playerUnits[0].stepSize = GameConfig.levelTable[canvas.hud.leader - 1][3];
        playerUnits[0].name = GameConfig.nameTable[canvas.hud.leader];

        try {
            charFrames[canvas.hud.leader - 1] = Image.createImage("/res/charmov" + canvas.hud.leader + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The portrait is reloaded only when the new row's column 2 differs from the current row's.
     * Commas become full-width commas before wrapping. The wrap width leaves room for the continue
     * marker. curRow then moves to the new row and nextRow is zeroed, so tick will not load it
     * again.
     */
    private void loadChapterText() {
        if(curRow[2] != pendingRow[2]) {
            this.loadPortrait(pendingRow[2]);
        }
        this.messageText = (String)this.texts.elementAt(pendingRow[3]);
        this.messageText = GfxUtil.replaceAll(this.messageText, ",", "，");
        // The wrap width leaves room for the button drawn at screenWidth - frameSpeeds[3] - 59.
        this.wrappedLines = GfxUtil.splitLines(this.messageText, GameConfig.font, GameConfig.screenWidth - GameConfig.frameSpeeds[2] - GameConfig.frameSpeeds[3] - 9 - 50, " ,:");
        this.revealCount = 0;
        this.pageLine = 0;
        this.pageStart = 0;
        this.textRevealed = false;
        this.rowIndex = this.nextRow;
        this.curRow = BattleConstants.scriptRows[this.rowIndex];
        this.nextRow = 0;
    }

    /**
     * Id 0 clears the portrait; otherwise char<id>.png is loaded, and on failure the previous
     * portrait stays.
     */
    private void loadPortrait(int clipID) {
        if(clipID == 0) {
            portrait = null;
        } else {
            try {
                portrait = Image.createImage("/res/char" + clipID + ".png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True during the enemy phase: set by the end-turn entry or the end of chapters 3, 22 and 32,
     * and cleared by advanceTurn once every enemy has acted.
     */
    boolean inBattle = false;
    boolean confirmPending = false;
    boolean paused = false;
    /**
     * The unit being attacked: a player unit during the enemy phase, an enemy during the player's
     * turn.
     */
    public Unit targetEnemy;

    /**
     * The script row tick fetched for loadChapterText to show.
     */
    int[] pendingRow;
}

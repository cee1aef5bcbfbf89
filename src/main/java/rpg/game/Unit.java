/*
 * A character on the battle stage. It keeps a grid tile, a pixel position, a facing row and an
 * animation state, and it draws its frame from the stage's sprite sheet for its type. update
 * advances the frame timer and slides the pixel position toward a pending target. When the unit
 * arrives, the grid coordinates snap to the target. For types below 3 they are also copied into
 * hud.unitX and hud.unitY. draw paints the unit in map space minus the camera; drawLabel paints
 * the same frame at a fixed place on screen.
 */
package rpg.game;

public class Unit {
    String name = "";
    int stepSize = 6;
    int speed = 1;
    int waitTimer = 0;
    int gridX;
    int gridY;
    int type;
    int frameValue = 0;
    byte frameIndex;
    byte frameTimer;
    byte state;
    byte dirIndex;
    boolean visible = true;
    BattleScreen stage;
    int startPhase;
    int pixelX = 0;
    int pixelY = 0;
    /**
     * -1 in targetX means no move is pending. computeTarget only sets a new target in that case.
     */
    int targetX = -1;
    int targetY = -1;

    static final byte STATE_INIT = 0;
    static final byte STATE_IDLE = 0;
    static final byte STATE_WALK = 1;
    static final byte STATE_HIT = 2;
    static final byte STATE_DIE = 3;
    static final byte STATE_ATTACK = 2;
    static final byte STATE_STAND = 1;
    boolean active = true;
    static final byte STATE_CAST = 3;
    static final byte STATE_GUARD = 4;

    // Animation frames: type -> state -> frame indices
    static final byte animFrames[][][] = {
        {{0, 1, 2, 3}, {-1}, {-1}, {0, 1, 2, 3}, {-1}, {1}},
        {{0, 1, 2, 3}, {-1}, {-1}, {0, 1, 2, 3}, {-1}, {1}},
        {{0, 1, 2, 3}, {-1}, {-1}, {0, 1, 2, 3}, {-1}, {1}},
        {{0, 1, 2, 3}, {-1}, {-1}, {0, 1, 2, 3}, {-1}, {1}},
        {{0, 1, 2, 3}, {-1}, {-1}, {0, 1, 2, 3}, {-1}, {1}},
    };

    // {frameW, frameH, offsetX, offsetY}
    static final int offsets[][] = {
        {32, 32, -6, -2},
        {32, 32, -4, -2},
        {32, 32, -5, -1},
        {32, 32, -2, -4},
        {32, 32, -5, -3},
    };

    public Unit(BattleScreen stage, int type, String name, int stepSize, int gridX, int gridY) {
        this.stage = stage;
        this.type = type;
        this.name = name;
        this.stepSize = stepSize;
        this.gridX = gridX;
        this.gridY = gridY;
        pixelX = this.gridX * GameConfig.TILE_WIDTH;
        pixelY = gridY * GameConfig.TILE_HEIGHT;
        // Types 0 to 2 start facing sheet row 1. Other types take a random row from 0 to 3.
        if (this.type < 3) {
            dirIndex = STATE_WALK;
        } else {
            dirIndex = (byte)(Math.abs(this.stage.canvas.random.nextInt()) % 4);
        }
        frameTimer = GameConfig.DELAY_TICKS;
        // Random 0 to 3 added to frameValue when choosing the sheet column, so units of one type
        // animate out of step.
        startPhase = Math.abs(this.stage.canvas.random.nextInt() % 4);
    }

    /**
     * The first argument is the y tile and the second the x tile. Facing row: right gives 2, left
     * 0, down 1, up 3. A horizontal change wins over a vertical one, and an unchanged target keeps
     * dirIndex.
     */
    public void setTarget(int toY, int idx) {
        targetX = idx;
        targetY = toY;
        if (targetX > gridX) {
            dirIndex = 2;
        } else if (targetX < gridX) {
            dirIndex = 0;
        } else if (targetY > gridY) {
            dirIndex = 1;
        } else if (targetY < gridY) {
            dirIndex = 3;
        }
    }

    /**
     * Steps one tile along dirDx and dirDy. An axis that would leave the map keeps its current
     * value, so at column 0 a left step gives a target equal to the current tile. The checks only
     * reject -1 and mapCols, which covers single-tile steps.
     */
    public void computeTarget(byte dir) {
        if (targetX == -1) {
            targetX = gridX + GameConfig.dirDx[dir];
            if (targetX < 0 || targetX == stage.mapCols) {
                targetX = gridX;
            }
            targetY = gridY + GameConfig.dirDy[dir];
            if (targetY < 0 || targetY == stage.mapRows) {
                targetY = gridY;
            }
        }
    }

    /**
     * Restarts the new state from its first frame with a full hold. Only STATE_HIT also clears
     * waitTimer.
     */
    public void setState(byte idx) {
        state = idx;
        frameTimer = GameConfig.DELAY_TICKS;
        frameIndex = 0;
        if (state == STATE_HIT) {
            waitTimer = 0;
        }
    }

    public void update() {
        if (frameTimer > 0) {
            // frameValue is read only on the first tick of a hold. At 0 frameIndex advances, and
            // after the last entry of animFrames[type][state] it wraps to 0.
            if (frameTimer == GameConfig.DELAY_TICKS) {
                frameValue = animFrames[type][state][frameIndex];
            }
            frameTimer--;
        } else if (frameTimer == 0 && frameIndex < animFrames[type][state].length - 1) {
            frameIndex++;
            frameTimer = GameConfig.DELAY_TICKS;
        } else if (frameTimer == 0) {
            frameIndex = 0;
            frameTimer = GameConfig.DELAY_TICKS;
        }

        if (targetX != -1) {
            // Each axis with a pending change moves 8 px per update, so a 32 px tile step takes
            // four updates.
            int moveSpeed = 8;
            int dx = (targetX > gridX) ? 1 : ((targetX == gridX) ? 0 : -1);
            int dy = (targetY > gridY) ? 1 : ((targetY == gridY) ? 0 : -1);
            pixelX += dx * moveSpeed;
            pixelY += dy * moveSpeed;

            // Arrival means the pixel distance from the start tile has reached the full tile
            // distance on both axes. For example, gridX 2 to targetX 3 moves pixelX 64, 72, 80,
            // 88, 96; at 96 the distance is 32 ≥ 32, so the unit snaps. An axis with no change
            // compares 0 ≥ 0.
            if (Math.abs(pixelX - gridX * GameConfig.TILE_WIDTH) >= Math.abs((targetX - gridX) * GameConfig.TILE_WIDTH)
                && Math.abs(pixelY - gridY * GameConfig.TILE_HEIGHT) >= Math.abs((targetY - gridY) * GameConfig.TILE_HEIGHT)) {
                gridX = targetX;
                gridY = targetY;
                if (type < 3) {
                    stage.canvas.hud.unitX = gridX;
                    stage.canvas.hud.unitY = gridY;
                }
                pixelX = gridX * GameConfig.TILE_WIDTH;
                pixelY = gridY * GameConfig.TILE_HEIGHT;
                targetX = -1;
                targetY = -1;
            }

            // Runs on every moving update, including the arrival one, so the camera tracks the
            // sliding pixel position.
            stage.centerCamera(pixelX, pixelY);
        }
    }

    public void draw() {
        if (!active) {
            return;
        }
        // Visible units use column (startPhase + frameValue) % 4; for example, phase 3 with frame
        // 2 gives column 1, at x 32. Non-visible units are still drawn, but always from the fixed
        // column at x offsets[type][0].
        if (visible) {
            if (stage.charFrames[type] == null) {
                System.out.println("imgChar=" + stage.charFrames[type]);
                System.out.println("------------ chartype = " + type);
            }
            // The sheet row is dirIndex times the frame height. For type 0 the offset -6 and the
            // extra -6 cancel, so the image lands at pixelX - cameraX.
            GfxUtil.drawImageClipped(stage.canvas.backGraphics, stage.charFrames[type],
                (startPhase + frameValue) % 4 * offsets[type][0], dirIndex * offsets[type][1],
                pixelX - offsets[type][2] - stage.cameraX - 6, pixelY - offsets[type][3] - stage.cameraY,
                offsets[type][0], offsets[type][1]);
        } else {
            if (stage.charFrames[type] == null) {
                System.out.println("imgChar=" + stage.charFrames[type]);
                System.out.println("------------ chartype = " + type);
            }
            GfxUtil.drawImageClipped(stage.canvas.backGraphics, stage.charFrames[type],
                offsets[type][0], dirIndex * offsets[type][1],
                pixelX - offsets[type][2] - stage.cameraX - 6, pixelY - offsets[type][3] - stage.cameraY,
                offsets[type][0], offsets[type][1]);
        }
    }

    /**
     * Drawn at a fixed x of 18. The y position follows screenHeight, raised by 34 px plus half the
     * frame height.
     */
    public void drawLabel() {
        if (visible) {
            System.out.println("imgChar=" + stage.charFrames[type]);
            // With 32 px frames the image top sits at screenHeight - 50.
            GfxUtil.drawImageClipped(stage.canvas.backGraphics, stage.charFrames[type],
                (startPhase + frameValue) % 4 * offsets[type][0], dirIndex * offsets[type][1],
                18, GameConfig.screenHeight - 34 - offsets[type][1] / 2,
                offsets[type][0], offsets[type][1]);
        } else {
            GfxUtil.drawImageClipped(stage.canvas.backGraphics, stage.charFrames[type],
                offsets[type][0], dirIndex * offsets[type][1],
                18, GameConfig.screenHeight - 34 - offsets[type][1] / 2,
                offsets[type][0], offsets[type][1]);
        }
    }
}

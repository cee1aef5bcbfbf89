/*
 * Models one combatant in a side-view battle, with slot 0 for the player side and higher slots for
 * enemies. update() advances it by one tick and draw() paints it. setState picks a row of
 * frameTable, and update steps through that row every 6 ticks. A move that reaches sprite frame 2
 * either dashes toward the target or goes straight to state 5. Entering state 5 puts the struck
 * side into state 2, whose timer calls damage() on its tenth tick. damage() then shows a rising
 * number for 11 ticks before the unit goes idle or dies.
 */
package rpg.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleUnit {
    /**
     * Values of animState, which are also row indices of frameTable; each slot in frameTable has
     * six rows, one per value from 0 to 5.
     */
    static final byte STATE_MOVE = 1;
    static final byte STATE_HIT = 5;
    static final byte STATE_ATTACK = 2;
    static final byte STATE_SKILL = 3;
    static final byte STATE_DIE = 4;
    static final byte STATE_IDLE = 0;
    int attack;
    /**
     * Index into the current frameTable row.
     */
    byte frame;
    int hp;
    byte animState;
    /**
     * Ticks left on the current frame, counting from 6 down to 0; the value 6 marks the first tick
     * of a frame, when spriteFrame is read.
     */
    byte frameDelay;
    String name;
    boolean visible;
    int posX;
    int posY;
    int slot;
    /**
     * Signed amount of the last damage() call: negative for a loss, positive for healing, 0 for no
     * effect; it chooses the text and colour in draw.
     */
    int lastDamage;
    int maxHp;
    /**
     * Column of the sprite strip, multiplied by the slot's frame width in sizeTable.
     */
    int spriteFrame;
    int defense;
    /**
     * 0 when no number is shown; damage() sets it to 1 and update counts it to 12 and clears it,
     * while draw lifts the number one pixel per count.
     */
    byte hitTimer;
    /**
     * Ticks spent in state 2; damage lands when it reaches exactly 10, so it lands once per entry.
     */
    int stateTimer;
    boolean dead;
    BattleScene game;
    /**
     * Position restored when the state 5 row ends.
     */
    int startX;
    int startY;
    public static int idleRange = 5;

    public static int mediumRange = 10;

    public static int longRange = 15;
    boolean defending;

    public int hitStack;
    public int stackDelay; // 序列帧间隔
    int homeX;
    int targetX;
    /**
     * Counts damage() calls on slots above 0, including calls with an amount of zero.
     */
    public static int totalHits;
    /**
     * One row per slot (0 to 4, so slot must stay below 5 here and in frameTable); column 0 is the
     * frame width and column 1 the frame height in pixels, so slot 0 frames are 27 by 21.
     */
    static final int[][] sizeTable = {
            {0x1b, 0x15, 3, 1},
            {0x1a, 0x1c, 2, 6},
            {0x14, 0x1d, 3, 5},
            {0x1c, 0x1a, 10, 6},
            {0x16, 0x19, 10, 6}
    };
    private Graphics graphics;
    /**
     * Indexed [slot][animState], giving the sequence of sprite frames for that state, each shown
     * for 6 ticks; all five slots hold identical rows.
     */
    static final byte[][][] frameTable;
    public Image explosionImage;
    /**
     * Column of the 59-pixel-wide explosion sheet, cycling from 0 to 4.
     */
    public int explosionFrame;
    public int explosionDelay;
    public Image enemyCraftImage;
    public Image playerCraftImage;

    static {
        totalHits = 0;
        frameTable = new byte[][][]{
                {
                        {0, 0},
                        {1, 2, 4},
                        {0},
                        {4},
                        {0},
                        {4, 4, 4, 4, 0}
                },
                {
                        {0, 0},
                        {1, 2, 4},
                        {0},
                        {4},
                        {0},
                        {4, 4, 4, 4, 0}
                },
                {
                        {0, 0},
                        {1, 2, 4},
                        {0},
                        {4},
                        {0},
                        {4, 4, 4, 4, 0}
                },
                {
                        {0, 0},
                        {1, 2, 4},
                        {0},
                        {4},
                        {0},
                        {4, 4, 4, 4, 0}
                },
                {
                        {0, 0},
                        {1, 2, 4},
                        {0},
                        {4},
                        {0},
                        {4, 4, 4, 4, 0}
                },
        };
    }


    public BattleUnit(BattleScene g, int idx, String n, int h, int mhp, int home, int c, int atk, int def, int currx, int curry) {
        hitStack = 0;
        active = true;
        ready = true;
        stackDelay = 10;
        explosionDelay = 2;
        explosionFrame = 0;
        playerCraftImage = null;
        enemyCraftImage = null;
        explosionImage = null;
        graphics = null;
        name = "";
        dashing = false;
        hp = 0;
        maxHp = 0;
        stateTimer = 0;
        spriteFrame = 0;
        defending = false;
        visible = true;
        dead = false;
        game = g;
        slot = idx;
        name = n;
        hp = h;
        if (hp <= 0) {
            dead = true;
        }
        maxHp = mhp;
        homeX = home;
        targetX = home;
        attack = atk;
        defense = def;
        posX = currx;
        startX = currx;
        posY = curry;
        startY = curry;
        // A dead player unit loads its death sprite first, which fills spriteCache[slot] so the
        // attack sheet below is not loaded.
        if (dead && slot < 1) {
            reloadImage();
        }
        // spriteCache is indexed by slot, so a unit reuses a sheet that an earlier unit of the
        // same slot loaded; a failed load is ignored and leaves the entry null.
        if (game.spriteCache[slot] == null) {
            try {
                game.spriteCache[slot] = Image.createImage("/res/charattack" + (slot + 1) + ".png");
            } catch (Exception e) {
            }
        }

        frameDelay = 6;
    }

    /**
     * d is added, so callers pass a negative value for a loss and a positive one for healing, and
     * hp is clamped to 0..maxHp. Example: hp 5 with d -9 gives 0; hp 5 with maxHp 30 and d +40
     * gives 30.
     */
    public void damage(int d) {
        System.out.println("hp- =" + d);
        hp = hp + d;
        if (hp <= 0) {
            hp = 0;
        } else if (hp > maxHp) {
            hp = maxHp;
        }
        // The new hp is copied out at once: for slot 0 into SaveData.hp, for other slots into
        // column 4 of the current encounter row.
        if (slot < 1) {
            SaveData.hp[slot] = hp;
        } else {
            MapData.encounterTables[SaveData.stage][BattleCanvas.nowBattleNo][4] = hp;
            totalHits++;
        }
        // hitTimer 1 starts the floating number and the 11-tick countdown in update; lastDamage
        // keeps the requested d, not the clamped change.
        game.comboTimer = 1;
        hitTimer = 1;
        lastDamage = d;
        game.canvas.mapScreen.refreshEnemyStates();
    }

    /**
     * Restarts the row from its first entry with a full 6-tick delay.
     */
    public void setState(byte state) {
        animState = state;
        frameDelay = 6;
        frame = 0;
        // Entering state 2 rearms the damage timer in update.
        if (animState == 2) {
            stateTimer = 0;
        } else if (animState == 5) {
            int i;
            if (game.guarding) {
                if (slot < 1) {
                    for (i = 0; i < game.enemies.length; i++) {
                        if (game.enemies[i] != null) {
                            game.enemies[i].setState((byte) 2);
                        }
                    }
                } else {
                    for (i = 0; i < game.playerUnits.length; i++) {
                        if (game.playerUnits[i] != null) {
                            game.playerUnits[i].setState((byte) 2);
                        }
                    }
                }
            } else {
                game.currentTarget.setState((byte) 2);
            }
        } else if (animState == 4 && slot < 1) {
            reloadImage();
        }

    }

    /**
     * Runs one tick in a fixed order: the damage-number countdown, then either the dash step or
     * the frame animation, then the checks for states 5 and 2.
     */
    public void update() {
        // hitTimer counts from 1 to 12, 11 ticks after damage(); at 12 the unit goes idle, or goes
        // to state 4 and is marked dead when hp is 0.
        if (hitTimer > 0) {
            hitTimer++;
            if (hitTimer == 12) {
                hitTimer = 0;
                if (hp > 0) {
                    setState((byte) 0);
                } else {
                    setState((byte) 4);
                    dead = true;
                }
            }

        }

        // While dashing, the frame animation is frozen and spriteFrame keeps its launch value.
        if (dashing) {
            // The destination lies beside the target, offset by half the summed frame widths less
            // 6. Example: a current unit of slot 3 (width 28) against a target of slot 0 (width
            // 27) gives (27 + 28) / 2 - 6 = 21, so destX is target.posX + 21.
            int destX = game.currentTarget.posX + (sizeTable[game.currentTarget.slot][0] + sizeTable[game.currentUnit.slot][0]) / 2 - 6;
            int enemyY = game.currentTarget.posY + 1;

            // When the two sides stand at different positions, the destination moves off screen:
            // to -7 if it lies left of x 88, otherwise to 200.
            if (BattleScene.enemyPosition != BattleScene.myArmyPosition) {
                if (destX < 88) {
                    destX = -7;
                } else {
                    destX = 200;
                }
            }

            int destY = game.currentUnit.startY + 1;

            // A player unit always aims at x 200.
            if (slot < 1) {
                destX = 200;
            }


            // Manhattan distance: each tick moves about 10 pixels in total, split between the axes
            // by their share of the distance, and a step that passes the destination is clamped to
            // it. Example: dx 30, dy 10, distance 40 gives x += 300/40 = 7 and y += 100/40 = 2.
            int distance = Math.abs(destY - posY) + Math.abs(destX - posX);

            if (distance == 0) {
                setState((byte) 5);
                dashing = false;
            } else {
                int c = 10;

                if (destX > posX) {
                    posX += c * (destX - posX) / distance;
                    if (destX < posX) {
                        posX = destX;
                    }
                }
                if (destX < posX) {
                    posX += c * (destX - posX) / distance;
                    if (destX > posX) {
                        posX = destX;
                    }
                }
                if (destY < posY) {
                    posY += c * (destY - posY) / distance;
                    if (destY > posY) {
                        posY = destY;
                    }
                }
                if (destY > posY) {
                    posY += c * (destY - posY) / distance;
                    if (destY < posY) {
                        posY = destY;
                    }
                }
            }
        } else if (frameDelay > 0) {
            // Only on the first tick of a frame is spriteFrame read from the table.
            if (frameDelay == 6) {
                spriteFrame = frameTable[slot][animState][frame];
                // In a move, sprite frame 2 is the launch point: slots 1 and 2 skip the dash and
                // enter state 5 at once, while the others start dashing.
                if (animState == 1
                        && spriteFrame == 2) {
                    if (slot != 1
                            && slot != 2) {
                        dashing = true;
                    } else {
                        setState((byte) 5);
                    }
                }
            }

            frameDelay--;
            // After 6 ticks the next entry is shown; past the last entry the row loops from 0, so
            // a row repeats until setState changes it.
            if (frameDelay == 0 && frame < frameTable[slot][animState].length - 1) {
                frame++;
                frameDelay = 6;
            } else if (frameDelay == 0) {
                frame = 0;
                frameDelay = 6;
            }
        }

        // The state 5 row ends in a 0 after four 4s; when that entry is reached, the unit goes
        // idle and snaps back to its start point.
        if (animState == 5 && spriteFrame == 0) {
            setState((byte) 0);
            spriteFrame = frameTable[slot][0][0];
            posX = startX;
            posY = startY;
        } else if (animState == 2) {
            // The explosion runs only when both sides share a position: the first column change
            // comes after 2 ticks and later ones every 10.
            if (BattleScene.enemyPosition == BattleScene.myArmyPosition) {
                explosionDelay--;
                if (explosionDelay == 0) {
                    explosionDelay = 10;
                    explosionFrame++;
                    if (explosionFrame == 5) {
                        explosionFrame = 0;
                    }
                }

            }

            stateTimer++;

            // When the sides stand at different positions, damage(0) still shows a "0".
            if (stateTimer == 10) {
                if (BattleScene.enemyPosition == BattleScene.myArmyPosition) {
                    // nextInt() % 4 lies in -3..3, so its absolute value is 0 for about one draw
                    // in four; that case sets the static skipRequested flag shared by all units.
                    int c = Math.abs(game.canvas.random.nextInt() % 4);
                    if (c == 0) {
                        // 闪避
                        damage(0);
                        BattleUnit.skipRequested = true;
                    } else {
                        // Damage is the striker's attack less this unit's defense, with the defense
                        // halved unless this unit defends, and it is at least 1. Example:
                        // attack 12, defense 6, not defending: 12 - 3 = 9, so damage(-9).
                        int attackDamage = game.currentUnit.attack - defense / (defending ? 1 : 2);

                        damage(-Math.max(1, attackDamage));
                    }
                } else {
                    damage(0);
                }

            }
        }

    }

    public static boolean skipRequested = false;

    /**
     * The cached sheet is dropped and System.gc() runs before die<slot+1>.png is created, so the
     * old image can be reclaimed first; a failed load leaves the entry null.
     */
    private void reloadImage() {
        game.spriteCache[slot] = null;
        System.gc();
        try {
            game.spriteCache[slot] = Image.createImage("/res/die" + (slot + 1) + ".png");
        } catch (Exception e) {
        }

    }

    /**
     * Loads in order; a failure stops there and leaves that image and the later ones null. draw
     * retries only while playerCraftImage is null, so a failure after the first image is not
     * retried.
     */
    public void loadImages() {
        try {
            playerCraftImage = Image.createImage("/res/zhanji1.png");
            enemyCraftImage = Image.createImage("/res/zhanji2.png");
            explosionImage = Image.createImage("/res/baozha.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Paints to game.canvas.backGraphics in order: the side's craft image, the unit by state, and
     * the damage number.
     */
    public void draw() {
        Graphics g = game.canvas.backGraphics;
        if (playerCraftImage == null) {
            loadImages();
        }

        // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT; y is the odd entry (position*2+1) of
        // each position table.
        if (slot < 1) {
            g.drawImage(playerCraftImage, 5, BattleScene.unitOffsetsAlt[BattleScene.myArmyPosition * 2 + 1], 36);
        } else {
            g.drawImage(enemyCraftImage, 174, BattleScene.playerSlotsB[BattleScene.enemyPosition * 2 + 1], 40);
        }
        // A dead player unit shows its death sprite bottom-left anchored at (posX - width/2,
        // posY); a dead enemy shows only its craft image.
        if (dead) {
            if (slot < 1) {
                g.drawImage(game.spriteCache[slot], posX - sizeTable[slot][0] / 2, posY, 36);
            }
            return;
        }

        // States 3 and 4 draw nothing here.
        switch (animState) {
            case BattleUnit.STATE_ATTACK:
                if (BattleScene.enemyPosition == BattleScene.myArmyPosition) {
                    // Column explosionFrame of a 59 by 61 sheet, shaken on each axis by nextInt()
                    // % 2, which is -1..1, on every draw.
                    GfxUtil.drawImageClipped(g, explosionImage, explosionFrame * 59, 0,
                            posX - sizeTable[slot][0] / 2 + game.canvas.random.nextInt() % 2,
                            posY - sizeTable[slot][1] + game.canvas.random.nextInt() % 2 - 4, 59, 61);
                }
                break;

            case BattleUnit.STATE_IDLE:
            case BattleUnit.STATE_MOVE:
            case BattleUnit.STATE_HIT:

                if (slot < 1) {// 角色图像显示
                    // selectedTactic picks the look: 0 draws the slot's own strip, 1 draws a 24 by
                    // 21 cell of beamImage, and any other value draws a row of 25 by 21 particle
                    // cells.
                    if (BattleScene.selectedTactic == 0) {
                        GfxUtil.drawImageClipped(g, game.spriteCache[slot], spriteFrame * sizeTable[slot][0], 0,
                                posX - sizeTable[slot][0] / 2, posY - sizeTable[slot][1], sizeTable[slot][0], sizeTable[slot][1]);

                    } else if (BattleScene.selectedTactic == 1) {
                        GfxUtil.drawImageClipped(g, BattleScene.beamImage, spriteFrame * sizeTable[slot][0], 0,
                                posX - sizeTable[slot][0] / 2, posY - sizeTable[slot][1], 24, 21);
                    } else {
                        // Outside idle the row grows by one cell every 5 draws, the first after 10
                        // because stackDelay starts there. Cells run right from x 40 in steps of
                        // 25; the first is cut from x 50 of the particle image and the rest from x
                        // 75.
                        if (animState != 0) {
                            stackDelay--;
                            if (stackDelay == 0) {
                                stackDelay = 5;
                                hitStack++;
                            }

                            for (int j = 0; j < hitStack; j++) {
                                if (j == 0) {
                                    GfxUtil.drawImageClipped(g, BattleScene.particleImage, 50, 0, 40 + j * 25, posY - sizeTable[slot][1], 25, 21);
                                } else {
                                    GfxUtil.drawImageClipped(g, BattleScene.particleImage, 75, 0, 40 + j * 25, posY - sizeTable[slot][1], 25, 21);
                                }
                            }
                        }

                    }

                } else {// 敌人图像显示
                    // Enemies choose their look by BattleScene.playerPosition in the same way;
                    // their particle row runs left from x 120, its first cell cut from x 100.
                    if (BattleScene.playerPosition == 0) {
                        GfxUtil.drawImageClipped(g, game.spriteCache[slot], spriteFrame * sizeTable[slot][0], 0,
                                posX - sizeTable[slot][0] / 2, posY - sizeTable[slot][1], sizeTable[slot][0], sizeTable[slot][1]);

                    } else if (BattleScene.playerPosition == 1) {
                        GfxUtil.drawImageClipped(g, BattleScene.beamImage, spriteFrame * sizeTable[slot][0], 0,
                                posX - sizeTable[slot][0] / 2, posY - sizeTable[slot][1], 24, 21);
                    } else {
                        if (animState != 0) {
                            stackDelay--;
                            if (stackDelay == 0) {
                                stackDelay = 5;
                                hitStack++;
                            }

                            for (int j = 0; j < hitStack; j++) {
                                if (j == 0) {
                                    GfxUtil.drawImageClipped(g, BattleScene.particleImage, 100, 0, 120 - j * 25, posY - sizeTable[slot][1], 25, 21);
                                } else {
                                    GfxUtil.drawImageClipped(g, BattleScene.particleImage, 75, 0, 120 - j * 25, posY - sizeTable[slot][1], 25, 21);
                                }
                            }
                        }
                    }
                }

                break;

            default:
                break;
        }

        // The number rises one pixel per tick as hitTimer grows. Example: lastDamage -9 gives
        // white "-9" outlined in damageColors[1][0], +5 gives "+5" with row 2, and 0 gives "0"
        // with row 0.
        if (hitTimer > 0) {
            int colorRow = 0;

            String text;
            if (lastDamage == 0) {
                text = "0";
            } else if (lastDamage > 0) {
                text = "+" + lastDamage;
                colorRow = 2;
            } else {
                text = "-" + Math.abs(lastDamage);
                colorRow = 1;
            }

            int x = posX - 6;
            int y = posY - sizeTable[slot][1] - hitTimer;
            GfxUtil.drawOutlinedText(g, GameConfig.COLOR_WHITE, GameConfig.damageColors[colorRow][0], text, x, y, 20);
        }
    }

    public void drawShadow() {
        Graphics g = game.canvas.backGraphics;
        // tickCount / 4 % 2 toggles every 4 ticks, so the marker bobs by 2 pixels; anchor 33
        // (BOTTOM|HCENTER) puts it centred on the top of the sprite.
        int shadowY = posY - sizeTable[slot][1] - 2 * (int) (Math.abs(game.canvas.tickCount / 4L) % 2L);

        g.drawImage(BattleScene.buttonImage, posX, shadowY, 33);
    }

    private boolean active;
    private boolean ready;
    /**
     * True from the launch frame of a move until the unit reaches its destination; while it is
     * true, update moves the unit instead of animating it.
     */
    boolean dashing;
}

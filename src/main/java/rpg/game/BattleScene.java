/*
 * Runs one turn-based battle between a single player unit and a single enemy, driven once per
 * frame by tick, which draws with render and then applies input and timers with update. The scene
 * first asks for an attack position (mode 100) and an attack type (mode 101). Confirming the
 * position creates the player unit, and confirming the type starts the turn loop through
 * advanceTurn. After that, enterMode switches modes and picks a default target, and turn order
 * comes from the turnOrder array built in createEnemy. update returns 1 to keep running, 2 once
 * defeat is confirmed and 8 once the end screen is confirmed; the public statics myArmyPosition,
 * enemyPosition and selectedTactic hold the choices for other classes to read.
 */
package rpg.game;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public class BattleScene 
{
    static final byte[][] spawnTable = new byte[][]
    {
        {43, 43}, {65, 50}, {39, 43}, {30, 49}, {30, 50}
    };
    /**
     * Frames per line of the battle-end log reveal; update and render write the same 6 as a
     * literal, so the three places must change together.
     */
    static final byte lineDelay = 6;

    int panelWidth;
    int panelHeight;

    static final int[] enemySpawnPos = new int[]{140, 155};
    static final int[] enemyRect = new int[]{140, 110, 140, 190};
    static final int[] playerSlotsB = new int[]{150, 110, 160, 155, 160, 190};
    static final int[] playerSlotsA = new int[]{150, 110, 160, 155, 160, 190};
    static final byte flashHeight = 25;
    static final byte flashWidth = 37;
    static final int xOffset = 10;
    static final int yStep = 20;
    static final int buttonSize = 36;
    static final String[] menuItems = new String[]{"攻击", "防御"};
    static final int textBaseline = 88;
    static final int menuX = 68;
    static final int menuY = 94;
    /**
     * Pairs of (x, y) for the player unit, one pair per attack position: createPlayerUnits reads
     * entries 2p and 2p+1, so position 1 gives (35, 155).
     */
    static final int[] unitOffsets = new int[] {38, 106, 35, 155, 35, 190};
    static final int[] unitOffsetsAlt = {42, 110, 35, 155, 35, 190};
    /**
     * Mode codes stored in mode; enterMode and update also compare against the literals 1, 3, 5
     * and 9, so a value changed here has to be changed at those spots too.
     */
    static final byte modeAction = 5;
    static final byte modeSelectPosition = 100;
    static final byte modeSelectTactic = 101;
    static final byte keyFire = 7;
    static final byte modeNext = 6;
    static final byte modeDefeat = 8;
    static final byte modeIdle = 0;
    static final byte modeCheck = 4;
    static final byte modeMenu = 1;
    static final byte modeTarget = 3;
    static final byte modeTurnEnd = 2;
    static final byte modeBattleEnd = 9;
    int selectedUnit;
    BattleUnit currentUnit;
    static final String[] positionLabels = new String[] {"攻击位置：上", "攻击位置：中", "攻击位置：下"};
    // 玩家选择攻击位置：上中下
    public static int myArmyPosition = 0;//上中下 0 1 2
    // 敌人出现的位置 上中下 0 1 2 随机三选一
    public static int enemyPosition = -1;

    //玩家机器人可选择攻击方式：普通，激光，粒子
    static final String[] tacticLabels = new String[] {"普通攻击", "激光攻击", "粒子攻击"};
    // 攻击方式：0 1 2
    public static int selectedTactic = 0;

    public static int playerPosition = 0;

    BattleUnit[] playerUnits;
    /**
     * Turn sequence read by advanceTurn: a value below 1 is an index into playerUnits, and any
     * other value minus 3 is an index into enemies.
     */
    byte[] turnOrder;
    BattleUnit[] enemies;
    BattleCanvas canvas;
    BattleUnit currentTarget;
    Vector battleLog;
    byte phase;
    byte nextMode;
    /**
     * Shared counter: in mode 3 on the enemy side it counts down the frames before the enemy acts,
     * and in mode 9 it counts up the frames of the log reveal.
     */
    int delayTimer;
    /**
     * Sword-flash animation frame; 0 means no flash, and render steps it from 1 through 18 before
     * resetting it.
     */
    byte flashFrame;
    int flashX;
    int flashY;
    int activeRow;
    int lastTarget;
    int selectionCounter;
    /**
     * When positive, update advances it each frame and resolves the round once it reaches 12.
     */
    byte comboTimer;
    Image[] spriteCache;
    public static Image beamImage;
    public static Image particleImage;
    public static Image buttonImage;
    public static Image backgroundImage;
    public static Image shadowImage;
    public static Image swordFlashImage;
    /**
     * Cursor rows for the position and type menus, each wrapping over 0 to 2.
     */
    private int positionIndex = 0;
    private int tacticIndex = 0;
    int[] unitStats;
    int menuIndex = 0;
    int turnIndex;
    boolean playerTurn = false;
    boolean guarding = false;

    public int mode;

    /**
     * canvas is assigned first because createEnemy draws from canvas.random. mode is set directly
     * rather than through enterMode, and playerUnits stays null until a position is confirmed in
     * update, so nothing that reads playerUnits may run before then.
     */
    public BattleScene(BattleCanvas context) 
    {
        panelWidth = 88;
        panelHeight = 100;
        turnIndex = -1;
        lastTarget = -1;
        battleLog = new Vector();
        canvas = context;
        mode = modeSelectPosition;  //进入游戏先选择攻击位置
        loadImages();
        createEnemy();
        phase = 0;
    }

    public void setPhase(byte newPhase) 
    {
        phase = newPhase;
    }

    /**
     * Hands the turn to the next living unit in turnOrder, wrapping around. The do-while always
     * steps at least once, so the unit that just acted comes back only if it is the only one
     * alive. With turnOrder {3, 0} and turnIndex starting at -1, the first call lands on index 0,
     * value 3, so enemies[0] acts first and the player second.
     */
    public void advanceTurn() 
    {
        // Clearing guarding here ends any all-units highlight left from the previous turn.
        guarding = false;
        if (currentUnit != null)
        {
            currentUnit.visible = false;
        }
        do 
        {
            turnIndex = (turnIndex + 1) % turnOrder.length;
            if (turnOrder[turnIndex] < 1) {
                currentUnit = playerUnits[turnOrder[turnIndex]];
            } else {
                System.out.println("the current value: " + (turnOrder[turnIndex] - 3));
                currentUnit = enemies[turnOrder[turnIndex] - 3];
            }
        } 
        while (currentUnit.hp <= 0);

        // Player side: reset its state, drop its defend flag so defending lasts only until this
        // unit's next turn, and open the command menu. Enemy side: wait 20 update frames in target
        // mode, then act on the target that enterMode picks.
        if (currentUnit.slot < 1) {
            currentUnit.setState((byte) 0);
            currentUnit.defending = false;
            enterMode((byte) 1);
        } else {
            delayTimer = 20;
            enterMode((byte) 3);
        }
    }

    /**
     * Always resets menuIndex to 0, so every mode opens with the first row or first target
     * selected.
     */
    public void enterMode(byte newMode) 
    {
        menuIndex = 0;
        mode = newMode;
        // Target mode defaults to the first living unit on the opposite side, scanning from index
        // 0 and wrapping; with one unit per side this is simply that unit.
        if (mode == 3) 
        {
            if (currentUnit.slot < 1) 
            {
                currentTarget = enemies[menuIndex];
                while (enemies[menuIndex].hp <= 0) 
                {
                    menuIndex = (menuIndex + 1) % enemies.length;
                    currentTarget = enemies[menuIndex];
                }
                return;
            }
            currentTarget = playerUnits[menuIndex];
            while (playerUnits[menuIndex].hp <= 0) 
            {
                menuIndex = (menuIndex + 1) % playerUnits.length;
                currentTarget = playerUnits[menuIndex];
            }
            return;
        }
        // Entering the end screen logs the closing line and lowers hud.maxLevel by the enemy
        // count, floored at 0: maxLevel 0 minus 1 enemy stays 0.
        if (mode == 9) 
        {
            battleLog.addElement("战 斗 结 束");
            canvas.hud.maxLevel -= enemies.length;
            if (canvas.hud.maxLevel < 0) {
                canvas.hud.maxLevel = 0;
            }
        }
    }

    /**
     * Drops the scene's references to the loaded images and clears the sprite cache slots, then
     * calls System.gc().
     */
    public void releaseImages() 
    {

        buttonImage = null;
        if (spriteCache != null) 
        {
            for (int i = 0; i < spriteCache.length; i++) 
            {
                spriteCache[i] = null;
            }
        }
        backgroundImage = null;
        shadowImage = null;
        beamImage = null;
        System.gc();
    }

    /**
     * Advances the battle by one frame. The final else branch handles the position and type menus.
     * Every other mode first handles the confirm screens, then the round timer, then player input
     * or the enemy countdown, and finally updates every unit not marked dead.
     */
    public byte update() 
    {
        if (mode != modeSelectPosition && mode != modeSelectTactic) 
        {
            if (mode == modeDefeat) 
            {
                // Any of the three confirm keys on the defeat screen clears canvas.mapScreen and
                // reports 2.
                if (canvas.consumeKeyFlag(BattleCanvas.KEY_SOFT_1, true) || canvas.consumeKeyFlag(BattleCanvas.KEY_FIRE, true) || canvas.consumeKeyFlag(BattleCanvas.KEY_5, true)) 
                {
                    canvas.mapScreen = null;
                    return 2;
                }
            } 
            else if (mode == modeBattleEnd && (canvas.consumeKeyFlag(BattleCanvas.KEY_SOFT_1, true) || canvas.consumeKeyFlag(BattleCanvas.KEY_FIRE, true) || canvas.consumeKeyFlag(BattleCanvas.KEY_5, true))) 
            {
                // The first confirm jumps the reveal to the end. Only a confirm after every line
                // is visible counts the battle and ends the scene. With 3 log lines, that threshold
                // is 18.
                if (delayTimer >= battleLog.size() * 6)
                {
                    canvas.hud.battles++;
                    return 8;
                }
                delayTimer = battleLog.size() * 6;
            }
            // A positive comboTimer counts up once per frame, and the outcome check runs when it
            // reaches 12, for example 11 frames after it is set to 1.
            if (comboTimer > 0) 
            {
                comboTimer++;
                if (comboTimer == 12) 
                {
                    comboTimer = 0;
                    boolean enemiesDead = true;
                    for (int i = 0; i < enemies.length; i++) 
                    {
                        if (enemies[i].hp > 0) 
                        {
                            enemiesDead = false;
                            break;
                        }
                    }
                    // The battle ends when every enemy is down or BattleUnit.totalHits has reached
                    // 1, and totalHits is reset to 0. This check runs before the player check, so
                    // if both sides are down the end screen is shown rather than defeat.
                    if (enemiesDead || BattleUnit.totalHits >= 1) 
                    {
                        BattleUnit.totalHits = 0;
                        enterMode(modeBattleEnd);
                        canvas.soundManager.playTrack((byte) 4);
                        return 1;
                    }
                    boolean playersDead = true;
                    for (int i = 0; i < playerUnits.length; i++) 
                    {
                        if (playerUnits[i].hp > 0) 
                        {
                            playersDead = false;
                            break;
                        }
                    }
                    if (playersDead) 
                    {
                        enterMode(modeDefeat);
                        canvas.soundManager.playTrack((byte) 5);
                        return 1;
                    }
                    // Neither side is finished, so the turn passes on.
                    advanceTurn();
                }
            }
            // Key input applies only while the current unit is on the player side; enemy turns run
            // from the countdown below.
            if (currentUnit.slot < 1) 
            {
                switch (mode) 
                {
                    case 1: {
                        if (canvas.consumeKeyFlag(BattleCanvas.KEY_UP, true) || canvas.consumeKeyFlag(BattleCanvas.KEY_2, true)) 
                        {
                            // Adding the length before the modulo keeps the index non-negative:
                            // from 0 this gives (0 - 1 + 2) % 2 = 1.
                            menuIndex = (menuIndex - 1 + menuItems.length) % menuItems.length;
                        } 
                        else if (canvas.consumeKeyFlag(BattleCanvas.KEY_DOWN, true) || canvas.consumeKeyFlag(BattleCanvas.KEY_8, true)) 
                        {
                            menuIndex = (menuIndex + 1) % menuItems.length;
                        } 
                        else if (canvas.consumeKeyFlag(BattleCanvas.KEY_SOFT_1, true) || canvas.consumeKeyFlag(BattleCanvas.KEY_FIRE, true) || canvas.consumeKeyFlag(BattleCanvas.KEY_5, true)) 
                        {
                            // Row 0 attacks. enterMode(3) preselects a target first, and a unit
                            // with slot 2 also sets guarding so render highlights every living
                            // unit on one side.
                            if (menuIndex == 0) 
                            {
                                enterMode((byte) 3);
                                if (currentUnit.slot == 2) 
                                {
                                    guarding = true;
                                }
                            } 
                            else if (menuIndex == 1) 
                            {
                                // Row 1 defends: the flag stays set until advanceTurn next reaches
                                // this unit, and the turn ends at once.
                                currentUnit.defending = true;
                                advanceTurn();
                            }
                        }
                        break;
                    }
                    case 3: 
                    {
                        
                        if (canvas.consumeKeyFlag(BattleCanvas.KEY_UP, true) || canvas.consumeKeyFlag(BattleCanvas.KEY_2, true) || canvas.consumeKeyFlag(BattleCanvas.KEY_LEFT, true) || canvas.consumeKeyFlag(BattleCanvas.KEY_4, true)) 
                        {
                            // The do-while skips units with hp 0 or less, stepping until it
                            // reaches a living enemy; all four direction keys move the selection.
                            do {
                                menuIndex = (menuIndex - 1 + enemies.length) % enemies.length;
                                currentTarget = enemies[menuIndex];
                            } 
                            while (enemies[menuIndex].hp <= 0);
                        } 
                        else if (canvas.consumeKeyFlag(BattleCanvas.KEY_DOWN, true) || canvas.consumeKeyFlag(BattleCanvas.KEY_8, true) || canvas.consumeKeyFlag(BattleCanvas.KEY_RIGHT, true) || canvas.consumeKeyFlag(BattleCanvas.KEY_6, true)) 
                        {
                            do 
                            {
                                menuIndex = (menuIndex + 1) % enemies.length;
                                currentTarget = enemies[menuIndex];
                            } 
                            while (enemies[menuIndex].hp <= 0);
                        } 
                        else if (canvas.consumeKeyFlag(BattleCanvas.KEY_SOFT_1, true) || canvas.consumeKeyFlag(BattleCanvas.KEY_FIRE, true) || canvas.consumeKeyFlag(BattleCanvas.KEY_5, true)) 
                        {
                            // Confirm starts the attack: the unit's state changes to 1 and the
                            // scene moves to mode 5.
                            currentUnit.setState((byte) 1);
                            enterMode((byte) 5);
                        } 
                        else if (canvas.consumeKeyFlag(BattleCanvas.KEY_SOFT_2, true)) 
                        {
                            // Soft key 2 backs out to the command menu, which enterMode reopens at
                            // row 0.
                            enterMode((byte) 1);
                        }
                        break;
                    }

                }
            } 
            else if (mode == 3 && delayTimer > 0) 
            {
                // Enemy turn: after the 20 frames set in advanceTurn it attacks the target chosen
                // by enterMode, using the same state and mode as a player attack.
                delayTimer--;
                if (delayTimer == 0) 
                {
                    currentUnit.setState((byte) 1);
                    enterMode((byte) 5);
                }
            }
            // Units are updated after input, so a state set by a confirm on this frame is seen by
            // the unit's update in the same frame.
            for (int i = 0; i < playerUnits.length; i++) 
            {
                if (!playerUnits[i].dead) 
                {
                    playerUnits[i].update();
                }
            }
            for (int i = 0; i < enemies.length; i++) 
            {
                if (!enemies[i].dead) 
                {
                    enemies[i].update();
                }
            }
        } 
        else
        {
            if (mode == modeSelectPosition) 
            {
                if (canvas.consumeKeyFlag(BattleCanvas.KEY_UP, true) || canvas.consumeKeyFlag(BattleCanvas.KEY_2, true)) 
                {
                    // Adding 2 modulo 3 moves up one row with wrap: from 0 it gives 2.
                    positionIndex = (positionIndex + 2) % 3;
                } 
                else if (canvas.consumeKeyFlag(BattleCanvas.KEY_DOWN, true) || canvas.consumeKeyFlag(BattleCanvas.KEY_8, true)) 
                {
                    positionIndex = (positionIndex + 1) % 3;
                } 
                else if (canvas.consumeKeyFlag(BattleCanvas.KEY_SOFT_1, true) || canvas.consumeKeyFlag(BattleCanvas.KEY_FIRE, true) || canvas.consumeKeyFlag(BattleCanvas.KEY_5, true)) 
                {
                    // The confirmed row becomes myArmyPosition, which createPlayerUnits uses to
                    // place the unit. This is the only place playerUnits is created, and it
                    // happens before the scene moves to the type menu.
                    if (positionIndex == 0) {
                        myArmyPosition = 0;
                    } else if (positionIndex == 1) {
                        myArmyPosition = 1;
                    } else if (positionIndex == 2) {
                        myArmyPosition = 2;
                    }
                    else 
                    {
                        System.out.println("when get myArmyPostion err:line 338");
                    }
                    //创建玩家
                    createPlayerUnits();
                    enterMode((byte) 101);
                }
            } 
            else 
            {
                if (canvas.consumeKeyFlag(BattleCanvas.KEY_UP, true) || canvas.consumeKeyFlag(BattleCanvas.KEY_2, true)) 
                {
                    tacticIndex = (tacticIndex + 2) % 3;
                } 
                else if (canvas.consumeKeyFlag(BattleCanvas.KEY_DOWN, true) || canvas.consumeKeyFlag(BattleCanvas.KEY_8, true)) 
                {
                    tacticIndex = (tacticIndex + 1) % 3;
                } 
                else if (canvas.consumeKeyFlag(BattleCanvas.KEY_SOFT_1, true) || canvas.consumeKeyFlag(BattleCanvas.KEY_FIRE, true) || canvas.consumeKeyFlag(BattleCanvas.KEY_5, true)) 
                {
                    if (tacticIndex == 0) 
                    {
                        selectedTactic = 0; //普通
                    } 
                    else if (tacticIndex == 1)
                    {
                        selectedTactic = 1; //技能激光
                    } 
                    else if (tacticIndex == 2)
                    {
                        selectedTactic = 2; //技能粒子
                    } 
                    else 
                    {
                        System.out.println("when get myArmyPostion err:line 367");
                    }
                    // Starting the first turn here is what leaves the setup menus; with the turn
                    // order from createEnemy, the enemy moves first.
                    advanceTurn();
                }
                
            }
        }
        return 1;
    }

    /**
     * Builds the single player unit from SaveData entries. Any int modulo 1 is 0, so index is
     * always 0 whatever hud.leader holds: the name comes from nameTable[1] and every stat from
     * entry 0. The position is the unitOffsets pair for myArmyPosition, so position 2 gives (35,
     * 190).
     */
    public void createPlayerUnits() 
    {
        playerUnits = new BattleUnit[1];
        for (int i = 0; i < 1; i++) 
        {
            int index = (i + canvas.hud.leader - 1) % 1;
            playerUnits[i] = new BattleUnit(this, index, GameConfig.nameTable[index + 1],
                SaveData.hp[index], SaveData.maxHp[index],
                SaveData.magic[index], SaveData.luck[index],
                SaveData.attacks[index], SaveData.defenses[index],
                unitOffsets[myArmyPosition * 2], unitOffsets[myArmyPosition * 2 + 1]);
        }
        
    }

    /**
     * Picks a random row for the enemy, records it in enemyPosition, and maps it to y 110, 155 or
     * 190 at x 150. It also fixes the turn order to enemy then player. The enemy is built from
     * canvas.battleEnemyType, with its name and stats looked up at that type minus 3.
     * playerPosition gets its own random row here as well.
     */
    public void createEnemy() 
    {
        int tmpEnemy = Math.abs(canvas.random.nextInt()) % 3;//上中下
        int posY = 110;
        enemyPosition = tmpEnemy;
        if (tmpEnemy == 0) {
            posY = 110;
        } else if (tmpEnemy == 1) {
            posY = 155;
        } else {
            posY = 190;
        }
        playerPosition = Math.abs(canvas.random.nextInt()) % 3;//上中下
        System.out.println("The enemy current position:"+tmpEnemy);
        // Entry 0 holds 3, which advanceTurn maps to enemies[0]; entry 1 holds 0 for
        // playerUnits[0].
        turnOrder = new byte[2];
        turnOrder[1] = 0;
        turnOrder[0] = 3;               

        int count = 1;
        enemies = new BattleUnit[count];

        int unitId = canvas.battleEnemyType;
        System.out.println(" mapData.MAP_ENMEY_DATA[gameData.mapid][nurturanceCanvas.id][4]=" + MapData.encounterTables[SaveData.stage][BattleCanvas.nowBattleNo][4]);
        // Arguments follow the same order as the player call in createPlayerUnits, with the first
        // stat taken from column 4 of the current encounter row.
        enemies[0] = new BattleUnit(this, unitId, MapData.enemyNames[unitId - 3],
        MapData.encounterTables[SaveData.stage][BattleCanvas.nowBattleNo][4],                        
        MapData.enemyStats[unitId - 3][0], MapData.enemyStats[unitId - 3][1],
        MapData.enemyStats[unitId - 3][1], MapData.enemyStats[unitId - 3][2], MapData.enemyStats[unitId - 3][3],
        150, posY);
    }

    /**
     * All loads share one try block, so if one image fails the rest are skipped and keep their
     * earlier value, and the error is only printed. spriteCache is created with five empty slots.
     */
    public void loadImages() 
    {
        try 
        {
            backgroundImage = Image.createImage("/res/battlebg1.png");
            buttonImage = Image.createImage("/res/button.png"); 
            swordFlashImage = Image.createImage("/res/sword_flash.png");
            shadowImage = Image.createImage("/res/shadow.png");
            spriteCache = new Image[5];
            beamImage = Image.createImage("/res/jiguang.png");
            particleImage = Image.createImage("/res/lizi.png");

        }
        catch (Exception exception) 
        {
            exception.printStackTrace();
        }
    }

    /**
     * Draws one frame into canvas.backGraphics: either the setup menus, or the battlefield and HUD
     * plus the overlay for the current mode. It also changes state while drawing: it steps
     * flashFrame and the end-screen delayTimer, and clears BattleUnit.skipRequested.
     */
    public void render() 
    {
        
        if (mode == modeSelectPosition || mode == modeSelectTactic) 
        {

            // menuIndex is 0 in both setup modes, so the frame sits at (24, 71) and the three
            // labels at y 79, 97 and 115; anchor 17 is TOP|HCENTER.
            if (mode == modeSelectPosition) //mode == 100 攻击位置选择
            {
                //背景框   
                canvas.drawFilledFrame(canvas.backGraphics, menuX + menuIndex * xOffset - 44, menuY + menuIndex * yStep - 18 - 5, 123, 73, GameConfig.tintColors[1]);
                for (int i = 0; i < positionLabels.length; i++) 
                {
                    if (i == positionIndex) {
                        canvas.backGraphics.setColor(0, 0, 255);
                    } else {
                        canvas.backGraphics.setColor(255, 0, 0);
                    }
                    canvas.backGraphics.drawString(positionLabels[i], textBaseline, menuY + menuIndex * yStep - 18 + 18 * i + 3, 17);
                }

            }
            else //mode == 101 攻击方式选择
            {
                //背景框
                canvas.drawFilledFrame(canvas.backGraphics, menuX + menuIndex * xOffset - 44, menuY + menuIndex * yStep - 18 - 5, 123, 73, GameConfig.tintColors[1]);
                // Type labels are centered on the screen, while position labels use the fixed x of
                // textBaseline.
                for (int i = 0; i < tacticLabels.length; i++) 
                {//选择的颜色标记
                    if (i == tacticIndex) {
                        canvas.backGraphics.setColor(0, 0, 255);
                    } else {
                        canvas.backGraphics.setColor(255, 0, 0);
                    }
                    canvas.backGraphics.drawString(tacticLabels[i], (GameConfig.screenWidth >> 1), menuY + menuIndex * yStep - 18 + 18 * i + 3, 17);
                }
            }
        }
        else
        {
            // The defeat screen skips the battlefield, since its overlay paints the whole screen.
            if (mode != modeDefeat) {
                drawBackground();
                BattleUnit[] ee = new BattleUnit[playerUnits.length + enemies.length];
                for (int i = 0; i < playerUnits.length; i++) 
                {
                    ee[i] = playerUnits[i];
                }
                for (int i = 0; i < enemies.length; i++) 
                {
                    ee[playerUnits.length + i] = enemies[i];
                }
                // 按纵坐标排序后绘制
                for (int i = 0; i < ee.length - 1; i++) 
                {
                    // Units lower on screen are drawn last, so they end up on top of higher ones.
                    for (int j = i + 1; j < ee.length; j++) 
                    {
                        if (ee[j].posY < ee[i].posY) 
                        {
                            BattleUnit temp = ee[i];
                            ee[i] = ee[j];
                            ee[j] = temp;
                        }
                    }
                }
                for (int i = 0; i < ee.length; i++) 
                {
                    ee[i].draw();
                }
                if (flashFrame > 0) 
                {
                    // Frames are 37 px wide columns: frames 1–6 read x 0, 7–12 read x 37 and 13–18
                    // read x 74, after which the counter returns to 0.
                    GfxUtil.drawImageClipped(canvas.backGraphics, swordFlashImage, (flashFrame - 1) / 6 * 37, 0, flashX, flashY, 37, 25);
                    flashFrame = (byte) (flashFrame + 1);
                    if (flashFrame == 19) {
                        flashFrame = 0;
                    }
                }
                drawHud();
            }
            switch (mode) 
            {
                case modeMenu: 
                {
                    // Opening the menu cancels any pending dodge notice, so that notice is not
                    // drawn at the end while the menu is shown.
                    if (mode == 1) 
                    {
                        BattleUnit.skipRequested = false;
                    }
                    currentUnit.drawShadow();

                    // Unselected items are drawn first, from the last row up, and the selected
                    // item last so its frame lies on top. Row 0 sits at (24, 76) and row 1 at (34,
                    // 96), each 88 by 36.
                    for (int i = menuItems.length - 1; i >= 0; i--) 
                    {
                        if (i != menuIndex) 
                        {
                            canvas.drawFilledFrame(canvas.backGraphics, menuX + i * xOffset - 44, menuY + i * yStep - 18, 88, 36, GameConfig.tintColors[0]);
                            canvas.backGraphics.setColor(16777215);
                            canvas.backGraphics.drawString(menuItems[i], menuX + i * xOffset, menuY + i * yStep - GameConfig.fontHeight / 2, 17);
                        }
                    }
                    canvas.drawFilledFrame(canvas.backGraphics, menuX + menuIndex * xOffset - 44, menuY + menuIndex * yStep - 18, 88, 36, GameConfig.tintColors[1]);
                    canvas.backGraphics.setColor(15494416);
                    canvas.backGraphics.drawString(menuItems[menuIndex], menuX + menuIndex * xOffset, menuY + menuIndex * yStep - GameConfig.fontHeight / 2, 17);
                    // The hand cursor sits left of the selected frame and shifts by 2 px every 3
                    // ticks, from tickCount / 3 % 2 * 2.
                    canvas.backGraphics.drawImage(canvas.handImage, menuX + menuIndex * xOffset - 44 - canvas.handImage.getWidth() - (int) (canvas.tickCount / 3L) % 2 * 2, 
                    menuY + menuIndex * yStep - canvas.handImage.getHeight() / 2, 20);
                    break;
                }

                case modeTarget: 
                {
                    // With guarding set, every living unit on one side is shadowed, the side
                    // chosen by playerTurn; otherwise only the current target is.
                    if (guarding) 
                    {
                        if (playerTurn) 
                        {
                            for (int j = 0; j < playerUnits.length; j++) 
                            {
                                if (playerUnits[j].hp > 0) 
                                {
                                    playerUnits[j].drawShadow();
                                }
                            }
                        } 
                        else 
                        {
                            for (int j = 0; j < enemies.length; j++) 
                            {
                                if (enemies[j].hp > 0) 
                                {
                                    enemies[j].drawShadow();
                                }
                            }
                        }
                    } 
                    else 
                    {
                        currentTarget.drawShadow();
                    }
                    break;
                }
                case modeBattleEnd: 
                {
                    // The box is screenWidth - 20 wide and tall enough for every log line plus the
                    // two moveSpeeds margins. Its top sits a quarter of the spare height down the
                    // screen.
                    int width = GameConfig.screenWidth - 20;
                    int height = GameConfig.moveSpeeds[0] + GameConfig.moveSpeeds[1] + battleLog.size() * (GameConfig.fontHeight + 4);
                    int y = (GameConfig.screenHeight - height) >> 2;
                    canvas.drawFilledFrame(canvas.backGraphics, (GameConfig.screenWidth - width) >> 1, y, width, height, GameConfig.tintColors[0]);
                    // One more line appears every 6 frames, so delayTimer 13 shows 2 lines. The
                    // cap holds it at size * 6, the value update tests before it accepts the final
                    // confirm.
                    delayTimer++;
                    if (delayTimer > battleLog.size() * 6) 
                    {
                        delayTimer = battleLog.size() * 6;
                    }
                    canvas.backGraphics.setColor(16777215);
                    for (int i = 0; i < delayTimer / 6; i++) 
                    {
                        canvas.backGraphics.drawString((String) battleLog.elementAt(i), GameConfig.screenWidth >> 1, y + GameConfig.moveSpeeds[0] + 2 + i * (GameConfig.fontHeight + 4), 17);
                    }
                    break;
                }
                case modeDefeat: 
                {
                    canvas.backGraphics.setColor(0);
                    canvas.backGraphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    canvas.backGraphics.setColor(16777215);
                    canvas.backGraphics.drawString("游 戏 失 败", GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 17);
                    break;
                }
            }
        }
        // The dodge notice is drawn for a single frame and cleared right after.
        if (BattleUnit.skipRequested) 
        {
            canvas.drawFrame(canvas.backGraphics, 28, 85, 120, 50);
            canvas.backGraphics.setColor(16777215);
            canvas.backGraphics.drawString("成功躲避敌人的攻击", 88, 100, 17);
            BattleUnit.skipRequested = false;
        }
    }


    /**
     * Clears the screen to black, then lays the background image against the bottom edge.
     */
    public void drawBackground() 
    {
        canvas.backGraphics.setColor(0);
        canvas.backGraphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        // Anchor 36 is BOTTOM|LEFT, so the image's bottom edge sits at GameConfig.screenHeight.
        canvas.backGraphics.drawImage(backgroundImage, 0, GameConfig.screenHeight, 36);
    }

    /**
     * Fills the strip above the background image, whose height is screenHeight minus the image
     * height. It then prints the current unit's name, attack, hp over maxHp and defense in two
     * rows at y 6 and 34.
     */
    public void drawHud() 
    {
        canvas.drawFilledFrame(canvas.backGraphics, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight - backgroundImage.getHeight(), GameConfig.tintColors[0]);
        canvas.backGraphics.setColor(16777215);
        // A slot below 3 shows the selected character's name. Other slots show the unit's own
        // name. The 防御 entry shows defense.
        if (currentUnit.slot < 3) 
        {
            canvas.backGraphics.drawString(CharacterSelect.names[CharacterSelect.selectedIndex], 10, 6, 20);
        } 
        else 
        {
            canvas.backGraphics.drawString(currentUnit.name, 10, 6, 20);
        }
        canvas.backGraphics.drawString("攻击 " + currentUnit.attack, 90, 6, 20);
        canvas.backGraphics.drawString("生命 " + currentUnit.hp + "/" + currentUnit.maxHp, 10, 34, 20);
        canvas.backGraphics.drawString("防御 " + currentUnit.defense, 90, 34, 20);
    }

    public void setActive(boolean active) 
    {
    }

    /**
     * Per-frame entry point. It keeps track 7 playing while sound is on and the battle is still
     * running, then renders, then updates unless a screen transition is in progress. Because
     * render runs first, each frame shows the state from before this tick's input.
     */
    public byte tick() 
    {
        if (canvas.hud.soundOn)
        {
            if (mode != modeDefeat && mode != modeBattleEnd)
            {
                // The track is started again only once it has stopped, so it is not restarted
                // every frame.
                if (!canvas.soundManager.isPlaying((byte) 7)) 
                {
                    canvas.soundManager.playTrack((byte) 7);
                }
            }
        }
        render();
        if (canvas.transitionPhase > 0) 
        {
            return 1;
        }
        return update();
    }
}

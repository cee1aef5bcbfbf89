/*
 * Runs a three-character selection screen. Each update call draws the background, the selected
 * character's portrait, name and stats, and one line of its description, then reads keys unless a
 * transition is running. Up/left keys and down/right keys cycle selectedIndex, fire or 5 opens a
 * name-entry box, and the first soft key commits the choice through screen.hud, which applies the
 * stats for selectedIndex and saves. selectedIndex is static, so SaveData reads the same choice.
 */
package rpg.game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public class CharacterSelect implements MenuHandler {

	/**
	 * Stays within 0..2 on every move, and being static it outlives any one instance of this
	 * screen.
	 */
	public static int selectedIndex = 0;

	BattleCanvas screen;

	// 角色头像图片数组
	Image[] portraits;

	// 背景图片
	Image background;

	// 角色名称与属性
	public static String[] names = { "科尔", "蕾丽亚", "鲁迪" };
	/**
	 * Counts update calls down to the next description line, at 40 calls per line.
	 */
	private int pageTimer = 40;
	/**
	 * These three tables are only drawn; the stats stored on confirm are set by
	 * applyCharacterStats with matching numbers.
	 */
	public static int[] hpValues = { 50, 99, 34 };
	public static int[] attackValues = { 60, 77, 40 };
	public static int[] defenseValues = { 88, 33, 77 };
	/**
	 * Each description has five lines, and update wraps textIndex on keerText.length, so all three
	 * arrays must keep the same length.
	 */
	String[] keerText;
	String[] aliciaText;
	String[] ludiText;

	NameBox panel;

	byte mode;
	byte state;
	// 文本位置Y坐标
	int textY = 150;
	// 文本颜色
	int textColor = 0xFFFFFF;  // 白色
	// 高亮颜色
	int highlightColor = 0xFFFF77;  // 黄色

	/**
	 * Builds the description pages, loads the portraits and background and sets the soft key
	 * label; a failed background load is swallowed and leaves background null.
	 */
	public CharacterSelect(BattleCanvas paramScreen) {
		// 科尔介绍
		keerText = new String[]{
				"科尔，男。各方面能力非",
				"常的出众，为人大大咧咧",
				"，很豪爽，但有时略意气",
				"用事，偶尔会犯粗心的毛", "病。"};
		// 蕾丽亚介绍
		aliciaText = new String[]{
				"蕾丽亚，女。能力不逊于",
				"科尔，以科尔为目标不断",
				"努力着，但表面上却常和",
				"科尔拌嘴，还不时向科尔", "撒骄。"};

		// 鲁迪介绍
		ludiText = new String[]{
				"鲁迪，女。能力平平，是",
				"科尔和蕾丽亚的好友，常",
				"和他们一同行动，性格内",
				"向，但面对科尔时略显活", "泼。"};

		this.screen = paramScreen;

		// 加载人物头像图片
		loadPortraits();

		// 设置软键标签
		paramScreen.setSoftKeyLabels("确定", "");

		// 加载背景图片
		try {
			background = Image.createImage("/res/inputinfo.png");
		} catch (Exception localException) {
		}
	}

	/**
	 * Releases both image references; loadPortraits restores only the portraits, not the
	 * background.
	 */
	public void onEnter() {
		// 清理资源
		background = null;
		System.gc();
		portraits = null;
	}


	/**
	 * Line of the current description being shown; reset to 0 whenever the selection changes.
	 */
	private int textIndex = 0;
	/**
	 * 处理用户输入
	 */
	private byte handleInput() {
		// 提示显示中：按键关闭提示
		if (screen.promptPending) {
			// While a prompt is pending only soft 1, fire or 5 dismiss it and no other key is
			// read; 1 is returned either way so the screen stays.
			if (screen.consumeKeyFlag(BattleCanvas.KEY_SOFT_1, true)
					|| screen.consumeKeyFlag(BattleCanvas.KEY_FIRE, true)
					|| screen.consumeKeyFlag(BattleCanvas.KEY_5, true)) {
				screen.promptPending = false;
			}
			return 1;
		}

		// 切换到上一个角色
		if (screen.consumeKeyFlag(BattleCanvas.KEY_UP, true)
				|| screen.consumeKeyFlag(BattleCanvas.KEY_2, true)
				|| screen.consumeKeyFlag(BattleCanvas.KEY_LEFT, true)
				|| screen.consumeKeyFlag(BattleCanvas.KEY_4, true)) {
			// Adding 3 before subtracting keeps the operand non-negative: from 0, (0 + 2) % 3
			// gives 2, wrapping to the last character.
			selectedIndex = (selectedIndex + 3 - 1) % 3;
			textIndex = 0;
		}

		// 切换到下一个角色
		if (screen.consumeKeyFlag(BattleCanvas.KEY_DOWN, true)
				|| screen.consumeKeyFlag(BattleCanvas.KEY_8, true)
				|| screen.consumeKeyFlag(BattleCanvas.KEY_RIGHT, true)
				|| screen.consumeKeyFlag(BattleCanvas.KEY_6, true)) {
			// From 2, (2 + 1) % 3 wraps back to 0.
			selectedIndex = (selectedIndex + 1) % 3;
			textIndex = 0;
		}

		// 输入名字：打开名字输入框，确认或取消后回到本画面
		if (screen.consumeKeyFlag(BattleCanvas.KEY_FIRE, true) || screen.consumeKeyFlag(BattleCanvas.KEY_5, true)) {
			// The box is built once and reused on later presses.
			if (panel == null) {
				panel = new NameBox(screen, "请输入名字");
			}
			Display.getDisplay(screen.midlet).setCurrent(panel);
		}

		// 确定选择
		if (screen.consumeKeyFlag(BattleCanvas.KEY_SOFT_1, true)) {
			screen.setSoftKeyLabels("", "");
			// Set before save so the flag and the new stats are stored.
			screen.hud.hasParty = true;
			// 应用新角色的属性值
			screen.hud.applyCharacterStats();
			screen.hud.save();
			screen.dialogStart = 2;
			screen.dialogMode = 5;
			// 3 tells the caller the selection is committed, while 1 keeps this screen running.
			return 3;
		}

		return 1;
	}

	public void loadPortraits() {
		// An exception stops the loop, leaving the remaining entries null.
		try {
			portraits = new Image[3];
			for (int i = 0; i < portraits.length; ++i) {
				// Paths run from /res/char1.png to /res/char3.png, matching selectedIndex 0 to 2.
				String temp = "/res/char" + (i + 1) + ".png";
				System.out.println("temp=" + temp);
				portraits[i] = Image.createImage(temp);
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

	@Override
	public void setActive(boolean value) {

	}

	public byte update() {
		// 定时切换介绍文字
		if (--pageTimer == 0) {
			pageTimer = 40;
			if (++textIndex == keerText.length) {
				textIndex = 0;
			}
		}

		this.screen.backGraphics.drawImage(background, 0, 0, 20);
		this.screen.backGraphics.setColor(255, 255, 255);
		this.screen.backGraphics.drawString("请选择人物：", 10, 10, 20);

		int startY = 40;
		this.screen.backGraphics.drawString("人物资料", 10, startY, 20);
		for (int i = 0; i < portraits.length; ++i) {
			if (i ==selectedIndex) {
				// Anchor 10 is RIGHT|VCENTER, so the portrait's right edge sits at x 170.
				this.screen.backGraphics.drawImage(portraits[i], 170, 38, 10);
			}
		}
		int yRows = 2;
		int textLineHeight = GameConfig.fontHeight;
		startY += yRows * textLineHeight + 8;
		int nameFrameY = startY;
		this.screen.backGraphics.setColor(255, 255, 255);
		for (int i = 0; i < portraits.length; ++i) {
			if (i ==selectedIndex) {
				this.screen.backGraphics.drawString("姓名：" + names[selectedIndex], 10, 77, 20);
				// Anchor 24 is TOP|RIGHT, right-aligning values at x 170, while anchor 20,
				// TOP|LEFT, places the left column at x 10.
				this.screen.backGraphics.drawString("生命值：" + hpValues[selectedIndex], 170, 77, 24);
				startY += yRows * textLineHeight + 4;

				this.screen.backGraphics.drawString("攻击力：" + attackValues[selectedIndex], 10, 114, 20);
				this.screen.backGraphics.drawString("防御力：" + defenseValues[selectedIndex], 170, 114, 24);
			}

		}

		int textEndY3 = this.textY;
		this.screen.backGraphics.setColor(255, 255, 0);

		if (selectedIndex == 0) {
			// Anchor 17 is HCENTER|TOP, and x is half of GameConfig.screenWidth.
			this.screen.backGraphics.drawString(keerText[textIndex], GameConfig.screenWidth >> 1, textEndY3, 17);
		} else if (selectedIndex == 1) {
			this.screen.backGraphics.drawString(aliciaText[textIndex], GameConfig.screenWidth >> 1, textEndY3, 17);
		} else {
			this.screen.backGraphics.drawString(ludiText[textIndex], GameConfig.screenWidth >> 1, textEndY3, 17);
		}

		// During a transition the frame is still drawn but no key flags are consumed here.
		if (screen.transitionPhase != 0) {
			return (byte) 1;
		}

		// 处理输入
		return handleInput();
	}
}

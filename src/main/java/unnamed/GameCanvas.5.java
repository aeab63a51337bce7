package unnamed;

import com.zalsavel.client.DoMidlet;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏画布类 - 渲染、输入、游戏主循环
 */
public class GameCanvas extends Canvas implements GameListener, Runnable {

	// ======== 常量与静态变量 ========
	public static String gainPrefix = "获得：\n";
	public static String lossPrefix = "失去：\n";
	public static String silverLabel = "银两";
	public static String skillLearnPrefix = "习得技能：\n";
	public static String leaveTeamText = "离开队伍";
	public static String musicLabel = "音乐";
	public static String noLabel = "否";
	public static String emptyText = "空";
	public static String[] equipOptions = { "装备", "取消" };
	public static String[] questChoices = { "接受任务", "拒绝任务" };
	public static String[] itemUseLabels = { "使用物品", "取消" };

	// 输入状态
	public static byte currentAction;
	public static byte defaultMode;
	public static Animation currentScene;
	public int menuX;
	public int animLimit;
	public int animIndex;
	BattlePanel battlePanel;
	private Image backImage2;
	boolean confirmPressed = false;
	int dialogResult;
	private ScriptRunner scriptRunner;
	private String hintText2;
	private String currentScript;
	private byte savedState;
	public static GameMap gameMap;
	static int cameraX;
	public Player player;
	public static PlayerStats playerStats;
	public boolean autoMove = true;
	public static Vector drawables = new Vector<>();
	public static byte difficulty;
	int fps;
	int originY;
	Monster cursorTarget;
	int selectedIndex;
	boolean selectionChanged;
	int menuIndex;
	int pulseTimer;
	int spawnTimer;
	int elapsedFrames;
	int retryCount;
	int cursorRow;
	int cursorCol;
	int blinkInterval;
	byte defaultState;
	Menu activeMenu;
	boolean autoBattle2;
	private int lastTileX;
	private int lastTileY;
	public static boolean buyRequired = true;
	public static Vector activeQuests = new Vector<>();
	Item currentTask;
	BattlePanel confirmDialog;
	Menu confirmMenu;
	BattlePanel choiceDialog;
	Menu choiceList;
	boolean choiceResult;
	int frameIndex2;
	public boolean[] slotUsable = new boolean[3];
	public String[] slotNames = new String[3];
	public String[] slotLevels = new String[3];
	int dialogX;
	int camX;
	BattlePanel hudPanel;
	boolean hiddenFlag;

	/**
	 * These weights go with the four probes on each side, nearest first, so nearer cells count for
	 * more.
	 */
	private static final int[] directionBits = { 8, 4, 2, 1 };
	/**
	 * Each row is indexed by unit.direction, which must be 0..3. Entries 0-3 probe one side of the
	 * unit at distance 1 and 2, and entries 4-7 probe the opposite side. Each side alternates
	 * between the unit's own line and the neighbouring line.
	 */
	public static final int[][] dirOffsetX = {
			{ -1, -1, -2, -2, 1, 1, 2, 2 }, { -1, -1, -2, -2, 1, 1, 2, 2 },
			{ 0, -1, 0, -1, 0, -1, 0, -1 }, { 0, 1, 0, 1, 0, 1, 0, 1 } };
	public static final int[][] dirOffsetY = {
			{ 0, -1, 0, -1, 0, -1, 0, -1 }, { 0, 1, 0, 1, 0, 1, 0, 1 },
			{ -1, -1, -2, -2, 1, 1, 2, 2 }, { -1, -1, -2, -2, 1, 1, 2, 2 } };
	BattleScreen battleController;
	public static BattleManager audio;

	public int extraValue;
	int animTimer;
	Menu currentMenu;
	private Image logoImage;
	private Image buttonImage;
	Image overlayImage1 = null;
	Image frameImage = null;
	Image backgroundImage = null;
	Image[] images;
	public static int frameIndex = 0;
	int[] frameX = { 35, 88, 140 };
	int[] dirDeltas = { 18, 15, -2, 0 };


	/**
	 * The panel is centred on a 240x320 screen with 20 px of margin left and right and 10 px above
	 * and below the menu. For a 100x60 menu, (240 - 100) >> 1 = 70 and (320 - 60) >> 1 = 130, so
	 * the panel goes at (50,120) with size 140x80 and the menu at (70,130).
	 */
	public void paintConfirm(Graphics g) {
		renderFrame(g);
		GameEngine.drawShade(g);
		int width = this.currentMenu.getWidth();
		int height = this.currentMenu.getHeight();
		drawPanel(g, (240 - width >> 1) - 20, (320 - height >> 1) - 10, width + 40,
				height + 20, true);
		drawGauge(g, this.currentMenu, (240 - this.currentMenu.getWidth())
				/ 2, (320 - this.currentMenu.getHeight()) / 2, (byte) 0);
	}

	void clearImages() {
		this.images = null;
		this.overlayImage1 = null;
		this.frameImage = null;
		this.backgroundImage = null;
	}

	void loadImages() {
		this.logoImage = Draw.loadImage("/logo/last.png");
		this.buttonImage = Draw.loadImage("/logo/logo13.png");
		this.backgroundImage = Draw.loadImage("/logo/bg.png");
		// drawLogoBackground indexes images 0..5 by the formation values. clearImages drops these
		// references.
		this.images = new Image[6];
		for (int i = 0; i < 6; i++)
			this.images[i] = Draw.loadImage("/logo/logo" + i + ".png");
		this.overlayImage1 = Draw.loadImage("/logo/logo6.png");
		this.frameImage = Draw.loadImage("/logo/logo7.png");
	}

	public void drawLogoBackground(Graphics g, int width,
			int height) {
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		// The background is 176x208 and is centred. All slot positions are relative to its
		// top-left corner.
		g.drawImage(this.backgroundImage, width - 176 >> 1,
				height - 208 >> 1, 0);
		for (int slot = 0; slot < 3; slot++)
			if (battleFormations[frameIndex][slot * 2] != -1) {
				int x = this.frameX[slot];
				if (battleFormations[frameIndex][slot * 2] == 3)
					x = this.frameX[0];
				else if (battleFormations[frameIndex][slot * 2] == 4)
					x = this.frameX[2];
				// For image 5 the second value picks which image to draw instead of acting as a y
				// offset. A value that matches none of dirDeltas[0..2] draws nothing.
				if (battleFormations[frameIndex][slot * 2] == 5) {
					int[] offsets = { 0, -1, -1 };
					if (battleFormations[frameIndex][slot * 2 + 1] == this.dirDeltas[0])
						g.drawImage(this.overlayImage1, (width - 176 >> 1)
								+ x + offsets[slot], (height - 208 >> 1) + 73, 17);
					else if (battleFormations[frameIndex][slot * 2 + 1] == this.dirDeltas[1])
						g.drawImage(
								this.images[battleFormations[frameIndex][slot * 2]],
								(width - 176 >> 1) + x, (height - 208 >> 1) + 100, 3);
					else if (battleFormations[frameIndex][slot * 2 + 1] == this.dirDeltas[2])
						g.drawImage(this.frameImage, (width - 176 >> 1)
								+ x + offsets[slot], (height - 208 >> 1) + 72, 17);
				} else {
					// Here the second value is a y offset added to 100.
					g.drawImage(this.images[battleFormations[frameIndex][slot * 2]],
							(width - 176 >> 1) + x, (height - 208 >> 1)
							+ battleFormations[frameIndex][slot * 2 + 1] + 100, 3);
				}
			}
	}

	public void tick() {
		// The hidden check comes before isReady, so updateHidden still runs while the engine is
		// not ready.
		if (hiddenFlag) {
			GameEngine.updateHidden();
			return;
		}
		if (!GameEngine.isReady())
			return;
		commitPendingMessage();
		switch (currentAction) {
			case 1: {
				boolean needReload = false;
				if (confirmPressed) {
					if (GameEngine.isKeyPressed(9, true)) {
						needReload = true;
						// Key 9 sets frameIndex2 to 60 only when it is 0 and leaves any other
						// value as it is. Key 10 always resets it to 0.
						if (frameIndex2 == 0) frameIndex2 = 60;
					} else if (GameEngine.isKeyPressed(10, true)) {
						needReload = true;
						frameIndex2 = 0;
					}
					if (needReload) {
						loadImages();
						saveRecord();
						currentAction = 0;
					}
				}
				break;
			}
			case 2:
				// The selection wraps at both ends of menuItems.
				if (isKeyFire()) {
					selectedIndex--;
					if (selectedIndex < 0)
						selectedIndex = menuItems.length - 1;
					selectionChanged = true;
					menuIndex = 0;
				} else if (isKeyUp()) {
					selectedIndex++;
					if (selectedIndex >= menuItems.length)
						selectedIndex = 0;
					selectionChanged = true;
					menuIndex = 0;
				}
				if (isKeyLeft() || GameEngine.isKeyPressed(9, true)) {
					switch (selectedIndex) {
						case 0:
							startGame(-1);
							break;
						case 1:
							String[] labels = new String[3];
							for (int i = 0; i < 3; i++)
								if (this.slotUsable[i])
									labels[i] = this.slotNames[i] + " (" + this.slotLevels[i] + ")";
								else
									labels[i] = emptyText;
							int rowHeight = GameEngine.font.getHeight() + 5;
							this.activeMenu = new Menu(labels, 190, rowHeight, 3,
									GameEngine.font);
							currentAction = 14;
							break;
						case 2:
							DoMidlet.openUrl("http://portal.example/go/more");
							exitGame();
							break;
						case 3:
							currentAction = 15;
							break;
						case 4:
							this.hudPanel = new BattlePanel(
									"《游戏介绍》\n一对前世侠侣，为世间除恶扬善，消灭血魔，不想被同门出卖双双毙命，受高人所救再次转世重生，却双双失意，经过事事纠葛，今生相遇，一起探春城，闯天都，斗法王，在今世的感情中两人最终又走到一起，肩负前世未完的使命，除恶扬善，成就一段可歌可泣的感人故事。\n《游戏说明》\n本游戏采用传统RPG战斗形式，通过主角一步步的探索，最终与心爱的人结合，消灭魔王，拯救世界。\n《游戏帮助》\n移动：方向键及2,4,6,8键\nNPC对话：确认键及5键\n菜单，确定：左软键\n返回，进入随身商店：右软键\n召唤神马：1键\n查看任务：7键\n关闭特殊提示：0键",
									220, GameEngine.font, null, (byte) 1);
							this.hudPanel.setArea(280, GameEngine.font.getHeight(), 2);
							currentAction = 16;
							break;
						case 5:
							this.hudPanel = new BattlePanel(
									"《游戏关于》\n\n游戏名称：梦幻奇缘\n游戏版本：V1.0.0\n\n内容提供商：\nSample Works\n示例软件公司\n示例发行商代理发行\n客服电话：4000000000\n客服邮箱：support@publisher.example",
									220, GameEngine.font, null, (byte) 1);
							this.hudPanel.setArea(280, GameEngine.font.getHeight(), 2);
							currentAction = 17;
							break;
						case 6:
							currentAction = 19;
							this.dialogResult = 99;
							break;
						default:
							break;
					}
				}
				break;
			case 5:
				if (GameEngine.isKeyPressed(9, true)) {
					audio.show();
					// defaultMode records the state to go back to after state 8.
					defaultMode = currentAction;
					currentAction = 8;
				} else if (GameEngine.isKeyPressed(10, true) && buyRequired)
					showMenu();
				if (GameEngine.isKeyPressed(9, true)) {
				}
				handlePlayerInput();
				break;
			case 7:
				dismissDialog();
				break;
			case 8:
				audio.update();
				break;
			case 9:
				processEvent();
				break;
			case 10:
				endIntro();
				break;
			case 12:
				handleConfirmMenu();
				break;
			case 13:
				handleSaveMenu();
				break;
			case 14:
				if (GameEngine.isKeyPressed(10, true)) {
					// Key 10 clears activeMenu before the check below, so the same tick does not
					// also load a slot.
					this.activeMenu = null;
					currentAction = 2;
				}
				if (this.activeMenu != null) {
					this.activeMenu.update();
					// Only a slot marked usable can be loaded. Empty slots show emptyText and
					// ignore the confirm keys.
					if ((isKeyLeft() || GameEngine.isKeyPressed(9, true))
							&& this.slotUsable[this.activeMenu.getSelectedIndex()])
						startGame(this.activeMenu.getSelectedIndex());
				}
				break;
			case 15:
				if (!GameEngine.isKeyPressed(10, true) && !isKeyLeft()) {
					adjustVolume();
					break;
				}
				currentAction = 2;
				break;
			case 16:
			case 17:
				if (GameEngine.isKeyPressed(10, true)) {
					this.hudPanel = null;
					currentAction = 2;
				}
				break;
			case 19:
				if ((this.dialogResult == 99) || (this.dialogResult == 98)) {
					if (GameEngine.isKeyPressed(10, true)) {
						// Resetting to 0 switches later ticks to the branch below, where key 10
						// exits the game.
						this.dialogResult = 0;
					} else if (GameEngine.isKeyPressed(9, true)) {
						if (this.dialogResult == 99)
							loadGameImages();
						if (this.dialogResult == 98) {
							currentAction = 5;
							playEffectNow((byte) 5);
						}
					}
				} else {
					if (GameEngine.isKeyPressed(10, true))
						exitGame();
					else if (GameEngine.isKeyPressed(9, true)) {
						DoMidlet.openUrl("http://portal.example/go/more");
						exitGame();
					}
				}
				break;
			case 20:
				this.battleController.update();
				break;
			case 22:
				updateNotice();
				break;
			case 30:
				if (GameEngine.isKeyPressed(10, true))
					currentAction = 5;
				if (this.currentMenu != null)
					this.currentMenu.update();
				if ((isKeyLeft() || GameEngine.isKeyPressed(9, true))
						&& (this.currentMenu.getSelectedIndex() == 0)) {
					audio.showPage(15, true);
					defaultMode = currentAction;
					currentAction = 8;
				}
				break;
			case 32: {
				if (this.choiceList != null)
					this.choiceList.update();
				int choice = -1;
				if (!isKeyLeft() && !GameEngine.isKeyPressed(9, true))
					break;
				this.choiceList.getSelectedIndex();
				this.choiceDialog = null;
				this.choiceList = null;
				break;
			}
			case 33:
				updateMapTransition();
				break;
			case 37:
				if (!isKeyLeft() && !GameEngine.isKeyPressed(9, true))
					break;
				currentScene = null;
				this.menuX = 0;
				this.animLimit = 0;
				this.animIndex = 0;
				this.battlePanel = null;
				// savedState is taken before currentAction is restored to defaultState, and the
				// script resumes only after that.
				this.savedState = currentAction;
				currentAction = this.defaultState;
				resumeScript();
				break;
			default:
				break;
		}
	}

	public void handleSaveMenu() {
		if (this.choiceList != null)
			this.choiceList.update();
		boolean done = false;
		if (isKeyLeft() || GameEngine.isKeyPressed(9, true)) {
			// The script reads the choice from "lastchoice". The index is the row that was
			// selected, and -1 means cancelled. Cancelling is allowed only when choiceResult is
			// set.
			ScriptRunner.setVar("lastchoice", this.choiceList.getSelectedIndex());
			done = true;
		} else if ((this.choiceResult) && (GameEngine.isKeyPressed(10, true))) {
			ScriptRunner.setVar("lastchoice", -1);
			done = true;
		}
		if (done) {
			this.choiceDialog = null;
			this.choiceList = null;
			this.savedState = currentAction;
			currentAction = 5;
			// This runs last, after currentAction is 5, so any state change made while resuming is
			// kept.
			resumeScript();
		}
	}

	public void handleConfirmMenu() {
		if (this.confirmMenu != null)
			this.confirmMenu.update();
		if (isKeyLeft() || GameEngine.isKeyPressed(9, true)) {
			// Index 0 is the accept entry. This menu has no cancel key, so only the confirm keys
			// close it.
			if (this.confirmMenu.getSelectedIndex() == 0)
				acceptTask(this.currentTask);
			this.confirmDialog = null;
			this.confirmMenu = null;
			this.currentTask = null;
			this.savedState = currentAction;
			currentAction = 5;
			resumeScript();
		}
	}

	public Monster findSelectableUnit() {
		// Returns the first active kind-1 sprite the player faces, in drawables order. Sprites of
		// kind 1 are always cast to Monster.
		for (int i = 0; i < drawables.size(); i++) {
			Sprite sprite = (Sprite) drawables.elementAt(i);
			if (sprite.kind == 1) {
				Monster monster = (Monster) sprite;
				if ((!monster.inactive) && (this.player.isFacing(monster)))
					return monster;
			}
		}
		return null;
	}

	public void handlePlayerInput() {
		if (this.player.state != 0)
			return;
		boolean moved = false;
		if (isKeyFire()) {
			this.player.setDirection((byte) 0);
			moved = true;
		} else if (isKeyUp()) {
			this.player.setDirection((byte) 1);
			moved = true;
		} else if (isKeyDown()) {
			this.player.setDirection((byte) 2);
			moved = true;
		} else if (isKeyRight()) {
			moved = true;
			this.player.setDirection((byte) 3);
		}
		if (moved) {
			this.player.setAction((byte) 1);
			if ((!this.player.flying) && (!this.player.frozen))
				this.player.setWalking(true);
		}
		if (isKeyLeft()) {
			if (this.player.moveMode == 0) {
				Monster target = findSelectableUnit();
				if ((target != null)
						&& ((target.state == 0) || (target.state == 2))) {
					this.player.turnToward(target);
					if (target.script != null) {
						target.turnTowardPlayer(this.player);
						setScriptPath(target.script);
					}
				}
			}
		} else if (GameEngine.isKeyPressed(12, true)) {
			if (this.player.flying) {
				// 只有玩家覆盖的所有格子都可通行时才能降落
				boolean canLand = true;
				int px = this.player.x;
				int py = this.player.y;
				int startCol = px / gameMap.tileWidth;
				int startRow = py / gameMap.tileHeight;
				// Both end indices are inclusive and use x + width. A player flush with a tile
				// edge therefore also checks the next tile: with width 24 and tileWidth 24 at x 0,
				// columns 0..1 are tested.
				int endCol = (px + this.player.width) / gameMap.tileWidth;
				int endRow = (py + this.player.height) / gameMap.tileHeight;
				for (int col = startCol; col <= endCol; col++) {
					for (int row = startRow; row <= endRow; row++) {
						if (!gameMap.isWalkable(col, row)) {
							canLand = false;
							// This only leaves the row loop, but canLand stays false, so the
							// result is the same.
							break;
						}
					}
				}
				if (canLand)
					setFlyMode(false);
				else
					addMessage("此处不能降落");
			} else if (difficulty != 0)
				if (difficulty == 1) {
					if (!this.autoBattle2)
						addMessage("当前场景不可以飞行");
					else
						setFlyMode(true);
				} else if (difficulty == 2) {
					if (!this.autoBattle2)
						addMessage("当前场景不可以飞行");
					else
						setFlyMode(true);
				}
		} else if ((!GameEngine.isKeyPressed(22, true))
				&& (GameEngine.isKeyPressed(18, true)))
			runScript(((Quest) activeQuests.elementAt(0)).entry.script, (byte) 0);
	}

	// 根据前方两侧可通行格子的权重，算出绕开障碍的方向，无法绕开时返回 -1
	public static byte computeDirection(Monster unit) {
		int col = (unit.x + unit.width / 2) / gameMap.tileWidth;
		int row = (unit.y + unit.width / 2) / gameMap.tileHeight;
		int negWeight = 0;
		int posWeight = 0;
		int i = 0;
		for (i = 0; i < 8; i++) {
			int nx = col + dirOffsetX[unit.direction][i];
			int ny = row + dirOffsetY[unit.direction][i];
			if ((nx < 0) || (ny < 0) || (nx >= gameMap.columns)
					|| (ny >= gameMap.rows) || (!gameMap.isWalkable(nx, ny)))
				continue;
			if (i < 4)
				negWeight += directionBits[i];
			else
				posWeight += directionBits[i - 4];
		}
		if ((negWeight < 11) && (posWeight < 11))
			return -1;
		if ((unit.direction == 0) || (unit.direction == 1)) {
			if (negWeight >= posWeight)
				return 2;
			return 3;
		}
		if ((unit.direction == 2) || (unit.direction == 3)) {
			if (negWeight >= posWeight)
				return 0;
			return 1;
		}
		return -1;
	}

	/**
	 * The step goes only along the sidestep axis. Nothing moves when no side qualifies or when
	 * canMove refuses the step.
	 */
	public static void moveUnit(Monster unit, int step) {
		byte dir = computeDirection(unit);
		if (dir < 0)
			return;
		int dx = 0;
		int dy = 0;
		switch (dir) {
			case 0:
				dy = -step;
				break;
			case 1:
				dy = step;
				break;
			case 2:
				dx = -step;
				break;
			case 3:
				dx = step;
		}
		if (canMove(unit, dx, dy))
			unit.moveBy(dx, dy);
	}

	public void updatePlayerMovement() {
		if (this.player.state != 0)
			return;
		// In moveMode 1 the player steps 4 px per tick toward the target until hasArrived holds.
		if ((this.player.moveMode == 1) && (this.autoMove))
			if (hasArrived(this.player))
				this.player.stopMoving();
			else
				moveUnit(this.player, 4);
		if (currentAction == 5) {
			int col = (this.player.x + (this.player.width >> 1))
					/ gameMap.tileWidth;
			int row = (this.player.y + (this.player.height >> 1))
					/ gameMap.tileHeight;
			// A cell's script fires only when the tile under the player's centre changes, so
			// standing still does not retrigger it every frame.
			if ((col != this.lastTileX) || (row != this.lastTileY)) {
				this.lastTileX = col;
				this.lastTileY = row;
				String text = getCellText(col, row);
				if (text != null) {
					this.player.setPose((byte) 0, true);
					setScriptPath(text);
				}
			}
		}
	}

	public void selectTarget(int id, boolean focus, boolean instant) {
		Monster monster = findMonster(id);
		if (focus)
			focusCamera(monster, instant);
		this.cursorTarget = monster;
	}

}

package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements GameListener, Runnable {

	public static String gainPrefix = "\u83b7\u5f97\uff1a\n";

	public static String lossPrefix = "\u5931\u53bb\uff1a\n";

	public static String silverLabel = "\u94f6\u4e24";

	public static String learnSkillPrefix = "\u4e60\u5f97\u6280\u80fd\uff1a\n";

	public static String removeSkillLabel = "\u79fb\u9664\u6280\u80fd\uff1a\n";

	public static String levelUpPrefix = "\u7b49\u7ea7\u63d0\u5347\uff1a";

	public static String expGainPrefix = "\u83b7\u5f97\u7ecf\u9a8c\uff1a";

	public static String silverGainPrefix = "\u83b7\u5f97\u94f6\u4e24\uff1a";

	public static String joinPartyLabel = "\u52a0\u5165\u961f\u4f0d";

	public static String leavePartyLabel = "\u79bb\u5f00\u961f\u4f0d";

	public static String musicLabel = "\u97f3\u4e50";

	public static String noLabel = "\u5426";

	public static String emptyLabel = "\u7a7a";

	public boolean busy;

	public static boolean soundEnabled = true;

	public static byte currentAction;

	public static byte betPhase;

	public static byte markerByte;

	public static byte defaultMode;

	int currentIndex;

	public static Animation currentScene;

	public int menuX;

	public int animLimit;

	public int animIndex;

	BattlePanel battlePanel;

	public String boxTitle;

	private Image backImage1;

	private Image backImage2;

	public boolean flying;

	public static String pendingScript;

	public static boolean isLoading;

	private byte dirState;

	static int cameraX;

	static int cameraY;

	int[] barSizes;

	int tickCounter;

	public static UnitData[] accounts;

	public static ItemRecord[] itemTable;

	public static MapDef[] mapDefs;

	public static Item[] objectTypes;

	public Player player;

	public static PlayerStats playerStats;

	public static Vector activeEffects = new Vector();

	public String currentScript2;

	public static boolean autoMode;

	public String savedMapName;

	public int savedPlayerX;

	public int posX;

	public byte savedDirection;

	public int savedMapX;

	public int savedMapY;

	public boolean hasSavedPosition;

	public boolean saving;

	public static byte difficulty;

	Image frameImage;

	Image[] frameImages;

	public static final TextStyle defaultTextStyle = new TextStyle(16777215, 0, (byte) 2);

	int stateTimer;

	public AssetLoader assetLoader;

	byte defaultState;

	boolean autoBattle2;

	boolean needsRelayout;

	boolean battleEnabled;

	boolean eventPending;

	String eventCallback;

	int boxLeft;

	int boxTop;

	int boxWidth;

	int boxHeight;

	int boxStep;

	boolean hiddenFlag;

	public static String imageExt = ".png";

	public static String actionPath = "/action/";

	public static BattleManager audio;

	public int extraValue;

	public static int scaleBase = 100;

	public void giveObject(int id, int count, boolean show) {
		ObjectDef def = addSkillToBattle(id, count);
		// The bubble appears only when the lookup returned a definition. The script then pauses so
		// the player can read it.
		if (show && def != null) {
			String text;
			// A negative count is shown as a loss with its magnitude, so -3 displays the loss
			// prefix and "× 3".
			if (count < 0) {
				text = lossPrefix + def.name + " \u00d7 " + -count;
			} else {
				text = gainPrefix + def.name + " \u00d7 " + count;
			}
			showBubble(text, (byte) 0, (byte) 0, false);
			pauseScript();
		}
	}

	public void showItemPanel(int id, int x, int y) {
		// Paths are built from the prefix and imageExt, so "/bj1" becomes "/bj1.png".
		backImage1 = assetLoader.loadImage("/bj1" + imageExt);
		backImage2 = assetLoader.loadImage("/bj3" + imageExt);
		loadSpriteSet(y);
		int w = 128;
		int h = 59;
		int px = GameEngine.screen.height() + 2;
		Item2 item = addMonsterDrop(id, x);
		boxTitle = item.name;
		battlePanel = new BattlePanel(item.image, w, GameEngine.screen,
				BattleManager.battleConfig, (byte) 1);
		battlePanel.setPosition(h, px, 1);
		// The state to return to is saved only when the panel is not already open. Opening it
		// twice would otherwise overwrite the saved state with 37, and the panel could never be
		// left.
		if (currentAction != 37) {
			defaultState = currentAction;
		}
		currentAction = 37;
		pauseScript();
	}

	public void loadSpriteSet(int index) {
		String[] names = { "shenqi", "y" };
		currentScene = loadAnimation(actionPath, "shenqi", names);
		menuX = index;
		animIndex = 0;
		// The index picks a frame group of the shared scene. A value outside currentScene.frames
		// throws, and animLimit comes from that group.
		animLimit = currentScene.frames[index].limit;
	}

	public void giveItem(int id, int count, boolean show) {
		Item2 item = addMonsterDrop(id, count);
		if (show && item != null) {
			String text;
			if (count < 0) {
				// Same layout as giveObject, but with two spaces before the multiplication sign.
				text = lossPrefix + item.name + "  \u00d7 " + -count;
			} else {
				text = gainPrefix + item.name + "  \u00d7 " + count;
			}
			showBubble(text, (byte) 0, (byte) 0, false);
			pauseScript();
		}
	}

	public void learnSkill(int id, int itemId, boolean show) {
		Player p = findPartyMember(id);
		// Ids that match no party member are ignored silently, with no bubble and no pause.
		if (p == null) {
			return;
		}
		EquipDef def = findItemDef(itemId);
		if (def != null) {
			p.equip(def);
		}
		if (show) {
			showBubble(p.profile.name + learnSkillPrefix + def.name, (byte) 0,
					(byte) 0, false);
			pauseScript();
		}
	}

	public void forgetSkill(int id, int itemId, boolean show) {
		Player p = findPartyMember(id);
		if (p == null) {
			return;
		}
		EquipDef def = findItemDef(itemId);
		if (def != null) {
			p.unequip(def);
		}
		if (show) {
			showBubble(p.profile.name + removeSkillLabel + def.name, (byte) 0,
					(byte) 0, false);
			pauseScript();
		}
	}

	public void setMemberLevel(int id, int level, boolean show, boolean flag) {
		Player p = findPartyMember(id);
		if (p == null) {
			return;
		}
		p.setLevel(level, flag);
		if (show) {
			showBubble(p.profile.name + levelUpPrefix + level, (byte) 0,
					(byte) 0, false);
			pauseScript();
		}
	}

	public void addMemberExp(int id, int amount, boolean show) {
		Player p = findPartyMember(id);
		if (p == null) {
			return;
		}
		p.addExp(amount);
		if (show) {
			showBubble(p.profile.name + expGainPrefix + amount, (byte) 0,
					(byte) 0, false);
			pauseScript();
		}
	}

	public void rebuildMember(int id, int stage) {
		Player p = findPartyMember(id);
		if (p == null) {
			return;
		}
		p.restoreStats();
		p.setStage(stage);
		p.resetSpeed();
	}

	/**
	 * Both branches reset the player, load a sprite set, finish, and then record the mode in
	 * config as "fly" = 1 or 0. Any exception is only printed, so a failure partway leaves the
	 * player half switched.
	 */
	public void setFlyMode(boolean fly) {
		try {
			if (fly) {
				player.reset();
				String name = "n_fei";
				String[] names = { "n_fei", "y" };
				player.loadAnimation(name, names);
				player.finish();
				player.setFlying(false);
				((Player) player).mounted = false;
				player.lockedFlag = true;
				Config.setValue("fly", 1);
			} else {
				player.reset();
				// Leaving fly mode restores the sprite of the first account entry.
				player
						.loadAnimation(accounts[0].spriteName,
								accounts[0].animSet);
				player.finish();
				player.setFlying(true);
				((Player) player).mounted = true;
				player.lockedFlag = false;
				Config.setValue("fly", 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void tickMembers() {
		// Every element is cast to Player, so anything else in activeEffects throws
		// ClassCastException.
		for (int i = 0; i < activeEffects.size(); i++) {
			((Player) activeEffects.elementAt(i)).tick();
		}
	}

	public void setPendingEvent(String text) {
		// eventPending is true exactly when a callback name is present; null clears both.
		if (text == null) {
			eventPending = false;
		} else {
			eventPending = true;
		}
		eventCallback = text;
	}

	/**
	 * Unlike startBusyBattle, this plays the effect with false as the second argument and leaves
	 * busy untouched.
	 */
	public void startBattle(byte effect) {
		audio.play(effect, false);
		// The current action is saved before it is replaced by 8. Calling this while already in 8
		// saves 8 as the mode to return to.
		defaultMode = currentAction;
		currentAction = 8;
		pauseScript();
	}

	public void startBusyBattle(byte effect) {
		busy = true;
		audio.play(effect);
		defaultMode = currentAction;
		currentAction = 8;
		pauseScript();
	}

	public void requestPause() {
		pauseScript();
	}

	public void setAutoMode(boolean mode) {
		autoMode = mode;
	}

	public void setDifficulty(byte mode) {
		difficulty = mode;
	}

	public void enterTemporaryMap(String name) {
		// The current map name, player position, facing and camera are recorded before loadMap
		// replaces them. returnToSavedMap reloads savedMapName later.
		savedMapName = currentScript2;
		savedPlayerX = player.posX;
		posX = player.posY;
		savedDirection = ((Player) player).direction;
		savedMapX = cameraX;
		savedMapY = cameraY;
		saving = true;
		loadMap(name);
	}

	public void returnToSavedMap() {
		// These flags are set before loadMap runs, so the reload sees the leaving-temporary-map
		// state.
		saving = false;
		hasSavedPosition = true;
		loadMap(savedMapName);
		try {
			// Fly mode is reapplied after the map load from the "fly" entry that setFlyMode
			// writes: 0 calls setFlyMode(false) and any other value calls setFlyMode(true).
			if (Config.getInt("fly") == 0) {
				setFlyMode(false);
			} else {
				setFlyMode(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matching ignores case. The results are u=0, d=1, l=2, r=3, ru=4, rd=5, ld=6 and lu=7. Null
	 * or any other text gives -1, which callers receive unchanged.
	 */
	private byte parseDirection(String s) {
		if (s == null) {
			return -1;
		}
		String lower = s.toLowerCase();
		if (lower.compareTo("u") == 0) {
			return 0;
		}
		if (lower.compareTo("d") == 0) {
			return 1;
		}
		if (lower.compareTo("l") == 0) {
			return 2;
		}
		if (lower.compareTo("r") == 0) {
			return 3;
		}
		if (lower.compareTo("ru") == 0) {
			return 4;
		}
		if (lower.compareTo("rd") == 0) {
			return 5;
		}
		if (lower.compareTo("ld") == 0) {
			return 6;
		}
		if (lower.compareTo("lu") == 0) {
			return 7;
		}
		return -1;
	}

	// Dispatches one script command by its numeric code.
	public int runCommand(String[] args, int code) {
		try {
			switch (code) {
			case 42:
				removeActor(Config.getInt(args, 0));
				break;
			case 68:
				joinParty(Config.getInt(args, 0));
				break;
			case 66:
				// Query commands (66, 67, 89, 90, 91, 111) return nothing directly. They write
				// their answer to the "lastvalue" config entry, where later script steps read it.
				Config.setValue("lastvalue", getItemCount(Config.getInt(args, 0)));
				break;
			case 46:
				showChoice(Config.getString(args, 0), Config.getString(args, 1), Config
						.getInt(args, 2), Config.getInt(args, 3));
				break;
			case 62:
				showConfirm(Config.getString(args, 0, 16), Config.getString(args, 1, 16),
						Config.getInt(args, 2), Config.getInt(args, 3));
				break;
			case 51:
				setActorName(Config.getInt(args, 0), Config.getString(args, 1));
				break;
			case 47:
				setActorText(Config.getInt(args, 0), Config.getInt(args, 1), Config.getString(
						args, 2));
				break;
			case 106:
				setMemberName(Config.getInt(args, 0), Config.getString(args, 1));
				break;
			case 98:
				setPendingEvent(Config.getString(args, 0));
				break;
			case 32:
				loadMap(Config.getString(args, 0));
				break;
			case 131:
				soundEnabled = Config.getBool(args, 0);
				break;
			case 100:
				break;
			case 102:
				endEvent();
				break;
			case 107:
				break;
			case 41:
				setActorState(Config.getInt(args, 0), Config.getInt(args, 1), Config
						.getBool(args, 2));
				break;
			case 40:
				setActorFlag(Config.getInt(args, 0), Config.getInt(args, 1), Config.getBool(
						args, 2));
				break;
			case 36:
				placePlayer(Config.getInt(args, 0), Config.getInt(args, 1), parseDirection(Config
						.getString(args, 2)));
				break;
			case 103:
				setPlayerPosition(Config.getInt(args, 0), Config.getInt(args, 1), parseDirection(Config
						.getString(args, 2)));
				break;
			case 104:
				showNotice(Config.getString(args, 0), (byte) Config.getInt(args, 1));
				break;
			case 95:
				playMusic(Config.getString(args, 0));
				break;
			case 34:
				restoreSavedPosition();
				break;
			case 35:
				callScript(Config.getString(args, 0));
				break;
			case 70:
				setMemberActive(Config.getInt(args, 0), Config.getBool(args, 1));
				break;
			case 111:
				Config.setValue("lastvalue", 1);
				break;
			case 80:
				setMemberStat(Config.getInt(args, 0), Config.getInt(args, 1));
				break;
			case 113:
				fadeScreen(Config.getInt(args, 0), Config.getInt(args, 1), Config.getInt(
						args, 2), Config.getInt(args, 3), Config.getBool(args, 4));
				break;
			case 97:
				setNpcEnabled(Config.getInt(args, 0), Config.getInt(args, 1), Config.getBool(
						args, 2));
				break;
			case 37:
				player.setDirection(parseDirection(Config.getString(args, 0)));
				break;
			case 96:
				changeMap(Config.getString(args, 0), Config.getInt(args, 1),
						parseDirection(Config.getString(args, 2)));
				break;
			case 65:
				showMessage(Config.getString(args, 0), (byte) Config.getInt(args, 1), (byte) Config
						.getInt(args, 2), Config.getBool(args, 3), Config.getBool(
						args, 4));
				break;
			case 55:
				setVariable(Config.getInt(args, 0), Config.getInt(args, 1));
				break;
			case 59:
				setSwitch(Config.getInt(args, 0), Config.getBool(args, 1));
				break;
			case 45:
				hiddenFlag = Config.getBool(args, 0);
				break;
			case 67:
				Config.setValue("lastvalue", getObjectCount(Config.getInt(args, 0)));
				break;
			case 101:
				Audio.play((byte) Config.getInt(args, 0));
				break;
			case 86:
				releaseCompanion(Config.getInt(args, 0));
				break;
			case 89:
				Config.setValue("lastvalue", getQuestState(Config.getInt(args, 0)));
				break;
			case 52:
				// The script argument is inverted before it is passed on, so true in argument 1
				// means the actor is not hidden.
				setActorHidden(Config.getInt(args, 0), !Config.getBool(args, 1));
				break;
			case 127:
				setMemberAbility(Config.getInt(args, 0), Config.getInt(args, 1), Config.getBool(
						args, 2));
				break;
			case 74:
				forgetSkill(Config.getInt(args, 0), Config.getInt(args, 1), Config.getBool(
						args, 2));
				break;
			case 78:
				tickMembers();
				break;
			case 75:
				setMemberLevel(Config.getInt(args, 0), Config.getInt(args, 1), Config.getBool(
						args, 2), Config.getBool(args, 3));
				break;
			case 105:
				player.setFlying(Config.getBool(args, 0));
				break;
			case 94:
				hideTextBox();
				break;
			case 79:
				addMapNpc(Config.getInt(args, 0), Config.getInt(args, 1), Config.getInt(
						args, 2), Config.getInt(args, 3), Config.getString(args, 4),
						Config.getBool(args, 5), Config.getInt(args, 6));
				break;
			case 112:
				needsRelayout = Config.getBool(args, 0);
				break;
			case 38:
				addNpcOrPause(Config.getInt(args, 0), Config.getInt(args, 1),
						parseDirection(Config.getString(args, 2)), Config.getInt(
								args, 3), Config.getInt(args, 4), Config.getString(
								args, 5));
				break;
			case 72:
				giveObject(Config.getInt(args, 0), Config.getInt(args, 1),
						Config.getBool(args, 2));
				break;
			case 33:
				gotoLabel(Config.getString(args, 0));
				break;
			case 85:
				setEventDone(Config.getInt(args, 0), Config.getBool(args, 1));
				break;
			case 39:
				applyStatEffect(Config.getInt(args, 0), Config.getInt(args, 1), Config.getInt(
						args, 2), Config.getInt(args, 3), Config
						.getBool(args, 4));
				break;
			case 120:
				startBusyBattle((byte) Config.getInt(args, 0));
				break;
			case 114:
				battleEnabled = Config.getBool(args, 0);
				break;
			case 48:
				setRegion(Config.getInt(args, 0), Config.getInt(args, 1), Config.getInt(
						args, 2), Config.getInt(args, 3));
				break;
			case 88:
				recruitCompanion(Config.getInt(args, 0));
				break;
			case 117:
				// The old sizes are dropped first, so a count of zero or less leaves barSizes null
				// rather than stale. With args {"3","10","20","30"} the result is [10, 20, 30].
				barSizes = null;
				int count = Config.getInt(args, 0);
				if (count > 0) {
					barSizes = new int[count];
					for (int k = 0; k < count; k++) {
						barSizes[k] = Config.getInt(args, k + 1);
					}
				}
				break;
			case 49:
				turnActor(Config.getInt(args, 0), parseDirection(Config.getString(args, 1)));
				break;
			case 83:
				autoBattle2 = Config.getBool(args, 0);
				break;
			case 82:
				addTrigger(Config.getInt(args, 0), Config.getInt(args, 1), Config.getInt(args, 2),
						Config.getInt(args, 3), Config.getString(args, 4));
				break;
			case 123:
				setAutoMode(Config.getBool(args, 0));
				break;
			case 81:
				teleport(Config.getInt(args, 0), Config.getInt(args, 1), Config.getInt(args, 2));
				break;
			case 93:
				setGlobal(Config.getInt(args, 0), Config.getInt(args, 1));
				break;
			case 63:
				spawnEffect(Config.getInt(args, 0), Config.getInt(args, 1), Config.getInt(args, 2),
						(byte) Config.getInt(args, 3), (byte) Config
								.getInt(args, 4));
				break;
			case 87:
				setMapFlag(Config.getInt(args, 0), Config.getBool(args, 1));
				break;
			case 61:
				scrollCamera(Config.getInt(args, 0), Config.getInt(args, 1), Config.getInt(args, 2),
						Config.getInt(args, 3));
				break;
			case 73:
				learnSkill(Config.getInt(args, 0), Config.getInt(args, 1),
						Config.getBool(args, 2));
				break;
			case 69:
				leaveParty(Config.getInt(args, 0));
				break;
			case 126:
				addSpirit(Config.getInt(args, 0));
				break;
			case 64:
				delay(Config.getInt(args, 0));
				break;
			case 125:
				setActorSprite(Config.getInt(args, 0), Config.getString(args, 1));
				break;
			case 60:
				showDialog(Config.getString(args, 0, 16), Config.getInt(args, 1));
				break;
			case 90:
				Config.setValue("lastvalue", playerStats.value);
				break;
			case 124:
				setDifficulty((byte) Config.getInt(args, 0));
				break;
			case 76:
				addMemberExp(Config.getInt(args, 0), Config.getInt(args, 1),
						Config.getBool(args, 2));
				break;
			case 115:
				enterTemporaryMap(Config.getString(args, 0));
				break;
			case 53:
				animateActor(Config.getInt(args, 0), (byte) Config.getInt(args, 1), parseDirection(Config
						.getString(args, 2)), Config.getInt(args, 3));
				break;
			case 116:
				returnToSavedMap();
				break;
			case 129:
				flying = Config.getBool(args, 0);
				break;
			case 130:
				// The script name and the loading flag are always set together here.
				pendingScript = Config.getString(args, 0);
				isLoading = true;
				break;
			case 71:
				giveItem(Config.getInt(args, 0), Config.getInt(args, 1),
						Config.getBool(args, 2));
				break;
			case 118:
				setNamedValue(Config.getString(args, 0, 16), Config.getInt(args, 1));
				break;
			case 99:
				rebuildMember(Config.getInt(args, 0), Config.getInt(args, 1));
				break;
			case 109:
				startBattle((byte) Config.getInt(args, 0));
				break;
			case 57:
				playActorAction(Config.getInt(args, 0), (byte) Config.getInt(args, 1),
						Config.getInt(args, 2));
				break;
			case 77:
				setFlyMode(Config.getBool(args, 0));
				break;
			case 56:
				setActorMotion(Config.getInt(args, 0), Config.getBool(args, 1),
						Config.getBool(args, 2));
				break;
			case 58: {
				String name = Config.getString(args, 0);
				boolean flag = Config.getBool(args, 1);
				// Argument 2 holds the option count and the options start at argument 3. A count
				// of 0 gives an empty menu. A negative count throws NegativeArraySizeException,
				// which is rethrown below.
				String[] options = new String[Config.getInt(args, 2)];
				for (int k = 0; k < options.length; k++) {
					options[k] = Config.getString(args, 3 + k);
				}
				showMenu(name, options, flag);
				break;
			}
			case 91:
				Config.setValue("lastvalue", getMemberLevel(Config.getInt(args, 0)));
				break;
			case 128:
				showItemPanel(Config.getInt(args, 0), Config.getInt(args, 1), Config.getInt(args, 2));
				break;
			case 84:
				setFollower(Config.getInt(args, 0), Config.getBool(args, 1));
				break;
			case 121:
				setMapTile(Config.getInt(args, 0), Config.getInt(args, 1), Config.getInt(args, 2));
				break;
			case 122:
				addItemToShop(Config.getInt(args, 0), Config.getInt(args, 1));
				break;
			case 44:
				setActorFrame(Config.getInt(args, 0), Config.getInt(args, 1),
						(byte) Config.getInt(args, 2));
				break;
			case 92:
				showPortraitText(Config.getString(args, 0), (byte) Config.getInt(args, 1), Config.getInt(args, 2),
						(byte) Config.getInt(args, 3));
				break;
			case 108:
				clearOverlay();
				refreshView();
				break;
			case 110:
				requestPause();
				break;
			case 43:
				moveActor(Config.getInt(args, 0), Config.getInt(args, 1), Config.getInt(args, 2),
						Config.getBool(args, 3));
				break;
			case 50:
				walkActor(Config.getInt(args, 0), Config.getInt(args, 1), Config.getInt(args, 2),
						parseDirection(Config.getString(args, 3)));
				break;
			case 54:
				setTile(Config.getInt(args, 0), Config.getInt(args, 1), Config.getInt(args, 2));
				break;
			case 119:
				showSubtitle(Config.getString(args, 0));
				break;
			default:
				// Any code without a case ends up here. The message carries the code in hex, so
				// code 140 reports "No Method..0x8c".
				throw new Exception("No Method..0x" + Integer.toHexString(code));
			}
			return 0;
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

	public void addSpirit(int value) {
		// At 999 or more nothing is added and a bubble is shown instead.
		if (playerStats.spirit >= 999) {
			showBubble("\u5143\u795e\u5df2\u6ee1", (byte) 0, (byte) 0, false);
		} else {
			playerStats.spirit += value;
		}
	}

	public void setMemberAbility(int index, int value, boolean show) {
		// The index goes straight into activeEffects. An index out of range throws
		// ArrayIndexOutOfBoundsException.
		Player p = (Player) activeEffects.elementAt(index);
		p.setAbility(value);
		// Stats are refreshed after the ability changes so the bubble text matches the new values.
		p.refreshStats();
		if (show) {
			showBubble(p.profile.name + "\n" + describeStats(value), (byte) 0,
					(byte) 2, false);
			pauseScript();
		}
	}
}

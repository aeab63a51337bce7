/*
 * Models one battle combatant, built either from a Player (side 0) or from an Encounter's monster
 * (side 1). Stats are copied into the unit's own fields, so battle changes stay off the source
 * until resetState writes hp and mp back. Its animation comes from BattleScreen.imageCache, and
 * state, facingOffset and tick pick the action and frame that paint draws. strike rolls one attack
 * and queues damage, the lag bar, floating numbers and overlays on the defender, while takeDamage
 * lowers hp. tickPoison, tickSeal and the buff ticks count down turns, and tickOverlays and
 * updateEffects advance the visual timers on each call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Unit {
	public UnitData profile;
	public Player player;
	public MonsterRecord monster;
	/**
	 * 0 for a player unit and 1 for a monster. isActionDone uses it to tell allies from enemies,
	 * and paintHealthBar draws a bar only for side 1.
	 */
	public byte side;
	Unit target;
	public Animation animation;
	public Action action;
	public Frame frame;
	/**
	 * Index of the current action, state * 2 + facingOffset, so each state owns a pair of actions.
	 */
	public int actionIndex;
	/**
	 * Position in the current action. loadFrame reads action.frameIndices[tick], so tick must stay
	 * below action.frameCount whenever a frame loads.
	 */
	public int tick;
	public int frameIndex;
	public boolean cursorBack;
	public byte targetIndex;
	public byte slotIndex;
	/**
	 * When set, endAction pins tick to the last frame instead of returning to idle. updateDeath
	 * sets it and updateIdle clears it.
	 */
	public boolean holdLastFrame;
	boolean visible;
	boolean allowFirstAction;
	boolean acted;
	/**
	 * Damage queued on this unit by strike. takeDamage does not read it, and clearPendingDamage
	 * zeroes it.
	 */
	public int pendingDamage;
	boolean boss;
	/**
	 * When nonzero, strike deals exactly this amount to this unit instead of the computed damage.
	 */
	public int forcedDamage;
	boolean pendingUse;
	boolean guarded;
	boolean lowHp;
	boolean aiActed;
	/**
	 * Number of pieces showHitNumbers splits the next damage into. strike sets it to 1, and
	 * showHitNumbers leaves it at 0.
	 */
	public int hitCount;
	public int waitTicks;
	/**
	 * Selects the action pair. takeDamage sets 5 at zero hp, strike sets 4 on a hit, and endAction
	 * sets 6 for a low-hp player and 0 otherwise. canAttack accepts only 1 to 3.
	 */
	public int state;
	/**
	 * 1 for a player and 0 for a monster. It decides which side of the target updateMove stands on
	 * and which way floating numbers drift.
	 */
	public byte facing;
	public byte facingOffset;
	public int homeX;
	public int homeY;
	public int posX;
	public int posY;
	public int spriteWidth;
	public int spriteHeight;
	/**
	 * Trailing damage that updateLossBar drains to 0 after the fade. strike caps it at the
	 * defender's current hp.
	 */
	public int lagHp;
	public int fadeA;
	public int fadeB;
	public int fadeC;
	public boolean fadingIn;
	public boolean lagging;
	/**
	 * Hp value drawn in the monster health bar. strike lowers it at once, before takeDamage
	 * touches hp.
	 */
	public int hpBar;
	/**
	 * Level of the unit. strike divides the first damage roll by it, so it must not be 0.
	 */
	public int power;
	public int hp;
	public int maxHp;
	public int mp;
	public int maxMp;
	public int attackMin;
	public int attackMax;
	public int poisonMin;
	public int poisonMax;
	public int defense;
	/** Magic defence: lowers the damage of spells (EffectManager). */
	public int magicDefense;
	public int critRate;
	public int dodgeRate;
	public int stunChance;
	public int poisonChance;
	public int instantKillChance;
	public int weaponBonus;
	boolean dead;
	boolean pendingApply;
	/**
	 * Multiplier on the rolled damage in strike: profile.speedGrowth for a player, monster.scale
	 * for a monster.
	 */
	public int attackSpeed;
	public int attackBuff;
	public int defenseBuff;
	public int agilityBuff;
	public int spiritBuff;
	public int poisonDamage;
	public int poisonDamageMax;
	/**
	 * Parallel arrays of 50 floating-number slots. spawnEffect fills slot effectCount, and
	 * updateEffects ages every slot.
	 */
	public int[] effectType = new int[50];
	public int[] effectLife = new int[50];
	public int[] effectDrift = new int[50];
	public int[] effectGravity = new int[50];
	public int[] effectX = new int[50];
	public int[] effectY = new int[50];
	public int[] effectVelocity = new int[50];
	public int[] effectValue = new int[50];
	public int effectCount;
	public int[] effectAlpha = new int[50];
	public int damageFxLength;
	public int damageFxTick;
	public int pendingLength;
	public int pendingTick;
	public int missFxLength;
	public int missFxTick;
	public int poisonTurns;
	public int poisonFxTick;
	public int poisonFxLength;
	public int sealTurns;
	public int sealFxTick;
	public int sealFxLength;
	public int attackBuffTurns;
	public int defenseBuffTurns;
	public int spiritBuffTurns;
	public int agilityBuffTurns;
	public int itemFxLength;
	public int itemFxTick;
	public int killFxLength;
	public int killFxTick;
	public byte lastOverlay;
	public boolean mirrored;

	public Unit(Player player, int homeX, int homeY) {
		this.player = player;
		// Stats must be refreshed before profile is read and applyPlayer copies them.
		this.player.refreshStats();
		// applyPlayer reads profile.speedGrowth, so profile is assigned before it runs.
		profile = player.profile;
		side = 0;
		loadAnimation(profile.spritePath, profile.actionNames);
		this.homeX = homeX;
		this.posX = homeX;
		this.homeY = homeY;
		this.posY = homeY;
		dead = false;
		pendingApply = false;
		allowFirstAction = false;
		acted = false;
		pendingUse = false;
		visible = true;
		forcedDamage = 0;
		applyPlayer(player);
		resetTimers();
		setState(0);
	}

	/**
	 * Copies the player's current stats and clears timers, buffs and pose, so it can be called
	 * again to refresh the unit. hp is not limited to maxHp here. weaponBonus is one less than the
	 * level of the item in equipSlots[0]: a level 3 weapon gives 2, and no weapon gives 0.
	 */
	public void applyPlayer(Player player) {
		power = player.level;
		hp = player.hp;
		maxHp = player.maxHp;
		mp = player.mp;
		maxMp = player.maxMp;
		attackMin = player.attackMin;
		attackMax = player.attackMax;
		poisonMin = player.poisonMin;
		poisonMax = player.poisonMax;
		defense = player.defense;
		magicDefense = player.magicDefense;
		critRate = player.critRate;
		dodgeRate = player.dodgeRate;
		stunChance = player.stunChance;
		poisonChance = player.poisonChance;
		instantKillChance = player.instantKillChance;
		attackSpeed = profile.speedGrowth;
		boss = false;
		lowHp = false;
		Item2 weapon = player.equipSlots[0];
		if (weapon != null) {
			weaponBonus = weapon.level - 1;
		} else {
			weaponBonus = 0;
		}
		resetTimers();
		setState(0);
		facing = 1;
		facingOffset = 0;
	}

	/**
	 * Sets both the home point and the current position, so the unit snaps there at once.
	 */
	public void setHome(int homeX, int homeY) {
		this.homeX = homeX;
		this.posX = homeX;
		this.homeY = homeY;
		this.posY = homeY;
	}

	/**
	 * Writes battle hp and mp back to the player. Hp is raised to at least 1, so losing a
	 * fight never leaves the player at 0.
	 */
	public void resetState() {
		player.hp = hp;
		player.mp = mp;
		if (player.hp <= 0) {
			player.hp = 1;
		}
	}

	public Unit(Encounter encounter, int homeX, int homeY, int level) {
		// A monster unit has no player, so selectedSkill and resetState must not be called on it.
		monster = encounter.monster;
		side = 1;
		loadAnimation(monster.spritePath, monster.imageNames);
		this.homeX = homeX;
		this.posX = homeX;
		this.homeY = homeY;
		this.posY = homeY;
		allowFirstAction = false;
		acted = false;
		aiActed = false;
		visible = true;
		weaponBonus = 0;
		forcedDamage = 0;
		// loadMonster must run first, because rollLevel adds growth on top of the base values it sets.
		loadMonster(level);
		rollLevel(level);
		facing = 0;
		facingOffset = 0;
	}

	/**
	 * Loads the level-zero stats from the monster record. Min and max attack, and poisonMin and
	 * poisonMax, start equal, so their rolls are fixed until rollLevel adds growth.
	 */
	public void loadMonster(int level) {
		power = level;
		hp = monster.hp;
		maxHp = monster.hp;
		attackMin = monster.attack;
		attackMax = monster.attack;
		poisonMin = monster.magic;
		poisonMax = monster.magic;
		defense = monster.defense;
		magicDefense = monster.resistance;
		critRate = monster.critRate;
		dodgeRate = monster.dodgeRate;
		stunChance = monster.stunChance;
		poisonChance = monster.dodgeChance;
		boss = monster.isBoss;
		attackSpeed = monster.scale;
	}

	/**
	 * Example: a non-boss with power 3 and hpGrowth 10 gains 30 hp over its base, and maxHp and
	 * hpBar end equal to the new hp. A boss keeps its base stats and takes level as its power
	 * exactly.
	 */
	public void rollLevel(int level) {
		if (!boss) {
			// The roll can fall below 1 at low levels, so it is raised to 1. strike and
			// rollInstantKill divide by power.
			power = Draw.random(level - 1, level + 1);
			power = power > 1 ? power : 1;
			for (int i = 0; i < power; ++i) {
				hp += monster.hpGrowth;
				hpBar = maxHp = hp;
				attackMin += monster.attackGrowth;
				attackMax += monster.attackGrowth;
				poisonMin += monster.healGrowth;
				poisonMax += monster.healGrowth;
				magicDefense += monster.critGrowth;
				defense += monster.defenseGrowth;
			}
		} else {
			power = level;
			hpBar = maxHp = hp;
		}
	}

	/**
	 * An idle unit stands at home and loops its animation, so a revived unit stops holding its
	 * death frame.
	 */
	public void updateIdle() {
		posX = homeX;
		posY = homeY;
		holdLastFrame = false;
	}

	/**
	 * A dead unit holds the last frame of its death action instead of replaying it.
	 */
	public void updateDeath() {
		holdLastFrame = true;
	}

	/**
	 * Places this unit beside its target to attack: half the target's sprite width left of the
	 * target's home for facing 0, right of it otherwise, and one pixel lower. With target homeX
	 * 100 and width 40, facing 0 gives posX 80. setTarget must run first.
	 */
	public void updateMove() {
		if (facing == 0) {
			posX = target.homeX - (target.spriteWidth >> 1);
			posY = target.homeY + 1;
		} else {
			posX = target.homeX + (target.spriteWidth >> 1);
			posY = target.homeY + 1;
		}
	}

	public void setTarget(Unit target) {
		this.target = target;
	}

	public void clearPendingDamage() {
		pendingDamage = 0;
	}

	/**
	 * Starts the loss-bar fade with A at 160 and B and C at 0. updateLossBar then runs the fade
	 * and drains lagHp.
	 */
	public void startLossFade() {
		fadeA = 160;
		fadeC = 0;
		fadeB = 0;
		fadingIn = true;
	}

	/**
	 * After the fade, lagHp drains by maxHp/30 per call, at least 1. For example, maxHp 300 drains
	 * 10 a call.
	 */
	public void updateLossBar() {
		if (fadingIn) {
			updateFade();
		}
		if (lagging) {
			int drop = Math.max(1, maxHp / 30);
			lagHp -= drop;
			// Reaching zero ends the drain until another fade finishes.
			if (lagHp <= 0) {
				lagHp = 0;
				lagging = false;
			}
		}
	}

	/**
	 * A climbs 20 per call and B and C climb 10, each capped at 255. From startLossFade, A is done
	 * after 5 calls and B and C after 26, so lagging starts on call 26.
	 */
	public void updateFade() {
		int doneA = 0;
		int doneB = 0;
		int doneC = 0;
		if (fadeA < 255) {
			fadeA += 20;
		}
		if (fadeB < 255) {
			fadeB += 10;
		}
		if (fadeC < 255) {
			fadeC += 10;
		}
		if (fadeA >= 255) {
			doneA = 1;
			fadeA = 255;
		}
		if (fadeB >= 255) {
			doneB = 1;
			fadeB = 255;
		}
		if (fadeC >= 255) {
			doneC = 1;
			fadeC = 255;
		}
		if (doneA != 0 && doneB != 0 && doneC != 0) {
			fadingIn = false;
			lagging = true;
		}
	}

	/**
	 * True once tick has run through every frame of the current action.
	 */
	public boolean isAnimDone() {
		if (tick >= action.frameCount) {
			return true;
		}
		return false;
	}

	/**
	 * Counts this unit's ticks against the target's action 8 + state, then flags an enemy
	 * target's action as done; an ally the unit healed or buffed keeps its turn.
	 */
	public boolean isActionDone() {
		if (target == null) {
			return false;
		}
		Action anim = target.animation.actions[8 + target.state];
		// The count lives on this unit, not on the target, and resets after each completed wait.
		waitTicks++;
		if (waitTicks >= anim.frameCount) {
			if (target.side != side) {
				target.acted = true;
			}
			waitTicks = 0;
			return true;
		}
		return false;
	}

	/**
	 * tick is raised after endAction resets it to 0, so the next call loads frame 1.
	 */
	public void updateAnimation() {
		if (tick >= action.frameCount) {
			endAction();
		} else {
			loadFrame();
		}
		++tick;
	}

	public void setState(int state) {
		tick = 0;
		this.state = state;
		loadFrame();
	}

	/**
	 * The threshold is 20% of maxHp in integer math: maxHp 250 gives 50, so a player at 50 hp or
	 * less switches to state 6. A dead unit (state 5) keeps its state, and a monster otherwise
	 * returns to idle.
	 */
	public void endAction() {
		int threshold = maxHp * 20 / 100;
		if (!holdLastFrame) {
			tick = 0;
			if (side == 0) {
				if (state != 5) {
					if (hp <= threshold) {
						lowHp = true;
						setState(6);
					} else {
						lowHp = false;
						if (state != 5) {
							setState(0);
						}
					}
				}
			} else {
				if (state != 5) {
					setState(0);
				}
			}
			loadFrame();
		} else {
			// While holdLastFrame is set, the unit holds its last frame; the increment in
			// updateAnimation brings it back here each call.
			tick = action.frameCount - 1;
		}
	}

	/**
	 * Example: state 4 with facingOffset 1 selects action 9. tick must be a valid frame of that
	 * action, and setState and endAction reset it to 0 before calling here.
	 */
	public void loadFrame() {
		actionIndex = (state << 1) + facingOffset;
		action = this.animation.actions[actionIndex];
		frame = this.animation.frames[action.frameIndices[tick]];
		frameIndex = tick;
	}

	public void paint(Graphics graphics) {
		if (visible) {
			// Centers the sprite on posX, lowers it by half its height, then shifts it by the
			// screen-wide BattleScreen effect offsets.
			int drawX = posX - (spriteWidth >> 1) + BattleScreen.effectOffsetX;
			int drawY = posY + (spriteHeight >> 1) + BattleScreen.effectOffsetY;
			animation.paintFrame(graphics, frame, drawX, drawY, false);
			if (!dead) {
				paintHealthBar(graphics);
			}
			// Overlays are hidden in the attack states 1 to 3, the same states canAttack checks.
			if (!dead && state != 1 && state != 2 && state != 3) {
				paintOverlays(graphics);
			}
		}
	}

	public void paintHealthBar(Graphics graphics) {
		// The clip is reset so an earlier clip region cannot cut the bar.
		GameEngine.resetClip(graphics);
		int barWidth = 44;
		int barHeight = 4;
		if (this.side == 1) {
			graphics.setColor(0);
			graphics.drawRect(posX - (barWidth >> 1), posY - spriteHeight
					- this.getBounds().height, barWidth, barHeight - 1);
			graphics.setColor(15138827);
			// The fill width is hpBar * 43 / maxHp, so hpBar 50 of maxHp 100 fills 21 pixels
			// inside the 44-pixel outline.
			graphics.fillRect(posX - (barWidth >> 1) + 1, posY - spriteHeight
					- this.getBounds().height + 1, (hpBar * (barWidth - 1) / maxHp),
					barHeight - 2);
		}
	}

	/**
	 * Loads each frame image through the shared cache, then builds or reuses the Animation keyed
	 * by path, so units with the same sprite share one Animation object. A failing image load is
	 * printed, and the remaining entries stay null.
	 */
	public void loadAnimation(String path, String[] frameNames) {
		Image[] images = new Image[frameNames.length];
		try {
			for (int i = 0; i < frameNames.length; ++i) {
				images[i] = loadImage("/action/" + frameNames[i] + GameCanvas.imageExt);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String key = "/action/" + path + ".a2";
		if (BattleScreen.imageCache.containsKey(key)) {
			animation = (Animation) BattleScreen.imageCache.get(key);
		} else {
			animation = Animation.load(key, images);
			BattleScreen.imageCache.put(key, animation);
		}
		// Gives action a value before any setState, so canAttack and isAnimDone can read it.
		action = animation.actions[0];
		spriteWidth = animation.width;
		spriteHeight = animation.height;
	}

	/**
	 * True only in states 1 to 3 on a frame marked in hitFrames, the moment an attack lands.
	 */
	public boolean canAttack() {
		if (action == null) {
			return false;
		}
		if (state != 1 && state != 2 && state != 3 || !action.hitFrames[frameIndex]) {
			return false;
		}
		return true;
	}

	/**
	 * Same frame test without the state check. action must already be set.
	 */
	public boolean isHitFrame() {
		if (action.hitFrames[frameIndex]) {
			return true;
		}
		return false;
	}

	/**
	 * first picks player.skillCursor, otherwise player.summonCursor, as the index into
	 * player.shownSkills.
	 */
	public EquipDef selectedSkill(boolean first) {
		int index;
		if (first) {
			index = player.skillCursor;
		} else {
			index = player.summonCursor;
		}
		return (EquipDef) player.shownSkills.elementAt(index);
	}

	public void strike(Unit defender) {
		// Both rolls include the attackBuff bonus. For example, with rolls 14 and 16, power 2 and
		// attackSpeed 1, the result is (7+16)*1 = 23. Against defense 5 with no defenseBuff that
		// leaves 18. Never below 1, unless forcedDamage replaces it.
		int roll1 = Draw.random(attackMin + attackBuff, attackMax + attackBuff);
		int roll2 = Draw.random(attackMin + attackBuff, attackMax + attackBuff);
		int rawDamage = (roll1 / power + roll2) * attackSpeed
				- (defender.defense + defender.defenseBuff);
		int damage = rawDamage > 1 ? rawDamage : 1;
		if (defender.forcedDamage != 0) {
			damage = defender.forcedDamage;
		}
		// The chance is the attacker's. The defender gets three repeats of damage in the
		// attacker's heal range, which tickPoison applies.
		if (rollPoison()) {
			defender.poisonDamage = poisonMin;
			defender.poisonDamageMax = poisonMax;
			defender.startOverlay(1, 2);
		} else if (rollStun(defender) && defender.sealTurns <= 0) {
			defender.startOverlay(2, 2);
		}
		// Only one outcome applies. An evade deals no damage. An instant kill uses the full maxHp.
		// A critical doubles the damage.
		if (defender.rollEvade()) {
			defender.hitCount = 1;
			defender.acted = true;
			defender.startOverlay(3, 0);
		} else if (rollInstantKill(defender)) {
			defender.hitCount = 1;
			// pendingDamage is set to maxHp rather than added to, while the number shown is still
			// the rolled damage.
			defender.pendingDamage = defender.maxHp;
			defender.lagHp = defender.maxHp;
			defender.hpBar -= defender.maxHp;
			defender.setState(4);
			defender.showHitNumbers(damage, false);
			defender.startOverlay(5, 0);
		} else if (rollCritical()) {
			defender.hitCount = 1;
			int doubled = 2 * damage;
			defender.pendingDamage += doubled;
			defender.lagHp += doubled;
			defender.hpBar -= doubled;
			defender.setState(4);
			defender.showHitNumbers(doubled, true);
			BattleScreen.startFlash(0);
			defender.startOverlay(0, 0);
		} else {
			defender.hitCount = 1;
			defender.pendingDamage += damage;
			defender.lagHp += damage;
			defender.hpBar -= damage;
			defender.setState(4);
			defender.showHitNumbers(damage, false);
			defender.startOverlay(0, 0);
			BattleScreen.startEffect(0);
		}
		// The lag trail never shows more than the defender's remaining hp.
		if (defender.lagHp > defender.hp) {
			defender.lagHp = defender.hp;
		}
		// Every outcome, even an evade, restarts the loss-bar fade.
		defender.startLossFade();
	}

	/**
	 * Spawns hitCount numbers, each worth amount / hitCount, one every 10 loop steps, and advances
	 * all effects after each spawn. hitCount 3 with amount 100 shows three 33s, and hitCount 0
	 * shows none.
	 */
	public void showHitNumbers(int amount, boolean crit) {
		int step = 0;
		int hits = hitCount;
		while (hitCount > 0) {
			if (step % 10 == 0) {
				spawnDamageNumber(amount / hits, crit);
				updateEffects();
				hitCount--;
			}
			step++;
		}
		hitCount = 0;
	}

	public void spawnDamageNumber(int value, boolean crit) {
		if (crit) {
			spawnEffect(value, 4);
		} else {
			spawnEffect(value, 1);
		}
	}

	/**
	 * This unit is the defender here. dodgeRate is a percent chance against a roll of 0 to 100.
	 */
	public boolean rollEvade() {
		// spiritBuff is a timed bonus that tickSpiritBuff clears.
		if (Draw.random(0, 100) < dodgeRate + spiritBuff) {
			return true;
		}
		return false;
	}

	/**
	 * stunChance is a percent, halved against a boss by integer division, so 30 becomes 15 and 1
	 * becomes 0.
	 */
	public boolean rollStun(Unit defender) {
		if (stunChance == 0) {
			return false;
		}
		int roll = Draw.random(0, 100);
		int chance = stunChance;
		if (defender.boss) {
			chance /= 2;
		}
		if (roll < chance) {
			return true;
		}
		return false;
	}

	public boolean rollPoison() {
		if (poisonChance == 0) {
			return false;
		}
		if (Draw.random(0, 100) < poisonChance) {
			return true;
		}
		return false;
	}

	public boolean rollCritical() {
		if (critRate == 0) {
			return false;
		}
		if (Draw.random(0, 100) < critRate + agilityBuff) {
			return true;
		}
		return false;
	}

	/**
	 * The attacker's missing hp raises the chance: maxHp 500, hp 100 and power 2 add 400 / 198 = 2
	 * points. Bosses are immune.
	 */
	public boolean rollInstantKill(Unit defender) {
		if (instantKillChance == 0) {
			return false;
		}
		if (defender.boss) {
			return false;
		}
		if (Draw.random(0, 100) < (maxHp - hp) / (power * 99) + instantKillChance) {
			return true;
		}
		return false;
	}

	/**
	 * Overkill stops hp at 0. The unit is then dead with mp 0 and state 5, and later damage is
	 * ignored.
	 */
	public void takeDamage(int amount) {
		if (dead) {
			return;
		}
		hp -= amount;
		if (hp <= 0) {
			hp = 0;
			mp = 0;
			dead = true;
			setState(5);
		}
	}

	/**
	 * Spends amount of mp (the cost of the chosen skill).
	 */
	public void spendMp(int amount) {
		if (dead) {
			return;
		}
		mp -= amount;
		// mp never goes below 0, even when the cost exceeds it.
		if (mp <= 0) {
			mp = 0;
		}
	}

	/**
	 * While poisonTurns remains, deals one tick of poison between poisonDamage and
	 * poisonDamageMax, at least 1, and shows it as a type 1 number. strike sets the turns to 3
	 * through startOverlay(1, 2).
	 */
	public void tickPoison() {
		if (dead) {
			return;
		}
		if (poisonTurns > 0) {
			int amount = Draw.random(poisonDamage, poisonDamageMax);
			if (amount <= 0) {
				amount = 1;
			}
			spawnEffect(amount, 1);
			takeDamage(amount);
			poisonTurns--;
		}
	}

	/**
	 * While sealTurns is above 0, strike will not stun this unit again.
	 */
	public void tickSeal() {
		if (dead) {
			return;
		}
		if (sealTurns > 0) {
			sealTurns--;
		}
	}

	/**
	 * The buff stays while turns remain and is cleared on the first call after they reach 0, so 3
	 * turns last three calls and the buff is zeroed on the fourth. The other three buff ticks
	 * follow the same rule.
	 */
	public void tickAttackBuff() {
		if (dead) {
			return;
		}
		if (attackBuffTurns > 0) {
			attackBuffTurns--;
		} else {
			attackBuff = 0;
		}
	}

	public void tickDefenseBuff() {
		if (dead) {
			return;
		}
		if (defenseBuffTurns > 0) {
			defenseBuffTurns--;
		} else {
			defenseBuff = 0;
		}
	}

	public void tickAgilityBuff() {
		if (dead) {
			return;
		}
		if (agilityBuffTurns > 0) {
			agilityBuffTurns--;
		} else {
			agilityBuff = 0;
		}
	}

	public void tickSpiritBuff() {
		if (dead) {
			return;
		}
		if (spiritBuffTurns > 0) {
			spiritBuffTurns--;
		} else {
			spiritBuff = 0;
		}
	}

	/**
	 * Bounds of the current frame. paintHealthBar and paintOverlays use its height to place things
	 * above the sprite.
	 */
	public Bounds getBounds() {
		return this.animation.getFrameBounds(frame, false);
	}

	/**
	 * Type 1 is a plain number with a random sideways drift, types 2 and 3 start 20 pixels left
	 * and slow faster, and type 4 is placed by facing. value is drawn as digits.
	 */
	public void spawnEffect(int value, int type) {
		// When all slots are used, effectCount stays at 49 and that slot is overwritten.
		effectType[effectCount] = type;
		effectValue[effectCount] = value;
		switch (effectType[effectCount]) {
		case 1:
			effectLife[effectCount] = 17;
			effectDrift[effectCount] = Draw.random(-4, 4);
			effectGravity[effectCount] = 12;
			effectVelocity[effectCount] = 1;
			effectX[effectCount] = posX;
			effectY[effectCount] = posY - 20;
			effectAlpha[effectCount] = 255;
			break;
		case 2:
		case 3:
			effectLife[effectCount] = 10;
			effectDrift[effectCount] = 0;
			effectGravity[effectCount] = 20;
			effectVelocity[effectCount] = 3;
			effectX[effectCount] = posX - 20;
			effectY[effectCount] = posY - 20;
			effectAlpha[effectCount] = 255;
			break;
		case 4:
			effectLife[effectCount] = 20;
			effectDrift[effectCount] = 0;
			effectGravity[effectCount] = 12;
			effectVelocity[effectCount] = 1;
			if (facing == 0) {
				effectX[effectCount] = posX;
			} else {
				effectX[effectCount] = posX - 100;
			}
			effectY[effectCount] = posY - 20;
			break;
		default:
			break;
		}
		// keep the next slot inside the arrays
		if (effectCount < effectLife.length - 1) {
			effectCount++;
		}
	}

	/**
	 * Moves and fades the floating numbers; frees the slots once the newest one has expired.
	 */
	public void updateEffects() {
		for (int i = 0; i < effectLife.length; ++i) {
			if (effectLife[i] > 0) {
				effectLife[i]--;
				if (facing == 0) {
					effectX[i] += effectDrift[i];
				} else {
					effectX[i] -= effectDrift[i];
				}
				// Each step gravity drops by velocity and y rises by gravity. A type 1 number
				// (gravity 12, velocity 1, life 17) climbs 66 pixels by step 12, then falls back
				// to 51 above its start, while alpha drops 10 per step from 255 to 85.
				effectGravity[i] -= effectVelocity[i];
				effectY[i] -= effectGravity[i];
				effectAlpha[i] -= 10;
				if (effectAlpha[i] < 0) {
					effectAlpha[i] = 0;
				}
			} else {
				effectType[i] = 0;
				effectLife[i] = 0;
			}
		}
		// Slots are reused from 0 only once the most recently filled one has expired.
		if (effectCount > 0 && effectLife[effectCount - 1] <= 0) {
			effectCount = 0;
		}
	}

	/**
	 * Types 1 to 3 draw faded digits with a digit width of one tenth of the image width. Type 4
	 * draws BattleScreen.baoImage with unfaded digits to its right.
	 */
	public void paintEffects(Graphics graphics) {
		Image image = null;
		for (int i = 0; i < effectLife.length; ++i) {
			if (effectLife[i] > 0) {
				if (effectType[i] == 1) {
					image = BattleScreen.huangImage;
				} else if (effectType[i] == 2) {
					image = BattleScreen.lvImage;
				} else if (effectType[i] == 3) {
					image = BattleScreen.lanImage;
				} else if (effectType[i] == 4) {
					image = BattleScreen.baoSImage;
				}
				switch (effectType[i]) {
				case 1:
				case 2:
				case 3:
					Draw.drawNumberFaded(graphics, image, effectValue[i] + "", effectX[i],
							effectY[i], image.getWidth() / 10, 0,
							effectAlpha[i]);
					break;
				case 4:
					GameEngine.resetClip(graphics);
					graphics.drawImage(BattleScreen.baoImage, effectX[i],
							effectY[i], 0);
					Draw.drawNumber(graphics, image, effectValue[i] + "", effectX[i]
							+ BattleScreen.baoImage.getWidth(), effectY[i], image
							.getWidth() / 10, 0);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Overlay types 0 to 5 restart their tick and take their length from the effect animation
	 * action of the same index. Types 1, 2 and 6 to 9 set a turn count of duration + 1, so
	 * duration 2 gives 3 turns. Each call clears mirrored.
	 */
	public void startOverlay(int type, int duration) {
		lastOverlay = (byte) type;
		switch (this.lastOverlay) {
		case 0:
			damageFxTick = 0;
			damageFxLength = BattleScreen.effectAnimation.actions[0].frameCount;
			break;
		case 1:
			poisonFxTick = 0;
			poisonTurns = duration + 1;
			poisonFxLength = BattleScreen.effectAnimation.actions[1].frameCount;
			break;
		case 2:
			sealFxTick = 0;
			sealTurns = duration + 1;
			sealFxLength = BattleScreen.effectAnimation.actions[2].frameCount;
			break;
		case 3:
			missFxTick = 0;
			missFxLength = BattleScreen.effectAnimation.actions[3].frameCount;
			break;
		case 4:
			itemFxTick = 0;
			itemFxLength = BattleScreen.effectAnimation.actions[4].frameCount;
			break;
		case 5:
			killFxTick = 0;
			killFxLength = BattleScreen.effectAnimation.actions[5].frameCount;
			break;
		case 6:
			attackBuffTurns = duration + 1;
			break;
		case 7:
			defenseBuffTurns = duration + 1;
			break;
		case 8:
			spiritBuffTurns = duration + 1;
			break;
		case 9:
			agilityBuffTurns = duration + 1;
			break;
		default:
			break;
		}
		mirrored = false;
	}

	/**
	 * Advances every overlay; paintOverlays draws each one while its tick is below its length. The
	 * poison (hit) and seal (strike) overlays restart while repeats remain.
	 */
	public void tickOverlays() {
		if (damageFxLength > 0) {
			damageFxTick++;
		}
		if (pendingLength > 0) {
			pendingTick++;
		}
		if (missFxLength > 0) {
			missFxTick++;
		}
		if (itemFxLength > 0) {
			itemFxTick++;
		}
		if (killFxLength > 0) {
			killFxTick++;
		}
		// Buffs whose turns have run out are zeroed here too, even on a dead unit.
		if (attackBuffTurns <= 0) {
			attackBuff = 0;
		}
		if (defenseBuffTurns <= 0) {
			defenseBuff = 0;
		}
		if (spiritBuffTurns <= 0) {
			spiritBuff = 0;
		}
		if (agilityBuffTurns <= 0) {
			agilityBuff = 0;
		}
		if (poisonFxLength > 0) {
			poisonFxTick++;
		}
		if (poisonTurns > 0 && poisonFxTick >= poisonFxLength) {
			poisonFxTick = 0;
			poisonFxLength = BattleScreen.effectAnimation.actions[1].frameCount;
		}
		if (sealFxLength > 0) {
			sealFxTick++;
		}
		if (sealTurns > 0 && sealFxTick >= sealFxLength) {
			sealFxTick = 0;
			sealFxLength = BattleScreen.effectAnimation.actions[2].frameCount;
		}
	}

	/**
	 * Clears every turn counter and buff amount. Overlay ticks and lengths are left alone.
	 */
	public void resetTimers() {
		poisonTurns = 0;
		sealTurns = 0;
		attackBuffTurns = 0;
		defenseBuffTurns = 0;
		spiritBuffTurns = 0;
		agilityBuffTurns = 0;
		attackBuff = 0;
		defenseBuff = 0;
		agilityBuff = 0;
		spiritBuff = 0;
	}

	/**
	 * Each overlay uses the effect animation action that matches its startOverlay type.
	 */
	public void paintOverlays(Graphics graphics) {
		if (damageFxTick < damageFxLength) {
			BattleScreen.effectAnimation.paintAction(graphics, 0, damageFxTick, posX,
					posY + spriteHeight - getBounds().height / 2, mirrored);
		}
		if (missFxTick < missFxLength) {
			BattleScreen.effectAnimation
					.paintAction(graphics, 3, missFxTick, posX, posY - getBounds().height, false);
		}
		if (itemFxTick < itemFxLength) {
			BattleScreen.effectAnimation.paintAction(graphics, 4, itemFxTick, posX, posY, mirrored);
		}
		if (killFxTick < killFxLength) {
			BattleScreen.effectAnimation.paintAction(graphics, 5, killFxTick, posX, posY
					- getBounds().height, mirrored);
		}
		if (poisonFxTick < poisonFxLength) {
			BattleScreen.effectAnimation.paintAction(graphics, 1, poisonFxTick, posX, posY, mirrored);
		}
		if (sealFxTick < sealFxLength) {
			BattleScreen.effectAnimation.paintAction(graphics, 2, sealFxTick, posX, posY
					- getBounds().height, mirrored);
		}
	}

	/**
	 * 加载图像
	 */
	public static Image loadImage(String path) {
		// The cache is keyed by path. The same BattleScreen.imageCache also holds Animation
		// objects under their .a2 keys.
		if (BattleScreen.imageCache.containsKey(path)) {
			return (Image) BattleScreen.imageCache.get(path);
		} else {
			Image image = Draw.loadImage(path);
			BattleScreen.imageCache.put(path, image);
			return image;
		}
	}

}

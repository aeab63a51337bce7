package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A fighter on the battle field. Side 0 is built from a Player and side 1 from an Encounter.
 */
public class Unit {
	public UnitData owner;
	public Player stage;
	public MonsterRecord wave;
	public byte side;
	Unit target;
	public Animation animation;
	public Action action;
	public Frame frame;
	public int actionIndex;
	public int tick;
	public int frameIndex;
	public boolean actionPath;
	public byte targetIndex;
	public byte slotIndex;
	public boolean holdLastFrame;
	boolean visible;
	boolean allowFirstAction;
	boolean acted;
	public int recoil;
	boolean immune;
	public int forcedDamage;
	boolean pendingUse;
	boolean guarded;
	boolean lowHp;
	boolean aiActed;
	public int hitCount;
	public int waitTicks;
	public int state;
	public byte facing;
	public byte facingOffset;
	public int homeX;
	public int homeY;
	public int posX;
	public int posY;
	public int spriteWidth;
	public int spriteHeight;
	public int lagHp;
	public int fadeA;
	public int fadeB;
	public int fadeC;
	public boolean fadingIn;
	public boolean lagging;
	public int hpBar;
	public int power;
	public int hp;
	public int maxHp;
	public int mp;
	public int maxMp;
	public int attackMin;
	public int attackMax;
	public int healMin;
	public int healMax;
	public int defense;
	/** Magic defence: lowers the damage of spells (EffectManager). */
	public int critDamage;
	public int skillChance;
	public int counterChance;
	public int stunChance;
	public int dodgeChance;
	public int reflectChance;
	public int weaponBonus;
	boolean dead;
	boolean pendingApply;
	public int attackSpeed;
	public int animFrame;
	public int phaseTicks;
	public int pulseTicks;
	public int shakeTicks;
	public int poisonDamage;
	public int hitMax;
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
	public int hitTick;
	public int hitLength;
	public int sealTurns;
	public int strikeTick;
	public int strikeLength;
	public int animTimer;
	public int phaseTimer;
	public int shakeTimer;
	public int pulseTimer;
	public int itemFxLength;
	public int itemFxTick;
	public int killFxLength;
	public int killFxTick;
	public byte lastOverlay;
	public boolean mirrored;

	public Unit(Player player, int homeX, int homeY) {
		this.stage = player;
		// Stats must be refreshed before owner is read and applyPlayer copies them.
		this.stage.refreshStats();
		owner = player.profile;
		side = 0;
		// The animation must be loaded before setState, because loadFrame reads animation.actions.
		loadAnimation(owner.spritePath, owner.actionNames);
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

	public void applyPlayer(Player player) {
		power = player.level;
		hp = player.hp;
		maxHp = player.maxHp;
		mp = player.mp;
		maxMp = player.maxMp;
		attackMin = player.attackMin;
		attackMax = player.attackMax;
		healMin = player.healMin;
		healMax = player.healMax;
		defense = player.defense;
		critDamage = player.critDamage;
		skillChance = player.critRate;
		counterChance = player.dodgeRate;
		stunChance = player.stunChance;
		dodgeChance = player.dodgeChance;
		reflectChance = player.reflectChance;
		attackSpeed = owner.attackSpeed;
		immune = false;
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
		stage.hp = hp;
		stage.mp = mp;
		if (stage.hp <= 0) {
			stage.hp = 1;
		}
	}

	public Unit(Encounter encounter, int homeX, int homeY, int level) {
		wave = encounter.monster;
		side = 1;
		loadAnimation(wave.spritePath, wave.actionNames);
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

	public void loadMonster(int level) {
		power = level;
		hp = wave.hp;
		maxHp = wave.hp;
		attackMin = wave.attack;
		attackMax = wave.attack;
		healMin = wave.magic;
		healMax = wave.magic;
		defense = wave.defense;
		critDamage = wave.resistance;
		skillChance = wave.critRate;
		counterChance = wave.dodgeRate;
		stunChance = wave.stunChance;
		dodgeChance = wave.dodgeChance;
		immune = wave.isBoss;
		attackSpeed = wave.scale;
	}

	public void rollLevel(int level) {
		if (!immune) {
			// The roll can fall below 1 at low levels, so it is raised to 1. strike and
			// rollInstantKill divide by power.
			power = Draw.random(level - 1, level + 1);
			power = power > 1 ? power : 1;
			for (int i = 0; i < power; ++i) {
				hp += wave.hpGrowth;
				// Only the last pass of the loop counts: the bar and maximum end at the fully
				// grown hp.
				hpBar = maxHp = hp;
				attackMin += wave.attackGrowth;
				attackMax += wave.attackGrowth;
				healMin += wave.healGrowth;
				healMax += wave.healGrowth;
				critDamage += wave.critGrowth;
				defense += wave.defenseGrowth;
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
	 * Places this unit half the target's sprite width to one side of the target's home, on the
	 * side given by facing.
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

	public void startTarget(Unit target) {
		this.target = target;
	}

	public void clearRecoil() {
		recoil = 0;
	}

	public void resetSpeed() {
		fadeA = 160;
		fadeC = 0;
		fadeB = 0;
		fadingIn = true;
	}

	/**
	 * After the fade, lagHp drains by maxHp/30 per call, at least 1. For example, maxHp 300 drains
	 * 10 a call.
	 */
	public void updateRecoil() {
		if (fadingIn) {
			updateFade();
		}
		if (lagging) {
			int drop = Math.max(1, maxHp / 30);
			lagHp -= drop;
			if (lagHp <= 0) {
				lagHp = 0;
				lagging = false;
			}
		}
	}

	/**
	 * A climbs 20 per call and B and C climb 10, each capped at 255. From resetSpeed, A is done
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
	 * The threshold is 20% of maxHp: maxHp 250 gives 50. State 5 is the death state set by
	 * takeDamage and is never replaced here.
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

	public void loadFrame() {
		// Each state owns two actions, and facingOffset picks one. tick must stay below the
		// action's frameIndices length.
		actionIndex = (state << 1) + facingOffset;
		action = this.animation.actions[actionIndex];
		frame = this.animation.frames[action.frameIndices[tick]];
		frameIndex = tick;
	}

	public void paint(Graphics graphics) {
		if (visible) {
			int drawX = posX - (spriteWidth >> 1) + BattleScreen.effectOffsetX;
			int drawY = posY + (spriteHeight >> 1) + BattleScreen.effectOffsetY;
			animation.paintFrame(graphics, frame, drawX, drawY, false);
			if (!dead) {
				paintHealthBar(graphics);
			}
			// States 1 to 3 are the attack states that canAttack accepts. Overlay effects are
			// hidden during them.
			if (!dead && state != 1 && state != 2 && state != 3) {
				paintOverlays(graphics);
			}
		}
	}

	public void paintHealthBar(Graphics graphics) {
		GameEngine.resetClip(graphics);
		int barWidth = 44;
		int barHeight = 4;
		if (this.side == 1) {
			graphics.setColor(0);
			graphics.drawRect(posX - (barWidth >> 1), posY - spriteHeight
					- this.getBounds().height, barWidth, barHeight - 1);
			graphics.setColor(15138827);
			// The fill scales hpBar to 43 pixels: hpBar 50 of maxHp 200 gives 50*43/200 = 10.
			graphics.fillRect(posX - (barWidth >> 1) + 1, posY - spriteHeight
					- this.getBounds().height + 1, (hpBar * (barWidth - 1) / maxHp),
					barHeight - 2);
		}
	}

	/**
	 * An image that fails to load stops the loop and leaves the remaining slots null. The
	 * Animation is cached by key, so units with the same sprite share one.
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

	public boolean canAttack() {
		if (action == null) {
			return false;
		}
		if (state != 1 && state != 2 && state != 3 || !action.hitFrames[frameIndex]) {
			return false;
		}
		return true;
	}

	public boolean isHitFrame() {
		if (action.hitFrames[frameIndex]) {
			return true;
		}
		return false;
	}

	public EquipDef selectedSkill(boolean first) {
		int index;
		if (first) {
			index = stage.skillCursor;
		} else {
			index = stage.itemCursor;
		}
		return (EquipDef) stage.learnedSkills.elementAt(index);
	}

	public void strike(Unit defender) {
		// Both rolls include the animFrame bonus. For example, with rolls 14 and 16, power 2 and
		// attackSpeed 1, the result is (7+16)*1 = 23. Against defense 5 with no phase bonus that
		// leaves 18. Never below 1, unless forcedDamage replaces it.
		int roll1 = Draw.random(attackMin + animFrame, attackMax + animFrame);
		int roll2 = Draw.random(attackMin + animFrame, attackMax + animFrame);
		int rawDamage = (roll1 / power + roll2) * attackSpeed
				- (defender.defense + defender.phaseTicks);
		int damage = rawDamage > 1 ? rawDamage : 1;
		if (defender.forcedDamage != 0) {
			damage = defender.forcedDamage;
		}
		// The chance is the attacker's. The defender gets three repeats of damage in the
		// attacker's heal range, which tickPoison applies.
		if (rollPoison()) {
			defender.poisonDamage = healMin;
			defender.hitMax = healMax;
			defender.startAction(1, 2);
		} else if (rollStun(defender) && defender.sealTurns <= 0) {
			defender.startAction(2, 2);
		}
		// Only one outcome applies. An evade deals no damage. An instant kill uses the full maxHp.
		// A critical doubles the damage.
		if (defender.rollEvade()) {
			defender.hitCount = 1;
			defender.acted = true;
			defender.startAction(3, 0);
		} else if (rollInstantKill(defender)) {
			defender.hitCount = 1;
			defender.recoil = defender.maxHp;
			defender.lagHp = defender.maxHp;
			defender.hpBar -= defender.maxHp;
			defender.setState(4);
			defender.applyHits(damage, false);
			defender.startAction(5, 0);
		} else if (rollCritical()) {
			defender.hitCount = 1;
			int doubled = 2 * damage;
			defender.recoil += doubled;
			defender.lagHp += doubled;
			defender.hpBar -= doubled;
			defender.setState(4);
			defender.applyHits(doubled, true);
			BattleScreen.startFlash(0);
			defender.startAction(0, 0);
		} else {
			defender.hitCount = 1;
			defender.recoil += damage;
			defender.lagHp += damage;
			defender.hpBar -= damage;
			defender.setState(4);
			defender.applyHits(damage, false);
			defender.startAction(0, 0);
			BattleScreen.startEffect(0);
		}
		// The lag bar never shows more than the defender's current hp.
		if (defender.lagHp > defender.hp) {
			defender.lagHp = defender.hp;
		}
		defender.resetSpeed();
	}

	/**
	 * Shows one number every ten steps until hitCount is used up, each worth amount/hits. When
	 * hitCount is 0 nothing is shown and no division happens.
	 */
	public void applyHits(int amount, boolean crit) {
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

	public boolean rollEvade() {
		// shakeTicks is a timed bonus that tickSpiritBuff clears.
		if (Draw.random(0, 100) < counterChance + shakeTicks) {
			return true;
		}
		return false;
	}

	public boolean rollStun(Unit defender) {
		if (stunChance == 0) {
			return false;
		}
		int roll = Draw.random(0, 100);
		int chance = stunChance;
		if (defender.immune) {
			// Immune defenders halve the stun chance: 30 becomes 15.
			chance /= 2;
		}
		if (roll < chance) {
			return true;
		}
		return false;
	}

	public boolean rollPoison() {
		if (dodgeChance == 0) {
			return false;
		}
		if (Draw.random(0, 100) < dodgeChance) {
			return true;
		}
		return false;
	}

	public boolean rollCritical() {
		if (skillChance == 0) {
			return false;
		}
		if (Draw.random(0, 100) < skillChance + pulseTicks) {
			return true;
		}
		return false;
	}

	public boolean rollInstantKill(Unit defender) {
		if (reflectChance == 0) {
			return false;
		}
		if (defender.immune) {
			return false;
		}
		// Missing hp raises the chance. For maxHp 1000, hp 200 and power 2, 800/198 adds 4.
		if (Draw.random(0, 100) < (maxHp - hp) / (power * 99) + reflectChance) {
			return true;
		}
		return false;
	}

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
	public void setPendingLevel(int amount) {
		if (dead) {
			return;
		}
		mp -= amount;
		if (mp <= 0) {
			mp = 0;
		}
	}

	/**
	 * Deals one random amount per call, at least 1, while repeats remain.
	 */
	public void tickPoison() {
		if (dead) {
			return;
		}
		if (poisonTurns > 0) {
			int amount = Draw.random(poisonDamage, hitMax);
			if (amount <= 0) {
				amount = 1;
			}
			spawnEffect(amount, 1);
			takeDamage(amount);
			poisonTurns--;
		}
	}

	public void tickSeal() {
		if (dead) {
			return;
		}
		if (sealTurns > 0) {
			sealTurns--;
		}
	}

	/**
	 * The bonus stays while the timer runs and is cleared once it reaches 0. The next three
	 * methods work the same way.
	 */
	public void tickAttackBuff() {
		if (dead) {
			return;
		}
		if (animTimer > 0) {
			animTimer--;
		} else {
			animFrame = 0;
		}
	}

	public void tickDefenseBuff() {
		if (dead) {
			return;
		}
		if (phaseTimer > 0) {
			phaseTimer--;
		} else {
			phaseTicks = 0;
		}
	}

	public void tickAgilityBuff() {
		if (dead) {
			return;
		}
		if (pulseTimer > 0) {
			pulseTimer--;
		} else {
			pulseTicks = 0;
		}
	}

	public void tickSpiritBuff() {
		if (dead) {
			return;
		}
		if (shakeTimer > 0) {
			shakeTimer--;
		} else {
			shakeTicks = 0;
		}
	}

	public Bounds getBounds() {
		return this.animation.getFrameBounds(frame, false);
	}

	/**
	 * Type 1 is a normal number, 2 and 3 use other digit strips, and 4 is a critical. When all
	 * slots are in use, the last slot is overwritten.
	 */
	public void spawnEffect(int value, int type) {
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
		if (effectCount > 0 && effectLife[effectCount - 1] <= 0) {
			effectCount = 0;
		}
	}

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
					// The strip is split into ten equal digit glyphs.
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
	 * Types 0 to 5 start the overlay of the same index in effectAnimation, and types 1 and 2 also
	 * set duration+1 repeats. Types 6 to 9 run bonus timers for duration+1 ticks.
	 */
	public void startAction(int type, int duration) {
		lastOverlay = (byte) type;
		switch (this.lastOverlay) {
		case 0:
			damageFxTick = 0;
			damageFxLength = BattleScreen.effectAnimation.actions[0].frameCount;
			break;
		case 1:
			hitTick = 0;
			poisonTurns = duration + 1;
			hitLength = BattleScreen.effectAnimation.actions[1].frameCount;
			break;
		case 2:
			strikeTick = 0;
			sealTurns = duration + 1;
			strikeLength = BattleScreen.effectAnimation.actions[2].frameCount;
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
			animTimer = duration + 1;
			break;
		case 7:
			phaseTimer = duration + 1;
			break;
		case 8:
			shakeTimer = duration + 1;
			break;
		case 9:
			pulseTimer = duration + 1;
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
	public void tickCounters() {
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
		if (animTimer <= 0) {
			animFrame = 0;
		}
		if (phaseTimer <= 0) {
			phaseTicks = 0;
		}
		if (shakeTimer <= 0) {
			shakeTicks = 0;
		}
		if (pulseTimer <= 0) {
			pulseTicks = 0;
		}
		if (hitLength > 0) {
			hitTick++;
		}
		if (poisonTurns > 0 && hitTick >= hitLength) {
			hitTick = 0;
			hitLength = BattleScreen.effectAnimation.actions[1].frameCount;
		}
		if (strikeLength > 0) {
			strikeTick++;
		}
		if (sealTurns > 0 && strikeTick >= strikeLength) {
			strikeTick = 0;
			strikeLength = BattleScreen.effectAnimation.actions[2].frameCount;
		}
	}

	public void resetTimers() {
		poisonTurns = 0;
		sealTurns = 0;
		animTimer = 0;
		phaseTimer = 0;
		shakeTimer = 0;
		pulseTimer = 0;
		animFrame = 0;
		phaseTicks = 0;
		pulseTicks = 0;
		shakeTicks = 0;
	}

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
		if (hitTick < hitLength) {
			BattleScreen.effectAnimation.paintAction(graphics, 1, hitTick, posX, posY, mirrored);
		}
		if (strikeTick < strikeLength) {
			BattleScreen.effectAnimation.paintAction(graphics, 2, strikeTick, posX, posY
					- getBounds().height, mirrored);
		}
	}

	/**
	 * 加载图像
	 */
	public static Image loadImage(String path) {
		// Shares one table with the .a2 animations, so an image path must not equal an animation
		// key.
		if (BattleScreen.imageCache.containsKey(path)) {
			return (Image) BattleScreen.imageCache.get(path);
		} else {
			Image image = Draw.loadImage(path);
			BattleScreen.imageCache.put(path, image);
			return image;
		}
	}

}

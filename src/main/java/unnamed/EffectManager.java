package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Skill effects in battle. prepare loads the chosen skill's effect animation into
 * BattleScreen.bonusAnim. cast, called on the caster's cast frame, delivers the skill and starts
 * the effect over every target. Once the effect has played through, the caster counts as acted,
 * so BattleScreen can end the turn.
 *
 * Spells (kinds 0 to 2 and 5) hurt like a normal hit: the damage is held in the target's pendingDamage
 * and lands when the caster's turn ends. A spell with effectType 1 also poisons, 2 also seals.
 * Support skills (kinds 3 and 4) only set the caster's pendingUse; BattleScreen then applies
 * their heal, buffs, cures and revive. Monsters cast only kinds 0 to 2: a monster skill of
 * another kind is never released and its turn never ends.
 */
public class EffectManager {
    /** True while an effect is playing. */
    public boolean active;
    Unit caster;
    Unit[] targets;
    /** Frame of effect action 0 being shown, and the action's length. */
    int tick;
    int length;
    /** Set by update once the effect has played through; cleanup then drops it. */
    boolean done;

    /**
     * Loads the effect of skill: the animation GameCanvas.actionPath + "eff" + animationId +
     * ".a2", drawn from the image of the same name. Both are cached in BattleScreen.imageCache,
     * which the battle clears when it ends.
     */
    public void prepare(EquipDef skill) {
        String name = GameCanvas.actionPath + "eff" + skill.animationId;
        String key = name + ".a2";
        if (BattleScreen.imageCache.containsKey(key)) {
            BattleScreen.bonusAnim = (Animation) BattleScreen.imageCache.get(key);
        } else {
            Image[] images = new Image[]{Unit.loadImage(name + GameCanvas.imageExt)};
            BattleScreen.bonusAnim = Animation.load(key, images);
            BattleScreen.imageCache.put(key, BattleScreen.bonusAnim);
        }
    }

    /**
     * Delivers skill from caster to targets and starts its effect. A spell hits every living
     * target for the caster's attack roll (with its attack buff) plus the skill's attack, less
     * the target's magic defence (magicDefense), and at least 1. An attack roll of 12, skill attack
     * 20 and magic defence 8 give 24.
     */
    public void cast(EquipDef skill, Unit caster, Unit[] targets) {
        this.caster = caster;
        this.targets = targets;
        tick = 0;
        length = BattleScreen.bonusAnim.actions[0].frameCount;
        done = false;
        active = true;
        if (skill.kind == 3 || skill.kind == 4) {
            caster.pendingUse = true;
            return;
        }
        for (int i = 0; i < targets.length; ++i) {
            Unit target = targets[i];
            if (!target.dead) {
                int damage = Draw.random(caster.attackMin + caster.attackBuff,
                        caster.attackMax + caster.attackBuff) + skill.attack - target.magicDefense;
                if (damage < 1) {
                    damage = 1;
                }
                // The same bookkeeping as a normal hit in Unit.strike: held damage, loss segment,
                // monster bar, hurt state and the floating number.
                target.hitCount = 1;
                target.pendingDamage += damage;
                target.lagHp += damage;
                target.hpBar -= damage;
                target.setState(4);
                target.showHitNumbers(damage, false);
                if (target.lagHp > target.hp) {
                    target.lagHp = target.hp;
                }
                target.startLossFade();
                // effectType 1 also poisons and 2 seals, for the same turns as a hit's poison
                // and seal in Unit.strike.
                if (skill.effectType == 1) {
                    target.poisonDamage = caster.poisonMin;
                    target.poisonDamageMax = caster.poisonMax;
                    target.startOverlay(1, 2);
                } else if (skill.effectType == 2 && target.sealTurns <= 0) {
                    target.startOverlay(2, 2);
                }
            }
        }
        BattleScreen.startEffect(0);
    }

    /** Advances the effect one frame. On its last frame the caster's action is done. */
    public void update() {
        ++tick;
        if (tick >= length) {
            caster.acted = true;
            done = true;
        }
    }

    /** Drops a finished effect, which ends active. */
    public void cleanup() {
        if (done) {
            caster = null;
            targets = null;
            active = false;
        }
    }

    /** Draws the effect over each target that is still shown (hidden dead monsters are skipped). */
    public void paint(Graphics g) {
        GameEngine.resetClip(g);
        for (int i = 0; i < targets.length; ++i) {
            if (targets[i].visible) {
                BattleScreen.bonusAnim.paintAction(g, 0, tick, targets[i].posX, targets[i].posY,
                        false);
            }
        }
    }
}

/*
 * Runs one turn-based battle between the party's heroes and a group of encounter monsters. start
 * stores the inputs and sets phase 5. From then on, updateBattle builds images and units one step
 * per frame, then drives a phase machine of command input, monster turn, fleeing, panel animation
 * and results. paintUpdate reads keys for the command and result phases, and paint draws the
 * background, the depth-sorted sprites, the hero stat strip and the current popup. The static
 * heroes, monsters, activeHero and activeMonster arrays are shared by every method until endBattle
 * clears them. Rewards are rolled during loading but reach playerStats only through saveLoot at
 * the close of the result screens.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance is reused from battle to battle: finished is true between battles, start clears it
 * and endBattle sets it again.
 */
public class BattleScreen {
   /**
    * Emptied when a battle starts loading and again as the last step of endBattle.
    */
   public static Hashtable imageCache = new Hashtable();
   /**
    * Drawn by drawConfirmButtons, the first left-aligned and the second right-aligned along the
    * bottom edge of each popup.
    */
   private static final String[] buttonLabels = new String[]{"确定", "返回"};
   public String hint;
   /**
    * yellowStyle is used for the goods and skill description panels. whiteStyle, below, is used
    * for the result text.
    */
   public static final TextStyle yellowStyle = new TextStyle(16776960, 0, (byte)1);
   public static final TextStyle whiteStyle = new TextStyle(16777215, 0, (byte)1);
   /**
    * 18 entries, read with Draw.frameTick % 18. Each value is held for 3 frames.
    */
   public static final byte[] arrowBobOffsets = new byte[]{-2, -2, -2, -4, -4, -4, -6, -6, -6, -4, -4, -4, -2, -2, -2, 0, 0, 0};
   /**
    * 20 entries, read with Draw.frameTick % 20. Each value is held for 2 frames.
    */
   public static final byte[] pulseOffsets = new byte[]{
      -1, -1, -2, -2, -3, -3, -4, -4, -5, -5, -4, -4, -3, -3, -2, -2, -1, -1, 0, 0
   };
   /**
    * Read with Draw.frameTick % 8 to pick the command menu cursor frame.
    */
   public static final byte[] knobFrames = new byte[]{0, 0, 0, 1, 1, 1, 2, 2, 2};
   /**
    * One offset per command menu entry, indexed by commandIndex.
    */
   public static final byte[] sideOffsets = new byte[]{0, 0, 0, -3, 5, 3, 10};
   /**
    * Read with Draw.frameTick % 8 to pick the grid cursor frame.
    */
   public static final byte[] pulseFrames = new byte[]{0, 0, 0, 1, 1, 1, 2, 2, 2};
   public boolean stopped;
   /**
    * True while the popup list shows skills and false while it shows summons. It decides whether
    * skillCursor or summonCursor is read, clamped and written back.
    */
   public boolean skillMode;
   private int screenWidth;
   private int screenHeight;
   /**
    * Index into bagSlots[0] of the highlighted stack. It is copied from bagGrid.getSelected after
    * every grid change or bag resize, so it stays below the bag size.
    */
   int bagIndex;
   /**
    * Paged grid over the first bag list. It is rebuilt in start and dropped in endBattle.
    */
   PageGrid bagGrid;
   // 0 command input, 1 monster turn, 2 result, 4 fleeing, 5 loading, 6 panel animation, 7 battle tip
   int phase = -1;
   /**
    * Step of the command input while phase is 0: 0 waits for OK, 1 is the command menu, 2 the
    * attack target, 3 the skill list, 4 the skill target, 5 the bag grid, 6 the item target, and
    * 7, 8 and 9 run an attack, skill or item.
    */
   int subPhase = -1;
   /**
    * Set true at load only on the path that shows the one-time battle tip.
    */
   public boolean allowAttackSkill;
   /**
    * When true, showResult treats every surviving hero below the level cap as levelled up, and
    * subPhase 8 skips applySupportSkill.
    */
   public boolean allowFirst;
   public boolean finished;
   /**
    * Holds resultWin or resultLose. A successful flee also stores resultWin.
    */
   public byte resultFlag;
   public static byte resultWin = 0;
   public static byte resultLose = 1;
   public boolean ignoreDefeat;
   /**
    * Loaded at load step 5 from one action file with five sheets. drawHeroStats paints its actions
    * 6 to 9 as buff icons.
    */
   public static Animation effectAnimation;
   public static Animation bonusAnim;
   public String followUpScript;
   public int backgroundIndex;
   /**
    * False when any monster is a boss. Checked only when the flee command is confirmed.
    */
   public boolean fleeAllowed;
   /**
    * Counts down once per frame in phase 4. The escape roll happens when it drops below zero.
    */
   public int fleeTimer;
   /**
    * Set on a successful escape. The next phase-4 frame sees it and calls endBattle.
    */
   public boolean escaped;
   /**
    * Set by the flee command whether or not fleeing is allowed. It lets checkTurnEndAll end the
    * hero's turn without an action animation.
    */
   public boolean fleeRequested;
   /**
    * Set when an item target is confirmed, so checkTurnEndAll can end the turn once acted is set,
    * without waiting for an action animation.
    */
   public boolean turnEnded;
   /**
    * Rebuilt at each load from heroData and monsterData. Index order is the order in which units
    * act and the order of the stat columns.
    */
   public static Unit[] heroes;
   public static Unit[] monsters;
   /**
    * Holds every hero unit followed by every monster unit. Indices into this vector are what
    * spriteOrder holds.
    */
   private Vector sprites = new Vector();
   private Player[] heroData;
   private Encounter[] monsterData;
   /**
    * The hero whose command is being entered. Its targetIndex and slotIndex are the monster and
    * hero cursors.
    */
   private static Unit activeHero;
   /**
    * The monster currently acting. It is set by selectNextMonster and cleared only by endBattle.
    */
   private static Unit activeMonster;
   /**
    * Per-frame sort keys (unit posY) and sprite indices. They are sized at load step 9, once every
    * unit is in sprites.
    */
   private int[] spriteOrderKeys;
   private int[] spriteOrder;
   /**
    * Flat x,y pairs, one pair per hero slot. Slot i uses entries 2i and 2i+1.
    */
   private int[] heroLayout;
   private int[] monsterLayout;
   /**
    * Plays skill casts. It is updated every frame while active, in any phase, and painted over the
    * units.
    */
   private EffectManager skillEffects;
   /**
    * Skill the acting monster is casting. Monsters act one at a time, so a single field is enough,
    * and tickUnit reads it at the caster's hit frame.
    */
   EquipDef pendingSkill;
   /**
    * Drawn centred each frame, shifted by effectOffsetX and effectOffsetY while a shake runs.
    */
   public static Image background;
   private Image frameImage;
   private Image panelStrip;
   private Image barBack;
   private Image barKnob;
   private Image[] headIcons;
   private Image[] heads;
   private Image dwImage;
   private Image htImage;
   private Image slotImage;
   private Image d4Image;
   private Image arrowImage;
   private Image danyaoImage;
   BattlePanel goodsInfo;
   private Menu skillList;
   private Image skillImage;
   BattlePanel skillInfo;
   /**
    * Skill confirmed by the active hero, kept so subPhase 8 can apply it and the hint can name it.
    */
   EquipDef pendingHeroSkill;
   private Image huangziImage;
   private Image xiegangImage;
   public static Image huangImage;
   public static Image lvImage;
   public static Image lanImage;
   private Image zhanjtImage;
   private Image shengjiImage;
   BattlePanel resultText;
   public static Image baoSImage;
   public static Image baoImage;
   /**
    * Sum of the experience rolls over all encounters. Each living hero below the level cap
    * receives the whole amount; it is not split.
    */
   public int expGained;
   /**
    * One line per dropped stack, each line starting with a newline. It is built after all rolls,
    * so merged drops appear once.
    */
   public String lootText = "";
   private int moneyGained;
   private Vector droppedItems = new Vector();
   private Vector droppedEquips = new Vector();
   /**
    * 0 while the experience page shows, 1 while the loot and learned-skill page shows.
    */
   byte resultMode;
   /**
    * Red and black flash state. startFlash arms it, updateFlash advances it and paintFlash draws
    * it.
    */
   public static boolean flashActive;
   public static int flashTimer;
   public static byte flashType;
   /**
    * Background shake state. effectOffsetX and effectOffsetY are added to the background position
    * in paint.
    */
   public static boolean effectActive;
   public static int effectTimer;
   public static byte effectType;
   public static int effectOffsetX;
   public static int effectOffsetY;
   /**
    * Current rectangle of the animated panel. It grows from the panelStart position toward
    * panelMinX and panelMinY with full size panelMaxW by panelMaxH, panelStep pixels per frame.
    */
   int panelX;
   int panelY;
   int panelW;
   int panelH;
   int panelMinX;
   int panelMinY;
   int panelMaxW;
   int panelMaxH;
   int panelStartX;
   int panelStartY;
   int panelStep;
   boolean panelDone = true;
   boolean panelReverse;
   int panelMode;
   public int savedPhase;
   /**
    * Loading step counter. updateLoading runs one case per frame, and paint's black loading strips
    * grow by 2 pixels per step.
    */
   int initStep;

   public BattleScreen() {
      this.finished = true;
   }

   /**
    * Stores the inputs and resets the per-battle flags. Nothing is built here: every unit and
    * image is created later by updateLoading over the following frames, so GameCanvas.playerStats
    * must already hold the bag.
    */
   public void start(Player[] players, Encounter[] encounters, String script, boolean defeatIgnored, int bgIndex) {
      this.heroData = players;
      this.monsterData = encounters;
      this.followUpScript = script;
      this.ignoreDefeat = defeatIgnored;
      this.backgroundIndex = bgIndex;
      this.finished = false;
      this.stopped = false;
      this.fleeRequested = false;
      this.turnEnded = false;
      this.allowFirst = false;
      this.allowAttackSkill = false;
      // The grid is 3 rows by 6 columns over the first bag list. bagIndex is reset before
      // setGoodsInfo, which reads it through selectedGoods.
      this.bagGrid = new PageGrid(GameCanvas.playerStats.bagSlots[0].size(), 3, 6);
      this.bagIndex = 0;
      this.setGoodsInfo(this.selectedGoods());
      // Restarting at 0 makes loading begin by clearing the cache and allocating fresh unit
      // arrays.
      this.initStep = 0;
      // Phase 5 runs updateLoading every frame until loading ends.
      this.phase = 5;
   }

   /**
    * Heroes stand on the right side, measured back from screenWidth, so setScreenSize must run
    * first; load step 2 comes before step 7. For example, two heroes on a 240-wide screen get
    * homes (180,110) and (195,160).
    */
   private void layoutHeroes() {
      switch(heroes.length) {
         case 1:
            this.heroLayout = new int[2];
            this.heroLayout[0] = this.screenWidth - 60;
            this.heroLayout[1] = 160;
            break;
         case 2:
            this.heroLayout = new int[4];
            this.heroLayout[0] = this.screenWidth - 60;
            this.heroLayout[1] = 110;
            this.heroLayout[2] = this.screenWidth - 45;
            this.heroLayout[3] = 160;
            break;
         case 3:
            this.heroLayout = new int[6];
            this.heroLayout[0] = this.screenWidth - 60;
            this.heroLayout[1] = 110;
            this.heroLayout[2] = this.screenWidth - 45;
            this.heroLayout[3] = 160;
            this.heroLayout[4] = this.screenWidth - 60;
            this.heroLayout[5] = 220;
      }
   }

   /**
    * Monsters mirror the heroes on the left side with fixed x values. For example, three monsters
    * get homes (60,110), (45,160) and (60,220).
    */
   private void layoutMonsters() {
      switch(monsters.length) {
         case 1:
            this.monsterLayout = new int[2];
            this.monsterLayout[0] = 40;
            this.monsterLayout[1] = 160;
            break;
         case 2:
            this.monsterLayout = new int[4];
            this.monsterLayout[0] = 60;
            this.monsterLayout[1] = 110;
            this.monsterLayout[2] = 35;
            this.monsterLayout[3] = 160;
            break;
         case 3:
            this.monsterLayout = new int[6];
            this.monsterLayout[0] = 60;
            this.monsterLayout[1] = 110;
            this.monsterLayout[2] = 45;
            this.monsterLayout[3] = 160;
            this.monsterLayout[4] = 60;
            this.monsterLayout[5] = 220;
      }
   }

   /**
    * Runs after all monster units exist. A monster whose id is in one of the three listed groups
    * is moved to a fixed layout slot, whatever its array index. tickUnit also gives six of these
    * ids special handling: they skip updateMove while attacking and keep their last death frame.
    */
   private void placeFixedMonsters() {
      for(int i = 0; i < monsters.length; ++i) {
         if(monsters[i].monster.id == 53 || monsters[i].monster.id == 77 || monsters[i].monster.id == 71) {
            this.monsterLayout[2] = 45;
            this.monsterLayout[3] = 170;
            monsters[i].setHome(this.monsterLayout[2], this.monsterLayout[3]);
         } else if(monsters[i].monster.id == 55 || monsters[i].monster.id == 79 || monsters[i].monster.id == 73) {
            this.monsterLayout[4] = 30;
            this.monsterLayout[5] = 190;
            monsters[i].setHome(this.monsterLayout[4], this.monsterLayout[5]);
         } else if(monsters[i].monster.id == 54 || monsters[i].monster.id == 78 || monsters[i].monster.id == 72) {
            this.monsterLayout[0] = 90;
            this.monsterLayout[1] = 110;
            monsters[i].setHome(this.monsterLayout[0], this.monsterLayout[1]);
         }
      }
   }

   /**
    * All layout and popup arithmetic in this class assumes a 240 by 320 screen. The size is fixed
    * here, not read from the device.
    */
   private void setScreenSize() {
      this.screenWidth = 240;
      this.screenHeight = 320;
   }

   /**
    * A null stack, meaning an empty bag, leaves goodsInfo null, and every draw and update of it is
    * skipped. Otherwise it builds a 118-pixel-wide panel placed one font line below the top.
    */
   private void setGoodsInfo(GoodsStack stack) {
      if(stack == null) {
         this.goodsInfo = null;
      } else {
         int x = 40;
         int y = GameEngine.font.getHeight() + 1;
         this.goodsInfo = new BattlePanel(stack.describe(), 118, GameEngine.font, yellowStyle, (byte)1);
         this.goodsInfo.setView(x, y, 1);
      }
   }

   /**
    * Builds the skill description panel the same way as setGoodsInfo, using describe(false); a
    * null skill clears it.
    */
   private void setSkillInfo(EquipDef skill) {
      if(skill == null) {
         this.skillInfo = null;
      } else {
         int x = 40;
         int y = GameEngine.font.getHeight() + 1;
         this.skillInfo = new BattlePanel(skill.describe(false), 118, GameEngine.font, yellowStyle, (byte)1);
         this.skillInfo.setView(x, y, 1);
      }
   }

   /**
    * The visible rows are capped at 4, so a long list scrolls. The saved cursor is clamped to the
    * last entry: skillCursor 5 with 3 skills becomes 2. An empty list leaves skillList null, which
    * is how the summon command detects that there is nothing to summon.
    */
   private void setSkillList(Vector skills) {
      // The shown list, skills or summons, becomes shownSkills. selectedSkill and drawSkillPopup
      // both read that vector.
      activeHero.player.shownSkills = skills;
      if(skills.isEmpty()) {
         this.skillList = null;
      } else {
         String[] labels = new String[skills.size()];

         for(int i = 0; i < labels.length; ++i) {
            labels[i] = ((EquipDef)skills.elementAt(i)).toString();
         }

         int lineHeight = GameEngine.font.getHeight() + 1;
         int size = skills.size();
         int rows = 4;
         if(size < rows) {
            rows = size;
         }

         this.skillList = new Menu(labels, 96, lineHeight, rows, GameEngine.font);
         if(this.skillMode) {
            if(activeHero.player.skillCursor >= this.skillList.getItemCount()) {
               activeHero.player.skillCursor = this.skillList.getItemCount() - 1;
            }

            this.skillList.select(activeHero.player.skillCursor, true);
         } else {
            if(activeHero.player.summonCursor >= this.skillList.getItemCount()) {
               activeHero.player.summonCursor = this.skillList.getItemCount() - 1;
            }

            this.skillList.select(activeHero.player.summonCursor, true);
         }
      }
   }

   private GoodsStack selectedGoods() {
      Vector slots = GameCanvas.playerStats.bagSlots[0];
      // Returns null on an empty bag. Otherwise bagIndex must be below the bag size, which
      // bagGrid.getSelected keeps.
      return slots.isEmpty()?null:(GoodsStack)slots.elementAt(this.bagIndex);
   }

   /**
    * Reads shownSkills, so setSkillList must have run for the current mode. It clamps the mode's
    * cursor in place, the same way setSkillList does, and returns null when the list is empty.
    */
   private EquipDef selectedSkill(Unit unit) {
      Player player = unit.player;
      if(player.shownSkills.isEmpty()) {
         return null;
      } else {
         int cursor;
         if(this.skillMode) {
            if(player.skillCursor >= player.shownSkills.size()) {
               player.skillCursor = player.shownSkills.size() - 1;
            }

            cursor = player.skillCursor;
         } else {
            if(player.summonCursor >= player.shownSkills.size()) {
               player.summonCursor = player.shownSkills.size() - 1;
            }

            cursor = player.summonCursor;
         }

         return (EquipDef)player.shownSkills.elementAt(cursor);
      }
   }

   /**
    * Worked case: with three heroes all alive, a skill that only revives gives countLiving 3 equal
    * to heroes.length, so the skill is refused. If one hero is dead, the count is 2 and the skill
    * is allowed.
    */
   private boolean canUseSkill() {
      // countUnsealed counts heroes without a seal and countUnpoisoned counts heroes without poison. A
      // skill that revives and cures both is always allowed. Seal plus poison is refused only when
      // nobody is sealed or poisoned. Each single effect is refused when no hero needs it.
      return this.selectedSkill(activeHero).revives && this.selectedSkill(activeHero).curesSeal && this.selectedSkill(activeHero).curesPoison?true:(this.selectedSkill(activeHero).curesSeal && this.selectedSkill(activeHero).curesPoison?(this.countUnsealed(heroes) == heroes.length && this.countUnpoisoned(heroes) == heroes.length?false:true):(this.selectedSkill(activeHero).revives && this.countLiving(heroes) == heroes.length?false:(this.selectedSkill(activeHero).curesSeal && this.countUnsealed(heroes) == heroes.length?false:(this.selectedSkill(activeHero).curesPoison && this.countUnpoisoned(heroes) == heroes.length?false:true))));
   }

   /**
    * Worked case: goods with statGains[0] of 5 are refused before any need check. Goods that only
    * cure seal, with countUnsealed equal to heroes.length, are refused as well.
    */
   private boolean canUseItem() {
      // ObjectDef that raise any stat are refused in battle, and so are fieldOnly goods. Otherwise the
      // same need rules as canUseSkill apply.
      return this.selectedGoods().goods.statGains[0] <= 0 && this.selectedGoods().goods.statGains[1] <= 0 && this.selectedGoods().goods.statGains[2] <= 0 && this.selectedGoods().goods.statGains[3] <= 0 && this.selectedGoods().goods.statGains[4] <= 0 && this.selectedGoods().goods.statGains[5] <= 0?(this.selectedGoods().goods.curesSeal && this.selectedGoods().goods.curesPoison?(this.countUnsealed(heroes) == heroes.length && this.countUnpoisoned(heroes) == heroes.length?false:true):(this.selectedGoods().goods.revives && this.countLiving(heroes) == heroes.length?false:(this.selectedGoods().goods.curesSeal && this.countUnsealed(heroes) == heroes.length?false:(this.selectedGoods().goods.curesPoison && this.countUnpoisoned(heroes) == heroes.length?false:(this.selectedGoods().goods.fieldOnly?false:true))))):false;
   }

   /**
    * Each amount is a flat value plus a percent of the maximum, added and then clamped. For
    * example, heal 50 with healPercent 10 on maxHp 300 adds 80. The stat gains then go permanently
    * into the player's bonuses, and one unit of the goods leaves the bag.
    */
   private void applyItemToHero() {
      // Acts on the hero chosen by the target cursor, activeHero.slotIndex, not on the user.
      ObjectDef goods = this.selectedGoods().goods;
      Unit hero = heroes[activeHero.slotIndex];
      int amount;
      // A revive first clears dead and resets the unit's state, so the heal that follows lands on
      // a living unit.
      if(goods.revives) {
         hero.dead = false;
         hero.visible = true;
         hero.setState(0);
         hero.allowFirstAction = false;
         hero.acted = false;
         amount = goods.heal + hero.maxHp * goods.healPercent / 100;
         hero.hp += amount;
         if(hero.hp > hero.maxHp) {
            hero.hp = hero.maxHp;
         }

         // A zero amount spawns no number effect, so goods that only cure show no healing figure.
         if(amount != 0) {
            hero.spawnEffect(amount, 2);
         }

         amount = goods.mpRestore + hero.maxMp * goods.mpPercent / 100;
         hero.mp += amount;
         if(hero.mp > hero.maxMp) {
            hero.mp = hero.maxMp;
         }

         if(amount != 0) {
            hero.spawnEffect(amount, 3);
         }

         if(goods.curesPoison) {
            hero.poisonTurns = 0;
            hero.poisonDamage = 0;
            hero.poisonFxLength = 0;
         }

         if(goods.curesSeal) {
            hero.sealTurns = 0;
            hero.sealFxTick = 0;
            hero.sealFxLength = 0;
         }
      } else {
         amount = goods.heal + hero.maxHp * goods.healPercent / 100;
         hero.hp += amount;
         if(hero.hp > hero.maxHp) {
            hero.hp = hero.maxHp;
         }

         if(amount != 0) {
            hero.spawnEffect(amount, 2);
         }

         amount = goods.mpRestore + hero.maxMp * goods.mpPercent / 100;
         hero.mp += amount;
         if(hero.mp > hero.maxMp) {
            hero.mp = hero.maxMp;
         }

         if(amount != 0) {
            hero.spawnEffect(amount, 3);
         }

         if(goods.curesPoison) {
            hero.poisonTurns = 0;
            hero.poisonDamage = 0;
            hero.poisonFxLength = 0;
         }

         if(goods.curesSeal) {
            hero.sealTurns = 0;
            hero.sealFxTick = 0;
            hero.sealFxLength = 0;
         }
      }

      // Plays overlay 4 on the target whatever the goods did.
      hero.startOverlay(4, 0);
      hero.player.attackBonus += goods.statGains[0];
      hero.player.defenseBonus += goods.statGains[1];
      hero.player.speedBonus += goods.statGains[2];
      hero.player.maxHpBonus += goods.statGains[3];
      hero.player.maxMpBonus += goods.statGains[4];
      hero.player.luckBonus += goods.statGains[5];
      // refreshStats must follow the bonus changes so that derived stats take them up.
      hero.player.refreshStats();
      // A count of -1 removes one unit, and the stack may vanish. That is why the grid is resized
      // and bagIndex recopied next, which keeps selectedGoods in range.
      GameCanvas.playerStats.addGoods(goods, -1);
      this.setHint(activeHero.profile.name + "使用了" + goods.name);
      this.bagGrid.setCount(GameCanvas.playerStats.bagSlots[0].size());
      this.bagIndex = this.bagGrid.getSelected();
   }

   /**
    * Resets timer and offsets on every call, so starting an effect while one runs restarts it.
    */
   public static void startEffect(int type) {
      effectActive = true;
      effectType = (byte)type;
      effectTimer = 0;
      effectOffsetX = 0;
      effectOffsetY = 0;
   }

   /**
    * Called from updateBattle while effectActive is set. Type 0 takes three frames with vertical
    * offsets 3, -3 and 0, then clears effectActive.
    */
   public void updateEffect() {
      switch(effectType) {
         case 0:
            // Type 0 shakes the background by +3 then −3, and stops back in place on the third
            // frame. The case falls through so the timer advances every frame.
            if(effectTimer % 3 == 0) {
               effectOffsetY = 3;
            } else if(effectTimer % 3 == 1) {
               effectOffsetY = -3;
            } else {
               effectOffsetY = 0;
               effectActive = false;
            }
         default:
            ++effectTimer;
      }
   }

   /**
    * Ignored while a flash is already running, so a second request neither restarts nor replaces
    * it.
    */
   public static void startFlash(int type) {
      if(!flashActive) {
         flashTimer = 0;
         flashType = (byte)type;
         flashActive = true;
      }
   }

   /**
    * A type-0 flash stays active until updateFlash sees flashTimer above 4. paintFlash fills the
    * screen red while the timer is below 2 and black after that.
    */
   public void updateFlash() {
      switch(flashType) {
         case 0:
            if(flashTimer > 4) {
               flashActive = false;
            }
         default:
            ++flashTimer;
      }
   }

   /**
    * Acts on the hero under the target cursor for kind 3 and on every hero for kind 4; other kinds
    * change nothing here. Buffs are a percent of a base stat held for buffTurns, for example
    * attackMin 40 at 25 percent gives attackBuff 10. Overlays 6, 7, 8 and 9 match the attack,
    * defense, spirit and agility icons drawn by drawHeroStats.
    */
   private void applySupportSkill(EquipDef skill) {
      Unit hero = heroes[activeHero.slotIndex];
      if(skill != null) {
         int amount;
         if(skill.kind == 3) {
            if(!hero.dead) {
               if(skill.heal > 0 || skill.healPercent > 0) {
                  // Example: heal 30 plus 20 percent of maxHp 200 gives 70. On a living target,
                  // the number effect shows 70 before the clamp is applied.
                  amount = skill.heal + hero.maxHp * skill.healPercent / 100;
                  hero.hp += amount;
                  hero.spawnEffect(amount, 2);
                  if(hero.hp > hero.maxHp) {
                     hero.hp = hero.maxHp;
                  }
               }

               // The attack buff is computed from attackMin, the agility buff from critRate and
               // the spirit buff from dodgeRate, as written here.
               if(skill.attackBuffPercent > 0) {
                  hero.attackBuff = hero.attackMin * skill.attackBuffPercent / 100;
                  hero.startOverlay(6, skill.buffTurns);
               }

               if(skill.defenseBuffPercent > 0) {
                  hero.defenseBuff = hero.defense * skill.defenseBuffPercent / 100;
                  hero.startOverlay(7, skill.buffTurns);
               }

               if(skill.agilityBuffPercent > 0) {
                  hero.agilityBuff = hero.critRate * skill.agilityBuffPercent / 100;
                  hero.startOverlay(9, skill.buffTurns);
               }

               if(skill.spiritBuffPercent > 0) {
                  hero.spiritBuff = hero.dodgeRate * skill.spiritBuffPercent / 100;
                  hero.startOverlay(8, skill.buffTurns);
               }

               if(skill.curesPoison) {
                  hero.poisonTurns = 0;
                  hero.poisonDamage = 0;
                  hero.poisonFxLength = 0;
               }

               if(skill.curesSeal) {
                  hero.sealFxTick = 0;
                  hero.sealFxLength = 0;
                  hero.sealTurns = 0;
               }
            } else {
               if(skill.heal > 0 || skill.healPercent > 0) {
                  amount = skill.heal + hero.maxHp * skill.healPercent / 100;
                  hero.hp += amount;
                  if(hero.hp > hero.maxHp) {
                     hero.hp = hero.maxHp;
                  }

                  hero.spawnEffect(amount, 2);
               }

               if(skill.curesPoison) {
                  hero.poisonTurns = 0;
                  hero.poisonDamage = 0;
                  hero.poisonFxLength = 0;
               }

               if(skill.curesSeal) {
                  hero.sealFxTick = 0;
                  hero.sealFxLength = 0;
                  hero.sealTurns = 0;
               }

               if(skill.revives) {
                  hero.dead = false;
                  hero.visible = true;
                  hero.setState(0);
                  hero.allowFirstAction = false;
                  hero.acted = false;
               }
            }
         } else if(skill.kind == 4) {
            for(int i = 0; i < heroes.length; ++i) {
               if(!heroes[i].dead) {
                  if(skill.heal > 0 || skill.healPercent > 0) {
                     amount = skill.heal + heroes[i].maxHp * skill.healPercent / 100;
                     heroes[i].hp += amount;
                     heroes[i].spawnEffect(amount, 2);
                     if(heroes[i].hp > heroes[i].maxHp) {
                        heroes[i].hp = heroes[i].maxHp;
                     }
                  }

                  if(skill.attackBuffPercent > 0) {
                     heroes[i].attackBuff = heroes[i].attackMin * skill.attackBuffPercent / 100;
                     heroes[i].startOverlay(6, skill.buffTurns);
                  }

                  if(skill.defenseBuffPercent > 0) {
                     heroes[i].defenseBuff = heroes[i].defense * skill.defenseBuffPercent / 100;
                     heroes[i].startOverlay(7, skill.buffTurns);
                  }

                  if(skill.agilityBuffPercent > 0) {
                     heroes[i].agilityBuff = heroes[i].critRate * skill.agilityBuffPercent / 100;
                     heroes[i].startOverlay(9, skill.buffTurns);
                  }

                  if(skill.spiritBuffPercent > 0) {
                     heroes[i].spiritBuff = heroes[i].dodgeRate * skill.spiritBuffPercent / 100;
                     heroes[i].startOverlay(8, skill.buffTurns);
                  }

                  if(skill.curesPoison) {
                     heroes[i].poisonTurns = 0;
                     heroes[i].poisonDamage = 0;
                     heroes[i].poisonFxLength = 0;
                  }

                  if(skill.curesSeal) {
                     heroes[i].sealFxTick = 0;
                     heroes[i].sealFxLength = 0;
                     heroes[i].sealTurns = 0;
                  }
               } else {
                  if(skill.curesPoison) {
                     heroes[i].poisonTurns = 0;
                     heroes[i].poisonDamage = 0;
                     heroes[i].poisonFxLength = 0;
                  }

                  if(skill.curesSeal) {
                     heroes[i].sealFxTick = 0;
                     heroes[i].sealFxLength = 0;
                     heroes[i].sealTurns = 0;
                  }

                  if(skill.revives) {
                     heroes[i].dead = false;
                     heroes[i].visible = true;
                     heroes[i].setState(0);
                     heroes[i].allowFirstAction = false;
                     heroes[i].acted = false;
                     if(skill.heal > 0 || skill.healPercent > 0) {
                        amount = skill.heal + heroes[i].maxHp * skill.healPercent / 100;
                        heroes[i].hp += amount;
                        if(heroes[i].hp > heroes[i].maxHp) {
                           heroes[i].hp = heroes[i].maxHp;
                        }

                        heroes[i].spawnEffect(amount, 2);
                     }
                  }
               }
            }
         }

      }
   }

   /**
    * Called once at load step 9, before any fighting, so the totals are fixed when the battle
    * starts and merely shown later. Previous totals and drops are cleared first. With money 100
    * and moneyRange 20, each encounter adds a roll from the range starting at 100.
    */
   private void applyRewards(Encounter[] encounters) {
      this.moneyGained = 0;
      this.expGained = 0;
      this.droppedItems.removeAllElements();
      this.droppedEquips.removeAllElements();
      this.lootText = "";

      for(int i = 0; i < encounters.length; ++i) {
         MapDef def = encounters[i].rewards;
         int money = def.money;
         if(def.moneyRange > 0) {
            // The upper bound is treated as exclusive elsewhere, where random(0, 100) is a 0 to 99
            // roll, so the result here stays below money plus moneyRange.
            money = Draw.random(money, def.money + def.moneyRange);
         }

         this.moneyGained += money;

         for(int j = 0; j < def.itemDropRates.length; ++j) {
            // Drop rates are percents against a 0–99 roll: rate 0 never drops, 100 always does.
            // Repeated drops of the same id merge into one stack.
            if(Draw.random(0, 100) < def.itemDropRates[j]) {
               // findGoodsDef may yield null for an unknown id, and addItemDrop ignores a null.
               this.addItemDrop(GameCanvas.findGoodsDef(def.itemDropIds[j]), 1);
            }
         }

         for(int j = 0; j < def.equipDropRates.length; ++j) {
            if(Draw.random(0, 100) < def.equipDropRates[j]) {
               this.addEquipDrop(GameCanvas.findEquipDef(def.equipDropIds[j]), 1);
            }
         }

         // Experience is rolled for every encounter without the range check that money has.
         int exp = Draw.random(def.exp, def.exp + def.expRange);
         this.expGained += exp;
      }

      for(int i = 0; i < this.droppedItems.size(); ++i) {
         GoodsStack stack = (GoodsStack)this.droppedItems.elementAt(i);
         this.lootText = this.lootText + "\n" + stack.toString();
      }

      for(int i = 0; i < this.droppedEquips.size(); ++i) {
         EquipStack stack = (EquipStack)this.droppedEquips.elementAt(i);
         this.lootText = this.lootText + "\n" + stack.toString();
      }

   }

   /**
    * Merges by goods id and returns the stack's new count, or 0 when nothing is stored. A negative
    * amount can shrink a stack: a stack of 2 given -2 is removed and 0 is returned. A negative
    * amount for an absent id adds nothing.
    */
   public int addItemDrop(ObjectDef goods, int amount) {
      boolean found = false;
      if(goods == null) {
         return 0;
      } else if(amount == 0) {
         return 0;
      } else {
         for(int i = 0; i < this.droppedItems.size(); ++i) {
            GoodsStack stack = (GoodsStack)this.droppedItems.elementAt(i);
            if(stack.goods.id == goods.id) {
               stack.count += amount;
               found = true;
               if(stack.count <= 0) {
                  this.droppedItems.removeElementAt(i);
                  return 0;
               }

               return stack.count;
            }
         }

         if(amount > 0 && !found) {
            this.droppedItems.addElement(new GoodsStack(goods, amount));
            return amount;
         } else {
            return 0;
         }
      }
   }

   /**
    * Same merging rules as addItemDrop, applied to equipment stacks.
    */
   public int addEquipDrop(Item2 equipment, int amount) {
      boolean found = false;
      if(equipment == null) {
         return 0;
      } else if(amount == 0) {
         return 0;
      } else {
         for(int i = 0; i < this.droppedEquips.size(); ++i) {
            EquipStack stack = (EquipStack)this.droppedEquips.elementAt(i);
            if(stack.equipment.id == equipment.id) {
               stack.count += amount;
               found = true;
               if(stack.count <= 0) {
                  this.droppedEquips.removeElementAt(i);
                  return 0;
               }

               return stack.count;
            }
         }

         if(amount > 0 && !found) {
            this.droppedEquips.addElement(new EquipStack(equipment, amount));
            return amount;
         } else {
            return 0;
         }
      }
   }

   /**
    * Mode 0 awards experience and builds the experience page. Mode 1 builds the loot and
    * learned-skill page, or goes straight to saveLoot and endBattle when there is nothing to show.
    * In both modes phase is set to 2 before setPanelState, because startPanelAnim saves that value
    * and restores it after the panel has grown.
    */
   public void showResult(int mode) {
      int width = 176;
      if(mode == 0) {
         for(int i = 0; i < heroes.length; ++i) {
            boolean levelUp = false;
            // pendingLearn is emptied before any level-up, so the mode-1 page lists only skills
            // learned from this battle's experience.
            heroes[i].resetState();
            heroes[i].player.pendingLearn.removeAllElements();
            if(!heroes[i].dead && heroes[i].player.level < Player.MAX_LEVEL) {
               heroes[i].player.addExp(this.expGained);
               if(heroes[i].player.checkLevelUp()) {
                  levelUp = true;
               }

               if(this.allowFirst) {
                  levelUp = true;
               }

               // A level-up learns the new level's skills, recomputes stats and equipment stats,
               // and restores the hero fully.
               if(levelUp) {
                  heroes[i].player.leveledUp = true;
                  heroes[i].player.learnSkills(heroes[i].player.levelSkills(), false);
                  heroes[i].player.updateStats();
                  heroes[i].player.updateEquipStats();
                  heroes[i].player.restoreFull();
               }
            }
         }

         String text = "获得经验：" + this.expGained + " 点" + "\n" + "获得金钱：" + this.moneyGained + " 两";
         // Reserves one row of font height plus 30 per hero. paintResult uses the same pitch, plus
         // 15, to place resultText below the rows.
         int heroesHeight = heroes.length * (GameEngine.font.getHeight() + 30);
         this.resultText = new BattlePanel(text, width, GameEngine.font, whiteStyle, (byte)0);
         this.resultText.setView(this.resultText.lineCount() * (GameEngine.font.getHeight() + 1), GameEngine.font.getHeight(), 1);
         this.resultMode = 0;
         this.phase = 2;
         this.setPanelState(this.screenWidth / 2, this.screenHeight / 2, width, heroesHeight + 20 + this.resultText.getHeight(), 2);
      } else if(mode == 1) {
         String text = "";
         // lootText begins with a newline, so the heading stands on its own line with each stack
         // below it.
         if(this.lootText.length() > 0) {
            text = "获得" + this.lootText + "\n";
         }

         for(int i = 0; i < heroes.length; ++i) {
            Player player = heroes[i].player;
            if(!player.pendingLearn.isEmpty()) {
               for(int j = 0; j < player.pendingLearn.size(); ++j) {
                  EquipDef skill = (EquipDef)player.pendingLearn.elementAt(j);
                  text = text + "<c=7cfa00,000000,1>" + player.profile.name + "</c>" + "习得" + skill.toString() + "\n";
               }
            }
         }

         // With no drops and nothing learned, no second page appears: the loot is saved and the
         // battle ends at once.
         if(text.length() <= 0) {
            this.saveLoot();
            this.endBattle();
            return;
         }

         // Every appended segment ends in a newline, so removing the final character drops exactly
         // the trailing blank line.
         String trimmed = text.substring(0, text.length() - 1);
         this.resultText = new BattlePanel(trimmed, width, GameEngine.font, whiteStyle, (byte)0);
         this.resultText.setView(this.resultText.lineCount() * (GameEngine.font.getHeight() + 1), GameEngine.font.getHeight(), 1);
         this.resultMode = 1;
         this.phase = 2;
         this.setPanelState(this.screenWidth / 2, this.screenHeight / 2, width, this.resultText.getHeight() + 20, 2);
      }

   }

   /**
    * Called once per frame. During loading only the next load step runs. Otherwise it advances
    * shake, flash and turn logic, then ticks every sprite, and re-sorts the draw order so paint
    * sees current positions.
    */
   public void updateBattle() {
      if(this.phase == 5) {
         this.updateLoading();
      } else {
         if(effectActive) {
            this.updateEffect();
         }

         if(flashActive) {
            this.updateFlash();
         }

         this.updateTurn();

         for(int i = 0; i < this.sprites.size(); ++i) {
            Unit unit = (Unit)this.sprites.elementAt(i);
            // The order array is reset to identity each frame before sorting, so the sort works on
            // this frame's keys alone.
            this.spriteOrderKeys[i] = unit.posY;
            this.spriteOrder[i] = i;
            this.tickUnit(unit);
            this.strikeOnHitFrame(unit);
            unit.updateEffects();
            unit.tickOverlays();
            unit.updateLossBar();
         }

         this.sortSpriteOrder(this.spriteOrderKeys, this.spriteOrder);
      }
   }

   /**
    * Mode 0 keeps the full width and opens vertically, with no final snap. Mode 2 grows in both
    * axes and snaps to the exact size once an axis passes its target. Example: width 176 around x
    * 120 gives step 17, and panelX goes 110, 93, 76, 59, 42, 25, then snaps to 32 on the sixth
    * step.
    */
   private void stepPanel() {
      boolean xDone = false;
      boolean yDone = false;
      switch(this.panelMode) {
         case 0:
            if(!this.panelReverse) {
               if(this.panelX > this.panelMinX) {
                  this.panelX -= this.panelStep;
                  this.panelW += 2 * this.panelStep;
               }

               if(this.panelY > this.panelMinY) {
                  this.panelY -= this.panelStep;
                  this.panelH += 2 * this.panelStep;
               } else {
                  this.panelDone = true;
               }
            } else if(this.panelY < this.panelStartY - this.panelStep) {
               this.panelY += this.panelStep;
               this.panelH -= 2 * this.panelStep;
            } else {
               this.panelDone = true;
               this.panelReverse = false;
            }
            break;
         case 2:
            if(!this.panelReverse) {
               if(this.panelY > this.panelMinY) {
                  this.panelY -= this.panelStep;
                  this.panelH += 2 * this.panelStep;
               } else {
                  this.panelY = this.panelMinY;
                  this.panelH = this.panelMaxH;
                  yDone = true;
               }

               if(this.panelX > this.panelMinX) {
                  this.panelX -= this.panelStep;
                  this.panelW += 2 * this.panelStep;
               } else {
                  this.panelX = this.panelMinX;
                  this.panelW = this.panelMaxW;
                  xDone = true;
               }

               if(xDone && yDone) {
                  this.panelDone = true;
               }
            } else {
               if(this.panelY < this.panelStartY - this.panelStep) {
                  this.panelY += this.panelStep;
                  this.panelH -= 2 * this.panelStep;
               } else {
                  yDone = true;
               }

               if(this.panelX < this.panelStartX - this.panelStep) {
                  this.panelX += this.panelStep;
                  this.panelW -= 2 * this.panelStep;
               } else {
                  xDone = true;
               }

               if(xDone && yDone) {
                  this.panelReverse = false;
                  this.panelDone = true;
               }
            }
      }

   }

   /**
    * Mode 0 starts as a full-width strip of zero height at the centre, stepping 8 pixels. Mode 2
    * starts as a 20 by 20 box at the centre, stepping a tenth of the width. It finishes by
    * entering phase 6, so the caller must set the phase to return to before calling.
    */
   private void setPanelState(int centerX, int centerY, int width, int height, int mode) {
      this.panelMode = mode;
      switch(mode) {
         case 0:
            this.panelX = centerX - (width >> 1);
            this.panelY = centerY;
            this.panelW = width;
            this.panelH = 0;
            this.panelMinX = centerX - (width >> 1);
            this.panelMinY = centerY - (height >> 1);
            this.panelMaxW = width;
            this.panelMaxH = height;
            this.panelStartX = this.panelX;
            this.panelStartY = this.panelY;
            this.panelStep = 8;
            break;
         case 2:
            this.panelX = centerX - 10;
            this.panelY = centerY - 10;
            this.panelW = 20;
            this.panelH = 20;
            this.panelMinX = centerX - (width >> 1);
            this.panelMinY = centerY - (height >> 1);
            this.panelMaxW = width;
            this.panelMaxH = height;
            this.panelStartX = this.panelX;
            this.panelStartY = this.panelY;
            this.panelStep = width / 10;
      }

      this.panelReverse = false;
      this.panelDone = false;
      this.startPanelAnim();
   }

   /**
    * The saved phase is put back by updateTurn once panelDone is set.
    */
   private void startPanelAnim() {
      this.savedPhase = this.phase;
      this.phase = 6;
   }

   // Loads the battle one step per frame while phase is 5.
   private void updateLoading() {
      // Each frame runs one case, then initStep advances. Steps 0 and 1 both clear and allocate,
      // and step 6 does nothing, so loading takes eleven frames. The order matters: screen size
      // comes before the layouts, the unit arrays before the units, the monsters before the boss
      // check and rewards, and the units before selectNextHero.
      switch(this.initStep) {
         case 0:
         case 1:
            imageCache.clear();
            heroes = new Unit[this.heroData.length];
            monsters = new Unit[this.monsterData.length];
            break;
         case 2:
            this.setScreenSize();
            this.skillEffects = new EffectManager();
            this.loadPanelImages();
            break;
         case 3:
            this.loadHeadImages();
            // Two loaders are used: assetLoader with root paths and Draw.loadImage with picDir
            // paths. endBattle nulls most of the results.
            this.skillImage = GameCanvas.instance.assetLoader.loadImage("/jineng" + GameCanvas.imageExt);
            huangImage = Draw.loadImage(GameCanvas.picDir + "huang" + GameCanvas.imageExt);
            lvImage = Draw.loadImage(GameCanvas.picDir + "lv" + GameCanvas.imageExt);
            lanImage = Draw.loadImage(GameCanvas.picDir + "lan" + GameCanvas.imageExt);
            this.zhanjtImage = Draw.loadImage(GameCanvas.picDir + "zhanjt" + GameCanvas.imageExt);
            this.shengjiImage = Draw.loadImage(GameCanvas.picDir + "shengji" + GameCanvas.imageExt);
            baoSImage = Draw.loadImage(GameCanvas.picDir + "bao_s" + GameCanvas.imageExt);
            baoImage = Draw.loadImage(GameCanvas.picDir + "bao" + GameCanvas.imageExt);
            break;
         case 4:
            this.loadBagImages();
            break;
         case 5:
            String path = GameCanvas.actionPath + "eff_qun" + ".a2";
            Image[] images = new Image[]{Draw.loadImage(GameCanvas.actionPath + "eff_qun" + GameCanvas.imageExt), Draw.loadImage(GameCanvas.actionPath + "bisha" + GameCanvas.imageExt), Draw.loadImage(GameCanvas.actionPath + "yunxuan" + GameCanvas.imageExt), Draw.loadImage(GameCanvas.actionPath + "d_1" + GameCanvas.imageExt), Draw.loadImage(GameCanvas.actionPath + "xuanyun2" + GameCanvas.imageExt)};
            effectAnimation = Animation.load(path, images);
            break;
         case 7:
            this.layoutHeroes();

            for(int i = 0; i < this.heroData.length; ++i) {
               heroes[i] = new Unit(this.heroData[i], this.heroLayout[i * 2], this.heroLayout[i * 2 + 1]);
               this.sprites.addElement(heroes[i]);
            }
            break;
         case 8:
            this.layoutMonsters();

            for(int i = 0; i < this.monsterData.length; ++i) {
               // Every monster unit is also given the first hero's level as an extra argument.
               monsters[i] = new Unit(this.monsterData[i], this.monsterLayout[i * 2], this.monsterLayout[i * 2 + 1], this.heroData[0].level);
               this.sprites.addElement(monsters[i]);
            }

            // Must follow monster creation, because it overrides both layout entries and unit
            // homes.
            this.placeFixedMonsters();
            break;
         // A single boss monster blocks fleeing for the whole battle.
         case 9:
            if(this.anyImmune(monsters)) {
               this.fleeAllowed = false;
            } else {
               this.fleeTimer = 0;
               this.escaped = false;
               this.fleeAllowed = true;
            }

            this.applyRewards(this.monsterData);
            // Sized only now, after every hero and monster is in sprites. updateBattle writes one
            // key per sprite each frame.
            this.spriteOrderKeys = new int[this.sprites.size()];
            this.spriteOrder = new int[this.sprites.size()];
            this.selectNextHero();
            break;
         case 10:
            this.warnMagicDefense();
            this.subPhase = 0;
            // With the tip pending, phase 7 shows it on the next update and then moves to phase 0.
            if(GameCanvas.showBattleTip) {
               this.allowAttackSkill = true;
               this.phase = 7;
            } else {
               this.phase = 0;
            }
            break;
         default:
            break;
      }

      ++this.initStep;
   }

   private void loadPanelImages() {
      this.frameImage = Draw.loadImage(GameCanvas.picDir + "z_dhz" + GameCanvas.imageExt);
      this.panelStrip = Draw.loadImage(GameCanvas.picDir + "z_dhs" + GameCanvas.imageExt);
      this.barBack = Draw.loadImage(GameCanvas.picDir + "z_h" + GameCanvas.imageExt);
      this.barKnob = Draw.loadImage(GameCanvas.picDir + "z_l" + GameCanvas.imageExt);
      this.huangziImage = GameCanvas.instance.assetLoader.loadImage("/huangzi" + GameCanvas.imageExt);
      this.xiegangImage = GameCanvas.instance.assetLoader.loadImage("/xiegang" + GameCanvas.imageExt);
   }

   /**
    * Portraits are loaded by slot index, with zhead numbered from 0 and head_ from 1. The pictures
    * follow the slot, not the player who fills it.
    */
   private void loadHeadImages() {
      this.heads = new Image[this.heroData.length];
      this.headIcons = new Image[this.heroData.length];

      for(int i = 0; i < this.heads.length; ++i) {
         this.heads[i] = GameCanvas.instance.assetLoader.loadImage("/zhead" + i + GameCanvas.imageExt);
         this.headIcons[i] = Draw.loadImage(GameCanvas.picDir + "head_" + (i + 1) + GameCanvas.imageExt);
      }

      this.dwImage = Draw.loadImage(GameCanvas.picDir + "z_dw" + GameCanvas.imageExt);
      this.htImage = Draw.loadImage(GameCanvas.picDir + "z_ht" + GameCanvas.imageExt);
   }

   private void loadBagImages() {
      this.d4Image = GameCanvas.instance.assetLoader.loadImage("/d_4" + GameCanvas.imageExt);
      this.danyaoImage = GameCanvas.instance.assetLoader.loadImage("/danyao" + GameCanvas.imageExt);
      this.slotImage = Draw.loadImage(GameCanvas.picDir + "d_2" + GameCanvas.imageExt);
      this.arrowImage = Draw.loadImage(GameCanvas.picDir + "f_jiantou" + GameCanvas.imageExt);
   }

   /**
    * Skill effects advance in every phase while active, so a cast keeps animating across phase
    * changes.
    */
   private void updateTurn() {
      if(this.skillEffects != null && this.skillEffects.active) {
         this.skillEffects.update();
         this.skillEffects.cleanup();
      }

      switch(this.phase) {
         case 0:
            this.updateSelection();
            break;
         case 1:
            this.updateMonsterTurn();
            break;
         case 2:
            if(this.resultText != null) {
               this.resultText.update();
            }
            break;
         case 4:
            // fleeTimer starts at 10, so the roll happens on the eleventh phase-4 frame, when it
            // reaches -1.
            --this.fleeTimer;
            // This check comes before the roll, so a successful escape ends the battle one frame
            // later, after its bubble has been shown.
            if(this.escaped) {
               this.endBattle();
            }

            if(this.fleeTimer < 0 && !this.escaped) {
               // A 20 percent chance on a 0 to 99 roll.
               if(Draw.random(0, 100) < 20) {
                  GameCanvas.instance.showBubble("逃跑成功！", (byte)0, (byte)0, false);

                  for(int i = 0; i < heroes.length; ++i) {
                     heroes[i].resetState();
                  }

                  this.resultFlag = resultWin;
                  this.escaped = true;
               } else {
                  GameCanvas.instance.showBubble("逃跑失败！", (byte)0, (byte)0, false);
                  // A failed flee uses up the hero's turn. fleeRequested, still set, lets
                  // checkTurnEndAll move on to the next actor.
                  activeHero.acted = true;
                  this.subPhase = 0;
                  this.phase = 0;
               }
            }
            break;
         case 6:
            if(!this.panelDone) {
               this.stepPanel();
            } else {
               // Hands back the phase saved by startPanelAnim.
               this.phase = this.savedPhase;
            }
            break;
         // Shows the stored tip once and clears the global flag, so later battles skip it.
         case 7:
            this.phase = 0;
            GameCanvas.showBattleTip = false;
            GameCanvas.instance.showBubble(GameCanvas.battleTipText, (byte)0, (byte)0, false);
            break;
         default:
            break;
      }

   }

   /**
    * Per-frame work behind the command input: refreshing the hint, moving cursors off invalid
    * targets after input has moved them, and applying deferred skill and item effects. It finishes
    * with checkTurnEndAll on every path that reaches the end.
    */
   private void updateSelection() {
      switch(this.subPhase) {
         case 0:
            this.setHint(activeHero.profile.name);
            break;
         case 2:
            // Input only steps the index. This call then walks it past dead monsters, in the
            // direction of the last move.
            this.moveMonsterCursor(activeHero.cursorBack);
            Unit target = monsters[activeHero.targetIndex];
            this.setHint(target.power + "级 " + target.monster.name);
            break;
         case 3:
            if(this.skillList != null) {
               this.skillList.update();
            }

            if(this.skillInfo != null) {
               this.skillInfo.update();
            }
            break;
         case 4:
            Unit aimed = monsters[activeHero.targetIndex];
            this.setHint(aimed.power + "级 " + aimed.monster.name);
            // Hero-targeted kinds move the cursor onto a hero that the skill can actually affect.
            switch(this.selectedSkill(activeHero).kind) {
               case 0:
               case 1:
               case 2:
               case 5:
                  this.moveMonsterCursor(activeHero.cursorBack);
                  break;
               case 3:
               case 4:
                  // A skill that revives and cures both may target any hero, so the cursor is left
                  // where the player put it.
                  if(this.selectedSkill(activeHero).revives && this.selectedSkill(activeHero).curesSeal && this.selectedSkill(activeHero).curesPoison) {
                     return;
                  }

                  if(!this.selectedSkill(activeHero).revives && !this.selectedSkill(activeHero).curesSeal && !this.selectedSkill(activeHero).curesPoison) {
                     this.moveHeroCursorLiving(activeHero.cursorBack);
                  } else if(this.selectedSkill(activeHero).curesPoison && this.selectedSkill(activeHero).curesSeal) {
                     // When both cures are present, sealed heroes are preferred over poisoned
                     // ones.
                     if(this.countUnsealed(heroes) != heroes.length) {
                        this.moveHeroCursorSealed(activeHero.cursorBack);
                     } else if(this.countUnpoisoned(heroes) != heroes.length) {
                        this.moveHeroCursorPoisoned(activeHero.cursorBack);
                     }
                  } else if(this.selectedSkill(activeHero).revives) {
                     this.moveHeroCursorDead(activeHero.cursorBack);
                  } else if(this.selectedSkill(activeHero).curesPoison) {
                     this.moveHeroCursorPoisoned(activeHero.cursorBack);
                  } else if(this.selectedSkill(activeHero).curesSeal) {
                     this.moveHeroCursorSealed(activeHero.cursorBack);
                  }
                  break;
               default:
                  break;
            }
            break;
         case 5:
            // Resizes the grid to the current bag size every frame, so bagIndex follows any change
            // to the bag.
            if(this.bagGrid != null) {
               this.bagGrid.setCount(GameCanvas.playerStats.bagSlots[0].size());
               this.bagIndex = this.bagGrid.getSelected();
            }

            if(this.goodsInfo != null) {
               this.goodsInfo.update();
            }
            break;
         case 6:
            if(!this.selectedGoods().goods.curesPoison && !this.selectedGoods().goods.curesSeal && !this.selectedGoods().goods.revives) {
               this.moveHeroCursorLiving(activeHero.cursorBack);
            } else if(this.selectedGoods().goods.curesPoison && this.selectedGoods().goods.curesSeal) {
               if(this.countUnsealed(heroes) != heroes.length) {
                  this.moveHeroCursorSealed(activeHero.cursorBack);
               } else if(this.countUnpoisoned(heroes) != heroes.length) {
                  this.moveHeroCursorPoisoned(activeHero.cursorBack);
               }
            } else if(this.selectedGoods().goods.revives) {
               this.moveHeroCursorDead(activeHero.cursorBack);
            } else if(this.selectedGoods().goods.curesPoison) {
               this.moveHeroCursorPoisoned(activeHero.cursorBack);
            } else if(this.selectedGoods().goods.curesSeal) {
               this.moveHeroCursorSealed(activeHero.cursorBack);
            }
            break;
         case 7:
            this.setHint(activeHero.profile.name + "开始攻击");
            break;
         case 8:
            // pendingUse is cleared after one application, so the support effect lands once per
            // cast.
            if(activeHero.pendingUse && !this.allowFirst) {
               this.applySupportSkill(this.pendingHeroSkill);
               activeHero.pendingUse = false;
            }
            break;
         case 9:
            if(activeHero.pendingApply) {
               // The item is applied on the first frame of subPhase 9 and pendingApply is cleared,
               // so it cannot apply twice.
               this.applyItemToHero();
               activeHero.pendingApply = false;
            }

            // Draw.frameTick is reset to 0 when the item target is confirmed, so the hero's turn
            // ends after roughly 11 frames, giving the use effect time to show.
            if(Draw.frameTick > 10) {
               activeHero.acted = true;
            }
            break;
         default:
            break;
      }

      this.checkTurnEndAll();
   }

   /**
    * Two ways out of hero input. If every hero is sealed, the monster round starts at once.
    * Otherwise, once the active hero has acted and its animation is done, or it fled, or it used
    * an item, pending hits on monsters are committed and the next hero is chosen. When none is
    * left, the monster round starts. The victory and defeat checks run last and override the phase
    * just set.
    */
   private void checkTurnEndAll() {
      if(this.countUnsealed(heroes) == 0) {
         // Starting the monster round ticks the monsters' own poison and seals, clears their AI
         // flags and acted marks, and picks the first monster able to act.
         this.tickPoisons(monsters);
         this.tickSeals(monsters);
         this.resetMonsterAi();
         this.clearFirstActions(monsters);
         this.clearFirstActions(heroes);
         this.clearActed(monsters);
         this.selectNextMonster();
         this.phase = 1;
      } else if(activeHero.acted && (activeHero.isActionDone() || this.fleeRequested || this.turnEnded)) {
         this.turnEnded = false;
         this.fleeRequested = false;
         this.applyPendingHits(monsters);
         this.selectNextHero();
         // The round carries on while any hero remains unmarked.
         if(this.countActed(heroes) < heroes.length) {
            this.clearFirstActions(monsters);
            this.subPhase = 0;
            this.phase = 0;
         } else {
            this.tickPoisons(monsters);
            this.tickSeals(monsters);
            this.resetMonsterAi();
            this.clearFirstActions(monsters);
            this.clearFirstActions(heroes);
            this.clearActed(monsters);
            this.selectNextMonster();
            this.phase = 1;
         }

         // Victory is checked before defeat, so a turn that kills the last monster and the last
         // hero counts as a win.
         if(this.countLiving(monsters) == 0) {
            this.resultFlag = resultWin;
            this.showResult(0);
         } else if(this.countLiving(heroes) == 0) {
            this.resultFlag = resultLose;
            this.endBattle();
         }
      }

   }

   /**
    * Without an active monster the round goes straight back to the heroes. Otherwise the AI is
    * consulted every frame, guarded by aiActed, until the monster has acted and finished its
    * animation. At each switch back to the heroes, the heroes' poison, seals and four buff timers
    * tick once, and their acted marks are cleared.
    */
   private void updateMonsterTurn() {
      if(activeMonster == null) {
         this.tickPoisons(heroes);
         this.tickSeals(heroes);
         this.tickAttackBuffs(heroes);
         this.tickDefenseBuffs(heroes);
         this.tickAgilityBuffs(heroes);
         this.tickSpiritBuffs(heroes);
         this.clearActed(heroes);
         this.clearFirstActions(heroes);
         this.clearFirstActions(monsters);
         this.selectNextHero();
         this.subPhase = 0;
         this.phase = 0;
      } else {
         this.decideMonsterAction(activeMonster);
         if(activeMonster.acted && activeMonster.isActionDone()) {
            // Hits dealt by the monster stay pending until its action completes and are committed
            // here.
            this.applyPendingHits(heroes);
            this.selectNextMonster();
            if(this.countActed(monsters) < monsters.length) {
               this.clearFirstActions(heroes);
               this.phase = 1;
            } else {
               this.tickPoisons(heroes);
               this.tickSeals(heroes);
               this.tickAttackBuffs(heroes);
               this.tickDefenseBuffs(heroes);
               this.tickAgilityBuffs(heroes);
               this.tickSpiritBuffs(heroes);
               this.clearActed(heroes);
               this.clearFirstActions(heroes);
               this.clearFirstActions(monsters);
               this.selectNextHero();
               this.subPhase = 0;
               this.phase = 0;
            }

            if(this.countLiving(monsters) == 0) {
               this.resultFlag = resultWin;
               this.showResult(0);
            } else if(this.countLiving(heroes) == 0) {
               this.resultFlag = resultLose;
               this.endBattle();
            }
         }
      }

   }

   /**
    * States seen here: 0 idle, 1 to 3 attack, 4 returns to idle when its animation ends, 5 death,
    * 6 low-HP idle, 7 casting. A unit at zero HP switches to death only after its current
    * animation ends, so a hit animation plays out first.
    */
   private void tickUnit(Unit unit) {
      if(unit.hp <= 0 && unit.state != 5 && unit.isAnimDone()) {
         unit.hp = 0;
         unit.setState(5);
         return;
      }

      if(unit.side == 0) {
         // The low-HP threshold is 20 percent of the maximum, using integer division: maxHp 250
         // gives 50.
         int lowHp = unit.maxHp * 20 / 100;
         switch(unit.state) {
            case 0:
               unit.updateIdle();
               break;
            case 1:
            case 2:
            case 3:
               unit.updateMove();
               // The end of the attack animation is what sets acted, and checkTurnEndAll waits for
               // it.
               if(unit.isAnimDone()) {
                  unit.acted = true;
                  if(unit.hp <= lowHp) {
                     unit.setState(6);
                  } else {
                     unit.setState(0);
                  }
               }
               break;
            case 4:
               if(unit.isAnimDone()) {
                  if(unit.hp <= lowHp) {
                     unit.setState(6);
                  } else {
                     unit.setState(0);
                  }
               }
               break;
            case 5:
               unit.updateDeath();
               unit.dead = true;
               break;
            case 6:
               unit.updateIdle();
               break;
            case 7:
               EquipDef skill = unit.selectedSkill(this.skillMode);
               if(unit.isHitFrame()) {
                  // Kinds 0, 3 and 5 hit the one target, kinds 1 and 2 every monster, and kind 4
                  // every hero.
                  switch(skill.kind) {
                     case 0:
                     case 3:
                     case 5:
                        Unit[] targets = new Unit[1];
                        targets[0] = unit.target;
                        this.skillEffects.cast(skill, unit, targets);
                        break;
                     case 1:
                     case 2:
                        this.skillEffects.cast(skill, unit, monsters);
                        break;
                     case 4:
                        this.skillEffects.cast(skill, unit, heroes);
                        break;
                     default:
                        break;
                  }
               }
               break;
            default:
               break;
         }
      } else if(unit.side == 1) {
         switch(unit.state) {
            case 0:
               unit.updateIdle();
               break;
            case 1:
            case 2:
            case 3:
               // The listed ids attack without stepping toward the target.
               if(unit.monster.id != 53 && unit.monster.id != 77 && unit.monster.id != 55 && unit.monster.id != 79 && unit.monster.id != 54 && unit.monster.id != 78) {
                  unit.updateMove();
               }

               if(unit.isAnimDone()) {
                  unit.acted = true;
                  unit.setState(0);
               }
               break;
            case 4:
               if(unit.isAnimDone()) {
                  unit.setState(0);
               }
               break;
            case 5:
               unit.updateDeath();
               unit.dead = true;
               // Most dead monsters are hidden once the death animation ends. The listed ids are
               // held on their last frame and stay visible.
               if(unit.isAnimDone()) {
                  if(unit.monster.id != 53 && unit.monster.id != 77 && unit.monster.id != 55 && unit.monster.id != 79 && unit.monster.id != 54 && unit.monster.id != 78) {
                     unit.visible = false;
                     break;
                  }

                  unit.tick = unit.action.frameCount - 1;
               }
               break;
            case 7:
               if(unit.isHitFrame()) {
                  // Monster casts read pendingSkill, set by decideMonsterAction. Kind 0 hits the
                  // single target and kinds 1 and 2 hit every hero.
                  switch(this.pendingSkill.kind) {
                     case 0:
                        Unit[] targets = new Unit[1];
                        targets[0] = unit.target;
                        this.skillEffects.cast(this.pendingSkill, unit, targets);
                        break;
                     case 1:
                     case 2:
                        this.skillEffects.cast(this.pendingSkill, unit, heroes);
                        break;
                     default:
                        break;
                  }
               }
               break;
            default:
               break;
         }
      }

      // Runs last, so any state change made earlier in this frame is animated from this frame on.
      unit.updateAnimation();
   }

   /**
    * Strikes only from the attack states, on frames the unit reports as hit frames.
    */
   private void strikeOnHitFrame(Unit unit) {
      if(unit.isHitFrame() && (unit.state == 1 || unit.state == 2 || unit.state == 3)) {
         unit.strike(unit.target);
      }

   }

   /**
    * Commits a unit's pendingDamage through takeDamage and clears it. A zero value skips both
    * calls.
    */
   private void applyPendingHit(Unit unit) {
      if(unit.pendingDamage != 0) {
         unit.takeDamage(unit.pendingDamage);
         unit.clearPendingDamage();
      }

   }

   private void applyPendingHits(Unit[] units) {
      for(int i = 0; i < units.length; ++i) {
         this.applyPendingHit(units[i]);
      }

   }

   // Monster AI: picks a random hero and either casts a skill by HP tier or attacks.
   private void decideMonsterAction(Unit monster) {
      // The target is drawn at random every frame. If the pick is dead, nothing happens this frame
      // and the roll repeats on the next, so a living hero is eventually chosen. The tier is the
      // last HP threshold that HP falls below: with thresholds {100, 50, 20}, 30 of 100 HP gives
      // tier 1. aiActed stops a second decision while the action plays.
      if(monster.side != 1) {
         return;
      }

      int pick = Draw.random(0, heroes.length);
      Unit target = heroes[pick];
      if(!target.dead && !monster.acted && !monster.aiActed) {
         int count = monster.monster.hpThresholds.length;
         int tier = 0;

         for(int i = 0; i < count; ++i) {
            byte threshold = monster.monster.hpThresholds[i];
            if(monster.hp < monster.maxHp * threshold / 100) {
               tier = i;
            }
         }

         // skillRates holds one percent chance per tier. On a hit, a weighted pick chooses a skill
         // from that tier's list.
         if(Draw.random(0, 100) < monster.monster.skillRates[tier]) {
            int choice = Draw.weightedRandom(monster.monster.skillWeights[tier], true);
            byte skillId = monster.monster.skillIds[tier][choice];
            this.pendingSkill = GameCanvas.skillDefs[skillId];
            this.skillEffects.prepare(this.pendingSkill);
            this.setHint(monster.monster.name + "使用了" + this.pendingSkill.name);
            monster.setTarget(target);
            monster.setState(7);
         } else {
            monster.setTarget(target);
            monster.setState(1);
            this.setHint(monster.monster.name + "开始攻击");
         }

         monster.aiActed = true;
      }

   }

   // Picks the first hero that can still act this round.
   private boolean selectNextHero() {
      // The scan starts at slot 0 each time, so heroes act in array order within a round.
      for(int i = 0; i < heroes.length; ++i) {
         // Dead and sealed heroes are marked acted here, so countActed includes them.
         if(heroes[i].dead || heroes[i].sealTurns > 0) {
            heroes[i].acted = true;
         }

         if(!heroes[i].acted && (!heroes[i].dead || heroes[i].sealTurns <= 0)) {
            activeHero = heroes[i];
            return true;
         }
      }

      // When no hero is left, activeHero keeps its last value.
      return false;
   }

   /**
    * Same rules as selectNextHero, for monsters. When none is left, activeMonster keeps its
    * previous value.
    */
   private boolean selectNextMonster() {
      for(int i = 0; i < monsters.length; ++i) {
         if(monsters[i].dead || monsters[i].sealTurns > 0) {
            monsters[i].acted = true;
         }

         if(!monsters[i].acted && (!monsters[i].dead || monsters[i].sealTurns <= 0)) {
            activeMonster = monsters[i];
            return true;
         }
      }

      return false;
   }

   /**
    * Walks in the last direction moved, wrapping at both ends, until the index rests on a living
    * monster. The countLiving guard keeps the loop from spinning when none is alive. Example:
    * three monsters with the middle one dead, moving right from 0, goes through 1 and stops at 2.
    */
   private void moveMonsterCursor(boolean back) {
      if(this.countLiving(monsters) != 0) {
         while(true) {
            if(back) {
               if(activeHero.targetIndex < 0) {
                  activeHero.targetIndex = (byte)(monsters.length - 1);
               }

               if(monsters[activeHero.targetIndex].dead) {
                  --activeHero.targetIndex;
                  continue;
               }
            } else {
               if(activeHero.targetIndex == monsters.length) {
                  activeHero.targetIndex = 0;
               }

               if(monsters[activeHero.targetIndex].dead) {
                  ++activeHero.targetIndex;
                  continue;
               }
            }

            return;
         }
      }
   }

   /**
    * Same walk as moveMonsterCursor, over hero slots via slotIndex, stopping on a living hero.
    */
   private void moveHeroCursorLiving(boolean back) {
      if(this.countLiving(heroes) != 0) {
         while(true) {
            if(back) {
               if(activeHero.slotIndex < 0) {
                  activeHero.slotIndex = (byte)(heroes.length - 1);
               }

               if(heroes[activeHero.slotIndex].dead) {
                  --activeHero.slotIndex;
                  continue;
               }
            } else {
               if(activeHero.slotIndex == heroes.length) {
                  activeHero.slotIndex = 0;
               }

               if(heroes[activeHero.slotIndex].dead) {
                  ++activeHero.slotIndex;
                  continue;
               }
            }

            return;
         }
      }
   }

   /**
    * A null array counts as zero, which lets the counters run before the unit arrays exist.
    */
   private int countLiving(Unit[] units) {
      if(units == null) {
         return 0;
      } else {
         int count = 0;

         for(int i = 0; i < units.length; ++i) {
            if(!units[i].dead) {
               ++count;
            }
         }

         return count;
      }
   }

   private int countActed(Unit[] units) {
      if(units == null) {
         return 0;
      } else {
         int count = 0;

         for(int i = 0; i < units.length; ++i) {
            if(units[i].acted) {
               ++count;
            }
         }

         return count;
      }
   }

   private void clearFirstActions(Unit[] units) {
      if(units != null) {
         for(int i = 0; i < units.length; ++i) {
            units[i].allowFirstAction = false;
         }

      }
   }

   /**
    * Only living units are cleared. Dead units stay marked as acted, so selectNextHero and
    * selectNextMonster pass over them.
    */
   private void clearActed(Unit[] units) {
      for(int i = 0; i < units.length; ++i) {
         if(!units[i].dead) {
            units[i].acted = false;
         }
      }

   }

   /**
    * Lets every monster decide again in the new round.
    */
   private void resetMonsterAi() {
      for(int i = 0; i < monsters.length; ++i) {
         monsters[i].aiActed = false;
      }

   }

   /**
    * Keys are handled only in phases 0 and 2, and all presses are reset afterwards, so each press
    * is acted on once and keys pressed during loading, animations or the monster turn are dropped.
    */
   public void paintUpdate() {
      switch(this.phase) {
         case 0:
            this.updateBattlePhase();
            break;
         case 2:
            this.updateConfirmPhase();
            break;
         default:
            break;
      }

      GameEngine.resetKeys();
   }

   /**
    * Confirm on the experience page opens the loot page. Confirm on the loot page saves the loot
    * and ends the battle.
    */
   private void updateConfirmPhase() {
      if(GameCanvas.isKeyConfirm() || GameEngine.isKeyPressed(GameEngine.KEY_SOFT_CONFIRM, true)) {
         if(this.resultMode == 0) {
            this.showResult(1);
         } else {
            this.saveLoot();
            this.endBattle();
         }
      }

   }

   private void updateBattlePhase() {
      switch(this.subPhase) {
         case 0:
            if(GameCanvas.isKeyConfirm() || GameEngine.isKeyPressed(GameEngine.KEY_SOFT_CONFIRM, true)) {
               this.subPhase = 1;
            }
            break;
         case 1:
            this.updateCommandMenu();
            break;
         case 2:
            this.updateAttackTarget();
            break;
         case 3:
            this.updateSkillList();
            break;
         case 4:
            this.updateSkillTarget();
            break;
         case 5:
            this.updateBagGrid();
            break;
         case 6:
            this.updateItemTarget();
            break;
         default:
            break;
      }

   }

   /**
    * commandIndex wraps over six entries, 0 to 5: moving left from 0 gives 5. The entries are
    * attack, skill, bag, the battle shop page, flee and summon. The shop entry hands control to
    * GameCanvas by switching sceneState to 8 and remembering the scene to return to.
    */
   private void updateCommandMenu() {
      Unit unit = activeHero;
      if(GameCanvas.isKeyLeft()) {
         unit.player.commandIndex = (byte)this.wrapIndex(unit.player.commandIndex, 5, -1);
      } else if(GameCanvas.isKeyRight()) {
         unit.player.commandIndex = (byte)this.wrapIndex(unit.player.commandIndex, 5, 1);
      }

      switch(unit.player.commandIndex) {
         case 0:
            if(GameCanvas.isKeyConfirm() || GameEngine.isKeyPressed(GameEngine.KEY_SOFT_CONFIRM, true)) {
               // Starting at 0 is fine even if monster 0 is dead, because updateSelection moves
               // the cursor on during the next update.
               unit.targetIndex = 0;
               this.subPhase = 2;
            }
            break;
         case 1:
            if(GameCanvas.isKeyConfirm() || GameEngine.isKeyPressed(GameEngine.KEY_SOFT_CONFIRM, true)) {
               this.skillMode = true;
               this.setSkillList(unit.player.skills);
               this.setSkillInfo(this.selectedSkill(unit));
               this.subPhase = 3;
            }
            break;
         case 2:
            if(GameCanvas.isKeyConfirm() || GameEngine.isKeyPressed(GameEngine.KEY_SOFT_CONFIRM, true)) {
               this.setGoodsInfo(this.selectedGoods());
               this.subPhase = 5;
            }
            break;
         case 3:
            if(GameCanvas.isKeyConfirm() || GameEngine.isKeyPressed(GameEngine.KEY_SOFT_CONFIRM, true)) {
               GameCanvas.gameMenu.showPage(BattleManager.PAGE_BATTLE_SHOP, true);
               GameCanvas.menuReturnState = GameCanvas.sceneState;
               GameCanvas.sceneState = 8;
            }
            break;
         case 4:
            // Fleeing reacts to the OK key only, not key 9. fleeRequested is set even when
            // fleeing is refused.
            if(GameCanvas.isKeyConfirm()) {
               this.fleeRequested = true;
               if(this.fleeAllowed) {
                  this.phase = 4;
                  this.fleeTimer = 10;
               } else {
                  GameCanvas.instance.showBubble("无法逃跑!", (byte)0, (byte)0, false);
               }
            }
            break;
         case 5:
            if(GameCanvas.isKeyConfirm() || GameEngine.isKeyPressed(GameEngine.KEY_SOFT_CONFIRM, true)) {
               this.skillMode = false;
               this.setSkillList(unit.player.summons);
               this.setSkillInfo(this.selectedSkill(unit));
               if(this.skillList != null) {
                  this.subPhase = 3;
               } else {
                  GameCanvas.instance.showBubble("没有召唤兽可使用！", (byte)0, (byte)0, false);
               }
            }
            break;
         default:
            break;
      }

   }

   /**
    * The index wraps inclusively between 0 and monsters.length - 1. Confirm starts the attack
    * animation, and the turn ends when tickUnit marks the hero as acted.
    */
   private void updateAttackTarget() {
      Unit unit = activeHero;
      if(GameCanvas.isKeyLeft()) {
         unit.cursorBack = true;
         // Left sets cursorBack so dead targets are skipped leftward on the next update.
         unit.targetIndex = (byte)this.wrapIndex(unit.targetIndex, monsters.length - 1, -1);
      } else if(GameCanvas.isKeyRight()) {
         unit.cursorBack = false;
         unit.targetIndex = (byte)this.wrapIndex(unit.targetIndex, monsters.length - 1, 1);
      } else if(GameCanvas.isKeyConfirm() || GameEngine.isKeyPressed(GameEngine.KEY_SOFT_CONFIRM, true)) {
         unit.setTarget(monsters[unit.targetIndex]);
         // weaponBonus picks one of attack states 1 to 3, and tickUnit treats all three as an
         // attack.
         unit.setState(1 + unit.weaponBonus);
         this.subPhase = 7;
      } else if(GameEngine.isKeyPressed(GameEngine.KEY_SOFT_BACK, true)) {
         this.setHint(activeHero.profile.name);
         this.subPhase = 1;
      }

   }

   /**
    * The cursor is saved to the hero each frame, so reopening the list resumes on the same entry.
    * Confirm checks whether the skill is needed and then whether MP suffices: with 8 MP and a cost
    * of 10, a bubble appears and the list stays open.
    */
   private void updateSkillList() {
      if(GameEngine.isKeyPressed(GameEngine.KEY_SOFT_BACK, true)) {
         this.subPhase = 1;
      }

      if(this.skillList == null) {
         return;
      }

      Unit unit = activeHero;
      this.skillList.update();
      if(this.skillMode) {
         unit.player.skillCursor = this.skillList.getSelectedIndex();
      } else {
         unit.player.summonCursor = this.skillList.getSelectedIndex();
      }

      EquipDef skill = unit.selectedSkill(this.skillMode);
      this.setSkillInfo(skill);
      if(GameCanvas.isKeyConfirm() || GameEngine.isKeyPressed(GameEngine.KEY_SOFT_CONFIRM, true)) {
         if(this.canUseSkill()) {
            if(unit.mp >= skill.mpCost) {
               this.skillEffects.prepare(skill);
               this.subPhase = 4;
            } else {
               GameCanvas.instance.showBubble("真气不足!", (byte)0, (byte)0, false);
            }
         } else {
            GameCanvas.instance.showBubble("无法使用!", (byte)0, (byte)0, false);
         }
      }

   }

   /**
    * Re-reads the list cursor so the skill used is the one highlighted. MP is spent at confirm
    * time, before any animation.
    */
   private void updateSkillTarget() {
      Unit unit = activeHero;
      if(this.skillMode) {
         unit.player.skillCursor = this.skillList.getSelectedIndex();
      } else {
         unit.player.summonCursor = this.skillList.getSelectedIndex();
      }

      EquipDef skill = unit.selectedSkill(this.skillMode);
      this.pendingHeroSkill = skill;
      // Kinds 0 to 2 and 5 aim at monsters through targetIndex. Kinds 3 and 4 aim at heroes
      // through slotIndex.
      if(skill.kind < 3 || skill.kind == 5) {
         if(GameCanvas.isKeyLeft()) {
            unit.cursorBack = true;
            unit.targetIndex = (byte)this.wrapIndex(unit.targetIndex, monsters.length - 1, -1);
         } else if(GameCanvas.isKeyRight()) {
            unit.cursorBack = false;
            unit.targetIndex = (byte)this.wrapIndex(unit.targetIndex, monsters.length - 1, 1);
         } else if(GameCanvas.isKeyConfirm() || GameEngine.isKeyPressed(GameEngine.KEY_SOFT_CONFIRM, true)) {
            unit.setTarget(monsters[unit.targetIndex]);
            unit.setState(7);
            unit.spendMp(skill.mpCost);
            this.subPhase = 8;
            this.setHint(activeHero.profile.name + "使用了" + this.pendingHeroSkill.name);
         } else if(GameEngine.isKeyPressed(GameEngine.KEY_SOFT_BACK, true)) {
            this.subPhase = 1;
            this.setHint(activeHero.profile.name);
         }
      } else if(GameCanvas.isKeyLeft()) {
         unit.cursorBack = true;
         unit.slotIndex = (byte)this.wrapIndex(unit.slotIndex, heroes.length - 1, -1);
      } else if(GameCanvas.isKeyRight()) {
         unit.cursorBack = false;
         unit.slotIndex = (byte)this.wrapIndex(unit.slotIndex, heroes.length - 1, 1);
      } else if(GameCanvas.isKeyConfirm() || GameEngine.isKeyPressed(GameEngine.KEY_SOFT_CONFIRM, true)) {
         unit.setTarget(heroes[unit.slotIndex]);
         unit.setState(7);
         unit.spendMp(skill.mpCost);
         this.subPhase = 8;
         this.setHint(activeHero.profile.name + "使用了" + this.pendingHeroSkill.name);
      } else if(GameEngine.isKeyPressed(GameEngine.KEY_SOFT_BACK, true)) {
         this.subPhase = 1;
         this.setHint(activeHero.profile.name);
      }

   }

   /**
    * On an empty bag only the back key works. Otherwise the grid handles the movement and the
    * description panel is rebuilt from the new selection every frame.
    */
   private void updateBagGrid() {
      Vector slots = GameCanvas.playerStats.bagSlots[0];
      if(GameEngine.isKeyPressed(GameEngine.KEY_SOFT_BACK, true)) {
         this.subPhase = 1;
      }

      if(slots.isEmpty()) {
         return;
      }

      this.bagGrid.handleInput();
      this.bagIndex = this.bagGrid.getSelected();
      this.setGoodsInfo(this.selectedGoods());
      if(GameCanvas.isKeyConfirm() || GameEngine.isKeyPressed(GameEngine.KEY_SOFT_CONFIRM, true)) {
         if(this.canUseItem()) {
            this.subPhase = 6;
         } else {
            GameCanvas.instance.showBubble("现在不适合使用此物品!", (byte)0, (byte)0, false);
         }
      }

   }

   /**
    * Confirm arms the item for subPhase 9 and restarts Draw.frameTick as its delay timer. It also
    * hides the description panel so the popup does not linger.
    */
   private void updateItemTarget() {
      Unit unit = activeHero;
      if(GameCanvas.isKeyLeft()) {
         unit.cursorBack = true;
         unit.slotIndex = (byte)this.wrapIndex(unit.slotIndex, heroes.length - 1, -1);
      } else if(GameCanvas.isKeyRight()) {
         unit.cursorBack = false;
         unit.slotIndex = (byte)this.wrapIndex(unit.slotIndex, heroes.length - 1, 1);
      } else if(GameCanvas.isKeyConfirm() || GameEngine.isKeyPressed(GameEngine.KEY_SOFT_CONFIRM, true)) {
         activeHero.pendingApply = true;
         this.turnEnded = true;
         Draw.frameTick = 0;
         unit.setTarget(heroes[unit.slotIndex]);
         this.goodsInfo = null;
         this.subPhase = 9;
      } else if(GameEngine.isKeyPressed(GameEngine.KEY_SOFT_BACK, true)) {
         this.subPhase = 1;
      }

   }

   /**
    * While loading, 21 black strips are drawn 16 pixels apart, each initStep times 2 pixels tall,
    * so by step 8 they meet and cover the screen. Afterwards the layers are: background, flash,
    * sorted sprites, the stat strip (hidden during panel animation and results), the phase's
    * popup, skill effects, the growing panel and the hint bar.
    */
   public void paint(Graphics g) {
      g.setColor(0);
      if(this.phase == 5) {
         int strips = 20;
         int stripHeight = this.screenHeight / strips;

         for(int i = 0; i < strips + 1; ++i) {
            g.fillRect(0, stripHeight * i, this.screenWidth, this.initStep * 2);
         }

      } else {
         g.fillRect(0, 0, this.screenWidth, this.screenHeight);
         // Centres the background: a 256-wide image on a 240-wide screen is drawn at x -8 plus the
         // shake offset.
         Draw.drawImage(g, background, effectOffsetX + (this.screenWidth - background.getWidth()) / 2, effectOffsetY + (this.screenHeight - background.getHeight()) / 2, 0);
         if(flashActive) {
            this.paintFlash(g);
         }

         for(int i = 0; i < this.sprites.size(); ++i) {
            // Uses the order sorted in updateBattle, so units lower on screen are painted over
            // units higher up.
            Unit unit = (Unit)this.sprites.elementAt(this.spriteOrder[i]);
            unit.paint(g);
            unit.paintEffects(g);
         }

         if(this.phase != 6 && this.phase != 2) {
            this.drawHeroStats(g, 0, this.screenHeight - 85);
         }

         switch(this.phase) {
            case 0:
               this.paintPhase(g);
               break;
            case 2:
               this.paintResult(g);
               break;
            default:
               break;
         }

         if(this.skillEffects.active) {
            this.skillEffects.paint(g);
         }

         if(this.phase == 6) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.drawPanelBox(g);
         }

         g.setClip(0, 0, this.screenWidth, this.screenHeight);
         if(this.phase != 2 && this.phase != 7 && this.hint != null) {
            Draw.fillTranslucent(g, -2013265920, 0, 4, this.screenWidth, GameEngine.font.getHeight() + 4);
            GameEngine.font.drawText(g, this.hint, (this.screenWidth - GameEngine.font.stringWidth(this.hint)) / 2, 6, -10299213, 0, (byte)1);
         }

      }
   }

   /**
    * The content appears only after the panel has finished opening. Each hero row has a pitch of
    * head height plus font height plus 2. huangziImage is split into ten equal glyphs for the
    * digits.
    */
   public void paintResult(Graphics g) {
      int digitWidth = this.huangziImage.getWidth() / 10;
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.drawPanelBox(g);
      if(this.panelDone) {
         if(this.resultMode == 0) {
            for(int i = 0; i < heroes.length; ++i) {
               g.setClip(0, 0, this.screenWidth, this.screenHeight);
               Player player = heroes[i].player;
               g.drawImage(this.heads[i], this.panelMinX + 10, this.panelMinY + 10 + i * (this.heads[i].getHeight() + GameEngine.font.getHeight() + 2), 0);
               GameEngine.font.drawText(g, "等级：", this.panelMinX + 10, this.panelMinY + 11 + this.heads[i].getHeight() + i * (this.heads[i].getHeight() + GameEngine.font.getHeight() + 2), -1, 0, (byte)1);
               GameEngine.font.drawText(g, "经验：", this.panelMinX + 65, this.panelMinY + 11 + this.heads[i].getHeight() + i * (this.heads[i].getHeight() + GameEngine.font.getHeight() + 2), -1, 0, (byte)1);
               if(player.leveledUp) {
                  // pulseOffsets holds 20 entries, read with Draw.frameTick % 20, each held for 2
                  // frames.
                  g.drawImage(this.shengjiImage, this.panelMinX + 20 + this.heads[i].getWidth(), this.panelMinY + 20 + i * (this.heads[i].getHeight() + GameEngine.font.getHeight() + 2) + pulseOffsets[Draw.frameTick % 20], 0);
                  GameEngine.font.drawText(g, "升级", this.panelMinX + 40 + this.heads[i].getWidth(), this.panelMinY + 20 + i * (this.heads[i].getHeight() + GameEngine.font.getHeight() + 2) + pulseOffsets[Draw.frameTick % 20], -16711882, 0, (byte)1);
               }

               Draw.drawNumber(g, this.huangziImage, "" + player.level, this.panelMinX + 10 + GameEngine.font.stringWidth("等级："), this.panelMinY + 16 + this.heads[i].getHeight() + i * (this.heads[i].getHeight() + GameEngine.font.getHeight() + 2), digitWidth, 0);
               if(heroes[i].player.level >= Player.MAX_LEVEL) {
                  g.setClip(0, 0, this.screenWidth, this.screenHeight);
                  GameEngine.font.drawText(g, "等级已满", this.panelMinX + 65 + GameEngine.font.stringWidth("经验："), this.panelMinY + 12 + this.heads[i].getHeight() + i * (this.heads[i].getHeight() + GameEngine.font.getHeight() + 2), -2560, 0, (byte)1);
               } else {
                  Draw.drawNumber(g, this.huangziImage, "" + player.exp, this.panelMinX + 65 + GameEngine.font.stringWidth("经验："), this.panelMinY + 16 + this.heads[i].getHeight() + i * (this.heads[i].getHeight() + GameEngine.font.getHeight() + 2), digitWidth, 0);
                  g.setClip(0, 0, this.screenWidth, this.screenHeight);
                  // Places the slash right after the drawn digits: for a 3-digit value with
                  // digitWidth 7, it sits 21 pixels past the label.
                  int length = ("" + player.exp).length();
                  g.drawImage(this.xiegangImage, this.panelMinX + 66 + GameEngine.font.stringWidth("经验：") + length * digitWidth, this.panelMinY + 16 + this.heads[i].getHeight() + i * (this.heads[i].getHeight() + GameEngine.font.getHeight() + 2), 0);
                  Draw.drawNumber(g, this.huangziImage, "" + player.nextExp, this.panelMinX + 67 + GameEngine.font.stringWidth("经验：") + length * digitWidth + this.xiegangImage.getWidth(), this.panelMinY + 16 + this.heads[i].getHeight() + i * (this.heads[i].getHeight() + GameEngine.font.getHeight() + 2), digitWidth, 0);
               }
            }

            // Matches the height reserved per hero by showResult, plus 15, so the text begins
            // below the last hero row.
            int textOffset = heroes.length * (GameEngine.font.getHeight() + 30) + 15;
            if(this.resultText != null) {
               this.resultText.draw(g, this.panelMinX, this.panelMinY + textOffset);
            }
         } else if(this.resultText != null) {
            this.resultText.draw(g, this.panelMinX, this.panelMinY + 10);
         }

      }
   }

   public void paintFlash(Graphics g) {
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      switch(flashType) {
         case 0:
            if(flashTimer < 2) {
               g.setColor(16711680);
               g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            } else {
               g.setColor(0);
               g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            }
         default:
      }
   }

   /**
    * The bobbing arrow is centred on a unit's posX, shifted 20 right, and raised by the unit's
    * bounds height, less 40 plus the bob offset. Each subPhase chooses whether it marks the active
    * hero, the aimed monster, a set of targets, or a popup instead.
    */
   private void paintPhase(Graphics g) {
      switch(this.subPhase) {
         case 0:
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            // arrowBobOffsets holds 18 entries, read with Draw.frameTick % 18, each held for 3
            // frames.
            g.drawImage(this.zhanjtImage, activeHero.posX - this.zhanjtImage.getWidth() / 2 + 20, activeHero.posY - this.zhanjtImage.getHeight() - activeHero.getBounds().height + arrowBobOffsets[Draw.frameTick % 18] + 40, 0);
            break;
         case 1:
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.drawImage(this.zhanjtImage, activeHero.posX - this.zhanjtImage.getWidth() / 2 + 20, activeHero.posY - this.zhanjtImage.getHeight() - activeHero.getBounds().height + arrowBobOffsets[Draw.frameTick % 18] + 40, 0);
            // On the 240 by 320 screen this puts the menu at (92, 62).
            this.drawCommandMenu(g, this.screenWidth - 55 >> 1, ((this.screenHeight - 85 - 130) >> 1) + 10);
            break;
         case 2:
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.drawImage(this.zhanjtImage, monsters[activeHero.targetIndex].posX - this.zhanjtImage.getWidth() / 2 + 20, monsters[activeHero.targetIndex].posY - this.zhanjtImage.getHeight() - monsters[activeHero.targetIndex].getBounds().height + arrowBobOffsets[Draw.frameTick % 18] + 40, 0);
            break;
         case 3:
            // On the 240 by 320 screen the 128-wide popup lands at (56, 82).
            this.drawSkillPopup(g, this.screenWidth - 128 >> 1, ((this.screenHeight - 130 - 85) >> 1) + 30);
            break;
         case 4:
            Unit unit = activeHero;
            EquipDef skill = unit.selectedSkill(this.skillMode);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            switch(skill.kind) {
               case 0:
               case 5:
                  g.drawImage(this.zhanjtImage, monsters[unit.targetIndex].posX - this.zhanjtImage.getWidth() / 2 + 20, monsters[unit.targetIndex].posY - this.zhanjtImage.getHeight() - monsters[unit.targetIndex].getBounds().height + arrowBobOffsets[Draw.frameTick % 18] + 40, 0);
                  break;
               case 1:
               case 2:
                  for(int i = 0; i < monsters.length; ++i) {
                     if(!monsters[i].dead) {
                        g.drawImage(this.zhanjtImage, monsters[i].posX - this.zhanjtImage.getWidth() / 2 + 20, monsters[i].posY - this.zhanjtImage.getHeight() - monsters[i].getBounds().height + arrowBobOffsets[Draw.frameTick % 18] + 40, 0);
                     }
                  }
                  break;
               case 3:
                  g.drawImage(this.zhanjtImage, heroes[unit.slotIndex].posX - this.zhanjtImage.getWidth() / 2 + 20, heroes[unit.slotIndex].posY - this.zhanjtImage.getHeight() - heroes[unit.slotIndex].getBounds().height + arrowBobOffsets[Draw.frameTick % 18] + 40, 0);
                  break;
               case 4:
                  // Group skills with ids 75 to 79 mark every hero, dead ones included. Other
                  // group skills mark living heroes only.
                  if(skill.id >= 75 && skill.id <= 79) {
                     for(int i = 0; i < heroes.length; ++i) {
                        g.drawImage(this.zhanjtImage, heroes[i].posX - this.zhanjtImage.getWidth() / 2 + 20, heroes[i].posY - this.zhanjtImage.getHeight() - heroes[i].getBounds().height + arrowBobOffsets[Draw.frameTick % 18] + 40, 0);
                     }
                  } else {
                     for(int i = 0; i < heroes.length; ++i) {
                        if(!heroes[i].dead) {
                           g.drawImage(this.zhanjtImage, heroes[i].posX - this.zhanjtImage.getWidth() / 2 + 20, heroes[i].posY - this.zhanjtImage.getHeight() - heroes[i].getBounds().height + arrowBobOffsets[Draw.frameTick % 18] + 40, 0);
                        }
                     }
                  }
                  break;
               default:
                  break;
            }
            break;
         case 5:
            this.drawBagPopup(g, this.screenWidth - 128 >> 1, ((this.screenHeight - 130 - 85) >> 1) + 30);
            break;
         case 6:
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.drawImage(this.zhanjtImage, heroes[activeHero.slotIndex].posX - this.zhanjtImage.getWidth() / 2 + 20, heroes[activeHero.slotIndex].posY - this.zhanjtImage.getHeight() - heroes[activeHero.slotIndex].getBounds().height + arrowBobOffsets[Draw.frameTick % 18] + 40, 0);
            break;
         default:
            break;
      }

   }

   /**
    * Draws two cursor knobs on the bar, from a sheet three frames wide, 70 pixels apart. They are
    * shifted by the entry's side offset and stepped down one row of a sixth of the bar height,
    * less 3, per commandIndex.
    */
   private void drawCommandMenu(Graphics g, int x, int y) {
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.drawImage(this.barBack, x, y, 0);
      Draw.drawImageFrame(g, this.barKnob, knobFrames[Draw.frameTick % 8], this.barKnob.getWidth() / 3, this.barKnob.getHeight(), 0, x - this.barKnob.getWidth() / 3 + 10 + sideOffsets[activeHero.player.commandIndex], y + activeHero.player.commandIndex * (this.barBack.getHeight() / 6 - 3) + 18);
      Draw.drawImageFrame(g, this.barKnob, knobFrames[Draw.frameTick % 8], this.barKnob.getWidth() / 3, this.barKnob.getHeight(), 2, x - this.barKnob.getWidth() / 3 + 80 + sideOffsets[activeHero.player.commandIndex], y + activeHero.player.commandIndex * (this.barBack.getHeight() / 6 - 3) + 18);
   }

   /**
    * Repeats the tile across width, with one extra tile so a partial last tile is covered and then
    * clipped. Example: width 121 with a 20-pixel tile draws 7 tiles. The clip is left set to the
    * strip, which is why callers reset it afterwards.
    */
   private void drawTiledImage(Graphics g, Image image, int x, int y, int width, int transform) {
      int tileWidth = image.getWidth();
      int tileHeight = image.getHeight();
      g.setClip(x, y, width, tileHeight);
      int count = width / tileWidth + 1;

      for(int i = 0; i < count; ++i) {
         if(transform == 0) {
            g.drawImage(image, x + i * tileWidth, y, 0);
         } else {
            g.drawRegion(image, 0, 0, tileWidth, tileHeight, transform, x + i * tileWidth, y, Draw.anchor);
         }
      }

   }

   /**
    * Three one-pixel rules: the outer two in one colour and the middle one in another.
    */
   private void drawDivider(Graphics g, int x, int y, int width) {
      g.setColor(4399620);
      g.drawLine(x, y, x + width, y);
      g.drawLine(x, y + 2, x + width, y + 2);
      g.setColor(15260040);
      g.drawLine(x, y + 1, x + width, y + 1);
   }

   /**
    * One 80-pixel column per hero along the bottom: portrait, HP gauge, MP bar, current/maximum
    * numbers, and a buff icon for each buff with turns left. The MP bar is 63 pixels at full MP,
    * so 30 of 60 gives 31.
    */
   private void drawHeroStats(Graphics g, int x, int y) {
      int digitWidth = this.huangziImage.getWidth() / 10;
      int barWidth = 63;

      for(int i = 0; i < heroes.length; ++i) {
         g.setClip(0, 0, this.screenWidth, this.screenHeight);
         int slotWidth = 80;
         this.drawPortraitSlot(g, i, x + i * slotWidth, y);
         this.drawUnitGauge(g, heroes[i], x + i * slotWidth + 5, y + 48);
         int hp = heroes[i].hp;
         int maxHp = heroes[i].maxHp;
         int mp = heroes[i].mp;
         int maxMp = heroes[i].maxMp;
         this.drawMpBar(g, x + i * slotWidth + 7, y + 59, mp * barWidth / maxMp);
         int hpLength = ("" + hp).length();
         int mpLength = ("" + mp).length();
         g.drawImage(this.xiegangImage, x + i * slotWidth + 11 + hpLength * digitWidth, y + 51, 0);
         g.drawImage(this.xiegangImage, x + i * slotWidth + 11 + mpLength * digitWidth, y + 62, 0);
         Draw.drawNumber(g, this.huangziImage, "" + hp, x + i * slotWidth + 10, y + 51, digitWidth, 0);
         Draw.drawNumber(g, this.huangziImage, "" + maxHp, x + i * slotWidth + 12 + hpLength * digitWidth + this.xiegangImage.getWidth(), y + 51, digitWidth, 0);
         Draw.drawNumber(g, this.huangziImage, "" + mp, x + i * slotWidth + 10, y + 62, digitWidth, 0);
         Draw.drawNumber(g, this.huangziImage, "" + maxMp, x + i * slotWidth + 12 + mpLength * digitWidth + this.xiegangImage.getWidth(), y + 62, digitWidth, 0);
         if(heroes[i].attackBuffTurns > 0) {
            effectAnimation.paintAction(g, 6, Draw.frameTick % 5, x + i * slotWidth + 3, y + 85, false);
         }

         if(heroes[i].defenseBuffTurns > 0) {
            effectAnimation.paintAction(g, 7, Draw.frameTick % 5, x + i * slotWidth + 20, y + 85, false);
         }

         if(heroes[i].spiritBuffTurns > 0) {
            effectAnimation.paintAction(g, 8, Draw.frameTick % 5, x + i * slotWidth + 37, y + 85, false);
         }

         if(heroes[i].agilityBuffTurns > 0) {
            effectAnimation.paintAction(g, 9, Draw.frameTick % 5, x + i * slotWidth + 54, y + 85, false);
         }
      }

   }

   private void drawPortraitSlot(Graphics g, int index, int x, int y) {
      g.drawImage(this.dwImage, x + 7, y, 0);
      g.drawImage(this.headIcons[index], x + 16, y - 8, 0);
      g.drawImage(this.htImage, x, y + 44, 0);
   }

   /**
    * Draws the HP bar scaled to 63 pixels, then a loss segment in the unit's fade colour. The
    * segment starts where HP minus pendingDamage ends, clamped to 0 to 61, and its width comes
    * from lagHp. Example: 100 of 200 HP with 20 pending gives a 31-pixel bar and a segment at 25.
    */
   private void drawUnitGauge(Graphics g, Unit unit, int x, int y) {
      int hp = unit.hp;
      int maxHp = unit.maxHp;
      int barWidth = 63;
      int hpWidth = hp * barWidth / maxHp;
      int lossX = (hp - unit.pendingDamage) * barWidth / maxHp;
      if(lossX < 0) {
         lossX = 0;
      } else if(lossX > barWidth - 2) {
         lossX = barWidth - 2;
      }

      int lossWidth = unit.lagHp * barWidth / maxHp;
      this.drawHpBar(g, x, y, hpWidth);
      g.setColor(unit.fadeA, unit.fadeB, unit.fadeC);
      this.drawGaugeFill(g, x + lossX, y, lossWidth);
   }

   /**
    * Each row sits one pixel to the right of the one above, giving the bar a slanted edge.
    */
   private void drawHpBar(Graphics g, int x, int y, int width) {
      g.setColor(16722232);
      g.fillRect(x, y, width, 1);
      g.setColor(15663112);
      g.fillRect(x + 1, y + 1, width, 1);
      g.setColor(10688011);
      g.fillRect(x + 2, y + 2, width, 1);
   }

   private void drawGaugeFill(Graphics g, int x, int y, int width) {
      g.fillRect(x, y, width, 1);
      g.fillRect(x + 1, y + 1, width, 1);
      g.fillRect(x + 2, y + 2, width, 1);
   }

   private void drawMpBar(Graphics g, int x, int y, int width) {
      g.setColor(3060217);
      g.fillRect(x, y, width, 1);
      g.fillRect(x + 1, y + 1, width, 1);
      g.setColor(2131392);
      g.fillRect(x + 2, y + 2, width, 1);
   }

   /**
    * Draws the 128 by 130 popup frame, then one icon per visible row. The icons come from a sheet
    * nine frames wide, and firstVisible maps each row to its entry in shownSkills. The description
    * and the confirm and back labels go below the divider.
    */
   private void drawSkillPopup(Graphics g, int x, int y) {
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(7948043);
      g.fillRect(x + 3, y + 2, 121, 125);
      g.setColor(4793604);
      g.drawRect(x + 3, y, 121, 129);
      g.drawRect(x + 3, y + 2, 121, 125);
      g.setColor(15458193);
      g.drawRect(x + 3, y + 1, 121, 127);
      this.drawTiledImage(g, this.panelStrip, x + 3, y + 3, 121, 0);
      this.drawTiledImage(g, this.panelStrip, x + 3, y + 130 - 3 - this.panelStrip.getHeight(), 121, 1);
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.drawImage(this.frameImage, x, y, 0);
      Draw.drawImage(g, this.frameImage, x + 128 - this.frameImage.getWidth(), y, 2);
      if(this.skillList != null) {
         int iconWidth = this.skillImage.getWidth() / 9;
         int iconHeight = this.skillImage.getHeight();

         for(int i = 0; i < this.skillList.visibleCount(); ++i) {
            int index = i + this.skillList.firstVisible();
            EquipDef skill = (EquipDef)activeHero.player.shownSkills.elementAt(index);
            Draw.drawImageFrame(g, this.skillImage, skill.iconIndex, iconWidth, iconHeight, 0, x + 8, y + 13 + i * (iconHeight + 4));
         }

         this.drawList(g, this.skillList, x + iconWidth + 12, y + 11, (byte)1);
      }

      // This matches drawBagGrid's gridHeight of 3 * (cell size + 4), so the divider sits at the
      // same height in both popups.
      int listHeight = 3 * (this.slotImage.getWidth() + 4);
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.drawDivider(g, x + 2, y + listHeight + 15, 123);
      if(this.skillInfo != null) {
         this.skillInfo.draw(g, x + 3, y + listHeight + 19);
      }

      this.drawConfirmButtons(g, x + 5, y + 130 - 3, 118);
   }

   /**
    * Same frame as the skill popup. The divider and the goods description are placed from the
    * height that drawBagGrid returns.
    */
   private void drawBagPopup(Graphics g, int x, int y) {
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(7948043);
      g.fillRect(x + 3, y + 2, 121, 125);
      g.setColor(4793604);
      g.drawRect(x + 3, y, 121, 129);
      g.drawRect(x + 3, y + 2, 121, 125);
      g.setColor(15458193);
      g.drawRect(x + 3, y + 1, 121, 127);
      this.drawTiledImage(g, this.panelStrip, x + 3, y + 3, 121, 0);
      this.drawTiledImage(g, this.panelStrip, x + 3, y + 130 - 3 - this.panelStrip.getHeight(), 121, 1);
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.drawImage(this.frameImage, x, y, 0);
      Draw.drawImage(g, this.frameImage, x + 128 - this.frameImage.getWidth(), y, 2);
      int gridHeight = this.drawBagGrid(g, x + 6, y + 14);
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.drawDivider(g, x + 2, y + gridHeight + 15, 123);
      if(this.goodsInfo != null) {
         this.goodsInfo.draw(g, x + 5, y + gridHeight + 17);
      }

      this.drawConfirmButtons(g, x + 5, y + 130 - 3, 118);
   }

   /**
    * Six columns and three visible rows. The cursor's screen row is capped at the third row. Once
    * the selected row is past 2, the window scrolls to show rows row-2 to row: selecting row 4
    * draws rows 2 to 4, with row 2 at the top. Counts are right-aligned to end 14 pixels into a
    * cell.
    */
   private int drawBagGrid(Graphics g, int x, int y) {
      int rows = 3;
      int columns = 6;
      int gapX = 2;
      int gapY = 4;
      int cellSize = this.slotImage.getWidth();
      g.setClip(0, 0, this.screenWidth, this.screenHeight);

      for(int column = 0; column < columns; ++column) {
         for(int row = 0; row < rows; ++row) {
            g.drawImage(this.slotImage, x + column * (cellSize + gapX), y + row * (cellSize + gapY), 0);
         }
      }

      int frame = Draw.frameTick % 8;
      if(this.bagGrid.getRow() >= 2) {
         Draw.drawImageFrame(g, this.d4Image, pulseFrames[frame], this.d4Image.getWidth() / 3, this.d4Image.getHeight(), 0, x + this.bagGrid.getColumn() * (cellSize + gapX) - 2, y + 2 * (cellSize + gapY) - 2);
      } else {
         Draw.drawImageFrame(g, this.d4Image, pulseFrames[frame], this.d4Image.getWidth() / 3, this.d4Image.getHeight(), 0, x + this.bagGrid.getColumn() * (cellSize + gapX) - 2, y + this.bagGrid.getRow() * (cellSize + gapY) - 2);
      }

      int iconWidth = this.danyaoImage.getWidth() / 12;
      int iconHeight = this.danyaoImage.getHeight();
      int digitWidth = this.huangziImage.getWidth() / 10;

      for(int i = 0; i < GameCanvas.playerStats.bagSlots[0].size(); ++i) {
         GoodsStack stack = (GoodsStack)GameCanvas.playerStats.bagSlots[0].elementAt(i);
         int column = i % columns;
         int row = i / columns;
         if(this.bagGrid.getRow() > 2) {
            if(row >= this.bagGrid.getRow() - 2 && row <= this.bagGrid.getRow()) {
               Draw.drawImageFrame(g, this.danyaoImage, stack.goods.iconIndex, iconWidth, iconHeight, 0, x + column * (cellSize + gapX) + 2, y - (this.bagGrid.getRow() - 2) * (cellSize + gapY) + row * (cellSize + gapY) + 2);
               Draw.drawNumber(g, this.huangziImage, "" + stack.count, x + column * (cellSize + gapX) + 14 - ("" + stack.count).length() * digitWidth, y - (this.bagGrid.getRow() - 2) * (cellSize + gapY) + row * (cellSize + gapY) + 7, digitWidth, 0);
            }
         } else if(row < 3) {
            Draw.drawImageFrame(g, this.danyaoImage, stack.goods.iconIndex, iconWidth, iconHeight, 0, x + column * (cellSize + gapX) + 2, y + row * (cellSize + gapY) + 2);
            Draw.drawNumber(g, this.huangziImage, "" + stack.count, x + column * (cellSize + gapX) + 14 - ("" + stack.count).length() * digitWidth, y + row * (cellSize + gapY) + 7, digitWidth, 0);
         }
      }

      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      Vector slots = GameCanvas.playerStats.bagSlots[0];
      int gridHeight = rows * (cellSize + gapY);
      // maxRow is the last occupied row: 13 stacks give (13 - 1) / 6 = 2.
      this.drawScrollbar(g, x + columns * (cellSize + gapX) + 1, y, gridHeight - 4, (slots.size() - 1) / 6, this.bagGrid.getRow());
      return gridHeight;
   }

   /**
    * The track's inner length, height minus 16, is split evenly among the rows. Example: height 62
    * with maxRow 2 gives a 15-pixel thumb, placed 23 pixels down on row 1. On the last row the
    * thumb is pinned to the bottom, so it always ends flush.
    */
   private void drawScrollbar(Graphics g, int x, int y, int height, int maxRow, int row) {
      this.drawScrollTrack(g, x, y, height);
      int thumbHeight = (height - 16) / (maxRow + 1);
      int thumbY = y + 8 + row * thumbHeight;
      if(thumbY > y + 8 + (height - 16)) {
         thumbY = y + 8 + (height - 16);
      }

      if(row >= maxRow) {
         this.drawScrollThumb(g, x + 2, y + 7 + (height - 16) - thumbHeight, thumbHeight);
      } else {
         this.drawScrollThumb(g, x + 2, thumbY, thumbHeight);
      }

   }

   /**
    * Draws the track as two rectangles and puts the arrow image at the top and, through
    * Draw.drawImage with transform 3, at the bottom.
    */
   private void drawScrollTrack(Graphics g, int x, int y, int height) {
      int arrowHeight = this.arrowImage.getHeight();
      g.setColor(13994807);
      g.drawRect(x, y, 6, height - 1);
      g.setColor(6567169);
      g.drawRect(x + 1, y + arrowHeight, 4, height - 1 - arrowHeight * 2);
      g.drawImage(this.arrowImage, x, y, 0);
      Draw.drawImage(g, this.arrowImage, x, y + height - arrowHeight, 3);
   }

   private void drawScrollThumb(Graphics g, int x, int y, int height) {
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(11106619);
      g.drawRect(x, y, 2, height);
      g.setColor(13741674);
      g.drawLine(x + 1, y + 1, x + 1, y + height - 1);
   }

   private void drawConfirmButtons(Graphics g, int x, int y, int width) {
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      GameEngine.font.drawText(g, buttonLabels[0], x, y - GameEngine.font.getHeight(), -256, 0, (byte)1);
      GameEngine.font.drawText(g, buttonLabels[1], x + width - GameEngine.font.stringWidth(buttonLabels[1]), y - GameEngine.font.getHeight(), -256, 0, (byte)1);
   }

   /**
    * Adds the money rolled at load and every merged drop stack to playerStats. It is reached once
    * per won battle, when the result pages close.
    */
   private void saveLoot() {
      GameCanvas.playerStats.money += this.moneyGained;

      for(int i = 0; i < this.droppedItems.size(); ++i) {
         GoodsStack stack = (GoodsStack)this.droppedItems.elementAt(i);
         GameCanvas.playerStats.addGoods(stack.goods, stack.count);
      }

      for(int i = 0; i < this.droppedEquips.size(); ++i) {
         EquipStack stack = (EquipStack)this.droppedEquips.elementAt(i);
         GameCanvas.playerStats.addEquipment(stack.equipment, stack.count);
      }

   }

   /**
    * Clears leveledUp while heroes still exists, then drops every unit, reference and most loaded
    * images, and tells GameCanvas the battle is over. Because it reads heroes, it must run before
    * the arrays are cleared. Setting phase to -1 stops the turn logic.
    */
   public void endBattle() {
      for(int i = 0; i < heroes.length; ++i) {
         heroes[i].player.leveledUp = false;
      }

      this.finished = true;
      heroes = null;
      monsters = null;
      this.heroData = null;
      this.monsterData = null;
      activeHero = null;
      activeMonster = null;
      this.sprites.removeAllElements();
      this.skillEffects = null;
      this.pendingSkill = null;
      this.bagGrid = null;
      this.shengjiImage = null;
      effectAnimation = null;
      bonusAnim = null;
      this.frameImage = null;
      this.panelStrip = null;
      this.barBack = null;
      this.barKnob = null;
      this.heads = null;
      this.dwImage = null;
      this.htImage = null;
      baoSImage = null;
      baoImage = null;
      this.slotImage = null;
      this.d4Image = null;
      this.arrowImage = null;
      this.danyaoImage = null;
      this.goodsInfo = null;
      this.skillList = null;
      this.skillImage = null;
      this.skillInfo = null;
      this.pendingHeroSkill = null;
      this.huangziImage = null;
      this.xiegangImage = null;
      huangImage = null;
      lvImage = null;
      lanImage = null;
      this.zhanjtImage = null;
      this.resultText = null;
      GameCanvas.instance.onBattleEnd();
      this.subPhase = -1;
      this.phase = -1;
      System.gc();
      imageCache.clear();
   }

   /**
    * Steps and wraps within 0 to max inclusive. Example: wrapIndex(0, 2, -1) gives 2, and
    * wrapIndex(2, 2, 1) gives 0.
    */
   private int wrapIndex(int value, int max, int step) {
      int result = value + step;
      if(step < 0) {
         if(result < 0) {
            result = max;
         }
      } else if(result > max) {
         result = 0;
      }

      return result;
   }

   // Bubble sort of draw keys; the order array follows the same swaps.
   private void sortSpriteOrder(int[] keys, int[] order) {
      // Swaps values by adding and subtracting instead of using a temporary. The comparison is
      // strict, so units with equal posY keep their vector order and heroes stay ahead of
      // monsters.
      for(int i = 0; i < keys.length; ++i) {
         for(int j = 0; j < keys.length - 1; ++j) {
            if(keys[j] > keys[j + 1]) {
               keys[j] += keys[j + 1];
               keys[j + 1] = keys[j] - keys[j + 1];
               keys[j] -= keys[j + 1];
               order[j] += order[j + 1];
               order[j + 1] = order[j] - order[j + 1];
               order[j] -= order[j + 1];
            }
         }
      }

      this.spriteOrder = order;
   }

   private void drawPanelBox(Graphics g) {
      GameCanvas.drawFramedPanel(g, this.panelX, this.panelY, this.panelW, this.panelH, true);
   }

   /**
    * An empty menu draws nothing. The two colour arrays are handed to Menu.paint for normal and
    * selected entries.
    */
   public void drawList(Graphics g, Menu menu, int x, int y, byte style) {
      if(menu.getItemCount() > 0) {
         GameEngine.resetClip(g);
         int[] normalColors = new int[]{16777215, 0, 2};
         int[] selectedColors = new int[]{16711680, 0, 2};
         g.setColor(11298816);
         menu.paint(g, x, y, normalColors, selectedColors, style);
      }
   }

   /**
    * Scans every unit and reports whether any has boss set. Load step 9 uses the result to decide
    * whether fleeing is allowed.
    */
   public boolean anyImmune(Unit[] units) {
      boolean flagged = false;

      for(int i = 0; i < units.length; ++i) {
         // A single boss monster is enough.
         if(units[i].boss) {
            flagged = true;
         }
      }

      return flagged;
   }

   /**
    * Dead units and units with no turns left are skipped, so a timer stops once its unit dies. The
    * sibling methods below apply the same rule to seals and each buff.
    */
   public void tickPoisons(Unit[] units) {
      for(int i = 0; i < units.length; ++i) {
         if(!units[i].dead && units[i].poisonTurns > 0) {
            units[i].tickPoison();
         }
      }

   }

   public void tickSeals(Unit[] units) {
      for(int i = 0; i < units.length; ++i) {
         if(!units[i].dead && units[i].sealTurns > 0) {
            units[i].tickSeal();
         }
      }

   }

   public void tickAttackBuffs(Unit[] units) {
      for(int i = 0; i < units.length; ++i) {
         if(!units[i].dead && units[i].attackBuffTurns > 0) {
            units[i].tickAttackBuff();
         }
      }

   }

   public void tickDefenseBuffs(Unit[] units) {
      for(int i = 0; i < units.length; ++i) {
         if(!units[i].dead && units[i].defenseBuffTurns > 0) {
            units[i].tickDefenseBuff();
         }
      }

   }

   public void tickAgilityBuffs(Unit[] units) {
      for(int i = 0; i < units.length; ++i) {
         if(!units[i].dead && units[i].agilityBuffTurns > 0) {
            units[i].tickAgilityBuff();
         }
      }

   }

   public void tickSpiritBuffs(Unit[] units) {
      for(int i = 0; i < units.length; ++i) {
         if(!units[i].dead && units[i].spiritBuffTurns > 0) {
            units[i].tickSpiritBuff();
         }
      }

   }

   /**
    * Dead heroes without poison are counted too, so the count compared with heroes.length means
    * nobody is poisoned.
    */
   public int countUnpoisoned(Unit[] units) {
      if(units == null) {
         return 0;
      } else {
         int count = 0;

         for(int i = 0; i < units.length; ++i) {
            if(units[i].poisonTurns <= 0) {
               ++count;
            }
         }

         return count;
      }
   }

   public int countUnsealed(Unit[] units) {
      if(units == null) {
         return 0;
      } else {
         int count = 0;

         for(int i = 0; i < units.length; ++i) {
            if(units[i].sealTurns <= 0) {
               ++count;
            }
         }

         return count;
      }
   }

   /**
    * Walks slotIndex until it rests on a dead hero. canUseSkill and canUseItem refuse a revive
    * when nobody is dead, and that is what lets this loop stop.
    */
   public void moveHeroCursorDead(boolean back) {
      if(this.countLiving(heroes) != 0) {
         while(true) {
            if(back) {
               if(activeHero.slotIndex < 0) {
                  activeHero.slotIndex = (byte)(heroes.length - 1);
               }

               if(!heroes[activeHero.slotIndex].dead) {
                  --activeHero.slotIndex;
                  continue;
               }
            } else {
               if(activeHero.slotIndex == heroes.length) {
                  activeHero.slotIndex = 0;
               }

               if(!heroes[activeHero.slotIndex].dead) {
                  ++activeHero.slotIndex;
                  continue;
               }
            }

            return;
         }
      }
   }

   /**
    * Walks slotIndex until it rests on a poisoned hero. The use checks refuse a poison cure when
    * nobody is poisoned.
    */
   public void moveHeroCursorPoisoned(boolean back) {
      if(this.countLiving(heroes) != 0) {
         while(true) {
            if(back) {
               if(activeHero.slotIndex < 0) {
                  activeHero.slotIndex = (byte)(heroes.length - 1);
               }

               if(heroes[activeHero.slotIndex].poisonTurns <= 0) {
                  --activeHero.slotIndex;
                  continue;
               }
            } else {
               if(activeHero.slotIndex == heroes.length) {
                  activeHero.slotIndex = 0;
               }

               if(heroes[activeHero.slotIndex].poisonTurns <= 0) {
                  ++activeHero.slotIndex;
                  continue;
               }
            }

            return;
         }
      }
   }

   /**
    * Walks slotIndex until it rests on a sealed hero. The use checks refuse a seal cure when
    * nobody is sealed.
    */
   public void moveHeroCursorSealed(boolean back) {
      if(this.countLiving(heroes) != 0) {
         while(true) {
            if(back) {
               if(activeHero.slotIndex < 0) {
                  activeHero.slotIndex = (byte)(heroes.length - 1);
               }

               if(heroes[activeHero.slotIndex].sealTurns <= 0) {
                  --activeHero.slotIndex;
                  continue;
               }
            } else {
               if(activeHero.slotIndex == heroes.length) {
                  activeHero.slotIndex = 0;
               }

               if(heroes[activeHero.slotIndex].sealTurns <= 0) {
                  ++activeHero.slotIndex;
                  continue;
               }
            }

            return;
         }
      }
   }

   /**
    * Runs once, at the last load step, after the monster units exist.
    */
   public void warnMagicDefense() {
      boolean found = false;

      for(int i = 0; i < monsters.length; ++i) {
         // The tip shows once at load when any monster's magic defence (magicDefense) is above 100.
         if(monsters[i].magicDefense > 100) {
            found = true;
         }
      }

      if(found) {
         GameCanvas.instance.showBubble("本场战斗中有魔防较高的怪物，建议用攻击去击杀他们!", (byte)0, (byte)0, false);
      }

   }

   /**
    * paint draws this text centred in a translucent bar at the top, except during results and the
    * tip phase.
    */
   public void setHint(String text) {
      this.hint = text;
   }
}

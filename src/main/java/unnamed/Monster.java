package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * A character on the map: an NPC, a wandering monster or an event trigger. Player derives from
 * it. Directions are 0 up, 1 down, 2 left, 3 right. The walking animation holds 4 actions per
 * pose: animation action = pose * 4 + direction (pose 0 stand, 1 walk), so action 7 is
 * "walking right". The collision box is the lower half of the animation box; the picture is
 * drawn drawOffsetY pixels above the box.
 */
public class Monster extends Sprite {

    /** Step offsets per direction (up, down, left, right). */
    public static final int[] DIR_X = {0, 0, -1, 1};
    public static final int[] DIR_Y = {-1, 1, 0, 0};
    /** Default walking speed in pixels per tick. */
    public static final int DEFAULT_STEP = 4;
    /** A wandering monster chases the player inside this distance (px, centre to centre). */
    public static final int NEAR_RANGE = 64;
    /** An NPC in aiState 2 has its AI reset beyond this distance. */
    public static final int CHASE_RANGE = 120;

    static final Random random = new Random();

    public byte direction = 1;
    /** Action state: 0 idle, 1 moving (one step this tick), 2 scripted walk, 3 playing an action. */
    public int state;
    /** Script run when the player talks to this NPC; null = nothing to say. */
    public String script;
    /** Excluded from interaction and from AI. */
    public boolean inactive;
    /** AI state: only 0 takes part in checkTriggers; 2 (set nowhere) is reset out of CHASE_RANGE. */
    public int aiState;
    /** 0 = normal, 1 = being pulled by the screen effect, 2 = pull finished. */
    public int pullState;
    /** Marked for removal once the screen effect ends. */
    public boolean pendingKill;
    /** Trigger armed (type 4). Cleared by the caller after it fires. */
    public boolean triggerArmed;
    /** Pending step tested by GameCanvas.canMove. */
    public int moveDx;
    public int moveDy;
    /** False: tile and sprite collision are skipped (flying, ghosts). */
    public boolean collidable = true;
    /** 0 = player side (blocked by solid sprites). */
    public int team = 1;
    /** Camera follow speed while the camera follows this actor; 0 = default. */
    public int camSpeedX;
    public int camSpeedY;
    /** Icon (emotion) id set by a script; -1 = none. */
    public int iconId = -1;
    /** True when the constructor could put the NPC on the map. */
    public boolean placed;
    /** Under script control: its own AI (wandering, chasing, following) is off. */
    public boolean controlled;

    /** The walking animation, or null for an invisible trigger. */
    public Animation sprite;
    /** Picture height above the collision box. */
    public int drawOffsetY;
    /** Animation tick. */
    public int tick;
    /** Pose: 0 stand, 1 walk (animation action = pose * 4 + direction). */
    public byte action;
    /** Walking speed in px per tick. */
    public int stepSize = DEFAULT_STEP;

    /** Chase target: a roaming monster walks toward the hero while he is near. */
    Monster target;
    /** Actor this one follows (linkTo). */
    Monster leader;
    /** Scripted walk: pixels left and collision check. */
    int walkLeft;
    boolean walkChecked;
    /** Scripted action: ticks left (0 = loop until another command). */
    int actionTicks;
    /** Pull effect: start, destination and progress. */
    int pullFromX, pullFromY, pullToX, pullToY, pullTick, pullTicks;
    /** Wander area around the home position and pause between steps (setWanderArea). */
    int homeX, homeY, rangeX, rangeY, wanderPause, wanderWait;

    /** For Player. */
    protected Monster() {
    }

    /**
     * An NPC built from an /npc.tbd record: animationName names the .a2 animation in /action/,
     * imageNames its images; type is the kind (1 NPC, 3 monster, 4 trigger); collisionMode is
     * the collision mode (non-zero blocks the player).
     */
    public Monster(int npcId, ItemRecord def, int x, int y, byte dir) {
        layer = 1;
        this.id = npcId;
        this.type = def.type;
        this.collisionMode = def.collisionMode;
        this.solid = true;
        if (def.type != TYPE_TRIGGER) {
            setAnimation(GameCanvas.instance.loadAnimation(GameCanvas.actionPath, def.animationName,
                    def.imageNames));
        } else {
            // Triggers have no picture and do not block; they cover one tile.
            GameMap map = GameCanvas.gameMap;
            width = map != null ? map.tileWidth : 16;
            height = map != null ? map.tileHeight : 16;
            solid = false;
            triggerArmed = true;
        }
        this.direction = dir;
        setPos(x, y);
        GameMap map = GameCanvas.gameMap;
        placed = map != null && x >= 0 && y >= 0 && x + width <= map.width && y + height <= map.height;
    }

    /** Takes the animation and sizes the box from it. */
    void setAnimation(Animation anim) {
        sprite = anim;
        if (anim != null) {
            width = anim.width;
            height = anim.height / 2;
            drawOffsetY = anim.height - height;
        }
        sortOffset = height;
        tick = 0;
    }

    public void setFacing(byte dir) {
        direction = dir;
    }

    public void setPos(int x, int y) {
        this.x = x;
        this.y = y;
        homeX = x;
        homeY = y;
    }

    public void setPosition(int x, int y, int dir) {
        setPos(x, y);
        setFacing((byte) dir);
    }

    /** Moves without checks. */
    public void moveBy(int dx, int dy) {
        x += dx;
        y += dy;
    }

    /** Faces the other actor (the larger axis of the distance wins). */
    public void turnToward(Monster m) {
        int dx = (m.x + m.width / 2) - (x + width / 2);
        int dy = (m.y + m.height / 2) - (y + height / 2);
        if (Math.abs(dx) > Math.abs(dy)) {
            direction = (byte) (dx < 0 ? 2 : 3);
        } else {
            direction = (byte) (dy < 0 ? 0 : 1);
        }
    }

    /** Chase target; null ends the chase. */
    public void setTarget(Monster m) {
        target = m;
    }

    /** Back to idle: the chase ends and wandering resumes. */
    public void resetAi() {
        target = null;
        aiState = 0;
    }

    /** Trigger test: the player's centre is inside this (armed) trigger's box. */
    public boolean isTriggeredBy(Player p) {
        if (!triggerArmed) {
            return false;
        }
        int cx = p.x + p.width / 2;
        int cy = p.y + p.height / 2;
        return cx >= x && cx < x + width && cy >= y && cy < y + height;
    }

    /** Pulls the actor so that its box is centred on (px, py) over the given number of ticks. */
    public void pullTo(int px, int py, int ticks) {
        pullFromX = x;
        pullFromY = y;
        pullToX = px - width / 2;
        pullToY = py - height / 2;
        pullTick = 0;
        pullTicks = ticks > 0 ? ticks : 1;
        pullState = 1;
    }

    /**
     * Walks `steps` tiles in the facing direction at `speed` px per tick (speed <= 0: default).
     * With check set the walk stops at the first blocked step.
     */
    public void startMove(byte steps, boolean check, int speed) {
        GameMap map = GameCanvas.gameMap;
        int tile = map == null ? 16 : (direction < 2 ? map.tileHeight : map.tileWidth);
        walkLeft = steps * tile;
        walkChecked = check;
        if (speed > 0) {
            stepSize = speed;
        }
        state = 2;
        action = 1;
    }

    /** Follows the other actor, staying one box behind it; null stops following. */
    public void linkTo(Monster other) {
        leader = other;
    }

    /** Plays pose `act` for `ticks` ticks (0 = until the next command), then stands. */
    public void startAction(byte act, int ticks) {
        action = act;
        actionTicks = ticks;
        tick = 0;
        state = ticks > 0 ? 3 : 0;
    }

    /**
     * Wanders at random within rangeX/rangeY pixels of the current position, waiting `pause`
     * ticks between steps. All zero stops wandering.
     */
    public void setWanderArea(int rangeX, int rangeY, int pause) {
        homeX = x;
        homeY = y;
        this.rangeX = rangeX;
        this.rangeY = rangeY;
        this.wanderPause = pause;
        wanderWait = pause;
    }

    /** One step of stepSize in the facing direction if the map allows it. */
    boolean step(boolean check) {
        moveDx = DIR_X[direction] * stepSize;
        moveDy = DIR_Y[direction] * stepSize;
        if (!check || GameCanvas.canMove(this)) {
            moveBy(moveDx, moveDy);
            return true;
        }
        return false;
    }

    /** Turns toward (tx, ty) and steps; returns false when blocked or already there. */
    boolean stepToward(int tx, int ty) {
        int dx = tx - x;
        int dy = ty - y;
        if (Math.abs(dx) < stepSize && Math.abs(dy) < stepSize) {
            return false;
        }
        if (Math.abs(dx) > Math.abs(dy)) {
            direction = (byte) (dx < 0 ? 2 : 3);
        } else {
            direction = (byte) (dy < 0 ? 0 : 1);
        }
        return step(collidable);
    }

    public void update() {
        tick++;
        if (pullState == 1) {
            // The pull is a straight line from the start to the destination.
            pullTick++;
            x = pullFromX + (pullToX - pullFromX) * pullTick / pullTicks;
            y = pullFromY + (pullToY - pullFromY) * pullTick / pullTicks;
            if (pullTick >= pullTicks) {
                pullState = 2;
            }
            return;
        }
        if (state == 2) {
            if (walkLeft <= 0 || !step(walkChecked && collidable)) {
                walkLeft = 0;
                state = 0;
                action = 0;
            } else {
                walkLeft -= stepSize;
            }
            return;
        }
        if (state == 3) {
            if (--actionTicks <= 0) {
                state = 0;
                action = 0;
            }
            return;
        }
        if (controlled || inactive) {
            return;
        }
        boolean moved = false;
        if (leader != null) {
            // Stop one box short of the leader.
            int tx = leader.x - DIR_X[leader.direction] * width;
            int ty = leader.y - DIR_Y[leader.direction] * height;
            moved = stepToward(tx, ty);
        } else if (target != null) {
            moved = stepToward(target.x, target.y);
        } else if (rangeX > 0 || rangeY > 0) {
            if (--wanderWait <= 0) {
                wanderWait = wanderPause;
                direction = (byte) ((random.nextInt() >>> 1) % 4);
                int nx = x + DIR_X[direction] * stepSize;
                int ny = y + DIR_Y[direction] * stepSize;
                if (Math.abs(nx - homeX) <= rangeX && Math.abs(ny - homeY) <= rangeY) {
                    moved = step(collidable);
                }
            }
        }
        action = (byte) (moved ? 1 : 0);
    }

    public void paint(Graphics g, int camX, int camY, int ox, int oy) {
        if (hidden || sprite == null) {
            return;
        }
        sprite.drawLoop(g, action * 4 + direction, tick, x - camX + ox, y - drawOffsetY - camY + oy, false);
    }

    /** The picture reaches drawOffsetY above the box. */
    public boolean isVisible(int camX, int camY, int w, int h) {
        if (hidden) {
            return false;
        }
        int top = y - drawOffsetY;
        return x < camX + w && x + width > camX && top < camY + h && y + height > camY;
    }
}

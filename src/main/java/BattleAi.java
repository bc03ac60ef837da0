/**
 * Hero movement, enemy behaviour, the party/boss helpers, the map triggers the hero meets and the
 * follow-up attack dispatch. Static only. Positions are fixed point (1/128 px); a creature's
 * frameTimer counts the frames since its action was set.
 */
public final class BattleAi {
    /** While above 0 the HUD portrait blinks; set when the hero is hurt. */
    static int hurtTimer = 0;
    /** The hero's hp last frame, to notice a hit. */
    private static int heroHp = -1;
    /** Frame of the last "bag full" message, so it is not shown every frame. */
    private static int bagFullFrame = -100;

    private BattleAi() {
    }

    /** Screen y of the first floor tile (code above 30) at or below the point. */
    static int findFloorY(int posX, int posY) {
        // col = (posX >> 7) / 24: fixed point to px, then 24 px tiles. For example, 50 px is
        // column 2.
        byte[][] m = Game.collisionMap;
        int col = (posX >> 7) / 24;
        int row = (posY >> 7) / 24;
        if (m != null && m.length > 0 && col >= 0 && col < m[0].length) {
            // Rows above the map start at row 0. m[0].length is taken as the width of every row.
            for (int r = row < 0 ? 0 : row; r < m.length; r++) {
                if (m[r][col] > 30) {
                    // World y turned into screen y by subtracting cameraY.
                    return r * 24 - Game.cameraY;
                }
            }
        }
        // With no map, or a column outside it, the point's own screen y is returned.
        return (posY >> 7) - Game.cameraY;
    }

    // ----- attacks -----------------------------------------------------------------------

    /** Ranks that fly from the source (the projectile constructor); the others hit a box once. */
    private static boolean flies(int rank) {
        switch (rank) {
            case 8:
            case 12:
            case 13:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 44:
                return true;
        }
        return false;
    }

    /** Box {x, y, w, h} in fixed point: reach px in front of the creature, its full height. */
    private static int[] front(Creature c, int reach) {
        // The box reaches halfWidth + reach px from posX towards the facing side; facing 2 extends
        // it to the left.
        int w = Game.toFixed(c.halfWidth + reach);
        int x = c.facing == 2 ? c.posX - w : c.posX;
        // It spans from halfHeight + 8 px above posY down to halfHeight below it.
        return new int[] {x, c.posY - Game.toFixed(c.halfHeight + 8), w, Game.toFixed((c.halfHeight << 1) + 8)};
    }

    /** Box reach px to both sides of the point. */
    private static int[] around(int x, int y, int reach, int high) {
        // Centred on the point: 2 * reach wide and 2 * high tall.
        return new int[] {x - Game.toFixed(reach), y - Game.toFixed(high), Game.toFixed(reach << 1), Game.toFixed(high << 1)};
    }

    /** A one-shot hit of the given rank over the box; the attack is placed at (x, y). */
    private static void strike(byte rank, int[] box, Creature src, int x, int y) {
        Game.spawnEffectWithArgs(rank, box, src, src.facing);
        // The new attack is expected at attackStart - 1. It is moved only if it belongs to src and
        // has this rank, so another attack is never moved when no slot was taken.
        int i = Game.attackStart - 1;
        if (i >= 0 && i < Game.attacks.length && Game.attacks[i] != null && Game.attacks[i].character == src
                && Game.attacks[i].rank == rank) {
            Game.attacks[i].posX = x;
            Game.attacks[i].posY = y;
        }
    }

    private static void strike(byte rank, Creature src, int reach) {
        strike(rank, front(src, reach), src, src.posX, src.posY);
    }

    /** A projectile of the given rank from the creature, towards its facing plus tilt degrees. */
    private static void shoot(byte rank, Creature src, int speed, int tilt, int accel) {
        // Forward is 90 facing right and 270 facing left, with tilt mirrored. For example, tilt 20
        // gives 110 and 250.
        int angle = src.facing == 2 ? 270 - tilt : 90 + tilt;
        // Fired from the body edge on the facing side, 6 px above posY.
        Game.spawnProjectile(src.posX + (src.facing == 2 ? -Game.toFixed(src.halfWidth) : Game.toFixed(src.halfWidth)),
                src.posY - Game.toFixed(6), rank, Game.toFixed(speed), angle, src.facing, accel, src);
    }

    static void dispatchAction(byte type, Creature src) {
        dispatchAction(type, src, false);
    }

    /**
     * From the hero (without flag) type is a weapon skill: its action, buff or attack. Otherwise
     * type is the rank of an attack spawned from src: 37 the orb a dead enemy sends to the
     * follower (it restores weapon durability), 43 the corpse blast around it (flag: centred).
     */
    static void dispatchAction(byte type, Creature src, boolean flag) {
        if (src == null) {
            return;
        }
        // For the hero, flag switches from the skill table to spawning the attack rank directly.
        if (src.type == 99 && !flag) {
            castSkill(src, type);
            return;
        }
        switch (type) {
            case 37:
                // The orb is only sent when Game.ghostSprite exists.
                if (Game.ghostSprite != null) {
                    Game.spawnProjectile(src.posX, src.posY - Game.toFixed(10), type, Game.toFixed(3), 180, src.facing, 0, src);
                }
                return;
            default:
                if (flies(type)) {
                    shoot(type, src, 5, 0, 0);
                } else if (flag) {
                    strike(type, around(src.posX, src.posY, 60, 40), src, src.posX, src.posY);
                } else {
                    strike(type, src, 30);
                }
                return;
        }
    }

    /** Follow-up effect chained from an attack: 10 after 9, 11 after 10, 13 after 12. */
    static void dispatchAction(byte type, Attack src, boolean flag, int[] args) {
        if (src == null || src.character == null) {
            return;
        }
        // Tier 2 means leftward, and tier is also passed on as the facing.
        int dir = src.tier == 2 ? -1 : 1;
        if (flies(type)) {
            Game.spawnProjectile(src.posX, src.posY, type, Game.toFixed(6), dir < 0 ? 270 : 90, src.tier, 0, src.character);
            return;
        }
        // Placed 36 px ahead. args replaces the default 48x60 box when given.
        int x = src.posX + dir * Game.toFixed(36);
        int[] box = args != null ? args : around(x, src.posY, 24, 30);
        Game.spawnEffectWithArgs(type, box, src.character, src.tier);
        int i = Game.attackStart - 1;
        // Unlike strike, this does not check the owner, only the rank.
        if (i >= 0 && i < Game.attacks.length && Game.attacks[i] != null && Game.attacks[i].rank == type) {
            Game.attacks[i].posX = x;
            Game.attacks[i].posY = src.posY;
        }
    }

    /** A weapon skill: buffs 39-43, or the skill's action with its attack. */
    private static void castSkill(Creature h, byte s) {
        switch (s) {
            case 39:
                for (int i = 0; i < 3; i++) {
                    LootRoll w = CreatureStats.worn(i);
                    if (w != null && w.owner != null) {
                        w.owner.mainCooldown[0] = 0;
                        w.owner.subCooldown[0] = 0;
                    }
                }
                return;
            case 40:
            case 41:
            case 42:
            case 43: {
                // Holy armour, berserk, super armour, tortoise shell (the orbiting party).
                byte kind = s == 40 ? (byte) 1 : s == 41 ? (byte) 3 : s == 42 ? (byte) 2 : (byte) 4;
                Game.statusEffects[kind] = new StatusEffect(kind);
                // Stats are recomputed after the effect is stored so the buff counts.
                CreatureStats.recalcHeroStats(h);
                return;
            }
        }
        // setAction restarts frameTimer, which updateHero uses to end the action.
        h.setAction(s);
        switch (s) {
            case 10:
                strike((byte) 9, front(h, 20), h, h.posX + (h.facing == 2 ? -Game.toFixed(30) : Game.toFixed(30)), h.posY);
                break;
            case 26:
                shoot((byte) 8, h, 8, 0, 0);
                break;
            case 27:
                strike((byte) 7, around(h.posX, h.posY - Game.toFixed(20), 40, 50), h, h.posX, h.posY);
                break;
            case 28:
                shoot((byte) 12, h, 7, 0, 0);
                break;
            case 29:
                strike((byte) 5, around(h.posX, h.posY, 50, 30), h, h.posX, h.posY);
                break;
            case 33:
                strike((byte) 19, front(h, 30), h, h.posX, h.posY);
                break;
            case 34:
                strike((byte) 32, around(h.posX, h.posY, 60, 30), h, h.posX, h.posY);
                break;
            case 35: {
                // One flash: a dash forward, hitting everything on the way.
                int from = h.posX;
                // At most 10 steps of 8 px (80 px), stopping at the first blocked step.
                for (int i = 0; i < 10 && h.canMove(h.facing == 2 ? -Game.toFixed(8) : Game.toFixed(8)); i++) {
                    h.posX += h.facing == 2 ? -Game.toFixed(8) : Game.toFixed(8);
                }
                // The hit box spans the whole path plus halfWidth on each side. For example, from
                // 100 px to 180 px with halfWidth 10 gives x = 90 and w = 100.
                int x = from < h.posX ? from : h.posX;
                strike((byte) 20, new int[] {x - Game.toFixed(h.halfWidth), h.posY - Game.toFixed(h.halfHeight),
                        Game.abs(h.posX - from) + Game.toFixed(h.halfWidth << 1), Game.toFixed(h.halfHeight << 1)}, h, h.posX, h.posY);
                break;
            }
            case 36:
                strike((byte) 30, h, 50);
                break;
            case 37:
                strike((byte) 29, around(h.posX, h.posY, 55, 35), h, h.posX, h.posY);
                break;
            case 38:
                strike((byte) 33, around(h.posX, h.posY, 90, 50), h, h.posX, h.posY);
                break;
            default:
                strike((byte) 1, h, 30);
                break;
        }
    }

    // ----- the hero -----------------------------------------------------------------------

    /** The table index of the hero's action in the current mode (town actions map back). */
    private static int logical(Creature h) {
        // The index in the current mode's row is returned. A state missing from the row is
        // returned unchanged, so the case labels in updateHero are table indexes.
        byte[] row = Game.stateTable[Game.mode];
        for (int k = 0; k < row.length; k++) {
            if (row[k] == h.state) {
                return k;
            }
        }
        return h.state;
    }

    /** Moves the hero dx px towards its facing, stopping at walls and the map edges. */
    static void moveHero(int dx, Creature hero) {
        // The size comes from |dx| and the sign from the facing. scrollSpeed follows the same
        // sign.
        int step = Game.toFixed(Game.abs(dx));
        if (hero.facing == 2) {
            step = -step;
            Game.scrollSpeed = -Game.abs(Game.scrollSpeed);
        } else {
            Game.scrollSpeed = Game.abs(Game.scrollSpeed);
        }
        // With a zero step, the sign of scrollSpeed is still set but keepInside is skipped.
        if (step == 0) {
            return;
        }
        if (hero.canMove(step)) {
            hero.posX += step;
        } else {
            // A blocked step stops scrolling for this frame.
            Game.scrollSpeed = 0;
        }
        keepInside(hero);
    }

    private static void keepInside(Creature c) {
        // The left bound skips the first 24 px column. When the map is not wider than the creature
        // (max <= min), only the left bound applies.
        int min = Game.toFixed(24 + c.halfWidth + 1);
        int max = Game.toFixed(Game.maxScrollX - c.halfWidth - 1);
        if (c.posX < min) {
            c.posX = min;
        }
        if (max > min && c.posX > max) {
            c.posX = max;
        }
    }

    /** Horizontal knock-back after a hit, fading by 1 px a frame. */
    private static void knockBack(Creature c) {
        if (c.knockX == 0) {
            return;
        }
        // knockX px per frame, shrinking towards 0 by 1. For example, 3 moves 3, 2, 1 (6 px in
        // all). A blocked step still decays.
        int step = Game.toFixed(c.knockX);
        if (c.canMove(step)) {
            c.posX += step;
        }
        c.knockX += c.knockX > 0 ? -1 : 1;
    }

    /**
     * The hero's own timing each frame: the jump after its lead-in, landing, turning, the hit of
     * each combo step and skill, the end of attacks and of hit reactions.
     */
    static void updateHero(Creature h) {
        if (h.state < 0) {
            return;
        }
        knockBack(h);
        if (h.type == 99) {
            keepInside(h);
        }
        int t = h.frameTimer;
        switch (logical(h)) {
            case 21:
            case 22:
                h.jump();
                break;
            case 0:
            case 1:
            case 24:
                // The double jump is re-enabled only once on the ground.
                if (!h.falling) {
                    h.doubleJumped = false;
                }
                break;
            case 18:
                h.doubleJumped = false;
                if (t >= 3) {
                    h.setAction((byte) 1);
                }
                break;
            case 19:
            case 20:
                // The skid when a run stops or turns.
                if (t >= 4) {
                    h.setAction((byte) 1);
                }
                break;
            case 9:
            case 11:
            case 12:
            case 13:
                // Hits once, on frame 2. Index 11 uses rank 2, index 13 uses rank 3, and the
                // others use rank 1.
                if (t == 2) {
                    int k = logical(h);
                    strike(k == 11 ? (byte) 2 : k == 13 ? (byte) 3 : (byte) 1, h, 30);
                }
                if (t >= 10) {
                    h.setAction((byte) 1);
                }
                break;
            case 30:
                // Dash attack from the crouch.
                if (t < 8) {
                    // 6 px on frames 0-7, so up to 48 px.
                    int step = h.facing == 2 ? -Game.toFixed(6) : Game.toFixed(6);
                    if (h.canMove(step)) {
                        h.posX += step;
                    }
                }
                if (t == 1) {
                    strike((byte) 4, h, 30);
                }
                if (t >= 10) {
                    h.setAction((byte) 1);
                }
                break;
            case 31:
                if (t == 1) {
                    strike((byte) 16, h, 30);
                }
                if (t >= 8) {
                    h.setAction(h.falling ? (byte) 3 : (byte) 1);
                }
                break;
            case 33:
                // Turns into the fall (3) once rising has stopped.
                if (t > 3 && h.velocityY >= 0) {
                    h.setAction((byte) 3);
                }
                break;
            case 10:
                if (t >= 23) {
                    h.setAction(h.falling ? (byte) 3 : (byte) 1);
                }
                break;
            case 26:
            case 27:
            case 28:
            case 29:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
                if (t >= 12) {
                    h.setAction(h.falling ? (byte) 3 : (byte) 1);
                }
                break;
            case 4:
                if (t >= 14) {
                    h.setAction((byte) 1);
                }
                break;
            case 5:
            case 32: // drawing the weapon after the switch (mode 15)
                if (t >= 6) {
                    h.setAction((byte) 1);
                }
                break;
            case 7:
                if (t >= 10) {
                    h.setAction((byte) 1);
                }
                break;
        }
    }

    /** Per frame, before the gates run: the exit prompt is off until a gate turns it on. */
    static void checkTriggers(Creature hero) {
        Game.exitInfo[0] = 0;
        // Below the last row (rows * 24 px) the hero is put back 48 px from the top.
        if (Game.collisionMap != null && (hero.posY >> 7) > Game.collisionMap.length * 24) {
            // Fell out of the map: back on top of it.
            hero.posY = Game.toFixed(48);
            hero.velocityY = 0;
        }
    }

    /** The portrait blinks for a while after the hero lost hp. */
    static void checkContacts(Creature hero) {
        // heroHp starts at -1, so the first call never blinks. The blink lasts 12 frames.
        if (heroHp >= 0 && hero.hp < heroHp) {
            hurtTimer = 12;
        }
        heroHp = hero.hp;
    }

    // ----- the tortoise-shell party ----------------------------------------------------------

    /** Buff kind 4 starts: three shields that circle the hero. */
    static void setup(SpriteAnimator[] party, Creature hero) {
        if (party == null || hero == null) {
            return;
        }
        for (int i = 0; i < party.length; i++) {
            if (party[i] == null) {
                party[i] = new SpriteAnimator();
            }
            party[i].setSprite(Game.bulletSheets[2] != null ? Game.bulletSheets[2] : Game.cursorSheet);
            party[i].posX = hero.posX;
            party[i].posY = hero.posY;
        }
    }

    /** The shields circle the hero and hit what they touch every 8 frames. */
    static void updateParty(int seed, SpriteAnimator[] party, Creature hero) {
        if (party == null || hero == null) {
            return;
        }
        for (int i = 0; i < party.length; i++) {
            if (party[i] == null) {
                continue;
            }
            // 12 degrees per seed, with the shields spread evenly: 3 shields sit at 0, 120 and
            // 240.
            int a = (seed * 12 + i * 360 / party.length) % 360;
            // The x swing is twice the y swing, so the ring is a flat ellipse.
            party[i].posX = hero.posX + (Game.sin(a) * Game.toFixed(40) >> 14);
            party[i].posY = hero.posY + (Game.cos(a) * Game.toFixed(20) >> 14);
            party[i].nextFrame();
            // Hits every 8th seed, and never in mode 0.
            if (seed % 8 == 0 && Game.mode != 0) {
                strike((byte) 14, around(party[i].posX, party[i].posY, 14, 14), hero, party[i].posX, party[i].posY);
            }
        }
    }

    // ----- gates ------------------------------------------------------------------------------

    private static boolean heroNear(SpriteAnimator g, int w, int h) {
        // Pixel distances strictly under w and h.
        return Game.hero != null && Game.abs((Game.hero.posX - g.posX) >> 7) < w && Game.abs((Game.hero.posY - g.posY) >> 7) < h;
    }

    /** An NPC the hero stands at: the talk prompt, and confirm opens its menu. */
    static void updateNpc(SceneGate gate) {
        // Once Game.nearNpc is set, later NPCs in the same pass do not take the prompt.
        boolean near = !Game.nearNpc && heroNear(gate, 40, 80);
        gate.confirmPending = near;
        if (near) {
            Game.nearNpc = true;
            Game.nearbyNpc = gate;
        }
    }

    /**
     * A scene gate the hero touches. Stage exits (0 back, 1 next, 3 town) show their prompt and
     * wait for confirm; the town's place gates (4, 5) open place select; 7 (the lost prologue
     * fight) and {8, n} start event n. True when the gate fired.
     */
    static boolean updatePortal(SceneGate gate) {
        if (gate.args == null || gate.args.length == 0 || !heroNear(gate, 40, 48)) {
            return false;
        }
        switch (gate.args[0]) {
            case 0:
            case 1:
            case 3:
                // Only the prompt is shown; false is returned because the exit waits for confirm.
                Game.exitInfo[0] = 1;
                Game.exitInfo[1] = (byte) gate.args[0];
                return false;
            case 4:
            case 5:
                // Gate 4 gives side 0 and gate 5 gives side 1.
                Game.sideIndex = gate.args[0] - 4;
                Game.mapSelectRequested = true;
                return true;
            case 7:
                // State -2 is set before the map check, so off map 57 this gate gets it and still
                // returns false.
                gate.state = -2;
                if (Game.currentMap == 57) {
                    Game.showText(104);
                    return true;
                }
                return false;
            case 8:
                gate.state = -2;
                if (gate.args.length > 1) {
                    Game.showText(gate.args[1]);
                }
                return true;
        }
        return false;
    }

    /** A drop the hero touches: coins become money, other items go into the bag. */
    static void updateBonus(SceneGate gate) {
        if (gate.args == null || !heroNear(gate, 20, 48)) {
            return;
        }
        int id = gate.args[0];
        LootRoll item = new LootRoll(id);
        // These ids are added to CreatureStats.scaleBase instead of the bag; they then take the
        // same path as a bagged item.
        if (id == 176 || id == 181 || id == 182) {
            CreatureStats.scaleBase += item.count;
        } else if (!Game.player.bagSlots.insert(item)) {
            if (Game.frameCount - bagFullFrame > 40) {
                bagFullFrame = Game.frameCount;
                Game.spawnMapEffect((byte) 8, 0, 0, 0, "\u80cc\u5305\u5df2\u6ee1");
            }
            return;
        }
        // A collected item counts for the quests that ask for it.
        Game.player.dialogs.advanceProgress(id);
        Game.spawnMapEffect((byte) 8, 0, 0, 0, "\u83b7\u5f97 " + item.name);
        gate.state = -2;
    }

    /**
     * A chest the hero touches opens (group variant + 3) and drops its loot around it: one roll
     * of a box table, better with the variant and the place; at least a coin.
     */
    static void updateChest(SceneGate gate) {
        // bonus marks the chest as opened, so it drops only once.
        if (gate.bonus != 0 || !heroNear(gate, 30, 48)) {
            return;
        }
        gate.bonus = 1;
        gate.setAction(gate.stateId + 3);
        // For example, stateId 1 and category 7 give table 1 + 7 / 3 = 3. The result is capped at
        // the last table.
        int table = gate.stateId + Game.getCategory(Game.currentMap) / 3;
        if (table > Game.boxDropTables.length - 1) {
            table = Game.boxDropTables.length - 1;
        }
        int dropped = 0;
        for (int i = 0; i < Game.boxDropTables[table].length; i++) {
            int id = Game.boxDropTables[table][i][0];
            // Only ids with their flag set can drop. The second value is a chance out of 10000:
            // 2500 is about 25%.
            if (CreatureStats.flags[id] && Game.randomRange(0, 9999) < Game.boxDropTables[table][i][1]) {
                // Scattered up to 20 px either side, 10 px above the chest.
                Game.spawnEvent((gate.posX >> 7) + Game.randomRange(-20, 20), (gate.posY >> 7) - 10, (short) 50, new int[] {id});
                dropped++;
            }
        }
        // When nothing drops, id 176 drops instead.
        if (dropped == 0) {
            Game.spawnEvent(gate.posX >> 7, (gate.posY >> 7) - 10, (short) 50, new int[] {176});
        }
    }

    // ----- enemies ----------------------------------------------------------------------------

    /** What enemies go for: the lure while there is one, else the hero. */
    private static SpriteAnimator target() {
        return Game.lure != null ? Game.lure : (SpriteAnimator) Game.hero;
    }

    private static void face(Creature c, int dx) {
        // dx of 0 faces right (0).
        byte f = dx < 0 ? (byte) 2 : (byte) 0;
        if (c.facing != f) {
            c.turnAround();
        }
    }

    private static boolean shooter(int type) {
        return type == 24 || type == 27 || type == 31 || type == 33 || type == 34;
    }

    /**
     * Timers, knock-back, hit reactions and the attack in progress: 9 strikes, 26 shoots, both on
     * frame 3.
     * True while the creature cannot start anything new.
     */
    private static boolean busy(Creature c) {
        // directionTimer counts down here every frame and gates the next attack.
        if (c.directionTimer > 0) {
            c.directionTimer--;
        }
        if (c.talkFlags != null && c.talkFlags.length > 0) {
            // Jumped over: after a moment the creature jeers (drawn while talkTimer > talkRange).
            if (c.talkFlags[0]) {
                // The jeer lasts 70 frames.
                if (++c.talkTimer > 70) {
                    c.resetTalk();
                }
            } else if (Game.hero.falling && Game.abs((Game.hero.posX - c.posX) >> 7) < 24
                    && Game.hero.posY < c.posY - Game.toFixed(c.halfHeight + 24)) {
                c.talkFlags[0] = true;
                c.talkTimer = 0;
            }
        }
        knockBack(c);
        int t = c.frameTimer;
        switch (c.state) {
            case 9:
                if (t == 3) {
                    if (c.type == 98) {
                        // For the shadow, aiState picks the combo step: 1 uses rank 2, 2 uses rank
                        // 3, and the rest use rank 1.
                        strike(c.aiState == 1 ? (byte) 2 : c.aiState == 2 ? (byte) 3 : (byte) 1, c, 30);
                    } else {
                        // Boss 92 reaches 40 px, other enemies 24 px.
                        strike((byte) 1, c, c.type == 92 ? 40 : 24);
                    }
                }
                if (t >= 8) {
                    c.setAction((byte) 1);
                }
                return true;
            case 26:
                if (t == 3) {
                    shoot((byte) 44, c, 5, 0, 0);
                }
                if (t >= 8) {
                    c.setAction((byte) 1);
                }
                return true;
            case 4:
                if (t >= 14) {
                    c.setAction((byte) 1);
                }
                return true;
            case 5:
            case 7:
                if (t >= 8) {
                    c.setAction((byte) 1);
                }
                return true;
            case 2:
            case 3:
            case 6:
            case 8:
            case 16:
            case 17:
            case 33:
                // frozen marks fliers: their hit reaction ends after 6 frames rather than on
                // landing.
                if (c.frozen && t >= 6) {
                    // Fliers have no gravity to end a launch.
                    c.velocityY = 0;
                    c.falling = false;
                    c.setAction((byte) 1);
                }
                return true;
        }
        // Outside these actions the creature is busy only while stunned.
        return c.stunTimer > 0;
    }

    /** Walks towards dx (px) unless close enough. */
    private static void approach(Creature c, int dx, int stop) {
        face(c, dx);
        // Stops once within stop px.
        if (Game.abs(dx) > stop) {
            if (c.state != 1) {
                c.setAction((byte) 1);
            }
            c.walk();
        }
    }

    /** The partner keeps near the hero. */
    private static void follow(Creature c) {
        if (busy(c)) {
            return;
        }
        int dx = (Game.hero.posX - c.posX) >> 7;
        // More than 200 px apart vertically, the partner jumps straight to the hero.
        if (Game.abs((Game.hero.posY - c.posY) >> 7) > 200) {
            c.posX = Game.hero.posX;
            c.posY = Game.hero.posY;
            return;
        }
        approach(c, dx, 50);
    }

    /** Patrol (chase mode 0): to and fro around the spawn point until the hero is seen. */
    static void updateStage(Creature c) {
        if (c.type == 99) {
            return;
        }
        if (c.type == 97) {
            follow(c);
            return;
        }
        if (busy(c)) {
            return;
        }
        SpriteAnimator t = target();
        // Seeing the target inside rangeX/rangeY switches to the chase.
        if (Game.abs((t.posX - c.posX) >> 7) < c.rangeX && Game.abs((t.posY - c.posY) >> 7) < c.rangeY) {
            c.chaseMode = 1;
            return;
        }
        if (c.state != 1) {
            c.setAction((byte) 1);
        }
        int home = (c.posX - c.startX) >> 7;
        // Turns at homeRadius px from the spawn point, or before unsafe ground.
        if (home > c.homeRadius && c.facing == 0 || home < -c.homeRadius && c.facing == 2 || !c.isSafeAhead()) {
            c.turnAround();
        }
        c.walk();
    }

    /** Chase (chase mode 1): close in and strike, or keep a distance and shoot. */
    static void updateSight(Creature c) {
        if (c.type == 99 || busy(c)) {
            return;
        }
        attackOrApproach(c);
    }

    private static void attackOrApproach(Creature c) {
        SpriteAnimator t = target();
        int dx = (t.posX - c.posX) >> 7;
        int dy = (t.posY - c.posY) >> 7;
        // Gives up past twice rangeX or three times rangeY.
        if (Game.abs(dx) > c.rangeX * 2 || Game.abs(dy) > c.rangeY * 3) {
            c.chaseMode = 0;
            return;
        }
        if (shooter(c.type)) {
            face(c, dx);
            // Fires within 200x48 px, then waits 50 + jitter frames. Otherwise it closes in only
            // while farther than 110 px.
            if (Game.abs(dx) < 200 && Game.abs(dy) < 48 && c.directionTimer == 0) {
                c.setAction((byte) 26);
                c.directionTimer = 50 + c.jitter;
                c.chaseMode = 2;
            } else if (Game.abs(dx) > 110) {
                approach(c, dx, 110);
            }
            return;
        }
        // Melee range is halfWidth + 24 px across and halfHeight + 24 px up or down.
        if (Game.abs(dx) <= c.halfWidth + 24 && Game.abs(dy) < c.halfHeight + 24) {
            face(c, dx);
            if (c.directionTimer == 0) {
                c.setAction((byte) 9);
                c.directionTimer = 30 + c.jitter;
                c.chaseMode = 2;
            }
        } else {
            approach(c, dx, c.halfWidth + 16);
        }
    }

    /** After an attack (chase mode 2): hold still until ready again. */
    static void updateCooldown(Creature c) {
        if (c.type == 99 || busy(c)) {
            return;
        }
        if (c.state != 1) {
            c.setAction((byte) 1);
        }
        if (c.directionTimer == 0) {
            c.chaseMode = 1;
        }
    }

    /**
     * Always chasing: fliers 22/23 close in through the air and strike; the shadow 98 runs combos;
     * the boss 92 strikes and now and then leaps and slams the ground.
     */
    static void updateChase(Creature c) {
        if (c.type == 99) {
            return;
        }
        if (c.type == 97) {
            follow(c);
            return;
        }
        // The leap ends on landing back in action 1: a shake and a 220x80 px slam around the boss.
        if (c.type == 92 && c.aiState == 1 && !c.falling && c.state == 1) {
            // Landing from the leap.
            c.aiState = 0;
            Game.setShake(6);
            strike((byte) 2, around(c.posX, c.posY, 110, 40), c, c.posX, c.posY);
        }
        if (busy(c)) {
            return;
        }
        SpriteAnimator t = target();
        int dx = (t.posX - c.posX) >> 7;
        int dy = (t.posY - c.posY) >> 7;
        if (c.frozen) {
            face(c, dx);
            if (Game.abs(dx) <= c.halfWidth + 20 && Game.abs(dy) < 30) {
                if (c.directionTimer == 0) {
                    c.setAction((byte) 9);
                    c.directionTimer = 35 + c.jitter;
                }
                return;
            }
            // Fliers move speed horizontally and half speed vertically, with a 4 px dead zone in
            // height.
            c.posX += dx > 0 ? c.speed : -c.speed;
            c.posY += dy > 4 ? c.speed >> 1 : dy < -4 ? -(c.speed >> 1) : 0;
            keepInside(c);
            return;
        }
        // Leaps only from the ground when ready and randomRange(0, 3) returns 0. The 60-frame
        // timer also keeps it from striking at once.
        if (c.type == 92 && c.directionTimer == 0 && Game.randomRange(0, 3) == 0 && !c.falling) {
            c.aiState = 1;
            c.directionTimer = 60;
            face(c, dx);
            c.setAction((byte) 33);
            return;
        }
        if (c.type == 98 && c.directionTimer == 0 && Game.abs(dx) <= c.halfWidth + 24) {
            // Cycles the combo step 0, 1, 2 each time it is ready in range.
            c.aiState = (byte) ((c.aiState + 1) % 3);
        }
        int rx = c.rangeX;
        // rangeX is lifted so attackOrApproach never drops the chase on distance, then restored.
        // chaseMode is forced back to 1, so the cooldown comes only from directionTimer.
        c.rangeX = 1000;
        attackOrApproach(c);
        c.rangeX = rx;
        c.chaseMode = 1;
    }

    /** A flying boss drifts to the hero's height, so the hero's strikes can reach it. */
    private static void toHeroHeight(Creature c) {
        // Aims 12 px above the hero, moving 1 px a frame outside a 16 px dead zone.
        int dy = (Game.hero.posY - Game.toFixed(12) - c.posY) >> 7;
        if (dy > 16) {
            c.posY += Game.toFixed(1);
        } else if (dy < -16) {
            c.posY -= Game.toFixed(1);
        }
    }

    /** Boss 90 (flying): follows the hero along its height, drops bombs, fires, calls help. */
    static void updateWalk(Creature c) {
        if (busy(c)) {
            return;
        }
        int dx = (Game.hero.posX - c.posX) >> 7;
        face(c, dx);
        if (Game.abs(dx) > 40) {
            c.posX += dx > 0 ? c.speed : -c.speed;
            keepInside(c);
        }
        toHeroHeight(c);
        // In each 300-frame cycle, bombs drop at ticks 0, 90, 180 and 270, and shots fire at 30,
        // 150 and 210. Ticks 90 and 270 go to the bombs through the else.
        int tick = (Game.frameCount + c.jitter) % 300;
        if (tick % 90 == 0) {
            Game.spawnProjectile(c.posX, c.posY, (byte) 38, Game.toFixed(1), 0, c.facing, Game.toFixed(1) >> 1, c);
        } else if (tick % 60 == 30) {
            shoot((byte) 39, c, 4, 20, 0);
        }
        // At tick 150 a helper is called, only while fewer than 6 creatures exist.
        if (tick == 150 && Game.creatureCount < 6) {
            Game.spawnEnemy(c.posX >> 7, (c.posY >> 7) + 40, (short) 25, c.facing, false, true, 15);
        }
    }

    /** Boss 91 (flying): drifts around its spawn point and fires fans of needles. */
    static void wander(Creature c) {
        if (busy(c)) {
            return;
        }
        int dx = (Game.hero.posX - c.posX) >> 7;
        face(c, dx);
        int a = (Game.frameCount * 3) % 360;
        // x is set from startX each frame rather than added to, so the swing stays within 60 px of
        // the spawn point. y drifts and is pulled to the hero's height.
        c.posX = c.startX + (Game.sin(a) * Game.toFixed(60) >> 14);
        c.posY += Game.cos(a) * c.speed >> 15;
        toHeroHeight(c);
        if ((Game.frameCount + c.jitter) % 70 == 0) {
            // Five needles at tilts -30, -15, 0, 15 and 30.
            for (int i = -2; i <= 2; i++) {
                shoot((byte) 41, c, 5, i * 15, 0);
            }
        }
    }
}

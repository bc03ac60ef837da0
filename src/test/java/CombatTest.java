/*
 * Fights on stages in the emulator: combos, weapon skills and their costs, weapon rotation, the
 * quick item, kills with exp and drops, chests, key boxes, bosses and the partner. toStage loads a
 * map directly by setting Game's pending-map fields. besides and walkTo place the hero and the
 * target, and attackUntilDead holds the attack key. Cases that keys cannot easily set up run as
 * static methods inside the game through inGame and work on Game's static state, such as Game.boss
 * and the bag. toStage reuses a running game, so several maps in one test share the same hero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Combat on a stage: combos, skills, the weapon switch, quick items, kills, chests, bosses, the partner. */
public class CombatTest extends GameTest {

    private Object weapon() throws Exception {
        // The owner of the equipment slot 0 item holds the weapon's durability, costs, cooldowns
        // and skills read below.
        return emu.get(emu.call(emu.stat("Game", "player"), null, "getItemAt", new Object[] {Integer.valueOf(0)}), "owner");
    }

    private void toStage(int map, int entryMode) throws Exception {
        // A new game starts only if none is running, so repeated calls, as in the boss loop, keep
        // one game.
        if (emu.stat("Game", "hero") == null) Play.newGame(emu);
        emu.setStat("Game", "nextMap", Integer.valueOf(map));
        emu.setStat("Game", "entryMode", Integer.valueOf(entryMode));
        // pendingMap is set last, after the target map and entry mode it goes with.
        emu.setStat("Game", "pendingMap", Boolean.TRUE);
        Play.waitForPlay(emu, map);
        // Huge hp keeps the hero alive through long fights.
        emu.set(hero(), "maxHp", Integer.valueOf(99999));
        emu.set(hero(), "hp", Integer.valueOf(99999));
        walkTo(200 << 7);
        Emu.sleep(100);
    }

    private Object creature(int type) throws Exception {
        Object[] cs = (Object[]) emu.stat("Game", "creatures");
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] != null && num(cs[i], "type") == type) return cs[i];
        }
        throw new AssertionError("no creature " + type);
    }

    /** Brings the creature just right of the hero, on its height, and turns the hero to it. */
    private void besides(Object c) throws Exception {
        emu.set(c, "posX", Integer.valueOf(num(hero(), "posX") + (25 << 7)));
        // Lines up the bottoms: with hero halfHeight 25 and creature halfHeight 15, the creature
        // sits 10 px lower, shifted into fixed-point.
        emu.set(c, "posY", Integer.valueOf(num(hero(), "posY") + ((num(hero(), "halfHeight") - num(c, "halfHeight")) << 7)));
        // Facing 0 points right, toward the creature; the boss loop uses 2 for left.
        emu.set(hero(), "facing", Byte.valueOf((byte) 0));
    }

    /** Puts the hero at x with the camera on him, as walking there would. */
    private void walkTo(int x) throws Exception {
        emu.set(hero(), "posX", Integer.valueOf(x));
        // As in place, but the upper bound is maxScrollX - 240. For x = 200 << 7 the camera is at
        // 80.
        int cam = Math.min(Math.max(24, (x >> 7) - 120), Emu.num(emu.stat("Game", "maxScrollX")) - 240);
        emu.setStat("Game", "cameraX", Integer.valueOf(cam));
    }

    /**
     * Keeps the attack key down (as a player holding 5) until the creature is dead or time is up.
     * A flier keeps its own course, so the hero goes to it instead. Each blow may still miss (at
     * least 1 in 20), so the creature's evasion is taken away.
     */
    private void attackUntilDead(final Object c, long millis, boolean flier) throws Exception {
        emu.set(c, "evasion", Integer.valueOf(-1000));
        org.microemu.DisplayAccess keys = keys();
        long end = System.currentTimeMillis() + millis;
        // A state below 0 means the creature is dead, which ends the loop early.
        while (System.currentTimeMillis() < end && num(c, "state") >= 0) {
            if (flier) {
                walkTo(num(c, "posX") - (25 << 7));
                emu.set(hero(), "facing", Byte.valueOf((byte) 0));
            } else {
                // Repositioned on every 70 ms pass so the creature stays in reach of each blow.
                besides(c);
            }
            keys.keyPressed('5');
            Emu.sleep(70);
        }
        keys.keyReleased('5');
        assertTrue("killed", num(c, "state") < 0);
    }

    private void standing(String what) throws Exception {
        emu.waitFor(what, new Emu.Check() {
            public boolean ok(Emu e) throws Exception { return num(hero(), "state") == 1; }
        }, 3000);
    }

    private org.microemu.DisplayAccess keys() {
        return org.microemu.MIDletBridge.getMIDletAccess(emu.midlet()).getDisplayAccess();
    }

    private int count(int kind) throws Exception {
        return Emu.num(emu.call(emu.get(emu.stat("Game", "player"), "bagSlots"), null, "countItem", new Object[] {Integer.valueOf(kind)}));
    }

    /** Walks the hero over every pick-up on the map. */
    private void pickUpAll(int rank) throws Exception {
        Object[] drops = (Object[]) emu.stat("Game", "drops");
        for (int i = 0; i < drops.length; i++) {
            final Object d = drops[i];
            // Only live rank 50 drops are walked to; taken ones have a state below 0.
            if (d == null || num(d, "rank") != rank || num(d, "state") < 0) continue;
            emu.waitFor("pick-up", new Emu.Check() {
                public boolean ok(Emu e) throws Exception {
                    // Each poll walks to the drop's current x until its state shows it taken.
                    walkTo(num(d, "posX"));
                    return num(d, "state") < 0;
                }
            }, 3000);
        }
    }

    @Test
    public void comboSkillsCooldownsDurabilityAndTheComboCounter() throws Exception {
        toStage(1, 0);
        Object enemy = Play.firstCreature(emu);
        // 100000 hp keeps the enemy alive through all 40 presses, so the whole chain can be seen.
        emu.set(enemy, "hp", Integer.valueOf(100000));
        emu.set(enemy, "evasion", Integer.valueOf(-1000));
        org.microemu.DisplayAccess keys = keys();
        // Covers states 0 to 13; the chain states 9, 11, 12 and 13 are all below 14.
        boolean[] seen = new boolean[14];
        int hits = 0;
        for (int i = 0; i < 40; i++) {
            besides(enemy);
            keys.keyPressed('5');
            Emu.sleep(50);
            int s = num(hero(), "state");
            if (s < 14) seen[s] = true;
            hits = Math.max(hits, Emu.num(emu.stat("Game", "hitCount")));
        }
        keys.keyReleased('5');
        assertTrue("the chain 9 -> 11 -> 12 -> 13", seen[9] && seen[11] && seen[12] && seen[13]);
        assertTrue("the combo counter counts the hits", hits > 1);
        assertTrue("damage", num(enemy, "hp") < 100000);
        // Moving the enemy 450 px off lets the hero go idle, so the hit counter can reset.
        emu.set(enemy, "posX", Integer.valueOf(650 << 7));
        emu.waitFor("the counter resets when idle", new Emu.Check() {
            public boolean ok(Emu e) throws Exception { return Emu.num(e.stat("Game", "hitCount")) == 0; }
        }, 5000);
        standing("idle");

        Object w = weapon();
        int dur = num(w, "durability");
        // '7' casts skill A: durability drops by costA, mainCooldown[0] starts, and the hero takes
        // the skillA state.
        emu.press('7');
        assertEquals("skill A costs durability", dur - num(w, "costA"), num(w, "durability"));
        int cool = ((int[]) emu.get(w, "mainCooldown"))[0];
        assertTrue("and starts its cooldown", cool > 0);
        assertEquals("the skill's action", num(w, "skillA"), num(hero(), "state"));
        standing("back to idle");
        assertTrue("the cooldown ticks down", ((int[]) emu.get(w, "mainCooldown"))[0] < cool);
        emu.press('7');
        // Message kind 57 refuses the cast during the cooldown, and the durability stays
        // unchanged.
        assertEquals("skill on cooldown", 57, Emu.num(emu.stat("Game", "messageKind")));
        assertEquals(dur - num(w, "costA"), num(w, "durability"));

        // Durability equal to costB is still refused with message 56, and subCooldown stays 0. At
        // 300 the cast works and leaves 300 - costB.
        emu.set(w, "durability", emu.get(w, "costB"));
        emu.press('9');
        assertEquals("durability too low", 56, Emu.num(emu.stat("Game", "messageKind")));
        assertEquals(0, ((int[]) emu.get(w, "subCooldown"))[0]);
        emu.set(w, "durability", Integer.valueOf(300));
        emu.press('9');
        assertEquals("skill B on 9", num(w, "skillB"), num(hero(), "state"));
        assertEquals(300 - num(w, "costB"), num(w, "durability"));
    }

    @Test
    public void midComboUpCastsTheSecondWeaponsSkillAndInTheAirOnlyRisingSkillsWork() throws Throwable {
        toStage(1, 0);
        // Frozen far away, the other creatures cannot interrupt the combo or take the blows.
        inGame("enemiesStandFarAway");
        Object player = emu.stat("Game", "player");
        Object second = emu.get(emu.call(player, null, "getItemAt", new Object[] {Integer.valueOf(1)}), "owner");
        int dur = num(second, "durability");
        org.microemu.DisplayAccess keys = keys();
        // Taps '5' every 20 ms until the second blow, state 11, begins.
        for (int i = 0; i < 60 && num(hero(), "state") != 11; i++) {
            keys.keyPressed('5');
            Emu.sleep(20);
        }
        keys.keyReleased('5');
        emu.waitFor("the second blow past the weapon's minimum charge", new Emu.Check() {
            public boolean ok(Emu e) throws Exception { return num(hero(), "frameIndex") > 2; }
        }, 1000);
        assertEquals(11, num(hero(), "state"));
        // UP during that blow casts the skill of equipment slot 1's weapon, charged to that
        // weapon.
        emu.press(Emu.UP);
        assertEquals("weapon 2's skill", num(second, "skillA"), num(hero(), "state"));
        assertEquals(dur - num(second, "costA"), num(second, "durability"));
        standing("idle");

        Object w = weapon();
        dur = num(w, "durability");
        emu.press(Emu.UP);
        // After UP the hero is airborne, where this skill A is not cast, so no durability is
        // spent.
        emu.press('7');
        assertEquals("skill " + num(w, "skillA") + " is not cast in the air", dur, num(w, "durability"));
        emu.press('5');
        assertEquals("the air attack", 31, num(hero(), "state"));
        standing("landed");
        // Kind 102's skill A is 33, one that is cast in the air.
        inGame("risingSlashInHand");
        w = weapon();
        emu.press(Emu.UP);
        emu.press('7');
        assertEquals("the rising slash", 33, num(hero(), "state"));
        // The new roll starts at maxDurability, so one cast leaves maxDurability - costA.
        assertEquals(num(w, "maxDurability") - num(w, "costA"), num(w, "durability"));
    }

    public static void enemiesStandFarAway() {
        for (int i = 0; i < Game.creatures.length; i++) {
            if (Game.creatures[i] != null && Game.creatures[i] != Game.hero) {
                // Frozen and moved to x 690, they stay out of the fight.
                Game.creatures[i].frozen = true;
                Game.creatures[i].posX = Game.toFixed(690);
            }
        }
    }

    public static void risingSlashInHand() {
        Game.player.inventory.slots[0].items[0] = new LootRoll(102);
        assertEquals(33, Game.player.getItemAt(0).owner.skillA);
    }

    @Test
    public void zeroRotatesTheWeapons() throws Exception {
        toStage(1, 0);
        Object player = emu.stat("Game", "player");
        Object second = emu.call(player, null, "getItemAt", new Object[] {Integer.valueOf(1)});
        int power = num(hero(), "power");
        // '0' opens the switch in mode 15, RIGHT rotates, and '5' returns to mode 1.
        emu.press('0');
        assertEquals(15, Play.mode(emu));
        emu.press(Emu.RIGHT);
        Emu.sleep(500);
        assertTrue("slot 1 came into the hand", emu.call(player, null, "getItemAt", new Object[] {Integer.valueOf(0)}) == second);
        emu.press('5');
        assertEquals(1, Play.mode(emu));
        // A different power value shows the hero's stats were recomputed for the new weapon.
        assertFalse("the stats follow the weapon", power == num(hero(), "power"));
        standing("ready to fight again");
    }

    @Test
    public void theWeaponSwitchCanLeaveTheHandEmptyAndComeBack() throws Throwable {
        toStage(1, 0);
        // Only log text written after this point is checked for NullPointerException.
        int logStart = Emu.log().length();
        inGame("onlyOneWeapon");
        emu.press('0');
        emu.press(Emu.RIGHT);
        // With slots 1 and 2 emptied, one rotation leaves the hand empty.
        Emu.sleep(500);
        emu.press('5');
        assertEquals(1, Play.mode(emu));
        assertTrue("empty hand", emu.call(emu.stat("Game", "player"), null, "getItemAt", new Object[] {Integer.valueOf(0)}) == null);
        // A trip to map 53 and back tests town entry with an empty hand.
        Play.goTo(emu, 53);
        Play.goTo(emu, 1);
        standing("the weapon drawn");
        // Skill and attack keys are pressed with nothing in hand before the switch is opened
        // again.
        emu.press('7');
        emu.press('5');
        emu.press('0');
        assertEquals(15, Play.mode(emu));
        emu.press(Emu.RIGHT);
        Emu.sleep(500);
        // Two more rotations bring the kind 114 weapon round to the hand again.
        emu.press(Emu.RIGHT);
        Emu.sleep(500);
        emu.press('5');
        assertEquals(1, Play.mode(emu));
        assertEquals("the weapon is back in the hand", 114, num(emu.call(emu.stat("Game", "player"), null, "getItemAt", new Object[] {Integer.valueOf(0)}), "kind"));
        assertFalse("town and the switch take the empty hand", Emu.log().substring(logStart).contains("NullPointerException"));
    }

    public static void onlyOneWeapon() {
        Game.player.inventory.slots[1].items[0] = null;
        Game.player.inventory.slots[2].items[0] = null;
    }

    @Test
    public void starUsesTheQuickItem() throws Throwable {
        toStage(1, 0);
        inGame("threePotionsOnStar");
        emu.set(hero(), "hp", Integer.valueOf(10));
        emu.press(Emu.STAR);
        Emu.sleep(200);
        assertEquals(2, count(160));
        assertTrue("healed", num(hero(), "hp") > 10);
    }

    public static void threePotionsOnStar() {
        for (int i = 0; i < 3; i++) Game.player.bagSlots.insert(new LootRoll(160));
        // Binds kind 160 to the quick key, the same exitX that BagTest reads.
        Game.setExit((short) 160, (short) 60, (short) 0);
    }

    @Test
    public void aKillGivesExpDropsThatArePickedUpAndLevelsUp() throws Exception {
        toStage(1, 0);
        // One short of rollCeiling, so any exp gain levels up. Worked case: with lastScore 2e,
        // baseArmor ends at rollCeiling - 1 + 2e - rollCeiling = 2e - 1, as asserted at 671.
        emu.setStat("CreatureStats", "baseArmor", Integer.valueOf(Emu.num(emu.stat("CreatureStats", "rollCeiling")) - 1));
        int strength = Emu.num(emu.stat("CreatureStats", "baseA"));
        // High luck favours drops from the kill, which the rest of the test picks up.
        emu.set(hero(), "luck", Integer.valueOf(10000));
        Object enemy = Play.firstCreature(emu);
        // 1 hp makes any landed blow a kill.
        emu.set(enemy, "hp", Integer.valueOf(1));
        emu.setStat("Game", "expMultiplier", Byte.valueOf((byte) 2));
        int money = Emu.num(emu.stat("CreatureStats", "scaleBase"));
        attackUntilDead(enemy, 8000, false);
        emu.waitFor("level 2", new Emu.Check() {
            public boolean ok(Emu e) throws Exception { return Emu.num(e.stat("CreatureStats", "defaultJ")) == 2; }
        }, 3000);
        // Lets the level-up finish before its stats are read.
        emu.nextFrames();
        // The level-up adds 2 to baseA, and hp is refilled to maxHp.
        assertEquals(strength + 2, Emu.num(emu.stat("CreatureStats", "baseA")));
        assertEquals(emu.get(hero(), "maxHp"), emu.get(hero(), "hp"));
        assertEquals("the bought rate doubles the exp", 2 * num(enemy, "experience"), Emu.num(emu.stat("Game", "lastScore")));
        assertEquals("the rest carries over", Emu.num(emu.stat("Game", "lastScore")) - 1, Emu.num(emu.stat("CreatureStats", "baseArmor")));
        emu.waitFor("drops", new Emu.Check() {
            public boolean ok(Emu e) throws Exception { return pickUps() > 0; }
        }, 3000);
        int bag = bagTotal();
        pickUpAll(50);
        assertEquals(0, pickUps());
        // Loot may land as items or money, so either one passes.
        assertTrue("picked up", bagTotal() > bag || Emu.num(emu.stat("CreatureStats", "scaleBase")) > money);
    }

    private int pickUps() throws Exception {
        Object[] drops = (Object[]) emu.stat("Game", "drops");
        int n = 0;
        for (int i = 0; i < drops.length; i++) {
            if (drops[i] != null && num(drops[i], "rank") == 50 && num(drops[i], "state") >= 0) n++;
        }
        return n;
    }

    private int bagTotal() throws Exception {
        int n = 0;
        // Sums countItem over kinds 100 to 222.
        for (int k = 100; k <= 222; k++) n += count(k);
        return n;
    }

    @Test
    public void aChestOpensAndItsLootReachesTheBag() throws Exception {
        toStage(1, 0);
        Object[] drops = (Object[]) emu.stat("Game", "drops");
        Object chest = null;
        for (int i = 0; i < drops.length; i++) {
            // Keeps the last rank 51 drop found on map 1.
            if (drops[i] != null && num(drops[i], "rank") == 51) chest = drops[i];
        }
        assertNotNull("a chest on map 1", chest);
        int money = Emu.num(emu.stat("CreatureStats", "scaleBase"));
        int bag = bagTotal();
        walkTo(num(chest, "posX"));
        // Walking onto the chest opens it, with bonus becoming 1.
        Emu.sleep(300);
        assertEquals("opened", 1, num(chest, "bonus"));
        pickUpAll(50);
        assertTrue("its loot", bagTotal() > bag || Emu.num(emu.stat("CreatureStats", "scaleBase")) > money);
    }

    @Test
    public void boxesOpenWithTheirKeys() throws Throwable {
        toStage(1, 0);
        inGame("boxes");
    }

    public static void boxes() {
        Backpack bag = Game.player.bagSlots;
        LootRoll copper = new LootRoll(186);
        // A box's contents are rolled, so up to 50 rolls are tried for one with candidates; the
        // loop stops at the first.
        for (int i = 0; i < 50 && copper.candidates.length == 0; i++) copper = new LootRoll(186); // contents are rolled
        // Without kind 171 in the bag, the box does not open.
        assertFalse("no key", Game.useItem(copper));
        bag.insert(new LootRoll(171));
        int before = bag.countItem(copper.candidates[0]);
        assertTrue(Game.useItem(copper));
        assertEquals("the copper key is used up", 0, bag.countItem(171));
        assertTrue("the contents", bag.countItem(copper.candidates[0]) > before);
        bag.insert(new LootRoll(172));
        // Kind 172 alone does not open 184; with 173 added, both 184 and 185 open, 173 stays and
        // 172 is untouched.
        assertFalse("a treasure box needs the master key", Game.useItem(new LootRoll(184)));
        bag.insert(new LootRoll(173));
        assertTrue(Game.useItem(new LootRoll(184)));
        assertTrue(Game.useItem(new LootRoll(185)));
        assertEquals("the master key stays", 1, bag.countItem(173));
        assertEquals("and spares the other keys", 1, bag.countItem(172));
    }

    @Test
    public void theBossOnMap31DiesAndLetsThePartnerIn() throws Throwable {
        Play.newGame(emu);
        // Quest 6 at status 3 is set before map 31 loads.
        inGame("quest6InProgress");
        toStage(31, 0);
        Object boss = creature(91);
        emu.set(boss, "hp", Integer.valueOf(1));
        // Type 91 flies, so the hero goes to it rather than pulling it beside him.
        attackUntilDead(boss, 8000, true);
        // The kill must bring drops of rank 222 and rank 16 onto the map.
        emu.waitFor("NPCs 222 and 16", new Emu.Check() {
            public boolean ok(Emu e) throws Exception {
                Object[] d = (Object[]) e.stat("Game", "drops");
                boolean a = false, b = false;
                for (int i = 0; i < d.length; i++) {
                    if (d[i] == null) continue;
                    a |= num(d[i], "rank") == 222;
                    b |= num(d[i], "rank") == 16;
                }
                return a && b;
            }
        }, 3000);
    }

    public static void quest6InProgress() {
        QuestManager.quests[6].status = 3;
    }

    public static void quest7InProgress() {
        QuestManager.quests[7].status = 3;
    }

    @Test
    public void thePartnerFollowsAndKeepsItsHpAcrossMaps() throws Throwable {
        Play.newGame(emu);
        inGame("quest7InProgress");
        // Entry mode 2 on map 32 with quest 7 at status 3 brings in Game.boss, the partner, of
        // type 97.
        toStage(32, 2);
        final Object partner = emu.stat("Game", "boss");
        assertNotNull(partner);
        assertEquals(97, num(partner, "type"));
        assertTrue(num(partner, "hp") > 0);
        final int x = num(partner, "posX");
        // A 200 px jump ahead of the partner; it must close by more than 40 px.
        emu.set(hero(), "posX", Integer.valueOf(num(hero(), "posX") + (200 << 7)));
        emu.waitFor("the partner follows", new Emu.Check() {
            public boolean ok(Emu e) throws Exception { return num(partner, "posX") > x + (40 << 7); }
        }, 4000);
        inGame("anEnemyHitsThePartner");
        int hp = num(partner, "hp");
        emu.setStat("Game", "nextMap", Integer.valueOf(33));
        emu.setStat("Game", "entryMode", Integer.valueOf(0));
        emu.setStat("Game", "pendingMap", Boolean.TRUE);
        Play.waitForPlay(emu, 33);
        // The partner on map 33 keeps the hp it had on map 32.
        assertEquals("hp carried over", hp, num(emu.stat("Game", "boss"), "hp"));
    }

    public static void anEnemyHitsThePartner() {
        Creature p = Game.boss, e = null;
        for (int i = 0; i < Game.creatures.length; i++) {
            // Keeps the last creature that is neither the hero nor the partner as the attacker.
            if (Game.creatures[i] != null && Game.creatures[i] != Game.hero && Game.creatures[i] != p) e = Game.creatures[i];
        }
        int hp = p.hp;
        // The hand's passives go with the hero's own blows: an enemy's blow heals no one (-7),
        // and one on the hero is never quadrupled (-4).
        Game.player.getItemAt(0).owner.passive = -7;
        // 100 below max leaves room for a heal to show.
        int heroHp = Game.hero.hp = Game.hero.maxHp - 100;
        // Repeats up to 50 times because a single blow may miss.
        for (int i = 0; i < 50 && p.hp == hp; i++) {
            Game.hitCreature(p, 30, new Attack((byte) 1, new int[] {p.posX - 4000, p.posY - 8000, 8000, 16000}, e, (byte) 0));
        }
        assertTrue(p.hp < hp);
        assertTrue("no bloodthirst heal", Game.hero.hp <= heroHp);
        Game.player.getItemAt(0).owner.passive = -4;
        int landed = 0;
        for (int i = 0; i < 1000; i++) {
            // Each round refills hp, removes evasion and clears hurtCount, so each blow is judged
            // on its own.
            Game.hero.maxHp = Game.hero.hp = 100000;
            Game.hero.evasion = -1000;
            Game.hurtCount = 0;
            // Power is the hero's armor plus 400, so a normal hit does at most 400 damage.
            Game.hitCreature(Game.hero, Game.hero.armor + 400, new Attack((byte) 1, new int[] {0, 0, 1, 1}, e, (byte) 0));
            if (Game.hero.hp < 100000) landed++;
            assertTrue("at most a normal critical", 100000 - Game.hero.hp <= 400);
        }
        // More than half of the 1000 blows must land.
        assertTrue(landed > 500);
    }

    @Test
    public void aFallenPartnerIsRevivedByRevivalWaterAndStaysRevivedOnTheNextMap() throws Throwable {
        Play.newGame(emu);
        inGame("quest7InProgress");
        toStage(32, 2);
        inGame("giveRevivalWater");
        inGame("anEnemyKillsThePartner");
        final Object partner = emu.stat("Game", "boss");
        emu.waitFor("revived", new Emu.Check() {
            public boolean ok(Emu e) throws Exception { return num(partner, "hp") == num(partner, "maxHp"); }
        }, 3000);
        assertEquals("the water is used", 0, count(169));
        emu.setStat("Game", "nextMap", Integer.valueOf(33));
        emu.setStat("Game", "entryMode", Integer.valueOf(0));
        emu.setStat("Game", "pendingMap", Boolean.TRUE);
        Play.waitForPlay(emu, 33);
        Emu.sleep(300);
        assertEquals("still on map 33", 33, Emu.num(emu.stat("Game", "currentMap")));
        Object next = emu.stat("Game", "boss");
        assertEquals(num(next, "maxHp"), num(next, "hp"));
        inGame("anEnemyKillsThePartner");
        Play.waitForPlay(emu, 53);
    }

    public static void giveRevivalWater() {
        Game.player.bagSlots.insert(new LootRoll(169));
    }

    public static void anEnemyKillsThePartner() {
        Creature p = Game.boss;
        // A 100000-power blow from the hero, repeated up to 200 times until the partner's hp
        // reaches 0.
        Attack blow = new Attack((byte) 1, new int[] {p.posX - 4000, p.posY - 8000, 8000, 16000}, Game.hero, (byte) 0);
        for (int i = 0; i < 200 && p.hp > 0; i++) {
            Game.hitCreature(p, 100000, blow);
        }
        assertTrue(p.hp <= 0);
    }

    @Test
    public void theBossesOnMaps5And46And52AreReachedAndFallToTheHerosBlows() throws Throwable {
        // Each pair is a map and its boss's creature type.
        int[][] maps = {{5, 90}, {46, 98}, {52, 92}};
        org.microemu.DisplayAccess keys = keys();
        for (int m = 0; m < maps.length; m++) {
            toStage(maps[m][0], 0);
            Object boss = creature(maps[m][1]);
            // On this fresh game the hero is level 1, so spawnIndex 1 matches it.
            if (maps[m][1] == 98) assertEquals("the shadow has the hero's level", 1, num(boss, "spawnIndex"));
            // 60 hp lets a few blows finish the boss.
            emu.set(boss, "hp", Integer.valueOf(60));
            long end = System.currentTimeMillis() + 12000;
            while (System.currentTimeMillis() < end && num(boss, "state") >= 0) {
                int dx = (num(boss, "posX") >> 7) - heroX();
                // Within 40 px the hero stops, faces the boss and attacks; farther away he walks
                // toward it with '5' released.
                if (Math.abs(dx) < 40) { keys.keyReleased(Emu.LEFT); keys.keyReleased(Emu.RIGHT); emu.set(hero(), "facing", Byte.valueOf((byte) (dx < 0 ? 2 : 0))); keys.keyPressed('5'); }
                else { keys.keyReleased('5'); keys.keyPressed(dx < 0 ? Emu.LEFT : Emu.RIGHT); }
                Emu.sleep(70);
            }
            // Releases every key so the next map starts with none held.
            keys.keyReleased('5'); keys.keyReleased(Emu.LEFT); keys.keyReleased(Emu.RIGHT);
            assertTrue("boss " + maps[m][1] + " beaten", num(boss, "state") < 0);
        }
    }
}

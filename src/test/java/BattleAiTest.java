/*
 * Checks the hero's movement, an enemy's approach and blow, and the trigger handling in BattleAi.
 * The movement and enemy tests press real keys in the emulator on map 1 and read fields back. The
 * triggers test instead calls BattleAi's update methods directly inside the game on gates built at
 * the hero's position. Positions are fixed-point with 7 fraction bits, so the helpers shift by 7
 * both ways. place also sets the camera and waits until the hero has settled before anything is
 * measured.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** BattleAi: the hero's movement against collision, an enemy's hit, and the triggers the hero meets. */
public class BattleAiTest extends GameTest {

    private int y() throws Exception {
        // Drops the 7 fraction bits: 311 << 7 = 39808 reads back as 311.
        return num(hero(), "posY") >> 7;
    }

    /** Map 1: floor top at y 336, a thin platform at y 240 over x 264-383, the side wall at x 696. */
    private void toMap1At(int x, int y) throws Exception {
        Play.newGame(emu);
        Play.goTo(emu, 1);
        // Huge hp keeps enemy blows from ending the run while movement is measured.
        emu.set(hero(), "maxHp", Integer.valueOf(99999));
        emu.set(hero(), "hp", Integer.valueOf(99999));
        place(x, y);
    }

    /** Also takes the hero's evasion away, so that an enemy's blow always has its best chance. */
    private void place(int x, int y) throws Exception {
        emu.set(hero(), "evasion", Integer.valueOf(-1000));
        emu.set(hero(), "posX", Integer.valueOf(x << 7));
        emu.set(hero(), "posY", Integer.valueOf(y << 7));
        // Keeps the hero 120 px from the left edge, clamped to 24..456. At x 200 the camera is at
        // 80; at x 660 it would be 540, clamped to 456.
        emu.setStat("Game", "cameraX", Integer.valueOf(Math.min(Math.max(24, x - 120), 456)));
        emu.waitFor("standing", new Emu.Check() {
            // State 1 while not falling is the settled stance; measuring earlier would catch the
            // hero mid-fall.
            public boolean ok(Emu e) throws Exception { return num(hero(), "state") == 1 && !Boolean.TRUE.equals(e.get(hero(), "falling")); }
        }, 3000);
    }

    /** Highest point (smallest y) until the hero stands again. */
    private int peak() throws Exception {
        int top = y();
        for (int i = 0; i < 60; i++) {
            top = Math.min(top, y());
            Emu.sleep(25);
            // The first ten samples are never cut short, since the hero may still report state 1
            // before he leaves the ground.
            if (i > 10 && num(hero(), "state") == 1) break;
        }
        return top;
    }

    @Test
    public void theHeroWalksRunsJumpsCrouchesAndDropsThroughAPlatform() throws Exception {
        // 311 is the floor top 336 minus 25, the same offset the platform check uses (240 - 25).
        toMap1At(200, 311);
        int floor = y();
        org.microemu.DisplayAccess keys = org.microemu.MIDletBridge.getMIDletAccess(emu.midlet()).getDisplayAccess();
        // keyPressed holds RIGHT down across all twelve 70 ms samples until keyReleased.
        keys.keyPressed(Emu.RIGHT);
        int last = heroX(), first = -1, fastest = 0;
        for (int i = 0; i < 12; i++) {
            Emu.sleep(70);
            int d = heroX() - last;
            last = heroX();
            // first records the first positive step and fastest the largest, so running shows as
            // fastest > first.
            if (first < 0 && d > 0) first = d;
            fastest = Math.max(fastest, d);
        }
        assertTrue("walks right", first > 0);
        assertTrue("runs faster after a while", fastest > first);
        // Placed 36 px short of the wall with RIGHT still held, then given 700 ms to run into it.
        emu.set(hero(), "posX", Integer.valueOf(660 << 7));
        Emu.sleep(700);
        keys.keyReleased(Emu.RIGHT);
        // The hero's right edge is heroX plus halfWidth.
        assertTrue("the side wall stops him", heroX() + num(hero(), "halfWidth") <= 696);
        assertTrue(heroX() > 660);

        place(200, floor);
        emu.press(Emu.UP);
        int single = floor - peak();
        assertTrue("jumps", single > 20);
        assertEquals("lands on the floor", floor, y());
        // A short UP tap starts the first jump, and the UP pressed 300 ms later comes while he is
        // still airborne.
        keys.keyPressed(Emu.UP);
        Emu.sleep(70);
        keys.keyReleased(Emu.UP);
        Emu.sleep(300);
        emu.press(Emu.UP);
        int twice = floor - peak();
        assertTrue("a double jump goes higher", twice > single);

        // x 320 lies inside the platform's 264-383 span, so the hero falls from y 200 onto it.
        place(320, 200);
        assertEquals("stands on the thin platform", 240 - 25, y());
        emu.press(Emu.DOWN);
        assertEquals("crouches", 24, num(hero(), "state"));
        // A second DOWN while crouching drops through the thin platform to the floor line, 311.
        emu.press(Emu.DOWN);
        emu.waitFor("dropped to the floor", new Emu.Check() {
            public boolean ok(Emu e) throws Exception { return y() == 311; }
        }, 3000);
    }

    @Test
    public void anEnemyComesAndHitsTheHero() throws Exception {
        toMap1At(200, 311);
        final Object enemy = Play.firstCreature(emu);
        // Puts the first creature 120 px to the right, so the check at 265 shows that it closed
        // in.
        emu.set(enemy, "posX", Integer.valueOf((200 + 120) << 7));
        // Final so the anonymous check can compare against it.
        final int hp = num(hero(), "hp");
        emu.waitFor("a hit", new Emu.Check() {
            public boolean ok(Emu e) throws Exception { return num(hero(), "hp") < hp; }
        }, 8000);
        assertTrue("it came", Math.abs(num(enemy, "posX") - num(hero(), "posX")) < (120 << 7));
        emu.waitFor("the portrait blinks", new Emu.Check() {
            // hurtTimer above 0 after the hit drives the portrait blink.
            public boolean ok(Emu e) throws Exception { return Emu.num(e.stat("BattleAi", "hurtTimer")) > 0; }
        }, 1000);
    }

    @Test
    public void eachTriggerKind() throws Throwable {
        Play.newGame(emu);
        Play.goTo(emu, 1);
        emu.press(Emu.SOFT_RIGHT); // the portable shop holds the play loop still
        inGame("triggers");
    }

    private static SceneGate at(int rank, int[] args) {
        // Built on the hero's own position, so the gate is in reach unless it is shifted, as with
        // far and other below.
        return new SceneGate(Game.hero.posX, Game.hero.posY, (short) rank, args);
    }

    public static void triggers() {
        // For exits 0, 1 and 3, updatePortal returns false and records {1, exit} in Game.exitInfo.
        int[] exits = {0, 1, 3};
        for (int i = 0; i < exits.length; i++) {
            // checkTriggers runs before each gate; after it, the out-of-reach gate below leaves
            // exitInfo[0] at 0.
            BattleAi.checkTriggers(Game.hero);
            assertFalse(BattleAi.updatePortal(at(19, new int[] {exits[i]})));
            assertEquals("stage gate " + exits[i], 1, Game.exitInfo[0]);
            assertEquals(exits[i], Game.exitInfo[1]);
        }
        BattleAi.checkTriggers(Game.hero);
        SceneGate far = at(19, new int[] {1});
        // toFixed(100) shifts the gate 100 px, out of reach.
        far.posX += Game.toFixed(100);
        assertFalse(BattleAi.updatePortal(far));
        assertEquals("away from the gate", 0, Game.exitInfo[0]);

        // Gate arguments 5 and 4 return true and set sideIndex to 1 and then back to 0; 5 also
        // requests map select.
        assertTrue(BattleAi.updatePortal(at(19, new int[] {5})));
        assertEquals(1, Game.sideIndex);
        assertTrue(Game.mapSelectRequested);
        assertTrue(BattleAi.updatePortal(at(19, new int[] {4})));
        assertEquals(0, Game.sideIndex);
        // Cleared so the flag does not carry into the later trigger checks.
        Game.mapSelectRequested = false;

        SceneGate lost = at(19, new int[] {7});
        assertFalse("{7} off map 57 only vanishes", BattleAi.updatePortal(lost));
        // State -2 marks the gate as removed.
        assertEquals(-2, lost.state);
        assertFalse(Game.dialogRequested);
        SceneGate event = at(19, new int[] {8, 120});
        // Argument 8 takes the dialog name from its second value, so 120 becomes "120".
        assertTrue(BattleAi.updatePortal(event));
        assertEquals(-2, event.state);
        assertEquals("120", Game.dialogName);
        assertTrue(Game.dialogRequested);
        Game.dialogRequested = false;

        Game.nearNpc = false;
        // Two NPC gates on the same spot: only the first one updated becomes Game.nearbyNpc and
        // gets confirmPending.
        SceneGate npc = at(10, null), other = at(10, null);
        BattleAi.updateNpc(npc);
        BattleAi.updateNpc(other);
        assertTrue(Game.nearNpc);
        assertTrue("the first NPC met talks", Game.nearbyNpc == npc && npc.confirmPending && !other.confirmPending);
        // Reset first so the far NPC's update alone decides the flag.
        Game.nearNpc = false;
        other.posX += Game.toFixed(100);
        BattleAi.updateNpc(other);
        assertFalse(Game.nearNpc);

        // Rank 51 is a chest; bonus 1 marks it opened, and a second update adds no drops.
        SceneGate chest = at(51, new int[] {1});
        int drops = Game.dropCount;
        BattleAi.updateChest(chest);
        assertEquals("opened", 1, chest.bonus);
        assertTrue("its loot", Game.dropCount > drops);
        drops = Game.dropCount;
        BattleAi.updateChest(chest);
        assertEquals("only once", drops, Game.dropCount);

        int money = CreatureStats.scaleBase;
        // Kind 181 adds 50 to CreatureStats.scaleBase instead of reaching the bag.
        SceneGate coins = at(50, new int[] {181});
        BattleAi.updateBonus(coins);
        assertEquals("coins become money", money + 50, CreatureStats.scaleBase);
        assertEquals(-2, coins.state);
        Backpack bag = Game.player.bagSlots;
        int potions = bag.countItem(160);
        SceneGate potion = at(50, new int[] {160});
        // The same bonus gate is tested first out of reach and then back on the hero.
        potion.posX += Game.toFixed(100);
        BattleAi.updateBonus(potion);
        assertEquals("out of reach", potions, bag.countItem(160));
        potion.posX = Game.hero.posX;
        BattleAi.updateBonus(potion);
        assertEquals(potions + 1, bag.countItem(160));
        assertEquals(-2, potion.state);
        // Stops only when insert reports the bag full.
        while (bag.insert(new LootRoll(100))) {
            // fill the bag
        }
        SceneGate blade = at(50, new int[] {101});
        BattleAi.updateBonus(blade);
        assertEquals("a full bag leaves it lying", 0, bag.countItem(101));
        // With no room, the gate keeps its state instead of turning -2.
        assertFalse(blade.state == -2);
    }

    @Test
    public void aShooterHitsTheHeroFromAfar() throws Exception {
        Play.newGame(emu);
        // Map 8 holds the type 24 creature this test treats as the shooter.
        Play.goTo(emu, 8);
        emu.set(hero(), "maxHp", Integer.valueOf(99999));
        emu.set(hero(), "hp", Integer.valueOf(99999));
        place(200, 311);
        Object[] cs = (Object[]) emu.stat("Game", "creatures");
        Object shooter = null;
        for (int i = 0; i < cs.length; i++) {
            // Every other creature is pushed to x 690, so any hp loss can only come from the
            // shooter.
            if (cs[i] != null && num(cs[i], "type") == 24) shooter = cs[i];
            else if (cs[i] != null) emu.set(cs[i], "posX", Integer.valueOf(690 << 7));
        }
        final int hp = num(hero(), "hp");
        boolean shot = false;
        for (int i = 0; i < 100 && num(hero(), "hp") == hp; i++) {
            // Keeps the shooter at least 300 px out, 100 px from the hero at 200, so only a
            // distant attack can land.
            if (num(shooter, "posX") < (300 << 7)) emu.set(shooter, "posX", Integer.valueOf(300 << 7));
            Object[] as = (Object[]) emu.stat("Game", "attacks");
            // Notes any rank 44 attack object seen during the loop, even after it has gone.
            for (int k = 0; k < as.length; k++) shot |= as[k] != null && num(as[k], "rank") == 44;
            Emu.sleep(60);
        }
        assertTrue("a shot", shot);
        assertTrue("it hits", num(hero(), "hp") < hp);
    }
}
